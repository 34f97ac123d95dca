/*
 * Concrete page list binding. It maps three views, records changes to the list handler and the
 * items in a dirty mask, and on executeBindings passes them to BindingAdapters to set up the
 * recycler. Each setter sets its bit, notifies listeners and requests a rebind. executeBindings
 * snapshots and clears the mask, then calls only the adapters whose inputs changed, in a fixed
 * order.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlarix.android.player.R;
import com.lanlarix.android.player.config.model.ListItem;

import java.util.List;

public final class ListItemsContainerBinding extends ListItemsBinding {
    private static final ViewDataBinding.IncludedLayouts iViews = null;
    private static final SparseIntArray sViews;

    static {
        sViews = new SparseIntArray();
        // The container has an id only, at index 2; the recycler at index 1 has binding
        // expressions.
        sViews.put(R.id.fragmentContainerChild, 2);
    }

    private final ConstraintLayout mboundView0;

    /**
     * Bits: 1 list handler, 2 items, 4 full rebind. The constructor's invalidateAll call replaces
     * the -1 start value.
     */
    private long mDirtyFlags = -1;

    public ListItemsContainerBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, iViews, sViews));
    }

    private ListItemsContainerBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, (FrameLayout) bindings[2], (RecyclerView) bindings[1]);
        mboundView0 = (ConstraintLayout) bindings[0];
        mboundView0.setTag(null);
        recycler.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 4;
        }
        requestRebind();
    }

	/**
	 * No local field is observed, so every change report is ignored.
	 */
	@Override
    public final boolean onFieldChange(int localFieldId, int fieldId) {
        return false;
    }

    @Override
    public final void setListHandler(ArtistWebListFragment listHandler) {
        this.listHandler = listHandler;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(72);
        super.requestRebind();
    }
    @Override
    public final void setItems(List<ListItem> items) {
        this.items = items;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(40);
        super.requestRebind();
    }

    @Override
    public final boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if (72 == variableId) {
            setListHandler((ArtistWebListFragment) variable);
        } else if (40 == variableId) {
            // An unchecked cast: the element type is not checked here, so a list of the wrong type
            // fails only when an element is read.
            setItems((List<ListItem>) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public final void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        ArtistWebListFragment listHandler = this.listHandler;
        List<ListItem> items = this.items;

        // Mask 5 is handler (1) or full rebind (4).
        if ((dirtyFlags & 0x5) != 0) {
            BindingAdapters.setListHandler(recycler, listHandler);
        }
        // setupRecycler runs only when bit 4 is set, so it runs once per invalidateAll rather than
        // on each variable change.
        if ((dirtyFlags & 0x4) != 0) {
            BindingAdapters.setupRecycler(recycler);
        }
        // Mask 7 matches any change, because the items are bound together with the current
        // handler. Example: setItems alone leaves dirtyFlags at 2, so only this call runs, with
        // the stored handler. On a full rebind the handler and the setup come first.
        if ((dirtyFlags & 0x7) != 0) {
            BindingAdapters.setItems(recycler, items, R.layout.item_page, listHandler);
        }
    }
}
