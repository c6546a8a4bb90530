/*
 * Shows a value read-only in a TextField, in the form fromObjToString gives. Gaining focus
 * requests a switch to the editor.
 */
package obrolio.common.gui.entity.view.predefined;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;
import javafx.scene.layout.Region;

import obrolio.common.gui.entity.view.AbstractRenderer;
import obrolio.model.common.StringConverter;

public class TextFieldRenderer extends AbstractRenderer {

	protected TextField textField = new TextField();

	public TextFieldRenderer() {

		textField.setEditable(false);
		textField.focusedProperty().addListener(new ChangeListener() {
			public void changed(ObservableValue observable, Object oldValue, Object newValue) {
				if (newValue.equals(true)) {
					requestSwitchToEditor();
				}
			}
		});

	}
	
	public TextFieldRenderer(StringConverter converter) {
		// Calling this() first means this constructor also registers the focus listener.
		this();
		stringConverter = converter;
	}

	public Region getRendererControl() {
		return textField;
	}

	public void loadRendererObject(Object object) {
		String str = fromObjToString(object);
		textField.setText(str);
	}

	public Object clone() throws CloneNotSupportedException {
		// The copy comes from the no-argument constructor, so a converter given to this instance
		// is not carried over.
		return new TextFieldRenderer();
	}

}
