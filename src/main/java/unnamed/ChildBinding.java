package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of categories_list_item_vertical: one grid cell of a category child, bound as its list row.
 */
public abstract class ChildBinding extends CategoryBinding {
    protected ChildBinding(DataBindingComponent bindingComponent, View root, ImageView ivImage, ImageView ivPadlock,
            TextView tvTitle, TextView tvSubtitle) {
        super(bindingComponent, root, ivImage, ivPadlock, tvTitle, tvSubtitle);
    }
}
