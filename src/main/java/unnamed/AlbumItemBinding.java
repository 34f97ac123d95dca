package unnamed;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.DataBindingComponent;

/**
 * An album group row of the artist stream: cover, title, year, track count, the offline switch
 * and the expand icon.
 */
public abstract class AlbumItemBinding extends DirtyFlagsBinding {
    public final ImageView icon;
    public final TextView titleView;
    public final TextView year;
    public final TextView numberOfTracks;
    public final SwitchCompat offline;
    public final ImageView expandableIcon;

    protected Integer highlightColour;
    protected Integer primaryColour;
    protected Uri iconUri;
    protected CharSequence title;
    protected int offlineVisibility;

    protected AlbumItemBinding(DataBindingComponent bindingComponent, View root, ImageView icon, TextView titleView, TextView year, TextView numberOfTracks, SwitchCompat offline, ImageView expandableIcon) {
        super(bindingComponent, root, 0);
        this.icon = icon;
        this.titleView = titleView;
        this.year = year;
        this.numberOfTracks = numberOfTracks;
        this.offline = offline;
        this.expandableIcon = expandableIcon;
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
