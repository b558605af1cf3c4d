package se.dradedex.component;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

/**
 * Completes the word under the caret from a WordList, e.g. known keywords in the filter field.
 * Words are separated by the expression characters of the filter (",;+|" and space); matching is
 * a case-insensitive prefix test.
 */
public class Autocompleter extends MenuBasedAutoCompleter {

  private static final String SEPARATORS = ",;+| ";

  private final WordList words;

  public Autocompleter(JTextComponent comp, WordList words) {
    super(comp);
    this.words = words;
  }

  private int wordStart(String content, int pos) {
    int start = pos;
    while (start > 0 && SEPARATORS.indexOf(content.charAt(start - 1)) == -1) {
      start--;
    }
    return start;
  }

  @Override
  protected boolean updateListData() {
    String content = textComp.getText();
    int pos = textComp.getCaretPosition();
    String prefix = content.substring(wordStart(content, pos), pos).toLowerCase();
    if (prefix.isEmpty()) {
      return false;
    }
    List<String> matches = new ArrayList<>();
    for (String key : words.getList()) {
      if (key.startsWith(prefix) && !key.equals(prefix)) {
        matches.add(words.get(key));
      }
    }
    list.setListData(matches.toArray(new String[0]));
    return true;
  }

  @Override
  protected void acceptedListItem(String selected) {
    if (selected == null) {
      return;
    }
    String content = textComp.getText();
    int pos = textComp.getCaretPosition();
    int start = wordStart(content, pos);
    try {
      textComp.getDocument().remove(start, pos - start);
      textComp.getDocument().insertString(start, selected, null);
    } catch (BadLocationException ex) {
      ex.printStackTrace();
    }
  }

}
