package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the engine's Java-to-JavaScript bridge: there is no JavaScript engine here, so each
 * script the app hands to the game is recorded and printed, for a run or a test to read.
 */
public class Cocos2dxJavascriptJavaBridge {
    private static final List<String> scripts = new ArrayList<String>();

    public static synchronized void evalString(String script) {
        scripts.add(script);
        System.out.println("[engine] evalString: " + script);
    }

    /** The scripts evaluated so far, oldest first. */
    public static synchronized List<String> scripts() {
        return new ArrayList<String>(scripts);
    }
}
