/*
 * Window for editing one ebook, which is loaded from a Hibernate session the window holds. The
 * constructor builds an EntityView from the EbookSpecBuilder specs and attaches
 * EbookEntityValidator. setEbook must load the entity by id before Save is used. Save validates,
 * then updates and commits in one transaction, then closes the window and reports the change to
 * the main list. Every hide, through Save or Close, closes the session and passes the ebook to
 * MydocMain.releaseEntity.
 */
package obrolio.gui.mydoc.ebook;

import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import obrolio.common.gui.GUIEvent;
import obrolio.common.gui.GUIListener;
import obrolio.common.gui.entity.EntityValidator;
import obrolio.common.gui.entity.Spec;
import obrolio.common.gui.entity.view.EntityView;
import obrolio.common.utils.Tuple;
import obrolio.gui.mydoc.ImageFactory;
import obrolio.gui.mydoc.MydocMain;
import obrolio.model.ebook.Ebook;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EbookEditingStage extends Stage implements GUIListener {

    private Button btnSave;
    private Button btnCancel;
    private EntityView entityView;
    private Ebook ebook;
    private EntityValidator validator;
    private List<Ebook> existingEbooks;
    private EbookBulletin ebookBulletin;
    private static final Logger logger = LoggerFactory.getLogger(EbookEditingStage.class);
    /**
     * The session is closed in cleanUp, so once the window is hidden the session cannot be used
     * again.
     */
    private Session s;
    private Spec specEbook;
    private AuthorEditorRenderer authorComp;

    public EbookEditingStage(final Stage owner, Session sess) {

        this.s = sess;
        this.getIcons().add(ImageFactory.IMG_STAGE_BOOK);

        entityView = new EntityView();
        entityView.setGUIListener(this);
        entityView.setCollapsible(false);

        //build specs. 
        Tuple<Spec, AuthorEditorRenderer> ret = EbookSpecBuilder.buildEbookEditingSpecs(entityView, s);
        specEbook = ret.x;
        authorComp = ret.y;

        validator = new EbookEntityValidator();
        entityView.setEntityValidator(validator);
        entityView.setGUIListener(this);

        ebookBulletin = new EbookBulletin(this);

        btnSave = new Button(MydocMain.rb.getString("SAVE"));
        btnSave.setOnAction((ActionEvent event) -> {

            // An invalid entity keeps the window open and writes nothing.
            if (!entityView.validateEntity()) {
                return;
            }
            // A failed save keeps the window open, after telling the user.
            if (!save()) {
                return;
            }
            // Hiding runs cleanUp and closes the session; the main list is then told the ebook was
            // modified.
            EbookEditingStage.this.hide();
            MydocMain.getInstance().updateMainList(ebook, MydocMain.ListOperationMode.Modify);
        });

        btnCancel = new Button(MydocMain.rb.getString("CLOSE"));
        btnCancel.setOnAction((ActionEvent event) -> {
            EbookEditingStage.this.hide();
        });

        // Every way of closing goes through this handler, so the session is always closed on hide.
        this.setOnHidden(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent t) {
                cleanUp();
            }
        });

        FlowPane controlFlowPane = new FlowPane();
        controlFlowPane.getChildren().add(btnSave);
        controlFlowPane.getChildren().add(btnCancel);

        BorderPane border = new BorderPane();
        ScrollPane sp = new ScrollPane(entityView);
        sp.setFitToWidth(true);
        border.setCenter(sp);
        border.setBottom(controlFlowPane);
        Scene scene = new Scene(border, 600, 700);
        setScene(scene);

    }

    public void setEbook(Long id) {
        try {
            ebook = (Ebook) s.get(Ebook.class, id);
            setTitle(ebook.toString());
            entityView.setEntity(ebook);

        } catch (Exception ex) {
            logger.error("", ex);
        }
    }

    private void cleanUp() {
        s.close();
        // The ebook is released in the main window after its session is closed.
        MydocMain.getInstance().releaseEntity(ebook);

    }

    public Ebook getEbook() {
        return ebook;
    }

    private boolean save() {
        // Update and commit share one transaction; a failure rolls it back and is shown, not rethrown.
        s.beginTransaction();
        try {
            s.update(ebook);
            s.getTransaction().commit();

        } catch (Exception ex) {
            logger.error("", ex);
            s.getTransaction().rollback();
            new Alert(Alert.AlertType.ERROR, ex.toString()).showAndWait();
            return false;
        }

        return true;
    }

    @Override
    public Object dispatch(GUIEvent e) {
        return null;
    }
}
