/*
 * Formats epoch timestamps as date strings with SimpleDateFormat in Locale.CHINA. Each call builds
 * its own formatter, so the methods share no state. Only formatWithTimezone sets a zone; the other
 * methods format in the device's default time zone. formatSecondsToDate converts seconds to
 * milliseconds and reuses formatToStandardDate.
 */
package com.zenravik.a19m.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    /**
     * 将毫秒时间戳格式化为: yyyy-M-d（例如 2025-12-4）
     * 使用中国区域设置（Locale.CHINA）以保证日期本地化格式
     */
    public static String formatToSimplifiedDate(long timeInMillis) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d", Locale.CHINA);
        return sdf.format(new Date(timeInMillis));
    }

    /**
     * 将毫秒时间戳格式化为: yyyy-MM-dd（例如 2025-12-04）
     */
    public static String formatToStandardDate(long timeInMillis) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        return sdf.format(new Date(timeInMillis));
    }
    /**
     * 接收秒级时间戳，转为 yyyy-MM-dd 格式字符串
     */
    public static String formatSecondsToDate(long timestampInSeconds) {
        // 秒 → 毫秒
        long timestampInMillis = timestampInSeconds * 1000;
        // For example, 1,700,000,000 seconds becomes 1,700,000,000,000 ms before it is formatted.
        return formatToStandardDate(timestampInMillis);
    }

    /**
     * 提供可选的时区支持，格式为 yyyy-MM-dd
     * 例如：formatWithTimezone(timestamp, "Asia/Shanghai")
     */
    public static String formatWithTimezone(long timeInMillis, String timezoneId) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a misspelled zone
        // formats in GMT without any error.
        TimeZone timeZone = TimeZone.getTimeZone(timezoneId);
        sdf.setTimeZone(timeZone);
        return sdf.format(new Date(timeInMillis));
    }
}
