package com.solrenex.mUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date text conversions with SimpleDateFormat in the default locale. Parsing reads from the start
 * of the text and ignores what follows the pattern.
 */
public class DateUtils {

    // "2024-06-5" becomes "05/06/2024".
    public static String getchangeDateFormat1(String date) {
        return changeDateFormat("yyyy-MM-d", "dd/MM/yyyy", date);
    }

    /**
     * Re-writes value, read with fromPattern, in toPattern. Text that does not parse (null
     * included) is returned as it is.
     */
    public static String changeDateFormat(String fromPattern, String toPattern, String value) {
        if (value == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(toPattern).format(new SimpleDateFormat(fromPattern).parse(value));
        } catch (ParseException e) {
            return value;
        }
    }

    /**
     * Never null: text that does not parse gives the current time.
     */
    public static Date getCalendarDate(String pattern, String value) {
        if (value != null) {
            try {
                return new SimpleDateFormat(pattern).parse(value);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return new Date();
    }

    public static String convertLongDateToStringDDMMYYYY(long millis) {
        return new SimpleDateFormat("dd/MM/yyyy").format(new Date(millis));
    }
}
