package unnamed;

import android.content.Context;
import android.database.Cursor;

import java.sql.SQLException;

/**
 * Cursor adapter over an {@link OrmLiteCursor}: each row is turned into an object by the view type of
 * the loader it came from.
 */
public abstract class MergeCursorAdapter extends CursorAdapter<Object> {

    public MergeCursorAdapter(Context context) {
        super(context);
    }

    public abstract Object createObjectForViewType(CursorViewBinder viewBinder, int viewType) throws SQLException;

    public abstract int getViewTypeForLoaderId(int loaderId);

    /** The view type of the row at position. */
    public final int getViewTypeAt(int position) {
        Cursor cursor = getCursor();
        if (cursor instanceof OrmLiteCursor) {
            return getViewTypeForLoaderId(((OrmLiteCursor) cursor).getLoaderId(position));
        }
        return -1;
    }

    @Override
    public Object cursorToObject(Cursor cursor) throws SQLException {
        return createObjectForViewType(new CursorViewBinder(cursor), getViewTypeAt(cursor.getPosition()));
    }
}
