/*
 * Base of ORMLite models: static helpers fetch a model class's DAO or all of its rows through
 * OrmLiteWrapper, and getId asks a DAO for this row's id.
 */
package unnamed;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

/**
 * Base of the ORMLite models whose rows are compared by id during the sync.
 */
public abstract class BaseModel<ID> {

    /**
     * A SQLException from the lookup becomes an unchecked IllegalStateException that names the
     * class, so callers need no try block.
     */
    public static <T, ID> Dao<T, ID> getDao(OrmLiteWrapper ormLiteWrapper, Class<T> clazz) {
        try {
            return ormLiteWrapper.getDao(clazz);
        } catch (SQLException e) {
            throw new IllegalStateException("no dao for " + clazz.getSimpleName(), e);
        }
    }

    public static <T> List<T> getAll(OrmLiteWrapper ormLiteWrapper, Class<T> clazz) throws SQLException {
        return getDao(ormLiteWrapper, clazz).queryForAll();
    }

    /**
     * Returns null when the DAO fails to extract the id; the cast to ID is unchecked.
     */
    @SuppressWarnings("unchecked")
    public ID getId(Dao dao) {
        try {
            return (ID) dao.extractId(this);
        } catch (SQLException e) {
            return null;
        }
    }
}
