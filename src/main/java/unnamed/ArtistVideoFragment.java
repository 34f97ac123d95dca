/*
 * Shows an artist's detail screen with an embedded promo video, choosing between a DASH stream, a
 * YouTube clip or a direct URL taken from the artist record. onCreateView inflates the binding,
 * then showVideoFragment picks a source and calls loadVideoFragment. That method checks whether
 * streaming is allowed, shows the error view when it is not, and otherwise creates and attaches a
 * player child under the tag FRAGMENT_TAG_VIDEO. getVideoFragment, pauseVideo and
 * attachVideoFragment find the child by that same tag. The binding field exists only between
 * onCreateView and onDestroyView, so the methods that touch it check for null first.
 */
package unnamed;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanlarix.android.player.R;
import com.lanlarix.kit.database.model.Artist;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class ArtistVideoFragment extends BasePlayerFragment implements VideoFullscreenHost {
    /**
     * Emptied by clearViewCache when the view is destroyed; a null cache is tolerated there.
     */
    private HashMap viewCache;
    /**
     * Set in onCreateView and reset to null in onDestroyView; showVideoError and loadVideoFragment
     * skip view work while it is null.
     */
    private ArtistDetailBinding binding;

    public ArtistVideoFragment() {
        // Opts this fragment into options-menu callbacks.
        setHasOptionsMenu(true);
    }

    private final Logger logger = new Logger(getClass().getSimpleName());

    @Override
    protected final boolean hasCastMenuItem() {
        return true;
    }

    @Override
    public final void resetAutoPlay() {
        // Stores false under ARG_VIDEO_AUTOPLAY in the fragment arguments, so code that reads that
        // argument later sees autoplay turned off.
        setBooleanArgument("ARG_VIDEO_AUTOPLAY", false);
    }

    @Override
    public final HostActivity getActionBarCastActivity() {
        HostActivity actionBarCastActivity = super.getActionBarCastActivity();
        // The null check throws at once if the base class returns null, so callers of this
        // override never receive null.
        Intrinsics.checkNotNullExpressionValue(actionBarCastActivity, "super.getActionBarCastActivity()");
        return actionBarCastActivity;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // onResumeImpl runs only after the base onResume has finished.
        onResumeImpl();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void pauseVideo() {
        // Only the child under FRAGMENT_TAG_VIDEO is affected; without one, nothing happens.
        Fragment videoFragment = getVideoFragment();
        if (videoFragment != null) {
            Logger logger = this.logger;
            if (logger.isEnabled()) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("found videoFragment: ");
                stringBuilder.append(videoFragment);
            }
            // A native VideoFragment is only paused, while a YouTube child has its player
            // released; a child of any other type is left alone.
            if (videoFragment instanceof VideoFragment) {
                ((VideoFragment) videoFragment).pausePlayback();
            } else if (videoFragment instanceof YouTubeVideoFragment) {
                ((YouTubeVideoFragment) videoFragment).releasePlayer();
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNullParameter(layoutInflater, "inflater");
        super.onCreateView(layoutInflater, viewGroup, bundle);
        ArtistDetailBinding inflate = ArtistDetailBinding.inflate(layoutInflater, viewGroup);
        Intrinsics.checkNotNullExpressionValue(inflate, "FragmentInfoBinding.infl…flater, container, false)");
        // The artist may be null; the layout then gets a null artist and no video state is set.
        Artist artist2 = getArtist();
        inflate.setArtist(artist2);
        Logger logger = this.logger;
        if (logger.isEnabled()) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("view created with artist: ");
            stringBuilder.append(artist2);
        }
        if (artist2 != null) {
            // The colours for the video area are derived from the artist's hex theme colour and
            // the current context.
            inflate.setVideoState(ArtistColours.forPrimaryColour(artist2.themeColorHEXCode, getContext()));
        }
        inflate.setPresenter(this);
        // Kept for showVideoError and loadVideoFragment, which hide or show the error view through
        // it.
        binding = inflate;
        TextView textView = inflate.informationText;
        Intrinsics.checkNotNullExpressionValue(textView, "binding.tvInformation");
        // LinkMovementMethod makes link spans in the information text respond to taps, which a
        // TextView does not do by default.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        return inflate.getRoot();
    }

    public final void onPlayClicked(View view) {
        Intrinsics.checkNotNullParameter(view, "v");
        // Requests the video with notifyUser true, so a disallowed stream shows its reason in the
        // error view.
        showVideoFragment(true, Boolean.FALSE, true);
    }

    /**
     * Prefers the promo cover image URL when it resolves. Otherwise it falls back to the thumbnail
     * of the artist's welcome video (YouTube only). Returns null without an artist.
     */
    public final String getWelcomeVideoUrl() {
        Artist artist2 = getArtist();
        if (artist2 != null) {
            String promoVideoCoverImageUrl = artist2.promoVideoCoverImageUrl;
            if (promoVideoCoverImageUrl != null) {
                String coverImageUrl = getPlayerApplication().getImageLoader().resolveImageUrl(promoVideoCoverImageUrl);
                if (coverImageUrl != null) {
                    return coverImageUrl;
                }
            }
            return SyncManager.getYoutubeThumbnailUrl(artist2.welcomeVideoURLString);
        }
        return null;
    }

    public final Fragment getVideoFragment() {
        FragmentManager childFragmentManager = getChildFragmentManager();
        Intrinsics.checkNotNullExpressionValue(childFragmentManager, "childFragmentManager");
        // Returns null until attachVideoFragment has added a child under this tag.
        return childFragmentManager.findFragmentByTag("FRAGMENT_TAG_VIDEO");
    }

    /**
     * Returns null when streaming is disallowed, or when no child exists and the source is neither
     * "lanlarix" nor "youtube". An existing video child is returned unchanged, even if it plays a
     * different source or URL.
     */
    private final Fragment loadVideoFragment(String source, String url, boolean notifyUser) {
        Logger logger = this.logger;
        if (logger.isEnabled()) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("called with source '");
            stringBuilder.append(source);
            stringBuilder.append('\'');
        }
        InternetChecker.DisallowVideoStreamingReason disallowVideoStreamingReason2 = VideoFragment.getDisallowVideoStreamingReason(getLanlaRixPlayerApplication(), notifyUser);
        // Any reason other than OK stops here, before the error view is hidden or a child is
        // created.
        if (disallowVideoStreamingReason2 != InternetChecker.DisallowVideoStreamingReason.OK) {
            if (notifyUser) {
                // A reason with no message id gives a null message, so the error view is shown
                // with empty text.
                Integer messageId = VideoFragment.getDisallowReasonMessageId(disallowVideoStreamingReason2);
                showVideoError(messageId != null ? getString(messageId.intValue()) : null);
            }
            return null;
        }
        if (binding != null) {
            // Hides an error left over from an earlier failed attempt once streaming is allowed.
            binding.errorView.getRoot().setVisibility(View.GONE);
        }
        Fragment videoFragment = getVideoFragment();
        Logger logger2 = this.logger;
        if (videoFragment == null) {
            String youtubeSource = "youtube";
            String lanlarixSource = "lanlarix";
            // Source names are compared exactly; for example "YouTube" with a capital letter
            // matches neither branch and yields null.
            if (Intrinsics.areEqual(source, lanlarixSource)) {
                videoFragment = createPlayerFragment(url, Boolean.FALSE);
            } else if (Intrinsics.areEqual(source, youtubeSource)) {
                videoFragment = createYouTubeFragment(url);
            } else {
                videoFragment = null;
            }
            if (videoFragment != null) {
                // Only a newly created child is attached; an existing child is already in the
                // container.
                attachVideoFragment(videoFragment);
            }
        } else if (logger2.isEnabled()) {
            StringBuilder stringBuilder2 = new StringBuilder();
            stringBuilder2.append("video fragment already exists: ");
            stringBuilder2.append(videoFragment);
        }
        return videoFragment;
    }

    /**
     * Shows why the video cannot play in the error view over the video area.
     */
    private void showVideoError(String message) {
        // Without a view binding the message is dropped and nothing is shown.
        if (binding != null) {
            binding.errorView.errorMessage.setText(message);
            binding.errorView.getRoot().setVisibility(View.VISIBLE);
        }
    }

    private final void attachVideoFragment(Fragment fragment) {
        Logger logger = this.logger;
        if (logger.isEnabled()) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("setting VideoFragment in containerViewId '");
            stringBuilder.append(R.id.contentViewVideo);
            stringBuilder.append("' using transaction.add(): ");
            stringBuilder.append(fragment);
        }
        FragmentManager childFragmentManager = getChildFragmentManager();
        Intrinsics.checkNotNullExpressionValue(childFragmentManager, "childFragmentManager");
        // An earlier child under the same tag is removed in its own transaction before the new one
        // is added, so once both commits run only the new child carries the tag.
        Fragment findFragmentByTag = childFragmentManager.findFragmentByTag("FRAGMENT_TAG_VIDEO");
        if (findFragmentByTag != null) {
            childFragmentManager.beginTransaction().remove(findFragmentByTag).commit();
        }
        FragmentTransaction beginTransaction = childFragmentManager.beginTransaction();
        Intrinsics.checkNotNullExpressionValue(beginTransaction, "fragmentManager.beginTransaction()");
        // The child goes into the contentViewVideo container under FRAGMENT_TAG_VIDEO, the tag
        // that getVideoFragment looks up.
        beginTransaction.add(R.id.contentViewVideo, fragment, "FRAGMENT_TAG_VIDEO");
        beginTransaction.commit();
    }

    private static Fragment createYouTubeFragment(String videoId) {
        YouTubeVideoFragment newInstance = YouTubeVideoFragment.newInstance();
        newInstance.setYouTubeId(videoId);
        // The YouTube child is set to start playing by itself and to stay embedded rather than
        // fullscreen.
        newInstance.setAutoplay(true);
        newInstance.setFullscreen(false);
        Intrinsics.checkNotNullExpressionValue(newInstance, "fragment");
        return newInstance;
    }

    private final Fragment createPlayerFragment(String url, Boolean autoPlay) {
        VideoFragment videoFragment = new VideoFragment();
        // The player gets the artist id, the stream URL, a fixed ratio and a title built from the
        // artist name.
        videoFragment.setArtistId(getArtistId());
        videoFragment.setPublicUrl(url);
        videoFragment.setRatio(Float.valueOf(0.5625f));
        // Autoplay is first set to true and then overwritten whenever autoPlay is non-null; with
        // the Boolean.FALSE passed from loadVideoFragment it ends false.
        videoFragment.setAutoPlay(true);
        Artist artist2 = getArtist();
        videoFragment.setTitle((artist2 != null ? artist2.name : null) + " promo video");
        if (autoPlay != null) {
            videoFragment.setAutoPlay(autoPlay.booleanValue());
        }
        Logger logger = this.logger;
        if (logger.isEnabled()) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("returning new VideoExoPlayerFragment instance: ");
            stringBuilder.append(videoFragment);
        }
        return videoFragment;
    }

    @Override
    public final Fragment showVideoFragment(boolean play, Boolean autoPlay, boolean notifyUser) {
        // Source order: a non-empty promoVideoUrl wins, then the welcome URL as a YouTube id, then
        // the welcome URL as a direct lanlarix stream.
        String lanlarixSource = "lanlarix";
        Artist artist2 = getArtist();
        Logger logger = this.logger;
        if (logger.isEnabled()) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("called. artist: ");
            stringBuilder.append(artist2);
        }
        if (artist2 == null) {
            // Without an artist there is nothing to play and no error is shown.
            return null;
        }
        String promoVideoUrl = artist2.promoVideoUrl;
        // An empty string counts as unset and falls through to the welcome URL.
        if (promoVideoUrl != null && promoVideoUrl.length() > 0) {
            Logger logger2 = this.logger;
            if (logger2.isEnabled()) {
                StringBuilder stringBuilder2 = new StringBuilder();
                stringBuilder2.append("artist's promoVideoUrl is set, appending '.mpd': ");
                stringBuilder2.append(artist2.promoVideoUrl);
            }
            // Example: a promo URL ending in /clip becomes /clip.mpd. The artist object keeps
            // the plain URL, so a second call does not append again.
            String dashUrl = artist2.promoVideoUrl + ".mpd";
            Intrinsics.checkNotNullExpressionValue(dashUrl, "artist.promoVideoUrl");
            return loadVideoFragment(lanlarixSource, dashUrl, notifyUser);
        }
        Logger logger3 = this.logger;
        if (logger3.isEnabled()) {
            StringBuilder stringBuilder3 = new StringBuilder();
            stringBuilder3.append("artist's promoVideoUrl is not set, using welcomeVideoURLString: ");
            stringBuilder3.append(artist2.welcomeVideoURLString);
        }
        String welcomeVideoUrl = artist2.welcomeVideoURLString;
        if (welcomeVideoUrl == null || StringUtils.isBlank(welcomeVideoUrl)) {
            // A null or blank welcome URL also returns null without touching the error view.
            return null;
        }
        // Example: when SyncManager extracts an id from the welcome URL, YouTube plays just that
        // id; otherwise the native player gets the URL unchanged, without the .mpd suffix.
        String youtubeVideoId = SyncManager.getYoutubeVideoId(welcomeVideoUrl);
        if (youtubeVideoId != null) {
            String youtubeSource = "youtube";
            return loadVideoFragment(youtubeSource, youtubeVideoId, notifyUser);
        }
        return loadVideoFragment(lanlarixSource, welcomeVideoUrl, notifyUser);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // With the binding dropped, later calls skip view updates instead of touching a destroyed
        // view.
        binding = null;
        clearViewCache();
    }

    private void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }
}
