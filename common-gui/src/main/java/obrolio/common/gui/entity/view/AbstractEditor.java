/*
 * Base implementation of Editor that holds the owning EntityView, the bound entity with its
 * SpecElement, and an optional StringConverter. validateAndCommit converts the input, writes it
 * into the entity through commit, then notifies the owner. setEntityView and bind must come first,
 * because both owner and specEle are dereferenced there. isSwitching is raised and lowered by the
 * transition callbacks.
 */
package obrolio.common.gui.entity.view;

import java.util.Arrays;
import java.util.List;

import obrolio.common.gui.entity.SpecElement;
import obrolio.common.gui.entity.SpecProperty;
import obrolio.common.gui.entity.SpecRelation;
import obrolio.model.Entity;
import obrolio.model.Relation;
import obrolio.model.RelationCollection;
import obrolio.model.common.StringConverter;

public abstract class AbstractEditor implements Editor {

    protected EntityView owner;
    protected boolean isSwitching = false;
    protected StringConverter stringConverter;

    protected Entity entity;
    protected SpecElement specEle;

    @Override
    public void setEntityView(EntityView owner) {
        this.owner = owner;
    }

    @Override
    public void bind(Entity entity, SpecElement specElement) {
        this.entity = entity;
        specEle = specElement;
    }

    @Override
    public void validateAndCommit(Object input) throws StringConverter.ConversionException {
        // With a converter set, the input goes through toString and then fromString. For example,
        // with an IntegerConverter, input "42" commits Integer 42. A null input skips the
        // converter and is committed as null. A failed conversion throws before commit, leaving
        // both the entity and the owner untouched.
        Object obj = input;
        if (stringConverter != null && input != null) {
            obj = stringConverter.fromString(input.toString());
        }

        commit(obj);
        owner.notifyCommittedEvent(specEle);
    }

    /**
     * Routes by element kind. Anything that is not a SpecProperty must be a SpecRelation. A
     * collection relation accepts a List or an object array and ignores any other value, including
     * null.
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
                    // Arrays.asList wraps the array as a fixed-size list, which then becomes the
                    // relation's target list.
                    r.setTargets(Arrays.asList((Object[]) obj));
                }
            } else {
                Relation r = entity.getRelation(specEle.getName());
                // For a single relation, any value, null included, becomes the target.
                r.setTarget(obj);
            }
        }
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
    public void requestSwitchToRenderer() {
        owner.switchToRenderer(this, entity);
    }

    @Override
    public void beginEditorTransition() {
        isSwitching = true;
    }

    @Override
    public void endEditorTransition() {
        isSwitching = false;
    }

    @Override
    public void setStringConverter(StringConverter converter) {
        stringConverter = converter;
    }

}
