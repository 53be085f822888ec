/*
 * Reads and writes app settings in a private SharedPreferences file named "UserDefaults". Scalars
 * live under the key itself; lists go as a JSON array under key + ".strings" and Dictionaries as a
 * JSON object under key + ".dictionary". Each reader looks only at its own form, so a value set by
 * setObject is found only by the matching getter.
 */
package com.altero.pugpig.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.altero.pugpig.app.Application;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The app's stored settings. Lists and Dictionaries of strings are kept as JSON text.
 */
public class UserDefaults {

	private final SharedPreferences preferences;

	public UserDefaults() {
		preferences = Application.context().getSharedPreferences("UserDefaults", Context.MODE_PRIVATE);
	}

	public String stringForKey(String key) {
		// Reading through getAll means a non-string value under the key gives null instead of an
		// exception.
		Object value = preferences.getAll().get(key);
		return value instanceof String ? (String) value : null;
	}

	public int integerForKey(String key) {
		return preferences.getInt(key, 0);
	}

	public boolean boolForKey(String key) {
		return preferences.getBoolean(key, false);
	}

	public float floatForKey(String key) {
		return preferences.getFloat(key, 0f);
	}

	public Dictionary dictionaryForKey(String key) {
		String json = preferences.getString(key + ".dictionary", null);
		if (json == null) {
			return null;
		}
		Dictionary dictionary = new Dictionary();
		try {
			JSONObject object = new JSONObject(json);
			JSONArray names = object.names();
			// names() is null for an empty object, so a stored "{}" gives an empty Dictionary.
			for (int i = 0; names != null && i < names.length(); i++) {
				dictionary.setObject(object.get(names.getString(i)), names.getString(i));
			}
		} catch (JSONException e) {
			// Unreadable stored JSON is treated the same as a missing key.
			return null;
		}
		return dictionary;
	}

	public ArrayList<String> stringsForKey(String key) {
		String json = preferences.getString(key + ".strings", null);
		if (json == null) {
			return null;
		}
		ArrayList<String> strings = new ArrayList<String>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				strings.add(array.getString(i));
			}
		} catch (JSONException e) {
			// Unreadable stored JSON is treated the same as a missing key.
			return null;
		}
		return strings;
	}

	/**
	 * Stores a String, an ArrayList or a Dictionary; null removes the key.
	 */
	public void setObject(Object value, String key) {
		SharedPreferences.Editor editor = preferences.edit();
		// All three forms are cleared so a key that changes type leaves no old value behind.
		editor.remove(key).remove(key + ".strings").remove(key + ".dictionary");
		if (value instanceof ArrayList) {
			editor.putString(key + ".strings", new JSONArray((ArrayList) value).toString());
		} else if (value instanceof Dictionary) {
			Dictionary dictionary = (Dictionary) value;
			JSONObject object = new JSONObject();
			try {
				for (Object k : dictionary.allKeys()) {
					object.put((String) k, dictionary.objectForKey((String) k));
				}
			} catch (JSONException e) {
				// Entries put before the failure are still stored.
				Helper.Log("Could not store %s: %s", key, e);
			}
			editor.putString(key + ".dictionary", object.toString());
		} else if (value != null) {
			// Any other object is stored as its toString text, so an Integer 5 becomes "5" and is
			// readable only through stringForKey.
			editor.putString(key, value.toString());
		}
		// apply updates memory at once and writes to disk in the background.
		editor.apply();
	}

	public void setInteger(int value, String key) {
		preferences.edit().putInt(key, value).apply();
	}

	public void setBool(boolean value, String key) {
		preferences.edit().putBoolean(key, value).apply();
	}

	public void setFloat(float value, String key) {
		preferences.edit().putFloat(key, value).apply();
	}

	/**
	 * Values are seen as soon as they are set; this writes them out.
	 */
	public void synchronize() {
		preferences.edit().commit();
	}
}
