/*
 * Edits a boolean field with a check box that commits its value when focus leaves it, then asks to
 * return to the renderer.
 */
package obrolio.common.gui.entity.view.predefined;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.Region;

import obrolio.common.gui.entity.view.AbstractEditor;
import obrolio.model.common.StringConverter;

public class CheckBoxEditor extends AbstractEditor {
    
    protected CheckBox checkBox;        

    public CheckBoxEditor() {
        checkBox=new CheckBox();
        
        checkBox.focusedProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue ov, Object t, Object t1) {
                // The new focus value is compared with equals, so only a loss of focus triggers a
                // commit; gaining focus does nothing.
                if(t1.equals(false)) {
                    forceCommit();
                }
            }
                
        });
        
    }
    
    

    @Override
    public boolean forceCommit() {
        try {
            validateAndCommit(checkBox.isSelected());
        } catch (StringConverter.ConversionException ex) {
            checkBox.requestFocus();
            return false;
        }
        
        requestSwitchToRenderer();
        
        return true;
    }
    
    @Override
    public void activate() {
        
    }

    @Override
    public Region getEditorControl() {
        return checkBox;
    }

    @Override
    public void loadEditorObject(Object obj) {
        // A null value shows as unchecked; any non-null value must be a Boolean or the cast throws
        // ClassCastException.
        if(obj==null) {
            checkBox.setSelected(false);
        } else {
            checkBox.setSelected((Boolean)obj);
        }
    }

    

    
    
    
    
    
    
}
