/*
 * Shows one feed post as a scrolling detail screen, with the post on top, an optional video player
 * and a paged, threaded comment list below. onCreateView inflates two bindings once and reuses
 * them: the top binding holds the header and video area, and the bottom binding's root becomes the
 * fixed header row of the comments RecyclerView, so the post body scrolls together with the
 * comments. Arguments are read in reloadArtist and rebound by bindFeedItem whenever connectivity
 * changes. A single video child fragment, added under the tag "FRAGMENT_TAG_VIDEO", is looked up
 * by that tag to restore fullscreen, exit fullscreen on back, and avoid creating a second player.
 * The nested adapters fetch comments in pages of five, filter them, and insert replies and locally
 * posted comments while keeping adapter positions shifted by the one header row.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.media.MediaBrowserCompat;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.databinding.DataBindingUtil;
import androidx.appcompat.app.AlertDialog;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.R;
import com.lanlarix.android.player.ui.MusicPlayerActivity;
import com.lanlarix.android.player.ui.listviewitem.CommentView;
import com.lanlarix.android.player.ui.listviewitem.FeedItemViewModel;
import com.lanlarix.android.player.ui.listviewitem.NewCommentEntryView;
import com.lanlarix.kit.networking.APIClientRetrofitInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * A fragment representing a single Feed item detail screen.
 */
public final class FeedItemDetailFragment extends MediaBrowserFragment implements VideoFullscreenHost {
    /**
     * Static logger for the static helpers and nested static adapters, which cannot use the
     * per-instance logger4.
     */
    private static final Logger classLogger = new Logger(FeedItemDetailFragment.class.getSimpleName());
	private static final ErrorReporter classErrorLogger = new ErrorReporter(FeedItemDetailFragment.class.getSimpleName(), classLogger);
    /**
     * Public so the nested comment adapters and other comment code can trace comment loading under
     * one shared logger name.
     */
    public static final Logger commentTraceLogger = new Logger("trace.comment");

	// How the header is scaled while the app bar scrolls.
	private static final OrientationMode orientationMode = OrientationMode.LANDSCAPE;

	/**
	 * Argument keys; the constructor registers both with the base class, and reloadArtist reads
	 * them back.
	 */
	private static final String ARG_FEED_ITEM_VM = "ARG_FEED_ITEM_VM";
	private static final String ARG_VIDEO_AUTOPLAY = "ARG_VIDEO_AUTOPLAY";

    /**
     * Bundle key for the unsent top-level comment draft; onSaveInstanceState writes it and
     * onCreateView reads it back.
     */
    private static final String SAVED_STATE_KEY_ROOT_COMMENT_ENTRY = "SAVED_STATE_KEY_ROOT_COMMENT_ENTRY";

	/**
	 * Post shown by this screen, loaded from the arguments in reloadArtist; most view code
	 * dereferences it.
	 */
	private FeedItemViewModel mFeedItemViewModel;
	private ArtistColours mArtistColour;
	private boolean mAutoPlay;
	/**
	 * Top part of the screen: header, video area, app bar and the comments RecyclerView.
	 */
	private FeedBaseBinding mRootBinding;
	/**
	 * Post body, share button and root comment entry; its root view is handed to the comments
	 * adapter as the list's header row.
	 */
	private PostBottomBinding mBottomBinding;

	final private Logger logger4 = new Logger(this);
	private final ErrorReporter errorLogger = new ErrorReporter(this, logger4);

	/**
	 * Set from outside through setMediaItem; the share button is only wired when this is non-null.
	 */
	private MediaBrowserCompat.MediaItem mediaItem = null;
	/**
	 * Null means no fullscreen state was saved; otherwise it holds the fullscreen flag saved
	 * across a configuration change, checked against the existing video fragment in
	 * onCreateViewSortVideoFragment.
	 */
	private Boolean mPendingFullscreen = null;
	/**
	 * One listener instance is kept so that onCreateView can remove it before adding it again,
	 * keeping at most one registration on the app bar.
	 */
	private final AppBarOffsetListener mAppBarOffsetListener = new AppBarOffsetListener();


    /**
     * Registers both argument keys in the base class's argumentKeys list.
     */
    public FeedItemDetailFragment() {
		argumentKeys.add(ARG_FEED_ITEM_VM);
		argumentKeys.add(ARG_VIDEO_AUTOPLAY);
    }


	/**
	 * Restores the fullscreen flag that onSaveInstanceState stores under the same
	 * "ARG_VIDEO_FULLSCREEN" key.
	 */
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		if (logger4.isInfoEnabled()) {
			new StringBuilder("called, savedInstanceState: ").append(savedInstanceState);
		}
		if (logger4.isInfoEnabled()) {
			new StringBuilder("calling super('").append(super.getClass().getSimpleName()).append("').onCreate()...");
		}
		super.onCreate(savedInstanceState);
		if (logger4.isInfoEnabled()) {
			new StringBuilder("super('").append(super.getClass().getSimpleName()).append("').onCreate() returned.");
		}
		// The fullscreen state saved during a configuration change is applied to the video again.
		if (savedInstanceState != null && savedInstanceState.containsKey("ARG_VIDEO_FULLSCREEN")) {
			mPendingFullscreen = savedInstanceState.getBoolean("ARG_VIDEO_FULLSCREEN");
		}
	}

	/**
	 * Starts the connectivity subscription on each start; changes are then delivered on the
	 * Android main thread to onInternetConnectivityChange.
	 */
	@Override
	public final void onStart() {
		super.onStart();
		subscribeToConnectivity(AndroidSchedulers.mainThread());
	}

	/**
	 * Rebinds the post whenever connectivity changes, so the play overlay or the video error
	 * message follows the current streaming permission.
	 */
	@Override
	protected final void onInternetConnectivityChange(InternetChecker.ApiHandlerState connectivityState) {
		if (logger4.isDebugEnabled()) {
			new StringBuilder("called, mFeedItemViewModel: ").append(mFeedItemViewModel).append(", mRootBinding: ").append(mRootBinding)
					.append(", mBottomBinding: ").append(mBottomBinding);
		}
		// Connectivity events can arrive before onCreateView has created the bindings or before
		// the arguments are loaded; such events are logged and dropped.
		if (mFeedItemViewModel == null || mRootBinding == null || mRootBinding.positionIndicator == null || mBottomBinding == null) {
			if (logger4.isErrorEnabled()) logger4.error("connectivityObserver.onNext()", "called when mFeedItemViewModel ('" + mFeedItemViewModel +
					"') or mRootBinding (" + mRootBinding + ") or mBottomBinding ('" + mBottomBinding +
					"') is null, not calling bind()", new Throwable());
			return;
		}
		bindFeedItem(mFeedItemViewModel, mRootBinding.positionIndicator, mBottomBinding);
	}

	/**
	 * Refreshes through the base class, then sends one content-viewed analytics event for blog,
	 * photo and video posts.
	 */
	@Override
	public final void onResume() {
		super.onResume();
        if (logger4.isDebugEnabled()) {
			new StringBuilder("getArgumentListHeader(): ").append(getListHeader());
		}
        refreshOnResume();
		Analytics.AnalyticsEvent contentViewedEvent = null;
        if (mFeedItemViewModel != null) {
			// Only blog, photos and video post types map to an event; any other type leaves
			// contentViewedEvent null and nothing is tracked.
			switch (mFeedItemViewModel.getPostType()) {
			case blog:
				contentViewedEvent = Analytics.AnalyticsEvent.blog_post_viewed;
				break;
			case photos:
				contentViewedEvent = Analytics.AnalyticsEvent.gallery_post_viewed;
				break;
			case video:
				contentViewedEvent = Analytics.AnalyticsEvent.video_post_viewed;
				break;
			default:
				break;
			}
			if (contentViewedEvent != null) {
				getPlayerApplication().trackEvent(contentViewedEvent, mFeedItemViewModel.getPostId(), mFeedItemViewModel.getTitle());
			}
		}
		else {
			if (logger4.isErrorEnabled()) logger4.error("onResume()", "called when mFeedItemViewModel is null.", new Throwable());
		}
    }

	@Override
	public final void onPause() {
		super.onPause();
	}

	@Override
	public final void onStop() {
		super.onStop();
	}

	/**
	 * Checks whether the activity is recreating for a configuration change; here that value only
	 * feeds the debug output.
	 */
	@Override
	public final void onDestroy() {
		boolean isChangingConfigurations = requireActivity().isChangingConfigurations();
		if (logger4.isDebugEnabled()) {
			new StringBuilder("getActivity().isChangingConfigurations(): ").append(isChangingConfigurations)
					.append(", VideoExoPlayerFragment.RETAIN_FRAGMENT_DURING_ORIENTATION_CHANGE: true, RETAIN_FEED_ITEM_DETAIL_FRAGMENT_DURING_ORIENTATION_CHANGES: false");
		}

		if (commentTraceLogger.isDebugEnabled()) {
			new StringBuilder("getActivity().isChangingConfigurations(): ").append(isChangingConfigurations)
					.append(", VideoExoPlayerFragment.RETAIN_FRAGMENT_DURING_ORIENTATION_CHANGE: true, RETAIN_FEED_ITEM_DETAIL_FRAGMENT_DURING_ORIENTATION_CHANGES: false");
		}

		// detaching the adapter lets it unsubscribe from pending child comment requests
		if (mRootBinding != null) {
			// The RecyclerView detaches the adapter, which triggers the adapter's
			// onDetachedFromRecyclerView and unsubscribes its child comment requests.
			mRootBinding.recycler.setAdapter(null);
		}
		super.onDestroy();
	}

	/**
	 * Saves the fullscreen flag, the comment list state and the root comment draft so a recreated
	 * screen can restore them.
	 */
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		final boolean isChangingConfigurations = requireActivity().isChangingConfigurations();
		if (logger4.isDebugEnabled()) {
			new StringBuilder("called, getActivity().isChangingConfigurations(): ").append(isChangingConfigurations)
					.append(", RETAIN_FEED_ITEM_DETAIL_FRAGMENT_DURING_ORIENTATION_CHANGES: false");
		}

		super.onSaveInstanceState(outState);

		if (logger4.isDebugEnabled()) {
			new StringBuilder("super.onSaveInstanceState() set outstate to: ").append(outState);
		}

		// Fullscreen state is only saved across configuration changes, such as rotation; after
		// other recreations onCreate leaves mPendingFullscreen null.
		if (isChangingConfigurations)
		{
			outState.putBoolean("ARG_VIDEO_FULLSCREEN", isVideoFullscreen());
		}

		// Only a PagedRxAdapter can save its own list state into the bundle; it later receives the
		// same savedInstanceState in its constructor.
		if (mRootBinding != null  &&  mRootBinding.recycler != null) {
			RecyclerView.Adapter adapter = mRootBinding.recycler.getAdapter();
			if (adapter != null  &&  adapter instanceof PagedRxAdapter) {
				((PagedRxAdapter)adapter).saveInstanceState(outState);
			}
		}

		// The draft entry is saved even when empty; onCreateView only restores it when the user is
		// logged in and comments are enabled.
		if (mBottomBinding != null) {
			outState.putParcelable(SAVED_STATE_KEY_ROOT_COMMENT_ENTRY, mBottomBinding.getRootCommentEntry());
		}
	}


	/**
	 * Builds the bindings and comment adapter the first time only, then sorts out the video
	 * fragment and landscape sizing each time it runs.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (logger4.isInfoEnabled()) {
			new StringBuilder("onCreateView() called, mRootBinding: '").append(mRootBinding).append("', mBottomBinding: '")
					.append(mBottomBinding)
					.append("', ALWAYS_REINFLATE_FEED_ITEM_DETAIL_VIEW_IN_ONCREATEVIEW: false, savedInstanceState: ")
					.append(savedInstanceState);
		}

		super.onCreateView(inflater, container, savedInstanceState);

		// A retained fragment whose bindings survive keeps them, along with the adapter and
		// comment entry already set on them.
		if (mRootBinding == null  ||  mBottomBinding == null)
		{
			mRootBinding = (FeedBaseBinding) DataBindingUtil.inflate(inflater, R.layout.fragment_feed_item_detail, container, false);

			if (logger4.isDebugEnabled()) {
				new StringBuilder("DataBindingUtil.inflate(fragment_feed_item_detail) returned mRootBinding: ").append(mRootBinding);
			}

			mBottomBinding = (PostBottomBinding) DataBindingUtil.inflate(inflater, R.layout.include_post_bottom, container, false);

			if (logger4.isDebugEnabled()) {
				new StringBuilder("DataBindingUtil.inflate(include_post_bottom) returned mBottomBinding: ").append(mBottomBinding);
			}

			mRootBinding.positionIndicator.header.setAdjustViewBounds(true);
			// Lets links inside the HTML body rendered by bindFeedItem respond to taps.
			mBottomBinding.bodyText.setMovementMethod(LinkMovementMethod.getInstance());

			if (mFeedItemViewModel != null && mRootBinding != null) {
				// Set on the root binding too, whose first pass hands its view model to the top part.
				mRootBinding.setVariable(13, mFeedItemViewModel);
				// The view model binds its data into both parts before bindFeedItem sets video
				// visibility, retry listeners and the share button.
				mFeedItemViewModel.bind(mRootBinding.getRoot(), mRootBinding.positionIndicator, mBottomBinding, getArtistId(), getListHeader(), mArtistColour, getChannelCleanName());
				bindFeedItem(mFeedItemViewModel, mRootBinding.positionIndicator, mBottomBinding);
			}

			final APIClientRetrofitInterface mRetrofit = LanlaRixPlayerApplication.getInstance().getApiClient().getRetrofitInterface();

			// Maps view type 0 to the comment row layout for the paged adapter.
			Map<Integer, Integer> itemLayoutMap = new HashMap<>();
			itemLayoutMap.put(0, R.layout.comment);

			// Exposes the post and artist data to the adapter and its rows; the values are read
			// when called, so later changes to mFeedItemViewModel or mArtistColour are seen.
			PostDetailContext ctx = new PostDetailContext() {
				@Override
				public ArtistColours getArtistColours() {
					return mArtistColour;
				}

				@Override
				public Integer getArtistId() {
					return FeedItemDetailFragment.this.getArtistId();
				}

				@Override
				public String getArtistName() {
					return FeedItemDetailFragment.this.getArtistName();
				}

				@Override
				public String getChannelCleanName() {
					return FeedItemDetailFragment.this.getChannelCleanName();
				}

				@Override
				public Integer getPostId() {
					return mFeedItemViewModel.getPostId();
				}

				@Override
				public PostTypes.PostType getPostType() {
					return mFeedItemViewModel.getPostType();
				}
			};

			CommentsPagedRxAdapter commentsAdapter;
			// Posts with comments disabled use EmptyCommentsAdapter, which never fetches, so the
			// list only shows the header row carrying the post body.
			if (mFeedItemViewModel.isCommentsEnabled()) {
				commentsAdapter = new CommentsPagedRxAdapter(getPlayerApplication(), "COMMENTS_FOR_POST_" + mFeedItemViewModel.getPostId(), itemLayoutMap, 1,
						R.layout.item_loading_comments, R.id.comments_progress, R.id.comments_empty_text, R.id.list_end_text, ctx,
						savedInstanceState, mRetrofit, 3, mBottomBinding.getRoot());
			}
			else {
				// Passes the same cache id, layouts, context and header view, but no loading,
				// empty or error layouts.
				commentsAdapter = new EmptyCommentsAdapter(getPlayerApplication(), "COMMENTS_FOR_POST_" + mFeedItemViewModel.getPostId(), itemLayoutMap, ctx,
						savedInstanceState, mRetrofit, 3, mBottomBinding.getRoot());
			}

			// The bottom binding's root passed as the header view becomes adapter position 0,
			// above every comment.
			mRootBinding.recycler.setAdapter(commentsAdapter);

			// Gives the bottom binding the adapter too, so the post footer can work with the
			// comment list.
			mBottomBinding.setCommentsAdapter(commentsAdapter);

            boolean isLoggedInUser = LanlaRixPlayerApplication.getInstance().isUserLoggedIn();
            boolean commentsEnabledOnContent = mFeedItemViewModel.isCommentsEnabled();

			if (logger4.isDebugEnabled()) {
				new StringBuilder("User logged in: ").append(isLoggedInUser).append(",  Comments enabled on content: ").append(commentsEnabledOnContent);
			}

			// The root comment entry is only set up when both a user is logged in and the post
			// allows comments; otherwise it stays unset and onBackPressed finds no root draft.
			if (isLoggedInUser && commentsEnabledOnContent)
			{
				NewCommentEntryView rootNewCommentEntry = null;

				// Restores a draft saved in onSaveInstanceState so unsent text survives
				// recreation.
				if (savedInstanceState != null  &&  savedInstanceState.containsKey(SAVED_STATE_KEY_ROOT_COMMENT_ENTRY)) {
					rootNewCommentEntry = (NewCommentEntryView) savedInstanceState.getParcelable(SAVED_STATE_KEY_ROOT_COMMENT_ENTRY);
				}

				if (rootNewCommentEntry == null) {
					rootNewCommentEntry = new NewCommentEntryView(-1, 0, null);
				}

				mBottomBinding.setRootCommentEntry(rootNewCommentEntry);

				// Sets up the root entry anchored in the bottom binding, using the adapter's post
				// context.
				NewCommentEntryView.Companion.setUpCommentEntry(requireContext().getApplicationContext(), commentsAdapter.getPostArgs(), mBottomBinding.commentEntryAnchor, false);

				// Links the entry to the adapter so a posted comment can be added to the list.
				rootNewCommentEntry.setCommentsAdapter(commentsAdapter);
			}
		}

		// Runs on every view creation: it leaves an existing video fragment alone or, if autoplay
		// is set and allowed, creates one.
		FeedItemDetailFragment.onCreateViewSortVideoFragment(this, mPendingFullscreen, mAutoPlay);

		// Leaving it false rather than null means later view creations still compare the saved
		// flag against an existing video's fullscreen state.
		mPendingFullscreen = false;

		// Only video posts shown in landscape get the app bar offset handling and the one-time
		// header sizing below.
		if (mFeedItemViewModel.getPostType() == PostTypes.PostType.video  &&
				getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

			mRootBinding.percentContainer.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.header_min_height));

			// Removing first prevents a second registration when onCreateView runs again on the
			// same fragment.
			mRootBinding.appBar.removeOnOffsetChangedListener(mAppBarOffsetListener);
			mRootBinding.appBar.addOnOffsetChangedListener(mAppBarOffsetListener);
			// The coordinator's height is only known after layout, so the header height is set in
			// a layout listener.
			mRootBinding.coordinator.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					// Header height is 80 percent of the coordinator's measured height, e.g. a
					// 1000 px coordinator gives an 800 px header.
					int minimumHeight = (int) (0.8 * ((float)mRootBinding.coordinator.getMeasuredHeight()));

					if (logger4.isDebugEnabled()) {
						new StringBuilder("landscape, mBinding.layoutFeedItemDetailLand.getMeasuredHeight(): ")
								.append(mRootBinding.coordinator.getMeasuredHeight()).append(", set scaleContent's height to: ")
								.append(minimumHeight).append("px");
					}
					mRootBinding.appBarHeader.getLayoutParams().height = minimumHeight;
					// orientationMode is the constant LANDSCAPE, so only the header height is
					// changed here and the app bar keeps its own height.
					if (orientationMode == OrientationMode.PORTRAIT) {
						mRootBinding.appBar.getLayoutParams().height = minimumHeight;
					}

					// don't let it refresh this over and over
					mRootBinding.coordinator.removeOnLayoutChangeListener(this);

					// Requests a layout so the new header height takes effect.
					mRootBinding.appBarHeader.requestLayout();
				}
			});
		}

		return mRootBinding.getRoot();
	}

	/**
	 * Clients of this function are responsible for checking that a view has been inflated to inflate the view for
	 * videoFragment into.
	 */
	private static void onCreateViewSortVideoFragment(VideoFullscreenHost fragment, Boolean setFullscreen, boolean autoPlay) {
		// Looks up the video fragment already held by the host's child fragment manager under the
		// shared tag.
		Fragment videoFragment = FeedItemDetailFragment.findVideoFragmentIn((Fragment) fragment);

		if (classLogger.isDebugEnabled()) {
			new StringBuilder("videoFragmentFoundInFragmentManager: ").append(videoFragment);
		}
		boolean handledSavedVideoFragment = false;
		// An existing video fragment, for example one kept through rotation, is never recreated;
		// when a saved fullscreen flag exists it is only checked against the fragment's actual
		// state and a mismatch is reported.
		if (videoFragment != null) {
			if (setFullscreen != null)
			{
				if (videoFragment instanceof FullscreenableVideo)
				{
					FullscreenableVideo fsv = (FullscreenableVideo)videoFragment;

					if (fsv.isFullscreen() != setFullscreen)
					{
						classErrorLogger.report("onCreateViewSortVideoFragment()", "setFullscreen is '" + setFullscreen + "' but videoFragment.isFullscreen() returned '" + fsv.isFullscreen() + "' - should have been set in onStop().", new Throwable());
					}
				}
				else {
					classErrorLogger.report("onCreateViewSortVideoFragment()", "videoFragment is not an instance of FullscreenableVideo: " + videoFragment, new Throwable());
				}
			}

			// Marks the existing fragment as handled so no new player is created below.
			handledSavedVideoFragment = true;
		}

		if (!handledSavedVideoFragment) {
			if (classLogger.isDebugEnabled()) {
				new StringBuilder("did not find savedVideoFragment in savedVideoFragmentInstance or savedInstanceState, or VideoExoPlayerFragment.RETAIN_FRAGMENT_DURING_ORIENTATION_CHANGE is false (true), autoPlay: ")
						.append(autoPlay).append(", alwaysCreate: false");
			}

			// Without autoplay no video fragment is created here; the user starts playback through
			// the play overlay click instead.
			if (autoPlay) {
				boolean forceAllowPlayTooltipDismissed = false;

				// The streaming check is run without forcing, so a cellular-data block stops
				// autoplay.
				InternetChecker.DisallowVideoStreamingReason disallowYoutubeVideoPlaybackReason = VideoFragment.getDisallowVideoStreamingReason(LanlaRixPlayerApplication.getInstance(), forceAllowPlayTooltipDismissed);

				if (disallowYoutubeVideoPlaybackReason == InternetChecker.DisallowVideoStreamingReason.OK) {

					if (classLogger.isInfoEnabled()) {
						new StringBuilder("autoPlay or alwaysCreate is true and getDisallowVideoPlaybackReason() returns '")
								.append(disallowYoutubeVideoPlaybackReason).append("', calling showLanlaRixVideoPlayerFragment()...");
					}

					// Passes autoPlay as alwaysCreate, so the created player is told to start
					// playing, and forwards the saved fullscreen flag.
					fragment.showVideoFragment(autoPlay, setFullscreen, false);
				}
				else if (classLogger.isInfoEnabled()) {
					new StringBuilder("autoPlay or alwaysCreate is true and getDisallowVideoPlaybackReason() returns '")
							.append(disallowYoutubeVideoPlaybackReason).append("', not showing fragment.");
				}

				// Clear the autoplay flag regardless so we don't keep trying over and over.
				fragment.resetAutoPlay();
			}
		}
	}

	/**
	 * Clears the autoPlay flag, both in the member variable and in the fragment arguments.
	 */
	@Override
	public final void resetAutoPlay() {
		// Clearing the argument too keeps reloadArtist from reading autoplay as true again after
		// recreation.
		mAutoPlay = false;

		putVideoAutoplay(false);
	}


	/**
	 * Back first leaves video fullscreen, then asks before discarding an unsent comment; returning
	 * false lets the host handle back normally.
	 */
	@Override
	public final boolean onBackPressed() {
		if (findVideoFragment() != null && isVideoFullscreen()) {
			exitVideoFullscreen();
			return true;
		}

        // an unsent comment draft prompts the user before leaving
        boolean commentDraftMessageAvailable = false;
        // Checks the root comment entry first; any non-empty text counts as a draft.
        if (mBottomBinding != null  &&  mBottomBinding.getRootCommentEntry() != null  &&
                mBottomBinding.getRootCommentEntry().getText() != null
                &&  !mBottomBinding.getRootCommentEntry().getText().isEmpty()) {
            commentDraftMessageAvailable = true;
        }

        // Only when the root entry is empty are the reply entries of the listed comments checked.
        if (!commentDraftMessageAvailable) {
            if (mRootBinding != null  &&  mRootBinding.recycler != null) {
                RecyclerView.Adapter adapter = mRootBinding.recycler.getAdapter();
                if (adapter != null  &&  ((CommentsPagedRxAdapter)adapter).hasNonEmptyComment()) {
                    commentDraftMessageAvailable = true;
                }
            }
        }

		// Back is consumed while the dialog is shown; the dialog's discard button pops the back
		// stack itself.
		if (commentDraftMessageAvailable) {
			// The comment input is passed so the dialog can hide the keyboard from that view's
			// window.
			new UnsentCommentDialogFragment(mBottomBinding.commentInput).show(requireActivity().getSupportFragmentManager(), "dialogFragmentUnsentComment");
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * All three lookups use the same tag that addVideoFragment assigns, in this fragment's child
	 * fragment manager.
	 */
	public final Fragment findVideoFragment() {
		return getChildFragmentManager().findFragmentByTag("FRAGMENT_TAG_VIDEO");
	}

	/**
	 * Static form for callers holding only a Fragment.
	 */
	private static Fragment findVideoFragmentIn(Fragment fragment) {
		return fragment.getChildFragmentManager().findFragmentByTag("FRAGMENT_TAG_VIDEO");
	}

	/**
	 * Static form for callers holding only the VideoFullscreenHost interface; the argument must be
	 * a Fragment.
	 */
	public static Fragment findVideoFragmentOf(VideoFullscreenHost fragment) {
		return ((Fragment)fragment).getChildFragmentManager().findFragmentByTag("FRAGMENT_TAG_VIDEO");
	}

	/**
	 * Reports false when no video fragment exists or when it does not implement
	 * FullscreenableVideo, logging the latter.
	 */
	@Override
	public final boolean isVideoFullscreen() {
		boolean isFullscreen = false;

		Fragment videoFragment = findVideoFragment();
		if (videoFragment != null) {
			if (videoFragment instanceof FullscreenableVideo) {
				FullscreenableVideo fvf = (FullscreenableVideo)videoFragment;
				isFullscreen = fvf.isFullscreen();

			}
			else {
				if (logger4.isErrorEnabled()) logger4.error("isVideoFullscreen()", "findVideoFragment() returned Fragment which is not a FullscreenableVideo: " + videoFragment);
			}
		}

		return isFullscreen;
	}

	/**
	 * Leaves fullscreen only when a FullscreenableVideo is present and currently fullscreen; the
	 * second flag passed is true, unlike the restore path in createExoPlayerFragment.
	 */
	private void exitVideoFullscreen() {
		Fragment videoFragment = findVideoFragment();
		if (videoFragment != null) {
			if (videoFragment instanceof FullscreenableVideo) {
				FullscreenableVideo fvf = (FullscreenableVideo)videoFragment;
				if (fvf.isFullscreen()) {
					fvf.setFullscreen(false, true);
				}
			}
		}
	}

	/**
	 * Rebuilds the artist colours and reloads the post and autoplay flag from the arguments after
	 * the base class reloads the artist.
	 */
	@Override
	protected final void reloadArtist() {
		super.reloadArtist();
		String artistPrimaryColour = getArtistPrimaryColour();
		if (artistPrimaryColour != null) {
			// Without a primary colour mArtistColour keeps its earlier value, which may be null;
			// the loading row then gets no tint.
			mArtistColour = ArtistColours.forPrimaryColour(artistPrimaryColour, getActivity());
		}
		else {
			if (logger4.isErrorEnabled()) logger4.error("setMemberVariablesFromArguments()", "getArgumentArtistPrimaryColour() returned null.");
		}

		Bundle args = getArguments();
		if (args != null) {
			// The post is read from the arguments each time, replacing any earlier view model.
			mFeedItemViewModel = (FeedItemViewModel)args.getParcelable(ARG_FEED_ITEM_VM);

			// Autoplay is stored as a string argument written by putVideoAutoplay.
			String autoplayStr = args.getString(ARG_VIDEO_AUTOPLAY);
			// Missing or empty means false; otherwise Boolean.parseBoolean accepts "true" in any
			// letter case and treats every other string as false.
			if (autoplayStr != null  &&  autoplayStr.length() > 0) {
				mAutoPlay = Boolean.parseBoolean(autoplayStr);
			}
			else {
				mAutoPlay = false;
			}
		}
	}

	/**
	 * Stores the post in the arguments; reloadArtist reads it back into mFeedItemViewModel.
	 */
	final public void putFeedItemViewModel(final FeedItemViewModel item) {
		setParcelableArgument(ARG_FEED_ITEM_VM, item);
	}


	public final void putVideoAutoplay(final boolean autoPlay) {
		// Writes "true" or "false", the two strings reloadArtist parses back.
		setStringArgument(ARG_VIDEO_AUTOPLAY, ((Boolean)autoPlay).toString());
	}


	/**
	 * Binds the parts of the post that depend on runtime state: the HTML body, the share button
	 * and the video area with its play or error state.
	 */
	private void bindFeedItem(FeedItemViewModel fivm, PositionIndicatorBinding topBinding, PostBottomBinding bottomBinding) {
		if (logger4.isDebugEnabled()) {
			new StringBuilder("called, fivm: ").append(fivm).append(", topBinding: ").append(topBinding)
					.append(", bottomBinding: ").append(bottomBinding);
		}
		// Both start hidden so a rebind after a connectivity change does not leave the previous
		// state showing.
		topBinding.playOverlay.setVisibility(View.GONE);
		topBinding.videoError.getRoot().setVisibility(View.GONE);


		// A null body format skips both the HTML body and the share button.
		if (fivm.getBodyFormat() != null) {
			switch (fivm.getBodyFormat()) {
			// Body format 'R' renders the body as HTML, but only when the post has a non-empty
			// body.
			case 'R':
				if (fivm.hasBody() && fivm.getBody() != null  &&  ! fivm.getBody().isEmpty()) {
					bottomBinding.bodyText.setText(HtmlFormatter.formatHtml(fivm.getBody(), getResources()));
				}
				break;
			// Body format 'A' shows a share button, which is only wired once setMediaItem has
			// supplied an item to share.
			case 'A':
				if (getMediaItem() != null) {
					bottomBinding.setShareColors(ThemeColors.DEFAULT);

					// The click goes to onShareClick, which shares the current media item.
					bottomBinding.shareButton.setOnClickListener(this::onShareClick);
				}
				break;
			}
		}

		switch (fivm.getPostType()) {
		case video:
			if (logger4.isDebugEnabled()) {
				new StringBuilder().append(fivm.getTitle()).append(": video with source: '").append(fivm.getVideoSource())
						.append("' url '").append(fivm.getUrl()).append("'");
			}

			// A video post without a source shows neither the play overlay nor an error.
			if (fivm.getVideoSource() != null) {
				// One listener per bind; it only retries with forced downloads after enableRetry
				// is called below.
				RetryClickListener videoErrorClickListener = new RetryClickListener();

				// Checks streaming without forcing; the result decides between the play overlay
				// and the error panel.
				final InternetChecker.DisallowVideoStreamingReason disallowPlaybackReason = VideoFragment.getDisallowVideoStreamingReason(getPlayerApplication(), false);

				topBinding.videoLayout.setVisibility(View.VISIBLE);
				if (disallowPlaybackReason == InternetChecker.DisallowVideoStreamingReason.OK) {
					topBinding.playOverlay.setVisibility(View.VISIBLE);

					// In the allowed case the whole top area starts playback; retry is not
					// enabled, so the click calls showVideoFragment(true, null, false).
					topBinding.getRoot().setOnClickListener(videoErrorClickListener);
					topBinding.videoError.getRoot().setVisibility(View.GONE);
				}
				else {
					// In the disallowed case the error panel is shown and the play overlay stays
					// hidden.
					topBinding.videoError.getRoot().setVisibility(View.VISIBLE);

					boolean videoErrorClickListenerEnableRead = false;

					// Maps the disallow reason to a message resource; a null result clears the
					// message and logs an error.
					Integer playbackDisallowedMessageId = VideoFragment.getDisallowReasonMessageId(disallowPlaybackReason);
					if (playbackDisallowedMessageId != null) {
						topBinding.videoError.errorMessage.setText(playbackDisallowedMessageId);

						// Only a cellular-download block can be retried: the user may choose to
						// stream over cellular, so the hint and retry are enabled.
						if (disallowPlaybackReason == InternetChecker.DisallowVideoStreamingReason.CELLULAR_DOWNLOAD_DISALLOWED) {
							topBinding.videoError.errorHint.setText(R.string.video_playback_error_reason_retryable);
							videoErrorClickListener.enableRetry();
							videoErrorClickListenerEnableRead = true;
						}
					}
					else {
						if (logger4.isErrorEnabled()) logger4.error("bind()", "getVideoPlaybackReasonMessageId('" + disallowPlaybackReason + "') returned null", new Throwable());

						topBinding.videoError.errorMessage.setText("");
					}

					if (videoErrorClickListenerEnableRead) {
						if (logger4.isDebugEnabled()) {
							new StringBuilder("DownloadDisallowedReason is '").append(disallowPlaybackReason)
									.append("', retryable: true, making includeVideoError's root clickable... background: ")
									.append(topBinding.videoError.getRoot().getBackground());
						}

						// The error panel is clickable only for retryable reasons; the click then
						// forces downloads if the block is still cellular.
						topBinding.videoError.getRoot().setOnClickListener(videoErrorClickListener);
					} else {
						if (logger4.isDebugEnabled()) {
							new StringBuilder("DownloadDisallowedReason is '").append(disallowPlaybackReason)
									.append("', defaulting includeVideoError's root to not clickable... background: ")
									.append(topBinding.videoError.getRoot().getBackground());
						}

						// Non-retryable reasons clear the hint and remove the panel background.
						topBinding.videoError.errorHint.setText("");
						topBinding.videoError.getRoot().setBackground(null);
					}
				}

			}
			break;
		default:
			break;
		}
	}


	private void onShareClick(View view) {
		ShareHelper.share(view, getMediaItem());
	}

	/**
	 * Returns null when streaming is disallowed, the post has no video source, or the source is
	 * not "youtube", "external" or "lanlarix". forceDownloads is also passed to the streaming
	 * check, so a retry can pass where a plain call would not.
	 */
	@Override
	public final Fragment showVideoFragment(boolean alwaysCreate, Boolean setFullscreen, boolean forceDownloads) {
		// forceDownloads is also passed to the streaming check, so a retry over cellular data can
		// pass where a plain call would not.
		boolean usable = VideoFragment.getDisallowVideoStreamingReason(getPlayerApplication(), forceDownloads) == InternetChecker.DisallowVideoStreamingReason.OK;
		if (!usable  ||  mFeedItemViewModel == null  ||  mFeedItemViewModel.getVideoSource() == null) {

			return null;
		}
		else {
			final String topIncludeSrc = mFeedItemViewModel.getVideoSource();
			// A switch on a String compares with equals; a source not listed falls through to the
			// null return below.
			switch (topIncludeSrc) {
				case "youtube":
					return createYoutubeFragment(alwaysCreate, setFullscreen);
				case "external":
				case "lanlarix":
					return createExoPlayerFragment(alwaysCreate, setFullscreen, forceDownloads);
			}
			return null;
		}
	}


	/**
	 * Reuses the activity's existing player when there is one, otherwise creates a new one, then
	 * configures it for this post and adds it to the video container.
	 */
	private VideoFragment createExoPlayerFragment(boolean alwaysCreate, Boolean setFullscreen, boolean forceDownloads) {
		if (logger4.isDebugEnabled()) {
			new StringBuilder("called for '").append(mFeedItemViewModel.getTitle()).append(": video with source: '")
					.append(mFeedItemViewModel.getVideoSource()).append("', url: '").append(mFeedItemViewModel.getUrl()).append("'");
		}

		// The lookup goes through the activity rather than this fragment's child fragment manager.
		VideoFragment videoFragment = VideoFragment.findVideoFragment((MusicPlayerActivity) requireActivity());

		// With no existing player a new one is created and configured below.
		if (videoFragment == null) {
			if (logger4.isDebugEnabled()) {
				new StringBuilder("VideoExoPlayerFragment.findInstance() returned null, creating new VideoExoPlayerFragment instance... current fragment: '")
						.append(this).append("', orientation: ").append(getResources().getConfiguration().orientation)
						.append(" (land: 2)");
			}

			videoFragment = new VideoFragment();
		}
		else {
			// An already added player is only reattached if detached and then returned without
			// being reconfigured for this post.
			if (videoFragment.isAdded()) {
				if (videoFragment.isDetached()) {
					FragmentManager fm = fragmentManager();

					if (logger4.isDebugEnabled()) {
						new StringBuilder("VideoExoPlayerFragment.findInstance() returned '").append(videoFragment)
								.append(", isAdded() returned true and isDetached() returned true, attaching fragment...");
					}
					if (MiniPlayerBaseActivity.videoTraceLogger.isDebugEnabled()) {
						new StringBuilder("VideoExoPlayerFragment.findInstance() returned '").append(videoFragment)
								.append(", isAdded() returned true and isDetached() returned true, attaching fragment...");
					}
					// Attaching through this fragment's child fragment manager shows the detached
					// player again.
					fm.beginTransaction().attach(videoFragment).commit();
				} else {
					if (logger4.isDebugEnabled()) {
						new StringBuilder("VideoExoPlayerFragment.findInstance() returned '").append(videoFragment)
								.append(", isAdded() returned true and isDetached() returned false, doing nothing. isInLayout(): ")
								.append(videoFragment.isInLayout());
					}
				}
				if (logger4.isDebugEnabled()) {
					new StringBuilder("returning existing added and attached videoFragment: '").append(videoFragment)
							.append("'. isInLayout(): ").append(videoFragment.isInLayout());
				}
				return videoFragment;
			}
			else {
				if (logger4.isDebugEnabled()) {
					new StringBuilder("VideoExoPlayerFragment.findInstance() returned '").append(videoFragment)
							.append(", isAdded() returned false, setting in place...");
				}
				if (MiniPlayerBaseActivity.videoTraceLogger.isDebugEnabled()) {
					new StringBuilder("VideoExoPlayerFragment.findInstance() returned '").append(videoFragment)
							.append(", isAdded() returned false, setting in place...");
				}
			}
		}

		// Only players that are new or not yet added reach this configuration step.
		videoFragment.setArtistId(getArtistId());
		videoFragment.setPostId(mFeedItemViewModel.getPostId());
		// alwaysCreate only ever turns autoplay on; false leaves the player's current setting.
		if (alwaysCreate) {
			videoFragment.setAutoPlay(true);
		}


		videoFragment.setPublicUrl(mFeedItemViewModel.getVideoDetails());

		videoFragment.setTitle(mFeedItemViewModel.getTitle());
		// A null, "lanlarix" or "youtube" source streams as DASH. Any other source, such as
		// "external", uses HTTP.
		if (mFeedItemViewModel.getVideoSource() == null || mFeedItemViewModel.getVideoSource().equals("lanlarix") ||
				mFeedItemViewModel.getVideoSource().equals("youtube")) {
			videoFragment.setStreamOption("dash");
		}
		else {
			videoFragment.setStreamOption("http");
		}
		// Gives the player the whole view model in addition to the separate fields set above.
		videoFragment.setFeedItem(mFeedItemViewModel);

		// Lets a user-chosen retry stream over cellular data despite the block.
		if (forceDownloads) {
			videoFragment.setBooleanArgument("ARG_FORCE_PLAYBACK_ON_CELLULAR_DATA", true);
		}

		// The false second flag differs from the back-press path in exitVideoFullscreen, which
		// passes true.
		if (setFullscreen != null) {
			videoFragment.setFullscreen(setFullscreen, false);
		}

		if (logger4.isDebugEnabled()) {
			new StringBuilder("calling setVideoFragmentInLayout('").append(videoFragment).append("')...");
		}
		// Adds the player under the shared tag so the lookups can find it.
		addVideoFragment(videoFragment);

		return videoFragment;
	}



	/**
	 * Adds, rather than replaces, the video fragment in the video container of this fragment's
	 * view, using the tag the find methods look up.
	 */
	private void addVideoFragment(Fragment videoFragment) {
		if (logger4.isDebugEnabled()) {
			new StringBuilder("setting VideoFragment in video_fragment_containe using transaction.add(): ").append(videoFragment);
		}

		if (MiniPlayerBaseActivity.videoTraceLogger.isDebugEnabled()) {
			new StringBuilder("setting VideoFragment '").append(videoFragment).append("' in FeedItemDetailFragment ('")
					.append(this).append("')'s R.id.video_fragment_container ('")
					.append(mRootBinding.getRoot().findViewById(R.id.video_fragment_container)).append("') using transaction.add(): ")
					.append(videoFragment);
		}

		FragmentTransaction transaction = fragmentManager().beginTransaction();
		transaction.add(R.id.video_fragment_container, videoFragment, "FRAGMENT_TAG_VIDEO");
		// commit() schedules the transaction asynchronously, so the fragment is not findable by
		// tag until it runs.
		transaction.commit();
	}

	private FragmentManager fragmentManager() {
		return getChildFragmentManager();
	}


	/**
	 * Always creates a new YouTube player, starting at position 0, with autoplay taken from
	 * alwaysCreate.
	 */
	private Fragment createYoutubeFragment(boolean alwaysCreate, Boolean setFullscreen) {
		if (logger4.isDebugEnabled()) {
			new StringBuilder("called with autoplay '").append(alwaysCreate).append("' for '").append(mFeedItemViewModel.getTitle())
					.append(": video with source: '").append(mFeedItemViewModel.getVideoSource()).append("', url :'")
					.append(mFeedItemViewModel.getUrl()).append("'");
		}

		YouTubeVideoFragment youtubeFragment = YouTubeVideoFragment.newInstance();

		youtubeFragment.setYouTubeId(mFeedItemViewModel.getVideoId());

		// Unlike the other player, false here explicitly turns autoplay off.
		youtubeFragment.setAutoplay(alwaysCreate);
		youtubeFragment.setResumePosition(Integer.valueOf(0));

		if (setFullscreen != null) {
			youtubeFragment.setFullscreen(setFullscreen);
		}

		// The YouTube player goes into the same container and under the same tag as the other
		// player.
		addVideoFragment(youtubeFragment);

		return youtubeFragment;
	}



	@Override
	public final HostActivity getActionBarCastActivity() {
		return super.getActionBarCastActivity();
	}

	/**
	 * Must be called for the share button to appear; bindFeedItem reads it through getMediaItem.
	 */
	public final void setMediaItem(MediaBrowserCompat.MediaItem mediaItem) {
		this.mediaItem = mediaItem;
	}

	private MediaBrowserCompat.MediaItem getMediaItem() {
		return mediaItem;
	}

	/**
	 * Reports this as a main fragment to the base class.
	 */
	@Override
	protected final boolean isMainFragment() {
		return true;
	}

	@Override
	final public String getMainContentTag() {
		return "supapassplayer_post_detail_fragment";
	}

	/**
	 * This screen shows no cast menu item.
	 */
	@Override
	protected final boolean hasCastMenuItem() {
		return false;
	}


	@Override
	public final int getLayoutResId() {
		return 0;
	}


	/**
	 * Click handler for the play overlay and the video error panel; with retry enabled it forces
	 * downloads only while the block is still a cellular one.
	 */
	final class RetryClickListener implements View.OnClickListener {
		/**
		 * Off by default so a plain play click never forces cellular streaming.
		 */
		protected boolean retryEnabled = false;

		@Override
		public final void onClick(View v) {
			// Rechecks the reason at click time: if it changed, e.g. Wi-Fi became available, the
			// retry is not forced.
			boolean isRetry = (retryEnabled  &&  VideoFragment.getDisallowVideoStreamingReason(getPlayerApplication(), false) == InternetChecker.DisallowVideoStreamingReason.CELLULAR_DOWNLOAD_DISALLOWED);
			// Always asks for autoplay; no fullscreen flag is passed, so the player keeps its own
			// state.
			FeedItemDetailFragment.this.showVideoFragment(true, null, isRetry);
		}

		public final void enableRetry() {
			retryEnabled = true;
		}
	}

	/**
	 * Moves or resizes the scaling content in the app bar as it collapses, in the way chosen by
	 * orientationMode.
	 */
	final class AppBarOffsetListener implements AppBarLayout.OnOffsetChangedListener {
		@Override
		public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffsetPx) {
			// Looks up the scaling content on each offset change.
			View scalingContent = appBarLayout.findViewById(R.id.post_scaling_content);
			switch (orientationMode) {
			case PORTRAIT: {
				// In portrait the content height follows the visible part of the bar, e.g. a 600
				// px bar scrolled by -200 gives 400 px.
				int visibleBottomOfAppBarLayoutHeight = appBarLayout.getHeight() + verticalOffsetPx;
				ViewGroup.LayoutParams params = scalingContent.getLayoutParams();
				// Only changes that differ trigger a layout request, so scrolling in place causes
				// no extra layouts.
				if (params.height != visibleBottomOfAppBarLayoutHeight) {
					params.height = visibleBottomOfAppBarLayoutHeight;
					if (logger4.isDebugEnabled()) {
						new StringBuilder("verticalOffsetPx: ").append(verticalOffsetPx)
								.append(", visibleBottomOfAppBarLayoutHeight: ").append(visibleBottomOfAppBarLayoutHeight)
								.append(", scalingContent.getLayoutParams().height: ")
								.append(scalingContent.getLayoutParams().height)
								.append(", setting new height of scalingContent to: ").append(visibleBottomOfAppBarLayoutHeight);
					}
					scalingContent.requestLayout();
				}
				break;
			}
			case LANDSCAPE: {
				int paddingTop = scalingContent.getPaddingTop();
				// In landscape the top padding equals how far the bar has scrolled, e.g. an offset
				// of -120 gives 120 px of padding.
				int emulatedOffsetPx = -verticalOffsetPx;
				// Padding is only reset when it differs, avoiding needless layout passes.
				if (paddingTop != emulatedOffsetPx) {
					if (logger4.isDebugEnabled()) {
						new StringBuilder("top padding of scalingContent: ").append(scalingContent.getPaddingTop())
								.append(", verticalOffsetPx: ").append(verticalOffsetPx).append(", setting to: ").append(emulatedOffsetPx);
					}
					scalingContent.setPadding(0, emulatedOffsetPx, 0, 0);
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Selects the offset handling in AppBarOffsetListener and whether the layout listener also
	 * resizes the app bar.
	 */
	enum OrientationMode {
		PORTRAIT,
		LANDSCAPE
	}

	/**
	 * Confirmation dialog shown when back is pressed with an unsent comment; cancel keeps the
	 * draft and discard leaves the screen.
	 */
	public static final class UnsentCommentDialogFragment extends DialogFragment
	{
		/**
		 * View whose window token is used to hide the keyboard; it is only held in memory, so
		 * after the system recreates the dialog it is null.
		 */
		private View anchorView;

		/** Used when the system recreates the dialog; the keyboard is then hidden from the activity's window. */
		public UnsentCommentDialogFragment()
		{
		}

		/**
		 * Called by onBackPressed with the comment input as the anchor.
		 */
		public UnsentCommentDialogFragment(View anchorView)
		{
			this.anchorView = anchorView;
		}

		/**
		 * Builds a two-button AlertDialog; both buttons also dismiss the dialog, as AlertDialog
		 * buttons do.
		 */
		@Override
		public final Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder confirmationDialog;
			confirmationDialog = new AlertDialog.Builder(requireActivity());

			confirmationDialog.setMessage(R.string.comment_unsent_message);
			confirmationDialog.setNegativeButton(android.R.string.cancel, FeedItemDetailFragment.UnsentCommentDialogFragment::onCancelClicked)
					.setPositiveButton(R.string.comment_unsent_discard,
							FeedItemDetailFragment.UnsentCommentDialogFragment.this::discardComment);

			return confirmationDialog.create();
		}

		/**
		 * Hides the keyboard, then pops the activity's back stack to leave the detail screen;
		 * nothing happens unless the activity is a HostActivity.
		 */
		private void discardComment(DialogInterface dialog, int selectedButtonIndex) {
			FragmentActivity activity = getActivity();
            if (activity instanceof HostActivity) {
                HostActivity ma = ((HostActivity)activity);
                InputMethodManager imm = (InputMethodManager) ma.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (null != imm) {
                    // Uses the anchor's window token when available, otherwise the activity's
                    // decor view token.
                    imm.hideSoftInputFromWindow(anchorView != null ? anchorView.getWindowToken() : ma.getWindow().getDecorView().getWindowToken(), 0);
                }
                ma.getSupportFragmentManager().popBackStack();
            }
		}

		/**
		 * Cancel needs no action: dismissing the dialog leaves the draft in place.
		 */
		private static void onCancelClicked(DialogInterface dialog, int selectedButtonIndex) {
		}
	}

	/**
	 * Implemented by video fragments that can switch to fullscreen; the host checks and sets
	 * fullscreen through it.
	 */
	public interface FullscreenableVideo {
		boolean isFullscreen();
		/**
		 * The back-press path passes true for followSensorOrientationForPhone, and the restore
		 * path in createExoPlayerFragment passes false.
		 */
		void setFullscreen(boolean fullscreen, boolean followSensorOrientationForPhone);
	}

    /**
     * Loads comments for one post page by page, turns them into CommentView rows, and lets rows
     * add replies and newly posted comments at positions shifted by the header row.
     */
    public static class CommentsPagedRxAdapter extends HeaderedDataBindingPagedRxAdapter<retrofit2.Response<CommentsResponse>,
			CommentModel, CommentView, PostDetailContext, CommentBinding> {
		/**
		 * Child comment request subscriptions keyed by parent comment id; all are unsubscribed
		 * when the adapter leaves its RecyclerView.
		 */
		private final Map<Integer, Subscription> childCommentSubscriptions = new HashMap<>();
		/**
		 * Root comment request subscriptions keyed by id.
		 */
		private final Map<Integer, Subscription> rootCommentSubscriptions = new HashMap<>();
		private final APIClientRetrofitInterface apiClient;
        private final LanlaRixPlayerApplication application;

		/**
		 * Converts with no parent, so each fetched comment is checked as a root comment.
		 */
		@Override
		public final CommentView toViewModel(CommentModel sourceModel) {
			return toCommentView(sourceModel);
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createPagedViewHolder(parent, viewType);
		}

		/**
		 * Delegates to parsePage, which EmptyCommentsAdapter overrides to return null.
		 */
		@Override
		public PagedRxAdapter.PageInfo toPagedResult(retrofit2.Response<CommentsResponse> response) {
			return parsePage(response);
		}

		@Override
		public final List<CommentModel> toItems(retrofit2.Response<CommentsResponse> response) {
			return extractComments(response);
		}

        /**
         * headerItemId is passed on as the header view type, and headerItemView becomes the row at
         * position 0.
         */
        public CommentsPagedRxAdapter(LanlaRixPlayerApplication application, String cacheId, Map<Integer, Integer> itemLayoutMap, Integer emptyItemLayoutId,
									  Integer loadingItemLayoutId, Integer errorEmptyLayoutId, Integer errorTitleId, Integer errorMessageId,
									  PostDetailContext modelContext, Bundle savedInstanceState, APIClientRetrofitInterface apiClient, Integer headerItemId,
									  View headerItemView) {
            super(cacheId, itemLayoutMap, emptyItemLayoutId, loadingItemLayoutId, errorEmptyLayoutId, errorTitleId, errorMessageId, modelContext,
					savedInstanceState, headerItemId, headerItemView);

            this.apiClient = apiClient;
            this.application = application;
        }

		/**
		 * Fetches one page of root comments starting at the given offset.
		 */
		@Override
		public Observable<retrofit2.Response<CommentsResponse>> fetchComments(int offset) {
			if (commentTraceLogger.isDebugEnabled()) {
				new StringBuilder("calling mRetrofit.getCommentsForPostRx(postId: ").append(getPostArgs().getPostId())
						.append(", offset: ").append(offset).append(", pageLimit: 5)...");
			}
			// Each page asks for five comments for the post id and channel name from the post
			// context.
			return apiClient.getCommentsForPostRx(getPostArgs().getPostId(), offset, 5, getPostArgs().getChannelCleanName());
		}

		/**
		 * Builds the loading row, tinted with the artist's primary colour when colours are known,
		 * otherwise with null.
		 */
		@Override
        public final PagedRxAdapter.LoadingViewHolder createLoadingItem(View view, Integer viewType, Integer layoutResId, Integer parentTextView) {
            return new PagedRxAdapter.IndeterminateLoadingViewHolder(view, viewType, layoutResId, parentTextView,
					getPostArgs().getArtistColours() != null ? getPostArgs().getArtistColours().primaryColour : null);
        }

		/**
		 * Rows that are BindingViewHolders get their comment binding set up once, at creation,
		 * before any binding of data.
		 */
		@Override
		public final PagedViewHolder<CommentView, PostDetailContext> createPagedViewHolder(ViewGroup parent, int viewType) {
			PagedViewHolder<CommentView, PostDetailContext> res = super.createPagedViewHolder(parent, viewType);

			if (res instanceof BindingViewHolder) {
				CommentView.Companion.setUpCommentBinding(application.getApplicationContext(), this, (CommentBinding)((BindingViewHolder)res).getBinding());
			}

			return res;
		}

		/**
		 * Sets the comment and this adapter on the binding before the comment view binds itself,
		 * so its bind code can call back into this adapter.
		 */
		@Override
		public final void bindItem(CommentView commentView, CommentBinding binding) {
			binding.setCommentView(commentView);

			binding.setAdapter(this);

			commentView.bind(this, binding);
		}

		/**
		 * Computes where the next page starts and whether one exists from the response's
		 * pagination data; a response without a body gives null.
		 */
		protected PagedRxAdapter.PageInfo parsePage(retrofit2.Response<CommentsResponse> response) {
			PagedRxAdapter.PageInfo pageInfo = new PagedRxAdapter.PageInfo();

			final CommentsResponse body = response.body();
			if (body != null) {
				// A page shorter than the limit is the last one: e.g. offset 10, limit 5 and 3
				// comments give nextOffset 13 and no more items.
				if (body.getComments().size() < body.getPagination().current.limit) {
					pageInfo.nextOffset = body.getPagination().current.offset + body.getComments().size();
					pageInfo.moreItemsAvailable = false;
				} else {
					// A full page, e.g. 5 of 5, takes the next offset from the server's pagination
					// and marks more items as available.
					pageInfo.nextOffset = body.getPagination().next.offset;
					pageInfo.moreItemsAvailable = true;
				}
			}
			else {
				pageInfo = null;
			}

			return pageInfo;
		}

		/**
		 * Returns the comments of the response body, or null when the response or its body is
		 * null.
		 */
		private static List<CommentModel> extractComments(retrofit2.Response<CommentsResponse> response) {
			if (response != null  &&  response.body() != null) {
				return response.body().getComments();
			}
			else {
				return null;
			}
		}


		/**
		 * Turns a comment into a row, or returns null to drop it; a dropped child is reported to
		 * its parent through onChildFilteredOut.
		 */
		public final CommentView toCommentView(CommentModel comment, CommentView parentViewModel) {
			// Message prefix naming whether a root or child comment was dropped, used only for
			// logging.
			String loggingDataUnavailable = (parentViewModel == null ? "root" : "child") + " comment returned for postId " +
					getPostArgs().getPostId() + (parentViewModel == null ? " " : " and parent commentId " + parentViewModel.getId() + " ");

			// filter out empty and deleted comments that have no replies
			if (comment.getContent() == null  &&   comment.getChildren() == 0) {
				if (classLogger.isDebugEnabled()) {
					new StringBuilder().append(loggingDataUnavailable).append("being filtered out due to null content. ").append(comment);
				}

				// Comments with null content and no replies are dropped; a comment with replies is
				// kept so its replies stay reachable.
				if (parentViewModel != null) {
					parentViewModel.onChildFilteredOut();
				}

				return null;
			}
			else if ("Deleted comment".equals(comment.getContent())  &&   comment.getChildren() == 0) {
				if (classLogger.isDebugEnabled()) {
					new StringBuilder().append(loggingDataUnavailable).append("being filtered out due to content of 'Deleted comment'. ")
							.append(comment);
				}

				if (parentViewModel != null) {
					parentViewModel.onChildFilteredOut();
				}
				return null;
			}

			// Root comments must belong to this post: their nid must equal the post id.
			if (parentViewModel == null) {
				if (comment.getNid() != getPostArgs().getPostId().intValue()) {
					if (classLogger.isErrorEnabled())
						classLogger.error("sourceModelToViewModel()", loggingDataUnavailable + "was expected to have nid of the postId " + getPostArgs().getPostId() + " but its nid is: " + comment.getNid() + ", excluding it. " + comment);

					if (parentViewModel != null) {
						parentViewModel.onChildFilteredOut();
					}
					return null;
				}
			}
			else {
				// Children must also belong to this post and name their parent: their pid must
				// equal the parent's id.
				if (comment.getNid() != getPostArgs().getPostId().intValue()) {
					if (classLogger.isErrorEnabled())
						classLogger.error("sourceModelToViewModel()", loggingDataUnavailable + "was expected to have nid of the postId " + getPostArgs().getPostId() + " but its nid is: " + comment.getNid() + ", excluding it. " + comment);

					if (parentViewModel != null) {
						parentViewModel.onChildFilteredOut();
					}
					return null;
				}

				if (comment.getPid() != parentViewModel.getId()) {

					if (classLogger.isErrorEnabled())
						classLogger.error("sourceModelToViewModel()", loggingDataUnavailable + "was expected to have pid of its parent comment's id " + parentViewModel.getId() + " but its pid is: " + comment.getPid() + ", excluding it. " + comment);

					if (parentViewModel != null) {
						parentViewModel.onChildFilteredOut();
					}
					return null;
				}
			}

			// Root comments get depth 0 and each child is one deeper than its parent, e.g. a reply
			// to a depth-1 comment gets 2.
			int topLevelChildIndex = parentViewModel != null ? parentViewModel.getDepth() + 1 : 0;
			// Children keep their parent's id; root comments get null.
			return new CommentView(comment, topLevelChildIndex, parentViewModel != null ? Integer.valueOf(parentViewModel.getId()) : null);
		}

		/**
		 * Root-comment form used by toViewModel.
		 */
		private CommentView toCommentView(CommentModel comment) {
			return toCommentView(comment, null);
		}

		/**
		 * Load errors are only logged, and only when the application's debug settings are enabled.
		 */
		@Override
		public final void onLoadError(Throwable throwable)
		{
			if (application.getDebugSettings().isEnabled() && commentTraceLogger.isErrorEnabled()) {
				commentTraceLogger.error("CommentsPagedRxAdapter.onSubscriberError()", "error loading comments for artist ", throwable);
			}
		}

        /**
         * Inserts a block of replies directly after their parent, e.g. a parent at item index 2
         * puts them at items 3 onward and adapter positions 4 onward.
         */
        public final void addChildComments(CommentView parentComment, List<CommentView> childItems) {
			// Finds the parent by equals in items, not by comment id.
			int parentItemIdx = items.indexOf(parentComment);

			if (commentTraceLogger.isDebugEnabled()) {
				new StringBuilder("inserting ").append(childItems.size())
						.append(" child comments under parent comment parentItemIdx '").append(parentItemIdx).append("'...");
			}
			items.addAll(parentItemIdx + 1, childItems);
			if (commentTraceLogger.isDebugEnabled()) {
				new StringBuilder("calling notifyItemRangeInserted(").append(parentItemIdx + 1 + 1).append(", ")
						.append(childItems.size()).append(")...");
			}
			// adapter positions are one higher than item positions because of the header row
			notifyItemRangeInserted(parentItemIdx + 1 + 1, childItems.size());
        }

		/**
		 * Inserts one reply directly after its parent, ahead of any replies already shown, so the
		 * newest appears first.
		 */
		private void insertChildComment(int parentItemIdx, CommentView childComment) {
			if (commentTraceLogger.isDebugEnabled()) {
				new StringBuilder("inserting child comment under parent comment parentItemIdx '").append(parentItemIdx)
						.append("'...");
			}
			items.add(parentItemIdx + 1, childComment);
			if (commentTraceLogger.isDebugEnabled()) {
				new StringBuilder("calling notifyItemRangeInserted(").append(parentItemIdx + 1 + 1).append(", 1)...");
			}
			// The adapter position is the item index plus one because of the header row.
			notifyItemRangeInserted(parentItemIdx + 1 + 1, 1);
		}

		/**
		 * Appends a comment at the end of the list and notifies its adapter position, which equals
		 * the new item count because of the header row.
		 */
		public final void addRootComment(CommentView rootComment) {
			// E.g. with three items after the add, the new comment is item 2 and adapter position
			// 3.
			items.add(rootComment);

			// one header item precedes the comments
			final int newItemAdapterIdx = getItemsSize() + 1 - 1;
			if (commentTraceLogger.isDebugEnabled()) {
				new StringBuilder("after adding new root comment id ").append(rootComment.getId())
						.append(" to the end of mItems, getmItemsSize(): ").append(getItemsSize())
						.append(", getHeaderItemCount(): 1, getItemCount(): ").append(getItemCount())
						.append(", newItemAdapterIdx: ").append(newItemAdapterIdx);
			}

			if (commentTraceLogger.isDebugEnabled()) {
				new StringBuilder("calling notifyItemInserted(").append(newItemAdapterIdx).append(")...");
			}
			notifyItemInserted(newItemAdapterIdx);

			// The footer follows the last comment, so it is redrawn at the next position to
			// reflect the list no longer being empty or its new end.
			if (hasFooterItem()) {
				if (commentTraceLogger.isDebugEnabled()) {
					new StringBuilder("requesting footer redraw by calling notifyItemChanged(").append(newItemAdapterIdx + 1)
							.append(") - isExtraLastItem(").append(newItemAdapterIdx + 1).append("): ")
							.append(isExtraLastItem(newItemAdapterIdx + 1)).append("...");
				}

				notifyItemChanged(newItemAdapterIdx + 1);
			}
		}

		/**
		 * Adds one reply under the comment with the given id; if no such comment is listed,
		 * nothing happens.
		 */
		public final void insertChildComments(int parentCommentId, CommentView commentEntry) {
			int parentItemIdx = indexOfCommentById(parentCommentId);
			if (parentItemIdx >= 0) {
				insertChildComment(parentItemIdx, commentEntry);
			}
		}

		/**
		 * Linear search by comment id; returns the first match or null.
		 */
		public final CommentView findCommentById(int cid) {
			for (CommentView item : items) {
				if (item.getId() == cid) {
					return item;
				}
			}

			return null;
		}

		/**
		 * Linear search by comment id returning its item index, not its adapter position, or -1
		 * when absent.
		 */
		private int indexOfCommentById(int cid) {
			// Starts at -1 so the first item gets index 0 after the increment.
			int idx = - 1;
			for (CommentView item : items) {
				idx++;
				if (item.getId() == cid) {
					return idx;
				}
			}

			return -1;
		}

		/**
		 * Returns the post context passed to the constructor.
		 */
		public final PostDetailContext getPostArgs() {
			return modelContext;
		}

		/**
		 * Stores a pending child request; a later put for the same parent id replaces the earlier
		 * entry without unsubscribing it.
		 */
		public final void putChildSubscription(Integer parentViewModel, Subscription subscription) {
			if (commentTraceLogger.isDebugEnabled()) {
				new StringBuilder("storing subscription for parentCommentId ").append(parentViewModel);
			}
			childCommentSubscriptions.put(parentViewModel, subscription);
		}

		/**
		 * Forgets a parent's request without unsubscribing it.
		 */
		public final void removeChildSubscription(Integer parentViewModel) {
			if (commentTraceLogger.isDebugEnabled()) {
				new StringBuilder("clearing subscription for parentCommentId ").append(parentViewModel);
			}
			childCommentSubscriptions.remove(parentViewModel);
		}

		/**
		 * Lets callers check whether a request for that parent id is already tracked.
		 */
		public final boolean hasChildSubscription(Integer parentViewModel) {
			boolean res = childCommentSubscriptions.containsKey(parentViewModel);
			if (commentTraceLogger.isDebugEnabled()) {
				new StringBuilder("subscription for parentCommentId ").append(parentViewModel).append(" exists: ")
						.append(res);
			}
			return res;
		}

		/**
		 * Leaving the RecyclerView, as when onDestroy sets a null adapter, ends every tracked
		 * child request so none deliver into a destroyed list.
		 */
		@Override
		public final void onDetachedFromRecyclerView(RecyclerView recyclerView) {
			if (childCommentSubscriptions.size() > 0) {
				if (commentTraceLogger.isDebugEnabled()) {
					new StringBuilder("childCommentSubscriptions contains ").append(childCommentSubscriptions.size())
							.append(" subscriptions to child comment HTTP requests, unsubscribing all...");
				}
				// Unsubscribes each request before the map is cleared.
				for (Subscription subscription: childCommentSubscriptions.values()) {
					subscription.unsubscribe();
				}
				childCommentSubscriptions.clear();
			}

			super.onDetachedFromRecyclerView(recyclerView);
		}

		/**
		 * Root request tracking works like the child one, keyed by id.
		 */
		public final boolean hasRootSubscription(Integer parentViewModel) {
			return rootCommentSubscriptions.containsKey(parentViewModel);
		}

		public final void putRootSubscription(Integer parentViewModel, Subscription subscription) {
			rootCommentSubscriptions.put(parentViewModel, subscription);
		}

		public final void removeRootSubscription(Integer parentViewModel) {
			rootCommentSubscriptions.remove(parentViewModel);
		}

		/**
		 * True when any listed comment's reply entry has non-empty text; onBackPressed uses this
		 * to detect unsent replies.
		 */
		public final boolean hasNonEmptyComment() {
			for (int i = 0; i < items.size(); i++) {
				CommentView commentVm = items.get(i);
				if (commentVm.getReplyEntry() != null  &&  commentVm.getReplyEntry().getText() != null  &&
						!commentVm.getReplyEntry().getText().isEmpty()) {
					return true;
				}
			}

			return false;
		}

		/**
		 * Replaces the fetched comments while keeping locally added ones, which a reload from the
		 * server would otherwise drop.
		 */
		@Override
		public final void setItems(List<CommentView> rootItems) {
			// locally added comments are kept across a reload of the list
			List<CommentView> localItems = new ArrayList<CommentView>();
			// Local items are collected first and removed in a second loop, since removing from
			// items while iterating over it would throw.
			for (CommentView item : items) {
				if (item.isLocal()) {
					localItems.add(item);
				}
			}
			for (CommentView item : localItems) {
				items.remove(item);
			}

			// The base class replaces the list with the fetched root comments.
			super.setItems(rootItems);

			for (CommentView item : localItems) {
				// A local comment whose id is now in the fetched list is not added again; the
				// others are appended at the end.
				if (findCommentById(item.getId()) == null) {
					addRootComment(item);
				}
			}
		}
	}

	/**
	 * Adapter for posts with comments disabled: it fetches nothing and has no pages, so only the
	 * header row with the post body shows.
	 */
	public static final class EmptyCommentsAdapter extends CommentsPagedRxAdapter {

		/**
		 * Delegates to parsePage, which here always returns null.
		 */
		@Override
		public final PagedRxAdapter.PageInfo toPagedResult(retrofit2.Response<CommentsResponse> response) {
			return parsePage(response);
		}

		public EmptyCommentsAdapter(LanlaRixPlayerApplication application, String cacheId, Map<Integer, Integer> itemLayoutMap,
									PostDetailContext modelContext, Bundle savedInstanceState, APIClientRetrofitInterface apiClient,
									Integer headerItemId, View headerItemView) {
			// No loading, empty or error layouts are given, so none of those rows are built.
			super(application, cacheId, itemLayoutMap, null,
					null, null, null, null,
					modelContext, savedInstanceState, apiClient, headerItemId, headerItemView);
		}

		/**
		 * An empty Observable completes at once without emitting, so no request is made.
		 */
		@Override
		public final Observable<retrofit2.Response<CommentsResponse>> fetchComments(int offset) { return Observable.empty(); }

		@Override
		protected final PagedRxAdapter.PageInfo parsePage(retrofit2.Response<CommentsResponse> response)
		{
			return null;
		}
	}

	/**
	 * Paged adapter that shows a fixed header view at position 0 when a header layout id is given.
	 */
	public static abstract class HeaderedDataBindingPagedRxAdapter<Response, SourceModel, VM extends Parcelable, ModelContext, VDB extends ViewDataBinding> extends DataBindingPagedRxAdapter<Response, SourceModel, VM, ModelContext, VDB> {
		/**
		 * Header holder created once and returned for every header view type request, because the
		 * header view itself is a single existing view.
		 */
		private PagedViewHolder headerViewHolder = null;
		/**
		 * Null disables the header and every position shift; otherwise it is both the header's
		 * view type and the flag that the header exists.
		 */
		protected final Integer headerLayoutId;
		protected final View headerView;
		/**
		 * Id reported for position 0; the constructor fixes it at -2.
		 */
		protected final long headerItemId;

		/**
		 * Routes creation through createPagedViewHolder so header requests get the shared header
		 * holder.
		 */
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createPagedViewHolder(parent, viewType);
		}

		/**
		 * Routes binding through bindItemViewHolder, which skips the header row.
		 */
		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
			bindItemViewHolder((PagedViewHolder) holder, position, payloads);
		}

		public HeaderedDataBindingPagedRxAdapter(String cacheId, Map<Integer, Integer> itemLayoutMap, Integer emptyItemLayoutId, Integer loadingItemLayoutId,
		                                         Integer errorEmptyLayoutId, Integer errorTitleId, Integer errorMessageId, ModelContext modelContext,
		                                         Bundle savedInstanceState, Integer headerLayoutId, View headerView)
		{
			super(cacheId, itemLayoutMap, emptyItemLayoutId, loadingItemLayoutId, errorEmptyLayoutId, errorTitleId, errorMessageId, modelContext, savedInstanceState);
			this.headerLayoutId = headerLayoutId;
			this.headerView = headerView;
			headerItemId = -2;
		}

		/**
		 * Builds a normal row for every view type except headerLayoutId, for which the single
		 * header holder is reused.
		 */
		@Override
		public PagedViewHolder<VM, ModelContext> createPagedViewHolder(ViewGroup parent, int viewType) {
			if (headerLayoutId == null  ||  headerLayoutId != viewType)
			{
				return super.createPagedViewHolder(parent, viewType);
			}
			else
			{
				if (headerViewHolder == null) {
					headerViewHolder = new PagedViewHolder<>(headerView, headerLayoutId);
				}

				return headerViewHolder;
			}
		}

		/**
		 * Adds one row for the header when a header layout id is set.
		 */
		@Override
		public final int getItemCount() {
			int parentItemCount = super.getItemCount();
			return headerLayoutId != null ? parentItemCount + 1 : parentItemCount;
		}

		/**
		 * Converts an adapter position to an item position: position 0 is the header with no item,
		 * and position p maps to item p-1.
		 */
		@Override
		public final VM getItem(int adapterPosition) {
			if (headerLayoutId != null) {
				if (adapterPosition == 0) {
					return null;
				}
				else {
					if (adapterPosition < 0  &&  classLogger.isErrorEnabled()) classLogger.error("HeaderedDataBindingPagedRxAdapter.getItem()", "called with negative position: " + adapterPosition, new Throwable());
					// E.g. adapter position 3 reads item 2.
					adapterPosition -= 1;
					return super.getItem(adapterPosition);
				}
			}
			else {
				return super.getItem(adapterPosition);
			}
		}

		/**
		 * Position 0 reports the header layout id as its view type; later positions ask the base
		 * class for position-1.
		 */
		@Override
		public final int getItemViewType(int position) {
			if (headerLayoutId == null) {
				return super.getItemViewType(position);
			}

			if (position == 0) {
				return headerLayoutId;
			}
			else {
				return super.getItemViewType(position - 1);
			}
		}

		/**
		 * Position 0 returns the fixed header id; other positions are passed to the base class as
		 * they are.
		 */
		@Override
		public final long getItemId(int position) {
			if (headerLayoutId == null) {
				return super.getItemId(position);
			}

			if (position == 0) {
				return headerItemId;
			}
			else {
				return super.getItemId(position);
			}
		}

		/**
		 * The header row has no item to bind, so position 0 is skipped and every other position
		 * goes to the base class.
		 */
		private void bindItemViewHolder(PagedViewHolder<VM, ModelContext> holder, int position, List<Object> payloads) {
			if (headerLayoutId != null  &&  position == 0) {
				// the header view is not bound here
				return;
			}
			super.onBindViewHolder(holder, position, payloads);
		}
	}

	/**
	 * Post and artist data shared by the comment adapter and its rows; its default methods supply
	 * the ArtistProvider values from the colours and channel name.
	 */
	public interface PostDetailContext extends ArtistProvider {
		Integer getPostId();

		ArtistColours getArtistColours();

		String getChannelCleanName();

		/**
		 * The artist provider's primary colour is the whole ArtistColours set, which may be null.
		 */
		@Override
		default ArtistColours getPrimaryColour() {
			return getArtistColours();
		}

		/**
		 * The channel name for the artist provider is the clean channel name.
		 */
		@Override
		default String getChannelName() {
			return getChannelCleanName();
		}

		PostTypes.PostType getPostType();
	}

}
