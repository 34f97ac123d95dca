package unnamed;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/** Binding of comment_entry (a merge layout): it declares no variables, so only the roots are held. */
public final class CommentEntryBinding extends DirtyFlagsBinding {

    public CommentEntryBinding(DataBindingComponent bindingComponent, View[] roots) {
        super(bindingComponent, roots[0], 0);
        setRootTag(roots);
    }
}
