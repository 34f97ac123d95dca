package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.android.apptools.OrmLiteCursorAdapter;

import java.sql.SQLException;

/**
 * Turns the rows of a loaded cursor into model objects. The rows are shown by a
 * {@link CursorRecyclerAdapter}, so this adapter binds no views itself.
 *
 * @param <T> the object built from a row
 */
public class CursorAdapter<T> extends OrmLiteCursorAdapter<T, View> {
    private final CursorReaderHelper reader = new CursorReaderHelper();

    public CursorAdapter(Context context) {
        super(context);
    }

    /**
     * Subclasses override this for raw queries, reading the columns through {@link #getReader()}.
     */
    @Override
    public T cursorToObject(Cursor cursor) throws SQLException {
        return super.cursorToObject(cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return new View(context);
    }

    @Override
    public void bindView(View itemView, Context context, T item) {
    }

    public final CursorReaderHelper getReader() {
        return reader;
    }

    /**
     * Reads a column of the current row by name; a missing column or a NULL value gives null.
     */
    public static final class CursorReaderHelper {

        private static int index(Cursor cursor, String column) {
            int index = cursor.getColumnIndex(column);
            return index >= 0 && !cursor.isNull(index) ? index : -1;
        }

        public Integer readInteger(Cursor cursor, String column) {
            int index = index(cursor, column);
            return index < 0 ? null : cursor.getInt(index);
        }

        public Long readLong(Cursor cursor, String column) {
            int index = index(cursor, column);
            return index < 0 ? null : cursor.getLong(index);
        }

        public String readString(Cursor cursor, String column) {
            int index = index(cursor, column);
            return index < 0 ? null : cursor.getString(index);
        }

        /** SQLite keeps booleans as 0 or 1. */
        public Boolean readBoolean(Cursor cursor, String column) {
            int index = index(cursor, column);
            return index < 0 ? null : cursor.getInt(index) != 0;
        }
    }
}
