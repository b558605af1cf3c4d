package se.dradedex.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Text key of the annotated component or action. Without a value Msg derives the key itself.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Text {
    String value() default "";

    /** Appended to the looked up text, e.g. "..." or ": ". */
    String postfix() default "";
}
