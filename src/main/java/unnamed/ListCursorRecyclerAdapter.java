package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.ViewGroup;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A {@link CursorRecyclerAdapter} over joined item and group rows, ordered by group. Each group is
 * drawn under a header (see {@link GridSpacingDecoration}) built from the group model of its rows.
 *
 * @param <HeaderT> the group model, e.g. ContentCollection
 * @param <ItemT>   the item model, e.g. Content
 */
public abstract class ListCursorRecyclerAdapter<CursorData, VDB extends ViewDataBinding, HeaderT extends HeaderItem, ItemT>
        extends CursorRecyclerAdapter<CursorData, VDB> implements SpacedAdapter<RecyclerView.ViewHolder> {

    /** Header id of the rows that have no group. */
    private static final long NO_GROUP_ID = -2L;

    private final Context context;
    private final GridCursorAdapterGenericTwoTableClass twoTableAdapter;

    @SuppressWarnings("unchecked")
    public ListCursorRecyclerAdapter(Context context, GridCursorAdapterGenericTwoTableClass twoTableAdapter) {
        super((CursorAdapter<CursorData>) (CursorAdapter<?>) twoTableAdapter);
        this.context = context;
        this.twoTableAdapter = twoTableAdapter;
    }

    public final Context getContext() {
        return context;
    }

    /** The column whose value changes where a new group starts. */
    public abstract String getIdColumnName(CursorAdapter cursorAdapter);

    /**
     * Creates the header of the group at the cursor's row. placeholderAtStart is true when the
     * first rows belong to no group.
     */
    public abstract RecyclerView.ViewHolder onCreateHeaderViewHolder(Cursor cursor, ViewGroup parent, boolean placeholderAtStart);

    public abstract void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, HeaderT header);

    private Cursor moveTo(int position) {
        Cursor cursor = twoTableAdapter.getCursor();
        cursor.moveToPosition(position);
        return cursor;
    }

    @Override
    public long getHeaderId(int position) {
        Cursor cursor = moveTo(position);
        int index = cursor.getColumnIndex(getIdColumnName(twoTableAdapter));
        return index < 0 || cursor.isNull(index) ? NO_GROUP_ID : cursor.getLong(index);
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return onCreateHeaderViewHolder(parent, 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int position) {
        boolean placeholderAtStart = getHeaderId(0) == NO_GROUP_ID;
        return onCreateHeaderViewHolder(moveTo(position), parent, placeholderAtStart);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindHeaderViewHolder(holder, (HeaderT) twoTableAdapter.createSecondaryObject(moveTo(position)));
    }
}
