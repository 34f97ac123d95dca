/*
 * Binds one media browser item into a track row and reacts to taps on it. bind stores the item and
 * fills the title, subtitle, offline mark and favourite toggle; a row click plays the stored item
 * through the host activity's media controller, and the toggle writes through the sync manager.
 * The favourite state shown comes from the "favourites" playlist row in the local database, read
 * again on each bind.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.R;
import com.lanlarix.kit.database.model.Playlist;

import java.sql.SQLException;

/**
 * A track row (favourites, album and stream lists): title, subtitle, an offline mark when its
 * album is kept offline and the favourite toggle; a tap plays the track through the media session.
 */
public class AlbumHolder extends RecyclerView.ViewHolder {
    private final ViewDataBinding binding;
    /**
     * Set by bind and read by play, so a tap before the first bind does nothing.
     */
    private MediaBrowserCompat.MediaItem item;

    public AlbumHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
        // Expandable lists recycle rows by this tag.
        itemView.setTag(this);
        itemView.setOnClickListener(this::play);
    }

    public final ViewDataBinding getBinding() {
        return binding;
    }

    public final void bind(MediaBrowserCompat.MediaItem item, ArtistColours colours, Boolean offlineRequested) {
        this.item = item;
        MediaDescriptionCompat description = item.getDescription();
        TextView title = itemView.findViewById(R.id.title);
        TextView subtitle = itemView.findViewById(R.id.subtitle);
        ImageView offline = itemView.findViewById(R.id.offline_icon);
        title.setText(description.getTitle());
        subtitle.setText(description.getSubtitle());
        if (colours != null) {
            title.setTextColor(colours.highlightColour);
            offline.setColorFilter(colours.highlightColour);
        }
        // Only Boolean.TRUE shows the mark; null and false both hide it.
        offline.setVisibility(Boolean.TRUE.equals(offlineRequested) ? View.VISIBLE : View.GONE);
        ImageView favourite = itemView.findViewById(R.id.favourite);
        if (favourite != null) {
            // A media id that yields no track id hides the toggle and leaves it unselected, so its
            // click listener, which would pass a null id, cannot be reached.
            Integer trackId = ArgumentUtils.trackIdFrom(item.getMediaId());
            favourite.setVisibility(trackId != null ? View.VISIBLE : View.GONE);
            favourite.setSelected(trackId != null && isFavourite(trackId));
            favourite.setOnClickListener(v -> toggleFavourite(v, trackId));
        }
    }

    /**
     * Marks the track favourite or not through the sync manager, which stores it and tells the
     * API.
     */
    private static void toggleFavourite(View toggle, Integer trackId) {
        // The new state is the inverse of what the view shows: a selected toggle sends
        // setFavourite(id, false) and is then deselected.
        boolean favourite = !toggle.isSelected();
        LanlaRixPlayerApplication.getInstance().getSyncManager().setFavourite(trackId, favourite);
        toggle.setSelected(favourite);
    }

    private static boolean isFavourite(int trackId) {
        try {
            // Queries the database on the calling thread for every bound row; a missing playlist,
            // a null track list or an SQLException all count as not favourite.
            Playlist favourites = Playlist.getOneByName(LanlaRixPlayerApplication.getInstance().getHelper().<Playlist, String>createDao(Playlist.class), "favourites");
            return favourites != null && favourites.trackIds != null && favourites.trackIds.contains(trackId);
        } catch (SQLException e) {
            return false;
        }
    }

    private void play(View view) {
        Activity activity = ColourUtils.getHostActivity(view);
        // Without a host activity, or without a controller attached to it, the tap is ignored.
        MediaControllerCompat controller = activity != null ? MediaControllerCompat.getMediaController(activity) : null;
        if (item == null || controller == null) {
            return;
        }
        Bundle extras = new Bundle();
        // The extra marks the request's source as a list click.
        extras.putString("MEDIA_SESSION_CALLBACK_EXTRA_KEY_REQUEST_SOURCE", "MEDIA_SESSION_CALLBACK_EXTRA_KEY_REQUEST_SOURCE_VALUE_UI_LIST_CLICK");
        controller.getTransportControls().playFromMediaId(item.getMediaId(), extras);
    }
}
