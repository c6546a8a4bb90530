package obrolio.common.gui;

import javafx.scene.Scene;
import javafx.stage.Stage;

public class StageUtils {

    /**
     * Lets the user move an undecorated stage by dragging anywhere on it. The stage must already
     * have its scene.
     */
    public static void addDragListeners(Stage stage) {
        Scene scene = stage.getScene();
        // offset of the mouse from the window's corner when the drag starts
        final double[] offset = new double[2];
        scene.setOnMousePressed(e -> {
            offset[0] = e.getScreenX() - stage.getX();
            offset[1] = e.getScreenY() - stage.getY();
        });
        scene.setOnMouseDragged(e -> {
            stage.setX(e.getScreenX() - offset[0]);
            stage.setY(e.getScreenY() - offset[1]);
        });
    }
}
