/*
 * Serves as the abstract base for media-browsing fragments and keeps their state (contextual media
 * ID, artist ID, list header, primary colour and the main-fragment flag) in fragment arguments
 * through the base class's argument accessors. A listener is found on attach, either a parent
 * MediaBrowserFragment that implements MediaFragmentListener or else the host activity, or it is
 * handed in through init. onDetach clears it again. When the fragment is flagged as main, onResume
 * pushes a title and, once per instance, a header colour to that listener. It also asks a
 * MusicPlayerActivity host to switch to this fragment's contextual media ID. The class also shows
 * and hides a search-results child fragment in a container view and collapses the SearchView on
 * back press.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanlarix.android.player.R;
import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.ui.MusicPlayerActivity;

import java.util.logging.Level;

/**
 * Subclasses supply getMainContentTag. They may override getOptionalMediaId so that onStart turns
 * on the options menu.
 */
public abstract class MediaBrowserFragment extends BasePlayerFragment {

	private static final Level logLevel = Level.OFF;
	/**
	 * The name carries the runtime subclass's simple name, and reloadArtist and init later tag it
	 * with the artist ID.
	 */
	private final Logger logger = new Logger("MainContentFragment(" + getClass().getSimpleName() + ")");
	private final static Logger sLogger = null;
	/**
	 * Receives setTitle2 and setHeaderColour calls from updateTitle. onAttach (through
	 * findMediaFragmentListener) or init sets it, and onDetach clears it.
	 */
	private MediaFragmentListener mediaFragmentListener;
	/**
	 * Only this class can write this private flag, and nothing here sets it back to false, so
	 * updateTitle sends the header colour at most once per instance.
	 */
	private boolean coloursApplied = false;
	/**
	 * Built from the artist primary colour by reloadArtist or setColourScheme. updateTitle sends
	 * its primaryColour to the listener while coloursApplied is false.
	 */
	public ArtistColours headerColours = null;

	/**
	 * updateTitle drives setTitle2 and setHeaderColour.
	 */
	public static interface MediaFragmentCallbacks {
		void onFragmentReadyForViewing(MediaBrowserFragment fragment);

		void setTitle2(CharSequence title);

		void setHeaderColour(int colour);
	}

	/**
	 * Either the host activity or a parent fragment implements this, and findMediaFragmentListener
	 * picks between them.
	 */
	public static interface MediaFragmentListener extends MediaFragmentCallbacks, MediaBrowserProvider {
		void onBrowsableMediaItemSelected(MediaBrowserCompat.MediaItem mediaItem);

		/**
		 * @return the browser connection
		 */
		MediaBrowserCompat getBrowserConnection();
	}

	public abstract String getMainContentTag();

	/**
	 * Registers the five argument keys that this class reads and writes through the base class's
	 * argument helpers.
	 */
	public MediaBrowserFragment() {
		super();
		argumentKeys.add("contextual_media_id");
		argumentKeys.add("artist_id");
		argumentKeys.add("list_header");
		argumentKeys.add("artist_primary_colour");
		argumentKeys.add("main_fragment");
	}

	/**
	 * Called when the fragment is visible to the user and actively running.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (isMainFragment()) {
			// updateTitle dereferences mediaFragmentListener without a null check, so onAttach
			// or init must have set it first.
			updateTitle();
		}

		if (isMainFragment()) {
			// Only a MusicPlayerActivity host has its media ID compared and switched. Any other
			// host only reaches the debug branch.
			FragmentActivity hostActivity = getActivity();
			if (hostActivity != null && hostActivity instanceof MusicPlayerActivity) {
				MusicPlayerActivity activity = (MusicPlayerActivity) hostActivity;
				String mediaId = activity.connectToMediaBrowserIfNeeded();

				// if we've got a media ID for our contents
				String contextualMediaId = getContextualMediaId();
				if (contextualMediaId != null) {
					// contextualMediaId is non-null here, so the IDs count as different when the
					// activity returns null or another string. For example, "root" against
					// "album_7" leads to setMediaId("album_7").
					if (!TextUtils.equals(contextualMediaId, mediaId)) {
						if (logger.isDebugEnabled()) {
							new StringBuilder("changing mCurrentMediaId from '").append(mediaId).append("' to '").append(contextualMediaId).append("'...");
						}

						// Returning here means the later branches, which only build debug
						// messages, are skipped.
						activity.setMediaId(contextualMediaId);
						return;
					}
					if (logger.isDebugEnabled()) {
						new StringBuilder("mCurrentMediaId is already '").append(contextualMediaId).append("'.");
						return;
					}
				} else if (logger.isDebugEnabled()) {
					new StringBuilder("getArgumentContextualMediaId() returned null for this: ").append(this);
				}

				return;
			}
			if (logger.isDebugEnabled()) {
				new StringBuilder("activity is not a MusicPlayerActivity: ").append(hostActivity);
			}

			return;
		}
		if (logger.isDebugEnabled()) {
			new StringBuilder("isMainFragment() returned false for fragment: ").append(this);
		}
	}

	@Override
	public void onStart() {
		if (logger.isDebugEnabled()) {
			new StringBuilder("called for: ").append(this).append(", mMediaFragmentListener: ").append(mediaFragmentListener);
		}

		super.onStart();
		// The base getOptionalMediaId returns null, so setHasOptionsMenu(true) is called only for
		// subclasses that override it.
		if (getOptionalMediaId() != null) {
			setHasOptionsMenu(true);
		}
	}

	@Override
	public final void onDetach() {
		super.onDetach();
		// From here until onAttach or init runs again, the listener is null and updateTitle
		// must not be reached.
		mediaFragmentListener = null;
	}

	@Override
	protected void reloadArtist() {
		super.reloadArtist();
		Integer artistId = getArtistId();
		if (artistId != null) {
			// An artist ID of 42 gives the tag "'42'", and no artist clears the tag.
			logger.setTag("'" + artistId + "'");
		} else {
			logger.setTag((String) null);
		}

		String primaryColour = getArtistPrimaryColour();
		// With no colour argument the earlier headerColours value is kept. setColourScheme, by
		// contrast, sets it to null.
		if (primaryColour != null) {
			headerColours = ArtistColours.forPrimaryColour(primaryColour, getActivity());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public int getLayoutResId() {
		return 0;
	}

	public int getErrorViewTopMargin() {
		return 0;
	}

	/**
	 * Each static helper below does something only when sLogger is non-null and reports logLevel
	 * as loggable.
	 */
	public final static void logRenderChannel(String elementName, String message) {
		if (sLogger != null && sLogger.isLoggable(logLevel)) {
			sLogger.log(logLevel, "renderChannelFragment", true, elementName, message);
		}
	}

	public final static void logMessage(String tag, String message) {
		if (sLogger != null && sLogger.isLoggable(logLevel)) {
			sLogger.log(logLevel, tag, message);
		}
	}

	public final static void resetLogTimer() {
		if (sLogger != null && sLogger.isLoggable(logLevel)) {
			sLogger.logTimer(null, "resetting timer");
			sLogger.log(logLevel, "renderChannelFragment", true, null, "starting");
		}
	}

	public final static void logTimer(String tag, String message) {
		if (sLogger != null && sLogger.isLoggable(logLevel)) {
			sLogger.logTimer(tag, message);
		}
	}

	/**
	 * Marks the colour as already applied, so updateTitle will not send headerColours a second
	 * time.
	 */
	public final void setColoursApplied() {
		if (logger.isDebugEnabled()) {
			new Throwable();
		}

		coloursApplied = true;
	}

	/**
	 * Reports only whether a colour was applied, not whether headerColours is set.
	 */
	public final boolean isHeaderColourSet() {
		return coloursApplied;
	}

	/**
	 * Writes the colour argument and rebuilds headerColours with the given context, and a null
	 * colour clears headerColours. coloursApplied is left alone, so once a colour has been applied
	 * a new one is not sent by updateTitle.
	 */
	public final void setColourScheme(String primaryColour, Context context) {
		super.setArtistPrimaryColour(primaryColour);
		if (primaryColour != null) {
			headerColours = ArtistColours.forPrimaryColour(primaryColour, context);
			return;
		}
		headerColours = null;
	}

	/**
	 * Only a fragment flagged this way updates the title and the activity's media ID in onResume.
	 */
	public final void setMainFragment() {
		setBooleanArgument("main_fragment", true);
	}

	protected final String getListHeader() {
		return getStringArgument("list_header");
	}

	/**
	 * Stores the value getListHeader reads and updateTitle shows as the title.
	 */
	public final void setListHeader(String listHeader) {
		setStringArgument("list_header", listHeader);
	}

	protected boolean isMainFragment() {
		// A fragment that never had the flag set reads as not main.
		return getBooleanArgumentOrFalse("main_fragment");
	}

	@Override
	public String getContextualMediaId() {
		return getStringArgument("contextual_media_id");
	}

	@Override
	public void setContextualMediaId(String mediaId) {
		setStringArgument("contextual_media_id", mediaId);
	}

	// collapses the search view if it is open, returning whether it was open
	@Override
	public boolean onBackPressed() {
		return collapseSearchView();
	}

	/**
	 * This is an empty hook that subclasses may override.
	 */
	public void onLayoutReady() {
	}

	/**
	 * Picks one of three cases. A root media ID with no artist gets the generic artists title. A
	 * listener whose class is exactly MusicPlayerActivity gets the list header and possibly the
	 * colour. Any other listener leaves the title untouched.
	 */
	private void updateTitle() {
		String contextualMediaId = getContextualMediaId();
		Integer artistId = getArtistId();
		if (ArgumentUtils.isRootMediaId(contextualMediaId) && artistId == null) {
			if (logger.isDebugEnabled()) {
				new StringBuilder("getArgumentContextualMediaId()) returns root media item ('").append(contextualMediaId).append("') and artistId: '").append(artistId)
						.append("', assuming 'Portal' and setting the titlebar to R.string.artists_title...");
			}

			mediaFragmentListener.setTitle2(getString(R.string.artists_title));
		} else if (mediaFragmentListener.getClass().equals(MusicPlayerActivity.class)) {
			String header = getListHeader();
			if (logger.isDebugEnabled()) {
				new StringBuilder("called when contextualMediaId is '").append(contextualMediaId).append(", artistId is '").append(getArtistId()).append("' and listHeader: '")
						.append(header).append("', mMediaFragmentListener is MusicPlayerActivity");
			}

			// A missing header is only logged as an error, and setTitle2 still receives null
			// below.
			if (header == null) {
				if (logger.isErrorEnabled()) {
					logger.error("updateTitle()", "called when getArgumentListHeader() returned null. getArgumentArtistId(): '" + getArtistId() + "'",
							new Throwable());
				}
			}

			mediaFragmentListener.setTitle2(header);
			// The colour is sent only once: when coloursApplied is already true, for example after
			// setColoursApplied, this step is skipped.
			if (headerColours != null && !this.coloursApplied) {
				if (logger.isDebugEnabled()) {
					new StringBuilder("calling  mMediaFragmentListener.setHeaderColours(").append(headerColours.primaryColour).append(")...");
				}

				mediaFragmentListener.setHeaderColour(headerColours.primaryColour);
				coloursApplied = true;
			}
		} else if (logger.isDebugEnabled()) {
			new StringBuilder("getArgumentContextualMediaId() returned '").append(contextualMediaId).append("' getArgumentArtistId() returned '").append(artistId)
					.append("' but mMediaFragmentListener is not MusicPlayerActivity but '").append(mediaFragmentListener).append("', not setting the titlebar");
		}
	}

	private boolean collapseSearchView() {
		if (LanlaRixPlayerApplication.searchLogger.isDebugEnabled()) {
			new StringBuilder("called, mSearchView: ").append(searchView);
		}

		boolean wasOpen = false;
		if (searchView != null) {
			if (LanlaRixPlayerApplication.searchLogger.isDebugEnabled()) {
				new StringBuilder("mSearchView.isIconified(): ").append(searchView.isIconified());
			}

			// If isIconified() is still false after the first setIconified(true), the call is made a second
			// time. A null searchView returns false.
			if (!searchView.isIconified()) {
				{
					if (LanlaRixPlayerApplication.searchLogger.isDebugEnabled()) {
					}
				}

				// The view counts as open as soon as isIconified() first reports false, even if
				// the second collapse attempt below is still needed.
				wasOpen = true;
				searchView.setIconified(true);
				if (LanlaRixPlayerApplication.searchLogger.isDebugEnabled()) {
					new StringBuilder("called mSearchView.setIconified(true), isIconified(): ").append(searchView.isIconified());
				}

				if (!searchView.isIconified()) {
					{
						if (LanlaRixPlayerApplication.searchLogger.isDebugEnabled()) {
						}
					}

					searchView.setIconified(true);
					if (LanlaRixPlayerApplication.searchLogger.isDebugEnabled()) {
						new StringBuilder("called mSearchView.setIconified(true), isIconified(): ").append(searchView.isIconified());
					}

				}
			}
		}
		{
			if (LanlaRixPlayerApplication.searchLogger.isDebugEnabled()) {
			}
		}

		return wasOpen;
	}

	// the listener is the parent fragment if it is one, otherwise the activity
	private MediaFragmentListener findMediaFragmentListener() {
		Fragment parentFragment = getParentFragment();

		{
			if (logger.isDebugEnabled()) {
				new StringBuilder("parentFragment: ").append(parentFragment);
			}
		}

		// If the parent is not a listener, the object returned by getActivity() is cast without a check, so
		// a host that doesn't implement MediaFragmentListener throws ClassCastException here.
		if (parentFragment != null && parentFragment instanceof MediaBrowserFragment && (parentFragment instanceof MediaFragmentListener)) {
			return (MediaFragmentListener) parentFragment;
		}
		return (MediaFragmentListener) getActivity();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// This runs after super.onAttach so that getParentFragment and getActivity reflect the new
		// host.
		mediaFragmentListener = findMediaFragmentListener();
		{
			if (logger.isInfoEnabled()) {
				new StringBuilder("done, set mMediaFragmentListener to: ").append(mediaFragmentListener);
			}
		}

	}

	SearchView searchView;

	/**
	 * Sets searchActive, installs the given listener and reloads the artist state. It always
	 * returns true, and the context, activity and container parameters are not used.
	 */
	public boolean init(Context context, MediaFragmentListener listener, Activity activity, ViewGroup container) {
		searchActive = true;
		if (logger.isInfoEnabled()) {
			logger.log(Level.INFO, "MediaBrowserFragment.init()", true, "init()", "called, this: " + this + ", mMediaFragmentListener: " + listener);
		}

		mediaFragmentListener = listener;
		reloadArtist();
		// Unlike reloadArtist, this tags the logger even without an artist, so a null ID gives
		// "'null'".
		logger.setTag("'" + getArtistId() + "'");

		if (logger.isInfoEnabled()) {
			new StringBuilder("done, artistId: ").append(getArtistId()).append(", this: ").append(this).append(", mMediaFragmentListener: ").append(mediaFragmentListener)
					.append(", returning true...");
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A search-results child can already exist when the view is created, for example when it
		// was restored with the fragment's state. Its container is made visible again to match.
		if (getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_SEARCH_RESULTS) != null) {
			View container = getView().findViewById(R.id.fragment_search_container);
			container.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		if (LanlaRixPlayerApplication.searchLogger.isDebugEnabled()) {
			new StringBuilder("called... mSearchView already: ").append(searchView);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	protected final void setSearchString(String searchString) {
		// getSearchString reads back the same "search_string" key.
		putStringArgument(this, "search_string", searchString);
	}

	protected final String getSearchString() {
		return getStringArgument("search_string");
	}

	/**
	 * This is the tag under which the results fragment is kept in the child fragment manager.
	 */
	private final static String FRAGMENT_TAG_SEARCH_RESULTS = "FRAGMENT_TAG_SEARCH_RESULTS";

	public final void hideSearchResults() {
		// On the hide path only show=false matters, and the null details are never read.
		showSearchResults(false, null, null, null, null, null);
	}

	public final void showSearchResults(boolean show, String parentLevel, Integer artistId, String contextualMediaId, String primaryColour, String searchString) {
		if (LanlaRixPlayerApplication.searchLogger.isDebugEnabled()) {
		}

		FragmentManager fm = getChildFragmentManager();
		Fragment searchResults = fm.findFragmentByTag(FRAGMENT_TAG_SEARCH_RESULTS);

		// A transaction is built only when something changes: to show, the results must be absent
		// or not be added; to hide, they must exist. An existing results fragment is reused, so
		// the parent level, artist, media ID, colour and search string only reach a newly created
		// one.
		if ((show && (searchResults == null || !searchResults.isAdded()) || (!show && searchResults != null))) {
			FragmentTransaction ft = fm.beginTransaction();
			if (!show) {
				ft.remove(searchResults);
			} else {
				Fragment fragment;
				if (searchResults == null) {
					fragment = SearchResultsFragment.newInstance(parentLevel, artistId, contextualMediaId, primaryColour, searchString);
				} else {
					fragment = searchResults;
				}
				// A results fragment that exists but is not added is added again under the same
				// tag.
				ft.add(R.id.fragment_search_container, fragment, FRAGMENT_TAG_SEARCH_RESULTS);
			}
			ft.commit();
		}
		// getView() is dereferenced without a check, so this must run while the fragment's view
		// exists. Visibility is set even when no transaction was needed.
		ViewGroup searchView = (ViewGroup) getView().findViewById(R.id.fragment_search_container);
		if (searchView != null) {
			searchView.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * @return whether a search is active
	 */
	public final boolean isSearchActive() {
		return this.searchActive;
	}

	/**
	 * Resets the search active flag.
	 */
	public final void resetSearchActive() {
		this.searchActive = false;
	}

	protected final MediaFragmentListener getMediaFragmentListener() {
		return this.mediaFragmentListener;
	}

	/**
	 * Set by init while the fragment waits to be shown; resetSearchActive clears it.
	 */
	protected boolean searchActive = false;

	/**
	 * Returns null by default, which leaves the options menu off in onStart.
	 */
	public String getOptionalMediaId() {
		return null;
	}

}
