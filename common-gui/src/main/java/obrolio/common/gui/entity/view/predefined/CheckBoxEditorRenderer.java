/*
 * Shows a boolean field in one check box that acts as renderer or editor according to the
 * inherited isRenderer flag. Gaining focus while rendering switches to editor mode; losing focus
 * while editing commits the value and switches back.
 */
package obrolio.common.gui.entity.view.predefined;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.Region;

import obrolio.common.gui.entity.view.AbstractEditorRenderer;
import obrolio.model.common.StringConverter;

public class CheckBoxEditorRenderer extends AbstractEditorRenderer {
    
    protected CheckBox checkBox;        

    public CheckBoxEditorRenderer() {
        checkBox=new CheckBox();
        
        checkBox.focusedProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue ov, Object t, Object t1) {
                // Both the new focus state and the current mode are checked, so focus changes that
                // match the current mode are ignored.
                if(t1.equals(false) && isRenderer==false) {
                    forceCommit();
                } else if (t1.equals(true) && isRenderer==true) {
                    setMode(false);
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
        
        setMode(true);
        
        return true;
    }
    
    @Override
    public Region getComponent() {
        return checkBox;
    }

    @Override
    public void loadObject(Object obj) {
        // null shows as unchecked; other values are cast to Boolean.
        if(obj==null) {
            checkBox.setSelected(false);
        } else {
            checkBox.setSelected((Boolean)obj);
        }
    }

    /**
     * Clone returns a new, unchecked instance rather than copying state.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return new CheckBoxEditorRenderer();
    }

    

    
    
    
    
    
    
}
