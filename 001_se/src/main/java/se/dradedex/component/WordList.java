package se.dradedex.component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractListModel;
import javax.swing.ListModel;

/**
 * A dynamic, sorted list of String. Supports adding new values, updating and clearing the list.
 * Possible actions defined by this list are signaled via the ListModel returned by getModel().
 */
public class WordList {
    
    private List<String> list;
    /**
     * Keyed by the lowercased word, so sorting and duplicate checks ignore case. The value keeps
     * the latest spelling: adding "Apple" and then "apple" leaves one entry with the value
     * "apple".
     */
    private Map<String, String> words = new TreeMap<>();
    private WordListModel model = new WordListModel();

    /**
     * A snapshot of the lowercase keys, cached until the next change. Every caller gets the same
     * list instance.
     */
    public synchronized List<String> getList() {
        if (list == null) {
            list = new ArrayList<String>(words.keySet());
        }
        return list;
    }
    
    public synchronized boolean add(String word) {
        //TODO: allow for (fast) search,  maybe use ListModel<Integer lastFound, String word>??
        
        String oldWord = words.put(word.toLowerCase(), word);
        
        // Only a new key fires an interval event. A change of case replaces the value without an
        // event.
        if (oldWord == null) {
            //Exactly one list entry added
            list = null;
            int index = new ArrayList<>(words.keySet()).indexOf(word.toLowerCase());
            model.fireIntervalAdded(words, index, index);
        }
        // Returns false only when the exact same spelling was already present.
        return !word.equals(oldWord);//TODO: update list on spellcorrect
    }

    public synchronized boolean addAll(Collection<String> newWords) {
        boolean changed = false;
        for (String word: newWords) { 
            String oldWord = words.put(word.toLowerCase(), word);
            
            //TODO: Send out significant events only
            if (!word.equals(oldWord)) {
                changed = true;
            }
        }
        
        // A single contentsChanged event covers the whole range, however many words changed.
        if (changed) {
            list = null;
            //TODO: fire reset
            model.fireContentsChanged(words, 0, words.size() - 1);
        }
        
        return changed;
    }

    public String get(String key) {
        return words.get(key);
    }
    
    public void clear() {
        int size = words.size();
        words.clear();
        list = null;
        if (size > 0) {
            model.fireIntervalRemoved(words, 0, size - 1);
        }
    }

    public ListModel getModel() {
        return model;
    }
    
    private class WordListModel extends AbstractListModel {
        
        @Override
        public int getSize() {
            return words.size();
        }

        @Override
        protected void fireIntervalAdded(Object source, int index0, int index1) {
            super.fireIntervalAdded(source, index0, index1);
        }

        @Override
        protected void fireIntervalRemoved(Object source, int index0, int index1) {
            super.fireIntervalRemoved(source, index0, index1);
        }

        @Override
        protected void fireContentsChanged(Object source, int index0, int index1) {
            super.fireContentsChanged(source, index0, index1);
        }
        
        @Override
        public Object getElementAt(int index) {
            // Copies all the values on every call. Indexes follow the sorted lowercase keys.
            List<String> values = new ArrayList<>(words.values());
            return values.get(index);
        }
        
    }
}
