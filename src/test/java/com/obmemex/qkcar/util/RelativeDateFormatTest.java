/*
 * Checks RelativeDateFormat.format with timestamps counted back from now, one for each range from
 * seconds to months, in Chinese, English and an unlisted language.
 */
package com.obmemex.qkcar.util;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class RelativeDateFormatTest {

    /**
     * The pattern drops milliseconds. The extra 10 s in the calls below keep a value from slipping
     * into the next lower range if the test runs slowly.
     */
    private static String ago(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - millis));
    }

    @Test
    public void eachRangeInBothLanguages() {
        long minute = 60 * 1000L, hour = 60 * minute, day = 24 * hour;
        // Zero elapsed time still reads as one second.
        assertEquals("1秒前", RelativeDateFormat.format(ago(0), "zh"));
        assertEquals("1 seconds ago", RelativeDateFormat.format(ago(0), "en"));
        assertEquals("5分钟前", RelativeDateFormat.format(ago(5 * minute + 10000), "zh"));
        assertEquals("5 minutes ago", RelativeDateFormat.format(ago(5 * minute + 10000), "en"));
        // 45 minutes already count as hours, and round down to one
        assertEquals("1 hour ago", RelativeDateFormat.format(ago(45 * minute + 10000), "en"));
        assertEquals("3小时前", RelativeDateFormat.format(ago(3 * hour + minute), "zh"));
        assertEquals("2天前", RelativeDateFormat.format(ago(2 * day + hour), "zh"));
        assertEquals("29 day ago", RelativeDateFormat.format(ago(29 * day + hour), "en"));
        assertEquals("1个月前", RelativeDateFormat.format(ago(31 * day), "zh"));
        // "fr" falls back to the English wording.
        assertEquals("one month ago", RelativeDateFormat.format(ago(31 * day), "fr"));
    }

    @Test
    public void aTimeInAnotherPatternIsShownAsItIs() {
        // A string that doesn't match the pattern comes back unchanged.
        assertEquals("2016-03-01", RelativeDateFormat.format("2016-03-01", "en"));
    }
}
