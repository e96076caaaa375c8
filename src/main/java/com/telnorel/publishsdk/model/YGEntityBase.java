/*
 * Holds an insertion-ordered copy of a string-keyed map and offers static helpers that read a map
 * entry as float, int or boolean, with a fallback. Each helper reads through optString first, so a
 * null map, a missing key or a null value becomes empty text and returns the fallback.
 */
package com.telnorel.publishsdk.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class YGEntityBase {

	private final Map<String, Object> values;
	
	public YGEntityBase() {
		this (null);
	}
	
	public YGEntityBase (final Map<String, ?> data) {
		// Copies the given map, so later changes to the caller's map do not reach values; a null
		// map gives an empty one.
		values = data == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<String, Object>(data);
	}
	
	protected static float optFloat (final Map<String, ?> data, final String key, final float fallbackValue) {
		try {
			final String value = optString(data, key);
			// Unparsable text such as "abc" throws, and the catch returns the fallback instead.
			return value.length() == 0 ? fallbackValue : Float.parseFloat(value);
		} catch (final Exception ignored) {
		}
		return fallbackValue;
	}
	
	protected static int optInt (final Map<String, ?> data, final String key, final int fallbackValue) {
		try {
			final String value = optString(data, key);
			return value.length() == 0 ? fallbackValue : Integer.parseInt(value);
		} catch (final Exception ignored) {
		}
		return fallbackValue;
	}
	
	protected static String optString (final Map<String, ?> data, final String key) {
		final Object value = data == null ? null : data.get(key);
		return value == null ? "" : String.valueOf(value);
	}
	
	protected static boolean optBoolean (final Map<String, ?> data, final String key, final boolean fallbackValue) {
		final String value = optString(data, key);
		if(value.length()==0){
			return fallbackValue;
		}
		// Any other non-empty text gives false, not the fallback; for example "yes" or "0" both
		// give false, while "TRUE" gives true.
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}
	
	public Map<String, Object> getOrigin () {
		// A read-only view of the same map, not a copy.
		return Collections.unmodifiableMap(values);
	}
	
	public Map<String, Object> toMap () {
		// A mutable copy, so callers may edit it without touching this entity.
		return new LinkedHashMap<String, Object>(values);
	}
}
