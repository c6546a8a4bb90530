package obrolio.common.gui;

import java.io.InputStream;
import java.util.ResourceBundle;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Modal option dialogs; each blocks until the user answers or closes it.
 */
public class FxOptionPane {

    private static ResourceBundle rb = ResourceBundle.getBundle("properties.gui-entity");

    public static final String ICON_CONFIRM = "res/Confirm.png";

    public enum Response {
        YES, NO, CANCEL
    }

    /**
     * Base of the option dialogs: application modal over its owner, with the icon read from the
     * classpath (e.g. "res/Confirm.png"). showDialog blocks and may be called again on the same
     * instance.
     */
    public static class Dialog extends Stage {

        public Dialog(Stage owner, String icon) {
            if (owner != null) {
                initOwner(owner);
            }
            initModality(Modality.APPLICATION_MODAL);
            InputStream in = FxOptionPane.class.getResourceAsStream("/" + icon);
            if (in != null) {
                getIcons().add(new Image(in));
            }
        }

        public void showDialog() {
            sizeToScene();
            centerOnScreen();
            showAndWait();
        }
    }

    /**
     * Shows the message above the given content with Yes and No; closing the window answers
     * CANCEL.
     */
    public static Response showConfirmDialog(Stage owner, String title, String message, Node content) {
        final Response[] response = { Response.CANCEL };
        Dialog dialog = new Dialog(owner, ICON_CONFIRM);
        dialog.setTitle(title);

        Button yes = new Button(rb.getString("YES"));
        yes.setDefaultButton(true);
        yes.setOnAction(e -> {
            response[0] = Response.YES;
            dialog.close();
        });
        Button no = new Button(rb.getString("NO"));
        no.setOnAction(e -> {
            response[0] = Response.NO;
            dialog.close();
        });
        HBox buttons = new HBox(10, yes, no);
        buttons.setAlignment(Pos.CENTER);

        VBox box = new VBox(10);
        box.setPadding(new Insets(10));
        box.getChildren().add(new Label(message));
        if (content != null) {
            box.getChildren().add(content);
        }
        box.getChildren().add(buttons);
        dialog.setScene(new Scene(box));
        dialog.showDialog();
        return response[0];
    }
}
