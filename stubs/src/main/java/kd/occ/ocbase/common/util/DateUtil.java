/*
 * Base-library replacement (kd.occ.ocbase): date helpers.
 */
package kd.occ.ocbase.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    /** The date as yyyy-MM-dd. */
    public static String getDateFormat(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /** Reads "yyyy-MM-dd H:m:s". */
    public static Date toDate4yyyyMMdd(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd H:m:s").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    public static Date dayAdd(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
