/*
 * Binds a search section header whose layout root is itself the text view, so the root is the only
 * mapped slot.
 */
package unnamed;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of layout/search_item_header.
 */
public final class SearchItemHeaderBinding extends TextItemBinding {
    public SearchItemHeaderBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, null, null));
    }

    private SearchItemHeaderBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root);
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public final void setText(String text) {
        this.text = text;
        markDirty(0x1L);
    }

    @Override
    protected final void executeBindings() {
        // The root is cast to a TextView on each pass, so this layout's root must be one.
        takeDirtyFlags();
        ((android.widget.TextView) getRoot()).setText(text);
    }
}
