/*
 * Gives the public API and host lifecycle callbacks one singleton entry point. Each call is
 * forwarded unchanged to its PluginRegistry, except getCurrentActivity, which reads
 * ActivityTracker. registerDefaultPlugin must run before attachActivity, or the channel plugin is
 * neither initialized nor sent callbacks. release ends a session by notifying the plugins and then
 * emptying both the tracker and the registry.
 */
package com.telnorel.publishsdk.internal.core;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.telnorel.publishsdk.channel.YGChannelPlugin;

/**
 * 插件门面。
 * 对外 API 与 Activity 生命周期的稳定内部入口；负责把生命周期、Activity 结果、权限结果和配置变化转发给
 * 已注册的 {@link com.telnorel.publishsdk.channel.YGPlugin}。
 */
public final class PluginFacade {

  private static final PluginFacade instance = new PluginFacade();

  private PluginFacade() {}

    /**
     * 返回插件门面单例。
     */
    public static PluginFacade getInstance() {
        return instance;
    }

    /**
     * Because the facade is a singleton, this one registry holds the plugin list for the whole
     * process.
     */
    private final PluginRegistry registry = new PluginRegistry();

    /**
     * 返回已注册的渠道入口；未注册时返回 null。
     *
     * @return 渠道插件；未注册时返回 {@code null}
     */
    public YGChannelPlugin getChannelPlugin() {
        return registry.getChannelPlugin();
    }

    /**
     * 校验渠道 platformKey 后用宿主 Activity 初始化全部插件。
    * @param activity 宿主 {@code Activity}
     */
    public void attachActivity(Activity activity) {
        // This may throw IllegalStateException when the channel plugin has a blank platformKey.
        // Plugins earlier in the list have already been initialized by then.
        registry.attachActivity(activity);
    }

    public void dispatchActivityResult(
            int requestCode, int resultCode, Intent data) {
        registry.dispatchActivityResult(requestCode, resultCode, data);
    }

    public void dispatchPermissionResult(
            int requestCode, String[] permissions, int[] grantResults) {
        registry.dispatchPermissionResult(requestCode, permissions, grantResults);
    }

    public void dispatchNewIntent(Intent intent) {
        registry.dispatchNewIntent(intent);
    }

    public void dispatchConfigurationChanged(Configuration configuration) {
        registry.dispatchConfigurationChanged(configuration);
    }

    public void dispatchRestoreState(Bundle savedInstanceState) {
        registry.dispatchRestoreState(savedInstanceState);
    }

    public void dispatchWindowFocus(boolean hasFocus) {
        registry.dispatchWindowFocus(hasFocus);
    }

    public Activity getCurrentActivity() {
        // After clearIfCurrent this falls back to the last recorded Activity, and after release it
        // returns null.
        return ActivityTracker.getInstance().getTopActivity();
    }

    public void dispatchSaveState(Bundle outState) {
        registry.dispatchSaveState(outState);
    }

    /**
     * 注册 SDK 默认插件；当前接入渠道变化库入口。
     */
    public void registerDefaultPlugin() {
        // A failed load surfaces as the IllegalStateException thrown by ChannelPluginLoader.
        registry.registerDefaultPlugin();
    }

    /**
     * 把返回键事件广播给全部插件。
     */
    public void dispatchBackPressed() {
        registry.dispatchBackPressed();
    }

    public void dispatchDestroy() {
        registry.dispatchDestroy();
    }

    public void dispatchPause() {
        registry.dispatchPause();
    }

    public void dispatchRestart() {
        registry.dispatchRestart();
    }

    public void dispatchResume() {
        registry.dispatchResume();
    }

    public void dispatchStart() {
        registry.dispatchStart();
    }

    public void dispatchStop() {
        registry.dispatchStop();
    }

    /**
     * 通知全部插件释放资源，并清理已注册插件；之后 getCurrentActivity() 返回 null。
     * 先通知插件 release，再清理 tracker 与 registry。
     */
    public void release() {
        // If one plugin's release throws, later plugins are not notified. The finally block still
        // clears the state, and the exception still propagates.
        try {
            registry.release();
        } finally {
            // 即使插件 release 抛出异常也清理状态
            ActivityTracker.getInstance().clear();
            registry.clearPlugins();
        }
    }
}
