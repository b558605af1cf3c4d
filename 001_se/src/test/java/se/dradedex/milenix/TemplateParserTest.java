/*
 * Runs template snippets through a single AlbumBean engine and checks the text it produces or the
 * ElementException it throws. The engine is shared by all tests and keeps scripting variables
 * between calls. For example, conditions() defines x in one parse and reads it in later parses.
 * parse() folds output line endings into "|", and error() returns only the exception message.
 */
package se.dradedex.milenix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.tags.ElementException;

/** The template language the skins' pages are written in (TemplateParser over se.dradedex.tags). */
public class TemplateParserTest {

    /**
     * Static, so the temporary directory lives for the whole class and can serve the shared
     * engine.
     */
    @TempDir
    static File tmp;
    static AlbumBean engine;

    @BeforeAll
    static void engine() throws Exception {
        // The engine gets a working directory and an output directory, and is initialised once
        // before any template is processed.
        engine = new AlbumBean();
        engine.setDirectory(tmp.getPath());
        engine.setOutputDirectory(new File(tmp, "out").getPath());
        engine.init();
    }

    static String parse(String s) throws Exception {
        // Each output line ends in "\r\n", which is shown as "|" so that expectations fit on one
        // line; for example "1\r\n" becomes "1|".
        return engine.processTemplate(s).replace("\r\n", "|");
    }

    static String error(String s) {
        // Fails the test unless processing throws ElementException, and returns the message for
        // substring or pattern checks.
        return assertThrows(ElementException.class, () -> engine.processTemplate(s)).getMessage();
    }

    @Test
    void variablesAndScriptlets() throws Exception {
        // A missing map key, even followed by a further property (${m.none.deeper}), prints
        // nothing; <%= 3.0 %> prints 3, and ${f.name} gives the file's last path segment.
        assertEquals("v y.txt 3|", parse("<% m = new HashMap(); m.put(\"k\", \"v\"); f = new File(\"/x/y.txt\"); %>"
                + "${m.k} ${f.name}${m.none.deeper} <%= 3.0 %>"));
        // a definition scriptlet runs once per parser, a plain one every time
        assertEquals("1|", parse("<%! n = 0; %><%! n = 0; %><% n++; %>${n}"));
        // ja:ignore emits its body unprocessed, while a <%-- --%> comment vanishes.
        assertEquals("<% not run %>|", parse("<ja:ignore><% not run %></ja:ignore><%-- gone --%>"));
        // lines holding only tags disappear, the template's own blank lines stay
        assertEquals("a||b|", parse("a\n\n<% z = 1; %>\nb"));
        assertEquals("a|b|", parse("a\n<ja:if test=\"1\">\nb\n</ja:if>"));
    }

    @Test
    void conditions() throws Exception {
        // Only sets variables; later parses in this test read x and empty from the shared engine.
        parse("<% x = 5; empty = \"\"; %>");
        // The test attribute is evaluated (5 + 1 gives "6") and compared with value as text; at
        // the next line ${x} gives "5", so the else branch runs.
        assertEquals("yes|", parse("<ja:if test=\"<%= x + 1 %>\" value=\"6\">yes</ja:if><ja:else>no</ja:else>"));
        assertEquals("no|", parse("<ja:if test=\"${x}\" value=\"6\">yes</ja:if><ja:else>no</ja:else>"));
        // 0, false and null all count as false, while 5 counts as true, so only d is printed.
        assertEquals("d|", parse("<ja:if test=\"0\">a</ja:if><ja:if test=\"false\">b</ja:if>"
                + "<ja:if test=\"null\">c</ja:if><ja:if test=\"${x}\">d</ja:if>"));
        assertEquals("E|", parse("<ja:if exists=\"empty\">e</ja:if><ja:if not exists=\"empty\">E</ja:if>"));
        // Two substitutions are joined into one test string, "55", before the comparison.
        assertEquals("two|", parse("<ja:if test=\"${x}${x}\" value=\"55\">two</ja:if>"));
        assertEquals("five|", parse("<ja:switch test=\"<%= x %>\"><ja:case value=\"4\">four</ja:case>"
                + "<ja:case value=\"5\">five</ja:case><ja:default>other</ja:default></ja:switch>"));
        assertEquals("other|", parse("<ja:switch test=\"1\"><ja:case value=\"4\">four</ja:case><ja:default>other</ja:default></ja:switch>"));
        // A ja:default before a ja:case is an error naming ja:default; a ja:else that does not
        // directly follow its ja:if, and a ja:if without a test, are errors too.
        assertTrue(error("<ja:switch test=\"1\"><ja:default>d</ja:default><ja:case value=\"1\">c</ja:case></ja:switch>")
                .contains("ja:default"));
        assertTrue(error("<ja:if test=\"1\">a</ja:if> text <ja:else>b</ja:else>").contains("ja:else"));
        assertTrue(error("<ja:if>a</ja:if>").contains("ja:if"));
    }

    @Test
    void includes() throws Exception {
        File inc = new File(tmp, "inc.htt");
        Files.writeString(inc.toPath(), "[${who}]");
        String path = inc.getAbsolutePath();
        // Extra attributes on ja:include become variables inside the included page, so who="W"
        // fills ${who}.
        assertEquals("[W]|", parse("<ja:include page=\"" + path + "\" who=\"W\"/>"));
        File once = new File(tmp, "once.htt");
        Files.writeString(once.toPath(), "I");
        // With once, a second include of the same page produces nothing, leaving a single "I".
        assertEquals("I|", parse("<ja:include page=\"" + once + "\" once/><ja:include page=\"" + once + "\" once/>"));
        // When the page file does not exist, the element's own body is output instead.
        assertEquals("fallback|", parse("<ja:include page=\"" + new File(tmp, "none.htt") + "\">fallback</ja:include>"));
        assertTrue(error("<ja:include>x</ja:include>").contains("page"));
    }

    @Test
    void errorsCarryTheLine() throws Exception {
        assertTrue(error("l1\nl2\n<ja:if test=\"1\">x").matches("(?s)Missing </ja:if>.*line 3\\)"));
        assertTrue(error("l1\n${x").matches("(?s)Missing } after \\$\\{.*line 2\\)"));
        assertTrue(error("l1\n<ja:if test='1>x</ja:if>").matches("(?s)Missing ' in <ja:if.*line 2\\)"));
        // script line 3 of a scriptlet starting on template line 2
        assertTrue(error("l1\n<%\n\n bad( %>").endsWith("(line 4)"));
        File page = new File(tmp, "page.htt");
        Files.writeString(page.toPath(), "a\nb\n<% ok = 1;\n bad( %>");
        Exception ex = assertThrows(Exception.class, () -> engine.processTemplateFile(page, new File(tmp, "page.html")));
        assertTrue(ex.getMessage().contains("page.htt") && ex.getMessage().contains("line number 4"), ex.getMessage());
    }
}
