/*
 * Instantiates the channel adapter class by reflection through its no-argument constructor and
 * returns it as a YGChannelPlugin. Every failure is reported as an IllegalStateException.
 */
package com.telnorel.publishsdk.internal.core;

import com.telnorel.publishsdk.channel.YGChannelPlugin;

/**
 * 从依赖的渠道变化库加载渠道入口实例。
 */
final class ChannelPluginLoader {
    public static YGChannelPlugin loadChannelPlugin() {
        try {
            Class<?> clazz = Class.forName("com.telnorel.channeladapter.YGChannelAdapter");
            // Each call creates a fresh adapter instance.
            Object instance = clazz.getDeclaredConstructor().newInstance();
            if (instance instanceof YGChannelPlugin) {
                return (YGChannelPlugin) instance;
            }
            throw new IllegalStateException("com.telnorel.channeladapter.YGChannelAdapter must extend YGChannelPlugin");
        } catch (ClassNotFoundException exception) {
            throw new IllegalStateException("渠道变化库入口不存在: com.telnorel.channeladapter.YGChannelAdapter", exception);
        } catch (IllegalStateException exception) {
            // The wrong-type error is rethrown as is, so the generic catch below does not wrap it
            // a second time.
            throw exception;
        } catch (Exception exception) {
            throw new IllegalStateException("渠道变化库入口创建失败: com.telnorel.channeladapter.YGChannelAdapter", exception);
        }
    }

}
