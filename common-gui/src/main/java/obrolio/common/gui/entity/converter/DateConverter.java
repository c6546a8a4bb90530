/*
 * Formats Date values for display with one static pattern that every instance shares. A null date
 * stays null.
 */
package obrolio.common.gui.entity.converter;

import java.text.SimpleDateFormat;
import java.util.Date;

import obrolio.model.common.StringConverter;

public class DateConverter implements StringConverter<Date> {
    /**
     * hh is a 12-hour clock, so the trailing a (the AM/PM marker) is needed to tell morning from
     * afternoon.
     */
    private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");

    @Override
    public String toString(Date object) {
        if (object == null) {
            return null;
        }
        return format.format(object);
    }

    @Override
    public Date fromString(String str) {
        throw new UnsupportedOperationException("Not implemented in DateConverter.convertToObject");
    }
}
