/*
 * Shows a filterable list of entities under a text field and reports user actions to a GUIListener
 * as named GUIEvents. Every added entity is kept in a map keyed by id. Only those whose lowercase
 * toString contains the lowercase filter text are copied into the observable list the ListView
 * displays. Typing in the field, the Escape, Down and Enter keys, double clicks and the context
 * menus act on the current selection and end in listener.dispatch. Callers add, refresh and delete
 * through the item methods, which keep the map and the displayed list in step.
 */
package obrolio.common.gui.entity;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.util.Callback;

import obrolio.common.gui.GUIEvent;
import obrolio.common.gui.GUIListener;
import obrolio.model.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityList extends BorderPane {

    /**
     * Every stored entity by id, hidden ones included. filter rebuilds the rows in ascending id
     * order, while itemAdd appends at the end, so rows may reorder when the filter text changes.
     */
    TreeMap<Long, Entity> allTreeMap;
    /**
     * Rows the ListView shows, drawn from allTreeMap by the item methods and filter.
     */
    ObservableList<Entity> listDisplayed = FXCollections.observableArrayList();
    protected GUIListener listener;
    protected TextField filterField;
    protected ListView<Entity> list;
    final int ROW_HEIGHT = 24;
    /**
     * Event names sent in each GUIEvent: SELECTED on every selection change, DEFAULT_ACTION and
     * DEFAULT_ACTION_CONTROL from launchSelectedItem and the Modify item, and OPEN and DELETE from
     * the menu built by enableContextMenu.
     */
    public static final String EVENT_SELECTED = "EntityList_selected";
    public static final String EVENT_DEFAULT_ACTION = "EntityList_default";
    public static final String EVENT_DEFAULT_ACTION_CONTROL = "EntityList_default_control";
    public static final String EVENT_OPEN = "EntityList_open";
    public static final String EVENT_DELETE = "EntityList_delete";

    /**
     * Runs the one-argument constructor, then creates each cell by reflection from listCellCls
     * through its no-argument constructor.
     */
    public EntityList(GUIListener callback, Class<? extends ListCell> listCellCls) {
        this(callback);
        list.setCellFactory(new Callback<ListView<Entity>, ListCell<Entity>>() {
            @Override
            public ListCell<Entity> call(ListView<Entity> listView) {
                ListCell cell = null;
                try {
                    // Called once for each cell the ListView needs; if instantiation throws, the
                    // error is logged and null is returned as the cell.
                    cell = listCellCls.newInstance();
                } catch (Exception ex) {
                    logger.error("", ex);
                }
                return cell;
            }
        });
    }

    public EntityList(GUIListener callback) {
        list = new ListView<>();
        // Preferred height 24 * 3 + 2 = 74 pixels, room for three rows of ROW_HEIGHT plus two
        // pixels.
        list.setPrefHeight(ROW_HEIGHT * 3 + 2);
        listener = callback;
        allTreeMap = new TreeMap<>();
        list.setItems(listDisplayed);
        list.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Entity>() {
            @Override
            public void changed(ObservableValue<? extends Entity> ov, Entity oldEn, Entity newEn) {
                // newEn is null when the selection is cleared, for example when filter empties the
                // rows, so listeners also get EVENT_SELECTED with a null entity.
                callback.dispatch(new GUIEvent(EntityList.this, EVENT_SELECTED, newEn));
            }
        });
        list.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Only a click count of exactly two launches; holding Control chooses
                // EVENT_DEFAULT_ACTION_CONTROL.
                if (event.getClickCount() == 2) {
                    launchSelectedItem(event.isControlDown());
                }
            }
        });
        filterField = new TextField();
        filterField.setPromptText("Filter");
        filterField.textProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue observable, Object oldVal, Object newVal) {
                // Every text change refilters from the full map, so deleting characters brings
                // hidden entities back.
                filter((String) newVal);
            }
        });
        filterField.setOnKeyPressed(new EventHandler<KeyEvent>() {

            @Override
            public void handle(KeyEvent keyEvent) {
                if (keyEvent.getCode() == KeyCode.ESCAPE) {
                    // Clearing the text fires the listener above, which filters with an empty
                    // string and so shows every stored entity.
                    filterField.setText("");
                } else if (keyEvent.getCode() == KeyCode.DOWN) {
                    if (list.isVisible() && list.getItems().size() > 0) {
                        // Moves from the field into the list with its first row selected; nothing
                        // happens when the list is hidden or empty.
                        list.getSelectionModel().select(0);
                        list.requestFocus();
                    }

                } else if (keyEvent.getCode() == KeyCode.ENTER) {
                    if (list.isVisible() && list.getItems().size() > 0) {
                        // Enter launches the first row, not the row that was selected before.
                        list.getSelectionModel().select(0);
                        launchSelectedItem(keyEvent.isControlDown());
                    }
                }

            }
        });
        this.setCenter(list);
        this.setTop(filterField);
    }

    /**
     * Hiding the field keeps its text, so a filter typed earlier still hides entities added later.
     */
    public void setEnableFilter(boolean enabled) {
        filterField.setVisible(enabled);
    }

    /**
     * Replaces any menu set by setMenuItems; whichever of the two is called last wins.
     */
    public void enableContextMenu() {
        ContextMenu contextMenu = new ContextMenu();

        MenuItem menuOpen = new MenuItem("Open");
        menuOpen.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                // Dispatches the selection as it is, null when no row is selected, unlike
                // launchSelectedItem.
                listener.dispatch(new GUIEvent(EntityList.this, EVENT_OPEN, EntityList.this.list.getSelectionModel().getSelectedItem()));
            }
        });
        MenuItem menuModify = new MenuItem("Modify");
        menuModify.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent t) {
                // Modify sends the same event as a double click with Control held.
                listener.dispatch(new GUIEvent(EntityList.this, EVENT_DEFAULT_ACTION_CONTROL, EntityList.this.list.getSelectionModel().getSelectedItem()));
            }
        });
        MenuItem menuDelete = new MenuItem("Delete");
        menuDelete.setOnAction(new EventHandler<ActionEvent>() {
            @Override

            public void handle(ActionEvent t) {
                listener.dispatch(new GUIEvent(EntityList.this, EVENT_DELETE, EntityList.this.list.getSelectionModel().getSelectedItem()));
            }
        });
        contextMenu.getItems().addAll(menuOpen, menuModify, menuDelete);
        list.setContextMenu(contextMenu);
        list.setOnContextMenuRequested(new EventHandler<ContextMenuEvent>() {
            @Override
            public void handle(ContextMenuEvent event) {
                // Shows the menu at the pointer's screen position, anchored to this pane, and
                // consumes the request.
                contextMenu.show(EntityList.this, event.getScreenX(), event.getScreenY());
                event.consume();
            }
        });
    }

    /**
     * Sends nothing when no row is selected.
     */
    private void launchSelectedItem(boolean isControlDown) {
        Entity item = list.getSelectionModel().getSelectedItem();
        if (item != null) {
            listener.dispatch(new GUIEvent(EntityList.this, isControlDown ? EVENT_DEFAULT_ACTION_CONTROL : EVENT_DEFAULT_ACTION, item));
        }
    }

    /**
     * Overwrites each item's onAction with a handler that passes the selection to item.handle and
     * skips it when nothing is selected. The new menu replaces one from enableContextMenu.
     */
    public void setMenuItems(final SelectedEntityMenuItem... items) {
        ContextMenu contextMenu = new ContextMenu();
        contextMenu.getItems().addAll(items);
        for (final SelectedEntityMenuItem item : items) {
            item.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent t) {
                    Entity en = EntityList.this.list.getSelectionModel().getSelectedItem();
                    if(en != null)
                        item.handle(en);
                }
            });
        }
        list.setContextMenu(contextMenu);
        list.setOnContextMenuRequested(new EventHandler<ContextMenuEvent>() {
            @Override
            public void handle(ContextMenuEvent event) {
                contextMenu.show(EntityList.this, event.getScreenX(), event.getScreenY());
                event.consume();
            }
        });
    }

    public ListView<Entity> getListView() {
        return list;
    }

    /**
     * Live view of every stored entity in ascending id order, including entities hidden by the
     * filter.
     */
    public Collection<Entity> getItems() {
        return allTreeMap.values();
    }

    /**
     * Empties both collections; the filter text is kept.
     */
    public void itemsReset() {
        allTreeMap.clear();
        listDisplayed.clear();
    }

    /**
     * Changes the caller's list, which must support Iterator.remove(). Under a filter, entities
     * that do not match are stored but not shown, so clearing the filter later shows them.
     */
    public void itemsAdd(List<? extends Entity> list) {
        // Read once, so the whole batch is matched against the same text; an empty text matches
        // every entity, because every string contains the empty string.
        String txt = filterField.getText().toLowerCase();
        Iterator<? extends Entity> it = list.iterator();
        while (it.hasNext()) {
            Entity en = it.next();
            if (allTreeMap.putIfAbsent(en.getId(), en) == null) {
                if (en.toString().toLowerCase().contains(txt)) {
                    listDisplayed.add(en);
                }
            } else {
                // Removed from the caller's list, so that afterwards the list holds only the
                // entities newly stored here.
                it.remove();
            }
        }
    }

    /**
     * Returns true only when the entity was stored and shown. Returns false for an id that is
     * already stored, or when the text does not match the active filter; such an entity is still
     * stored.
     */
    public boolean itemAdd(Entity entity) {
        boolean ret = false;
        // Stored first, so an entity that does not match is kept for a later filter.
        if (allTreeMap.putIfAbsent(entity.getId(), entity) == null &&
                entity.toString().toLowerCase().contains(filterField.getText().toLowerCase())) {
            listDisplayed.add(entity);
            ret = true;
        }
        return ret;
    }

    public boolean itemDelete(Entity entity) {
        // Lookup is by id, so a different instance with the same id deletes the stored one; the
        // stored instance, not the argument, is then removed from the rows.
        Entity entityDisplayed = allTreeMap.remove(entity.getId());
        if (entityDisplayed != null) {
            listDisplayed.remove(entityDisplayed);
        }
        return entityDisplayed != null;
    }

    public boolean itemRefresh(Entity entity) {
        // Puts the new entity in the same display position and the same map slot as the old one
        // for that id; one hidden by the filter stays stored. Returns true whenever the id was
        // stored.
        Entity entityDisplayed = allTreeMap.remove(entity.getId());
        if (entityDisplayed != null) {
            // idx is -1 when the old entity is hidden by the filter; then only the map is updated,
            // even if the new text would match.
            int idx = listDisplayed.indexOf(entityDisplayed);
            if (idx != -1) {
                listDisplayed.remove(idx);
                listDisplayed.add(idx, entity);
            }
            allTreeMap.put(entity.getId(), entity);
            return true;
        }
        return false;
    }

    public Entity getSelectedEntity() {
        return list.getSelectionModel().getSelectedItem();
    }

    public TextField getTextField() {
        return filterField;
    }

    /**
     * Both sides are lowercased, so with stored entities id 5 "Apple" and id 2 "Banana", the text
     * "AN" keeps only "Banana". Matches are gathered first and then replace the rows in ascending
     * id order.
     */
    public void filter(String txt) {
        txt = txt.toLowerCase();
        LinkedList<Entity> tempList = new LinkedList<>();
        Iterator<Entity> it = allTreeMap.values().iterator();
        while (it.hasNext()) {
            Entity en = it.next();
            if (en.toString().toLowerCase().contains(txt)) {
                tempList.add(en);
            }
        }
        listDisplayed.clear();
        listDisplayed.setAll(tempList);
    }
    /**
     * Records failures of reflective cell creation in the cell factory.
     */
    private static final Logger logger = LoggerFactory.getLogger(EntityList.class);
}
