package se.dradedex.milenix;

/**
 * Thrown when the user or a listener aborts a running operation (album making, copying,
 * uploading, grouping). Unchecked, so it can pass through listener and script callbacks.
 */
public class OperationAbortedException extends RuntimeException {

    public OperationAbortedException() {
        super("Operation aborted");
    }

    public OperationAbortedException(String message) {
        super(message);
    }
}
