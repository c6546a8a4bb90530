/*
 * The contract between EntityView and an editing component. The owner is set first, then the
 * editor is bound to an entity and SpecElement and optionally given a StringConverter. It writes
 * converted input into the entity through validateAndCommit, or through forceCommit while the user
 * is still typing. requestSwitchToRenderer and the begin/end transition pair hand control back to
 * a renderer.
 */
package obrolio.common.gui.entity.view;

import javafx.scene.layout.Region;

import obrolio.common.gui.entity.SpecElement;
import obrolio.model.Entity;
import obrolio.model.common.StringConverter;

public interface Editor extends Cloneable {

    public void setEntityView(EntityView owner);

    public void requestSwitchToRenderer();

    public void beginEditorTransition();

    public void endEditorTransition();

    /**
     * The function is called to notify editor will focus
     */
    public void activate();

    public Region getEditorControl();

    public void loadEditorObject(Object object);

    public void validateAndCommit(Object input) throws StringConverter.ConversionException;

    public boolean forceCommit();

    public void bind(Entity entity, SpecElement specElement);

    public void setStringConverter(StringConverter converter);

    public String fromObjToString(Object obj);

    public Object fromStringToObj(String str) throws StringConverter.ConversionException;
}
