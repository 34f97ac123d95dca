package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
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

    /**
     * The cursor to hand on for a query of dao's table. The cursor adapters need an "_id" column;
     * the rows' "id" column (else the first one) stands for it.
     */
    public static Cursor wrapCursor(Dao<?, ?> dao, Cursor cursor) {
        if (cursor == null || cursor.getColumnIndex("_id") >= 0) {
            return cursor;
        }
        final int idIndex = Math.max(cursor.getColumnIndex("id"), 0);
        return new CursorWrapper(cursor) {
            @Override
            public int getColumnIndex(String columnName) {
                return "_id".equals(columnName) ? idIndex : super.getColumnIndex(columnName);
            }

            @Override
            public int getColumnIndexOrThrow(String columnName) {
                return "_id".equals(columnName) ? idIndex : super.getColumnIndexOrThrow(columnName);
            }
        };
    }
}
