/*
 * Paints a label's text itself, breaking it into lines at newlines and spaces so each line fits a
 * width, and sizes the label to those lines. Both getPreferredSize and paintComponent call the
 * same lines method: getPreferredSize passes getPreferredWidth minus the insets, while
 * paintComponent passes the current width minus the insets. setPreferredWidth revalidates so that
 * the parent asks for the new size.
 */
package se.dradedex.component;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A label whose text wraps at word boundaries to fit its preferred width (subclasses may compute
 * that width by overriding getPreferredWidth). The text stays plain; only the painting wraps.
 */
public class WrappableJLabel extends JLabel {

  /**
   * Default wrap width in pixels, including the insets.
   */
  private int preferredWidth = 200;

  public WrappableJLabel() {
    this("");
  }

  public WrappableJLabel(String text) {
    super(text);
    setVerticalAlignment(SwingConstants.TOP);
  }

  public int getPreferredWidth() {
    return preferredWidth;
  }

  public void setPreferredWidth(int preferredWidth) {
    this.preferredWidth = preferredWidth;
    revalidate();
  }

  /**
   * Breaks the text into lines no wider than width. Words wider than a line stand on their own.
   */
  private List<String> lines(FontMetrics fm, int width) {
    List<String> lines = new ArrayList<>();
    String text = getText() == null ? "" : getText();
    // The -1 limit keeps trailing empty strings, so "a\n" gives two lines, the second one blank.
    for (String paragraph : text.split("\n", -1)) {
      StringBuilder line = new StringBuilder();
      for (String word : paragraph.split(" ")) {
        String candidate = line.length() == 0 ? word : line + " " + word;
        // A word moves to a new line only when the current line is not empty, so an over-wide
        // first word stays alone. Runs of spaces yield empty words, which are kept as extra
        // spaces.
        if (line.length() > 0 && fm.stringWidth(candidate) > width) {
          lines.add(line.toString());
          line = new StringBuilder(word);
        } else {
          line = new StringBuilder(candidate);
        }
      }
      lines.add(line.toString());
    }
    return lines;
  }

  @Override
  public Dimension getPreferredSize() {
    if (isPreferredSizeSet()) {
      return super.getPreferredSize();
    }
    Insets in = getInsets();
    FontMetrics fm = getFontMetrics(getFont());
    int width = getPreferredWidth();
    int textWidth = 0;
    List<String> lines = lines(fm, width - in.left - in.right);
    for (String line : lines) {
      textWidth = Math.max(textWidth, fm.stringWidth(line));
    }
    return new Dimension(Math.min(width, textWidth + in.left + in.right),
            lines.size() * fm.getHeight() + in.top + in.bottom);
  }

  @Override
  protected void paintComponent(Graphics g) {
    if (isOpaque()) {
      g.setColor(getBackground());
      g.fillRect(0, 0, getWidth(), getHeight());
    }
    Insets in = getInsets();
    FontMetrics fm = g.getFontMetrics(getFont());
    int width = getWidth() - in.left - in.right;
    g.setFont(getFont());
    g.setColor(isEnabled() ? getForeground() : getForeground().brighter());
    // Starts at the baseline of the first line.
    int y = in.top + fm.getAscent();
    for (String line : lines(fm, width)) {
      int x = in.left;
      int align = getHorizontalAlignment();
      if (align == SwingConstants.CENTER) {
        x += (width - fm.stringWidth(line)) / 2;
      } else if (align == SwingConstants.RIGHT || align == SwingConstants.TRAILING) {
        // Any alignment other than CENTER, RIGHT or TRAILING, LEADING included, draws the line at
        // the left inset.
        x += width - fm.stringWidth(line);
      }
      g.drawString(line, x, y);
      y += fm.getHeight();
    }
  }

}
