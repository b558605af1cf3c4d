package se.dradedex.component;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * A button showing a color swatch that opens a color chooser, coupled to a text component holding
 * the color as HTML hex ("#rrggbb"). Typing a valid color in the text changes the color; choosing
 * one rewrites the text. Changes fire a "color" property change. The text component must be
 * added to a container by the caller.
 */
public class JColorSelector extends JButton {

  private final JTextComponent textComponent;
  private Color color = Color.white;
  private String title = "";
  private boolean updatingText;

  public JColorSelector(JTextComponent textComponent) {
    this.textComponent = textComponent;
    setIcon(new Icon() {
      public void paintIcon(Component c, Graphics g, int x, int y) {
        g.setColor(color);
        g.fillRect(x, y, getIconWidth(), getIconHeight());
        g.setColor(Color.gray);
        g.drawRect(x, y, getIconWidth() - 1, getIconHeight() - 1);
      }

      public int getIconWidth() {
        return 24;
      }

      public int getIconHeight() {
        return 14;
      }
    });
    setMargin(new Insets(2, 2, 2, 2));
    addActionListener(e -> {
      Color chosen = JColorChooser.showDialog(this, title, color);
      if (chosen != null) {
        setColor(chosen);
      }
    });
    textComponent.setText(toHTML(color));
    textComponent.getDocument().addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent e) {
        textChanged();
      }

      public void removeUpdate(DocumentEvent e) {
        textChanged();
      }

      public void changedUpdate(DocumentEvent e) {
        textChanged();
      }
    });
  }

  private void textChanged() {
    if (updatingText) {
      return;
    }
    Color c = parse(textComponent.getText());
    if (c != null) {
      changeColor(c, false);
    }
  }

  private static Color parse(String s) {
    String hex = s.trim().startsWith("#") ? s.trim().substring(1) : s.trim();
    if (hex.length() == 3) {
      hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
    }
    if (!hex.matches("[0-9a-fA-F]{6}")) {
      return null;
    }
    return new Color(Integer.parseInt(hex, 16));
  }

  private static String toHTML(Color c) {
    return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
  }

  private void changeColor(Color c, boolean rewriteText) {
    Color old = color;
    color = c;
    if (rewriteText) {
      updatingText = true;
      try {
        textComponent.setText(toHTML(c));
      } finally {
        updatingText = false;
      }
    }
    repaint();
    firePropertyChange("color", old, c);
  }

  public JTextComponent getTextComponent() {
    return textComponent;
  }

  /**
   * The title of the color chooser dialog.
   */
  public void setTitle(String title) {
    this.title = title;
  }

  public Color getColor() {
    return color;
  }

  public void setColor(Color color) {
    changeColor(color != null ? color : Color.white, true);
  }

  /**
   * Takes "#rrggbb", "rrggbb" or "#rgb"; other text is ignored.
   */
  public void setColor(String color) {
    Color c = color != null ? parse(color) : null;
    if (c != null) {
      setColor(c);
    }
  }

  /**
   * The color as "#rrggbb".
   */
  public String getHTMLColor() {
    return toHTML(color);
  }

}
