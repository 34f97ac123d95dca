package unnamed;

/**
 * The kinds of image whose URL {@link ImageLoader#buildImageUrl} builds.
 */
public final class ImageUrlBuilder {
    private ImageUrlBuilder() {
    }

    public enum ImageType {
        /** An artist's own image (Artist.imageURLString). */
        ARTIST_IMAGE
    }
}
