package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of categories_list_item_vertical: one grid cell of a category child.
 */
public abstract class ChildBinding extends DirtyFlagsBinding {
    public final ImageView ivImage;
    public final ImageView ivPadlock;
    public final TextView tvTitle;
    public final TextView tvSubtitle;
    protected CategoryChildViewModel mVm;
    protected CollectionItemView mGridContext;

    protected ChildBinding(DataBindingComponent bindingComponent, View root, ImageView ivImage, ImageView ivPadlock,
            TextView tvTitle, TextView tvSubtitle) {
        super(bindingComponent, root, 0);
        this.ivImage = ivImage;
        this.ivPadlock = ivPadlock;
        this.tvTitle = tvTitle;
        this.tvSubtitle = tvSubtitle;
    }

    public abstract void setVm(CategoryChildViewModel vm);

    public abstract void setGridContext(CollectionItemView gridContext);

    public CategoryChildViewModel getVm() {
        return mVm;
    }

    public CollectionItemView getGridContext() {
        return mGridContext;
    }
}
