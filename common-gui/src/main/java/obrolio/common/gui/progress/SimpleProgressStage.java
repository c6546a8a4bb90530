package obrolio.common.gui.progress;

import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import obrolio.common.gui.StageUtils;

/**
 * Undecorated, modal progress window with one bar and a message. It shows itself at the end of the
 * constructor without blocking; the caller updates it from the FX thread and hides it when the job
 * is done.
 */
public class SimpleProgressStage extends Stage {

    private ProgressBar progress;
    private Label progressText;

    /**
     * @param owner   window it belongs to; may be null
     * @param message first message shown; null shows none
     */
    public SimpleProgressStage(Stage owner, String message) {
        double width = 400;
        progress = new ProgressBar(0);
        progress.setPrefWidth(width);
        progressText = new Label(message == null ? "" : message);
        progressText.setAlignment(Pos.CENTER);
        progressText.setPrefWidth(width);

        VBox layout = new VBox(progress, progressText);
        layout.setStyle("-fx-padding: 5; -fx-background-color: cornsilk; -fx-border-width:5; -fx-border-color: "
                + "linear-gradient(to bottom, chocolate, derive(chocolate, 50%));");
        layout.setEffect(new DropShadow());

        // initOwner, initModality and initStyle must all precede show
        if (owner != null) {
            initOwner(owner);
        }
        initModality(Modality.APPLICATION_MODAL);
        initStyle(StageStyle.UNDECORATED);
        setScene(new Scene(layout));
        StageUtils.addDragListeners(this);
        centerOnScreen();
        show();
    }

    /**
     * percentage is a fraction from 0 to 1, as ProgressBar expects.
     */
    public void updateProgress(String msg, double percentage) {
        progressText.setText(msg);
        progress.setProgress(percentage);
    }
}
