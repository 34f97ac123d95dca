/*
 * Hosts the media browsing screen: it keeps one browse fragment in main_fragment_container,
 * records that fragment's contextual mediaId in mCurrentMediaId, and tints the header with the
 * artist's colour. On creation, restoreMediaFromIntent does one of three things: it holds a
 * play-from-search request, restores the mediaId from saved state, or starts building content (the
 * root browser in the platform app, otherwise one channel loaded by clean name). The fragment
 * factories, createMediaBrowserFragment and createChannelFragment, report back through
 * onFragmentReadyForViewing. That method adds the first fragment with setMainFragment, and later
 * fragments replace it through switchMainFragment with a back stack entry. The channelLoading flag
 * is shared by the asynchronous loaders, onStart, onStop and onFragmentReadyForViewing, so that
 * onStart does not build a second fragment while one is still pending.
 */
package com.lanlarix.android.player.ui;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanlarix.android.player.R;
import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.kit.database.model.Artist;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import rx.SingleSubscriber;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import unnamed.ArgumentUtils;
import unnamed.ArtistColours;
import unnamed.BrowseFragment;
import unnamed.ChannelFragment;
import unnamed.ColourUtils;
import unnamed.ErrorReporter;
import unnamed.GridListSwitchableBrowserFragment;
import unnamed.LogTags;
import unnamed.Logger;
import unnamed.MediaBrowserFragment;
import unnamed.MediaBrowserFragment2;
import unnamed.MediaItemBrowser;
import unnamed.MiniPlayerBaseActivity;
import unnamed.MiniPlayerFragment;
import unnamed.StringUtils;
import unnamed.ThemedActivity;

/**
 * Main activity of the music player. Shows the My Passes browser or an artist's channel in the main fragment container.
 */
public final class MusicPlayerActivity extends MiniPlayerBaseActivity implements MediaBrowserFragment.MediaFragmentListener {

	// true while the app runs in its dark theme; null or false means the channel tabs take the header colour
	public static Boolean useDarkTheme = null;

	/**
	 * Instance logger whose tag includes the runtime simple class name; instance methods log
	 * through it, while the static factory uses staticLog because it has no instance.
	 */
	private final Logger log2 = new Logger("MusicPlayerActivity(" + getClass().getSimpleName() + ")");

	/**
	 * Created during field initialisation, so the activity handed to the reporter has not yet been
	 * through onCreate at that point.
	 */
	private final ErrorReporter helper = new ErrorReporter(this, log2);

	/**
	 * Extras of a MEDIA_PLAY_FROM_SEARCH intent, held until updateErrorBarMargin sends them
	 * through playFromSearch and resets this to null; null means no search is waiting.
	 */
	private Bundle pendingExtras;
	
	/**
	 * Contextual mediaId of the fragment in the main container, starting at the root id. It is
	 * saved under com.lanlarix.android.player.MEDIA_ID. shouldShowErrorBar, switchMainFragment's
	 * choice between an instant and an animated colour change, and onFragmentReadyForViewing's
	 * switch test all read it.
	 */
	private String mCurrentMediaId = "__ROOT__";
	
	/**
	 * True while a fragment is being built or an artist is being fetched, so an onStart that finds
	 * the container empty waits instead of building more content. onFragmentReadyForViewing and
	 * onStop set it back to false.
	 */
	private boolean channelLoading = false;

	/**
	 * Released only by unregisterBroadcastReceiver, which unregisters it from
	 * LocalBroadcastManager and resets it to null, so a second onStop finds nothing to release.
	 */
	private BroadcastReceiver broadcastReceiver = null;
	
	/**
	 * Static logger for createMediaBrowserFragment, which runs without an activity instance and so
	 * cannot use log2.
	 */
	private static final Logger staticLog = new Logger(MusicPlayerActivity.class.getSimpleName());

	private static final String logTag = LogTags.forClass(MusicPlayerActivity.class);

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		if (log2.isInfoEnabled()) log2.log(Level.INFO, "onCreate()", "onCreate() called, calling super.onCreate()...");
		
		// Both layout ids are assigned before super.onCreate runs, and findViewById(mRootViewId)
		// is called only after it, once the root view exists.
		this.mRootLayoutId = R.layout.activity_music_player;
		this.mRootViewId = R.id.activity_root;
		
		if (fragmentLogger.isDebugEnabled()) fragmentLogger.debug("MusicPlayerActivity creating. STATUS_BAR_TRANSLUCENT: " + STATUS_BAR_TRANSLUCENT);
	
		super.onCreate(savedInstanceState);
		// Recomputed on each creation by comparing the application's current theme name with
		// THEME_DARK, so a theme change takes effect the next time the activity is created.
		useDarkTheme = LanlaRixPlayerApplication.THEME_DARK.contentEquals(getPlayerApplication().getCurrentThemeName());

		View rootView = findViewById(mRootViewId);
		int uiOptions = rootView.getSystemUiVisibility();
	    int newUiOptions = uiOptions;
	    // The three layout flags let content draw behind the status and navigation bars with
	    // stable insets; OR-ing them into the current value keeps flags the root view already
	    // carries.
	    newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
	    newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
	    newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
	    rootView.setSystemUiVisibility(newUiOptions);
		
		// Runs on every creation, recreation included, so a saved mediaId comes back. The
		// fullscreen request below runs only on first creation, because a recreated activity would
		// otherwise start the fullscreen player a second time.
		restoreMediaFromIntent(savedInstanceState, getIntent());
		
		if (savedInstanceState == null) {
            startFullScreenIfRequested(getIntent());
        }
        
        // Marks the application's UI as ready once the initial content path has been chosen.
        this.getPlayerApplication().setUiReady(true);
        
        if (log2.isInfoEnabled()) log2.verbose("onCreate()", "done.");
	}
	
	@Override
	public final void onStart() {
		// FLAG_TRANSLUCENT_STATUS exists from KitKat on. It is set or cleared on every start,
		// before super.onStart, so the window always matches STATUS_BAR_TRANSLUCENT.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (MusicPlayerActivity.STATUS_BAR_TRANSLUCENT) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}
		}
		
		super.onStart();
		
		// Three cases follow. If a fragment is already in the container, its artist colour is
		// applied to the header again. If the container is empty and channelLoading is set, the
		// pending load is left to finish. If the container is empty and nothing is loading,
		// default content is built.
		Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
		if (log2.isDebugEnabled()) log2.debug("mainFragment: " + mainFragment);
		
		if (mainFragment != null) {
			if (mainFragment instanceof MediaBrowserFragment) {
			String channelColour = ((MediaBrowserFragment) mainFragment).getArtistPrimaryColour();
				if (log2.isDebugEnabled()) log2.debug("mainFragment: " + mainFragment + ", channelColour: " + channelColour);
				if (channelColour != null) {
					// The fragment's primary colour string is turned into an ArtistColours set; if
					// either the string or the set is null, the header keeps whatever colour it
					// has.
					ArtistColours artistColours = ArtistColours.forPrimaryColour(channelColour, getApplicationContext());
					if (log2.isDebugEnabled()) log2.debug("mainFragment: " + mainFragment + ", channelColour: " + channelColour + ", artistColours: " + artistColours);
					if (artistColours != null) {
						if (log2.isDebugEnabled()) log2.debug("mainFragment: " + mainFragment + ", channelColour: " + channelColour + ", artistColours: " + artistColours + " - calling setHeaderColours(artistColours.primary: " + artistColours.primaryColour + ")...");
						setHeaderColour(artistColours.primaryColour);
					}
				}
			}
		}
		else if (channelLoading) {
			if (log2.isDebugEnabled()) log2.v("onStart()", "the mainFragment is null but channelLoading is true (stays false until loaded first time), onMediaConnected() was probably called before ChannelFragment attached and assigned mediaId. Doing nothing.");
		}
		else {

			// connectToMediaBrowserIfNeeded() only returns mCurrentMediaId. A non-root id with no
			// fragment is logged with a stack trace, and the root list is shown instead.
			if (!ArgumentUtils.isRootMediaId(connectToMediaBrowserIfNeeded()) && log2.isWarnEnabled()) log2.warn("onStart()", "getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) returned null and mediaId is not root ('" + connectToMediaBrowserIfNeeded() + "'). Don't have the info to construct a ChannelFragment so showing My Passes list.", new Throwable());

			// In the platform app, an empty container gets the root browser. If that new fragment
			// reports an active search, channelLoading is set so a later onStart waits for
			// onFragmentReadyForViewing instead of building again.
			if (LanlaRixPlayerApplication.getInstance().isPlatformApp()) {
				BrowseFragment rootFrag = MusicPlayerActivity.createMediaBrowserFragment(getApplicationContext(), null, "__ROOT__", null, null, this, true);
				if (rootFrag.isSearchActive()) channelLoading = true;
			}
			else {
				// A non-platform app is restricted to one channel, fetched by its stored clean
				// name; loadChannelFragmentByCleanName sets channelLoading before the query
				// starts.
				String storedChannelCleanName = LanlaRixPlayerApplication.getInstance().getRestrictToChannelCleanName();
				loadChannelFragmentByCleanName(storedChannelCleanName);
			}

		}

	}

	@Override
	public final void onResume() {
		super.onResume();
		
		// Diagnostics only: the header colour lookup runs only when the header colour log is at
		// debug level.
		if (LanlaRixPlayerApplication.headerColourLog.isDebugEnabled()) {
			Integer headerCurrentColour = getHeaderCurrentColour();
			if (headerCurrentColour != null) {
				LanlaRixPlayerApplication.headerColourLog.debug("getHeaderCurrentColour() returned: " + ColourUtils.formatColour(headerCurrentColour));
			}
			else {
				LanlaRixPlayerApplication.headerColourLog.debug("getHeaderCurrentColour() returned null");
			}
		}
	}
	
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		if (log2.isVerboseEnabled()) log2.v("onSaveInstanceState()", "called, isChangingConfigurations(): " + this.isChangingConfigurations() + ", current orientation: " + (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait") + ", VideoExoPlayerFragment.RETAIN_FRAGMENT_DURING_ORIENTATION_CHANGE: true");
		
		// The mediaId is written before super so restoreMediaFromIntent can read it back on
		// recreation; when it is null the key is left out, and getString there returns null.
		if (mCurrentMediaId != null) {
			outState.putString("com.lanlarix.android.player.MEDIA_ID", mCurrentMediaId);
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public final void onPause() {
		if (log2.isVerboseEnabled()) log2.v("onPause()", "changing configurations, current orientation: " + (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait") + ", requested: " + getRequestedOrientation() + " .");
		
		super.onPause();
		
		if (log2.isVerboseEnabled()) log2.v("onPause()", "changing configurations, current orientation: " + (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait") + ".");
	}

	@Override
	public final void onStop() {

		if (log2.isVerboseEnabled()) log2.v("onStop()", "changing configurations, current orientation: " + (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait") + ".");

		// The receiver is released before super.onStop. channelLoading is reset afterwards, so a
		// load started in this visible period does not block the next onStart from building
		// content.
		unregisterBroadcastReceiver();
		
		super.onStop();
		
		channelLoading = false;
		
		if (log2.isVerboseEnabled()) log2.v("onStop()", "changing configurations, current orientation: " + (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait") + ".");
	}
	
	/**
	 * Routes a tapped list item. Playable items start playback through the media controller's
	 * transport controls. Browsable items open an artist channel. Items that are neither are
	 * ignored.
	 */
	@Override
	public final void onBrowsableMediaItemSelected(MediaBrowserCompat.MediaItem item) {
		if (log2.isDebugEnabled()) log2.debug("item mediaId: " + item.getMediaId() + ", item.isPlayable(): " + item.isPlayable() + ", item.isBrowsable(): " + item.isBrowsable());
		
		// Playable items are meant to be handled before reaching this point; this branch logs a
		// warning with a stack trace and still plays the item by mediaId, with null extras.
		if (item.isPlayable()) {
			if (log2.isWarnEnabled()) log2.warn("onBrowsableMediaItemSelected()", "how was a playable mediaId selected in a list, should have been intercepted by TrackViewHelper. item mediaId: " + item.getMediaId() + ", item.isPlayable(): " + item.isPlayable() + ", item.isBrowsable(): " + item.isBrowsable(), new Throwable());
			getMediaControllerCompat().getTransportControls().playFromMediaId(item.getMediaId(), null);
		} else if (item.isBrowsable()) {

			Bundle extras = item.getDescription().getExtras();
			// When the description extras carry the artist JSON, the channel is built at once from
			// the parsed Artist under the item's own mediaId, with no database lookup.
			if (extras != null && extras.containsKey("MEDIADESCRIPTION_EXTRA_ARTIST_JSON")) {

				Artist artist = Artist.createFromJSON(extras.getString("MEDIADESCRIPTION_EXTRA_ARTIST_JSON"));

				if (log2.isVerboseEnabled()) log2.verbose("item '" + StringUtils.describe(item) + "' mediaId: '" + item.getMediaId() + "' contains 'MEDIADESCRIPTION_EXTRA_ARTIST_JSON' of: " + extras.getString("MEDIADESCRIPTION_EXTRA_ARTIST_JSON") + ". artist.name: '" + artist.name + "', artist.themeColorHEXCode: " + artist.themeColorHEXCode);

				createChannelFragment(item.getMediaId(), artist, this);

				return;
			}
			else {
				// no artist JSON in the extras: load the artist by the id contained in the mediaId
				loadChannelFragmentById(ArgumentUtils.parseArtistId(item.getMediaId()));
				return;
			}
		} else {
			Object[] args = new Object[] {"Ignoring MediaItem that is neither browsable nor playable: mediaId=", item.getMediaId()};
		}
	}

    /**
     * Reads mCurrentMediaId only; onStart calls it for the root check and again inside its warning
     * text.
     */
    public final String connectToMediaBrowserIfNeeded() {
        return this.mCurrentMediaId;
    }

	/**
	 * Changes only the tracked id and not the container, so the caller must keep it in step with
	 * the fragment actually shown.
	 */
	public final void setMediaId(String mediaId) {

		this.mCurrentMediaId = mediaId;
	}

	@Override
	public final void setTitle2(CharSequence title) {
		if (log2.isDebugEnabled()) log2.debug("Setting toolbar title to: '" + title + "'");
		// A null title falls back to the app_name string resource.
		setTitle(title == null ? getString(R.string.app_name) : title);
	}

	@Override
	public final void setActionBar(ActionBar actionBar) {
		
		if (actionBar != null) {

			// the up button is shown when there is something on the back stack
			FragmentManager fragmentManager = this.getSupportFragmentManager();
			// An empty back stack counts as root. For example, after one switchMainFragment commit
			// the count is 1, so isRoot is false and both the up arrow and the home button are
			// enabled.
			boolean isRoot = fragmentManager.getBackStackEntryCount() == 0;
			
			if (log2.isDebugEnabled()) log2.debug("getSupportActionBar(): " + actionBar + ", isRoot: " + isRoot);
			actionBar.setDisplayHomeAsUpEnabled(!isRoot); 
			actionBar.setHomeButtonEnabled(!isRoot);
		}
	}

	@Override
    public final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// The Throwable passed to the debug log records the caller's stack for the new intent.
		if (fragmentLogger.isDebugEnabled()) fragmentLogger.debug("onNewIntent, intent=" + intent, new Throwable());
		
        // Passing null saved state makes the intent count as fresh: a search is held for later,
        // otherwise root or channel content is built again.
        restoreMediaFromIntent(null, intent);
        startFullScreenIfRequested(intent);
    }

	/**
	 * Acts only when EXTRA_START_FULLSCREEN is true. SINGLE_TOP together with CLEAR_TOP brings an
	 * existing FullScreenPlayerActivity to the top instead of stacking a new one, and the current
	 * media description bundle is passed on unchanged.
	 */
	private void startFullScreenIfRequested(Intent intent) {
        if (intent != null) {
            if (intent.getBooleanExtra("com.lanlarix.android.player.EXTRA_START_FULLSCREEN", false)) {
                startActivity(new Intent(this, FullScreenPlayerActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("com.lanlarix.android.player.EXTRA_CURRENT_MEDIA_DESCRIPTION_BUNDLE", (Bundle) intent.getParcelableExtra("com.lanlarix.android.player.EXTRA_CURRENT_MEDIA_DESCRIPTION_BUNDLE")));
            }
        }
    }

    /**
     * Order of precedence: a play-from-search action wins over saved state, and saved state wins
     * over building fresh content. Saved state restores only the mediaId and leaves the container
     * to the fragment manager; if the container comes back empty, onStart handles it.
     */
    private void restoreMediaFromIntent(Bundle savedInstanceState, Intent intent) {
        if (intent.getAction() != null && intent.getAction().equals("android.media.action.MEDIA_PLAY_FROM_SEARCH")) {
            // play-from-search request: the extras are kept and the search is sent once the UI is ready
        	this.pendingExtras = intent.getExtras();
        	if (log2.isDebugEnabled()) log2.debug("Starting from voice search query=" + pendingExtras.getString("query"));
        	
        }
        else if (savedInstanceState != null) {
        	
        	this.mCurrentMediaId = savedInstanceState.getString("com.lanlarix.android.player.MEDIA_ID");
			// A restored non-root id carries no artist name or colour, so only the id is kept;
			// onStart falls back to the root list if the container proves empty.
			if (!ArgumentUtils.isRootMediaId(mCurrentMediaId) && log2.isVerboseEnabled()) log2.verbose("activity initialised from params, saved state contained non-root mediaId '" + this.mCurrentMediaId + "' but no artistName or artistPrimaryColour are available", new Throwable());

			if (log2.isDebugEnabled()) log2.debug("savedInstanceState provided, contained ACTIVITY_STATE_SAVED_MEDIA_ID: '" + this.mCurrentMediaId + "', not setting main fragment.");

        }
        else {
            if (LanlaRixPlayerApplication.getInstance().isPlatformApp()) {

				// getCurrentMetadata is the reuse candidate here: a MediaBrowserFragment2 already
				// in the container is returned as is when its mediaId is already root.
				BrowseFragment allArtistsFrag = MusicPlayerActivity.createMediaBrowserFragment(getApplicationContext(), getCurrentMetadata(), "__ROOT__", null, null, this, true);
				if (allArtistsFrag.isSearchActive()) channelLoading = true;
			}
			else {
				String storedChannelCleanName = LanlaRixPlayerApplication.getInstance().getRestrictToChannelCleanName();
				if (log2.isDebugEnabled()) log2.debug("no savedInstanceState provided, creating browser fragment at restrictToChannelCleanName '" + storedChannelCleanName + "'...");
				loadChannelFragmentByCleanName(storedChannelCleanName);

			}
        }
    }

	/**
	 * Public overload that passes a null view mode; the private version turns null into GRID for
	 * grid/list fragments.
	 */
	public static BrowseFragment createMediaBrowserFragment(final Context context, final BrowseFragment existingFragment, final String toMediaId, final String listHeader, final Artist toArtist, final MediaBrowserFragment.MediaFragmentListener listener, final boolean callInitOrFragmentReadyForViewing) {
		return createMediaBrowserFragment(context, existingFragment, toMediaId, listHeader, toArtist, listener, callInitOrFragmentReadyForViewing, null);
	}

    /**
     * Returns the existing fragment when toMediaId is null or matches its mediaId, reporting it
     * ready if asked. Otherwise it builds a new fragment whose class comes from the browse path,
     * fills in artist data and, when callInitOrFragmentReadyForViewing is true, calls init and
     * reports the fragment ready if init returns true. It returns null when no class fits the path
     * or instantiation fails.
     */
    private static BrowseFragment createMediaBrowserFragment(final Context context, final BrowseFragment existingFragment, String toMediaId, final String listHeader, final Artist toArtist, final MediaBrowserFragment.MediaFragmentListener listener, final boolean callInitOrFragmentReadyForViewing, final GridListSwitchableBrowserFragment.ViewMode viewMode) {
		
		// callInitOrFragmentReadyForViewing: init the new fragment and notify the listener once it is ready for viewing

		if (ArgumentUtils.isRootMediaId(toMediaId) && !LanlaRixPlayerApplication.getInstance().isPlatformApp()) {
			if (staticLog.isWarnEnabled()) staticLog.warn("createMediaBrowserFragment()", "called with root media id when isPlatformApp is: " + LanlaRixPlayerApplication.getInstance().isPlatformApp(), new Throwable());
		}
		
		// parseArtistId gives null for ids without an artist part; that is logged, and the new
		// fragment simply gets no artist id.
		Integer loadArtistId = ArgumentUtils.parseArtistId(toMediaId);
		if (loadArtistId == null && staticLog.isWarnEnabled()) staticLog.warn("createMediaBrowserFragment()", "extractArtistIdFromContextualMediaID('" + toMediaId + "') returned null", new Throwable());

		// an artist root mediaId is replaced by the mediaId of the artist's default audio browse category
		Map<String, String> keysAndValues = ArgumentUtils.parseMediaIdHierarchy(toMediaId);
		// Only a hierarchy of exactly one key, "__ARTIST__", is rewritten; deeper artist paths, or
		// a map with extra keys, are left as they are.
		if (keysAndValues.size() == 1 && "__ARTIST__".equals(keysAndValues.keySet().iterator().next())) {
			toMediaId = MediaItemBrowser.determineArtistRootBrowseCategory(toMediaId, loadArtistId, toArtist, MediaItemBrowser.CategoryType.AUDIO);
		}

		// reuse the existing fragment if it already shows the requested mediaId
		if (staticLog.isDebugEnabled()) staticLog.debug("existingFragment: " + existingFragment + "");
		// A null toMediaId matches any existing fragment. With no existing fragment, a null id
		// becomes the root id below.
		if (existingFragment != null && (toMediaId == null || TextUtils.equals(existingFragment.getContextualMediaId(), toMediaId))) {

			if (staticLog.isDebugEnabled()) staticLog.debug("existingFragment was set and had the same mediaId as param toMediaId: " + toMediaId + ", callInitOrFragmentReadyForViewing: " + callInitOrFragmentReadyForViewing + ", fragment : " + existingFragment);

			if (callInitOrFragmentReadyForViewing) {
				listener.onFragmentReadyForViewing(existingFragment);
			}
			
			return existingFragment;
		}
		else if (existingFragment != null) {
			if (fragmentLogger.isDebugEnabled()) fragmentLogger.debug("existingFragment is currently set but it does not have the same mediaId as param toMediaId: " + toMediaId + ", will create new one...", new Throwable());
		}

		if (toMediaId == null) {
			toMediaId = "__ROOT__";
		}

		// The concrete fragment class is chosen from the mediaId; null means there is no browse
		// screen for this path, and the caller gets null.
		Class fragmentClassToCreate = BrowseFragment.getFragmentClassForBrowsePath(toMediaId);
		if (fragmentClassToCreate == null) {
			if (staticLog.isWarnEnabled()) staticLog.warn("createMediaBrowserFragment()", "determineFragmentClass(toMediaId: '" + toMediaId + "') returned null.", new Throwable());
			return null;
		}

		BrowseFragment newFragment;
		try {
			// Class.newInstance needs an accessible no-argument constructor. Any failure,
			// including a ClassCastException when the class is not a BrowseFragment, is caught,
			// logged, and returns null.
			Object objNewInstance = fragmentClassToCreate.newInstance();
			newFragment = (BrowseFragment) objNewInstance;
		
			if (staticLog.isDebugEnabled()) staticLog.debug("created newFragment for contextualMediaId '" + toMediaId + "': " + newFragment);

		} catch (Throwable t) {
			if (staticLog.isWarnEnabled()) staticLog.warn("createMediaBrowserFragment()", "could not instantiate instance of '" + fragmentClassToCreate + "'", t);
			return null;
		}

		// Every property is set before init below, so init sees the mediaId, artist id, names,
		// header and colours.
		newFragment.setContextualMediaId(toMediaId);

		BrowseFragment.logMessage("MusicPlayerActivity.createMediaBrowserFragment()", "toArtistId: " + loadArtistId);
		if (loadArtistId != null) {
			newFragment.setArtistId(loadArtistId);
		}

		BrowseFragment.logMessage("MusicPlayerActivity.createMediaBrowserFragment()", "fragment instance created");

		BrowseFragment.logMessage("MusicPlayerActivity.createMediaBrowserFragment()", "setting arguments...");

		if (toArtist != null) {
			newFragment.setArtistName(toArtist.name);
			newFragment.setChannelCleanName(toArtist.cleanName);
		}

		if (listHeader != null) {
			newFragment.setListHeader(listHeader);
		}

		newFragment.setArtist(toArtist);

		// Only an artist with a theme colour gets a colour scheme and is marked as having its
		// colours applied; otherwise the fragment keeps its defaults.
		if (toArtist != null && toArtist.themeColorHEXCode != null) {
			newFragment.setColourScheme(toArtist.themeColorHEXCode, context);
			newFragment.setColoursApplied();
		}

		if (newFragment instanceof GridListSwitchableBrowserFragment) {
			GridListSwitchableBrowserFragment gridListFrag = (GridListSwitchableBrowserFragment) newFragment;
			// A null viewMode, which the public overload always passes, defaults to GRID.
			GridListSwitchableBrowserFragment.ViewMode viewMode2 = viewMode == null ? GridListSwitchableBrowserFragment.ViewMode.GRID : viewMode;

			if (staticLog.isDebugEnabled()) staticLog.debug("fragment is a GridListSwitchableBrowserFragment, setting it to '" + viewMode2 + "' mode...: " + newFragment);

			gridListFrag.setViewMode(viewMode2);
		}
		else {
			if (staticLog.isDebugEnabled()) staticLog.debug("fragment is not a GridListSwitchableBrowserFragment: " + newFragment);
		}

		if (callInitOrFragmentReadyForViewing) {

			BrowseFragment.logMessage("MusicPlayerActivity.createMediaBrowserFragment()", "calling newFragment.init() on newFragment: " + newFragment);

			// init reports whether the fragment can be shown now. When it returns false, nothing
			// is reported here and the fragment is returned without being shown.
			boolean readyToViewNow = newFragment.init(context, listener, null, null);

			BrowseFragment.logMessage("MusicPlayerActivity.createMediaBrowserFragment()", "init() returned readyToViewNow: " + readyToViewNow);

			if (readyToViewNow) {
				if (staticLog.isDebugEnabled()) staticLog.debug("inited new MediaBrowserFragment, init() returned readyToViewNow true, calling listener.onFragmentReadyForViewing(" + newFragment + ")");
				listener.onFragmentReadyForViewing(newFragment);
			}
		}
		else {
			BrowseFragment.logMessage("MusicPlayerActivity.createMediaBrowserFragment()", "callInitOrFragmentReadyForViewing is false, not calling newFragment.init()");
		}

		return newFragment;
	}

	/**
	 * Sets channelLoading before the lookup. On success with a non-null artist, the channel is
	 * built through showChannelFragment; errors and a null artist are only logged, and
	 * channelLoading then stays set until onStop or until another fragment becomes ready. No
	 * schedulers are applied, so the callbacks run wherever the Single emits.
	 */
	private final void loadChannelFragmentById(final Integer artistId) {
		channelLoading = true;
		Artist.getArtistByIdRx(LanlaRixPlayerApplication.getInstance(), artistId).subscribe(new SingleSubscriber<Artist>() {
			@Override
			public void onError(Throwable e) {
				if (log2.isWarnEnabled()) log2.warn("createChannelFragment().onError()", "could not create channelFragment for artistId '" + artistId + "'", e);
			}

			@Override
			public void onSuccess(Artist artist) {
				onArtistLoaded(artist);
			}

			private void onArtistLoaded(Artist artist) {

				if (artist != null) {
					showChannelFragment(artist);
				}
				else {
					if (log2.isWarnEnabled()) log2.warn("createChannelFragment()", "user " + LanlaRixPlayerApplication.getInstance().getUserUid() + " does not have artistId '" + artistId + "' in database, cannot create channel fragment.", new Throwable());
				}
			}
		});
	}

	private void loadChannelFragmentByCleanName(final String cleanName) {

		channelLoading = true;
		// The query runs on the io scheduler and its result is delivered on the main thread, where
		// the fragment transactions in showChannelFragment can run.
		Artist.getArtistByCleanNameRx(LanlaRixPlayerApplication.getInstance(), cleanName).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleSubscriber<Artist>() {
			@Override
			public void onError(Throwable e) {
				if (log2.isWarnEnabled()) log2.warn("createChannelFragment().onError()", "could not create channelFragment for artistCleanName '" + cleanName + "'", e);
			}

			@Override
			public void onSuccess(Artist article) {
				onArtistLoaded(article);
			}

			private void onArtistLoaded(Artist artist) {
				if (artist != null) {
					showChannelFragment(artist);
				}
				else {
					if (log2.isWarnEnabled()) log2.warn("createChannelFragment()", "user " + LanlaRixPlayerApplication.getInstance().getUserUid() + " does not have artistCleanName '" + cleanName + "' in database, cannot create channel fragment.", new Throwable());
				}
			}
		});
	}

	private void showChannelFragment(Artist artist) {
		// Builds the channel mediaId from "__ARTIST__" and the artist's numeric id;
		// createChannelFragment then reuses a channel fragment already shown at that id.
		createChannelFragment(ArgumentUtils.buildMediaId("__ARTIST__", String.valueOf(artist.id)), artist, this);
	}

	/**
	 * Reuses the current ChannelFragment when toMediaId is null or matches its id. Otherwise it
	 * builds a new one with feature flags taken from the artist and inits it inside the main
	 * container. It returns null only for a null toMediaId when no channel fragment exists.
	 */
	private ChannelFragment createChannelFragment(String toMediaId, Artist artist, MediaBrowserFragment.MediaFragmentListener listener) {

		ChannelFragment.logMessage("MusicPlayerActivity.createChannelFragment()", "called, artist.name: '" + artist.name + "', artist.themeColorHEXCode: " + artist.themeColorHEXCode);
		if (log2.isDebugEnabled()) log2.debug("called with artist.name: '" + artist.name + "', artist.themeColorHEXCode: " + artist.themeColorHEXCode + ", hasVideos: " + artist.hasVideos + ", hasVideoCollections: " + artist.hasVideoCollections, new Throwable());

		if (log2.isDebugEnabled()) log2.debug("previousMediaId: '" + mCurrentMediaId + "', toMediaId: '" + toMediaId + "'");

		// reuse the current channel fragment if it is for the same mediaId
		ChannelFragment channelFragment = getChannelFragment();
		if (log2.isDebugEnabled()) log2.debug("existing channel fragment: " + channelFragment);

		// A reused fragment is still reported ready; onFragmentReadyForViewing then clears
		// channelLoading but switches nothing when the id equals mCurrentMediaId.
		if (channelFragment != null && (toMediaId == null || TextUtils.equals(channelFragment.getContextualMediaId(), toMediaId))) {

			if (log2.isDebugEnabled()) log2.debug("existingFragment was set and had the same mediaId as param toMediaId: " + toMediaId + ", fragment : " + channelFragment);

			listener.onFragmentReadyForViewing(channelFragment);

		}
		else {
			if (channelFragment != null && fragmentLogger.isDebugEnabled()) fragmentLogger.debug("fragment was already set but has ta different toMediaId, param: " + toMediaId + ", fragment: " + channelFragment.getContextualMediaId(), new Throwable());

			if (toMediaId == null) {
				if (fragmentLogger.isWarnEnabled()) fragmentLogger.warn("createChannelFragment()", "called with null toMediaId", new Throwable());
				return null;
			}

			channelFragment = new ChannelFragment();
			ChannelFragment.logMessage("MusicPlayerActivity.createChannelFragment()", "new ChannelFragment() instance created");

			channelFragment.setContextualMediaId(toMediaId);

			// The artist id comes from the mediaId, not from artist.id; for ids built by
			// showChannelFragment the two are the same.
			Integer toArtistId = ArgumentUtils.parseArtistId(toMediaId);

			ChannelFragment.logMessage("MusicPlayerActivity.createChannelFragment()", "setting arguments... toArtistId: " + toArtistId + ", artist: " + artist);

			if (toArtistId != null) {
				channelFragment.setArtistId(toArtistId);
			}

			// Stream, VIP, buzz and purchasable bundle arguments are set only when true. The other
			// flags are copied with their value when non-null.
			if (artist.hasStreamEnabled) {
				channelFragment.setBooleanArgument("has_stream", true);
			}

			// The video category and collection flags are considered only when hasVideos is
			// non-null; a null hasVideos leaves all three video arguments unset.
			if (artist.hasVideos != null) {
				channelFragment.setBooleanArgument("has_video", artist.hasVideos);
				if (artist.hasVideoCategories != null) {
					if (log2.isDebugEnabled()) log2.debug("setting ARG_HAS_VIDEO_CATEGORIES to artist.hasVideoCategories: " + artist.hasVideoCategories);
					channelFragment.setBooleanArgument("has_video_categories", artist.hasVideoCategories);
				}
				if (artist.hasVideoCollections != null) {
					if (log2.isDebugEnabled()) log2.debug("setting ARG_HAS_VIDEO_COLLECTIONS to artist.hasVideoCollections: " + artist.hasVideoCollections);
					channelFragment.setBooleanArgument("has_video_collections", artist.hasVideoCollections);
				}
			}
			// The article flags follow the same rule: a null hasArticle leaves all three article
			// arguments unset.
			if (artist.hasArticle != null) {
				channelFragment.setBooleanArgument("hasArticle", artist.hasArticle);
				if (artist.hasArticleCategories != null) {
					if (log2.isDebugEnabled()) log2.debug("setting ARG_HAS_ARTICLE_CATEGORIES to artist.hasArticleCategories: " + artist.hasArticleCategories);
					channelFragment.setBooleanArgument("hasArticleCategories", artist.hasArticleCategories);
				}
				if (artist.hasArticleCollections != null) {
					if (log2.isDebugEnabled()) log2.debug("setting ARG_HAS_ARTICLE_COLLECTIONS to artist.hasArticleCollections: " + artist.hasArticleCollections);
					channelFragment.setBooleanArgument("hasArticleCollections", artist.hasArticleCollections);
				}
			}
			if (artist.isVIP) {
				channelFragment.setBooleanArgument("has_vip", true);
			}

			if (artist.isBuzz) {
				channelFragment.setBooleanArgument("has_buzz", true);
			}

			// Boolean.TRUE.equals treats a null hasPurchaseableBundles as false without unboxing
			// it.
			if (Boolean.TRUE.equals(artist.hasPurchaseableBundles)) {
				channelFragment.setBooleanArgument("has_purcaseable_bundles", true);
			}

			channelFragment.setArtist(artist);

			if (log2.isDebugEnabled()) log2.debug("called with artist.name: '" + artist.name + "', artist.themeColorHEXCode: " + artist.themeColorHEXCode);

			// the tabs pass it on to the calls that name the channel (VIP feed, comments)
			channelFragment.setChannelCleanName(artist.cleanName);

			if (artist.name != null) {
				channelFragment.setArtistName(artist.name);
				// the channel's title bar shows its list header
				channelFragment.setListHeader(artist.name);
			}

			if (artist.themeColorHEXCode != null) {
				channelFragment.setColourScheme(artist.themeColorHEXCode, this);
			}

			ChannelFragment.logMessage("MusicPlayerActivity.createChannelFragment()", "calling newFragment.init() on new channel fragment: " + channelFragment);
			// Unlike createMediaBrowserFragment, init here gets this activity as two arguments,
			// plus the main container view group.
			boolean readyToViewNow = channelFragment.init(getApplicationContext(), this, this, (ViewGroup) findViewById(R.id.main_fragment_container));
			ChannelFragment.logMessage("MusicPlayerActivity.createChannelFragment()", "channelFragment.init() returned: " + readyToViewNow);

			// When init is not ready yet, channelLoading is set so onStart does not replace the
			// pending channel with the root or stored content.
			if (readyToViewNow) {
				if (log2.isDebugEnabled()) log2.debug("inited new fragment, calling  listener.onFragmentReadyForViewing(" + channelFragment + ")");

				// Calls this activity directly rather than the listener parameter; both callers in
				// this class pass this, so the two are the same.
				onFragmentReadyForViewing(channelFragment);
			}
			else {
				// the fragment reports itself through onFragmentReadyForViewing() once loaded
				channelLoading = true;
			}
		}

		return channelFragment;
	}

	/**
	 * Returns the container's fragment only if it is a MediaBrowserFragment2, otherwise null.
	 */
	private MediaBrowserFragment2 getCurrentMetadata() {
		Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
		return mainFragment instanceof MediaBrowserFragment2 ? (MediaBrowserFragment2) mainFragment : null;
	}

	private ChannelFragment getChannelFragment() {
		return ChannelFragment.findIn(this);
	}

	private final void setMainFragment(MediaBrowserFragment newFragment) {

		// The fragment is added only while the activity is neither finishing nor destroyed
		// (isDestroyed exists from API 17) and state is not yet saved, because a commit after
		// state saving throws IllegalStateException. In those cases the fragment is dropped and
		// mCurrentMediaId keeps its old value.
		if (!this.isFinishing() && ! (Build.VERSION.SDK_INT >= 17 && this.isDestroyed())) {
			final FragmentManager fragmentManager = getSupportFragmentManager();
			if (!fragmentManager.isStateSaved()) {
				FragmentTransaction ft = fragmentManager.beginTransaction();

				// add rather than replace, and no back stack entry, so pressing back from this
				// first fragment falls through to the activity's default back handling.
				ft.add(R.id.main_fragment_container, newFragment, newFragment.getMainContentTag());

				// The mediaId is recorded before commit; the transaction itself runs
				// asynchronously after commit returns.
				mCurrentMediaId = newFragment.getContextualMediaId();

				// apply the artist colour to the header now if the fragment has not done so
				String artistPrimaryColour = newFragment.getArtistPrimaryColour();
				if (log2.isDebugEnabled()) log2.debug("artistPrimaryColour: '" + artistPrimaryColour + "', newMainFragment.isHeaderColourSet(): " + newFragment.isHeaderColourSet());
				// Color.parseColor takes strings such as "#FF0000" (giving 0xFFFF0000) and throws
				// IllegalArgumentException for unknown formats. The header is tinted only when the
				// fragment has not already set it.
				if (!newFragment.isHeaderColourSet() && artistPrimaryColour != null) {
					int primaryColour = Color.parseColor(artistPrimaryColour);
					if (log2.isDebugEnabled()) log2.debug("calling setHeaderColours(" + primaryColour + ")...");
					setHeaderColour(primaryColour);
					newFragment.setColoursApplied();
				}

				// A coloured fragment switches the toolbar to light mode; an uncoloured one gets
				// the theme's status bar.
				if (artistPrimaryColour != null) {
					applyToolbarLightMode();
				}
				else {
					applyThemeStatusBar();
				}

				ft.commit();
			}
		}
	}

	// Replaces the main fragment and adds the change to the back stack.
	public void switchMainFragment(final MediaBrowserFragment targetFragment) {

		MediaBrowserFragment.logMessage("MusicPlayerActivity.switchMainFragment()", "called, allowAnimate: true");
		if (log2.isDebugEnabled()) log2.debug("called for target fragment '" + targetFragment + "'...");

		if (fragmentLogger.isDebugEnabled()) fragmentLogger.debug("called for target fragment '" + targetFragment + "'...");

		if (errorView != null) {
			MediaBrowserFragment.logMessage("MusicPlayerActivity.switchMainFragment()", "hiding error bar...");
			errorView.setVisibility(View.GONE);
		}

		MediaBrowserFragment.logMessage("MusicPlayerActivity.switchMainFragment()", "called... getting arguments...");

		// previousMediaId is captured before the id changes; it decides below whether the header
		// colour changes instantly or with an animation.
		final String previousMediaId = mCurrentMediaId;
		final String targetMediaId = targetFragment.getContextualMediaId();

		final String targetColour = targetFragment.getArtistPrimaryColour();

		MediaBrowserFragment.logMessage("MusicPlayerActivity.switchMainFragment()", "beginning fragment transaction...");

		final FragmentManager fragmentManager = this.getSupportFragmentManager();

		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		// Custom animations apply only to operations added after them, so they must be set before
		// replace.
		applyFragmentAnimations(fragmentTransaction);

		MediaBrowserFragment.logMessage("MusicPlayerActivity.switchMainFragment()", "fragment('" + targetFragment + "').getMainContentTag(): " + targetFragment.getMainContentTag());

		fragmentTransaction.replace(R.id.main_fragment_container, targetFragment, targetFragment.getMainContentTag());

		if (fragmentLogger.isDebugEnabled()) fragmentLogger.debug("about to add new mainfragment '" + targetFragment + " with mediaId '" + targetMediaId + "' to backstack, prev size: " + fragmentManager.getBackStackEntryCount());

		// The back stack entry lets back return to the previous fragment, and it makes
		// setActionBar's isRoot false.
		fragmentTransaction.addToBackStack((String) null);

		if (fragmentLogger.isDebugEnabled()) fragmentLogger.debug("added '" + targetMediaId + "' to backstack but not committed, size: " + fragmentManager.getBackStackEntryCount());

		if (targetColour != null) {

			int targetColour2 = Color.parseColor(targetColour);

			// The header changes only when the target colour differs from the current one. Coming
			// from a non-root id it changes instantly; coming from the root id, or a null previous
			// id, it animates over 500 ms.
			Integer currentColour = getHeaderCurrentColour();
			if (currentColour != null) {
				if (targetColour2 != currentColour) {

					Boolean falseFlag = false;
					setLightStatusAndToolbar(falseFlag, falseFlag);

					if ( previousMediaId != null && !previousMediaId.equals("__ROOT__")) {

						if (log2.isDebugEnabled()) log2.debug("previousMediaId: " + previousMediaId + ", calling setHeaderColours(" + ColourUtils.formatColour(targetColour2) + ")...");
						setHeaderColour(targetColour2);

					}
					else {
						// moving from My Passes so animate
						if (log2.isDebugEnabled()) log2.debug("moving from My Passes, calling animateStatusAndActionBarColourChange(" + ColourUtils.formatColour(targetColour2) + ")...");
						animateStatusAndActionBarColourChange(targetColour2);
					}
				}
			}

			targetFragment.setColoursApplied();
		}
		else {
			applyThemeStatusBar();
		}

		try {

			if (fragmentLogger.isDebugEnabled()) fragmentLogger.debug("committing ft", new Throwable());

			MediaBrowserFragment.logMessage("MusicPlayerActivity.switchFragment()", "committing fragment transaction...");

			MediaBrowserFragment.resetLogTimer();
			// commit can throw, for example after state has been saved; the error is caught and
			// logged. mCurrentMediaId is updated only after a commit that did not throw, so a
			// failed switch keeps the old id.
			fragmentTransaction.commit();
			MediaBrowserFragment.logMessage("MusicPlayerActivity.switchFragment()", "transaction.commit() returned.");
			if (fragmentLogger.isDebugEnabled()) fragmentLogger.debug("committed fragment, backstack size now: " + fragmentManager.getBackStackEntryCount());

			mCurrentMediaId = targetMediaId;
		}
		catch (Throwable t) {
			if (fragmentLogger.isWarnEnabled()) fragmentLogger.warn("switchMainFragment()", "could not commit fragment switch", t);
		}
	}

	/**
	 * setCustomAnimations takes enter, exit, popEnter and popExit. Left-to-right layouts use the
	 * left-side pair going forward and the right-side pair on back. Right-to-left layouts swap the
	 * pairs so motion is mirrored. The same transaction is returned for chaining.
	 */
	public static FragmentTransaction applyFragmentAnimations(final FragmentTransaction fragmentTransaction) {

		int materialSlideLeftId = R.anim.ms_slide_in_from_left;
		int materialSlideLeftOutId = R.anim.ms_slide_out_to_left;

		int materialSlideRightId = R.anim.ms_slide_in_from_right;
		int materialSlideRightOutId = R.anim.ms_slide_out_to_right;

		// getLayoutDirectionFromLocale needs API 17; older versions always get the left-to-right
		// order.
		if (Build.VERSION.SDK_INT >= 17 && TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) {
			fragmentTransaction.setCustomAnimations(materialSlideRightId, materialSlideRightOutId, materialSlideLeftId, materialSlideLeftOutId);
		}
		else {
			fragmentTransaction.setCustomAnimations(materialSlideLeftId, materialSlideLeftOutId, materialSlideRightId, materialSlideRightOutId);
		}

		return fragmentTransaction;
	}

	// Current header colour: the action bar colour, else the root view background, else the toolbar theme colour.
	private Integer getHeaderCurrentColour() {

		// A null or 0 (Color.TRANSPARENT) toolbar colour counts as unset, so a transparent toolbar
		// falls through to the root view's background.
		Integer currentColour = getToolbarBackgroundColour();

		if (LanlaRixPlayerApplication.headerColourLog.isDebugEnabled()) LanlaRixPlayerApplication.headerColourLog.debug("getActionBarBackgroundColour() returned " + currentColour);

		if (currentColour != null && currentColour != 0) {
			return currentColour;
		}

		Integer rootViewId2 = getRootViewId();

		View rootView = null;

		if (rootViewId2 != null) {
			rootView = findViewById(getRootViewId());
			if (rootView != null) {
				Drawable backgroundDrawable = rootView.getBackground();

				if (LanlaRixPlayerApplication.headerColourLog.isDebugEnabled()) LanlaRixPlayerApplication.headerColourLog.debug("rootView backgroundDrawable: " + backgroundDrawable);

				if (backgroundDrawable != null) {
					// The cast needs the root background to be a ColorDrawable; any other drawable
					// type would throw ClassCastException here.
					ColorDrawable colourDrawable = (ColorDrawable) backgroundDrawable;
					return colourDrawable.getColor();
				}
			} else {
				if (LanlaRixPlayerApplication.headerColourLog.isDebugEnabled()) LanlaRixPlayerApplication.headerColourLog.debug("getRootViewId(" + rootViewId2 + ") returned null");
			}
		}
		else {
			if (LanlaRixPlayerApplication.headerColourLog.isDebugEnabled()) LanlaRixPlayerApplication.headerColourLog.debug("");
		}

		Integer themeColour = ColourUtils.getToolbarBackgroundColour(this);

		if (LanlaRixPlayerApplication.headerColourLog.isDebugEnabled()) LanlaRixPlayerApplication.headerColourLog.debug("either activity has no toolbar or the toolbar is transparent (getActionBarBackgroundColour() returned: " + currentColour + ") and there is no root view (rootView: '" + rootView + "') or the root view has no background. getToolbarBackgroundColourFromToolbarThemeOrContextTheme() returned: " + themeColour + " (" + ColourUtils.formatColour(themeColour) + ")");

		// When no source gives a colour, the result is Color.TRANSPARENT (0), so callers of this
		// method always receive a non-null value.
		if (themeColour == null) {
			if (LanlaRixPlayerApplication.headerColourLog.isDebugEnabled()) LanlaRixPlayerApplication.headerColourLog.debug("calling setHeaderColours(" + Color.TRANSPARENT + ")...");
			themeColour = Color.TRANSPARENT;
		}

		return themeColour;
	}

	private void animateStatusAndActionBarColourChange(int toColour) {

		if (staticLog.isDebugEnabled()) staticLog.debug("startColour: null, toColour: " + toColour, new Throwable());

		Integer currentColour = getHeaderCurrentColour();

		if (currentColour != null) {

			ValueAnimator valueAnimator;
			// ofArgb exists from API 21; on older versions ArgbEvaluator gives the same ARGB
			// interpolation through ofObject.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				valueAnimator = ValueAnimator.ofArgb(currentColour, toColour);
			} else {
				valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), currentColour, toColour);
			}

			// weak reference so the running animation does not keep the activity alive
			final WeakReference<MusicPlayerActivity> activityRef = new WeakReference<>(this);

			valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animator) {
					final MusicPlayerActivity activity = activityRef.get();
					if (activity != null) {
						// Each frame sets both status and action bar to the interpolated colour
						// through ThemedActivity.
						ThemedActivity.setHeaderColours(activity, (int) animator.getAnimatedValue());
					}
				}
			});

			// Half a second, from the current header colour to toColour.
			valueAnimator.setDuration(500);
			valueAnimator.start();

		} else {
			if (staticLog.isDebugEnabled()) staticLog.debug("not animating colour because startColour is " + currentColour);
			ThemedActivity.setHeaderColours(this, toColour);
		}
	}

	@Override
	public final void onBackPressed() {

		// The main fragment gets the first chance to handle back; only an unhandled back reaches
		// super, which pops the back stack or leaves the activity.
		MediaBrowserFragment mainContentFragment = getMainContentFragment();

		if (mainContentFragment == null) {
			if (log2.isWarnEnabled()) log2.warn("onBackPressed()", "getMainContentFragment() returned null", new Throwable());
			super.onBackPressed();
		}
		else {
			if (LanlaRixPlayerApplication.navigationLog.isDebugEnabled()) LanlaRixPlayerApplication.navigationLog.debug("back pressed, mainContentFragment is: " + mainContentFragment.getClass().getSimpleName() + ", calling .onBackPressed()...");
			boolean handled = (mainContentFragment.onBackPressed());
			if (LanlaRixPlayerApplication.navigationLog.isDebugEnabled()) LanlaRixPlayerApplication.navigationLog.debug(mainContentFragment.getClass().getSimpleName() + ".onBackPressed() returned: " + handled);
			if (!handled) {
				super.onBackPressed();

				if (errorView != null) {
					errorView.setVisibility(View.GONE);
				}

				// mainContentFragment was read before super.onBackPressed, so this tests the
				// fragment being left, not the one revealed by the pop.
				if (mainContentFragment instanceof ChannelFragment) {
					if (log2.isDebugEnabled()) log2.debug("mCurrentMediaId: " + mCurrentMediaId);

					// leaving a channel returns to the My Passes root
					if (getPlayerApplication().isPlatformApp()) {
						// In the platform app, the header animates back to the theme's toolbar
						// colour, and the id is set to the root id without checking which fragment
						// the pop revealed.
						applyThemeStatusBar();
						Integer toolbarBackgroundColour = ColourUtils.getToolbarBackgroundColour(this);
						if (toolbarBackgroundColour != null) {
							animateStatusAndActionBarColourChange(toolbarBackgroundColour);
						}
						else {
							if (log2.isWarnEnabled()) log2.warn("onBackPressed()", "getToolbarBackgroundColourFromToolbarThemeOrContextTheme() returned null, can't animate colour back");
						}
						mCurrentMediaId = "__ROOT__";
					}
				}
			}
		}
	}

	public final void showBrowserFragment(final String toMediaId, final String listHeader, final Artist toArtist, final GridListSwitchableBrowserFragment.ViewMode viewMode) {
		// The returned fragment is discarded; it reaches the screen only through
		// onFragmentReadyForViewing, when init reports it ready or when an existing fragment is
		// reused.
		createMediaBrowserFragment(getApplicationContext(), getCurrentMetadata(), toMediaId, listHeader, toArtist, this, true, viewMode);
	}

	@Override
	public final void updateErrorBarMargin() {
		// Besides the base margin update, this hook sends a held search and tells the main
		// fragment its layout is ready.
		super.updateErrorBarMargin();

		// send the search deferred from a play-from-search intent
		if (pendingExtras != null) {
			// The search goes out with the full intent extras, query included, and pendingExtras
			// is cleared so later layout passes do not send it again.
			final String query = pendingExtras.getString("query");

			getMediaControllerCompat().getTransportControls().playFromSearch(query, this.pendingExtras);
			pendingExtras = null;
		}

		// Only a MediaBrowserFragment in the container is notified; an empty container or another
		// fragment type is skipped.
		MediaBrowserFragment mainContentFragment = getMainContentFragment();
		if (mainContentFragment != null) {
			mainContentFragment.onLayoutReady();
		}
	}

	private MediaBrowserFragment getMainContentFragment() {
		Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);

		// instanceof is false for null, so an empty container also gives null.
		if (mainFragment instanceof MediaBrowserFragment) {
			MediaBrowserFragment mainContentFragment = (MediaBrowserFragment) mainFragment;

			return mainContentFragment;
		}
		else {
			return null;
		}
	}

	@Override
	public final void showMiniPlayer(boolean fullscreenPlayerActivityIsVisible, boolean showMiniPlayerOnOrientationChange) {
		super.showMiniPlayer(fullscreenPlayerActivityIsVisible, showMiniPlayerOnOrientationChange);

		getCurrentMetadata();
	}

	@Override
	public final void hideMiniPlayer(MiniPlayerFragment fragment, boolean fullscreenPlayerActivityIsVisible) {
		super.hideMiniPlayer(fragment, fullscreenPlayerActivityIsVisible);

		MediaBrowserFragment2 mainBrowserFragment = getCurrentMetadata();

		if (miniPlayerLogger.isDebugEnabled()) miniPlayerLogger.debug("called, mainBrowserFragment: " + mainBrowserFragment);
	}

	/**
	 * The public method taking a View is the signature that android:onClick in a layout calls. The
	 * URL comes from a string resource and opens in whatever app handles ACTION_VIEW;
	 * startActivity throws ActivityNotFoundException when no app does.
	 */
	public final void openLinkSubscribe(View v) {
		Uri uri = Uri.parse(getString(R.string.link_subscribe));

		Intent siteIntent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(siteIntent);
	}

	public final void openLinkDiscover(View v) {
		Uri uri = Uri.parse(getString(R.string.link_discover));

		Intent siteIntent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(siteIntent);
	}

	/**
	 * Every fragment-building path in this class ends here. It marks the fragment as the main one,
	 * resets its search state and clears channelLoading, then either adds it to an empty container
	 * or switches to it.
	 */
	@Override
	public final void onFragmentReadyForViewing(MediaBrowserFragment fragment) {

		String newMediaId = fragment.getContextualMediaId();

		if (log2.isDebugEnabled()) log2.debug("called with fragment '" + fragment + "', newMediaId: " + newMediaId + ", fragment.isAdded(): " + fragment.isAdded());

		MediaBrowserFragment.logMessage("MusicPlayerActivity.onFragmentReadyForViewing()", "called with fragment '" + fragment + "', newMediaId: " + newMediaId + ", fragment.isAdded(): " + fragment.isAdded());

		// These run before any transaction, so a fragment that is reused and not switched to still
		// has its search state reset.
		fragment.setMainFragment();

		fragment.resetSearchActive();

		channelLoading = false;

		// initial fragment request
		if (getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) == null) {

			if (log2.isDebugEnabled()) log2.debug("main_fragment_container currently has no fragment, fragment.isAdded(): " + fragment.isAdded());
			
			// A fragment that is already added, while the container lookup still returns null,
			// only has its id recorded; adding it a second time would throw IllegalStateException.
			if (!fragment.isAdded()) {
				if (log2.isDebugEnabled()) log2.debug("calling setMainFragment('" + fragment + "')...");
				setMainFragment(fragment);
			}
			else {
				if (log2.isWarnEnabled()) log2.warn("onFragmentReadyForViewing()", " fragment.isAdded() returned true but main_fragment_container has no fragment: " + fragment, new Throwable());
				mCurrentMediaId = newMediaId;
			}
		}
		// subsequent fragment request
		else {
			// Switching happens only for a non-root id that differs from the current one. For
			// example, with mCurrentMediaId "__ROOT__", a channel fragment's artist id replaces
			// the root list and adds a back stack entry; a root id, or the current id again,
			// switches nothing.
			if ((!newMediaId.equals("__ROOT__")) && !newMediaId.equals(mCurrentMediaId)) {
				MediaBrowserFragment.logMessage("MusicPlayerActivity.onFragmentReadyForViewing()", "not root mediaId and a different id to current, calling switchFragment()...");

				if (log2.isDebugEnabled()) log2.debug("calling switchMainFragment('" + fragment + "')...");
				switchMainFragment(fragment);
			}
			else {

				if (log2.isVerboseEnabled()) log2.verbose("called again for current fragment - mCurrentMediaId '" + mCurrentMediaId + "', newMediaId: '" + newMediaId + "', fragment: " + fragment, new Throwable());
			}
		}
	}
	
	@Override
	public final int getErrorBarTopMargin() {
		
		// Without a MediaBrowserFragment in the container, the margin is 0.
		MediaBrowserFragment mainContentFragment = getMainContentFragment();
		if (mainContentFragment != null) {
			int result = getMainContentFragment().getErrorViewTopMargin();
			if (log2.isDebugEnabled()) log2.debug(this.getClass().getSimpleName() + ".getErrorViewTopMargin()");

			if (log2.isDebugEnabled()) log2.debug("mainContentFragment '" + mainContentFragment + "'.getErrorViewTopMargin() returned: " + result);

			return result;
		}
		else {
			return 0;
		}
	}

	@Override
	public final Boolean shouldShowErrorBar() {
		// A non-platform app always shows the error bar. The platform app hides it at the root;
		// for example, with mCurrentMediaId "__ROOT__" the result is false.
		if (!getPlayerApplication().isPlatformApp()) {
			return true;
		}
		else {
			return !ArgumentUtils.isRootMediaId(mCurrentMediaId);
		}
	}

	private void unregisterBroadcastReceiver() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplicationContext());
        // The null check makes repeat calls harmless; after unregistering, the field is reset so
        // the next onStop skips it.
        if(broadcastReceiver != null) {
            if (LanlaRixPlayerApplication.receiverLog.isDebugEnabled()) LanlaRixPlayerApplication.receiverLog.debug("BroadcastReceiver unregistered: " + broadcastReceiver);
            manager.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        } else {
            if (LanlaRixPlayerApplication.receiverLog.isDebugEnabled()) LanlaRixPlayerApplication.receiverLog.debug("BroadcastReceiver");
        }
    }

}
