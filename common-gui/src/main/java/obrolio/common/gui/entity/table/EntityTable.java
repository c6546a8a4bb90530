/*
 * A JavaFX VBox with a filter text field above a TableView of entities. bind builds one String
 * column per embedded SpecElement of the class's Spec, resets the item lists and installs a
 * double-click handler that sends a "default" GUIEvent to the listener. listAll holds every added
 * entity, and listDisplayed, the table's backing list, holds those matching the filter text. Call
 * bind before filtering or adding items, because listAll is only created there. Each edit of the
 * filter field reruns filter over all of listAll.
 */
package obrolio.common.gui.entity.table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import obrolio.common.gui.GUIEvent;
import obrolio.common.gui.GUIListener;
import obrolio.common.gui.entity.Spec;
import obrolio.common.gui.entity.SpecElement;
import obrolio.model.Entity;
import obrolio.model.common.StringConverter;
import obrolio.model.hbn.HBAbstractEntity;

public class EntityTable extends VBox {
    protected TableView<Entity> table;
    protected GUIListener listener;
    protected List<String> propertyList;
    protected List<TableColumn> columnList;
    protected TextField filterField;
    /**
     * The table keeps this same list instance as its items. filter and the item methods only
     * change its contents, so the table never needs to be re-bound.
     */
    protected ObservableList<Entity> listDisplayed = FXCollections.observableArrayList();
    /**
     * Every entity added since the last bind or itemsReset, whatever the filter says. It is null
     * until bind runs.
     */
    protected LinkedList<Entity> listAll;

    /**
     * Specs keyed by entity class. addSpec replaces an entry for the same class, and bind caches a
     * generated default spec when none is registered.
     */
    protected Map<Class, Spec> mapSpec = new HashMap<Class, Spec>();

    protected EntityTable() {
        table = new TableView<>();
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        filterField = new TextField();
        filterField.setPromptText("Filter");
        // Fires on every change of the filter text, and each call rescans the whole of listAll.
        filterField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldVal, String newVal) {
                filter(newVal);
            }
        }); 
        VBox.setVgrow(table, Priority.ALWAYS);
        getChildren().addAll(filterField, table);   
    }

    /**
     * The callback receives the double-click events that bind installs.
     */
    public EntityTable(GUIListener callback) {
        this();
        this.listener = callback;
    }

    public void addSpec(Spec... specList) {
        for (Spec spec : specList) {
            mapSpec.put(spec.getEntityClass(), spec);
        }
    }

    public void bind(Class<? extends HBAbstractEntity> cls, Map<SpecElement, Integer> widthMap) {
        columnList = new ArrayList<>();
        Spec spec = mapSpec.get(cls);
        // With no registered spec for cls, a default one is built and cached, so later binds of
        // the same class reuse it.
        if (spec == null) { // default spec
            spec = new Spec<>(cls);
            spec.buildDefaultEmbedded();
            mapSpec.put(spec.getEntityClass(), spec);
        }
        for (SpecElement specElement : spec.getEmbedded()) {
            TableColumn<Entity, String> col = new TableColumn(specElement.getDisplayName());

            // The spec may supply a converter for this element. EntityPropertyValueFactory then
            // uses it to render the cell text, and otherwise falls back to toString.
            StringConverter sf = spec.getStringFactoryFor(specElement);
            col.setCellValueFactory(new EntityPropertyValueFactory<Entity>(specElement.getName(), sf));

            // Widths are looked up per SpecElement, so only elements present as keys get a
            // preferred width; the others keep the default.
            if (widthMap != null) {
                Integer width = widthMap.get(specElement);
                if (width != null) {
                    col.setPrefWidth(width);
                }
            }
            col.setCellFactory(TextFieldTableCell.forTableColumn());
            columnList.add(col);
        }

        // binding data list
        listAll = new LinkedList<>();
        // Each bind discards earlier items: listAll has just been replaced and the displayed list
        // is emptied.
        listDisplayed.clear();
        table.setItems(listDisplayed);

        // binding columns
        table.getColumns().setAll(columnList.toArray(new TableColumn[]{}));
        // The dispatched item is whatever row is currently selected, which is null if nothing is
        // selected.
        table.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (event.getClickCount() == 2) {
                    Entity item = table.getSelectionModel().getSelectedItem();
                    EntityTable.this.listener.dispatch(new GUIEvent(EntityTable.this, "default", item));
                }
            }
        });
    }

    public void bind(Class<? extends HBAbstractEntity> cls) {
        bind(cls, null);
    }

    public Entity getSelectedEntity() {
        return table.getSelectionModel().getSelectedItem();
    }

    /**
     * Matches case-insensitively against the cell data of every visible column, so it tests the
     * converted text the table shows, not raw property values. The caller must pass searchTxt
     * already lowercased. For example, a cell showing "Report.PDF" matches "pdf".
     */
    private boolean contains(Entity en, String searchTxt) {
        //  search in all displayed columns
        for (TableColumn col : table.getColumns()) {
            Object obj = col.getCellData(en);
            if (obj != null && (obj.toString().toLowerCase().contains(searchTxt))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empty text keeps every entity that has at least one non-null cell, since every string
     * contains "". An entity whose cells are all null is hidden even then.
     */
    public void filter(String txt) {
        txt = txt.toLowerCase();
        LinkedList<Entity> tempList = new LinkedList<>();
        Iterator<Entity> it = listAll.iterator();
        while (it.hasNext()) {
            Entity en = it.next();
            if (contains(en, txt) == true) {
                tempList.add(en);
            }
        }

        listDisplayed.clear();
        listDisplayed.setAll(tempList);
    }

    /**
     * Returns the listAll field itself, so changes made through it do not reach listDisplayed.
     */
    public List<Entity> getItems() {
        return listAll;
    }

    public void itemsReset() {
        listAll.clear();
        listDisplayed.clear();
    }

    /**
     * While a filter is active, new items are tested against each entity's toString, whereas
     * filter tests the column text. The visible set can therefore change when filter next runs.
     * Every item still goes into listAll.
     */
    public void itemsAddAll(List<? extends Entity> list) {
        if (filterField.getText().isEmpty() == false) {
            String txt = filterField.getText().toLowerCase();
            for (Entity en : list) {
                if (en.toString().toLowerCase().contains(txt)) {
                    listDisplayed.add(en);
                }
                listAll.add(en);
            }
        } else {
            listAll.addAll(list);
            listDisplayed.addAll(list);
        }

    }

    /**
     * Follows the same rule as itemsAddAll: the entity always joins listAll, and it is shown only
     * if its toString contains the lowercased filter text.
     */
    public void itemAdd(Entity entity) {
        if (filterField.getText().isEmpty() == false) {
            String txt = filterField.getText().toLowerCase();
            if (entity.toString().toLowerCase().contains(txt)) {
                listDisplayed.add(entity);
            }
            listAll.add(entity);
        } else {
            listAll.add(entity);
            listDisplayed.add(entity);
        }
    }
}
