/*
 * Keeps a connectivity error bar in step with network state and hands subclasses a
 * MediaBrowserCompat for MusicService. onStart looks up the bar's views and registers a
 * connectivity receiver that onStop removes. The receiver, onResume, the back stack listener added
 * in onResume and setAutoShowNoConnectivityError all lead into checkForUserVisibleErrors, which
 * picks the bar's message and visibility. getOrCreateMediaBrowser builds or reuses a browser
 * according to LanlaRixPlayerApplication's instance scope, using two static fields to carry one
 * across the application or across a configuration change. onStop applies the connect and instance
 * scopes to decide whether to disconnect and whether to drop its reference.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.lanlarix.android.player.MusicService;
import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.R;

/**
 * Base Activity that manages the media browser connection and the connectivity error bar.
 */
public abstract class HostActivity extends ThemedActivity implements MediaBrowserProvider {
    /**
     * Static, so every Activity built on this class logs error bar decisions to the same logger.
     */
    public static final Logger errorLog = new Logger("errorbar");

    private TextView errorMessageView;

    private final Logger logger2 = new Logger("ActionBarCastActivity(" + this.getClass().getSimpleName() + ")");
    private final ErrorReporter reporter = new ErrorReporter(this, logger2);

    public MediaBrowserCompat mediaBrowser;
    /**
     * Set by createMediaBrowser under APPLICATION instance scope and never cleared in this class,
     * so the browser outlives each Activity instance.
     */
    private static MediaBrowserCompat applicationBrowser = null;
    /**
     * One-shot handoff: onStop stores the browser before a configuration change, and
     * createMediaBrowser takes it and clears it.
     */
    private static MediaBrowserCompat configChangeBrowser = null;
    protected View errorView;
    /**
     * Cleared each time createMediaBrowser builds a new browser; cached browsers returned there
     * leave it unchanged.
     */
    protected boolean needsReconnect = false;

    /**
     * When true, the bar shows whenever the device is offline; when false, it shows only while the
     * current track is online.
     */
    private boolean autoShowNoConnectivityError = false;
    /**
     * Held so onStop can unregister the same instance; null between onStop and the next onStart.
     */
    private HostActivity.ConnectivityReceiver connectivityReceiver;
    /**
     * null, meaning unknown, is treated like false by checkForUserVisibleErrors.
     */
    protected Boolean currentTrackIsOnline = null; // tri-state boolean, so Boolean rather than boolean

    /**
     * Applied as the bar's top margin through RelativeLayout.LayoutParams, so the errorbar view
     * must sit in a RelativeLayout or updateErrorBarMargin throws ClassCastException.
     */
    protected abstract int getErrorBarTopMargin();

    /** Whether the current screen wants the connectivity error bar at all. */
    protected Boolean shouldShowErrorBar() {
        // Only Boolean.FALSE hides the bar in checkForUserVisibleErrors; a subclass returning null
        // leaves it governed by connectivity alone.
        return Boolean.TRUE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected final void setupToolbar() {
        this.errorView = this.findViewById(R.id.errorbar);

        // checkForUserVisibleErrors and showNoConnectionError do nothing until both
        // views are found here.
        if(this.errorView != null) {
            this.errorMessageView = (TextView) this.errorView.findViewById(R.id.error_message);
        } else {
            // Reported with a fresh Throwable so the log carries the calling stack;
            // errorMessageView keeps its earlier value.
            this.reporter.report("setmErrorView()", "R.id.errorbar view not found", new Throwable());
        }
    }

    private void updateErrorBarMargin() {
        // Called only after checkForUserVisibleErrors has checked errorView. The params are
        // changed in place without a layout request, so the next layout pass, such as one from a
        // visibility change, applies the margin.
        int toPush = this.getErrorBarTopMargin();
        ((RelativeLayout.LayoutParams)errorView.getLayoutParams()).topMargin = toPush;
    }

    @Override
    public void onStart() {
        if (this.logger2.isVerboseEnabled()) {
            StringBuilder sb = new StringBuilder(256);
            sb.append("calling super.onStart() (").append(getClass().getSuperclass().getSimpleName()).append(")...");
        }

        super.onStart();

        // Runs after super.onStart, so the layout set up in onCreate exists. It runs on every
        // start, so the views are looked up again each time.
        this.setupToolbar();

        // Non-null here means onStop did not clear it; the branch logs instead of registering a
        // second receiver.
        if (this.connectivityReceiver == null) {
            if(LanlaRixPlayerApplication.connectivityLog.isDebugEnabled()) {
            }
            this.connectivityReceiver = new HostActivity.ConnectivityReceiver();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // From API 33, registerReceiver takes an export flag; RECEIVER_NOT_EXPORTED stops
            // other apps sending to it while system broadcasts such as CONNECTIVITY_ACTION still
            // arrive.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(connectivityReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(connectivityReceiver, filter);
            }
        } else {
            if(LanlaRixPlayerApplication.connectivityLog.isWarnEnabled())
                LanlaRixPlayerApplication.connectivityLog.warn("ActionBarCastActivity.onStart()", "connectivity listener already registered.", new Throwable());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers the back stack listener that rechecks internet availability

        getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);

        // Rechecked on each resume because connectivity or the subclass state may have changed
        // while the Activity was in the background.
        checkForUserVisibleErrors(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removes the back stack listener

        getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (this.connectivityReceiver != null) {
            // Unregistered and nulled together so the next onStart registers a fresh receiver.
            this.unregisterReceiver(this.connectivityReceiver);
            this.connectivityReceiver = null;
        }

        if (mediaBrowser != null) {
            // Disconnects under ACTIVITY connect scope, or under
            // ACTIVITY_RETAIN_ON_CONFIGURATION_CHANGE unless the Activity is being recreated for a
            // configuration change; under any other scope the connection stays open.
            if (LanlaRixPlayerApplication.MEDIABROWSER_CONNECT_SCOPE == LanlaRixPlayerApplication.MediaBrowserScope.ACTIVITY ||
                    (LanlaRixPlayerApplication.MEDIABROWSER_CONNECT_SCOPE == LanlaRixPlayerApplication.MediaBrowserScope.ACTIVITY_RETAIN_ON_CONFIGURATION_CHANGE
                            && !isChangingConfigurations())) {
            /* Activity: disconnect each time Activity is left */
                if (LanlaRixPlayerApplication.mediaBrowserLog.isDebugEnabled()) {
                    StringBuilder sb = new StringBuilder(256);
                    sb.append("MEDIABROWSER_CONNECT_SCOPE: ").append(LanlaRixPlayerApplication.MEDIABROWSER_CONNECT_SCOPE).append(", calling mMediaBrowser.disconnect()...");
                }

                this.mediaBrowser.disconnect();

            }

            // Dropping the reference makes the next getOrCreateMediaBrowser build or fetch a
            // browser. Under APPLICATION instance scope, neither branch runs and the reference is
            // kept.
            if ((LanlaRixPlayerApplication.MEDIABROWSER_INSTANCE_SCOPE == LanlaRixPlayerApplication.MediaBrowserScope.ACTIVITY) ||
                    (LanlaRixPlayerApplication.MEDIABROWSER_INSTANCE_SCOPE == LanlaRixPlayerApplication.MediaBrowserScope.ACTIVITY_RETAIN_ON_CONFIGURATION_CHANGE
                            && !isChangingConfigurations())) {
                if (LanlaRixPlayerApplication.mediaBrowserLog.isDebugEnabled()) {
                    StringBuilder sb = new StringBuilder(256);
                    sb.append("MEDIABROWSER_INSTANCE_SCOPE: ").append(LanlaRixPlayerApplication.MEDIABROWSER_INSTANCE_SCOPE).append(", setting mMediaBrowser to null...");
                }

                this.mediaBrowser = null;

                if (LanlaRixPlayerApplication.mediaBrowserLog.isDebugEnabled()) {
                }

            } else if (LanlaRixPlayerApplication.MEDIABROWSER_INSTANCE_SCOPE == LanlaRixPlayerApplication.MediaBrowserScope.ACTIVITY_RETAIN_ON_CONFIGURATION_CHANGE
                    && isChangingConfigurations()) {
                if (LanlaRixPlayerApplication.mediaBrowserLog.isDebugEnabled()) {
                    StringBuilder sb = new StringBuilder(256);
                    sb.append("MEDIABROWSER_INSTANCE_SCOPE: ").append(LanlaRixPlayerApplication.MEDIABROWSER_INSTANCE_SCOPE).append(", saving mMediaBrowser in activityConfigurationChangeCachedMediaBrowser...");
                }

                // Handed to the recreated Activity through createMediaBrowser, which takes it
                // once and clears it.
                configChangeBrowser = this.mediaBrowser;
            }
        }
    }

    private final class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // A missing extra defaults to false and is treated as connected.
            boolean noConnectivity = extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (noConnectivity) {
                if(LanlaRixPlayerApplication.connectivityLog.isDebugEnabled()) {
                }
                // The flag is only logged further on; checkForUserVisibleErrors asks the
                // application's checker for the actual state.
                HostActivity.this.onInternetAvailabilityChanged(false);
            } else {
                if(LanlaRixPlayerApplication.connectivityLog.isDebugEnabled()) {
                }
                HostActivity.this.onInternetAvailabilityChanged(true);
            }
        }
    }

    protected final void onInternetAvailabilityChanged(boolean online) {
        if(LanlaRixPlayerApplication.connectivityLog.isDebugEnabled()) {
            new StringBuilder("internet available: ").append(online).append(", autoShowNoConnectivityError: ").append(this.autoShowNoConnectivityError).append(", calling checkForUserVisibleErrors()...");
        }

        checkForUserVisibleErrors(false);
    }

    private final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public final void onBackStackChanged() {
            if (MiniPlayerBaseActivity.fragmentLogger.isDebugEnabled()) {
            }

            // Each back stack change rechecks connectivity through the same path as the broadcast
            // receiver, so the new screen's shouldShowErrorBar applies at once.
            HostActivity.this.onInternetAvailabilityChanged(HostActivity.this.isInternetAvailable());

            // The Up button follows the back stack depth.
            if (getSupportActionBar() != null) {
                setActionBar(getSupportActionBar());
            }
        }
    };

    /** Whether the device has a network connection, by the application's checker. */
    protected final boolean isInternetAvailable() {
        return getPlayerApplication().getInternetAvailabilityChecker().isInternetAvailable();
    }

    @Override
    public void onBackPressed() {
        FragmentManager supportFragmentManager2 = getSupportFragmentManager();

        // Fragments are popped one at a time before the Activity itself handles back, and each pop
        // also fires backStackListener.
        if (supportFragmentManager2.getBackStackEntryCount() > 0) {
            if (MiniPlayerBaseActivity.fragmentLogger.isDebugEnabled()) {
            }

            supportFragmentManager2.popBackStack();
            return;
        }

        if (MiniPlayerBaseActivity.fragmentLogger.isDebugEnabled()) {
        }

        // An exception from the framework's back handling is logged and swallowed so the back
        // press does not crash the Activity.
        try {
            super.onBackPressed();
        } catch (Throwable t) {
            if (this.logger2.isWarnEnabled()) {
                this.logger2.warn("onBackPressed()", "super.onBackPressed() threw exception. this: " + this, t);
            }
        }
    }

    protected final Drawable setActionBarBackgroundColour(int colour) {
        // Only builds the drawable; nothing is applied to the action bar here.
        return new ColorDrawable(colour);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);

        // Guarded because mToolbar may be null at this call.
        if (mToolbar != null) {
           mToolbar.setTitle(title);
        }
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        mToolbar.setTitle(titleId);
    }

    /**
     * Shows the bar without consulting connectivity, shouldShowErrorBar or the margin; a later
     * checkForUserVisibleErrors can hide it again.
     */
    protected final void showNoConnectionError() {
        if (errorLog.isDebugEnabled())
            new StringBuilder("mErrorView: ").append(errorView).append(", mErrorMessage: ").append(errorMessageView);

        // the views may not exist yet if the base layout has not been created

        if ((this.errorView != null) && (this.errorMessageView != null)) {
            this.errorMessageView.setText(R.string.error_no_connection);
            this.errorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * dismissPlayer only matters while the offline condition is false: then true shows the
     * playback stopped message and false hides the bar.
     */
    public final void checkForUserVisibleErrors(boolean dismissPlayer) {
        if(LanlaRixPlayerApplication.connectivityLog.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder(256);

            sb.append(this.getClass().getSimpleName()).append(".checkForUserVisibleErrors()");
            sb.append("called with forceError '").append(dismissPlayer).append("', mAutoShowNoConnectivityError: '").append(this.autoShowNoConnectivityError).append("'");
        }

        if (errorLog.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder(256);
            sb.append(this.getClass().getSimpleName()).append(".checkForUserVisibleErrors()");
            sb.append("called with forceError '").append(dismissPlayer).append("', mAutoShowNoConnectivityError: '").append(this.autoShowNoConnectivityError).append("'");
            new Throwable();
        }

        if ((this.errorView != null) && (this.errorMessageView != null)) {
            InternetChecker.ApiHandlerState apiState = getPlayerApplication().getInternetAvailabilityChecker();

            boolean hasInternet = apiState.isInternetAvailable();
            // null and FALSE both count as not online.
            boolean isCurrentMediaOnline = (currentTrackIsOnline != null) && currentTrackIsOnline;

            // Example: no internet, autoShowNoConnectivityError false and currentTrackIsOnline
            // null give offline false, so without dismissPlayer the bar is hidden; with
            // currentTrackIsOnline TRUE it shows the no connection message.
            boolean offline = (!hasInternet && (this.autoShowNoConnectivityError || isCurrentMediaOnline));

            // Starts true and is cleared only when online and not asked to show the stopped
            // message.
            boolean showBar = true;

            if (offline) {
                if (errorLog.isDebugEnabled()) {
                    new StringBuilder("setting bar visible because there's no network connected and autoShowNoConnectivityError is: ").append(this.autoShowNoConnectivityError).append(" and currentTrackIsOnline is: ").append(currentTrackIsOnline);
                }

                this.errorMessageView.setText(R.string.error_no_connection);
            } else {
                if (dismissPlayer) {
                    if (this.logger2.isWarnEnabled())
                        this.logger2.warn("checkForUserVisibleErrors()", "Called with forceError=true", new Throwable());

                    this.errorMessageView.setText(R.string.error_playback_stopped);
                } else {
                    showBar = false;
                }

                if (errorLog.isDebugEnabled()) {
                    new StringBuilder("not setting bar visible because internetAvailabilityChecker.isInternetAvailable(): ").append(apiState.isInternetAvailable()).append(", mAutoShowNoConnectivityError is: ").append(this.autoShowNoConnectivityError).append(" and currentTrackIsOnline is: ").append(currentTrackIsOnline);
                }
            }

            // The margin is refreshed on each check, whether or not the bar ends up visible.
            updateErrorBarMargin();

            // The text above is set even when shouldShowErrorBar returns FALSE; only visibility
            // honours it.
            final int visibility = showBar && !Boolean.FALSE.equals(shouldShowErrorBar())
                    ? View.VISIBLE
                    : View.GONE;

            // Touching the view only on a real change avoids scheduling a layout animation on
            // every recheck.
            if (this.errorView.getVisibility() != visibility) {
                if (errorLog.isDebugEnabled()) {
                    StringBuilder sb = new StringBuilder(256);
                    sb.append(this.getClass().getSimpleName()).append(".checkForUserVisibleErrors()");
                }

                final ViewGroup parent = (ViewGroup)this.errorView.getParent();

                // Makes the parent run its layout animation, if it has one, on the next layout,
                // which the visibility change below requests.
                parent.scheduleLayoutAnimation();

                this.errorView.setVisibility(visibility);
            } else {
                if (errorLog.isDebugEnabled()) {
                    StringBuilder sb = new StringBuilder(256);
                    sb.append(this.getClass().getSimpleName()).append(".checkForUserVisibleErrors()");
                }
            }
        } else {
            this.reporter.report("checkForUserVisibleErrors()", "error view not found", new Throwable());
        }
    }

    /**
     * Order of preference: the application-wide browser, then a browser handed over across a
     * configuration change, then a new one.
     */
    private final MediaBrowserCompat createMediaBrowser(MediaBrowserCompat.ConnectionCallback connectionCallbacks) {
        Context activityScope = null;

        if ((applicationBrowser != null) && (LanlaRixPlayerApplication.MEDIABROWSER_INSTANCE_SCOPE == LanlaRixPlayerApplication.MediaBrowserScope.APPLICATION)) {
            if (logger2.isDebugEnabled()) {
                new StringBuilder("MEDIABROWSER_INSTANCE_SCOPE is '" + LanlaRixPlayerApplication.MEDIABROWSER_INSTANCE_SCOPE + "' and applicationScopeCachedMediaBrowser is set, returning it: " + applicationBrowser);
            }

            if (LanlaRixPlayerApplication.mediaBrowserLog.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder(256);
                sb.append("returning cached MediaBrowser applicationScopeCachedMediaBrowser: ").append(applicationBrowser);
            }

            return applicationBrowser;
        } else if ((configChangeBrowser != null) && (LanlaRixPlayerApplication.MEDIABROWSER_INSTANCE_SCOPE == LanlaRixPlayerApplication.MediaBrowserScope.ACTIVITY_RETAIN_ON_CONFIGURATION_CHANGE)) {
            if (logger2.isDebugEnabled()) {
                new StringBuilder("isChangingConfigurations() is true, MEDIABROWSER_INSTANCE_SCOPE is '" + LanlaRixPlayerApplication.MEDIABROWSER_INSTANCE_SCOPE + "' and activityConfigurationChangeCachedMediaBrowser is set, returning it: " + configChangeBrowser);
            }

            // Kept in a local before the static is cleared so the handed-over browser can still be
            // returned.
            MediaBrowserCompat org = configChangeBrowser;

            if (LanlaRixPlayerApplication.mediaBrowserLog.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder(256);
                sb.append("returning cached MediaBrowser activityConfigurationChangeCachedMediaBrowser: ").append(configChangeBrowser);
            }

            configChangeBrowser = null;

            return org;
        }

        // Any handoff not taken above is dropped so it cannot reach a later, unrelated Activity.
        configChangeBrowser = null;

        if (logger2.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder(256);
            sb.append("MEDIABROWSER_INSTANCE_SCOPE is '").append(LanlaRixPlayerApplication.MEDIABROWSER_INSTANCE_SCOPE).append("', applicationScopeCachedMediaBrowser is: '").append(applicationBrowser).append("', creating it...");
        }

        // application scope binds with the application context, otherwise with this Activity

        if (LanlaRixPlayerApplication.MEDIABROWSER_INSTANCE_SCOPE == LanlaRixPlayerApplication.MediaBrowserScope.APPLICATION) {
            activityScope = getApplicationContext();
        } else {
            activityScope = this;
        }

        if (logger2.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder(256);

            sb.append("creating new MediaBrowserCompat with MusicService.class and context '").append(activityScope).append("'...");

            new Throwable();
        }

        // The service component always uses the application context, whichever context binds.
        ComponentName componentName = new ComponentName(getApplicationContext(), MusicService.class);
        // Constructing the browser does not connect it; the null argument means no root hints are
        // sent to the service.
        MediaBrowserCompat browser = new MediaBrowserCompat(activityScope, componentName, connectionCallbacks, null);

        if (LanlaRixPlayerApplication.mediaBrowserLog.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder(256);

            sb.append("created new MediaBrowser: ").append(browser);
        }

        this.needsReconnect = false;

        if (this.logger2.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder(256);

            sb.append("new MediaBrowserCompat created: ").append(browser);
        }

        // Stored only under APPLICATION scope; other scopes keep the browser in this instance's
        // field alone.
        if (LanlaRixPlayerApplication.MEDIABROWSER_INSTANCE_SCOPE == LanlaRixPlayerApplication.MediaBrowserScope.APPLICATION) {
            applicationBrowser = browser;
        }

        return browser;
    }

    public final MediaBrowserCompat getOrCreateMediaBrowser(MediaBrowserCompat.ConnectionCallback connectionCallbacks) {
        if (this.mediaBrowser == null) {
            // connectionCallbacks take effect only when createMediaBrowser builds a new browser; a
            // cached or handed-over browser keeps the callbacks it was built with.
            this.mediaBrowser = this.createMediaBrowser(connectionCallbacks);

            if (LanlaRixPlayerApplication.mediaBrowserLog.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder(256);

                sb.append("mMediaBrowser set to response from createMediaBrowser(): ").append(this.mediaBrowser);
            }
        } else {
            if (this.logger2.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder(256);

                sb.append("getOrCreateMediaBrowser() called when mediaBrowser is set: ").append(this.mediaBrowser);
            }
        }

        // Returns the same instance on later calls until onStop drops it.
        return this.mediaBrowser;
    }

    /** Full screen video: hides the system bars and the toolbar. */
    public final void enterFullscreen() {
        enableImmersiveMode();
        // Hides the support action bar only when one is installed; exitFullscreen mirrors both
        // steps.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    public final void exitFullscreen() {
        disableImmersiveMode();
        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
        }
    }

    @Override
    public final MediaBrowserCompat getMediaBrowser() {
        // Null before getOrCreateMediaBrowser runs, and after onStop drops the reference.
        return this.mediaBrowser;
    }

    public final void setAutoShowNoConnectivityError(boolean autoShowNoConnectivityError) {
        if(LanlaRixPlayerApplication.connectivityLog.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder(256);

            sb.append("called with '").append(autoShowNoConnectivityError).append("'");
        }

        this.autoShowNoConnectivityError = autoShowNoConnectivityError;

        // Rechecked immediately so the bar reflects the new setting without waiting for a
        // connectivity change.
        checkForUserVisibleErrors(false);
    }
}
