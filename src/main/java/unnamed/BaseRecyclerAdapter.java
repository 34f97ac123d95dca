package unnamed;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A RecyclerView adapter over a plain list of items; subclasses create the holders and bind each
 * item through onBindItem.
 */
public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<Object> items = new ArrayList<>();

    public BaseRecyclerAdapter() {
    }

    public final List<Object> getItems() {
        return items;
    }

    public void addAll(Collection collection) {
        items.addAll(collection);
    }

    public final void clear() {
        items.clear();
    }

    public int getCount() {
        return getItemCount();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The layout of the rows of a view type; null when the type is unknown.
     */
    public Integer getLayoutIdForType(int viewType) {
        return null;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // rows past the items (a subclass's extra rows) bind no item
        onBindItem(holder, position, position < items.size() ? items.get(position) : null, getItemViewType(position));
    }

    public abstract void onBindItem(RecyclerView.ViewHolder holder, int position, Object item, int viewType);
}
