/*
 * Retrofit declaration of the REST endpoints: each method maps to an HTTP verb and a path relative
 * to the client's base URL, with Path, Query, Header and Body arguments filled from its
 * parameters. Methods returning Call run only when the caller executes or enqueues them, and
 * Observable methods run on subscription through the RxJava call adapter. Types wrapped in
 * Response let the caller read the HTTP status itself, while a bare body type such as
 * Observable<UserResponse> reports a non-2xx answer as an error. Several endpoints appear twice,
 * once as a Call and once as an Observable, on the same verb and path.
 */
package com.lanlarix.kit.networking;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanlarix.kit.database.model.Artist;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import rx.Observable;
import unnamed.CategoryListResponse;
import unnamed.ChannelBundlesResponse;
import unnamed.CommentModel;
import unnamed.CommentsResponse;
import unnamed.ContentCollectionListResponse;
import unnamed.ContentListResponse;
import unnamed.LoginRequest;
import unnamed.LoginResponse;
import unnamed.NewCommentRequest;
import unnamed.PostsPage;
import unnamed.PurchaseValidationRequest;
import unnamed.PurchaseValidationResponse;
import unnamed.StreamUrlResponse;
import unnamed.UserResponse;
import unnamed.UsernameRequest;
import unnamed.VerifyEmailRequest;
import unnamed.VideoListResponse;

/**
 * The app's REST API. The signed-in user's token goes in the Authorization header (added by
 * ApiClientManager).
 */
public interface APIClientRetrofitInterface {

    /**
     * Returns raw JSON for the caller to parse; the Response wrapper keeps the status code
     * available.
     */
    @GET("version")
    Observable<Response<JsonElement>> getVersionRx();

    // user and session

    /** Signs in; an e-mail not seen before opens a new account. */
    @POST("session")
    Call<LoginResponse> login(@Body LoginRequest request);

    /**
     * The Call form of the user fetch; the Rx form below hits the same path but emits an error on
     * a non-2xx status, because it returns a bare body.
     */
    @GET("user")
    Call<UserResponse> getUser();

    @GET("user")
    Observable<UserResponse> getUserRx();

    /**
     * channelUniqueName is inserted into the path, and Retrofit URL-encodes path values by
     * default.
     */
    @PUT("user/usernames/{channelUniqueName}")
    Observable<Response<UserResponse>> updateUsername(@Path("channelUniqueName") String channelUniqueName,
                                                      @Body UsernameRequest request);

    /** Body {"platform": true|false} and/or {"channel": true|false}: the user's marketing choices for a channel. */
    @PUT("user/marketing/{channelUniqueName}")
    Observable<Response<Void>> updateMarketingOptIns(@Path("channelUniqueName") String channelUniqueName,
                                                     @Body JsonObject optIns);

    /**
     * With a Void body, only the status code of the Response carries the outcome.
     */
    @POST("user/verify-email")
    Observable<Response<Void>> verifyEmailRequest(@Body VerifyEmailRequest request);

    // channels

    @GET("channels/{id}")
    Call<Artist> getArtist(@Path("id") Integer artistId);

    /**
     * Overloads the id version of getArtist; Java picks this one for a String argument and the
     * other for an Integer.
     */
    @GET("channels/by-name/{cleanName}")
    Call<Artist> getArtist(@Path("cleanName") String cleanName);

    /**
     * A blocking Call, unlike the IAP variant below, which is an Observable wrapped in Response so
     * the caller can check the status.
     */
    @GET("channels/{id}/bundles")
    Call<ChannelBundlesResponse> getChannelBundlesAndPlans(@Path("id") Integer artistId);

    @GET("channels/{id}/bundles/iap")
    Observable<Response<ChannelBundlesResponse>> getChannelIAPBundlesAndPlans(@Path("id") Integer artistId);

    @GET("channels/{id}/categories")
    Call<CategoryListResponse> listArtistCategories(@Path("id") Integer artistId);

    /**
     * contentType becomes ?type=, and Retrofit omits the parameter when the value is null.
     */
    @GET("channels/{cleanName}/content")
    Call<ContentListResponse> listContentsForArtistOfContentType(@Path("cleanName") String cleanName,
                                                                 @Query("type") String contentType);

    /**
     * withContentIds is a primitive boolean, so it is always sent, as true or as false.
     */
    @GET("channels/{cleanName}/collections")
    Call<ContentCollectionListResponse> listCollectionsForArtistOfContentType(@Path("cleanName") String cleanName,
                                                                              @Query("type") String contentType,
                                                                              @Query("withContentIds") boolean withContentIds);

    /**
     * Lists by numeric id, while the content and collection lists above use the clean name in the
     * path.
     */
    @GET("channels/{id}/videos")
    Call<VideoListResponse> listArtistVideos(@Path("id") Integer artistId);

    /**
     * Asks for a stream URL at play time; the channel and option query parameters are left out
     * when their values are null.
     */
    @GET("videos/{postId}/stream")
    Observable<StreamUrlResponse> getVideoStream(@Path("postId") Integer postId, @Query("channel") Integer artistId,
                                                 @Query("option") String streamOption);

    // playlists (favourites)

    @GET("user/playlists/{name}")
    Call<JsonElement> getPlaylist(@Path("name") String name);

    /**
     * The Call form of adding a track; the Rx form below uses the same verb and path.
     */
    @PUT("user/playlists/{name}/tracks/{trackId}")
    Call<Void> addToPlaylist(@Path("name") String name, @Path("trackId") Integer trackId);

    @PUT("user/playlists/{name}/tracks/{trackId}")
    Observable<Response<Void>> addToPlaylistRx(@Path("name") String name, @Path("trackId") Integer trackId);

    /**
     * A DELETE on the same path as the add, so the name and trackId must be the same pair the add
     * used.
     */
    @DELETE("user/playlists/{name}/tracks/{trackId}")
    Call<Void> removeFromPlaylist(@Path("name") String name, @Path("trackId") Integer trackId);

    @DELETE("user/playlists/{name}/tracks/{trackId}")
    Observable<Response<Void>> removeFromPlaylistRx(@Path("name") String name, @Path("trackId") Integer trackId);

    // VIP feed and comments

    @GET("posts/{postId}/comments")
    Observable<Response<CommentsResponse>> getCommentsForPostRx(@Path("postId") Integer postId, @Query("offset") int offset,
                                                                @Query("limit") int limit,
                                                                @Query("channel") String channelCleanName);

    /**
     * The session id goes in the X-Session-Id header for this call only. page and limit are
     * primitive ints, so they are always sent.
     */
    @GET("channels/{cleanName}/vip/posts")
    Observable<Response<PostsPage>> listVipPostsRx(@Header("X-Session-Id") String sessionId,
                                                   @Path("cleanName") String channelCleanName,
                                                   @Query("page") int page, @Query("limit") int perPage);

    /**
     * Uses the same page and limit paging as the VIP list, but sends no session header.
     */
    @GET("channels/{cleanName}/social/posts")
    Observable<Response<PostsPage>> listSocialPostsRx(@Path("cleanName") String channelCleanName, @Query("page") int page,
                                                      @Query("limit") int perPage);

    /**
     * Pages by offset and limit, like the post comments, rather than by page number like the post
     * lists.
     */
    @GET("posts/{postId}/comments/{commentId}/replies")
    Observable<Response<CommentsResponse>> getRepliesForCommentRx(@Path("postId") Integer postId,
                                                                  @Path("commentId") Integer commentId,
                                                                  @Query("offset") int offset, @Query("limit") int limit,
                                                                  @Query("channel") String channelCleanName);

    /** Posts a comment (pid 0) or a reply as the signed-in user; answers the stored comment. */
    @POST("channels/{cleanName}/posts/{postId}/comments")
    Observable<Response<CommentModel>> postCommentRx(@Path("postId") Integer postId,
                                                     @Path("cleanName") String channelCleanName,
                                                     @Body NewCommentRequest request);

    // in-app purchases

    /** Checks Play purchases of the signed-in user and applies the bundle; answers valid or not, 409 when another account owns them. */
    @POST("iap/google/validate")
    Observable<Response<PurchaseValidationResponse>> validatePurchaseRx(@Body PurchaseValidationRequest request);

    // playback log

    @POST("playback-logs")
    Call<Void> postPlaybackLogs(@Body JsonElement logs);
}
