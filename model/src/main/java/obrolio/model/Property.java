/*
 * Declares a serializable, named value holder whose type is given as an array of classes.
 */
package obrolio.model;

import java.io.Serializable;

public interface Property<T> extends Serializable {

    public Class[] getType();

    public String getName();

    public T getValue();

    public void setValue(T value);
}
