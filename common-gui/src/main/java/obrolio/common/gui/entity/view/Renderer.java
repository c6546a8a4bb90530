/*
 * Defines what a read-only display control for one field must offer: a link to its EntityView, the
 * control to place, value loading, a request to switch to an editor with transition hooks, text
 * conversion both ways, and cloning.
 */
package obrolio.common.gui.entity.view;

import javafx.scene.layout.Region;

import obrolio.model.common.StringConverter;

public interface Renderer extends Cloneable {
    public void setEntityView(EntityView entityView);
    public Region getRendererControl();
    public void loadRendererObject(Object obj);
    public void requestSwitchToEditor();
    public void beginRendererTransition();
    public void endRendererTransition();

    
    // value converter
    public void setStringConverter(StringConverter converter);
    public String fromObjToString(Object obj);
    public Object fromStringToObj(String text) throws StringConverter.ConversionException;

    
    public Object clone() throws CloneNotSupportedException;
    
}
