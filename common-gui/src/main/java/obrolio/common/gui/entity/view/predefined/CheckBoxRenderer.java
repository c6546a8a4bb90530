/*
 * Displays a boolean field as a check box and asks to switch to the editor as soon as the box
 * gains focus.
 */
package obrolio.common.gui.entity.view.predefined;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.Region;

import obrolio.common.gui.entity.view.AbstractRenderer;

public class CheckBoxRenderer extends AbstractRenderer {
    
    protected CheckBox checkBox;        

    public CheckBoxRenderer() {
        checkBox=new CheckBox();
        
        checkBox.focusedProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue ov, Object t, Object t1) {
                // Only a gain of focus triggers the switch; a loss of focus is ignored.
                if(t1.equals(true)) {
                    requestSwitchToEditor();
                }
            }
                
        });
        
    }
    
    @Override
    public Region getRendererControl() {
        return checkBox;
    }

    @Override
    public void loadRendererObject(Object obj) {
        // null displays as unchecked, and a non-Boolean value would throw ClassCastException at
        // the cast.
        if(obj==null) {
            checkBox.setSelected(false);
        } else {
            checkBox.setSelected((Boolean)obj);
        }
    }

    /**
     * The copy starts unchecked; loaded state is not carried over.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return new CheckBoxRenderer();
    }

    
    
    
    
    
    
}
