/*
 * Immutable account record. The three is-methods work out the kind of account from the name and
 * the facebook id, not from a stored type.
 */
package com.ralnelia.lohsy.ljsomsh;

/**
 * A signed-in account: a guest (device@yk), a third-party account (device@facebookid,
 * id@google) or an account with a password.
 */
public class PTUser {
    private final String id;
    private final String name;
    private final String token;
    private final String device;
    private final String facebookID;
    private final String googleID;

    public PTUser(String id, String name, String token, String device, String facebookID, String googleID) {
        this.id = id;
        this.name = name;
        this.token = token;
        this.device = device;
        this.facebookID = facebookID;
        this.googleID = googleID;
    }

    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getToken() {
        return token;
    }

    public String getDevice() {
        return device;
    }

    public String getFacebookID() {
        return facebookID;
    }

    public String getGoogleID() {
        return googleID;
    }

    public boolean isGuestAccount() {
        return name != null && name.endsWith("@yk");
    }

    /**
     * Any other name that contains '@', such as "fb1001@facebook" or "g2002@google", counts as
     * quick; "player_1" does not.
     */
    public boolean isQuickAccount() {
        return name != null && !isGuestAccount() && name.indexOf('@') >= 0;
    }

    /**
     * An empty facebook id counts as unbound, the same as null.
     */
    public boolean isFacebookBound() {
        return facebookID != null && !facebookID.isEmpty();
    }
}
