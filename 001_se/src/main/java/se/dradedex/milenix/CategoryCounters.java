package se.dradedex.milenix;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.EnumMap;
import java.util.Map;

/**
 * Counts album objects per category. Listeners registered for a category are told each time its
 * count increases (property name = the category's name), which lets long counts show progress
 * and be aborted by throwing from the listener.
 */
public class CategoryCounters {

    private final Map<Category, Integer> counts = new EnumMap<Category, Integer>(Category.class);
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    public void increase(Category category) {
        int old;
        synchronized (counts) {
            old = getCount(category);
            counts.put(category, old + 1);
        }
        changeSupport.firePropertyChange(category.name(), old, old + 1);
    }

    public int getCount(Category category) {
        synchronized (counts) {
            Integer n = counts.get(category);
            return n != null ? n : 0;
        }
    }

    /**
     * All counted objects, folders included.
     */
    public int getTotalCount() {
        int total = 0;
        synchronized (counts) {
            for (int n : counts.values()) {
                total += n;
            }
        }
        return total;
    }

    /**
     * All counted objects except folders.
     */
    public int getFileCount() {
        return getTotalCount() - getCount(Category.folder);
    }

    public void addPropertyChangeListener(Category category, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(category.name(), listener);
    }
}
