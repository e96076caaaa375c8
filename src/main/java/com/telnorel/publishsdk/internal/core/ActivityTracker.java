/*
 * Keeps one process-wide record of the host Activity the SDK should use. setCurrent stores the
 * Activity as both current and fallback, and snapshots its flattened component name and class
 * name. clearIfCurrent drops only the current reference, so getTopActivity can still return the
 * fallback. tryRestore uses the snapshot to accept a new instance of the same screen, and clear
 * wipes everything.
 */
package com.telnorel.publishsdk.internal.core;

import android.app.Activity;
import android.content.ComponentName;

/**
 * 维护 SDK 当前活动 Activity。
 * 当前 Activity、备用 Activity 与组件名、类名快照都在锁内一起更新。
 */
final class ActivityTracker {

  private static final ActivityTracker instance = new ActivityTracker();

  /**
   * This snapshot comes from the last setCurrent. After construction or clear the class name is
   * empty, so tryRestore fails because matches rejects an empty stored class.
   */
  private String componentName = "";
  private String className = "";
  private Activity currentActivity;
  /**
   * This survives clearIfCurrent and is dropped only by clear.
   */
  private Activity fallbackActivity;

  private ActivityTracker() {}

    /**
     * 返回单例。
     * @return 返回  {@code ActivityTracker}
     */
    public static ActivityTracker getInstance() {
        return instance;
    }

  /**
   * 类名非空且一致时，比较组件名；记录的组件名为空时要求当前组件名也为空。
   */
  static boolean matches(
      String storedComponentName,
      String storedClassName,
      String currentComponentName,
      String currentClassName) {
    String storedClass = orEmpty(storedClassName);
    String currentClass = orEmpty(currentClassName);
    if (storedClass.length() == 0 || !storedClass.equals(currentClass)) return false;

    String storedComponent = orEmpty(storedComponentName);
    String currentComponent = orEmpty(currentComponentName);
    // Example: if getComponentName threw while recording, the stored component is empty, so only
    // an Activity whose component name also resolves to empty will match.
    if (storedComponent.length() == 0) return currentComponent.length() == 0;
    return storedComponent.equals(currentComponent);
  }

  private static String orEmpty(String value) {
    return value == null ? "" : value;
  }

  private static String componentNameOf(Activity activity) {
    try {
      ComponentName componentName = activity == null ? null : activity.getComponentName();
      return componentName == null ? "" : componentName.flattenToString();
    } catch (Throwable ignored) {
      return "";
    }
  }

    /**
     * 重置到初始状态。
     */
    synchronized void clear() {
        currentActivity = null;
        fallbackActivity = null;
    componentName = "";
    className = "";
  }

    /**
     * 记录当前 Activity。
     * @param activity 宿主 {@code Activity}
     */
    synchronized void setCurrent(Activity activity) {
        if (activity == null) return;
    currentActivity = activity;
    fallbackActivity = activity;
    componentName = componentNameOf(activity);
    className = activity.getClass().getName();
  }

    /**
     * 返回当前 Activity。
     * @return 返回  {@code Activity}
     */
    synchronized Activity getCurrent() {
        return currentActivity;
    }

    /**
     * 仅在当前 Activity 确为此 Activity 时清除，防止错序回调误清新 Activity。
     * @param activity {@code Activity}
     */
    synchronized void clearIfCurrent(Activity activity) {
        // This compares references, so a different instance of the same class is left in place,
        // and the fallback is never touched here.
        if (currentActivity == activity) currentActivity = null;
    }

    /**
     * 返回当前 Activity；已清除时返回最后记录的 Activity。
     * @return 返回  {@code Activity}
     */
    synchronized Activity getTopActivity() {
        return currentActivity != null ? currentActivity : fallbackActivity;
    }

  /**
   * 组件名与类名和记录的快照一致时，把给定 Activity 恢复为当前 Activity。
   */
  synchronized boolean tryRestore(Activity activity) {
    if (activity == null) return false;
    // The snapshot fields are not rewritten here, because a match means they already agree with
    // this Activity.
    if (!matches(componentName, className, componentNameOf(activity), activity.getClass().getName())) return false;
    currentActivity = activity;
    fallbackActivity = activity;
    return true;
  }
}
