/*
 * A GridView that wraps its adapter in FramedAdapter, so header views fill the first positions and
 * footer views the last. FramedAdapter shifts each position by the header count to reach the
 * wrapped adapter's row. It also forwards the wrapped adapter's change events, so the grid
 * refreshes when the data does.
 */
package unnamed;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid whose adapter rows are preceded by header views and followed by footer views. Headers
 * and footers must be added before the adapter is set.
 */
public class HeaderFooterListView extends GridView {
    private final List<View> headers = new ArrayList<>();
    private final List<View> footers = new ArrayList<>();

    public HeaderFooterListView(Context context) {
        super(context);
    }

    public HeaderFooterListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHeaderView(View view) {
        headers.add(view);
    }

    public void addFooterView(View view) {
        footers.add(view);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Wrapping is decided here. With no headers or footers at this moment, the adapter is set
        // unwrapped and views added later never appear; once wrapped, both lists are read live.
        super.setAdapter(adapter == null || (headers.isEmpty() && footers.isEmpty()) ? adapter : new FramedAdapter(adapter));
    }

    /**
     * The wrapped adapter with the header views before its rows and the footer views after them.
     */
    private final class FramedAdapter extends BaseAdapter {
        private final ListAdapter wrapped;

        FramedAdapter(ListAdapter wrapped) {
            this.wrapped = wrapped;
            wrapped.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            // Example: 2 headers, 10 rows and 1 footer give 13 positions. Positions 0 and 1 are
            // headers, 2 to 11 are rows 0 to 9, and 12 is the footer.
            return headers.size() + wrapped.getCount() + footers.size();
        }

        @Override
        public Object getItem(int position) {
            int row = position - headers.size();
            return row >= 0 && row < wrapped.getCount() ? wrapped.getItem(row) : null;
        }

        @Override
        public long getItemId(int position) {
            int row = position - headers.size();
            // Header and footer positions have no item and report id -1.
            return row >= 0 && row < wrapped.getCount() ? wrapped.getItemId(row) : -1;
        }

        @Override
        public int getViewTypeCount() {
            return wrapped.getViewTypeCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            int row = position - headers.size();
            // Headers and footers get IGNORE_ITEM_VIEW_TYPE, so the grid does not recycle them or
            // hand them to the wrapped adapter as convertView.
            return row >= 0 && row < wrapped.getCount() ? wrapped.getItemViewType(row) : IGNORE_ITEM_VIEW_TYPE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < headers.size()) {
                return headers.get(position);
            }
            int row = position - headers.size();
            if (row < wrapped.getCount()) {
                return wrapped.getView(row, convertView, parent);
            }
            // Past the rows, the footer index is the row minus the row count. In the example
            // above, position 12 gives row 10 and footer 0.
            return footers.get(row - wrapped.getCount());
        }
    }
}
