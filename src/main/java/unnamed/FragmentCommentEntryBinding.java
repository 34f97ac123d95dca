package unnamed;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of fragment_comment_entry: the layout declares no variables, so only the root is held. */
public final class FragmentCommentEntryBinding extends DirtyFlagsBinding {

    public FragmentCommentEntryBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        root.setTag(null);
        setRootTag(root);
    }
}
