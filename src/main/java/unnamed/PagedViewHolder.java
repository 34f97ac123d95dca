package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Paged View Holder
 * ================
 * <p>
 * A base view holder for rows from a paged list data source.
 */
public class PagedViewHolder<VM, ModelContext> extends RecyclerView.ViewHolder {
    /**
     * Holds whatever the second constructor argument was; LoadingViewHolder passes its view type
     * here.
     */
    int position;
    /**
     * Paged View Holder constructor.
     *
     * @param itemView object item layout view
     */
    public PagedViewHolder(View itemView, int position) {
        super(itemView);
        this.position = position;
    }
}
