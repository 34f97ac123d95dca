/*
 * Declares a search-result album row: the cover, title and padlock views are fixed at
 * construction, while the album, the hosting results fragment and the artist provider arrive
 * through abstract setters that concrete bindings implement.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.lanlarix.kit.database.model.ContentCollection;

/**
 * An album row of the search results: cover, title and a padlock.
 */
public abstract class AlbumBinding extends DirtyFlagsBinding {
    public final ImageView coverImage;
    public final TextView title;
    public final ImageView padlock;

    /**
     * Values last passed to the setters; the concrete binding reads them when it fills the views.
     */
    protected ContentCollection album;
    protected SearchResultsFragment fragment;
    protected ArtistProvider artistProvider;

    protected AlbumBinding(DataBindingComponent bindingComponent, View root, ImageView coverImage, TextView title, ImageView padlock) {
        super(bindingComponent, root, 0);
        this.coverImage = coverImage;
        this.title = title;
        this.padlock = padlock;
    }

    public abstract void setAlbum(ContentCollection album);

    public abstract void setFragment(SearchResultsFragment fragment);

    public abstract void setArtistProvider(ArtistProvider artistProvider);
}
