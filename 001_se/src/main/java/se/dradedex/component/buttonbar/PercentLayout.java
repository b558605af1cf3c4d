/*
 * Sizes and places the visible children along one axis, using constraint strings kept per
 * component in a map that addLayoutComponent fills and removeLayoutComponent empties. The size
 * methods add up each child's pixel constraint or its own size, plus the gaps, and take the
 * largest cross size. layoutContainer works in two passes. The first fixes percent, pixel and
 * unconstrained sizes and counts the stars. The second splits what is left among the stars and
 * sets the bounds in order.
 */
package se.dradedex.component.buttonbar;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

/**
 * Lays components in a row (HORIZONTAL) or column (VERTICAL) with a gap between them, each
 * component across the full other dimension. Along the axis a component gets its preferred
 * size, or with a constraint: a share of the room ("30%"), a fixed size in pixels ("120"), or an
 * equal part of what is left ("*").
 */
public class PercentLayout implements LayoutManager2 {

  public static final int HORIZONTAL = 0;
  public static final int VERTICAL = 1;

  private final int orientation;
  private final int gap;
  /**
   * Holds the trimmed constraint of each component that has a String one. A component with no
   * entry gets its preferred size.
   */
  private final Map<Component, String> constraints = new HashMap<>();

  public PercentLayout(int orientation, int gap) {
    this.orientation = orientation;
    this.gap = gap;
  }

  @Override
  public void addLayoutComponent(Component comp, Object cons) {
    // A constraint that is not a String, null included, drops any earlier entry for the component.
    if (cons instanceof String) {
      constraints.put(comp, ((String) cons).trim());
    } else {
      constraints.remove(comp);
    }
  }

  @Override
  public void addLayoutComponent(String name, Component comp) {
    // The name is used as the constraint string.
    addLayoutComponent(comp, name);
  }

  @Override
  public void removeLayoutComponent(Component comp) {
    constraints.remove(comp);
  }

  private int along(Dimension d) {
    return orientation == HORIZONTAL ? d.width : d.height;
  }

  private int across(Dimension d) {
    return orientation == HORIZONTAL ? d.height : d.width;
  }

  private Dimension size(Container parent, boolean preferred) {
    int sum = 0;
    int max = 0;
    int count = 0;
    for (Component c : parent.getComponents()) {
      if (!c.isVisible()) {
        continue;
      }
      Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
      String cons = constraints.get(c);
      // Only an all-digit constraint counts as a fixed size here. Percent and star children add
      // their own size, because their share needs a container size. For example, a "120" child and
      // an unconstrained child 80 wide, with gap 5, give 120 + 80 + 5 = 205.
      sum += cons != null && cons.matches("\\d+") ? Integer.parseInt(cons) : along(d);
      max = Math.max(max, across(d));
      count++;
    }
    // Gaps fall only between visible children, so there are none when zero or one child is
    // visible.
    sum += Math.max(0, count - 1) * gap;
    Insets in = parent.getInsets();
    return orientation == HORIZONTAL
            ? new Dimension(sum + in.left + in.right, max + in.top + in.bottom)
            : new Dimension(max + in.left + in.right, sum + in.top + in.bottom);
  }

  @Override
  public Dimension preferredLayoutSize(Container parent) {
    return size(parent, true);
  }

  @Override
  public Dimension minimumLayoutSize(Container parent) {
    return size(parent, false);
  }

  @Override
  public Dimension maximumLayoutSize(Container target) {
    return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  @Override
  public void layoutContainer(Container parent) {
    Insets in = parent.getInsets();
    Dimension inner = new Dimension(parent.getWidth() - in.left - in.right, parent.getHeight() - in.top - in.bottom);
    Component[] comps = parent.getComponents();
    // Indexed like comps, so invisible children keep size 0.
    int[] sizes = new int[comps.length];
    int visible = 0;
    int stars = 0;
    for (Component c : comps) {
      if (c.isVisible()) {
        visible++;
      }
    }
    // For example, a width of 400 with no insets, three visible children and gap 10 gives room =
    // 400 - 20 = 380.
    int room = along(inner) - Math.max(0, visible - 1) * gap;
    int used = 0;
    for (int i = 0; i < comps.length; i++) {
      if (!comps[i].isVisible()) {
        continue;
      }
      String cons = constraints.get(comps[i]);
      if ("*".equals(cons)) {
        stars++;
        continue;
      } else if (cons != null && cons.endsWith("%")) {
        // This is a share of room, truncated. For example, "30%" of 380 is 114. A part before %
        // that is not an integer makes parseInt throw.
        sizes[i] = room * Integer.parseInt(cons.substring(0, cons.length() - 1).trim()) / 100;
      } else if (cons != null && cons.matches("\\d+")) {
        // A constraint that is neither "*", a percent nor all digits falls through to the
        // preferred size.
        sizes[i] = Integer.parseInt(cons);
      } else {
        sizes[i] = along(comps[i].getPreferredSize());
      }
      used += sizes[i];
    }
    int pos = orientation == HORIZONTAL ? in.left : in.top;
    for (int i = 0; i < comps.length; i++) {
      if (!comps[i].isVisible()) {
        continue;
      }
      if ("*".equals(constraints.get(comps[i]))) {
        // Here stars is at least 1, since the first pass counted this child. For example, room 380
        // with 234 used and two stars gives 73 each. Any division remainder stays empty, and
        // overflow is clamped to 0.
        sizes[i] = Math.max(0, (room - used) / stars);
      }
      if (orientation == HORIZONTAL) {
        comps[i].setBounds(pos, in.top, sizes[i], inner.height);
      } else {
        comps[i].setBounds(in.left, pos, inner.width, sizes[i]);
      }
      // Invisible children are skipped, so they take no gap.
      pos += sizes[i] + gap;
    }
  }

  @Override
  public float getLayoutAlignmentX(Container target) {
    return 0.5f;
  }

  @Override
  public float getLayoutAlignmentY(Container target) {
    return 0.5f;
  }

  /**
   * Nothing is cached between layouts.
   */
  @Override
  public void invalidateLayout(Container target) {
  }

}
