package unnamed;

/**
 * A {@link CursorManager} told of each new merged cursor.
 */
public abstract class CursorChangeListener extends CursorManager {
}
