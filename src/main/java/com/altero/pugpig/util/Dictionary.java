/*
 * Wraps a LinkedHashMap behind key-value calls where setting null removes the key, so no stored
 * value is ever null and objectForKey gives null for absent keys.
 */
package com.altero.pugpig.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A map of string keys to values, in the order they were first set.
 */
public class Dictionary {

	/**
	 * Setting an existing key keeps its place; a key removed and set again moves to the end.
	 */
	private final LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();

	public static Dictionary withObject(Object value, String key) {
		Dictionary d = new Dictionary();
		d.setObject(value, key);
		return d;
	}

	public void setObject(Object value, String key) {
		if (value == null) {
			map.remove(key);
		} else {
			map.put(key, value);
		}
	}

	public Object objectForKey(String key) {
		return map.get(key);
	}

	public void removeObjectForKey(String key) {
		map.remove(key);
	}

	public ArrayList allKeys() {
		return new ArrayList<String>(map.keySet());
	}

	public int count() {
		return map.size();
	}

	public void setFloat(float value, String key) {
		map.put(key, value);
	}

	/**
	 * Any Number is read as a float; a missing key or a non-number, such as the string "2", gives
	 * 0.
	 */
	public float floatForKey(String key) {
		Object value = map.get(key);
		return value instanceof Number ? ((Number) value).floatValue() : 0f;
	}
}
