package se.dradedex.tags;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads attribute lists such as {@code x=10 y=20} or {@code page="a.htt" once test='<%= a > b %>'}.
 * Values may be quoted with " or ', or unquoted up to the next white space; a name without '='
 * has no value. Scriptlets ({@code <% %>}) and expressions ({@code ${ }}) inside a value are taken
 * whole, so the quotes and '>' they contain do not end it.
 */
public class AttributeTokenizer {

    /**
     * The attributes as properties; names without a value get "".
     *
     * @throws ElementException when the list is malformed, e.g. a quote is not closed
     */
    public static Properties getProperties(String attributes) throws ElementException {
        Properties props = new Properties();
        for (Map.Entry<String, String> e : parse(attributes).entrySet()) {
            props.setProperty(e.getKey(), e.getValue() != null ? e.getValue() : "");
        }
        return props;
    }

    /** The attributes in the order written; names without a value map to null. */
    static Map<String, String> parse(String s) throws ElementException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        int i = 0, n = s.length();
        while (true) {
            while (i < n && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            if (i >= n) {
                return map;
            }
            int nameStart = i;
            while (i < n && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != '=') {
                i++;
            }
            String name = s.substring(nameStart, i);
            while (i < n && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            if (i >= n || s.charAt(i) != '=') {
                map.put(name, null);
                continue;
            }
            if (name.length() == 0) {
                throw new ElementException("Attribute value without a name in: " + s);
            }
            i++;
            while (i < n && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            if (i < n && (s.charAt(i) == '"' || s.charAt(i) == '\'')) {
                char quote = s.charAt(i++);
                int end = valueEnd(s, i, quote);
                if (end < 0) {
                    throw new ElementException("Missing " + quote + " after the value of " + name + " in: " + s);
                }
                map.put(name, s.substring(i, end));
                i = end + 1;
            } else {
                int start = i;
                i = valueEnd(s, i, '\0');
                map.put(name, s.substring(start, i));
            }
        }
    }

    /**
     * Where a value that starts at from ends: at the closing quote (-1 if there is none) or, for
     * an unquoted value (quote '\0'), at white space or the end.
     */
    static int valueEnd(String s, int from, char quote) {
        int i = from, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (c == '<' && s.startsWith("<%", i)) {
                int end = s.indexOf("%>", i + 2);
                i = end < 0 ? n : end + 2;
            } else if (c == '$' && i + 1 < n && s.charAt(i + 1) == '{') {
                int end = s.indexOf('}', i + 2);
                i = end < 0 ? n : end + 1;
            } else if (quote == '\0' ? Character.isWhitespace(c) : c == quote) {
                return i;
            } else {
                i++;
            }
        }
        return quote == '\0' ? n : -1;
    }
}
