/*
 * Maps a YearMonthDay to an INTEGER column, writing the value of getDate and reading it back
 * through parseYearMonthDay.
 */
package obrolio.model.common.usertype;

import java.sql.Types;
import java.text.ParseException;

import obrolio.model.common.YearMonthDay;

import org.hibernate.HibernateException;

/**
 * Stores a YearMonthDay as its int form yyyyMMdd, e.g. 19910100.
 */
public class YearMonthDayUserType extends ImmutableUserType {

    public YearMonthDayUserType() {
        super(Types.INTEGER);
    }

    @Override
    public Class returnedClass() {
        return YearMonthDay.class;
    }

    @Override
    protected Object toColumn(Object value) {
        return ((YearMonthDay) value).getDate();
    }

    @Override
    protected Object fromColumn(Object column) {
        try {
            // If parseYearMonthDay rejects a stored int, the load fails with a HibernateException
            // wrapping the ParseException instead of yielding null.
            return YearMonthDay.parseYearMonthDay((Integer) column);
        } catch (ParseException ex) {
            throw new HibernateException(ex);
        }
    }
}
