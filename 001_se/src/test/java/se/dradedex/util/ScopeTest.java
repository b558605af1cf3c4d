/*
 * Builds a two-level Scope, a global level plus a pushed folder map. It checks lookup
 * fall-through, shadowing, null handling, flattening and where writes land.
 */
package se.dradedex.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Stacked variable scopes: lookups fall through to outer levels, inner levels shadow them. */
public class ScopeTest {

    @Test
    void stackedLookups() {
        Scope global = new Scope();
        global.put("a", "global");
        global.put("b", "global");
        Map<String, Object> folder = new HashMap<>();
        folder.put("a", "folder");
        folder.put("n", null);
        Scope inner = global.push(folder);
        assertSame(global, inner.getOuter());
        // Pushing null adds no level and returns the same scope.
        assertSame(inner, inner.push(null));
        assertEquals("folder", inner.get("a"));
        assertEquals("global", inner.get("b"));
        assertNull(inner.get("n"));
        global.put("n", "outer");
        // The folder's n is null, so lookup falls through to the global value.
        assertEquals("outer", inner.get("n"), "a null does not shadow");
        assertTrue(inner.containsKey("b"));
        assertFalse(inner.containsKey("zz"));

        Map<String, Object> flat = inner.flatten();
        assertEquals("folder", flat.get("a"));
        assertEquals("global", flat.get("b"));
        flat.put("c", 1);
        assertFalse(inner.containsKey("c"), "a flattened copy is detached");
        // The top level returns its own map, not a copy, unlike the pushed level above.
        assertSame(global.getMap(), global.flatten(), "the top level flattens to itself");
        assertTrue(inner.keySet().containsAll(java.util.Set.of("a", "b", "n")));

        inner.put("x", 1);
        // The pushed map is used as is, so a put on the inner scope is visible in folder.
        assertEquals(1, folder.get("x"), "writes go into the pushed map");
        assertNull(global.get("x"));
    }
}
