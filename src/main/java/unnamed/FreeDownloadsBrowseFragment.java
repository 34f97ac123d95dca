/*
 * Shows the free downloads media list, reusing the favourites PlaylistBrowseAdapter and the shared
 * root layout, with its own footer and screen name. It leaves the empty view and the root view
 * untouched, so no empty message is ever toggled.
 */
package unnamed;

import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanlarix.android.player.R;

public class FreeDownloadsBrowseFragment extends MediaBrowserFragment2 {

	@Override
	public final Class<? extends MediaBrowserFragment2.BrowserAdapter<MediaBrowserCompat.MediaItem>> getAdapterClass() {
		return FavouritesBrowseFragment.PlaylistBrowseAdapter.class;
	}

	@Override
	public final MediaBrowserFragment2.BrowserAdapter<MediaBrowserCompat.MediaItem> newAdapter(Context context) {
		return new FavouritesBrowseFragment.PlaylistBrowseAdapter(context);
	}

	@Override
	public final void setEmptyViewVisible(View view, boolean visible) {

	}

	@Override
	public final void configureRootView(ViewGroup rootView, LayoutInflater inflater) {

	}

	@Override
	public final int getFooterLayoutId() {
		// The footer layout is the part that differs from the favourites screen.
		return R.layout.media_list_footer_free;
	}

	@Override
	public final String getScreenName() {
		return "FreeDownloads";
	}

	@Override
	public final int getRootViewLayoutId() {
		return R.layout.fragment_list_artists;
	}
}
