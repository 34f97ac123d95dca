package unnamed;

/**
 * Gives the key of an item, with the help of a second object (e.g. its DAO).
 */
public interface KeyExtractor<T, D, K> {
    K invoke(T item, D helper);
}
