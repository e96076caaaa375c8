package org.cocos2dx.javascript;

import android.util.Log;

public class JsBridge {
    /** JSB to Java, this method can be call by javascript. */
    public static void jsToJava(final int code, final String params){
        Log.w ( "JsBridge", "jsToJava: cmd========" + code + "data ===" + params );
        // Forwards the command code and raw params unchanged to the SDK wrapper.
        SDKWrapper.getInstance().call(code, params);
    }
}
