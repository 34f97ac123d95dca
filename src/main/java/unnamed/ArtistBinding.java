package unnamed;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.DataBindingComponent;

/**
 * The album header of the album screen: cover, title and the offline switch.
 */
public abstract class ArtistBinding extends DirtyFlagsBinding {
    public final ImageView icon;
    public final TextView titleView;
    public final SwitchCompat offline;

    protected Integer highlightColour;
    protected Integer primaryColour;
    protected Uri iconUri;
    protected CharSequence title;
    protected int offlineVisibility;

    protected ArtistBinding(DataBindingComponent bindingComponent, View root, ImageView icon, TextView titleView, SwitchCompat offline) {
        super(bindingComponent, root, 0);
        this.icon = icon;
        this.titleView = titleView;
        this.offline = offline;
    }

    public final Integer getHighlightColour() {
        return highlightColour;
    }

    public abstract void setHighlightColour(Integer highlightColour);

    public final Integer getPrimaryColour() {
        return primaryColour;
    }

    public abstract void setPrimaryColour(Integer primaryColour);

    public final Uri getIconUri() {
        return iconUri;
    }

    public abstract void setIconUri(Uri iconUri);

    public final CharSequence getTitle() {
        return title;
    }

    public abstract void setTitle(CharSequence title);

    public final int getOfflineVisibility() {
        return offlineVisibility;
    }

    public abstract void setOfflineVisibility(int offlineVisibility);
}
