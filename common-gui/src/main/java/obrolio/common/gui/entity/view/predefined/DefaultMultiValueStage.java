/*
 * Lets the user build a list of values in a separate window. Picking an entry in the combo box
 * appends it to the list below, and double-clicking a list entry removes it. OK hands the whole
 * list to tryClose; Cancel closes without it. Choices come from populateItems, and
 * loadEditorObject fills the list from an existing array or List.
 */
package obrolio.common.gui.entity.view.predefined;

import java.util.Arrays;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import obrolio.common.gui.entity.view.AbstractStageEditor;
import obrolio.model.common.StringConverter;

public class DefaultMultiValueStage extends AbstractStageEditor {

    protected ComboBox combo;
    protected ListView listSelection;    

    protected Button btnOk;
    protected Button btnCancel;
        
    protected boolean saved;
    
    final int ROW_HEIGHT=24;
    
    public DefaultMultiValueStage(String title) {
        
        btnOk=new Button("OK");
        btnOk.setOnAction((ActionEvent event)-> {
            try {
                // A ConversionException from tryClose is caught and ignored here, so nothing is
                // reported and this handler does not close the window.
                tryClose(listSelection.getItems());
            } catch (StringConverter.ConversionException ex) {
                
            }
        });
        
        btnCancel=new Button("Cancel");
        btnCancel.setOnAction((ActionEvent event)-> {
            close();
        });
        
        HBox controlBox=new HBox();
        controlBox.getChildren().addAll(btnOk,btnCancel);
        
        
        combo=new ComboBox();        
        combo.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                Object obj = combo.getSelectionModel().getSelectedItem();
                // Choosing the empty selection adds nothing, and an item already in the list is
                // not added again, so the combo never puts duplicates into the list.
                if(obj==null) {
                    return;
                }
                if(!listSelection.getItems().contains(obj)) {
                    listSelection.getItems().add(obj);
                }
            }
        });
        
        
        listSelection=new ListView();
        listSelection.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Only a double click removes the currently selected entry.
                if(event.getClickCount()==2) {
                    Object obj = listSelection.getSelectionModel().getSelectedItem();
                    listSelection.getItems().remove(obj);
                }                
            }
        });
        
        VBox vbox=new VBox();
        combo.setMaxWidth(Double.MAX_VALUE);
        
        vbox.getChildren().addAll(combo,listSelection,controlBox);        
        // The list takes all spare height, so the combo and buttons stay at their preferred sizes.
        VBox.setVgrow(listSelection,Priority.ALWAYS);

        
                
        Scene scene=new Scene(vbox,550,400);
        setScene(scene);
        
        this.setTitle(title);
    }
    
    public void populateItems(Object[] items) {
        combo.getItems().addAll(Arrays.asList(items));
    }
    
    public void populateItems(List items) {
        combo.getItems().addAll(items);
    }
    
    
    @Override
    public void loadEditorObject(Object obj) {
        // The list is always cleared first, so a null value leaves it empty; an array or List is
        // copied in, and any other type is ignored.
        listSelection.getItems().clear();
        if(obj==null) {
            return;
        }
        if(obj instanceof Object[]) {
            Object[] array=(Object[])obj;
            listSelection.getItems().addAll(Arrays.asList(array));
        }
        if(obj instanceof List) {
            List list=(List)obj;
            listSelection.getItems().addAll(list);
        }                
    }
    
}
