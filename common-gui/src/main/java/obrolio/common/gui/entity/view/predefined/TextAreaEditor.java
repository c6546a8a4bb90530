/*
 * Edits a value as multi-line text. loadEditorObject shows the value in the converter's string
 * form. When the area loses focus, forceCommit validates and commits the text, then asks to switch
 * to the renderer.
 */
package obrolio.common.gui.entity.view.predefined;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Region;

import obrolio.common.gui.entity.view.AbstractEditor;
import obrolio.model.common.StringConverter;

public class TextAreaEditor extends AbstractEditor{
    protected TextArea area = new TextArea();

    public TextAreaEditor() {


        area.focusedProperty().addListener(new ChangeListener() {
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {

                if (newValue.equals(false)){
                forceCommit();
                }

            }
        });




    }
    public TextAreaEditor(StringConverter converter) {
        // Calling this() first registers the focus listener, and then the converter is replaced.
        this();
        stringConverter = converter;
    }

    public boolean forceCommit() {
        try {
            validateAndCommit(area.getText());
        } catch (StringConverter.ConversionException ex) {
            // On a ConversionException, focus is pulled back into the area and false is returned,
            // so there is no switch to the renderer.
            area.requestFocus();
            return false;
        }
        requestSwitchToRenderer();
        return true;
    }

    public void activate() {
        area.requestFocus();
    }


    public Region getEditorControl() {
        return area;
    }

    public void loadEditorObject(Object obj) {
        area.setText(fromObjToString(obj));
    }
}
