/*
 * Maps Android layout resource ids to data-binding classes for the data binding framework. A
 * static SparseIntArray turns each handled resource id into a dense index from 1 to 41.
 * getDataBinder switches on that index, checks the root view's tag against the expected
 * "layout/..._0" string, and either constructs the matching binding or throws. A second
 * getDataBinder handles the two layouts whose bindings take a view array. getLayoutId goes the
 * other way, from tag to resource id through TagLookup, and collectDependencies chains one library
 * mapper. The two tables must agree: each tag in TagLookup points to a resource id whose index
 * selects a case that tests that same tag.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.library.baseAdapters.DataBinderMapperImpl;

import com.lanlarix.android.player.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ViewBinderMapper extends DataBinderMapper {
  /**
   * Resource id to case index. No entry stores 0, so the 0 that SparseIntArray.get returns for an
   * unknown id safely means "not handled by this mapper".
   */
  private static final SparseIntArray layoutIds;
  static {
    // The initial capacity of 41 equals the number of entries put below, so the table never has to
    // grow while the static block runs.
    layoutIds = new SparseIntArray(41);
    layoutIds.put(R.layout.activity_login_signup, 1);
    layoutIds.put(R.layout.activity_subscribe, 2);
    layoutIds.put(R.layout.album_view_top, 3);
    layoutIds.put(R.layout.bundle_detail, 4);
    layoutIds.put(R.layout.categories_list, 5);
    layoutIds.put(R.layout.categories_list_item_horizontal, 6);
    layoutIds.put(R.layout.categories_list_item_vertical, 7);
    layoutIds.put(R.layout.categories_list_row, 8);
    layoutIds.put(R.layout.comment, 9);
    // This raw integer key is the same value TagLookup stores for "layout/comment_entry_0", so
    // index 10 and that tag entry must be changed together.
    layoutIds.put(2131034161, 10);
    layoutIds.put(R.layout.content_collection_header, 11);
    layoutIds.put(R.layout.fragment_browse_list_grid, 12);
    layoutIds.put(R.layout.fragment_channel, 13);
    // The raw key here equals the value TagLookup stores for "layout/fragment_comment_entry_0",
    // which ties it to case 14.
    layoutIds.put(2131034182, 14);
    layoutIds.put(R.layout.fragment_feed, 15);
    layoutIds.put(R.layout.fragment_feed_item_detail, 16);
    layoutIds.put(R.layout.fragment_info, 17);
    layoutIds.put(R.layout.fragment_list_artists, 18);
    layoutIds.put(R.layout.fragment_list_of_pages, 19);
    layoutIds.put(R.layout.fragment_login_signup, 20);
    layoutIds.put(R.layout.fragment_tab_bundles, 21);
    layoutIds.put(R.layout.fragment_user_profile, 22);
    layoutIds.put(R.layout.iap_progress_dialog_fragment, 23);
    layoutIds.put(R.layout.include_post_bottom, 24);
    layoutIds.put(R.layout.include_post_top, 25);
    layoutIds.put(R.layout.include_video_error, 26);
    layoutIds.put(R.layout.item_bundle, 27);
    layoutIds.put(R.layout.item_bundle_payment_plan, 28);
    layoutIds.put(R.layout.item_page, 29);
    layoutIds.put(R.layout.item_social_post, 30);
    layoutIds.put(R.layout.item_vip_post, 31);
    // The raw key equals the value stored for "layout/media_list_footer_artists_0" in TagLookup,
    // linking it to case 32.
    layoutIds.put(2131034220, 32);
    layoutIds.put(R.layout.media_list_item_album, 33);
    layoutIds.put(R.layout.media_list_item_artist, 34);
    layoutIds.put(R.layout.media_list_item_playlist_track, 35);
    layoutIds.put(R.layout.media_list_item_track, 36);
    layoutIds.put(R.layout.search_item_album, 37);
    layoutIds.put(R.layout.search_item_header, 38);
    layoutIds.put(R.layout.search_item_track, 39);
    // The raw key equals the value stored for "layout/search_item_video_0" in TagLookup, linking
    // it to case 40.
    layoutIds.put(2131034283, 40);
    layoutIds.put(R.layout.video_collection_header, 41);
  }
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // Translating the resource id first keeps the switch on small dense integers. For example,
    // R.layout.fragment_feed yields 15, and case 15 then requires the tag "layout/fragment_feed_0"
    // and builds an ArtistListBinding.
    int localizedLayoutId = layoutIds.get(layoutId);
    // An id missing from layoutIds gives 0, skips the whole block and reaches the null return, so
    // layouts this mapper does not know are never matched by accident.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // The tag is the only thing that tells layout variants apart, so a root view without one
      // cannot be matched and the call fails at once rather than guessing.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Every case either returns a new binding or throws, so no case falls through into the next.
      // The exception message includes the received tag to show which variant was inflated.
      switch(localizedLayoutId) {
        case  1: {
          if ("layout/activity_login_signup_0".equals(tag)) {
            return new ActivityLoginSignupBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_login_signup is invalid. Received: " + tag);
        }
        case  2: {
          if ("layout/activity_subscribe_0".equals(tag)) {
            return new ActivitySubscribeBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_subscribe is invalid. Received: " + tag);
        }
        case  3: {
          if ("layout/album_view_top_0".equals(tag)) {
            return new AlbumViewTopBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for album_view_top is invalid. Received: " + tag);
        }
        case  4: {
          if ("layout/bundle_detail_0".equals(tag)) {
            return new BundleDetailBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for bundle_detail is invalid. Received: " + tag);
        }
        case  5: {
          if ("layout/categories_list_0".equals(tag)) {
            return new CategoriesListBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for categories_list is invalid. Received: " + tag);
        }
        case  6: {
          if ("layout/categories_list_item_horizontal_0".equals(tag)) {
            return new CategoriesListItemHorizontalBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for categories_list_item_horizontal is invalid. Received: " + tag);
        }
        case  7: {
          if ("layout/categories_list_item_vertical_0".equals(tag)) {
            return new CategoriesListItemVerticalBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for categories_list_item_vertical is invalid. Received: " + tag);
        }
        case  8: {
          if ("layout/categories_list_row_0".equals(tag)) {
            return new CategoriesListRowBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for categories_list_row is invalid. Received: " + tag);
        }
        case  9: {
          if ("layout/comment_0".equals(tag)) {
            return new CommentBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for comment is invalid. Received: " + tag);
        }
        case  10: {
          if ("layout/comment_entry_0".equals(tag)) {
            // CommentEntryBinding is built from a View array, so the single root view is wrapped
            // in a one-element array. The array overload below handles the same index when several
            // roots are given.
            return new CommentEntryBinding(component, new View[]{view});
          }
          throw new IllegalArgumentException("The tag for comment_entry is invalid. Received: " + tag);
        }
        case  11: {
          if ("layout/content_collection_header_0".equals(tag)) {
            return new ContentCollectionHeaderBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for content_collection_header is invalid. Received: " + tag);
        }
        case  12: {
          if ("layout/fragment_browse_list_grid_0".equals(tag)) {
            return new FragmentBrowseListGridBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_browse_list_grid is invalid. Received: " + tag);
        }
        case  13: {
          if ("layout/fragment_channel_0".equals(tag)) {
            return new FragmentChannelBinding2(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_channel is invalid. Received: " + tag);
        }
        case  14: {
          if ("layout/fragment_comment_entry_0".equals(tag)) {
            return new FragmentCommentEntryBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_comment_entry is invalid. Received: " + tag);
        }
        case  15: {
          if ("layout/fragment_feed_0".equals(tag)) {
            // The binding class does not always echo the layout name; here the fragment_feed tag
            // produces an ArtistListBinding, so callers must cast to that type.
            return new ArtistListBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_feed is invalid. Received: " + tag);
        }
        case  16: {
          // One layout index has two accepted tags. The layout-land variant, Android's landscape
          // resource qualifier, gets FeedWithAppBarBinding, and the default variant gets
          // FeedWithTopBinding, so the caller receives a different class depending on orientation.
          if ("layout-land/fragment_feed_item_detail_0".equals(tag)) {
            return new FeedWithAppBarBinding(component, view);
          }
          if ("layout/fragment_feed_item_detail_0".equals(tag)) {
            return new FeedWithTopBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_feed_item_detail is invalid. Received: " + tag);
        }
        case  17: {
          if ("layout/fragment_info_0".equals(tag)) {
            return new ArtistDetailVideoBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_info is invalid. Received: " + tag);
        }
        case  18: {
          if ("layout/fragment_list_artists_0".equals(tag)) {
            return new RefreshListLayoutBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_list_artists is invalid. Received: " + tag);
        }
        case  19: {
          if ("layout/fragment_list_of_pages_0".equals(tag)) {
            return new ListItemsContainerBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_list_of_pages is invalid. Received: " + tag);
        }
        case  20: {
          if ("layout/fragment_login_signup_0".equals(tag)) {
            return new FragmentLoginSignupBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_login_signup is invalid. Received: " + tag);
        }
        case  21: {
          if ("layout/fragment_tab_bundles_0".equals(tag)) {
            return new FragmentTabBundlesBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_tab_bundles is invalid. Received: " + tag);
        }
        case  22: {
          if ("layout/fragment_user_profile_0".equals(tag)) {
            return new FragmentUserProfileBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_user_profile is invalid. Received: " + tag);
        }
        case  23: {
          if ("layout/iap_progress_dialog_fragment_0".equals(tag)) {
            return new IapProgressBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for iap_progress_dialog_fragment is invalid. Received: " + tag);
        }
        case  24: {
          if ("layout/include_post_bottom_0".equals(tag)) {
            return new PostBottomBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for include_post_bottom is invalid. Received: " + tag);
        }
        case  25: {
          if ("layout/include_post_top_0".equals(tag)) {
            // Like case 10, PositionIndicatorBinding takes a View array, so the single view is
            // wrapped before construction.
            return new PositionIndicatorBinding(component, new View[]{view});
          }
          throw new IllegalArgumentException("The tag for include_post_top is invalid. Received: " + tag);
        }
        case  26: {
          if ("layout/include_video_error_0".equals(tag)) {
            return new ErrorViewBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for include_video_error is invalid. Received: " + tag);
        }
        case  27: {
          if ("layout/item_bundle_0".equals(tag)) {
            return new ItemBundleBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_bundle is invalid. Received: " + tag);
        }
        case  28: {
          if ("layout/item_bundle_payment_plan_0".equals(tag)) {
            return new ItemBundlePaymentPlanBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_bundle_payment_plan is invalid. Received: " + tag);
        }
        case  29: {
          if ("layout/item_page_0".equals(tag)) {
            return new ItemPageBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_page is invalid. Received: " + tag);
        }
        case  30: {
          if ("layout/item_social_post_0".equals(tag)) {
            // Cases 30 and 31 accept different tags but both construct FeedItemBinding, so the
            // social and vip post layouts share one binding class.
            return new FeedItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_social_post is invalid. Received: " + tag);
        }
        case  31: {
          if ("layout/item_vip_post_0".equals(tag)) {
            return new FeedItemBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for item_vip_post is invalid. Received: " + tag);
        }
        case  32: {
          if ("layout/media_list_footer_artists_0".equals(tag)) {
            return new MediaListFooterArtistsBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for media_list_footer_artists is invalid. Received: " + tag);
        }
        case  33: {
          if ("layout/media_list_item_album_0".equals(tag)) {
            return new MediaListItemAlbumBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for media_list_item_album is invalid. Received: " + tag);
        }
        case  34: {
          if ("layout/media_list_item_artist_0".equals(tag)) {
            return new MediaListItemArtistBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for media_list_item_artist is invalid. Received: " + tag);
        }
        case  35: {
          if ("layout/media_list_item_playlist_track_0".equals(tag)) {
            return new MediaListItemPlaylistTrackBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for media_list_item_playlist_track is invalid. Received: " + tag);
        }
        case  36: {
          if ("layout/media_list_item_track_0".equals(tag)) {
            return new MediaListItemTrackBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for media_list_item_track is invalid. Received: " + tag);
        }
        case  37: {
          if ("layout/search_item_album_0".equals(tag)) {
            return new SearchItemAlbumBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for search_item_album is invalid. Received: " + tag);
        }
        case  38: {
          if ("layout/search_item_header_0".equals(tag)) {
            return new SearchItemHeaderBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for search_item_header is invalid. Received: " + tag);
        }
        case  39: {
          if ("layout/search_item_track_0".equals(tag)) {
            return new SearchItemTrackBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for search_item_track is invalid. Received: " + tag);
        }
        case  40: {
          if ("layout/search_item_video_0".equals(tag)) {
            return new SearchItemVideoBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for search_item_video is invalid. Received: " + tag);
        }
        case  41: {
          if ("layout/video_collection_header_0".equals(tag)) {
            return new VideoCollectionHeaderBinding(component, view);
          }
          throw new IllegalArgumentException("The tag for video_collection_header is invalid. Received: " + tag);
        }
      }
    }
    // Reached only when layoutIds has no entry for the id, because every switch case present
    // either returns or throws.
    return null;
  }
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views,
      int layoutId) {
    // The null or empty check comes before views[0] is read, so such input returns null instead of
    // failing with an index or null-pointer error.
    if(views == null || views.length == 0) {
      return null;
    }
    // The same SparseIntArray lookup as the single-view method is used, so unknown ids again map
    // to 0 and skip the block.
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked; the remaining roots in the array are passed to the
      // binding without inspection.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Only indices 10 and 25 have array-based bindings. Any other known index leaves the switch
      // without a match and falls through to the null return.
      switch(localizedLayoutId) {
        case  10: {
          if ("layout/comment_entry_0".equals(tag)) {
            return new CommentEntryBinding(component, views);
          }
          throw new IllegalArgumentException("The tag for comment_entry is invalid. Received: " + tag);
        }
        case  25: {
          if ("layout/include_post_top_0".equals(tag)) {
            return new PositionIndicatorBinding(component, views);
          }
          throw new IllegalArgumentException("The tag for include_post_top is invalid. Received: " + tag);
        }
      }
    }
    // Reached for unknown ids and for known ids whose layout has no multi-root binding.
    return null;
  }
  @Override
  public int getLayoutId(String tag) {
    // A null tag returns 0 before the map is touched, and 0 also stands for "no such layout" on a
    // lookup miss.
    if (tag == null) {
      return 0;
    }
    // Reading TagLookup here is what first initializes that nested class and fills its map. For
    // example, "layout/item_page_0" returns R.layout.item_page, and both fragment_feed_item_detail
    // tags return the same resource id.
    Integer tmpVal = TagLookup.layoutIdsByTag.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }
  @SuppressWarnings("Duplicates")
  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Each call builds a fresh one-element list holding a new DataBinderMapperImpl from the
    // baseAdapters library, which is this mapper's only declared dependency.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new DataBinderMapperImpl());
    return result;
  }
  /**
   * Holding the map in a separate static nested class means its 42 puts run only when getLayoutId
   * first reads layoutIdsByTag, not when ViewBinderMapper itself is loaded.
   */
  static final class TagLookup {
    /**
     * Tag string to resource id, the reverse direction of layoutIds. It has one more entry than
     * layoutIds because fragment_feed_item_detail has both a default and a landscape tag.
     */
    static final HashMap<String, Integer> layoutIdsByTag;
    static {
      // HashMap rounds a capacity of 42 up to 64 buckets, giving a resize threshold of 48 at the
      // default 0.75 load factor, so the 42 entries below fit without rehashing.
      layoutIdsByTag = new HashMap<String, Integer>(42);
      layoutIdsByTag.put("layout/activity_login_signup_0", Integer.valueOf(R.layout.activity_login_signup));
      layoutIdsByTag.put("layout/activity_subscribe_0", Integer.valueOf(R.layout.activity_subscribe));
      layoutIdsByTag.put("layout/album_view_top_0", Integer.valueOf(R.layout.album_view_top));
      layoutIdsByTag.put("layout/bundle_detail_0", Integer.valueOf(R.layout.bundle_detail));
      layoutIdsByTag.put("layout/categories_list_0", Integer.valueOf(R.layout.categories_list));
      layoutIdsByTag.put("layout/categories_list_item_horizontal_0", Integer.valueOf(R.layout.categories_list_item_horizontal));
      layoutIdsByTag.put("layout/categories_list_item_vertical_0", Integer.valueOf(R.layout.categories_list_item_vertical));
      layoutIdsByTag.put("layout/categories_list_row_0", Integer.valueOf(R.layout.categories_list_row));
      layoutIdsByTag.put("layout/comment_0", Integer.valueOf(R.layout.comment));
      // The raw integer matches the key used for index 10 in layoutIds; the two literals must stay
      // equal for getLayoutId and getDataBinder to agree.
      layoutIdsByTag.put("layout/comment_entry_0", Integer.valueOf(2131034161));
      layoutIdsByTag.put("layout/content_collection_header_0", Integer.valueOf(R.layout.content_collection_header));
      layoutIdsByTag.put("layout/fragment_browse_list_grid_0", Integer.valueOf(R.layout.fragment_browse_list_grid));
      layoutIdsByTag.put("layout/fragment_channel_0", Integer.valueOf(R.layout.fragment_channel));
      // The raw integer matches the key that layoutIds maps to index 14.
      layoutIdsByTag.put("layout/fragment_comment_entry_0", Integer.valueOf(2131034182));
      layoutIdsByTag.put("layout/fragment_feed_0", Integer.valueOf(R.layout.fragment_feed));
      // This entry and the next share one key, matching the two tags that case 16 accepts in the
      // first getDataBinder method.
      layoutIdsByTag.put("layout-land/fragment_feed_item_detail_0", Integer.valueOf(R.layout.fragment_feed_item_detail));
      layoutIdsByTag.put("layout/fragment_feed_item_detail_0", Integer.valueOf(R.layout.fragment_feed_item_detail));
      layoutIdsByTag.put("layout/fragment_info_0", Integer.valueOf(R.layout.fragment_info));
      layoutIdsByTag.put("layout/fragment_list_artists_0", Integer.valueOf(R.layout.fragment_list_artists));
      layoutIdsByTag.put("layout/fragment_list_of_pages_0", Integer.valueOf(R.layout.fragment_list_of_pages));
      layoutIdsByTag.put("layout/fragment_login_signup_0", Integer.valueOf(R.layout.fragment_login_signup));
      layoutIdsByTag.put("layout/fragment_tab_bundles_0", Integer.valueOf(R.layout.fragment_tab_bundles));
      layoutIdsByTag.put("layout/fragment_user_profile_0", Integer.valueOf(R.layout.fragment_user_profile));
      layoutIdsByTag.put("layout/iap_progress_dialog_fragment_0", Integer.valueOf(R.layout.iap_progress_dialog_fragment));
      layoutIdsByTag.put("layout/include_post_bottom_0", Integer.valueOf(R.layout.include_post_bottom));
      layoutIdsByTag.put("layout/include_post_top_0", Integer.valueOf(R.layout.include_post_top));
      layoutIdsByTag.put("layout/include_video_error_0", Integer.valueOf(R.layout.include_video_error));
      layoutIdsByTag.put("layout/item_bundle_0", Integer.valueOf(R.layout.item_bundle));
      layoutIdsByTag.put("layout/item_bundle_payment_plan_0", Integer.valueOf(R.layout.item_bundle_payment_plan));
      layoutIdsByTag.put("layout/item_page_0", Integer.valueOf(R.layout.item_page));
      layoutIdsByTag.put("layout/item_social_post_0", Integer.valueOf(R.layout.item_social_post));
      layoutIdsByTag.put("layout/item_vip_post_0", Integer.valueOf(R.layout.item_vip_post));
      // The raw integer matches the key that layoutIds maps to index 32.
      layoutIdsByTag.put("layout/media_list_footer_artists_0", Integer.valueOf(2131034220));
      layoutIdsByTag.put("layout/media_list_item_album_0", Integer.valueOf(R.layout.media_list_item_album));
      layoutIdsByTag.put("layout/media_list_item_artist_0", Integer.valueOf(R.layout.media_list_item_artist));
      layoutIdsByTag.put("layout/media_list_item_playlist_track_0", Integer.valueOf(R.layout.media_list_item_playlist_track));
      layoutIdsByTag.put("layout/media_list_item_track_0", Integer.valueOf(R.layout.media_list_item_track));
      layoutIdsByTag.put("layout/search_item_album_0", Integer.valueOf(R.layout.search_item_album));
      layoutIdsByTag.put("layout/search_item_header_0", Integer.valueOf(R.layout.search_item_header));
      layoutIdsByTag.put("layout/search_item_track_0", Integer.valueOf(R.layout.search_item_track));
      // The raw integer matches the key that layoutIds maps to index 40.
      layoutIdsByTag.put("layout/search_item_video_0", Integer.valueOf(2131034283));
      layoutIdsByTag.put("layout/video_collection_header_0", Integer.valueOf(R.layout.video_collection_header));
    }
  }
}
