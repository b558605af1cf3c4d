/*
 * Tabbed pane with tabs on the left whose captions are custom labels; all labels share one growing
 * maxWidth, so each reports the widest preferred width measured so far and the tab column lines
 * up.
 */
package tiger;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

public class JLeftTabbedPane extends JTabbedPane {
  public JLeftTabbedPane() {
    super(SwingConstants.LEFT);
  }

  @Override
  public void addTab(String title, Icon icon, Component c) {
    this.addTab(title, icon, c, null);
  }

  private int maxWidth = 0;

  @Override
  public void addTab(String title, Icon icon, Component c, String tip) {
    // Null title leaves the text to the label set at getTabCount() - 1, which is the tab just
    // appended.
    super.addTab(null, c);

    // All tab labels share the widest preferred width seen so far
    JLabel tabLabel = new JLabel(title, icon, SwingConstants.LEADING) {
      @Override
      public Dimension getPreferredSize() {
        Dimension pref = super.getPreferredSize();
        if (pref.width > maxWidth) {
          maxWidth = pref.width;
        }
        pref.width = maxWidth;

        return pref;
      }
    };

    tabLabel.setToolTipText(tip);
    setTabComponentAt(getTabCount() - 1, tabLabel);
  }
}
