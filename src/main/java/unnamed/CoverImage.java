package unnamed;

/**
 * Cover image of a content item as the API sends it.
 */
public class CoverImage {
    public String url;
    public Integer width;
    public Integer height;
    public String caption;
}
