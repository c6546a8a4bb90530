/*
 * A named menu item whose handle receives the selected entity; EntityList.setMenuItems calls it
 * only when a row is selected.
 */
package obrolio.common.gui.entity;

import javafx.scene.control.MenuItem;

import obrolio.model.Entity;

public abstract class SelectedEntityMenuItem extends MenuItem{
    public SelectedEntityMenuItem(String name) {
        super(name);
    }
    
    public abstract void handle(Entity entity);
}
