/*
 * Draws one category child into four views shared by its list and grid forms. setVm and
 * setGridContext store their values and mark flags 1 and 2. executeBindings fills the title and
 * second line, loads the image, sets the padlock from the grid context and sends clicks on the
 * root back to that context. Nothing is drawn until both values are set.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.squareup.picasso.Picasso;

/**
 * Binding of categories_list_item_horizontal: one list row of a category child (ChildBinding is its
 * grid cell).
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

    public final void setVm(CategoryChildViewModel vm) {
        this.mVm = vm;
        markDirty(1);
    }

    public final void setGridContext(CollectionItemView gridContext) {
        this.mGridContext = gridContext;
        markDirty(2);
    }

    public CategoryChildViewModel getVm() {
        return mVm;
    }

    public CollectionItemView getGridContext() {
        return mGridContext;
    }

    /**
     * Shows the category child: title, its label or subtitle, image and padlock; a click on the row
     * goes to the grid context.
     */
    @Override
    protected final void executeBindings() {
        takeDirtyFlags();
        // Copied to final locals, so the click listener keeps this pass's values even if the
        // setters run again later.
        final CategoryChildViewModel vm = mVm;
        final CollectionItemView gridContext = mGridContext;
        if (vm == null || gridContext == null) {
            return;
        }
        tvTitle.setText(vm.getTitle());
        // The artist wins over the subtitle. With artist null and subtitle "Live", the line shows
        // "Live". An empty artist is still chosen, so the line is hidden even when a subtitle
        // exists.
        String secondLine = vm.getArtist() != null ? vm.getArtist() : vm.getSubtitle();
        tvSubtitle.setText(secondLine);
        tvSubtitle.setVisibility(secondLine == null || secondLine.isEmpty() ? View.GONE : View.VISIBLE);
        if (vm.getImageUrl() != null && !vm.getImageUrl().isEmpty()) {
            LanlaRixPlayerApplication.getInstance().getImageLoader().load(vm.getImageUrl(), ivImage, "category child '" + vm.getTitle() + "'", Picasso.Priority.NORMAL);
        } else {
            // With no URL the previous image is cleared, so a recycled cell does not show another
            // child's picture.
            ivImage.setImageDrawable(null);
        }
        ivPadlock.setVisibility(vm.getPadlockVisibility(gridContext));
        // A new listener is set on each pass, replacing the one left by the previously bound
        // child.
        getRoot().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gridContext.bindView(view, vm);
            }
        });
    }
}
