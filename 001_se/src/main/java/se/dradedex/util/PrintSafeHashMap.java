package se.dradedex.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A HashMap that can be printed even when it contains itself, directly or through other maps
 * (as variable scopes do): a map met again while it is being printed shows as "{...}".
 */
public class PrintSafeHashMap<K, V> extends HashMap<K, V> {

    private static final ThreadLocal<Set<Object>> printing = ThreadLocal.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));

    public PrintSafeHashMap() {
    }

    public PrintSafeHashMap(Map<? extends K, ? extends V> map) {
        super(map);
    }

    @Override
    public String toString() {
        Set<Object> seen = printing.get();
        if (!seen.add(this)) {
            return "{...}";
        }
        try {
            StringBuilder buf = new StringBuilder("{");
            for (Iterator<Map.Entry<K, V>> it = entrySet().iterator(); it.hasNext();) {
                Map.Entry<K, V> e = it.next();
                buf.append(e.getKey()).append('=').append(e.getValue());
                if (it.hasNext()) {
                    buf.append(", ");
                }
            }
            return buf.append('}').toString();
        } finally {
            seen.remove(this);
        }
    }
}
