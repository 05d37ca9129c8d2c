/*
 * Formats a date as text, substituting defaults for missing arguments.
 */
package com.example.coastredwoodtech.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {
    /**
     * A null or empty format falls back to "yyyy-MM-dd HH:mm:ss" and a null date to the current
     * time. A new SimpleDateFormat is built on each call with the default locale and time zone.
     */
    public static String getDateStr(Date date,String format){
        if(format == null||format.isEmpty()){
            format="yyyy-MM-dd HH:mm:ss";
        }
        if(date == null){
            date = new Date();
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(date);
    }
}
