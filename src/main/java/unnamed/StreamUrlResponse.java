package unnamed;

/**
 * Answer to a video stream request: the address to play.
 */
public class StreamUrlResponse {
    public String url;
}
