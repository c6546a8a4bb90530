/*
 * Base for a component that either shows a value (renderer mode) or edits it (editor mode) for one
 * SpecElement of a bound entity. setMode changes the mode only when editing is allowed or when
 * returning to renderer mode. It tells the owning EntityView which instance is active, then calls
 * the postSetMode hook. validateAndCommit converts the input and hands it to commit, which writes
 * the entity and notifies the owner. setEntityView and bind must come before either path, since
 * owner and specEle are dereferenced there.
 */
package obrolio.common.gui.entity.view;

import java.util.Arrays;
import java.util.List;

import javafx.scene.layout.Region;

import obrolio.common.gui.entity.SpecElement;
import obrolio.common.gui.entity.SpecProperty;
import obrolio.common.gui.entity.SpecRelation;
import obrolio.model.Entity;
import obrolio.model.Relation;
import obrolio.model.RelationCollection;
import obrolio.model.common.StringConverter;

public abstract class AbstractEditorRenderer implements Cloneable {

    protected boolean isRenderer = true;
    protected StringConverter stringConverter;

    protected Entity entity;
    protected SpecElement specEle;
    /**
     * Defaults to false, so setMode(false) is ignored until allowEditor(true) is called.
     */
    protected boolean allowEditor;
    protected EntityView owner;

    public void setEntityView(EntityView owner) {
        this.owner = owner;
    }

    public void bind(Entity entity, SpecElement specElement) {
        this.entity = entity;
        specEle = specElement;
    }

    /**
     * Replaces only the entity and keeps the previous SpecElement, so commit still needs
     * bind(Entity, SpecElement) to have run once.
     */
    public void bind(Entity entity) {
        this.entity = entity;
    }

    public void setMode(boolean isRenderer) {
        // Returning to renderer mode is always accepted. A request for editor mode is dropped
        // silently when editing is disallowed: the owner is not told and postSetMode is not
        // called.
        if (isRenderer == false && allowEditor == false) {
            return;
        }

        this.isRenderer = isRenderer;
        // The owner receives this instance while it edits and null once it renders again.
        owner.setActiveAbstractEditorRenderer(isRenderer ? null : this);

        postSetMode(isRenderer);
    }

    public String fromObjToString(Object obj) {
        if (stringConverter != null) {
            return stringConverter.toString(obj);
        }
        if (obj == null) {
            return null;
        }
        return obj.toString();
    }

    public Object fromStringToObj(String str) throws StringConverter.ConversionException {
        if (stringConverter != null) {
            return stringConverter.fromString(str);
        }
        return str;
    }

    /**
     * Empty hook, called with the new mode after each accepted mode change.
     */
    public void postSetMode(boolean isRenderer) {

    }

    public void allowEditor(boolean allow) {
        allowEditor = allow;
    }

    public abstract Region getComponent();

    public abstract void loadObject(Object object);

    /**
     * update bound data if focus is lost while user is typing
     * @return  true if success
     */
    public abstract boolean forceCommit();

    public void validateAndCommit(Object input) throws StringConverter.ConversionException {
        Object obj = input;
        // A null input skips the converter and is committed as null. A failed conversion throws
        // before commit, so neither the entity nor the owner sees anything.
        if (stringConverter != null && input != null) {
            obj = stringConverter.fromString(input.toString());
        }

        commit(obj);
    }

    /**
     * Same routing as the editors. Here the owner is notified inside commit, so direct calls to
     * commit also notify. An array may be any object array of entities.
     */
    public void commit(Object obj) {
        String propName = specEle.getName();
        if (specEle instanceof SpecProperty) {
            entity.setPropertyValue(propName, obj);
        } else {
            SpecRelation specR = (SpecRelation) specEle;
            if (specR.isCollection() == true) {
                RelationCollection r = (RelationCollection) entity.getRelation(specEle.getName());
                if (obj instanceof List) {
                    r.setTargets((List<Entity>) obj);
                } else if (obj instanceof Object[]) {
                    r.setTargets(Arrays.asList((Object[]) obj));
                }
            } else {
                Relation r = entity.getRelation(specEle.getName());
                r.setTarget(obj);
            }
        }

        owner.notifyCommittedEvent(specEle);
    }


    public void setStringConverter(StringConverter converter) {
        stringConverter = converter;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new UnsupportedOperationException();
    }
}
