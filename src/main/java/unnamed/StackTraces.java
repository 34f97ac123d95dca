/*
 * Turns a stack trace into log text, one "\n\tat " line per frame, with no trailing newline; a
 * null array gives an empty string.
 */
package unnamed;

/** Formats stack traces for log messages. */
public final class StackTraces {
    private StackTraces() {
    }

    public static String format(StackTraceElement[] stackTrace) {
        StringBuilder sb = new StringBuilder();
        if (stackTrace != null) {
            for (StackTraceElement element : stackTrace) {
                sb.append("\n\tat ").append(element);
            }
        }
        return sb.toString();
    }
}
