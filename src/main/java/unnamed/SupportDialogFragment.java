package unnamed;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.lanlarix.android.player.LanlaRixPlayerApplication;

/** A dialog fragment whose subclasses build their dialog in onCreateDialog(). */
public abstract class SupportDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        return onCreateDialog();
    }

    public abstract Dialog onCreateDialog();

    /** Keeps this dialog and the values set on it across configuration changes. */
    protected final void prepareDialog() {
        setRetainInstance(true);
    }

    public final LanlaRixPlayerApplication getPlayerApplication() {
        return (LanlaRixPlayerApplication) requireActivity().getApplication();
    }
}
