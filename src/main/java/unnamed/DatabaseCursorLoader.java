package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import androidx.loader.content.AsyncTaskLoader;

import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.support.DatabaseConnection;

import java.sql.SQLException;

/**
 * Loads the cursor of an ORMLite query in the background and loads it again when the DAO reports
 * a change to its table.
 */
public class DatabaseCursorLoader<T> extends AsyncTaskLoader<Cursor> implements Dao.DaoObserver {
    // Not named dao and query: Kotlin subclasses would read these fields instead of the getters.
    protected Dao<T, ?> mDao;
    protected PreparedQuery<T> mQuery;
    protected Cursor cursor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DatabaseCursorLoader(Context context, Dao<T, ?> dao, PreparedQuery<T> query) {
        super(context);
        this.mDao = dao;
        this.mQuery = query;
    }

    public Dao<T, ?> getDao() {
        return mDao;
    }

    public PreparedQuery<T> getQuery() {
        return mQuery;
    }

    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public Cursor loadInBackground() {
        Dao<T, ?> dao = getDao();
        PreparedQuery<T> query = getQuery();
        try {
            DatabaseConnection connection = dao.getConnectionSource().getReadOnlyConnection(dao.getTableName());
            AndroidCompiledStatement statement = (AndroidCompiledStatement) query.compile(connection, query.getType());
            Cursor cursor = statement.getCursor();
            // Fill the cursor window here, off the main thread.
            cursor.getCount();
            return cursor;
        } catch (SQLException e) {
            throw new IllegalStateException("Could not load the cursor of " + query, e);
        }
    }

    @Override
    public void deliverResult(Cursor newCursor) {
        if (isReset()) {
            if (newCursor != null) {
                newCursor.close();
            }
            return;
        }
        Cursor oldCursor = cursor;
        cursor = newCursor;
        if (isStarted()) {
            super.deliverResult(newCursor);
        }
        if (oldCursor != null && oldCursor != newCursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        getDao().registerObserver(this);
        if (cursor == null || takeContentChanged()) {
            forceLoad();
        } else {
            deliverResult(cursor);
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor canceled) {
        if (canceled != null && !canceled.isClosed()) {
            canceled.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
        if (mDao != null) {
            mDao.unregisterObserver(this);
        }
    }

    /** The DAO reports changes on the thread that wrote; the loader is told on the main thread. */
    @Override
    public void onChange() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onContentChanged();
            }
        });
    }
}
