/*
 * Declares a memberless marker annotation allowed on types and methods, retained only in source,
 * not at runtime.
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
public @interface NotThreadSafe {
}
