package se.dradedex.tags;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Finds elements in template text: tags like {@code <ja:if test="...">…</ja:if>} (nested tags of
 * the same name are matched up, {@code <x/>} closes itself), JSP style scriptlets
 * {@code <% %>}, {@code <%= %>}, {@code <%! %>}, comments {@code <%-- --%>} and expressions
 * {@code ${...}}. Scriptlets and comments are skipped when looking for tags, so code may contain
 * '<' and '>'.
 */
public class Elements {

    private static final String SCRIPTLET = "%", COMMENT = "%--", EXPRESSION = "$";

    /**
     * The first of the named elements in the section ("%" stands for scriptlets, "%--" for
     * comments), and with expressions set also the first {@code ${...}} expression, whichever
     * comes first; null if there is none.
     *
     * @throws ElementException when the element found is not closed
     */
    public static Element getNextElement(String[] names, Section sec, boolean expressions) throws ElementException {
        for (int i = 0; i < sec.length(); i++) {
            char c = sec.charAt(i);
            if (c == '$' && expressions && sec.startsWith("${", i)) {
                return expressionAt(sec, i);
            }
            if (c != '<') {
                continue;
            }
            String best = null;
            for (String name : names) {
                if (matchesAt(sec, i, name, false) && (best == null || name.length() > best.length())) {
                    best = name;
                }
            }
            if (best != null) {
                return elementAt(sec, i, best);
            }
            if (sec.startsWith("<%", i)) {
                i = skipScriptlet(sec, i) - 1;
            }
        }
        return null;
    }

    /** As getElementByName(name, new Section(doc), prefix). */
    public static Element getElementByName(String name, String doc, boolean prefix) throws ElementException {
        return getElementByName(name, new Section(doc), prefix);
    }

    /**
     * The first tag with the name in the section (any name that starts with it, if prefix is set,
     * e.g. "ja:" finds "ja:case" and "ja:default"), or null. Scriptlets and comments are skipped.
     *
     * @throws ElementException when the tag is not closed
     */
    public static Element getElementByName(String name, Section sec, boolean prefix) throws ElementException {
        for (int i = 0; i < sec.length(); i++) {
            if (sec.charAt(i) != '<') {
                continue;
            }
            if (sec.startsWith("<%", i)) {
                i = skipScriptlet(sec, i) - 1;
            } else if (matchesAt(sec, i, name, prefix)) {
                return elementAt(sec, i, tagNameAt(sec, i + 1));
            }
        }
        return null;
    }

    /** The first scriptlet of the section, or null. */
    public static Element getScriptlet(Section sec) throws ElementException {
        for (int i = sec.indexOf("<%", 0); i >= 0; i = sec.indexOf("<%", i + 2)) {
            if (!sec.startsWith("<%--", i)) {
                return elementAt(sec, i, SCRIPTLET);
            }
            i = skipScriptlet(sec, i) - 2;
        }
        return null;
    }

    /** The first {@code ${...}} expression of the section, or null. */
    public static Element getExpressionLanguage(Section sec) throws ElementException {
        int i = sec.indexOf("${", 0);
        return i >= 0 ? expressionAt(sec, i) : null;
    }

    /** The text without its XML comments ({@code <!-- -->}); an unclosed comment runs to the end. */
    public static String stripComments(String doc) {
        StringBuilder buf = new StringBuilder(doc.length());
        int last = 0;
        for (int i = doc.indexOf("<!--"); i >= 0; i = doc.indexOf("<!--", last)) {
            buf.append(doc, last, i);
            int end = doc.indexOf("-->", i + 4);
            last = end < 0 ? doc.length() : end + 3;
        }
        return buf.append(doc, last, doc.length()).toString();
    }

    // ---- scanning ---------------------------------------------------------------------

    // Whether the text at i opens the named element: "<%" for scriptlets, "<%--" for comments,
    // "<name" followed by the end of the name for tags.
    private static boolean matchesAt(Section sec, int i, String name, boolean prefix) {
        if (name.equals(SCRIPTLET)) {
            return sec.startsWith("<%", i) && !sec.startsWith("<%--", i);
        }
        if (name.equals(COMMENT)) {
            return sec.startsWith("<%--", i);
        }
        if (!sec.startsWith("<" + name, i)) {
            return false;
        }
        String tag = tagNameAt(sec, i + 1);
        return prefix ? tag.startsWith(name) : tag.equals(name);
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == ':' || c == '-' || c == '_' || c == '.';
    }

    private static String tagNameAt(Section sec, int from) {
        int i = from;
        while (i < sec.length() && isNameChar(sec.charAt(i))) {
            i++;
        }
        return sec.toString().substring(from, i);
    }

    // Index just after the scriptlet or comment starting at i (the end of the section if it is
    // not closed).
    private static int skipScriptlet(Section sec, int i) {
        boolean comment = sec.startsWith("<%--", i);
        int end = sec.indexOf(comment ? "--%>" : "%>", i + (comment ? 4 : 2));
        return end < 0 ? sec.length() : end + (comment ? 4 : 2);
    }

    private static Element expressionAt(Section sec, int start) throws ElementException {
        int depth = 0;
        for (int i = start + 2; i < sec.length(); i++) {
            char c = sec.charAt(i);
            if (c == '{') {
                depth++;
            } else if (c == '}') {
                if (depth-- == 0) {
                    return new Element(EXPRESSION, new LinkedHashMap<String, String>(), sec.subsection(0, start),
                            sec.subsection(start + 2, i), sec.subsection(i + 1), false, false);
                }
            }
        }
        throw new ElementException("Missing } after ${", sec.subsection(start));
    }

    private static Element elementAt(Section sec, int start, String name) throws ElementException {
        Map<String, String> noAttributes = Collections.emptyMap();
        if (name.equals(COMMENT)) {
            int end = sec.indexOf("--%>", start + 4);
            if (end < 0) {
                throw new ElementException("Missing --%> after <%--", sec.subsection(start));
            }
            return new Element(COMMENT, new LinkedHashMap<String, String>(noAttributes), sec.subsection(0, start),
                    sec.subsection(start + 4, end), sec.subsection(end + 4), false, false);
        }
        if (name.equals(SCRIPTLET)) {
            int end = sec.indexOf("%>", start + 2);
            if (end < 0) {
                throw new ElementException("Missing %> after <%", sec.subsection(start));
            }
            boolean eval = sec.startsWith("<%=", start), definition = sec.startsWith("<%!", start);
            int codeStart = start + (eval || definition ? 3 : 2);
            return new Element(SCRIPTLET, new LinkedHashMap<String, String>(), sec.subsection(0, start),
                    sec.subsection(codeStart, end), sec.subsection(end + 2), eval, definition);
        }
        // The opening tag ends at the first '>' outside quoted values, scriptlets and expressions.
        int attrStart = start + 1 + name.length();
        int i = attrStart;
        String s = sec.toString();
        while (i < s.length() && s.charAt(i) != '>') {
            char c = s.charAt(i);
            if (c == '"' || c == '\'') {
                int end = AttributeTokenizer.valueEnd(s, i + 1, c);
                if (end < 0) {
                    throw new ElementException("Missing " + c + " in <" + name, sec.subsection(start));
                }
                i = end + 1;
            } else if (c == '<' && s.startsWith("<%", i)) {
                i = skipScriptlet(sec, i);
            } else if (c == '$' && s.startsWith("${", i)) {
                i = expressionEnd(s, i);
            } else {
                i++;
            }
        }
        if (i >= s.length()) {
            throw new ElementException("Missing > after <" + name, sec.subsection(start));
        }
        boolean selfClosing = s.charAt(i - 1) == '/' && i - 1 >= attrStart;
        Map<String, String> attributes = AttributeTokenizer.parse(s.substring(attrStart, selfClosing ? i - 1 : i));
        int contentStart = i + 1;
        if (selfClosing) {
            return new Element(name, attributes, sec.subsection(0, start), sec.subsection(contentStart, contentStart),
                    sec.subsection(contentStart), false, false);
        }
        // Find the matching end tag, counting nested tags of the same name.
        int depth = 0;
        String close = "</" + name;
        for (int j = contentStart; j < s.length(); j++) {
            if (s.charAt(j) != '<') {
                continue;
            }
            if (s.startsWith("<%", j)) {
                j = skipScriptlet(sec, j) - 1;
            } else if (s.startsWith(close, j) && closesAt(s, j + close.length())) {
                if (depth-- == 0) {
                    int end = s.indexOf('>', j + close.length());
                    return new Element(name, attributes, sec.subsection(0, start), sec.subsection(contentStart, j),
                            sec.subsection(end + 1), false, false);
                }
            } else if (matchesAt(sec, j, name, false) && !isSelfClosingAt(sec, j, name)) {
                depth++;
            }
        }
        throw new ElementException("Missing </" + name + ">", sec.subsection(start));
    }

    // Index just after the expression starting at i (the end of the text if it is not closed).
    private static int expressionEnd(String s, int i) {
        int depth = 0;
        for (int j = i + 2; j < s.length(); j++) {
            char c = s.charAt(j);
            if (c == '{') {
                depth++;
            } else if (c == '}' && depth-- == 0) {
                return j + 1;
            }
        }
        return s.length();
    }

    private static boolean closesAt(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i < s.length() && s.charAt(i) == '>';
    }

    private static boolean isSelfClosingAt(Section sec, int start, String name) {
        String s = sec.toString();
        int i = start + 1 + name.length();
        while (i < s.length() && s.charAt(i) != '>') {
            char c = s.charAt(i);
            if (c == '"' || c == '\'') {
                int end = AttributeTokenizer.valueEnd(s, i + 1, c);
                if (end < 0) {
                    return false;
                }
                i = end + 1;
            } else if (c == '<' && s.startsWith("<%", i)) {
                i = skipScriptlet(sec, i);
            } else if (c == '$' && s.startsWith("${", i)) {
                i = expressionEnd(s, i);
            } else {
                i++;
            }
        }
        return i < s.length() && s.charAt(i - 1) == '/';
    }
}
