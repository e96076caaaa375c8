package com.mivaria.operate.api;

/** Stand-in for the channel SDK: an order to pay. */
public class TheeOrder {
    final float amount;
    final String orderId;
    final String productName;
    String serverId = "";
    String serverName = "";
    String roleId = "";
    String roleName = "";
    String roleLevel = "";

    public TheeOrder(float amount, String orderId, String productName) {
        this.amount = amount;
        this.orderId = orderId;
        this.productName = productName;
    }

    public TheeOrder serverId(String serverId) {
        this.serverId = serverId;
        return this;
    }

    public TheeOrder serverName(String serverName) {
        this.serverName = serverName;
        return this;
    }

    public TheeOrder roleId(String roleId) {
        this.roleId = roleId;
        return this;
    }

    public TheeOrder roleName(String roleName) {
        this.roleName = roleName;
        return this;
    }

    public TheeOrder roleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
        return this;
    }
}
