/*
 * A window that loads one Doc by id through its own Hibernate session, shows it in an editable
 * entity view, and offers a menu of actions on it. setEntity has to run before the menu is used,
 * because it loads the doc and sets the favourite label. The open, folder, favourite and delete
 * items call static MydocMain actions with the loaded doc. Save validates, updates the doc in a
 * new session and transaction, then hides the window. When the window hides, the doc is released,
 * and if a save committed, the main list is told the doc was modified.
 */
package obrolio.gui.mydoc.doc;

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
import obrolio.model.mydoc.Doc;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于编辑文档，或者查看文档信息
 * 
 *
 */
public class DocPropertyEditingStage extends Stage {

    private EntityView entityView;
    private static final Logger logger = LoggerFactory.getLogger(DocPropertyEditingStage.class);
    private Doc doc;
    private SessionFactory sf;
    /**
     * These are kept as fields so that setEntity and the handlers can change them; both setEntity
     * and mFav's own handler rewrite mFav's label.
     */
    private MenuItem mFav, mSave, mCancel, mOpenOrig, mOpen, mDelete, mContaining;
    /**
     * Set by a committed save and reset by setEntity; the hide handler reads it to decide whether
     * to refresh the main list.
     */
    private boolean isSaved;
    
    /**
     * Protected, so subclasses can reach the layout and the scene.
     */
    protected BorderPane bp;
    protected Scene scene;
    
    public DocPropertyEditingStage(SessionFactory sf) {
        this.sf = sf;
        getIcons().add(ImageFactory.IMG_STAGE_DOC);

        entityView = new EntityView();
        entityView.enableDisplayEntityToString(true);
        entityView.setCollapsible(false);
        // This uses the same editable spec as DocNewStage.
        DocSpecBuilder.buildDocNewSpec(entityView);

        ScrollPane sp = new ScrollPane();
        sp.setFitToWidth(true);
        sp.setContent(entityView);

        // menu bar
        MenuBar bar = new MenuBar();
        Menu menuFile = new Menu(MydocMain.rb.getString("MENU_ACTION"));
        menuFile.setMnemonicParsing(true);
        // TODO: add short keys
        
        mOpen = new MenuItem(MydocMain.rb.getString("MENU_OPEN"));
        mOpen.setMnemonicParsing(true);
        mOpen.setOnAction((e)->{
            MydocMain.actionOpen(doc);
        });
        mOpenOrig = new MenuItem(MydocMain.rb.getString("MENU_OPEN_ORIG"));
        mOpenOrig.setMnemonicParsing(true);
        mOpenOrig.setOnAction((e)->{
            MydocMain.actionOpenOrig(doc);
        });
        
        mDelete = new MenuItem(MydocMain.rb.getString("MENU_DELETE"));
        mDelete.setMnemonicParsing(true);
        mDelete.setOnAction((e)->{
            MydocMain.actionDelete(doc);
            // The window closes right after the delete action, whatever that action did.
            hide();
        });
        mFav = new MenuItem(MydocMain.rb.getString("MENU_FAVOURITE"));
        mFav.setMnemonicParsing(true);
        mFav.setOnAction((e)->{
            MydocMain.actionFavourite(doc);
            // The label is recomputed from the doc after the toggle, so it names the next action:
            // the unmark text when the doc is now a favourite.
            mFav.setText(MydocMain.rb.getString(doc.isFavourite() ? "MENU_UNMAKR_FAV" : "MENU_MAKR_FAV"));
        });
        mContaining = new MenuItem(MydocMain.rb.getString("MENU_CONTAINING_FOLDER"));
        mContaining.setMnemonicParsing(true);
        mContaining.setOnAction((e)->{
            MydocMain.actionGotoFolder(doc);
        });
        
        mSave = new MenuItem(MydocMain.rb.getString("MENU_SAVE"));
        mSave.setMnemonicParsing(true);
        mSave.setOnAction((e)->{
            save();
        });
        mCancel = new MenuItem(MydocMain.rb.getString("MENU_QUIT"));
        mCancel.setMnemonicParsing(true);
        mCancel.setOnAction((e)->{
            hide();
        });
        
        menuFile.getItems().addAll(
                mOpen, mOpenOrig, mContaining, mFav, mDelete,
                new SeparatorMenuItem(),
                mSave, mCancel);
        
        bar.getMenus().addAll(menuFile);
        
        // 放在borderpane里
        bp = new BorderPane();
        bp.setCenter(sp);
        bp.setTop(bar);
        
        scene = new Scene(bp);
        
        
        setScene(scene);
        
        // when stage disappear, release entity from session
        setOnHidden(new EventHandler<WindowEvent>(){
            @Override
            public void handle(WindowEvent event) {
              // The doc is released on every hide; the main list is updated only if a save
              // committed since the last setEntity.
              MydocMain.getInstance().releaseEntity(doc);
              if(isSaved){
                  // update main list in obrolio.gui.mydoc.MydocMain
                  MydocMain.getInstance().updateMainList(doc, MydocMain.ListOperationMode.Modify);
              }
            }       
        });
    }

    public void setEntity(Long id) {
        isSaved = false;
        
        // This is a short-lived session: the doc is loaded and the session is closed, so later
        // edits act on a detached object that save reattaches with update.
        Session s = sf.openSession();
        try {
            // If no Doc has this id, get returns null and the next line throws; the catch logs it
            // and doc stays null.
            doc = (Doc) s.get(Doc.class, id);
            // The label is chosen from the favourite state at load time; the menu item turns it
            // over each time it is used.
            if(doc.isFavourite()){
                mFav.setText(MydocMain.rb.getString("MENU_UNMAKR_FAV"));
            }else{
                mFav.setText(MydocMain.rb.getString("MENU_MAKR_FAV"));
            }
            
            setTitle(doc.toString());
            entityView.setEntity(doc);
        } catch (Exception ex) {
            // Load errors are only logged, and the title and view keep whatever they showed
            // before.
            logger.error("", ex);
        } finally {
            s.close();
        }
    }

    protected void save() {
        // Invalid input stops the save before any session is opened.
        if (!entityView.validateEntity()) {
            return;
        }
        
        Session s = sf.openSession();
        // Each save runs in its own transaction; on any exception it is rolled back, logged and
        // shown in an error dialog.
        s.beginTransaction();
        try {
            s.update(doc);
            s.getTransaction().commit();
            // The flag is set only after commit, so a failed save never triggers the main-list
            // update on hide.
            isSaved = true;
        } catch (Exception ex) {
            s.getTransaction().rollback();
            logger.error("", ex);
            new Alert(Alert.AlertType.ERROR, ex.toString()).showAndWait();
            return;
        } finally {
            // The session is closed on both paths, including the early return after a failure.
            s.close();
        }
        
        // The window hides only after the commit succeeded; after a failure it stays open with
        // the edits.
        hide();
    }
    
}
