/*
 * Binds the track row. mapBindings with size 1 maps only the root, at slot 0, which has its tag
 * cleared and is set as the root tag before invalidateAll is called.
 */
package unnamed;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of layout/media_list_item_track.
 */
public final class MediaListItemTrackBinding extends DirtyFlagsBinding {
    public MediaListItemTrackBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, null, null));
    }

    private MediaListItemTrackBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
        invalidateAll();
    }
}
