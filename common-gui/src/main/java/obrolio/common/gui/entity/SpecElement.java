/*
 * One named element of a Spec, with flags a form can read: whether it can be changed, whether its
 * children are shown, and whether more or fewer entries are allowed. Each setter returns the
 * element for chaining, and the flags can only be set this way after construction. An element
 * prints as its Spec, a colon and its name.
 */
package obrolio.common.gui.entity;

import java.util.Objects;

public class SpecElement {

    protected boolean dislayChildren = false;
    protected String name;
    protected boolean modifiable = false;
    protected String displayText;
    /**
     * Both false until set through setHaveMore, setHaveLess or setHaveMoreOrLess.
     */
    protected boolean canHaveMore = false, canHaveLess = false;
    private Spec spec;

    public SpecElement(String name, Spec spec) {
        this.name = name;
        this.spec = spec;
    }

    public String getName() {
        return name;
    }

    public boolean isDislayChildren() {
        return dislayChildren;
    }

    /**
     * Only sets the flag to true; no method resets it.
     */
    public SpecElement setDislayChildren() {
        dislayChildren = true;
        return this;
    }

    public boolean canHaveMore() {
        return canHaveMore;
    }

    public SpecElement setHaveMore(boolean canHaveMore) {
        this.canHaveMore = canHaveMore;
        return this;
    }

    public boolean canHaveLess() {
        return canHaveLess;
    }

    public SpecElement setHaveLess(boolean canHaveLess) {
        this.canHaveLess = canHaveLess;
        return this;
    }

    /**
     * Sets both limits to one value, so true allows both more and fewer entries.
     */
    public SpecElement setHaveMoreOrLess(boolean isAble) {
        canHaveLess = isAble;
        canHaveMore = isAble;
        return this;
    }

    public boolean isModifiable() {
        return modifiable;
    }

    public SpecElement setModifiable() {
        modifiable = true;
        return this;
    }

    public SpecElement setDisplayName(String string) {
        displayText = string;
        return this;
    }

    public String getDisplayName() {
        return displayText == null ? name : displayText;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 67 * hash + Objects.hashCode(this.name);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SpecElement other = (SpecElement) obj;
        if (!Objects.equals(this.name, other.name)) {
            return false;
        }
        if (!Objects.equals(this.spec, other.spec)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return spec.toString() + ":" + name;
    }

}
