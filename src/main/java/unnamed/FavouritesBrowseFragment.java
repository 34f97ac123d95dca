/*
 * Shows the favourites media list through a playlist-style adapter whose items are coloured by a
 * scheme shared across instances. onCreate picks the scheme, newAdapter supplies a
 * PlaylistBrowseAdapter, and each bound row reads the static scheme. setEmptyViewVisible shows or
 * hides the empty message. The adapter is also used by other browse fragments; it binds with
 * whatever colourScheme the latest onCreate here stored, which is null until one has run.
 */
package unnamed;

import androidx.databinding.DataBindingUtil;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlarix.android.player.R;

public class FavouritesBrowseFragment extends MediaBrowserFragment2 {

    /**
     * Colours used when binding the playlist items.
     */
    protected static ArtistColours colourScheme;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field is static, so every instance shares it. The most recent onCreate sets the
        // colours all adapters bind with; a channel without a colour keeps the header colours.
        colourScheme = getArtistPrimaryColour() != null ? ArtistColours.forPrimaryColour(getArtistPrimaryColour(), requireContext()) : headerColours;
    }

    @Override
    public final void setEmptyViewVisible(View rootView, boolean visible) {
        // The root view must contain empty_message_text, or tv is null and setVisibility throws
        // NullPointerException. GONE also frees the message's layout space while hidden.
        TextView tv = (TextView) rootView.findViewById(R.id.empty_message_text);
        if (visible) {
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    @Override
    public final Class<? extends MediaBrowserFragment2.BrowserAdapter<MediaBrowserCompat.MediaItem>> getAdapterClass() {
        return PlaylistBrowseAdapter.class;
    }

    @Override
    public final MediaBrowserFragment2.BrowserAdapter<MediaBrowserCompat.MediaItem> newAdapter(Context context) {
        return new PlaylistBrowseAdapter(context);
    }

    @Override
    public final void configureRootView(ViewGroup rootView, LayoutInflater inflater) {
    }

    @Override
    public final int getFooterLayoutId() {
        return R.layout.media_list_footer_favourites;
    }

    @Override
    public final String getScreenName() {
        return "Favourites";
    }

    @Override
    public final int getRootViewLayoutId() {
        return R.layout.fragment_list_artists;
    }

    /**
     * Binds MediaItems into playlist-track rows; view creation and binding go through the static
     * helpers below.
     */
    public static class PlaylistBrowseAdapter extends BaseRecyclerAdapter implements MediaBrowserFragment2.BrowserAdapter<MediaBrowserCompat.MediaItem> {

        private Context context;

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createViewHolder(parent);
        }

        @Override
        public final void onBindItem(RecyclerView.ViewHolder viewHolder, int position,
                                           Object data, int viewType) {
            // The casts assume the holder came from onCreateViewHolder and the data is a
            // MediaItem; anything else throws ClassCastException.
            bindViewHolder((AlbumHolder) viewHolder, (MediaBrowserCompat.MediaItem) data);
        }

        public PlaylistBrowseAdapter(Context context) {
            super();
            this.context = context;
        }

        @Override
        public final int getCount() {
            // getCount reports the same number as the RecyclerView item count.
            return getItemCount();
        }

        private static AlbumHolder createViewHolder(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // Inflated without attaching to the parent, because RecyclerView adds item views
            // itself.
            PlaylistItemBinding binding = (PlaylistItemBinding) DataBindingUtil.inflate(inflater, R.layout.media_list_item_playlist_track, parent, false);
            AlbumHolder holder = new AlbumHolder(binding);
            return holder;
        }

        private static void bindViewHolder(AlbumHolder viewHolder, MediaBrowserCompat.MediaItem data) {
            final String LOG_TAG = FavouritesBrowseFragment.class.getSimpleName() + "  PlaylistBrowseAdapter.onBindViewHolder()";

            // Only a PlaylistItemBinding is bound. executePendingBindings applies the new values
            // at once, so a recycled row does not show stale data. Any other binding type is
            // logged as an error, and the row is left unbound.
            if (viewHolder.getBinding() instanceof PlaylistItemBinding) {
                // Data to bind to the ViewHolder.
                viewHolder.bind(data, colourScheme, null);
                viewHolder.getBinding().executePendingBindings();
                return;
            }
            if (MediaBrowserFragment2.LOG3.isErrorEnabled())
                MediaBrowserFragment2.LOG3.log(LOG_TAG, "Unexpected ViewDataBinding type: " + viewHolder.getBinding().toString());
        }

        /**
         * Every position uses the same layout that createViewHolder inflates.
         */
        public final Integer getItemLayoutId(int position) {
            return R.layout.media_list_item_playlist_track;
        }
    }
}
