/*
 * Stand-in for the image editor SDK's engine action (Aviary's library.moa): a named action with
 * its values, as the native engine takes them in JSON.
 */
package com.aviary.android.feather.library.moa;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Action {
	private final String name;
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public Action(String name) {
		this.name = name;
	}

	public void setValue(String key, float value) {
		values.put(key, value);
	}

	public void setValue(String key, int value) {
		values.put(key, value);
	}

	public void setValue(String key, boolean value) {
		values.put(key, value);
	}

	/**
	 * {"name": name, "values": {key: value, ...}}
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("name", name);
		json.put("values", new JSONObject(values));
		return json;
	}
}
