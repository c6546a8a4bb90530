/*
 * Shows a field as a drop-down that switches between renderer and editor mode on focus. It commits
 * the selected value when focus is lost while editing, and it keeps focus when validation rejects
 * the value.
 */
package obrolio.common.gui.entity.view.predefined;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.Region;

import obrolio.common.gui.entity.view.AbstractEditorRenderer;
import obrolio.model.common.StringConverter;

public class ComboBoxEditorRenderer<T> extends AbstractEditorRenderer {
    
    protected ComboBox combo;

    /**
     * The no-argument constructor is protected so subclasses can fill the items themselves, as
     * clone does after creating the copy.
     */
    protected ComboBoxEditorRenderer() {
        combo=new ComboBox();
        
        combo.focusedProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue ov, Object t, Object t1) {
                if(t1.equals(false) && isRenderer==false) {
                    forceCommit();
                } else if (t1.equals(true) && isRenderer==true) {
                    setMode(false);
                }
            }
        });                
    }
    
    public ComboBoxEditorRenderer(T[] items) {
        this();        
        // A null item goes first so the user can pick no value; for items {A, B} the list becomes
        // [null, A, B].
        combo.getItems().add(null);
        combo.getItems().addAll(items);
        
    }
    

    @Override
    public boolean forceCommit() {
        try {
            validateAndCommit(combo.getValue());
        } catch (StringConverter.ConversionException ex) {
            combo.requestFocus();
            return false;
        }
        
         setMode(true);
        
        return true;
    }
    
    @Override
    public Region getComponent() {
        return combo;
    }

    @Override
    public void loadObject(Object obj) {
        combo.getSelectionModel().select(obj);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        ComboBoxEditorRenderer<T> copy = new ComboBoxEditorRenderer<>();
        // The copy gets the same item list, null entry included, but no selected value.
        copy.combo.getItems().setAll(combo.getItems());
        return copy;
    }
}
