/*
 * Declares a relation whose target is an array of entities, set from varargs or a List, or changed
 * one target at a time.
 */
package obrolio.model;

import java.util.List;

public interface RelationCollection <T extends Entity> extends Relation<T[]> {

    public void setTargets(T...t);
    public void setTargets(List<T> t);
    public T[] getTarget();
    public void addTarget(T t);
    public void removeTarget(T t);

}
