package unnamed;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * A merged cursor seen as the single cursor of the loader whose row is current, for reading that row.
 */
public class CursorViewBinder extends CursorWrapper {

    public CursorViewBinder(Cursor cursor) {
        super(cursor);
    }
}
