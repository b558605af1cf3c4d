package se.dradedex.util;

import javax.swing.JComponent;

/**
 * Thrown when bean properties cannot be read from or written to a bean, a property set or a user
 * interface. Unchecked, as the binders pass it through their list and model methods. When a user
 * interface component held the bad value, it is kept so that the error report can point the user
 * at it.
 */
public class BeanBinderException extends RuntimeException {

    private final JComponent component;

    public BeanBinderException(Throwable cause) {
        super(cause);
        component = null;
    }

    public BeanBinderException(String message, Throwable cause) {
        this(message, cause, null);
    }

    public BeanBinderException(String message, Throwable cause, JComponent component) {
        super(message, cause);
        this.component = component;
    }

    /** The component whose value could not be set, or null. */
    public JComponent getComponent() {
        return component;
    }
}
