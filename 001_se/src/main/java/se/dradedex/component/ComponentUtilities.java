/*
 * Ties the enabled state of components to a button's selection or to a combo box's selected value.
 * Each public overload only picks the invert flag and forwards to one of two private methods.
 * Those methods register a listener and run it once at once, so the components start in the right
 * state.
 */
package se.dradedex.component;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ComponentUtilities {

  
  public static void whenSelectedEnable(
          final AbstractButton button, final JComponent... comps) {
    whenSelectedEnable(button, false, comps);
  }

  public static void whenSelectedDisable(
          final AbstractButton button, final JComponent... comps) {
    whenSelectedEnable(button, true, comps);
  }

  public static void whenSelectedEnable(
          final AbstractButton button, final JComponent comp) {
    whenSelectedEnable(button, false, comp);
  }

  public static void whenSelectedDisable(
          final AbstractButton button, final JComponent comp) {
    whenSelectedEnable(button, true, comp);
  }

  public static void whenEqualsEnable(
          final JComboBox cbox, final Object value, final JComponent... comps) {
    whenEqualsEnable(cbox, value, false, comps);
  }

  public static void whenEqualsDisable(
          final JComboBox cbox, final Object value, final JComponent... comps) {
    whenEqualsEnable(cbox, value, true, comps);
  }

  public static void whenEqualsEnable(
          final JComboBox cbox, final Object value, final JComponent comp) {
    whenEqualsEnable(cbox, value, false, comp);
  }

  public static void whenEqualsDisable(
          final JComboBox cbox, final Object value, final JComponent comp) {
    whenEqualsEnable(cbox, value, true, comp);
  }

  private static void whenEqualsEnable(
          final JComboBox cbox, final Object value, final boolean invert, final JComponent... comps) {
    ItemListener il = new ItemListener() {

      public void itemStateChanged(ItemEvent e) {
        for (JComponent comp : comps) {
          // XOR with invert: enabled when the selected item equals value, or the reverse when
          // inverted; value must be non-null, and a null selection counts as not equal.
          comp.setEnabled(value.equals(cbox.getSelectedItem()) ^ invert);
        }
      }
    };
    cbox.addItemListener(il);
    // Called once with a null event to apply the current state; the listener never reads the
    // event.
    il.itemStateChanged(null);
  }

  private static void whenSelectedEnable(
          final AbstractButton button, final boolean invert, final JComponent... comps) {
    ChangeListener cl = new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        for (JComponent comp : comps) {
          // Example: a selected button with invert true gives true ^ true = false, so the
          // components are disabled.
          comp.setEnabled(button.isSelected() ^ invert);
        }
      }
    };
    button.addChangeListener(cl);
    cl.stateChanged(null);

  }

}
