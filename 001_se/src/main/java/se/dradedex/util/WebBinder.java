/*
 * Copies settings into the HTML fields of a WebEngine page and reads them back by running two
 * fixed JavaScript functions on the JavaFX application thread. syncUI turns each value into a
 * string (an enum by its name), writes the map as JSON, appends it as the argument of SET_SCRIPT,
 * and runs the script at once or when the page has loaded. getMap runs GET_SCRIPT, which answers
 * with the fields as JSON text, and parses that into a string map. onFxThread does the thread
 * switch for both; getMap waits up to ten seconds, while syncUI does not wait.
 */
package se.dradedex.util;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Binds settings to the form fields of an HTML settings page shown in a JavaFX WebEngine, like
 * PropertyBinder does for Swing forms. A field's name (or, without one, its id) is the key;
 * check boxes hold "true"/"false", a group of radio buttons the value of the checked one, other
 * fields their value.
 */
public class WebBinder {

    /**
     * Fields with no name or id, and keys missing from the map or null in it, are skipped. A check
     * box is checked for "true", "yes" or "1", and a radio button only when its value matches, so
     * one value selects one button of its group. Each matched field then gets a change event, so
     * the page's own handlers run as if the user had edited it.
     */
    private static final String SET_SCRIPT =
        "(function(v){var els=document.querySelectorAll('input,select,textarea');"
        + "for(var i=0;i<els.length;i++){var e=els[i],k=e.name||e.id;"
        + "if(!k||!Object.prototype.hasOwnProperty.call(v,k)||v[k]===null)continue;var s=String(v[k]);"
        + "if(e.type=='checkbox')e.checked=(s=='true'||s=='yes'||s=='1');"
        + "else if(e.type=='radio')e.checked=(e.value==s);"
        + "else if(e.type!='button'&&e.type!='submit'&&e.type!='reset'&&e.type!='file')e.value=s;"
        + "var ev=document.createEvent('HTMLEvents');ev.initEvent('change',true,false);e.dispatchEvent(ev);}})";

    /**
     * Returning JSON text rather than the object hands Java a plain string to parse. An unchecked
     * radio button adds nothing, so a group with none checked is absent from the map, and a later
     * field with the same key overwrites an earlier one.
     */
    private static final String GET_SCRIPT =
        "(function(){var r={},els=document.querySelectorAll('input,select,textarea');"
        + "for(var i=0;i<els.length;i++){var e=els[i],k=e.name||e.id;if(!k)continue;"
        + "if(e.type=='checkbox')r[k]=e.checked?'true':'false';"
        + "else if(e.type=='radio'){if(e.checked)r[k]=e.value;}"
        + "else if(e.type!='button'&&e.type!='submit'&&e.type!='reset'&&e.type!='file')r[k]=e.value;}"
        + "return JSON.stringify(r);})()";

    /**
     * Puts the values into the page's fields. A page still loading gets them when it has loaded.
     *
     * @throws IOException when the page cannot take them
     */
    public static void syncUI(Map<?, ?> values, final WebEngine engine) throws IOException {
        Map<String, Object> copy = new LinkedHashMap<String, Object>();
        for (Map.Entry<?, ?> e : values.entrySet()) {
            Object v = e.getValue();
            // A null stays null, so the JSON holds null and SET_SCRIPT skips that key; an enum
            // value FAST and an Integer 12 become "FAST" and "12".
            copy.put(String.valueOf(e.getKey()), v == null ? null : v instanceof Enum ? ((Enum<?>) v).name() : v.toString());
        }
        final String script = SET_SCRIPT + "(" + JSONObject.toJSONString(copy) + ")";
        // Without waiting, syncUI returns before the values are set when it is called from another
        // thread; on the JavaFX thread the work runs at once.
        onFxThread(() -> {
            if (engine.getLoadWorker().getState() == Worker.State.SUCCEEDED) {
                engine.executeScript(script);
            } else {
                // The listener removes itself on the first succeeded, failed or cancelled state,
                // so the script runs at most once.
                engine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
                    @Override
                    public void changed(javafx.beans.value.ObservableValue<? extends Worker.State> obs, Worker.State old, Worker.State state) {
                        if (state == Worker.State.SUCCEEDED) {
                            engine.getLoadWorker().stateProperty().removeListener(this);
                            engine.executeScript(script);
                        } else if (state == Worker.State.FAILED || state == Worker.State.CANCELLED) {
                            engine.getLoadWorker().stateProperty().removeListener(this);
                        }
                    }
                });
            }
            return null;
        }, false);
    }

    /**
     * The values of the page's fields by name. A page still loading is waited for.
     *
     * @throws IOException when the page cannot be read (it failed to load or does not answer in
     *             time)
     */
    public static Map<String, String> getMap(final WebEngine engine) throws IOException {
        // Completed either at once or later by the listener; onFxThread's own wait covers only the
        // setup.
        final CompletableFuture<Object> result = new CompletableFuture<Object>();
        onFxThread(() -> {
            if (engine.getLoadWorker().getState() == Worker.State.SUCCEEDED) {
                result.complete(engine.executeScript(GET_SCRIPT));
            } else {
                engine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
                    @Override
                    public void changed(javafx.beans.value.ObservableValue<? extends Worker.State> obs, Worker.State old, Worker.State state) {
                        if (state == Worker.State.SUCCEEDED) {
                            engine.getLoadWorker().stateProperty().removeListener(this);
                            try {
                                result.complete(engine.executeScript(GET_SCRIPT));
                            } catch (RuntimeException ex) {
                                result.completeExceptionally(ex);
                            }
                        } else if (state == Worker.State.FAILED || state == Worker.State.CANCELLED) {
                            engine.getLoadWorker().stateProperty().removeListener(this);
                            result.completeExceptionally(new IOException("The settings page did not load"));
                        }
                    }
                });
            }
            return null;
        }, !Platform.isFxApplicationThread());
        // On the JavaFX thread the page's loading would have to run on this same thread, so
        // waiting here could never end; it fails at once instead.
        if (Platform.isFxApplicationThread() && !result.isDone()) {
            throw new IOException("The settings page is still loading");
        }
        Object json;
        try {
            json = result.get(10, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", ex);
        } catch (ExecutionException ex) {
            // The cause is the listener's IOException or an exception from the script, passed on
            // with its message.
            throw new IOException(ex.getCause().getMessage(), ex.getCause());
        } catch (TimeoutException ex) {
            throw new IOException("The settings page does not answer", ex);
        }
        // A JSON object parses to a Map; anything else, including the text "null" that a null
        // answer turns into, is refused.
        Object parsed = JSONValue.parse(String.valueOf(json));
        if (!(parsed instanceof Map)) {
            throw new IOException("Unreadable settings page values: " + json);
        }
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (Object o : ((Map<?, ?>) parsed).entrySet()) {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
            map.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        }
        return map;
    }

    // Runs on the JavaFX thread, waiting for the result when asked to.
    private static Object onFxThread(java.util.concurrent.Callable<Object> work, boolean wait) throws IOException {
        // FutureTask holds any exception thrown by work, so task.get rethrows it as an
        // ExecutionException that becomes an IOException below.
        FutureTask<Object> task = new FutureTask<Object>(work);
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            try {
                Platform.runLater(task);
            } catch (IllegalStateException ex) {
                // Platform.runLater throws this when the JavaFX toolkit has not been started.
                throw new IOException("JavaFX is not running", ex);
            }
            if (!wait) {
                return null;
            }
        }
        try {
            // On the JavaFX thread the task has already run, so this returns at once; from another
            // thread it waits up to ten seconds.
            return task.get(10, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", ex);
        } catch (ExecutionException ex) {
            throw new IOException(ex.getCause().getMessage(), ex.getCause());
        } catch (TimeoutException ex) {
            throw new IOException("The settings page does not answer", ex);
        }
    }
}
