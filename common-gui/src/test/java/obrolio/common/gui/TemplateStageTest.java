/*
 * Checks that a TemplateStage subclass hands out the value of its prepareResult override after OK
 * and null after Cancel, with each button fired while the stage is already showing.
 */
package obrolio.common.gui;

import static org.junit.jupiter.api.Assertions.*;

import javafx.application.Platform;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class TemplateStageTest {

    /**
     * The result is the field's text at the moment the stage asks for it; the field starts as
     * "first" and is never edited here.
     */
    static class NameStage extends TemplateStage {
        TextField input = new TextField("first");

        NameStage() {
            bp.setCenter(input);
        }

        @Override
        protected Object prepareResult() {
            return input.getText();
        }
    }

    @BeforeAll
    static void startFx() {
        FxTest.start();
    }

    @Test
    public void okReturnsResultCancelReturnsNull() throws Exception {
        FxTest.fx(() -> {
            NameStage ok = new NameStage();
            // pressed once the stage shows, inside showAndWait
            Platform.runLater(() -> ok.btnOK.fire());
            ok.showAndWait();
            // Nothing changes the text before OK, so the result is the constructor's "first".
            assertEquals("first", ok.getResult());

            NameStage cancel = new NameStage();
            // Same stage type, but Cancel is pressed, so prepareResult's text is not expected as
            // the result.
            Platform.runLater(() -> cancel.btnCancel.fire());
            cancel.showAndWait();
            assertNull(cancel.getResult());
        });
    }
}
