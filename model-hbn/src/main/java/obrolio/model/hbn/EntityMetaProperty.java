/*
 * Holds a getter and a setter method handle for one entity property.
 */
package obrolio.model.hbn;

import java.lang.invoke.MethodHandle;

public class EntityMetaProperty {

    MethodHandle mhGetter;
    MethodHandle mhSetter;

    public Class getValueClass() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
