package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import se.dradedex.milenix.Icons;

/**
 * A panel with a title bar that shows or hides its content when clicked. Components added to the
 * panel go into the content panel.
 */
public class JCollapsiblePanel extends JPanel {

  private final JButton header = new JButton();
  private JComponent contentPanel;
  private boolean expanded;
  private boolean initialized;

  public JCollapsiblePanel() {
    this(null, new JPanel(new BorderLayout()));
  }

  /**
   * A panel whose content panel has the given layout.
   */
  public JCollapsiblePanel(LayoutManager layout) {
    this(null, new JPanel(layout));
  }

  public JCollapsiblePanel(String title, JComponent content) {
    super(new BorderLayout());
    header.setHorizontalAlignment(SwingConstants.LEADING);
    header.setBorderPainted(false);
    header.setContentAreaFilled(false);
    header.setFocusPainted(false);
    header.setBorder(BorderFactory.createEmptyBorder(4, 2, 4, 2));
    header.setFont(header.getFont().deriveFont(Font.BOLD));
    header.addActionListener(e -> setExpanded(!expanded));
    add(header, BorderLayout.NORTH);
    setOpaque(false);
    initialized = true;
    setTitle(title);
    setContentPanel(content);
    setExpanded(false);
  }

  @Override
  protected void addImpl(Component comp, Object constraints, int index) {
    if (initialized && comp != contentPanel) {
      contentPanel.add(comp, constraints, index);
    } else {
      super.addImpl(comp, constraints, index);
    }
  }

  public void setTitle(String title) {
    header.setText(title);
  }

  /**
   * The same as setTitle, for text set by name (Msg's @Text).
   */
  public void setText(String text) {
    setTitle(text);
  }

  public JComponent getContentPanel() {
    return contentPanel;
  }

  public void setContentPanel(JComponent content) {
    if (contentPanel != null) {
      super.remove(contentPanel);
    }
    contentPanel = content;
    content.setVisible(expanded);
    super.addImpl(content, BorderLayout.CENTER, -1);
    revalidate();
  }

  public void setExpanded(boolean expanded) {
    boolean old = this.expanded;
    this.expanded = expanded;
    header.setIcon(Icons.small(expanded ? "expanded" : "collapsed"));
    contentPanel.setVisible(expanded);
    revalidate();
    repaint();
    firePropertyChange("expanded", old, expanded);
  }

  /**
   * As tall as its content needs, so a box of several panels does not stretch them.
   */
  @Override
  public Dimension getMaximumSize() {
    return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
  }

}
