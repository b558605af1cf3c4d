/*
 * Installs a basic split pane UI whose divider fills itself with the background color and draws
 * one line of MileNixColor.border across its middle. The divider is kept three pixels wide so it
 * can still be grabbed and dragged.
 */
package se.dradedex.component;

import java.awt.Graphics;

import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import se.dradedex.milenix.MileNixColor;

/**
 * A split pane whose divider is a thin line (still dragged over a few pixels) instead of the
 * look's raised bar.
 */
public class JLineSplitPane extends JSplitPane {

  public JLineSplitPane(int orientation) {
    super(orientation);
    setDividerSize(3);
    setContinuousLayout(true);
  }

  @Override
  public void updateUI() {
    // Setting the UI here rather than in the constructor keeps the line divider after every look
    // change, since updateUI runs then too.
    setUI(new BasicSplitPaneUI() {
      @Override
      public BasicSplitPaneDivider createDefaultDivider() {
        return new BasicSplitPaneDivider(this) {
          @Override
          public void paint(Graphics g) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(MileNixColor.border);
            // In a vertical split the panes are stacked, so the divider line runs horizontally.
            if (orientation == VERTICAL_SPLIT) {
              g.drawLine(0, getHeight() / 2, getWidth(), getHeight() / 2);
            } else {
              g.drawLine(getWidth() / 2, 0, getWidth() / 2, getHeight());
            }
          }
        };
      }
    });
    revalidate();
  }

}
