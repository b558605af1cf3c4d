/*
 * Stand-in for digfx.util.FXBinder (a JavaFX binding helper that is not served): copies skin
 * variables into the JavaFX controls whose id is the variable's name, and reads them back.
 */
package digfx.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.CheckBox;
import javafx.scene.paint.Color;

public final class FXBinder {

    private FXBinder() {
    }

    /** Puts each value of the map into the control under root whose id is the value's key. */
    public static void syncUI(Map<?, ?> values, Parent root) {
        for (Node node : controls(root)) {
            Object value = values.get(node.getId());
            if (value != null) {
                setValue(node, value.toString());
            }
        }
    }

    /** Reads the values of all controls with an id under root, as strings by id. */
    public static Map<String, String> getMap(Parent root) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Node node : controls(root)) {
            String value = getValue(node);
            if (value != null) {
                map.put(node.getId(), value);
            }
        }
        return map;
    }

    private static List<Node> controls(Parent root) {
        List<Node> found = new ArrayList<>();
        collect(root, found);
        return found;
    }

    private static void collect(Node node, List<Node> found) {
        if (node == null) {
            return;
        }
        if (node.getId() != null && getValue(node) != null) {
            found.add(node);
            return;
        }
        // Content of tabs, scroll and titled panes is not among the children until the pane is
        // shown, so it is reached explicitly.
        if (node instanceof TabPane) {
            for (Tab tab : ((TabPane) node).getTabs()) {
                collect(tab.getContent(), found);
            }
        } else if (node instanceof ScrollPane) {
            collect(((ScrollPane) node).getContent(), found);
        } else if (node instanceof TitledPane) {
            collect(((TitledPane) node).getContent(), found);
        } else if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                collect(child, found);
            }
        }
    }

    private static String getValue(Node node) {
        if (node instanceof TextInputControl) {
            return ((TextInputControl) node).getText();
        } else if (node instanceof CheckBox) {
            return String.valueOf(((CheckBox) node).isSelected());
        } else if (node instanceof ToggleButton) {
            return String.valueOf(((ToggleButton) node).isSelected());
        } else if (node instanceof ColorPicker) {
            Color c = ((ColorPicker) node).getValue();
            return c == null ? "" : String.format("#%02x%02x%02x", Math.round(c.getRed() * 255),
                    Math.round(c.getGreen() * 255), Math.round(c.getBlue() * 255));
        } else if (node instanceof ComboBox) {
            Object v = ((ComboBox<?>) node).getValue();
            return v == null ? "" : v.toString();
        } else if (node instanceof ChoiceBox) {
            Object v = ((ChoiceBox<?>) node).getValue();
            return v == null ? "" : v.toString();
        } else if (node instanceof Slider) {
            double v = ((Slider) node).getValue();
            return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
        } else if (node instanceof Spinner) {
            Object v = ((Spinner<?>) node).getValue();
            return v == null ? "" : v.toString();
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static void setValue(Node node, String value) {
        if (node instanceof TextInputControl) {
            ((TextInputControl) node).setText(value);
        } else if (node instanceof CheckBox) {
            ((CheckBox) node).setSelected(Boolean.parseBoolean(value));
        } else if (node instanceof ToggleButton) {
            ((ToggleButton) node).setSelected(Boolean.parseBoolean(value));
        } else if (node instanceof ColorPicker) {
            try {
                ((ColorPicker) node).setValue(Color.web(value));
            } catch (IllegalArgumentException ex) {
                // Not a colour: the picker keeps its value.
            }
        } else if (node instanceof ComboBox) {
            ComboBox<Object> cb = (ComboBox<Object>) node;
            Object item = itemFor(cb.getItems(), value);
            if (item != null) {
                cb.setValue(item);
            } else if (cb.isEditable()) {
                cb.getEditor().setText(value);
                cb.setValue(value);
            }
        } else if (node instanceof ChoiceBox) {
            ChoiceBox<Object> cb = (ChoiceBox<Object>) node;
            Object item = itemFor(cb.getItems(), value);
            if (item != null) {
                cb.setValue(item);
            }
        } else if (node instanceof Slider) {
            try {
                ((Slider) node).setValue(Double.parseDouble(value));
            } catch (NumberFormatException ex) {
                // Not a number: the slider keeps its value.
            }
        } else if (node instanceof Spinner) {
            Spinner<Object> sp = (Spinner<Object>) node;
            if (sp.getValueFactory() != null) {
                sp.getValueFactory().setValue(sp.getValueFactory().getConverter().fromString(value));
            }
        }
    }

    private static Object itemFor(List<?> items, String value) {
        for (Object item : items) {
            if (item != null && item.toString().equals(value)) {
                return item;
            }
        }
        return null;
    }
}
