/*
 * Immutable server id and role id pair. The dialog test passes ("s7", "r42") and expects them back
 * as the share's serverid and roleid.
 */
package com.ralnelia.lohsy.ljsomsh;

/**
 * The player's role in a game server.
 */
public class PTGameUser {
    private final String serverId;
    private final String roleId;

    public PTGameUser(String serverId, String roleId) {
        this.serverId = serverId;
        this.roleId = roleId;
    }

    public String getServerId() {
        return serverId;
    }

    public String getRoleId() {
        return roleId;
    }
}
