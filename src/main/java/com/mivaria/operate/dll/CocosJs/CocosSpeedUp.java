package com.mivaria.operate.dll.CocosJs;

import com.mivaria.operate.support.AlLog;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Changes the running speed of a Cocos JavaScript game by evaluating a script in the engine that
 * scales its clocks and frame delta by cc.ssbq_speed.
 */
public class CocosSpeedUp {
    /**
     * Only stored and read through the setter and getter below; the speed methods never consult
     * it.
     */
    public static boolean cocosSpeedUp = false;

    /**
     * The engine classes are resolved by reflection, so this compiles without the cocos2d-x
     * library; a missing class or method only logs in the outer catch.
     */
    public static void change2dSpeed(final double speed) {
        try {
            // One-element array so the anonymous Runnable can reach the method resolved outside
            // it.
            final Method[] method = new Method[1];
            final Class cls = Class.forName("org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge");
            method[0] = cls.getDeclaredMethod("evalString", String.class);
            // 获取try同级runOnGLThread方法对象
            final Class helperCls = Class.forName("org.cocos2dx.lib.Cocos2dxHelper");
            final Method glThreadInvoke = helperCls.getDeclaredMethod("runOnGLThread", Runnable.class);// Helper runOnGLThread 接口

            // The script is queued onto the engine's GL thread, where evalString must run; the
            // null receiver works because both methods are static.
            glThreadInvoke.invoke(null, new Runnable() {
                @Override
                public void run() {
                    try {
                        // The hooks install only once, guarded by cc.__speedHooked; later calls
                        // just reassign cc.ssbq_speed, so wrappers never stack. Each hooked clock
                        // advances by real elapsed time times the speed: at 2, 16 real ms between
                        // reads move it 32 ms, and setTimeout delays are divided by 2.
                        // Locale.ENGLISH keeps a dot as the decimal sign, so 1.5 becomes
                        // "1.500000" and parses as JavaScript.
                        method[0].invoke(null, String.format(Locale.ENGLISH,
                                "if(typeof cc.__speedHooked===\"undefined\"){cc.__speedHooked=true;var originalNow=Date.now;var start_msecs=null;var prev_msecs=null;Date.now=function(){const realTime=originalNow.call(this);if(start_msecs===null){start_msecs=realTime;prev_msecs=realTime;return realTime;}const delta_msecs=realTime-prev_msecs;const amp_delta_msecs=delta_msecs*cc.ssbq_speed;start_msecs+=amp_delta_msecs;prev_msecs=realTime;return start_msecs;};var originalGetTime=Date.prototype.getTime;var start_msecs2=null;var prev_msecs2=null;Date.prototype.getTime=function(){const realTime2=originalGetTime.call(this);if(start_msecs2===null){start_msecs2=realTime2;prev_msecs2=realTime2;return realTime2;}const delta_msecs2=realTime2-prev_msecs2;const amp_delta_msecs2=delta_msecs2*cc.ssbq_speed;start_msecs2+=amp_delta_msecs2;prev_msecs2=realTime2;return start_msecs2;};var originalSetTimeout=window.setTimeout;window.setTimeout=function(callback,delay){return originalSetTimeout(callback,delay/cc.ssbq_speed);};var originalCalculateDT=cc.game._calculateDT;cc.game._calculateDT=function(t){var dt=originalCalculateDT.call(this,t);dt*=cc.ssbq_speed;this._deltaTime*=cc.ssbq_speed;return dt;};var _origCalculateDeltaTime=cc.Director.prototype.calculateDeltaTime;cc.director.calculateDeltaTime=function(now){_origCalculateDeltaTime.call(this,now);this._deltaTime*=cc.ssbq_speed;};}cc.ssbq_speed=%f;", speed));
                    } catch (Exception e) {
                        AlLog.v("Error invoking evalString: " + e.getMessage());
                    }
                }
            });
        } catch (Exception exception) {
            AlLog.v("[GT] cocos js speed up error");
        }
    }

    /**
     * Same script as change2dSpeed, but for the Cocos Creator 3 bridge, which queues work with
     * runOnGameThread.
     */
    public static void change3dSpeed(final double speed) {
        try {
            final Method[] method = new Method[1];
            final Class cls = Class.forName("com.cocos.lib.CocosJavascriptJavaBridge");
            method[0] = cls.getDeclaredMethod("evalString", String.class);
            // 获取try同级runOnGameThread方法对象
            final Class helperCls = Class.forName("com.cocos.lib.CocosHelper");
            final Method glThreadInvoke = helperCls.getDeclaredMethod("runOnGameThread", Runnable.class);

            glThreadInvoke.invoke(null, new Runnable() {
                @Override
                public void run() {
                    try {
                        method[0].invoke(null, String.format(Locale.ENGLISH,
                                "if(typeof cc.__speedHooked===\"undefined\"){cc.__speedHooked=true;var originalNow=Date.now;var start_msecs=null;var prev_msecs=null;Date.now=function(){const realTime=originalNow.call(this);if(start_msecs===null){start_msecs=realTime;prev_msecs=realTime;return realTime;}const delta_msecs=realTime-prev_msecs;const amp_delta_msecs=delta_msecs*cc.ssbq_speed;start_msecs+=amp_delta_msecs;prev_msecs=realTime;return start_msecs;};var originalGetTime=Date.prototype.getTime;var start_msecs2=null;var prev_msecs2=null;Date.prototype.getTime=function(){const realTime2=originalGetTime.call(this);if(start_msecs2===null){start_msecs2=realTime2;prev_msecs2=realTime2;return realTime2;}const delta_msecs2=realTime2-prev_msecs2;const amp_delta_msecs2=delta_msecs2*cc.ssbq_speed;start_msecs2+=amp_delta_msecs2;prev_msecs2=realTime2;return start_msecs2;};var originalSetTimeout=window.setTimeout;window.setTimeout=function(callback,delay){return originalSetTimeout(callback,delay/cc.ssbq_speed);};var originalCalculateDT=cc.game._calculateDT;cc.game._calculateDT=function(t){var dt=originalCalculateDT.call(this,t);dt*=cc.ssbq_speed;this._deltaTime*=cc.ssbq_speed;return dt;};var _origCalculateDeltaTime=cc.Director.prototype.calculateDeltaTime;cc.director.calculateDeltaTime=function(now){_origCalculateDeltaTime.call(this,now);this._deltaTime*=cc.ssbq_speed;};}cc.ssbq_speed=%f;", speed));
                    } catch (Exception e) {
                        AlLog.v("Error invoking evalString: " + e.getMessage());
                    }
                }
            });
        } catch (Exception exception) {
            AlLog.v("[GT] cocos js speed up error");
        }
    }

    /**
     * The 2D bridge wins when both are present; when neither is found, nothing changes and only an
     * error is logged.
     */
    public static void changeSpeed(double speed) {
        if (isHasClass("org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge")) {
            change2dSpeed(speed);
        } else if (isHasClass("com.cocos.lib.CocosJavascriptJavaBridge")) {
            change3dSpeed(speed);
        } else {
            AlLog.e("找不到合适的加速类");
        }
    }

    //查找类(存在:true ,反之false)
    public static boolean isHasClass(String className) {
        // Class.forName also initializes the class; only ClassNotFoundException maps to false.
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static void setCocosSpeedUp(boolean cocosSpeedUp) {
        CocosSpeedUp.cocosSpeedUp = cocosSpeedUp;
    }

    public static boolean isCocosSpeedUp() {
        return CocosSpeedUp.cocosSpeedUp;
    }
}
