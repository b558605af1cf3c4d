/*
 * Checks BeanBinder's three directions on two small beans. It parses command-line words into
 * Properties, sets bean properties from text by converting each value to the property's type, and
 * reads them back as text. It also clones one bean into another. B holds one property of each kind
 * exercised, and its Inner, reached through @Bean-marked accessors, carries the dotted keys. The
 * error test expects a bad value to raise BeanBinderException with both the key and the text in
 * its message.
 */
package se.dradedex.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;

import se.dradedex.util.annotations.Bean;

/** Argument parsing, property setting and reading with type conversion, errors (the command line, save and import rest on these). */
class BeanBinderTest {

    public enum Mode { fast, slow }

    /**
     * Its a starts as "x", so a fresh Inner is the baseline. Setting only inner.n must leave a
     * alone, and reading must omit a while it still equals that default.
     */
    public static class Inner {
        private int n;
        private String a = "x";
        public int getN() { return n; }
        public void setN(int n) { this.n = n; }
        public String getA() { return a; }
        public void setA(String a) { this.a = a; }
    }

    public static class B {
        private String name;
        private boolean flag;
        private int count;
        private List<String> tags;
        private Color color;
        private Mode mode = Mode.fast;
        private Set<String> set;
        private Inner inner = new Inner();
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public boolean isFlag() { return flag; }
        public void setFlag(boolean flag) { this.flag = flag; }
        public int getCount() { return count; }
        public void setCount(int count) { this.count = count; }
        public List<String> getTags() { return tags; }
        public void setTags(List<String> tags) { this.tags = tags; }
        public Color getColor() { return color; }
        public void setColor(Color color) { this.color = color; }
        public Mode getMode() { return mode; }
        public void setMode(Mode mode) { this.mode = mode; }
        public Set<String> getSet() { return set; }
        public void setSet(Set<String> set) { this.set = set; }
        @Bean public Inner getInner() { return inner; }
        @Bean public void setInner(Inner inner) { this.inner = inner; }
    }

    @Test
    void parsesCommandLineOptions() {
        // Only words after a dash-prefixed name are kept. stray comes before any option and
        // dropped follows a value already taken, so neither appears. -smart, followed by another
        // option, and -last, at the end, both map to the empty text, giving 4 entries.
        Properties p = BeanBinder.parseArgsOptions(new String[] {
            "stray", "-directory", "pics", "-smart", "-outputDirectory", "out", "dropped", "-last" });
        assertEquals("pics", p.getProperty("directory"));
        assertEquals("", p.getProperty("smart"));
        assertEquals("out", p.getProperty("outputDirectory"));
        assertEquals("", p.getProperty("last"));
        assertEquals(4, p.size());
    }

    @Test
    void setsPropertiesConvertingTheirText() {
        B b = new B();
        Properties p = new Properties();
        // The key's case differs from the field's; it is expected to match through the setter name
        // setName.
        p.setProperty("Name", "by setter suffix");
        // An empty value sets a boolean to true, as a bare command-line flag would.
        p.setProperty("flag", "");
        p.setProperty("count", "7");
        // The empty item between the two commas is dropped, giving a, b, c.
        p.setProperty("tags", "a,b,,c");
        // Eight hex digits put alpha first: 80 is 128 and ff0000 gives the red channels, hence new
        // Color(255, 0, 0, 128).
        p.setProperty("color", "#80ff0000");
        p.setProperty("mode", "slow");
        // Both semicolons and commas split, spaces are trimmed, and the repeated x collapses in
        // the set.
        p.setProperty("set", "x; y,x");
        p.setProperty("inner.n", "5");
        BeanBinder.setProperties(b, p);
        assertEquals("by setter suffix", b.name);
        assertTrue(b.flag);
        assertEquals(7, b.count);
        assertEquals(List.of("a", "b", "c"), b.tags);
        assertEquals(new Color(255, 0, 0, 128), b.color);
        assertEquals(Mode.slow, b.mode);
        assertEquals(Set.of("x", "y"), b.set);
        assertEquals(5, b.inner.n);
        assertEquals("x", b.inner.a);

        // The Map overload takes plain string pairs too; false turns the flag back off.
        BeanBinder.setProperties(b, Map.of("flag", "false"));
        assertFalse(b.flag);
    }

    @Test
    void badValuesNameTheProperty() {
        BeanBinderException ex = assertThrows(BeanBinderException.class,
            () -> BeanBinder.setProperties(new B(), Map.of("count", "seven")));
        assertTrue(ex.getMessage().contains("count") && ex.getMessage().contains("seven"), ex.getMessage());
        assertThrows(BeanBinderException.class, () -> BeanBinder.setProperties(new B(), Map.of("mode", "medium")));
        // Five hex digits match neither the six- nor the eight-digit colour form.
        assertThrows(BeanBinderException.class, () -> BeanBinder.setProperties(new B(), Map.of("color", "#12345")));
    }

    @Test
    void readsPropertiesBackAsText() throws Exception {
        B b = new B();
        b.color = Color.RED;
        b.tags = List.of("a", "b");
        b.mode = Mode.slow;
        b.inner.n = 3;
        Properties p = BeanBinder.getProperties(b);
        // An opaque colour is written in six digits, without the alpha byte.
        assertEquals("#ff0000", p.getProperty("color"));
        assertEquals("a,b", p.getProperty("tags"));
        assertEquals("slow", p.getProperty("mode"));
        assertEquals("3", p.getProperty("inner.n"));
        assertFalse(p.containsKey("inner.a"), "nested values equal to a fresh instance's are left out");
        assertFalse(p.containsKey("name"), "null values are left out");
        // With true, null-valued properties are included as empty text.
        assertEquals("", BeanBinder.getProperties(b, true).getProperty("name"));

        // Each value set on b above is expected on the copy, the nested inner.n included.
        B copy = (B) BeanBinder.cloneProperties(b, new B());
        assertEquals(Color.RED, copy.color);
        assertEquals(List.of("a", "b"), copy.tags);
        assertEquals(Mode.slow, copy.mode);
        assertEquals(3, copy.inner.n);
    }
}
