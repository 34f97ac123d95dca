package unnamed;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers over ORMLite DAOs.
 */
public final class DaoUtils {

    private DaoUtils() {
    }

    /** The ids of the given objects, in order. */
    public static <T, ID> List<ID> getListOfIds(Dao<T, ID> dao, List<? extends T> items) throws SQLException {
        if (items == null) {
            return null;
        }
        List<ID> ids = new ArrayList<>();
        for (T item : items) {
            if (item != null) {
                ids.add(dao.extractId(item));
            }
        }
        return ids;
    }
}
