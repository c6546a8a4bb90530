/*
 * A Spec element for a relation, holding EntityUtil's flag for whether the relation is a
 * collection.
 */
package obrolio.common.gui.entity;

public class SpecRelation extends SpecElement {

    protected boolean isCollection;

    public SpecRelation(String name, boolean isCollection, Spec spec) {
        super(name, spec);
        this.isCollection = isCollection;
    }

    public boolean isCollection() {
        return isCollection;
    }

}
