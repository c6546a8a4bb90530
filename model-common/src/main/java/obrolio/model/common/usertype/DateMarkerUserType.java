/*
 * Maps a DateMarker to one BIGINT column holding the long that getLongForm returns, and rebuilds
 * it with the DateMarker(long) constructor, while null handling, equality and caching come from
 * ImmutableUserType.
 */
package obrolio.model.common.usertype;

import java.sql.Types;

import obrolio.model.common.DateMarker;

/**
 * Stores a DateMarker as its long form, e.g. 20150312101530.
 */
public class DateMarkerUserType extends ImmutableUserType {

    public DateMarkerUserType() {
        super(Types.BIGINT);
    }

    @Override
    public Class returnedClass() {
        return DateMarker.class;
    }

    @Override
    protected Object toColumn(Object value) {
        return ((DateMarker) value).getLongForm();
    }

    @Override
    protected Object fromColumn(Object column) {
        return new DateMarker((Long) column);
    }
}
