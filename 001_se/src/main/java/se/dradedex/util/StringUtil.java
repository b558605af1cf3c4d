package se.dradedex.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Conversions between collections and the strings that settings files and text fields hold.
 */
public class StringUtil {

    /**
     * Splits a list such as "a, b; c" on commas, semicolons and tabs. Items are trimmed, blank
     * ones dropped and duplicates kept once, in order. Null gives an empty set.
     */
    public static Set<String> stringToSet(String s) {
        Set<String> set = new LinkedHashSet<String>();
        if (s != null) {
            for (String item : s.split("[,;\t]")) {
                item = item.trim();
                if (item.length() > 0) {
                    set.add(item);
                }
            }
        }
        return set;
    }

    /** Joins the items with ", ", the form stringToSet reads back. */
    public static String setToString(Collection<?> set) {
        StringBuilder buf = new StringBuilder();
        for (Object o : set) {
            if (buf.length() > 0) {
                buf.append(", ");
            }
            buf.append(o);
        }
        return buf.toString();
    }

    /**
     * Writes a map as "key=value,key=value". Backslash, comma and equals signs inside keys and
     * values are escaped with a backslash, so any strings survive stringToMap.
     */
    public static String mapToString(Map<?, ?> map) {
        StringBuilder buf = new StringBuilder();
        for (Iterator<? extends Map.Entry<?, ?>> it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry<?, ?> e = it.next();
            escape(String.valueOf(e.getKey()), buf);
            buf.append('=');
            escape(e.getValue() == null ? "" : e.getValue().toString(), buf);
            if (it.hasNext()) {
                buf.append(',');
            }
        }
        return buf.toString();
    }

    /** Reads what mapToString wrote. Entries without '=' get an empty value. */
    public static Map<String, String> stringToMap(String s) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        StringBuilder key = new StringBuilder(), value = new StringBuilder();
        StringBuilder cur = key;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                cur.append(s.charAt(++i));
            } else if (c == '=' && cur == key) {
                cur = value;
            } else if (c == ',') {
                putEntry(map, key, value);
                cur = key;
            } else {
                cur.append(c);
            }
        }
        putEntry(map, key, value);
        return map;
    }

    private static void putEntry(Map<String, String> map, StringBuilder key, StringBuilder value) {
        String k = key.toString().trim();
        if (k.length() > 0) {
            map.put(k, value.toString());
        }
        key.setLength(0);
        value.setLength(0);
    }

    private static void escape(String s, StringBuilder buf) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == ',' || c == '=') {
                buf.append('\\');
            }
            buf.append(c);
        }
    }
}
