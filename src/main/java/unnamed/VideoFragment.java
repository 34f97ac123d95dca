/*
 * Runs one video player inside a fragment, either in the fragment's own layout or in an
 * activity-level fullscreen overlay, and ties the player to the fragment lifecycle. onResume()
 * calls startPlayback(). That creates a PlaybackSource, wraps its ExoPlayer in ExoPlayerControl
 * and PlaybackInfo for the controller widget, and then either fetches a stream url for the post
 * through StreamUrlSubscriber or prepares the public-url argument directly. playbackCallback sends
 * player events back into the views as aspect ratio, error messages, keep-screen-on and controller
 * state. onPause() saves position and autoplay into the arguments and releases the player, except
 * during a configuration change, when the retained instance parks the player on a DummySurface.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.video.DummySurface;
import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.R;
import com.lanlarix.android.player.ui.LanlaRixMediaControllerWidget;
import com.lanlarix.android.player.ui.listviewitem.FeedItemViewModel;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public final class VideoFragment extends BasePlayerFragment implements FeedItemDetailFragment.FullscreenableVideo, LanlaRixMediaControllerWidget.Listener {
	protected static Logger screenOnLogger = new Logger("screenOn.trace");
	/**
	 * Package-private so that StreamUrlSubscriber can prepare it. Null whenever no player exists,
	 * which is the condition onResume(), startPlayback(), releasePlayer() and the
	 * audio-capabilities listener test for.
	 */
	PlaybackSource exoPlayerLocalPlayback;

	/**
	 * Registers nine argument keys with the base class. Every argument key this fragment reads or
	 * writes through the argument helpers is among them.
	 */
	public VideoFragment() {
		argumentKeys.add("ARG_VIDEO_AUTOPLAY");
		argumentKeys.add("artist_id");
		argumentKeys.add("ARG_POST_ID");
		argumentKeys.add("ARG_VIDEO_RATIO");
		argumentKeys.add("ARG_VIDEO_RESUME_POSITION");
		argumentKeys.add("ARG_VIDEO_DURATION");
		argumentKeys.add("ARG_FORCE_PLAYBACK_ON_CELLULAR_DATA");
		argumentKeys.add("ARG_VIDEO_TITLE");
		argumentKeys.add("ARG_VIDEO_PUBLIC_URL");
	}

	@Override
	public final void onAttach(final Context paramContext) {
		if (logger.isVerboseEnabled()) new StringBuilder("called. mIsFullscreen: ").append(mIsFullscreen);
		super.onAttach(paramContext);
	}

	@Override
	public final void onCreate(final Bundle paramBundle) {
		if (logger.isVerboseEnabled()) new StringBuilder("called. mIsFullscreen: ").append(mIsFullscreen);
		super.onCreate(paramBundle);
		// The retained instance keeps the player, the audio receiver and the placeholder surface
		// across activity recreation. onDestroyView() and setupVideoView() rely on this to move a
		// running player onto the new surface view.
		setRetainInstance(true);
		if (logger.isDebugEnabled()) new StringBuilder("mAudioCapabilitiesReceiver already: ").append(mAudioCapabilitiesReceiver);
		// The receiver is created and registered once per retained instance and is only
		// unregistered in onDestroy().
		if (mAudioCapabilitiesReceiver == null) {
			mAudioCapabilitiesReceiver = new AudioCapabilitiesReceiver(getContext().
					getApplicationContext(),
					new AudioCapabilitiesReceiver.Listener() {
						@Override
						public final void onAudioCapabilitiesChanged(final AudioCapabilities audioCapabilities) {
							// Without a player there is nothing to rebuild for the new audio
							// capabilities.
							if (exoPlayerLocalPlayback == null) {
								return;
							}
							// Position, play-when-ready and background state are read before
							// releasePlayer() nulls the field. The player is then rebuilt at the
							// same position with the same play flag.
							final boolean backgrounded = exoPlayerLocalPlayback.isBackgrounded();
							final boolean playWhenReady = exoPlayerLocalPlayback.getPlayWhenReady();
							setResumeAtPosition(Long.valueOf(exoPlayerLocalPlayback.getCurrentPosition()));
							releasePlayer();
							// Rebuild the player while the view exists; otherwise onResume() starts it again.
							mExoPlayerControl = null;
							// mMediaControllerWidget is non-null only while a view exists, and
							// startPlayback() dereferences it along with the frame and surface
							// views.
							if (mMediaControllerWidget != null) {
								startPlayback(getContext().getApplicationContext(), resumeAtPosition, playWhenReady);
							}
							// only restore the state if a player is set again
							if (exoPlayerLocalPlayback != null) {
								exoPlayerLocalPlayback.setBackgrounded(backgrounded);
							}
						}
					});
			mAudioCapabilitiesReceiver.register();
		}
	}

	protected Logger logger = new Logger(this);
	protected static Logger classLogger = new Logger(VideoFragment.class.getSimpleName());

	@Override
	public final View onCreateView(final LayoutInflater paramLayoutInflater,
			final ViewGroup paramViewGroup, final Bundle paramBundle) {
		if (logger.isDebugEnabled()) new StringBuilder("called. mIsFullscreen: ").append(mIsFullscreen)
				.append(", getArgumentDuration(): ").append(getArgumentDuration()).append(". calling super('")
				.append(super.getClass().getSimpleName()).append("').onCreateView()...");
		// The result of super.onCreateView() is not used; the fragment returns its own inflated
		// layout.
		super.onCreateView(paramLayoutInflater, paramViewGroup, paramBundle);

		// The video views go either into the fullscreen overlay or into this fragment's own layout
		if (logger.isDebugEnabled()) new StringBuilder("super('").append(super.getClass().getSimpleName()).append("').onCreateView() returned.");
		// The fragment always inflates its own layout. In fullscreen the video actually runs in
		// the overlay's copy, and this copy's surface view is hidden below.
		mFragmentContentView = (ViewGroup) paramLayoutInflater.
				inflate(R.layout.fragment_video_player, paramViewGroup, false);
		final ViewGroup localViewGroup = (ViewGroup) getActivity().findViewById(R.id.fullscreen_video_wrapper_container);
		ViewGroup newVideoContainerView;

		if (mIsFullscreen) {
			newVideoContainerView = (ViewGroup) getActivity().findViewById(R.id.fullscreen_video_wrapper_fragment);
			// If it's not already loaded, inflate it.. otherwise, ignore it (it
			// might have been loaded above, when recreating the fragment after
			// an orientation change)
			if (newVideoContainerView.getChildCount() == 0) {
				// inflate(resource, root) attaches the layout to root and returns root, so
				// newVideoContainerView remains the overlay wrapper view in both branches.
				newVideoContainerView = (ViewGroup) getActivity().
						getLayoutInflater().inflate(R.layout.fragment_video_player,
								(ViewGroup) localViewGroup.findViewById(R.id.fullscreen_video_wrapper_fragment));
			} else {
				logger.isDebugEnabled();
			}
		} else {
			newVideoContainerView = mFragmentContentView;
		}
		// Fullscreen shows the overlay and sets the inline surface to GONE. Otherwise the overlay
		// is INVISIBLE and the inline surface is visible, so only one surface is shown.
		localViewGroup.
				setVisibility(mIsFullscreen ? View.VISIBLE : View.INVISIBLE);
		mFragmentContentView.findViewById(R.id.surface_view).
				setVisibility(mIsFullscreen ? View.GONE : View.VISIBLE);
		// Passing true lets a player that survived recreation be moved onto the surface view found
		// in this container.
		setupVideoView(newVideoContainerView, true);
		return mFragmentContentView;
	}

	/**
	 * Read from ARG_VIDEO_AUTOPLAY in reloadArtist(). onResume() uses it once and then clears both
	 * the field and the argument.
	 */
	private boolean mAutoPlay;
	/**
	 * The single listener installed on every PlaybackSource that startPlayback() creates.
	 * releasePlayer() and onDestroy() detach it.
	 */
	private final LocalPlayback.PlaybackListener playbackCallback = new LocalPlayback.PlaybackListener() {
		@Override
		public final void onVideoSizeChanged(final int newWidth, final int newHeight, final float pixelWidthHeightRatio) {
			final AspectRatioFrameLayout viewToResize = mVideoFrameLayout;

			if (logger.isDebugEnabled())
				new StringBuilder("called, new width: ").append(newWidth).append(", height: ").append(newHeight)
						.append(", pixelWidthHeightRatio: ").append(pixelWidthHeightRatio)
						.append(", viewToResize: ").append(viewToResize);

			// The ratio stays 1 when the height is zero, which avoids dividing by zero.
			float aspectRatio = 1.0F;
			if (newHeight == 0) {
				if (logger.isErrorEnabled()) {
					logger.error("mExoPlayerLocalPlaybackCallback.onVideoSizeChanged()",
							"called with a zero: new width: " + newWidth + ", height: " + newHeight +
									", pixelWidthHeightRatio: " + pixelWidthHeightRatio, new Throwable());
				}
			} else {
				// Stores height over display width. For example, 1920x1080 with pixel ratio 1
				// gives 1 / (1920 / 1080) = 0.5625, and setFrameLayoutAspect() inverts that back
				// to about 1.778 for AspectRatioFrameLayout.
				aspectRatio = 1.0F / ((newWidth * pixelWidthHeightRatio) / newHeight);
			}
			if (viewToResize != null) {
				if (logger.isDebugEnabled())
					new StringBuilder("calling setFrameLayoutAspect(view: ").append(viewToResize).append(", ratio: ")
							.append(aspectRatio).append(")...");
				setFrameLayoutAspect(viewToResize, logger, Float.valueOf(aspectRatio));
			}
			// setRatio() also writes the ratio into the arguments, so a recreated view gets the
			// right frame shape before the next size event.
			setRatio(Float.valueOf(aspectRatio));

			if (logger.isDebugEnabled())
				new StringBuilder("if AspectRatioListener is set will call it with ratio: ").append(aspectRatio)
						.append("... (mAspectRatioListenerWR: ").append(mAspectRatioListenerRef).append(")");
			// The listener is held through a WeakReference, so a listener that has been collected
			// is skipped without error.
			if (mAspectRatioListenerRef != null) {
				final OnFloatValueListener aspectRatioListener = mAspectRatioListenerRef.get();
				if (aspectRatioListener != null) {
					aspectRatioListener.onValue(aspectRatio);
				}
			}
		}

		@Override
		public final void onError(final String errorMessage) {
			// Handles an error that carries no cause. It saves the seek position for a later
			// resume, reports the error to the playback info with no message and lets the screen
			// sleep.
			final String message = "onError() called with '" + errorMessage + "', VideoExoPlayerFragment postId: '"
					+ String.valueOf(postId) + "', mMediaPlaybackInfo: " + String.valueOf(mMediaPlaybackInfo);
			if (logger.isErrorEnabled()) {
				logger.error("mExoPlayerLocalPlaybackCallback.onError(s)", message, ExoPlaybackException.createForRemote(message));
			}

			if (mMediaPlaybackInfo != null) {
				// set position for possible resume
				setResumeAtPosition(mMediaPlaybackInfo.getSeekPosition());
				mMediaPlaybackInfo.onPlaybackError((String) null);
			}
			screenOnLogger.isDebugEnabled();
			if (mSurfaceView != null)
				mSurfaceView.setKeepScreenOn(false);
		}

		@Override
		public final void onError(final String loggingMessage, final Throwable cause) {

			if (logger.isErrorEnabled()) {
				logger.error("mExoPlayerLocalPlaybackCallback.onError(s, t)", loggingMessage +
						", VideoExoPlayerFragment mPostId: '" + String.valueOf(postId) + "'" +
						", mMediaPlaybackInfo: " + String.valueOf(mMediaPlaybackInfo) + ", mExoPlayerPrepareLastCalledWithUrl: '" +
						preparedUrl + "'", cause);
			}

			if (mMediaPlaybackInfo != null) {
				// The generic playback message is the default. It is replaced by a status-specific
				// message for HTTP response-code errors, a timeout message for socket timeouts, or
				// the network-restriction message when streaming is disallowed.
				Integer userFacingErrorStringResourceId = Integer.valueOf(R.string.error_video_playback);
				final InternetChecker.DisallowVideoStreamingReason disallowedReason =
						getDisallowVideoStreamingReason(getPlayerApplication(), forcePlaybackOnCellularData);

				// The exception's cause is only examined when the network allows streaming;
				// otherwise the disallow reason decides the message.
				if (disallowedReason == InternetChecker.DisallowVideoStreamingReason.OK) {
					if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
						final HttpDataSource.InvalidResponseCodeException errorResponseCodeException =
								(HttpDataSource.InvalidResponseCodeException) cause;

						// For example, a 403 response maps to error_video_403_internet, while an
						// unlisted code such as 502 falls through to error_video_generic.
						switch (errorResponseCodeException.responseCode) {

							case 401:
								userFacingErrorStringResourceId = Integer.valueOf(R.string.error_video_401_login);
								break;

							case 403:
								userFacingErrorStringResourceId = Integer.valueOf(R.string.error_video_403_internet);
								break;

							case 404:
								userFacingErrorStringResourceId = Integer.valueOf(R.string.error_video_404_server_not_found);
								break;

							case 500:
								userFacingErrorStringResourceId = Integer.valueOf(R.string.error_video_500_server_error);
								break;

							default:
								userFacingErrorStringResourceId = Integer.valueOf(R.string.error_video_generic);
								break;
						}

					} else if (cause instanceof HttpDataSource.HttpDataSourceException) {
						final Throwable httpDataSourceExceptionCause = cause.getCause();
						if (httpDataSourceExceptionCause != null &&
								httpDataSourceExceptionCause instanceof SocketTimeoutException) {
							userFacingErrorStringResourceId = Integer.valueOf(R.string.error_video_socket_timeout);
						}
					}
				} else {
					// show the reason streaming is disallowed
					userFacingErrorStringResourceId = getDisallowReasonMessageId(disallowedReason);
				}

				// getDisallowReasonMessageId() returns null for reasons it does not know, and in
				// that case the playback info receives a null message.
				String toastMessage = null;
				if (userFacingErrorStringResourceId != null)
					toastMessage = getString(userFacingErrorStringResourceId.intValue());

				// set position for possible resume
				setResumeAtPosition(mMediaPlaybackInfo.getSeekPosition());
				if (logger.isDebugEnabled())
					new StringBuilder("set resumeAtPosition to: '").append(resumeAtPosition)
							.append("'. Calling mMediaPlaybackInfo.onPlaybackError('").append(toastMessage).append("')...");
				mMediaPlaybackInfo.onPlaybackError(toastMessage);
			}
			screenOnLogger.isDebugEnabled();
			if (mSurfaceView != null)
				mSurfaceView.setKeepScreenOn(false);
		}

		@Override
		public final boolean shouldRetry() {
			// The player is never retried: the controller is told playback stopped, the screen may
			// sleep, and false is returned.
			if (mMediaPlaybackInfo != null)
				mMediaPlaybackInfo.onStopped();
			screenOnLogger.isDebugEnabled();
			if (mSurfaceView != null)
				mSurfaceView.setKeepScreenOn(false);
			return false;
		}

		@Override
		public final void onPlaybackState(final int playbackState) {
			if (logger.isDebugEnabled()) {
				new StringBuilder("called with playbackState: ").append(playbackState).append(" (")
						.append(PlaybackBase.describePlaybackStates())
						.append("), mMediaPlaybackInfo.isMediaLoaded(): ").append(mMediaPlaybackInfo.isMediaLoaded());
			}
			if (exoPlayerLocalPlayback != null && logger.isDebugEnabled()) {
				new StringBuilder("mExoPlayerLocalPlayback.getPlaybackState(): ").append(exoPlayerLocalPlayback.getPlaybackState())
						.append(" (").append(PlaybackBase.describeExoPlayerStates()).append(")");
			}
			// The first state 2 or 3 only marks the media loaded and is not forwarded. Every later
			// state, and every other state, goes to onPlaybackStateChanged().
			if ((playbackState == 3 || playbackState == 2)
					&& mMediaPlaybackInfo != null && !mMediaPlaybackInfo.isMediaLoaded()) {
				mMediaPlaybackInfo.markMediaLoaded();
			} else if (mMediaPlaybackInfo != null) {
				mMediaPlaybackInfo.onPlaybackStateChanged(Integer.valueOf(playbackState));
			}

			if (mSurfaceView != null) {
				// The screen is kept on only in states 3, 6 and 8; every other state lets it
				// sleep.
				if (playbackState == 3 || playbackState == 6 || playbackState == 8) {
					screenOnLogger.isDebugEnabled();
					mSurfaceView.setKeepScreenOn(true);
				} else {
					screenOnLogger.isDebugEnabled();
					mSurfaceView.setKeepScreenOn(false);
				}
			}
		}

		@Override
		public final void onPlaybackEnded() {
			if (logger.isDebugEnabled()) new Throwable();
			// When playback ends, the control wrapper is dropped and removed from the playback
			// info, so the widget holds no control for the finished player.
			if (mExoPlayerControl != null) {
				mExoPlayerControl = null;
			}
			if (mMediaPlaybackInfo != null) {
				mMediaPlaybackInfo.clearPlayback();
				((LanlaRixMediaControllerWidget.ControllablePlaybackInfo) mMediaPlaybackInfo).
						setPlaybackControl((PlaybackControlTarget) null);
			}
		}

		@Override
		public final void onPlayerInstanceChanged(final SimpleExoPlayer paramExoPlayer) {
			// The wrapper is rebuilt around whatever getExoPlayer() returns now. The argument is
			// only compared against it to log a mismatch.
			final SimpleExoPlayer exoPlayerLocalPlaybackExoPlayer = exoPlayerLocalPlayback.getExoPlayer();
			if (logger.isDebugEnabled())
				new StringBuilder("mExoPlayerLocalPlayback.getExoPlayer() returned: ").append(exoPlayerLocalPlaybackExoPlayer);
			if (paramExoPlayer != exoPlayerLocalPlaybackExoPlayer && logger.isErrorEnabled()) {
				logger.error("mExoPlayerLocalPlaybackCallback.onPlayerInstanceChanged()",
						"exoPlayer mismatch - paramExoPlayer: " + paramExoPlayer
								+ ",  mExoPlayerLocalPlayback.getExoPlayer(): " + exoPlayerLocalPlayback.getExoPlayer());
			}
			if (exoPlayerLocalPlaybackExoPlayer != null) {
				if (logger.isDebugEnabled())
					new StringBuilder("setting mExoPlayerControl to new ExoPlayerControl with exoPlayer from mExoPlayerLocalPlayback.getExoPlayer(): ")
							.append(exoPlayerLocalPlaybackExoPlayer);
				// The controller widget gets a new control through the playback info, or null when
				// the player has no ExoPlayer.
				mExoPlayerControl = new ExoPlayerControl(exoPlayerLocalPlaybackExoPlayer);
			} else {
				mExoPlayerControl = null;
			}
			if (mMediaPlaybackInfo != null) {
				((LanlaRixMediaControllerWidget.ControllablePlaybackInfo) mMediaPlaybackInfo).
						setPlaybackControl(mExoPlayerControl);
			}
		}
	};
	/**
	 * These callbacks only check that surface events concern mSurfaceView and log an error
	 * otherwise; they never touch the player.
	 */
	private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public final void surfaceCreated(final SurfaceHolder holder) {
			if (logger.isDebugEnabled())
				new StringBuilder("called with SurfaceHolder: ").append(holder);
			if ((mSurfaceView == null || !holder.equals(mSurfaceView.getHolder())) && logger.isErrorEnabled()) {
				logger.error("surfaceCreated()",
						new StringBuilder("called with SurfaceHolder: '").append(holder)
								.append("' but VideoExoPlayerFragment.mSurfaceView")
								.append(mSurfaceView == null ? " is null" : "'s holder is: " + mSurfaceView.getHolder())
								.toString(), new Throwable());
			}
		}

		@Override
		public final void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
			if (logger.isDebugEnabled())
				new StringBuilder("called with SurfaceHolder: ").append(holder);
			if ((mSurfaceView == null || holder != mSurfaceView.getHolder()) && logger.isErrorEnabled()) {
				logger.error("surfaceChanged()",
						new StringBuilder("called with SurfaceHolder: '").append(holder)
								.append("' but VideoExoPlayerFragment.mSurfaceView")
								.append(mSurfaceView == null ? " is null" : "'s holder is: " + mSurfaceView.getHolder())
								.toString(), new Throwable());
			}
		}

		@Override
		public final void surfaceDestroyed(final SurfaceHolder holder) {
			if (logger.isDebugEnabled())
				new StringBuilder("called with SurfaceHolder: ").append(holder);
			// setSurfaceView() removes this callback from a surface view before replacing it, so a
			// destroy event for the holder that is still current is reported as an error.
			if (mSurfaceView != null && holder == mSurfaceView.getHolder() && logger.isErrorEnabled()) {
				logger.error("surfaceDestroyed()",
						"called with SurfaceHolder: '" + holder + "' which is still set in mSurfaceView.",
						new Throwable());
			}
		}
	};
	private final boolean enableBackgroundAudio = false;
	private ViewGroup mFragmentContentView;
	private ViewGroup videoRootView;
	private AudioCapabilitiesReceiver mAudioCapabilitiesReceiver;
	private Integer postId;
	private ExoPlayerControl mExoPlayerControl;
	private LanlaRixMediaControllerWidget.MediaPlaybackInfo mMediaPlaybackInfo;
	/**
	 * The last url handed to prepare(), set either here or by StreamUrlSubscriber. startPlayback()
	 * compares it with the player's url to decide whether preparing again is needed.
	 */
	String preparedUrl = null;
	private boolean forcePlaybackOnCellularData = false;
	/**
	 * Used as the seek position when playback starts without an explicit one.
	 * setResumeAtPosition() keeps it in step with the ARG_VIDEO_RESUME_POSITION argument.
	 */
	private Long resumeAtPosition;
	/**
	 * Set by onDestroyView() during a configuration change while both a player and a surface view
	 * exist. The next setupVideoView() reads it once and clears it.
	 */
	private boolean wasPlayingBeforeOrientationChange = false;
	private AspectRatioFrameLayout mVideoFrameLayout;
	private LanlaRixMediaControllerWidget mMediaControllerWidget;
	private SurfaceView mSurfaceView;
	private Float ratio;
	private int counter = 0;
	private String streamOption;
	private WeakReference<OnFloatValueListener> mAspectRatioListenerRef;
	private boolean mIsFullscreen = false;
	/**
	 * The DummySurface the player renders into between views during a configuration change. It is
	 * released when a real surface takes over, when it is replaced, or in onDestroy().
	 */
	private DummySurface placeholderSurface;

	@Override
	public final boolean isFullscreen() {
		return mIsFullscreen;
	}

	@Override
	public final void setFullscreen(final boolean paramBoolean1, final boolean paramBoolean2) {
		// Views are moved only when the second flag is set and the requested state differs from
		// the current one. Otherwise only the flag is recorded, which is how switchContainer()
		// reports a switch it has already carried out.
		final boolean toggleFullscreen = paramBoolean2 && mIsFullscreen != paramBoolean1;

		if (toggleFullscreen) {
			toggleFullscreen();
		} else {
			mIsFullscreen = paramBoolean1;
		}
	}

	@Override
	protected final void reloadArtist() {
		super.reloadArtist();
		// Re-reads playback settings from the arguments. A missing or empty ratio leaves ratio
		// null, and setupVideoView() then logs an error instead of sizing the frame.
		mAutoPlay = getBooleanArgumentOrFalse("ARG_VIDEO_AUTOPLAY");
		postId = getPostId();

		final String ratioString = getStringArgument("ARG_VIDEO_RATIO");
		if (ratioString != null && ratioString.isEmpty() == false)
			ratio = Float.parseFloat(ratioString);
		else
			ratio = null;

		resumeAtPosition = getLongArgument("ARG_VIDEO_RESUME_POSITION");
		forcePlaybackOnCellularData = getBooleanArgumentOrFalse("ARG_FORCE_PLAYBACK_ON_CELLULAR_DATA");

		if (logger.isDebugEnabled())
			new StringBuilder("done - autoPlay: ").append(mAutoPlay).append(", mRatio: ").append(ratio)
					.append(", mResumeAtPosition: ").append(resumeAtPosition)
					.append(", mUserHasForcedPlaybackOnCellularData: ").append(forcePlaybackOnCellularData);
	}

	@Override
	public final void onStart() {
		super.onStart();
		subscribeToConnectivity(AndroidSchedulers.mainThread());

		// swap in a fresh SurfaceView at the same position in the layout
		if (mSurfaceView != null) {
			final ViewGroup parentViewGroup = (ViewGroup) mSurfaceView.getParent();
			if (parentViewGroup != null) {
				final int indexInParent = parentViewGroup.indexOfChild(mSurfaceView);
				parentViewGroup.removeView(mSurfaceView);

				final SurfaceView newSurfaceView = new SurfaceView(getActivity());
				newSurfaceView.setId(R.id.surface_view);

				final SurfaceView oldSurfaceView = mSurfaceView;
				mSurfaceView = null;
				parentViewGroup.addView(newSurfaceView, indexInParent);

				setSurfaceView(oldSurfaceView, newSurfaceView);
			}
		}
	}

	/**
	 * Rebinds the frame, surface view, controller widget and touch/key listeners to the given
	 * container. When a player survives, it can move the player onto the new surface, makes sure
	 * ExoPlayerControl and PlaybackInfo exist, and shows the controls only while paused.
	 * onCreateView() passes true; switchContainer() passes false because its own runnable has
	 * already changed the surface.
	 */
	private final void setupVideoView(final ViewGroup videoViewContainerView, final boolean changeSurface) {
		if (logger.isDebugEnabled()) new StringBuilder("called with new videoRootView '").append(videoViewContainerView)
				.append("', changeSurface: ").append(changeSurface).append(". mIsFullscreen: ").append(mIsFullscreen);
		videoRootView = videoViewContainerView;
		mVideoFrameLayout = (AspectRatioFrameLayout) videoRootView.findViewById(R.id.video_frame);
		// Passing null as the old view makes setSurfaceView() detach and release whichever surface
		// view was current.
		setSurfaceView(null, (SurfaceView) videoRootView.findViewById(R.id.surface_view));
		if (ratio != null) {
			if (logger.isDebugEnabled())
				new StringBuilder("setting video_frame's ratio to: ").append(ratio);
			setFrameLayoutAspect(mVideoFrameLayout, logger, ratio);
		} else {
			if (logger.isErrorEnabled())
				logger.error("setupVideoView()", "cannot set video_frame size because mRatio is null", new Throwable());
		}
		mMediaControllerWidget = (LanlaRixMediaControllerWidget) videoRootView.findViewById(R.id.video_player_user_controls);
		mMediaControllerWidget.onFullscreenUpdated(mIsFullscreen);

		attachTouchAndKeyListeners(videoRootView);

		// A player is already present here after a retained recreation or a fullscreen switch; on
		// a first start startPlayback() creates it later.
		if (exoPlayerLocalPlayback != null) {
			if (logger.isDebugEnabled())
				new StringBuilder("mExoPlayerLocalPlayback is already set: '").append(exoPlayerLocalPlayback)
						.append("', changeSurface: ").append(changeSurface);
			if (changeSurface) {
				if (wasPlayingBeforeOrientationChange) {
					// the new surface is only usable once the view is on screen
					ColourUtils.postDelayedOnMainThread(new Runnable() {
						@Override
						public final void run() {
							if (logger.isDebugEnabled())
								new StringBuilder("changeSurface and wasPlayingBeforeOrientationChange is true, calling mExoPlayerLocalPlayback.changeSurface('")
										.append(mSurfaceView).append("', true) inside POSTed runnable...");
							if (exoPlayerLocalPlayback != null) {
								if (mSurfaceView != null) {
									exoPlayerLocalPlayback.changeSurface(mSurfaceView.getHolder());
									// Once the real surface is attached, the placeholder installed
									// by onDestroyView() is released.
									if (placeholderSurface != null) {
										placeholderSurface.release();
										placeholderSurface = null;
									}

									if (screenOnLogger.isDebugEnabled())
										new StringBuilder("just switched surface due to orientation change. calling setKeepScreenOn(true) on mSurfaceView: ")
												.append(mSurfaceView).append(" (getKeepScreenOn already: ")
												.append(mSurfaceView.getKeepScreenOn()).append(")...");
									mSurfaceView.setKeepScreenOn(true);

								} else {
									if (logger.isErrorEnabled())
										logger.error("setupVideoView runnable", "mSurfaceView is null!", new Throwable());
								}
							} else {
								if (logger.isErrorEnabled())
									logger.error("setupVideoView runnable", "mExoPlayerLocalPlayback is null!", new Throwable());
							}
						}
					}, 0L);
					if (logger.isDebugEnabled())
						new StringBuilder("changeSurface and wasPlayingBeforeOrientationChange is true, POSTed Runnable to call mExoPlayerLocalPlayback.changeSurface('")
								.append(mSurfaceView).append("', true) when the view is onscreen...");

				} else {
					if (logger.isDebugEnabled())
						new StringBuilder("changeSurface is true, wasPlayingBeforeOrientationChange: ")
								.append(wasPlayingBeforeOrientationChange)
								.append(", calling mExoPlayerLocalPlayback.changeSurface('").append(mSurfaceView)
								.append("', true)...");
					// Without a prior orientation change, the surface is switched at once instead
					// of in a posted runnable.
					exoPlayerLocalPlayback.changeSurface(mSurfaceView.getHolder());
				}
			}
			if (exoPlayerLocalPlayback.isPlaying()) {
				if (screenOnLogger.isDebugEnabled())
					new StringBuilder("calling mSurfaceView.setKeepScreenOn(true)... mSurfaceView: ").append(mSurfaceView);
				mSurfaceView.setKeepScreenOn(true);
			}

			// When a new control has to be made, the playback info is discarded as well, because
			// the old info refers to the old control.
			if (mExoPlayerControl == null) {
				if (logger.isDebugEnabled())
					new StringBuilder("mExoPlayerControl not already set, creating new one around exoPlayer: ")
							.append(exoPlayerLocalPlayback.getExoPlayer());
				mExoPlayerControl = new ExoPlayerControl(exoPlayerLocalPlayback.getExoPlayer());
				mMediaPlaybackInfo = null;
			}
			if (mMediaPlaybackInfo == null) {
				if (logger.isDebugEnabled())
					new StringBuilder("mMediaPlaybackInfo not already set, creating new one, mIsFullscreen: ")
							.append(mIsFullscreen).append("...");
				mMediaPlaybackInfo = new PlaybackInfo(mExoPlayerControl, getStringArgument("ARG_VIDEO_TITLE"), mIsFullscreen);
			} else if (logger.isDebugEnabled()) {
				new StringBuilder("mMediaPlaybackInfo already set. mMediaPlaybackInfo.isPlaying(): ")
						.append(mMediaPlaybackInfo.isPlaying()).append(", mMediaPlaybackInfo.isBusy(): ")
						.append(mMediaPlaybackInfo.isBusy());
			}

			if (logger.isDebugEnabled())
				new StringBuilder("setting mMediaPlaybackInfo in mMediaControllerWidgetOverlay... mMediaPlaybackInfo: ")
						.append(mMediaPlaybackInfo);
			mMediaControllerWidget.setMediaPlaybackInfo(mMediaPlaybackInfo, this);
			// Controls stay visible while paused and are hidden during playback.
			if (!mMediaPlaybackInfo.isPlaying()) {
				mMediaControllerWidget.show();
			} else {
				if (logger.isDebugEnabled())
					new StringBuilder("playing so hiding mMediaControllerWidgetOverlay. Progress: ")
							.append(mMediaPlaybackInfo.getSeekPosition()).append("/")
							.append(mMediaPlaybackInfo.getDuration()).append(", isAtEnd(): ")
							.append(mMediaPlaybackInfo.isAtEnd());
				mMediaControllerWidget.hide();
			}
		}
		// Cleared on every call, so the deferred surface switch applies only to the first setup
		// after a configuration change.
		wasPlayingBeforeOrientationChange = false;

	}

	@Override
	public final void onResume() {
		if (logger.isDebugEnabled())
			new StringBuilder("called, orientation: ").append(getResources().getConfiguration().orientation)
					.append(" (land: 2), isChangingConfigurations: ").append(getActivity().isChangingConfigurations())
					.append(", mIsFullscreen: ").append(mIsFullscreen)
					.append(", mExoPlayerLocalPlayback: ").append(exoPlayerLocalPlayback)
					.append(", mSurfaceView: ").append(mSurfaceView)
					.append(exoPlayerLocalPlayback == null ? "" :
							", mExoPlayerLocalPlayback.getPlaybackState(): " + exoPlayerLocalPlayback.getPlaybackState()
									+ " (" + PlaybackBase.describePlaybackStates() + "), mExoPlayer: "
									+ exoPlayerLocalPlayback.getExoPlayer() + ", getExoPlayerState: "
									+ exoPlayerLocalPlayback.getExoPlayerState() + " ("
									+ PlaybackBase.describeExoPlayerStates() + ")");

		super.onResume();
		// A null player means a first start or a release in onPause(). Autoplay is honoured once
		// and then cleared in both the field and the argument.
		if (exoPlayerLocalPlayback == null) {
			if (logger.isDebugEnabled())
				new StringBuilder("mExoPlayerLocalPlayback: ").append(exoPlayerLocalPlayback)
						.append(", checking member vars set from arguments - postId: '").append(getPostId())
						.append("', mResumeAtPosition: ").append(resumeAtPosition).append(", autoPlay: ").append(mAutoPlay);
			startPlayback(getContext().getApplicationContext(), resumeAtPosition, mAutoPlay);
			if (mAutoPlay) {
				mAutoPlay = false;
				setAutoPlay(false);
			}

		} else {
			if (logger.isDebugEnabled())
				new StringBuilder("mExoPlayerLocalPlayback already set, calling setBackgrounded(false): ").append(exoPlayerLocalPlayback);
			// A retained player that survived recreation only has its background flag cleared.
			exoPlayerLocalPlayback.setBackgrounded(false);
		}
	}

	@Override
	public final void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public final void onPause() {

		if (logger.isDebugEnabled())
			new StringBuilder("called. mIsFullscreen: ").append(mIsFullscreen);
		super.onPause();
		if (logger.isDebugEnabled())
			new StringBuilder("super.onPause() returned. mExoPlayerLocalPlayback: ").append(exoPlayerLocalPlayback);
		if (exoPlayerLocalPlayback != null) {
			// The position is stored only when it is positive, so a zero keeps any earlier resume
			// point.
			final int progress = exoPlayerLocalPlayback.getCurrentPosition();
			if (progress > 0) {
				storeResumePosition(Long.valueOf(progress));
			}
			storeVideoDuration(exoPlayerLocalPlayback.getDuration());
			// Play-when-ready at pause time becomes the autoplay argument for the next start.
			if (exoPlayerLocalPlayback.getPlayWhenReady()) {
				setAutoPlay(true);
				logger.isDebugEnabled();
			} else {
				if (logger.isDebugEnabled())
					new Throwable();
			}
			// Both the widget and the playback info are given the paused position, so the controls
			// show it after the player is released.
			if (mMediaControllerWidget != null) mMediaControllerWidget.setSeekPosition(progress);
			if (mMediaPlaybackInfo != null) mMediaPlaybackInfo.setSeekPosition(Long.valueOf(progress));
		} else {
			if (logger.isErrorEnabled())
				logger.error("onPause()", "mExoPlayerLocalPlayback is null", new Throwable());
		}

		final boolean changingConfigurations = getActivity().isChangingConfigurations();
		if (logger.isDebugEnabled())
			new StringBuilder("changingConfigurations: ").append(changingConfigurations)
					.append(", orientation: ").append(getResources().getConfiguration().orientation).append(" (land: 2)");
		// release player resources unless the activity is only being recreated
		if (changingConfigurations == false) {
			if (logger.isDebugEnabled())
				new StringBuilder("changingConfigurations: ").append(changingConfigurations)
						.append(" and enableBackgroundAudio: false, calling releasePlayer()...");
			// After this the field is null, so the next onResume() builds a fresh player through
			// startPlayback().
			releasePlayer();
		}
		if (logger.isDebugEnabled())
			new StringBuilder("done. mIsFullscreen: ").append(mIsFullscreen);
	}

	public final void pausePlayback() {
		if (mMediaPlaybackInfo != null) {
			mMediaPlaybackInfo.pause();
		}
	}

	@Override
	public final void onStop() {
		if (logger.isDebugEnabled())
			new StringBuilder("called. isChangingConfigurations: ").append(getActivity().isChangingConfigurations());

		if (mSurfaceView != null) {
			if (screenOnLogger.isDebugEnabled())
				new StringBuilder("calling setKeepScreenOn(false) on mSurfaceView: ").append(mSurfaceView)
						.append(" (getKeepScreenOn already: ").append(mSurfaceView.getKeepScreenOn()).append(")...");
			// The screen may sleep once the fragment stops, whatever the playback state.
			mSurfaceView.setKeepScreenOn(false);
		}

		super.onStop();
	}

	@Override
	public final void onDestroyView() {
		if (logger.isDebugEnabled()) new StringBuilder("called. isChangingConfigurations: ").append(getActivity().isChangingConfigurations());

		videoRootView = null;
		if (mFragmentContentView != null) {
			unregisterSystemUiListener();
		}
		mFragmentContentView = null;
		videoRootView = null;
		mVideoFrameLayout = null;
		mMediaControllerWidget = null;

		// During a configuration change on API 17 and above, the player keeps rendering into a
		// DummySurface until setupVideoView() gives it the new view. In every other case its
		// surface is just cleared.
		if (exoPlayerLocalPlayback != null && mSurfaceView != null) {
			if (getActivity().isChangingConfigurations()) {
				wasPlayingBeforeOrientationChange = true;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					if (logger.isDebugEnabled())
						new StringBuilder("API ").append(Build.VERSION.SDK_INT)
								.append(", setting exoplayer's surface as new DummySurface...");
					// keep the player rendering into a placeholder until the new surface view exists
					final DummySurface dummySurface = DummySurface.newInstanceV17(getContext(), false);
					exoPlayerLocalPlayback.setSurface(dummySurface);
					// An earlier placeholder is released before being replaced, so at most one is
					// held.
					if (placeholderSurface != null) placeholderSurface.release();
					placeholderSurface = dummySurface;
				} else {
					mSurfaceView.getHolder();
					exoPlayerLocalPlayback.clearSurface();
				}

			} else {
				mSurfaceView.getHolder();
				exoPlayerLocalPlayback.clearSurface();
			}
		}

		// Detaches the surface callback, turns keep-screen-on off and releases the current view's
		// surface.
		setSurfaceView(null, null);

		super.onDestroyView();
	}

	@Override
	public final void onDestroy() {
		if (logger.isDebugEnabled()) {
			new StringBuilder("called. isChangingConfigurations: ").append(getActivity().isChangingConfigurations())
					.append(", getRetainInstance(): ").append(getRetainInstance());
			new Throwable();
		}
		super.onDestroy();
		// release audio receiver
		if (mAudioCapabilitiesReceiver != null) {
			mAudioCapabilitiesReceiver.unregister();
			mAudioCapabilitiesReceiver = null;
		}
		// The player is not released here; only its callback into this fragment is removed.
		if (exoPlayerLocalPlayback != null && playbackCallback != null) {
			exoPlayerLocalPlayback.removeCallback(playbackCallback);
		}
		// Releases a placeholder that was never replaced by a real surface.
		if (placeholderSurface != null) {
			placeholderSurface.release();
			placeholderSurface = null;
		}
	}

	@Override
	public final void onDetach() {
		if (logger.isDebugEnabled()) new StringBuilder("called. isChangingConfigurations: ").append(getActivity().isChangingConfigurations());
		// Hides the controls before the fragment leaves its activity.
		if (mMediaControllerWidget != null) mMediaControllerWidget.hide();
		super.onDetach();

	}

	/**
	 * Finds the fragment currently showing video through the main container. That is either a
	 * FeedItemDetailFragment's video fragment or the video fragment of a ChannelFragment's current
	 * ArtistVideoFragment tab. Returns null in every other case, including when the fragment found
	 * is not a VideoFragment.
	 */
	public static final VideoFragment findVideoFragment(final HostActivity hostActivity) {
		final Fragment mainFragment = hostActivity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
		if (mainFragment != null && mainFragment instanceof FeedItemDetailFragment) {
			final Fragment fragment = ((FeedItemDetailFragment) mainFragment).findVideoFragment();
			if (fragment != null && fragment instanceof VideoFragment) {
				return (VideoFragment) fragment;
			}
		} else if (mainFragment != null && mainFragment instanceof ChannelFragment) {
			final Fragment currentTabbedFragment = ((ChannelFragment) mainFragment).getCurrentFragment();
			if (currentTabbedFragment instanceof ArtistVideoFragment) {
				final Fragment fragment = ((ArtistVideoFragment) currentTabbedFragment).getVideoFragment();
				if (fragment != null && fragment instanceof VideoFragment) {
					return (VideoFragment) fragment;
				}
			} else {
				if (classLogger.isDebugEnabled())
					new StringBuilder("returning null, ChannelFragment's current tabbed fragment is not an InfoFragment but: ")
							.append(currentTabbedFragment);
			}
		} else {
			if (classLogger.isDebugEnabled())
				new StringBuilder("returning null, mainFragment is not a FeedItemDetailFragment or a ChannelFragment but: ")
						.append(mainFragment);
		}

		return null;
	}


	@Override
	protected final void onInternetConnectivityChange(final InternetChecker.ApiHandlerState availabilityChecker) {
		if (classLogger.isDebugEnabled())
			new StringBuilder("called, internetAvailabilityChecker: ").append(availabilityChecker)
					.append(", mMediaControllerWidgetOverlay: ").append(mMediaControllerWidget);
		super.onInternetConnectivityChange(availabilityChecker);
		// Refreshes the controls after a connectivity change, since playback permission depends on
		// the network.
		if (mMediaControllerWidget != null) {
			mMediaControllerWidget.refresh();
		}
	}

	/**
	 * Takes the height-over-width ratio this class stores and applies its inverse, so 0.5625
	 * becomes about 1.778. Any view that is not an AspectRatioFrameLayout is only logged.
	 */
	public static void setFrameLayoutAspect(final View view,
			final Logger logger, final Float ratio) {
		if (view instanceof AspectRatioFrameLayout) {
			if (logger.isDebugEnabled())
				new StringBuilder("setting video_frame's AspectRatioFrameLayout aspectRatio to: ").append(ratio);
			((AspectRatioFrameLayout) view).
					setAspectRatio(1.0F / ratio);
			return;
		}
		if (logger.isErrorEnabled())
			logger.error("setFrameLayoutAspect()", "cannot set video_frame ratio to " + ratio +
					" because view is not an AspectRatioFrameLayout nor has PercentLayoutParams: " + view,
					new Throwable());
	}

	/**
	 * Flips the controller between shown and hidden and does nothing when no view exists.
	 */
	private void toggleControls() {
		if (mMediaControllerWidget != null) {
			if (mMediaControllerWidget.isShowing()) {
				hideControls();
				return;
			}
			showControls();
		}
	}

	public final void showControls() {
		if (mMediaControllerWidget != null) {
			mMediaControllerWidget.show();
		}
	}

	private void hideControls() {
		mMediaControllerWidget.hide();
	}

	public final void setAutoPlay(final boolean autoPlay) {
		setBooleanArgument("ARG_VIDEO_AUTOPLAY", autoPlay);
	}

	/**
	 * Stores the ratio in the field and the argument. The ratio must be non-null because
	 * toString() is called on it.
	 */
	public final void setRatio(final Float ratio) {
		this.ratio = ratio;
		setStringArgument("ARG_VIDEO_RATIO", ratio.toString());
	}

	/**
	 * Keeps the field and the ARG_POST_ID argument in step.
	 */
	public final void setPostId(final Integer postId) {
		this.postId = postId;
		setIntegerArgument("ARG_POST_ID", postId);
	}

	private Integer getPostId() {
		return getIntegerArgument("ARG_POST_ID");
	}

	/**
	 * A null position removes the argument instead of storing a value.
	 */
	private void storeResumePosition(final Long resumePosition) {
		if (resumePosition != null) {
			setLongArgument("ARG_VIDEO_RESUME_POSITION", resumePosition);
		} else {
			removeArgument("ARG_VIDEO_RESUME_POSITION");
		}
	}

	private void storeVideoDuration(final Long videoDuration) {
		if (videoDuration != null) {
			setLongArgument("ARG_VIDEO_DURATION", videoDuration);
		} else {
			removeArgument("ARG_VIDEO_DURATION");
		}
	}

	private Long getArgumentDuration() {
		return getLongArgument("ARG_VIDEO_DURATION");
	}

	public final void setTitle(final String title) {
		setStringArgument("ARG_VIDEO_TITLE", title);
	}

	/**
	 * Takes the post id and title of a video post.
	 */
	public final void setFeedItem(final FeedItemViewModel feedItem) {
		// Stores the post id and title through their setters, so both end up in the arguments.
		setPostId(feedItem.getPostId());
		setTitle(feedItem.getTitle());
	}

	public final void setStreamOption(final String streamOption) {
		// Passed to getVideoStream() when the stream url is fetched.
		this.streamOption = streamOption;
	}

	public final void setAspectRatioListener(
			final OnFloatValueListener videoAspectRatioListener) {
		if (videoAspectRatioListener == null) {
			mAspectRatioListenerRef = null;
		} else {
			// Held weakly, so this fragment does not keep the listener alive.
			mAspectRatioListenerRef = new WeakReference<>(videoAspectRatioListener);
		}
	}

	@Override
	public final void onPlayRequested(final LanlaRixMediaControllerWidget container, Long seekTo) {
		if (seekTo == null) {
			// A play request without an explicit position resumes from the saved position.
			seekTo = resumeAtPosition;
		}
		startPlayback(container.getContext().getApplicationContext(), seekTo, true);
	}

	/**
	 * Builds whatever is missing (player, control, playback info) and binds them to the controller
	 * widget. If the player is in state 6 or 8 with the url last prepared, it only updates
	 * play-when-ready. Otherwise it prepares again, through a stream-url fetch when postId is set
	 * or directly from the public-url argument. A view must exist, since the controller widget,
	 * frame layout and surface view are dereferenced.
	 */
	private void startPlayback(final Context context, Long seekTo, final boolean playWhenReady) {
		if (logger.isDebugEnabled())
			new StringBuilder("called. mExoPlayerLocalPlayback: ").append(exoPlayerLocalPlayback)
					.append(", mMediaPlaybackInfo: ").append(mMediaPlaybackInfo)
					.append(", mExoPlayerControl: ").append(mExoPlayerControl)
					.append(", mSurfaceView: ").append(mSurfaceView);
		if (exoPlayerLocalPlayback == null) {
			final LanlaRixPlayerApplication lanlaRixPlayerApplication = LanlaRixPlayerApplication.getInstance();
			exoPlayerLocalPlayback = new PlaybackSource(context, lanlaRixPlayerApplication.getPlayerSettings());
			exoPlayerLocalPlayback.setCallback(playbackCallback);
		} else {
			if (logger.isDebugEnabled())
				new StringBuilder("mExoPlayerLocalPlayback already set: ").append(exoPlayerLocalPlayback);
		}
		// A new player may not have an ExoPlayer yet. The control then stays null until
		// onPlayerInstanceChanged() supplies it.
		if (mExoPlayerControl == null) {
			final SimpleExoPlayer exoPlayer = exoPlayerLocalPlayback.getExoPlayer();
			if (exoPlayer != null) {
				mExoPlayerControl = new ExoPlayerControl(exoPlayer);
			}
		}

		// An existing playback info is reused and only given the current control, so its seek
		// position and loaded state carry over.
		if (mMediaPlaybackInfo == null) {
			mMediaPlaybackInfo = new PlaybackInfo(mExoPlayerControl,
					getStringArgument("ARG_VIDEO_TITLE"), isFullscreen());
		} else {
			if (logger.isDebugEnabled())
				new StringBuilder("mMediaPlaybackInfo already set (duration: ").append(mMediaPlaybackInfo.getDuration())
						.append("), setting mExoPlayerControl in it... ").append(mExoPlayerControl);
			((LanlaRixMediaControllerWidget.ControllablePlaybackInfo) mMediaPlaybackInfo).setPlaybackControl(mExoPlayerControl);
		}
		mMediaControllerWidget.setMediaPlaybackInfo(mMediaPlaybackInfo, this);
		if (logger.isDebugEnabled())
			new StringBuilder("mMediaPlaybackInfo.getSeekPosition(): ").append(mMediaPlaybackInfo.getSeekPosition())
					.append(", mMediaPlaybackInfo.getDuration(): ").append(mMediaPlaybackInfo.getDuration());

		// Both views are made visible before preparing, since the surface must be valid for
		// prepare().
		mVideoFrameLayout.setVisibility(View.VISIBLE);
		mSurfaceView.setVisibility(View.VISIBLE);

		// the same url is already prepared, so only the play state needs updating
		if ((exoPlayerLocalPlayback.getPlaybackState() == 6
				|| exoPlayerLocalPlayback.getPlaybackState() == 8)
				&& preparedUrl != null
				&& preparedUrl.equals(exoPlayerLocalPlayback.getUrl())) {

			// For example, after fetchStreamUrlThenPrepare() set state 8 and StreamUrlSubscriber
			// stored preparedUrl, a second play request for the same url only toggles
			// play-when-ready.
			exoPlayerLocalPlayback.setPlayWhenReady(playWhenReady);
		} else {
			if (seekTo == null) {
				seekTo = null;
			}

			if (logger.isDebugEnabled())
				new StringBuilder("calling mExoPlayerLocalPlayback.prepareVideo(mPostId: ").append(postId)
						.append(", seekTo: ").append(seekTo).append(", startPlaying: ").append(playWhenReady)
						.append(", mSurfaceView: ").append(mSurfaceView)
						.append(", mSurfaceView.getHolder().getSurface().isValid(): ")
						.append(mSurfaceView.getHolder().getSurface().isValid())
						.append(",  mFragmentContentView.findViewById(R.id.surface_view): ")
						.append(mFragmentContentView.findViewById(R.id.surface_view)).append(")...");
			// A post id takes priority over the public url.
			if (postId != null) {
				fetchStreamUrlThenPrepare(context, postId, seekTo, mSurfaceView, playWhenReady);
			} else {
				final String url = getPublicUrl();
				if (url != null) {

					final LocalPlayback.StreamType protocol = PlaybackBase.getStreamType(url);
					if (logger.isDebugEnabled())
						new StringBuilder("postId is null, url: '").append(url).append("', protocol: '").append(protocol)
								.append("', calling prepare()...");
					if (exoPlayerLocalPlayback != null) {
						// Recorded before prepare(), as StreamUrlSubscriber does, so the reuse
						// check above can match it later.
						preparedUrl = url;
						exoPlayerLocalPlayback.prepare(
								context, url, true, protocol, seekTo, null, null, mSurfaceView.getHolder().getSurface(),
								playWhenReady);
					}

				} else {
					if (logger.isErrorEnabled())
						logger.error("prepare()", "mPostId is null and getArgumentVideoPublicUrl() returned null.", new Throwable());

				}

			}
		}

		// The controls are shown and onPrepareStarted() is called in every branch, including when
		// neither a post id nor a url was available.
		mMediaControllerWidget.show();
		if (playWhenReady) {
			mSurfaceView.setKeepScreenOn(true);
		}
		mMediaPlaybackInfo.onPrepareStarted();

	}

	/**
	 * Sets state 8 before the fetch. While in that state, PlaybackInfo.isBusy() reports busy and
	 * the reuse check in startPlayback() accepts the same url. The context is cast to
	 * LanlaRixPlayerApplication, so callers must pass the application context.
	 */
	private void fetchStreamUrlThenPrepare(final Context context, final Integer postId, final Long seekTo, final SurfaceView surfaceView, final boolean startPlaying) {
		if (logger.isDebugEnabled())
			new StringBuilder("calling mExoPlayerLocalPlayback.setPlaybackState(PlaybackStateCompat.STATE_CONNECTING, true)... Thread: ")
					.append(Thread.currentThread().getName());
		exoPlayerLocalPlayback.setPlaybackState(8);
		// The context must be the application object; onPlayRequested() and onResume() pass
		// getApplicationContext().
		final LanlaRixPlayerApplication application = (LanlaRixPlayerApplication) context;

		// The request runs on the io scheduler, and its result is delivered on the main thread,
		// where StreamUrlSubscriber touches the player and views.
		application.getApi().getVideoStream(postId, getArtistId(), streamOption).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new StreamUrlSubscriber(this, postId, context, seekTo, surfaceView, startPlaying));
	}

	private void setResumeAtPosition(final Long resumePosition) {
		this.resumeAtPosition = resumePosition;
		// A null position clears the argument as well as the field.
		storeResumePosition(resumePosition);
	}

	/**
	 * Releases the player; the audio receiver stays registered until onDestroy(). The callback is
	 * cleared after release, and the field is nulled, so the next startPlayback() builds a fresh
	 * player.
	 */
	private void releasePlayer() {
		if (exoPlayerLocalPlayback != null) {
			if (logger.isDebugEnabled())
				new Throwable();
			exoPlayerLocalPlayback.release();
			exoPlayerLocalPlayback.setCallback((LocalPlayback.PlaybackListener) null);
			exoPlayerLocalPlayback = null;
		}
	}

	@Override
	public final boolean onFullscreenButtonClicked() {
		toggleFullscreen();
		if (mMediaPlaybackInfo != null) {
			mMediaPlaybackInfo.setFullscreen(mIsFullscreen);
		}
		if (mMediaControllerWidget != null) {
			if (classLogger.isDebugEnabled())
				new StringBuilder("calling mMediaControllerWidgetOverlay.onFullscreenUpdated(").append(mIsFullscreen).append(")...");
			mMediaControllerWidget.onFullscreenUpdated(mIsFullscreen);
		}
		return mIsFullscreen;
	}

	public static final InternetChecker.DisallowVideoStreamingReason getDisallowVideoStreamingReason(
			final LanlaRixPlayerApplication lanlaRixPlayerApplication, final boolean forcePlaybackOnCellularData) {
		final InternetChecker.DisallowVideoStreamingReason disallowedReason =
				lanlaRixPlayerApplication.internetAvailabilityChecker().getDisallowVideoStreamingReason();
		if (classLogger.isDebugEnabled())
			new StringBuilder("internetAvailabilityChecker().getDisallowVideoStreamingReason() returned: ").append(disallowedReason);

		// A cellular restriction is lifted when the user has agreed to cellular playback; every
		// other reason is returned unchanged.
		if (disallowedReason == InternetChecker.DisallowVideoStreamingReason.CELLULAR_DOWNLOAD_DISALLOWED &&
				forcePlaybackOnCellularData) {
			// the user has already agreed to stream over cellular data
			return InternetChecker.DisallowVideoStreamingReason.OK;
		}
		return disallowedReason;
	}

	public static Integer getDisallowReasonMessageId(
			final InternetChecker.DisallowVideoStreamingReason disallowedReason) {
		// Only NO_CONNECTION and CELLULAR_DOWNLOAD_DISALLOWED have messages; every other reason
		// gives null.
		switch (disallowedReason) {
			case NO_CONNECTION:
				return R.string.error_video_not_online;

			case CELLULAR_DOWNLOAD_DISALLOWED:
				return R.string.video_cellular_data_warning;

			default:
				return null;
		}
	}

	/**
	 * @return if the user has forced playback on cellular data
	 */
	@Override
	public final boolean hasUserForcedPlaybackOnCellularData() {
		if (logger.isDebugEnabled())
			new StringBuilder("mUserHasForcedPlaybackOnCellularData: ").append(forcePlaybackOnCellularData);
		return forcePlaybackOnCellularData;
	}

	@Override
	public final void allowPlaybackOnCellularData() {
		// The consent is written into the arguments as well, so reloadArtist() restores it.
		forcePlaybackOnCellularData = true;
		setBooleanArgument("ARG_FORCE_PLAYBACK_ON_CELLULAR_DATA", forcePlaybackOnCellularData);
	}

	/**
	 * If the player is active, returns the current {@link PlaybackBase}, otherwise null.
	 *
	 * @return the current {@link PlaybackBase}
	 */
	public final PlaybackBase getPlayback() {
		// Null between releasePlayer() and the next startPlayback().
		return exoPlayerLocalPlayback;
	}

	/**
	 * Touch-down toggles the controls, touch-up is reported as a click, and every touch event is
	 * consumed.
	 */
	private final void attachTouchAndKeyListeners(final View view) {
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public final boolean onTouch(final View touchedView, final MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					toggleControls();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					touchedView.performClick();
				}
				return true;
			}
		});
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public final boolean onKey(final View keyView, final int keyCode, final KeyEvent event) {
				// back, escape and menu are left to the activity
				if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_ESCAPE && keyCode != KeyEvent.KEYCODE_MENU) {
					// Other keys are forwarded to the controller widget, and its result decides
					// whether the key counts as handled.
					return mMediaControllerWidget.dispatchKeyEvent(event);
				}
				return false;
			}
		});
	}

	/**
	 * Replaces mSurfaceView. The old view (the one given, or the current one when null) loses the
	 * surface callback and keep-screen-on and has its holder's surface released; the new view gets
	 * the callback. Mismatched arguments are only logged and the swap still happens.
	 */
	private void setSurfaceView(SurfaceView oldSurfaceView, final SurfaceView newSurfaceView) {
		if (oldSurfaceView != null && oldSurfaceView == newSurfaceView && logger.isErrorEnabled()) {
			logger.error("setSurfaceView() called with oldSurfaceView == newSurfaceView", new Throwable());
		}
		if (newSurfaceView == mSurfaceView && logger.isErrorEnabled()) {
			logger.error("setSurfaceView() called with newSurfaceView == mSurfaceView", new Throwable());
		}
		if (oldSurfaceView == null) {
			oldSurfaceView = mSurfaceView;
		} else if (mSurfaceView != null && mSurfaceView != oldSurfaceView && logger.isErrorEnabled()) {
			logger.error("setSurfaceView() called with oldSurfaceView '" + oldSurfaceView + "' which is not mSurfaceView '"
					+ mSurfaceView + "'.", new Throwable());
		}
		if (oldSurfaceView != null) {
			oldSurfaceView.getHolder().removeCallback(surfaceCallback);
			if (screenOnLogger.isDebugEnabled())
				new StringBuilder("calling oldSurfaceView.setKeepScreenOn(false)... (oldSurfaceView: ").append(oldSurfaceView)
						.append(")");
			oldSurfaceView.setKeepScreenOn(false);
			oldSurfaceView.getHolder().getSurface().release();
		}
		mSurfaceView = newSurfaceView;
		if (mSurfaceView != null) {
			mSurfaceView.getHolder().addCallback(surfaceCallback);
		}
	}

	/**
	 * Used by startPlayback() only when no post id is set.
	 */
	private String getPublicUrl() {
		return getStringArgument("ARG_VIDEO_PUBLIC_URL");
	}

	public final void setPublicUrl(final String publicUrl) {
		setStringArgument("ARG_VIDEO_PUBLIC_URL", publicUrl);
	}

	@Override
	public final void onControlsHidden() {
		// In fullscreen, hiding the controls enters immersive mode and starts listening for the
		// system bars to return, which shows the controls again.
		if (mIsFullscreen) {
			ColourUtils.postOnMainThread(new Runnable() {
				@Override
				public final void run() {
					getActionBarCastActivity().enableImmersiveMode();
					registerSystemUiListener();
				}
			});
		}
	}

	private void registerSystemUiListener() {
		if (videoRootView != null) {
			if (logger.isDebugEnabled())
				new StringBuilder("registering new ExoOnSystemUiVisibilityChangeListener() on mFragmentContentView: ")
						.append(mFragmentContentView);
			// Only set while a view exists; onControlsShown() and leaving fullscreen remove it
			// again.
			videoRootView.setOnSystemUiVisibilityChangeListener(systemUiVisibilityListener);
		}
	}

	private View.OnSystemUiVisibilityChangeListener systemUiVisibilityListener = new View.OnSystemUiVisibilityChangeListener() {
		@Override
		public final void onSystemUiVisibilityChange(final int vis) {
			if (vis == 0) {
				// system bars came back, show the controls with them
				final VideoFragment videoFragment = findVideoFragment(getActionBarCastActivity());
				if (videoFragment != null)
					videoFragment.showControls();
				return;
			}
			if (logger.isDebugEnabled())
				new StringBuilder("called with vis of not visible (").append(vis).append(")");
		}
	};

	private void unregisterSystemUiListener() {
		if (videoRootView != null) {
			if (logger.isDebugEnabled())
				new StringBuilder("clearing systemUiVisibilityChangeListener() on mFragmentContentView: ").append(mFragmentContentView);
			videoRootView.setOnSystemUiVisibilityChangeListener(null);
		}
	}

	private final boolean isOverlayVisible() {
		return getActivity().findViewById(R.id.fullscreen_video_wrapper_container).getVisibility() == View.VISIBLE;
	}

	@Override
	public final void onControlsShown() {
		// The reverse of onControlsHidden(): the listener is removed before immersive mode is
		// turned off.
		if (mIsFullscreen) {
			ColourUtils.postOnMainThread(new Runnable() {
				@Override
				public final void run() {
					unregisterSystemUiListener();
					getActionBarCastActivity().disableImmersiveMode();
				}
			});
		}
	}

	/**
	 * The direction comes from the overlay's visibility, not from mIsFullscreen. A hidden overlay
	 * brings the video into it and enables immersive mode; a visible one reverses both, with
	 * listener and immersive mode changed in the opposite order.
	 */
	private final void toggleFullscreen() {
		if (logger.isDebugEnabled())
			new StringBuilder("called, thread: ").append(Thread.currentThread());
		getActionBarCastActivity();
		final boolean overlayVisible = isOverlayVisible();
		getActivity().findViewById(R.id.fullscreen_video_wrapper_fragment);
		if (findVideoFragment(getActionBarCastActivity()) == null) {
			if (logger.isInfoEnabled()) {
				new Throwable();
			}
			return;
		}
		if (!overlayVisible) {
			switchContainer(overlayVisible);
			getActionBarCastActivity().enableImmersiveMode();
			registerSystemUiListener();
		} else {
			unregisterSystemUiListener();
			getActionBarCastActivity().disableImmersiveMode();
			switchContainer(overlayVisible);
		}
		// Set right away, before the posted surface switch in switchContainer() runs.
		mIsFullscreen = !overlayVisible;
	}

	/**
	 * isOverlayFullscreen is the overlay's state before the switch. Going into fullscreen, the
	 * overlay layout is inflated the first time it is needed; coming out, the fragment's own view
	 * is the target. The surface change is posted so the newly visible surface view can be laid
	 * out first.
	 */
	private final void switchContainer(final boolean isOverlayFullscreen) {
		final VideoFragment videoExoPlayerFragment = findVideoFragment(getActionBarCastActivity());

		final ViewGroup fromContainer, toContainer;
		ViewGroup newRootView;

		if (isOverlayFullscreen == false) {

			fromContainer = (ViewGroup) videoExoPlayerFragment.getView().getParent();
			toContainer = (ViewGroup) getActivity().findViewById(R.id.fullscreen_video_wrapper_container);
			newRootView = (ViewGroup) toContainer.findViewById(R.id.fragment_video_parent);
			// load the video layout into the fullscreen overlay the first time it's needed
			if (newRootView == null) {
				if (logger.isDebugEnabled())
					new StringBuilder("making newContainer visible before inflating R.layout.fragment_video_player into it: ")
							.append(toContainer);
				// The overlay is made visible before inflating into it.
				toContainer.setVisibility(View.VISIBLE);
				newRootView = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.fragment_video_player,
						(ViewGroup) toContainer.findViewById(R.id.fullscreen_video_wrapper_fragment));
			}
		} else {
			fromContainer = (ViewGroup) getActivity().findViewById(R.id.fullscreen_video_wrapper_container);
			newRootView = (ViewGroup) videoExoPlayerFragment.getView();
			toContainer = (ViewGroup) newRootView.getParent();
			if (logger.isDebugEnabled()) new StringBuilder("newRoot (videoExoPlayerFragment.getView()): ").append(newRootView);
			if (logger.isDebugEnabled()) new StringBuilder("newContainer (newRoot.getParent()): ").append(toContainer);
		}

		final SurfaceView newSurfaceView = (SurfaceView) newRootView.findViewById(R.id.surface_view);
		if (logger.isDebugEnabled()) new StringBuilder("making newContainer visible: ").append(toContainer);
		toContainer.setVisibility(View.VISIBLE);
		if (logger.isDebugEnabled()) new StringBuilder("making finalNewSurfaceView visible: ").append(newSurfaceView);
		newSurfaceView.setVisibility(View.VISIBLE);
		final ViewGroup finalNewRootView = newRootView;

		ColourUtils.postDelayedOnMainThread(new Runnable() {

			@Override
			public final void run() {

				final VideoFragment videoFragment =
						findVideoFragment(getActionBarCastActivity());

				// If the player was released before the runnable runs, nothing is switched and the
				// old container stays visible.
				final PlaybackBase playback = videoFragment.getPlayback();

				if (playback != null) {
					if (logger.isDebugEnabled())
						new StringBuilder("calling exoPlayerLocalPlayback.changeSurface() to switch surface to newSurfaceView: ")
								.append(newSurfaceView);
					playback.changeSurface(newSurfaceView.getHolder());
					if (logger.isDebugEnabled())
						new StringBuilder("setting oldContainer to GONE... '").append(fromContainer).append("'");
					fromContainer.setVisibility(View.GONE);

					final View oldSurfaceView = fromContainer.findViewById(R.id.surface_view);
					if (logger.isDebugEnabled())
						new StringBuilder("setting oldContainer's surfaceView to GONE... '").append(oldSurfaceView).append("'");
					oldSurfaceView.setVisibility(View.GONE);

					// The second argument false records the new state without toggling again.
					videoFragment.setFullscreen(!isOverlayFullscreen, false);
					if (logger.isDebugEnabled())
						new StringBuilder("replacing videoExoPlayerFragment's view references to base off finalNewRoot '")
								.append(finalNewRootView).append("'....");
					// changeSurface is false because the player was already moved onto this
					// surface above.
					videoFragment.setupVideoView(finalNewRootView, false);

					// The new surface keeps the screen on only while playing.
					if (playback.isPlaying()) {
						if (screenOnLogger.isDebugEnabled())
							new StringBuilder("playing, setting new surfaceView to keep the screen on: '").append(newSurfaceView)
									.append("'");
						newSurfaceView.setKeepScreenOn(true);
					}

					logger.info("Done zooming video");
				}
			}
		}, 0L);

	}

	/**
	 * Playback info bound to the controller widget. It is an inner class so isBusy() can read the
	 * fragment's current player.
	 */
	public final class PlaybackInfo extends LanlaRixMediaControllerWidget.ControllablePlaybackInfo {
		PlaybackInfo(final PlaybackControlTarget playbackControlTarget, final String title, final boolean fullscreen) {
			super(playbackControlTarget, title, fullscreen);
		}

		/**
		 * Also reports busy while the stream url is still being fetched.
		 */
		@Override
		public final Boolean isBusy() {
			final Boolean playerReturned = super.isBusy();
			// A null or false from the base class becomes TRUE in state 8. Outside state 8 the
			// base result is returned as it is, including null.
			if ((playerReturned == null || Boolean.FALSE.equals(playerReturned)) &&
					exoPlayerLocalPlayback != null &&
					exoPlayerLocalPlayback.getPlaybackState() == 8)
				return Boolean.TRUE;
			return playerReturned;
		}

	}
}
