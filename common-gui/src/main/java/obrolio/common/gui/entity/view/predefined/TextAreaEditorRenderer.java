/*
 * One TextArea both shows and edits a value, and it starts read-only. When focus enters the area
 * in renderer mode, it calls setMode(false). When focus leaves the area in edit mode, forceCommit
 * validates and commits the text, then calls setMode(true). postSetMode keeps editability the
 * inverse of the mode flag it receives.
 */
package obrolio.common.gui.entity.view.predefined;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Region;

import obrolio.common.gui.entity.view.AbstractEditorRenderer;
import obrolio.model.common.StringConverter;

public class TextAreaEditorRenderer extends AbstractEditorRenderer {
    protected TextArea area = new TextArea();

    public TextAreaEditorRenderer(int preferredColumnCount, int preferredRowCount) {
        // Calling this() first registers the focus listener before the preferred size is set.
        this();
        area.setPrefColumnCount(preferredColumnCount);
        area.setPrefRowCount(preferredRowCount);
    }


    public TextAreaEditorRenderer() {
        area.setEditable(false);
        area.focusedProperty().addListener(new ChangeListener() {
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {

                if (newValue.equals(false) && !isRenderer) {
                    forceCommit();
                } else if (newValue.equals(true) && isRenderer) {
                    setMode(false);
                }

            }
        });

    }

    public boolean forceCommit() {
        try {
            validateAndCommit(area.getText());
        } catch (StringConverter.ConversionException ex) {
            // A ConversionException leaves the mode unchanged and puts focus back, so the user can
            // correct the text where it stands.
            area.requestFocus();
            return false;
        }
        setMode(true);
        return true;
    }

    public void postSetMode(boolean isRenderer) {
        area.setEditable(!isRenderer);
    }

    public Region getComponent() {
        return area;
    }

    public Object clone() throws CloneNotSupportedException {
        // Built with the no-argument constructor, so the preferred column and row counts are not
        // copied.
        return new TextAreaEditorRenderer();
    }

    public void loadObject(Object obj) {

        // Shows the converter's form, the one forceCommit parses back. Null shows as empty text.
        if (obj != null) {
            area.setText(fromObjToString(obj));
        } else {
            area.setText("");
        }

    }
}
