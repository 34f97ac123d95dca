/*
 * Lists the children of one media id, fetched through a MediaBrowserCompat subscription, in a
 * plain or expandable list with an optional footer and artist hero image, and tells the hosting
 * listener when the screen may be shown. init caches the media id, subscribes, may start a Picasso
 * hero image fetch and may pre-inflate the root view; onCreateView then reuses that tree, wires
 * the single long-lived adapter into the list and adds headers and footers. onChildrenLoaded fills
 * the adapter and, together with the hero image target and a one-second timer, decides when
 * onFragmentReadyForViewing fires, guarded by readyForViewingPending. onPause may drop the
 * subscription and marks the adapter for refilling, and onStart or onLayoutReady subscribes again.
 * Pull-to-refresh runs a cloud sync on an IO thread and stops the spinner on the main thread.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.R;
import com.lanlarix.kit.database.model.Artist;
import com.lanlarix.kit.networking.AuthenticationRESTException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Base for fragments that list the children of one media id from a MediaBrowserCompat
 * subscription. Readiness is reported once through onFragmentReadyForViewing, after the child list and,
 * when a hero image is shown, the hero bitmap are both in place.
 */
public abstract class MediaBrowserFragment2 extends BrowseFragment {
    /**
     * Static logger, so the static helpers addHeaderView and addFooterView, which cannot reach the
     * per-instance log4, still have somewhere to log.
     */
    public static final Logger LOG3 = new Logger(MediaBrowserFragment2.class.getSimpleName());
    /**
     * Wraps LOG3 and is used where a failure is reported rather than just logged: a throwable
     * inside onChildrenLoaded and an adapter of the wrong class in createAdapter.
     */
    protected static final ErrorReporter ERROR_LOG = new ErrorReporter(MediaBrowserFragment2.class.getSimpleName(), LOG3);
    private static final Logger WATCH_LOG = new Logger("mediaBrowserWatch");
    /**
     * Evaluated once when the class loads. It picks where the hero image goes: a dedicated image
     * view inside ll_top_container on API 21 and later, a list header on older versions.
     */
    protected static final boolean isLollipopOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    /**
     * Cached media id that every subscribe and unsubscribe uses. It is null until init or
     * getMediaId fills it from getContextualMediaId.
     */
    protected String contextualMediaId;
    /**
     * Per-instance logger whose tag suffix is set to the media id in init and to the quoted id in
     * onCreate, so its messages can be told apart per fragment.
     */
    private final Logger log4 = new Logger(this);
    /**
     * Set by subclasses. When true, init may start the hero image fetch, onRootViewInflated sets
     * up the hero view, and onChildrenLoaded may wait for the bitmap before reporting readiness.
     */
    protected boolean showsArtistHero = false;
    /**
     * Null or empty means no hero image is fetched or shown. reloadArtist overwrites it from the
     * artist's background image URL.
     */
    protected String artistHeroImageUrl = null;
    /**
     * One adapter per fragment that outlives view re-creation. createAdapter builds it from
     * onCreateView or from onChildrenLoaded, whichever runs first.
     */
    private BrowserAdapter<MediaBrowserCompat.MediaItem> browserAdapter;
    /**
     * True once subscribe has been called for the current media id. onPause resets it after
     * unsubscribing, and subscribeToMediaBrowser resets it when the listener has no browser.
     */
    private boolean subscribedToMediaBrowser = false;
    /**
     * True once children have been put into the adapter. onCreateView shows the placeholder while
     * it is false, and onArtistHeroImageLoaded reports readiness only when it is true.
     */
    private boolean browserAdapterDataSet = false;
    /**
     * Set by onPause so that the next onChildrenLoaded clears and refills the adapter even though
     * data is already set, picking up changes delivered after the subscription is restored.
     */
    private boolean repopulateAdapter = false;
    /**
     * Selects the ExpandableListView with id listview_expandable instead of list_view. The adapter
     * is then cast to ExpandableListAdapter, so a subclass that sets this must supply an adapter
     * of that type.
     */
    protected boolean useExpandableList = false;
    /**
     * Set while readiness waits for the children (and the hero image); cleared once it is reported.
     */
    private boolean readyForViewingPending = false;
    /**
     * Backs hasCastMenuItem. onStart sets it from ArgumentUtils.showsOptionsMenu for the current
     * media id.
     */
    private boolean castMenuItemShown = false;
    /**
     * Last footer added by setHeaderFooterView. onChildrenLoaded makes it visible once the list
     * has content.
     */
    private View footerView = null;
    /**
     * Last header added by setHeaderFooterView, which is the pre-Lollipop hero image view.
     * onChildrenLoaded makes it visible together with the footer.
     */
    private View headerView = null;
    /**
     * Metadata listener registered in onLayoutReady and unregistered in onPause, so it is attached
     * only between those two calls. It passes the metadata on to the base callback and returns
     * early on null.
     */
    private final MediaControllerCompat.Callback metadataCallback = new MediaControllerCompat.Callback() {
        @Override
        public final void onMetadataChanged(final MediaMetadataCompat metadata) {
            if (log4.isDebugEnabled()) {
                new StringBuilder()
                        .append("called with metadata: ").append(metadata)
                        .append(metadata != null ? ", duration: " + metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) : "")
                        .append(", calling super.onMetadataChanged(metadata)...");
            }
            super.onMetadataChanged(metadata);
            if (log4.isDebugEnabled()) {
                Logger logger = log4;
            }
            if (metadata == null) {
                return;
            }
        }
    };
    /**
     * Passed to mediaBrowser.subscribe for getMediaId(). Both of its callbacks arrive through
     * MediaBrowserCompat for that parent id.
     */
    private final MediaBrowserCompat.SubscriptionCallback subscriptionCallback = new MediaBrowserCompat.SubscriptionCallback() {
        // Fills the adapter when it holds no data yet or a refill was requested, updates the
        // placeholder and empty view once a root view exists, then settles readiness: if the hero
        // bitmap is still loading it arms a 1000 ms timer, otherwise it reports readiness at once.
        // Any throwable is reported through ERROR_LOG and not rethrown, so the media browser
        // callback itself does not fail.
        @Override
        public final void onChildrenLoaded(final String parentId, final List<MediaBrowserCompat.MediaItem> children) {
            try {
                MediaBrowserFragment.logMessage("MediaBrowserFragment.onChildrenLoaded()", "called");
                if (log4.isDebugEnabled()) {
                    new StringBuilder()
                            .append("called, parentId: ").append(parentId)
                            .append(", called with children count: ").append(children.size())
                            .append(", mBrowserAdapterDataSet: ").append(browserAdapterDataSet)
                            .append(", repopulateAdapter: ").append(repopulateAdapter)
                            .append(", existing mBrowserAdapter: ").append(browserAdapter)
                            .append(browserAdapter != null ? ", count: " + browserAdapter.getCount() : "")
                            .append(". Thread: ").append(Thread.currentThread().getName());
                    new Throwable();
                }
                // The adapter may not exist yet when children arrive before onCreateView. In that
                // case it is created here with the application context and treated as empty.
                if (browserAdapter == null) {
                    // A set data flag with a null adapter is an inconsistent state; it is logged
                    // as an error here, and the flag is reset below once the new adapter exists.
                    if (browserAdapterDataSet) {
                        if (log4.isErrorEnabled()) {
                            log4.error("onChildrenLoaded()", "parentId: " + parentId + ", mBrowserAdapterDataSet is " + browserAdapterDataSet + " but mBrowserAdapter is " + browserAdapter + ".", new Throwable());
                        }
                    }
                    if (log4.isDebugEnabled()) {
                        Logger logger = log4;
                    }
                    createAdapter(getPlayerApplication());
                    // A freshly created adapter is empty, so the flag is reset to force the fill
                    // branch below.
                    browserAdapterDataSet = false;
                }
                // Example: on first delivery the flag is false, so the adapter is filled. After
                // onPause sets repopulateAdapter, a later delivery refills even with the flag
                // true. Any other repeat delivery leaves the adapter untouched.
                if (!browserAdapterDataSet || repopulateAdapter) {
                    // Cleared before filling, so one onPause causes at most one refill.
                    repopulateAdapter = false;
                    if (log4.isDebugEnabled()) {
                        new StringBuilder()
                                .append("mBrowserAdapterDataSet is false, setting with ").append(children.size()).append(" items ...");
                    }
                    // Clearing first makes this a replacement of the list, not an append to the
                    // items of an earlier delivery.
                    if (browserAdapter.getCount() > 0) {
                        if (log4.isDebugEnabled()) {
                            Logger logger = log4;
                        }
                        browserAdapter.clear();
                    }
                    if (log4.isDebugEnabled()) {
                        new StringBuilder()
                                .append("calling mBrowserAdapter.addAll() with ").append(children.size()).append(" items ...");
                    }
                    // For a GroupedBrowserAdapter this is where the flat child list is split into
                    // groups by its predicate.
                    browserAdapter.addAll(children);
                    if (log4.isDebugEnabled()) {
                        Logger logger = log4;
                    }
                    if (footerView != null) {
                        if (log4.isDebugEnabled()) {
                            Logger logger = log4;
                        }
                        // Footer and header are made visible only once the list has content.
                        footerView.setVisibility(View.VISIBLE);
                    }
                    if (headerView != null) {
                        if (log4.isDebugEnabled()) {
                            Logger logger = log4;
                        }
                        headerView.setVisibility(View.VISIBLE);
                     }
                    if (log4.isDebugEnabled()) {
                        Logger logger = log4;
                    }
                    // A single change notification after both clear and addAll, so the list
                    // redraws once with the new items.
                    browserAdapter.notifyDataSetChanged();
                    if (log4.isDebugEnabled()) {
                        Logger logger = log4;
                    }
                    // Set only after addAll succeeded. If addAll throws, the catch below swallows
                    // the error and the flag stays false, so the next delivery tries the fill
                    // again.
                    browserAdapterDataSet = true;
                }
                // rootView is null until onCreateView has run. The placeholder is then removed
                // for good, and the empty view shows when the adapter is null or holds 0 items.
                if (rootView != null) {
                    final View placeholderView = rootView.findViewById(R.id.list_view_placeholder);
                    if (placeholderView != null) {
                        placeholderView.setVisibility(View.GONE);
                    }
                    // The empty view shows for a null adapter or a count of 0, e.g. a parent with
                    // no children.
                    setEmptyViewVisible(rootView, browserAdapter == null || browserAdapter.getCount() <= 0);
                }
                // Pending only when init returned false. Once readiness has been reported, later
                // deliveries just refresh the list.
                if (readyForViewingPending) {
                    // The wait applies only while a hero image is expected and not yet decoded.
                    // Example: showsArtistHero true, a non-empty URL and a null bitmap arm the
                    // timer; with the bitmap already set, readiness is reported at once in the
                    // else branch.
                    if (showsArtistHero && artistHeroImageUrl != null && artistHeroImageUrl.length() != 0 && artistHeroImageBitmap == null && heroImageDecodeLock != null) {
                        if (log4.isDebugEnabled()) {
                            new StringBuilder()
                                    .append("not calling onBrowserFragmentReadyForViewing(): mArtistHeroImageUrl: ").append(artistHeroImageUrl)
                                    .append(", mArtistHeroImageBitmap: '").append(artistHeroImageBitmap)
                                    .append("', mArtistHeroImageDecodeLock: '").append(heroImageDecodeLock)
                                    .append("', artistHeroImagePicassoTarget: '").append(heroImageTarget)
                                    .append("'");
                        }
                        // A second delivery cancels the earlier timer and starts a new 1000 ms
                        // window, so at most one timer is pending.
                        if (heroImageTimeoutSubscription != null) {
                            heroImageTimeoutSubscription.unsubscribe();
                            heroImageTimeoutSubscription = null;
                        }
                        // Observable.timer emits one tick after 1000 ms and then completes;
                        // observeOn moves delivery to the main thread, so onCompleted runs there
                        // and is where the wait ends.
                        heroImageTimeoutSubscription = Observable.timer(1000, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
                            @Override
                            public final void onCompleted() {
                                if (log4.isDebugEnabled()) {
                                    new StringBuilder()
                                            .append("hero image timeout reached! mOnFragmentReadyForViewingCallPending: ").append(readyForViewingPending);
                                }
                                if (log4.isDebugEnabled()) {
                                    new StringBuilder()
                                            .append(" mArtistHeroImageUrl: ").append(artistHeroImageUrl)
                                            .append(", mArtistHeroImageBitmap: '").append(artistHeroImageBitmap)
                                            .append("', mArtistHeroImageDecodeLock: '").append(heroImageDecodeLock)
                                            .append("', artistHeroImagePicassoTarget: '").append(heroImageTarget)
                                            .append("'");
                                }
                                // The flag is re-checked because onArtistHeroImageLoaded may
                                // already have reported readiness and cleared it. Clearing it
                                // before the call keeps onFragmentReadyForViewing to one call per pending
                                // state.
                                if (readyForViewingPending) {
                                    readyForViewingPending = false;
                                    if (log4.isDebugEnabled()) {
                                        Logger logger = log4;
                                    }
                                    getMediaFragmentListener().onFragmentReadyForViewing(MediaBrowserFragment2.this);
                                }
                            }

                            @Override
                            public final void onError(Throwable e) {
                                if (log4.isErrorEnabled()) {
                                    log4.error("onChildrenLoaded().heroImageTimeoutSubscription.onError()", "exception", e);
                                }
                            }

                            @Override
                            public final void onNext(Object o) {

                            }
                        });
                        if (log4.isDebugEnabled()) {
                            new StringBuilder()
                                    .append("started timer on hero image for ").append(parentId).append(", will move to artist fragment if not loaded in 1000ms: ").append(heroImageTimeoutSubscription);
                        }
                    } else {
                        if (log4.isDebugEnabled()) {
                            Logger logger = log4;
                        }
                        // Cleared before the listener call, so a re-entrant delivery during the
                        // call cannot report readiness a second time.
                        readyForViewingPending = false;
                        MediaBrowserFragment.logMessage("MediaBrowserFragment.onChildrenLoaded()", "no need to wait for hero image, calling onFragmentReadyForViewing()...");
                        getMediaFragmentListener().onFragmentReadyForViewing(MediaBrowserFragment2.this);
                        if (log4.isDebugEnabled()) {
                            Logger logger = log4;
                        }
                    }
                } else {
                    // Not pending: either init returned true or readiness was already reported, so
                    // this delivery only refreshes the list.
                    if (log4.isWarnEnabled()) {
                        Logger logger = log4;
                        new Throwable();
                    }
                }
            } catch (Throwable e) {
                // Catches Throwable, not just Exception, so Errors raised while filling the
                // adapter are reported here as well.
                ERROR_LOG.report("onChildrenLoaded()", "error setting browserAdapter with MediaItems", e);
            }
            if (log4.isDebugEnabled()) {
                Logger logger = log4;
            }
        }

        @Override
        public final void onError(final String id) {
            if (log4.isErrorEnabled()) {
                log4.error("fragment.subscriptionCallback.onError()", "err id: " + id, new Throwable());
            }
            Toast.makeText(getActivity(), R.string.error_loading_media, Toast.LENGTH_LONG).show();
            getActionBarCastActivity().checkForUserVisibleErrors(true);
        }
    };
    private final List<Object> items = new ArrayList<>();
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Held from the start of the hero image fetch until a target callback runs. tryLock in
     * loadArtistHeroImage keeps a second fetch from starting while one is running.
     */
    protected ReentrantLock heroImageDecodeLock = new ReentrantLock();
    /**
     * Decoded hero bitmap, kept across view re-creation so that onRootViewInflated can set it on a
     * new view without fetching again.
     */
    protected Bitmap artistHeroImageBitmap = null;
    /**
     * Non-null while a fetch is running. The field keeps a strong reference because Picasso does
     * not keep targets alive on its own.
     */
    protected Target heroImageTarget = null;
    /**
     * On API 21 and later this is the artist_media_image view of the layout; on older versions it
     * is an ImageView created as a list header. It stays null when there is no hero URL.
     */
    protected ImageView heroImageView = null;

    /**
     * Starts a subscription for getMediaId() only when none is recorded, and returns true only in
     * that case. When one is recorded but the listener has no browser, the flag is reset so that a
     * new subscription follows in the same call; a disconnected browser is only logged.
     */
    private boolean subscribeToMediaBrowser() {
        if (subscribedToMediaBrowser) {
            final MediaBrowserCompat mediaBrowser = getMediaFragmentListener().getMediaBrowser();
            if (mediaBrowser == null) {
                if (log4.isErrorEnabled()) {
                    log4.error("subscribeToMediaBrowser()", "mSubscribedToMediaBrowser true but getMediaFragmentListener().getMediaBrowser(false) returned null", new Throwable());
                }
                subscribedToMediaBrowser = false;
            } else if (!mediaBrowser.isConnected()) {
                if (log4.isErrorEnabled()) {
                    log4.error("subscribeToMediaBrowser()", "mSubscribedToMediaBrowser true but mediaBrowser.isConnected() returned false", new Throwable());
                }
            }
        }
        if (log4.isDebugEnabled()) {
            new StringBuilder()
                    .append("mSubscribedToMediaBrowser already: ").append(subscribedToMediaBrowser).append(", mMediaFragmentListener: ").append(getMediaFragmentListener());
        }
        if (!subscribedToMediaBrowser) {
            // The browser connection from getBrowserConnection is used for both the unsubscribe
            // and the subscribe below.
            final MediaBrowserCompat mediaBrowser = getMediaFragmentListener().getBrowserConnection();
            if (LanlaRixPlayerApplication.appLogger.isDebugEnabled()) {
                Logger logger = LanlaRixPlayerApplication.appLogger;
                new StringBuilder().append(getMediaId()).append(": subscribeToMediaBrowser()");
                new StringBuilder().append("mediaBrowser.isConnected(): ").append(mediaBrowser.isConnected()).append(", mediaBrowser: '").append(mediaBrowser).append("'");
            }
            final String mediaId = getMediaId();
            if (mediaId != null) {
                if (LanlaRixPlayerApplication.appLogger.isDebugEnabled()) {
                    Logger logger = LanlaRixPlayerApplication.appLogger;
                    new StringBuilder().append(getMediaId()).append(": subscribeToMediaBrowser()");
                    new StringBuilder().append("mediaId not null, unsubscribing mediaId '").append(mediaId).append("' from media browser...");
                }
                // Drops any earlier subscription for this id before subscribing again, so the old
                // subscription for the id does not linger.
                mediaBrowser.unsubscribe(mediaId);
            } else if (LanlaRixPlayerApplication.appLogger.isDebugEnabled()) {
                Logger logger = LanlaRixPlayerApplication.appLogger;
                new StringBuilder().append(getMediaId()).append(": subscribeToMediaBrowser()");
            }
            // The flag is false between the unsubscribe above and the subscribe below.
            subscribedToMediaBrowser = false;
            if (LanlaRixPlayerApplication.appLogger.isDebugEnabled()) {
                Logger logger = LanlaRixPlayerApplication.appLogger;
                new StringBuilder().append(getMediaId()).append(": subscribeToMediaBrowser()");
                new StringBuilder().append("(re?)subscribing to media browser, getMediaId(): '").append(getMediaId()).append("', mediaBrowser.isConnected(): ").append(mediaBrowser.isConnected()).append("...");
            }
            // Returns true only when a new subscription was started here. init treats that as
            // background work still running.
            mediaBrowser.subscribe(getMediaId(), subscriptionCallback);
            // Children arrive later through subscriptionCallback; this only records that the
            // request was made.
            subscribedToMediaBrowser = true;
            return true;
        } else {
            if (LanlaRixPlayerApplication.appLogger.isDebugEnabled()) {
                Logger logger = LanlaRixPlayerApplication.appLogger;
                new StringBuilder().append(getMediaId()).append(": subscribeToMediaBrowser()");
            }
            return false;
        }

    }

    /**
     * createAdapter compares this class with the runtime class of the existing adapter by
     * identity, so a subclass of it counts as a mismatch.
     */
    protected abstract Class<? extends BrowserAdapter<MediaBrowserCompat.MediaItem>> getAdapterClass();

    /**
     * Factory for the adapter. The context is the application context, taken from the activity in
     * onCreateView or from the player application in onChildrenLoaded.
     */
    protected abstract BrowserAdapter<MediaBrowserCompat.MediaItem> newAdapter(final Context context);

    /**
     * Prepares the fragment before its view exists: caches the media id, subscribes, may start the
     * hero image fetch and pre-inflates the root view when both an activity and a container are
     * given. The log tag suffix is set first so that every later message carries the media id.
     */
    @Override
    public final boolean init(final Context myContext, MediaBrowserFragment.MediaFragmentListener listener, final Activity activity, final ViewGroup container) {
        log4.setTagSuffix(getMediaId());

        if (log4.isDebugEnabled()) {
            new Throwable();
        }
        if (log4.isInfoEnabled()) {
            log4.log(Level.INFO, "MediaBrowserFragment.init()", true, "init()", "called, calling super.init()... called with mediaFragmentListener: " + listener);
        }
        logMessage("MediaBrowserFragment.init()", "called, calling super.init()... called with mediaFragmentListener: " + listener);
        super.init(myContext, listener, activity, container);
        logMessage("MediaBrowserFragment.init()", "super.init() returned.");
        // Overwrites any id that getMediaId cached earlier with the current argument value.
        contextualMediaId = getContextualMediaId();
        if (log4.isDebugEnabled()) {
            new StringBuilder().append("getArgumentContextualMediaId() returned: '").append(contextualMediaId).append("'.");
        }

        logMessage("MediaBrowserFragment.init()", "calling subscribeToMediaBrowser()...");
        // This local shadows the field of the same name and holds only whether this call started a
        // subscription.
        final boolean subscribedToMediaBrowser = subscribeToMediaBrowser();

        final boolean settingHeroImageAsync;
        if (showsArtistHero) {
            logMessage("MediaBrowserFragment.init()", "calling loadArtistHeroImage()...");
            // True only when a Picasso fetch was actually started, not when the bitmap already
            // exists or a fetch is running.
            settingHeroImageAsync = loadArtistHeroImage();
        } else {
            settingHeroImageAsync = false;
        }
        // Pre-inflation needs both an activity for its inflater and a container; without them
        // onCreateView inflates the tree itself.
        if (activity != null && container != null) {
            final int rootViewLayoutId = getRootViewLayoutId();
            if (log4.isDebugEnabled()) {
                Logger logger = this.log4;
                new StringBuilder().append("calling getInflatedRootView(rootViewLayoutId: ").append(rootViewLayoutId).append(")...");
            }
            // Stored here and taken exactly once by getInflatedRootView during onCreateView.
            preInflatedView = inflateRootViewNow(activity.getLayoutInflater(), container, rootViewLayoutId);
        }

        if (log4.isDebugEnabled()) {
            new StringBuilder().append("justSubscribed: ").append(subscribedToMediaBrowser).append(", mBrowserAdapter: ").append(browserAdapter).append(", settingHeroImageAsync: ").append(settingHeroImageAsync);
        }
        // init returns true only when nothing runs in the background. Otherwise it returns false
        // and sets readyForViewingPending, and readiness is signalled later by onChildrenLoaded,
        // the hero image timer or onArtistHeroImageLoaded. An existing adapter also counts as
        // pending.
        if (subscribedToMediaBrowser || browserAdapter != null || settingHeroImageAsync) {
            readyForViewingPending = true;
            logMessage("MediaBrowserFragment.init()", "done, at least one async operation in progress, returning false.");
            return false;
        } else {
            logMessage("MediaBrowserFragment.init()", "done, nothing running async, returning true.");
            return true;
        }
    }

    /**
     * Starts a Picasso fetch only for a non-empty URL with no bitmap, no running target and the
     * decode lock acquired, and returns true only then. The lock stays held until onBitmapLoaded
     * or onBitmapFailed releases it.
     */
    private boolean loadArtistHeroImage() {
        final boolean settingArtistHeroImageAsync;
        if (artistHeroImageUrl != null && artistHeroImageUrl.length() > 0) {
            if (artistHeroImageBitmap == null && heroImageTarget == null && heroImageDecodeLock.tryLock()) {
                heroImageTarget = new Target() {
                    @Override
                    public final void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        if (log4.isDebugEnabled()) {
                            Logger logger = MediaBrowserFragment2.this.log4;
                            new StringBuilder()
                                    .append("fetchArtistHeroImageIntoTarget() completed with bitmap ").append(bitmap != null ? bitmap.getWidth() + "x" + bitmap.getHeight() : "null");
                        }
                        // The bitmap is stored before the unlock and the callback, so
                        // onArtistHeroImageLoaded can see it and put it on the hero view.
                        artistHeroImageBitmap = bitmap;
                        // Clearing the target lets a later loadArtistHeroImage start a new fetch
                        // if no bitmap ends up stored.
                        heroImageTarget = null;
                        // ReentrantLock.unlock throws IllegalMonitorStateException unless it is
                        // called on the thread that took the lock. These callbacks must therefore
                        // arrive on the thread that ran loadArtistHeroImage.
                        heroImageDecodeLock.unlock();
                        onArtistHeroImageLoaded();
                    }

                    @Override
                    public final void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        if (log4.isDebugEnabled()) {
                            Logger logger = MediaBrowserFragment2.this.log4;
                        }
                        // On failure the bitmap stays null, but onArtistHeroImageLoaded still
                        // runs, so readiness is not left waiting. Example: if this happens before
                        // the children arrive, onChildrenLoaded still sees a null bitmap and arms
                        // the 1000 ms timer, and readiness follows when it fires.
                        heroImageTarget = null;
                        heroImageDecodeLock.unlock();
                        onArtistHeroImageLoaded();
                    }

                    @Override
                    public final void onPrepareLoad(Drawable placeHolderDrawable) {
                        if (log4.isDebugEnabled()) {
                            Logger logger = MediaBrowserFragment2.this.log4;
                        }
                    }
                };
                if (log4.isDebugEnabled()) {
                    Logger logger = this.log4;
                    new StringBuilder().append("calling fetchArtistHeroImageIntoTarget('").append(artistHeroImageUrl).append("')...");
                }
                MediaBrowserFragment.logMessage("MediaBrowserFragment.loadArtistHeroImage()", "calling picasso.fetchArtistHeroImageIntoTarget(anonymous Target which calls onArtistHeroImageLoaded())...");
                // The image loader delivers the result only through the target callbacks above.
                getPlayerApplication().getImageLoader().fetchArtistHeroImageIntoTarget(artistHeroImageUrl, heroImageTarget);
                settingArtistHeroImageAsync = true;
            } else {
                settingArtistHeroImageAsync = false;
            }
        } else {
            settingArtistHeroImageAsync = false;
        }
        return settingArtistHeroImageAsync;
    }

    /**
     * Subclasses may override this. Because it returns an int, the Integer that onRootViewInflated
     * builds from it is never null, so the footer branch runs whenever a list view is found.
     */
    protected int getFooterLayoutId() {
        return R.layout.media_list_footer_stream;
    }

    /**
     * Called first on every newly inflated tree, before the hero image and list setup in
     * onRootViewInflated.
     */
    protected abstract void configureRootView(ViewGroup rootView, LayoutInflater inflater);

    /**
     * Sets the log tag suffix to the quoted contextual media id once the fragment is created.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log4.setTagSuffix("'" + getContextualMediaId() + "'");
    }

    /**
     * Passes through to the base class and logs the time at which the resume finished.
     */
    @Override
    public final void onResume() {
        logMessage("MediaBrowserFragment.onResume()", "called");
        super.onResume();
        if (log4.isInfoEnabled()) {
            log4.info("onResume()", "done.");
        }
        logTimer("MediaBrowserFragment.onResume()", "done.");
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Ensures the adapter exists, takes the pre-inflated tree or inflates a new one, configures
     * it, publishes it as rootView and shows the placeholder only while no children have been set.
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        logMessage("MediaBrowserFragment.onCreateView()", "called");
        if (log4.isInfoEnabled()) {
            new StringBuilder()
                    .append("called, ALWAYS_RECREATE_ADAPTER_ON_VIEW: false")
                    .append(", mBrowserAdapter: ").append(browserAdapter)
                    .append(", mSubscribedToMediaBrowser: ").append(subscribedToMediaBrowser)
                    .append(", mBrowserAdapterDataSet: ").append(browserAdapterDataSet)
                    .append(", view container: ").append(container)
            ;
        }
        super.onCreateView(inflater, container, savedInstanceState);
        if (browserAdapter == null) {
            createAdapter(getActivity().getApplicationContext());
            // A new adapter holds no items, so the data flag is reset and the next
            // onChildrenLoaded fills it.
            browserAdapterDataSet = false;
        }
        final int rootViewLayoutId = getRootViewLayoutId();
        if (log4.isDebugEnabled()) {
            Logger logger = this.log4;
            new StringBuilder().append("calling getInflatedRootView(rootViewLayoutId: ").append(rootViewLayoutId).append(")...");
        }
        // Uses the view pre-inflated in init when there is one, so inflation is not repeated.
        final ViewGroup containerView = (ViewGroup) getInflatedRootView(inflater, container, rootViewLayoutId);
        logMessage("MediaBrowserFragment.onCreateView()", "calling onRootViewInflated(" + containerView + ")...");
        onRootViewInflated(containerView, inflater);
        logMessage("MediaBrowserFragment.onCreateView()", "onRootViewInflated(" + containerView + ") returned.");
        // rootView is assigned only after onRootViewInflated returns. onChildrenLoaded skips its
        // view updates until then.
        this.rootView = containerView;
        final View placeholderView = this.rootView.findViewById(R.id.list_view_placeholder);
        // Example: a view rebuilt after children were already delivered keeps the placeholder
        // hidden; a first view with no data yet shows it until onChildrenLoaded hides it.
        if (!browserAdapterDataSet) {
            if (placeholderView != null) {
                placeholderView.setVisibility(View.VISIBLE);
            }
        } else {
            if (placeholderView != null) {
                placeholderView.setVisibility(View.GONE);
            }
        }
        logMessage("MediaBrowserFragment.onCreateView()", "done.");
        return this.rootView;
    }
    /**
     * Null before the first onCreateView, then the tree it created most recently. onChildrenLoaded
     * reads it to update the placeholder and empty view.
     */
    private View rootView;

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        logMessage("MediaBrowserFragment.onViewCreated()", "done.");
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private View getInflatedRootView(final LayoutInflater inflater, final ViewGroup container, final int rootViewLayoutId) {
        if (log4.isDebugEnabled()) {
            new StringBuilder().append("called, container: ").append(container);
        }
        // The pre-inflated view is handed out once and then cleared, so a later onCreateView
        // inflates a new tree.
        if (preInflatedView != null) {
            final ViewGroup cachedRootView = preInflatedView;
            preInflatedView = null;
            return cachedRootView;
        } else {
            logMessage("MediaBrowserFragment.getInflatedRootView()", "preInflatedView not set, inflating now...");
            final ViewGroup myPreInflatedView = inflateRootViewNow(inflater, container, rootViewLayoutId);
            logMessage("MediaBrowserFragment.getInflatedRootView()", "inflateRootViewNow() returned.");
            return myPreInflatedView;
        }
    }

    /**
     * Set in init and handed out once by getInflatedRootView.
     */
    private ViewGroup preInflatedView = null;

    /**
     * attachToRoot is false, so the container supplies layout params but the tree is not added to
     * it; the fragment machinery attaches the returned view.
     */
    private static ViewGroup inflateRootViewNow(final LayoutInflater inflater, final ViewGroup container, int rootViewLayoutId) {
        logMessage("MediaBrowserFragment.inflateRootViewNow()", "called");
        return (ViewGroup) inflater.inflate(rootViewLayoutId, container, false);
    }

    /**
     * Sets up a new tree in a fixed order: subclass configuration, hero image, list headers and
     * footers, adapter, then swipe refresh. Its return value is not used by onCreateView.
     */
    private View onRootViewInflated(final ViewGroup containerView, final LayoutInflater inflater) {
        // Read before configureRootView so the footer id is known for both list branches below.
        final Integer mLayoutId = getFooterLayoutId();
        configureRootView(containerView, inflater);
        if (showsArtistHero) {
            // On API 21 and later the hero image lives in the top container, which is made visible
            // here.
            if (isLollipopOrLater) {
                final ViewGroup topContainer = containerView.findViewById(R.id.ll_top_container);
                topContainer.setVisibility(View.VISIBLE);
            }
            if (log4.isDebugEnabled()) {
                new StringBuilder().append("setting up hero image - url: ").append(artistHeroImageUrl);
            }
            if (artistHeroImageUrl != null && artistHeroImageUrl.length() > 0) {
                // Reset so a view from an earlier tree is never reused for this one.
                heroImageView = null;
                if (isLollipopOrLater) {
                    heroImageView = containerView.findViewById(R.id.artist_media_image);
                } else {
                    // before Lollipop the hero image is added as a list header
                    final ExpandableListView expandableListView = containerView.findViewById(R.id.listview_expandable);
                    // The header count check keeps a second hero header from being added to a list
                    // that already has one.
                    if (expandableListView.getHeaderViewsCount() == 0) {
                        heroImageView = new ImageView(getContext());
                        final Integer heroImageHeight = getPlayerApplication().getImageLoader().getHeroImageHeight();
                        // Width -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the header spans the
                        // list width at the height the image loader reports.
                        setHeaderFooterView(true, heroImageView, expandableListView, -1, heroImageHeight);
                    } else if (log4.isErrorEnabled()) {
                        log4.error("onRootViewInflated()", "listView header already set: " + expandableListView.getHeaderViewsCount(), new Throwable());
                    }
                }
                if (heroImageView != null) {
                    // A bitmap from an earlier fetch is set directly; otherwise the image loader
                    // loads the URL straight into the view.
                    if (artistHeroImageBitmap != null) {
                        heroImageView.setImageBitmap(artistHeroImageBitmap);
                    } else {
                        getPlayerApplication().getImageLoader().loadArtistHeroImage(artistHeroImageUrl, heroImageView);
                    }
                } else {
                    if (log4.isDebugEnabled()) {
                        new Throwable();
                    }
                }
            }
        }
        if (!useExpandableList) {
            // Typed as ViewGroup because the layout may hold either an AbsListView or a
            // RecyclerView under this id.
            final ViewGroup listView = containerView.findViewById(R.id.list_view);
            if (listView == null) {
                if (log4.isErrorEnabled()) {
                    log4.error("onRootViewInflated()", "rootView.findViewById(R.id.list_view: R.id.list_view) returned null. rootView: " + containerView, new Throwable());
                }
                // Returning null here still leaves the inflated view as rootView, because
                // onCreateView ignores this return value.
                return null;
            }
            listView.setVisibility(View.VISIBLE);
            // Headers and footers are added before the adapter is set below. setHeaderFooterView
            // logs when that order is broken, because on older list views a header added after
            // setAdapter does not take effect.
            if (mLayoutId != null) {
                if (listView instanceof AbsListView) {
                    inflateFooterView(inflater, mLayoutId, containerView, (AbsListView) listView);
                    // A HeaderFooterListView also gets an empty, hidden FrameLayout as header. It
                    // is a local view, not stored in the headerView field, so onChildrenLoaded
                    // never makes it visible.
                    if (listView instanceof HeaderFooterListView) {
                        final FrameLayout footerView = new FrameLayout(getContext());
                        footerView.setVisibility(View.GONE);
                        ((HeaderFooterListView) listView).addHeaderView(footerView);
                    }
                } else if (listView instanceof RecyclerView) {
                    if (log4.isWarnEnabled()) {
                        new StringBuilder()
                                .append("footerLayoutId is set and listView is of unexpected class, cannot set header/footer. listView: '").append(listView).append("', footerLayoutId: ").append(mLayoutId);
                        new Throwable();
                    }
                } else {
                    if (log4.isErrorEnabled()) {
                        log4.error("onRootViewInflated()", "footerLayoutId is set and listView is of unexpected class, cannot set header/footer. listView: '" + listView + "', footerLayoutId: " + mLayoutId, new Throwable());
                    }
                }
            }
            // browserAdapter is non-null here because onCreateView creates it before calling this
            // method.
            final Object existingAdapter;
            if (listView instanceof AbsListView) {
                existingAdapter = ((AbsListView) listView).getAdapter();
            } else if (listView instanceof RecyclerView) {
                existingAdapter = ((RecyclerView) listView).getAdapter();
            } else {
                if (log4.isErrorEnabled()) {
                    log4.error("onRootViewInflated()", "listView is of unexpected type, cannot check adapter: " + listView, new Throwable());
                }
                return null;
            }
            // The adapter is set only when the list holds a different one, so a repeated setup
            // does not reset the list to the same adapter.
            if (!browserAdapter.equals(existingAdapter)) {
                if (log4.isDebugEnabled()) {
                    new StringBuilder()
                            .append("mBrowserAdapter set but is not set in the listView, setting it now: ").append(browserAdapter)
                            .append(browserAdapter != null ? ", count: " + browserAdapter.getCount() : "");
                }
                if (listView instanceof AbsListView) {
                    ((AbsListView) listView).setAdapter((ListAdapter) browserAdapter);
                } else if (listView instanceof RecyclerView) {
                    ((RecyclerView) listView).setAdapter((RecyclerView.Adapter) browserAdapter);
                }

            } else {
                if (log4.isDebugEnabled()) {
                    new StringBuilder()
                            .append("mBrowserAdapter already set in the listView: ").append(browserAdapter);
                }
            }
        } else {
            final ExpandableListView expandableListView = containerView.findViewById(R.id.listview_expandable);
            // The expandable list gets the same footer layout as the plain list.
            inflateFooterView(inflater, mLayoutId, containerView, expandableListView);

            expandableListView.setVisibility(View.VISIBLE);
            final Object existingExpandableAdapter = expandableListView.getAdapter();
            if (!browserAdapter.equals(existingExpandableAdapter)) {
                if (log4.isDebugEnabled()) {
                    new StringBuilder().append("mBrowserAdapter is not set in the expandableListView, setting it now: ").append(browserAdapter);
                }
                final ExpandableListAdapter expandableListAdapter = (ExpandableListAdapter) browserAdapter;
                expandableListView.setAdapter(expandableListAdapter);
                // up to two groups are shown expanded, more are collapsed
                boolean collapseGroups = false;
                // Example: 2 groups leave both expanded, while 3 groups collapse all three. The
                // count is taken when the adapter is set, so an adapter still empty at that point
                // makes the loop run zero times.
                if (expandableListAdapter.getGroupCount() > 2) {
                    collapseGroups = true;
                }
                for (int i = 0; i < expandableListAdapter.getGroupCount(); i++) {
                    if (!collapseGroups) {
                        expandableListView.expandGroup(i);
                    } else {
                        expandableListView.collapseGroup(i);
                    }
                }
            } else {
                if (log4.isDebugEnabled()) {
                    new StringBuilder().append("mBrowserAdapter already set in the expandableListView: ").append(browserAdapter);
                }
            }
        }
        // The swipe refresh layout is optional; without one, pull-to-refresh is not wired.
        swipeRefreshLayout = containerView.findViewById(R.id.swiperefresh);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(() -> {
                // Records the manual sync event in analytics before starting the sync.
                getPlayerApplication().trackEvent(Analytics.AnalyticsEvent.manual_sync_requested);
                refreshMusicAsync();
            });
            swipeRefreshLayout.setColorSchemeResources(R.color.colorBackground);
        }
        return containerView;
    }

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Starts the pull-to-refresh work through determineListType for this fragment's media id.
     */
    private void refreshMusicAsync() {
        determineListType(getMediaId());
    }

    /**
     * With internet available, runs a cloud sync on the IO scheduler and handles its outcome on
     * the main thread: success stops the spinner, and failure stops it and handles authentication
     * errors. Without internet it asks the activity to show the no-connectivity error and stops
     * the spinner at once.
     */
    private void determineListType(final String mediaId) {
        if (log4.isDebugEnabled()) {
            new StringBuilder().append("isInternetAvailable(): ").append(getPlayerApplication().getConnectivity().isInternetAvailable());
        }
        if (getPlayerApplication().getConnectivity().isInternetAvailable()) {
            final Observable observable = Observable.create(new Observable.OnSubscribe() {
                // Blocks while syncCloud runs and emits a single null on success. onCompleted is
                // never sent, so the spinner is stopped from onNext instead.
                private static void sync(final Subscriber subscriber) {
                    try {
                        getPlayerApplication().syncCloud(true, null, null);
                        subscriber.onNext(null);
                    } catch (final Throwable t) {
                        subscriber.onError(t);
                    }
                }

                @Override
                public final void call(final Object subscriber) {
                    sync((Subscriber) subscriber);
                }
            });
            final Subscriber subscriber = new Subscriber() {
                @Override
                public final void onCompleted() {
                }

                @Override
                public final void onNext(final Object object) {
                    stopRefreshing();
                }

                @Override
                public final void onError(final Throwable t) {
                    // The spinner stops before the error is examined, so it never stays spinning
                    // after a failure.
                    swipeRefreshLayout.setRefreshing(false);
                    // An authentication failure shows a long toast and
                    // marks the app unauthenticated. Other errors are only logged.
                    if (t != null && t instanceof AuthenticationRESTException) {
                        if (log4.isWarnEnabled()) {
                            Logger logger = log4;
                        }
                        Toast.makeText(getContext().getApplicationContext(), R.string.error_device_not_registered, Toast.LENGTH_LONG).show();
                        getPlayerApplication().setAuthenticated(false, "auth fail during sync from pull-to-refresh");
                    } else if (log4.isErrorEnabled()) {
                        log4.error("refreshMusicAsync()", "sync on pull-down failed", t);
                    }
                }

                private void stopRefreshing() {
                    if (log4.isDebugEnabled()) {
                        Logger logger = log4;
                    }
                    swipeRefreshLayout.setRefreshing(false);
                }
            };
            // subscribeOn puts the blocking sync on an IO thread; observeOn brings the callbacks
            // back to the main thread, where the spinner can be touched.
            observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
        } else {
            // No network: nothing is started, and the refresh indicator is reset right away.
            getActionBarCastActivity().setAutoShowNoConnectivityError(true);
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * After the base class reloads the artist, its background image URL replaces
     * artistHeroImageUrl. A null artist leaves the previous URL in place.
     */
    @Override
    protected final void reloadArtist() {
        super.reloadArtist();
        final Artist myArtist2 = getArtist();
        if (myArtist2 != null) {
            this.artistHeroImageUrl = myArtist2.backgroundImageURLString;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Keeps an existing adapter whose class is exactly getAdapterClass(). Otherwise it reports the
     * mismatch, drops the adapter and builds a new one with newAdapter.
     */
    private void createAdapter(final Context context) {
        final Class adapterClass = getAdapterClass();
        if (browserAdapter != null && browserAdapter.getClass() != adapterClass) {
            ERROR_LOG.report("createAdapter()", "mBrowserAdapter is already set, ALWAYS_RECREATE_ADAPTER_ON_VIEW is 'false', and mBrowserAdapter is not a '" + adapterClass + "' but: " + browserAdapter, new Throwable());
            browserAdapter = null;
        }
        if (browserAdapter == null) {
            browserAdapter = newAdapter(context);
        }
    }

    /**
     * Inflates the footer without attaching it and registers it with the list through
     * setHeaderFooterView. A null id adds nothing and returns null.
     */
    private View inflateFooterView(final LayoutInflater inflater, final Integer footerLayoutId, final ViewGroup container, final AbsListView listView) {
        if (footerLayoutId != null) {
            final View inflatedFooterView = inflater.inflate(footerLayoutId.intValue(), container, false);
            if (inflatedFooterView != null) {
                setHeaderFooterView(false, inflatedFooterView, listView, null, null);
            } else if (log4.isErrorEnabled()) {
                log4.errorWithoutTrace("onCreateView()", "footerView with mLayoutId '" + footerLayoutId + "' did not inflate");
            }
            return inflatedFooterView;
        }
        if (log4.isDebugEnabled()) {
            new StringBuilder().append("footerView set or footerLayoutId not set, footerLayoutId: ").append(footerLayoutId);
        }
        return null;
    }

    /**
     * A null width or height is copied from the view's own layout params. Example: the hero header
     * arrives with -1 and an explicit height; a footer inflated against a container arrives with
     * both null and keeps the params inflation gave it.
     */
    private void setHeaderFooterView(final boolean header, final View view, final AbsListView listView, Integer width, Integer height) {
        if (view != null) {
            if (listView.getAdapter() != null && log4.isErrorEnabled()) {
                log4.error("setHeaderFooterView()", "called when listView's adapter is already set, will not take effect <= KitKat", new Throwable());
            }
            if (width == null || height == null) {
                final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                if (width == null) {
                    width = layoutParams.width;
                }
                if (height == null) {
                    height = layoutParams.height;
                }
            }
            // List views expect AbsListView.LayoutParams on their header and footer views, so the
            // params are rebuilt with that type.
            view.setLayoutParams(new AbsListView.LayoutParams(width.intValue(), height.intValue()));
            if (log4.isDebugEnabled()) {
                new StringBuilder().append("set new ").append(header ? "header" : "footer").append(" view's new layoutParams: '")
                        .append(view.getLayoutParams()).append("', setting as listView's ")
                        .append(header ? "header" : "footer").append("...");
            }
            // The field keeps only the last header or footer added; a later call replaces the
            // reference.
            if (header) {
                addHeaderView(listView, view);
                this.headerView = view;
                return;
            }
            addFooterView(listView, view);
            footerView = view;
            return;
        }
        if (log4.isErrorEnabled()) {
            log4.error("setHeaderFooterView()", "called with null view", new Throwable());
        }
    }

    /**
     * Dispatches by concrete type because AbsListView itself has no addHeaderView. Any other list
     * type is only logged.
     */
    private static void addHeaderView(final AbsListView listView, final View view) {
        if (listView instanceof ListView) {
            ((ListView) listView).addHeaderView(view);
            return;
        }
        if (listView instanceof HeaderFooterListView) {
            ((HeaderFooterListView) listView).addHeaderView(view);
            return;
        }
        if (LOG3.isErrorEnabled()) {
            LOG3.errorWithoutTrace("addHeaderView()", "called with unexpected AbsListView type: " + listView);
        }
    }

    /**
     * Same dispatch as addHeaderView, for footers.
     */
    private static void addFooterView(final AbsListView listView, final View view) {
        if (listView instanceof ListView) {
            ((ListView) listView).addFooterView(view);
            return;
        }
        if (listView instanceof HeaderFooterListView) {
            ((HeaderFooterListView) listView).addFooterView(view);
            return;
        }
        if (LOG3.isErrorEnabled()) {
            LOG3.errorWithoutTrace("addFooterView()", "called with unexpected AbsListView type: " + listView);
        }
    }

    /**
     * Cancels the hero timer, shows the bitmap if both it and the view exist, and reports
     * readiness only when children are set and readiness is still pending. If the image arrives
     * first, nothing is reported here; onChildrenLoaded then finds the bitmap set and reports
     * readiness directly.
     */
    private void onArtistHeroImageLoaded() {
        if (log4.isDebugEnabled()) {
            new StringBuilder().append("called. mOnFragmentReadyForViewingCallPending: ").append(readyForViewingPending).append(", heroImageTimeoutSubscription: ").append(heroImageTimeoutSubscription);
        }
        if (heroImageTimeoutSubscription != null) {
            if (log4.isDebugEnabled()) {
                new StringBuilder().append("unsubscribing heroImageTimeoutSubscription: ").append(heroImageTimeoutSubscription);
            }
            heroImageTimeoutSubscription.unsubscribe();
            heroImageTimeoutSubscription = null;
        }
        if (artistHeroImageBitmap != null && heroImageView != null) {
            heroImageView.setImageBitmap(artistHeroImageBitmap);
        }
        if (browserAdapterDataSet) {
            if (log4.isDebugEnabled()) {
                new StringBuilder().append("mBrowserAdapterDataSet is true, calling MediaFragmentListener.onFragmentReadyForViewing()... mOnFragmentReadyForViewingCallPending: ").append(readyForViewingPending);
            }
            if (!readyForViewingPending) {
                if (log4.isDebugEnabled()) {
                    new Throwable();
                }
            }
            if (readyForViewingPending) {
                readyForViewingPending = false;
                // The listener is null-checked here before readiness is reported.
                if (getMediaFragmentListener() != null) {
                    MediaBrowserFragment.logMessage("MediaBrowserFragment.onArtistHeroImageLoaded()", "mBrowserAdapterDataSet is true, calling MediaFragmentListener().onFragmentReadyForViewing()");
                    getMediaFragmentListener().onFragmentReadyForViewing(MediaBrowserFragment2.this);
                    MediaBrowserFragment.logMessage("MediaBrowserFragment.onArtistHeroImageLoaded()", "MediaFragmentListener().onFragmentReadyForViewing() returned.");
                }
            }
        }
    }

    /**
     * Registers the metadata callback after subscribing, and only when a media controller exists.
     */
    @Override
    public final void onLayoutReady() {
        super.onLayoutReady();
        // The main fragment first subscribes in init; subscribeToMediaBrowser skips while still
        // subscribed, so this only subscribes again after onPause dropped the subscription.
        subscribeToMediaBrowser();
        if (getMediaController() != null) {
            getMediaController().registerCallback(metadataCallback);
        }
    }
    /**
     * The single pending hero timer, if any. It is replaced by a new children delivery and
     * cancelled when the hero image finishes.
     */
    private Subscription heroImageTimeoutSubscription;

    /**
     * Receives true when the adapter is null or empty, so the subclass shows its empty view.
     */
    protected abstract void setEmptyViewVisible(View rootView, boolean b);

    /**
     * Returns null when no fragment carries the tag. The cast throws if a fragment of another
     * class uses the same tag.
     */
    public static MediaBrowserFragment2 findFragment(final FragmentActivity fragmentActivity) {
        // The tag must stay equal to the one returned by getMainContentTag.
        return (MediaBrowserFragment2) fragmentManagerOf(fragmentActivity).findFragmentByTag("supapassplayer_main_fragment_mediabrowser");
    }

    /**
     * Only non-main fragments read their screen name here. A main fragment receiving this call
     * logs an error.
     */
    @Override
    public final void onPageSelected() {
        super.onPageSelected();
        if (!isMainFragment()) {
            final String screenName = getScreenName();
            if (log4.isDebugEnabled()) {
                new StringBuilder().append("tracking Google Analytics screen '").append(screenName).append("'...");
            }
            getPlayerApplication();
            return;
        }
        if (log4.isErrorEnabled()) {
            log4.error("onPageSelected()", "why is onPageSelected() called for a main fragment?", new Throwable());
        }
    }

    /**
     * Passes the menu to the base class unchanged.
     */
    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        if (LanlaRixPlayerApplication.menuLogger.isDebugEnabled()) {
            Logger logger = LanlaRixPlayerApplication.menuLogger;
        }
        if (log4.isDebugEnabled()) {
            new StringBuilder().append("called on MediaBrowserFragment for mediaId '").append(getMediaId()).append("'...");
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Same predicate that onStart uses for the cast menu flag.
     */
    protected final boolean shouldShowOptionsMenu() {
        return ArgumentUtils.showsOptionsMenu(getMediaId());
    }

    /**
     * Takes the browser connection before super.onStart. If it is already connected, it runs
     * onLayoutReady directly to subscribe and register the metadata callback; otherwise nothing is
     * subscribed here. It then sets the cast menu flag from the media id.
     */
    @Override
    public final void onStart() {
        if (log4.isInfoEnabled()) {
            new StringBuilder().append("called. getMediaId(): '").append(getMediaId()).append("', mBrowserAdapter: '").append(browserAdapter)
                    .append(browserAdapter != null ? ", count: " + browserAdapter.getCount() : "").append("', mBrowserAdapterDataSet: '").append(browserAdapterDataSet)
                    .append("', mSubscribedToMediaBrowser: '").append(subscribedToMediaBrowser).append("'");
        }
        MediaBrowserCompat mediaBrowser = getMediaFragmentListener().getBrowserConnection();
        super.onStart();
        if (mediaBrowser.isConnected()) {
            if (LanlaRixPlayerApplication.appLogger.isDebugEnabled()) {
                Logger logger = LanlaRixPlayerApplication.appLogger;
                new StringBuilder().append("MediaBrowserFragment(").append(getMediaId()).append(").onStart()");
            }
            onLayoutReady();

        } else {
            if (LanlaRixPlayerApplication.appLogger.isDebugEnabled()) {
                Logger logger = LanlaRixPlayerApplication.appLogger;
                new StringBuilder().append("MediaBrowserFragment.onStart(").append(getMediaId()).append(")");
            }
        }
        if (log4.isDebugEnabled()) {
            new StringBuilder().append(ArgumentUtils.showsOptionsMenu(getMediaId()) ? "showing" : "hiding").append(" options menu for MediaBrowserFragment for mediaId '").append(getMediaId()).append("'");
        }
        // The cast menu item follows the same rule as the options menu for this media id.
        setHasCastMenuItem(ArgumentUtils.showsOptionsMenu(getMediaId()));
        if (isAdded()) {
            getPlayerApplication();
            getScreenName();
        }
    }

    private void setHasCastMenuItem(boolean shown) {
        castMenuItemShown = shown;
    }

    @Override
    protected final boolean hasCastMenuItem() {
        return castMenuItemShown;
    }

    protected abstract String getScreenName();

    /**
     * Unsubscribes only when the browser is connected, the media id is known and the retention
     * mode is FRAGMENT, or FRAGMENT_RETAIN_ON_CONFIGURATION_CHANGE while the activity is not
     * changing configuration. Example: a rotation in the retain mode keeps the subscription alive.
     */
    @Override
    public final void onPause() {
        super.onPause();
        // getMediaBrowser may return null, which the condition below checks before using it.
        MediaBrowserCompat mediaBrowser = this.getMediaFragmentListener().getMediaBrowser();
        if (LanlaRixPlayerApplication.appLogger.isDebugEnabled()) {
            Logger logger = LanlaRixPlayerApplication.appLogger;
            new StringBuilder().append("MediaBrowserFragment(").append(getMediaId()).append(").onStop()");
            new StringBuilder().append("getExistingMediaBrowser() returned: ").append(mediaBrowser);
        }
        if (mediaBrowser != null && mediaBrowser.isConnected() && getMediaId() != null) {
            if ((LanlaRixPlayerApplication.fragmentRetentionMode == LanlaRixPlayerApplication.RetentionMode.FRAGMENT || (LanlaRixPlayerApplication.fragmentRetentionMode == LanlaRixPlayerApplication.RetentionMode.FRAGMENT_RETAIN_ON_CONFIGURATION_CHANGE && !getActivity().isChangingConfigurations()))) {
                if (LanlaRixPlayerApplication.appLogger.isDebugEnabled()) {
                    Logger logger = LanlaRixPlayerApplication.appLogger;
                    new StringBuilder().append("MediaBrowserFragment.onStop(").append(getMediaId()).append(")");
                    new StringBuilder().append("calling mediaBrowser.unsubscribe(mediaId '").append(getMediaId()).append("') on mediaBrowser: ").append(mediaBrowser);
                }
                mediaBrowser.unsubscribe(getMediaId());
                subscribedToMediaBrowser = false;
            }
        }
        if (getMediaController() != null) {
            getMediaController().unregisterCallback(metadataCallback);
        }
        // Set on every pause, so the next children delivery refills the adapter.
        repopulateAdapter = true;
    }

    protected final void reloadArtistDummyGuard() {
    }

    /**
     * Fills the cached id lazily. A null result is not cached, so the next call asks
     * getContextualMediaId again.
     */
    private String getMediaId() {
        if (contextualMediaId == null) {
            contextualMediaId = getContextualMediaId();
        }
        return contextualMediaId;
    }

    /**
     * Returns null for media ids that show the options menu, and the id itself for all others.
     */
    public final String getDisplayedMediaId() {
        if (ArgumentUtils.showsOptionsMenu(getMediaId())) {
            return null;
        }
        return getMediaId();
    }

    /**
     * Must stay equal to the tag that findFragment looks up.
     */
    @Override
    public final String getMainContentTag() {
        return "supapassplayer_main_fragment_mediabrowser";
    }

    /**
     * Used both for pre-inflation in init and for inflation in onCreateView.
     */
    protected abstract int getRootViewLayoutId();

    /**
     * Turns the flat child list delivered by the media browser into groups, using a predicate that
     * marks which items start a group.
     */
    public abstract static class GroupedBrowserAdapter<T> extends GroupedListAdapter<T, T> implements BrowserAdapter<T> {
        /**
         * Must be set before addAll is called on a non-empty collection, or the predicate call
         * throws NullPointerException.
         */
        private GroupPredicate<T> groupPredicate;

        public final void setGroupPredicate(GroupPredicate<T> groupPredicate) {
            this.groupPredicate = groupPredicate;
        }

        // items following a group item are added as children of that group
        @Override
        public final void addAll(Collection<? extends T> collection) {
            // Example: [G1, a, b, G2, c] gives G1 with a and b, and G2 with c. Items before the
            // first group are passed to addChild with a null group.
            T group = null;
            for (T item : collection) {
                if (groupPredicate.isGroup(item)) {
                    addGroup(item);
                    group = item;
                    continue;
                }
                addChild(group, item);
            }
        }
    }

    /**
     * Marks which items open a new group in GroupedBrowserAdapter.addAll.
     */
    public interface GroupPredicate<T> {
        boolean isGroup(T item);
    }

    /**
     * The minimal contract that onChildrenLoaded uses. onRootViewInflated additionally casts
     * implementations to ListAdapter, RecyclerView.Adapter or ExpandableListAdapter, depending on
     * the list type.
     */
    public interface BrowserAdapter<T> {
        void clear();

        void addAll(Collection<? extends T> items);

        int getCount();

        void notifyDataSetChanged();
    }
}
