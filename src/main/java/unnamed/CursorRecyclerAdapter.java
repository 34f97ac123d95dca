package unnamed;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Shows the rows of a {@link CursorAdapter}'s cursor, one data-bound layout per row, in a grid of
 * {@link #getSpanCount(int)} columns.
 *
 * @param <CursorData> the object the cursor adapter builds from a row
 * @param <VDB>        the binding of the row layout
 */
public abstract class CursorRecyclerAdapter<CursorData, VDB extends ViewDataBinding>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final CursorAdapter<CursorData> cursorAdapter;

    public CursorRecyclerAdapter(CursorAdapter<CursorData> cursorAdapter) {
        this.cursorAdapter = cursorAdapter;
    }

    public final CursorAdapter<CursorData> getCursorAdapter() {
        return cursorAdapter;
    }

    /** The layout of the rows of the given view type. */
    public abstract int getLayoutRes(int viewType);

    /** Binds a row: its view and binding, adapter position, view type, model and positioned cursor. */
    public abstract void onBindItemView(View itemView, VDB binding, int position, int viewType, CursorData row, Cursor cursor);

    /** The number of columns; width is the width of the RecyclerView. */
    public int getSpanCount(int width) {
        return 1;
    }

    /** The number of columns the row at position fills. */
    public int getSpanSize(int position) {
        return 1;
    }

    /** Called once for each binding created, before it is bound to a row. */
    public void onBindingCreated(int layoutRes, ViewDataBinding binding) {
    }

    /** The view type of the row at position: the view type of its loader in a merged cursor, else 0. */
    public final int getItemViewTypeAt(int position) {
        if (cursorAdapter instanceof MergeCursorAdapter) {
            return ((MergeCursorAdapter) cursorAdapter).getViewTypeAt(position);
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        return cursorAdapter.getCount();
    }

    /** The layout of the row, so that rows of different layouts never share a view holder. */
    @Override
    public int getItemViewType(int position) {
        return getLayoutRes(getItemViewTypeAt(position));
    }

    /** Gives the RecyclerView a grid of this adapter's columns, also after a swapAdapter. */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        int spanCount = Math.max(1, getSpanCount(recyclerView.getWidth()));
        final GridLayoutManager layoutManager;
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(spanCount);
        } else {
            layoutManager = new GridLayoutManager(recyclerView.getContext(), spanCount);
            recyclerView.setLayoutManager(layoutManager);
        }
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return Math.min(layoutManager.getSpanCount(), Math.max(1, CursorRecyclerAdapter.this.getSpanSize(position)));
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewDataBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), viewType, parent, false);
        onBindingCreated(viewType, binding);
        return new BindingViewHolder(binding);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CursorData row = cursorAdapter.getTypedItem(position);
        Cursor cursor = cursorAdapter.getCursor();
        cursor.moveToPosition(position);
        VDB binding = (VDB) ((BindingViewHolder) holder).binding;
        onBindItemView(holder.itemView, binding, position, getItemViewTypeAt(position), row, cursor);
        binding.executePendingBindings();
    }

    /** Holds the binding of a row. */
    public static final class BindingViewHolder extends RecyclerView.ViewHolder {
        public final ViewDataBinding binding;

        public BindingViewHolder(ViewDataBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
