/*
 * Pairs any value with a fixed label that toString returns, so controls showing toString display
 * the label.
 */
package obrolio.common.gui.entity;

public class ObjectWrapper<T> {

    private T obj;
    private String str;

    public ObjectWrapper(T obj, String str) {
        this.obj = obj;
        this.str = str;
    }

    @Override
    public String toString() {
        return str;
    }

    public T get() {
        return obj;
    }

}
