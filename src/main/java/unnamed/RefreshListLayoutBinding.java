/*
 * Concrete binding for the refresh list layout. It only maps five views into fields. With no
 * variables to bind, executeBindings just clears the single dirty bit that invalidateAll sets.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanlarix.android.player.R;

public final class RefreshListLayoutBinding extends RefreshListBinding {
    private static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * All four child views have ids only, at indexes 1 to 4; index 0 is the root.
     */
    private static final SparseIntArray viewsWithIds = new SparseIntArray();

    static {
        viewsWithIds.put(R.id.swiperefresh, 1);
        viewsWithIds.put(R.id.list_view, 2);
        viewsWithIds.put(R.id.empty_message_text, 3);
        viewsWithIds.put(R.id.list_view_placeholder, 4);
    }

    private final ConstraintLayout root;
    private long dirtyFlags = -1;

    public RefreshListLayoutBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, includes, viewsWithIds));
    }
    private RefreshListLayoutBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Index map: 2 recycler, 4 placeholder container, 1 swipe refresh, 3 empty text.
        super(bindingComponent, root, (RecyclerView) bindings[2], (FrameLayout) bindings[4], (SwipeRefreshLayout) bindings[1], (TextView) bindings[3]);
        this.root = (ConstraintLayout) bindings[0];
        this.root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
    @Override
    public final void invalidateAll() {
        synchronized(this) {
            // A single bit, so after the first executeBindings hasPendingBindings stays false
            // until invalidateAll runs again.
            dirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean setVariable(int variableId, Object variable)  {
        return true;
    }

    @Override
    public final boolean onFieldChange(int localFieldId, int fieldId) {
        // No local field is observed, so every id reports no change.
        switch (localFieldId) {
            default:
                return false;
        }
    }

    @Override
    public final void executeBindings() {
        // Nothing to push into views; clearing the mask marks the bind as done.
        synchronized(this) {
            this.dirtyFlags = 0;
        }
    }
}
