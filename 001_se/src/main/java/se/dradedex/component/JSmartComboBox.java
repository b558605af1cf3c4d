package se.dradedex.component;

import java.awt.Dimension;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

/**
 * A combo box whose drop-down list is as wide as its widest item, even when the box itself is
 * laid out narrower, and shows up to 20 rows.
 */
public class JSmartComboBox extends JComboBox {

  private boolean layingOut;

  public JSmartComboBox() {
    setMaximumRowCount(20);
  }

  public JSmartComboBox(ComboBoxModel model) {
    super(model);
    setMaximumRowCount(20);
  }

  @Override
  public void doLayout() {
    layingOut = true;
    try {
      super.doLayout();
    } finally {
      layingOut = false;
    }
  }

  /**
   * The popup takes its width from getSize(); outside layout the preferred width is reported
   * when it is the larger.
   */
  @Override
  public Dimension getSize() {
    Dimension d = super.getSize();
    if (!layingOut && isPopupVisible() == false && isShowing()) {
      d.width = Math.max(d.width, getPreferredSize().width);
    }
    return d;
  }

}
