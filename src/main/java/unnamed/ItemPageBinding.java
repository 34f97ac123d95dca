package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lanlarix.android.player.config.model.ListItem;

/** Binding of item_page: one row of the Pages tab, with its title and lock icon. */
public final class ItemPageBinding extends ViewDataBinding implements ClickListenerImpl.ClickCallback {
    public final TextView title;
    public final ImageView lockIcon;
    private ListItem item;
    private ArtistWebListFragment handler;
    private final View.OnClickListener callback1;
    private long dirtyFlags = -1;

    public ItemPageBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, null));
    }

    private ItemPageBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        this.title = (TextView) bindings[1];
        this.lockIcon = (ImageView) bindings[2];
        ((View) bindings[0]).setTag(null);
        this.title.setTag(null);
        this.lockIcon.setTag(null);
        setRootTag(root);
        this.callback1 = new ClickListenerImpl(this, 1);
        invalidateAll();
    }

    public void setItem(ListItem item) {
        this.item = item;
        synchronized (this) {
            dirtyFlags |= 1;
        }
        requestRebind();
    }

    public void setHandler(ArtistWebListFragment handler) {
        this.handler = handler;
        synchronized (this) {
            dirtyFlags |= 2;
        }
        requestRebind();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 4;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        if ((dirtyFlags & 4) != 0) {
            getRoot().setOnClickListener(callback1);
        }
        if ((dirtyFlags & 5) != 0) {
            title.setText(item != null ? item.getTitle() : null);
        }
        if ((dirtyFlags & 7) != 0) {
            lockIcon.setVisibility(handler != null && item != null ? handler.getItemVisibility(item) : View.GONE);
        }
    }

    @Override
    public void onClick(int sourceId, View view) {
        if (handler != null && item != null) {
            handler.onItemClick(view, item);
        }
    }
}
