/*
 * Lays out one toggle button per action in a horizontal row inside a border and puts them all in a
 * ButtonGroup, so selecting one deselects the others. Each button paints no content area or border
 * of its own. A selected button fills its bounds with the controlShadow color before its label is
 * painted over it.
 */
package se.dradedex.component;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.UIManager;

/**
 * Toggle buttons for actions joined into one rounded strip; exactly one of them is selected, and
 * the selected one is shaded.
 */
public class JRoundedToggleButtonGroup extends JPanel {

  private static final int ARC = 10;

  public JRoundedToggleButtonGroup(ToggleAction... actions) {
    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    setOpaque(false);
    setBorder(new CurvedLineBorder());
    ButtonGroup group = new ButtonGroup();
    for (int i = 0; i < actions.length; i++) {
      JToggleButton b = new JToggleButton(actions[i]) {
        @Override
        protected void paintComponent(Graphics graphics) {
          if (isSelected()) {
            Graphics2D g = (Graphics2D) graphics.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(UIManager.getColor("controlShadow"));
            // ARC serves as both arc width and arc height, rounding every corner of the selected
            // button's patch.
            g.fillRoundRect(0, 0, getWidth(), getHeight(), ARC, ARC);
            g.dispose();
          }
          super.paintComponent(graphics);
        }
      };
      b.setContentAreaFilled(false);
      b.setBorderPainted(false);
      b.setFocusable(false);
      b.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
      b.putClientProperty("JButton.buttonType", "segmentedRoundRect");
      // Tells a look that supports segmented buttons where this button sits in the strip: the only
      // one, the first, the last, or one in between.
      b.putClientProperty("JButton.segmentPosition", actions.length == 1 ? "only" : i == 0 ? "first" : i == actions.length - 1 ? "last" : "middle");
      group.add(b);
      add(b);
    }
  }

  @Override
  public java.awt.Dimension getMaximumSize() {
    // Keeps layouts that honor maximum sizes, such as BoxLayout, from stretching the strip beyond
    // its preferred size.
    return getPreferredSize();
  }

}
