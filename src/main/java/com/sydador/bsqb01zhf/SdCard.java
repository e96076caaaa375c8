/*
 * Static helpers that read and write typed values in one private SharedPreferences file. Each call
 * looks the file up again by name, so no state is held here. The single-value setters use commit,
 * which writes synchronously, while setList uses apply, which writes in the background.
 */
package com.sydador.bsqb01zhf;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SdCard {
    private static final String name = "lyn_game";

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences sp = context.getSharedPreferences(
                name,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }

    public static boolean getBoolean(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(
                name,
                Context.MODE_PRIVATE);
        // Missing keys read as false, 0, 0L or "" in the getters, so an unset key cannot be told
        // apart from a stored default.
        return sp.getBoolean(key, false);
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences sp = context.getSharedPreferences(
                name,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(key, value);
        edit.commit();
    }

    public static int getInt(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(
                name,
                Context.MODE_PRIVATE);
        return sp.getInt(key, 0);
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(
                name,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(key, value);
        edit.commit();
    }

    public static String getString(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(
                name,
                Context.MODE_PRIVATE);
        return sp.getString(key, "");
    }

    public static void putLong(Context context, String key, long value) {
        SharedPreferences sp = context.getSharedPreferences(
                name,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putLong(key, value);
        edit.commit();
    }

    public static long getLong(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(
                name,
                Context.MODE_PRIVATE);
        return sp.getLong(key, 0L);
    }

    public static void setList(Context context, List<String> values) {
        SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Joined with commas under the fixed key "account". A value that itself holds a comma
        // therefore reads back as two entries, and getString with key "account" returns the joined
        // text.
        String value = TextUtils.join(",", values);
        editor.putString("account", value);
        editor.apply();
    }

    public static List<String> getList(Context context) {
        SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        String value = sp.getString("account", "");
        List<String> values = new ArrayList<>();
        // An empty list is saved as "" and reads back as an empty list. split also drops trailing
        // empty strings, so ["a", ""] is saved as "a," and reads back as ["a"].
        if (!value.isEmpty()) {
            values = new ArrayList<>(Arrays.asList(value.split(",")));
        }
        return values;
    }
}
