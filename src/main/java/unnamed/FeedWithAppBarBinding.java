/*
 * Concrete post feed binding for a layout with an app bar. It maps seven views and keeps a dirty
 * mask for the view model and the included position indicator. It forwards the view model to that
 * indicator binding. setVariable with id 13 is the only public way to set the view model.
 * executeBindings passes the model on when it, or a full rebind, is pending, then runs the
 * indicator's own bindings.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;
import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.lanlarix.android.player.R;
import com.lanlarix.android.player.ui.listviewitem.FeedItemViewModel;

public final class FeedWithAppBarBinding extends FeedBaseBinding {
    private static final ViewDataBinding.IncludedLayouts iViews;
    private static final SparseIntArray sViews;

    static {
        // Seven mapped views. include_post_top sits inside view 1, the app bar header, and its
        // binding is stored at index 2.
        iViews = new ViewDataBinding.IncludedLayouts(7);
        iViews.setIncludes(1, new String[]{"include_post_top"}, new int[]{2}, new int[]{R.layout.include_post_top});
        // Views at indexes 3 to 6 have ids but no binding expressions.
        sViews = new SparseIntArray();
        sViews.put(R.id.post_app_bar, 3);
        sViews.put(R.id.post_percent_container, 4);
        sViews.put(R.id.footer, 5);
        sViews.put(R.id.post_comments_list, 6);
    }

    /**
     * Bits: 1 indicator changed, 2 view model, 4 full rebind. The constructor's invalidateAll call
     * replaces the -1 start value.
     */
    private long mDirtyFlags = -1;

    public FeedWithAppBarBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, iViews, sViews));
    }

    private FeedWithAppBarBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // header is null because this layout has none; index 0 is the coordinator, which is the
        // root.
        super(bindingComponent, root, null, (PositionIndicatorBinding) bindings[2], (AppBarLayout) bindings[3], (CoordinatorLayout) bindings[0], (RecyclerView) bindings[6], (FrameLayout) bindings[1], (PercentFrameLayout) bindings[4], (FrameLayout) bindings[5]);
        // Clears the binding tags on the two views that carried them.
        coordinator.setTag(null);
        appBarHeader.setTag(null);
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
            // Bit 4 alone matches the 0x6 mask in executeBindings, so a full rebind always
            // re-sends the view model.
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
        // Uses id 13, the same id setVariable accepts.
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
        // Snapshot and clear under the lock, so changes made during the bind are kept for the next
        // pass.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        FeedItemViewModel viewModel = this.viewModel;
        // Mask 6 is view model (2) or full rebind (4). Example: after only an indicator change,
        // dirtyFlags is 1, so setViewModel is skipped and only executeBindingsOn runs.
        if ((dirtyFlags & 0x6L) != 0) {
            positionIndicator.setViewModel(viewModel);
        }
        executeBindingsOn(positionIndicator);
    }
}
