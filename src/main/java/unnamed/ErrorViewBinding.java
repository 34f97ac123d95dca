package unnamed;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.lanlarix.android.player.R;

/**
 * Binding of include_video_error: why a video cannot play, and a hint when a tap retries.
 */
public final class ErrorViewBinding extends DirtyFlagsBinding {
    public final TextView errorMessage;
    public final TextView errorHint;

    public ErrorViewBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        errorMessage = root.findViewById(R.id.video_error_message);
        errorHint = root.findViewById(R.id.video_error_hint);
        root.setTag(null);
        setRootTag(root);
    }
}
