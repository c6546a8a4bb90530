/*
 * Holds a date and time as six int fields plus one packed long, in which the year comes first and
 * then two decimal digits each for month, day, hour, minute and second. Either constructor fills
 * both forms, so callers can use whichever suits them. Ordering, equality and hashing all go by
 * the six fields.
 */
package obrolio.model.common;

/**
 * A uniform representation of all kinds of date or time data, also
 * available as a single long value (yyyyMMddHHmmss).
 */
public class DateMarker implements Comparable<DateMarker> {

    private final int year;
    private final int month;
    private final int day;
    private final int hour;
    private final int minute;
    private final int second;
    private final long longForm;

    public DateMarker(int year, int month, int day, int hour, int minute, int second) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;

        // Example: 2012, 2, 1, 13, 5, 9 gives 20120201130509.
        this.longForm = year * 10000000000L
                + month * 100000000
                + day * 1000000
                + hour * 10000
                + minute * 100
                + second;
    }

    /**
     * Peels the fields off from the left by dividing and keeping the remainder. For 20120201130509
     * this gives year 2012 with remainder 201130509, then month 2, day 1, hour 13, minute 5 and
     * second 9. A null argument throws NullPointerException when it is unboxed.
     */
    public DateMarker(Long longValue) {
        this.longForm = longValue;

        year = (int) (longValue / 10000000000L);
        longValue = longValue % 10000000000L;

        month = (int) (longValue / 100000000L);
        longValue = longValue % 100000000L;

        day = (int) (longValue / 1000000);
        longValue = longValue % 1000000L;

        hour = (int) (longValue / 10000);
        longValue = longValue % 10000L;

        minute = (int) (longValue / 100);
        longValue = longValue % 100L;

        second = longValue.intValue();
    }

    public Long getLongForm() {
        return this.longForm;
    }

    public int getDay() {
        return this.day;
    }

    public int getHour() {
        return this.hour;
    }

    public int getMinute() {
        return this.minute;
    }

    public int getMonth() {
        return this.month;
    }

    public int getSecond() {
        return this.second;
    }

    public int getYear() {
        return this.year;
    }

    /**
     * Compares field by field from year down to second and returns the first nonzero difference,
     * so only its sign matters; for example, months 3 and 11 give -8.
     */
    @Override
    public int compareTo(DateMarker obj) {
        if (this.getYear() != obj.getYear()) {
            return this.getYear() - obj.getYear();
        }

        if (this.getMonth() != obj.getMonth()) {
            return this.getMonth() - obj.getMonth();
        }

        if (this.getDay() != obj.getDay()) {
            return this.getDay() - obj.getDay();
        }

        if (this.getHour() != obj.getHour()) {
            return this.getHour() - obj.getHour();
        }

        if (this.getMinute() != obj.getMinute()) {
            return this.getMinute() - obj.getMinute();
        }

        return this.getSecond() - obj.getSecond();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DateMarker)) {
            return false;
        }
        // Markers are equal exactly when all six fields match, which keeps equals consistent with
        // compareTo.
        return compareTo((DateMarker) obj) == 0;
    }

    @Override
    public int hashCode() {
        // Mixes the same six fields that equals compares, so equal markers share a hash.
        int hash = 7;
        hash = 41 * hash + this.year;
        hash = 41 * hash + this.month;
        hash = 41 * hash + this.day;
        hash = 41 * hash + this.hour;
        hash = 41 * hash + this.minute;
        hash = 41 * hash + this.second;

        return hash;
    }

    @Override
    public String toString() {
        // Month and day are zero-padded to two digits, but hour, minute and second are not, so
        // 13:05:09 on 2012-02-01 prints as 2012-02-01 13:5:9.
        String monthStr = String.valueOf(this.getMonth());
        if (monthStr.length() == 1) {
            monthStr = "0" + monthStr;
        }

        String dayStr = String.valueOf(this.getDay());
        if (dayStr.length() == 1) {
            dayStr = "0" + dayStr;
        }

        return getYear() + "-" + monthStr + "-" + dayStr + " " + getHour() + ":" + getMinute() + ":" + getSecond();
    }
}
