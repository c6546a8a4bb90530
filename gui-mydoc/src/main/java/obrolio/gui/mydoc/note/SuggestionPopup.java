/*
 * Popup that holds the given QueryInput's input pane in a VBox. It hides automatically and also
 * closes when Escape is pressed.
 */
package obrolio.gui.mydoc.note;

import javafx.scene.control.PopupControl;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import obrolio.gui.mydoc.QueryInput;

public class SuggestionPopup extends PopupControl {
    private QueryInput queryInput;
    public SuggestionPopup(QueryInput queryInput) {
        this.queryInput = queryInput;
        
        VBox box = new VBox();
        VBox.setVgrow(box, Priority.ALWAYS);
        box.getChildren().add(queryInput.getInputPane());
        getScene().setRoot(box);
        
        setAutoHide(true);
        setHideOnEscape(true);
    }
}
