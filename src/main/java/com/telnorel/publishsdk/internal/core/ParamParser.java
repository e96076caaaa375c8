/*
 * Converts org.json values into plain Java collections by recursion. Nested objects and arrays are
 * converted at every depth, and key order is kept by LinkedHashMap.
 */
package com.telnorel.publishsdk.internal.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns JSON into plain maps and lists: JSONObject to LinkedHashMap, JSONArray to List and
 * JSONObject.NULL to null.
 */
public final class ParamParser {

    private ParamParser() {
    }

    public static Map<String, Object> toMap(JSONObject object) {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        // A null object gives an empty map rather than null.
        if (object == null) {
            return out;
        }
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // opt never throws for a key that comes from keys(), so every key is copied.
            out.put(key, toValue(object.opt(key)));
        }
        return out;
    }

    /**
     * Example: {"a":[1,null,{"b":2}]} becomes {a=[1, null, {b=2}]}, where JSON null inside arrays
     * also becomes Java null.
     */
    private static Object toValue(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.opt(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
