/*
 * Declares a memberless marker annotation allowed only on methods, kept in source and dropped from
 * class files.
 */
package obrolio.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({
	ElementType.METHOD
})
@Retention(RetentionPolicy.SOURCE)
public @interface RecursiveMethod {
}
