package unnamed;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of media_list_footer_artists: the layout declares no variables, so only the root is held. */
public final class MediaListFooterArtistsBinding extends DirtyFlagsBinding {

    public MediaListFooterArtistsBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        root.setTag(null);
        setRootTag(root);
    }
}
