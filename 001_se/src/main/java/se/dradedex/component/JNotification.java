package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import se.dradedex.milenix.Icons;

/**
 * A message box shown over the main window (see MileNixFrame.showNotification): an icon, the
 * message or other content, and a close button. It can hide itself after some seconds, and can
 * remember in the user preferences that it was shown or dismissed, so it is not shown again.
 * Hiding it (setVisible(false)) removes it from view.
 */
public class JNotification extends JPanel {

  public enum Type {
    INFO("status-info"), TIP("info"), SKIN("skin-settings-1");

    private final String icon;

    Type(String icon) {
      this.icon = icon;
    }
  }

  /** HIGH notifications are drawn with a stronger outline. */
  public enum Priority {
    NORMAL, HIGH
  }

  private static final Preferences prefs = Preferences.userNodeForPackage(JNotification.class).node("notifications");
  private static final int WIDTH = 320;

  /** Closes the notification. */
  public final JButton abortButton = new JPlainButton(Icons.small("abort"), Icons.small("abort-1"));

  private final JLabel iconLabel = new JLabel();
  private JComponent content;
  private Type type = Type.INFO;
  private Priority priority = Priority.NORMAL;
  private int expiration;
  private Timer expirationTimer;
  private boolean rememberShown;
  private boolean rememberDismissed;

  public JNotification() {
    this(null, Type.INFO);
  }

  public JNotification(String message) {
    this(message, Type.INFO);
  }

  public JNotification(String message, Type type) {
    super(new BorderLayout(8, 0));
    setOpaque(false);
    setBackground(UIManager.getColor("ToolTip.background"));
    setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 8));
    iconLabel.setVerticalAlignment(JLabel.TOP);
    add(iconLabel, BorderLayout.WEST);
    JPanel east = new JPanel(new BorderLayout());
    east.setOpaque(false);
    east.add(abortButton, BorderLayout.NORTH);
    add(east, BorderLayout.EAST);
    abortButton.addActionListener(e -> {
      if (rememberDismissed) {
        prefs.putBoolean("dismissed." + key(), true);
      }
      setVisible(false);
    });
    setType(type);
    if (message != null) {
      WrappableJLabel label = new WrappableJLabel(message);
      label.setPreferredWidth(WIDTH - 70);
      setContent(label);
    }
  }

  public void setType(Type type) {
    this.type = type;
    if (iconLabel.getIcon() == null || iconLabel.getClientProperty("typeIcon") != null) {
      iconLabel.setIcon(Icons.small(type.icon));
      iconLabel.putClientProperty("typeIcon", Boolean.TRUE);
    }
  }

  /** Replaces the icon of the type. */
  public void setIcon(Icon icon) {
    iconLabel.setIcon(icon);
    iconLabel.putClientProperty("typeIcon", null);
  }

  public void setPriority(Priority priority) {
    this.priority = priority;
    repaint();
  }

  public void setContent(JComponent content) {
    if (this.content != null) {
      remove(this.content);
    }
    this.content = content;
    content.setOpaque(false);
    add(content, BorderLayout.CENTER);
    revalidate();
  }

  /** Hides the notification this many seconds after it is shown; 0 keeps it until closed. */
  public void setExpiration(int seconds) {
    expiration = seconds;
  }

  public void setRememberShown(boolean rememberShown) {
    this.rememberShown = rememberShown;
  }

  public void setRememberDismissed(boolean rememberDismissed) {
    this.rememberDismissed = rememberDismissed;
  }

  public void setCloseButtonToolTipText(String text) {
    abortButton.setToolTipText(text);
  }

  /** True when a notification of this type and text was shown before with remembering on. */
  public boolean isShownBefore() {
    return prefs.getBoolean("shown." + key(), false);
  }

  /** True when a notification of this type and text was closed before with remembering on. */
  public boolean isDismissedBefore() {
    return prefs.getBoolean("dismissed." + key(), false);
  }

  /** Forgets every remembered showing and dismissal, so all notifications may appear again. */
  public static void forgetAllShown() throws BackingStoreException {
    prefs.clear();
    prefs.flush();
  }

  /** Names a notification in the preferences by its type and a hash of its text. */
  private String key() {
    String text = "";
    if (content instanceof JTextComponent) {
      text = ((JTextComponent) content).getText();
    } else if (content instanceof JLabel) {
      text = ((JLabel) content).getText();
    }
    return type.name() + "." + Integer.toHexString(text.hashCode());
  }

  @Override
  public void addNotify() {
    super.addNotify();
    if (rememberShown) {
      prefs.putBoolean("shown." + key(), true);
    }
    if (expiration > 0) {
      expirationTimer = new Timer(expiration * 1000, e -> setVisible(false));
      expirationTimer.setRepeats(false);
      expirationTimer.start();
    }
  }

  @Override
  public void removeNotify() {
    super.removeNotify();
    if (expirationTimer != null) {
      expirationTimer.stop();
      expirationTimer = null;
    }
  }

  @Override
  public Dimension getPreferredSize() {
    Dimension d = super.getPreferredSize();
    return new Dimension(WIDTH, d.height);
  }

  @Override
  public Dimension getMaximumSize() {
    return getPreferredSize();
  }

  @Override
  protected void paintComponent(Graphics graphics) {
    Graphics2D g = (Graphics2D) graphics.create();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setColor(getBackground());
    g.fillRoundRect(1, 1, getWidth() - 3, getHeight() - 3, 10, 10);
    g.setColor(priority == Priority.HIGH ? new Color(0, 0, 0, 140) : new Color(0, 0, 0, 60));
    g.drawRoundRect(1, 1, getWidth() - 3, getHeight() - 3, 10, 10);
    g.dispose();
  }

}
