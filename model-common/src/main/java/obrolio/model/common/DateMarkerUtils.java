/*
 * Converts between DateMarker and Calendar or Date, and tests whether a marker falls on a given
 * day. Calendar months count from zero and DateMarker months from one, so each direction shifts
 * the month by one.
 */
package obrolio.model.common;

import java.util.Calendar;
import java.util.Date;

/**
 * A utility class for processing the DateMarker.
 */
public class DateMarkerUtils {
    
    public static Calendar getCalendar(DateMarker dm) {
        // Starts from the current instant in the default time zone and locale; set then replaces
        // every field down to seconds.
        Calendar calendar = Calendar.getInstance();

        calendar.set(dm.getYear(),
                dm.getMonth() - 1, //Notice that the month uses zero-based
                dm.getDay(),
                dm.getHour(),
                dm.getMinute(),
                dm.getSecond());
        // Without this, the current instant's milliseconds would stay in the result, so converting
        // the same marker twice would give unequal Date values.
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar;
    }

    public static DateMarker createDateMarker(Calendar calendar) {
        // Reads the 24-hour HOUR_OF_DAY field, and any milliseconds are dropped.
        return new DateMarker(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, //Notice that the month uses zero-based
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND));
    }
    
    public static Date convertToDate(DateMarker dm) {
        Calendar calendar = getCalendar(dm);
        return calendar.getTime();
    }
    
    public static boolean inDay(DateMarker dm, int year, int month, int day) {
        // Only year, month and day are compared, so any time of day on that date counts.
        if (dm.getYear() != year
                || dm.getMonth() != month
                || dm.getDay() != day) {
            return false;
        }
        
        return true;
    }
}
