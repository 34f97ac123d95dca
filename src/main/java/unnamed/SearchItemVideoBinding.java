package unnamed;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of layout/search_item_video: it declares no variables and binds nothing.
 */
public final class SearchItemVideoBinding extends DirtyFlagsBinding {

    public SearchItemVideoBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        root.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
}
