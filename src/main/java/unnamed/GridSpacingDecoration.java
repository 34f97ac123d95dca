/*
 * Gives the first item of each header group a top offset equal to its header's height, and draws
 * the header into that gap over the list. A group is a run of adjacent positions with the same
 * SpacedAdapter header id. Each header id's view is created, bound, measured and laid out once,
 * then cached. getItemOffsets and onDrawOver both reuse it until the adapter reports a full
 * change.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.LongSparseArray;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the header of each group of a {@link SpacedAdapter} above the group's first row, in the
 * space it leaves there.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final SpacedAdapter adapter;
    /**
     * Keyed by header id, not position, so a group whose id appears again further down reuses the
     * same header view.
     */
    private final LongSparseArray<RecyclerView.ViewHolder> headers = new LongSparseArray<>();

    public GridSpacingDecoration(SpacedAdapter adapter) {
        this.adapter = adapter;
        if (adapter instanceof RecyclerView.Adapter) {
            // Rebuild the headers when the rows change.
            ((RecyclerView.Adapter<?>) adapter).registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    // Only a full onChanged clears the cache; headers are rebuilt on the next
                    // offset or draw pass.
                    headers.clear();
                }
            });
        }
    }

    private boolean startsGroup(int position) {
        // With header ids [5, 5, 7], position 0 starts a group, position 1 does not, and position
        // 2 does because 7 differs from 5.
        return position == 0 || adapter.getHeaderId(position) != adapter.getHeaderId(position - 1);
    }

    @SuppressWarnings("unchecked")
    private View getHeader(RecyclerView parent, int position) {
        long headerId = adapter.getHeaderId(position);
        RecyclerView.ViewHolder holder = headers.get(headerId);
        if (holder == null) {
            holder = adapter.onCreateHeaderViewHolder(parent, position);
            adapter.onBindHeaderViewHolder(holder, position);
            View header = holder.itemView;
            if (header.getLayoutParams() == null) {
                header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Width is fixed to the list's width and height is left unbounded, less the list's
            // padding, so the header takes its natural height at full width.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
            int childWidth = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), header.getLayoutParams().width);
            int childHeight = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), header.getLayoutParams().height);
            header.measure(childWidth, childHeight);
            // Laid out at the origin; onDrawOver moves the canvas to the right place instead of
            // moving the view.
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
            headers.put(headerId, holder);
        }
        return holder.itemView;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Skips views with no adapter position and positions past the adapter's current count.
        if (position != RecyclerView.NO_POSITION && position < adapter.getItemCount() && startsGroup(position)) {
            outRect.set(0, getHeader(parent, position).getHeight(), 0, 0);
        } else {
            outRect.setEmpty();
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || position >= adapter.getItemCount() || !startsGroup(position)) {
                continue;
            }
            View header = getHeader(parent, position);
            canvas.save();
            // Puts the header's bottom edge on the child's top, inside the gap getItemOffsets
            // reserved, offset by the list's left padding.
            canvas.translate(parent.getPaddingLeft(), child.getTop() - header.getHeight());
            header.draw(canvas);
            canvas.restore();
        }
    }
}
