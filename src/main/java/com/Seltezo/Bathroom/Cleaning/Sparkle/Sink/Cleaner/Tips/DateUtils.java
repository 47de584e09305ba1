package com.Seltezo.Bathroom.Cleaning.Sparkle.Sink.Cleaner.Tips;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as stored text, in a format that sorts as text.
 */
public class DateUtils {

    /** Format of stored dates */
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** Returns the current date as text */
    public static String getCurrentDateString() {
        return new SimpleDateFormat(FORMAT, Locale.US).format(new Date());
    }

    /** Returns the date in the text, or null if it can't be read */
    public static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(FORMAT, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
