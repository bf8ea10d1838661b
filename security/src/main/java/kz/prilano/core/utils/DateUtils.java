/*
 * Converts between text and Date. Every formatter is set to a zero-offset time zone, so results
 * are in UTC whatever the JVM's default zone is. One lazily created instance is handed out by
 * getInstance.
 */
package kz.prilano.core.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

public class DateUtils {
    private static DateUtils instance;
    public static DateUtils getInstance(){
        if(instance==null){
            instance = new DateUtils();
        }
        return instance;
    }
    private DateUtils(){}
    
    /**
     * parses a date in CMS format
     *
     */
    public Date stringToDate(String s) throws ParseException {
        // The pattern is chosen by the trimmed length and by whether the text ends in Z. Thirteen
        // characters with Z take a two-digit year (yyMMddHHmmss) and 15 take a four-digit year; 12
        // or 14 are the same without Z. Any other length throws RuntimeException, not
        // ParseException.
        SimpleDateFormat dateF;
        if (s.endsWith("Z")) {
            if (s.trim().length() == 13) {
                dateF = new SimpleDateFormat("yyMMddHHmmss'Z'");
                dateF.setTimeZone(new SimpleTimeZone(0, "Z"));
            } else if (s.trim().length() == 15) {
                dateF = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
                dateF.setTimeZone(new SimpleTimeZone(0, "Z"));
            }else{
                throw new RuntimeException("Bad time format: "+s);
            }
        } else {
            if (s.trim().length() == 12) {
                dateF = new SimpleDateFormat("yyMMddHHmmss");
                dateF.setTimeZone(new SimpleTimeZone(0, "Z"));
            } else if (s.trim().length() == 14) {
                dateF = new SimpleDateFormat("yyyyMMddHHmmss");
                dateF.setTimeZone(new SimpleTimeZone(0, "Z"));
            }else{
                throw new RuntimeException("Bad time format: "+s);
            }
        }
        return dateF.parse(s);
    }

    /**
     * format is a SimpleDateFormat pattern, and the text is read as UTC unless the pattern itself
     * carries a zone.
     */
    public Date stringToDate(String s, String format) throws ParseException {
        SimpleDateFormat dateF = new SimpleDateFormat(format);
        dateF.setTimeZone(new SimpleTimeZone(0, "Z"));
        return dateF.parse(s);
    }

    public String dateToString(Date s, String format) throws ParseException {
        SimpleDateFormat dateF = new SimpleDateFormat(format);
        dateF.setTimeZone(new SimpleTimeZone(0, "Z")); // use UTC
        return dateF.format(s);
    }
}
