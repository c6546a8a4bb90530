/*
 * Declares a memberless marker annotation for types and methods; with source retention, runtime
 * reflection never sees it.
 */
package obrolio.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({
	ElementType.TYPE,
	ElementType.METHOD
})
@Retention(RetentionPolicy.SOURCE)
public @interface ThreadSafe {
}
