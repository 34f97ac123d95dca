/*
 * Mirrors a REST catalogue into a local OrmLite database. sync fetches the user and picks artists
 * either from the user's roles, subscriptions and registrations or from one requested clean name.
 * For each artist it then stores bundles, purchase flags, categories, audio, videos and articles,
 * and finally reconciles the favourites playlist and queues offline downloads. Each section
 * deletes local rows the API no longer returns, removing their join rows first, then upserts API
 * rows in OrmLite batch tasks and rewrites Artist flags by raw UPDATE. A static ReentrantLock lets
 * one sync run across all instances, and later callers wait for its stats.
 */
package unnamed;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.TableUtils;
import com.lanlarix.kit.database.model.Album;
import com.lanlarix.kit.database.model.Artist;
import com.lanlarix.kit.database.model.Category;
import com.lanlarix.kit.database.model.ChannelBundle;
import com.lanlarix.kit.database.model.Content;
import com.lanlarix.kit.database.model.ContentCollection;
import com.lanlarix.kit.database.model.ContentCollectionsInCategory;
import com.lanlarix.kit.database.model.ContentInBundle;
import com.lanlarix.kit.database.model.ContentInCollection;
import com.lanlarix.kit.database.model.Playlist;
import com.lanlarix.kit.database.model.TracksInBundle;
import com.lanlarix.kit.database.model.Video;
import com.lanlarix.kit.database.model.VideoCollection;
import com.lanlarix.kit.database.model.VideoCollectionsInCategory;
import com.lanlarix.kit.database.model.VideosInBundle;
import com.lanlarix.kit.database.model.VideosInCollection;
import com.lanlarix.kit.exception.NoContentException;
import com.lanlarix.kit.networking.APIClientRetrofitInterface;
import com.lanlarix.kit.networking.AuthenticationRESTException;
import com.lanlarix.kit.networking.InternetUnavailableException;
import com.lanlarix.kit.networking.RESTException;
import com.lanlarix.kit.sync.PlaybackLogManager;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigInteger;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

/**
 * Using the retrofit API client, syncs with API and persists data to db using OrmLite.
 */
public final class SyncManager {

    // tracers
    public static final Logger userIdTracer = new Logger("trace.userId");
    /**
     * Logger for the favourite and playlist paths. setFavourite, updatePlaylist and syncPlaylist
     * check its debug and warn levels, and its error method records failed favourite calls and
     * failed local writes.
     */
    private final Logger favouriteTracer = new Logger("trace.favourite");
    private final Logger imageSyncTracer = new Logger("trace.syncImage");
    /**
     * Main sync logger, package-visible and shared with errorReporter. Most per-step failures that
     * don't abort a sync are written here at error level.
     */
    final Logger syncLog = new Logger(Level.INFO, this);
    /**
     * Reports exceptions through syncLog. It is used both where a failure is rethrown and where
     * the loop goes on, as in syncPurchaseableBundlesAvailable, syncContent and the content-bundle
     * rows.
     */
    private final ErrorReporter errorReporter =new ErrorReporter(this, syncLog);
    private final Logger albumArtTracer = new Logger("trace.albumArt");

    /**
     * Static, so it is shared by every SyncManager and only one sync body runs at a time. sync
     * takes it with tryLock to decide between running and waiting. shutdownAndRun locks and
     * unlocks it to wait for a running sync to end.
     */
    private static ReentrantLock requestLock = new ReentrantLock();
    /**
     * Set to true by shutdownAndRun and never reset here. After that, sync, setFavourite,
     * setArtistsOffline and setAlbumOffline all return early.
     */
    private boolean requestShutdown = false;
    /**
     * Set just after the online check passes, so an offline attempt keeps the previous start time.
     * It stays 0 until the first sync gets that far.
     */
    private long syncStartTime = 0;
    /**
     * Set only when a sync reaches its end, before the success listener runs; nothing here sets it
     * back to false.
     */
    private boolean syncComplete = false;
    /**
     * Serves as the "sync running" marker for startSyncThread and as the thread shutdownAndRun
     * interrupts. sync sets it once it holds the lock and clears it in its finally block.
     */
    private Thread syncThread = null;
    /**
     * uid from the last /user response, or null when that response had no user. It is only read
     * when logging a failed favourite call.
     */
    private String lastReturnedUserId = null;

    /**
     * Updated only when the version call succeeds, so a failed call leaves the previous value in
     * place; it is only logged.
     */
    private String apiVersion = null;
    /**
     * Cleared when a locked sync starts and set only on a completed run. Callers that waited on
     * the lock therefore get null after a failed, interrupted or early-stopped run.
     */
    private SyncStats lastSyncStats = null;

    /**
     * Artist id to clean name for the artists saved by the last sync. It is rebuilt as a new map
     * each run and handed to AppLog.
     */
    private Map<Integer, String> artistCleanNames;

    // told the outcome of each online favourite change; optional
    private Callback<Void> callback = null;

    // progress reporting
    private BehaviorSubject<SyncStage> currentSync = null;
    /**
     * Long-lived sink that receives every stage with onNext, FAILED included. Unlike
     * progressObserver and currentSync, it never gets onError or onCompleted from this class.
     */
    BehaviorSubject<SyncStage> progressListener;

    // collaborators
    private final OrmLiteWrapper database;
    private final ImageLoader imageDownloader;
    /**
     * Optional; called with the user and stats once all sync work has finished.
     */
    private final SyncSuccessListener syncSuccessListener;
    /**
     * Taken from apiResponseHandler. It is called directly where a response is read here, such as
     * the version, purchase plans and playlists, while most catalogue calls are wrapped by
     * apiResponseHandler.execute.
     */
    private final APIClientRetrofitInterface apiClient;
    private final PlaybackLogManager playbackLogManager;
    /**
     * Tells whether the device is online and whether the user is authenticated, runs API calls,
     * and supplies the API client and handler state to the constructor.
     */
    private final InternetChecker apiResponseHandler;
    private final Analytics analyticsTracker;
    private final String platformName;

    /**
     * apiResponseHandler must be non-null, since the constructor reads its API client and handler
     * state; the other collaborators are stored as given.
     */
    public SyncManager(
            OrmLiteWrapper database,
            ImageLoader imageDownloader,
            InternetChecker apiResponseHandler,
            SyncSuccessListener syncSuccessListener,
            Analytics analyticsTracker,
            String platformName,
            BehaviorSubject<SyncStage> progressListener
    ) {
        this.database = database;
        this.imageDownloader = imageDownloader;
        this.apiResponseHandler = apiResponseHandler;
        this.syncSuccessListener = syncSuccessListener;
        this.analyticsTracker = analyticsTracker;

        apiClient = apiResponseHandler.getApiClient();
        // Built once per SyncManager from the same database and handler. It is exposed by
        // getPlaybackLogManager and flushed by flushPlaybackLog.
        playbackLogManager = new PlaybackLogManager(
                database,
                apiResponseHandler.getHandlerState(),
                apiResponseHandler
        );

        this.platformName = platformName;
        this.progressListener = progressListener;
    }


    /*
     *  ==================================================================================
     *                                   SYNCHRONISE
     *  ==================================================================================
     */

    /**
     * Starts a sync on a background thread unless one is already running.
     *
     * @return true if a sync thread was started
     */
    public final boolean startSync(
            final boolean forceInitialSync,
            final AppLog appLog,
            final String restrictToArtistCleanName
    ) {
        return startSyncThread(
                forceInitialSync,
                appLog,
                restrictToArtistCleanName
        );
    }
    /**
     * Checks syncThread and starts a thread only when no sync has recorded its thread. The new
     * thread calls sync with no observers and no stop stage, so it runs the whole sequence.
     */
    private boolean startSyncThread(
            final boolean forceInitialSync,
            final AppLog appLog,
            final String restrictToArtistCleanName
    ) {

        if (syncThread == null) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // Checked failures are reported, except a missing connection, which is
                    // expected. Runtime exceptions are not caught here and end the thread after
                    // the finally block.
                    try {
                        sync(
                                null, // no user observer
                                appLog,
                                restrictToArtistCleanName,
                                null, // no progress observer
                                null // no stopAtStage
                        );
                    } catch (IOException e) {
                        errorReporter.report("Could not sync", e);
                    } catch (InternetUnavailableException e) {
                        // no internet, nothing to do
                    } catch (RESTException e) {
                        errorReporter.report("Could not sync with rest exception", e);
                    } catch (SQLException e) {
                        errorReporter.report("Could not sync with sql exception", e);
                    } finally {
                        // Leaves the field null once this thread ends. That includes the case
                        // where sync returned early without taking the lock and so never set it.
                        syncThread = null;
                        if (syncLog.isInfoEnabled()) {
                            syncLog.info("startSyncThread()", "...syncThread finished.");
                        }
                    }
                }
            });

            thread.start();
            return true; // started sync

        }
        return false;
    }

    /**
     * Stages in the order sync emits them: INITING, CALLED_USER (authenticated only),
     * FETCHED_ARTISTS, FETCHED_BUNDLES, FETCHED_CATEGORIES, FETCHED_ALBUMS_AND_TRACKS,
     * FETCHED_VIDEOS, FETCHED_CONTENT, FETCHED_USER_PLAYLISTS (authenticated only),
     * INITIATED_DOWNLOADS (authenticated with a download queue), then COMPLETED. Categories are
     * emitted before audio and videos, unlike the declaration order. FAILED goes to observers as
     * an error and to progressListener as a value.
     */
    public enum SyncStage {
        INITING,
        CALLED_USER,
        FETCHED_ARTISTS,
        FETCHED_BUNDLES,
        FETCHED_ALBUMS_AND_TRACKS,
        FETCHED_VIDEOS,
        FETCHED_CATEGORIES,
        FETCHED_CONTENT,
        FETCHED_USER_PLAYLISTS,
        FETCHED_USER_FREE_TRACKS,
        INITIATED_DOWNLOADS,
        COMPLETED,
        FAILED
    }

    /**
     * Shorthand for a non-failure stage. The null error would only be used if stage were FAILED,
     * which callers don't pass through here.
     */
    private void notifyProgress(Observer<SyncStage> progressObserver, SyncStage stage) {
        notifyProgressError(progressObserver, stage, null);
    }
    /**
     * Fans a stage out to up to three sinks. For FAILED, progressObserver and currentSync get
     * onError with e, a terminal rx event. progressListener gets FAILED as an ordinary value and
     * stays open for later syncs.
     */
    private void notifyProgressError(Observer<SyncStage> progressObserver, SyncStage stage, Throwable e) {
        if (progressObserver != null) {
            if (syncLog.isInfoEnabled()) {
                new StringBuilder("progressObserver is set, status is now: ").append(stage);
            }
            if (stage == SyncStage.FAILED) {
                progressObserver.onError(e);
            } else {
                progressObserver.onNext(stage);
            }
        }
        // currentSync is non-null only while a sync holds the lock, so outside a run this branch
        // is skipped.
        if (currentSync != null) {
            if (syncLog.isInfoEnabled()) {
                new StringBuilder("currentSync is set, status is now: ").append(stage);
            }
            if (stage == SyncStage.FAILED) {
                currentSync.onError(e);
            } else {
                currentSync.onNext(stage);
            }
        }
        // progressListener comes from the constructor and may be null.
        if (progressListener != null) {
            progressListener.onNext(stage);
        }
    }

    /**
     * Syncs the user, artists, bundles, categories, content, videos and, when authenticated,
     * the favourites playlist.
     *
     * @param userObserver              optional.
     * @param appLog                    required.
     * @param stopAtStage               optional.
     * @return SyncStats of this sync, null if shutdown was requested, or the last sync's stats
     * if a sync was already in progress.
     */
    public final SyncStats sync(
            // optional:
            @Nullable Observer<UserProfile> userObserver,
            // required:
            AppLog appLog,
            @Nullable String restrictToArtistCleanName,
            Observer<SyncStage> progressObserver
            // undocumented:
            , @Nullable SyncStage stopAtStage
    ) throws IOException, InternetUnavailableException, RESTException, SQLException {
        // Returns before touching the lock, so progressObserver receives no event at all and no
        // stats are produced.
        if (requestShutdown) {
            if (syncLog.isInfoEnabled()) {
                new StringBuilder("called when mRequestShutdown is ").append(requestShutdown);
                new Throwable();
            }
            return null;
        }

        // Non-blocking attempt: the caller that gets the lock runs the sync, and any other caller
        // goes to the else branch and waits. The lock is reentrant, so a nested call on the thread
        // already syncing would take it again and run.
        if (requestLock.tryLock()) {
            // Stays null until the authentication check passes. An interrupted run returns
            // whatever had been filled in by then.
            SyncStats syncStats = null;
            try {
                // Recorded before anything can throw, so shutdownAndRun can interrupt this thread
                // for the whole run.
                syncThread = Thread.currentThread();
                lastSyncStats = null;
                // A fresh subject per run, created before the first notification. The finally
                // block completes and clears it.
                currentSync = BehaviorSubject.create();
                notifyProgress(progressObserver, SyncStage.INITING);
                Map<String, String> artistIdToCleanName = new HashMap<>();

                // Checked before the start time is recorded. The exception goes to the outer
                // catch, which reports FAILED and rethrows.
                if(!getHandlerState().isOnline()){
                    notifyProgressError(progressObserver, SyncStage.FAILED, new InternetUnavailableException());
                    throw new InternetUnavailableException();
                }

                syncStartTime = System.currentTimeMillis();

                // A restricted sync can run unauthenticated. Example: when not authenticated and
                // restrictToArtistCleanName is "", the check passes here. The clean-name case is
                // then skipped because the length is 0, there is no user, and the sync ends in the
                // 401 thrown further down.
                if(apiResponseHandler.isAuthenticated() || restrictToArtistCleanName != null) {
                    // begin sync of stats
                    syncStats = new SyncStats();

                    // note api version
                    try {
                        // Any failure here, from the network to a missing body or "version" field,
                        // is caught and only logged. apiVersion then keeps its previous value and
                        // the sync goes on.
                        String json = apiClient.getVersionRx().toBlocking().first().body().getAsJsonObject().get("version").getAsString();
                        apiVersion = json;
                    } catch (Throwable e) {
                        if (syncLog.isErrorEnabled()) {
                            syncLog.error("syncAll()", "error getting api version", e);
                        }
                    }
                    if (syncLog.isInfoEnabled()) {
                        new StringBuilder(" api version: ").append(apiVersion);
                    }

                    // sync user
                    UserProfile user = null;
                    String userId = null;
                    // Only authenticated syncs fetch the user. A restricted unauthenticated sync
                    // has no user, skips CALLED_USER, and later skips playlists and downloads.
                    if (apiResponseHandler.isAuthenticated()) {
                        // IO and REST failures from /user propagate to the outer catch and fail
                        // the whole sync.
                        user = fetchUser(userObserver);
                        if (user != null) {
                            userId = user.uid;
                            // record the last returned user id for the case of an exception later
                            lastReturnedUserId = user.uid;
                        } else {
                            // Cleared so that later favourite error logs don't name a user from an
                            // earlier sync.
                            lastReturnedUserId = null;
                        }

                        if (user != null) {
                            BundleSubscription.log(user.bundleSubscriptions, "syncAll() ", syncLog);
                        }

                        // Sent after an authenticated /user call even if it returned no user.
                        notifyProgress(progressObserver, SyncStage.CALLED_USER);
                    }

                    // stop here if requested
                    if (stopAtStage == SyncStage.CALLED_USER) {
                        if (syncLog.isInfoEnabled()) {
                            new StringBuilder(" stopAtStage is ").append(stopAtStage).append(", returning now.");
                        }
                        // Early exit before any database write. The finally block still completes
                        // the observers, but no COMPLETED stage is sent, lastSyncStats stays null
                        // and syncComplete is unchanged.
                        return syncStats;
                    }

                    //
                    // ARTISTS
                    //
                    List<Artist> artists = null;

                    // case 1: explicit channel cleanName
                    //
                    if (restrictToArtistCleanName != null && restrictToArtistCleanName.length() > 0) {
                        if (syncLog.isInfoEnabled()) {
                            new StringBuilder(" calling syncArtists() for channel: ").append(restrictToArtistCleanName).append("...");
                        }
                        // A non-empty restriction fetches just that artist and ignores the user's
                        // roles, subscriptions and registrations, even when authenticated.
                        // saveArtists is then told isFullSync is false, so every other stored
                        // artist is deleted along with its videos and content.
                        artists = fetchArtistByCleanName(restrictToArtistCleanName);

                    } else if (user != null) {
                        // Only reached with a user. Role channel ids come first, then
                        // subscriptions not already listed. Example: roles 5 and 7 with
                        // subscriptions 7 and 9 give [5, 7, 9]; repeated role ids are not merged.
                        // With neither a user nor a non-empty restriction, the else branch below
                        // throws a 401.
                        List<Integer> artistIds = new ArrayList<>();

                        // populate from api response
                        if (user.channelRoles != null && !user.channelRoles.isEmpty()) {
                            for (UserProfile.ChannelRole cr : user.channelRoles) {
                                if (cr.channelId != null) {
                                    artistIds.add(cr.channelId);
                                }
                            }
                        }
                        if (user.channelSubscriptions != null && !user.channelSubscriptions.isEmpty()) {
                            for (Integer subscribedArtistId : user.channelSubscriptions) {
                                if (!artistIds.contains(subscribedArtistId)) {
                                    artistIds.add(subscribedArtistId);
                                }
                            }
                        }

                        // case 2: artists by id
                        //
                        if (!artistIds.isEmpty()) {
                            if (syncLog.isDebugEnabled()) {
                                new StringBuilder("getting artists with ids: ").append(artistIds.toString()).append(" from api...");
                            }

                            // One API call per id, in order; any failure aborts the rest and
                            // propagates out of sync.
                            artists = fetchArtistsByIds(artistIds);
                        }

                        // case 3: artists by registered cleanName
                        //
                        if (user.channelRegistrations != null
                                && !user.channelRegistrations.isEmpty()
                                ) {
                            // Registrations add artists by clean name. When artists were already
                            // fetched by id, only names not among them are fetched and appended.
                            // Example: if the ids gave an artist whose clean name is "a" and the
                            // registrations are "a" and "b", only "b" is fetched.
                            List<String> moreArtistCleanNames = new ArrayList<>();
                            if(artists != null) {
                                // we already got some Artists by id above - check cleanNames are in there too
                                for (String userArtistCleanName : user.channelRegistrations) {
                                    if(!containsCleanName(userArtistCleanName, artists)){
                                        moreArtistCleanNames.add(userArtistCleanName);
                                    }
                                }
                                if(!moreArtistCleanNames.isEmpty()) {
                                    artists.addAll(fetchArtistsByCleanNames(moreArtistCleanNames));
                                }
                            } else {
                                // get all artists by cleanName, no need to filter
                                if (syncLog.isDebugEnabled()) {
                                    new StringBuilder("getting artists with cleanNames: ").append(user.channelRegistrations.toString()).append(" from api...");
                                }
                                // With no ids to fetch, the registrations alone decide the artist
                                // list.
                                artists = fetchArtistsByCleanNames(user.channelRegistrations);
                            }
                        }
                    } else {
                        // no user and no channel to restrict to
                        throw new AuthenticationRESTException(401,
                              "syncAll() called when restrictToArtistId is null and there's no user");
                    }

                    if (syncLog.isDebugEnabled()) {
                        new StringBuilder("calling syncArtists() for ").append(artists.size()).append(" channels...");
                    }

                    // With no artists, saveArtists clears the Artist table and returns null, and
                    // each later step clears or deletes its own rows instead of calling the API.
                    // Otherwise it returns the same list it was given.
                    artists = saveArtists(syncStats, artists, restrictToArtistCleanName == null);


                    // cache clean names
                    artistCleanNames = new HashMap<>();
                    if (artists != null) {
                        for (Artist artist : artists) {
                            artistCleanNames.put(artist.id, artist.cleanName);
                        }
                    }
                    // appLog must be non-null here, since this call is made without a check.
                    appLog.setArtistCleanNames(artistCleanNames);
                    notifyProgress(progressObserver, SyncStage.FETCHED_ARTISTS);

                    // stop here if requested
                    if (stopAtStage == SyncStage.FETCHED_ARTISTS) {
                        if (syncLog.isDebugEnabled()) {
                            new StringBuilder("stopAtStage '").append(stopAtStage).append("' is now. Returning...");
                        }
                        // Stops after artists are saved, with the same early-exit effects as for
                        // CALLED_USER.
                        return syncStats;
                    }
                    // Any other stop stage is only logged and the full sync runs. Example:
                    // stopAtStage FETCHED_VIDEOS logs an error and continues to COMPLETED.
                    if (stopAtStage != null) {
                        if(syncLog.isErrorEnabled()){syncLog.error("syncAll()", "stopAtStage '" + stopAtStage + "' not implemented", new Throwable());}
                    }

                    //
                    // BUNDLES
                    //
                    Map<Integer, Map<String, ChannelBundle>> artistIdToBundles = syncBundles(artists);
                    // syncBundles rethrows per-artist failures, so reaching here means each
                    // non-null artist has an entry in artistIdToBundles, empty when it has no
                    // bundles. The purchase check that follows catches everything and can't abort
                    // the sync.
                    notifyProgress(progressObserver, SyncStage.FETCHED_BUNDLES);

                    //
                    // PURCHASE
                    //
                    // check artists for purchaseable plans
                    //

                    syncPurchaseableBundlesAvailable(artists);

                    //
                    // CATEGORIES
                    //

                    syncCategories(artists, syncStats);

                    // Categories are stored before content and videos. Their join rows are built
                    // from collection objects that carry only an id.
                    notifyProgress(progressObserver, SyncStage.FETCHED_CATEGORIES);

                    //
                    // SONGS
                    //
                    syncContent(artists, artistIdToCleanName, artistIdToBundles, syncStats, Content.ContentType.AUDIO);

                    // syncContent logs and skips an artist whose IO, REST or SQL calls fail, or
                    // whose connection is missing. The bundle, category and video steps instead
                    // rethrow those failures and abort the sync.
                    notifyProgress(progressObserver, SyncStage.FETCHED_ALBUMS_AND_TRACKS);

                    //
                    // VIDEOS
                    //
                    syncVideos(artists, artistIdToCleanName, artistIdToBundles, syncStats);

                    notifyProgress(progressObserver, SyncStage.FETCHED_VIDEOS);

                    //
                    // ARTICLES
                    //
                    syncContent(artists, artistIdToCleanName, artistIdToBundles, syncStats, Content.ContentType.ARTICLE);

                    // Articles go through the same content path as audio, with
                    // ContentType.ARTICLE, which also updates the artist's article flags.
                    notifyProgress(progressObserver, SyncStage.FETCHED_CONTENT);

                    //-------------------------------------------------------
                    // authenticated user only sync:
                    //-------------------------------------------------------
                    if (apiResponseHandler.isAuthenticated()) {
                        //
                        // PLAYLISTS (also syncs all favourites)
                        //
                        try {
                            // Favourite failures don't fail the sync, except an interruption,
                            // which the outer catch reports as FAILED without rethrowing.
                            syncFavourites(syncStats);
                        } catch (InterruptedIOException e) {
                            throw e;
                        } catch (Throwable e) {
                            if(syncLog.isErrorEnabled()){syncLog.error("syncAll()", "syncPlaylists() errored for user " + userId + ", continuing with rest of sync", e);}
                        }

                        // Sent even when syncFavourites failed and was only logged.
                        notifyProgress(progressObserver, SyncStage.FETCHED_USER_PLAYLISTS);
                    }

                    if (appLog != null) {
                        // all sync work on the db has now finished
                        appLog.setDatabase(database);
                        if (apiResponseHandler.isAuthenticated()) {
                            // queue downloads for collections marked for offline sync
                            if (appLog.getDownloadQueue() != null) {
                                // Queues downloads for audio collections flagged for offline sync.
                                // INITIATED_DOWNLOADS is sent even if nothing was queued.
                                downloadOutstandingTracks(appLog, syncStats);
                                notifyProgress(progressObserver, SyncStage.INITIATED_DOWNLOADS);
                            }
                        }
                    }

                    if (analyticsTracker != null) {
                        analyticsTracker.track(Analytics.Event.sync_completed);
                    }

                    // Set before the success listener runs, so the listener already sees
                    // isSyncComplete as true.
                    syncComplete = true;
                    lastSyncStats = syncStats;

                    if (syncSuccessListener != null) {
                        if (syncLog.isInfoEnabled()) {
                            new StringBuilder("calling syncSuccessListener.onSyncSuccess() (syncSuccessListener: ").append(syncSuccessListener).append(", user: ").append(user).append(")...");
                        }
                        // Runs on the syncing thread while requestLock is still held, so callers
                        // waiting in the else branch are released only after it returns.
                        syncSuccessListener.onSyncSuccess(user, syncStats);
                    }

                    notifyProgress(progressObserver, SyncStage.COMPLETED);

                    if (syncLog.isInfoEnabled()) {
                        syncLog.info("syncAll()", " done. Stats: " + syncStats.describe());
                    }
                    if (imageDownloader != null && syncLog.isInfoEnabled()) {
                        new StringBuilder(" done. Image downloader stats so far: ").append(imageDownloader.getStats());
                    }
                } else {
                    // Not authenticated and no clean name given, so the sync fails before any API
                    // call. The outer catch reports FAILED and rethrows.
                    throw new AuthenticationRESTException(401,
                            "syncAll() called for platform app when authtoken not set");
                }

            } catch (InterruptedIOException e) {
                // InterruptedIOException is a subclass of IOException, so it has to be caught
                // before the multi-catch below. An interrupted sync reports FAILED but returns
                // normally with partial stats, without rethrowing.
                if(syncLog.isInfoEnabled()){syncLog.info("syncAll()", "interrupted, mRequestShutdown: " + requestShutdown);}
                notifyProgressError(progressObserver, SyncStage.FAILED, e);

            } catch(RuntimeException |RESTException | IOException | InternetUnavailableException | SQLException e) {
                // Every other listed failure, runtime exceptions included, is reported as FAILED
                // and rethrown to the caller.
                notifyProgressError(progressObserver, SyncStage.FAILED, e);
                throw e;

            } finally {
                // Runs on every exit of a locked run, including an early stop and a failure.
                if (progressObserver != null) {
                    progressObserver.onCompleted();
                }
                // Never null here, because currentSync is assigned before any statement in the try
                // block that can throw.
                currentSync.onCompleted();
                currentSync = null;
                syncThread = null;
                // Released last, after syncThread is cleared; this wakes any caller waiting in the
                // else branch.
                requestLock.unlock();
            }
            return syncStats;

        } else {
            // wait for the running sync to finish and return its stats
            requestLock.lock();
            // The lock is taken only to wait for the running sync and is released at once. The
            // waiting caller gets no progress events. It receives the other run's stats, or null
            // if that run failed, was interrupted or stopped early.
            requestLock.unlock();
            return lastSyncStats;
        }
    }

    /**
     * Exact, case-sensitive comparison against each artist's clean name; a null name is never
     * found.
     */
    private static boolean containsCleanName(String cleanName, List<Artist> artists) {
        if (cleanName != null) {
            for (Artist artist : artists) {
                if (artist.cleanName.equals(cleanName)) {
                    return true;
                }
            }
        }
        return false;
    }

    private UserProfile fetchUser(Observer<UserProfile> userObserver)
            throws IOException, RESTException, InternetUnavailableException {
        try {
            // The user field of the response may be null; sync copes with a null user by clearing
            // lastReturnedUserId.
            UserProfile user = (apiResponseHandler.execute(apiClient.getUser())).user;

            if(userIdTracer.isDebugEnabled()){
                new StringBuilder("response from /user: '").append(user).append("'");
            }
            // The observer gets one onNext and no onCompleted. On an IO or REST failure it gets
            // onError before the exception is rethrown, while a missing connection propagates
            // without telling it.
            if (userObserver != null) {
                userObserver.onNext(user);
            }
            return user;
        } catch (IOException | RESTException e) {
            if (userObserver != null) {
                userObserver.onError(e);
            }
            throw e;
        }
    }


    /**
     * Unlike the clean-name path, artists fetched by id are not passed through onReceivedFromApi.
     * Null ids and null responses are logged and skipped, so the list can be shorter than the
     * input.
     */
    private List<Artist> fetchArtistsByIds(@Nullable List<Integer> integers)
            throws RESTException, IOException, InternetUnavailableException {
        List<Artist> artists = new ArrayList<>();
        for (Integer artistId : integers) {
            if (artistId != null) {
                Artist artist = apiResponseHandler.execute(apiClient.getArtist(artistId));
                if (artist != null) {
                    artists.add(artist);
                } else {
                    if (syncLog.isErrorEnabled()) {
                        syncLog.error("syncArtists()", "API returned null artist for id " + artistId, new Throwable());
                    }
                }
            } else {
                if (syncLog.isErrorEnabled()) {
                    syncLog.error("syncArtists()", "artistIds contains null entry", new Throwable());
                }
            }
        }
        return artists;
    }

    private List<Artist> fetchArtistByCleanName(@Nullable String artistCleanName)
            throws RESTException, IOException, InternetUnavailableException {
        // A null name still produces a one-element list, which the loop in
        // fetchArtistsByCleanNames logs and skips, giving an empty result.
        List<String> artistCleanNames = new ArrayList<>();
        artistCleanNames.add(artistCleanName);
        return fetchArtistsByCleanNames(artistCleanNames);
    }

    private List<Artist> fetchArtistsByCleanNames(@Nullable List<String> artistCleanNames)
            throws RESTException, IOException, InternetUnavailableException {
        // Null input gives null rather than an empty list.
        if(artistCleanNames == null){ return null; }

        List<Artist> artists = new ArrayList<>();
        for (String artistCleanName : artistCleanNames) {
            if (artistCleanName != null) {
                Artist artist = apiResponseHandler.execute(apiClient.getArtist(artistCleanName));
                if (artist != null) {
                    // Each artist returned by clean name gets onReceivedFromApi before it is
                    // collected.
                    artist.onReceivedFromApi();
                    artists.add(artist);
                } else {
                    if (syncLog.isErrorEnabled()) {
                        syncLog.error("syncArtists()", "API returned null artist for artistCleanName " + artistCleanName, new Throwable());
                    }
                }
            } else {
                if (syncLog.isErrorEnabled()) {
                    syncLog.error("syncArtists()", "artistIds contains null entry", new Throwable());
                }
            }
        }
        return artists;
    }

    /**
     * Saves the artists from the API response. Unless isFullSync is set, first removes any
     * local artists not present in the API response.
     *
     * @param artists           returned from API
     * @param isFullSync        if false, db artists not in the API response are removed
     */
    @Nullable
    private List<Artist> saveArtists(SyncStats syncStats, @Nullable List<Artist> artists, boolean isFullSync) throws SQLException {
        // isFullSync is true when sync has no clean-name restriction, and only the false case
        // deletes stored artists missing from the response. An empty or null list clears the whole
        // Artist table instead.
        if (artists != null && artists.size() != 0) {

            Dao<Artist, Integer> artistDao = database.getDao(Artist.class);

            // Filled only on the deletion path. On the other path it stays empty, so the stored
            // flags are replaced by the API object's values, and the later category, video and
            // article steps recompute them when they reach that artist.
            Map<Integer, Artist> validDbArtists = new HashMap<>(); // ids that ARE in db and API response

            if (!isFullSync) {
                // delete db artists not in API response
                if(syncLog.isDebugEnabled()){new StringBuilder("apiClient.listUserArtists() returned ").append(artists.size()).append(" artists. Removing any db artists not in API response...");}

                List<Artist> stored = artistDao.queryForAll();

                if(stored != null && stored.size() > 0) {
                    Dao<Video, Integer> videoDao = database.getDao(Video.class);
                    Dao<Content, Integer> contentDao = database.getDao(Content.class);
                    List<Integer> apiArtistIds = DaoUtils.getListOfIds(artistDao, artists);
                    for (Artist db : stored) {
                        // A null id list means nothing from the API matches, so every stored
                        // artist is deleted. Example: with stored artists 1, 2 and 3 and API
                        // artists 2 and 4, artists 1 and 3 are deleted and 2 is kept for flag
                        // copying.
                        if (apiArtistIds == null || !apiArtistIds.contains(db.id)) {
                            deleteArtistData(artistDao, db, videoDao, contentDao);
                            syncStats.recordArtistRemoved(db.id);
                        } else {
                            validDbArtists.put(db.id, db);
                        }
                    }
                }
            }

            for (Artist apiArtist : artists) {

                if (apiArtist != null) {

                    Artist db = validDbArtists.get(apiArtist.id);
                    // Keeps the flags that only later steps of a sync compute, so the upsert below
                    // doesn't reset them before those steps run.
                    if (db != null) {
                        // keep the flags computed by earlier syncs
                        apiArtist.hasVideos = db.hasVideos;
                        apiArtist.hasVideoCategories = db.hasVideoCategories;
                        apiArtist.hasAudioCategories = db.hasAudioCategories;
                        apiArtist.hasArticle = db.hasArticle;
                        apiArtist.hasArticleCategories = db.hasArticleCategories;
                    }

                    // Only creations are counted and mark the stats as changed; updates are not
                    // recorded.
                    Dao.CreateOrUpdateStatus status = artistDao.createOrUpdate(apiArtist);

                    if (status.isCreated()) {
                        syncStats.recordArtistAdded(apiArtist.id);
                    }
                }
            }

            return artists;
        } else {
            // no artists: clear the table
            TableUtils.clearTable(database.getConnectionSource(), Artist.class);
            // Only the Artist table is cleared here. The later steps, given null, clear the
            // bundle, category and video tables and delete the audio and article content rows.
            return null;
        }
    }

    /**
     * Deletes all related db objects from related tables before deleting the Artist.
     */
    private static void deleteArtistData(
            Dao<Artist, Integer> artistDao,
            Artist artist,
            Dao<Video, Integer> videoDao,
            Dao<Content, Integer> contentDao
    ) throws SQLException {
        // first delete any videos for the artist
        List<Video> videos = Video.getVideosForArtist(videoDao, artist.id);
        // Rows are deleted one by one. An SQLException on any of them propagates, leaving the
        // artist row and the remaining rows in place.
        if(videos != null && videos.size() > 0) {
            for (Video v : videos) {
                videoDao.delete(v);
            }
        }
        // ...then delete the artist's content items
        List<Content> content = Content.getContentForArtist(contentDao, artist.id);
        if (content != null && content.size() > 0) {
            for (Content db : content) {
                contentDao.delete(db);
            }
        }
        // now no relations remain and we can delete the artist
        artistDao.delete(artist);
    }

    /**
     * Returns, for each non-null artist, its bundles keyed by unique name. An IO, REST or SQL
     * failure for one artist is reported and rethrown, aborting the whole sync. A missing
     * connection or an interruption is rethrown without a report.
     */
    private Map<Integer,Map<String,ChannelBundle>> syncBundles(List<Artist> artists)
            throws IOException, InternetUnavailableException, RESTException, SQLException {
        Map<Integer, Map<String, ChannelBundle>> artistIdToBundleList = new HashMap<>();
        // Empty or null artists clear every stored bundle without calling the API, and the result
        // is an empty map.
        if (artists == null || artists.size() == 0) {
            TableUtils.clearTable(database.getConnectionSource(), ChannelBundle.class);
        } else {

            // DAOs are fetched once and captured by the stale-bundle action below.
            Dao<ChannelBundle, Integer> bundleDao = database.getDao(ChannelBundle.class);

            Dao<TracksInBundle, Integer> tracksInBundleDao = database.getDao(TracksInBundle.class);
            Dao<VideosInBundle, Integer> videosInBundleDao = database.getDao(VideosInBundle.class);
            Dao<ContentInBundle, Integer> contentInBundleDao = database.getDao(ContentInBundle.class);

            for (Artist artist : artists) {

                if (artist != null) {
                    try {

                        if (syncLog.isInfoEnabled()) {
                            new StringBuilder("calling listArtistCategories() for artist '").append(artist.name).append("' (id ").append(artist.id).append(")...");
                        }

                        // A null response, whatever its cause, is treated below as no bundles.
                        ChannelBundlesResponse response = apiResponseHandler.execute(apiClient.getChannelBundlesAndPlans(artist.id), new int[]{404});
                        List<BundleDto> bundles = null;
                        if (response != null) {
                            bundles = response.getBundles();
                        }
                        if (bundles == null) {
                            bundles = new ArrayList<>();
                        }

                        if(syncLog.isDebugEnabled()){new StringBuilder("API response for artist '").append(artist.name).append("' (id ").append(artist.id).append(") has ")
                                .append(bundles.size()).append(" bundles. Removing any db items not in API response...");}

                        // Despite its name, this holds the bundle ids from the response. When the
                        // response is null it stays null, so every stored bundle of the artist is
                        // treated as stale and deleted.
                        List<Integer> apiArtistIds = null;
                        if (response != null) {
                            apiArtistIds = response.getListOfBundleIds();
                        }
                        deleteStaleRecords(bundleDao,
                                ChannelBundle.getBundlesForArtist(bundleDao, artist.id),
                                apiArtistIds,
                                // record deleted related items
                                new Action2<ChannelBundle>() {
                                    @Override
                                    public void call(ChannelBundle channelBundle) {
                                        // Track, video and content links are removed before the
                                        // bundle itself. Each kind is tried separately, so one
                                        // failure doesn't stop the others or the bundle delete.
                                        removeBundleRelations(channelBundle);
                                    }

                                    private void removeBundleRelations(ChannelBundle channelBundle) {
                                        try {
                                            TracksInBundle.deleteForBundleId(tracksInBundleDao, channelBundle.getId());
                                        } catch (SQLException se) {
                                            if(syncLog.isErrorEnabled()){syncLog.error("syncBundles()", "TracksInBundle.deleteForBundleId(bundleId: " + channelBundle.getId() + ") errored", se);}
                                        }

                                        try {
                                            VideosInBundle.deleteForBundleId(videosInBundleDao, channelBundle.getId());
                                        } catch (SQLException se) {
                                            if(syncLog.isErrorEnabled()){syncLog.error("syncBundles()", "VideosInBundle.deleteForBundleId(bundleId: " + channelBundle.getId() + ") errored", se);}
                                        }

                                        try {
                                            ContentInBundle.deleteForBundleId(contentInBundleDao, channelBundle.getId());
                                        } catch (SQLException se) {
                                            if(syncLog.isErrorEnabled()){syncLog.error("syncBundles()", "ContentInBundle.deleteForBundleId(bundleId: " + channelBundle.getId() + ") Errored", se);}
                                        }
                                    }
                                },
                                // no action to take on replaces
                                null
                        );

                        Map<String, ChannelBundle> cleanNameToBundle = new HashMap<>();
                        for (BundleDto bundle : bundles) {

                            // AccessType.valueOf throws IllegalArgumentException for an unknown
                            // code. That runtime exception is not caught below, so it fails the
                            // sync through the outer catch in sync.
                            ChannelBundle bundleObj = new ChannelBundle(
                                    bundle.getId(),
                                    artist.id,
                                    bundle.getUniqueName(),
                                    bundle.getTitle(),
                                    bundle.getDescription(),
                                    bundle.getStatus(),
                                    AccessType.valueOf(bundle.getAccessTypeCode())
                            );

                            // save bundle to db
                            bundleDao.createOrUpdate(bundleObj);

                            if(bundleObj.getAccessTypeCode() == AccessType.PAID
                                    && bundleObj.getStatus().equals("ACTIVE")) {
                            }

                            // If two bundles of one artist share a unique name, only the later one
                            // stays in the map.
                            cleanNameToBundle.put(bundleObj.getUniqueName(), bundleObj);
                        }

                        artistIdToBundleList.put(artist.id, cleanNameToBundle);

                        if(syncLog.isInfoEnabled()){new StringBuilder("synced bundles, imageDownloader stats:").append(imageDownloader.getStats());}

                    } catch(InternetUnavailableException e){
                        if(syncLog.isWarnEnabled()){new StringBuilder("InternetUnavailableException syncing bundles for artist '").append(artist.name).append("' (id ").append(artist.id).append(")");}
                        throw e;
                    } catch (InterruptedIOException e) {
                        // Rethrown unreported, so a shutdown interrupt produces no error reports.
                        throw e;
                    } catch (IOException | RESTException | SQLException e) {
                        errorReporter.report("Exception syncing bundles for artist '"+artist.name+"' (id " + artist.id + ")", e);
                        throw e;
                    }
                }
            }
        }
        return artistIdToBundleList;
    }

    /**
     * Updates each artist's hasPurchaseableBundles flag from its IAP bundles and plans.
     */
    private void syncPurchaseableBundlesAvailable(List<Artist> artists){

        // With no artists, nothing is checked and no flag changes.
        if (artists == null || artists.size() == 0) {
            // no artists passed
            return;
        }

        try {

            Dao<Artist, Integer> artistDao = database.getDao(Artist.class);

            for(Artist artist: artists){
                if (artist != null) {

                    try {
                        if (syncLog.isInfoEnabled()) {
                            new StringBuilder("calling getChannelIAPBundlesAndPlans() for artist '").append(artist.name).append("' (id ").append(artist.id).append(")...");
                        }

                        // Calls the client directly and blocks on the first emission. A null body
                        // or any other failure is caught below for that artist, so the check never
                        // aborts the sync.
                        ChannelBundlesResponse response =apiClient.getChannelIAPBundlesAndPlans(artist.id).toBlocking().first().body();
                        boolean hasPlans = false;
                        // An artist has purchaseable bundles when some bundle with access code
                        // PAID and status ACTIVE has at least one ACTIVE plan. Example: an
                        // inactive PAID bundle followed by an ACTIVE PAID bundle whose plans are
                        // INACTIVE and ACTIVE gives true, and both loops stop there.
                        for (BundleDto bundle : response.getBundles()) {

                            if (bundle.getAccessTypeCode().equals(AccessType.PAID.name())
                                    && bundle.getStatus().equals("ACTIVE")) {

                                // check the plans under it before reporting it being available
                                if(bundle.getPlans() != null) {
                                    for (PlanDto plan : bundle.getPlans()) {
                                        if (plan.getStatus().equals("ACTIVE")) {
                                            hasPlans = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            if(hasPlans){
                                break;
                            }
                        }

                        //compare existing to see if its the same
                        if(artist.hasPurchaseableBundles == null || artist.hasPurchaseableBundles != hasPlans)
                        {
                            //update
                            artist.hasPurchaseableBundles = hasPlans;
                            // Reached only when the in-memory flag is null or differs. The 1 or 0
                            // is part of the SQL text, while the id is bound as a parameter.
                            String updateRawSql = "UPDATE " + Artist.class.getSimpleName() + " SET hasPurchaseableBundles = " +
                                    (hasPlans ? "1": "0") + " WHERE id = ? ";

                            artistDao.updateRaw(updateRawSql, artist.id + "");
                        }


                    } catch (Throwable e) {
                        errorReporter.report("syncPurchaseableBundlesAvailable()", "Exception checking for purchaseable plans for artist '" + artist.name + "' (id " + artist.id + ")", e);
                    }
                }
            }


        } catch (Throwable e) {
            // Catches failures around the whole loop, such as getting the DAO, so this method
            // never throws.
            errorReporter.report("syncPurchaseableBundlesAvailable()", "Exception checking for purchaseable plans", e);
        }
    }

    /**
     * Runs once per content type; sync calls it for AUDIO and for ARTICLE. For each artist, two
     * API calls by clean name return the items and collections of that type, and all database work
     * for that artist runs in one batch.
     */
    private void syncContent(
            List<Artist> artists,
            Map<String, String> artistIdToCleanName,
            Map<Integer, Map<String, ChannelBundle>> artistIdToBundles,
            SyncStats syncStats,
            Content.ContentType contentType
    )
    throws IOException, SQLException {
        // Without artists, only rows of this content type are removed, so the other type's content
        // stays.
        if (artists == null || artists.size() == 0) {

            if(syncLog.isDebugEnabled()){new StringBuilder("No artists passed. Deleting Content table records where ContentType == ").append(contentType.getStringType()).append("...");}
            Content.deleteTableRowsForContentType(database, contentType);
        } else {

            Dao<Content, Integer> contentDao = database.getDao(Content.class);
            Dao<ContentCollection, Integer> contentCollectionDao = database.getDao(ContentCollection.class);
            Dao<ContentInCollection, Integer> contentInCollectionDao = database.getDao(ContentInCollection.class);

            for (Artist a : artists) {

                // artist details for progress log
                String aNice = null;

                if (a != null) {
                    aNice = "artist '" + a.name + "' (id: " + a.id + ") of content type '" + contentType.getStringType() + "'";
                }

                if (a != null) {
                    try {

                        // first call: content items of this type
                        if (syncLog.isInfoEnabled()) {
                            new StringBuilder("Calling listContentsForArtistOfContentType for ").append(aNice).append("...");
                        }

                        // Both calls are keyed by the artist's clean name and the type's string
                        // form.
                        List<Content> items = apiResponseHandler.execute(apiClient.listContentsForArtistOfContentType(a.cleanName ,contentType.getStringType())).getItems();

                        if (!items.isEmpty()) {
                            if(syncLog.isInfoEnabled()){new StringBuilder("listContentsForArtistOfContentType for ").append(aNice).append(" returned ").append(items.size()).append(" items");}
                        } else {
                            if(syncLog.isWarnEnabled()){new StringBuilder("listContentsForArtistOfContentType for ").append(aNice).append(" returned NULL");}
                        }



                        // second call: collections of this type
                        List<ContentCollection> collections = apiResponseHandler.execute(apiClient.listCollectionsForArtistOfContentType(a.cleanName, contentType.getStringType(), true)).getItems();



                        if (!collections.isEmpty()) {
                            if(syncLog.isInfoEnabled()){new StringBuilder("listCollectionsForArtistOfContentType for ").append(aNice).append(" returned ").append(collections.size()).append(" items");}
                        } else {
                            if(syncLog.isWarnEnabled()){new StringBuilder("listCollectionsForArtistOfContentType for ").append(aNice).append(" returned NULL");}
                        }

                        // Final copy for the batch lambda; aNice is reassigned above and can't be
                        // captured directly.
                        final String tag = aNice;

                        List<Content> processStatusUpdates = null;
                        if (!items.isEmpty()) {
                            // set the content type and artist id on each item
                            for (Content content : items) {
                                // Each item is stamped with this type's char code and the artist
                                // id before it is compared or saved.
                                content.setContentType(contentType.getCharType());
                                content.setArtistId(a.id);
                            }
                            // processStatusUpdates, and contentArrayList after it, refer to the
                            // same list as items when it has entries.
                            processStatusUpdates = items;
                        }
                        if (processStatusUpdates == null) {
                            processStatusUpdates = new ArrayList<>();
                        }


                        if (syncLog.isInfoEnabled()) {
                            new StringBuilder("API response for artist ").append(aNice).append(" has ").append(processStatusUpdates.size()).append(" Content items. Removing db Content items that do not appear in API response...");
                        }

                        Dao<ContentInBundle, Integer> cbDao = database.getDao(ContentInBundle.class);

                        // Final copy for the batch lambda, since processStatusUpdates is
                        // reassigned above.
                        final List<Content> contentArrayList = processStatusUpdates;
                        // Runs stale deletion, saving, bundle links, collections and article flags
                        // for this artist as one OrmLite batch. Any failure inside is only logged,
                        // and the loop goes on to the next artist.
                        try {
                            // update content items
                            contentDao.callBatchTasks(() -> syncContentForArtistType(items, a, contentType, contentDao, cbDao, "syncContentForContentType()", contentInCollectionDao, syncStats, contentArrayList, artistIdToCleanName, artistIdToBundles, collections, tag, contentCollectionDao));
                        } catch (Throwable e) {
                            if(syncLog.isErrorEnabled()){syncLog.error("syncContentForContentType()", "Error in wrapping callBatchTasks()", e);}
                        }


                    } catch(InternetUnavailableException e){
                        // A missing connection skips just this artist here, unlike the other
                        // steps, which rethrow it.
                        if(syncLog.isWarnEnabled()){new StringBuilder("InternetUnavailableException syncing content for ").append(aNice);}
                    } catch (InterruptedIOException e) {
                        throw e;
                    } catch (IOException | RESTException | SQLException e) {
                        // IO, REST and SQL failures are reported and only skip this artist.
                        errorReporter.report("syncContentForContentType()", "Exception syncing content for "+aNice, e);
                    }
                }
            }
        }
    }

    /**
     * Works on one artist and content type in a fixed order: delete stale items with their bundle
     * and collection links, save the API items, rebuild their bundle links, delete stale
     * collections, save collections with their item links, then set article flags. Collections
     * come after items because their links look up each content id in the Content table. tag
     * carries a method label for logs and aNice carries the artist description.
     */
    private Void syncContentForArtistType(
            List items, Artist artist, Content.ContentType contentType,
            Dao<Content, Integer> contentDao, Dao<ContentInBundle, Integer> cbDao,String tag,
            Dao<ContentInCollection, Integer> contentCollectDao, SyncStats stats,
            List contentArrayList, Map artistIdToCleanName, Map bundleMap, List<ContentCollection> apiCollections,
            String aNice, Dao<ContentCollection, Integer> contentCollectionDao
    ) throws Exception {

        List<Integer> validIds = new ArrayList<>();
        if(!items.isEmpty()) {
            for(Content c : (List<Content>)items) {
                validIds.add(c.getId());
            }
        }

        // delete any db items not in API response
        List<Content> dbItems = Content.getContentsForArtistOfContentType(database,artist.id, contentType);

        AtomicInteger dbOnlyItemsDeleted = new AtomicInteger();
        // Ids are compared by value. Example: with stored content 1, 2 and 3 and API items 2 and
        // 4, items 1 and 3 are deleted, each after its link rows, and each is counted.
        deleteStaleRecords(contentDao, dbItems, validIds,
                // delete relations
                content -> deleteContentRelations(cbDao, tag, contentCollectDao, content),
                // increment delete count
                item -> countDeletedContent(dbOnlyItemsDeleted, stats, item)
        );

        if(syncLog.isInfoEnabled()){new StringBuilder("Deleted ").append(dbOnlyItemsDeleted.get()).append(" db Content items not in API response.");}

        // add/update items

        saveContent(contentArrayList, stats, artistIdToCleanName, artist, contentType);

        // Runs after saving, so the links refer to the rows just written.
        updateContentBundles(contentArrayList, bundleMap, artist.id);

        // delete any collections not in api response
        if (apiCollections.isEmpty()) {
            apiCollections = new ArrayList<>();
        }
        if(syncLog.isDebugEnabled()){new StringBuilder("API response for ").append(aNice).append(" has ").append(apiCollections.size()).append(" Content Collections. Removing any db items not in API response...");}

        Dao<ContentCollection, Integer> dao = contentCollectionDao;

        List<Integer> validCollectionIds = new ArrayList<>();
        if(!apiCollections.isEmpty()) {
            for (ContentCollection cc : apiCollections) {
                validCollectionIds.add(cc.getId());
            }
        }

        // Only collections of this artist and content type are candidates, so audio and article
        // collections are reconciled separately.
        deleteStaleRecords(dao, ContentCollection
                .getContentCollectionsForArtistWithContentType(
                        database,artist.id, contentType
                ),
                validCollectionIds,
                // delete relations
                contentCollection -> deleteCollectionRelations(
                        contentCollectDao, tag, contentCollection
                ),
                contentCollection -> {
                        countDeletedCollection(stats, contentCollection);
                }
        );


        // Counts API collections that list at least one content id, whether or not those ids were
        // found locally.
        AtomicInteger collectionWithItemsCount = syncContentCollections(apiCollections, artist, stats, contentType);

        boolean hasItems = contentArrayList.size() > 0;
        boolean hasCollectionWithItems = collectionWithItemsCount.get() > 0;
        // Only articles set flags here; no flag is written for audio.
        switch (contentType) {

            case ARTICLE:
                Dao<Artist, Integer> artistDao = database.getDao(Artist.class);
                // flag Artist's hasArticle property
                boolean artistStopUpdate = artist.hasArticle == null || !artist.hasArticle.booleanValue() == hasItems;
                // The stored flag is written when it is null or differs. !x == y parses as (!x) ==
                // y, which is true exactly when x differs from y. Example: stored true with
                // hasItems false gives false == false, so the update runs.
                if (artistStopUpdate) {
                    artist.hasArticle = hasItems;

                    String updateRawSql = "UPDATE " + Artist.class.getSimpleName() + " SET hasArticle = ? WHERE id = ? ";
                    artistDao.updateRaw(updateRawSql, hasItems ? "1" : "0", artist.id + "");
                }
                // The same test, applied to collections that list at least one content id.
                boolean artistStopUpdate2 = artist.hasArticleCollections == null || !artist.hasArticleCollections.booleanValue() == hasCollectionWithItems;
                if (artistStopUpdate2) {
                    artist.hasArticleCollections = hasCollectionWithItems;

                    String updateRawSql = "UPDATE " + Artist.class.getSimpleName() + " SET hasArticleCollections = ? WHERE id = ? ";
                    artistDao.updateRaw(updateRawSql, hasCollectionWithItems ? "1" : "0", artist.id + "");
                }
                break;
            default:
                break;
        }


        return null;
    }

    /**
     * The two deletes are tried independently and failures are only logged, so the Content row is
     * deleted even when a link delete fails.
     */
    private void deleteContentRelations(
            Dao<ContentInBundle, Integer> cbDao, String tag,
            Dao<ContentInCollection, Integer> dao, Content content
    ) {
        try {
            ContentInBundle.deleteForContentId(cbDao, content.getId());
        } catch (Throwable e) {
            if(syncLog.isErrorEnabled()){syncLog.error(tag, "Could not delete from ContentInBundle where contentId = " + content.getId(), e);}
        }

        try {
            ContentRelationDeleter.deleteRelations(dao, "content_id", content.getId());

        } catch (Throwable e) {
            if(syncLog.isErrorEnabled()){syncLog.error(tag, "Could not delete from ContentInCollection where contentId = " + content.getId(), e);}
        }
    }
    /**
     * The AtomicInteger gives the lambda in syncContentForArtistType a per-artist count it can
     * change, while the stats field keeps the total across artists and types.
     */
    private static void countDeletedContent(AtomicInteger itemCount, SyncStats syncStats, Content c)
    {
        itemCount.incrementAndGet();
        syncStats.contentDeleted++;
    }

    /**
     * Removes every content link of the collection. A failure is caught, so the collection row is
     * still deleted.
     */
    private void deleteCollectionRelations(
            Dao<ContentInCollection, Integer> dao, String tag, ContentCollection cc
    ) {
        try {
            DeleteBuilder<ContentInCollection, Integer> deleteRelations = dao.deleteBuilder();
            deleteRelations.where().eq("contentCollection_id", cc.getId());
            deleteRelations.delete();
        } catch (Throwable e) {
            if(syncLog.isErrorEnabled()){new StringBuilder("Could not delete from ContentInCollection where contentCollectionId == ").append(cc.getId());}
        }
    }

    private static void countDeletedCollection(SyncStats syncStats, ContentCollection cc) {
        syncStats.collectionsDeleted++;
    }

    /**
     * The third parameter receives the artist id to clean name map from sync. The work runs in its
     * own batch, nested inside the caller's batch.
     */
    private void saveContent(
            final List<Content> items,
            final SyncStats syncStats,
            final Map<String,String> bundleMap,
            final Artist artist,
            final Content.ContentType contentType
    )  throws Exception {
        if (syncLog.isInfoEnabled()) {
            new StringBuilder("Received ").append(items.size()).append(" content records from API response...");
        }
        Dao<Content, Integer> contentDao = database.getDao(Content.class);
        contentDao.callBatchTasks(() -> saveContentRecords(items, contentDao, syncStats, artist, contentType, bundleMap));

        if (syncLog.isInfoEnabled()) {
            new StringBuilder("Added ").append(syncStats.contentAdded).append(" & updated ").append(syncStats.contentUpdated).append(" content records.");
        }
    }

    /**
     * copyCoverImageProperties and copyPerformerNames run on each API item before its upsert. A
     * NullPointerException from the upsert or its status checks skips only that item; other
     * exceptions leave the loop and the batch.
     */
    private Void saveContentRecords(
            List<Content> items, Dao<Content, Integer> contentDao, SyncStats syncStats, Artist artist, Content.ContentType contentType, Map map
    )
        throws Exception {
        for (Content apiContent : items) {
            apiContent.copyCoverImageProperties();
            apiContent.copyPerformerNames();
            try {
                Dao.CreateOrUpdateStatus status = contentDao.createOrUpdate(apiContent);
                if (status.isCreated()) {
                    syncStats.contentAdded++;
                } else if (status.isUpdated()) {
                    syncStats.contentUpdated++;
                }
            } catch (NullPointerException nfe) {
                // ignored
            }
        }
        return null;
    }

    private void updateContentBundles(
            List<Content> items, Map<Integer, Map<String, ChannelBundle>> artistIdToBundles, int artistId
    )  throws Exception {

    if (syncLog.isInfoEnabled()) {
            new StringBuilder("Checking ").append(items.size()).append(" content items in db with their bundle relationships...");
        }

        Dao<Content, Integer> contentDao = database.getDao(Content.class);
        Dao<ContentInBundle, Integer> bundleDao = database.getDao(ContentInBundle.class);
        // artistIdToBundles holds an entry for every non-null artist that reaches this point,
        // because syncBundles either stores one per artist or aborts the sync. The entry is an
        // empty map when the artist has no bundles.
        Map<String, ChannelBundle> bundleMap = artistIdToBundles.get(artistId);

        contentDao.callBatchTasks(() -> updateContentBundleRows(items, bundleDao, bundleMap));
    }

    /**
     * Each item's existing links are removed first, then one row is created per unique bundle name
     * it lists. Example: an item naming "gold" and "silver" ends with two links when both creates
     * succeed. A failed create is reported and the loop goes on.
     */
    private Void updateContentBundleRows(List<Content> items, Dao<ContentInBundle, Integer> bundleDao, Map<String, ChannelBundle> bundleMap)
            throws Exception {

        for(Content c : items) {
            try {
                ContentInBundle.deleteForContentId(bundleDao, c.getId());
            } catch (SQLException e) {
                if(syncLog.isErrorEnabled()){syncLog.error("updateContentInBundle()", "ContentInBundle.deleteForContentId( id: " + c.getId() + " ) returns error", e);}
            }
            for(String b : c.getBundleUniqueNames()) {
                try {
                    ContentInBundle cb = new ContentInBundle(c, bundleMap.get(b));
                    bundleDao.create(cb);
                } catch(SQLException e) {
                    errorReporter.report("Exception persisting contentInBundleDao record for content (id: " + c.getId() + " ) on bundle " + b, e);
                }
            }
        }
        return null;
    }

    /**
     * Saves the collections in one batch, logging and swallowing any failure, then for audio moves
     * offline flags from the Album table. Returns the number of API collections that list at least
     * one content id.
     */
    private AtomicInteger syncContentCollections(
            final List<ContentCollection> apiCollections, final Artist artist,
            final SyncStats syncStats, Content.ContentType contentType
        ) throws SQLException {

        if (syncLog.isInfoEnabled()) {
            new StringBuilder("Received ").append(apiCollections.size()).append(" content collections from API response...");
        }

        Dao<Content, Integer> contentDao = database.getDao(Content.class);
        Dao<ContentCollection, Integer> contentCollectionDao = database.getDao(ContentCollection.class);
        Dao<ContentInCollection, Integer> contentCollectionRelationDao = database.getDao(ContentInCollection.class);

        // An AtomicInteger gives the batch lambda a counter it can change, since captured locals
        // must be effectively final.
        final AtomicInteger collectionWithTracksCount = new AtomicInteger();
        try {
            contentCollectionDao.callBatchTasks(() -> saveContentCollections(
                        apiCollections, artist, contentType, contentCollectionRelationDao,
                            collectionWithTracksCount, contentDao, contentCollectionDao,
                                syncStats
            ));
        } catch (Exception e) {
            if(syncLog.isErrorEnabled()){syncLog.error("updateContentCollections()", "Exception updating db ContentCollection and ContentInCollection in batch mode", e);}
        }

        if (syncLog.isInfoEnabled()) {
                new StringBuilder("Added ").append(syncStats.collectionsAdded).append(" & updated ").append(syncStats.collectionsUpdated).append(" ContentCollection and ContentInCollection relationships.");
            }

        // Copies this artist's offline flags from the Album table and removes its rows there; the
        // finally block drops the table once no artist's rows are left. Later calls find no table
        // and skip both steps.
        if (contentType == Content.ContentType.AUDIO) {
            try {
                // copy offline sync flags from the legacy Album table
                Dao<Album, Integer> aDao = Album.getDao(database);
                if (aDao.isTableExists()) {
                    if (syncLog.isInfoEnabled()) {
                        new StringBuilder("Got Album Dao. Total number of albums: ").append(aDao.queryForAll().size());
                    }
                    // Only this artist's albums marked for offline sync are handled, each album id
                    // being passed to ContentCollection.updateOfflineSyncFromAlbumId.
                    List<Album> offlineRequested = Album.getAlbumsForArtistThatAreMarkedForOfflineSync(aDao, artist.id);
                    if (syncLog.isInfoEnabled()) {
                        new StringBuilder("Number of albums with offlineSyncRequested: ").append(offlineRequested.size());
                    }
                    for (Album album : offlineRequested) {
                        if (syncLog.isInfoEnabled()) {
                            new StringBuilder("ATTEMPTING TO COPY offlineSyncRequested from Album with ID: ").append(album.id);
                        }
                        ContentCollection.updateOfflineSyncFromAlbumId(database, album.id);
                    }
                    // This artist's album rows are removed after copying, so a later sync does not
                    // copy them again.
                    aDao.delete(aDao.queryForEq("artistId", artist.id));
                }
            } catch (Exception e) {
                if (syncLog.isErrorEnabled()) {
                    syncLog.error("Album.offlineSyncRequest", "Returned error:  ", e);
                }
            }
            finally
            {
                try {
                    // drop the legacy Album table once every artist's albums are copied
                    Dao<Album, Integer> aDao = Album.getDao(database);
                    // Dropped only once no album rows remain. An artist whose copy failed skips
                    // the delete above and so keeps its rows for a later sync.
                    if (aDao.isTableExists() && aDao.countOf() == 0) {
                        TableUtils.dropTable(aDao,true);
                    }

                }catch (Exception e2){
                    if (syncLog.isErrorEnabled()) {
                        syncLog.error("Album.offlineSyncRequest", "Dropping Album table returned error:  ", e2);
                    }
                }
            }
        }
        return collectionWithTracksCount;
    }

    /**
     * For each API collection: stamp the artist and type, replace its content links in API order,
     * build the CSV of bundle names its items are on, then upsert it and count the outcome.
     */
    private Void saveContentCollections(
            List<ContentCollection> apiCollections, Artist artist, Content.ContentType contentType,
            Dao<ContentInCollection, Integer> ccrDao, AtomicInteger collectionWithTracksCount,
            Dao<Content, Integer> contentDao, Dao<ContentCollection, Integer> collectionDao,
            SyncStats syncStats
    ) throws Exception {

        for (ContentCollection apiCollection : apiCollections) {
            // ensure correct artist id and content type is set
            apiCollection.setArtistId(artist.id);
            apiCollection.setContentType(contentType.getCharType());

            QueryBuilder<ContentInCollection, Integer> selContentCollectionRel = ccrDao.queryBuilder();
            selContentCollectionRel.where().eq("contentCollection_id", apiCollection.getId());
            List<ContentInCollection> collectionContentRelations =
                    selContentCollectionRel.query();
            List<Integer> collContentIds = new ArrayList<>();
            for (ContentInCollection ccr2 : collectionContentRelations) {
                collContentIds.add(ccr2.getContent().getId());
            }

            // Counted on the API's id list, even when none of its ids exists locally.
            if(apiCollection.getContentIds().size() > 0){
                collectionWithTracksCount.incrementAndGet();
            }

            // remove the existing relations before adding the current ones
            try {
                // Old links are removed before the new ones are created. A failure is logged and
                // the new links are still added.
                ContentRelationDeleter.deleteRelations(ccrDao, "contentCollection_id", apiCollection.getId());

            } catch (Throwable e) {
                if(syncLog.isErrorEnabled()){syncLog.error("Could not delete from ContentInCollection where contentCollection id = " + apiCollection.getId(), e);}
            }
            Map<String, Integer> bundleCount = new HashMap<>();


            // Positions start at 1 and rise only for content found locally. Example: ids 10, 11
            // and 12 with 11 missing put 10 at position 1 and 12 at position 2. Video collection
            // positions start at 0 instead.
            int i = 1;
            for (Integer contentId : apiCollection.getContentIds()) {
                // queryForId gives null for an id not in the Content table, and such ids are
                // logged and skipped.
                Content content = contentDao.queryForId(contentId);
                if(content != null) {

                    ccrDao.create(new ContentInCollection(content, apiCollection, i));
                    // setBundleUniqueNames is given the database before the names are read. In
                    // syncContentForArtistType this runs after updateContentBundles.
                    content.setBundleUniqueNames(database);
                    for (String u : content.getBundleUniqueNames()) {
                        if (bundleCount.containsKey(u)) {
                            int count = bundleCount.get(u);
                            bundleCount.put(u, count + 1);
                        } else {
                            bundleCount.put(u, 1);
                        }
                    }
                    i++;
                } else {
                    if(syncLog.isErrorEnabled()){
                        syncLog.error("Could not find content id '" + contentId + "' referenced in contentCollection id '"+apiCollection.getId()+"' title '"+apiCollection.getTitle()+"'", new Throwable());
                    }
                }

            }

            // Only the names matter, not the counts, and all whitespace is removed after joining.
            // Example: items on "gold" and "silver plan" give "gold,silverplan" or
            // "silverplan,gold", since HashMap key order is not fixed.
            apiCollection.setAtLeastOneContentOnBundlesCSV(StringUtils.join(bundleCount.keySet(), ",").replaceAll("\\s", ""));

            // persist collection
            Dao.CreateOrUpdateStatus status = collectionDao.createOrUpdate(apiCollection);
            if (status.isCreated()) {
                syncStats.collectionsAdded++;
            } else if (status.isUpdated()) {
                syncStats.collectionsUpdated++;
            }
        }
        return null;
    }

    /**
     * For each artist, fetches videos and video collections by artist id, drops unplayable ones
     * and runs the database work in one batch. IO, REST and SQL failures outside the batch are
     * reported and rethrown, aborting the sync; failures inside the batch are only logged.
     */
    private void syncVideos(
            List<Artist> artists,
            Map<String, String> artistIdToCleanName,
            Map<Integer, Map<String, ChannelBundle>> artistIdToBundles,
            SyncStats syncStats
    ) throws IOException, InternetUnavailableException, RESTException, SQLException {
        // Without artists, the whole Video table is cleared.
        if (artists == null || artists.size() == 0) {
            TableUtils.clearTable(database.getConnectionSource(), Video.class);
        } else {

            Dao<Video, Integer> vDao = database.getDao(Video.class);
            Dao<VideoCollection, Integer> vcDao = database.getDao(VideoCollection.class);
            Dao<VideosInCollection, Integer> vCollDao = database.getDao(VideosInCollection.class);

            for (Artist a : artists) {

                if (a != null) {
                    try {

                        if (syncLog.isInfoEnabled()) {
                            new StringBuilder("calling listArtistVideos() for artist '").append(a.name).append("' (id ").append(a.id).append(")...");
                        }

                        // A null response means no videos and no collections, so every stored
                        // video and collection of the artist is deleted in the batch.
                        VideoListResponse vlr = apiResponseHandler.execute(apiClient.listArtistVideos(a.id), new int[]{404});

                        if (vlr != null) {
                            if(syncLog.isInfoEnabled()){new StringBuilder("listArtistVideos() for artist '").append(a.name).append("' (id ").append(a.id).append(") returned ").append(vlr.getVideos().size()).append(" videos and ").append(vlr.getVideoCollections().size()).append(" collections.");}
                        } else {
                            if(syncLog.isInfoEnabled()){new StringBuilder("listArtistVideos() for artist '").append(a.name).append("' (id ").append(a.id).append(") returned NULL.");}
                        }

                        List<Video> processStatusUpdates = null;
                        if (vlr != null) {
                            processStatusUpdates = vlr.getVideos();
                        }
                        if (processStatusUpdates == null) {
                            processStatusUpdates = new ArrayList<>();
                        }

                        // youtube videos without a URL can't be played, so they are dropped
                        List<Video> youtubeUnsupported = new ArrayList<>();
                        // Videos with source "lanlarix" have their url cleared before saving.
                        // YouTube videos without a url are collected and removed from the list to
                        // be saved.
                        for (Video v : processStatusUpdates) {
                            // Videos from this source are saved without a url, and a missing
                            // thumbnail is logged as NoContentException. Sources other than this
                            // one and "youtube" pass through unchanged.
                            if ("lanlarix".equals(v.source)) {
                                v.url = null;
                                // report videos with no thumbnail
                                if (v.thumbnail == null || v.thumbnail.isEmpty()) {
                                    String msg =
                                          "artist '" + a.name + "' vip item id " + v.id + " titled '" + v.title + "' " +
                                          "is a video with source '" + v.source + "' but no thumbnail";
                                    syncLog.error(new NoContentException(msg));
                                }
                            } else if ("youtube".equals(v.source)) {
                                // A YouTube video with a null or empty url is logged and left out
                                // of what is saved and of the hasVideos count.
                                if (v.url == null || v.url.isEmpty()) {
                                    youtubeUnsupported.add(v);
                                    String msg =
                                            "artist '" + a.name + "' vip item id " + v.id + " titled '" + v.title + "' " +
                                            "is a video with source '"+v.source+"' but has a null URL.";
                                    syncLog.error(new NoContentException(msg));
                                }
                            }
                        }
                        // Removal happens after the loop above, because removing from the list
                        // while iterating it would throw ConcurrentModificationException.
                        for (Video v : youtubeUnsupported) {
                            processStatusUpdates.remove(v);
                        }

                        Dao<VideosInBundle, Integer> vIBDao = database.getDao(VideosInBundle.class);

                        if (syncLog.isInfoEnabled()) {
                            new StringBuilder("API response for artist '").append(a.name).append("' (id ").append(a.id).append(") has ")
                                    .append(processStatusUpdates.size()).append(" videos. Removing any db Video items not in API response...");
                        }

                        // Final copy for the batch lambda, since processStatusUpdates is
                        // reassigned above.
                        final List<Video> videoList = processStatusUpdates;
                        try {
                            // vlr is passed as well, because the stale-id lists come from the
                            // response rather than from the filtered list.
                            vDao.callBatchTasks(() -> syncVideosForArtist(vlr, vDao,
                                    a, vCollDao, vIBDao, syncStats, videoList,
                                    artistIdToCleanName, artistIdToBundles, vcDao)
                            );
                        } catch (Throwable e) {
                            // Only a message is logged; the exception is dropped and the next
                            // artist is processed.
                            if(syncLog.isErrorEnabled()){syncLog.error("syncVideos()", "Error in wrapping callBatchTasks()");}
                        }

                    } catch(InternetUnavailableException e){
                        if(syncLog.isWarnEnabled()){new StringBuilder("InternetUnavailableException syncing videos for artist '").append(a.name).append("' (id ").append(a.id).append(")");}
                        throw e;
                    } catch (InterruptedIOException e) {
                        throw e;
                    } catch (IOException | RESTException | SQLException e) {
                        errorReporter.report("Exception syncing videos for artist '" + a.name + "' (id " + a.id + ")", e);
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Same order as for content: delete stale videos with their links, save, rebuild bundle links,
     * set hasVideos, delete stale collections, save collections with their links, then set
     * hasVideoCollections.
     */
    private Void syncVideosForArtist(
           VideoListResponse vlr, Dao<Video, Integer> vDao, Artist a, Dao<VideosInCollection,
            Integer> vCollDao, Dao<VideosInBundle, Integer> vIBDao, SyncStats syncStats,
            List<Video> videos, Map<String, String> artistIdToCleanName,
            Map<Integer, Map<String, ChannelBundle>> artistIdToBundles,
            Dao<VideoCollection, Integer> vcDao
    ) throws Exception {

        // Null when the response was null, so deleteStaleRecords treats every stored video of the
        // artist as stale.
        List<Integer> validIds = vlr == null ? null : vlr.getListOfVideoIds(vDao);

        AtomicInteger dbOnlyItemDeleteCount = new AtomicInteger();
        deleteStaleRecords(vDao,
                Video.getVideosForArtist(vDao, a.id),
                validIds,
                // delete related records
                item -> deleteVideoRelations(vIBDao, vCollDao, item),
                item -> countDeletedVideo(dbOnlyItemDeleteCount, syncStats, a, item)
        );

        if(syncLog.isInfoEnabled()){new StringBuilder("Deleted ").append(dbOnlyItemDeleteCount.get()).append(" db videos not in API response.");}

        // Saves the filtered list, so dropped YouTube videos are not written.
        saveVideos(videos, syncStats, artistIdToCleanName, a);

        updateVideoBundles(videos, artistIdToBundles, a.id);

        // Counts the filtered list, so an artist whose only videos were YouTube ones without a url
        // gets hasVideos false. The flag is written when it is null or differs.
        boolean hasItems = videos.size() > 0;
        // flag Artist's hasVideos property

        if (a.hasVideos == null || !(a.hasVideos == hasItems)) {
            a.hasVideos = hasItems;
            Dao<Artist, Integer> artistDao = database.getDao(Artist.class);

            String updateRawSql = "UPDATE " + Artist.class.getSimpleName() + " SET hasVideos = ? WHERE id = ? ";
            String hasItemsString = (hasItems ? "1" : "0");

            artistDao.updateRaw(updateRawSql, hasItemsString, a.id + "");
        }

        // delete any collections not in api response
        List<VideoCollection> colls = vlr == null ? null : vlr.getVideoCollections();
        if (colls == null) {
            colls = new ArrayList<>();
        }
        if(syncLog.isDebugEnabled()){new StringBuilder("API response for artist '").append(a.name).append("' (id ").append(a.id).append(") has ").append(colls.size()).append(" video collections. Removing any db items not in API response...");}
        // Null for a null response, so every stored collection of the artist is deleted.
        List<Integer> validVideoCollectionIds = (vlr == null ? null : vlr.getListOfVideoCollectionIds(vcDao));

        deleteStaleRecords(vcDao,
                VideoCollection.getVideoCollectionsForArtist(vcDao, a.id),
                validVideoCollectionIds,
                // delete relations
                collection -> deleteVideoCollectionRelations(vCollDao, collection),
                collection -> countDeletedVideoCollection(syncStats, a, collection)
        );

        // update collections
        AtomicInteger collWithItemsCount = syncVideoCollections(colls, a, syncStats);

        boolean hasCollWithItems = collWithItemsCount.get() > 0;
        // flag Artist's hasVideoCollections property
        boolean artistStopUpdate = a.hasVideoCollections == null || !a.hasVideoCollections.booleanValue() == hasCollWithItems;
        // The same (!x) == y test as for articles, applied to collections that list at least one
        // item.
        if (artistStopUpdate) {
            a.hasVideoCollections = hasCollWithItems;

            Dao<Artist, Integer> artistDao = database.getDao(Artist.class);
            String updateRawSql = "UPDATE " + Artist.class.getSimpleName() + " SET hasVideoCollections = ? WHERE id = ? ";
            String collWithItemsString = (hasCollWithItems ? "1" : "0");
            artistDao.updateRaw(updateRawSql, collWithItemsString, a.id + "");
        }

        return null;
    }

    /**
     * Both link deletes are attempted and failures are only logged, so the Video row is still
     * deleted.
     */
    private void deleteVideoRelations(
            Dao<VideosInBundle, Integer> vIBDao, Dao<VideosInCollection, Integer> vCollDao, Video db
    ) {
        try {
            VideosInBundle.deleteForVideoId(vIBDao, db.id);
        } catch (Throwable e) {
            if(syncLog.isErrorEnabled()){syncLog.error("Could not delete from VideosInBundle where video id = " + db.id, e);}
        }

        // remove any reference to collections too
        try {
            ContentRelationDeleter.deleteRelations(vCollDao, "video_id", db.id);
        } catch (Throwable e) {
            if(syncLog.isErrorEnabled()){syncLog.error("Could not delete from VideosInCollection where video id = " + db.id, e);}
        }
    }

    private static void countDeletedVideo(
            AtomicInteger dbOnlyVideosDeleted, SyncStats syncStats, Artist a, Video db
    ) {
        // Per-artist count for the log, plus the running total in the stats.
        dbOnlyVideosDeleted.incrementAndGet();
        syncStats.recordVideoDeleted();
    }
    /**
     * Failures are logged and the collection row is still deleted.
     */
    private void deleteVideoCollectionRelations(Dao<VideosInCollection, Integer> vCollDao, VideoCollection db) {
        try {
            DeleteBuilder<VideosInCollection, Integer> deleteRelations = vCollDao.deleteBuilder();
            deleteRelations.where().eq("videoCollection_id", db.id);
            deleteRelations.delete();
        } catch (Throwable e) {
            if(syncLog.isErrorEnabled()){syncLog.error("Could not delete from VideosInCollection where videoCollection id = " + db.id, e);}
        }
    }

    private static void countDeletedVideoCollection(SyncStats syncStats, Artist a, VideoCollection db) {
        syncStats.recordVideoCollectionDeleted();
    }

    /**
     * Runs in its own batch, nested in the caller's batch. The map and artist are passed on to
     * saveVideoRecords.
     */
    private void saveVideos(
            final List<Video> videos,
            final SyncStats syncStats,
            final Map<String,String> artistIdToCleanName,
            final Artist artist
    )  throws Exception{
        if (syncLog.isInfoEnabled()) {
            new StringBuilder("Received ").append(videos.size()).append(" video records from API response...");
        }
        Dao<Video, Integer> videoDao = database.getDao(Video.class);
        videoDao.callBatchTasks(() -> saveVideoRecords(videos, videoDao, syncStats, artist, artistIdToCleanName));

        if (syncLog.isInfoEnabled()) {
            new StringBuilder("Added ").append(syncStats.videosAdded).append(" & updated ").append(syncStats.videosUpdated).append(" video records.");
        }
    }

    private Void saveVideoRecords(List<Video> items, Dao<Video, Integer> videoDao, SyncStats stats, Artist artist,Map<String, String> artistMap)
    throws Exception {
        for (Video apiVideo : items)
        {
            // A non-blank bodyHtml replaces body. Example: a bodyHtml of only spaces leaves body
            // as the API sent it.
            if(apiVideo.bodyHtml != null && !apiVideo.bodyHtml.trim().isEmpty()){
                apiVideo.body = apiVideo.bodyHtml;
            }
            // Any exception from one write is logged and the loop goes on, so one bad video
            // doesn't block the rest.
            try {

                Dao.CreateOrUpdateStatus status = videoDao.createOrUpdate(apiVideo);
                if (status.isCreated()) {
                    stats.videosAdded++;
                } else if (status.isUpdated()) {
                    stats.videosUpdated++;
                }
            } catch (Exception e) {
                if(syncLog.isErrorEnabled()){
                    syncLog.error("updateVideo()", "Error whilst creating/updating video db entry", e);
                }
            }
        }
        return null;
    }

    /**
     * Same link rebuild as for content, using the artist's bundle map from syncBundles.
     */
    private void updateVideoBundles(
        List<Video> items, Map<Integer, Map<String, ChannelBundle>> artistIdToBundles, int artistId
    ) throws Exception {

        if (syncLog.isInfoEnabled()) {
            new StringBuilder("Checking ").append(items.size()).append(" video items in db with their bundle relationships...");
        }

        Dao<Video, Integer> videoDao = database.getDao(Video.class);
        Dao<VideosInBundle, Integer> bundleDao = database.getDao(VideosInBundle.class);
        Map<String, ChannelBundle> bundleMap = artistIdToBundles.get(artistId);

        videoDao.callBatchTasks(() -> updateVideoBundleRows(items, bundleDao, bundleMap));
    }

    private Void updateVideoBundleRows(List<Video> items, Dao<VideosInBundle, Integer> bundleDao, Map<String, ChannelBundle> bundleMap) throws Exception{
        // Each video's links are deleted and recreated from its bundleUniqueNames field. Delete
        // and create failures are logged and the loop goes on.
        for(Video c : items) {
            try {
                VideosInBundle.deleteForVideoId(bundleDao, c.id);
            } catch (SQLException e) {
                if(syncLog.isErrorEnabled()){syncLog.error("updateVideosInBundle", "VideosInBundle.deleteForVideoId ( id: " + c.id + " ) returns error", e);}
            }
            for(String b : c.bundleUniqueNames) {
                try {
                    VideosInBundle cb = new VideosInBundle(c, bundleMap.get(b));
                    bundleDao.create(cb);
                } catch (SQLException e){
                    if(syncLog.isErrorEnabled()){syncLog.error("Exception persisting videosInBundleDao record for video (id: " + c.id + " ) on bundle " + b, e);}
                }
            }
        }
        return null;
    }
    /**
     * Saves video collections in one batch, logging and swallowing any failure. Returns the number
     * of API collections listing at least one item.
     */
    private AtomicInteger syncVideoCollections(
            final List<VideoCollection> apiCollections, final Artist artist, final SyncStats syncStats
    ) throws SQLException {

        if (syncLog.isInfoEnabled()) {
            new StringBuilder("Received ").append(apiCollections.size()).append(" video collections from API response...");
        }

        Dao<Video, Integer> videoDao = database.getDao(Video.class);
        Dao<VideoCollection, Integer> vcDao = database.getDao(VideoCollection.class);
        Dao<VideosInCollection, Integer> vcrDao = database.getDao(VideosInCollection.class);

        final AtomicInteger collectionWithTracksCount = new AtomicInteger();
        try {
            vcDao.callBatchTasks(() -> saveVideoCollections(apiCollections, artist, vcrDao, collectionWithTracksCount, videoDao, vcDao, syncStats));
        } catch (Exception e) {
            if(syncLog.isErrorEnabled()){syncLog.error("updateVideoCollections()", "Exception updating db VideoCollection and VideosInCollection in batch mode", new Throwable());}
        }
        if (syncLog.isInfoEnabled()) {
            new StringBuilder("Added ").append(syncStats.videoCollectionsAdded).append(" & updated ").append(syncStats.videoCollectionsUpdated).append(" VideoCollection with VideoInCollection relationships.");
        }
        return collectionWithTracksCount;
    }

    /**
     * For each API collection: stamp the artist, replace its video links in API order starting at
     * position 0, work out its free-tier state and bundle-name CSV, then upsert and count.
     */
    private Void saveVideoCollections(
            List<VideoCollection> apiCollections, Artist artist, Dao<VideosInCollection, Integer> vcrDao, AtomicInteger collectionWithTracksCount, Dao<Video, Integer> videoDao, Dao<VideoCollection, Integer> vcDao, SyncStats syncStats
    ) throws Exception {
        for (VideoCollection apiCollection : apiCollections) {
            // ensure correct artist id is set
            apiCollection.artistId = artist.id;

            QueryBuilder<VideosInCollection, Integer> selVideoCollectionRel = vcrDao.queryBuilder();
            selVideoCollectionRel.where().eq("videoCollection_id", apiCollection.id);

            List<VideosInCollection> collectionVideoRelations =
                    selVideoCollectionRel.query();

            List<Integer> collVideoIds = new ArrayList<>();
            for (VideosInCollection vcr : collectionVideoRelations) {
                collVideoIds.add(vcr.video.id);
            }

            // Counted on the API's item list, even for ids missing locally.
            if(apiCollection.items.size() > 0){
                collectionWithTracksCount.incrementAndGet();
            }

            // remove the existing relations before adding the current ones
            try {

                // A failure to remove old links is logged, and the new links are still created.
                ContentRelationDeleter.deleteRelations(vcrDao, "videoCollection_id", apiCollection.id);

            } catch (Throwable e){
                if(syncLog.isErrorEnabled()){
                    syncLog.error(
                            "Could not delete from VideosInCollection where videoCollection id = " + apiCollection.id, e
                    );
                }
            }

            // add relations for the collection's videos
            int j = 0;
            int videosFreeItemCount = 0;
            int videoCollectionSize = 0;
            Map<String, Integer> bundleCount = new HashMap<String, Integer>();

            for(Integer vId : apiCollection.items) {
                Video video = videoDao.queryForId(vId);
                if(video != null) {
                    videoCollectionSize = videoCollectionSize + 1;
                    // Positions rise only for videos found locally, so they stay contiguous from
                    // 0.
                    vcrDao.create(new VideosInCollection(video, apiCollection, j));

                    if(video.isFreeTier != null && video.isFreeTier)
                    {
                        ++videosFreeItemCount;
                    }

                    video.setBundleUniqueNames(database);
                    for(String u : video.getBundleUniqueNames()) {
                        if(bundleCount.containsKey(u)) {
                            int count = bundleCount.get(u);
                            bundleCount.put(u, count+1);
                        } else {
                            bundleCount.put(u, 1);
                        }
                    }
                    j++;
                } else {
                    if(syncLog.isErrorEnabled()) {
                        syncLog.error("Could not find video id '" + vId + "' referenced in videoCollection id '"+apiCollection.id+"', title '"+apiCollection.title+"'", new Throwable());
                    }
                }
            }

            ContentCollection.FreeTierState freeIndicator;

            // NONE is tested first, so a collection with no locally found videos gets NONE rather
            // than ALL. Example: 3 found videos with 1 free give SOME, and 3 free out of 3 give
            // ALL.
            if(videosFreeItemCount == 0)
                freeIndicator = ContentCollection.FreeTierState.NONE;
            else if(videosFreeItemCount == videoCollectionSize)
                freeIndicator = ContentCollection.FreeTierState.ALL;
            else
                freeIndicator = ContentCollection.FreeTierState.SOME;

            apiCollection.setFreeTierState(freeIndicator);

            // Unlike content collections, whitespace in bundle names is kept.
            apiCollection.setAtLeastOneVideoOnBundlesCSV(StringUtils.join(bundleCount.keySet(), ","));

            // persist collection
            Dao.CreateOrUpdateStatus status = vcDao.createOrUpdate(apiCollection);
            if (status.isCreated()) {
                syncStats.videoCollectionsAdded++;
            } else if (status.isUpdated()) {
                syncStats.videoCollectionsUpdated++;
            }
        }
        return null;
    }

    /**
     * Gets categories from API for each distinct artist and:
     * - deletes stale records from db that do not appear in API response
     */
    private void syncCategories(
            final List<Artist> artists, final SyncStats syncStats
    )
    throws IOException, InternetUnavailableException, RESTException, SQLException {

        // Without artists, the whole Category table is cleared without calling the API.
        if(artists == null || artists.size() == 0){
            TableUtils.clearTable(database.getConnectionSource(), Category.class);
        } else {

            Dao<Category, Integer> catDao = database.getDao(Category.class);
            final Dao<VideoCollectionsInCategory, Integer> vcicDao = database.getDao(VideoCollectionsInCategory.class);
            final Dao<ContentCollectionsInCategory, Integer> ccicDao = database.getDao(ContentCollectionsInCategory.class);

            database.getDao(VideoCollection.class);
            database.getDao(ContentCollection.class);

            for (Artist artist : artists) {
                if (artist != null) {
                    try {
                        if (syncLog.isInfoEnabled()) {
                            new StringBuilder("calling listArtistCategories() for artist '").append(artist.name).append("' (id ").append(artist.id).append(")...");
                        }

                        // With a null response, both the category list and the valid ids are null,
                        // so every stored category of the artist is deleted with its links.
                        CategoryListResponse response = apiResponseHandler.execute(apiClient.listArtistCategories(artist.id), new int[]{404});
                        List<Category> categories = null;
                        if (response != null) {
                            categories = response.getCategories();
                        }
                        if (categories == null) {
                            categories = new ArrayList<>();
                        }
                        if(syncLog.isDebugEnabled()){new StringBuilder("API response for artist '").append(artist.name).append("' (id ").append(artist.id).append(") has ")
                                .append(categories.size()).append(" categories. Removing any db items not in API response...");}

                        List<Integer> validCategoryIds = null;
                        if (response != null) {
                            validCategoryIds = response.getListOfCategoryIds();
                        }
                        deleteStaleRecords(
                                catDao, Category.getCategoriesForArtist(catDao, artist.id),
                                validCategoryIds,
                                // for each db category not in API response
                                new Action2<Category>() {
                                    @Override
                                    public void call(Category db) {
                                        // Links to video and content collections are removed
                                        // first. Each is in its own try, so one failure doesn't
                                        // stop the other or the category delete.
                                        removeCategoryRelations(db);
                                    }

                                    // remove relations
                                    private void removeCategoryRelations(Category db) {
                                        try {
                                            DeleteBuilder<VideoCollectionsInCategory, Integer> deleteRelations = vcicDao.deleteBuilder();
                                            deleteRelations.where().eq("category_id", db.id);
                                            deleteRelations.delete();
                                        } catch (Throwable e) {
                                            if(syncLog.isErrorEnabled()){syncLog.error("Could not delete from VideoCollectionsInCategory where category id = " + db.id, e);}
                                        }

                                        try {
                                            DeleteBuilder<ContentCollectionsInCategory, Integer> deleteRelations = ccicDao.deleteBuilder();
                                            deleteRelations.where().eq("category_id", db.id);
                                            deleteRelations.delete();
                                        } catch(Throwable e) {
                                            if(syncLog.isErrorEnabled()){syncLog.error("Could not delete from ContentCollectionsInCategory where category id = " + db.id, e);}
                                        }
                                    }
                                },
                                new Action2<Category>() {
                                    @Override
                                    public void call(Category category) {
                                        // record stat
                                        recordRemoval();
                                    }
                                    private void recordRemoval() {
                                        syncStats.recordCategoryRemoved();
                                    }
                                }
                        );

                        boolean hasAudioCategories = false;
                        boolean hasVideoCategories = false;
                        boolean hasArticleCategories = false;
                        // Each API category is stamped with this artist's id before it is saved.
                        for (Category category : categories) {
                            category.artistId = artist.id;

                            // Only insert category if there are collections in it
                            boolean hasAlbums = category.albumIds != null && category.albumIds.size() > 0;
                            boolean hasVideos = category.videoCollectionIds != null && category.videoCollectionIds.size() > 0;
                            boolean hasArticles = category.articleCollectionIds != null && category.articleCollectionIds.size() > 0;
                            // A category listing no albums, video collections or article
                            // collections is deleted by id instead of saved, so any earlier stored
                            // copy disappears. Example: a category whose three lists are null or
                            // empty ends with no row and no links.
                            if(!(hasAlbums || hasVideos || hasArticles)) {
                                DeleteBuilder<Category, Integer> deleteRelations = catDao.deleteBuilder();
                                deleteRelations.where().eq("id", category.id);
                                deleteRelations.delete();
                            } else {
                                Dao.CreateOrUpdateStatus status = catDao.createOrUpdate(category);
                                if (status.isCreated()) {
                                    // Counts only newly created categories.
                                    syncStats.recordCategoryUpdated();
                                }
                            }

                            // remove Collections in Category relations

                            try {
                                // Links are rebuilt for every API category, with the old ones
                                // removed first so that repeated syncs don't duplicate them.
                                DeleteBuilder<VideoCollectionsInCategory, Integer> deleteRelations = vcicDao.deleteBuilder();
                                deleteRelations.where().eq("category_id", category.id);
                                deleteRelations.delete();
                            } catch (Throwable e) {
                                if(syncLog.isErrorEnabled()){syncLog.error("Could not delete from VideoCollectionsInCategory where category id = " + category.id, e);}
                            }

                            try {
                                DeleteBuilder<ContentCollectionsInCategory, Integer> deleteRelations = ccicDao.deleteBuilder();
                                deleteRelations.where().eq("category_id", category.id);
                                deleteRelations.delete();
                            } catch (Throwable e) {
                                if(syncLog.isErrorEnabled()){syncLog.error("Could not delete from ContentCollectionsInCategory where category id = " + category.id, e);}
                            }

                            // store ArticleCollectionIds in categories
                            int articleIndex = 0;
                            // Article and album collections share the ContentCollectionsInCategory
                            // table but have separate counters, so an article and an album in one
                            // category can both sit at position 0. Only the id is set on the
                            // collection object used for the link.
                            if (category.articleCollectionIds != null) for (Integer articleCollectionId : category.articleCollectionIds) {
                                ContentCollection cc = new ContentCollection();
                                cc.setId(articleCollectionId);
                                ccicDao.create(new ContentCollectionsInCategory(cc, category, articleIndex));
                                articleIndex++;
                                hasArticleCategories = true;
                            }


                            // store AlbumIds in categories
                            int albumIndex = 0;
                            if (category.albumIds != null) for(Integer albumId : category.albumIds) {
                                ContentCollection cc = new ContentCollection();
                                cc.setId(albumId);
                                ccicDao.create(new ContentCollectionsInCategory(cc, category, albumIndex));
                                albumIndex++;
                                hasAudioCategories = true;
                            }

                            // store VideoCollectionIds in categories
                            int videoIndex = 0;
                            // Video collection links go to their own table and are positioned from
                            // 0.
                            if (category.videoCollectionIds != null) for(Integer videoCollectionId : category.videoCollectionIds) {
                                VideoCollection vc = new VideoCollection();
                                vc.id = videoCollectionId;
                                vcicDao.create(new VideoCollectionsInCategory(vc, category, videoIndex));
                                videoIndex++;
                                hasVideoCategories = true;
                            }
                        }

                        Dao<Artist, Integer> artistDao = database.getDao(Artist.class);

                        // Each flag is true when any category of the artist listed that kind. It
                        // is written when the stored value is null or differs, with the 1 or 0
                        // inlined into the SQL and the id bound as a parameter.
                        boolean audioUpdate = artist.hasAudioCategories == null || !artist.hasAudioCategories.booleanValue() == hasAudioCategories;
                        if(audioUpdate) {
                            artist.hasAudioCategories = hasAudioCategories;
                            // update Artist.hasAudioCategories
                            String updateRawSql = "UPDATE " + Artist.class.getSimpleName() + " SET hasAudioCategories = " + (hasAudioCategories ? "1": "0") + " WHERE id = ? ";

                            artistDao.updateRaw(updateRawSql, artist.id + "");
                        }

                        boolean videoUpdate = artist.hasVideoCategories == null || !artist.hasVideoCategories.booleanValue() == hasVideoCategories;
                        if(videoUpdate){
                            // update Artist.hasVideoCategories
                            artist.hasVideoCategories = hasVideoCategories;

                            String updateRawSql = "UPDATE " + Artist.class.getSimpleName() + " SET hasVideoCategories = " + (hasVideoCategories ? "1": "0") + " WHERE id = ? ";

                            artistDao.updateRaw(updateRawSql, artist.id + "");
                        }


                        boolean articleUpdate = artist.hasArticleCategories == null || !artist.hasArticleCategories.booleanValue() == hasArticleCategories;
                        if (articleUpdate) {
                            // update Artist.hasArticleCategories
                            artist.hasArticleCategories = hasArticleCategories;

                            String updateRawSql = "UPDATE " + Artist.class.getSimpleName() + " SET hasArticleCategories = " + (hasArticleCategories ? "1" : "0") + " WHERE id = ? ";

                            artistDao.updateRaw(updateRawSql, artist.id + "");
                        }

                        if(syncLog.isInfoEnabled()){new StringBuilder("synced categories, imageDownloader stats:").append(imageDownloader.getStats());}

                    } catch(InternetUnavailableException e){
                        if(syncLog.isWarnEnabled()){new StringBuilder("InternetUnavailableException syncing categories for artist '").append(artist.name).append("' (id ").append(artist.id).append(")");}
                        throw e;
                    } catch (InterruptedIOException e) {
                        throw e;
                    } catch (IOException | RESTException | SQLException e) {
                        // Reported and rethrown, so a category failure aborts the sync.
                        errorReporter.report("Exception syncing categories for artist '"+artist.name+"' (id " + artist.id + ")", e);
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Null when the url doesn't match the pattern or yields an empty id.
     */
    public static final String getYoutubeThumbnailUrl(String url) {
        String mediaId = getYoutubeVideoId(url);

        String thumbnailUrl = null;
        if (mediaId != null && mediaId.length() > 0) {
            thumbnailUrl = buildYoutubeThumbnailUrl(mediaId);
        }

        return thumbnailUrl;
    }

    static final Pattern youtubeUrlPattern = Pattern.compile("^((?:https?:)?\\/\\/)?((?:www|m)\\.)?((?:youtube\\.com|youtu\\.be))(\\/(?:[\\w\\-\\?\\&\\=]+v=|embed\\/v=|embed|v\\/)?)([\\w\\-]+)(\\S+)?$");

    @Nullable
    public static final String getYoutubeVideoId(String url) {
        String result = null;
        // Null or empty input returns null without running the matcher.
        if (url != null && url.length() > 0) {
            Matcher matcher = youtubeUrlPattern.matcher(url);
            if (matcher.matches()) {
                result = matcher.group(5);
            }
        }
        return result;
    }

    public static final String buildYoutubeThumbnailUrl(String mediaId) {
        String thumbnailUrl = null;
        if (mediaId != null && mediaId.length() > 0) {
            // Builds the high-quality default thumbnail address on YouTube's image host; no
            // request is made.
            thumbnailUrl = "https://img.youtube.com/vi/" + mediaId + "/hqdefault.jpg";
        }
        return thumbnailUrl;
    }

    /*
     *  ==================================================================================
     *                                  END SYNCHRONISE
     *  ==================================================================================
     */

    /*
     *  ==================================================================================
     *                                  HOUSEKEEPING
     *  ==================================================================================
     */

    /**
     * Returns the id of the given model.
     */
    private static <ID> ID getEntityId(BaseModel<ID> model, Dao dao) {
        // Used as the key extractor in deleteStaleRecords, so stale checks compare each model's id
        // as read through its DAO.
        return model.getId(dao);
    }

    /**
     * Deletes DB records that no longer appear in the API response, calling the given actions
     * before and after each delete.
     */
    private <T extends BaseModel<ID>, ID> void
    deleteStaleRecords(
            Dao<T,ID> dao, List<T> localItems, List<ID> validKeys,
            Action2<T> relatedRecordsDeleter, Action2<T> deleteListener)
    throws SQLException
    {
        // Compares by id. A null validKeys counts as no valid ids, so every local item is deleted.
        // Example: local ids 1, 2 and 3 with valid ids 2 and 4 delete 1 and 3.
        deleteStaleRecordsByKey(dao, localItems, SyncManager::getEntityId,
                validKeys, relatedRecordsDeleter, deleteListener);
    }
    /**
     * For each local item whose key is not in validKeys, runs relatedRecordsDeleter, deletes the
     * row, then runs deleteListener. Keys are compared with List.contains, so by equals. A null
     * localItems does nothing.
     */
    private <T extends BaseModel<?>, CompareType> void
    deleteStaleRecordsByKey(
            Dao<T,?> dao, List<T> localItems, KeyExtractor<T, Dao<T,?>, CompareType> keyExtractor,
            List<CompareType> validKeys, Action2<T> relatedRecordsDeleter, Action2<T> deleteListener
    ) throws SQLException {
        // for each item in db result that cannot be found in API response
        if (localItems != null) {
            for (T staleItem : localItems) {
                CompareType key = keyExtractor.invoke(staleItem, dao);
                if(validKeys == null || !validKeys.contains(key)){
                    if (relatedRecordsDeleter != null) {
                        relatedRecordsDeleter.call(staleItem);
                    }
                    // An SQLException here propagates and leaves the remaining items untouched.
                    dao.delete(staleItem);
                    if (syncLog.isInfoEnabled()) {
                        new StringBuilder("  deleted db record for '").append(staleItem.getClass().getSimpleName()).append("' id ").append((Object) staleItem.getId(dao)).append(" not in API response.");
                    }

                    if(deleteListener != null){
                        // Runs only after a successful delete, so counters built on it count only
                        // rows actually removed.
                        deleteListener.call(staleItem);
                    }
                }
            }
        }
    }

    /**
     * Queues downloads for the content of every audio collection marked for offline sync.
     */
    public final void downloadOutstandingTracks(AppLog appLog, SyncStats syncStats) {
        // Goes through every audio collection and queues each content item of those flagged for
        // offline sync; appLog.queueDownload returns true when it queued something. The queue is
        // saved and started once, and only if something was queued.
        boolean queued = false;
        try {
            for (ContentCollection collection : ContentCollection.getAllContentCollectionsOfContentType(database,
                    Content.ContentType.AUDIO)) {
                // A null flag counts as not requested.
                if (collection.getOfflineSyncRequested() != null && collection.getOfflineSyncRequested()) {
                    if (AppLog.logger.isDebugEnabled()) {
                        new StringBuilder("Audio ContentCollection '").append(collection.getTitle()).append("' (id: ")
                                .append(collection.getId()).append(") is set to sync...");
                    }
                    // A flagged collection with a null id is skipped.
                    if (collection.getId() != null) {
                        for (Content content : ContentInCollection.getAllContentWithinCollectionForCollectionId(database,
                                collection.getId(), collection.isNews())) {
                            if (appLog.queueDownload(content)) {
                                if (syncStats != null) {
                                    syncStats.recordDownloadQueued();
                                }
                                queued = true;
                            }
                        }
                    }
                    continue;
                }
                if (AppLog.logger.isDebugEnabled()) {
                    new StringBuilder("Audio ContentCollection '").append(collection.getTitle()).append("' (id: ")
                            .append(collection.getId()).append(") is not set to sync");
                }
            }
            // If an SQLException ended the loop, this is skipped, so items queued so far are
            // neither saved nor started here.
            if (queued) {
                appLog.saveDownloadQueue();
                appLog.startDownloads();
            }
        } catch (SQLException e) {
            if (AppLog.logger.isErrorEnabled()) {
                AppLog.logger.error("SyncManager.downloadOutstandingTracks()",
                        "error looping around albums and calling downloadOfflineTracks(). db version: 25", e);
            }
        }
    }

    /*
     *  ==================================================================================
     *                                  FAVOURITE / PLAYLIST
     *  ==================================================================================
     */

    private void syncFavourites(SyncStats syncStats) throws SQLException, IOException {
        // Only the "favourites" playlist is synchronised.
        syncPlaylist("favourites", syncStats);
    }

    /**
     * Pushes locally changed tracks of the playlist to the API, then merges the API's track list
     * into the db record.
     */
    private void syncPlaylist(String name, SyncStats syncStats) throws SQLException, IOException {
        // Works in two phases: first it pushes each pending track change to the API, then it reads
        // the API's list and merges it into the stored playlist. Pending tracks are protected in
        // the merge, so a change not yet pushed is not undone.
        Dao playlistDao = database.getDao(Playlist.class);
        Playlist playlist = Playlist.getOneByName(playlistDao, name);
        boolean changed = false;
        Collection<Integer> localTrackIds;
        if (playlist != null) {
            // Same collection as playlist.trackIds, not a copy, so removals and additions through
            // either name affect both.
            localTrackIds = playlist.trackIds;
            if (playlist.notSyncedTrackIds != null && playlist.notSyncedTrackIds.size() > 0) {
                if (favouriteTracer.isDebugEnabled()) {
                    new StringBuilder("SyncManager.syncPlaylist('").append(name).append("')");
                    new StringBuilder().append(playlist.notSyncedTrackIds.size())
                            .append("unsynced track, syncing one by one...");
                }
                // Ids whose push succeeded. They leave notSyncedTrackIds only after the loop, so
                // the list being iterated is not changed inside it.
                List<Integer> syncedTrackIds = new ArrayList<>();
                for (Integer trackId : playlist.notSyncedTrackIds) {
                    Call<Void> call;
                    // Whether a pending track is added or removed follows its current local state:
                    // present in trackIds means add, absent means remove.
                    if (localTrackIds.contains(trackId)) {
                        if (favouriteTracer.isDebugEnabled()) {
                            new StringBuilder("SyncManager.syncPlaylist('").append(name).append("')");
                            new StringBuilder("calling retrofitClient.addToPlaylist() with unsyncedTrackId ")
                                    .append(trackId).append("...");
                        }
                        call = apiClient.addToPlaylist(name, trackId);
                    } else {
                        if (favouriteTracer.isDebugEnabled()) {
                            new StringBuilder("SyncManager.syncPlaylist('").append(name).append("')");
                            new StringBuilder("calling retrofitClient.removeFromPlaylist() with unsyncedTrackId ")
                                    .append(trackId).append("...");
                        }
                        call = apiClient.removeFromPlaylist(name, trackId);
                    }
                    try {
                        Response<Void> response = call.execute();
                        // 200, 404 and 409 all count as synced; any other code leaves the track
                        // pending for the next sync. Exceptions are reported and also leave it
                        // pending, while an interruption ends the method.
                        if (response.code() != 200 && response.code() != 404 && response.code() != 409) {
                            continue;
                        }
                        syncedTrackIds.add(trackId);
                    } catch (InterruptedIOException e) {
                        throw e;
                    } catch (Throwable e) {
                        errorReporter.report("Exception adding/removing trackId '" + trackId + "' from playlist '" + name + "'", e);
                    }
                }
                if (favouriteTracer.isDebugEnabled() && syncedTrackIds.size() > 0) {
                    new StringBuilder("SyncManager.syncPlaylist('").append(name).append("')");
                    new StringBuilder("synced ").append(syncedTrackIds.size()).append("track favouritings up to API.");
                }
                boolean removed = false;
                for (Integer trackId : syncedTrackIds) {
                    // trackId is an Integer, so remove takes the value, not an index.
                    if (playlist.notSyncedTrackIds.remove(trackId)) {
                        removed = true;
                    }
                }
                if (removed) {
                    // Written once after the loop, and only if a pending id was actually removed.
                    playlistDao.update(playlist);
                }
            }
        } else {
            localTrackIds = null;
        }
        // Fetched after the push phase. An IOException here propagates to sync, which logs it
        // unless it is an interruption.
        Response response = apiClient.getPlaylist(name).execute();
        if (response.code() == 200) {
            // The body is read as a JSON object with a "tracks" array whose entries carry a
            // numeric trackId.
            JsonArray tracks = ((JsonElement) response.body()).getAsJsonObject().getAsJsonArray("tracks");
            List<Integer> apiTrackIds = new ArrayList<>();
            if (tracks != null && tracks.size() > 0) {
                for (JsonElement element : tracks) {
                    try {
                        BigInteger trackId = element.getAsJsonObject().getAsJsonPrimitive("trackId")
                                .getAsBigInteger();
                        if (trackId != null) {
                            // BigInteger.intValue keeps the low-order 32 bits, so ids beyond the
                            // int range wrap.
                            apiTrackIds.add(Integer.valueOf(trackId.intValue()));
                        }
                    } catch (Throwable e) {
                        // skip entries without a numeric trackId
                    }
                }
            }
            // Removes local tracks that are neither pending nor in the API list. Iterating a copy
            // lets the original change inside the loop. Example: local 1, 2 and 3 with 3 pending
            // and API 1 and 4 removes 2 and keeps 3.
            if (playlist != null && playlist.trackIds != null && playlist.trackIds.size() > 0) {
                Iterator<Integer> iterator = new ArrayList<>(playlist.trackIds).iterator();
                boolean removed = false;
                while (iterator.hasNext()) {
                    Integer trackId = iterator.next();
                    if (!playlist.notSyncedTrackIds.contains(trackId) && !apiTrackIds.contains(trackId)) {
                        playlist.trackIds.remove(trackId);
                        syncStats.recordFavouriteRemoved();
                        if (localTrackIds != null) {
                            localTrackIds.remove(trackId);
                        }
                        removed = true;
                    }
                }
                if (removed) {
                    playlistDao.update(playlist);
                }
            }
            // An empty API list adds nothing and creates no playlist; after the removals above, a
            // stored playlist then keeps only its pending tracks.
            if (apiTrackIds.size() > 0) {
                if (playlist == null) {
                    if (favouriteTracer.isDebugEnabled()) {
                        new StringBuilder("SyncManager.syncPlaylist('").append(name).append("')");
                    }
                    // A playlist is created here only when the API lists at least one track.
                    playlist = new Playlist();
                    playlist.name = name;
                    changed = true;
                }
                if (playlist.trackIds == null) {
                    playlist.trackIds = new ArrayList<>();
                }
                if (playlist.notSyncedTrackIds == null) {
                    playlist.notSyncedTrackIds = new ArrayList<>();
                }
                for (Integer trackId : apiTrackIds) {
                    // Skips tracks already present and pending ones, whose local state wins. When
                    // the playlist existed, localTrackIds is its trackIds, so an id listed twice
                    // by the API is added once. Continuing the example, 4 is added, giving 1, 3
                    // and 4.
                    if (localTrackIds != null && localTrackIds.contains(trackId)
                            || playlist.notSyncedTrackIds != null && playlist.notSyncedTrackIds.contains(trackId)) {
                        continue;
                    }
                    playlist.trackIds.add(trackId);
                    if (favouriteTracer.isDebugEnabled()) {
                        new StringBuilder("SyncManager.syncPlaylist('").append(name).append("')");
                        new StringBuilder("added trackId ").append(trackId);
                    }
                    syncStats.recordFavouriteAdded();
                    changed = true;
                }
                if (changed) {
                    // createOrUpdate covers both a playlist created here and one already stored.
                    playlistDao.createOrUpdate(playlist);
                }
            }
            return;
        }
        // Any status other than 200 is reported, and the stored playlist keeps only the changes
        // made in the push phase.
        errorReporter.report("getPlaylist('" + name + "') returned unexpected httpStatus '" + response.code() + "'");
    }

    /**
     * Writes the change locally first, then, when online, sends it in the background and returns
     * at once. Offline, the track is marked pending for the next syncPlaylist. Online, its pending
     * state is left as it is unless the call fails.
     */
    public final void setFavourite(final Integer trackId, final boolean favourite
    ){
        if(favouriteTracer.isDebugEnabled()){new StringBuilder("called with favourite: ").append(favourite).append(", trackId: ").append(trackId);}

        if (requestShutdown) {
            return;
        }
        // A null trackId is reported and nothing is written or sent.
        if (trackId == null) {
            errorReporter.report("setFavourite() called with null trackId", new Throwable());
        } else {
            // TRUE marks the track pending, and null leaves the pending list unchanged.
            final Boolean failedOnlineSync;
            boolean online = getHandlerState().isOnline();
            if(!online){
                failedOnlineSync = Boolean.TRUE;
            } else {
                failedOnlineSync = null;
            }
            // A failed local write is only logged; the online call is still made.
            try {
                updateFavouriteRecord(trackId, favourite, failedOnlineSync);
            } catch (Throwable e) {
                favouriteTracer.error("Could not update db to mark track favourite", e);
            }
            // online was read once above, so the local write and the decision to send agree even
            // if connectivity changes in between.
            if (online) {


                Observable<Response<Void>> call;
                if(favourite){
                    call= apiClient.addToPlaylistRx("favourites", trackId);
                } else {
                    call= apiClient.removeFromPlaylistRx("favourites", trackId);
                }
                if(favouriteTracer.isDebugEnabled()){new StringBuilder("creating observable... current Thread: ").append(Thread.currentThread().getName());}


                // Both the call and its handling run on the io scheduler, so the callback methods
                // are invoked off the caller's thread.
                call
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(new Observer<Response<Void>>() {

                    @Override
                    public void onNext(Response<Void> response) {


                        handleResponse(response);
                    }

                    private void handleResponse(Response<Void> response) {
                        if(favouriteTracer.isDebugEnabled()){new StringBuilder("response code: ").append(response.code()).append(", called on Thread: ").append(Thread.currentThread().getName());}

                        if(response == null){
                                onError(new RESTException(null, "response null"));
                        } else if (response.code() == 200
                                || response.code() == 404
                                || response.code() == 409) {

                            // callback is read when the response arrives, so a callback set after
                            // this call still gets it. It is given a null Call.
                            if (callback != null) {
                                callback.onResponse(null, response);
                            }
                        } else {
                            // Any other status goes through this observer's own onError, which
                            // marks the track pending and tells callback of the failure.
                            onError(new RESTException(response.code(), response.message()));
                        }
                    }

                    @Override
                    public void onCompleted() {
                        if(favouriteTracer.isDebugEnabled()){new StringBuilder("called on Thread: ").append(Thread.currentThread().getName());}
                    }

                    @Override
                    public void onError(Throwable e) {
                        if(favouriteTracer.isDebugEnabled()){new StringBuilder("called on Thread: ").append(Thread.currentThread().getName());}

                        if(favouriteTracer.isErrorEnabled()){
                            favouriteTracer.error("Error calling " + (favourite ? "add to" : "remove from") + " playlist 'favourites' " +
                                    "for track '" + trackId + "', mLastReturnedUserId: '" + lastReturnedUserId + "'. Thread: " +
                                    Thread.currentThread().toString(), e);
                        }

                        // mark the track as not synced so the next sync retries it
                        try {
                            // favourite is passed again as well; since the local write above
                            // already applied it, only the pending list changes here.
                            updateFavouriteRecord(trackId, favourite, Boolean.TRUE);
                        } catch (Throwable t) {
                            favouriteTracer.error("Could not update db to mark track favourite after API error", t);
                        }

                        if (callback != null) {
                            callback.onFailure(null, e);
                        }
                    }
                });

                if(favouriteTracer.isDebugEnabled()){new StringBuilder("observable started, current Thread: ").append(Thread.currentThread().getName());}
            }  else {
                if(favouriteTracer.isDebugEnabled()){new StringBuilder("no internet. Current Thread: ").append(Thread.currentThread().getName());}
            }
        }



    } // setFavourite

    private void updateFavouriteRecord(Integer trackId, boolean favourite, Boolean failedOnlineSync) throws SQLException {
        if (favouriteTracer.isDebugEnabled()) {
            new StringBuilder("Updating db record for track ").append(trackId).append(" to set favourite: ").append(favourite)
                    .append(" and setOfflineFavourite: ").append(failedOnlineSync).append(". Thread: ")
                    .append(Thread.currentThread().getName());
        }
        // Applies the change to the "favourites" playlist.
        updatePlaylist("favourites", trackId, favourite, failedOnlineSync);
    }

    /**
     * Creates the playlist when it is missing and fills null lists. Adding a present track or
     * removing an absent one changes nothing. failedOnlineSync TRUE adds the track to
     * notSyncedTrackIds, FALSE removes it, and null leaves it. The row is written only if
     * something changed. Example: adding a track already present with a null failedOnlineSync
     * writes nothing.
     */
    private void updatePlaylist(String playlistName, Integer trackId, boolean add, Boolean failedOnlineSync) throws SQLException {
        if (favouriteTracer.isDebugEnabled()) {
            new StringBuilder("called with playlistName: '").append(playlistName).append("', trackId: ").append(trackId)
                    .append(", add: ").append(add).append(", failedOnlineSync: ").append(failedOnlineSync);
        }
        Dao playlistDao = database.getDao(Playlist.class);
        boolean changed = false;
        Playlist playlist = Playlist.getOneByName(playlistDao, playlistName);
        if (playlist == null) {
            if (favouriteTracer.isDebugEnabled()) {
                new StringBuilder("playlistName: '").append(playlistName).append("' not in db, creating...");
            }
            playlist = new Playlist();
            playlist.name = playlistName;
            changed = true;
        }
        if (playlist.trackIds == null) {
            playlist.trackIds = new ArrayList<>();
        }
        if (playlist.notSyncedTrackIds == null) {
            playlist.notSyncedTrackIds = new ArrayList<>();
        }
        if (add) {
            if (playlist.trackIds.contains(trackId)) {
                if (favouriteTracer.isWarnEnabled()) {
                    new StringBuilder("SyncManager.updatePlaylist('").append(playlistName).append("')");
                    new StringBuilder("track ").append(trackId)
                            .append(" already exists in playlist from db, not adding again.");
                }
            } else {
                if (favouriteTracer.isDebugEnabled()) {
                    new StringBuilder("SyncManager.updatePlaylist('").append(playlistName).append("')");
                    new StringBuilder("adding track ").append(trackId).append(" to playlist...");
                }
                playlist.trackIds.add(trackId);
                changed = true;
            }
        } else if (!playlist.trackIds.contains(trackId)) {
            if (favouriteTracer.isWarnEnabled()) {
                new StringBuilder("SyncManager.updatePlaylist('").append(playlistName).append("')");
                new StringBuilder("track ").append(trackId).append(" not already in playlist from db, cannot remove");
            }
        } else {
            if (favouriteTracer.isDebugEnabled()) {
                new StringBuilder("SyncManager.updatePlaylist('").append(playlistName).append("')");
                new StringBuilder("removing track ").append(trackId).append(" from playlist...");
            }
            // Integer argument, so List.remove drops the value rather than an index.
            playlist.trackIds.remove(trackId);
            changed = true;
        }
        if (Boolean.TRUE.equals(failedOnlineSync)) {
            if (favouriteTracer.isDebugEnabled()) {
                new StringBuilder("SyncManager.updatePlaylist('").append(playlistName).append("')");
                new StringBuilder("failedOnlineSync is TRUE, checking track ").append(trackId)
                        .append(" is in notSyncedTrackIds...");
            }
            if (!playlist.notSyncedTrackIds.contains(trackId)) {
                playlist.notSyncedTrackIds.add(trackId);
                changed = true;
            }
        } else if (Boolean.FALSE.equals(failedOnlineSync)) {
            if (favouriteTracer.isDebugEnabled()) {
                new StringBuilder("SyncManager.updatePlaylist('").append(playlistName).append("')");
                new StringBuilder("failedOnlineSync is FALSE, removing track ").append(trackId)
                        .append(" from notSyncedTrackIds...");
            }
            if (playlist.notSyncedTrackIds.contains(trackId)) {
                playlist.notSyncedTrackIds.remove(trackId);
                changed = true;
            }
        }
        if (changed) {
            playlistDao.createOrUpdate(playlist);
        }
    }


    /*
     *  ==================================================================================
     *                                  OFFLINE TRACKS
     *  ==================================================================================
     */

    /**
     * Unsets the offline attribute of audio content for all albums of the given artists,
     * or of all artists in the db if none are given.
     *
     * @return true if at least one album call resulted in downloads
     */
    public final boolean setArtistsOffline(
            // action data:
            @Nullable final List<Artist> artists,
            // required:
            AppLog appLog,
            // outcome listeners
            @Nullable Subscriber<? super AppLog.DownloadCallback> deletingSubscriber,
            AppLog.DownloadCallback downloadCallback
    ) {
        if (AppLog.logger.isDebugEnabled()) {new StringBuilder("called with offline: false, artists: ").append(artists == null ? "null" : (Object) artists.size());}

        if (requestShutdown) {
            return false;
        }

        boolean at_least_one_album_call_resulted_in_downloads = false;

        // Null means every artist in the database. If that query fails, no collections are
        // touched, but appLog and the subscriber are still finished below.
        List<Artist> useArtists = artists;
        if (useArtists == null) {
            try {
                Dao<Artist, Integer> dao = Artist.getDao(database);
                useArtists = dao.queryForAll();
            } catch (SQLException e) {
                if(AppLog.logger.isErrorEnabled()){AppLog.logger.error("SyncManager.setArtistsOffline()", "error querying db for list of artists", e);}
            }
        }

        if (useArtists != null && useArtists.size() > 0) {
            // Tracked once per call that has at least one artist, before any deletion.
            analyticsTracker.track(Analytics.Event.remove_download_audio_all);

            for (Artist artist : useArtists) {
                if (artist != null) {
                    List<ContentCollection> collections = null;
                    try {
                        collections = ContentCollection.getContentCollectionsForArtistWithContentType(database, artist.id, Content.ContentType.AUDIO);
                    } catch (SQLException e) {
                        if(AppLog.logger.isErrorEnabled()){AppLog.logger.error("SyncManager.setArtistsOffline()", "Error querying db for list of ContentCollection for artist.", e);}
                    }

                    // collections is null only when its query failed, which was logged.
                    if (collections != null) {
                        if(AppLog.logger.isDebugEnabled()){new StringBuilder("Audio Content Collections: ").append(collections == null ? "null" : (Object) collections.size());}

                        for (ContentCollection collection : collections) {

                            // Once the subscriber unsubscribes, the remaining collections are
                            // skipped, though the loop still runs through them.
                            if (deletingSubscriber != null && deletingSubscriber.isUnsubscribed()) {
                                if(AppLog.logger.isDebugEnabled()){
                                    new StringBuilder("deletingSubscriber.isUnsubscribed(): ").append(deletingSubscriber.isUnsubscribed()).append(", not calling setAlbumOffline() on album: ").append(collection);
                                    new Throwable();
                                }
                                continue;
                            }

                            // setArtistsOffline always passes false, and setAlbumOffline queues
                            // downloads only when offline is true. b is therefore false here, and
                            // this method returns false.
                            boolean b = setAlbumOffline(
                                    collection.getId(), false, appLog, deletingSubscriber, downloadCallback
                            );
                            if (!at_least_one_album_call_resulted_in_downloads && b) {
                                at_least_one_album_call_resulted_in_downloads = true;
                            }
                        }
                    }
                } else {
                    if(AppLog.logger.isErrorEnabled()){AppLog.logger.error("SyncManager.setArtistOffline()", "called with null artist", new Throwable());}
                }
            } // end-artists
        }

        if (appLog != null) {
            // Called even when no artist or collection was processed.
            appLog.finishUpdate(true, true);
        }

        if (deletingSubscriber != null) {
            if(AppLog.logger.isDebugEnabled()){ new StringBuilder(" done looping around artist's albums, calling deletingSubscriber.onCompleted()... Thread: ").append(Thread.currentThread().getName());}
            // onCompleted is sent even if the subscriber had unsubscribed.
            deletingSubscriber.onCompleted();
        }

        return at_least_one_album_call_resulted_in_downloads;
    }

    /**
     * With offline true, sets the flag first, then queues the collection's content and returns
     * whether anything was queued. With offline false, asks AppLog to delete the downloads and
     * clears the flag only if the subscriber is absent or still subscribed. Null ids, missing
     * collections and SQL errors are logged and give false.
     */
    public final boolean setAlbumOffline(
            final Integer cOllectionId,
            final boolean offline,
            AppLog appLog,
            Subscriber<? super AppLog.DownloadCallback> subscriber,
            AppLog.DownloadCallback dCallback
    ) {
        if (AppLog.logger.isDebugEnabled()) {new StringBuilder("called with offline: ").append(offline).append(", albumId: ").append(cOllectionId);}

        if(requestShutdown) {
            return false;
        }
        boolean at_least_one_track_was_queued_for_download = false;

        if (cOllectionId != null) {

            try {
                ContentCollection collection;
                if (offline) {
                     // The flag is written before appLog is checked. With a null appLog the
                     // collection stays flagged, and a later sync's downloadOutstandingTracks
                     // picks it up if it is an audio collection.
                     collection = updateAlbumOfflineRecord(cOllectionId, offline);
                }else {
                     collection = ContentCollection.getContentCollectionById(database, cOllectionId);
                }

                if (collection != null) {
                    if (appLog != null) {
                        // Items are looked up by collection id, with isNews passed through to the
                        // query.
                        List<Content> contents = ContentInCollection.getAllContentWithinCollectionForCollectionId(database,cOllectionId,collection.isNews());

                        if (offline) {
                            at_least_one_track_was_queued_for_download = appLog.queueDownloads(contents);
                        } else {
                            // A copy of the list is handed to the deletion.
                            deleteOfflineTracks(
                                    new ArrayList<Content>(contents),
                                    appLog, subscriber, dCallback);
                        }
                        if (!offline) {
                            // only mark the album as not offline if the deletion was not cancelled
                            if (subscriber == null || !subscriber.isUnsubscribed()) {
                                // Cleared after the deletion call returns; an unsubscribed
                                // subscriber leaves the collection flagged.
                                updateAlbumOfflineRecord(cOllectionId, offline);
                            }
                        }
                    } else {
                        if(AppLog.logger.isErrorEnabled()){AppLog.logger.error("SyncManager.setAlbumOffline()", "called with offline: " + offline + ", albumId: " + cOllectionId + " with null downloadHelper", new Throwable());}
                    }
                } else {
                    if(AppLog.logger.isErrorEnabled()){AppLog.logger.error("SyncManager.setAlbumOffline()", "Album.getById("+ cOllectionId +") returned null", new Throwable());}
                }

            } catch (SQLException se) {
                if(AppLog.logger.isErrorEnabled()){ AppLog.logger.error("SyncManager.setAlbumOffline()", "could not query db for album id '" + cOllectionId + "'", se);}
            }
        } else {
            if(AppLog.logger.isErrorEnabled()){AppLog.logger.error("SyncManager.setAlbumOffline()", "called with null albumId", new Throwable());}
        }
        return at_least_one_track_was_queued_for_download;
    }
    /**
     * Writes the flag only when it differs from the stored value, including a null stored value,
     * binding 1 or 0 and the id as strings; the returned object carries the new value. When the
     * collection is missing, logs and returns null.
     */
    private ContentCollection updateAlbumOfflineRecord(
            Integer cOllectionId, boolean offline
    ) throws SQLException {
        Dao<ContentCollection, Integer> contentCollectionDao = database.getDao(ContentCollection.class);

        ContentCollection cc = ContentCollection.getContentCollectionById(database, cOllectionId);
        if (cc != null) {
            // A null stored flag never equals the Boolean, so it is written as well.
            if (!Boolean.valueOf(offline).equals(cc.getOfflineSyncRequested())) {
                if (AppLog.logger.isDebugEnabled()) {new StringBuilder("ContentCollection.offlineSyncRequested: ").append(cc.getOfflineSyncRequested()).append(" and offline: ").append(offline).append(", updating...");}

                String updateRawSql = "UPDATE " + ContentCollection.class.getSimpleName() + " SET offlineSyncRequested = ? WHERE id = ? ";
                String offlineString = String.valueOf(offline ? 1 : 0);

                contentCollectionDao.updateRaw(updateRawSql, offlineString, String.valueOf(cOllectionId));

                cc.setOfflineSyncRequested(offline);

            } else {
                if (AppLog.logger.isDebugEnabled()) {new StringBuilder("ContentCollection.offlineSyncRequested: ").append(cc.getOfflineSyncRequested()).append(" and offline: ").append(offline).append(" - no change.");}
            }
        } else {
            if(AppLog.logger.isErrorEnabled()){AppLog.logger.error("SyncManager.updateAlbumDBRecordOffline()", "Could not find ContentCollection.id " + cOllectionId, new Throwable());}
        }
        return cc;
    }
    private static void deleteOfflineTracks(
            final ArrayList<Content> items,
            // action data
            AppLog log,
            // outcome listeners
            Subscriber<? super AppLog.DownloadCallback> subscriber,
            AppLog.DownloadCallback callback
    ) {
        if (log == null) {
            if(AppLog.logger.isErrorEnabled()){AppLog.logger.error("syncManager.deleteOfflineTracks()", "called with null downloadHelper" , new Throwable());}
        } else {
            // Converts the items to OfflineTrack and leaves the deletion, and the subscriber and
            // callback, to AppLog.
            List<OfflineTrack> tracks = OfflineTrack.fromContents(items);

            if(AppLog.logger.isDebugEnabled()){new StringBuilder("checking if any of the passed ").append(tracks.size()).append(" tracks need to be deleted by calling deleteEncryptedDownloads()...");}

            log.deleteEncryptedDownloads(tracks, subscriber, callback);
        }
    }

    /*
     *  ==================================================================================
     *                                API / AUTH / APP LIFECYCLE
     *  ==================================================================================
     */

    /**
     * Requests shutdown, interrupts any running sync and waits for it to finish,
     * then runs the given runnable.
     */
    public final void shutdownAndRun(
            Runnable runnable
    ) {
        // Set before anything else, so a sync starting from now on returns at once, and favourite
        // and offline calls return early.
        requestShutdown = true;
        PlaybackLogManager.shutdown();

        // Nothing to wait for when no sync holds the lock or no sync thread is recorded.
        if (requestLock == null || !requestLock.isLocked() || syncThread == null) {
        } else {
            // If the interrupt surfaces in sync as an InterruptedIOException, sync reports FAILED
            // and returns without rethrowing.
            syncThread.interrupt();

            // Blocks until the running sync releases the lock, then releases it at once so this
            // thread doesn't keep it.
            requestLock.lock();
            requestLock.unlock();
        }

        // Runs on the calling thread after any running sync has ended.
        runnable.run();
    }

    public final void flushPlaybackLog() {
        playbackLogManager.flush();
    }

    private InternetChecker.ApiHandlerState getHandlerState() {
        return apiResponseHandler.getHandlerState();
    }

    /*
     *  ==================================================================================
     *                                ACCESSORS
     *  ==================================================================================
     */

    public final PlaybackLogManager getPlaybackLogManager(){return playbackLogManager;}
    /**
     * Replaces any earlier callback. Null stops outcome reporting for later responses, including
     * those already in flight.
     */
    public final void setFavouriteCallback(@Nullable Callback<Void> callback){this.callback = callback;}
    /**
     * True from the first completed sync onward.
     */
    public final boolean isSyncComplete(){return syncComplete;}

    public final long getSyncStartTime() {return syncStartTime;}
    /**
     * Null before any sync has saved artists; otherwise the map from the last sync that did.
     */
    public final Map<Integer, String> getArtistCleanNames() {return artistCleanNames;}

    /**
     * Counters filled during one sync and summarised by describe. Only artist additions and
     * removals set changed and add to updatedArtistIds; the other record methods just bump their
     * counters.
     */
    public static final class SyncStats {

        /**
         * Distinct ids of artists added or removed in this sync; null ids are never stored.
         */
        public List<Integer> updatedArtistIds = new ArrayList<>();

        /**
         * True once an artist is added or removed, and describe mentions artist counts only when
         * it is set.
         */
        public boolean changed = false;

        public int artistsRemoved = 0;
        public int artistsAdded = 0;
        public int bundlesAdded = 0;
        public int bundlesDeleted = 0;

        public int tracksAdded = 0;
        public int tracksRemoved = 0;
        public int tracksUpdated = 0;
        public int videosDeleted = 0;
        public int videosAdded = 0;

        /**
         * Package-visible, like the content and collection counters below; the upsert loops in
         * SyncManager increment them directly.
         */
        int videosUpdated = 0;
        public int videoCollectionsDeleted = 0;
        public int videoCollectionsAdded = 0;
        int videoCollectionsUpdated = 0;
        public int categoriesRemoved = 0;
        public int categoriesUpdated = 0;
        public int favouritesAdded = 0;
        public int favouritesRemoved = 0;
        public int freeTracksAdded = 0;
        public int freeTracksRemoved = 0;
        public int freeTracksUpdated = 0;

        public int downloadsQueued = 0;

        int contentDeleted = 0;
        int contentAdded = 0;
        int contentUpdated = 0;

        int collectionsDeleted = 0;
        int collectionsAdded = 0;
        int collectionsUpdated = 0;

        public final void recordArtistRemoved(Integer artistId){
            artistsRemoved++;
            addUpdatedArtistId(artistId);
            changed = true;
        }
        /**
         * A linear contains check keeps ids unique, and a null id is ignored.
         */
        private void addUpdatedArtistId(Integer artistId) {
            if(artistId != null && !updatedArtistIds.contains(artistId)){
                updatedArtistIds.add(artistId);
            }
        }
        public final void recordArtistAdded(Integer artistId) {
            artistsAdded++;
            changed = true;
            addUpdatedArtistId(artistId);
        }
        public final void recordVideoDeleted() {
            videosDeleted++;
        }
        public final void recordVideoCollectionDeleted() {videoCollectionsDeleted++;}

        public final void recordCategoryRemoved() {categoriesRemoved++;}
        public final void recordCategoryUpdated() {categoriesUpdated++;}

        /**
         * Passing null leaves updatedArtistIds unchanged, so favourites never count as artist
         * updates.
         */
        public final void recordFavouriteAdded() {
            favouritesAdded++;
            addUpdatedArtistId(null);
        }
        public final void recordFavouriteRemoved() {
            favouritesRemoved++;
            addUpdatedArtistId(null);
        }

        public final void recordDownloadQueued() {
            downloadsQueued++;
        }

        /**
         * Joins the non-empty parts with ", " in a fixed order: artist additions and removals,
         * updated artists, favourites, free tracks, downloads; with none it returns "no changes".
         * Example: 2 added, 1 removed, 3 updated ids and 1 favourite added give "2 artists added
         * and 1 artists removed, 3 artists updated, 1 track favourited".
         */
        public final String describe(){
            String itemsDescription = null;
            String updatedArtistsDescription = null;
            String favourites = null;
            String freeTracks = null;
            String downloads = null;

            // Artist counts set directly, without the record methods, don't appear unless changed
            // is true.
            if(changed) {
                if (artistsAdded > 0) {
                    itemsDescription = artistsAdded + " artists added";
                    if (artistsRemoved > 0) {
                        itemsDescription += " and " + artistsRemoved + " artists removed";
                    }
                } else if (artistsRemoved > 0) {
                    itemsDescription = artistsRemoved + " artists removed";
                }
            }
            if(updatedArtistIds.size() > 0){
                if(updatedArtistIds.size() == 1){
                    updatedArtistsDescription = "1 artist updated";
                } else {
                    updatedArtistsDescription = updatedArtistIds.size() + " artists updated";
                }
            }
            if (favouritesAdded > 0 || favouritesRemoved > 0) {
                if (favouritesAdded == 0) {
                    favourites = favouritesRemoved + " track" + (favouritesRemoved == 1 ? "" : "s") + " un-favourited";

                } else if (favouritesRemoved == 0) {
                    favourites = favouritesAdded + " track" + (favouritesAdded == 1 ? "" : "s") + " favourited";

                } else {
                    // Only the first count is pluralised in the combined form. Example: 2 added
                    // and 1 removed give "2 tracks favourited, 1 un-favourited".
                    favourites = favouritesAdded + " track" + (favouritesAdded == 1 ? "" : "s") + " favourited, " + favouritesRemoved + " un-favourited";
                }
            }
            if (freeTracksAdded > 0 || freeTracksRemoved > 0) {
                if (freeTracksAdded == 0) {
                    freeTracks = freeTracksRemoved + " free track" + (freeTracksRemoved == 1 ? "" : "s") + " removed";

                } else if (freeTracksRemoved == 0) {
                    freeTracks = freeTracksAdded + " free track" + (freeTracksAdded == 1 ? "" : "s") + " added";

                } else {
                    freeTracks = freeTracksAdded + " free track" + (freeTracksAdded == 1 ? "" : "s") + " added, " + freeTracksRemoved + " removed";
                }
            }
            if (downloadsQueued > 0) {
                downloads = downloadsQueued + " downloads queued";
            }

            String changeDescription = null;
            if (updatedArtistsDescription != null){
                if (itemsDescription == null) {
                    changeDescription = updatedArtistsDescription;
                } else {
                    changeDescription = itemsDescription + ", " + updatedArtistsDescription;
                }
            }
            else
                changeDescription = itemsDescription;

            // --------  format ------------
            if (favourites != null) {
                if (changeDescription == null) {
                    changeDescription = favourites;
                } else {
                    changeDescription = changeDescription + ", " + favourites;
                }
            }

            if (freeTracks != null) {
                if (changeDescription == null) {
                    changeDescription = freeTracks;
                } else {
                    changeDescription = changeDescription + ", " + freeTracks;
                }
            }

            if (downloads != null) {
                if (changeDescription == null) {
                    changeDescription = downloads;
                } else {
                    changeDescription = changeDescription + ", " + downloads;
                }
            }

            if (changeDescription == null) {
                changeDescription = "no changes";
            }

            return changeDescription;

        }
    }

}
