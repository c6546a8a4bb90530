package obrolio.common.gui;

import java.io.File;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * A small window that stays on top of the others, holding the given (quick-search) pane. Files
 * dropped on it are handed to the listener as EVENT_DROPPED, with this stage as source and the
 * List&lt;File&gt; as value.
 */
public class FloatingListStage extends Stage {

    public static final String EVENT_DROPPED = "FloatingStage_dropped";

    private GUIListener listener;

    public FloatingListStage(GUIListener listener, Node pane) {
        this.listener = listener;
        initStyle(StageStyle.UTILITY);
        setAlwaysOnTop(true);

        BorderPane bp = new BorderPane();
        bp.setCenter(pane);
        Scene scene = new Scene(bp);
        scene.setOnDragOver((DragEvent e) -> {
            if (e.getDragboard().hasFiles()) {
                e.acceptTransferModes(TransferMode.COPY_OR_MOVE);
            }
            e.consume();
        });
        scene.setOnDragDropped((DragEvent e) -> {
            Dragboard db = e.getDragboard();
            boolean hasFiles = db.hasFiles();
            if (hasFiles) {
                List<File> files = db.getFiles();
                // handed on after the drop has finished, so dialogs the listener opens do not
                // keep the drag source waiting
                Platform.runLater(() -> listener.dispatch(new GUIEvent(this, EVENT_DROPPED, files)));
            }
            e.setDropCompleted(hasFiles);
            e.consume();
        });
        setScene(scene);
    }
}
