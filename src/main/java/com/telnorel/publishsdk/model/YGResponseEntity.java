/*
 * Parses a server reply as JSON and keeps its errno as code, its errmsg as message and an
 * object-valued data field as jsonData; success means code equals CODE_SUCCESS. The constructor
 * never throws, and bad input leaves the defaults. JSON is copied by reparsing its text on the way
 * in and again in each getter, so callers cannot change the entity's stored objects.
 */
package com.telnorel.publishsdk.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 此为后台返回的JSON字符串
 *
 */
public class YGResponseEntity {

	public static final int CODE_SUCCESS = 0;

	private final JSONObject response;
	private final JSONObject jsonData;
	private final int code;
	private final String message;
	private final boolean success;
	
	public YGResponseEntity(String responseText) {
		JSONObject json = null;
		JSONObject toAppJsonData = null;
		// Kept if responseText is not JSON: code -1, isSuccess false.
		int errno = -1;
		// Kept only when parsing fails; on parsed input a missing errmsg becomes empty text
		// instead.
		String errmsg = "解析错误";
		try {
			json = new JSONObject(responseText);
			try {
				// A missing or non-numeric errno also gives -1, so the reply counts as failed.
				errno = json.optInt("errno", -1);
				errmsg = json.optString("errmsg", "");
				final Object data = json.opt("data");
				// A data value that is an array, string or number is dropped, leaving jsonData
				// null.
				toAppJsonData = data instanceof JSONObject ? (JSONObject) data : null;
			} catch (final Exception exception) {
				toAppJsonData = null;
			}
		} catch (final Exception exception) {
			json = null;
		}
		this.response = copyJson(json);
		this.code = errno;
		this.message = errmsg;
		this.success = this.code == CODE_SUCCESS;
		this.jsonData = copyJson(toAppJsonData);
	}

	protected static JSONObject copyJson (final JSONObject data) {
		try {
			// Serializes and reparses the object to get an independent copy; a failure yields
			// null.
			return data == null ? null : new JSONObject(data.toString());
		} catch (final Exception exception) {
		}
		return null;
	}
	
	public int getCode () {
		return code;
	}
	
	public JSONObject getJsonData () {
		return copyJson(jsonData);
	}
	
	public String getMessage () {
		return message;
	}
	
	public JSONObject getResponse () {
		return copyJson(this.response);
	}
	
	public boolean isSuccess () {
		return success;
	}
	
	public Map<String, Object> toMap () {
		final Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("code", code);
		data.put("message", message);
		data.put("success", success);
		if (jsonData != null) {
			// Stored as JSON text rather than as the object, and left out entirely when there is
			// no data.
			data.put("jsonData", jsonData.toString());
		}
		return data;
	}

}
