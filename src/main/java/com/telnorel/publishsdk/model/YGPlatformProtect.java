/*
 * Mutable holder for platform-protection settings: whether to show a message box, what to do on
 * cancel, and a download URL. YGLoginVerify fills one through the setters. The copy constructor
 * lets getters hand out separate instances.
 */
package com.telnorel.publishsdk.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 平台保护信息。
 */
public final class YGPlatformProtect extends YGEntityBase {

    /** 取消时无动作。 */
    public static final int CANCEL_ACTION_NONE = 0;
    /** 取消时重新登录。 */
    public static final int CANCEL_ACTION_RE_LOGIN = 1;
    /** 取消时退出应用。 */
    public static final int CANCEL_ACTION_EXIT_APP = 2;

    private boolean showMessageBox;
    private int cancelAction = CANCEL_ACTION_NONE;
    /**
     * Defaults are no message box, CANCEL_ACTION_NONE and an empty URL; setDownloadURL keeps the
     * URL non-null.
     */
    private String downloadUrl = "";

    public YGPlatformProtect() {
    }

    public YGPlatformProtect(YGPlatformProtect other) {
        // A null source leaves all three defaults in place instead of throwing.
        if (other != null) {
            this.showMessageBox = other.showMessageBox;
            this.cancelAction = other.cancelAction;
            this.downloadUrl = other.downloadUrl;
        }
    }

    public int getCancelAction() {
        return cancelAction;
    }

    public String getDownloadURL() {
        return downloadUrl;
    }

    public boolean isShowMessageBox() {
        return showMessageBox;
    }

    /**
     * Any integer is accepted, not only the three CANCEL_ACTION constants.
     */
    public void setCancelAction(int cancelAction) {
        this.cancelAction = cancelAction;
    }

    public void setDownloadURL(String downloadUrl) {
        this.downloadUrl = downloadUrl == null ? "" : downloadUrl;
    }

    public void setShowMessageBox(boolean showMessageBox) {
        this.showMessageBox = showMessageBox;
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("showMessageBox", showMessageBox);
        map.put("cancelAction", cancelAction);
        map.put("downloadURL", downloadUrl);
        return map;
    }
}
