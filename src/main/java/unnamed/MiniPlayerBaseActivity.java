/*
 * Serves as a base activity that creates a media browser on create and start and connects it when
 * it is not connected. Once connected, it builds a MediaControllerCompat for the session token and
 * registers controllerCallback. That callback shows or hides a mini-player fragment according to
 * isPlaying and publishes visibility through miniPlayerVisible. When a playback error comes from a
 * list click, it shows PlaybackErrorDialogFragment. mediaBrowser must be assigned before
 * connectToMediaBrowserIfNeeded runs, and onStop unregisters the callback and clears the
 * controller.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.jakewharton.rxrelay.BehaviorRelay;

import com.lanlarix.android.player.R;
import com.lanlarix.android.player.LanlaRixPlayerApplication;

/**
 * Because the activity implements MediaFragmentListener, MediaBrowserFragment children with no
 * listener parent can cast it in findMediaFragmentListener.
 */
public abstract class MiniPlayerBaseActivity extends HostActivity implements MediaBrowserFragment.MediaFragmentListener {


  private final Logger logger3 = new Logger("MiniPlayerBaseActivity(" + getClass().getSimpleName() + ")");
  /**
   * Starts as false, and showMiniPlayer and hideMiniPlayer push true or false. As a BehaviorRelay
   * it hands the latest value to each new subscriber.
   */
  protected BehaviorRelay<Boolean> miniPlayerVisible = BehaviorRelay.create(false);
  /**
   * hideMiniPlayer uses this when it is called while the activity is finishing or destroyed.
   */
  private final ErrorReporter errorReporter = new ErrorReporter(this, logger3);
  public final static Logger fragmentLogger = new Logger("fragmentCommit");
  public final static Logger miniPlayerLogger = new Logger("miniPlayerHideShow");

  public final static Logger mediaCallbackLogger = new Logger("trace.mediaCallback");
  public final static Logger videoTraceLogger = new Logger("trace.video");
  /**
   * This caches the mini-player fragment. hideMiniPlayer sets it to null after hiding, so the next
   * show looks the fragment up again through findInstance.
   */
  private MiniPlayerFragment miniPlayerFragment;

  /**
   * connectToSession registers this callback, and onStop unregisters it.
   */
  private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
    @Override
    public void onPlaybackStateChanged(PlaybackStateCompat state) {
      {
        if (mediaCallbackLogger.isDebugEnabled()) {
          new StringBuilder("called with PlaybackStateCompat: ").append(state);
        }
      }

      // The decision reads the controller's current state through isPlaying rather than the state
      // argument. For example, STATE_PAUSED keeps the mini player shown, while STATE_STOPPED hides
      // it.
      boolean isPlaying = isPlaying();
      if (isPlaying) {
        showMiniPlayer(true, false);
      } else {
        {
          if (mediaCallbackLogger.isDebugEnabled()) {
            new StringBuilder("hiding controls because state is ").append(state.getState());
          }

        }
        hideMiniPlayer(null, false);
      }
      if (mediaCallbackLogger.isDebugEnabled()) {
        {
          new StringBuilder("called with state.getState(): ").append(state.getState()).append(", isInternetAvailable(): ")
                  .append(MiniPlayerBaseActivity.this.getPlayerApplication().getNetworkConnectivityManager().isInternetAvailable());
          new Throwable();
        }

      }
      // The dialog appears only for STATE_ERROR, with extras holding both keys and the request
      // source equal to the list-click value. Every other error is ignored here.
      if (state.getState() == PlaybackStateCompat.STATE_ERROR) {
        Bundle extras = state.getExtras();
        if (extras != null) {
          if (extras.containsKey("MEDIA_SESSION_CALLBACK_EXTRA_KEY_REQUEST_SOURCE") && extras.containsKey("PLAYBACK_STATE_EXTRA_ERROR_STRING_RES_ID")) {
            if ("MEDIA_SESSION_CALLBACK_EXTRA_KEY_REQUEST_SOURCE_VALUE_UI_LIST_CLICK".equals(extras.getString("MEDIA_SESSION_CALLBACK_EXTRA_KEY_REQUEST_SOURCE"))) {
              int errorMessageResId = extras.getInt("PLAYBACK_STATE_EXTRA_ERROR_STRING_RES_ID");
              if (mediaCallbackLogger.isDebugEnabled()) {
              }
              // show the error message in a dialog
              PlaybackErrorDialogFragment alert = new PlaybackErrorDialogFragment();
              Bundle args = new Bundle();
              args.putInt("ERROR_MESSAGE_ID", errorMessageResId);
              alert.setArguments(args);
              // The dialog is shown under a fixed tag in the activity's own fragment manager.
              alert.show(MiniPlayerBaseActivity.this.getSupportFragmentManager(), "dialogFragmentPlaybackError");
            } else if (mediaCallbackLogger.isDebugEnabled()) {
            }
          }
        } else if (mediaCallbackLogger.isDebugEnabled()) {
        }
      }
    }

    @Override
    public void onMetadataChanged(MediaMetadataCompat metadata) {
      {
        if (mediaCallbackLogger.isDebugEnabled()) {
          new StringBuilder("called with metadata: ").append(metadata).append(metadata != null ? ", duration: " + metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) : "");
        }

      }

      boolean isPlaying = isPlaying();
      if (isPlaying) {
        // Passing true makes a hidden mini player refresh its metadata before it is shown, and the
        // hide below is animated.
        showMiniPlayer(true, true);
      } else {
        {
          if (mediaCallbackLogger.isDebugEnabled()) {

          }
        }

        hideMiniPlayer(null, true);
      }

      // The online flag is recomputed from the new metadata before
      // checkForUserVisibleErrors(false) runs.
      currentTrackIsOnline = ArgumentUtils.isOnlineTrack(metadata);
      checkForUserVisibleErrors(false);
    }
  };

  private final MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
    @Override
    public void onConnected() {
      try {
        // A RemoteException here is only logged, which leaves no controller registered for this
        // connection.
        connectToSession(mediaBrowser.getSessionToken());
      } catch (RemoteException e) {
        if (logger3.isErrorEnabled()) {
          logger3.error("mConnectionCallback.onConnected()", "error from connectToSession()", e);
        }
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mediaBrowser = super.getOrCreateMediaBrowser(connectionCallback);
    if (LanlaRixPlayerApplication.mediaBrowserLogger.isDebugEnabled()) {
      new StringBuilder("mMediaBrowser set to response from getOrCreateMediaBrowser(): ").append(mediaBrowser);
    }

    // This must follow the assignment above, since connectToMediaBrowserIfNeeded dereferences
    // mediaBrowser.
    connectToMediaBrowserIfNeeded();
  }

  @Override
  public void onStart() {
    super.onStart();
    // An existing browser is reused, and a new one is requested only when the field is still null.
    if (mediaBrowser == null) {
      mediaBrowser = super.getOrCreateMediaBrowser(connectionCallback);
      {
        if (LanlaRixPlayerApplication.mediaBrowserLogger.isDebugEnabled()) {
          new StringBuilder("mMediaBrowser wasn't set, set it to response from getOrCreateMediaBrowser(): ").append(mediaBrowser);
        }
      }
      {
        if (logger3.isDebugEnabled()) {
          new StringBuilder("getOrCreateMediaBrowser() returned: ").append(mediaBrowser);
        }
      }
    } else {
      {
        if (LanlaRixPlayerApplication.mediaBrowserLogger.isDebugEnabled()) {
          new StringBuilder("mMediaBrowser was set: ").append(mediaBrowser);
        }
      }
    }
    connectToMediaBrowserIfNeeded();

    // Looks up the mini-player fragment once the browser connection has been requested.
    ensureMiniPlayerFragment();
  }

  private void connectToMediaBrowserIfNeeded() {
    if (needsReconnect) {
      if (logger3.isTraceEnabled()) {
        new Throwable();
      }
    }
    // Connect is skipped when mediaBrowser.isConnected() is true, and needsReconnect is set before the
    // attempt.
    if (!mediaBrowser.isConnected()) {
      try {
        needsReconnect = true;
        {
          if (LanlaRixPlayerApplication.mediaBrowserLogger.isDebugEnabled()) {
            new StringBuilder("calling mMediaBrowser.connect() on mediaBrowser: ").append(mediaBrowser);
          }
        }
        mediaBrowser.connect();
      } catch (Throwable e) {
        // MediaBrowserCompat.connect throws when a connection is already in progress. That case is
        // swallowed, and any other throwable is logged.
        if (e.getMessage().contains("state=CONNECT_STATE_CONNECTING")) {
          // eat it
        } else {
          if (logger3.isErrorEnabled()) {
            logger3.error("connectToMediaBrowserIfNeeded()", "mMediaBrowser.connect() threw", e);
          }
        }
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Hides without animation on resume when nothing is playing.
    if (!isPlaying()) {
      hideMiniPlayer(null, false);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // Unregisters the callback that connectToSession registered.
    if (getMediaControllerCompat() != null) {
      getMediaControllerCompat().unregisterCallback(controllerCallback);
    }
    // Clearing the controller after unregistering means connectToSession creates a fresh one on
    // the next connection.
    MediaControllerCompat.setMediaController(this, null);
  }


  /**
   * Rereads the metadata from the current controller so the online flag matches it.
   * connectToSession calls this last.
   */
  protected void updateErrorBarMargin() {
    if (logger3.isDebugEnabled()) {
      new Throwable();
    }

    currentTrackIsOnline = ArgumentUtils.isOnlineTrack(getCurrentMetadata());
    checkForUserVisibleErrors(false);
  }

  /**
   * This only looks the fragment up when none is cached, and it can leave the field null.
   */
  private final void ensureMiniPlayerFragment() {
    if (miniPlayerFragment == null) {
      miniPlayerFragment = MiniPlayerFragment.findInstance(this);
    }
  }

  protected void showMiniPlayer(boolean animate, boolean updateNotification) {
    if (miniPlayerLogger.isDebugEnabled()) {
      new StringBuilder("called, animate: ").append(animate).append(", isFinishing(): ").append(isFinishing()).append(", mMiniPlayerFragment: ").append(miniPlayerFragment);
      new Throwable();
    }

    // isDestroyed is consulted only on API 17 or later. Earlier versions check only isFinishing.
    if (!(isFinishing() || (Build.VERSION.SDK_INT >= 17 && isDestroyed()))) {
      ensureMiniPlayerFragment();
      if (miniPlayerFragment == null) {
        // When the lookup finds nothing, a new fragment is created and added by the transaction
        // below.
        miniPlayerFragment = new MiniPlayerFragment();
      }

      {
        if (miniPlayerLogger.isDebugEnabled()) {
          new StringBuilder("mMiniPlayerFragment.isAdded(): ").append(miniPlayerFragment.isAdded()).append(", mMiniPlayerFragment.isHidden(): ").append(miniPlayerFragment.isHidden())
                  .append(", mMiniPlayerFragment.isInLayout(): ").append(miniPlayerFragment.isInLayout()).append(", mMiniPlayerFragment.isVisible(): ").append(miniPlayerFragment.isVisible())
                  .append(", mMiniPlayerFragment.isDetached(): ").append(miniPlayerFragment.isDetached()).append(", mMiniPlayerFragment.isResumed(): ").append(miniPlayerFragment.isResumed());
        }
      }

      // A transaction runs only when the fragment is not added or is hidden, and an already
      // visible mini player is left as it is.
      if (!miniPlayerFragment.isAdded() || miniPlayerFragment.isHidden()) {
        // if it's not showing
        if (updateNotification) {
          miniPlayerFragment.updateMetadata();
        }
        if (fragmentLogger.isDebugEnabled()) {
          new StringBuilder("beginning MiniPlayerFragment show transaction, animate: ").append(animate).append("...");
        }

        FragmentTransaction ft = MiniPlayerFragment.getHostFragmentManager(this).beginTransaction();
        if (animate) {
          int[] res = MiniPlayerFragment.getShowAnimations();
          // Four animation resources are passed in the order setCustomAnimations expects: enter,
          // exit, pop enter and pop exit.
          ft.setCustomAnimations(res[0], res[1], res[2], res[3]);
        }
        if (!miniPlayerFragment.isAdded()) {
          ft.add(R.id.fragment_miniplayer_container, miniPlayerFragment, "FRAGMENT_TAG_MINIPLAYER");
        }
        // commitAllowingStateLoss lets this run even after the activity state has been saved.
        ft.show(miniPlayerFragment).commitAllowingStateLoss();
        // Running pending transactions now means isAdded and isHidden are already current on the
        // next call.
        MiniPlayerFragment.getHostFragmentManager(this).executePendingTransactions();
        miniPlayerVisible.call(true);
      } else if (miniPlayerLogger.isDebugEnabled()) {
        new StringBuilder("called but fragment already shown so doing nothing. (mMiniPlayerFragment.isAdded(): ").append(miniPlayerFragment.isAdded()).append(", mMiniPlayerFragment.isHidden(): ")
                .append(miniPlayerFragment.isHidden()).append(", mMiniPlayerFragment.isVisible(): ").append(miniPlayerFragment.isVisible());
      }
    }
  }

  protected void hideMiniPlayer(MiniPlayerFragment optionalFragment, boolean animate) {
    if (isFinishing() || (Build.VERSION.SDK_INT >= 17 && isDestroyed())) {
      // When the activity is closing, the call is reported instead of touching fragments.
      errorReporter.report("hideMiniPlayer()", "called when activity is closing", new Throwable());
    } else {
      // With no fragment passed in, the cached or looked-up mini player is hidden. If none exists,
      // nothing happens.
      if (optionalFragment == null) {
        if (miniPlayerFragment == null) {
          ensureMiniPlayerFragment();
        }
        optionalFragment = miniPlayerFragment;
      }
      if (optionalFragment != null) {
        {
          if (logger3.isDebugEnabled()) {
            new StringBuilder("mMiniPlayerFragment.isAdded(): ").append(optionalFragment.isAdded()).append(", mMiniPlayerFragment.isHidden(): ").append(optionalFragment.isHidden());
          }
        }

        if (fragmentLogger.isDebugEnabled()) {
          new Throwable();
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (animate) {
          ft.setCustomAnimations(-1, R.anim.slide_out_to_bottom);
        }
        ft.hide(optionalFragment).commitAllowingStateLoss();
        // Dropping the cache makes the next show resolve the fragment again.
        miniPlayerFragment = null;
        miniPlayerVisible.call(false);
      }
    }
  }

  /**
   * @return true if a media controller with metadata and a playback state other than
   * none or stopped is set, false otherwise.
   */
  public final boolean isPlaying() {
    boolean playing = false;

    MediaControllerCompat mediaController = getMediaControllerCompat();

    if (mediaController != null) {
      if (mediaController.getMetadata() != null && mediaController.getPlaybackState() != null) {
        {
          if (logger3.isDebugEnabled()) {
            new StringBuilder("mediaController is set and has metadata and a playbackState of: ").append(mediaController.getPlaybackState()).append("(").append(PlaybackBase.getStateDescription()).append(")");
            new Throwable();
          }
        }

        // Any state other than none or stopped counts as playing. For example, STATE_PAUSED,
        // STATE_BUFFERING and STATE_ERROR all return true.
        switch (mediaController.getPlaybackState().getState()) {
          case PlaybackStateCompat.STATE_NONE:
          case PlaybackStateCompat.STATE_STOPPED:
            playing = false;
            break;
          default:
            playing = true;
            break;
        }
      } else {
        {
          if (logger3.isDebugEnabled()) {
            new StringBuilder("getMediaControllerCompat() returned null ('").append(mediaController).append("') or mediaController's metadata is null or playbackstate is null, returning false.");
          }
        }
        playing = false;
      }
    } else {
      {
        if (logger3.isDebugEnabled()) {
          new StringBuilder("getMediaControllerCompat() returned null ('").append(mediaController).append("') or mediaController's metadata is null or playbackstate is null, returning false.");
        }
      }
    }
    return playing;

  }

  // creates a controller for the session and keeps the mini player in sync with it
  private void connectToSession(MediaSessionCompat.Token token) throws RemoteException {
    MediaControllerCompat mediaController = new MediaControllerCompat(this, token);

    // Save the controller
    MediaControllerCompat.setMediaController(this, mediaController);
    // Register a callback to stay in sync
    mediaController.registerCallback(controllerCallback);
    // Brings the mini player in line with the session at connection time, since the callback fires
    // only on later changes.
    if (isPlaying()) {
      showMiniPlayer(true, false);
    } else {
      hideMiniPlayer(null, true);
    }

    if (miniPlayerFragment != null) {
      // The fragment is notified only when the show or lookup left one cached.
      miniPlayerFragment.onMediaControllerConnected();
    }
    updateErrorBarMargin();
  }

  @Override
  public final MediaBrowserCompat getBrowserConnection() {
    return super.getOrCreateMediaBrowser(connectionCallback);
  }

  private MediaMetadataCompat getCurrentMetadata() {
    MediaMetadataCompat currentMetadata = null;
    MediaControllerCompat mediaController = getMediaControllerCompat();

    if (mediaController != null) {
      // Returns null when no controller is set.
      currentMetadata = mediaController.getMetadata();
    }
    return currentMetadata;
  }

  /**
   * This is public static with a no-argument constructor so that the fragment framework can
   * recreate it, and its message comes from the arguments.
   */
  public static class PlaybackErrorDialogFragment extends DialogFragment {
    public PlaybackErrorDialogFragment() {
      super();
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
      AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
      // Expects the arguments bundle that the error callback attaches, holding ERROR_MESSAGE_ID as
      // a string resource ID.
      int errorDialogMessageId = getArguments().getInt("ERROR_MESSAGE_ID");
      // The cancel button does nothing beyond the dismissal that AlertDialog performs on any
      // button click.
      builder.setMessage(errorDialogMessageId).setNegativeButton(android.R.string.cancel,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                }
              });

      return builder.create();
    }
  }

}
