package unnamed;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;
import android.database.MergeCursor;

/**
 * The cursors of several loaders one after the other, in the order the loaders were registered.
 * Closing it leaves the loaders' cursors open, as their loaders own them.
 */
public class OrmLiteCursor extends MergeCursor {
    private final Cursor[] cursors;
    private final int[] loaderIds;

    public OrmLiteCursor(Cursor[] cursors, int[] loaderIds) {
        super(keepOpen(cursors));
        this.cursors = cursors;
        this.loaderIds = loaderIds;
    }

    private static Cursor[] keepOpen(Cursor[] cursors) {
        if (cursors.length == 0) {
            // no loader has a cursor (all reset): an empty result that still has a row id column
            return new Cursor[]{new MatrixCursor(new String[]{"_id"})};
        }
        Cursor[] wrapped = new Cursor[cursors.length];
        for (int i = 0; i < cursors.length; i++) {
            wrapped[i] = new CursorWrapper(cursors[i]) {
                @Override
                public void close() {
                }
            };
        }
        return wrapped;
    }

    /**
     * The row id column: CursorAdapter asks for "_id", the app's tables call it "id".
     */
    @Override
    public int getColumnIndex(String columnName) {
        int index = super.getColumnIndex(columnName);
        return index < 0 && "_id".equals(columnName) ? super.getColumnIndex("id") : index;
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) {
        int index = getColumnIndex(columnName);
        return index >= 0 ? index : super.getColumnIndexOrThrow(columnName);
    }

    /** The id of the loader whose cursor holds the row at position, or -1. */
    public int getLoaderId(int position) {
        int start = 0;
        for (int i = 0; i < cursors.length; i++) {
            int count = cursors[i].getCount();
            if (position >= start && position < start + count) {
                return loaderIds[i];
            }
            start += count;
        }
        return -1;
    }
}
