package unnamed;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * An adapter whose rows fall into groups, each drawn under a header by {@link GridSpacingDecoration}.
 * Rows with the same header id form one group.
 */
public interface SpacedAdapter<VH extends RecyclerView.ViewHolder> {

    /** The id of the header of the row at position; rows of one group share it. */
    long getHeaderId(int position);

    VH onCreateHeaderViewHolder(ViewGroup parent);

    /** Creates the header of the group that starts at position. */
    default VH onCreateHeaderViewHolder(ViewGroup parent, int position) {
        return onCreateHeaderViewHolder(parent);
    }

    void onBindHeaderViewHolder(VH holder, int position);

    int getItemCount();
}
