package se.dradedex.milenix;

/**
 * Thrown (typically by skin scripts that changed settings) to make the album engine start the
 * whole make over from fresh project settings.
 */
public class OperationRestartedException extends RuntimeException {

    public OperationRestartedException() {
        super("Operation restarted");
    }

    public OperationRestartedException(String message) {
        super(message);
    }
}
