/*
 * A search-result track row: it holds four views and the values that row shows, namely the track,
 * its album, the results fragment and an artist provider. Every setter is abstract, so a subclass
 * decides how a new value reaches the views. getTrack is the one member implemented here.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.lanlarix.kit.database.model.Content;
import com.lanlarix.kit.database.model.ContentCollection;

/**
 * A track row of the search results: cover, title, album or performers, and a padlock.
 */
public abstract class TrackBinding extends DirtyFlagsBinding {
    public final ImageView coverImage;
    public final TextView title;
    public final TextView subtitle;
    public final ImageView padlock;

    /**
     * getTrack reads this field back, but nothing in this class writes it, so it stays null until
     * a subclass assigns it.
     */
    protected Content track;
    protected ContentCollection album;
    protected SearchResultsFragment fragment;
    protected ArtistProvider artistProvider;

    /**
     * The four views come in already found, so the fields are final and never null-checked here.
     */
    protected TrackBinding(DataBindingComponent bindingComponent, View root, ImageView coverImage, TextView title, TextView subtitle, ImageView padlock) {
        super(bindingComponent, root, 0);
        this.coverImage = coverImage;
        this.title = title;
        this.subtitle = subtitle;
        this.padlock = padlock;
    }

    public abstract void setTrack(Content track);

    public Content getTrack() {
        return track;
    }

    public abstract void setAlbum(ContentCollection album);

    public abstract void setFragment(SearchResultsFragment fragment);

    public abstract void setArtistProvider(ArtistProvider artistProvider);
}
