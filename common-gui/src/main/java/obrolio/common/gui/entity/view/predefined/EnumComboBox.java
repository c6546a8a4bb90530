/*
 * Offers every constant of the given enum after a leading empty choice, and clones by rebuilding
 * from the same enum class.
 */
package obrolio.common.gui.entity.view.predefined;

public class EnumComboBox extends ComboBoxEditorRenderer {

    protected Class<? extends Enum> cls;
    
            
    public EnumComboBox(Class<? extends Enum> cls) {
        super(cls.getEnumConstants());
        this.cls=cls;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return new EnumComboBox(cls);
    }
    
    
}
