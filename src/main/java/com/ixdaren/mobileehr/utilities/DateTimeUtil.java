package com.ixdaren.mobileehr.utilities;

import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.ixdaren.mobileehr.app.App;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateTimeUtil {
    /**
     * Converts parameter to the local date format, which may similar to the following: 10/30/17
     */
    public static String toShortDateString(Date dateTime) {
        if(dateTime == null)
            return "";
        return DateFormat.getDateFormat(App.AppContext).format(dateTime);
    }

    /**
     * Converts parameter to the local time format, which may similar to the following: 12:52 PM
     */
    public static String toShortTimeString(Date dateTime) {
        if(dateTime == null)
            return "";
        return DateFormat.getTimeFormat(App.AppContext).format(dateTime);
    }

    /**
     * Converts parameter to a 24-hour time string with seconds, similar to the following: 16:51:00
     * @param dateTime DateTime for which to obtain string representation
     */
    public static String toShortTimeStringWithSeconds (Date dateTime) {
        if(dateTime == null)
            return "";
        return toFormattedDateString(dateTime, "HH:mm:ss");
    }

    public static String toShortDateTimeString(Date dateTime) {
        String datePart = toShortDateString(dateTime);
        String timePart = toShortTimeString(dateTime);
        // A null date yields a single space, because both parts return "".
        return datePart + " " + timePart;
    }

    /**
     * Returns the short date for the date if it's not today.  Otherwise, returns the short time by the current locale
     */
    public static String toShortDateOrTimeString(Date dateTime) {
        if(dateTime == null)
            return "";
        // "Today" is measured against the current day in the default time zone.
        if(DateUtils.isToday(dateTime.getTime())) {
            return toShortTimeString(dateTime);
        }
        else
            return toShortDateString(dateTime);
    }

    /**
     * Formats the date according to the specified pattern
     * @param dateTime Date to format into string format
     * @param dateFormatPattern Pattern applied to the formatter
     * @return Date as string formatted according to the specified formatPattern
     */
    public static String toFormattedDateString (Date dateTime, String dateFormatPattern) {
        if(dateTime == null)
            return "";
        // Builds a new formatter on every call, since SimpleDateFormat keeps mutable state; only
        // the pattern is replaced, so month and day names still follow the default locale.
        SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
        sdf.applyPattern(dateFormatPattern);
        return sdf.format(dateTime);

    }

    /**
     * Indicates whether the month, day, and year of the parameter date matches the epoch of 1/1/1970
     * @param date Date to check
     * @return True if the date part matches 1/1/1970, otherwise false (including cases where the parameter is null)
     */
    public static boolean datePartMatchesEpoch(Date date) {
        if(date == null)
            return false;
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // Fields are read in the device's default time zone, so instant 0 viewed from UTC-5 is
        // 12/31/1969 and returns false.
        return (year == 1970 && month == Calendar.JANUARY && day ==1);
    }

    public static Date addMonths(Date dateTime, int months) {
        if(dateTime == null)
            throw new IllegalArgumentException("dateTime cannot be null");
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateTime);
        // Calendar clamps to the end of the month, so January 31 plus one month gives the last day
        // of February.
        cal.add(Calendar.MONTH, months);
        return cal.getTime();
    }

    public static Date addWeeks(Date dateTime, int weeks) {
        if(dateTime == null)
            throw new IllegalArgumentException("dateTime cannot be null");
        // Multiplies in int, so very large week counts overflow before any days are added.
        int days = weeks * 7;
        return addDays(dateTime, days);
    }

    public static Date addDays(Date dateTime, int days) {
        if(dateTime == null)
            throw new IllegalArgumentException("dateTime cannot be null");
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateTime);
        // Adding whole days keeps the local time of day across daylight saving changes.
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    public static Date addHours(Date dateTime, int hours) {
        if(dateTime == null)
            throw new IllegalArgumentException("dateTime cannot be null");
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateTime);
        cal.add(Calendar.HOUR_OF_DAY, hours);
        return cal.getTime();
    }

    public static Date addMinutes(Date dateTime, int minutes) {
        if(dateTime == null)
            throw new IllegalArgumentException("dateTime cannot be null");
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateTime);
        cal.add(Calendar.MINUTE, minutes);
        return cal.getTime();
    }

    public static Date addMilliseconds(Date dateTime, int milliseconds) {
        if(dateTime == null)
            throw new IllegalArgumentException("dateTime cannot be null");
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateTime);
        cal.add(Calendar.MILLISECOND, milliseconds);
        return cal.getTime();
    }

    public static String toTimeZoneOffsetString(Date dateTime) {
        if(dateTime == null)
            throw new IllegalArgumentException("dateTime cannot be null");
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateTime);
        // get offset in milliseconds
        int rawOffset = cal.getTimeZone().getOffset(dateTime.getTime());
        // convert to minutes
        int rawOffsetInMinutes = rawOffset / 60000;
        int hours = rawOffsetInMinutes / 60;
        // Integer division truncates toward zero, so the sign stays on the hours. For example,
        // -330 minutes gives hours -5 and minutes |-330 + 300| = 30, formatted as "-0530".
        int absMinutes = Math.abs(rawOffsetInMinutes - (hours * 60));
        // %+03d always prints a sign and at least two digits, e.g. 5 becomes "+05".
        return String.format(Locale.US, "%+03d%02d", hours, absMinutes);
    }

    public static Date newDateOrNull(Date date) {
        if(date == null)
            return null;
        // Returns a separate copy, because Date is mutable.
        return new Date(date.getTime());
    }

    public static long timeDifference(Date firstDate, Date secondDate) {
        // Positive when secondDate is later; result in milliseconds; neither argument may be null.
        return secondDate.getTime() - firstDate.getTime();
    }

    /**
     * Zeroes out the time portion of the parameter
     * @param dateTime Date containing time to remove
     * @return Date with no time portion (hours, minutes, seconds, and milliseconds set to zero)
     */
    public static Date truncateTime(Date dateTime) {
        if(dateTime == null)
            throw new IllegalArgumentException("dateTime cannot be null");
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateTime);
        // Midnight is computed in the device's default time zone.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Returns offset of parameter date's time zone from UTC time (including daylight saving time differences)
     * @param dateTime Date of which to determine time zone offset from UTC time
     * @return Offset in milliseconds of parameter date's time zone from UTC time, including daylight saving time difference
     */
    public static int offsetFromUTCIncludingDaylightSavingTimeOffset(Date dateTime) {
        if(dateTime == null)
            throw new IllegalArgumentException("dateTime cannot be null");
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateTime);
        // Same as the offset used by toTimeZoneOffsetString, but returned in milliseconds.
        return cal.getTimeZone().getOffset(dateTime.getTime());
    }

    public static Date convertToAbsoluteTime(Date relativeTime) {
        if(relativeTime == null) {
            return null;
        }
        final Calendar oldCal = Calendar.getInstance();
        oldCal.setTime(relativeTime);
        final Calendar newCal = Calendar.getInstance();
        // Keeps only the time of day from the input and moves it to January 1 of year 1 in the
        // default time zone; set() leaves milliseconds from "now", hence the next line.
        newCal.set(1, 0, 1, oldCal.get(Calendar.HOUR_OF_DAY), oldCal.get(Calendar.MINUTE), oldCal.get(Calendar.SECOND));
        newCal.set(Calendar.MILLISECOND, oldCal.get(Calendar.MILLISECOND));
        return newCal.getTime();
    }

    /**
     * Indicates whether the parameter is a valid time zone ID
     * @param timeZoneID String value that should contain a valid time zone ID
     * @return True if the parameter is NOT a valid time zone ID, otherwise false
     */
    public static boolean isInvalidTimeZoneID(String timeZoneID) {
        // Exact, case-sensitive match against the platform's zone IDs; a null ID never matches and
        // so returns true (invalid).
        final String[] ids = TimeZone.getAvailableIDs();
        for (String id : ids) {
            if (id.equals(timeZoneID))
                return false;
        }
        return true;
    }

    /**
     * Converts a date/time from the source time zone to the target time zone.
     * @param sourceDate Date to convert
     * @param parameterTimeZone Time zone the source date is expressed in
     * @param targetTimeZone Time zone to convert to
     * @return Date shifted by the difference between the two time zone offsets
     */
    public static Date convertDateFromTimeZoneToTimeZone(Date sourceDate, TimeZone parameterTimeZone, TimeZone targetTimeZone) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(sourceDate);
        final long sourceDateTimeMilliseconds = cal.getTimeInMillis();
        final long parameterTimeZoneOffsetMilliseconds = parameterTimeZone.getOffset(sourceDateTimeMilliseconds);
        final long clientTimeZoneOffsetMilliseconds = targetTimeZone.getOffset(sourceDateTimeMilliseconds);
        // Offsets are taken at the source instant. For example, with a source zone of UTC-5
        // (-18,000,000 ms) and a target of UTC+1 (3,600,000 ms), the result is the source plus
        // 21,600,000 ms (6 hours). Null arguments are not checked.
        return new Date(sourceDateTimeMilliseconds - (parameterTimeZoneOffsetMilliseconds - clientTimeZoneOffsetMilliseconds));
    }

    /**
     * Parses the parameter using the short date format.  Throws an exception if it can't be parsed, and allows the caller to determine how to deal with invalid values
     * @param shortDateFormattedValue Value to parse
     * @return Date parsed from the value
     * @throws ParseException when the value is formatted invalidly
     */
    public static Date parse(String shortDateFormattedValue) throws ParseException {
        // The same format as toShortDateString, so its text parses back.
        final java.text.DateFormat dateFormat = DateFormat.getDateFormat(App.AppContext);
        return dateFormat.parse(shortDateFormattedValue);
    }
}
