package se.dradedex.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Text key of the annotated component or action. A "~" in the key
 * stands for the field's name, so "prefs.~" on field saveOnMakeAlbum means "prefs.saveOnMakeAlbum";
 * without a value the key is the field's name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Text {
    String value() default "~";

    /** Appended to the looked up text, e.g. "..." or ": ". */
    String postfix() default "";
}
