/*
 * One control both shows and edits a collection: a ListView of ObjectWrapper rows under a text
 * field, switched between modes through setMode and the isRenderer flag. When focus reaches the
 * text field while rendering, the control switches to edit mode. In edit mode, Enter parses the
 * text into a new row. When focus leaves the field, forceCommit commits the rows as a new List and
 * returns to renderer mode. If allowEditor is set, a double click on a row removes it and commits
 * at once.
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
import obrolio.common.gui.entity.view.AbstractEditorRenderer;
import obrolio.model.common.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListViewEditorRenderer extends AbstractEditorRenderer {
    protected ListView list = new ListView();
    protected TextField input = new TextField();
    final int ROW_HEIGHT = 24;
    protected BorderPane pane = new BorderPane();

    private static final Logger logger = LoggerFactory.getLogger(ListViewEditorRenderer.class);


    public ListViewEditorRenderer() {
        // The list keeps this preferred height in both modes.
        list.setPrefHeight(74);


        list.setOnMouseClicked(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {

                // A double click removes the selected item in either mode, if editing is allowed,
                // and commits the removal at once: the first click may already have committed and
                // left edit mode. With nothing selected, nothing is removed.
                if (event.getClickCount() == 2 && allowEditor) {
                    Object obj = list.getSelectionModel().getSelectedItem();
                    if (list.getItems().remove(obj)) {
                        forceCommit();
                    }
                }

            }
        });

        input.setOnKeyReleased(new EventHandler<KeyEvent>() {

            public void handle(KeyEvent event) {

                KeyCode code = event.getCode();

                // On Enter the text is parsed. A ConversionException is logged and a null result
                // is skipped, so neither adds a row. The label comes from fromObjToString, the
                // same form that loadObject uses.
                if (code.equals(KeyCode.ENTER)) {
                    String str = input.getText();

                    Object obj = null;
                    try {
                        obj = fromStringToObj(str);
                    } catch (StringConverter.ConversionException ex) {
                        logger.error("", ex);
                        return;
                    }
                    if (obj != null) {
                        str = fromObjToString(obj);
                        ObjectWrapper wrapper = new ObjectWrapper(obj, str);
                        list.getItems().add(wrapper);
                    }

                }

            }
        });
        input.focusedProperty().addListener(new ChangeListener() {
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {

                // Focus leaving the field commits only while editing, and focus entering it starts
                // editing only while rendering. Focus changes in any other case are ignored.
                if (newValue.equals(false) && isRenderer == false) {
                    forceCommit();
                } else if (newValue.equals(true) && isRenderer == true) {
                    setMode(false);
                }

            }
        });

        pane.setCenter(list);
        pane.setTop(input);

    }

    public boolean forceCommit() {
        List<ObjectWrapper> lst = list.getItems();

        // The wrapped elements are copied in display order into a new List, so an array loaded
        // through loadObject is committed as a List.
        List newLst = new ArrayList();

        for (ObjectWrapper wrapper : lst) {

            newLst.add(wrapper.get());

        }

        commit(newLst);
        // Runs after the commit, so the rows are committed before the control returns to renderer
        // mode.
        setMode(true);

        return true;
    }

    public Region getComponent() {
        return pane;
    }

    public void loadObject(Object obj) {
        // Clearing first means null gives an empty list. Each List or Object[] element becomes one
        // row, in order. Any other value, including an int[], becomes a single row.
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

    public Object clone() throws CloneNotSupportedException {
        // Returns a new instance built by the no-argument constructor, so the loaded rows are not
        // carried over.
        return new ListViewEditorRenderer();
    }
}
