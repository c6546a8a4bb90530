/*
 * Adapts YearMonthDay to StringConverter. Null maps to null in both directions and an empty string
 * reads as null; a parse failure is rethrown as a ConversionException that wraps the
 * ParseException.
 */
package obrolio.model.common;

import java.text.ParseException;

public class YearMonthDayConverter implements StringConverter<YearMonthDay> {
    @Override
    public String toString(YearMonthDay date) {
        if( date == null ) return null;
        return date.toString();
    }

    @Override
    public YearMonthDay fromString(String str) throws ConversionException {
        try {
            if( str == null || str.isEmpty() ) return null;
            
            return YearMonthDay.parseYearMonthDay(str);
        } catch(ParseException ex) {
            throw new ConversionException(ex);
        }
    }
}
