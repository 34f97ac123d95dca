package unnamed;

import android.support.v4.media.MediaBrowserCompat;

/**
 * Gives access to the MediaBrowserCompat; MediaFragmentListener extends this.
 */
public interface MediaBrowserProvider {
	/**
	 * @return the app media browser
	 */
	MediaBrowserCompat getMediaBrowser();
}
