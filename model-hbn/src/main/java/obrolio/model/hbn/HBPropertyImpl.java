/*
 * Wraps one entity field as a Property, holding the owning entity plus getter and setter method
 * handles. getValue and setValue invoke those handles on that entity. The type is reported as a
 * one-element array holding the field's declared class.
 */
package obrolio.model.hbn;

import java.lang.invoke.MethodHandle;

import obrolio.model.Entity;
import obrolio.model.Property;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HBPropertyImpl implements Property {

    protected MethodHandle mhGetter;
    protected MethodHandle mhSetter;
    protected Entity entity;
    protected String name;
    protected Class valueClass;
    private final static Logger logger = LoggerFactory.getLogger(HBPropertyImpl.class);

    public HBPropertyImpl(Entity entity, String name, Class valueClass, MethodHandle mhGetter, MethodHandle mhSetter) {
        this.entity = entity;
        this.name = name;
        this.valueClass = valueClass;
        this.mhGetter = mhGetter;
        this.mhSetter = mhSetter;
    }

    public Entity getOwner() {
        return entity;
    }

    public Class[] getType() {
        return new Class[]{valueClass};
    }

    public String getName() {
        return name;
    }

    @Override
    public Object getValue() {

        try {
            // invoke adapts argument and return types at call time. Any failure is logged, and the
            // method then returns null.
            return mhGetter.invoke(entity);
        } catch (Throwable ex) {
            logger.error("", ex);
        }

        return null;
    }

    @Override
    public void setValue(Object newValue) {

        try {
            // A failed write, such as a value of the wrong type, is only logged; the caller gets
            // no error.
            mhSetter.invoke(entity, newValue);
        } catch (Throwable ex) {
            logger.error("", ex);
        }

    }

}
