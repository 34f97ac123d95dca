/*
 * Binds one feed post row from a FeedItemViewModel and colours its title from an ArtistProvider.
 * Each setter stores its value and marks its own dirty bit, 1 for the view model and 2 for the
 * provider. executeBindings takes those bits and redraws only the parts whose bit is set. Images
 * load through one Picasso instance shared by every row.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.lanlarix.android.player.R;
import com.lanlarix.android.player.ui.listviewitem.FeedItemViewModel;
import com.squareup.picasso.Picasso;

/**
 * Binding of a feed row (item_vip_post and item_social_post): image, title, date and an excerpt of
 * the body, with a play mark on video posts.
 */
public final class FeedItemBinding extends DirtyFlagsBinding {
    /**
     * Shared by every row and built on the first load; only read and written inside loadImage
     * under the class lock.
     */
    private static Picasso picasso;

    public final ImageView image;
    public final ImageView playOverlay;
    public final TextView title;
    public final TextView date;
    public final TextView excerpt;

    private FeedItemViewModel viewModel;
    private ArtistProvider artistProvider;

    public FeedItemBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        image = root.findViewById(R.id.post_image);
        playOverlay = root.findViewById(R.id.post_play_overlay);
        title = root.findViewById(R.id.post_title);
        date = root.findViewById(R.id.post_date);
        excerpt = root.findViewById(R.id.post_excerpt);
        root.setTag(null);
        setRootTag(root);
        // Marks every bit dirty, so the first executeBindings applies both the view model and the
        // provider.
        invalidateAll();
    }

    /**
     * Loads an image url into the view; no url clears it.
     */
    public static void loadImage(ImageView view, String url) {
        if (url == null || url.isEmpty()) {
            view.setImageDrawable(null);
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        // The class lock keeps two rows on different threads from each building an instance. The
        // instance is built from the application context because it is static and outlives any one
        // view.
        synchronized (FeedItemBinding.class) {
            if (picasso == null) {
                picasso = new Picasso.Builder(view.getContext().getApplicationContext()).build();
            }
        }
        picasso.load(url).into(view);
    }

    public void setViewModel(FeedItemViewModel viewModel) {
        this.viewModel = viewModel;
        markDirty(1);
    }

    public FeedItemViewModel getViewModel() {
        return viewModel;
    }

    public void setArtistProvider(ArtistProvider artistProvider) {
        this.artistProvider = artistProvider;
        markDirty(2);
    }

    public ArtistProvider getArtistProvider() {
        return artistProvider;
    }

    @Override
    protected void executeBindings() {
        long flags = takeDirtyFlags();
        FeedItemViewModel vm = viewModel;
        // If bit 1 is set while the view model is null, the row keeps whatever it showed before.
        if ((flags & 1) != 0 && vm != null) {
            title.setText(vm.getTitle());
            date.setText(vm.getDateText());
            // The body is HTML. It is rendered to styled text, flattened to a plain string and
            // trimmed, so surrounding blank lines do not show in the excerpt.
            excerpt.setText(vm.hasBody() ? HtmlFormatter.formatHtml(vm.getBody(), excerpt.getResources()).toString().trim() : null);
            excerpt.setVisibility(vm.hasBody() ? View.VISIBLE : View.GONE);
            playOverlay.setVisibility(vm.isVideo() ? View.VISIBLE : View.GONE);
            loadImage(image, vm.getImageUrl());
        }
        // The provider, its colour object and the primary colour may each be null; if any is
        // missing, the title keeps its current colour.
        if ((flags & 2) != 0 && artistProvider != null && artistProvider.getPrimaryColour() != null
                && artistProvider.getPrimaryColour().primaryColour != null) {
            title.setTextColor(artistProvider.getPrimaryColour().primaryColour);
        }
    }
}
