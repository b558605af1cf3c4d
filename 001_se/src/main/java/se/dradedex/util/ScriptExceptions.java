package se.dradedex.util;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.WeakHashMap;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;

/**
 * Tells script engines which file the code they run comes from, so their error messages name it.
 * Files nest (a template includes another one, a script runs a script), so each push is paired
 * with a pop that brings back the previous name.
 */
public class ScriptExceptions {

    private static final Object NONE = new Object();
    private static final Map<ScriptEngine, Deque<Object>> stacks = new WeakHashMap<ScriptEngine, Deque<Object>>();

    /** Sets the engine's file name to the file's name (a null file clears it). */
    public static void pushFileName(File file, ScriptEngine engine) {
        Bindings b = engine.getBindings(ScriptContext.ENGINE_SCOPE);
        synchronized (stacks) {
            Deque<Object> stack = stacks.get(engine);
            if (stack == null) {
                stack = new ArrayDeque<Object>();
                stacks.put(engine, stack);
            }
            Object previous = b.get(ScriptEngine.FILENAME);
            stack.push(previous != null ? previous : NONE);
        }
        if (file != null) {
            b.put(ScriptEngine.FILENAME, file.getName());
        } else {
            b.remove(ScriptEngine.FILENAME);
        }
    }

    /** Brings back the file name that was set before the matching push. */
    public static void popFileName(ScriptEngine engine) {
        Object previous;
        synchronized (stacks) {
            Deque<Object> stack = stacks.get(engine);
            previous = stack != null && !stack.isEmpty() ? stack.pop() : NONE;
        }
        Bindings b = engine.getBindings(ScriptContext.ENGINE_SCOPE);
        if (previous == NONE) {
            b.remove(ScriptEngine.FILENAME);
        } else {
            b.put(ScriptEngine.FILENAME, previous);
        }
    }
}
