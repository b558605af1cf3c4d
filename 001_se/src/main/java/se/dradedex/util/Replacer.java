package se.dradedex.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Replaces several strings in a text in one pass. Where search strings overlap, the longest one
 * found at a position wins, so "$albumTitle" is not taken for "$album" followed by "Title".
 * Replaced text is not searched again.
 */
public class Replacer {

    private final Map<String, String> replacements = new HashMap<String, String>();
    // Search strings by their first character, longest first.
    private final Map<Character, List<String>> byFirst = new HashMap<Character, List<String>>();

    /** Adds a replacement; an empty search string is ignored, a repeated one gets the new text. */
    public void add(String search, String replace) {
        if (search.length() == 0) {
            return;
        }
        if (replacements.put(search, replace) == null) {
            List<String> list = byFirst.computeIfAbsent(search.charAt(0), c -> new ArrayList<String>());
            int i = 0;
            while (i < list.size() && list.get(i).length() >= search.length()) {
                i++;
            }
            list.add(i, search);
        }
    }

    public String replace(String text) {
        if (replacements.isEmpty()) {
            return text;
        }
        StringBuilder buf = null;
        int last = 0;
        for (int i = 0; i < text.length();) {
            List<String> candidates = byFirst.get(text.charAt(i));
            String match = null;
            if (candidates != null) {
                for (String s : candidates) {
                    if (text.startsWith(s, i)) {
                        match = s;
                        break;
                    }
                }
            }
            if (match == null) {
                i++;
                continue;
            }
            if (buf == null) {
                buf = new StringBuilder(text.length() + 64);
            }
            buf.append(text, last, i).append(replacements.get(match));
            i += match.length();
            last = i;
        }
        if (buf == null) {
            return text;
        }
        return buf.append(text, last, text.length()).toString();
    }
}
