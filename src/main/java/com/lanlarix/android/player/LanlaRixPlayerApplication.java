/*
 * The application singleton that builds the database wrapper, API client, connectivity checker,
 * offline storage helper, image loader and sync manager in onCreate, and starts a catalogue sync
 * there when a session or a single-channel restriction exists. Each finished sync comes back
 * through onSyncSuccess, which persists the user id and the subscriptions in shared preferences
 * and then reloads the bundle access types and publishes the account on the main thread. Screens
 * ask for access through getUserAccessType, which passes the stored subscriptions only while the
 * API client is authenticated. When access is missing, onLockedItemClicked sends the user to the
 * login screen or to the subscribe screen. Rx subjects broadcast login, account, subscription and
 * playback-ready changes to listeners.
 */
package com.lanlarix.android.player;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.Toast;

import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanlarix.android.player.config.model.Tab;
import com.lanlarix.android.player.config.model.TabConfig;
import com.lanlarix.android.player.ui.LoginSignupSyncActivity;
import com.lanlarix.kit.database.model.Artist;
import com.lanlarix.kit.networking.APIClientRetrofitInterface;
import com.lanlarix.kit.networking.InternetUnavailableException;
import com.lanlarix.kit.networking.RESTException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Observer;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import unnamed.AccessType;
import unnamed.Analytics;
import unnamed.ApiClientManager;
import unnamed.AppLog;
import unnamed.ArgumentUtils;
import unnamed.ArtistColours;
import unnamed.ColourUtils;
import unnamed.BundleAccessTypes;
import unnamed.BundleSubscription;
import unnamed.DatabaseHelper;
import unnamed.ImageLoader;
import unnamed.InternetChecker;
import unnamed.Logger;
import unnamed.OrmLiteWrapper;
import unnamed.SubscribeFragment;
import unnamed.SyncManager;
import unnamed.SyncSuccessListener;
import unnamed.ThemedActivity;
import unnamed.UserProfile;

/**
 * The application: owns the database, the API client, the catalogue sync and the signed-in
 * user's subscriptions, and answers the access checks the screens make.
 */
public class LanlaRixPlayerApplication extends Application implements DatabaseHelper, SyncSuccessListener {

    /**
     * Shared preferences file that holds the theme name, the user id, the subscriptions as JSON
     * and the analytics opt-in.
     */
    public static final String PREFS_NAME = "com.lanlarix.android.player";
    public static final String PREF_THEME = "THEME";
    /**
     * Holds the Gson JSON of the subscription list; setSubscriptions writes it and
     * readSubscriptions reads it back in onCreate.
     */
    private static final String PREF_SUBSCRIPTIONS = "USER_BUNDLE_SUBSCRIPTIONS";
    private static final String PREF_USER_ID = "USER_ID";
    private static final String PREF_ANALYTICS_OPT_IN = "ANALYTICS_OPT_IN";

    /** The theme names offered in settings; the first is the default. */
    public static final String THEME_LIGHT = "Light";
    public static final String THEME_DARK = "Dark";

    /** JVM property that overrides the string resource restrict_to_channel_clean_name. */
    public static final String PROPERTY_RESTRICT_TO_CHANNEL = "lanlarix.restrict_to_channel";

    /** handleOnResultThen code: after a login, offer the subscription for ARG_ARTIST_ID. */
    public static final int ON_RESULT_THEN_SUBSCRIBE = 1;

    public enum MediaBrowserScope {APPLICATION, ACTIVITY, ACTIVITY_RETAIN_ON_CONFIGURATION_CHANGE}

    public enum RetentionMode {FRAGMENT, FRAGMENT_RETAIN_ON_CONFIGURATION_CHANGE}

    public enum PurchaseSource {DIALOG, SUBSCRIBE_SCREEN}

    public static MediaBrowserScope MEDIABROWSER_CONNECT_SCOPE = MediaBrowserScope.ACTIVITY;
    public static MediaBrowserScope MEDIABROWSER_INSTANCE_SCOPE = MediaBrowserScope.ACTIVITY;
    public static RetentionMode fragmentRetentionMode = RetentionMode.FRAGMENT;

    /**
     * One Logger per area of the app; the fields assigned from another field below are aliases of
     * the same instance, so logging through any of those names uses the same logger.
     */
    public static final Logger headerColourLog = new Logger("HeaderColour");
    public static final Logger navigationLog = new Logger("Navigation");
    public static final Logger receiverLog = new Logger("Receiver");
    public static final Logger connectivityLog = new Logger("Connectivity");
    public static final Logger mediaBrowserLog = new Logger("MediaBrowser");
    public static final Logger mediaBrowserLogger = mediaBrowserLog;
    public static final Logger themeLogger = new Logger("Theme");
    public static final Logger colourLogger = new Logger("Colour");
    public static final Logger menuLogger = new Logger("Menu");
    public static final Logger appLogger = new Logger(LanlaRixPlayerApplication.class);
    public static final Logger searchLogger = new Logger("Search");
    public static final Logger imageLogger = new Logger("Image");
    public static final Logger playerLogger = new Logger("Player");
    public static final Logger LOG = appLogger;
    public static final Logger LOGGER = appLogger;
    public static final Logger logger = appLogger;

    /**
     * Set at the start of onCreate; every static accessor and static helper here returns or
     * dereferences it, so they only work after the application has been created.
     */
    private static LanlaRixPlayerApplication instance;
    /**
     * Loaded lazily by getConfig and kept for the life of the process.
     */
    private static TabConfig tabConfig;

    /** Set by the media widget through PlayerStateInjector. */
    public PlaybackStateCompat playerState;

    /**
     * Replaced inside the shutdownAndRun callback of logout; volatile so that other threads see
     * the new wrapper once it is assigned.
     */
    private volatile OrmLiteWrapper ormLiteWrapper;
    private ApiClientManager apiClientManager;
    private InternetChecker internetChecker;
    /**
     * Replaced together with the database in logout, so callers should fetch it through
     * getSyncManager each time rather than keep it.
     */
    private volatile SyncManager syncManager;
    private AppLog downloadHelper;
    private ImageLoader imageLoader;
    private SharedPreferences prefs;
    private final Gson gson = new Gson();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The channel a single-channel build is restricted to; null in the platform build. */
    private String restrictToChannelCleanName;
    /**
     * Always replaced as a whole, never mutated: setSubscriptions stores an unmodifiable copy, so
     * a reader holds either the old list or the new one.
     */
    private volatile List<BundleSubscription> userSubscriptions = Collections.emptyList();
    /**
     * Persisted under PREF_USER_ID; set from the synced profile and cleared on sign-out.
     */
    private volatile String userId;
    /**
     * The theme last set on any activity by applyThemeToActivity, shared across all activities.
     */
    private Integer lastSetThemeId;
    private boolean uiReady;
    private boolean feedLoading;

    /**
     * Keyed by channel id, then by bundle unique name, as the name of its getter says.
     */
    private final MutableLiveData<Map<Integer, Map<String, AccessType>>> bundleAccessTypes = new MutableLiveData<>();
    /**
     * A BehaviorSubject, so a new subscriber gets the latest login state at once; the first value
     * is pushed in onCreate.
     */
    private final BehaviorSubject<Boolean> loginChanges = BehaviorSubject.create();
    /**
     * A PublishSubject: subscribers only hear of profiles synced after they subscribe.
     */
    private final PublishSubject<UserProfile> accountChanges = PublishSubject.create();
    /**
     * Emits channel ids whose subscriptions may have changed; see setSubscriptions.
     */
    private final PublishSubject<Integer> subscriptionChanges = PublishSubject.create();
    /**
     * Starts at false, so isPlaying is false until the music service reports playback.
     */
    private final BehaviorSubject<Boolean> mediaReady = BehaviorSubject.create(false);

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that getConfig and the static helpers work for anything created below.
        instance = this;
        restrictToChannelCleanName = readRestrictToChannelCleanName();
        // Preferences must be open before the stored user id and subscriptions are read from them.
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        userId = prefs.getString(PREF_USER_ID, null);
        userSubscriptions = readSubscriptions();

        // Order matters: InternetChecker takes the API client, and newSyncManager needs the
        // database, image loader and checker already built.
        ormLiteWrapper = new OrmLiteWrapper(this);
        apiClientManager = new ApiClientManager(this);
        internetChecker = new InternetChecker(this, apiClientManager);
        downloadHelper = new AppLog(this);
        imageLoader = new ImageLoader(this);
        syncManager = newSyncManager();
        // Seeds the login subject once the API client exists, because isLoggedIn asks that client.
        loginChanges.onNext(isLoggedIn());

        // Fills the access lookup from the stored catalogue before any sync, so access checks work
        // offline from the start.
        loadAccessTypes();
        // Without a user or a channel there is no catalogue to fetch yet.
        if (isLoggedIn() || getRestrictToChannelCleanName() != null) {
            startSync(false);
        }
    }

    private SyncManager newSyncManager() {
        // Registers this application as the SyncSuccessListener, so every completed sync reaches
        // onSyncSuccess; logout uses this to build the replacement manager.
        return new SyncManager(ormLiteWrapper, imageLoader, internetChecker, this, new Analytics(this),
                getString(R.string.app_name), null);
    }

    // Instance

    public static LanlaRixPlayerApplication getInstance() {
        // getInstance, getLanlaRixPlayerApplication and u all return the same instance, which is
        // null before onCreate.
        return instance;
    }

    public static LanlaRixPlayerApplication getLanlaRixPlayerApplication() {
        return instance;
    }

    public static LanlaRixPlayerApplication u() {
        return instance;
    }

    // Database and API

    @Override
    public OrmLiteWrapper getHelper() {
        return ormLiteWrapper;
    }

    @Override
    public OrmLiteWrapper getOrmLiteWrapper() {
        return ormLiteWrapper;
    }

    public ApiClientManager getApiClientManager() {
        return apiClientManager;
    }

    public ApiClientManager getApiClient() {
        return apiClientManager;
    }

    public APIClientRetrofitInterface getApi() {
        return apiClientManager.getApi();
    }

    /** The marketing opt-ins go to the API through the same client. */
    public ApiClientManager getUserManager() {
        return apiClientManager;
    }

    public SyncManager getSyncManager() {
        return syncManager;
    }

    public AppLog getDownloadHelper() {
        return downloadHelper;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public ImageLoader getImageDownloader() {
        return imageLoader;
    }

    public ImageLoader getUrlResolver() {
        return imageLoader;
    }

    // Connectivity

    public InternetChecker getInternetChecker() {
        return internetChecker;
    }

    public InternetChecker t() {
        return internetChecker;
    }

    /**
     * These six accessors all return the handler state of the one InternetChecker.
     */
    public InternetChecker.ApiHandlerState getInternetAvailabilityChecker() {
        return internetChecker.getHandlerState();
    }

    public InternetChecker.ApiHandlerState getApiHandlerState() {
        return internetChecker.getHandlerState();
    }

    public InternetChecker.ApiHandlerState internetAvailabilityChecker() {
        return internetChecker.getHandlerState();
    }

    public InternetChecker.ApiHandlerState getConnectivity() {
        return internetChecker.getHandlerState();
    }

    public InternetChecker.ApiHandlerState getNetworkMonitor() {
        return internetChecker.getHandlerState();
    }

    public InternetChecker.ApiHandlerState getNetworkConnectivityManager() {
        return internetChecker.getHandlerState();
    }

    // Build mode

    /** The build setting: the JVM property, else the string resource; empty means the platform build. */
    private String readRestrictToChannelCleanName() {
        // The system property wins over the resource; if it is unset, the string resource is used.
        // An empty value from either source becomes null, which makes this the platform build.
        String cleanName = System.getProperty(PROPERTY_RESTRICT_TO_CHANNEL);
        if (cleanName == null) {
            cleanName = getString(R.string.restrict_to_channel_clean_name);
        }
        return cleanName.isEmpty() ? null : cleanName;
    }

    /** The platform build lists every channel the user holds a pass for. */
    public boolean isPlatformApp() {
        return restrictToChannelCleanName == null;
    }

    public String getRestrictToChannelCleanName() {
        return restrictToChannelCleanName;
    }

    public String getChannelCleanName() {
        return restrictToChannelCleanName;
    }

    /** In the platform build the screens take their colours from the channel shown. */
    public boolean isMyStreamsEnabled() {
        return isPlatformApp();
    }

    /** The colours of the single channel; null in the platform build. */
    public ArtistColours getArtistColours() {
        // Uses the first artist whose cleanName matches; returns null when no artist matches, when
        // it has no theme colour, or when the query fails.
        String cleanName = getRestrictToChannelCleanName();
        if (cleanName == null) {
            return null;
        }
        try {
            List<Artist> artists = Artist.getDao(ormLiteWrapper).queryForEq("cleanName", cleanName);
            if (!artists.isEmpty() && artists.get(0).themeColorHEXCode != null) {
                return ArtistColours.forPrimaryColour(artists.get(0).themeColorHEXCode, this);
            }
        } catch (SQLException e) {
            appLogger.error("getArtistColours()", "could not read artist " + cleanName, e);
        }
        return null;
    }

    public String getChannelUniqueName(int channelId) {
        try {
            // Maps a channel id to its cleanName; null when the channel is not stored or the query
            // fails.
            Artist artist = Artist.getDao(ormLiteWrapper).queryForId(channelId);
            return artist != null ? artist.cleanName : null;
        } catch (SQLException e) {
            appLogger.error("getChannelUniqueName()", "could not read artist " + channelId, e);
            return null;
        }
    }

    /** The channel's configured tabs; null means the built-in ones. */
    public List<Tab> getTabs(Integer artistId) {
        // A null artist id returns null without loading the configuration, so the caller falls
        // back to the built-in tabs.
        return artistId != null ? getConfig().getTabs(artistId) : null;
    }

    /**
     * Synchronized so that concurrent first calls load the configuration once; it is loaded with
     * the static instance.
     */
    public static synchronized TabConfig getConfig() {
        if (tabConfig == null) {
            tabConfig = TabConfig.load(instance);
        }
        return tabConfig;
    }

    public boolean useDefaultSupportEmail() {
        return isPlatformApp();
    }

    /** Developer diagnostics, on in a debuggable build. */
    public static final class DebugSettings {
        private final boolean enabled;

        DebugSettings(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    public DebugSettings getDebugSettings() {
        // Built anew on each call from the manifest's debuggable flag.
        return new DebugSettings((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    public void setUiReady(boolean uiReady) {
        this.uiReady = uiReady;
    }

    public boolean isUiReady() {
        return uiReady;
    }

    public boolean isFeedLoading() {
        return feedLoading;
    }

    public void setFeedLoading(boolean feedLoading) {
        this.feedLoading = feedLoading;
    }

    public void showMessage(final int resId) {
        // Posted to the main looper so it can be called from background threads such as a sync.
        mainHandler.post(() -> Toast.makeText(this, resId, Toast.LENGTH_LONG).show());
    }

    // Theme

    public CharSequence getCurrentThemeName() {
        // Light is returned when no theme has been stored yet.
        return prefs.getString(PREF_THEME, THEME_LIGHT);
    }

    private int getCurrentThemeId() {
        // Only the exact name "Dark" selects the dark style; any other stored name falls back to
        // AppTheme.
        return THEME_DARK.contentEquals(getCurrentThemeName()) ? R.style.AppTheme_Dark : R.style.AppTheme;
    }

    /**
     * Sets the switchable theme (or the forced one) on the activity. Returns true only when that
     * changed the activity's theme.
     */
    public boolean applyThemeToActivity(Activity activity, Integer forceThemeResId) {
        // A forced theme id takes precedence over the stored choice.
        int themeId = forceThemeResId != null ? forceThemeResId : getCurrentThemeId();
        if (activity instanceof ThemedActivity) {
            Integer activityThemeId = ((ThemedActivity) activity).getLastSetThemeId();
            // Only a ThemedActivity that reports the same theme id skips setTheme; any other
            // activity is always themed again and this returns true.
            if (activityThemeId != null && activityThemeId == themeId) {
                return false;
            }
        }
        activity.setTheme(themeId);
        lastSetThemeId = themeId;
        return true;
    }

    /** Stores the chosen theme and rebuilds the activity with it. */
    public void applyTheme(Activity activity, String themeName) {
        // apply() updates the in-memory preferences immediately, so the recreated activity already
        // reads the new theme name.
        prefs.edit().putString(PREF_THEME, themeName).apply();
        activity.recreate();
    }

    public Integer getLastSetThemeId() {
        return lastSetThemeId;
    }

    public Integer getAppManifestThemeId() {
        return getApplicationInfo().theme;
    }

    // Account

    public boolean isLoggedIn() {
        return apiClientManager.isAuthenticated();
    }

    public boolean isUserLoggedIn() {
        return isLoggedIn();
    }

    public String getUserUid() {
        return userId;
    }

    /** Signs the user out: drops the session and the user's subscriptions, then syncs afresh. */
    public void logout(boolean clearData, String reason) {
        // The session is dropped first, so listeners learn of the sign-out before the database is
        // replaced.
        appLogger.info("logout()", reason);
        setAuthenticated(false, reason);
        if (clearData) {
            // The user's catalogue goes with the session: a new empty database and a new sync.
            syncManager.shutdownAndRun(() -> {
                ormLiteWrapper.close();
                deleteDatabase(OrmLiteWrapper.DATABASE_NAME);
                ormLiteWrapper = new OrmLiteWrapper(this);
                syncManager = newSyncManager();
                mainHandler.post(this::loadAccessTypes);
                if (getRestrictToChannelCleanName() != null) {
                    mainHandler.post(() -> startSync(false));
                }
            });
        } else if (getRestrictToChannelCleanName() != null) {
            startSync(false);
        }
    }

    public void setAuthenticated(boolean authenticated, String reason) {
        appLogger.info("setAuthenticated(" + authenticated + ")", reason);
        // Only a sign-out changes state here; on sign-in the user id and subscriptions arrive
        // later through onSyncSuccess.
        if (!authenticated) {
            apiClientManager.logout();
            userId = null;
            setSubscriptions(Collections.emptyList());
        }
        // Emits the client's actual state, not the argument: setAuthenticated(true) while the
        // client is unauthenticated emits false.
        loginChanges.onNext(isLoggedIn());
    }

    /** Called by the login screen once a session token is stored. */
    public void onLoggedIn() {
        loginChanges.onNext(isLoggedIn());
        // Forces the initial sync so that the new user's catalogue and subscriptions are fetched.
        startSync(true);
    }

    public Observable<Boolean> getLoginObservable() {
        return loginChanges.asObservable();
    }

    /** One null item per login change: listeners only need to know that something changed. */
    public Observable<Integer> getLoggedInObservable() {
        // Every login value becomes a null Integer; because the subject is a BehaviorSubject, a
        // new subscriber also gets one null at once.
        return loginChanges.map(loggedIn -> (Integer) null);
    }

    public Observable<UserProfile> getAccountObservable() {
        return accountChanges.asObservable();
    }

    // Sync

    /** Starts a catalogue sync on a background thread (at start and after a login). */
    public void startSync(boolean forceInitialSync) {
        // Passes the channel restriction, which is null in the platform build.
        syncManager.startSync(forceInitialSync, downloadHelper, getRestrictToChannelCleanName());
    }

    /**
     * Syncs the catalogue on the calling thread (pull-to-refresh calls it from an io thread) and
     * throws what the sync throws, so that the caller can report an authentication failure.
     */
    public void syncCloud(boolean forceInitialSync, final Observer<UserProfile> userObserver,
                          final Observer<SyncManager.SyncStage> progressObserver)
            throws IOException, InternetUnavailableException, RESTException, SQLException {
        syncManager.sync(userObserver, downloadHelper, getRestrictToChannelCleanName(), progressObserver, null);
    }

    @Override
    public void onSyncSuccess(UserProfile user, SyncManager.SyncStats syncStats) {
        // A sync without a profile leaves the user id and subscriptions as they are; a profile
        // whose subscription list is null clears them by storing an empty list.
        if (user != null) {
            userId = user.uid;
            prefs.edit().putString(PREF_USER_ID, userId).apply();
            setSubscriptions(user.bundleSubscriptions != null ? user.bundleSubscriptions : new ArrayList<>());
        }
        // The access reload and the account event run on the main thread; the preference writes
        // above happen on the calling thread.
        mainHandler.post(() -> {
            loadAccessTypes();
            if (user != null) {
                accountChanges.onNext(user);
            }
        });
    }

    /** Reads the access type of every bundle from the database into the live lookup. */
    private void loadAccessTypes() {
        try {
            // Errors are logged rather than thrown, so start-up, logout and sync carry on.
            BundleAccessTypes.loadAllAccessTypes(ormLiteWrapper);
        } catch (SQLException e) {
            appLogger.error("loadAccessTypes()", "could not read bundles", e);
        }
    }

    // Subscriptions and access

    private List<BundleSubscription> readSubscriptions() {
        // A missing key gives an empty list, and so does stored JSON that parses to null.
        String json = prefs.getString(PREF_SUBSCRIPTIONS, null);
        if (json == null) {
            return Collections.emptyList();
        }
        List<BundleSubscription> list = gson.fromJson(json, new TypeToken<List<BundleSubscription>>() {}.getType());
        return list != null ? list : Collections.<BundleSubscription>emptyList();
    }

    private void setSubscriptions(List<BundleSubscription> subscriptions) {
        List<BundleSubscription> previous = userSubscriptions;
        // Keeps an unmodifiable copy, so later changes to the caller's list affect neither the
        // field nor the stored JSON.
        userSubscriptions = Collections.unmodifiableList(new ArrayList<>(subscriptions));
        prefs.edit().putString(PREF_SUBSCRIPTIONS, gson.toJson(new ArrayList<>(subscriptions))).apply();
        // Collects every channel id in the old and the new list, without duplicates, old ones
        // first. For example, old channels [3, 5] and new [5, 7] emit 3, 5 and 7, including
        // channel 5 whose subscriptions may be unchanged.
        List<Integer> changedChannels = new ArrayList<>();
        for (BundleSubscription s : previous) {
            if (!changedChannels.contains(s.channelId)) changedChannels.add(s.channelId);
        }
        for (BundleSubscription s : subscriptions) {
            if (!changedChannels.contains(s.channelId)) changedChannels.add(s.channelId);
        }
        // Listeners update views, so they hear of the change on the main thread.
        mainHandler.post(() -> {
            for (Integer channelId : changedChannels) {
                subscriptionChanges.onNext(channelId);
            }
        });
    }

    public List<BundleSubscription> getUserSubscriptions() {
        return userSubscriptions;
    }

    public Map<Integer, Map<String, AccessType>> getBundleAccessTypes() {
        return bundleAccessTypes.getValue();
    }

    public MutableLiveData<Map<Integer, Map<String, AccessType>>> getBundleAccessTypesByUniqueNameByChannelIdMLD() {
        return bundleAccessTypes;
    }

    /** Whether the user holds a subscription to any bundle of the channel. */
    public boolean isSubscribed(int artistId) {
        // Returns false while signed out, even when subscriptions are still stored; any
        // subscription to any bundle of the channel counts.
        return isLoggedIn() && !BundleSubscription.Companion.filterByChannelId(userSubscriptions, artistId).isEmpty();
    }

    /** Whether the user may use content on these bundles of the channel. */
    public Boolean isSubscribed(int artistId, Collection<String> bundleUniqueNames) {
        // Returns a Boolean that is never null here.
        return getUserAccessType(artistId, bundleUniqueNames) != null;
    }

    public static boolean isSubscribed(String channelId) {
        // The id must parse as an int; Integer.parseInt throws NumberFormatException otherwise.
        return instance.isSubscribed(Integer.parseInt(channelId));
    }

    public static boolean isAvailableToUser(Integer artistId, Collection<String> bundleUniqueNames) {
        // A null artist id counts as not available.
        return artistId != null && instance.getUserAccessType(artistId, bundleUniqueNames) != null;
    }

    public boolean isSubscribedToAnyBundle(int artistId, Collection<String> bundleUniqueNames) {
        return getUserAccessType(artistId, bundleUniqueNames) != null;
    }

    public boolean isSubscribedToArtist(int artistId, Collection<String> bundleUniqueNames) {
        return getUserAccessType(artistId, bundleUniqueNames) != null;
    }

    public boolean isSubscribedToArtist(Integer artistId) {
        return artistId != null && isSubscribed(artistId);
    }

    public boolean isArtistSubscribed(Integer artistId) {
        return artistId != null && isSubscribed(artistId);
    }

    public Boolean isContentAccessible(int artistId, Collection<String> bundleUniqueNames) {
        return getUserAccessType(artistId, bundleUniqueNames) != null;
    }

    /** Whether the content sits on a bundle that needs no paid subscription. */
    public boolean isContentOnFreeTier(Integer artistId, Collection<String> bundleUniqueNames) {
        // Null or empty bundle names count as not free.
        if (artistId == null || bundleUniqueNames == null || bundleUniqueNames.isEmpty()) {
            return false;
        }
        // The content is free when the access type this returns for the bundles is ANONYMOUS or
        // REGISTERED; any other type, or null, is not free.
        AccessType weakest = BundleAccessTypes.getAccessType(bundleUniqueNames, artistId);
        return weakest == AccessType.ANONYMOUS || weakest == AccessType.REGISTERED;
    }

    public boolean hasPurchasedBundles() {
        // True only while signed in and holding at least one subscription to any channel.
        return isLoggedIn() && !userSubscriptions.isEmpty();
    }

    public List<String> getSubscribedBundleUniqueNames(String channelUniqueName) {
        try {
            // Returns null when the channel is not stored or the query fails, and an empty list
            // when the user holds nothing on it.
            List<Artist> artists = Artist.getDao(ormLiteWrapper).queryForEq("cleanName", channelUniqueName);
            if (artists.isEmpty()) {
                return null;
            }
            return BundleSubscription.Companion.extractUniqueNames(
                    BundleSubscription.Companion.filterByChannelId(userSubscriptions, artists.get(0).id));
        } catch (SQLException e) {
            appLogger.error("getSubscribedBundleUniqueNames()", "could not read artist " + channelUniqueName, e);
            return null;
        }
    }

    private AccessType getUserAccessType(int artistId, Collection<String> bundleUniqueNames) {
        // Null bundle names mean no access; while signed out an empty subscription list is passed
        // instead of the stored one.
        if (bundleUniqueNames == null) {
            return null;
        }
        return BundleAccessTypes.getUserAccessType(bundleUniqueNames, artistId,
                isLoggedIn() ? userSubscriptions : Collections.<BundleSubscription>emptyList());
    }

    /** The access the user has to the track; null (after offering login or a pass) if none. */
    public AccessType checkAudioTrackPlaybackAllowed(View view, Integer artistId, Integer trackId, String title,
                                                     ArrayList<String> bundleUniqueNames) {
        return checkLoggedInAndSubscribedToChannel(view, artistId, trackId, title, bundleUniqueNames);
    }

    public AccessType checkVideoPlaybackAllowed(View view, Integer artistId, Integer videoId, String title,
                                                Collection<String> bundleUniqueNames) {
        return checkLoggedInAndSubscribedToChannel(view, artistId, videoId, title, bundleUniqueNames);
    }

    public AccessType checkLoggedInAndSubscribedToChannel(View view, Integer artistId, Integer contentId, String title,
                                                          Collection<String> bundleUniqueNames) {
        // A null artist id is treated as no access; the user is then offered login or the
        // channel's passes, and null is returned.
        AccessType accessType = artistId != null ? getUserAccessType(artistId, bundleUniqueNames) : null;
        if (accessType == null) {
            appLogger.info("checkAccess()", "no access to '" + title + "' (" + contentId + ") of channel " + artistId);
            onLockedItemClicked(view, artistId);
        }
        return accessType;
    }

    /** For a channel (its id, as the album offline switch passes it): the user's access to its paid bundles, or null after offering them. */
    public AccessType checkAccess(View view, String channelId) {
        // Only an all-digit id is parsed, so "12" becomes 12 while null or "abc" becomes null.
        // PAID is returned for any subscription to the channel, whatever its bundles.
        Integer artistId = channelId != null && channelId.matches("\\d+") ? Integer.valueOf(channelId) : null;
        if (artistId != null && isSubscribed(artistId)) {
            return AccessType.PAID;
        }
        onLockedItemClicked(view, artistId);
        return null;
    }

    /** Offers the login when signed out, else the channel's passes. */
    public void onLockedItemClicked(View view, Integer artistId) {
        // Does nothing when there is no view or its context does not lead to an Activity.
        Activity activity = view != null ? findActivity(view.getContext()) : null;
        if (activity == null) {
            return;
        }
        if (!isLoggedIn()) {
            Intent intent = new Intent(activity, LoginSignupSyncActivity.class);
            intent.putExtra("LOGIN_SYNC_EXTRA_LOGIN_REQUIRED", true);
            // With an artist, the login screen also gets the follow-up code and extras that
            // handleOnResultThen later uses to offer that channel's subscription.
            if (artistId != null) {
                Bundle then = new Bundle();
                then.putInt("ARG_ARTIST_ID", artistId);
                intent.putExtra("ACTIVITY_EXTRA_ON_RESULT_THEN_CODE", ON_RESULT_THEN_SUBSCRIBE);
                intent.putExtra("ACTIVITY_EXTRA_ON_RESULT_THEN_EXTRAS", then);
            }
            // A signed-in user with a null artist id gets nothing.
            activity.startActivityForResult(intent, 13);
        } else if (artistId != null) {
            SubscribeFragment.launchForArtist(activity, null, artistId);
        }
    }

    private static Activity findActivity(Context context) {
        // Unwraps ContextWrappers until it reaches an Activity; a context that is neither ends the
        // search with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** Runs what a login screen was asked to do once the user had signed in. */
    public void handleOnResultThen(Activity activity, int resultCode, int thenCode, Bundle extras) {
        // A cancelled login or missing extras run nothing.
        if (resultCode != Activity.RESULT_OK || extras == null) {
            return;
        }
        if (thenCode == ON_RESULT_THEN_SUBSCRIBE && extras.containsKey("ARG_ARTIST_ID")) {
            int artistId = extras.getInt("ARG_ARTIST_ID");
            // The subscribe screen is skipped when the user already holds a subscription for the
            // channel.
            if (!isSubscribed(artistId)) {
                SubscribeFragment.launchForArtist(activity, null, artistId);
            }
        }
    }

    /** Starts the Play purchase of the plan; signed-out users are asked to sign in first. */
    public void requestPurchase(ThemedActivity activity, int artistId, String bundleUniqueName, String bundleName,
                                String sku, PurchaseSource source) {
        appLogger.info("requestPurchase()", "bundle " + bundleUniqueName + " (" + sku + ") of channel " + artistId + " from " + source);
        // Signed-out users get the login screen with the follow-up that later offers this
        // channel's subscription.
        if (!isLoggedIn()) {
            // a purchase is validated for an account, so the user signs in first
            onLockedItemClicked(activity.findViewById(android.R.id.content), artistId);
            return;
        }
        ColourUtils.ActivitySource<ThemedActivity> activitySource = new ColourUtils.ActivitySource<>(activity);
        SubscribeFragment.requestSubscriptionPurchase(activitySource, sku, bundleUniqueName, bundleName, artistId, true,
                SubscribeFragment.createPurchaseCallback(activitySource, sku, bundleUniqueName, bundleName, artistId));
    }

    /**
     * After a validated purchase: reloads the user's subscriptions from the API (waiting for the
     * answer) and tells whether the user now holds one for the channel.
     */
    public boolean recordSubscription(int artistId) {
        try {
            // The API request runs on the io scheduler while the calling thread waits for the
            // first answer; the profile then goes through onSyncSuccess with no sync stats, which
            // replaces the stored subscriptions.
            UserProfile user = Observable.fromCallable(() -> internetChecker.execute(getApi().getUser()).user)
                    .subscribeOn(Schedulers.io())
                    .toBlocking()
                    .first();
            onSyncSuccess(user, null);
        } catch (Exception e) {
            // On failure the subscriptions stay as they were, and the result below reflects those.
            appLogger.error("recordSubscription()", "could not reload the user's subscriptions", e);
        }
        return isSubscribed(artistId);
    }

    /**
     * This and the next two methods return the same stream of channel ids from setSubscriptions.
     */
    public Observable<Integer> subscriptionStatusChanges() {
        return subscriptionChanges.asObservable();
    }

    public Observable<Integer> bundleIdChanges() {
        return subscriptionChanges.asObservable();
    }

    public Observable<Integer> getSubscriptionObservable() {
        return subscriptionChanges.asObservable();
    }

    // Playback

    public boolean isPlaying() {
        // Reflects the last setMediaReady call; false before any call.
        return Boolean.TRUE.equals(mediaReady.getValue());
    }

    /** Set by the music service when playback starts or stops. */
    public void setMediaReady(boolean ready) {
        mediaReady.onNext(ready);
    }

    public Observable<Boolean> mediaReadyChanges() {
        return mediaReady.asObservable();
    }

    /** The video stream source's user agent. */
    public String getPlayerSettings() {
        // The application name is used as the user agent.
        return getString(R.string.app_name);
    }

    // Offline storage

    public AppLog.StorageState getOfflineDirs(boolean forceSdCard, boolean refresh) {
        return downloadHelper.getStorageState(forceSdCard, refresh);
    }

    public Observable<AppLog.StorageState> getOfflineDirsObservable(final boolean forceSdCard) {
        // fromCallable defers the work, so every subscription reads the storage state again with
        // refresh set; no scheduler is set, so it runs on the subscribing thread.
        return Observable.fromCallable(() -> downloadHelper.getStorageState(forceSdCard, true));
    }

    public void handleSdCardRemoved() {
        downloadHelper.handleSdCardRemoved();
    }

    // Analytics: events are only logged, and only with the user's consent.

    public void setAnalyticsOptIn(boolean optIn, boolean fromDefault) {
        prefs.edit().putBoolean(PREF_ANALYTICS_OPT_IN, optIn).apply();
    }

    private boolean isAnalyticsOptIn() {
        // Users who never chose count as opted in.
        return prefs.getBoolean(PREF_ANALYTICS_OPT_IN, true);
    }

    public void logEvent(Enum<?> event) {
        // Logged with no id, so only the event name is written.
        trackEvent(event, null, null);
    }

    public void logEventWithValue(Enum<?> event, boolean value) {
        if (isAnalyticsOptIn()) appLogger.info("analytics", event + ": " + value);
    }

    public void logEventWithParams(Enum<?> event, Map<String, String> params) {
        if (isAnalyticsOptIn()) appLogger.info("analytics", event + ": " + params);
    }

    public void trackEvent(Enum<?> event) {
        trackEvent(event, null, null);
    }

    public void trackEvent(Enum<?> event, Integer id, String title) {
        // With an id the line reads, for example, "PLAY 4 'Song'"; without one only the event name
        // is written. Nothing is logged after an opt-out.
        if (isAnalyticsOptIn()) appLogger.info("analytics", event + (id != null ? " " + id + " '" + title + "'" : ""));
    }

    public void trackContentEvent(Enum<?> event, Integer id, String title) {
        trackEvent(event, id, title);
    }
}
