/*
 * Base for a pane that shows one object of type T inside an EntityView. Subclasses take the object
 * through setObject, provide the Pane, and implement clone.
 */
package obrolio.common.gui.entity.view;

import javafx.scene.layout.Pane;

public abstract class AbstractClassPane<T> {

    protected T theObj;
    protected EntityView owner;

    public void setEntityView(EntityView owner) {
        this.owner = owner;
    }

    public abstract void setObject(T object);

    public abstract Pane getPane();

    @Override
    public abstract AbstractClassPane clone() throws CloneNotSupportedException;
}
