package unnamed;

/**
 * Gives access to the app's database helper.
 */
public interface DatabaseHelper {

    OrmLiteWrapper getOrmLiteWrapper();

    OrmLiteWrapper getHelper();
}
