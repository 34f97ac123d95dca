package unnamed;

/**
 * A model that heads a group of list rows, such as the collection of the articles below it.
 */
public interface HeaderItem {
}
