/*
 * Adapts a cursor to a grid in which every position uses the grid layout chosen by the cursor
 * support. Each bind checks its arguments for null, then hands the view, binding, position, row
 * data and cursor to the cursor support's bindItem. The context and collection cursor adapter are
 * kept in fields next to it.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import androidx.databinding.ViewDataBinding;

import kotlin.jvm.internal.Intrinsics;

/**
 * Grid recycler adapter. Every position uses the grid layout, and binding is delegated to the grid
 * cursor support.
 */
public final class CollectionGridAdapter extends CursorRecyclerAdapter {
    final CursorBindingBrowserFragment.GridCursorSupport cursorSupport;
    final Context context;
    final ContentCollectionsBrowserFragment.CollectionCursorAdapter collectionCursorAdapter;

    CollectionGridAdapter(CursorBindingBrowserFragment.GridCursorSupport cursorSupport, Context context, ContentCollectionsBrowserFragment.CollectionCursorAdapter collectionCursorAdapter, CursorAdapter cursorAdapter) {
        super(cursorAdapter);
        this.cursorSupport = cursorSupport;
        this.context = context;
        this.collectionCursorAdapter = collectionCursorAdapter;
    }

    @Override
    public final void onBindItemView(View view, ViewDataBinding binding, int position, int secondPosition, Object rowData, Cursor cursor) {
        // rowData is cast to ComponentRegistry; any other type throws ClassCastException before
        // the null checks run. secondPosition is not passed on.
        bindRow(view, binding, position, (ComponentRegistry) rowData, cursor);
    }

    @Override
    public final int getLayoutRes(int position) {
        // The view mode is fixed to GRID, so the position never changes the layout.
        return cursorSupport.getLayoutRes(GridListSwitchableBrowserFragment.ViewMode.GRID);
    }

    private void bindRow(View itemView, ViewDataBinding dataBinding, int position, ComponentRegistry rowData, Cursor cursor) {
        // Each check throws IllegalArgumentException on null, so a null row or cursor fails here
        // rather than inside the cursor support.
        Intrinsics.checkParameterIsNotNull(itemView, "itemView");
        Intrinsics.checkParameterIsNotNull(dataBinding, "dataBinding");
        Intrinsics.checkParameterIsNotNull(rowData, "rowData");
        Intrinsics.checkParameterIsNotNull(cursor, "cursor");
        cursorSupport.bindItem(itemView, dataBinding, position, rowData, cursor);
    }

    @Override
    public final int getSpanCount(int position) {
        // Two cells per row in grid mode, against one in the list adapter.
        return 2;
    }
}
