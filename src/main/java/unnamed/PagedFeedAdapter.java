/*
 * Turns a channel's feed API into a paged, data-bound list. The base adapter asks for an offset,
 * and getSourceObservable fetches page offset + 1. getSourceModels checks the response and takes
 * its posts, and each post goes to the subclass's createParcelable. unwrapNextOffset reads the
 * page number and hasMore to choose the next offset. Rows come from data-binding layouts and are
 * filled through the subclass's bindItem.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.kit.networking.APIClientRetrofitInterface;

import java.util.List;
import java.util.Map;

import retrofit2.HttpException;
import retrofit2.Response;
import rx.Observable;

/**
 * Pages a channel's posts in from the feed API, page by page (offset = page index from 0, the API
 * counts pages from 1), and binds each post to a data-bound row.
 */
public abstract class PagedFeedAdapter extends PagedRxAdapter<Response<PostsPage>, PostTypes, Parcelable, ArtistProvider> {
    private final Logger log = new Logger(this);

    protected final Context context;
    protected final ArtistProvider artistProvider;
    protected final APIClientRetrofitInterface vipApi;
    protected final SessionProvider sessionProvider;

    /**
     * loadingIndicatorViewType is the loading row's layout id, used as its view type too.
     */
    public PagedFeedAdapter(Context context, String feedName, Map<Integer, Integer> viewTypeLayouts, Integer loadingIndicatorViewType,
                            Integer indicatorProgressId, Integer indicatorEmptyId, ArtistProvider artistProvider,
                            Bundle savedInstanceState, APIClientRetrofitInterface apiClient) {
        super(feedName, viewTypeLayouts, loadingIndicatorViewType, loadingIndicatorViewType, indicatorProgressId, indicatorEmptyId,
                null, artistProvider, savedInstanceState);
        this.context = context;
        this.artistProvider = artistProvider;
        this.vipApi = apiClient;
        // The token is read from the application's API client each time getSessionId is called,
        // not when the adapter is built, so each request gets the token current at that moment.
        this.sessionProvider = () -> LanlaRixPlayerApplication.getInstance().getApiClient().getAuthToken();
    }

    public abstract Parcelable createParcelable(Object model);

    public abstract void bindItem(Parcelable item, ViewDataBinding itemBinding);

    /** Emits the feed page pageToLoad (from 1). */
    protected abstract Observable<Response<PostsPage>> fetchVipPostsPage(int pageToLoad);

    @Override
    protected final Observable<Response<PostsPage>> getSourceObservable(int offset) {
        // Offset 0 asks for page 1, offset 1 for page 2, and so on.
        return fetchVipPostsPage(offset + 1);
    }

    @Override
    protected final List<PostTypes> getSourceModels(Response<PostsPage> response) {
        if (!response.isSuccessful()) {
            // An unsuccessful status is thrown as an HttpException carrying the response, so it
            // surfaces as an error rather than as a page of posts.
            throw new HttpException(response);
        }
        return response.body() != null ? response.body().getPosts() : null;
    }

    @Override
    protected final Parcelable sourceModelToViewModel(PostTypes post) {
        return createParcelable(post);
    }

    @Override
    protected final PageInfo unwrapNextOffset(Response<PostsPage> response) {
        PostsPage page = response.body();
        // A failed response or an empty body gives no paging info.
        if (!response.isSuccessful() || page == null) {
            return null;
        }
        PageInfo pageInfo = new PageInfo();
        // The returned 1-based page number is exactly the 0-based offset of the page after it:
        // loading offset 0 requests page 1, the response says page 1, and the next load uses
        // offset 1, which requests page 2.
        pageInfo.nextOffset = page.getPage();
        pageInfo.moreItemsAvailable = page.getHasMore();
        return pageInfo;
    }

    /**
     * The feed stops paging; a later attach or refresh starts again.
     */
    @Override
    protected void handleLoadError(Throwable e) {
        if (log.isWarnEnabled()) log.warn("handleLoadError()", "loading feed page failed", e);
    }

    @Override
    protected PagedViewHolder<Parcelable, ArtistProvider> createItemViewHolder(View itemView, int viewType) {
        ViewDataBinding binding = DataBindingUtil.bind(itemView);
        // A layout without a data binding falls back to the base holder.
        return binding != null ? new BindingViewHolder<>(binding, viewType) : super.createItemViewHolder(itemView, viewType);
    }

    @Override
    protected final void onBindItem(PagedViewHolder<Parcelable, ArtistProvider> holder, int position) {
        Parcelable item = getItem(position);
        // Null items and holders that are not binding holders, such as the base fallback, are left
        // unfilled.
        if (item != null && holder instanceof BindingViewHolder) {
            ViewDataBinding binding = ((BindingViewHolder<Parcelable, ArtistProvider>) holder).getBinding();
            bindItem(item, binding);
            // Applies the bindings now instead of on the next frame, so a recycled row does not
            // show the previous item's values while it is laid out.
            binding.executePendingBindings();
        }
    }

    /** Gives the session of the signed-in user for the feed request. */
    public interface SessionProvider {
        String getSessionId();
    }
}
