/*
 * Holds a year with an optional month and day, where 0 marks an omitted part. It is built from a
 * packed int yyyyMMdd or from yyyy, yyyy-MM or yyyy-MM-dd text. The constructor precomputes both
 * the int form and the text form, so getDate and toString just return them. Equality and hashCode
 * both rest on the three fields.
 */
package obrolio.model.common;

import java.text.ParseException;

public class YearMonthDay {
    private String value;
    private Integer intValue;
    
    private int year;
    private int month;
    private int day;
    
    public YearMonthDay(int y, int m, int d) {
        this.year = y;
        this.month = m;
        this.day = d;

        // For example, 2012, 2, 1 gives 20120201, and 1991, 1, 0 gives 19910100.
        this.intValue = year*10000+month*100+day;
        // Month and day are always written with two digits, zeros included, so a year-only 1991
        // prints as 1991-00-00, and parseYearMonthDay(String) reads that back to the same fields.
        this.value = String.valueOf(y)
                +"-"+String.format("%02d", m)
                +"-"+String.format("%02d", d);
    }
    
    /**
     * @param dateValue year(4 digits)+month(2 digits)+day(2 digits), ex, 20120201, 19910100
     * @throws ParseException if the value is 0
     */
    public static YearMonthDay parseYearMonthDay(Integer dateValue) throws ParseException {
        if( dateValue == null ) {
            return null;
        } else if( dateValue == 0 ) {
            throw new ParseException("int value is 0", 0);
        }
        
        // Splits by division with no range checks, so 20121340 yields month 13 and day 40.
        int y = dateValue / 10000;
        dateValue %= 10000;
        
        int m = dateValue / 100;
        dateValue %= 100;
        
        int d = dateValue;
        
        return new YearMonthDay(y,m,d);
    }
    
    public static YearMonthDay parseYearMonthDay(String dateValue) throws ParseException {
        if( dateValue == null ) {
            throw new ParseException("Init String is null", 0);
        }
        
        boolean hasMonth = false;
        boolean hasDay = false;
        
        // The length alone decides which parts are present: 4 for year only, 7 for year and month,
        // and 10 for a full date.
        switch(dateValue.length()) {
            case 4:
                break;
            case 7:
                hasMonth = true;
                break;
            case 10:
                hasMonth = true;
                hasDay = true;
                break;
            default:
                throw new ParseException("Length not valid", 0);
        }
        
        String year4digits = dateValue.substring(0, 4);
        if( !areAllDigits(year4digits) ) {
            throw new ParseException("Year format error",0);
        }
        
        int y = 0, m = 0, d = 0;
        try {
            y = Integer.parseInt(year4digits);
            // This ParseException is not a NumberFormatException, so it passes through the catch
            // below; accepted years are 1600 to 2050 inclusive.
            if( y > 2050 || y < 1600 ) {
                throw new ParseException("Year not in range", 0);
            }
        } catch(NumberFormatException nfe) {
            throw new ParseException("Year format error",0);
        }
        
        if( !hasMonth ) {
            return new YearMonthDay(y, m, d);
        }
        
        if( '-' != dateValue.charAt(4) ) {
            // The second argument of each ParseException is the index in the text where the
            // problem was found.
            throw new ParseException("Use '-' to seperate", 4);
        }
        
        String month2digits = dateValue.substring(5, 7);
        if( !areAllDigits(month2digits) ) { 
            throw new ParseException("Month format error",5);
        }
        
        try {
            m = Integer.parseInt(month2digits);
            // Month 00 is accepted and means the month is omitted.
            if( m > 12 || m < 0 ) {
                throw new ParseException("Month not in range", 5);
            }
        } catch(NumberFormatException nfe) {
            throw new ParseException("Month format error",5);
        }
        
        if( !hasDay ) {
            return new YearMonthDay(y, m, d);
        }
        
        if( '-' != dateValue.charAt(7) ) {
            throw new ParseException("Use '-' to seperate", 7);
        }
        
        String day2digits = dateValue.substring(8, 10);
        if( !areAllDigits(day2digits) ) {
            throw new ParseException("Day format error",8);
        }
        
        // A 00 day is taken as omitted before the month-zero check, so 2012-00-00 parses but
        // 2012-00-05 does not.
        if( day2digits.equals("00") ) {
            return new YearMonthDay(y, m, d);
        }
        
        if( m == 0 ) {
            throw new ParseException("Can't specify day if month is omitted", 8);
        }
        
        try {
            d = Integer.parseInt(day2digits);
            // Only the upper bound of 31 applies and the day is not checked against its month, so
            // 2012-02-31 parses.
            if( d > 31 ) {
                throw new ParseException("Day not in range", 8);
            }
        } catch(NumberFormatException nfe) {
            throw new ParseException("Day format error",7);
        }
        
        return new YearMonthDay(y, m, d);
    }
    
    private static boolean areAllDigits(String str) {
        for(int i=0; i<str.length(); i++) {
            if( !Character.isDigit(str.charAt(i)) ) return false;
        }
        
        return true;
    }
    
    public boolean isFullDate() {
        // True only when none of the three parts is omitted.
        return year != 0 && month != 0 && day != 0 ;
    }
    
    public Integer getDate() {
        return intValue;
    }
    
    public int getYear() {
        return year;
    }
    
    public int getMonth() {
        return month;
    }
    
    public int getDay() {
        return day;
    }
    
    @Override
    public String toString() {
        return value;
    }
    
    @Override
    public boolean equals(Object obj) {
        if( this == obj ) return true;
        if( !(obj instanceof YearMonthDay) ) return false;
        
        YearMonthDay targetMEDate = (YearMonthDay)obj;
        return targetMEDate.getDay() == this.getDay()
                && targetMEDate.getMonth() == this.getMonth()
                && targetMEDate.getYear() == this.getYear();
    }
    
    @Override
    public int hashCode() {
        // Uses the same formula as the int form, so values that are equal hash alike.
        return year*10000+month*100+day;
    }
}
