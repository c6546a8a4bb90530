/*
 * Marks a relation field, and its name replaces the Java field name as the relation's key.
 */
package obrolio.model.hbn;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.FIELD})
public @interface RelationField {

    public String name();


}
