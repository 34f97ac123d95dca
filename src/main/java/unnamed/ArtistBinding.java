package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.DataBindingComponent;

/**
 * The album header of the album screen: cover, title and the offline switch.
 */
public abstract class ArtistBinding extends AlbumCoverBinding {
    protected ArtistBinding(DataBindingComponent bindingComponent, View root, ImageView icon, TextView titleView, SwitchCompat offline) {
        super(bindingComponent, root, icon, titleView, offline);
    }
}
