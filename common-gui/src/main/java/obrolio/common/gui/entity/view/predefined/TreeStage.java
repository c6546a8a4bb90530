/*
 * A modal window for choosing an entity from a tree. A Tree built from the given
 * ParentChildrenManager fills the centre, with Save and Cancel buttons in a FlowPane below it.
 * Save hands the tree's selected item to tryClose. Cancel closes the window without passing
 * anything on.
 */
package obrolio.common.gui.entity.view.predefined;

import java.util.ResourceBundle;

import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.stage.Modality;

import obrolio.common.gui.GUIEvent;
import obrolio.common.gui.GUIListener;
import obrolio.common.gui.entity.view.AbstractStageEditor;
import obrolio.common.gui.tree.Tree;
import obrolio.hibernate.common.ParentChildrenManager;
import obrolio.model.Entity;
import obrolio.model.common.StringConverter;

public class TreeStage<T extends Entity> extends AbstractStageEditor implements GUIListener {

    private Tree<T> tree;

    private ParentChildrenManager<T> mgr;

    private Button btnSave;
    private Button btnCancel;

    private BorderPane bp;

    /**
     * The bundle is loaded once for the class, and the button labels come from its SAVE and CANCEL
     * keys. getString throws MissingResourceException if a key is absent.
     */
    private static ResourceBundle rb = ResourceBundle.getBundle("properties.gui-entity");

    public TreeStage(ParentChildrenManager mgr) {
        // APPLICATION_MODAL blocks input to every other window of the application while this one
        // is showing.
        this.initModality(Modality.APPLICATION_MODAL);
        // The stage passes itself to the Tree as the GUIListener it implements.
        tree = new Tree<T>(mgr, this);
        btnSave = new Button(rb.getString("SAVE"));
        btnSave.setOnAction(e -> {
            try {
                // A ConversionException from tryClose is shown, and the window stays open.
                tryClose(tree.getSelectedItem());
            } catch (StringConverter.ConversionException ex) {
                new Alert(AlertType.ERROR, ex.getMessage()).showAndWait();
            }
        });
        btnCancel = new Button(rb.getString("CANCEL"));
        btnCancel.setOnAction(e -> close());
        FlowPane controlFlowPane = new FlowPane();
        controlFlowPane.getChildren().add(btnSave);
        controlFlowPane.getChildren().add(btnCancel);
        bp = new BorderPane();
        bp.setCenter(tree);
        bp.setBottom(controlFlowPane);
        Scene scene = new Scene(bp);
        this.setScene(scene);

    }

    @Override
    public Object dispatch(GUIEvent e) {
        // Returns null for every event.
        return null;
    }

    @Override
    public void loadEditorObject(Object obj) {
        System.out.println(obj);

    }
}
