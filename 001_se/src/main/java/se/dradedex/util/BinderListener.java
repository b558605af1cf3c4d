package se.dradedex.util;

/**
 * Told by a BeanBinder around the transfer of values between user interface and bean.
 */
public interface BinderListener {

    /** The user interface values are about to be written to the bean. */
    void writeModel();

    /** The bean's values have been read into the user interface. */
    void modelRead();
}
