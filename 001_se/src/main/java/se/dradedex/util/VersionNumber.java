/*
 * Parses a version string once into two parallel lists, each part's leading number and its
 * lowercased trailing text, and then compares, equates and hashes versions from those lists, while
 * toString gives back the trimmed input. The constructor drops one leading "v" or "V", splits on
 * runs of dots, dashes, underscores and spaces, and removes trailing parts that are 0 with no
 * text, so "2.0" and "2" end with the same lists and therefore the same hash.
 */
package se.dradedex.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A version such as "3.4.12" or "5.2b", ordered part by part numerically, so "1.10" comes after
 * "1.9". Missing parts count as 0 ("2.0" equals "2"); a part's text after its number orders it
 * after the plain number ("2.5b" after "2.5").
 */
public class VersionNumber implements Comparable<VersionNumber> {

    private final String version;
    private final List<Long> numbers = new ArrayList<Long>();
    private final List<String> suffixes = new ArrayList<String>();

    public VersionNumber(String version) {
        this.version = version.trim();
        String v = this.version.startsWith("v") || this.version.startsWith("V") ? this.version.substring(1) : this.version;
        for (String part : v.split("[.\\-_ ]+")) {
            int i = 0;
            while (i < part.length() && Character.isDigit(part.charAt(i))) {
                i++;
            }
            // A part with no leading digits, such as "b", counts as 0, and so does a run of 19 or
            // more digits, which may not fit in a long; "5.2b" gives numbers [5, 2] and suffixes
            // ["", "b"].
            numbers.add(i > 0 && i < 19 ? Long.parseLong(part.substring(0, i)) : 0L);
            suffixes.add(part.substring(i).toLowerCase());
        }
        // Trailing zero parts do not change the version.
        while (numbers.size() > 1 && numbers.get(numbers.size() - 1) == 0 && suffixes.get(suffixes.size() - 1).length() == 0) {
            numbers.remove(numbers.size() - 1);
            suffixes.remove(suffixes.size() - 1);
        }
    }

    @Override
    public int compareTo(VersionNumber o) {
        int n = Math.max(numbers.size(), o.numbers.size());
        for (int i = 0; i < n; i++) {
            long a = i < numbers.size() ? numbers.get(i) : 0, b = i < o.numbers.size() ? o.numbers.get(i) : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
            // Suffixes are compared only after the numbers match, as plain strings, so "" sorts
            // before any text: "5.2" < "5.2b" < "5.2c".
            String sa = i < suffixes.size() ? suffixes.get(i) : "", sb = i < o.suffixes.size() ? o.suffixes.get(i) : "";
            int c = sa.compareTo(sb);
            if (c != 0) {
                return c < 0 ? -1 : 1;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VersionNumber && compareTo((VersionNumber) o) == 0;
    }

    @Override
    public int hashCode() {
        return numbers.hashCode() * 31 + suffixes.hashCode();
    }

    @Override
    public String toString() {
        return version;
    }
}
