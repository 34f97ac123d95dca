package unnamed;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

/**
 * Deletes the link rows that point at one object.
 */
public final class ContentRelationDeleter {

    private ContentRelationDeleter() {
    }

    /** DELETE FROM the dao's table WHERE columnName = id. */
    public static <T, ID> int deleteRelations(Dao<T, ID> dao, String columnName, Object id) throws SQLException {
        DeleteBuilder<T, ID> deleteBuilder = dao.deleteBuilder();
        deleteBuilder.where().eq(columnName, id);
        return deleteBuilder.delete();
    }
}
