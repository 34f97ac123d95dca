package unnamed;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Base of the bindings that take their values through setters: each setter raises its dirty flags,
 * and executeBindings reads and clears them through takeDirtyFlags(). They bind no variables by id
 * and observe no fields.
 */
public abstract class DirtyFlagsBinding extends ViewDataBinding {
    private long dirtyFlags = -1;

    protected DirtyFlagsBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
    }

    /** Raises flags and schedules the bindings. */
    protected final void markDirty(long flags) {
        synchronized (this) {
            dirtyFlags |= flags;
        }
        requestRebind();
    }

    /** The raised flags, cleared. */
    protected final synchronized long takeDirtyFlags() {
        long flags = dirtyFlags;
        dirtyFlags = 0;
        return flags;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    public void invalidateAll() {
        markDirty(-1);
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirtyFlags != 0;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        takeDirtyFlags();
    }
}
