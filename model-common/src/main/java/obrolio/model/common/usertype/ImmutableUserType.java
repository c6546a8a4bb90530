/*
 * Base for user types whose values are immutable and fit in one column of a fixed SQL type.
 * Subclasses supply only the returned class and the two conversions toColumn and fromColumn. Nulls
 * are handled here, so the conversions are only ever called from nullSafeGet and nullSafeSet with
 * non-null input. Copying and merging reuse the value itself, and caching goes through its column
 * form.
 */
package obrolio.model.common.usertype;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.usertype.UserType;

/**
 * Shared part of the user types below: their values are immutable, so copies are the values
 * themselves.
 */
abstract class ImmutableUserType implements UserType {

    private final int sqlType;

    protected ImmutableUserType(int sqlType) {
        this.sqlType = sqlType;
    }

    @Override
    public int[] sqlTypes() {
        return new int[]{sqlType};
    }

    @Override
    public Object nullSafeGet(ResultSet rs, String[] names, SessionImplementor session, Object owner) throws SQLException {
        // Only the first column name is read, which matches the single type that sqlTypes reports.
        Object column = rs.getObject(names[0]);
        return column == null ? null : fromColumn(column);
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index, SessionImplementor session) throws SQLException {
        if (value == null) {
            st.setNull(index, sqlType);
        } else {
            st.setObject(index, toColumn(value), sqlType);
        }
    }

    @Override
    public boolean equals(Object x, Object y) {
        return Objects.equals(x, y);
    }

    @Override
    public int hashCode(Object x) {
        return Objects.hashCode(x);
    }

    @Override
    public Object deepCopy(Object value) {
        return value;
    }

    @Override
    public boolean isMutable() {
        return false;
    }

    @Override
    public Serializable disassemble(Object value) {
        // The cache holds the column form, for example a Long for a DateMarker, rather than the
        // object itself; the cast requires that form to be Serializable.
        return (Serializable) toColumn(value);
    }

    @Override
    public Object assemble(Serializable cached, Object owner) {
        return fromColumn(cached);
    }

    @Override
    public Object replace(Object original, Object target, Object owner) {
        // Immutable values can be shared, so merging hands back the original itself.
        return original;
    }

    /**
     * The column value of a non-null value.
     */
    protected abstract Object toColumn(Object value);

    /**
     * The value of a non-null column value.
     */
    protected abstract Object fromColumn(Object column);
}
