/*
 * Stores JSON array text in SharedPreferences under string keys and reads it back as a JSONArray,
 * using one editor created in the constructor, and each save commits at once.
 */
package com.Lanlatix.SIMapp.utils;

import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class ArrayPersist {
	private SharedPreferences.Editor editor;
	private SharedPreferences data;

	public ArrayPersist(SharedPreferences DataStore) {
		data = DataStore;
		editor = DataStore.edit();
	}

	public boolean exists(String key) {
		// An absent key reads as the empty string. Because get parses that same text, exists
		// returning false also means get yields null.
		return (!data.getString(key, "").equals(""));
	}

	public JSONArray get(String key) {
		JSONArray named_data = null;

		try {
			named_data = new JSONArray(data.getString(key, ""));
		}
		catch(JSONException e) {

		}

		return named_data;
	}

	public void save(String key, String[] new_data) {
		// Elements are joined verbatim, so each must already be valid JSON. For example
		// {"\"a\"","1"} is stored as ["a",1].
		editor.putString(key, "[" + TextUtils.join(",", new_data) + "]");
		editor.commit();
	}

	public void save(String key, String new_data) {
		editor.putString(key, new_data);
		editor.commit();
	}
}
