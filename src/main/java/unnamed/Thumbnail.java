package unnamed;

/**
 * An image with its size in pixels.
 */
public class Thumbnail {
    public String url;
    public int width;
    public int height;
}
