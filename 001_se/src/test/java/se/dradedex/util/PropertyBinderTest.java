/*
 * Checks PropertyBinder against a Holder of Swing components. syncUI pushes text values into the
 * components named by the holder's public fields, and getProperties reads them back as text. Keys
 * are bare field names, including the fields of a nested holder. Private fields and unmarked plain
 * objects are skipped. The tests also cover texts outside a component's choices and a list
 * surviving a round trip.
 */
package se.dradedex.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import org.junit.jupiter.api.Test;

import se.dradedex.util.annotations.Bound;

/** Settings windows and preferences kept as text through the holder's fields (save, import and preferences rest on these). */
class PropertyBinderTest {

    public static class Inner implements JComponentHolder {
        public JTextField innerText = new JTextField();
    }

    /**
     * Each public field is expected to be bound under its own name. The radio buttons have no
     * field and are reached only through the group.
     */
    public static class Holder implements JComponentHolder {
        public JTextField text = new JTextField();
        public JCheckBox check = new JCheckBox();
        public JComboBox<Integer> size = new JComboBox<>(new Integer[] { 1, 3, 5 });
        public JSlider slider = new JSlider(0, 100, 50);
        public JSpinner spinner = new JSpinner(new SpinnerNumberModel(1.0, 0.0, 10.0, 0.5));
        /**
         * The group's text is the action command of its selected button, a or b.
         */
        public ButtonGroup group = new ButtonGroup();
        public List<String> items = new ArrayList<>();
        /**
         * Shares the items list, so what the binder writes into list can be checked on items.
         */
        public Items list = new Items(items);
        @Bound public Rectangle bounds = new Rectangle();
        public Rectangle unbound = new Rectangle(1, 1, 1, 1);
        /**
         * Its innerText is bound under innerText, not under a name prefixed with inner.
         */
        public Inner inner = new Inner();
        private JTextField hidden = new JTextField("h");

        Holder() {
            for (String ac : new String[] { "a", "b" }) {
                JRadioButton r = new JRadioButton();
                r.setActionCommand(ac);
                group.add(r);
            }
        }
    }

    /** The smallest component that keeps a list. */
    static class Items extends JComponent implements PersistentList {
        final List<String> content;
        Items(List<String> content) { this.content = content; }
        public List<String> getContent() { return content; }
        /**
         * Refills the shared list in place rather than replacing it, so Holder.items keeps seeing
         * the content.
         */
        public void setContent(List<String> c) { content.clear(); content.addAll(c); }
    }

    @Test
    void syncsComponentsFromTextAndReadsThemBack() {
        Holder h = new Holder();
        Properties in = new Properties();
        in.setProperty("text", "hello");
        in.setProperty("check", "yes");
        in.setProperty("size", "3");
        in.setProperty("slider", "70");
        in.setProperty("spinner", "2.5");
        in.setProperty("group", "b");
        // Entries are separated by tabs, and the empty one between two and three is dropped.
        in.setProperty("list", "one\ttwo\t\tthree");
        in.setProperty("bounds", "x=1 y=2 width=30 height=40");
        in.setProperty("unbound", "x=9 y=9 width=9 height=9");
        in.setProperty("innerText", "nested");
        in.setProperty("hidden", "changed");
        PropertyBinder.syncUI(in, h);

        assertEquals("hello", h.text.getText());
        assertTrue(h.check.isSelected());
        assertEquals(3, h.size.getSelectedItem());
        assertEquals(70, h.slider.getValue());
        assertEquals(2.5, h.spinner.getValue());
        assertEquals(List.of("one", "two", "three"), h.items);
        assertEquals(new Rectangle(1, 2, 30, 40), h.bounds);
        assertEquals(new Rectangle(1, 1, 1, 1), h.unbound, "a plain object field is bound only when marked @Bound");
        assertEquals("nested", h.inner.innerText.getText());
        assertEquals("h", h.hidden.getText(), "private fields are not bound");

        Properties out = PropertyBinder.getProperties(h);
        assertEquals("hello", out.get("text"));
        // Whatever text selected the box, it reads back as true.
        assertEquals("true", out.get("check"));
        assertEquals("3", out.get("size"));
        assertEquals("70", out.get("slider"));
        assertEquals("b", out.get("group"));
        // Read back without the dropped empty entry.
        assertEquals("one\ttwo\tthree", out.get("list"));
        assertEquals("x=1 y=2 width=30 height=40", out.get("bounds"));
        assertEquals("nested", out.get("innerText"));
        assertFalse(out.containsKey("hidden") || out.containsKey("unbound"));
    }

    @Test
    void textsOutsideTheChoicesLeaveOrClearComponents() {
        Holder h = new Holder();
        h.check.setSelected(true);
        h.text.setText("kept");
        // Each value here lies outside the component's choices: TRUE is not lower case, 4 is not
        // among 1, 3 and 5, and c names no button. The list uses the itemN attribute form with
        // item3 missing, so item4 is never reached.
        PropertyBinder.syncUI(Map.of("check", "TRUE", "size", "4", "group", "c",
            "list", "item1=\"x\" item2=\"y z\" item4=\"w\""), h);
        assertFalse(h.check.isSelected(), "only true, yes and 1 select");
        assertEquals(1, h.size.getSelectedItem(), "a value not in the list changes nothing");
        assertNull(h.group.getSelection());
        // text was not among the keys, so its content stays.
        assertEquals("kept", h.text.getText());
        assertEquals(List.of("x", "y z"), h.items, "attribute lists stop at the first missing index");
        // Unparsable numbers, and a rectangle lacking width and height, raise
        // NumberFormatException instead of being ignored.
        assertThrows(NumberFormatException.class, () -> PropertyBinder.syncUI(Map.of("slider", "lots"), new Holder()));
        assertThrows(NumberFormatException.class, () -> PropertyBinder.syncUI(Map.of("bounds", "x=1 y=2"), new Holder()));
    }

    @Test
    void aSingleListEntryStartingWithItemComesBack() {
        // A lone entry beginning with item could be read as the attribute form; the round trip
        // must still give back the plain entry.
        Holder h = new Holder();
        h.items.add("items to pack");
        Holder back = new Holder();
        PropertyBinder.syncUI(PropertyBinder.getProperties(h), back);
        assertEquals(List.of("items to pack"), back.items);
    }
}
