/*
 * Immutable role data that the game passes to onCreateRole, onEnterGame and onRoleInfoChange.
 * Every value is a string, the level included, and none is checked, so nulls pass through
 * unchanged.
 */
package com.obvadex.union.api;

public class RoleInfo {

    private final String roleId;
    private final String roleName;
    private final String serverId;
    private final String serverName;
    private final String roleLevel;

    public RoleInfo(String roleId, String roleName, String serverId, String serverName, String roleLevel) {
        this.roleId = roleId;
        this.roleName = roleName;
        this.serverId = serverId;
        this.serverName = serverName;
        this.roleLevel = roleLevel;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }
}
