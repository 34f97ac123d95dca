/*
 * Shows the current track's title, subtitle and art in a small bar, and switches play and pause
 * through the host activity's MediaControllerCompat. onStart, or the host through
 * onMediaControllerConnected, registers one callback on that controller. The callback and
 * updateMetadata() both feed the private updateMetadata and updatePlaybackState, which draw the
 * views. onStop unregisters the callback, so updates arrive only while the fragment is started.
 * The views exist only after onCreateView, and the draw methods return early while they are null.
 */
package unnamed;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.R;
import com.lanlarix.android.player.ui.FullScreenPlayerActivity;
import com.squareup.picasso.Picasso;

/**
 * The "now playing" bar: title, artist and art of the current track, and play/pause. A tap opens
 * the full-screen player.
 */
public class MiniPlayerFragment extends Fragment {

    private static final Logger logger = new Logger(MiniPlayerFragment.class);

    private TextView title;
    private TextView artist;
    private ImageView albumArt;
    private ImageButton playPause;
    /**
     * The last icon URI drawn, compared in updateMetadata so that the same art is not loaded again
     * on every metadata change.
     */
    private String artUrl;
    /**
     * The controller the callback is registered on, or null. It is kept so the callback is removed
     * from that same controller even if the activity's controller has changed since.
     */
    private MediaControllerCompat registeredController;

    /**
     * Runs on each playback-state or metadata change of the registered controller and draws it.
     */
    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(final PlaybackStateCompat state) {
            updatePlaybackState(state);
        }

        @Override
        public void onMetadataChanged(final MediaMetadataCompat metadata) {
            updateMetadata(metadata);
        }
    };

    public MiniPlayerFragment() {
    }

    /**
     * Returns null when no fragment with that tag is attached.
     */
    public static MiniPlayerFragment findInstance(final FragmentActivity activity) {
        return (MiniPlayerFragment) getHostFragmentManager(activity).findFragmentByTag("FRAGMENT_TAG_MINIPLAYER");
    }

    public static FragmentManager getHostFragmentManager(final FragmentActivity activity) {
        return activity.getSupportFragmentManager();
    }

    /**
     * Enter, exit, pop enter and pop exit animations for showing the bar.
     */
    public static int[] getShowAnimations() {
        return new int[]{R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom, R.anim.slide_in_from_bottom, R.anim.slide_out_to_bottom};
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 33 the media notification needs this grant; the bar shows once something plays.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Asked only when savedInstanceState is null, so a fragment recreated after a
            // configuration change does not ask again.
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        final View root = inflater.inflate(R.layout.fragment_miniplayer, container, false);
        title = root.findViewById(R.id.title);
        artist = root.findViewById(R.id.artist);
        albumArt = root.findViewById(R.id.album_art);
        playPause = root.findViewById(R.id.play_pause);
        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final MediaControllerCompat controller = getController();
                // With no controller or no playback state, the tap does nothing.
                if (controller == null || controller.getPlaybackState() == null) {
                    return;
                }
                final int state = controller.getPlaybackState().getState();
                // Buffering and connecting count as playing, so a tap during loading pauses rather
                // than starting playback again.
                if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING
                        || state == PlaybackStateCompat.STATE_CONNECTING) {
                    controller.getTransportControls().pause();
                } else {
                    controller.getTransportControls().play();
                }
            }
        });
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openFullScreenPlayer();
            }
        });
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with the unregister in onStop; does nothing while the activity has no controller.
        onMediaControllerConnected();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (registeredController != null) {
            registeredController.unregisterCallback(controllerCallback);
            // Reset to null so that the next onStart or onMediaControllerConnected registers again
            // instead of returning early as though already registered.
            registeredController = null;
        }
    }

    /**
     * Called by the host once its media controller is set: follows it and shows its state.
     */
    public void onMediaControllerConnected() {
        final MediaControllerCompat controller = getController();
        // Returning on the same controller keeps the callback from being registered on it a second
        // time.
        if (controller == null || controller == registeredController) {
            return;
        }
        if (registeredController != null) {
            // A different controller replaces the old one, so the old registration is dropped
            // first.
            registeredController.unregisterCallback(controllerCallback);
        }
        controller.registerCallback(controllerCallback);
        registeredController = controller;
        // Draws the controller's present state at once without waiting for a change.
        updateMetadata();
    }

    /**
     * Shows the controller's current track and state.
     */
    public void updateMetadata() {
        final MediaControllerCompat controller = getController();
        if (controller != null) {
            updateMetadata(controller.getMetadata());
            updatePlaybackState(controller.getPlaybackState());
        }
    }

    private MediaControllerCompat getController() {
        // Null while the fragment is detached, since getActivity() is then null; otherwise this is
        // the controller set on the activity, which may itself be null.
        return getActivity() == null ? null : MediaControllerCompat.getMediaController(getActivity());
    }

    private void updateMetadata(final MediaMetadataCompat metadata) {
        // title is null until onCreateView, so metadata that arrives before the views exist is
        // ignored; null metadata leaves the old text in place.
        if (metadata == null || title == null) {
            return;
        }
        final MediaDescriptionCompat description = metadata.getDescription();
        title.setText(description.getTitle());
        artist.setText(description.getSubtitle());
        final String newArtUrl = description.getIconUri() == null ? null : description.getIconUri().toString();
        // A missing icon URI shows the default art every time, while a URI equal to artUrl skips
        // the load. For example, the same URI in two updates is loaded once.
        if (newArtUrl == null) {
            albumArt.setImageResource(R.drawable.ic_default_art);
        } else if (!newArtUrl.equals(artUrl)) {
            LanlaRixPlayerApplication.getLanlaRixPlayerApplication().getImageLoader()
                    .load(newArtUrl, albumArt, "mini player art", Picasso.Priority.NORMAL);
        }
        // Stored even when null, so a URI that follows a missing one always differs from artUrl
        // and is loaded.
        artUrl = newArtUrl;
    }

    private void updatePlaybackState(final PlaybackStateCompat state) {
        if (state == null || playPause == null) {
            return;
        }
        if (logger.isDebugEnabled()) logger.debug("playback state: " + state.getState());
        // Uses the same three states as the click handler, so the pause icon shows exactly in the
        // states where a tap pauses.
        final boolean playing = state.getState() == PlaybackStateCompat.STATE_PLAYING
                || state.getState() == PlaybackStateCompat.STATE_BUFFERING || state.getState() == PlaybackStateCompat.STATE_CONNECTING;
        playPause.setImageResource(playing ? R.drawable.ic_pause_light : R.drawable.ic_play_light);
        // The content description follows the icon, so accessibility services announce the action
        // a tap performs.
        playPause.setContentDescription(getString(playing ? R.string.label_pause : R.string.label_play));
    }

    private void openFullScreenPlayer() {
        // FLAG_ACTIVITY_SINGLE_TOP reuses the full-screen player if it is already on top instead
        // of stacking another copy.
        final Intent intent = new Intent(getActivity(), FullScreenPlayerActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final MediaControllerCompat controller = getController();
        // The description travels in a Bundle under its own key, and that Bundle is put in the
        // intent extra. Without metadata the player starts with no extra.
        if (controller != null && controller.getMetadata() != null) {
            final Bundle bundle = new Bundle();
            bundle.putParcelable("com.lanlarix.android.player.BUNDLE_CURRENT_MEDIA_DESCRIPTION", controller.getMetadata().getDescription());
            intent.putExtra("com.lanlarix.android.player.EXTRA_CURRENT_MEDIA_DESCRIPTION_BUNDLE", bundle);
        }
        startActivity(intent);
    }
}
