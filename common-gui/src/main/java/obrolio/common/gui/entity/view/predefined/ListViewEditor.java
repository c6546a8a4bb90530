/*
 * Edits a collection as a list of rows. loadEditorObject fills a ListView with ObjectWrapper
 * items, and each item pairs an element with its display string. Pressing Enter in the text field
 * above the list parses a new element and appends it, and a double click removes the selected row.
 * Row changes stay inside the ListView until forceCommit, which runs when the text field loses
 * focus. It gathers the wrapped elements into a new List, commits it and asks to switch back to
 * the renderer.
 */
package obrolio.common.gui.entity.view.predefined;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;

import obrolio.common.gui.entity.ObjectWrapper;
import obrolio.common.gui.entity.view.AbstractEditor;
import obrolio.model.common.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListViewEditor extends AbstractEditor {
    protected ListView list = new ListView();
    protected TextField input = new TextField();
    final int ROW_HEIGHT = 24;
    protected BorderPane pane = new BorderPane();

    private static final Logger logger = LoggerFactory.getLogger(ListViewEditor.class);


    public ListViewEditor() {
        // This preferred height is fixed and does not follow the item count, unlike
        // ListViewRenderer's list.
        list.setPrefHeight(74);


        list.setOnMouseClicked(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {

                // Only a double click removes a row. With nothing selected, nothing matches and
                // nothing is removed. The removal reaches the model at the next forceCommit.
                if (event.getClickCount() == 2) {
                    Object obj = list.getSelectionModel().getSelectedItem();
                    list.getItems().remove(obj);
                }

            }
        });

        input.setOnKeyReleased(new EventHandler<KeyEvent>() {

            public void handle(KeyEvent event) {

                KeyCode code = event.getCode();

                if (code.equals(KeyCode.ENTER)) {
                    String str = input.getText();

                    Object obj = null;
                    try {
                        // A ConversionException is logged and no row is added, and a null result
                        // also adds nothing. The row label comes straight from
                        // stringConverter.toString.
                        obj = fromStringToObj(str);
                    } catch (StringConverter.ConversionException ex) {
                        logger.error("", ex);
                        return;
                    }
                    if (obj != null) {
                        str = stringConverter.toString(obj);
                        ObjectWrapper wrapper = new ObjectWrapper(obj, str);
                        list.getItems().add(wrapper);
                    }

                }

            }
        });
        input.focusedProperty().addListener(new ChangeListener() {
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {

                // newValue is the new focused state, so false means focus has just left the field.
                if (newValue.equals(false)) {
                    forceCommit();
                }

            }
        });

        pane.setCenter(list);
        pane.setTop(input);

    }

    public boolean forceCommit() {
        List<ObjectWrapper> lst = list.getItems();

        // Because a new list is built, the committed value is always a List, even when an array
        // was loaded.
        List newLst = new ArrayList();

        for (ObjectWrapper wrapper : lst) {

            newLst.add(wrapper.get());

        }

        commit(newLst);
        requestSwitchToRenderer();

        // Always returns true, because nothing here can reject the rows.
        return true;
    }

    public Region getEditorControl() {
        return pane;
    }

    public void loadEditorObject(Object obj) {
        // Clearing first means null shows an empty list. A List or an Object[] gives one row per
        // element, in order, so String[]{"a","b"} gives two rows. Any other value becomes a single
        // row, and that includes a primitive array such as int[], because it is not an Object[].
        list.getItems().clear();
        if (obj == null)
            return;
        if (obj instanceof List) {
            List lst = (List) obj;
            for (Object element : lst) {
                String str = fromObjToString(element);
                ObjectWrapper wrapper = new ObjectWrapper(element, str);
                list.getItems().add(wrapper);
            }
        } else if (obj instanceof Object[]) {
            Object[] lst = (Object[]) obj;
            for (Object element : lst) {
                String str = fromObjToString(element);
                ObjectWrapper wrapper = new ObjectWrapper(element, str);
                list.getItems().add(wrapper);
            }
        } else {
            String str = fromObjToString(obj);
            ObjectWrapper wrapper = new ObjectWrapper(obj, str);
            list.getItems().add(wrapper);
        }


    }

    public void activate() {
        input.requestFocus();
    }
}
