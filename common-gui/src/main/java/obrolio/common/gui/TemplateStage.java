package obrolio.common.gui;

import java.util.ResourceBundle;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

/**
 * A dialog frame with OK and Cancel at the bottom; subclasses put their content in the centre of
 * bp. OK stores what prepareResult returns and closes; Cancel closes leaving the result null.
 * Callers show it with showAndWait and then read getResult.
 */
public abstract class TemplateStage extends Stage {

    private static ResourceBundle rb = ResourceBundle.getBundle("properties.gui-entity");

    protected BorderPane bp;
    protected Button btnOK;
    protected Button btnCancel;
    private Object result;

    public TemplateStage() {
        bp = new BorderPane();
        btnOK = new Button(rb.getString("OK"));
        btnOK.setOnAction(e -> {
            result = prepareResult();
            close();
        });
        btnCancel = new Button(rb.getString("CANCEL"));
        btnCancel.setCancelButton(true);
        btnCancel.setOnAction(e -> {
            result = null;
            close();
        });
        HBox buttons = new HBox(10, btnOK, btnCancel);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        buttons.setPadding(new Insets(10));
        bp.setBottom(buttons);
        setScene(new Scene(bp));
    }

    /**
     * Called when OK is pressed; its return value becomes the result.
     */
    protected abstract Object prepareResult();

    /**
     * Null until OK is pressed, and after Cancel or closing the window.
     */
    public Object getResult() {
        return result;
    }
}
