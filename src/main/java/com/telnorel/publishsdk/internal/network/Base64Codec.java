/*
 * Encodes and decodes standard Base64 by calling java.util.Base64 through reflection, and when any
 * step of that throws, repeats the work through android.util.Base64 with its NO_WRAP flag, so
 * neither path adds line breaks. Because both classes are looked up by name, the class loads on
 * runtimes that have only one of them. If the second path also fails, each method throws
 * IllegalStateException carrying that last error.
 */
package com.telnorel.publishsdk.internal.network;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Base64 编解码封装.
 *
 * <p>先尝试 {@code java.util.Base64}, 不可用时回退到 {@code android.util.Base64}(NO_WRAP).</p>
 */
final class Base64Codec {

    static String encode(byte[] bytes) {
        // Catching Throwable means an error thrown by the encoder call itself, not only a missing
        // class, also sends the work to the Android path.
        try {
            // java.util.Base64.getEncoder().encodeToString(bytes) 经反射调用
            Class<?> base64Cls = Class.forName("java.util.Base64");
            Object encoder = base64Cls.getMethod("getEncoder").invoke(null);
            Method m = encoder.getClass().getMethod("encodeToString", byte[].class);
            return String.valueOf(m.invoke(encoder, new Object[]{bytes}));
        } catch (Throwable ignored) {
            // fallback: android.util.Base64
            try {
                Class<?> base64Cls = Class.forName("android.util.Base64");
                Field f = base64Cls.getField("NO_WRAP");
                int flag = f.getInt(null);
                Method m = base64Cls.getMethod("encodeToString", byte[].class, int.class);
                return String.valueOf(m.invoke(null, bytes, flag));
            } catch (Throwable e) {
                throw new IllegalStateException("Base64 encode unavailable", e);
            }
        }
    }

    static byte[] decode(String s) {
        // A malformed input makes the java.util decoder throw inside invoke, which also falls
        // through to the Android decoder; if that rejects it too, the caller sees
        // IllegalStateException.
        try {
            // java.util.Base64.getDecoder().decode(s) 经反射调用
            Class<?> base64Cls = Class.forName("java.util.Base64");
            Object decoder = base64Cls.getMethod("getDecoder").invoke(null);
            Method m = decoder.getClass().getMethod("decode", String.class);
            return (byte[]) m.invoke(decoder, s);
        } catch (Throwable ignored) {
            try {
                Class<?> base64Cls = Class.forName("android.util.Base64");
                Field f = base64Cls.getField("NO_WRAP");
                int flag = f.getInt(null);
                Method m = base64Cls.getMethod("decode", String.class, int.class);
                return (byte[]) m.invoke(null, s, flag);
            } catch (Throwable e) {
                throw new IllegalStateException("Base64 decode unavailable", e);
            }
        }
    }
}
