/*
 * Logs an error under its owner's name, adding the method when given. A missing Throwable is
 * replaced by a fresh one, so the stack of the reporting call is still logged.
 */
package unnamed;

/**
 * Logs errors of one owner with their stack trace, through the owner's logger.
 */
public class ErrorReporter {
    private final String owner;
    private final Logger logger;

    public ErrorReporter(Object owner, Logger logger) {
        // An instance of a class Foo gives the owner "Foo", so report("load", ...) logs under
        // "Foo.load"; a null owner gives "null".
        this(owner == null ? "null" : owner.getClass().getSimpleName(), logger);
    }

    public ErrorReporter(String owner, Logger logger) {
        this.owner = owner;
        this.logger = logger;
    }

    public void report(String method, String message, Throwable t) {
        logger.error(owner + "." + method, message, t != null ? t : new Throwable());
    }

    public void report(String message, Throwable t) {
        logger.error(owner, message, t != null ? t : new Throwable());
    }

    public void report(String message) {
        report(message, null);
    }
}
