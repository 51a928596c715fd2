/* Replacement for the base library kd.occ.ocbase: date helpers. */
package kd.occ.ocbase.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    /**
     * @return yyyy-MM-dd
     */
    public static String getDateFormat(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * 解析 yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss（时分秒可为一位数）
     */
    public static Date toDate4yyyyMMdd(String str) {
        String pattern = str.indexOf(':') > 0 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(str);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + str, e);
        }
    }

    public static Date dayAdd(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
