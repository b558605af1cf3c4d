package se.dradedex.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Lays components out like text flows: left to right in lines, each component at its preferred
 * size. The constraint string given with add(String, Component) holds words that say how:
 * <ul>
 * <li>br - the component starts a new line; p - a new paragraph (a line with extra space above)</li>
 * <li>tab - the component starts at the next tab stop; tab stops line up over all lines</li>
 * <li>hfill - the component takes the width left on its line; vfill - its line takes the height
 * left in the container and the component fills the line</li>
 * <li>center, right - aligns the line (said on the line's first component)</li>
 * <li>vtop - the component sits at the top of its line; label - as vtop, lined up with the first
 * text row of a taller neighbour</li>
 * </ul>
 * Other words are ignored.
 */
public class RiverLayout implements LayoutManager2 {

  private final int hgap;
  private final int vgap;
  private final WeakHashMap<Component, List<String>> constraints = new WeakHashMap<>();

  public RiverLayout() {
    this(10, 5);
  }

  public RiverLayout(int hgap, int vgap) {
    this.hgap = hgap;
    this.vgap = vgap;
  }

  @Override
  public void addLayoutComponent(String name, Component comp) {
    constraints.put(comp, name == null ? List.of() : Arrays.asList(name.toLowerCase().trim().split("\\s+")));
  }

  @Override
  public void addLayoutComponent(Component comp, Object cons) {
    addLayoutComponent(cons instanceof String ? (String) cons : null, comp);
  }

  @Override
  public void removeLayoutComponent(Component comp) {
    constraints.remove(comp);
  }

  private boolean has(Component c, String word) {
    List<String> words = constraints.get(c);
    return words != null && words.contains(word);
  }

  /**
   * The visible components split into lines; each line split into tab segments.
   */
  private List<List<List<Component>>> lines(Container parent) {
    List<List<List<Component>>> lines = new ArrayList<>();
    List<List<Component>> line = null;
    for (Component c : parent.getComponents()) {
      if (!c.isVisible()) {
        continue;
      }
      if (line == null || has(c, "br") || has(c, "p")) {
        line = new ArrayList<>();
        line.add(new ArrayList<>());
        lines.add(line);
      } else if (has(c, "tab")) {
        line.add(new ArrayList<>());
      }
      line.get(line.size() - 1).add(c);
    }
    return lines;
  }

  private int segmentWidth(List<Component> segment) {
    int w = 0;
    for (Component c : segment) {
      w += c.getPreferredSize().width;
    }
    return w + Math.max(0, segment.size() - 1) * hgap;
  }

  /**
   * Start of each tab segment, measured from the left edge: the widest run before it over all
   * lines that reach it, plus a gap.
   */
  private int[] tabStops(List<List<List<Component>>> lines) {
    int max = 0;
    for (List<List<Component>> line : lines) {
      max = Math.max(max, line.size());
    }
    int[] stops = new int[max];
    for (int s = 1; s < max; s++) {
      int stop = 0;
      for (List<List<Component>> line : lines) {
        if (line.size() > s) {
          stop = Math.max(stop, stops[s - 1] + segmentWidth(line.get(s - 1)) + hgap);
        }
      }
      stops[s] = stop;
    }
    return stops;
  }

  private int lineHeight(List<List<Component>> line) {
    int h = 0;
    for (List<Component> segment : line) {
      for (Component c : segment) {
        h = Math.max(h, c.getPreferredSize().height);
      }
    }
    return h;
  }

  private boolean lineHas(List<List<Component>> line, String word) {
    for (List<Component> segment : line) {
      for (Component c : segment) {
        if (has(c, word)) {
          return true;
        }
      }
    }
    return false;
  }

  private int spaceAbove(List<List<List<Component>>> lines, int index) {
    if (index == 0) {
      return 0;
    }
    return has(lines.get(index).get(0).get(0), "p") ? 3 * vgap + 4 : vgap;
  }

  @Override
  public Dimension preferredLayoutSize(Container parent) {
    synchronized (parent.getTreeLock()) {
      List<List<List<Component>>> lines = lines(parent);
      int[] stops = tabStops(lines);
      int width = 0;
      int height = 0;
      for (int i = 0; i < lines.size(); i++) {
        List<List<Component>> line = lines.get(i);
        width = Math.max(width, stops[line.size() - 1] + segmentWidth(line.get(line.size() - 1)));
        height += spaceAbove(lines, i) + lineHeight(line);
      }
      Insets in = parent.getInsets();
      return new Dimension(width + in.left + in.right + 2 * hgap, height + in.top + in.bottom + 2 * vgap);
    }
  }

  @Override
  public Dimension minimumLayoutSize(Container parent) {
    return preferredLayoutSize(parent);
  }

  @Override
  public Dimension maximumLayoutSize(Container target) {
    return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  @Override
  public void layoutContainer(Container parent) {
    synchronized (parent.getTreeLock()) {
      List<List<List<Component>>> lines = lines(parent);
      int[] stops = tabStops(lines);
      Insets in = parent.getInsets();
      int left = in.left + hgap;
      int width = parent.getWidth() - left - in.right - hgap;

      // Height left over goes to the lines holding a vfill component.
      int extraHeight = parent.getHeight() - preferredLayoutSize(parent).height;
      int vfillLines = 0;
      for (List<List<Component>> line : lines) {
        if (lineHas(line, "vfill")) {
          vfillLines++;
        }
      }

      int y = in.top + vgap;
      for (int i = 0; i < lines.size(); i++) {
        List<List<Component>> line = lines.get(i);
        y += spaceAbove(lines, i);
        int h = lineHeight(line);
        if (extraHeight > 0 && vfillLines > 0 && lineHas(line, "vfill")) {
          h += extraHeight / vfillLines;
        }

        int lineWidth = stops[line.size() - 1] + segmentWidth(line.get(line.size() - 1));
        int hfills = 0;
        for (List<Component> segment : line) {
          for (Component c : segment) {
            if (has(c, "hfill")) {
              hfills++;
            }
          }
        }
        int extraWidth = Math.max(0, width - lineWidth);
        int offset = 0;
        Component first = line.get(0).get(0);
        if (hfills == 0 && has(first, "center")) {
          offset = extraWidth / 2;
        } else if (hfills == 0 && has(first, "right")) {
          offset = extraWidth;
        }

        int shift = 0;
        for (int s = 0; s < line.size(); s++) {
          int x = left + offset + Math.max(stops[s] + shift, 0);
          for (Component c : line.get(s)) {
            Dimension d = c.getPreferredSize();
            int w = d.width;
            if (has(c, "hfill")) {
              w += extraWidth / hfills;
              shift += extraWidth / hfills;
            }
            int ch = has(c, "vfill") ? h : Math.min(d.height, h);
            int cy;
            if (has(c, "vfill") || has(c, "vtop")) {
              cy = y;
            } else if (has(c, "label")) {
              cy = y + Math.min((h - ch) / 2, 3);
            } else {
              cy = y + (h - ch) / 2;
            }
            c.setBounds(x, cy, w, ch);
            x += w + hgap;
          }
        }
        y += h;
      }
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
