/*
 * Flattens three sources into one set of nullable fields: a feed PostTypes post, a channel video
 * (also reached from a stored Video through fromVideo), and a content item whose shared arguments
 * mean different things for videos and for other types. Each factory formats the date text once
 * from epoch seconds. The bind methods attach the model to data-binding layouts. A tap on a row
 * builds a FeedItemDetailFragment from the ArtistProvider and this model and switches the
 * MusicPlayerActivity to it. writeToParcel and CREATOR handle the same fields in the same order.
 */
package com.lanlarix.android.player.ui.listviewitem;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.view.View;

import com.lanlarix.android.player.ui.MusicPlayerActivity;
import com.lanlarix.kit.database.model.Video;

import java.util.ArrayList;
import java.util.List;

import unnamed.ArtistColours;
import unnamed.ArtistProvider;
import unnamed.ColourUtils;
import unnamed.FeedItemBinding;
import unnamed.FeedItemDetailFragment;
import unnamed.HostActivity;
import unnamed.PositionIndicatorBinding;
import unnamed.PostBottomBinding;
import unnamed.PostTypes;

/**
 * A post (or a content item shown as one) for a feed row and the post detail screen. It is
 * Parcelable so the detail fragment can keep it in its arguments.
 */
public final class FeedItemViewModel implements Parcelable {
    /**
     * Boxed and nullable, since the channel and content factories pass it through as given.
     */
    private Integer postId;
    /**
     * Set by every factory; a feed post with no type becomes blog.
     */
    private PostTypes.PostType postType;
    private String title;
    private String body;
    /**
     * 'R', 'A' or 'V' as passed to the content factory; the channel factory sets 'R' only when
     * there is a body and null otherwise.
     */
    private Character bodyFormat;
    /**
     * The item's own image; getImageUrl falls back to videoThumbnailUrl when this is null.
     */
    private String imageUrl;
    /**
     * Epoch seconds; formatDate multiplies by 1000 before formatting.
     */
    private Long createdAt;
    private boolean commentsEnabled;
    private String author;
    private String subtitle;
    private String videoSource;
    private String url;
    /**
     * Taken from the API for feed and content items; for a channel video it is parsed from the
     * url, and only for the youtube source.
     */
    private String videoId;
    private Integer videoDuration;
    private String videoThumbnailUrl;
    /**
     * Not set by the feed factory, so it stays null for feed posts.
     */
    private Boolean accessible;
    /**
     * Each factory stores its own copy, so later changes to the caller's list do not reach it.
     */
    private ArrayList<String> bundleUniqueNames;
    /**
     * Set only by the content factory.
     */
    private Integer artistId;
    /**
     * Formatted once when the model is created and carried through the Parcel.
     */
    private String dateText;

    /**
     * Private, so instances only come from the factories and CREATOR.
     */
    private FeedItemViewModel() {
    }

    /** A post of the feed API. */
    public static FeedItemViewModel create(Context context, PostTypes post) {
        FeedItemViewModel vm = new FeedItemViewModel();
        vm.postId = post.getId();
        vm.postType = post.getType() != null ? post.getType() : PostTypes.PostType.blog;
        vm.title = post.getTitle();
        vm.body = post.getBody();
        vm.bodyFormat = post.getBodyFormat();
        vm.imageUrl = post.getImageUrl();
        vm.createdAt = post.getCreatedAt();
        // Boolean.TRUE.equals turns a null flag into false.
        vm.commentsEnabled = Boolean.TRUE.equals(post.getCommentsEnabled());
        vm.author = post.getAuthor();
        vm.videoSource = post.getVideoSource();
        vm.url = post.getVideoUrl();
        vm.videoId = post.getVideoId();
        vm.videoDuration = post.getVideoDuration();
        vm.videoThumbnailUrl = post.getVideoThumbnailUrl();
        vm.dateText = formatDate(context, vm.createdAt);
        return vm;
    }

    /** A channel video: the video source names its player ("youtube", "external", "lanlarix"). */
    public static FeedItemViewModel create(Context context, Integer id, String title, String thumbnailUrl, String videoSource,
                                           String url, String body, Long updatedAt, Boolean freeTier,
                                           List<String> bundleUniqueNames, Boolean commentsEnabled) {
        FeedItemViewModel vm = new FeedItemViewModel();
        vm.postId = id;
        vm.postType = PostTypes.PostType.video;
        vm.title = title;
        vm.imageUrl = thumbnailUrl;
        vm.videoThumbnailUrl = thumbnailUrl;
        vm.videoSource = videoSource;
        vm.url = url;
        // Non-youtube sources get a null id.
        vm.videoId = youTubeIdOf(videoSource, url);
        vm.body = body;
        // A channel body counts as an article ('R'); with no body there is no format.
        vm.bodyFormat = body != null ? 'R' : null;
        vm.createdAt = updatedAt;
        vm.accessible = freeTier;
        vm.bundleUniqueNames = bundleUniqueNames != null ? new ArrayList<>(bundleUniqueNames) : null;
        vm.commentsEnabled = Boolean.TRUE.equals(commentsEnabled);
        vm.dateText = formatDate(context, updatedAt);
        return vm;
    }

    /**
     * A content item. contentType 'R' is an article (HTML body), 'A' audio, 'V' video; for a
     * video the five values after durationText are its url, provider, id, duration and thumbnail,
     * for the others its subtitle, performers, image caption, sort order and category.
     */
    public static FeedItemViewModel create(Context context, Integer id, String title, String imageUrl, Character contentType,
                                           Long createdAt, Boolean accessible, List<String> bundleUniqueNames,
                                           Boolean commentsEnabled, String bodyHtml, String description, String durationText,
                                           String subtitleOrVideoUrl, String performersOrVideoProvider,
                                           String captionOrVideoId, Integer sortOrderOrVideoDuration,
                                           String categoryOrVideoThumbnailUrl, int artistId) {
        FeedItemViewModel vm = new FeedItemViewModel();
        vm.postId = id;
        vm.title = title;
        vm.imageUrl = imageUrl;
        vm.createdAt = createdAt;
        vm.accessible = accessible;
        vm.bundleUniqueNames = bundleUniqueNames != null ? new ArrayList<>(bundleUniqueNames) : null;
        vm.commentsEnabled = Boolean.TRUE.equals(commentsEnabled);
        vm.bodyFormat = contentType;
        // The HTML body wins, and description is used only when bodyHtml is null.
        vm.body = bodyHtml != null ? bodyHtml : description;
        vm.artistId = artistId;
        // The null check comes first because comparing a null Character to a char would unbox it
        // and throw.
        if (contentType != null && contentType == 'V') {
            vm.postType = PostTypes.PostType.video;
            vm.url = subtitleOrVideoUrl;
            vm.videoSource = performersOrVideoProvider;
            vm.videoId = captionOrVideoId;
            vm.videoDuration = sortOrderOrVideoDuration;
            vm.videoThumbnailUrl = categoryOrVideoThumbnailUrl;
        } else {
            // Any type other than 'V' or 'A', including null, becomes a blog post.
            vm.postType = contentType != null && contentType == 'A' ? PostTypes.PostType.audio : PostTypes.PostType.blog;
            // Falls back to durationText: with a null subtitle and durationText "3:20", the
            // subtitle is "3:20".
            vm.subtitle = subtitleOrVideoUrl != null ? subtitleOrVideoUrl : durationText;
            vm.author = performersOrVideoProvider;
        }
        vm.dateText = formatDate(context, createdAt);
        return vm;
    }

    /** A downloaded channel video; null when there is none. */
    public static FeedItemViewModel fromVideo(Context context, Video video) {
        if (video == null) {
            return null;
        }
        // Maps the stored video's columns onto the channel-video factory.
        return create(context, video.id, video.title, video.thumbnail, video.source, video.url, video.body, video.updatedAt,
                video.isFreeTier, video.getBundleUniqueNames(), video.commentsEnabled);
    }

    private static String youTubeIdOf(String videoSource, String url) {
        // Only the youtube source yields an id; other sources and a null url give null.
        if (!"youtube".equals(videoSource) || url == null) {
            return null;
        }
        // For a url ending in "watch?v=abc&t=5" the text after "v=" is "abc&t=5", and cutting at
        // '&' gives "abc"; with no "v=" the last path segment is used, so ".../abc" gives "abc".
        int idx = url.indexOf("v=");
        if (idx >= 0) {
            String id = url.substring(idx + 2);
            int end = id.indexOf('&');
            return end >= 0 ? id.substring(0, end) : id;
        }
        // With no slash, lastIndexOf gives -1 and the whole url is returned.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /** The API's timestamps are epoch seconds. */
    public static String formatDate(Context context, Long epochSeconds) {
        // Returns null without a context or a timestamp; otherwise seconds become milliseconds, so
        // 60 becomes 60000, shown as a date with an abbreviated month.
        return epochSeconds != null && context != null
                ? DateUtils.formatDateTime(context, epochSeconds * 1000L, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH)
                : null;
    }

    /** Binds a feed row; a tap opens the post in the detail screen. */
    public void bind(FeedItemBinding binding, ArtistProvider artistProvider) {
        binding.setViewModel(this);
        binding.setArtistProvider(artistProvider);
        // Feed rows always ask for autoplay; openDetail turns it on only for videos.
        binding.getRoot().setOnClickListener(view -> openDetail(view, artistProvider, true));
    }

    /** Binds a video row; the listener sees the tap first and may consume it. */
    public void bindVideo(FeedItemBinding binding, ArtistProvider artistProvider, ItemClickListener clickListener) {
        binding.setViewModel(this);
        binding.setArtistProvider(artistProvider);
        binding.getRoot().setOnClickListener(view -> {
            // A null listener or a false return falls through to opening the detail screen.
            if (clickListener == null || !clickListener.onClick(view, this)) {
                openDetail(view, artistProvider, true);
            }
        });
    }

    /** Binds the post detail's top (media) and bottom (title, body) parts. */
    public void bind(View root, PositionIndicatorBinding topBinding, PostBottomBinding bottomBinding, Integer artistId,
                     String listHeader, ArtistColours artistColours, String channelCleanName) {
        topBinding.setViewModel(this);
        bottomBinding.setViewModel(this);
        bottomBinding.setListHeader(listHeader);
        // The title takes the artist's primary colour when one is known; otherwise the layout's
        // colour stays.
        if (artistColours != null && artistColours.primaryColour != null) {
            bottomBinding.title.setTextColor(artistColours.primaryColour);
        }
    }

    private void openDetail(View view, ArtistProvider artistProvider, boolean autoplay) {
        // Only a MusicPlayerActivity host can show the detail; under any other host the tap does
        // nothing.
        HostActivity hostActivity = ColourUtils.getHostActivity(view);
        if (hostActivity instanceof MusicPlayerActivity) {
            FeedItemDetailFragment detailFragment = new FeedItemDetailFragment();
            detailFragment.setArtistId(artistProvider.getArtistId());
            detailFragment.setListHeader(title);
            detailFragment.setArtistName(artistProvider.getArtistName());
            if (artistProvider.getPrimaryColour() != null) {
                // The colour is passed in its string form, and only when the provider has one.
                detailFragment.setArtistPrimaryColour(artistProvider.getPrimaryColour().primaryColourString);
            }
            detailFragment.setChannelCleanName(artistProvider.getChannelName());
            detailFragment.putFeedItemViewModel(this);
            // Autoplay is on only when the caller asks for it and the post is a video.
            detailFragment.putVideoAutoplay(autoplay && postType == PostTypes.PostType.video);
            ((MusicPlayerActivity) hostActivity).switchMainFragment(detailFragment);
        }
    }

    public PostTypes.PostType getPostType() {
        return postType;
    }

    public Integer getPostId() {
        return postId;
    }

    public String getTitle() {
        return title;
    }

    public boolean isCommentsEnabled() {
        return commentsEnabled;
    }

    public Character getBodyFormat() {
        return bodyFormat;
    }

    public boolean hasBody() {
        return body != null && !body.isEmpty();
    }

    public String getBody() {
        return body;
    }

    public String getVideoSource() {
        return videoSource;
    }

    public String getUrl() {
        return url;
    }

    public String getVideoId() {
        return videoId;
    }

    /** The address the video player streams from. */
    public String getVideoDetails() {
        // Returns the same url field as getUrl.
        return url;
    }

    public Integer getVideoDuration() {
        return videoDuration;
    }

    public String getImageUrl() {
        // Prefers the item's own image, then the video thumbnail; for a channel video both hold
        // the same thumbnail.
        return imageUrl != null ? imageUrl : videoThumbnailUrl;
    }

    public boolean hasImage() {
        // False for a null or an empty address.
        return getImageUrl() != null && !getImageUrl().isEmpty();
    }

    public boolean isVideo() {
        return postType == PostTypes.PostType.video;
    }

    public String getAuthor() {
        return author;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDateText() {
        return dateText;
    }

    public Boolean getAccessible() {
        return accessible;
    }

    public List<String> getBundleUniqueNames() {
        return bundleUniqueNames;
    }

    public Integer getArtistId() {
        return artistId;
    }

    @Override
    public String toString() {
        return "FeedItemViewModel{postId=" + postId + ", postType=" + postType + ", title='" + title + "'}";
    }

    /** A tap on a row; returns true when it handled the tap itself. */
    public interface ItemClickListener {
        boolean onClick(View clickedView, FeedItemViewModel targetItem);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(postId);
        // The enum is written by name so valueOf can restore it; null is written as a null string.
        dest.writeString(postType != null ? postType.name() : null);
        dest.writeString(title);
        dest.writeString(body);
        dest.writeValue(bodyFormat);
        dest.writeString(imageUrl);
        dest.writeValue(createdAt);
        dest.writeInt(commentsEnabled ? 1 : 0);
        dest.writeString(author);
        dest.writeString(subtitle);
        dest.writeString(videoSource);
        dest.writeString(url);
        dest.writeString(videoId);
        dest.writeValue(videoDuration);
        dest.writeString(videoThumbnailUrl);
        dest.writeValue(accessible);
        // A null list is written as null and comes back as null from createStringArrayList.
        dest.writeStringList(bundleUniqueNames);
        dest.writeValue(artistId);
        dest.writeString(dateText);
    }

    public static final Creator<FeedItemViewModel> CREATOR = new Creator<FeedItemViewModel>() {
        @Override
        public FeedItemViewModel createFromParcel(Parcel in) {
            // Boxed fields go through readValue, which gives back null where null was written.
            ClassLoader loader = FeedItemViewModel.class.getClassLoader();
            FeedItemViewModel vm = new FeedItemViewModel();
            vm.postId = (Integer) in.readValue(loader);
            String type = in.readString();
            // valueOf throws IllegalArgumentException if the written name is no longer a PostType
            // constant.
            vm.postType = type != null ? PostTypes.PostType.valueOf(type) : null;
            vm.title = in.readString();
            vm.body = in.readString();
            vm.bodyFormat = (Character) in.readValue(loader);
            vm.imageUrl = in.readString();
            vm.createdAt = (Long) in.readValue(loader);
            vm.commentsEnabled = in.readInt() == 1;
            vm.author = in.readString();
            vm.subtitle = in.readString();
            vm.videoSource = in.readString();
            vm.url = in.readString();
            vm.videoId = in.readString();
            vm.videoDuration = (Integer) in.readValue(loader);
            vm.videoThumbnailUrl = in.readString();
            vm.accessible = (Boolean) in.readValue(loader);
            vm.bundleUniqueNames = in.createStringArrayList();
            vm.artistId = (Integer) in.readValue(loader);
            vm.dateText = in.readString();
            return vm;
        }

        @Override
        public FeedItemViewModel[] newArray(int size) {
            return new FeedItemViewModel[size];
        }
    };
}
