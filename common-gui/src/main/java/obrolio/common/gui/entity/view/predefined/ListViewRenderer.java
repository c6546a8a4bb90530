/*
 * Shows a collection read-only as a ListView of ObjectWrapper rows, pairing each element with its
 * display string from fromObjToString. A double click asks to switch to the editor. A listener on
 * the items resizes the list to fit what it holds.
 */
package obrolio.common.gui.entity.view.predefined;

import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.event.EventHandler;
import javafx.scene.control.Control;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;

import obrolio.common.gui.entity.ObjectWrapper;
import obrolio.common.gui.entity.view.AbstractRenderer;

public class ListViewRenderer extends AbstractRenderer {

    protected ListView list = new ListView();



    final int ROW_HEIGHT = 24;

    public ListViewRenderer() {


        // The list starts one row high, which is also the height the resize listener gives an
        // empty list.
        list.setPrefHeight(ROW_HEIGHT);

        list.setOnMouseClicked(new EventHandler<MouseEvent>() {

            public void handle(MouseEvent mouseEvent) {
                if (mouseEvent.getClickCount() == 2) {

                    requestSwitchToEditor();
                }
            }
        });

        // Grow with the item count, up to four rows
        list.getItems().addListener(new ListChangeListener() {
            public void onChanged(Change change) {

                // For example, 0 items give a height of 24, 3 items give 72, and 4 or more items
                // all give 96, so longer lists scroll within four rows.
                if (list.getItems().isEmpty()) {
                    list.setPrefHeight(ROW_HEIGHT);
                } else {
                    if (list.getItems().size() < 4) {
                        list.setPrefHeight(list.getItems().size() * ROW_HEIGHT);
                    } else {
                        list.setPrefHeight(4 * ROW_HEIGHT);
                    }
                }

            }
        });



    }

    public Control getRendererControl() {
        return list;

    }

    public void loadRendererObject(Object obj) {
        // Each change to the items fires the resize listener, so the height follows every reload.
        // Null leaves the list empty. A List or Object[] gives one row per element, and any other
        // value, including an int[], gives one row.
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
        // Returns a new renderer in its default state, without the current rows.
        return new ListViewRenderer();
    }
}
