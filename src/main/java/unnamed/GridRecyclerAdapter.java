/*
 * Feeds grid-mode cursor rows to the RecyclerView by casting each row to a ComponentRegistry and
 * passing it, with its view, binding and cursor, to the grid support's bindItem. The superclass
 * receives the cursor adapter that turns raw rows into those registries.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import androidx.databinding.ViewDataBinding;

/**
 * Grid adapter for the collection cells. It binds each row through the grid support, always uses
 * two columns, and takes its layout from the grid support's getLayoutRes.
 */
public final class GridRecyclerAdapter extends CursorRecyclerAdapter {

	final CursorBindingBrowserFragment.GridCursorSupport gridSupport;
	final Context context;
	final VideoCollectionsFragment.VideoCollectionCursorSupport cursorSupport;

	GridRecyclerAdapter(CursorBindingBrowserFragment.GridCursorSupport gridSupport, Context context,
						VideoCollectionsFragment.VideoCollectionCursorSupport cursorSupport, CursorAdapter cursorAdapter) {
		super(cursorAdapter);
		this.gridSupport = gridSupport;
		this.context = context;
		this.cursorSupport = cursorSupport;
	}

	@Override
	public final void onBindItemView(View itemView, ViewDataBinding dataBinding, int position, int cursorPosition, Object rowData, Cursor cursor) {
		// The cast throws ClassCastException if the cursor adapter yields anything but a
		// ComponentRegistry, and cursorPosition is not passed on.
		bindRow(itemView, dataBinding, position, (ComponentRegistry) rowData, cursor);
	}

	@Override
	public final int getLayoutRes(int position) {
		return this.gridSupport.getLayoutRes(GridListSwitchableBrowserFragment.ViewMode.GRID);
	}

	private void bindRow(View itemView, ViewDataBinding dataBinding, int position,
						 ComponentRegistry registry, Cursor cursor)
	{
		this.gridSupport.bindItem(itemView, dataBinding, position, registry, cursor);
	}

	@Override
	public final int getSpanCount(int position) {
		// Every item spans 2 at any position, while the list adapter in VideoCollectionsFragment
		// spans 1.
		return 2;
	}
}
