/*
 * Game role data with id, name, levels, zone, balance, party, fight value and two signature
 * strings, used as the base of YGPayInfo. Instances are built empty and filled by setters, read
 * from a key-value map, or copied through toMap. Setters turn null strings into empty ones, and
 * fightValue is kept as text with "0" standing in for empty. toMap writes exactly the twelve keys
 * the map constructor reads.
 */
package com.telnorel.publishsdk.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 角色信息。
 */
public class YGRoleInfo extends YGEntityBase {

    private String roleId = "";
    private String roleName = "";
    private int roleLevel;
    private int roleVipLevel;
    private String zoneId = "";
    private String zoneName = "";
    private float balance;
    /**
     * Serialized under the key isNewRole, not newRole, both in toMap and in the map constructor.
     */
    private boolean newRole;
    private String partyName = "";
    /**
     * Stored as text and defaulting to "0", so the setter and the map constructor never store an
     * empty value.
     */
    private String fightValue = "0";
    private String sign = "";
    private String channelRoleSign = "";

    public YGRoleInfo() {
    }

    public YGRoleInfo(YGRoleInfo other) {
        // Copies through toMap and the map constructor; channelRoleSign is then assigned again
        // straight from other's getter.
        this(other == null ? null : other.toMap());
        if (other != null) {
            this.channelRoleSign = other.getChannelRoleSign();
        }
    }

    public YGRoleInfo(Map<String, ?> origin) {
        super(origin);
        this.roleId = optString(origin, "roleId");
        this.roleName = optString(origin, "roleName");
        this.roleLevel = optInt(origin, "roleLevel", 0);
        this.roleVipLevel = optInt(origin, "roleVipLevel", 0);
        this.zoneId = optString(origin, "zoneId");
        this.zoneName = optString(origin, "zoneName");
        // Missing numeric keys fall back to 0 or false, so a map holding only roleId yields level
        // 0, VIP level 0, balance 0 and not new.
        this.balance = optFloat(origin, "balance", 0f);
        this.newRole = optBoolean(origin, "isNewRole", false);
        this.partyName = optString(origin, "partyName");
        String fightValueText = optString(origin, "fightValue");
        // An empty or absent fightValue becomes "0", the same rule setFightValue applies.
        this.fightValue = fightValueText.isEmpty() ? "0" : fightValueText;
        this.sign = optString(origin, "sign");
        this.channelRoleSign = optString(origin, "channelRoleSign");
    }

    public float getBalance() {
        return balance;
    }

    public String getChannelRoleSign() {
        return channelRoleSign;
    }

    public String getFightValue() {
        return fightValue;
    }

    public String getPartyName() {
        return partyName;
    }

    public String getRoleId() {
        return roleId;
    }

    public int getRoleLevel() {
        return roleLevel;
    }

    public String getRoleName() {
        return roleName;
    }

    public int getRoleVipLevel() {
        return roleVipLevel;
    }

    public String getSign() {
        return sign;
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getZoneName() {
        return zoneName;
    }

    /**
     * 角色是否为新创建。
     */
    public boolean isNewRole() {
        return newRole;
    }

    public void setBalance(float balance) {
        this.balance = balance;
    }

    public void setChannelRoleSign(String channelRoleSign) {
        this.channelRoleSign = channelRoleSign == null ? "" : channelRoleSign;
    }

    public void setFightValue(String fightValue) {
        // null and "" both become "0"; any other text, numeric or not, is stored unchanged.
        this.fightValue = fightValue == null || fightValue.isEmpty() ? "0" : fightValue;
    }

    public void setNewRole(boolean newRole) {
        this.newRole = newRole;
    }

    public void setPartyName(String partyName) {
        this.partyName = partyName == null ? "" : partyName;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId == null ? "" : roleId;
    }

    public void setRoleLevel(int roleLevel) {
        this.roleLevel = roleLevel;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName == null ? "" : roleName;
    }

    public void setRoleVipLevel(int roleVipLevel) {
        this.roleVipLevel = roleVipLevel;
    }

    public void setSign(String sign) {
        this.sign = sign == null ? "" : sign;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId == null ? "" : zoneId;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName == null ? "" : zoneName;
    }

    @Override
    public Map<String, Object> toMap() {
        // Keys are inserted in this order; YGPayInfo.toMap copies this map first and appends its
        // own keys after it.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("roleId", roleId);
        map.put("roleName", roleName);
        map.put("roleLevel", roleLevel);
        map.put("roleVipLevel", roleVipLevel);
        map.put("zoneId", zoneId);
        map.put("zoneName", zoneName);
        map.put("balance", balance);
        map.put("isNewRole", newRole);
        map.put("partyName", partyName);
        map.put("fightValue", fightValue);
        map.put("sign", sign);
        map.put("channelRoleSign", channelRoleSign);
        return map;
    }
}
