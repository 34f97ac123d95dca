package unnamed;

/**
 * A post of a channel's feed, as the feed API returns it. type names the kind of post; a video
 * post names its video source ("youtube", "external" or "lanlarix"), its url and video id.
 * bodyFormat 'R' means an HTML body.
 */
public class PostTypes {
    public enum PostType {
        blog,
        photos,
        video,
        audio,
        social
    }

    private Integer id;
    private PostType type;
    private String title;
    private String body;
    private String bodyFormat;
    private String imageUrl;
    private Long createdAt;
    private Boolean commentsEnabled;
    private String author;
    private String videoSource;
    private String videoUrl;
    private String videoId;
    private Integer videoDuration;
    private String videoThumbnailUrl;

    public Integer getId() {
        return id;
    }

    public PostType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public Character getBodyFormat() {
        return bodyFormat != null && bodyFormat.length() > 0 ? bodyFormat.charAt(0) : null;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public Boolean getCommentsEnabled() {
        return commentsEnabled;
    }

    public String getAuthor() {
        return author;
    }

    public String getVideoSource() {
        return videoSource;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getVideoId() {
        return videoId;
    }

    public Integer getVideoDuration() {
        return videoDuration;
    }

    public String getVideoThumbnailUrl() {
        return videoThumbnailUrl;
    }
}
