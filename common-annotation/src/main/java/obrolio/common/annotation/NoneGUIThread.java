/*
 * Declares a memberless marker annotation for types and methods; the compiler discards it, so
 * reflection cannot see it.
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
public @interface NoneGUIThread {
}
