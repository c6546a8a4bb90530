/*
 * Provides a search text field with a drop-down popup of matching entities and a small busy
 * indicator. Each text change of more than one character is parsed into an MECriteria and
 * submitted through MydocMain. Results then come back through the AsyncListReceiver callbacks,
 * which hop onto the JavaFX application thread and feed the inner popup. Keys in the field and in
 * the popup, and double-clicks on a row, end up as GUIEvents dispatched to the listener given at
 * construction, so that listener decides what hiding or opening an entity means.
 */
package obrolio.gui.mydoc;

import java.util.List;
import java.util.TreeSet;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Parent;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PopupControl;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Callback;

import obrolio.common.gui.GUIEvent;
import obrolio.common.gui.GUIListener;
import obrolio.hibernate.AsyncListReceiver;
import obrolio.logic.query.EntityQueryUtil;
import obrolio.logic.query.MECriteria;
import obrolio.model.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryInput implements AsyncListReceiver
{
    private TextField input;
    private ProgressIndicator pi;
    private HBox inputBox;
    private EntityListPopupControl entityListPopup;
    /**
     * Receives every event this control raises: hide requests and the two kinds of item launch.
     */
    private GUIListener guiListener;
    /**
     * Window the popup is shown over; set through setOwnerStage before results arrive.
     */
    private Stage owner;
    
    /**
     * Event names sent to the listener; the GUIEvent value is null for EVENT_HIDE and the selected
     * entity for the other two.
     */
    public static final String EVENT_HIDE="QueryInput_hide";
    public static final String EVENT_LIST_DOUBLECLICKED="QueryInput_double";
    public static final String EVENT_DEFAULT_ACTION_CONTROL = "QueryInput_default_control";
    
    private static final Logger logger=LoggerFactory.getLogger(QueryInput.class);
    
    public QueryInput(GUIListener listener) {
        guiListener=listener;
        entityListPopup = new EntityListPopupControl(EntityListCell.class);
        
        input = new TextField("");
        input.setPrefColumnCount(30);
        pi = new ProgressIndicator(ProgressIndicator.INDETERMINATE_PROGRESS);
        pi.setMaxSize(20, 20);
        pi.setVisible(false);
        
        input.textProperty().addListener(new ChangeListener()
        {
            @Override
            public void changed(ObservableValue observable, Object oldValue,
                    Object newValue)
            {
                // Searching starts only at two or more characters: "a" hides the list, "ab"
                // submits a search.
                if (input.getText().length()>1) {
                    pi.setVisible(true);
                    entityListPopup.list.setVisible(true);
                    MECriteria c = new MECriteria(QueryInput.this, MydocMain.getAllTargets());
                    boolean parseResult = EntityQueryUtil.parseInput((String)newValue,c);
                    if (parseResult) {
                        MydocMain.submitSearch(QueryInput.this,c);
                    } else {
                        // On unparseable text the old results are cleared and the list hidden, so
                        // stale matches are not shown.
                        entityListPopup.beginLoading();
                        entityListPopup.list.setVisible(false);
                    }
                } else {
                    entityListPopup.list.setVisible(false);
                }
            }
        });
        
        input.setOnKeyPressed(new EventHandler<KeyEvent>()
        {
            
            @Override
            public void handle(KeyEvent keyEvent)
            {
                // Escape clears non-empty text first; a second Escape on empty text asks the
                // listener to hide.
                if (keyEvent.getCode().equals(KeyCode.ESCAPE)) {
                    if (input.getText().trim().isEmpty())
                        guiListener.dispatch(new GUIEvent(QueryInput.this,EVENT_HIDE,null));
                    else
                        input.setText("");
                } else if (keyEvent.getCode().equals(KeyCode.DOWN)) {
                    // Down opens the popup only when results exist and it is closed, then moves
                    // focus to the first row so arrows keep working in the list.
                    if (!entityListPopup.list.getItems().isEmpty() && !entityListPopup.isShowing() ) {
                        if (!entityListPopup.list.getItems().isEmpty() ) {
                            positionAndShowPopup();
                            entityListPopup.list.getSelectionModel().select(0);
                            entityListPopup.list.requestFocus();
                        }
                    }
                } else if (keyEvent.getCode().equals(KeyCode.ENTER)) {
                    // Enter in the field always launches the first result, not the current
                    // selection; Ctrl+Enter sends the control variant.
                    if (entityListPopup.isShowing() && !entityListPopup.list.getItems().isEmpty() ) {
                        entityListPopup.list.getSelectionModel().select(0);
                        entityListPopup.launchSelectedItem(keyEvent.isControlDown());
                    }
                }
            }
        });
        inputBox = new HBox();
        inputBox.getChildren().addAll(input, pi);
        HBox.setHgrow(input, Priority.ALWAYS);
    }
    
    public TextField getInputTextField() {
        return input;
    }
    
    public HBox getInputPane() {
        return inputBox;
    }
    
    public void hideList() {
        entityListPopup.list.setVisible(false);
    }
    
    /**
     * These callbacks post their work with Platform.runLater, so they may be called from any
     * thread while the UI is changed only on the JavaFX thread.
     */
    @Override
    public void beginLoading()
    {
        Platform.runLater(new Runnable() {
            @Override
            public void run()
            {
                pi.setVisible(true);
                entityListPopup.beginLoading();
            }
        });
    }
    
    @Override
    public void endLoading()
    {
        Platform.runLater(new Runnable() {
            @Override
            public void run()
            {
                pi.setVisible(false);
            }
        });
    }
    
    /**
     * Each batch is merged into the popup and the popup is repositioned, so results can arrive in
     * several batches.
     */
    @Override
    public void appendList(final List<Entity> newList)
    {
        Platform.runLater(new Runnable() {
            @Override
            public void run()
            {
                entityListPopup.appendList(newList);
                positionAndShowPopup();
            }
        });
    }
    
    public void setOwnerStage(Stage owner)
    {
        this.owner=owner;
    }
    
    /**
     * Places the popup just under the field in screen coordinates, or hides it when there are no
     * results.
     */
    private void positionAndShowPopup() {
        if (entityListPopup.list.getItems().isEmpty()) {
            entityListPopup.hide();
            return;
        }
        Parent parent = input.getParent();
        Bounds childBounds = input.getBoundsInParent();
        Bounds parentBounds = parent.localToScene(parent.getBoundsInLocal());
        // Adds the field's offset in its parent, the parent's position in the scene, the scene's
        // offset in the window and the window's screen position; the Y uses the field's bottom
        // edge so the popup sits below it.
        final double layoutX = childBounds.getMinX() + parentBounds.getMinX() + parent.getScene().getX() + parent.getScene().getWindow().getX();
        final double layoutY = childBounds.getMaxY() + parentBounds.getMinY() + parent.getScene().getY() + parent.getScene().getWindow().getY();
        // Matches the popup width to the whole input row, field plus indicator.
        entityListPopup.list.setPrefWidth(inputBox.getWidth());
        entityListPopup.show(owner, layoutX+4, layoutY);
    }
    
    /**
     * Popup holding the result list; it hides itself on outside clicks and Escape and keeps a set
     * of ids so repeated results are shown once.
     */
    class EntityListPopupControl extends PopupControl {
        
        /**
         * Ids already in the list, used by appendList to skip duplicates across batches and
         * cleared by beginLoading.
         */
        private TreeSet<Long> set = new TreeSet<>();
        ListView list=new ListView();
        public static final int ROW_HEIGHT=24;
        
        /**
         * Every list cell is a new instance of the given class, created by its no-argument
         * constructor; if creation fails the error is logged and null is returned as the cell.
         */
        public EntityListPopupControl(final Class<? extends ListCell> listCellCls) {
            super();
            list.setCellFactory(new Callback<ListView, ListCell>()
            {
                @Override
                public ListCell call(ListView listView) {
                    ListCell cell=null;
                    try
                    {
                        cell = listCellCls.newInstance();
                    } catch (Exception ex)
                    {
                        logger.error("", ex);
                    }
                    return cell;
                }
            });
            
            list.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event)
                {
                    // Only double-clicks launch; Ctrl selects the control variant of the event.
                    if (event.getClickCount()==2) {
                        // the second Ctrl-click unselects the row, so select the clicked row again
                        if (event.isControlDown())
                            list.getSelectionModel().select(list.getFocusModel().getFocusedIndex());
                        launchSelectedItem(event.isControlDown());
                    }
                }
            });
            
            list.setOnKeyPressed(new EventHandler<KeyEvent>()
            {
                @Override
                public void handle(KeyEvent keyEvent)
                {
                    if (keyEvent.getCode().equals(KeyCode.ESCAPE)) {
                        hide();
                    } else if (keyEvent.getCode().equals(KeyCode.ENTER)) {
                        launchSelectedItem(keyEvent.isControlDown());
                    }
                }
            });
            
            VBox box = new VBox();
            box.getChildren().add(list);
            getScene().setRoot(box);
            this.setAutoHide(true);
            this.setHideOnEscape(true);
        }
        
        /**
         * Sends nothing when no row is selected.
         */
        void launchSelectedItem(boolean isControlDown)
        {
            Object item = list.getSelectionModel().getSelectedItem();
            if (item !=null)
                guiListener.dispatch(new GUIEvent(this,
                        isControlDown?EVENT_DEFAULT_ACTION_CONTROL:EVENT_LIST_DOUBLECLICKED,
                        item));
        }
        
        /**
         * Starts a fresh result set by clearing both the id set and the rows.
         */
        public void beginLoading()
        {
            set.clear();
            list.getItems().clear();
            list.setVisible(true);
        }
        
        public void endLoading()
        {
            
        }
        
        /**
         * Null or empty batches change nothing, including the list height.
         */
        public void appendList(List<Entity> newList)
        {
            if (newList==null || newList.isEmpty())
                return;
            for(Entity en : newList)
            {
                if (set.add(en.getId()))
                    list.getItems().add(en);
            }
            list.setVisible(!list.getItems().isEmpty());
            // Height is 24 pixels per row plus 7, capped at 10 rows: 3 rows give 79, and 15 rows
            // give the cap of 247.
            if (list.getItems().size()<10) {
                list.setPrefHeight(list.getItems().size()*ROW_HEIGHT+7);
            } else {
                list.setPrefHeight(10*ROW_HEIGHT+7);
            }
        }
    }
}
