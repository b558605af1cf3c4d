/*
 * Splits the text once, at construction, into alternating literal strings and keys, so that each
 * toString(Map) call only concatenates. A key is the run of Java identifier characters after the
 * prefix. A dot also belongs to the key when an identifier character follows it, so "$user.name."
 * yields key "user.name" and leaves the last dot as literal text. A template built from a Section
 * can splice its result back into that section's document through toSection.
 */
package se.dradedex.tags;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import se.dradedex.util.CharBuffer;
import se.dradedex.util.IO;

/**
 * A class representing the parsed contents of a text, where specific tags, keyed by the prefix mark ($ by default)
 * and following Java identifier rules, can be replaced by other values. By calling toString(Map) a final string
 * is created by replacing all key tags by the corresponding values.
 */
public class Template {

    /**
     * Holds String, Key, String and so on, always starting and ending with a literal that may be
     * empty.
     */
    private List<Object> data = new LinkedList<Object>();
    final char keyPrefix;
    /**
     * The length of the source text, used as the starting capacity of the output builder.
     */
    final int sizeHint;
    CharBuffer buffer;
    private File file;
    private Section section;

    /**
     * The file can only be stored after this() has parsed its text.
     */
    public Template(File file) throws IOException {
        this(IO.readTextFile(file));
        this.file = file;
    }

    public Template(Section section) {
        this(section.toString());
        this.section = section;
        this.file = section.getSourceFile();
    }

    public File getFile() {
        return file;
    }

    public Template(String ts) {
        this(ts, '$');
    }

    public Template(String ts, char keyPrefix) {
        this.keyPrefix = keyPrefix;
        sizeHint = ts.length();
        int index = 0;
        int lastIndex = 0;
        // "Hi $name!" becomes "Hi ", Key("name"), "!". A prefix followed by a non-identifier
        // character yields an empty key, as "5$ off" does.
        while ((index = ts.indexOf(keyPrefix, index)) >= 0) {
            data.add(ts.substring(lastIndex, index));
            index++;
            int keyLength = getKeyLength(ts, index);
            data.add(new Key(ts.substring(index, index + keyLength)));
            index += keyLength;
            lastIndex = index;
        }
        data.add(ts.substring(lastIndex));
    }

    /**
     * The run stops at the first character that is neither an identifier part nor a dot followed
     * by one.
     */
    private int getKeyLength(String s, int index) {
        int i;
        for (i = index; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isJavaIdentifierPart(c) && !(c == '.' && i + 1 < s.length() && Character.isJavaIdentifierPart(s.charAt(i + 1)))) {
                break;
            }
        }
        return i - index;
    }

    private static boolean isPrimitive(Class c) {
        if (c.isPrimitive()) {
            return true;
        }
        if (c == Byte.class || c == Short.class
                || c == Integer.class || c == Long.class
                || c == Float.class || c == Double.class
                || c == Boolean.class || c == Character.class) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Requires non-null o, since getClass is called on it; accepts strings, primitive wrappers,
     * files and dates.
     */
    public static boolean isPrintable(Object o) {
        return o instanceof String
                || isPrimitive(o.getClass())
                || o instanceof File || o instanceof Date;
    }

    /**
     * Needs the template to have been built from a Section. Each call replaces the stored section,
     * so a later call splices into the already updated document at the same start.
     */
    public Section toSection(Map<String, Object> mapping) {
        String result = toString(mapping);
        section = section.replaceSection(result);
        return section;
    }

    public String toString(Map<String, Object> mapping) {
        // Text with no prefix is a single literal and is returned without building anything.
        if (data.size() == 1 && data.get(0) instanceof String) {
            return (String) data.get(0);
        }
        StringBuilder buf = new StringBuilder(sizeHint);
        for (Iterator it = data.iterator(); it.hasNext();) {
            Object o = it.next();
            if (o instanceof String) {
                buf.append((String) o);
            } else {
                Key key = (Key) o;
                Object value = mapping.get(key.name);
                // A missing or unprintable value, such as a list, is written back as prefix plus
                // key name, so the tag survives for later substitution.
                if (value != null && isPrintable(value)) {
                    buf.append(mapping.get(key.name));
                } else {
                    // If value not present or not printable, leave the key as is, with the prefix
                    buf.append(keyPrefix);
                    buf.append(key.name);
                }
            }
        }
        return buf.toString();
    }

    static class Key {

        String name;

        public Key(String name) {
            this.name = name;
        }
    }
}
