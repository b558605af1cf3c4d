package se.dradedex.util;

import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A JSONObject whose extra put methods skip values that would only add empty entries.
 */
public class MyJSONObject extends JSONObject {

	/**
	 * Do not add an entry if the value is null or
	 * empty in some sense.
	 */
	public Object putNotEmpty(Object key, Object value) {
        if (value == null) {
            return value;
        }
        if (value instanceof HashMap && ((HashMap) value).isEmpty()) {
            return value;
        }
        if (value instanceof String) {
            if (value.toString().length() == 0) {
                return value;
            }
        } else if (value instanceof Number) {
            // Every numeric zero is dropped, including 0.0 and 0L, because all numbers are
            // compared as doubles.
            if (((Number)value).doubleValue() == 0) {
                return value;
            }
        } else if (value instanceof JSONArray) {
            if (((JSONArray)value).isEmpty()) {
                return value;
            }
        }
        return super.put(key, value);
    }

	/**
	 * Put an array of strings. Empty strings are not included
	 * and the whole entry is omitted if no non-empty strings remain.
	 */
	public Object put(Object key, String[] arr) {
		JSONArray ja = new JSONArray();
		// Each element is dereferenced, so a null element throws NullPointerException.
		for (String s: arr) {
			if (s.length() > 0)
				ja.add(s);
		}
		// A JSONArray is not a String[], so this calls the inherited map put, not this method.
		if (ja.size() > 0)
			put(key, ja);
		return arr;
    }
}
