/*
 * Base implementation of Renderer that keeps the owning EntityView and an optional
 * StringConverter. requestSwitchToEditor asks the owner to swap this renderer for an editor, so
 * setEntityView must run first. isSwitching is raised and lowered by the transition callbacks.
 */
package obrolio.common.gui.entity.view;

import obrolio.model.common.StringConverter;

public abstract class AbstractRenderer implements Renderer {

    protected EntityView owner;
    protected boolean isSwitching = false;
    protected StringConverter stringConverter;

    @Override
    public void setEntityView(EntityView owner) {
        this.owner = owner;
    }

    @Override
    public void requestSwitchToEditor() {
        owner.switchToEditor(this);
    }

    @Override
    public void beginRendererTransition() {
        isSwitching = true;
    }

    @Override
    public void endRendererTransition() {
        isSwitching = false;
    }

    @Override
    public void setStringConverter(StringConverter converter) {
        stringConverter = converter;
    }

    @Override
    public String fromObjToString(Object obj) {
        // When a converter is set, it also receives null and decides how to render it. Without
        // one, null stays null and other values use toString.
        if (stringConverter != null) {
            return stringConverter.toString(obj);
        }

        if (obj == null) {
            return null;
        }
        return obj.toString();
    }

    @Override
    public Object fromStringToObj(String str) throws StringConverter.ConversionException {
        // Without a converter the text is returned unchanged and nothing is thrown.
        if (stringConverter != null) {
            return stringConverter.fromString(str);
        }
        return str;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new UnsupportedOperationException();
    }
}
