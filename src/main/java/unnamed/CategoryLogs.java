/*
 * Supplies one shared Logger for the category view model classes.
 */
package unnamed;

public final class CategoryLogs {

    public static final Logger getLogger() {
        return logger;
    }

    private static final Logger logger = new Logger("CategoryViewModel.kt");
}
