package se.dradedex.milenix;

/**
 * Thrown when a setting or an argument has an illegal value.
 */
public class ParameterException extends Exception {

    public ParameterException(String message) {
        super(message);
    }
}
