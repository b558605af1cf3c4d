package info.cqs.remotefs.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a RemoteFSBean method that changes what is stored on the server, so a disk-space event is
 * scheduled after it. Read at run time by RemoteFSBean's invocation handler.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AffectsDiskSpace {
}
