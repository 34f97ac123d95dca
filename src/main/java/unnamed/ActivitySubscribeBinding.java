/*
 * Binds a layout with no views to reach: the constructor only clears the root tag and calls
 * setRootTag.
 */
package unnamed;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of activity_subscribe, whose container holds the SubscribeFragment.
 */
public final class ActivitySubscribeBinding extends DirtyFlagsBinding {
    public ActivitySubscribeBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        root.setTag(null);
        setRootTag(root);
    }
}
