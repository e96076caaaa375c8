/*
 * Copies a string to the system clipboard as a plain-text clip labeled "label", replacing the
 * current primary clip; the Activity only supplies the clipboard service.
 */
package com.sydador.bsqb01zhf;

import android.app.Activity;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;

public class Clipboard {
    /**
     * @Description: Android 剪贴板工具类
     */
    //1.复制
    public static void ClipboardUtil(Activity context, String content) {
        //获取剪切板管理器
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Service.CLIPBOARD_SERVICE);
        // 设置内容到剪切板
        cm.setPrimaryClip(ClipData.newPlainText("label", content));
    }
}
