package unnamed;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of iap_progress_dialog_fragment, the busy indicator shown while a purchase is validated.
 */
public final class IapProgressBinding extends ViewDataBinding {
    private IapProgressDialogFragment fragment;

    public IapProgressBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        root.setTag(null);
        setRootTag(root);
    }

    public void setFragment(IapProgressDialogFragment fragment) {
        this.fragment = fragment;
    }

    public IapProgressDialogFragment getFragment() {
        return fragment;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }
}
