/*
 * Builds a modal window that shows one entity through an EntityView, with a Close button and, when
 * a listener is given, a Save button. The read-only constructor delegates to the editing
 * constructor with a null listener and a default embedded spec built from the class, so no Save
 * button appears. Save sends a GUIEvent named by EVENT_SAVE, carrying the view's current entity,
 * to the listener, and the window stays open. setCollapsible and setEntity pass straight through
 * to the wrapped view.
 */
package obrolio.common.gui.entity.view;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import obrolio.common.gui.GUIEvent;
import obrolio.common.gui.GUIListener;
import obrolio.common.gui.entity.Spec;
import obrolio.model.Entity;

public class EntityViewStage extends Stage {
    
    protected EntityView entityView;
    
    protected Button btnClose;
    protected Button btnSave;
    
    
    protected GUIListener listener;
    
    
    public static final String EVENT_SAVE="save";

    
    // ------------------ for readonly mode -----------
    public EntityViewStage(Stage owner,Class cls) {
        this(owner,null,new Spec(cls).buildDefaultEmbedded());
    }

    // ------------------ for editing mode ---------------    
    public EntityViewStage(Stage owner,GUIListener listener,Spec... specList) {
        initOwner(owner);
        // Application-modal blocks input to every other window of the application while this one
        // is showing.
        initModality(Modality.APPLICATION_MODAL);

        this.listener=listener;
        
        entityView=new EntityView(specList);
        
        
        btnClose=new Button("Close");
        
        btnClose.setOnAction(event->{
            hide();
        });
        
        HBox box=new HBox();
        box.getChildren().add(btnClose);        
        
        // The Save button exists only when a listener was passed, so btnSave stays null in
        // read-only mode.
        if(listener!=null) {
            btnSave=new Button("Save");
        
            btnSave.setOnAction(event->{
                listener.dispatch(new GUIEvent(this, EVENT_SAVE,entityView.getEntity()));            
            });
            
            box.getChildren().add(btnSave);
        }
        
        BorderPane pane=new BorderPane();
        pane.setCenter(entityView);
        pane.setBottom(box);
        
        
        Scene scene=new Scene(pane,550,400);
        setScene(scene);
        
        
        
    }

    public void setCollapsible(boolean option) {
        entityView.setCollapsible(option);
    }
    
    
    public void setEntity(Entity entity) {
        entityView.setEntity(entity);
    }
    
}
