/*
 * Concrete post feed binding for a linear layout with a header on top. It maps five views, tracks
 * changes to the view model and the included position indicator in a dirty mask, and hands the
 * view model to the indicator binding. It uses the same bit scheme as FeedWithAppBarBinding; only
 * the set of mapped views differs.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlarix.android.player.R;
import com.lanlarix.android.player.ui.listviewitem.FeedItemViewModel;

public final class FeedWithTopBinding extends FeedBaseBinding {
    private static final ViewDataBinding.IncludedLayouts iViews;
    private static final SparseIntArray sViews;

    static {
        // Five mapped views. include_post_top sits inside view 1, the header, and its binding is
        // stored at index 2.
        iViews = new ViewDataBinding.IncludedLayouts(5);
        iViews.setIncludes(1, new String[]{"include_post_top"}, new int[]{2}, new int[]{R.layout.include_post_top});
        // The footer and the comments list have ids only, at indexes 3 and 4.
        sViews = new SparseIntArray();
        sViews.put(R.id.footer, 3);
        sViews.put(R.id.post_comments_list, 4);
    }

    private final LinearLayout mboundView0;
    /**
     * Bits: 1 indicator changed, 2 view model, 4 full rebind. The constructor's invalidateAll call
     * replaces the -1 start value.
     */
    private long mDirtyFlags = -1;

    public FeedWithTopBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, iViews, sViews));
    }

    private FeedWithTopBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // appBar, coordinator, appBarHeader and percentContainer are null because this layout has
        // none of them.
        super(bindingComponent, root, (FrameLayout) bindings[1], (PositionIndicatorBinding) bindings[2], null, null, (RecyclerView) bindings[4], null, null, (FrameLayout) bindings[3]);
        header.setTag(null);
        // The root linear layout, index 0, which has no field in the base class.
        mboundView0 = (LinearLayout) bindings[0];
        mboundView0.setTag(null);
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
        // Pending work in the included binding also counts as pending here.
        if (positionIndicator.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            // Bit 4 alone satisfies the 0x6 mask, so a full rebind re-sends the view model.
            mDirtyFlags = 4;
        }
        positionIndicator.invalidateAll();
        requestRebind();
    }

    @Override
    public final boolean onFieldChange(int localFieldId, int fieldId) {
        if (localFieldId != 0) {
            return false;
        }
        return onChangePositionIndicator(fieldId);
    }

    // Field 0 is the included position indicator binding.
    private boolean onChangePositionIndicator(int fieldId) {
        // A change to the whole included binding sets bit 1; returning true reports the change.
        if (fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
                return true;
            }
        }
        return false;
    }

    private void setViewModel(FeedItemViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(13);
        super.requestRebind();
    }

    @Override
    public final boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if (13 == variableId) {
            setViewModel((FeedItemViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public final void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Gives the included binding the same lifecycle owner as this one.
        positionIndicator.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    public final void executeBindings() {
        long dirtyFlags;
        // Snapshot and clear under the lock, so changes made during the bind wait for the next
        // pass.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        FeedItemViewModel viewModel = this.viewModel;
        // Mask 6 is view model (2) or full rebind (4). With only bit 1 set, just the indicator's
        // own bindings run.
        if ((dirtyFlags & 0x6L) != 0) {
            positionIndicator.setViewModel(viewModel);
        }
        executeBindingsOn(positionIndicator);
    }
}
