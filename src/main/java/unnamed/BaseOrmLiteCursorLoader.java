package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;

/**
 * A {@link DatabaseCursorLoader} whose DAO and query the subclass builds from the database helper
 * and the loader's arguments, when first needed.
 */
public abstract class BaseOrmLiteCursorLoader<T> extends DatabaseCursorLoader<T> {
    private final DatabaseHelper databaseHelper;
    private final Bundle args;

    public BaseOrmLiteCursorLoader(Context context, DatabaseHelper databaseHelper, Bundle args) {
        super(context, null, null);
        this.databaseHelper = databaseHelper;
        this.args = args;
    }

    public abstract PreparedQuery<T> createQuery(DatabaseHelper databaseHelper, Bundle args);

    public abstract Dao<T, ?> getDao(DatabaseHelper databaseHelper);

    @Override
    public Dao<T, ?> getDao() {
        if (mDao == null) {
            mDao = getDao(databaseHelper);
        }
        return mDao;
    }

    @Override
    public PreparedQuery<T> getQuery() {
        if (mQuery == null) {
            mQuery = createQuery(databaseHelper, args);
        }
        return mQuery;
    }

    /** The cursor to hand on for a query of dao's table. */
    public static Cursor wrapCursor(Dao<?, ?> dao, Cursor cursor) {
        return cursor;
    }
}
