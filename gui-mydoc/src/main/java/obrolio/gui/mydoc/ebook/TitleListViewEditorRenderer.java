/*
 * List editor for titles. Double-clicking an entry opens a TitleFieldStage on it and refreshes the
 * entry's text afterwards, and the Delete key removes the selected entry. The list and
 * fromObjToString are inherited from ListViewEditorRenderer.
 */
package obrolio.gui.mydoc.ebook;

import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

import obrolio.common.gui.entity.ObjectWrapper;
import obrolio.common.gui.entity.view.predefined.ListViewEditorRenderer;
import obrolio.model.ebook.TitleI18N;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TitleListViewEditorRenderer extends ListViewEditorRenderer {
    private static final Logger logger = LoggerFactory.getLogger(TitleListViewEditorRenderer.class);
    
    public TitleListViewEditorRenderer() {
        list.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (event.getClickCount()==2) {
                    int idx = list.getSelectionModel().getSelectedIndex();
                    // A double click with nothing selected does nothing.
                    if (idx==-1) {
                        return;
                    }
                    ObjectWrapper wrapper = (ObjectWrapper) list.getSelectionModel().getSelectedItem();
                    TitleI18N t = (TitleI18N) wrapper.get();
                    TitleFieldStage stage = new TitleFieldStage(t);
                    // showAndWait blocks until the modal dialog closes, so t already holds the
                    // edits when the next lines run.
                    stage.showAndWait();
                    // The entry is replaced at the same index by a new wrapper that holds the
                    // recomputed string, so the list shows the edited text in the same position.
                    list.getItems().remove(idx);
                    String str = fromObjToString(t);
                    ObjectWrapper newWrapper = new ObjectWrapper(t, str);
                    list.getItems().add(idx, newWrapper);
                }
            }
        });
        
        list.setOnKeyReleased(new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                KeyCode code = event.getCode();
                if (code.equals(KeyCode.DELETE)) {
                    Object obj = list.getSelectionModel().getSelectedItem();
                    list.getItems().remove(obj);
                }
            }
        });
    }
}
