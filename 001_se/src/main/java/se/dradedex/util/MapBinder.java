/*
 * Reads the components in a JComponentHolder's fields into a LinkedHashMap keyed by field name,
 * and writes such a map back into the components. Both directions walk the same list from
 * boundFields, which is BeanBinder.getFields for the holder's class with some fields filtered out
 * and the rest made accessible. A field holding another JComponentHolder is walked recursively, so
 * the map stays flat across nested holders. syncUI hands the whole map to a ManagesImport holder
 * before touching any component, then turns each value into a string and matches or parses it per
 * component type.
 */
package se.dradedex.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.text.JTextComponent;

import se.dradedex.component.JColorSelector;

/**
 * Like PropertyBinder, maps the components in the non-private, non-protected fields of a
 * JComponentHolder to map entries named after the fields, but keeps the values' types: texts
 * are Strings, check boxes and toggle buttons Booleans, sliders Integers, spinners their own
 * value, lists Lists of Strings, combo boxes the selected value (an Item's value, an enum's name),
 * color selectors "#rrggbb" Strings and button groups the selected button's action command.
 * Holders in fields are bound in turn.
 */
public class MapBinder {

    /**
     * Entries go in the order boundFields returns. A nested holder's entries are merged with
     * putAll, so a nested field sharing a name with an earlier field replaces that field's value.
     * The instanceof checks run top to bottom, so a component matching several types takes the
     * first branch.
     */
    public static Map<String, Object> getMap(JComponentHolder holder) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        try {
            for (Field field : boundFields(holder)) {
                Object comp = field.get(holder);
                String name = field.getName();
                if (comp instanceof JComponentHolder) {
                    map.putAll(getMap((JComponentHolder) comp));
                } else if (comp instanceof JTextComponent) {
                    map.put(name, ((JTextComponent) comp).getText());
                } else if (comp instanceof JComboBox) {
                    Object sel = ((JComboBox<?>) comp).getSelectedItem();
                    if (sel instanceof Item) {
                        sel = ((Item) sel).value;
                    } else if (sel instanceof Enum) {
                        sel = ((Enum<?>) sel).name();
                    }
                    // A combo box with nothing selected adds no key, so a later syncUI leaves that
                    // combo box as it is.
                    if (sel != null) {
                        map.put(name, sel);
                    }
                } else if (comp instanceof JToggleButton) {
                    map.put(name, ((JToggleButton) comp).isSelected());
                } else if (comp instanceof JSlider) {
                    map.put(name, ((JSlider) comp).getValue());
                } else if (comp instanceof JSpinner) {
                    map.put(name, ((JSpinner) comp).getValue());
                } else if (comp instanceof JColorSelector) {
                    map.put(name, ((JColorSelector) comp).getHTMLColor());
                } else if (comp instanceof PersistentList) {
                    map.put(name, new ArrayList<String>(((PersistentList) comp).getContent()));
                } else if (comp instanceof PersistentChoice) {
                    map.put(name, ((PersistentChoice) comp).getChoice());
                } else if (comp instanceof ButtonGroup) {
                    for (Enumeration<AbstractButton> e = ((ButtonGroup) comp).getElements(); e.hasMoreElements();) {
                        AbstractButton b = e.nextElement();
                        if (b.isSelected()) {
                            // Each selected button overwrites the entry, but a ButtonGroup selects
                            // at most one button. A group with no selection adds no key.
                            map.put(name, b.getActionCommand());
                        }
                    }
                } else if (comp instanceof Attributizer) {
                    map.put(name, ((Attributizer) comp).getAttributes());
                }
            }
        } catch (IllegalAccessException ex) {
            // setAccessible in boundFields comes first, and this wraps the checked exception so
            // callers need not declare it.
            throw new IllegalStateException(ex);
        }
        return map;
    }

    /**
     * Puts the values of the map into the components of the holder whose field names are keys;
     * the others are left as they are. Values may be of the types getMap gives or strings.
     */
    @SuppressWarnings("unchecked")
    public static void syncUI(Map<String, ?> map, JComponentHolder holder) {
        // This runs before the field loop, so components the holder builds from the map sit in its
        // fields when field.get reads them below.
        if (holder instanceof ManagesImport) {
            ((ManagesImport) holder).importVariables((Map<String, Object>) map);
        }
        try {
            for (Field field : boundFields(holder)) {
                Object comp = field.get(holder);
                if (comp instanceof JComponentHolder) {
                    // A nested holder gets the same full map, including its own importVariables
                    // call if it has one.
                    syncUI(map, (JComponentHolder) comp);
                    continue;
                }
                Object value = map.get(field.getName());
                // A missing key or a null value leaves the component unchanged.
                if (value == null) {
                    continue;
                }
                // Enums are matched by name and everything else by toString. For example, Integer
                // 5 becomes "5".
                String s = value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
                if (comp instanceof JTextComponent) {
                    ((JTextComponent) comp).setText(s);
                } else if (comp instanceof JComboBox) {
                    JComboBox<Object> jc = (JComboBox<Object>) comp;
                    boolean found = false;
                    for (int k = 0; k < jc.getItemCount() && !found; k++) {
                        Object item = jc.getItemAt(k);
                        // There are three tests, and the first item to pass is selected.
                        // Item.equals compares its value, so Item("a", "A") matches a stored "a".
                        // A display text equal to s also matches, as does an enum whose name
                        // equals s.
                        if (item.equals(value) || item.toString().equals(s) || (item instanceof Enum && ((Enum<?>) item).name().equals(s))) {
                            jc.setSelectedIndex(k);
                            found = true;
                        }
                    }
                    if (!found) {
                        // If no item matches, the raw value is offered to
                        // JComboBox.setSelectedItem. An editable combo box then shows it, while a
                        // non-editable one keeps its selection.
                        jc.setSelectedItem(value);
                    }
                } else if (comp instanceof JToggleButton) {
                    ((JToggleButton) comp).setSelected(Boolean.TRUE.equals(value) || s.equals("true") || s.equals("yes") || s.equals("1"));
                } else if (comp instanceof JSlider) {
                    ((JSlider) comp).setValue(value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(s.trim()));
                } else if (comp instanceof JSpinner) {
                    // A String value is parsed into the type of the spinner's current number. For
                    // example, "2.50" with a current Double gives 2.5. Any other value is passed
                    // as it is.
                    Object cur = ((JSpinner) comp).getValue();
                    ((JSpinner) comp).setValue(value instanceof String && cur instanceof Number ? parseLike((Number) cur, s) : value);
                } else if (comp instanceof JColorSelector) {
                    ((JColorSelector) comp).setColor(s);
                } else if (comp instanceof PersistentList) {
                    List<String> list = new ArrayList<String>();
                    if (value instanceof List) {
                        for (Object o : (List<?>) value) {
                            list.add(String.valueOf(o));
                        }
                    } else {
                        // A string is split on tabs and empty parts are dropped, so "a\t\tb" gives
                        // [a, b].
                        for (String item : s.split("\t")) {
                            if (item.length() > 0) {
                                list.add(item);
                            }
                        }
                    }
                    ((PersistentList) comp).setContent(list);
                } else if (comp instanceof PersistentChoice) {
                    ((PersistentChoice) comp).setChoice(s);
                } else if (comp instanceof ButtonGroup) {
                    for (Enumeration<AbstractButton> e = ((ButtonGroup) comp).getElements(); e.hasMoreElements();) {
                        AbstractButton b = e.nextElement();
                        // Only a button whose action command equals s is selected. If none
                        // matches, the group keeps its selection.
                        if (s.equals(b.getActionCommand())) {
                            b.setSelected(true);
                        }
                    }
                }
            }
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    // Parses s into a number of the same type as like.
    private static Number parseLike(Number like, String s) {
        // BigDecimal accepts forms like "1e3" and throws NumberFormatException for other text,
        // which propagates out of syncUI. The narrowing calls drop the fraction, so "2.7" for an
        // Integer gives 2.
        BigDecimal d = new BigDecimal(s.trim());
        if (like instanceof Integer) {
            return d.intValue();
        } else if (like instanceof Long) {
            return d.longValue();
        } else if (like instanceof Short) {
            return d.shortValue();
        } else if (like instanceof Byte) {
            return d.byteValue();
        } else if (like instanceof Float) {
            return d.floatValue();
        }
        return d.doubleValue();
    }

    // Fields as the binders see them: not private or protected, and no link to an enclosing object.
    private static List<Field> boundFields(JComponentHolder holder) {
        List<Field> list = new ArrayList<Field>();
        for (Field field : BeanBinder.getFields(holder.getClass())) {
            int mods = field.getModifiers();
            // Static fields are skipped as well, since they do not belong to the holder instance.
            if (Modifier.isPrivate(mods) || Modifier.isProtected(mods) || Modifier.isStatic(mods) || field.getName().startsWith("this$")) {
                continue;
            }
            // This lets field.get read package-private fields of holder classes in other packages.
            field.setAccessible(true);
            list.add(field);
        }
        return list;
    }
}
