/*
 * Collects OAID, VAID and AAID from an optional identifier library reached only through
 * reflection, and stores them in SdkContext. collectAsync loads the library's helper and listener
 * types by name, wraps a callback in a dynamic listener proxy, posts a timeout on the main looper
 * and calls InitSdk. Whichever comes first among the listener callback, an immediate failure code,
 * an exception or the timeout wins a shared AtomicBoolean and runs the caller's Completion; later
 * arrivals are ignored. When the library is absent or anything fails, nothing is stored but
 * completion still fires.
 */
package com.telnorel.publishsdk.internal.core;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.telnorel.publishsdk.common.YGLog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;

final class YGOaidIdentifierCollector {

    private static final YGOaidIdentifierCollector INSTANCE = new YGOaidIdentifierCollector();
    /**
     * Named as strings so this code needs no compile-time dependency on the library; if a class is
     * absent, the ClassNotFoundException branch handles it.
     */
    private static final String HELPER_CLASS_NAME = "com.bun.miitmdid.core.MdidSdkHelper";
    private static final String LISTENER_CLASS_NAME = "com.bun.miitmdid.interfaces.IIdentifierListener";
    /**
     * InitSdk return codes treated as immediate failure; on any of them collectAsync completes at
     * once instead of waiting for the timeout.
     */
    private static final int INIT_ERROR_DEVICE_NOSUPPORT = 1008612;
    private static final int INIT_ERROR_LOAD_CONFIGFILE = 1008613;
    private static final int INIT_ERROR_MANUFACTURER_NOSUPPORT = 1008611;
    private static final int INIT_HELPER_CALL_ERROR = 1008615;
    /**
     * How long collectAsync waits for the listener callback before completing without identifiers.
     */
    static final long CALLBACK_TIMEOUT_MS = 3000;

    private YGOaidIdentifierCollector() {
    }

    static YGOaidIdentifierCollector getInstance() {
        return INSTANCE;
    }

    void collectAsync(final Context context) {
        collectAsync(context, null);
    }

    /**
     * Completion runs at most once per call. It runs synchronously for the early guards and
     * reflection errors, on the main thread for the timeout, and otherwise on the thread that
     * delivers the listener callback.
     */
    void collectAsync(final Context context, final Completion completion) {
        YGLog.d("[YGSDK][OAID] collectAsync context=" + (context == null ? "null" : context.getClass().getName())
                + ", sdkInt=" + Build.VERSION.SDK_INT);

        if (context == null) {
            YGLog.d("[YGSDK][OAID] collect skipped: context is null");
            notifyComplete(completion);
            return;
        }
        // Below Android P nothing is attempted; selectDeviceId in DeviceInfoProvider also ignores
        // the OAID on those versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            YGLog.d("[YGSDK][OAID] collect skipped: Android version below P");
            notifyComplete(completion);
            return;
        }

        final Context appContext = context.getApplicationContext();
        final Looper mainLooper = Looper.getMainLooper();
        if (appContext == null || mainLooper == null) {
            YGLog.d("[YGSDK][OAID] collect skipped: appContext or mainLooper is null");
            notifyComplete(completion);
            return;
        }

        // Shared by the timeout, callback, InitSdk result check and catch blocks; only the one
        // that flips it from false to true may notify.
        final AtomicBoolean completed = new AtomicBoolean(false);
        final Handler handler = new Handler(mainLooper);
        final Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (completed.compareAndSet(false, true)) {
                    YGLog.w("OAID callback timeout, fallback to GUID");
                    YGLog.d("[YGSDK][OAID] timeout, hasDeviceId=false");
                    notifyComplete(completion);
                }
            }
        };

        try {
            YGLog.d("[YGSDK][OAID] loading helper=" + HELPER_CLASS_NAME + ", listener=" + LISTENER_CLASS_NAME);
            Class<?> helperClass = Class.forName(HELPER_CLASS_NAME);
            Class<?> listenerClass = Class.forName(LISTENER_CLASS_NAME);
            Method initSdkMethod = helperClass.getMethod("InitSdk", Context.class, boolean.class, listenerClass);
            YGLog.d("[YGSDK][OAID] InitSdk method found");
            final IdentifierCallback callback = new IdentifierCallback() {
                @Override
                public void onResult(boolean isSupport, Object supplier) {
                    YGLog.d("[YGSDK][OAID] callback isSupport=" + isSupport
                            + ", supplier=" + (supplier == null ? "null" : supplier.getClass().getName()));
                    if (!completed.compareAndSet(false, true)) {
                        YGLog.d("[YGSDK][OAID] duplicate callback ignored");
                        return;
                    }
                    handler.removeCallbacks(timeoutRunnable);
                    boolean hasDeviceId = false;
                    if (isSupport && supplier != null) {
                        // Identifiers are stored only after all three getters succeed; if any
                        // throws, nothing is stored and hasDeviceId stays false. One non-empty
                        // value is enough for hasDeviceId, e.g. only AAID set.
                        try {
                            String oaid = readSupplierString(supplier, "getOAID");
                            String vaid = readSupplierString(supplier, "getVAID");
                            String aaid = readSupplierString(supplier, "getAAID");
                            SdkContext.getInstance().setDeviceIds(oaid, vaid, aaid);
                            hasDeviceId = oaid.length() > 0 || vaid.length() > 0 || aaid.length() > 0;
                            YGLog.d("OAID collected: support=true");
                            YGLog.d("[YGSDK][OAID] collected oaid=" + oaid
                                    + ", vaid=" + vaid
                                    + ", aaid=" + aaid
                                    + ", hasDeviceId=" + hasDeviceId);
                        } catch (Throwable throwable) {
                            YGLog.w("OAID supplier read failed: " + throwable.getMessage());
                            YGLog.d("[YGSDK][OAID] supplier read failed, hasDeviceId=false");
                        }
                    } else {
                        YGLog.w("OAID not supported, fallback to GUID");
                        YGLog.d("[YGSDK][OAID] not supported, hasDeviceId=false");
                    }
                    notifyComplete(completion);
                }
            };
            Object listenerProxy = createListenerProxy(listenerClass, callback);
            // Posted before InitSdk so a callback arriving during the call can cancel it; even if
            // the timeout still ran, the flag would block a second completion.
            handler.postDelayed(timeoutRunnable, CALLBACK_TIMEOUT_MS);

            Object initObject = initSdkMethod.invoke(null, appContext, true, listenerProxy);
            // A non-Integer result counts as 0, which is not an immediate failure, so the call
            // then waits for the callback or the timeout.
            int initCode = initObject instanceof Integer ? (Integer) initObject : 0;
            YGLog.d("[YGSDK][OAID] InitSdk result=" + initCode);
            if (isImmediateFailure(initCode) && completed.compareAndSet(false, true)) {
                handler.removeCallbacks(timeoutRunnable);
                YGLog.w("MdidSdkHelper.InitSdk failed: " + initCode);
                YGLog.d("[YGSDK][OAID] InitSdk immediate failure, hasDeviceId=false");
                notifyComplete(completion);
            }
        } catch (ClassNotFoundException cnfe) {
            // Each catch notifies only if nothing has completed yet, since the callback may
            // already have run during invoke before the exception.
            boolean shouldNotify = completed.compareAndSet(false, true);
            if (shouldNotify) {
                handler.removeCallbacks(timeoutRunnable);
            }
            YGLog.d("OAID SDK not found, fallback to GUID");
            YGLog.d("[YGSDK][OAID] class not found: " + cnfe.getMessage());
            if (shouldNotify) {
                notifyComplete(completion);
            }
        } catch (NoSuchMethodException nsme) {
            boolean shouldNotify = completed.compareAndSet(false, true);
            if (shouldNotify) {
                handler.removeCallbacks(timeoutRunnable);
            }
            YGLog.w("OAID SDK interface not compatible: " + nsme.getMessage());
            YGLog.d("[YGSDK][OAID] interface not compatible, hasDeviceId=false");
            if (shouldNotify) {
                notifyComplete(completion);
            }
        } catch (Throwable throwable) {
            boolean shouldNotify = completed.compareAndSet(false, true);
            if (shouldNotify) {
                handler.removeCallbacks(timeoutRunnable);
            }
            YGLog.w("OAID collect failed: " + throwable.getMessage());
            YGLog.d("[YGSDK][OAID] collect exception, hasDeviceId=false");
            if (shouldNotify) {
                notifyComplete(completion);
            }
        }
    }

    /**
     * Implements the listener interface found by name. Object methods are answered locally by
     * identity. OnSupport(boolean, supplier) passes its flag through, while onSupport(supplier)
     * asks the supplier's isSupported. Any other method returns its return type's default, because
     * a proxy returning null for a primitive return type throws NullPointerException.
     */
    static Object createListenerProxy(Class<?> listenerClass, final IdentifierCallback callback) {
        return Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[]{listenerClass},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        if ("toString".equals(name) && method.getParameterTypes().length == 0) {
                            return "YGOaidIdentifierListener";
                        }
                        if ("hashCode".equals(name) && method.getParameterTypes().length == 0) {
                            return System.identityHashCode(proxy);
                        }
                        if ("equals".equals(name) && args != null && args.length == 1) {
                            return proxy == args[0];
                        }
                        if ("OnSupport".equals(name) && args != null && args.length >= 2) {
                            // A null or non-Boolean first argument counts as unsupported.
                            boolean isSupport = args[0] instanceof Boolean && (Boolean) args[0];
                            callback.onResult(isSupport, args[1]);
                            return null;
                        }
                        if ("onSupport".equals(name) && args != null && args.length >= 1) {
                            Object supplier = args[0];
                            callback.onResult(isSupplierSupported(supplier), supplier);
                            return null;
                        }
                        return defaultValue(method.getReturnType());
                    }
                });
    }

    private static boolean isImmediateFailure(int initCode) {
        return initCode == INIT_ERROR_DEVICE_NOSUPPORT
                || initCode == INIT_ERROR_LOAD_CONFIGFILE
                || initCode == INIT_ERROR_MANUFACTURER_NOSUPPORT
                || initCode == INIT_HELPER_CALL_ERROR;
    }

    /**
     * Only an explicit Boolean false means unsupported. A missing isSupported method, a reflection
     * error or a non-Boolean result all count as supported, leaving the getter reads to decide.
     */
    private static boolean isSupplierSupported(Object supplier) {
        if (supplier == null) {
            return false;
        }
        try {
            Method isSupportedMethod = supplier.getClass().getMethod("isSupported");
            isSupportedMethod.setAccessible(true);
            Object supported = isSupportedMethod.invoke(supplier);
            return !(supported instanceof Boolean) || (Boolean) supported;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Calls a public no-arg getter by name and converts its result with String.valueOf, mapping
     * null to empty; reflection failures propagate to the caller.
     */
    static String readSupplierString(Object supplier, String methodName)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        if (supplier == null) {
            return "";
        }
        Method method = supplier.getClass().getMethod(methodName);
        method.setAccessible(true);
        Object value = method.invoke(supplier);
        return value == null ? "" : String.valueOf(value);
    }

    private static void notifyComplete(Completion completion) {
        if (completion != null) {
            completion.onComplete();
        }
    }

    /**
     * Zero or false for each primitive and null for void and reference types, so the proxy never
     * unboxes null into a primitive return.
     */
    private static Object defaultValue(Class<?> returnType) {
        if (returnType == void.class) {
            return null;
        }
        if (returnType == boolean.class) {
            return false;
        }
        if (returnType == byte.class) {
            return (byte) 0;
        }
        if (returnType == short.class) {
            return (short) 0;
        }
        if (returnType == int.class) {
            return 0;
        }
        if (returnType == long.class) {
            return 0L;
        }
        if (returnType == float.class) {
            return 0f;
        }
        if (returnType == double.class) {
            return 0d;
        }
        if (returnType == char.class) {
            return '\0';
        }
        return null;
    }

    /**
     * Receives the support flag and supplier from the proxy, whichever listener method form the
     * library calls.
     */
    interface IdentifierCallback {
        void onResult(boolean isSupport, Object supplier);
    }

    interface Completion {
        void onComplete();
    }
}
