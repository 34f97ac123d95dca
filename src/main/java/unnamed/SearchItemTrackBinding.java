/*
 * Binds one track row of the search results. mapBindings finds the cover, title, subtitle and
 * padlock views by id and puts them in slots 1 to 4. Every setter marks the single dirty bit, so
 * executeBindings redraws title, subtitle and padlock together.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lanlarix.android.player.R;
import com.lanlarix.kit.database.model.Content;
import com.lanlarix.kit.database.model.ContentCollection;

/**
 * Binding of layout/search_item_track: the title is the track's, the second line the album title
 * once known (the performers before), the padlock follows fragment.trackPadlockVisibility(track).
 */
public final class SearchItemTrackBinding extends TrackBinding {
    private static final ViewDataBinding.IncludedLayouts includes = null;
    private static final SparseIntArray viewsWithIds = new SparseIntArray();

    static {
        // Slot 0 is the root, which is why mapBindings is asked for 5 slots for 4 ids.
        viewsWithIds.put(R.id.cover_image, 1);
        viewsWithIds.put(R.id.title, 2);
        viewsWithIds.put(R.id.subtitle, 3);
        viewsWithIds.put(R.id.padlock, 4);
    }

    public SearchItemTrackBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, includes, viewsWithIds));
    }

    private SearchItemTrackBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, (ImageView) bindings[1], (TextView) bindings[2], (TextView) bindings[3], (ImageView) bindings[4]);
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public final void setTrack(Content track) {
        this.track = track;
        markDirty(0x1L);
    }

    @Override
    public final void setAlbum(ContentCollection album) {
        this.album = album;
        markDirty(0x1L);
    }

    @Override
    public final void setFragment(SearchResultsFragment fragment) {
        this.fragment = fragment;
        markDirty(0x1L);
    }

    @Override
    public final void setArtistProvider(ArtistProvider artistProvider) {
        this.artistProvider = artistProvider;
        markDirty(0x1L);
    }

    @Override
    protected final void executeBindings() {
        // The flags are cleared but not tested, so any setter leads to a full rebind.
        takeDirtyFlags();
        Content track = this.track;
        ContentCollection album = this.album;
        title.setText(track != null ? track.getTitle() : null);
        // The album title takes the second line as soon as an album is set. Until then the line
        // shows the track's performers, and with neither it is cleared.
        if (album != null) {
            subtitle.setText(album.getTitle());
        } else {
            subtitle.setText(track != null ? track.getPerformerNamesString() : null);
        }
        // The padlock is updated only when track and fragment are both set; otherwise it keeps its
        // last visibility, possibly a recycled row's.
        if (track != null && fragment != null) {
            padlock.setVisibility(fragment.trackPadlockVisibility(track));
        }
    }
}
