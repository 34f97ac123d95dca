/*
 * Binds a layout that is a single RecyclerView. mapBindings is asked for one slot with no id map,
 * so slot 0 is the root and serves as rvGrid. The grid context and browser fragment setters only
 * store their values; neither marks anything dirty nor requests a rebind.
 */
package unnamed;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

public final class FragmentBrowseListGridBinding extends BrowseListGridBinding {

    public FragmentBrowseListGridBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, null, null));
    }

    private FragmentBrowseListGridBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, (RecyclerView) bindings[0]);
        this.rvGrid.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void setGridContext(CollectionItemView gridContext) {
        this.mGridContext = gridContext;
    }

    @Override
    public void setBrowserFragment(CursorBindingBrowserFragment browserFragment) {
        this.mBrowserFragment = browserFragment;
    }
}
