/*
 * Static helpers that turn second or millisecond timestamps into display text and back, using the
 * device's default time zone unless a method sets one. Many formatters pass through
 * normalizeToMillis, which scales ten-digit second values to milliseconds, and then through
 * formatNormalized or formatWithPattern, which both overwrite the shared sharedFormat field. The
 * relative formatters measure the gap to startOfTomorrow, or to a caller's reference, in hours.
 * From that gap they pick a clock time, a localized "yesterday", a weekday name from weekdayName,
 * or a short localized date. The duration helpers build their text unit by unit from the app's
 * singular and plural string resources.
 */
package unnamed;

import android.content.Context;

import androidx.annotation.NonNull;

import com.galnetra.android.app.R;
import com.alibaba.intl.android.network.util.StringUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

    /**
     * These are interval lengths in milliseconds. The relative and duration code divides by
     * HOUR_MILLIS and DAY_MILLIS to turn a gap into whole hours or days.
     */
    public static final long HALF_HOUR_MILLIS = 30 * 60 * 1000;
    public static final long HOUR_MILLIS = 60 * 60 * 1000;
    public static final long DAY_MILLIS = HOUR_MILLIS * 24;

    /**
     * formatWithPattern and formatNormalized reassign this on every call, so it holds whichever
     * pattern was used last.
     */
    public static SimpleDateFormat sharedFormat;

    /**
     * 今天零点的时间戳
     *
     * @return 毫秒
     */
    public static long startOfDay() {
        // Calendar.getInstance starts at the current moment in the default zone, and clearing
        // hour, minute, second and millisecond leaves today's local midnight.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public static String formatWithPattern(String pattern, long time) {
        // Unlike formatNormalized, this does not normalize the timestamp, so a ten-digit seconds
        // value is read as milliseconds.
        sharedFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        return sharedFormat.format(new Date(time));
    }

    public static Long parseDateTime(String time) {
        return parseDate(time, "yyyy-MM-dd HH:mm:ss SSS zzzz");
    }

    public static Long parseDate(String time, String pattern) {
        // Null or empty input gives null, and so does text the pattern cannot parse, rather than
        // throwing.
        if (time == null || time.equals("")) {
            return null;
        }

        SimpleDateFormat sdf = new SimpleDateFormat(pattern, LocaleUtil.getSystemLocale2());

        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(sdf.parse(time));
        } catch (ParseException e) {
            return null;
        }

        return cal.getTimeInMillis();
    }

    public static long normalizeToMillis(long timestamp) {
        // A length of ten characters marks a seconds value, so 1700000000 becomes 1700000000000.
        // The length includes any minus sign, so -123456789 is also scaled, while values of other
        // lengths pass through unchanged.
        if (String.valueOf(timestamp).length() == 10) {
            timestamp *= 1000;
        }

        return timestamp;
    }

    public static String formatPst(long gmtZoneTimestamp) {
        SimpleDateFormat GMT_DATE_FORMAT = new SimpleDateFormat("HH:mm:ss MM/dd/yyyy", LocaleUtil.getSystemLocale2());

        //将客户端默认时区加上偏差，变为美国时区。
        GMT_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT-8")); //北美时区
        // GMT-8 is a fixed offset with no daylight shift, so the text stays eight hours behind UTC
        // all year under the PST label.
        String usDateStr = GMT_DATE_FORMAT.format(new Date(gmtZoneTimestamp));
        return usDateStr + " (PST)";
    }

    /**
     * 格式化时间戳为 yyyy-MM-dd HH:mm:ss SSS zzzz
     *
     * @param unixTimestampInMillis 毫秒
     * @return 格式化后的文本
     */
    public static String formatFullDateTime(long unixTimestampInMillis) {

        // This uses the default locale, while parseDateTime parses the same pattern with
        // LocaleUtil's locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS zzzz", Locale.getDefault());
        return sdf.format(new Date(unixTimestampInMillis));
    }

    /**
     * 格式化时间戳为 2016-01-01 12:01
     *
     * @param unixTimestampInMillis 毫秒
     * @return 格式化后的文本
     */
    @Deprecated
    public static String formatDateMinute(long unixTimestampInMillis) {

        return formatNormalized("yyyy-MM-dd HH:mm", unixTimestampInMillis);
    }

    /**
     * 格式化时间戳为 12:01 01/23/16
     *
     * @param unixTimestampInMillis 毫秒
     * @return 格式化后的文本
     */
    @Deprecated
    public static String formatShortDateTime(long unixTimestampInMillis) {
        return formatNormalized("HH:mm MM/dd/yy", unixTimestampInMillis);
    }

    /**
     * 格式化时间戳为 2016-01-01
     *
     * @param unixTimestampInMillis 毫秒
     * @return 格式化后的文本
     */
    public static String formatIsoDate(long unixTimestampInMillis) {
        return formatNormalized("yyyy-MM-dd", unixTimestampInMillis);
    }

    /**
     * 格式化为（1天之内显示时间，1天之外显示日期）
     *
     * @param timestamp 毫秒或者秒
     * @return 格式化后的文本
     */
    public static String formatRelative(long timestamp) {
        timestamp = normalizeToMillis(timestamp);

        // Elapsed time is cut to whole days, so anything under 24 hours old, and any future time,
        // gives 0 and shows the clock time. A time 30 hours ago gives 1 and shows the date.
        int days = (int) ((System.currentTimeMillis() - timestamp) / DAY_MILLIS);
        if (days > 0) {
            return formatNormalized("yyyy.MM.dd", timestamp);
        } else {
            return formatNormalized("HH:mm", timestamp);
        }
    }

    /**
     * 根据时间区间显示不同的日期格式
     *
     * @param timestamp    毫秒或者秒
     * @param placeHolder  今天之前的时间所用的格式
     * @param placeHolder2 今天及之后的时间所用的格式
     * @return 格式化后的文本
     */
    public static String formatByCutoff(long timestamp, String placeHolder, String placeHolder2) {

        timestamp = normalizeToMillis(timestamp);

        // The timestamp is compared with today's local midnight. Anything earlier uses
        // placeHolder, and anything from midnight on, including future days, uses placeHolder2.
        if (DateUtil.startOfDay() > timestamp) {
            return DateUtil.formatNormalized(placeHolder, timestamp);
        } else {
            return DateUtil.formatNormalized(placeHolder2, timestamp);
        }
    }

    public static String formatNormalized(String pattern, long timestamp) {
        // sharedFormat is replaced first, and then ten-digit seconds values are scaled, so callers
        // may pass either seconds or milliseconds.
        sharedFormat = new SimpleDateFormat(pattern, Locale.getDefault());

        timestamp = normalizeToMillis(timestamp);
        return sharedFormat.format(new Date(timestamp));
    }

    /**
     * 格式化为（今天显示时间，昨天显示“昨天”，一周之内显示星期，更早显示日期）
     *
     * @param timestamp 毫秒或者秒
     * @return 格式化后的文本
     */
    public static String formatRelativeTime(long timestamp, Context context) {
        timestamp = normalizeToMillis(timestamp);
        // Hours from the timestamp to the next local midnight, fractions kept. Today 10:00 gives
        // 14 (time). Yesterday 23:30 gives 24.5 (yesterday). 168 hours is seven days. Larger gaps,
        // or negative values from later times, fall through to a localized date.
        float half = (DateUtil.startOfTomorrow() - timestamp) / (float) HOUR_MILLIS;
        if (half <= 24 && half >= 0) {
            return formatNormalized("HH:mm", timestamp);
        } else if (half > 24 && half <= 48) {
            return context.getString(R.string.messenger_public_yesterday);
        } else if (half > 48 && half <= 168) {
            // formatIsoDate renders the day as yyyy-MM-dd only so that weekdayName can parse it
            // back and read its weekday.
            return weekdayName(formatIsoDate(timestamp), context);
        } else {
            return formatDateLocalized(timestamp);
        }
    }

    public static String formatRelativeTo(@NonNull Context context, long timestamp, long reference) {
        timestamp = normalizeToMillis(timestamp);
        // The bands match formatRelativeTime, but hours are measured back from the caller's
        // reference instead of next midnight. With the reference at 12:00, a timestamp of 11:00
        // the previous day is 25 hours back and gives "yesterday".
        float half = (reference - timestamp) / (float) HOUR_MILLIS;
        if (half <= 24 && half >= 0) {
            // formatWithPattern does not normalize, which is why the timestamp was normalized just
            // above.
            return formatWithPattern("HH:mm", timestamp);
        } else if (half > 24 && half <= 48) {
            return context.getString(R.string.messenger_public_yesterday);
        } else if (half > 48 && half <= 168) {
            return weekdayName(formatWithPattern("yyyy-MM-dd", timestamp), context);
        } else {
            return formatDateLocalized(timestamp);
        }
    }

    public static String formatRelativeWithTime(final long timestamp, @NonNull final Context context) {
        final long normalizeTimestamp = normalizeToMillis(timestamp);
        // The hour bands match formatRelativeTime, each followed by HH:mm. Gaps beyond seven days,
        // or future times, fall back to the short localized date and time.
        final float half = (DateUtil.startOfTomorrow() - normalizeTimestamp) / (float) HOUR_MILLIS;
        if (half <= 24 && half >= 0) {
            return formatHourMinute(normalizeTimestamp);
        } else if (half > 24 && half <= 48) {
            return context.getString(R.string.messenger_public_yesterday) + " " + formatHourMinute(normalizeTimestamp);
        } else if (half > 48 && half <= 168) {
            return weekdayName(formatIsoDate(normalizeTimestamp), context) + " " + formatHourMinute(normalizeTimestamp);
        } else {
            return formatDateTimeLocalized(normalizeTimestamp);
        }
    }

    public static String formatDateLocalized(long timestamp) {
        // The timestamp is taken as milliseconds, with no seconds normalization.
        Date date = new Date(timestamp);
        return DateFormat.getDateInstance(DateFormat.SHORT, LocaleUtil.getSystemLocale2()).format(date);
    }

    public static String formatMonthDay(long timestamp, boolean withTime) {
        Calendar now = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        // With withTime the result reads like "14:05 Mar 07"; without it, only the month
        // abbreviation. The year is appended only when it differs from the current year.
        String pattern = (withTime ? "HH:mm MMM dd" : "MMM");
        if (now.get(Calendar.YEAR) != cal.get(Calendar.YEAR)) {
            pattern += " yyyy";
        }
        return formatNormalized(pattern, timestamp);
    }

    public static String formatDateTimeLocalized(long timestamp) {
        Date date = new Date(timestamp);
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, LocaleUtil.getSystemLocale2()).format(date);
    }

    public static String formatDuration(Context context, long durationInMilli) {
        long remain = durationInMilli / 1000;
        StringBuilder builder = new StringBuilder();
        long second = (remain % 60);
        // The plural resource is chosen only above 1, so both 0 and 1 use the singular label.
        builder.append(second).append(" ").append(context.getString((second > 1L) ? R.string.common_seconds : R.string.common_second));
        remain /= 60;
        if (remain < 1) {
            return builder.toString();
        }

        long minute = (remain % 60);
        // Larger units are inserted at the front, building the text from seconds outward. For
        // 3725000 ms this gives 5 seconds, then 2 minutes, then 1 hour, reading "1 hour 2 minutes
        // 5 seconds" in the resources' words.
        builder.insert(0, " ");
        builder.insert(0, context.getString((minute > 1L) ? R.string.common_minutes : R.string.common_minute));
        builder.insert(0, " ");
        builder.insert(0, minute);
        remain /= 60;
        if (remain < 1) {
            return builder.toString();
        }

        long hour = remain % 24;
        builder.insert(0, " ");
        builder.insert(0, context.getString((hour > 1L) ? R.string.common_hours : R.string.common_hour));
        builder.insert(0, " ");
        builder.insert(0, hour);
        remain = remain / 24;
        // Days are left unbounded, and zero units stay once a larger unit appears. For 90000000 ms
        // the text ends as "1 day 1 hour 0 minute 0 second".
        if (remain < 1) {
            return builder.toString();
        }
        builder.insert(0, " ");
        builder.insert(0, context.getString((remain > 1L) ? R.string.common_days : R.string.common_day));
        builder.insert(0, " ");
        builder.insert(0, remain);
        return builder.toString();
    }

    public static String formatDurationDays(Context context, final long durationInMilli) {
        long left = durationInMilli;
        StringBuilder builder = new StringBuilder();
        // All four units are always emitted, zero ones included, so 3661000 ms gives "0 day 1 hour
        // 1 minute 1 second" with singular labels.
        long days = left / DAY_MILLIS;
        builder.append(days)
                .append(" ").append(context.getString((days > 1) ? R.string.common_days : R.string.common_day)).append(" ");
        left %= DAY_MILLIS;
        long hour = left / HOUR_MILLIS;
        builder.append(hour)
                .append(" ").append(context.getString((hour > 1) ? R.string.common_hours : R.string.common_hour)).append(" ");
        left %= HOUR_MILLIS;
        long minute = left / (60 * 1000);
        builder.append(minute)
                .append(" ").append(context.getString((minute > 1) ? R.string.common_minutes : R.string.common_minute)).append(" ");
        // The remainder below one minute is cut to whole seconds, and the milliseconds are
        // dropped.
        left = (left % (60 * 1000)) / 1000;
        builder.append(left)
                .append(" ").append(context.getString((left > 1) ? R.string.common_seconds : R.string.common_second));
        return builder.toString();
    }

    public static String formatTimeLocalized(long timestamp) {
        Date date = new Date(timestamp);
        return DateFormat.getTimeInstance(DateFormat.SHORT, LocaleUtil.getSystemLocale2()).format(date);
    }

    /**
     * @param date   更新日期
     * @param append 日期增量
     * @return 新的日期
     */
    public static Date addDays(Date date, int append) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar's default lenient mode rolls an out-of-range day into the next month, so
        // January 30 plus 5 becomes February 4. A negative append steps back instead.
        cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + append);

        return cal.getTime();
    }

    /**
     * @param date     更新日期
     * @param decrease 日期减量
     * @return 新的日期
     */
    public static Date subtractDays(Date date, int decrease) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Leniency also rolls backward across months, so March 2 minus 3 in a non-leap year
        // becomes February 27.
        cal.set(Calendar.DATE, cal.get(Calendar.DATE) - decrease);
        return cal.getTime();
    }

    public static Date now() {
        return new Date(System.currentTimeMillis());
    }

    public static int daysBetween(long newTime, long oldTime) {
        // Equal times, or an oldTime later than newTime, give 0.
        if (newTime - oldTime <= 0) {
            return 0;
        }
        // Whole hours are counted first, and any leftover hours round up to another day. A span of
        // 25 hours gives 2, while 24 hours 59 minutes truncates to 24 hours and gives 1.
        int hours = (int) ((newTime - oldTime) / HOUR_MILLIS);
        return hours / 24 + (hours % 24 > 0 ? 1 : 0);
    }

    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, LocaleUtil.getSystemLocale2()).format(date);
    }

    public static String weekdayName(final String day, final Context context) {
        String result = "";
        // The input must be a yyyy-MM-dd string, and unparsable text returns the empty result.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", LocaleUtil.getSystemLocale2());
        Date date = null;
        try {
            date = sdf.parse(day);
        } catch (ParseException e) {
            return result;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int dOfW = calendar.get(Calendar.DAY_OF_WEEK);
        switch (dOfW) {
            case Calendar.MONDAY:
                result = context.getString(R.string.messenger_public_monday);
                break;
            case Calendar.TUESDAY:
                result = context.getString(R.string.messenger_public_tuesday);
                break;
            case Calendar.WEDNESDAY:
                result = context.getString(R.string.messenger_public_wednesday);
                break;
            case Calendar.THURSDAY:
                result = context.getString(R.string.messenger_public_thursday);
                break;
            case Calendar.FRIDAY:
                result = context.getString(R.string.messenger_public_friday);
                break;
            case Calendar.SATURDAY:
                result = context.getString(R.string.messenger_public_saturday);
                break;
            case Calendar.SUNDAY:
                result = context.getString(R.string.messenger_public_sunday);
                break;
        }
        return result;
    }

    public static String formatHourMinute(final long timestamp) {
        return formatNormalized("HH:mm", timestamp);
    }

    public static String formatTimeZone(String timezone, boolean containsText) {
        // Null or empty input falls back to "+0", and a missing sign becomes "+", so "8" is read
        // as GMT+8. The moment formatted is always the current time.
        if (StringUtil.isEmptyOrNull(timezone))
            timezone = "+0"; // 默认时区
        if (!timezone.startsWith("-") && !timezone.startsWith("+")) {
            timezone = "+" + timezone;
        }
        SimpleDateFormat gmtFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm", LocaleUtil.getSystemLocale2());
        // TimeZone.getTimeZone returns GMT for an ID it cannot parse, while the appended label
        // still shows the given text.
        gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT" + timezone));
        String result = gmtFormat.format(new Date(System.currentTimeMillis()));
        if (containsText)
            result = result + " GMT" + timezone;
        return result;
    }

    public static long startOfTomorrow() {
        Calendar cal = Calendar.getInstance();
        // Setting HOUR_OF_DAY to 24 relies on the lenient Calendar rolling over to 00:00 of the
        // next day.
        cal.set(Calendar.HOUR_OF_DAY, 24);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }


    /** The text followed by the time as yyyyMMddHHmmss (e.g. a file name stamped with the time). */
    public static String appendTime(String text, long time) {
        // A null text contributes nothing, and the stamp uses the default zone with no seconds
        // scaling.
        return (text != null ? text : "") + formatWithPattern("yyyyMMddHHmmss", time);
    }
}
