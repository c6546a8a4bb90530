/*
 * Edits a value in a single-line text field that shows the loaded value as text. When the field
 * loses focus, forceCommit validates and commits the text, then asks to switch to the renderer.
 */
package obrolio.common.gui.entity.view.predefined;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;
import javafx.scene.layout.Region;

import obrolio.common.gui.entity.view.AbstractEditor;
import obrolio.model.common.StringConverter;

public class TextFieldEditor extends AbstractEditor {

	protected TextField textField = new TextField();

	
	public TextFieldEditor() {

		textField.focusedProperty().addListener(new ChangeListener() {
			@Override
			public void changed(ObservableValue observable, Object oldValue, Object newValue) {
				if (newValue.equals(false)) {
					forceCommit();
				}

			}
		});


	
	}

	public TextFieldEditor(StringConverter converter) {
		// Calling this() first registers the focus listener before the converter is assigned.
		this();
		stringConverter = converter;
	}
	
	public boolean forceCommit() {
		try {
			validateAndCommit(textField.getText());
		} catch (StringConverter.ConversionException ex) {
			// On a ConversionException, focus returns to the field and false is returned, so there
			// is no switch to the renderer.
			textField.requestFocus();
			return false;
		}
		
		requestSwitchToRenderer();
		return true;
	}

	@Override
	public void activate() {
		textField.requestFocus();
	}

	@Override
	public Region getEditorControl() {
		return textField;
	}

	public void loadEditorObject(Object obj) {
		textField.setText(fromObjToString(obj));


	}

}
