/*
 * Shows a channel's paged post feed, or a paywall in its place when the user is not subscribed.
 * onCreateView inflates the layout, and setupViews picks one of the two views. showFeed builds a
 * PagedRxAdapter once and keeps it, handing it an ArtistProvider that reads this fragment's
 * current artist fields. When observeSubscription is set, onCreate listens to the application's
 * subscription status changes and switches between feed and paywall as they arrive. The lifecycle
 * callbacks share the feedRequested flag: loadFeedIfNeeded sets it, and pausing, hiding or a
 * subscription change clears it.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.ObservableBoolean;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.R;
import com.lanlarix.android.player.ui.listviewitem.FeedItemViewModel;
import com.lanlarix.kit.networking.APIClientRetrofitInterface;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class BaseFeedFragment extends BasePlayerFragment {
  protected RecyclerView recyclerView;

  /**
   * Resolved from the colour argument in reloadArtist. It keeps its earlier value (null at first)
   * when that argument is missing, and the adapter reads it through the provider on each call.
   */
  protected ArtistColours primaryColour = null;

  private ViewGroup subscribeLayout;

  /**
   * Copied from the arguments in reloadArtist and used for every subscription check and by the
   * paywall button.
   */
  protected Integer artistId;

  /**
   * When false, onCreate does not listen for subscription changes, and setupViews and reloadFeed
   * show the feed without checking the subscription. It is read in onCreate, so any change to it
   * must come before that.
   */
  protected boolean observeSubscription = true;

  private final Logger log = new Logger(this);

  /**
   * Set by loadFeedIfNeeded so repeated resume or post-resume calls do nothing. It is cleared in
   * onPause, when the fragment is hidden and on each subscription change, so the next visible
   * resume gets past the guard again.
   */
  protected boolean feedRequested = false;

  /**
   * Created lazily by showFeed and reused across view rebuilds and subscription changes; only
   * reloadFeed drops it.
   */
  protected PagedRxAdapter adapter;

  /**
   * Registers the argument keys the base class reads (artist id, name, colour, channel name and
   * the two flags). It also logs an analytics event each time the paywall text turns expanded.
   */
  public BaseFeedFragment() {
    argumentKeys.add("artist_id");
    argumentKeys.add("artist_name");
    argumentKeys.add("artist_primary_colour");
    argumentKeys.add("channel_clean_name");
    argumentKeys.add("has_vip");
    argumentKeys.add("has_buzz");
    autoShowNoConnectivityError = true;
    paywallTextExpanded.addOnPropertyChangedCallback(new androidx.databinding.Observable.OnPropertyChangedCallback() {
      @Override
      public final void onPropertyChanged(androidx.databinding.Observable observable, int i) {
        // Only the change to true is logged; collapsing the text sends nothing.
        if (((ObservableBoolean) observable).get()) {
          LanlaRixPlayerApplication.getLanlaRixPlayerApplication().logEvent(Analytics.AnalyticsEvent.paywall_text_expanded);
        }

      }
    });
  }

  /**
   * Bound into the layout through setUiState(this) and toggled by taps on the paywall text.
   */
  public ObservableBoolean paywallTextExpanded = new ObservableBoolean(false);

  /**
   * Set to true when the paywall is shown, for the layout to read.
   */
  public ObservableBoolean subscribeButtonVisible = new ObservableBoolean(false);

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (observeSubscription) {
      getPlayerApplication().subscriptionStatusChanges()
          .compose(this.lifecycleTransformer())
          .distinctUntilChanged().observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Subscriber() {
            @Override
            public final void onNext(Object value) {
              this.handleSubscriptionChange((Integer) value);
            }

            @Override
            public final void onError(Throwable error) {
              if (log.isErrorEnabled()) {
                log.log("UserSubscriptionStatusChanged subscriber.onError()", "error", error);
              }

            }

            @Override
            public final void onCompleted() {
            }

            // Any status change re-evaluates the whole channel, not only the given bundle. A
            // subscribed user gets the feed if the fragment is added, and an unsubscribed user
            // gets the paywall.
            private void handleSubscriptionChange(Integer bundleId) {
              if (log.isDebugEnabled()) {
                new StringBuilder("update to subscription status for bundleId ").append(bundleId)
                    .append(", checking whether user now subscribed to channel...");
              }

              feedRequested = false;
              if (getPlayerApplication().isSubscribed(artistId)) {
                if (log.isDebugEnabled()) {
                  new StringBuilder("user is subscribed to a bundle for channel ").append(artistId)
                      .append(", checking whether this fragment (").append(this).append(") is added...");
                }

                if (isAdded()) {
                  if (log.isDebugEnabled()) {
                    new StringBuilder("user is subscribed to a bundle for channel ").append(artistId)
                        .append(" and this fragment (").append(this)
                        .append(") is added, calling showFeed()... isInLayout(): ").append(isInLayout());
                  }

                  // Passing null means no saved state, and an adapter that already exists is
                  // simply reattached.
                  showFeed(null);
                } else {
                  if (!log.isDebugEnabled()) {
                    return;
                  }

                  new StringBuilder("user is subscribed to a bundle for channel ").append(artistId)
                      .append(" but this fragment (").append(this).append(") is not added, not re-rendering.");
                }
              } else {
                if (log.isDebugEnabled()) {
                  new StringBuilder("user is not subscribed to any bundle for channel ").append(artistId)
                      .append(", calling showSubscribeLayout()...");
                }

                BaseFeedFragment.this.showSubscribeLayout();
              }

            }
          });
    }

  }

  @Override
  public final void onResume() {
    super.onResume();
    // When the fragment is not visible, nothing is requested and feedRequested stays clear for a
    // later call.
    if (isUserVisible()) {
      loadFeedIfNeeded();
    }

  }

  @Override
  public final void onPause() {
    super.onPause();
    this.feedRequested = false;
  }

  @Override
  public final void onVisibilityChanged(boolean visible) {
    super.onVisibilityChanged(visible);
    if (!visible) {
      this.feedRequested = false;
    }

  }

  /**
   * Only the first call after the flag was cleared passes the guard and sets the flag. It then
   * checks whether the application reports a feed load in progress.
   */
  protected void loadFeedIfNeeded() {
    if (!this.feedRequested) {
      this.feedRequested = true;
      if (getPlayerApplication().isFeedLoading()) {
        getPlayerApplication();
      } else {
        getPlayerApplication();
      }
    }

  }

  /**
   * The data binding gets the artist, and this fragment as UI state, so the layout can read
   * paywallTextExpanded and subscribeButtonVisible. setupViews then wires the views and chooses
   * between feed and paywall.
   */
  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    if (log.isDebugEnabled()) {
      new StringBuilder("called, this: ").append(this);
    }

    super.onCreateView(inflater, container, savedInstanceState);
    BaseListBinding binding = (BaseListBinding) DataBindingUtil.inflate(inflater, R.layout.fragment_feed, container, false);
    ViewGroup rootView = (ViewGroup) binding.getRoot();
    binding.setArtist(this.getArtist());
    binding.setUiState(this);
    if (this.log.isDebugEnabled()) {
      new StringBuilder("set fragment_feed's artist to: ").append(artist.cleanName);
    }

    setupViews(rootView, savedInstanceState);
    return rootView;
  }

  @Override
  public final void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  /**
   * The adapter writes its own state into the bundle. That bundle comes back through setupViews to
   * showFeed and createAdapter when the view is rebuilt without a kept adapter.
   */
  @Override
  public final void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (this.adapter != null) {
      this.adapter.saveInstanceState(outState);
    }

  }

  @Override
  public final void onStart() {
    super.onStart();
  }

  @Override
  public final void onStop() {
    super.onStop();
  }

  /**
   * Refreshes the artist id and colour from the arguments after the base class reloads them; a
   * missing colour is only logged.
   */
  @Override
  protected final void reloadArtist() {
    super.reloadArtist();
    this.artistId = this.getArtistId();
    String primaryColourString = this.getArtistPrimaryColour();
    if (primaryColourString != null) {
      this.primaryColour = ArtistColours.forPrimaryColour(primaryColourString, this.getActivity());
    } else {
      if (this.log.isErrorEnabled()) {
        this.log.log("setMemberVariablesFromArguments()", "getArgumentArtistPrimaryColour() returned null.");
      }

    }
  }

  /**
   * The subscribe layout must be looked up before setupPaywall runs, because setupPaywall finds
   * its text and button inside it.
   */
  private final void setupViews(ViewGroup rootView, Bundle savedInstanceState) {

    this.recyclerView = (RecyclerView) rootView.findViewById(R.id.feed_recycler_view);
    this.subscribeLayout = (ViewGroup) rootView.findViewById(R.id.feed_subscribe_layout);
    setupPaywall();
    // Pull-to-refresh is wired only when the list's direct parent is a SwipeRefreshLayout.
    if (this.recyclerView.getParent() instanceof SwipeRefreshLayout) {
      final SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) this.recyclerView.getParent();
      swipeRefresh.setOnRefreshListener(this::reloadFeed);
    }
    this.getPlayerApplication().getInternetChecker();
    // For an unsubscribed user the paywall is shown and the saved state is not used.
    if (this.observeSubscription && !this.getPlayerApplication().isSubscribed(this.artistId)) {
      this.showSubscribeLayout();
      return;
    }
    this.showFeed(savedInstanceState);

  }

  /**
   * Hides the list and shows the paywall with its subscribe button. The adapter is kept, so a
   * later showFeed reattaches it.
   */
  private void showSubscribeLayout() {
    this.recyclerView.setVisibility(View.GONE);
    this.subscribeLayout.setVisibility(View.VISIBLE);
    this.subscribeButtonVisible.set(true);
    this.subscribeLayout.findViewById(R.id.feed_subscribe_button).setVisibility(View.VISIBLE);
  }

  /**
   * The paywall text expands on a tap; the subscribe button asks for login when signed out, else
   * opens the channel's bundles.
   */
  private void setupPaywall() {
    final android.widget.TextView paywallText = this.subscribeLayout.findViewById(R.id.feed_paywall_text);
    paywallText.setOnClickListener(v -> {
      paywallTextExpanded.set(!paywallTextExpanded.get());
      // Integer.MAX_VALUE lifts the line limit; when collapsed, the text shows at most 3 lines.
      paywallText.setMaxLines(paywallTextExpanded.get() ? Integer.MAX_VALUE : 3);
    });
    this.subscribeLayout.findViewById(R.id.feed_subscribe_button).setOnClickListener(
        v -> getPlayerApplication().onLockedItemClicked(v, this.artistId));
  }

  /**
   * Pull-to-refresh: a new adapter loads the feed from its first page. The paywall stays in force.
   */
  private void reloadFeed() {
    ((SwipeRefreshLayout) this.recyclerView.getParent()).setRefreshing(false);
    if (!this.observeSubscription || this.getPlayerApplication().isSubscribed(this.artistId)) {
      // Dropping the reference makes showFeed build a new adapter, and the null bundle means it
      // starts with no restored state.
      this.adapter = null;
      this.showFeed(null);
    }
  }

  /**
   * Called from setupViews, the subscription handler and reloadFeed. It relies on the views that
   * setupViews looked up.
   */
  private void showFeed(Bundle savedInstanceState) {
    this.subscribeLayout.setVisibility(View.GONE);
    this.recyclerView.setVisibility(View.VISIBLE);
    recyclerView.setHasFixedSize(true);
    if (this.adapter == null) {
      // The provider reads the fragment on each call instead of copying values, so the adapter
      // sees any later reloadArtist.
      this.adapter = this.createAdapter(new ArtistProvider() {
        @Override
        public final ArtistColours getPrimaryColour() {
          return BaseFeedFragment.this.primaryColour;
        }

        @Override
        public final Integer getArtistId() {
          return BaseFeedFragment.this.getArtistId();
        }

        @Override
        public final String getArtistName() {
          return BaseFeedFragment.this.getArtistName();
        }

        @Override
        public final String getChannelName() {
          return BaseFeedFragment.this.getChannelCleanName();
        }
      }, savedInstanceState, getPlayerApplication().getInternetChecker());
    }

    // setAdapter runs every time, so a kept adapter is attached to a newly created RecyclerView.
    this.recyclerView.setAdapter(this.adapter);
  }

  /**
   * Maps view type 0 to the post item layout and passes the loading layout with its progress and
   * end-text ids. The adapter gets the application context, and its API client comes from the
   * internet checker. Subclasses may override this to supply a different adapter.
   */
  protected PagedRxAdapter createAdapter(ArtistProvider provider, Bundle savedInstanceState,
      InternetChecker internetChecker) {
    Map<Integer, Integer> viewTypeLayouts = new HashMap<>();
    viewTypeLayouts.put(0, R.layout.item_vip_post);
    return new BaseFeedFragment.FeedAdapter(this.getContext().getApplicationContext(), "FEED", viewTypeLayouts, R.layout.item_loading_feed, R.id.list_progress, R.id.list_end_text, provider, savedInstanceState, internetChecker.getApiClient());
  }

  /**
   * Also calls loadFeedIfNeeded; when onResume already did so, the flag makes this call do
   * nothing.
   */
  public final void onPostResume() {
    loadFeedIfNeeded();
  }

  /**
   * Turns each fetched PostTypes model into a FeedItemViewModel and binds it to a FeedItemBinding,
   * using the channel's provider.
   */
  static final class FeedAdapter extends PagedFeedAdapter {

    public FeedAdapter(Context context, String feedName, Map viewTypeLayouts,
        Integer loadingIndicatorViewType, Integer indicatorProgressId, Integer indicatorEmptyId,
        ArtistProvider artistProvider, Bundle savedInstanceState,
        APIClientRetrofitInterface apiClient) {
      super(context, feedName, viewTypeLayouts, loadingIndicatorViewType, indicatorProgressId,
          indicatorEmptyId, artistProvider, savedInstanceState, apiClient);
    }

    /**
     * Models must be PostTypes; any other type fails the cast.
     */
    @Override
    public final Parcelable createParcelable(Object model) {
      return this.toViewModel((PostTypes) model);
    }

    /**
     * Items and bindings must be a FeedItemViewModel and a FeedItemBinding; anything else fails
     * the casts.
     */
    @Override
    public final void bindItem(Parcelable item, ViewDataBinding itemBinding) {
      this.bindViewModel((FeedItemViewModel) item, (FeedItemBinding) itemBinding);
    }

    @Override
    protected final Observable<retrofit2.Response<PostsPage>> fetchVipPostsPage(int pageToLoad) {
      // Requests pages of 10 posts of the channel using the current session id.
      return this.vipApi.listVipPostsRx(this.sessionProvider.getSessionId(),
          this.artistProvider.getChannelName(), pageToLoad, 10);
    }

    private void bindViewModel(FeedItemViewModel item, FeedItemBinding itemBinding) {
      item.bind(itemBinding, this.artistProvider);
    }

    private FeedItemViewModel toViewModel(PostTypes postTypes) {
      return FeedItemViewModel.create(this.context, postTypes);
    }
  }

}
