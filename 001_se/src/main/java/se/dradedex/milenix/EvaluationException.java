package se.dradedex.milenix;

/**
 * Thrown when a script or template part evaluates to something other than what is required,
 * e.g. a ja:ui element whose content does not declare a class.
 */
public class EvaluationException extends Exception {

    public EvaluationException(String message) {
        super(message);
    }
}
