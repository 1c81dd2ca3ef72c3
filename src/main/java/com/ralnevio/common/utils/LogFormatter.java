/*
 * Formats java.util.logging records as single logcat-style lines: a local timestamp, a severity
 * tag, the formatted message and, when present, the thrown exception's stack trace, ending in a
 * newline. format builds the line, and the private helpers first map the logging Level to an
 * android.util.Log priority and then map that priority to its tag letter.
 */
package com.ralnevio.common.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {

    @Override
    public String format(LogRecord rec) {
        StringBuilder sb = new StringBuilder();

        // Each tag carries its own leading space and trailing slash, and the message follows the
        // slash directly, so a warning reads as "<timestamp> W/<message>".
        sb.append(getDate(rec))
                .append(getLogCatLevel(rec))
                .append(getLogCatMessage(rec))
                .append('\n');

        return sb.toString();
    }

    private String formattedBy(Date date) {
        if (date == null) {
            return null;
        }

        // A new SimpleDateFormat is made on each call, so concurrent format calls never share an
        // instance; the class is not thread-safe.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        return formatter.format(date);
    }

    private String getDate(LogRecord rec) {
        return formattedBy(new Date(rec.getMillis()));
    }

    private String getLogCatMessage(LogRecord rec) {
        // formatMessage from the base Formatter fills in the record's parameters and applies its
        // resource bundle, if any.
        String msg = formatMessage(rec);
        if (rec.getThrown() != null) {
            msg += Log.getStackTraceString(rec.getThrown());
        }
        return msg;
    }

    private int getAndroidLevel(Level level) {
        if (Level.SEVERE.equals(level)) {
            return Log.ERROR;
        } else if (Level.WARNING.equals(level)) {
            return Log.WARN;
        } else if (Level.INFO.equals(level)) {
            // INFO and every level below it, such as CONFIG and FINE, map to DEBUG, so they print
            // with the D tag.
            return Log.DEBUG;
        } else {
            return Log.DEBUG;
        }
    }

    private String getLogCatLevel(LogRecord rec) {
        switch (getAndroidLevel(rec.getLevel())) {
            case Log.WARN:
                return " W/";
            case Log.INFO:
                return " I/";
            case Log.ERROR:
                return " E/";
            case Log.DEBUG:
            default:
                return " D/";
        }
    }
}
