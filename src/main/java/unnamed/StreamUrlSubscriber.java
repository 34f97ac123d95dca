/*
 * Handles the result of the stream-url request that VideoFragment.fetchStreamUrlThenPrepare
 * subscribes to. Each emitted StreamUrlResponse with a non-empty url is recorded in the fragment's
 * preparedUrl and passed to the fragment's player through prepare(). A null or empty url becomes a
 * NoContentException and goes through onError. onError logs and then puts the player, if one still
 * exists, into state 7.
 */
package unnamed;

import android.content.Context;
import android.view.SurfaceView;

import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.google.android.exoplayer2.MediaItem;
import com.lanlarix.kit.exception.NoContentException;

import rx.Subscriber;

/**
 * Receives the stream url for a post and prepares playback with it.
 */
final class StreamUrlSubscriber extends Subscriber<Object> {
	@Override
	public final void onError(final Throwable paramThrowable) {
		// NoContentException is always logged as an error. Other failures are logged only when the
		// application's internet checker reports a connection, so failures while offline are not
		// logged at all.
		if ((paramThrowable instanceof NoContentException)) {
			videoFragment.logger.error(paramThrowable);
		} else if (((LanlaRixPlayerApplication) context).internetAvailabilityChecker().isInternetAvailable()) {
			videoFragment.logger.warn("getStreamUrlThenPrepare.onError(): postId: " + String.valueOf(postId), paramThrowable);
		}
		// The fragment may have released its player before the response arrived, so the player can
		// be null here.
		if (videoFragment.exoPlayerLocalPlayback != null) {
			videoFragment.exoPlayerLocalPlayback.setPlaybackState(7);
		}
	}

	@Override
	public final void onNext(final Object paramObject) {
		onStreamUrl((StreamUrlResponse) paramObject);
	}

	private final VideoFragment videoFragment;
	private final Integer postId;
	private final Context context;
	private final Long seekTo;
	private final MediaItem.Subtitle subtitleSource;
	private final MediaItem.Subtitle captionSource;
	private final SurfaceView surfaceView;
	private final boolean startPlaying;


	StreamUrlSubscriber(final VideoFragment videoFragment, final Integer postId, final Context context, final Long seekTo, final SurfaceView surfaceView, final boolean startPlaying) {
		this.videoFragment = videoFragment;
		this.postId = postId;
		this.context = context;
		this.seekTo = seekTo;
		// Subtitle and caption sources are always null, so prepare() never receives side tracks
		// from this subscriber.
		this.subtitleSource = null;
		this.captionSource = null;
		this.surfaceView = surfaceView;
		this.startPlaying = startPlaying;
	}

	@Override
	public final void onCompleted() {
		if (videoFragment.logger.isDebugEnabled())
			new StringBuilder("called, postId: ").append(postId);
	}

	/**
	 * Works out the stream type from the url and prepares the fragment's current player with the
	 * seek position, start flag and surface captured at subscription time. The surface is read
	 * from the SurfaceView when the response arrives, not when the request was made.
	 */
	private void onStreamUrl(final StreamUrlResponse paramStreamUrlResponse) {
		final String str = paramStreamUrlResponse.url;
		// A null or zero-length url counts as no content and is routed to onError instead of
		// prepare().
		if ((str == null) || (str.length() == 0)) {
			onError(new NoContentException("call to getVideoStream for artist " +
					videoFragment.getArtistId() + " postId '" + String.valueOf(postId) + "' returned null url"));
		} else {
			final LocalPlayback.StreamType localProtocol = PlaybackBase.getStreamType(str);
			if (videoFragment.logger.isDebugEnabled()) {
				new StringBuilder("called, postId: ").append(postId).append(", url: '").append(str)
						.append("', protocol: '").append(localProtocol).append("', calling prepare()...");
			}
			if (videoFragment.exoPlayerLocalPlayback != null) {
				// preparedUrl is set before prepare() so that startPlayback() can later match it
				// against the player's url and skip preparing again.
				videoFragment.preparedUrl = str;

				videoFragment.exoPlayerLocalPlayback.prepare(
						context, str, true, localProtocol, seekTo, subtitleSource, captionSource, surfaceView.getHolder().getSurface(), startPlaying);
			}
		}
	}
}
