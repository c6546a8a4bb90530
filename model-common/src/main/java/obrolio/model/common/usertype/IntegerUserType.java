/*
 * Maps any IntCustomClass subclass, named by the "cls" mapping parameter, to an INTEGER column,
 * writing getIntValue and reading the value back through the static IntCustomClass.fromIntValue
 * lookup.
 */
package obrolio.model.common.usertype;

import java.sql.Types;
import java.util.Properties;

import obrolio.model.common.IntCustomClass;

import org.hibernate.HibernateException;
import org.hibernate.usertype.ParameterizedType;

/**
 * Stores an IntCustomClass (its class named by the parameter "cls") as its int value.
 */
public class IntegerUserType extends ImmutableUserType implements ParameterizedType {

    public IntegerUserType() {
        super(Types.INTEGER);
    }

    private Class<? extends IntCustomClass> cls;

    @Override
    public void setParameterValues(Properties parameters) {
        try {
            // The cast is unchecked, so a class name that is not an IntCustomClass is not rejected
            // here.
            cls = (Class<? extends IntCustomClass>) Class.forName(parameters.getProperty("cls"));
        } catch (ClassNotFoundException ex) {
            throw new HibernateException(ex);
        }
    }

    @Override
    public Class returnedClass() {
        return cls;
    }

    @Override
    protected Object toColumn(Object value) {
        return ((IntCustomClass) value).getIntValue();
    }

    @Override
    protected Object fromColumn(Object column) {
        // cls must already be set by setParameterValues, because it tells fromIntValue which
        // subclass to look the int up in, for example Language for the "lang" column of
        // AuthorI18N.
        return IntCustomClass.fromIntValue((Integer) column, cls);
    }
}
