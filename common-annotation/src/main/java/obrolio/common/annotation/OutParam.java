/*
 * Declares a memberless marker annotation allowed only on parameters, discarded by the compiler
 * after source processing.
 */
package obrolio.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({
	ElementType.PARAMETER
})
@Retention(RetentionPolicy.SOURCE)
public @interface OutParam {
}
