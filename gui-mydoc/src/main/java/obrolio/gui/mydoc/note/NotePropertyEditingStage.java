/*
 * Window that shows a note's properties in an EntityView and offers open, containing folder,
 * favourite, delete, save-and-quit and quit actions. setEntity must be called before showing: it
 * loads the note by id in a short Hibernate session, fills the window title, favourite label and
 * view, and resets isSaved. save validates the view and updates the detached note in a new
 * transaction. isSaved then decides both whether save-and-quit closes the window and whether the
 * hidden handler refreshes the main list. Closing the window by any means releases the note
 * through MydocMain.
 */
package obrolio.gui.mydoc.note;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import obrolio.common.gui.entity.view.EntityView;
import obrolio.gui.mydoc.ImageFactory;
import obrolio.gui.mydoc.MydocMain;
import obrolio.model.mydoc.Note;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotePropertyEditingStage extends Stage {
    private EntityView entityView;
    private static final Logger logger = LoggerFactory.getLogger(NotePropertyEditingStage.class);
    private Note note;
    private SessionFactory sf;
    /**
     * Set false by each setEntity and true only by a committed save, so it describes the note
     * currently loaded.
     */
    private boolean isSaved;
    private MenuItem mFav;
    private MenuItem mSave;
    private MenuItem mCancel;
    private MenuItem mOpen;
    private MenuItem mDelete;
    private MenuItem mContaining;
    
    /**
     * Protected so subclasses can reach the layout and the scene.
     */
    protected BorderPane bp;
    protected Scene scene;
    
    public NotePropertyEditingStage(SessionFactory sf) {
        this.sf = sf;
        getIcons().add(ImageFactory.IMG_STAGE_NOTE_PROP);
        entityView = new EntityView();
        entityView.enableDisplayEntityToString(true);
        entityView.setCollapsible(false);
        NoteSpecBuilder.buildNoteNewSpec(entityView);
        ScrollPane sp = new ScrollPane();
        sp.setFitToWidth(true);
        sp.setContent(entityView);
        
        // menu
        MenuBar bar = new MenuBar();
        Menu menuAction = new Menu(MydocMain.rb.getString("MENU_ACTION"));
        menuAction.setMnemonicParsing(true);
        mOpen = new MenuItem(MydocMain.rb.getString("MENU_OPEN"));
        mOpen.setMnemonicParsing(true);
        // The note is released before the window hides and before the open action runs.
        mOpen.setOnAction((ActionEvent event) -> {
            MydocMain.getInstance().releaseEntity(note);
            hide();
            MydocMain.actionOpen(note);
        });
        mDelete = new MenuItem(MydocMain.rb.getString("MENU_DELETE"));
        mDelete.setMnemonicParsing(true);
        // Delete hides without saving, so the hidden handler releases the note and refreshes the
        // list only if an earlier save succeeded.
        mDelete.setOnAction((ActionEvent event) -> {
            MydocMain.actionDelete(note);
            hide();
        });
        mFav = new MenuItem(MydocMain.rb.getString("MENU_FAVOURITE"));
        mFav.setMnemonicParsing(true);
        mFav.setOnAction((ActionEvent event) -> {
            MydocMain.actionFavourite(note);
            // The label is chosen from the note's flag after the action has run, so a note that is
            // now a favourite offers to unmark it.
            mFav.setText(MydocMain.rb.getString(note.isFavourite() ? "MENU_UNMAKR_FAV" : "MENU_MAKR_FAV"));
        });
        mContaining = new MenuItem(MydocMain.rb.getString("MENU_CONTAINING_FOLDER"));
        mContaining.setMnemonicParsing(true);
        mContaining.setOnAction((ActionEvent event) -> {
            MydocMain.actionGotoFolder(note);
        });
        mSave = new MenuItem(MydocMain.rb.getString("MENU_SAVE_QUIT"));
        mSave.setMnemonicParsing(true);
        mSave.setOnAction((ActionEvent event) -> {
            // Saving runs before hiding, so isSaved is already set when the hidden handler decides
            // whether to refresh the main list. A failed save keeps the window open.
            save();
            if (isSaved) {
                hide();
            }
        });
        mCancel = new MenuItem(MydocMain.rb.getString("MENU_QUIT_NO_SAVE"));
        mCancel.setMnemonicParsing(true);
        mCancel.setOnAction((ActionEvent event) -> {
            // Hides without saving, and isSaved keeps its value, so the list is refreshed only if
            // an earlier save for this note succeeded.
            hide();
        });
        
        menuAction.getItems().addAll(mOpen, mContaining, mFav, mDelete, new SeparatorMenuItem(), mSave, mCancel);
        bar.getMenus().addAll(menuAction);
        
        bp=new BorderPane();
        bp.setCenter(sp);
        bp.setTop(bar);
        scene = new Scene(bp);    
        setScene(scene);
        
        // Runs on every close, whether it comes from a menu item or from the window's close
        // button.
        setOnHidden(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                MydocMain.getInstance().releaseEntity(note);
                if (isSaved) {
                    MydocMain.getInstance().updateMainList(note, MydocMain.ListOperationMode.Modify);
                }
            }
        });
    }
    
    public void setEntity(Long id) {
        isSaved = false;
        // The session is closed in finally, so the view edits a detached note that save later
        // reattaches. Any failure here is logged and not rethrown.
        Session s = sf.openSession();
        try {
            this.note = (Note) s.get(Note.class, id);
            setTitle(note.toString());
            // Setting the label here makes it match the loaded note, not the one shown before.
            if (note.isFavourite()) {
                mFav.setText(MydocMain.rb.getString("MENU_UNMAKR_FAV"));
            } else {
                mFav.setText(MydocMain.rb.getString("MENU_MAKR_FAV"));
            }
            entityView.setEntity(note);
        } catch (Exception ex) {
            logger.error("", ex);
        } finally {
            s.close();
        }
    }
    
    protected void save() {
        // Commits the field being typed in, which a text field does only when it loses focus.
        if (!entityView.validateEntity()) {
            // Nothing is written and isSaved keeps its value, so save-and-quit leaves the window
            // open.
            return;
        }

        Session s = sf.openSession();
        s.beginTransaction();
        try {
            // update reattaches the detached note. On failure the transaction is rolled back, the
            // user is told and isSaved stays false, so the main list is not refreshed.
            s.update(note);
            s.getTransaction().commit();
            isSaved = true;
        } catch (Exception ex) {
            s.getTransaction().rollback();
            logger.error("", ex);
            new Alert(Alert.AlertType.ERROR, ex.toString()).showAndWait();
        } finally {
            s.close();
        }
    }
}
