package com.lanlatix.simapp.utils;

import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class ArrayPersist {

	private SharedPreferences data;
	private SharedPreferences.Editor editor;

	public ArrayPersist(SharedPreferences sharedPreferences) {
		this.data = sharedPreferences;
		this.editor = sharedPreferences.edit();
	}

	public boolean exists(String name) {
		// A stored empty string counts as absent, the same as a missing key.
		return !"".equals(this.data.getString(name, ""));
	}

	public JSONArray get(String name) {
		JSONArray arrayReturn = null;
		try {
			// A missing key or unparsable text throws here, so null is returned.
			arrayReturn = new JSONArray(this.data.getString(name, ""));
		} catch (JSONException e) {
		}

		return arrayReturn;
	}

	public void save(String name, String[] values) {
		// Elements go in unquoted, so {"1","2"} is stored as [1,2].
		editor.putString(name, "[" + TextUtils.join(",", values) + "]");

		editor.commit();
	}

	public void save(String name, String value) {
		editor.putString(name, value);

		editor.commit();
	}

}
