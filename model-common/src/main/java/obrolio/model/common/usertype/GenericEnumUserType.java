/*
 * Maps an enum to an INTEGER column through two methods found by reflection: an instance method
 * that gives the column value and a static method that turns that value back into a constant.
 * setParameterValues fills all three fields, so it must run before returnedClass, toColumn or
 * fromColumn is used.
 */
package obrolio.model.common.usertype;

import java.lang.reflect.Method;
import java.sql.Types;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.usertype.ParameterizedType;

/**
 * Stores an enum (parameter "enumClass") as the int its "identifierMethod" gives, read back
 * through its static "valueOfMethod".
 */
public class GenericEnumUserType extends ImmutableUserType implements ParameterizedType {

    public GenericEnumUserType() {
        super(Types.INTEGER);
    }

    private Class<? extends Enum> enumClass;
    private Method identifierMethod;
    private Method valueOfMethod;

    @Override
    public void setParameterValues(Properties parameters) {
        try {
            enumClass = Class.forName(parameters.getProperty("enumClass")).asSubclass(Enum.class);
            identifierMethod = enumClass.getMethod(parameters.getProperty("identifierMethod"));
            // The static method is looked up with the identifier method's return type as its
            // single parameter type, so an identifier returning int needs a static method taking
            // int. If either method is missing, the NoSuchMethodException comes out wrapped in a
            // HibernateException.
            valueOfMethod = enumClass.getMethod(parameters.getProperty("valueOfMethod"), identifierMethod.getReturnType());
        } catch (ReflectiveOperationException ex) {
            throw new HibernateException(ex);
        }
    }

    @Override
    public Class returnedClass() {
        return enumClass;
    }

    @Override
    protected Object toColumn(Object value) {
        try {
            return identifierMethod.invoke(value);
        } catch (ReflectiveOperationException ex) {
            throw new HibernateException(ex);
        }
    }

    @Override
    protected Object fromColumn(Object column) {
        try {
            // The null target works because the method is static, and the Integer read from the
            // column is unboxed when the parameter is an int.
            return valueOfMethod.invoke(null, column);
        } catch (ReflectiveOperationException ex) {
            throw new HibernateException(ex);
        }
    }
}
