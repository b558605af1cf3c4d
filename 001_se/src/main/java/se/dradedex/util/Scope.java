package se.dradedex.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;

/**
 * A Map that can be pushed/popped (stacked on a stack)
 *
 */
public class Scope implements Map<String, Object>, Bindings, Serializable {

	// Constructors and parent access

	public Scope() {
		// Scope(Map) wraps the given map itself, so writes go straight into it.
		map = new PrintSafeHashMap();
	}

	public Scope(Scope outer) {
		this();
		this.outer = outer;
	}

	public Scope(Map map) {
		this.map = map;
	}

	public Scope(Map map, Scope outer) {
		this.map = map;
		this.outer = outer;
	}

	// Map methods

	public Object get(Object key) {
		Object res = map.get(key);
		// A null stored in this level does not shadow the outer value; lookup falls through.
		if (res == null && outer != null)
			res = outer.get(key);
		return res;
	}

	public Object put(String key, Object value) {
		verify(key);
		return map.put(key, value);
	}

	public Object putNotNull(String key, Object value) {
		if (value != null)
			return put(key, value);
		else
			return null;
	}

	public void putAll(Map more) {
		verify(null);
		if (more != null)
			map.putAll(more);
	}

	public Object remove(Object key) {
		verify(key);
		return map.remove(key);
	}

	// Extra methods

	public Scope getOuter() {
		return outer;
	}

	public void setOuter(Scope outer) {
		this.outer = outer;
	}

	public Map<String, Object> getMap() {
		return map;
	}

	/**
	 * Builds the merged map outermost first, so inner entries overwrite outer ones; put, putAll
	 * and remove on this scope throw while the copy runs.
	 */
	protected Map<String, Object> flatten2() {
		if (outer == null)
			return new PrintSafeHashMap(map);
		Map flatMap = outer.flatten2();
		try {
			flattening = true;
			flatMap.putAll(map);
		} finally {
			flattening = false;
		}
		return flatMap;
	}

	public Map<String, Object> flatten() {
		// With no outer scope the live map is returned, not a copy.
		if (outer == null)
			return map;
		else
			return flatten2();
	}

	private void verify(Object key) {
		if (flattening)
			throw new IllegalStateException("Calling illegal method during flattening. Key is "+key);
	}

	/**
	 * Create a new scope holding the given map on top of the current scope. Any lookups
	 * not found in the new scope are delegated to the current scope.
	 *
	 * @return The new scope to use, or this scope if map is null
	 */
	public Scope push(Map map) {
		if (map == null)
			return this;
		else
			return new Scope(map, this);
	}

	/**
	 * Remove the specified outer map from the scope. The map is removed even if it
	 * stands more than one level outside of the current scope.
	 *
	 * @param map
	 * @return The new scope
	 */
	public Scope remove(Map map) {
		// Identity comparison; a Scope is itself a Map, so a scope can be passed.
		if (this == map)
			return outer;

		Scope scope = this;
		while (scope != null) {
			// Unlinks the match in place and returns this scope, which keeps all inner levels.
			if (scope.outer == map) {
				scope.outer = scope.outer.outer;
				return this;
			}
			scope = scope.outer;
		}
		return this;
	}

	public int size() {
		// Counts each key once, as keySet and entrySet do.
		return outer != null ? flatten().size() : map.size();
	}

	public boolean isEmpty() {
		// Checks every level, like size and containsKey.
		return map.isEmpty() && (outer == null || outer.isEmpty());
	}

	public boolean containsKey(Object key) {
		boolean contains = map.containsKey(key);
		if (!contains && outer != null)
			return outer.containsKey(key);
		else
			return contains;
	}

	public boolean containsValue(Object value) {
		boolean contains = map.containsValue(value);
		if (!contains && outer != null)
			return outer.containsValue(value);
		else
			return contains;
	}

	public void clear() {
		map.clear();
	}

	public Set<String> keySet() {
		return flatten().keySet();
	}

	public Collection values() {
		return flatten().values();
	}

	public Set<Map.Entry<String, Object>> entrySet() {
		return flatten().entrySet();
	}

	public boolean equals(Object o) {
		return map.equals(o);
	}

	public int hashCode() {
		// A constant hash code never conflicts with equals.
		return 1;
	}

	public String toString() {
		return flatten().toString();
	}

	protected Map<String, Object> map;
	protected Scope outer;
	private boolean flattening;

}
