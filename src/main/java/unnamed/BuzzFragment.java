/*
 * Supplies the social-post feed to the shared feed fragment. The constructor turns off
 * subscription observation. createAdapter builds a BuzzAdapter that maps view type 0 to the social
 * post layout. The adapter turns each page model into a FeedItemViewModel, binds it to its row and
 * fetches pages of 10 posts for the channel.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.databinding.ViewDataBinding;

import com.lanlarix.android.player.R;
import com.lanlarix.android.player.ui.listviewitem.FeedItemViewModel;
import com.lanlarix.kit.networking.APIClientRetrofitInterface;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;
import rx.Observable;

/**
 * The channel's social posts (the Buzz tab): a feed open to everyone, paged like the VIP feed.
 */
public class BuzzFragment extends BaseFeedFragment {

    public BuzzFragment() {
        // Clears the base fragment's observeSubscription flag before any adapter is built.
        observeSubscription = false;
    }

    @Override
    protected PagedRxAdapter createAdapter(ArtistProvider provider, Bundle savedInstanceState, InternetChecker internetChecker) {
        // Only view type 0 is mapped, so every post row uses item_social_post.
        Map<Integer, Integer> viewTypeLayouts = new HashMap<>();
        viewTypeLayouts.put(0, R.layout.item_social_post);
        // The application context is passed rather than the fragment's, so the adapter holds no
        // reference to the activity. "BUZZ" is the feed name handed to the base adapter.
        return new BuzzAdapter(getContext().getApplicationContext(), "BUZZ", viewTypeLayouts, R.layout.item_loading_feed,
                R.id.list_progress, R.id.list_end_text, provider, savedInstanceState, internetChecker.getApiClient());
    }

    static final class BuzzAdapter extends PagedFeedAdapter {

        BuzzAdapter(Context context, String feedName, Map<Integer, Integer> viewTypeLayouts, Integer loadingIndicatorViewType,
                    Integer indicatorProgressId, Integer indicatorEmptyId, ArtistProvider artistProvider, Bundle savedInstanceState,
                    APIClientRetrofitInterface apiClient) {
            super(context, feedName, viewTypeLayouts, loadingIndicatorViewType, indicatorProgressId, indicatorEmptyId, artistProvider,
                    savedInstanceState, apiClient);
        }

        @Override
        public Parcelable createParcelable(Object model) {
            // Casts the page model to PostTypes; any other model type throws ClassCastException.
            return FeedItemViewModel.create(context, (PostTypes) model);
        }

        @Override
        public void bindItem(Parcelable item, ViewDataBinding itemBinding) {
            ((FeedItemViewModel) item).bind((FeedItemBinding) itemBinding, artistProvider);
        }

        @Override
        protected Observable<Response<PostsPage>> fetchVipPostsPage(int pageToLoad) {
            // Asks the base adapter's vipApi for page pageToLoad, with 10 posts per page, for the
            // channel named by the artist provider.
            return vipApi.listSocialPostsRx(artistProvider.getChannelName(), pageToLoad, 10);
        }
    }
}
