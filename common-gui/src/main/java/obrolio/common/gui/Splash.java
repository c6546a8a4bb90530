package obrolio.common.gui;

import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Undecorated start-up window: the image with a progress bar and a message below it. It shows
 * itself, centred on the screen, at the end of the constructor and does not block; hide() removes
 * it.
 */
public class Splash extends Stage {

    private ProgressBar progress;
    private Label progressText;

    public Splash(Image image) {
        ImageView view = new ImageView(image);
        progress = new ProgressBar(0);
        progressText = new Label("");
        progressText.setAlignment(Pos.CENTER);
        // as wide as the image, or a sensible width when the image is empty
        double width = Math.max(image.getWidth(), 400);
        progress.setPrefWidth(width);
        progressText.setPrefWidth(width);

        VBox layout = new VBox(view, progress, progressText);
        layout.setAlignment(Pos.CENTER);
        layout.setStyle("-fx-padding: 5; -fx-background-color: cornsilk; -fx-border-width:5; -fx-border-color: "
                + "linear-gradient(to bottom, chocolate, derive(chocolate, 50%));");
        layout.setEffect(new DropShadow());

        initStyle(StageStyle.UNDECORATED);
        setScene(new Scene(layout));
        StageUtils.addDragListeners(this);
        centerOnScreen();
        show();
    }

    /**
     * percentage is a fraction from 0 to 1, as ProgressBar expects. Call it on the FX thread.
     */
    public void updateProgress(String msg, double percentage) {
        progressText.setText(msg);
        progress.setProgress(percentage);
    }
}
