package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.DataBindingComponent;

/**
 * An album group row of the artist stream: cover, title, year, track count, the offline switch
 * and the expand icon.
 */
public abstract class AlbumItemBinding extends AlbumCoverBinding {
    public final TextView year;
    public final TextView numberOfTracks;
    public final ImageView expandableIcon;

    protected AlbumItemBinding(DataBindingComponent bindingComponent, View root, ImageView icon, TextView titleView, TextView year, TextView numberOfTracks, SwitchCompat offline, ImageView expandableIcon) {
        super(bindingComponent, root, icon, titleView, offline);
        this.year = year;
        this.numberOfTracks = numberOfTracks;
        this.expandableIcon = expandableIcon;
    }
}
