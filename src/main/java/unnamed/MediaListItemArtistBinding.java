/*
 * Binds the artist row: two text views looked up by id are filled from a primary text and a
 * secondary text, and the root takes a click listener. Each setter stores its value and marks one
 * shared dirty bit, and executeBindings then writes all three to the views together.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lanlarix.android.player.R;

/**
 * Binding of layout/media_list_item_artist.
 */
public final class MediaListItemArtistBinding extends ActionItemBinding {
    private static final ViewDataBinding.IncludedLayouts includes = null;
    private static final SparseIntArray viewsWithIds = new SparseIntArray();

    static {
        viewsWithIds.put(R.id.primary_text, 1);
        viewsWithIds.put(R.id.secondary_text, 2);
    }

    public MediaListItemArtistBinding(DataBindingComponent bindingComponent, View root) {
        // Array size 3: the root is at slot 0 and the two text views are at slots 1 and 2.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, includes, viewsWithIds));
    }

    private MediaListItemArtistBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, (android.widget.TextView) bindings[1], (android.widget.TextView) bindings[2]);
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public final void setPrimaryText(String primaryText) {
        this.primaryText = primaryText;
        // All three setters share bit 0x1, so any single change redraws the whole row.
        markDirty(0x1L);
    }

    @Override
    public final void setSecondaryText(String secondaryText) {
        this.secondaryText = secondaryText;
        markDirty(0x1L);
    }

    @Override
    public final void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        markDirty(0x1L);
    }

    @Override
    protected final void executeBindings() {
        // Clears the pending flags first, then rewrites every view whatever changed.
        takeDirtyFlags();
        primaryTextView.setText(primaryText);
        secondaryTextView.setText(secondaryText);
        // A null or empty secondary text hides its view with GONE so it takes no space. For
        // example, "" gives GONE and "3 albums" gives VISIBLE.
        secondaryTextView.setVisibility(secondaryText == null || secondaryText.isEmpty() ? View.GONE : View.VISIBLE);
        getRoot().setOnClickListener(clickListener);
    }
}
