/*
 * One text field serves as both renderer and editor, and it starts non-editable. When focus enters
 * it in renderer mode, it calls setMode(false). When focus leaves it in edit mode, forceCommit
 * validates and commits the text before calling setMode(true).
 */
package obrolio.common.gui.entity.view.predefined;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;
import javafx.scene.layout.Region;

import obrolio.common.gui.entity.view.AbstractEditorRenderer;
import obrolio.model.common.StringConverter;

public class TextFieldEditorRenderer extends AbstractEditorRenderer {

    protected TextField textField = new TextField();

    public TextFieldEditorRenderer() {

        textField.setEditable(false);

        textField.focusedProperty().addListener(new ChangeListener() {
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {

                if (newValue.equals(false) && isRenderer == false) {
                    forceCommit();
                } else if (newValue.equals(true) && isRenderer == true) {
                    setMode(false);
                }
            }
        });


    }


    public boolean forceCommit() {
        try {
            validateAndCommit(textField.getText());
        } catch (StringConverter.ConversionException ex) {
            // A ConversionException keeps edit mode and refocuses the field. The false result
            // tells the caller that the mode did not change.
            textField.requestFocus();
            return false;
        }
        setMode(true);
        return true;
    }

    public void postSetMode(boolean isRenderer) {
        // The field is editable exactly when it is not in renderer mode.
        textField.setEditable(!isRenderer);
    }

    public Region getComponent() {
        return textField;
    }

    public void loadObject(Object obj) {
        textField.setText(fromObjToString(obj));
    }

    public Object clone() throws CloneNotSupportedException {
        // Returns a fresh instance, without the current text.
        return new TextFieldEditorRenderer();
    }
}
