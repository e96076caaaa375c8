package com.mivaria.operate.api;

/** Stand-in for the channel SDK: the role that the game reports. */
public class TheeRoleInfo {
    final String serverId;
    final String serverName;
    final String roleId;
    final String roleName;
    final String roleLevel;

    public TheeRoleInfo(String serverId, String serverName, String roleId, String roleName, String roleLevel) {
        this.serverId = serverId;
        this.serverName = serverName;
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
    }
}
