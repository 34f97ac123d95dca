package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.squareup.picasso.Picasso;

/**
 * Binding of categories_list_item_horizontal: one list row of a category child.
 */
public abstract class CategoryBinding extends DirtyFlagsBinding {
    public final ImageView ivImage;
    public final ImageView ivPadlock;
    public final TextView tvTitle;
    public final TextView tvSubtitle;
    protected CategoryChildViewModel mVm;
    protected CollectionItemView mGridContext;

    protected CategoryBinding(DataBindingComponent bindingComponent, View root, ImageView ivImage, ImageView ivPadlock,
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

    /**
     * Shows a category child: title, its label or subtitle, image and padlock; a click on the row
     * goes to the grid context.
     */
    static void bindChild(final View root, ImageView image, TextView title, TextView subtitle, ImageView padlock,
            final CategoryChildViewModel vm, final CollectionItemView gridContext) {
        if (vm == null || gridContext == null) {
            return;
        }
        title.setText(vm.getTitle());
        String secondLine = vm.getArtist() != null ? vm.getArtist() : vm.getSubtitle();
        subtitle.setText(secondLine);
        subtitle.setVisibility(secondLine == null || secondLine.isEmpty() ? View.GONE : View.VISIBLE);
        if (vm.getImageUrl() != null && !vm.getImageUrl().isEmpty()) {
            LanlaRixPlayerApplication.getInstance().getImageLoader().load(vm.getImageUrl(), image, "category child '" + vm.getTitle() + "'", Picasso.Priority.NORMAL);
        } else {
            image.setImageDrawable(null);
        }
        padlock.setVisibility(vm.getPadlockVisibility(gridContext));
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gridContext.bindView(view, vm);
            }
        });
    }
}
