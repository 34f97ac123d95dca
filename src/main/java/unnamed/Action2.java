package unnamed;

/**
 * An action on one item.
 */
public interface Action2<T> {
    void call(T item);
}
