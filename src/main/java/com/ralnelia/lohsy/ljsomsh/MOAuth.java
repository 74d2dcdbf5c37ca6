/*
 * Defines a login provider: init and login take argument maps, a listener receives auth events,
 * and getters expose the token, ids, nickname and avatar URL.
 */
package com.ralnelia.lohsy.ljsomsh;

import java.util.Map;

public interface MOAuth {

    public enum SIZE{
        SMALL,
        MIDDLE,
        LARGE,
    }
    public void init(Map<String,Object> args);
    public boolean login(Map<String,Object> args);
    public boolean isLoggedIn();
    public void setListener(AuthListener listener);
    public String getAccessToken();
    public String getUserId();
    public String getAppId();
    public String getNickname();
    public String getImageUrl(SIZE size);
}
