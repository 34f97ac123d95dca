/*
 * Data-binding base for the feed layout: it keeps the list and subscribe panel views. Subclasses
 * implement setUiState and setArtist, and the uiState and artist fields are left for them to fill.
 */
package unnamed;

import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlarix.kit.database.model.Artist;

/** Binding of fragment_feed: the feed list and the subscribe panel over it. */
public abstract class BaseListBinding extends DirtyFlagsBinding {
    public final RecyclerView recycler;
    public final FrameLayout subscribeLayout;
    protected BaseFeedFragment uiState;
    protected Artist artist;

    protected BaseListBinding(DataBindingComponent bindingComponent, View root, FrameLayout subscribeLayout, RecyclerView recycler) {
        super(bindingComponent, root, 0);
        this.subscribeLayout = subscribeLayout;
        this.recycler = recycler;
    }

    public abstract void setUiState(BaseFeedFragment uiState);

    public abstract void setArtist(Artist artist);
}
