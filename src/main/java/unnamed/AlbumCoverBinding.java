/*
 * Shares the cover, title and offline switch between album rows and the album header. Each setter
 * stores its value and calls markDirty(1), the same flag for all five, and executeBindings takes
 * the dirty flags and writes the stored values to the views in one pass, so setters and
 * executeBindings meet only through the protected fields.
 */
package unnamed;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.DataBindingComponent;

import com.lanlarix.android.player.LanlaRixPlayerApplication;

/**
 * What the album rows and the album header show alike: cover, title in the highlight colour, and
 * the offline switch.
 */
public abstract class AlbumCoverBinding extends DirtyFlagsBinding {
    public final ImageView icon;
    public final TextView titleView;
    public final SwitchCompat offline;

    protected Integer highlightColour;
    protected Integer primaryColour;
    protected Uri iconUri;
    protected CharSequence title;
    /**
     * A View visibility constant passed straight to the switch; until set it is 0, which is
     * View.VISIBLE.
     */
    protected int offlineVisibility;

    protected AlbumCoverBinding(DataBindingComponent bindingComponent, View root, ImageView icon, TextView titleView, SwitchCompat offline) {
        super(bindingComponent, root, 0);
        this.icon = icon;
        this.titleView = titleView;
        this.offline = offline;
    }

    public final Integer getHighlightColour() {
        return highlightColour;
    }

    public final void setHighlightColour(Integer highlightColour) {
        this.highlightColour = highlightColour;
        markDirty(1);
    }

    public final Integer getPrimaryColour() {
        return primaryColour;
    }

    public final void setPrimaryColour(Integer primaryColour) {
        this.primaryColour = primaryColour;
        markDirty(1);
    }

    public final Uri getIconUri() {
        return iconUri;
    }

    public final void setIconUri(Uri iconUri) {
        this.iconUri = iconUri;
        markDirty(1);
    }

    public final CharSequence getTitle() {
        return title;
    }

    public final void setTitle(CharSequence title) {
        this.title = title;
        markDirty(1);
    }

    public final int getOfflineVisibility() {
        return offlineVisibility;
    }

    public final void setOfflineVisibility(int offlineVisibility) {
        this.offlineVisibility = offlineVisibility;
        markDirty(1);
    }

    @Override
    protected final void executeBindings() {
        takeDirtyFlags();
        titleView.setText(title);
        // A null highlight colour leaves the title's current text colour untouched rather than
        // resetting it.
        if (highlightColour != null) {
            titleView.setTextColor(highlightColour);
        }
        offline.setVisibility(offlineVisibility);
        // The loader gets a label built from the title, so a title of Greatest Hits gives "album
        // Greatest Hits", plus the cover URI, the target view and default scaling.
        LanlaRixPlayerApplication.getInstance().getImageLoader().load("album " + title, iconUri, icon, null, ImageLoaderOptions.ImageScaleType.DEFAULT);
    }
}
