/*
 * Declares a named link from an owner entity to a target of type T; the link is itself an entity.
 */
package obrolio.model;

public interface Relation<T> extends Entity {

    public String getRelationName();
    public Entity getOwner();
    public void setOwner(Entity owner);
    public T getTarget();
    public void setTarget(T target);
}
