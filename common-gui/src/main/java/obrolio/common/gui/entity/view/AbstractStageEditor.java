/*
 * An Editor that is itself a modal window rather than an inline control. tryClose commits the data
 * into the bound entity, hides the window and notifies the owner. The onHidden handler calls
 * requestSwitchToRenderer on every hide, so the owner returns to the renderer whether the edit was
 * committed or the window was simply closed. getEditorControl returns null, forceCommit reports
 * success, and activate and the transition callbacks do nothing.
 */
package obrolio.common.gui.entity.view;

import java.util.Arrays;
import java.util.List;

import javafx.event.EventHandler;
import javafx.scene.control.Control;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import obrolio.common.gui.entity.SpecElement;
import obrolio.common.gui.entity.SpecProperty;
import obrolio.common.gui.entity.SpecRelation;
import obrolio.model.Entity;
import obrolio.model.Relation;
import obrolio.model.RelationCollection;
import obrolio.model.common.StringConverter;

public abstract class AbstractStageEditor extends Stage implements Editor {

    protected EntityView owner;
    protected StringConverter stringConverter;
    protected Entity entity;
    protected SpecElement specEle;

    public AbstractStageEditor() {
        super();
        // APPLICATION_MODAL blocks input to the application's other windows while this one is
        // showing.
        initModality(Modality.APPLICATION_MODAL);
        // Set the event handler
        setOnHidden(
                new EventHandler<WindowEvent>() {
                    // Runs whenever the stage is hidden, including the hide inside tryClose.
                    public void handle(WindowEvent e) {
                        requestSwitchToRenderer();
                    }
                });
    }

    public Stage getStage() {
        return this;
    }

    @Override
    public final Control getEditorControl() {
        return null;
    }

    public void tryClose(Object data) throws StringConverter.ConversionException
    {
        // If conversion fails, the ConversionException propagates before hide, so the window stays
        // open and the owner is not notified.
        validateAndCommit(data);

        hide();
        // notify the EntityView the committed change so it can save the data
        owner.notifyCommittedEvent(specEle);
    }

    @Override
    public void activate() {
    }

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
    public boolean forceCommit() {
        return true;
    }

    @Override
    public void validateAndCommit(Object input) throws StringConverter.ConversionException {
        String propName = specEle.getName();
        Object obj = input;
        if (stringConverter != null && input != null) {
            obj = stringConverter.fromString(input.toString());
        }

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
                    // relation's target list. A collection relation ignores any other value, null
                    // included.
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
    }

    @Override
    public void endEditorTransition() {
    }

    @Override
    public void setStringConverter(StringConverter converter) {
        stringConverter = converter;
    }
}
