package se.dradedex.component;

import java.awt.Dimension;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFormattedTextField;

/**
 * Edits a size as "width x height", e.g. "1024x768". Spaces around the x are allowed and an
 * upper-case X or a * may stand for it; the text it writes is always "1024x768".
 */
public class DimensionFormatter extends JFormattedTextField.AbstractFormatter {

  private static final Pattern DIMENSION = Pattern.compile("\\s*(\\d+)\\s*[xX*]\\s*(\\d+)\\s*");

  @Override
  public Object stringToValue(String text) throws ParseException {
    Matcher m = DIMENSION.matcher(text == null ? "" : text);
    if (!m.matches()) {
      throw new ParseException("Not a size (width x height): " + text, 0);
    }
    try {
      return new Dimension(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
    } catch (NumberFormatException ex) {
      throw new ParseException("Size too large: " + text, 0);
    }
  }

  @Override
  public String valueToString(Object value) throws ParseException {
    if (value == null) {
      return "";
    }
    Dimension d = value instanceof Dimension ? (Dimension) value : (Dimension) stringToValue(value.toString());
    return d.width + "x" + d.height;
  }

}
