/*
 * Data binding for a collection header row. It maps the layout's views by id, keeps the collection
 * and grid context set on it, and in executeBindings writes the title and the padlock's
 * visibility. Each setter stores its value and marks one dirty bit, 1 for the collection and 2 for
 * the grid context. executeBindings takes the flags and then redraws both views from the stored
 * fields, whichever bit was set.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.DataBindingComponent;

import com.lanlarix.android.player.R;
import com.lanlarix.kit.database.model.VideoCollection;

/**
 * Binding of video_collection_header: the header above the videos of one collection, with its
 * title and a padlock while the collection is locked for the user.
 */
public final class VideoCollectionHeaderBinding extends DirtyFlagsBinding {
    /**
     * Gives each view id its slot in the bindings array. Slot 0 is the root, so the array needs
     * four slots.
     */
    private static final SparseIntArray viewsWithIds = new SparseIntArray();

    static {
        viewsWithIds.put(R.id.ivCollectionImage, 1);
        viewsWithIds.put(R.id.ivPadlock, 2);
        viewsWithIds.put(R.id.tvCollectionTitle, 3);
    }

    public final AppCompatImageView ivCollectionImage;
    public final ImageView ivPadlock;
    public final TextView tvCollectionTitle;
    private VideoCollection mVideoCollection;
    private CollectionItemView mGridContext;

    public VideoCollectionHeaderBinding(DataBindingComponent bindingComponent, View root) {
        // 4 is the size of the bindings array: the root plus the three mapped views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, null, viewsWithIds));
    }

    private VideoCollectionHeaderBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        // Slots 1 to 3 follow the ids put in the static block; changing one there means changing
        // the cast here.
        this.ivCollectionImage = (AppCompatImageView) bindings[1];
        this.ivPadlock = (ImageView) bindings[2];
        this.tvCollectionTitle = (TextView) bindings[3];
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void setVideoCollection(VideoCollection videoCollection) {
        this.mVideoCollection = videoCollection;
        markDirty(0x1L);
    }

    public void setGridContext(CollectionItemView gridContext) {
        this.mGridContext = gridContext;
        markDirty(0x2L);
    }

    @Override
    protected void executeBindings() {
        takeDirtyFlags();
        VideoCollection collection = mVideoCollection;
        // A null collection clears the title instead of leaving the previous row's text.
        tvCollectionTitle.setText(collection != null ? collection.title : null);
        // The padlock stays hidden unless both a collection and a grid context are set. Otherwise
        // the grid context picks the visibility from the collection and its free tier state.
        int padlock = View.GONE;
        if (collection != null && mGridContext != null) {
            padlock = mGridContext.getPadlockVisibility(collection, collection.getFreeTierState());
        }
        ivPadlock.setVisibility(padlock);
    }
}
