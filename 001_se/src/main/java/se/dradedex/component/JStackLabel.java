package se.dradedex.component;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

/**
 * A status label where a passing message can be put on top of the text (pushText) and taken
 * away again (popText), showing what was there before.
 */
public class JStackLabel extends JLabel {

  private final List<String> stack = new ArrayList<>();
  private String baseText = "";

  public JStackLabel() {
    super(" ");
  }

  /** Sets the text under any pushed texts; shown when none is pushed. */
  @Override
  public void setText(String text) {
    baseText = text;
    if (stack == null || stack.isEmpty()) {
      super.setText(text);
    }
  }

  /** Shows text on top of the current one. */
  public void pushText(String text) {
    stack.add(text);
    super.setText(text);
  }

  /** Takes the pushed text away and shows the one below it. */
  public void popText(String text) {
    stack.remove(text);
    super.setText(stack.isEmpty() ? baseText : stack.get(stack.size() - 1));
  }

}
