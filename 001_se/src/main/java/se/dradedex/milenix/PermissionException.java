package se.dradedex.milenix;

/**
 * Thrown when an operation on album objects is not allowed, e.g. deleting a folder that is not
 * empty.
 */
public class PermissionException extends Exception {

    public PermissionException(String message) {
        super(message);
    }
}
