/*
 * Keeps the rating in a bounded range model running from 0 to the star count and draws one star
 * per step of that range. Mouse presses go through changeValue, so pressing the current rating
 * clears it; drags go through setValue and never clear it. Every model change repaints and is
 * passed on to the listeners added here, with the slider as event source. Mouse movement keeps a
 * hover count that paints faint stars ahead of the rating.
 */
package se.dradedex.component;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A rating from 0 to a number of stars, shown as a row of stars. Clicking or dragging over the
 * stars sets the rating; clicking the highest lit star clears it.
 */
public class JRatingSlider extends JComponent {

  /**
   * Each star cell is STAR + GAP = 18 pixels wide, and valueAt, getPreferredSize and
   * paintComponent all use this same pitch.
   */
  private static final int STAR = 16;
  private static final int GAP = 2;

  private final DefaultBoundedRangeModel model;
  /**
   * Number of stars up to the mouse, or -1 while the mouse is outside; only painting reads it.
   */
  private int hover = -1;

  public JRatingSlider(int stars) {
    // Value, extent and minimum start at 0 with the star count as maximum, so the model clamps any
    // value set into 0..stars.
    model = new DefaultBoundedRangeModel(0, 0, 0, stars);
    model.addChangeListener(e -> {
      repaint();
      fireStateChanged();
    });
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    MouseAdapter mouse = new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        if (!isEnabled()) {
          return;
        }
        changeValue(valueAt(e.getX()));
      }

      @Override
      public void mouseDragged(MouseEvent e) {
        if (isEnabled()) {
          // Dragging sets rather than toggles, so dragging across the current star does not clear
          // the rating.
          setValue(valueAt(e.getX()));
        }
      }

      @Override
      public void mouseMoved(MouseEvent e) {
        hover = valueAt(e.getX());
        repaint();
      }

      @Override
      public void mouseExited(MouseEvent e) {
        hover = -1;
        repaint();
      }
    };
    addMouseListener(mouse);
    addMouseMotionListener(mouse);
  }

  /** The number of stars up to and including the one at x. */
  private int valueAt(int x) {
    // With no left inset, x from 0 to 17 gives 1, and x = 40 gives 40 / 18 + 1 = 3. The result is
    // then clamped to 0..maximum.
    int v = (x - getInsets().left) / (STAR + GAP) + 1;
    return Math.max(0, Math.min(model.getMaximum(), v));
  }

  public int getValue() {
    return model.getValue();
  }

  public void setValue(int value) {
    model.setValue(value);
  }

  /**
   * Sets the rating as the user asks for it: asking for the current rating again clears it.
   */
  public void changeValue(int value) {
    setValue(value == getValue() ? 0 : value);
  }

  public void addChangeListener(ChangeListener l) {
    listenerList.add(ChangeListener.class, l);
  }

  private void fireStateChanged() {
    ChangeEvent e = new ChangeEvent(this);
    for (ChangeListener l : listenerList.getListeners(ChangeListener.class)) {
      l.stateChanged(e);
    }
  }

  @Override
  public Dimension getPreferredSize() {
    Insets in = getInsets();
    // Height is STAR + 2 because star() draws each star one pixel below its cell's center.
    return new Dimension(model.getMaximum() * (STAR + GAP) + in.left + in.right, STAR + 2 + in.top + in.bottom);
  }

  @Override
  protected void paintComponent(Graphics graphics) {
    Graphics2D g = (Graphics2D) graphics.create();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    Insets in = getInsets();
    int y = in.top + (getHeight() - in.top - in.bottom - STAR) / 2;
    for (int i = 0; i < model.getMaximum(); i++) {
      Polygon star = star(in.left + i * (STAR + GAP), y);
      boolean lit = i < getValue();
      if (lit) {
        g.setColor(isEnabled() ? new Color(255, 196, 0) : new Color(220, 200, 150));
        g.fillPolygon(star);
      } else if (i < hover && isEnabled()) {
        g.setColor(new Color(255, 196, 0, 80));
        g.fillPolygon(star);
      }
      g.setColor(lit ? new Color(190, 130, 0) : Color.gray);
      g.drawPolygon(star);
    }
    g.dispose();
  }

  private static Polygon star(int x, int y) {
    Polygon p = new Polygon();
    double cx = x + STAR / 2.0;
    double cy = y + STAR / 2.0 + 1;
    for (int i = 0; i < 10; i++) {
      // Points alternate between outer radius 8 and inner radius 3.2, starting at the top and
      // turning 36 degrees each time, which makes five points.
      double r = i % 2 == 0 ? STAR / 2.0 : STAR / 5.0;
      double a = Math.PI / 5 * i - Math.PI / 2;
      p.addPoint((int) Math.round(cx + r * Math.cos(a)), (int) Math.round(cy + r * Math.sin(a)));
    }
    return p;
  }

}
