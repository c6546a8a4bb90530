package obrolio.common.gui.entity.table;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

import obrolio.model.Entity;
import obrolio.model.common.StringConverter;

/**
 * A {@link Callback} implementation to extract an observable value from a
 * named property of the {@link Entity} shown in a table row and represent it
 * as a String, using the given converter when one is set.
 *
 */
public class EntityPropertyValueFactory<S> implements Callback<TableColumn.CellDataFeatures<S, String>, ObservableValue<String>> {
    private String name;
    private StringConverter factory;


    public EntityPropertyValueFactory(String propertyName, StringConverter factory) {
        this.name = propertyName;
        this.factory = factory;
    }

    @Override
    public ObservableValue<String> call(TableColumn.CellDataFeatures<S, String> param) {
        // Row items must be Entity whatever S is; any other row type throws ClassCastException
        // here.
        Entity entity = (Entity) param.getValue();
        Object value = entity.getPropertyValue(name);
        // A null property gives a null observable, not a wrapper around null, so the cell stays
        // empty.
        if (value == null) {
            return null;
        }
        String str = value.toString();
        if (factory != null) {
            // The converter only ever sees non-null values, and its result replaces the plain
            // toString text.
            str = factory.toString(value);
        }
        // The wrapper holds a snapshot, so later changes to the entity property are not shown
        // until the cell is refreshed.
        return new ReadOnlyObjectWrapper<>(str);
    }
}
