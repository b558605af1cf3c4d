/*
 * Stand-in for the vendor's usage tracing service: traced actions and crashes are written to the
 * log (logger se.dradedex.milenix.Tracer) instead of being sent anywhere.
 */
package se.dradedex.milenix;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Tracer {

    private static final Tracer instance = new Tracer();
    private final Logger log = Logger.getLogger(Tracer.class.getName());

    private Tracer() {
    }

    public static Tracer getInstance() {
        return instance;
    }

    /** Records a user action with optional "name:value" details. */
    public void trace(String action, String... details) {
        log.info(line(action, details));
    }

    /** Records a failure with optional "name:value" details. */
    public void trace(String action, Throwable t, String... details) {
        log.log(Level.WARNING, line(action, details), t);
    }

    private static String line(String action, String... details) {
        return details.length == 0 ? "trace: " + action : "trace: " + action + " " + String.join(" ", details);
    }
}
