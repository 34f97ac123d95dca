/*
 * Sends app log messages to android.util.Log, dropping any whose java.util.logging.Level is below
 * the logger's own level. Every output method, whatever its name, ends in write. write tests the
 * level, builds the text from an optional prefix, an optional method name, the message and a stack
 * trace, and prints it under a tag cut to 23 characters. It prints at a Log priority mapped from
 * the Level. Many methods are aliases of others and differ only in name. One timer, started at
 * construction and restarted by logTimer, supplies the elapsed milliseconds for timed log calls.
 */
package unnamed;

import android.os.SystemClock;
import android.util.Log;

import java.util.logging.Level;

/**
 * The app's logger: writes to android.util.Log under a tag of at most 23 characters. Messages
 * below the logger's level (INFO unless given) are dropped.
 */
public class Logger {
    /**
     * Longer tags are cut to this length in tag(), so a 30-character tag loses its last 7
     * characters.
     */
    private static final int MAX_TAG_LENGTH = 23;

    /**
     * Threshold fixed at construction; Level.OFF silences every output method, including logTimer.
     */
    private final Level level;
    private final String tag;
    /**
     * Optional prefix put before each message; null means none. Both setTag and setTagSuffix write
     * this field, and the Log tag itself never changes after construction.
     */
    private String tagSuffix;
    /**
     * Start of the elapsed-time window in SystemClock.elapsedRealtime milliseconds, which keep
     * counting through deep sleep and ignore wall-clock changes.
     */
    private long timerStart = SystemClock.elapsedRealtime();

    public Logger(String tag) {
        this(Level.INFO, tag);
    }

    public Logger(Object owner) {
        this(Level.INFO, owner);
    }

    public Logger(Class<?> clazz) {
        this(Level.INFO, LogTags.forClass(clazz));
    }

    public Logger(Level level, String tag) {
        this.level = level;
        this.tag = tag;
    }

    public Logger(Level level, Object owner) {
        // A null owner gives the tag "null" rather than failing on getClass.
        this(level, owner == null ? "null" : LogTags.forClass(owner.getClass()));
    }

    /** Sets the text put before each message, like the artist a fragment shows; null clears it. */
    public void setTag(String tag) {
        this.tagSuffix = tag;
    }

    public void setTagSuffix(String suffix) {
        this.tagSuffix = suffix;
    }

    private String tag() {
        // A null tag prints under "Logger".
        String t = tag == null ? "Logger" : tag;
        return t.length() > MAX_TAG_LENGTH ? t.substring(0, MAX_TAG_LENGTH) : t;
    }

    /**
     * Maps Level thresholds to Log priorities by value, so an in-between level falls to the next
     * lower band. For example, CONFIG (700) is below INFO (800) but at least FINE (500), so it
     * prints as DEBUG; FINEST and ALL print as VERBOSE.
     */
    private static int priorityOf(Level level) {
        int value = level.intValue();
        if (value >= Level.SEVERE.intValue()) return Log.ERROR;
        if (value >= Level.WARNING.intValue()) return Log.WARN;
        if (value >= Level.INFO.intValue()) return Log.INFO;
        if (value >= Level.FINE.intValue()) return Log.DEBUG;
        return Log.VERBOSE;
    }

    // Level tests

    public boolean isLoggable(Level messageLevel) {
        // Compares Level int values: with the logger at WARNING (900), a FINE (500) message is
        // dropped and a SEVERE (1000) one passes. OFF is tested by itself because its value is the
        // largest int, so an OFF message would otherwise pass any threshold.
        return level != Level.OFF && messageLevel != Level.OFF && messageLevel.intValue() >= level.intValue();
    }

    public boolean isLoggable() {
        // Unlike the one-argument form, this only checks that the logger is not OFF, whatever the
        // message level.
        return isEnabled();
    }

    public boolean isEnabled() {
        return level != Level.OFF;
    }

    public boolean isTraceEnabled() {
        return isLoggable(Level.FINEST);
    }

    public boolean isVerboseEnabled() {
        return isLoggable(Level.FINER);
    }

    public boolean isDebugEnabled() {
        return isLoggable(Level.FINE);
    }

    public boolean isDebugLoggable() {
        return isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return isLoggable(Level.INFO);
    }

    public boolean isWarnEnabled() {
        return isLoggable(Level.WARNING);
    }

    public boolean isWarningEnabled() {
        return isWarnEnabled();
    }

    public boolean isErrorEnabled() {
        return isLoggable(Level.SEVERE);
    }

    public boolean isErrorLoggable() {
        return isErrorEnabled();
    }

    // Output

    private void write(Level messageLevel, String method, String msg, Throwable t) {
        // The text is the prefix and a space, the method and a colon, the message, then a newline
        // and the stack trace. Example: prefix "Radio", method "play" and message "start" give
        // "Radio play: start". A null message is appended as "null".
        if (!isLoggable(messageLevel)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        if (tagSuffix != null) {
            sb.append(tagSuffix).append(' ');
        }
        if (method != null) {
            sb.append(method).append(": ");
        }
        sb.append(msg);
        if (t != null) {
            sb.append('\n').append(Log.getStackTraceString(t));
        }
        // Log.println takes the mapped priority, so SEVERE prints as ERROR and FINER as VERBOSE.
        Log.println(priorityOf(messageLevel), tag(), sb.toString());
    }

    public void trace(String msg) {
        write(Level.FINEST, null, msg, null);
    }

    public void verbose(String msg) {
        write(Level.FINER, null, msg, null);
    }

    public void verbose(String method, String msg) {
        write(Level.FINER, method, msg, null);
    }

    public void verbose(String msg, Throwable t) {
        write(Level.FINER, null, msg, t);
    }

    public void v(String method, String msg) {
        verbose(method, msg);
    }

    public void debug(String msg) {
        write(Level.FINE, null, msg, null);
    }

    public void debug(String msg, Throwable t) {
        write(Level.FINE, null, msg, t);
    }

    public void d(String msg, Throwable t) {
        debug(msg, t);
    }

    public void d(String method, String msg, Throwable t) {
        write(Level.FINE, method, msg, t);
    }

    public void info(String msg) {
        write(Level.INFO, null, msg, null);
    }

    public void info(String method, String msg) {
        write(Level.INFO, method, msg, null);
    }

    public void info(String msg, Throwable t) {
        write(Level.INFO, null, msg, t);
    }

    public void warn(String method, String msg) {
        write(Level.WARNING, method, msg, null);
    }

    public void warn(String msg, Throwable t) {
        write(Level.WARNING, null, msg, t);
    }

    public void warn(String method, String msg, Throwable t) {
        write(Level.WARNING, method, msg, t);
    }

    public void w(String msg, Throwable t) {
        warn(msg, t);
    }

    public void w(String method, String msg, Throwable t) {
        warn(method, msg, t);
    }

    public void error(Throwable t) {
        // The throwable's toString is the message; a null throwable prints "null" with no stack
        // trace.
        write(Level.SEVERE, null, String.valueOf(t), t);
    }

    public void error(String msg) {
        write(Level.SEVERE, null, msg, null);
    }

    public void error(String msg, Throwable t) {
        write(Level.SEVERE, null, msg, t);
    }

    public void error(String method, String msg) {
        write(Level.SEVERE, method, msg, null);
    }

    public void error(String method, String msg, Throwable t) {
        write(Level.SEVERE, method, msg, t);
    }

    public void errorWithoutTrace(String method, String msg) {
        error(method, msg);
    }

    public void logError(String method, String msg) {
        error(method, msg);
    }

    public void logError(String method, String msg, Throwable t) {
        error(method, msg, t);
    }

    public void logErrorMessage(String method, String msg) {
        error(method, msg);
    }

    public void e(String method, String msg) {
        error(method, msg);
    }

    public void e(String method, String msg, Throwable t) {
        error(method, msg, t);
    }

    public void e(String msg, Throwable t) {
        error(msg, t);
    }

    public void log(String msg) {
        write(Level.INFO, null, msg, null);
    }

    public void log(String method, String msg) {
        write(Level.INFO, method, msg, null);
    }

    public void log(String method, String msg, Throwable t) {
        write(Level.INFO, method, msg, t);
    }

    public void log(Level messageLevel, String method, String msg) {
        write(messageLevel, method, msg, null);
    }

    /** With timed set, the message carries the milliseconds since the last logTimer call. */
    public void log(Level messageLevel, String method, boolean timed, String element, String msg) {
        // Tested before building the text so that dropped messages cost no string work; write then
        // tests the same level again.
        if (!isLoggable(messageLevel)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        if (timed) {
            // Measures from the last logTimer call, or from construction, and does not restart the
            // timer, so repeated timed calls show growing values.
            sb.append('[').append(SystemClock.elapsedRealtime() - timerStart).append(" ms] ");
        }
        if (element != null) {
            sb.append(element).append(": ");
        }
        sb.append(msg);
        write(messageLevel, method, sb.toString(), null);
    }

    /** Logs the time since the previous call and restarts the timer. */
    public void logTimer(String method, String msg) {
        long now = SystemClock.elapsedRealtime();
        long elapsed = now - timerStart;
        // The timer restarts even when nothing is printed, so the next interval is measured from
        // this call.
        timerStart = now;
        if (isEnabled()) {
            // Printed at the logger's own level, which always passes isLoggable once the logger is
            // not OFF. Example: timerStart 1000 and now 1250 append " (250 ms)".
            write(level, method, msg + " (" + elapsed + " ms)", null);
        }
    }

    // Short forms used by some callers: a() = isDebugEnabled, d() = isWarnEnabled,
    // a(String) = debug, a(method, msg, t) = warn, b(String) = warn.

    public boolean a() {
        return isDebugEnabled();
    }

    public boolean d() {
        return isWarnEnabled();
    }

    public void a(String msg) {
        debug(msg);
    }

    public void a(String method, String msg, Throwable t) {
        warn(method, msg, t);
    }

    public void b(String msg) {
        write(Level.WARNING, null, msg, null);
    }
}
