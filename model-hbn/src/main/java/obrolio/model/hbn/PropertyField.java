/*
 * Marks an entity field as a property under the given name, retained at runtime for reflection
 * scans.
 */
package obrolio.model.hbn;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.FIELD})
public @interface PropertyField {

    public String name();


}
