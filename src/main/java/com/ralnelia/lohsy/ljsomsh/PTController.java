/*
 * One eagerly created instance serves the whole process. Worker threads such as ShareTask's read
 * host and port values from it, which is why access to the value map is synchronized.
 */
package com.ralnelia.lohsy.ljsomsh;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's shared state: the values that the game puts, and the signed-in user.
 */
public class PTController {
    private static final PTController INSTANCE = new PTController();

    private final Map<String, String> values = new HashMap<String, String>();
    private PTUser user;

    public static PTController instance() {
        return INSTANCE;
    }

    /**
     * A name that was never put gives null. For the port, that makes ShareTask's parseInt throw.
     */
    public synchronized String getValue(String name) {
        return values.get(name);
    }

    public synchronized void setValue(String name, String value) {
        values.put(name, value);
    }

    public PTUser getUser() {
        return user;
    }

    public void setUser(PTUser user) {
        this.user = user;
    }
}
