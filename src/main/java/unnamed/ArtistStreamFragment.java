/*
 * Shows an artist's stream as a media browser list: the fragment gives its MediaBrowserFragment2
 * base a root layout, a footer layout and a screen name, and builds an ArtistAdapter for the
 * browser's MediaItems. The adapter puts an album header row (view type 2) at position 0 and a
 * track row (view type 1) at every later position. onCreateViewHolder inflates the binding for
 * that type and picks the holder class by binding type, and onBindItem hands off to bindItem.
 * addAll reads an offline-requested flag from the first browsable item of each batch, and album
 * header binds then use it.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlarix.android.player.R;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

public final class ArtistStreamFragment extends MediaBrowserFragment2 {

    public static final Companion Companion = new Companion((byte) 0);
    private HashMap cache;

    /**
     * Each call builds a new adapter; the context is only checked for null.
     */
    @Override public BrowserAdapter<MediaBrowserCompat.MediaItem> newAdapter(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        return new ArtistAdapter();
    }

    /**
     * Names the same class that newAdapter instantiates.
     */
    @Override public Class<? extends BrowserAdapter<MediaBrowserCompat.MediaItem>> getAdapterClass() {
        return ArtistAdapter.class;
    }

    /**
     * Only checks rootView for null; the visible flag is not applied to any view here.
     */
    @Override public void setEmptyViewVisible(View rootView, boolean visible) {
        Intrinsics.checkParameterIsNotNull(rootView, "rootView");
    }

    /**
     * Both arguments are only checked for null, so the root view gets no extra setup in this
     * fragment.
     */
    @Override public void configureRootView(ViewGroup viewGroup, LayoutInflater layoutInflater) {
        Intrinsics.checkParameterIsNotNull(viewGroup, "rootView");
        Intrinsics.checkParameterIsNotNull(layoutInflater, "inflater");
    }

    @Override public int getFooterLayoutId() {
        return R.layout.media_list_footer_stream;
    }

    @Override public String getScreenName() {
        return "ArtistStream";
    }

    @Override public int getRootViewLayoutId() {
        return R.layout.fragment_artist_stream;
    }

    /**
     * The cache is cleared only when it exists; a null cache is skipped.
     */
    @Override public void onDestroyView() {
        super.onDestroyView();
        if (cache != null) {
            cache.clear();
        }
    }

    final class ArtistAdapter extends BaseRecyclerAdapter implements BrowserAdapter<MediaBrowserCompat.MediaItem> {
        /**
         * Stays null until addAll finds a browsable item, is set to null when that item has no
         * extras bundle, and keeps its old value after a batch with no browsable item.
         */
        private Boolean albumOfflineRequested;
        /**
         * Logs only at WARNING level or above; it is used for unknown view types.
         */
        private final Logger logger = new Logger(Level.WARNING, this);

        /**
         * The viewType argument is not needed, because bindItem picks its work from the holder's
         * class.
         */
        @Override public void onBindItem(RecyclerView.ViewHolder holder, int position, Object item, int viewType) {
            bindItem(holder, position, (MediaBrowserCompat.MediaItem) item);
        }

        /**
         * bindItem uses getCount() - 1 as the number of rows after the header.
         */
        @Override public int getCount() {
            return getItemCount();
        }

        /**
         * The base adapter stores the items first; the scan below looks only at this batch, not at
         * items added earlier.
         */
        @Override public void addAll(Collection collection) {
            Intrinsics.checkParameterIsNotNull(collection, "i");
            super.addAll(collection);
            Iterable iterable = collection;
            Collection arrayList = new ArrayList();
            int index = 0;
            for (Object next : iterable) {
                int nextIndex = index + 1;
                // The index goes negative only after an int overflow past Integer.MAX_VALUE
                // elements, and the filter never reads it otherwise.
                if (index < 0) {
                    CollectionsKt.throwIndexOverflow();
                }
                // Any element that is not a MediaItem fails this cast with a ClassCastException.
                if (((MediaBrowserCompat.MediaItem) next).isBrowsable()) {
                    arrayList.add(next);
                }
                index = nextIndex;
            }
            // firstOrNull returns null for a batch with no browsable item. For example, [album
            // (browsable), track, track] selects the album, and [track, track] leaves the flag
            // unchanged.
            MediaBrowserCompat.MediaItem albumItem = (MediaBrowserCompat.MediaItem) CollectionsKt.firstOrNull((List) arrayList);
            if (albumItem != null) {
                MediaDescriptionCompat description = albumItem.getDescription();
                Intrinsics.checkExpressionValueIsNotNull(description, "albumMediaItem.description");
                Bundle extras = description.getExtras();
                // getBoolean falls back to false when the bundle exists but lacks the key, so a
                // null flag means only that there was no extras bundle.
                albumOfflineRequested = extras != null ? Boolean.valueOf(extras.getBoolean("MEDIADESCRIPTION_EXTRA_ALBUM_OFFLINE_REQUESTED")) : null;
            }
        }

        /**
         * A binding of type ArtistBinding gets an AudioCollectionViewHolder, and any other binding
         * gets an AlbumHolder.
         */
        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            Intrinsics.checkParameterIsNotNull(viewGroup, "parent");
            ViewDataBinding createBinding = createBinding(viewGroup, i);
            return createBinding instanceof ArtistBinding ? (RecyclerView.ViewHolder) new AudioCollectionViewHolder(createBinding) : (RecyclerView.ViewHolder) new AlbumHolder(createBinding);
        }

        /**
         * Type 1 inflates the track row and type 2 the album header. Any other type is logged and
         * then rejected with IllegalArgumentException, although getItemViewType only yields 1 or
         * 2.
         */
        private ViewDataBinding createBinding(ViewGroup viewGroup, int i) {
            Intrinsics.checkParameterIsNotNull(viewGroup, "parent");
            ViewDataBinding binding;
            switch (i) {
                case 1:
                    binding = DataBindingUtil.inflate(LayoutInflater.from(viewGroup.getContext()), R.layout.media_list_item_track, viewGroup, false);
                    Intrinsics.checkExpressionValueIsNotNull(binding, "DataBindingUtil.inflate(\u2026           parent, false)");
                    return binding;
                case 2:
                    binding = DataBindingUtil.inflate(LayoutInflater.from(viewGroup.getContext()), R.layout.album_view_top, viewGroup, false);
                    Intrinsics.checkExpressionValueIsNotNull(binding, "DataBindingUtil.inflate(\u2026           parent, false)");
                    return binding;
                default:
                    if (logger.isEnabled()) {
                        logger.log("NewAlbumBrowseAdapterAudio.createBinding():  Unable to determine VIEW_TYPE");
                    }
                    throw new IllegalArgumentException("Invalid VIEW_TYPE");
            }
        }

        /**
         * A position at or beyond getItemCount() is skipped silently, and a holder of any other
         * class is left unbound.
         */
        private void bindItem(RecyclerView.ViewHolder holder, int i, MediaBrowserCompat.MediaItem mediaItem) {
            Intrinsics.checkParameterIsNotNull(holder, "holder");
            Intrinsics.checkParameterIsNotNull(mediaItem, "item");
            if (i < getItemCount()) {
                ArtistColours colours;
                if (holder instanceof AudioCollectionViewHolder) {
                    AudioCollectionViewHolder audioCollectionViewHolder = (AudioCollectionViewHolder) holder;
                    colours = headerColours;
                    Intrinsics.checkExpressionValueIsNotNull(colours, "artistColours");
                    // The count excludes the header row. For example, 8 items pass 7.
                    audioCollectionViewHolder.bind(mediaItem, colours, Integer.valueOf(getCount() - 1));
                    // Applies the bound values at once, not on the next frame, so a recycled row
                    // shows no stale data.
                    audioCollectionViewHolder.getBinding().executePendingBindings();
                    return;
                }
                if (holder instanceof AlbumHolder) {
                    AlbumHolder albumHolder = (AlbumHolder) holder;
                    colours = headerColours;
                    Intrinsics.checkExpressionValueIsNotNull(colours, "artistColours");
                    // The flag may be null here when no extras were found.
                    albumHolder.bind(mediaItem, colours, albumOfflineRequested);
                    albumHolder.getBinding().executePendingBindings();
                }
            }
        }

        /**
         * Uses the same layout mapping as createBinding, but returns null for an unknown type
         * instead of throwing. The new Throwable gives the log a stack trace.
         */
        @Override public Integer getLayoutIdForType(int i) {
            switch (i) {
                case 1:
                    return Integer.valueOf(R.layout.media_list_item_track);
                case 2:
                    return Integer.valueOf(R.layout.album_view_top);
                default:
                    if (!logger.isEnabled()) {
                        return null;
                    }
                    logger.logError("onBindViewHolder()", "called with unexpected viewType " + i, new Throwable());
                    return null;
            }
        }

        /**
         * Positions 0, 1 and 2 map to types 2, 1 and 1.
         */
        @Override public int getItemViewType(int i) {
            return i == 0 ? 2 : 1;
        }
    }

    /**
     * Has no members besides a private constructor and a public one that takes a byte it does not
     * use; the static Companion field is its only instance here.
     */
    public static final class Companion {
        private Companion() {}

        public Companion(byte b) {
            this();
        }
    }
}
