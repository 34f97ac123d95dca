/*
 * Routes the preference framework's creation callback to a subclass method without the saved
 * state; that method can load the settings screen from the settings XML at the given root key.
 */
package unnamed;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.lanlarix.android.player.R;

/** A preference fragment showing the app's settings screen. */
public abstract class PreferenceFragmentBase extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        onCreatePreferences(rootKey);
    }

    public abstract void onCreatePreferences(String rootKey);

    protected final void loadPreferences(String rootKey) {
        setPreferencesFromResource(R.xml.settings, rootKey);
    }
}
