/*
 * Binds the purchase-progress dialog's layout to its fragment. The constructor clears the root
 * view's tag before handing the root to the base binding's setRootTag. The fragment is only stored
 * and returned here.
 */
package unnamed;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of iap_progress_dialog_fragment, the busy indicator shown while a purchase is validated.
 */
public final class IapProgressBinding extends DirtyFlagsBinding {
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
}
