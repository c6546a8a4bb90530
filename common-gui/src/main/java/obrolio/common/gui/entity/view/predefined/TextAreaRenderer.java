/*
 * Shows a value read-only in a TextArea, in the form fromObjToString gives. It asks to switch to
 * the editor as soon as the area gains focus.
 */
package obrolio.common.gui.entity.view.predefined;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextArea;
import javafx.scene.layout.Region;

import obrolio.common.gui.entity.view.AbstractRenderer;
import obrolio.model.common.StringConverter;

public class TextAreaRenderer extends AbstractRenderer {
    protected TextArea area = new TextArea();

    public TextAreaRenderer() {
        area.setEditable(false);
        area.focusedProperty().addListener(new ChangeListener() {
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {

                if (newValue.equals(true)) {
                    requestSwitchToEditor();
                }

            }
        });
    }

    public TextAreaRenderer(StringConverter converter) {
        // Calling this() first means the converter constructor also keeps the focus listener.
        this();
        stringConverter = converter;
    }

    public Region getRendererControl() {
        return area;
    }

    public void loadRendererObject(Object obj) {

        area.setText(fromObjToString(obj));
    }

    public Object clone() throws CloneNotSupportedException {
        // The copy comes from the no-argument constructor, so a converter passed to this instance
        // is not carried over.
        return new TextAreaRenderer();
    }
}
