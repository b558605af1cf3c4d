package se.dradedex.component.slider;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JSlider;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

/**
 * Shows a tooltip-like text above a slider's pointer while the slider is pressed or dragged, e.g.
 * the time a video slider points at. Subclasses say what the text is.
 */
public abstract class SliderInfo {

  protected final JSlider slider;
  private final JToolTip tip;
  private Popup popup;
  private int mouseX;

  public SliderInfo(JSlider slider) {
    this.slider = slider;
    tip = slider.createToolTip();
    MouseAdapter mouse = new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        mouseX = e.getX();
        // Later, so the slider has taken the new value first.
        SwingUtilities.invokeLater(SliderInfo.this::show);
      }

      @Override
      public void mouseDragged(MouseEvent e) {
        mouseX = e.getX();
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        hide();
      }
    };
    slider.addMouseListener(mouse);
    slider.addMouseMotionListener(mouse);
    slider.addChangeListener(e -> {
      if (popup != null) {
        show();
      }
    });
  }

  /** The text to show for the slider's current state. */
  protected abstract String getInfoText();

  private void show() {
    if (!slider.isShowing()) {
      return;
    }
    hide();
    tip.setTipText(getInfoText());
    java.awt.Dimension size = tip.getPreferredSize();
    Point p = new Point(mouseX - size.width / 2, -size.height - 2);
    SwingUtilities.convertPointToScreen(p, slider);
    popup = PopupFactory.getSharedInstance().getPopup(slider, tip, p.x, p.y);
    popup.show();
  }

  private void hide() {
    if (popup != null) {
      popup.hide();
      popup = null;
    }
  }

}
