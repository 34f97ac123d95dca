package unnamed;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

public final class FragmentBrowseListGridBinding extends BrowseListGridBinding {
    private long dirtyFlags = -1;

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

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            dirtyFlags = 0;
        }
    }
}
