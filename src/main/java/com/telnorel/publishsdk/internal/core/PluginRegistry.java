/*
 * Holds the plugins in registration order and passes each host callback to them in a plain loop,
 * so an exception from one plugin stops delivery to the plugins after it. The channel plugin is
 * found by its tag, and attachActivity checks its platformKey just before calling its init.
 */
package com.telnorel.publishsdk.internal.core;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.telnorel.publishsdk.channel.YGChannelConstants;
import com.telnorel.publishsdk.channel.YGChannelPlugin;
import com.telnorel.publishsdk.channel.YGPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * 插件注册表。
 * 内部持有 {@link YGPlugin} 列表，提供按 tag 查找，并把生命周期、Activity 结果和权限结果分发给全部插件。
 * 初始化插件前校验渠道插件的 platformKey，为空时立即失败。
 */
final class PluginRegistry {

  /**
   * Every dispatch method visits plugins in the order they were inserted.
   */
  private final List<YGPlugin> plugins = new ArrayList<YGPlugin>();

  private void checkPlatformKey(YGChannelPlugin channelPlugin) {
    // A null plugin, a null key and a key of only whitespace all fail the same way; for example, "
    // " trims to length zero.
    String platformKey = channelPlugin == null ? "" : channelPlugin.getPlatformKey();
    if (platformKey == null || platformKey.trim().length() == 0) {
      throw new IllegalStateException("渠道变化库入口 platformKey 为空，请在 YGChannelAdapter.getPlatformKey() 返回平台标识");
    }
  }

    /**
     * 返回已注册的渠道入口；未注册时返回 null。
     * @return 渠道插件；未接入时返回 {@code null}
     */
    public YGChannelPlugin getChannelPlugin() {
        YGPlugin plugin = findPlugin(YGChannelConstants.CHANNEL_PLUGIN_TAG);
        // A channel-tag plugin that is not a YGChannelPlugin yields null, just as if nothing were
        // registered.
        return plugin instanceof YGChannelPlugin ? (YGChannelPlugin) plugin : null;
    }

    public YGPlugin findPlugin(int tag) {
        for (YGPlugin plugin : plugins) {
            // The first plugin with the tag wins, so a duplicate tag later in the list is never
            // returned.
            if (plugin.getTag() == tag) return plugin;
        }
        return null;
    }

    public void dispatchActivityResult(
            int requestCode, int resultCode, Intent data) {
        for (YGPlugin plugin : plugins) plugin.onActivityResult(requestCode, resultCode, data);
    }

    public void dispatchPermissionResult(
            int requestCode, String[] permissions, int[] grantResults) {
        for (YGPlugin plugin : plugins) plugin.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void attachActivity(Activity activity) {
        for (YGPlugin plugin : plugins) {
            // init 前校验 platformKey，错误立即暴露在调用栈上
            if (plugin instanceof YGChannelPlugin) {
                // A throw here leaves this plugin and every later one uninitialized, while the
                // earlier ones keep their init.
                checkPlatformKey((YGChannelPlugin) plugin);
            }
            plugin.init(activity);
        }
    }

    public void dispatchNewIntent(Intent intent) {
        for (YGPlugin plugin : plugins) plugin.onNewIntent(intent);
    }

    public void dispatchConfigurationChanged(Configuration newConfig) {
        for (YGPlugin plugin : plugins) plugin.onConfigurationChanged(newConfig);
    }

    public void dispatchRestoreState(Bundle savedInstanceState) {
        for (YGPlugin plugin : plugins) plugin.onRestoreInstanceState(savedInstanceState);
    }

    public void dispatchWindowFocus(boolean hasFocus) {
        for (YGPlugin plugin : plugins) plugin.onWindowFocusChanged(hasFocus);
    }

    public void registerDefaultPlugin() {
        // Repeat calls add nothing only if the loaded adapter reports the channel tag. Otherwise each call
        // loads and appends another instance.
        if (findPlugin(YGChannelConstants.CHANNEL_PLUGIN_TAG) == null) {
            // The loader throws instead of returning null, so a failed load adds nothing to the
            // list.
            plugins.add(ChannelPluginLoader.loadChannelPlugin());
        }
    }

  public void dispatchSaveState(Bundle outState) {
    for (YGPlugin plugin : plugins) plugin.onSaveInstanceState(outState);
  }

  public void dispatchBackPressed() {
    for (YGPlugin plugin : plugins) plugin.onBackPressed();
  }

  public void dispatchDestroy() {
    for (YGPlugin plugin : plugins) plugin.onDestroy();
  }

  public void dispatchPause() {
    for (YGPlugin plugin : plugins) plugin.onPause();
  }

  public void dispatchRestart() {
    for (YGPlugin plugin : plugins) plugin.onRestart();
  }

  public void dispatchResume() {
    for (YGPlugin plugin : plugins) plugin.onResume();
  }

  public void dispatchStart() {
    for (YGPlugin plugin : plugins) plugin.onStart();
  }

  public void dispatchStop() {
    for (YGPlugin plugin : plugins) plugin.onStop();
  }

  public void release() {
    // This only notifies the plugins. The list stays intact until clearPlugins, which
    // PluginFacade.release runs in its finally block.
    for (YGPlugin plugin : plugins) plugin.release();
  }

  public void clearPlugins() {
    // After this, getChannelPlugin returns null and the dispatch calls do nothing until
    // registerDefaultPlugin runs again.
    plugins.clear();
  }
}
