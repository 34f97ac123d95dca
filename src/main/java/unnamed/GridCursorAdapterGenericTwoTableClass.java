package unnamed;

import android.content.Context;
import android.database.Cursor;

/**
 * Cursor adapter for rows that join an item table (such as Content) to a group table (such as
 * ContentCollection). Each row becomes a {@link ComponentRegistry} holding the models it carries.
 */
public abstract class GridCursorAdapterGenericTwoTableClass extends CursorAdapter<ComponentRegistry> {

    public GridCursorAdapterGenericTwoTableClass(Context context) {
        super(context);
    }

    /** The item model of the current row. */
    public abstract Object createPrimaryObject(Cursor cursor);

    /** The group model of the current row. */
    public abstract Object createSecondaryObject(Cursor cursor);

    /** Whether each row carries an item model. */
    public abstract boolean includesSecondaryTable();

    /** Whether each row carries a group model of its own. */
    public boolean excludesSecondaryTable() {
        return true;
    }

    /** Whether the query selects the table's columns under their aliases. */
    public abstract boolean isTableVisible(String tableName);

    /**
     * The name under which the query selects tableName.columnName: the models' column alias
     * ("ContentCollection__id") when the table is aliased, else the plain column name.
     */
    public final String getColumnIndex(String tableName, String columnName) {
        return isTableVisible(tableName) ? tableName + "__" + columnName : columnName;
    }

    @Override
    public ComponentRegistry cursorToObject(Cursor cursor) {
        ComponentRegistry registry = new ComponentRegistry();
        if (includesSecondaryTable()) {
            registry.register(createPrimaryObject(cursor));
        }
        if (excludesSecondaryTable()) {
            registry.register(createSecondaryObject(cursor));
        }
        return registry;
    }
}
