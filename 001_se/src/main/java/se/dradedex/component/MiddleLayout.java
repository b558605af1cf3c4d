package se.dradedex.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Stretches components over the width of the container and centers them vertically at their
 * preferred height, e.g. a text field in a toolbar that is taller than the field.
 */
public class MiddleLayout implements LayoutManager {

  /**
   * A transparent panel holding comp in the middle, able to grow in width.
   */
  public static JPanel wrap(JComponent comp) {
    JPanel panel = new JPanel(new MiddleLayout());
    panel.setOpaque(false);
    panel.add(comp);
    return panel;
  }

  @Override
  public void addLayoutComponent(String name, Component comp) {
    // No constraints: every component is laid out the same way.
  }

  @Override
  public void removeLayoutComponent(Component comp) {
    // Nothing kept per component.
  }

  @Override
  public Dimension preferredLayoutSize(Container parent) {
    Dimension size = new Dimension();
    for (Component c : parent.getComponents()) {
      Dimension d = c.getPreferredSize();
      size.width = Math.max(size.width, d.width);
      size.height = Math.max(size.height, d.height);
    }
    Insets in = parent.getInsets();
    return new Dimension(size.width + in.left + in.right, size.height + in.top + in.bottom);
  }

  @Override
  public Dimension minimumLayoutSize(Container parent) {
    Dimension size = new Dimension();
    for (Component c : parent.getComponents()) {
      Dimension d = c.getMinimumSize();
      size.width = Math.max(size.width, d.width);
      size.height = Math.max(size.height, c.getPreferredSize().height);
    }
    Insets in = parent.getInsets();
    return new Dimension(size.width + in.left + in.right, size.height + in.top + in.bottom);
  }

  @Override
  public void layoutContainer(Container parent) {
    Insets in = parent.getInsets();
    int w = parent.getWidth() - in.left - in.right;
    int h = parent.getHeight() - in.top - in.bottom;
    for (Component c : parent.getComponents()) {
      int ch = Math.min(c.getPreferredSize().height, h);
      c.setBounds(in.left, in.top + (h - ch) / 2, w, ch);
    }
  }

}
