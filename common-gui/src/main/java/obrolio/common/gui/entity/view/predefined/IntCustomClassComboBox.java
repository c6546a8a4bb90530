/*
 * Fills the drop-down from valuesAll() of a throwaway instance made through the class's
 * no-argument constructor, even a private one.
 */
package obrolio.common.gui.entity.view.predefined;

import java.lang.reflect.Constructor;

import obrolio.model.common.IntCustomClass;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntCustomClassComboBox extends ComboBoxEditorRenderer {
    
    protected Class<? extends IntCustomClass> cls;
    private static final Logger logger=LoggerFactory.getLogger(IntCustomClassComboBox.class);
    
    /**
     * This implicitly calls the protected super constructor, so unlike the array constructor no
     * leading null choice is added.
     */
    public IntCustomClassComboBox(Class<? extends IntCustomClass> cls) {        
        this.cls=cls;
        
        Constructor c=null;
        try {
            c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            IntCustomClass instance=(IntCustomClass)c.newInstance();
            combo.getItems().addAll(instance.valuesAll());
        } catch (Exception ex) {
            logger.error("",ex);
        }
        
        
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return new IntCustomClassComboBox(cls);
    }
    
    
    
    
}
