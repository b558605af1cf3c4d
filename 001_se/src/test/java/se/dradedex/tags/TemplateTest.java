/*
 * Covers the small text tools that the template parser builds on: $key substitution in Template,
 * Section offsets mapped to lines and columns of the whole source, Elements finding a ja: element
 * with its surrounding text, and AttributeTokenizer reading attributes. It also checks the error
 * messages for unclosed elements and quotes.
 */
package se.dradedex.tags;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** $key substitution, sections and element scanning with line numbers. */
public class TemplateTest {

    @Test
    void keysAreReplacedByPrintableValues() {
        Map<String, Object> vars = new HashMap<>();
        vars.put("name", "Ann");
        vars.put("user.age", 7);
        vars.put("list", List.of(1));
        // Only "Ann" and 7 are substituted. A list value, a missing key and a lone $ are all left
        // as written. A dotted name such as user.age is looked up as one key.
        assertEquals("Hi Ann. 7 $list $missing $", new Template("Hi $name. $user.age $list $missing $").toString(vars));
        // With '#' as the marker, only #a is replaced; $a is plain text, and #b stays because it
        // has no value.
        assertEquals("1 and $a #b", new Template("#a and $a #b", '#').toString(Map.of("a", "1")));
        assertEquals("Hi there", new Template("Hi there").toString(vars));
    }

    @Test
    void sectionsCountLinesOfTheWholeDocument() {
        Section doc = new Section("ab\ncd\r\nef", new File("t.htt"));
        Section sub = doc.subsection(3);
        assertEquals("cd\r\nef", sub.toString());
        assertEquals(2, sub.getSourceLineNumber(0));
        assertEquals(3, sub.getSourceLineNumber(4));
        assertEquals(2, sub.getSourceColumn(1));
        assertEquals(new File("t.htt"), sub.getSourceFile());
        // An end offset before the start offset throws.
        assertThrows(StringIndexOutOfBoundsException.class, () -> doc.subsection(2, 1));
    }

    @Test
    void elementsAndErrors() throws Exception {
        Section s = new Section("x\n<ja:if test=\"a b\" not>in</ja:if>tail");
        Element e = Elements.getElementByName("ja:", s, true);
        assertEquals("ja:if", e.getName());
        assertEquals("a b", e.getAttribute("test"));
        assertTrue(e.getAttributes().containsKey("not"));
        assertEquals("in", e.getContent().toString());
        assertEquals("tail", e.getPostElement().toString());
        assertEquals("x\n", e.getPreElement().toString());
        ElementException ex = assertThrows(ElementException.class,
                () -> Elements.getElementByName("ja:", new Section("1\n2\n<ja:if test=\"x\">", new File("p.htt")), true));
        // An unclosed element names the source file and the line of its opening tag.
        assertEquals("Missing </ja:if> (p.htt, line 3)", ex.getMessage());
        // An unterminated quote is an error; single and double quotes are both accepted as
        // delimiters.
        assertThrows(ElementException.class, () -> AttributeTokenizer.getProperties("a=\"1"));
        assertEquals("2", AttributeTokenizer.getProperties("a='1' b=\"2\"").getProperty("b"));
    }
}
