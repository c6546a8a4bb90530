/*
 * A package-private pair that holds an entity and one of its SpecElements in public, mutable
 * fields.
 */
package obrolio.common.gui.entity.view;

import obrolio.common.gui.entity.SpecElement;
import obrolio.model.Entity;

class EntityAndSpecEle {

    public Entity entity;
    public SpecElement specEle;

    public EntityAndSpecEle(Entity en, SpecElement speElement) {
        entity = en;
        specEle = speElement;
    }
}
