/*
 * Keeps a media-style playback notification in step with a media session for the music service,
 * and turns its action buttons back into transport commands. The constructor binds a controller to
 * the service's session token, creates the channel, and prepares six broadcast PendingIntents and
 * an icon set that depends on the theme. updateNotification builds a notification through
 * createNotification, which hands it synchronously to an observer. That observer registers the
 * controller callback and this receiver once, then posts through launchNotification, either as the
 * service's foreground notification or as a plain one. Album art is fetched afterward and patched
 * into the cached builder, and the controller callback drives later rebuilds or
 * cancelNotification.
 */
package unnamed;

import static com.lanlarix.android.player.LanlaRixPlayerApplication.imageLogger;
import static com.lanlarix.android.player.LanlaRixPlayerApplication.playerLogger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.TypedValue;

import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.lanlarix.android.player.MusicService;
import com.lanlarix.android.player.R;
import com.lanlarix.android.player.ui.MusicPlayerActivity;
import com.squareup.picasso.Picasso;

import java.util.concurrent.locks.ReentrantLock;

import rx.Observer;

/**
 * Registered as a receiver only while a notification is up; onReceive maps the six action strings
 * that the PendingIntents carry to controller commands or service calls, so the notification
 * buttons work without any activity running.
 */
public final class MediaNotificationManager extends BroadcastReceiver {

    /**
     * Static, so every instance in the process shares it. All users call tryLock rather than lock,
     * so a contended post is skipped or deferred to a posted runnable instead of waiting. The main
     * post path and the album-art repost both go through it, so they never post id 412 at the same
     * moment.
     */
    private static final ReentrantLock notificationLock = new ReentrantLock();
    private final Logger logger = new Logger(this);
    private final Logger progressLogger = new Logger("trace.notificationProgress");

    private final MusicService service;

    /**
     * Token the current controller was built from; updateMediaController compares the service's
     * token against it to decide whether the controller and transport controls must be rebuilt.
     */
    private MediaSessionCompat.Token mSessionToken;
    private MediaControllerCompat mController;
    private MediaControllerCompat.TransportControls mTransportControls;

    /**
     * Latest playback state and metadata, refreshed from the controller in updateNotification and
     * from the callbacks; createNotification refuses to build while either one is null.
     */
    private PlaybackStateCompat mPlaybackState;
    private MediaMetadataCompat mMetadata;

    private final NotificationManager notificationManager;

    private final PendingIntent pausePendingIntent;
    private final PendingIntent playPendingIntent;
    private final PendingIntent prevPendingIntent;
    private final PendingIntent nextPendingIntent;
    private final PendingIntent stopCastPendingIntent;
    private final PendingIntent deletePendingIntent;

    private final int pauseIconRes;
    private final int playIconRes;
    private final int nextIconRes;
    private final int nextDisabledIconRes;
    private final int prevIconRes;
    private final int prevDisabledIconRes;

    /**
     * notificationLaunched becomes true after a successful startForeground or notify and is
     * cleared only by cancelNotification. foregroundNotificationActive tells whether the last post
     * used startForeground; launchNotification, applyPlaybackTiming, cancelNotification and
     * markForegroundInactive all clear it.
     */
    private boolean notificationLaunched = false;
    private boolean foregroundNotificationActive = false;
    /**
     * Guard against double registration: both flags are set in the notification observer on the
     * first post and cleared by cancelNotification, and callbackRegistered is also cleared when
     * updateMediaController swaps controllers.
     */
    private boolean callbackRegistered = false;

    private boolean receiverRegistered = false;

    /**
     * Album-art bookkeeping. requiredBitmapUrl is the art the latest build wants,
     * inflightBitmapUrl the one being fetched, and currentBitmapUrl the one last put on the
     * builder. A missing icon URI is stored as the sentinel NULL_ALBUM_ART_URL, so the three can
     * always be compared with equals.
     */
    private String requiredBitmapUrl = null;
    private String inflightBitmapUrl = null;
    private String currentBitmapUrl = null;
    /**
     * Builder reused across builds so a fetched bitmap can be applied later and the notification
     * rebuilt without recomputing its contents; cancelNotification clears it so the next build
     * starts fresh.
     */
    private NotificationCompat.Builder previousBuilder = null;
    /**
     * Decoded from the default art resource on first use and then kept for the life of this
     * instance.
     */
    private Bitmap defaultLargeIcon = null;

    private final int accentColor;

    /**
     * Registered on the controller only while a notification is up, so state and metadata changes
     * in the session refresh or remove the notification.
     */
    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {

        @Override // MediaControllerCompat.Callback
        public final void onPlaybackStateChanged(final PlaybackStateCompat state) {
            // Stored before branching, although updateNotification reads the state again from the
            // controller anyway.
            mPlaybackState = state;
            if (playerLogger.isDebugEnabled()) {
                playerLogger.debug("Received new playback state: " + state + " (" + PlayerStatus.describe() + ")", new Throwable());
            }
            // STOPPED, NONE and ERROR remove the notification. Every other state, including
            // PAUSED, asks for a rebuild, and updateNotification itself ignores states outside
            // playing, buffering, connecting and paused.
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED
                    || state.getState() == PlaybackStateCompat.STATE_NONE
                    || state.getState() == PlaybackStateCompat.STATE_ERROR) {
                // The playback is stopped, so we should cancel the notification.
                cancelNotification();
            } else {
                updateNotification();
            }
        }

        @Override // MediaControllerCompat.Callback
        public final void onMetadataChanged(final MediaMetadataCompat metadata) {
            final MediaMetadataCompat oldMetaData = mMetadata;
            mMetadata = metadata;
            if (logger.isDebugEnabled()) {
                logger.debug("Received new metadata " + metadata + ": " + MediaFormatter.formatMetadata(metadata));
            }
            // A null mask means the extra was absent and counts as a full update. For example,
            // mask 1 sets neither tested bit and returns early, leaving the notification as it
            // was, while mask 6 or mask 4 passes and rebuilds.
            final Long updatedPropertiesMask = PlayerUtils.getLongExtra(metadata, "METADATA_EXTRA_KEY_UPDATED_PROPERTIES_MASK");
            // 4: album art, 2: duration
            if (updatedPropertiesMask == null
                    || (updatedPropertiesMask & 4L) != 0L
                    || (updatedPropertiesMask & 2L) != 0L) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Updating notification because METADATA_KEY_UPDATED_PROPERTIES_MASK (" + updatedPropertiesMask + ")" +
                            (updatedPropertiesMask == null ? " was null" : " included ALBUM_ART (4) or duration (2)") + "...");
                }
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Skipping updating notification because metadata received did not update ALBUM_ART or duration");
                }
                return;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("MetaData update received, updating Notification...");
            }
            updateNotification();
        }

        /**
         * Called when the session is destroyed; re-fetches the controller for the service's
         * current session token.
         */
        @Override
        public final void onSessionDestroyed() {
            // Rebuilding matters because onReceive and updateNotification act through mController;
            // when the service still reports the same token, nothing is rebuilt.
            super.onSessionDestroyed();
            try {
                updateMediaController();
            } catch (RemoteException e) {
            }
        }
    };

    /**
     * Order matters: the controller must exist before any build, and the channel must exist before
     * a notification names its id. A RemoteException from binding the controller propagates out of
     * the constructor.
     */
    public MediaNotificationManager(final MusicService service) throws RemoteException {
        this.service = service;

        updateMediaController();

        createNotificationChannel(service.getApplicationContext());

        // The accent colour is resolved once from the service theme and applied to every new
        // builder.
        final TypedValue accentTypedValue = new TypedValue();
        service.getTheme().resolveAttribute(R.attr.colorAccent, accentTypedValue, true);
        accentColor = accentTypedValue.data;

        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        final String pkg = service.getPackageName();
        // Every broadcast uses request code 100, but the actions differ, so the PendingIntents
        // stay distinct. FLAG_CANCEL_CURRENT replaces any matching intent left from an earlier
        // instance, and setPackage keeps the broadcasts inside this app. FLAG_IMMUTABLE is required
        // from API 31.
        pausePendingIntent = PendingIntent.getBroadcast(service, 100,
                new Intent("com.lanlarix.android.player.pause").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        playPendingIntent = PendingIntent.getBroadcast(service, 100,
                new Intent("com.lanlarix.android.player.play").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        prevPendingIntent = PendingIntent.getBroadcast(service, 100,
                new Intent("com.lanlarix.android.player.prev").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        nextPendingIntent = PendingIntent.getBroadcast(service, 100,
                new Intent("com.lanlarix.android.player.next").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        stopCastPendingIntent = PendingIntent.getBroadcast(service, 100,
                new Intent("com.lanlarix.android.player.stop_cast").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        deletePendingIntent = PendingIntent.getBroadcast(service, 100,
                new Intent("com.lanlarix.android.player.delete").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Cancel all notifications
        notificationManager.cancelAll();

        // Decides which of two icon sets the actions use. On Lollipop and later it is fixed at 1,
        // so the first set is always taken there.
        float dominantTextColorVal;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dominantTextColorVal = 1F;
        } else {
            // Before Lollipop the value comes from the HSV value of the status-bar title text
            // colour. If the theme gives no colour, the fallback 0xFFFF0000 has value 1 and lands
            // on the first set; a grey such as 0xFF404040 gives about 0.25 and picks the second.
            final int textAppearance_StatusBar_EventContent_Title = android.R.style.TextAppearance_StatusBar_EventContent_Title;
            final TypedArray textAttributes = service.getTheme().obtainStyledAttributes(textAppearance_StatusBar_EventContent_Title, new int[]{android.R.attr.textColor});
            final int textColorInt = textAttributes.getColor(0, 0xFFFF0000);
            final float[] hsv = new float[3];
            Color.colorToHSV(textColorInt, hsv);
            dominantTextColorVal = hsv[2]; // 0/black to 1/white
            if (logger.isDebugEnabled()) {
                logger.debug("TextAppearance_StatusBar_EventContent_Title textColor: int: " + textColorInt + ", v: " + dominantTextColorVal);
            }
        }

        // The comparison is strictly greater than 0.5, so a value of exactly 0.5 takes the second
        // set.
        if (dominantTextColorVal > 0.5F) {
            pauseIconRes = 2130837896;
            playIconRes = 2130837898;
            nextIconRes = 2130837907;
            nextDisabledIconRes = 2130837908;
            prevIconRes = 2130837902;
            prevDisabledIconRes = 2130837903;

        } else {
            pauseIconRes = 2130837895;
            playIconRes = 2130837897;
            nextIconRes = 2130837904;
            nextDisabledIconRes = 2130837905;
            prevIconRes = 2130837899;
            prevDisabledIconRes = 2130837900;
        }
    }

    /**
     * Posts the notification and starts tracking the session to keep it
     * updated.
     */
    public final void updateNotification() {
        // The state is re-read from the controller rather than trusted from the field, so a direct
        // call from the service sees the session's current state and not only the last callback.
        mPlaybackState = mController.getPlaybackState();

        if (playerLogger.isDebugEnabled()) playerLogger.debug("called when mPlaybackState: " +
                (mPlaybackState == null ? "null" : mPlaybackState.getState()) +
                ", mNotificationLaunched: " + notificationLaunched +
                ", mForegroundNotificationActive: " + foregroundNotificationActive +
                ", replaceExisting: " + true + "...");

        // Only logs an inconsistent pair of flags, foreground set while nothing is launched; it
        // changes no state.
        if (!notificationLaunched && foregroundNotificationActive && playerLogger.isWarnEnabled()) {
            playerLogger.warn("createAndLaunchNotificationAndRegisterReceiver()",
                    "mNotificationLaunched is: " + notificationLaunched + " but mForegroundNotificationActive is " + foregroundNotificationActive + "!",
                    new Throwable());
        }

        // Only these four states produce a notification. PAUSED is included so a paused track
        // keeps its notification, but launchNotification then posts it without foreground status.
        if (mPlaybackState != null && (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING
                || mPlaybackState.getState() == PlaybackStateCompat.STATE_BUFFERING
                || mPlaybackState.getState() == PlaybackStateCompat.STATE_CONNECTING
                || mPlaybackState.getState() == PlaybackStateCompat.STATE_PAUSED)) {
            // Metadata is refreshed here too, because createNotification returns without building
            // anything when it is null.
            mMetadata = mController.getMetadata();
            if (playerLogger.isDebugEnabled()) playerLogger.debug("mPlaybackState is playing/buffering/connecting (" +
                    (mPlaybackState == null ? "null" : mPlaybackState.getState()) +
                    "), " + "mNotificationLaunched: " + notificationLaunched +
                    ", mForegroundNotificationActive: " + foregroundNotificationActive +
                    ", calling createNotification()...");
            // createNotification calls this observer synchronously on the current thread before it
            // starts any album-art fetch, so registration and posting both finish inside this
            // call.
            this.createNotification(new Observer<Notification>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(final Throwable e) {
                }

                @Override
                public void onNext(final Notification notification) {
                    this.handleNotification(notification);
                }

                private void handleNotification(final Notification notification) {
                    if (notification != null) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("called with notification '" + notification + "', using in foreground service - Thread: " + Thread.currentThread().getName());
                        }
                        // The first post registers the controller callback and the broadcast
                        // receiver. Later rebuilds skip both, because the flags stay set until
                        // cancelNotification or a controller swap.
                        if (!callbackRegistered) {
                            mController.registerCallback(controllerCallback);
                            callbackRegistered = true;
                        }
                        if (!receiverRegistered) {
                            final IntentFilter filter = new IntentFilter();
                            filter.addAction("com.lanlarix.android.player.next");
                            filter.addAction("com.lanlarix.android.player.pause");
                            filter.addAction("com.lanlarix.android.player.play");
                            filter.addAction("com.lanlarix.android.player.prev");
                            filter.addAction("com.lanlarix.android.player.stop_cast");
                            filter.addAction("com.lanlarix.android.player.delete");
                            // From API 33 the receiver is registered as not exported, matching the
                            // package-restricted broadcast intents built in the constructor.
                            if (Build.VERSION.SDK_INT >= 33) {
                                service.registerReceiver(MediaNotificationManager.this, filter, Context.RECEIVER_NOT_EXPORTED);
                            } else {
                                service.registerReceiver(MediaNotificationManager.this, filter);
                            }
                            receiverRegistered = true;
                        }
                        if (logger.isDebugEnabled()) {
                            logger.debug("registered this MediaNotificationManager as a service's receiver, calling launchNotification('" + notification + "')...");
                        }
                        // Registration comes first so the action buttons of the posted
                        // notification already have a receiver for their broadcasts.
                        launchNotification(notification);
                        if (logger.isDebugEnabled()) {
                            logger.debug("launchNotification() returned");
                        }
                    } else {
                        if (logger.isWarnEnabled()) {
                            logger.warn("createAndLaunchNotificationAndRegisterReceiver().observer.onNext()",
                                    "called with null notification, cannot set foreground service", new Throwable());
                        }
                    }
                }
            });
        } else {
            // Other states, such as STOPPED or a null state, leave any existing notification
            // untouched; removal happens in cancelNotification.
            if (playerLogger.isInfoEnabled())
                playerLogger.info("called when mNotificationLaunched is '" + notificationLaunched + "' and state is not STATE_PLAYING/STATE_PAUSED/STATE_BUFFERING/STATE_CONNECTING (" + (mPlaybackState == null ? "null" : mPlaybackState.getState()) + "), doing nothing. Maybe something should stop the notification?", new Throwable());
        }
        if (playerLogger.isDebugEnabled()) playerLogger.debug("done. mNotificationLaunched: '" + notificationLaunched +
                "' and mForegroundNotificationActive: '" + foregroundNotificationActive +
                "', replaceExisting: '" + true +
                "' and mPlaybackState: " + (mPlaybackState == null ? "null" : mPlaybackState.getState()) + ".");
    }

    /**
     * Unlike the check in updateNotification, PAUSED is excluded here, and this difference is what
     * separates a foreground post from a plain notify.
     */
    private final boolean isPlayingOrBuffering() {
        return mPlaybackState != null && (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING
                || mPlaybackState.getState() == PlaybackStateCompat.STATE_BUFFERING
                || mPlaybackState.getState() == PlaybackStateCompat.STATE_CONNECTING);
    }

    /**
     * Posts under the static lock. When the lock is busy, the notification passed in is dropped,
     * and while playback is active a fresh one is built later instead of reusing it.
     */
    private final void launchNotification(final Notification notification) {
        if (playerLogger.isDebugEnabled()) playerLogger.debug("called with notification '" + notification + "'");
        if (notificationLock.tryLock()) {
            try {
                if (isPlayingOrBuffering()) {
                    if (playerLogger.isDebugEnabled()) playerLogger.debug("currently playing/buffering/connecting, START_FOREGROUND!");
                    // startForeground with id 412 both posts the notification and promotes the
                    // service; notify and cancel use the same id, so all of them address one
                    // notification.
                    service.startForeground(412, notification);
                    foregroundNotificationActive = true;
                    notificationLaunched = true;
                } else {
                    if (playerLogger.isDebugEnabled()) playerLogger.debug("not currently playing/buffering/connecting (state: " +
                            (mPlaybackState == null ? "null" : mPlaybackState.getState()) +
                            "), calling mNotificationManager.notify() but not setting service as " +
                            "foreground... notification: " + notification + "");
                    try {
                        // While paused, the service is not kept in the foreground, so the
                        // notification goes out through notify alone. A failure is logged, and
                        // notificationLaunched then keeps its previous value.
                        notificationManager.notify(412, notification);
                        notificationLaunched = true;
                    } catch (final Throwable t) {
                        logger.error("Exception calling mNotificationManager.notify() for notification '" + notification + "'", t);
                    }
                    // Cleared on this path whether notify succeeded or not.
                    foregroundNotificationActive = false;
                }
                if (playerLogger.isDebugEnabled())
                    playerLogger.debug((foregroundNotificationActive ? "" : "non-") + "foreground notification launched.");
            } finally {
                notificationLock.unlock();
            }
        } else {
            if (logger.isWarnEnabled()) {
                logger.warn("launchNotification()", "notificationNotifyLock is locked, not launched notification", new Throwable());
            }
            // Only active playback gets a retry; a paused notification that lost the lock is
            // simply not posted this time.
            if (isPlayingOrBuffering()) {
                // Retries through createNotification from a posted runnable. Each retry rebuilds
                // from the current state, and the chain ends once the lock is free or playback
                // leaves playing/buffering/connecting.
                PlayerUtils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        createNotification(new Observer<Notification>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(final Throwable e) {
                                if (playerLogger.isWarnEnabled())
                                    playerLogger.warn("launchNotification() wasLocked observer", "createNotification() errored", e);
                            }

                            @Override
                            public void onNext(final Notification notification) {
                                this.handleNotification(notification);
                            }

                            private void handleNotification(final Notification notification) {
                                launchNotification(notification);
                            }
                        });
                    }
                }, 0L);
            } else {
                if (logger.isDebugEnabled()) logger.debug("Not playing or buffering so not creating notification", new Throwable());
            }
        }
    }

    /**
     * Removes the notification and stops tracking the session.
     */
    public final void cancelNotification() {
        if (playerLogger.isDebugEnabled()) {
            playerLogger.debug("mNotificationLaunched: " + notificationLaunched + ", mForegroundNotificationActive: " + foregroundNotificationActive, new Throwable());
        }
        // Does nothing unless a post succeeded, so a second STOPPED or ERROR state in a row has no
        // effect.
        if (notificationLaunched) {
            notificationLaunched = false;

            // reset cached-for-display state
            currentBitmapUrl = null;
            // Clearing the builder and the URLs makes the next createNotification start a new
            // builder and fetch the art again. A bitmap arriving later then skips its update,
            // because it checks notificationLaunched and the builder.
            previousBuilder = null;
            requiredBitmapUrl = null;

            // Unregistered so later session changes no longer rebuild a removed notification; the
            // next successful build registers it again.
            mController.unregisterCallback(controllerCallback);
            callbackRegistered = false;

            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered. That exception is swallowed, and because it comes after cancel, the
            // notification is still removed.
            try {
                notificationManager.cancel(412);
                service.unregisterReceiver(this);
                receiverRegistered = false;
            } catch (final IllegalArgumentException ignored) {
            }

            foregroundNotificationActive = false;
            if (playerLogger.isDebugEnabled()) playerLogger.debug("stopForeground()");
            // stopForeground(true) drops foreground status and removes the notification; it is
            // called even when the last post was a plain notify.
            service.stopForeground(true);

            if (playerLogger.isDebugEnabled()) playerLogger.debug("done");
        }
    }

    /**
     * Marks the notification as no longer in the foreground without cancelling it.
     */
    public final void markForegroundInactive() {
        // Only the flag changes: the service is not taken out of the foreground here, and the
        // notification stays posted.
        if (playerLogger.isDebugEnabled()) playerLogger.debug("called", new Throwable());
        foregroundNotificationActive = false;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // Each case matches one action string used both in the IntentFilter and in a constructor
        // PendingIntent; any other action falls through with no effect.
        switch (intent.getAction()) {
            case "com.lanlarix.android.player.pause":
                mTransportControls.pause();
                break;
            case "com.lanlarix.android.player.play":
                mTransportControls.play();
                break;
            case "com.lanlarix.android.player.next":
                mTransportControls.skipToNext();
                break;
            case "com.lanlarix.android.player.prev":
                mTransportControls.skipToPrevious();
                break;
            case "com.lanlarix.android.player.stop_cast":
                // Stop-cast is routed to the service as an ACTION_CMD start command with CMD_NAME
                // set, rather than through the transport controls.
                final Intent stopIntent = new Intent(context, MusicService.class);
                stopIntent.setAction("com.lanlarix.android.player.ACTION_CMD");
                stopIntent.putExtra("CMD_NAME", "CMD_STOP_CASTING");
                if (MusicService.serviceLogger.isDebugEnabled()) MusicService.serviceLogger.debug("sending intent to stop casting...");
                service.startService(stopIntent);
                break;
            case "com.lanlarix.android.player.delete":
                // Reached through the delete intent, which the system fires when the user
                // dismisses the notification.
                if (service != null) service.onNotificationDeleted();
                break;
        }
    }

    /**
     * Rebuilds the controller only when the service's token differs from the stored one, so calls
     * with an unchanged session do nothing. The old controller loses the callback first, so one
     * notification is never driven by two controllers. The new controller receives the callback
     * only while a notification is up.
     */
    private void updateMediaController() throws RemoteException {
        final MediaSessionCompat.Token token = service.getSessionToken();
        if (mSessionToken == null || !mSessionToken.equals(token)) {
            if (mController != null) {
                mController.unregisterCallback(controllerCallback);
                callbackRegistered = false;
            }
            mSessionToken = token;
            mController = new MediaControllerCompat(service, mSessionToken);
            mTransportControls = mController.getTransportControls();
            // only register if currently active
            if (notificationLaunched) {
                mController.registerCallback(controllerCallback);
                callbackRegistered = true;
            }
        }
    }

    /**
     * Builds the tap target: the player activity in single-top mode, asked to open full screen,
     * carrying the current description when there is one. Request code and component stay the
     * same, so FLAG_CANCEL_CURRENT replaces the previous PendingIntent on every build and its
     * extras follow the latest track.
     */
    private PendingIntent createContentIntent(MediaDescriptionCompat mediaDescriptionCompat) {
        final Intent openUI = new Intent(service, MusicPlayerActivity.class);
        // Set the main activity to be launched by the intent
        openUI.setExtrasClassLoader(getClass().getClassLoader());
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.putExtra("com.lanlarix.android.player.EXTRA_START_FULLSCREEN", true);

        if (mediaDescriptionCompat != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(
                    "com.lanlarix.android.player.BUNDLE_CURRENT_MEDIA_DESCRIPTION", mediaDescriptionCompat);
            openUI.putExtra("com.lanlarix.android.player.EXTRA_CURRENT_MEDIA_DESCRIPTION_BUNDLE", bundle);
        }
        return PendingIntent.getActivity(service, 100, openUI,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Create a new notification, called by updateNotification() to see whether a new notification
     * should be launched or updated, then by that call to launchNotification() to post it to the
     * system.
     *
     * @param observer to pass the newly created notification object to
     */
    private void createNotification(final Observer<Notification> observer) {
        // Builds synchronously and hands the result to the observer, then starts at most one
        // album-art fetch, whose result patches the cached builder and reposts. When metadata or
        // state is missing, it returns before calling the observer at all, so callers receive
        // neither onNext nor onCompleted.
        if (playerLogger.isDebugEnabled())
            playerLogger.debug("called, mMetadata: '" + mMetadata + "', mPlaybackState: '" + mPlaybackState + "'");

        // Make sure we have the required data
        if (mMetadata == null || mPlaybackState == null) {
            if (playerLogger.isWarnEnabled())
                playerLogger.warn("createNotification()", "called when mMetadata or mPlaybackState are null: mMetadata: '" +
                        mMetadata + "', mPlaybackState: '" + mPlaybackState + "'", new Throwable());
            return;
        }

        // Use the media style notification
        // get notificationBuilder since we will be building on it

        NotificationCompat.Builder builder = getPreviousBuilder();
        // A new builder carries the fixed settings: the channel id created in
        // createNotificationChannel, accent colour, delete intent, and the media style bound to
        // the session. A reused builder keeps these and its last large icon; only its actions are
        // cleared, so the three below replace the old ones instead of being appended.
        if (builder == null) {
            builder = new NotificationCompat.Builder(service, "com.lanlarix.android.player.MUSIC_CHANNEL_ID");
            builder
                    .setColor(accentColor)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setUsesChronometer(true)
                    .setDeleteIntent(deletePendingIntent)
                    .setStyle(new MediaStyle()
                            .setShowActionsInCompactView(new int[]{1} /* play/pause, between previous and next */)
                            .setMediaSession(mSessionToken));
            previousBuilder = builder;
            if (logger.isDebugEnabled()) {
                logger.debug("set mPreviousNotificationBuilder to new notificationBuilder: " + previousBuilder);
            }
        } else {
            // mActions is the builder's action list; clearing it keeps the count at exactly three
            // per build.
            builder.mActions.clear();
        }

        // Previous item
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            // A disabled step still gets an action, with the disabled icon and a null intent, so
            // the play/pause button stays at index 1, the one the compact view shows.
            builder.addAction(prevIconRes, service.getString(R.string.label_previous), prevPendingIntent);
        } else {
            builder.addAction(prevDisabledIconRes, service.getString(R.string.label_previous), null);
        }

        // Must stay between previous and next, because setShowActionsInCompactView refers to index
        // 1.
        addPlaybackAction(builder);

        // Next item
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            builder.addAction(nextIconRes, service.getString(R.string.label_next), nextPendingIntent);
        } else {
            builder.addAction(nextDisabledIconRes, service.getString(R.string.label_next), null);
        }

        // set state-specific details. Note use of getDescription() vs getExtras() from
        // MediaMetadataCompat: getDescription provides helper methods (getIconUri()) but does not
        // provide missing String getAlbum() from MediaMetadataCompat
        final MediaDescriptionCompat mediaDescriptionCompat = mMetadata.getDescription();
        // Title, subtitle and album are set on every build, and the content intent is recreated so
        // its extras match the current item.
        builder
                .setContentIntent(createContentIntent(mediaDescriptionCompat))
                .setContentTitle(mediaDescriptionCompat.getTitle())
                .setContentText(mediaDescriptionCompat.getSubtitle())
                .setSubText(mMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
        // Runs after the content is set and overrides the chronometer default of a new builder
        // with values taken from the current state.
        applyPlaybackTiming(builder);

        // Fetch large icon if URI provided, or NULL_ALBUM_ART_URL if there is none
        requiredBitmapUrl = (mediaDescriptionCompat.getIconUri() == null ? null : mediaDescriptionCompat.getIconUri().toString());
        // For example, a track without an icon URI gets the sentinel, which fetchAlbumArtBitmap
        // later turns back into null before calling the loader.
        if (requiredBitmapUrl == null) {
            requiredBitmapUrl = "NULL_ALBUM_ART_URL";
        }
        // don't re-set if the image is the same
        boolean notificationImageSet = false;
        // If the art already on the builder matches, the icon is left alone and no fetch starts.
        // Otherwise the default art is shown now, and the real art replaces it when the fetch
        // returns.
        if (currentBitmapUrl != null && currentBitmapUrl.equals(requiredBitmapUrl)) {
            notificationImageSet = true;
            if (imageLogger.isDebugEnabled())
                imageLogger.debug("leaving previous largeIcon, which should be for url: " + currentBitmapUrl);
        } else {
            if (defaultLargeIcon == null) {
                defaultLargeIcon = BitmapFactory.decodeResource(service.getResources(), R.drawable.ic_default_art);
            }
            builder.setLargeIcon(defaultLargeIcon);
            // null mNotificationRequiredBitmapUrl represented internally by "NULL_ALBUM_ART_URL"
            currentBitmapUrl = "NULL_ALBUM_ART_URL";
        }

        if (logger.isDebugEnabled())
            logger.debug("setting notificationBuilder from mediaDescriptionCompat: '" + MediaFormatter.formatDescription(mediaDescriptionCompat) + ", " +
                    "fetchAlbumArtFromUrl: '" + requiredBitmapUrl + "'");

        if (playerLogger.isDebugEnabled()) {
            playerLogger.debug("might need to get album art from URL in new thread; " +
                    "calling notificationBuilder.build() on notificationBuilder '" + builder + "'... " +
                    "Thread: " + Thread.currentThread().getName());
        }
        // Built and passed on before any fetch, so the first post shows the default or the earlier
        // art without waiting for the image load.
        final Notification notification = builder.build();
        if (playerLogger.isDebugEnabled()) playerLogger.debug("used builder '" + builder +
                "' to build new Notification: '" + notification + "'.");

        if (playerLogger.isDebugEnabled()) playerLogger.debug("calling observer...");
        // On the updateNotification path, onNext runs launchNotification synchronously, so the
        // post and its flags are settled before the fetch below is started.
        observer.onNext(notification);
        observer.onCompleted();

        // The fetch is skipped only when the art was reused. Otherwise currentBitmapUrl is
        // cleared, so the duplicate check below cannot match and the decision rests on whether the
        // same URL is already in flight.
        if (notificationImageSet) {
            if (imageLogger.isDebugEnabled())
                imageLogger.debug("notificationImageSet is true. ('" + currentBitmapUrl + "') already same as mNotificationRequiredBitmapUrl ('" + requiredBitmapUrl + "') and there's no request inflight. Not setting notification image.");
        } else {
            // reset back to null when handled
            currentBitmapUrl = null;
            if (imageLogger.isDebugEnabled()) {
                imageLogger.debug("observer.onNext(notification) called, mNotificationRequiredBitmapUrl: '" + requiredBitmapUrl + "', " +
                        "mNotificationInflightBitmapUrl: '" + inflightBitmapUrl + "', " +
                        "mNotificationCurrentBitmapUrl: '" + currentBitmapUrl + "'");
            }
            if (currentBitmapUrl != null && currentBitmapUrl.equals(requiredBitmapUrl) && inflightBitmapUrl == null) {
                // the required URL has been set, must be a duplicate request
                if (imageLogger.isDebugEnabled()) {
                    imageLogger.debug("mNotificationCurrentBitmapUrl ('" + currentBitmapUrl + "') already same as " + "mNotificationRequiredBitmapUrl ('" + requiredBitmapUrl + "') and there's no request inflight. " + "Not setting notification image.");
                }
            } else {
                if (imageLogger.isDebugEnabled()) {
                    imageLogger.debug("mNotificationCurrentBitmapUrl ('" + currentBitmapUrl + "') is not mNotificationRequiredBitmapUrl ('" + requiredBitmapUrl + "') or there's a request inflight...");
                }
                // Start the inflight url
                if (inflightBitmapUrl != null && inflightBitmapUrl.equals(requiredBitmapUrl)) {
                    if (imageLogger.isDebugEnabled())
                        imageLogger.debug("mNotificationRequiredBitmapUrl is the same as mNotificationInflightBitmapUrl: '" + inflightBitmapUrl + "', request for this image inflight, doing nothing.");
                } else {
                    if (imageLogger.isDebugEnabled())
                        imageLogger.debug("mNotificationInflightBitmapUrl is null or does not equal mNotificationRequiredBitmapUrl ('" + requiredBitmapUrl + "')...");
                    // Copied to a final local because requiredBitmapUrl may change before the
                    // callback runs, and the callback compares the two to spot a stale result.
                    // Example: a fetch for A starts, then track B is built; when A returns,
                    // requiredBitmapUrl is B, so A's bitmap is discarded.
                    final String finalAlbumArtFromUrl = requiredBitmapUrl; // final for runnable in fetch method
                    final Observer<Bitmap> bitmapObserver = new Observer<Bitmap>() {
                        @Override
                        public void onCompleted() {
                            if (imageLogger.isDebugEnabled())
                                imageLogger.debug("createNotification().fetchAlbumArtBitmapFromURLIconSizeAsync().observer(" + this + ").onCompleted()");
                            // Clearing the in-flight URL on completion and on error lets a later
                            // build start a new fetch for the same URL.
                            inflightBitmapUrl = null;
                        }

                        @Override
                        public void onError(final Throwable e) {
                            if (imageLogger.isWarnEnabled())
                                imageLogger.warn("createNotification().fetchAlbumArtBitmapFromURLIconSizeAsync().observer(" + this + ").onError()", "error from picasso on requesting '" + finalAlbumArtFromUrl + "'", e);
                            inflightBitmapUrl = null;
                        }

                        @Override
                        public void onNext(final Bitmap bitmap) {
                            this.handleBitmap(bitmap);
                        }

                        private void handleBitmap(final Bitmap bitmap) {
                            // Cleared first, so any later build may fetch again even if this
                            // bitmap ends up unused.
                            inflightBitmapUrl = null;
                            if (bitmap != null) {
                                // Read fresh, because cancelNotification may have cleared the
                                // builder, or a new one may have replaced it, since the fetch
                                // started.
                                final NotificationCompat.Builder previousBuilder = getPreviousBuilder();
                                if (imageLogger.isDebugEnabled()) {
                                    imageLogger.debug("createNotification().fetchAlbumArtBitmapFromURLIconSizeAsync().observer(" + this + ").onNext()");
                                    imageLogger.debug("mNotificationCurrentBitmapUrl: '" + currentBitmapUrl + "', " +
                                            "fetchAlbumArtFromUrlFinal: '" + finalAlbumArtFromUrl + "', " +
                                            "mNotificationRequiredBitmapUrl: '" + requiredBitmapUrl + "', " +
                                            "mNotificationLaunched: '" + notificationLaunched + "', " +
                                            "previousBuilder: '" + previousBuilder + "'" + "...");
                                }
                                // If the bitmap is already set in the notification that is currently in the
                                // tray, or if the notification is not currently posted, or if the
                                // bitmap doesn't match the most recently requested, don't update notification
                                if ((currentBitmapUrl != null && currentBitmapUrl.equals(finalAlbumArtFromUrl)) || !notificationLaunched || previousBuilder == null || !requiredBitmapUrl.equals(finalAlbumArtFromUrl)) {
                                    if (imageLogger.isDebugEnabled()) {
                                        imageLogger.debug("createNotification().fetchAlbumArtBitmapFromURLIconSizeAsync().observer(" + this + ").onNext()");
                                        imageLogger.debug("mNotificationCurrentBitmapUrl already set to fetchAlbumArtFromUrlFinal, or " +
                                                "mNotificationRequiredBitmapUrl is not fetchAlbumArtFromUrlFinal, or " +
                                                "mNotificationLaunched is not true ('" + notificationLaunched + ")', or " +
                                                "previousBuilder is null ('" + previousBuilder + "') - not updating bitmap: " + finalAlbumArtFromUrl + ".");
                                    }
                                } else {
                                    if (imageLogger.isDebugEnabled()) {
                                        imageLogger.debug("createNotification().fetchAlbumArtBitmapFromURLIconSizeAsync().observer(" + this + ").onNext()");
                                        imageLogger.debug("updating notification by calling mPreviousNotificationBuilder('" + MediaNotificationManager.this.previousBuilder + "').setLargeIcon() with bitmap " +
                                                bitmap.getWidth() + "x" + bitmap.getHeight() + " from '" + finalAlbumArtFromUrl + "'. Thread: " + Thread.currentThread().getName());
                                    }
                                    // keep track of which image is set
                                    currentBitmapUrl = finalAlbumArtFromUrl;
                                    // now set the bitmap
                                    previousBuilder.setLargeIcon(bitmap);
                                    // The icon is already on the builder and currentBitmapUrl
                                    // already names it, so even if this post is deferred or lost,
                                    // the next build with the same URL keeps this art.
                                    if (notificationLock.tryLock()) {
                                        try {
                                            if (imageLogger.isDebugEnabled()) {
                                                imageLogger.debug("createNotification().fetchAlbumArtBitmapFromURLIconSizeAsync().observer(" + this + ").onNext()");
                                            }
                                            // Rebuilt from the shared builder, so it carries the
                                            // actions and timing of the latest createNotification
                                            // plus this bitmap. It is reposted with notify only,
                                            // which leaves foreground status unchanged.
                                            final Notification finalNotification = MediaNotificationManager.this.previousBuilder.build();
                                            if (imageLogger.isDebugEnabled()) {
                                                imageLogger.debug("createNotification().fetchAlbumArtBitmapFromURLIconSizeAsync().observer(" + this + ").onNext()");
                                                imageLogger.debug("calling mNotificationManager.notify('412', notification built from mPreviousNotificationBuilder: '" + finalNotification + "')...");
                                            }
                                            notificationManager.notify(412, finalNotification);
                                            if (imageLogger.isDebugEnabled()) {
                                                imageLogger.debug("createNotification().fetchAlbumArtBitmapFromURLIconSizeAsync().observer(" + this + ").onNext()");
                                            }
                                        } finally {
                                            notificationLock.unlock();
                                        }
                                    } else {
                                        // lock is busy, so retry posting from a runnable
                                        PlayerUtils.postDelayed(new Runnable() {

                                            @Override
                                            public void run() {
                                                // Only one retry is made: if the lock is still
                                                // taken, this path posts nothing, though the bitmap
                                                // may still sit on the builder for the next build.
                                                if (notificationLock.tryLock()) {
                                                    try {
                                                        final NotificationCompat.Builder runnableBuilder = getPreviousBuilder();
                                                        // The builder is null if cancelNotification ran in
                                                        // the meantime, in which case nothing is posted.
                                                        if (runnableBuilder != null) {
                                                            runnableBuilder.setLargeIcon(bitmap);
                                                            if (imageLogger.isDebugEnabled())
                                                                imageLogger.debug("createNotification().fetchAlbumArtBitmapFromURLIconSizeAsync().observer(" + this + ").onNext().runnable");
                                                            notificationManager.notify(412, MediaNotificationManager.this.previousBuilder.build());
                                                        }
                                                    } finally {
                                                        notificationLock.unlock();
                                                    }
                                                } else {
                                                    if (imageLogger.isWarnEnabled())
                                                        imageLogger.warn("createNotification().fetchAlbumArtBitmapFromURLIconSizeAsync().observer(" + this + ").onNext().runnable", "notificationNotifyLock is locked, " + "current Thread: " + Thread.currentThread().getName());
                                                }
                                            }
                                        }, 0L);
                                    }
                                }
                            } else {
                                if (imageLogger.isDebugEnabled())
                                    imageLogger.debug("createNotification().fetchAlbumArtBitmapFromURLIconSizeAsync().observer(" + this + ").onNext()");
                            }
                        }
                    };
                    if (imageLogger.isDebugEnabled())
                        imageLogger.debug("mNotificationInflightBitmapUrl is different to mNotificationRequiredBitmapUrl, calling fetchAlbumArtBitmapFromURLIconSizeAsync('" + requiredBitmapUrl + "')...");
                    // Set before the fetch starts, so a build that runs while it is pending sees
                    // the same URL in flight and does not start a second request.
                    inflightBitmapUrl = requiredBitmapUrl;
                    fetchAlbumArtBitmap(inflightBitmapUrl, bitmapObserver);
                }
            }
        }
    }

    private NotificationCompat.Builder getPreviousBuilder() {
        return previousBuilder;
    }

    /**
     * PLAYING, BUFFERING and CONNECTING all show pause with the pause broadcast; any other state
     * shows play with the play broadcast. The single action is appended at whatever position the
     * caller has reached, which createNotification keeps at index 1.
     */
    private void addPlaybackAction(final NotificationCompat.Builder builder) {
        String label;
        int icon;
        PendingIntent intent;
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            if (playerLogger.isDebugEnabled())
                playerLogger.debug("mPlaybackState is " + mPlaybackState.getState() + " - STATE_PLAYING, adding Pause icon to notification...");
            label = service.getString(R.string.label_pause);
            icon = pauseIconRes;
            intent = pausePendingIntent;
        } else if (mPlaybackState.getState() == PlaybackStateCompat.STATE_BUFFERING
                || mPlaybackState.getState() == PlaybackStateCompat.STATE_CONNECTING) {
            if (playerLogger.isDebugEnabled())
                playerLogger.debug("mPlaybackState is " + mPlaybackState.getState() + " - STATE_BUFFERING or STATE_CONNECTING, adding Pause icon to notification...");
            label = service.getString(R.string.label_pause);
            icon = pauseIconRes;
            intent = pausePendingIntent;
        } else {
            if (playerLogger.isDebugEnabled())
                playerLogger.debug("mPlaybackState is " + mPlaybackState.getState() + " - not PLAYING, STATE_BUFFERING or STATE_CONNECTING, adding Play icon to notification...");
            label = service.getString(R.string.label_play);
            icon = playIconRes;
            intent = playPendingIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    /**
     * Sets the timestamp, chronometer and ongoing flag from the current state. With no state at
     * all, it only drops foreground status when that is active, and leaves the builder unchanged.
     */
    private void applyPlaybackTiming(final NotificationCompat.Builder builder) {
        if (playerLogger.isDebugEnabled())
            playerLogger.debug("called... mPlaybackState: " + (mPlaybackState == null ? "null" : mPlaybackState.getState()) + " (" + PlayerStatus.describe() + "), " +
                    "mNotificationLaunched: " + notificationLaunched + ", mForegroundNotificationActive: " + foregroundNotificationActive, new Throwable());

        if (mPlaybackState == null) {
            if (playerLogger.isDebugEnabled())
                playerLogger.debug("mPlaybackState is null or mNotificationLaunched is false, checking to see if there's a foreground notification (" + foregroundNotificationActive + ")...");
            if (foregroundNotificationActive) {
                if (playerLogger.isDebugEnabled()) playerLogger.debug("stopForeground()...");
                service.stopForeground(true);
                foregroundNotificationActive = false;
            }
            return;
        }
        // Only show elapsed time if actually playing
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING && mPlaybackState.getPosition() >= 0) {
            if (playerLogger.isDebugEnabled())
                playerLogger.debug("playbackState is playing, calling setWhen()");
            // The timestamp is moved back by the position, so the chronometer counts from the
            // start of the track. Example: position 90000 ms at time T gives T minus 90000, and
            // the chronometer shows 1:30 and keeps counting.
            builder
                    .setWhen(System.currentTimeMillis() - mPlaybackState.getPosition())
                    .setShowWhen(true)
                    .setUsesChronometer(true);
        } else {
            if (playerLogger.isDebugEnabled())
                playerLogger.debug("playbackState (" + mPlaybackState.getState() + ") not playing, calling setShowWhen(false) to hide playback position");
            if (progressLogger.isDebugEnabled())
                progressLogger.debug("playbackState (" + mPlaybackState.getState() + ") not playing, calling setShowWhen(false) to hide playback position");
            // Otherwise the time is hidden and the chronometer turned off, since a position that
            // is not advancing would show a misleading running clock.
            builder
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(false)
                    .setUsesChronometer(false);

        }
        if (playerLogger.isDebugEnabled())
            playerLogger.debug("calling setOngoing(" + (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) + ")...");
        // Ongoing only while PLAYING, so a paused notification can be swiped away, which fires the
        // delete intent handled in onReceive.
        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
        if (playerLogger.isDebugEnabled()) playerLogger.debug("returning builder '" + builder + "'...");
    }

    /**
     * Use Picasso to fetch the album art for this metadata's icon URI, and pass it along to the observer
     *
     * @param bitmapUrl the url of the album art for this track's metadata
     * @param observer  which will be called back with the bitmap if successful
     */
    private void fetchAlbumArtBitmap(final String bitmapUrl, final Observer<Bitmap> observer) {
        if (imageLogger.isDebugEnabled())
            imageLogger.debug("called with bitmapurl '" + bitmapUrl + "'.");
        // The loader comes from the service's dependencies. The target below forwards a loaded
        // bitmap as onNext followed by onCompleted, and a failure as onError, so each callback
        // ends in one terminal call on the observer.
        final ImageLoader picassoImageDownloader = service.getDependencies().getImageLoader();
        final String url = bitmapUrl;
        final ImageLoader.PicassoTarget picassoCallback = new ImageLoader.PicassoTarget() {
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                if (imageLogger.isDebugEnabled())
                    imageLogger.debug("called... placeHolderDrawable: " + placeHolderDrawable);
                super.onPrepareLoad(placeHolderDrawable);
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                if (imageLogger.isDebugEnabled()) {
                    imageLogger.debug("calling observer (" + observer + ") with bitmap picasso loaded from url: '" + url + "' - " + bitmap.getWidth() + "x" + bitmap.getHeight() + "... - Thread: " + Thread.currentThread().getName());
                }
                if (observer != null) {
                    observer.onNext(bitmap);
                    observer.onCompleted();
                }
                super.onBitmapLoaded(bitmap, from);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                if (imageLogger.isWarnEnabled()) {
                    imageLogger.warn("fetchAlbumArtBitmapFromURLForNotificationAsync().onBitmapFailed()",
                            "picasso returned error getting bitmap from url: '" + url + "' and passed errorDrawable '" + errorDrawable + (errorDrawable != null ? " w: " + ((BitmapDrawable) errorDrawable).getBitmap().getWidth() + " h: " + ((BitmapDrawable) errorDrawable).getBitmap().getHeight() : "null") + "', calling .onNext(errorBitmap) then .onCompleted()... - Thread: " + Thread.currentThread().getName());
                }
                if (observer != null) {
                    observer.onError(new Exception("no bitmap for url: " + url));
                }
                super.onBitmapFailed(errorDrawable);
            }
        };
        // The sentinel is turned back into null here, so the loader receives no URL when the track
        // has none.
        final String nulledBitmapUrl = "NULL_ALBUM_ART_URL".equals(bitmapUrl) ? null : bitmapUrl;
        if (imageLogger.isDebugEnabled())
            imageLogger.debug("calling picassoImageDownloader.fetchNotificationLargeIconImageInto(nulledBitmapUrl: '" + nulledBitmapUrl + "')...");
        picassoImageDownloader.fetchNotificationLargeIconImageInto(nulledBitmapUrl, picassoCallback);
    }

    /**
     * Reflects the flag only; markForegroundInactive and applyPlaybackTiming can clear it without
     * removing the notification.
     */
    public final boolean isForegroundActive() {
        return foregroundNotificationActive;
    }

    public final boolean isNotificationLaunched() {
        return notificationLaunched;
    }

    /**
     * The channel id matches the one every new builder uses. Below API 26 channels do not exist,
     * so nothing is created, and the channel id on the builder has no effect there.
     */
    private static void createNotificationChannel(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, API 26+ only
            final CharSequence name = context.getString(R.string.notification_channel_name);
            final String description = context.getString(R.string.notification_channel_description);
            // Low importance keeps the channel silent, which suits a notification that is reposted
            // on every state change.
            final NotificationChannel channel = new NotificationChannel("com.lanlarix.android.player.MUSIC_CHANNEL_ID", name, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(description);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            // Register the channel with the system
            final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

}
