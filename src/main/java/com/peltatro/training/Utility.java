package com.peltatro.training;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Text and time helpers shared by the screens.
 */
public final class Utility {

    private Utility() {
    }

    /**
     * Trims a padded card field and folds each run of inner blanks (NUL padding included) into
     * one space. Null stays null.
     */
    public static String removeWhitespace(String s) {
        if (s == null) {
            return null;
        }
        return s.replace('\u0000', ' ').trim().replaceAll("\\s+", " ");
    }

    /**
     * Turns a server time of day, "HH:mm" or "HH:mm:ss", into 12-hour text such as "1:30 PM".
     * Null gives "", and text that is not such a time comes back unchanged.
     */
    public static String convertAMPM(String time) {
        if (time == null) {
            return "";
        }
        Date d = parseTime(time);
        return d == null ? time : new SimpleDateFormat("h:mm a", Locale.US).format(d);
    }

    /**
     * Length of a training as "h:mm", from its start to its end. A training without an end, or
     * with a time that cannot be read, gives "".
     */
    public static String timeDifferences(String start, String end) {
        Date from = start == null ? null : parseTime(start);
        Date to = end == null ? null : parseTime(end);
        if (from == null || to == null) {
            return "";
        }
        long minutes = (to.getTime() - from.getTime()) / 60000;
        return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
    }

    private static Date parseTime(String time) {
        String pattern = time.trim().length() > 5 ? "HH:mm:ss" : "HH:mm";
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        try {
            return format.parse(time.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Upper-case hex, two characters per byte and no separator. Null gives null.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    public static Date addSecondsToTimeNow(int seconds) {
        return new Date(System.currentTimeMillis() + seconds * 1000L);
    }

    /**
     * The card's birth date, "yyyyMMdd", as "yyyy-MM-dd". Text in another form comes back
     * unchanged.
     */
    public static String convertMyKadDateToStringDate(String myKadDate) {
        SimpleDateFormat card = new SimpleDateFormat("yyyyMMdd", Locale.US);
        card.setLenient(false);
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(card.parse(myKadDate.trim()));
        } catch (ParseException e) {
            return myKadDate;
        }
    }
}
