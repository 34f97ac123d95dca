package unnamed;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lanlarix.android.player.R;

/**
 * Binding of include_video_error: why a video cannot play, and a hint when a tap retries.
 */
public final class ErrorViewBinding extends ViewDataBinding {
    public final TextView errorMessage;
    public final TextView errorHint;

    public ErrorViewBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        errorMessage = root.findViewById(R.id.video_error_message);
        errorHint = root.findViewById(R.id.video_error_hint);
        root.setTag(null);
        setRootTag(root);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }
}
