/*
 * A Spec element for a plain property, holding the Class that EntityUtil reports for it.
 */
package obrolio.common.gui.entity;

public class SpecProperty extends SpecElement {

    protected Class type;

    public SpecProperty(String name, Class type, Spec spec) {
        super(name, spec);
        this.type = type;
    }

    public Class getType() {
        return type;
    }

}
