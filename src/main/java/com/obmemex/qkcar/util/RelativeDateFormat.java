/*
 * Turns a timestamp string into a relative phrase such as "5分钟前" or "5 minutes ago", measured
 * against the current system time. format parses the text and takes the elapsed milliseconds. It
 * then picks a unit by threshold: under one minute, under 45 minutes, under 24 hours, under 30
 * days, otherwise a fixed one-month phrase. The to* helpers derive each unit from the one below it
 * by truncating division.
 */
package com.obmemex.qkcar.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <pre>
 * 本类可以把给定的日期显示成相对时间样式。
 * 参照的是系统当前时间。
 * 
 * 比如 X秒前 X分钟前 X小时前 X天前 1个月前
</pre>
 */
public class RelativeDateFormat {
    /**
     * Millisecond lengths used for the thresholds in format.
     */
    private static final long ONE_MINUTE = 60 * 1000L;
    private static final long ONE_HOUR = 3600 * 1000L;
    private static final long ONE_DAY = 24 * ONE_HOUR;
    private static final long ONE_WEEK = 7 * ONE_DAY;

    private static final String ONE_SECOND_AGO_EN = " seconds ago";
    private static final String ONE_MINUTE_AGO_EN = " minutes ago";
    private static final String ONE_HOUR_AGO_EN = " hour ago";
    private static final String ONE_DAY_AGO_EN = " day ago";
    private static final String ONE_MONTH_AGO_EN = "one month ago";
	
    private static final String ONE_SECOND_AGO = "秒前";
    private static final String ONE_MINUTE_AGO = "分钟前";
    private static final String ONE_HOUR_AGO = "小时前";
    private static final String ONE_DAY_AGO = "天前";
    private static final String ONE_MONTH_AGO = "1个月前";
    
    /** 
     * 传入的时间格式必须类似于2012-11-17 18:48:10
     * @param timeStr 
     * @param language 语言种类   "zh"中文类别 
     * @return the relative time; timeStr itself when it does not parse
     */
    public static String format(String timeStr, String language) {
		// Parsed in the device's default time zone; a single m or s accepts one or two digits, so
		// "2012-11-17 18:48:10" parses.
		SimpleDateFormat  format = new SimpleDateFormat("yyyy-MM-dd HH:m:s");
		Date date=null;
		boolean chinese=false;
		// Any other value, including null, selects the English phrases.
		if ("zh".equals(language)) {
			chinese=true;
		}else {
			chinese=false;
		}
	        try {
		date=format.parse(timeStr);
		} catch (ParseException e) {
			e.printStackTrace();
			// Unparseable input comes back unchanged rather than as a phrase.
			return timeStr;
	        }
        // A timestamp in the future gives a negative delta, which falls into the seconds branch
        // and is shown as 1.
        long delta = new Date().getTime() - date.getTime();
       	if (delta < 1L * ONE_MINUTE) {
       		long seconds = toSeconds(delta);
       		if (chinese) {
                 
                // Clamps zero or less to 1, so 400 ms reads as "1秒前".
                if (seconds <= 0) {
					seconds=1;
				}
                timeStr = seconds + ONE_SECOND_AGO;
			}else{
                if (seconds <= 0) {
					seconds=1;
				}
                timeStr = seconds + ONE_SECOND_AGO_EN;
			}
        	}
        	else if (delta < 45L * ONE_MINUTE) {
		        // Example: 150000 ms is 150 s, which truncates to 2 minutes.
		        long minutes = toMinutes(delta);   	
		        if (chinese) {
                 
                if (minutes <= 0) {
					minutes=1;
				}
                timeStr = minutes + ONE_MINUTE_AGO;
                }else{
                if (minutes <= 0) {
					minutes=1;
				}
	             timeStr = minutes + ONE_MINUTE_AGO_EN;		
				}
        }
        else if (delta < 24L * ONE_HOUR) {
            // From 45 minutes up, hours truncate, so 50 minutes gives 0 and the clamp below shows
            // 1.
            long hours = toHours(delta);
			if (chinese) {

                if (hours <= 0) {
					hours=1;
				}
			   
                timeStr = hours + ONE_HOUR_AGO;
			}else{
                if (hours <= 0) {
					hours=1;
				}
                timeStr = hours + ONE_HOUR_AGO_EN;
			}
        }
        else if (delta < 30L * ONE_DAY) {
            // Example: 36 hours gives 1 day, and 29.9 days gives 29.
            long days = toDays(delta);
			if (chinese) {
                
                if (days <= 0) {
					days=1;
				}
                timeStr = days + ONE_DAY_AGO;
			}else{
                if (days <= 0) {
					days=1;
				}
                timeStr = days + ONE_DAY_AGO_EN;
			}
        }
        else if (delta >= 30L * ONE_DAY) {
			if (chinese) {
                timeStr = ONE_MONTH_AGO;
			}else{
                 timeStr = ONE_MONTH_AGO_EN;
			}
        }
        return timeStr;
    }
  
    /**
     * Integer division truncates toward zero at every step, negative input included.
     */
    private static long toSeconds(long millis) {
        return millis / 1000L;
    }
    private static long toMinutes(long millis) {
        return toSeconds(millis) / 60L;
    }
    private static long toHours(long millis) {
        return toMinutes(millis) / 60L;
    }
    private static long toDays(long millis) {
        return toHours(millis) / 24L;
    }
    /**
     * Counts 30-day months from whole days.
     */
    private static long toMonths(long millis) {
        return toDays(millis)/30L;
    }
    private static long toYears(long millis) {
        return toMonths(millis)/365L;
    }
}
