/*
 * Abstract binding for a layout that holds one RecyclerView. inflate goes through DataBindingUtil,
 * which returns the concrete subclass for fragment_browse_list_grid. That subclass implements the
 * two setters, which store the grid context and the browser fragment that the getters read back.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlarix.android.player.R;

/**
 * Binding of fragment_browse_list_grid: the grid or list of a cursor-bound browser.
 */
public abstract class BrowseListGridBinding extends DirtyFlagsBinding {
    public final RecyclerView rvGrid;
    protected CollectionItemView mGridContext;
    protected CursorBindingBrowserFragment mBrowserFragment;

    protected BrowseListGridBinding(DataBindingComponent bindingComponent, View root, RecyclerView rvGrid) {
        super(bindingComponent, root, 0);
        this.rvGrid = rvGrid;
    }

    public abstract void setGridContext(CollectionItemView gridContext);

    public abstract void setBrowserFragment(CursorBindingBrowserFragment browserFragment);

    public CollectionItemView getGridContext() {
        return mGridContext;
    }

    public CursorBindingBrowserFragment getBrowserFragment() {
        return mBrowserFragment;
    }

    /**
     * Inflates with no parent and without attaching, so the caller must add the root to a
     * container itself.
     */
    public static BrowseListGridBinding inflate(LayoutInflater inflater) {
        return DataBindingUtil.inflate(inflater, R.layout.fragment_browse_list_grid, null, false);
    }
}
