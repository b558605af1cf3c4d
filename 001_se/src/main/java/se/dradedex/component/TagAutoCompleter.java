/*
 * Suggests tags for comma-separated tag text typed into a text component, using a remote service.
 * When the tag under the caret changes, a background thread fetches matching tags as XML, replaces
 * the shared volatile set and asks for the popup on the Swing thread. A later call with the same
 * tag part filters that set by case-insensitive prefix. Accepting a suggestion completes the
 * current tag in place and appends a separator.
 */
package se.dradedex.component;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import us.monoid.web.Resty;

import org.w3c.dom.NodeList;

public class TagAutoCompleter extends MenuBasedAutoCompleter {
    
    private String postfix = ", ";
    
    /**
     * Minimum length of the typed tag part before suggestions appear; with 1, an empty tag part
     * yields an empty list.
     */
    private int threshold = 1;
    
    private String separatorChars = ",;+";
            
    /**
     * Written by the fetch thread and read on the UI thread; each fetch replaces the whole set
     * rather than changing it.
     */
    private volatile Set<String> allTags = new HashSet<>();
    
    /**
     * Starts empty, so an empty tag part is filtered at once without a fetch.
     */
    private String previousTagPart = "";
    
    public TagAutoCompleter(JTextComponent comp) {
        super(comp);
    }

    @Override
    protected boolean updateListData() {
        String content = textComp.getText();
        int pos = textComp.getCaretPosition();
        String tagPart = tagAt(content, pos);
        
        // Example: after a fetch for "blu", allTags may hold "Blue" and "blush"; typing nothing
        // new gives the same tag part, and both are listed.
        if (tagPart.equals(previousTagPart)) {
            ArrayList<String> tags = new ArrayList<>();
            if (tagPart.length() >= threshold) {
                for (String t: allTags) {
                    if (t.toLowerCase().startsWith(tagPart.toLowerCase())) {
                        tags.add(t);
                    }
                }
                
                //Don't suggest a tag that is already typed in full
                if (tags.size() == 1 && tagPart.equalsIgnoreCase(tags.get(0))) {
                    tags.remove(0);
                }
                
            }
            list.setListData(tags.toArray(new String[0]));
            
            return true;
        } 
        
        previousTagPart = tagPart;
        
        new Thread("tagFinder") {
            @Override
            public void run() {
                loadMatchingTags(tagPart);
            }
        }.start();
        
        return true;
    }
    
    /**
     * Returns the comma-delimited tag around pos with leading whitespace skipped, including any
     * text after the caret. Example: "red, blu" with pos 8 scans back to the comma at 3, skips the
     * space to start 5, ends at 8, and gives "blu".
     */
    static String tagAt(String s, int pos) {
        char[] chars = s.toCharArray();
        int start = pos - 1;
        for (; start >= 0 && chars[start] != ','; start--); //TODO: use separatorChars here
        start++;
        for (; start < chars.length && Character.isWhitespace(chars[start]); start++);

        int end = pos;
        for (; end < chars.length && chars[end] != ','; end++);
        return new String(chars, start, end - start);
    }

    private void loadMatchingTags(final String tagPart) {
        try {
            String autoCompleteUrl = "http://autocomplete.example:8080/integration/auto-complete?tag=" + 
                    URLEncoder.encode(tagPart, "UTF-8");
            Resty r = new Resty();
            // Reads the text content of each /reply/result/tag element of the XML reply.
            NodeList nodes = r.xml(autoCompleteUrl).get("/reply/result/tag", NodeList.class);
            HashSet<String> tags = new HashSet<>();
            for (int i = 0; i < nodes.getLength(); i++) {
                tags.add(nodes.item(i).getTextContent());
            }
            allTags = tags;
            
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    showPopup();
                }
            });
            
        } catch (IOException ex) {
            //Do nothing, for example if website is unreachable
        } catch (Exception ex) { // TODO: clean up exceptions
            throw new RuntimeException(ex);
        }
    }

    /**
     * Inserts only the untyped rest of the selection at the tag's end, so the typed letters keep
     * their case. Example: "red, blu", caret 8, selected "blue": tagPart "blu", insert "e" plus ",
     * " giving "red, blue, ".
     */
    @Override
    protected void acceptedListItem(String selected) {
        if (selected == null) {
            return;
        }
        
        
        String content = textComp.getText();
        int pos = textComp.getCaretPosition();
        String tagPart = tagAt(content, pos);
        
        try {
            int index = indexOfTagEnd(content, pos);
            String post = postfix;
            // An existing comma after the tag is reused instead of adding a second separator.
            if (index < content.length() && content.charAt(index) == ',') {
                post = "";
            }
            textComp.getDocument().insertString(indexOfTagEnd(content, pos), selected.substring(tagPart.length()) + post, null);
        } catch (BadLocationException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Advances from pos to the first comma or to the end of content.
     */
    private int indexOfTagEnd(String content, int pos) {
        char[] chars = content.toCharArray();
        for (; pos < chars.length && chars[pos] != ','; pos++);
        
        return pos;
    }
    
}
