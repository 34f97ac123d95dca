package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * The app's image loader, backed by Picasso.
 */
public class ImageLoader {

    private final Context context;

    public ImageLoader(final Context context) {
        this.context = context.getApplicationContext();
    }

    private static Picasso picasso;

    protected final synchronized Picasso getPicasso() {
        if (picasso == null) {
            picasso = new Picasso.Builder(context).build();
        }
        return picasso;
    }

    /**
     * Loads a notification-sized bitmap into target on the main thread. A null url goes straight
     * to target.onBitmapFailed.
     */
    public void fetchNotificationLargeIconImageInto(final String url, final PicassoTarget target) {
        final int size = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        if (url == null) {
            target.onBitmapFailed(null, null);
            return;
        }
        getPicasso().load(url).resize(size, size).centerCrop().into(target);
    }

    /**
     * An absolute url unchanged; a path resolved against the API base url. Null for no path.
     */
    public String resolveImageUrl(final String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        if (Uri.parse(path).getScheme() != null) {
            return path;
        }
        return ApiClientManager.readBaseUrl(context) + (path.startsWith("/") ? path.substring(1) : path);
    }

    /** The URL of an image of the given type; artist images are resolved like any other path. */
    public String buildImageUrl(final String path, final ImageUrlBuilder.ImageType type) {
        return resolveImageUrl(path);
    }

    public String resolveAudioImageUrl(final String path) {
        return resolveImageUrl(path);
    }

    public void fetchArtistHeroImageIntoTarget(final String url, final Target target) {
        getPicasso().load(resolveImageUrl(url)).into(target);
    }

    public void loadArtistHeroImage(final String url, final ImageView target) {
        getPicasso().load(resolveImageUrl(url)).fit().centerCrop().into(target);
    }

    /**
     * The hero image is as wide as the screen, in 16:9.
     */
    public Integer getHeroImageHeight() {
        return context.getResources().getDisplayMetrics().widthPixels * 9 / 16;
    }

    /**
     * Loads url into the view; a null url clears the view. The description is for log lines.
     */
    public void load(final String url, final ImageView target, final String description, final Picasso.Priority priority) {
        if (url == null) {
            getPicasso().cancelRequest(target);
            target.setImageDrawable(null);
            return;
        }
        getPicasso().load(resolveImageUrl(url)).priority(priority).fit().centerCrop().into(target);
    }

    /**
     * Loads uri into the view, showing the tint colour until it arrives; a null uri clears the
     * view. The debug tag is for log lines.
     */
    public void load(final String debugTag, final android.net.Uri uri, final ImageView target, final android.content.res.ColorStateList tint, final ImageLoaderOptions.ImageScaleType scaleType) {
        if (uri == null) {
            getPicasso().cancelRequest(target);
            target.setImageDrawable(null);
            return;
        }
        com.squareup.picasso.RequestCreator request = getPicasso().load(uri).fit().centerCrop();
        if (tint != null) {
            request = request.placeholder(new android.graphics.drawable.ColorDrawable(tint.getDefaultColor()));
        }
        request.into(target);
    }

    /** Picasso's cache and download counts, for log lines. */
    public Object getStats() {
        return getPicasso().getSnapshot();
    }

    /**
     * A Picasso target whose methods do nothing, so subclasses override only what they need.
     */
    public static class PicassoTarget implements Target {

        @Override
        public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
        }

        @Override
        public void onBitmapFailed(final Exception e, final Drawable errorDrawable) {
            onBitmapFailed(errorDrawable);
        }

        public void onBitmapFailed(final Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(final Drawable placeHolderDrawable) {
        }
    }
}
