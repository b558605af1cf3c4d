package se.dradedex.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Puts each component at its preferred size in the middle of the container (several components
 * are stacked on each other), shrunk to the container if it is smaller.
 */
public class CenterLayout implements LayoutManager {

  @Override
  public void addLayoutComponent(String name, Component comp) {
    // No constraints: every component is centered.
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
    size.width += in.left + in.right;
    size.height += in.top + in.bottom;
    return size;
  }

  @Override
  public Dimension minimumLayoutSize(Container parent) {
    Insets in = parent.getInsets();
    return new Dimension(in.left + in.right, in.top + in.bottom);
  }

  @Override
  public void layoutContainer(Container parent) {
    Insets in = parent.getInsets();
    int w = parent.getWidth() - in.left - in.right;
    int h = parent.getHeight() - in.top - in.bottom;
    for (Component c : parent.getComponents()) {
      Dimension d = c.getPreferredSize();
      int cw = Math.min(d.width, w);
      int ch = Math.min(d.height, h);
      c.setBounds(in.left + (w - cw) / 2, in.top + (h - ch) / 2, cw, ch);
    }
  }

}
