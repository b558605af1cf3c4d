package se.dradedex.tags;

import java.util.Map;

/**
 * One element found in a text by Elements: a tag such as {@code <ja:if test="...">…</ja:if>} (or
 * self-closing), a scriptlet ({@code <% %>}, {@code <%= %>}, {@code <%! %>}, name "%"), a comment
 * ({@code <%-- --%>}, name "%--") or an expression ({@code ${...}}, name "$"). It splits its
 * section into the text before it, its content and the text after it; all three keep their place
 * in the whole document, so errors can name the line.
 */
public class Element {

    private final String name;
    private final Map<String, String> attributes;
    private final Section preElement, content, postElement;
    private final boolean evalScriptlet, definitionScriptlet;

    Element(String name, Map<String, String> attributes, Section preElement, Section content, Section postElement,
            boolean evalScriptlet, boolean definitionScriptlet) {
        this.name = name;
        this.attributes = attributes;
        this.preElement = preElement;
        this.content = content;
        this.postElement = postElement;
        this.evalScriptlet = evalScriptlet;
        this.definitionScriptlet = definitionScriptlet;
    }

    /** "ja:if", "type", "%", "%--" or "$". */
    public String getName() {
        return name;
    }

    /**
     * The attributes in the order written, changeable; an attribute written without a value maps
     * to null.
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    /** The attribute's value, or null if it is missing or has no value. */
    public String getAttribute(String name) {
        return attributes.get(name);
    }

    /** The attribute's value, or the default if it is missing or has no value. */
    public String getAttribute(String name, String defaultValue) {
        String v = attributes.get(name);
        return v != null ? v : defaultValue;
    }

    /** The text of the section before the element. */
    public Section getPreElement() {
        return preElement;
    }

    /** What the element encloses: the text between the tags, or the code of a scriptlet. */
    public Section getContent() {
        return content;
    }

    /** The text of the section after the element. */
    public Section getPostElement() {
        return postElement;
    }

    /** True for {@code <%= %>}, whose value is printed. */
    public boolean isEvalScriptlet() {
        return evalScriptlet;
    }

    /** True for {@code <%! %>}, whose definitions are evaluated once. */
    public boolean isDefinitionScriptlet() {
        return definitionScriptlet;
    }

    @Override
    public String toString() {
        return name + attributes;
    }
}
