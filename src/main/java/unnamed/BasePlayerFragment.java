/*
 * Abstract base fragment that keeps its state in the fragment arguments Bundle and mirrors
 * selected keys through saved instance state. Typed getters and static put helpers read and write
 * that Bundle, creating it on the first write, while a null string removes its key instead. Keys
 * listed in argumentKeys are copied to outState in onSaveInstanceState and, in onCreate and
 * onCreateView, written back into arguments only where the arguments lack them. An Artist is
 * stored as JSON under arg_artist_json and parsed lazily into the artist field by getArtist, which
 * reloadArtist calls from onCreate, onResume and after a restore. Connectivity states from the
 * application's checker reach onInternetConnectivityChange through the inner ConnectivityObserver,
 * bound to the fragment's lifecycle.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.R;
import com.lanlarix.kit.database.model.Artist;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.functions.Action0;

public abstract class BasePlayerFragment extends BaseFragment implements FragmentCallbacks {

    /**
     * Keys mirrored between arguments and saved state; it starts with fragment_page_id and
     * arg_artist_json, and subclasses can append keys before state is saved or restored. Other
     * arguments such as artist_id or artist_name are not in this list, so they are not copied into
     * saved state here.
     */
    protected List<String> argumentKeys = new ArrayList<>();
    /**
     * Set at the start of onCreate; together with instanceCreatedMillis it is read only by the
     * debug branch in onCreateView.
     */
    private long onCreateMillis;
    private final long instanceCreatedMillis = System.currentTimeMillis();
    /**
     * Per-instance logger whose tag carries the concrete subclass name; the static LOG below
     * serves the static copy helper, which has no instance.
     */
    private final Logger log = new Logger("LanlaRixPlayerSupportFragment(" + this.getClass().getSimpleName() + ")");
    /**
     * Handed to the host activity in onPageScrollStateChanged when the scroll state is 0;
     * subclasses set it for their own page.
     */
    protected boolean autoShowNoConnectivityError = false;

    private static final Logger LOG = new Logger(BasePlayerFragment.class);

    public BasePlayerFragment() {
        // Added in the constructor so both keys are listed before onCreate restores them or
        // onSaveInstanceState copies them.
        argumentKeys.add("fragment_page_id");
        argumentKeys.add("arg_artist_json");
        if (log.isDebugEnabled()) {
            new StringBuilder("new fragment constructed: ").append(this);
        }
    }

    public static LanlaRixPlayerApplication getPlayerApplication() {
        return LanlaRixPlayerApplication.getLanlaRixPlayerApplication();
    }

    public final LanlaRixPlayerApplication getLanlaRixPlayerApplication() {
        return getPlayerApplication();
    }

    protected final MediaControllerCompat getMediaController() {
        return MediaControllerCompat.getMediaController(getActivity());
    }

    protected final FragmentManager getActualFragmentManager() {
        return fragmentManagerOf(getActivity());
    }

    public static FragmentManager fragmentManagerOf(final FragmentActivity activity) {
        return activity.getSupportFragmentManager();
    }

    /**
     * Casts the host activity, so a host of another type throws ClassCastException; a detached
     * fragment gives null, which onPageScrollStateChanged handles.
     */
    public HostActivity getActionBarCastActivity() {
        return (HostActivity) getActivity();
    }

    protected final String getStringArgument(final String argumentName) {
        final Bundle arguments = getArguments();
        if (arguments != null) {
            return arguments.getString(argumentName);
        }
        return null;
    }

    /**
     * A missing Bundle or absent key yields null from getBooleanArgumentOrNull, which maps to
     * false; a stored true stays true.
     */
    protected final boolean getBooleanArgumentOrFalse(final String paramName) {
        Boolean exists = this.getBooleanArgumentOrNull(paramName);
        return exists == null ? false : exists;
    }

    protected final boolean hasArgument(final String paramName) {
        final Bundle arguments = getArguments();
        if (arguments != null) {
            return arguments.containsKey(paramName);
        }
        return false;
    }

    /**
     * containsKey is checked first because Bundle.getBoolean returns false for a missing key,
     * which would make absent and false look the same.
     */
    protected final Boolean getBooleanArgumentOrNull(final String paramName) {
        final Bundle arguments = getArguments();
        return (arguments != null && arguments.containsKey(paramName)) ? Boolean.valueOf(arguments.getBoolean(paramName)) : null;
    }

    /**
     * Static form of getBooleanArgumentOrNull for fragments that do not extend this class, such as
     * YouTubeVideoFragment reading its fullscreen flag.
     */
    public static final Boolean getBooleanArgument(final Fragment fragment, final String paramName) {
        final Bundle arguments = fragment.getArguments();
        return (arguments != null && arguments.containsKey(paramName)) ? Boolean.valueOf(arguments.getBoolean(paramName)) : null;
    }

    /**
     * Returns null for an absent key rather than 0; for example an unset artist_id makes
     * getArtistId return null.
     */
    protected final Integer getIntegerArgument(final String paramName) {
        final Bundle arguments = getArguments();
        return (arguments != null && arguments.containsKey(paramName)) ? Integer.valueOf(arguments.getInt(paramName)) : null;
    }

    protected final Long getLongArgument(final String paramName) {
        final Bundle arguments = getArguments();
        return (arguments != null && arguments.containsKey(paramName)) ? Long.valueOf(arguments.getLong(paramName)) : null;
    }

    protected final Bundle getBundleArgument(final String paramName) {
        final Bundle arguments = getArguments();
        if (arguments != null) {
            return arguments.getBundle(paramName);
        }
        return null;
    }

    /**
     * Untyped read so copyArgumentToSavedState can choose the put method from the value's runtime
     * class.
     */
    private static Object getArgument(final Fragment fragment, final String argumentName) {
        final Bundle arguments = fragment.getArguments();
        if (arguments != null) {
            return arguments.get(argumentName);
        }
        return null;
    }

    /**
     * A non-null value creates the Bundle if needed and stores it; null only removes the key and
     * never creates a Bundle, so clearing on a fragment without arguments changes nothing.
     */
    public static final void putStringArgument(final Fragment fragment, final String argumentName, final String stringValue) {
        Bundle arguments = fragment.getArguments();
        if (stringValue != null) {
            if (arguments == null) {
                arguments = new Bundle();
                fragment.setArguments(arguments);
            }
            arguments.putString(argumentName, stringValue);
        } else {
            if (arguments != null) {
                arguments.remove(argumentName);
            }
        }
    }

    protected final void setStringArgument(final String argumentName, final String stringValue) {
        putStringArgument(this, argumentName, stringValue);
    }

    /**
     * Ensures an arguments Bundle exists, attaching a new one with setArguments on the first
     * write.
     */
    public static final void putBooleanArgument(final Fragment fragment, final String argumentName, final boolean boolValue) {
        Bundle arguments = fragment.getArguments();
        if (arguments == null) {
            arguments = new Bundle();
            fragment.setArguments(arguments);
        }
        arguments.putBoolean(argumentName, boolValue);
    }

    public final void setBooleanArgument(final String argumentName, final boolean boolValue) {
        putBooleanArgument(this, argumentName, boolValue);
    }

    /**
     * putInt unboxes intValue, so callers must pass a non-null Integer; setArtistId and
     * setResumePosition check for null before calling.
     */
    public static final void putIntegerArgument(final Fragment fragment, final String argumentName, final Integer intValue) {
        Bundle arguments = fragment.getArguments();
        if (arguments == null) {
            arguments = new Bundle();
            fragment.setArguments(arguments);
        }
        arguments.putInt(argumentName, intValue);
    }

    protected final void setIntegerArgument(final String argumentName, final Integer intValue) {
        putIntegerArgument(this, argumentName, intValue);
    }

    private static void putLongArgument(final Fragment fragment, final String argumentName, final Long longValue) {
        Bundle arguments = fragment.getArguments();
        if (arguments == null) {
            arguments = new Bundle();
            fragment.setArguments(arguments);
        }
        arguments.putLong(argumentName, longValue);
    }

    protected final void setLongArgument(final String argumentName, final Long longValue) {
        putLongArgument(this, argumentName, longValue);
    }

    public static final void removeArgument(final Fragment fragment, final String argumentName) {
        final Bundle arguments = fragment.getArguments();
        if (arguments != null) {
            arguments.remove(argumentName);
        }
    }

    protected final void removeArgument(final String argumentName) {
        removeArgument(this, argumentName);
    }

    /**
     * Unlike setStringArgument, a null value is stored as a null entry rather than removing the
     * key.
     */
    protected final void setParcelableArgument(final String argumentName, final Parcelable parcelableValue) {
        Bundle arguments = getArguments();
        if (arguments == null) {
            arguments = new Bundle();
            setArguments(arguments);
        }
        arguments.putParcelable(argumentName, parcelableValue);
    }

    /**
     * Bundle is tested before Parcelable because a Bundle is itself Parcelable and must go through
     * putBundle. An absent or null argument copies nothing, and any other type, such as a String
     * array, is only logged with a stack trace.
     */
    private static void copyArgumentToSavedState(final Fragment fragment, final Bundle savedInstanceState, final String argumentName) {
        final Object argument = getArgument(fragment, argumentName);
        if (argument != null) {
            if (argument instanceof Bundle) {
                savedInstanceState.putBundle(argumentName, (Bundle) argument);
            } else if (argument instanceof Parcelable) {
                savedInstanceState.putParcelable(argumentName, (Parcelable) argument);
            } else if (argument instanceof Integer) {
                savedInstanceState.putInt(argumentName, (Integer) argument);
            } else if (argument instanceof Long) {
                savedInstanceState.putLong(argumentName, (Long) argument);
            } else if (argument instanceof Boolean) {
                savedInstanceState.putBoolean(argumentName, (Boolean) argument);
            } else if (argument instanceof String) {
                savedInstanceState.putString(argumentName, (String) argument);
            } else {
                if (LOG.isWarnEnabled()) LOG.warn("copyArgumentToSavedInstanceState()",
                    "argument '" + argumentName + "' is of an unexpected class: " + argument.getClass().getName(), new Throwable());
            }
        }
    }

    private final void copyArgumentToSavedState(final Bundle savedInstanceState, final String argumentName) {
        copyArgumentToSavedState(this, savedInstanceState, argumentName);
    }

    /**
     * Copies savedInstanceState[savedInstanceStateParamName] into arguments[paramName] only when
     * that argument is missing or null, so values given by the creator win over saved state.
     * Example: arguments lack fragment_page_id and saved state holds 3, so putInt stores 3, a
     * warning is logged and true is returned.
     */
    private final boolean setArgumentFromSavedState(final Bundle savedInstanceState, final String savedInstanceStateParamName, final String paramName) {
        boolean wroteParam = false;
        if (savedInstanceState == null) {
        } else {
            final Bundle arguments = getArguments();
            if ((arguments != null ? arguments.get(paramName) : null) == null) {
                final Object argument = savedInstanceState.get(savedInstanceStateParamName);
                if (argument != null) {
                    Bundle newArgsBundle = arguments;
                    if (newArgsBundle == null) {
                        newArgsBundle = new Bundle();
                        setArguments(newArgsBundle);
                    }
                    // Same type order as the copy to saved state, except that a value matching
                    // none of the earlier types is cast to String.
                    if (argument instanceof Bundle) {
                        newArgsBundle.putBundle(paramName, (Bundle) argument);
                    } else if (argument instanceof Parcelable) {
                        newArgsBundle.putParcelable(paramName, (Parcelable) argument);
                    } else if (argument instanceof Integer) {
                        newArgsBundle.putInt(paramName, (Integer) argument);
                    } else if (argument instanceof Long) {
                        newArgsBundle.putLong(paramName, (Long) argument);
                    } else if (argument instanceof Boolean) {
                        newArgsBundle.putBoolean(paramName, (Boolean) argument);
                    } else {
                        newArgsBundle.putString(paramName, (String) argument);
                    }
                    wroteParam = true;
                    if (log.isWarnEnabled()) {
                        log.warn("setArgumentFromSavedInstanceState()",
                            "argument '" + paramName + "' was not set but state bundle contained '" + savedInstanceStateParamName + "', setting to: " + argument, new Throwable());
                    }
                }
            }
        }
        return wroteParam;
    }

    // Fills in arguments that are missing from the arguments bundle using the saved state.
    private boolean restoreArgumentsFromSavedState(final Bundle savedInstanceState) {
        if (log.isDebugEnabled()) {
            new StringBuilder("called, savedInstanceState: '").append(savedInstanceState).append("', params: ").append(this.argumentKeys);
        }
        boolean restoredAnyParams = false;
        // Every key is tried without stopping at the first write, so all missing keys are filled;
        // the result is true if any one was written.
        if (savedInstanceState != null && this.argumentKeys != null) {
            for (final String argumentName : this.argumentKeys) {
                final boolean result = setArgumentFromSavedState(savedInstanceState, argumentName, argumentName);
                if (result)
                    restoredAnyParams = true;
            }
        }
        return restoredAnyParams;
    }

    /**
     * A null outState or key list copies nothing; otherwise each key is copied by its runtime
     * type.
     */
    private void copyArgumentsToSavedState(final Bundle savedInstanceState) {
        if (savedInstanceState != null && this.argumentKeys != null) {
            for (final String argumentName : this.argumentKeys) {
                copyArgumentToSavedState(savedInstanceState, argumentName);
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Taken before super.onCreate so the debug output in onCreateView shows when creation
        // began.
        onCreateMillis = System.currentTimeMillis();
        super.onCreate(savedInstanceState);
        // Restoring comes before reloadArtist so an artist JSON kept only in saved state is
        // already in arguments when getArtist parses it.
        restoreArgumentsFromSavedState(savedInstanceState);
        reloadArtist();
    }

    @Override
    public void onResume() {
        if (log.isDebugEnabled()) {
            new StringBuilder("called. isHidden(): ").append(this.isHidden()).append(", isInLayout(): ").append(this.isInLayout())
                .append(", isVisible: ").append(this.isVisible()).append(", isAdded(): ").append(this.isAdded())
                .append(", getUserVisibleHint(): ").append(this.getUserVisibleHint()).append(", this: ").append(this);
        }
        // The artist is reloaded before super.onResume() runs.
        reloadArtist();
        super.onResume();
    }

    /**
     * Reloads the artist, for subclasses that refresh again once their own resume work is done.
     */
    protected void refreshOnResume() {
        reloadArtist();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Keys are written into outState before the superclass saves its own state.
        copyArgumentsToSavedState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        if (log.isDebugEnabled()) {
            new StringBuilder("instanceCreated ").append(new Date(instanceCreatedMillis))
                .append(", onCreateCalled: ").append(new Date(onCreateMillis))
                .append(", now: ").append(new Date(System.currentTimeMillis()));
        }
        // Restores again for arguments that were still missing after onCreate; reloadArtist then
        // reparses only if the cached artist is still null, since getArtist never replaces a
        // cached value.
        if (restoreArgumentsFromSavedState(savedInstanceState)) reloadArtist();
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    /**
     * Only getArtist fills the cached artist; the returned value is not used here.
     */
    protected void reloadArtist() {
        log.debug("artistId: " + getArtistId());
        getArtist();
    }

    @Override
    public String toString() {
        // Reads artist_id, list_header and artist_primary_colour straight from arguments; debug
        // branches in the lifecycle methods append this string.
        return super.toString() + ", getArgumentArtistId: '" + getArtistId() + "', getStringArgument(ARG_LIST_HEADER): '" + getStringArgument("list_header") + "', getArgumentArtistPrimaryColour: '" + getArtistPrimaryColour() + "'";
    }

    public final Integer getArtistId() {
        return this.getIntegerArgument("artist_id");
    }

    public final void setArtistId(final Integer artistId) {
        // A null id is ignored rather than removing the key, so any existing artist_id stays in
        // place.
        if (artistId != null) setIntegerArgument("artist_id", artistId);
    }

    public final String getArtistPrimaryColour() {
        return this.getStringArgument("artist_primary_colour");
    }

    public final void setArtistPrimaryColour(final String artistPrimaryColour) {
        setStringArgument("artist_primary_colour", artistPrimaryColour);
    }

    public final String getArtistName() {
        return this.getStringArgument("artist_name");
    }

    public final void setArtistName(final String artistName) {
        setStringArgument("artist_name", artistName);
    }

    public final String getChannelCleanName() {
        return this.getStringArgument("channel_clean_name");
    }

    public final void setChannelCleanName(final String channelCleanName) {
        setStringArgument("channel_clean_name", channelCleanName);
    }

    /**
     * A null artist removes arg_artist_json. The cached artist field is cleared so getArtist reads the new value.
     */
    public final void setArtist(final Artist artist) {
        this.artist = null;
        if (artist != null) {
            setArtistJson(artist.getJSONString());
        } else {
            setArtistJson((String) null);
        }
    }

    private void setArtistJson(final String json) {
        this.setStringArgument("arg_artist_json", json);
    }

    private final String getArtistJson() {
        return this.getStringArgument("arg_artist_json");
    }

    public final void setFragmentPageId(final Integer fragmentPageId) {
        setIntegerArgument("fragment_page_id", fragmentPageId);
    }

    protected Artist artist = null;

    public final Artist getArtist() {
        // Parses only while no artist is cached; missing or empty JSON leaves the field null, and
        // a parse failure is logged and also leaves it null, so the next call tries again.
        if (this.artist == null) {
            final String json = getArtistJson();
            if (json != null && !json.isEmpty()) {
                try {
                    this.artist = Artist.createFromJSON(json);
                } catch (final Throwable t) {
                    if (log.isWarnEnabled()) {
                        log.warn("getArtist()", "Artist.createFromJSON() threw exception trying to parse json from argument: '" + json + "'", t);
                    }
                }
            }
        }
        return this.artist;
    }

    /**
     * Subscribes only if the application returns a non-null observable; otherwise no connectivity
     * events reach onInternetConnectivityChange. The scheduler is applied before bindToLifecycle().
     */
    protected final void subscribeToConnectivity(final Scheduler transformer) {
        final BasePlayerFragment.ConnectivityObserver connectivityObserver = new BasePlayerFragment.ConnectivityObserver();
        // The checker's observable is observed on the caller's scheduler and ends with the
        // fragment's lifecycle through bindToLifecycle.
        final Observable<InternetChecker.ApiHandlerState> connectivityChangeObservable = getPlayerApplication().getInternetChecker().observe();
        if (connectivityChangeObservable != null) {
            connectivityChangeObservable.asObservable()
                .observeOn(transformer)
                .compose(this.<InternetChecker.ApiHandlerState>bindToLifecycle())
                .doOnUnsubscribe(new Action0() {
                    @Override
                    public final void call() {
                        log.isDebugEnabled();
                    }
                })
                .subscribe(connectivityObserver);
        }
    }

    @Override
    public void onFragmentStart() {
        if (log.isDebugEnabled()) {
            new StringBuilder("called on ").append(this);
        }
    }

    @Override
    public final void onFragmentResume() {
        if (log.isDebugEnabled()) {
            new StringBuilder("called on ").append(this);
        }
    }

    @Override
    public void onFragmentStop() {
        if (log.isDebugEnabled()) {
            new StringBuilder("called on ").append(this);
        }
    }

    @Override
    public void onPageScrollStateChanged(final int scrollState) {
        if (this.log.isDebugEnabled()) {
            new StringBuilder("called with scrollState: ").append(scrollState).append(", this: ").append(this);
        }
        // Only scroll state 0 updates the host with this fragment's flag; other states only log.
        if (scrollState == 0) {
            if (this.log.isDebugEnabled()) {
                new StringBuilder("called, setting autoShowNoConnectivityError to '").append(this.autoShowNoConnectivityError).append("'...");
            }
            final HostActivity host = this.getActionBarCastActivity();
            if (host != null) {
                host.setAutoShowNoConnectivityError(this.autoShowNoConnectivityError);
            } else {
                if (this.log.isWarnEnabled()) {
                    this.log.warn("onPageSelected()", "getActionBarCastActivity() returned null on this: " + this, new Throwable());
                }
            }
        }
    }

    @Override
    public void pauseVideo() {
    }

    @Override
    public void onPageSelected() {
    }

    @Override
    public void onScrolled() {
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        // super runs first so getUserVisibleHint already returns the new value when
        // onVisibilityChanged is called.
        super.setUserVisibleHint(isVisibleToUser);
        onVisibilityChanged(isVisibleToUser);
    }

    // Hook for subclasses, called when the pager shows or hides this page.
    public void onVisibilityChanged(final boolean visible) {
    }

    /**
     * True only when the fragment is visible and its user-visible hint is set.
     */
    public boolean isUserVisible() {
        return isVisible() && getUserVisibleHint();
    }

    public String getContextualMediaId() {
        if (log.isDebugEnabled()) {
            new StringBuilder("ARG_CONTEXTUAL_MEDIA_ID: ").append(this.getStringArgument("contextual_media_id"));
        }
        return this.getStringArgument("contextual_media_id");
    }

    public void setContextualMediaId(String contextualMediaId) {
        this.setStringArgument("contextual_media_id", contextualMediaId);
    }

    protected void onInternetConnectivityChange(InternetChecker.ApiHandlerState apiHandlerState) {
        // Hook for subclasses; no-op by default.
    }

    public boolean onBackPressed() {
        return false;
    }

    @Override
    public final void setHasOptionsMenu(boolean hasMenu) {
        super.setHasOptionsMenu(hasMenu);
    }

    /**
     * Forwards every connectivity state to the enclosing fragment's onInternetConnectivityChange.
     * Errors and completion are only logged; nothing subscribes again.
     */
    public final class ConnectivityObserver extends Subscriber<Object> {

        protected ConnectivityObserver() {}

        @Override
        public final void onCompleted() {
            log.isDebugEnabled();
        }

        @Override
        public final void onError(final Throwable e) {
            if (log.isWarnEnabled()) log.warn("connectivityObserver.onError()", "connectivityChange observable errored", e);
        }

        @Override
        public final void onNext(final Object newState) {
            // The subscriber is typed Object, so each item is cast back to ApiHandlerState before
            // the hook runs.
            this.handleConnectivityChange((InternetChecker.ApiHandlerState) newState);
        }

        private void handleConnectivityChange(final InternetChecker.ApiHandlerState newState) {
            if (log.isDebugEnabled()) {
                new StringBuilder("connectivity changed, calling onInternetConnectivityChange()... Thread: ")
                    .append(Thread.currentThread().getName());
            }
            // Calls the enclosing fragment's hook on the scheduler chosen in
            // subscribeToConnectivity.
            BasePlayerFragment.this.onInternetConnectivityChange(newState);
        }
    }

    /**
     * Default false keeps the cast menu item untouched; subclasses return true to show it.
     */
    protected boolean hasCastMenuItem() {
        return false;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // The item is only ever made visible here, never hidden, so without the opt-in its
        // inflated visibility applies.
        if (hasCastMenuItem()) {
            // findItem returns null when the inflated menu lacks this item, in which case nothing
            // is changed.
            final MenuItem castMenuItem = menu.findItem(R.id.addMediaRouteMenuItem);
            if (castMenuItem != null) {
                castMenuItem.setVisible(true);
            }
        }
    }

}
