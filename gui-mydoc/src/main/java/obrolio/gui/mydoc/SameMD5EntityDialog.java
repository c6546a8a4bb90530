/*
 * Shows one shared dialog that lists entities found with the same MD5 and asks the user whether to
 * continue. Callers get the instance through getInstance, pass the matches to setAndShow and then
 * read getResponse. The response starts as CANCEL on each showing and only the Yes and No buttons
 * change it, so closing the window any other way reports CANCEL. Double-clicking an entity in the
 * list opens its property window through MydocMain.
 */
package obrolio.gui.mydoc;

import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import obrolio.common.gui.FxOptionPane;
import obrolio.common.gui.GUIEvent;
import obrolio.common.gui.GUIListener;
import obrolio.common.gui.entity.EntityList;
import obrolio.model.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SameMD5EntityDialog extends FxOptionPane.Dialog implements GUIListener {

    /**
     * Created lazily on first getInstance and reused afterwards, so the list and the response are
     * shared by all callers.
     */
    private static SameMD5EntityDialog instance;
    private EntityList entityList;
    private FxOptionPane.Response response = FxOptionPane.Response.CANCEL;

    public static SameMD5EntityDialog getInstance() {
        if (instance == null) {
            instance = new SameMD5EntityDialog();
        }
        return instance;
    }

    private static final Logger logger = LoggerFactory.getLogger(SameMD5EntityDialog.class);

    /**
     * Private so that getInstance is the only way to obtain the dialog; it is owned by the main
     * stage.
     */
    private SameMD5EntityDialog() {
        super(MydocMain.primaryStage,"res/Confirm.png");
        this.setResizable(true);
        this.setTitle(MydocMain.rb.getString("WARNING"));
        entityList=new EntityList(this);
        entityList.setEnableFilter(false);
        VBox vb=new VBox();
        vb.setSpacing(10);
        
        Button yesButton=new Button(MydocMain.rb.getString("YES"));
        yesButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // The response is stored right after close, so it describes this showing only.
                SameMD5EntityDialog.this.close();
                response=FxOptionPane.Response.YES;
            }
        });
        Button noButton=new Button(MydocMain.rb.getString("NO"));
        noButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                SameMD5EntityDialog.this.close();
                response=FxOptionPane.Response.NO;
            }
        });
        HBox buttons=new HBox();
        buttons.setAlignment(Pos.CENTER);
        buttons.setSpacing(10);
        buttons.getChildren().addAll(yesButton,noButton);
        HBox msg=new HBox();
        msg.setSpacing(5);
        msg.getChildren().addAll(new Label(MydocMain.rb.getString("IDENTICAL_CONTINUE")));
        
        vb.getChildren().add(msg);
        vb.getChildren().add(entityList);
        vb.getChildren().add(buttons);
        Scene scene=new Scene(vb);
        this.setScene(scene);
    }

    /**
     * Resets the response and replaces the list contents before showing, so nothing carries over
     * from an earlier showing.
     */
    public void setAndShow(List<? extends Entity> list)
    {
        response=FxOptionPane.Response.CANCEL;
        entityList.itemsReset();
        entityList.itemsAdd(list);
        this.showDialog();
    }
    
    public FxOptionPane.Response getResponse() {
        return response;
    }
    
    @Override
    public Object dispatch(GUIEvent e)
    {
        // Only the list's default action is handled; its value is taken to be the Entity to open.
        if ("EntityList_default".equals(e.getEventName())) {
            MydocMain.getInstance().launchPropertyStage((Entity) e.getValue());
        }
        return null;
    }
}
