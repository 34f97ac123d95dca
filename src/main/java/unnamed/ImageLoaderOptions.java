package unnamed;

/**
 * Options of ImageLoader.load.
 */
public final class ImageLoaderOptions {
    private ImageLoaderOptions() {
    }

    public enum ImageScaleType {
        // fit the view and crop the overflow
        DEFAULT
    }
}
