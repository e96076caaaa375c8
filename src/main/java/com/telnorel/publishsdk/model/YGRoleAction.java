/*
 * Enum of role events, each tied to the fixed string returned by getWireName, such as ENTER_GAME
 * to enterGame.
 */
package com.telnorel.publishsdk.model;

public enum YGRoleAction {
    CREATE_ROLE("createRole"),
    ENTER_GAME("enterGame"),
    LEVEL_UPGRADE("levelUpgrade"),
    NAME_UPDATE("nameUpdate");

    private final String wireName;

    YGRoleAction(String wireName) {
        this.wireName = wireName;
    }

    public String getWireName() {
        return wireName;
    }
}
