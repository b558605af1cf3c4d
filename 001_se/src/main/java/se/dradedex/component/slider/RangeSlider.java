/*
 * Keeps the range in the slider's model, with the value as the lower end and the extent as upper
 * minus lower, so the model keeps lower ≤ upper ≤ maximum. The custom UI places a second thumb
 * from the upper value. It shades the band between the thumbs and paints the second thumb by
 * lending it thumbRect. Its track listener decides on each press which end moves, sets the drag
 * flags, and drives setValue or setUpperValue until release.
 */
package se.dradedex.component.slider;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JSlider;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * A horizontal slider with two thumbs choosing a range: the lower end is the slider's value, the
 * upper end is getUpperValue(). The range between them is shaded on the track. While a thumb is
 * dragged, isLowerDragging or isUpperDragging says which.
 */
public class RangeSlider extends JSlider {

  /**
   * Set and cleared only by the UI's track listener. At most one of the pair is true.
   */
  private boolean lowerDragging;
  private boolean upperDragging;

  public RangeSlider() {
    setOrientation(HORIZONTAL);
  }

  @Override
  public void updateUI() {
    setUI(new RangeSliderUI(this));
    updateLabelUIs();
  }

  /** Sets the lower end, keeping the upper end where it is. */
  @Override
  public void setValue(int value) {
    int upper = getUpperValue();
    // Clamps between the minimum and the upper end. For example, with upper 70, setValue(90) gives
    // lower 70 and extent 0.
    int lower = Math.max(getMinimum(), Math.min(value, upper));
    // Value and extent are set in one call so the upper end stays put. Setting the value alone
    // would keep the extent and shift the upper end.
    getModel().setRangeProperties(lower, upper - lower, getMinimum(), getMaximum(), getValueIsAdjusting());
  }

  public int getUpperValue() {
    return getValue() + getExtent();
  }

  public void setUpperValue(int value) {
    // For example, lower 20, maximum 100 and setUpperValue(150) give upper 100 and extent 80.
    int upper = Math.max(getValue(), Math.min(value, getMaximum()));
    getModel().setRangeProperties(getValue(), upper - getValue(), getMinimum(), getMaximum(), getValueIsAdjusting());
  }

  public boolean isLowerDragging() {
    return lowerDragging;
  }

  public boolean isUpperDragging() {
    return upperDragging;
  }

  private static class RangeSliderUI extends BasicSliderUI {
    private final RangeSlider rs;
    private final Rectangle upperThumbRect = new Rectangle();

    RangeSliderUI(RangeSlider rs) {
      super(rs);
      this.rs = rs;
    }

    @Override
    protected void calculateThumbSize() {
      super.calculateThumbSize();
      upperThumbRect.setSize(thumbRect.width, thumbRect.height);
    }

    @Override
    protected void calculateThumbLocation() {
      super.calculateThumbLocation();
      // Centres the upper thumb on the upper value's x position.
      upperThumbRect.x = xPositionForValue(rs.getUpperValue()) - upperThumbRect.width / 2;
      upperThumbRect.y = thumbRect.y;
    }

    @Override
    public void paintTrack(Graphics g) {
      super.paintTrack(g);
      int x1 = thumbRect.x + thumbRect.width / 2;
      int x2 = upperThumbRect.x + upperThumbRect.width / 2;
      // The band is 4 px high, centred on the track and running between the thumb centres.
      // Math.max keeps its width from going negative.
      int y = trackRect.y + trackRect.height / 2 - 2;
      Color c = UIManager.getColor("Slider.focus");
      g.setColor(c != null ? c : Color.gray);
      g.fillRect(x1, y, Math.max(0, x2 - x1), 4);
    }

    @Override
    public void paint(Graphics g, javax.swing.JComponent c) {
      super.paint(g, c);
      Rectangle lower = new Rectangle(thumbRect);
      // The base UI paints only thumbRect, so the upper rectangle is swapped in and then restored.
      // Hit tests and the next layout need the lower one.
      thumbRect.setBounds(upperThumbRect);
      paintThumb(g);
      thumbRect.setBounds(lower);
    }

    @Override
    protected TrackListener createTrackListener(JSlider slider) {
      return new TrackListener() {
        @Override
        public void mousePressed(MouseEvent e) {
          if (!rs.isEnabled()) {
            return;
          }
          rs.requestFocusInWindow();
          // At the maximum the thumbs overlap; then the lower one is taken so the range can open.
          boolean upper = upperThumbRect.contains(e.getPoint()) && !(thumbRect.contains(e.getPoint()) && rs.getUpperValue() >= rs.getMaximum());
          // A press on neither thumb moves the nearer end. For example, with 20 to 60, a press at
          // 45 gives 15 < 25, so the upper end moves. A tie moves the lower end.
          if (!upper && !thumbRect.contains(e.getPoint())) {
            int v = valueForXPosition(e.getX());
            upper = Math.abs(v - rs.getUpperValue()) < Math.abs(v - rs.getValue());
          }
          rs.upperDragging = upper;
          rs.lowerDragging = !upper;
          // Listeners can wait for valueIsAdjusting to turn false before acting on the final
          // range.
          rs.setValueIsAdjusting(true);
          // The chosen thumb jumps to the pointer at once.
          mouseDragged(e);
        }

        @Override
        public void mouseDragged(MouseEvent e) {
          // Drags that did not start with a press on the enabled slider are ignored.
          if (!rs.lowerDragging && !rs.upperDragging) {
            return;
          }
          int v = valueForXPosition(e.getX());
          if (rs.upperDragging) {
            rs.setUpperValue(v);
          } else {
            rs.setValue(v);
          }
          // Thumb rectangles are recomputed after each model change, before the repaint.
          calculateThumbLocation();
          rs.repaint();
        }

        @Override
        public void mouseReleased(MouseEvent e) {
          if (!rs.lowerDragging && !rs.upperDragging) {
            return;
          }
          rs.setValueIsAdjusting(false);
          rs.lowerDragging = false;
          rs.upperDragging = false;
          rs.repaint();
        }

        @Override
        public void mouseMoved(MouseEvent e) {
          // No rollover effect.
        }
      };
    }
  }

}
