package unnamed;

import androidx.fragment.app.FragmentManager;

/**
 * A themed activity that hosts account actions in its own fragments and dialogs.
 */
public abstract class SubscribeHost extends ThemedActivity {

    /** Asks the user to confirm the logout. */
    public final void confirmLogout() {
        onLogoutRequested();
    }

    /** The manager of this activity's own fragments and dialogs. */
    public final FragmentManager getHostFragmentManager() {
        return getSupportFragmentManager();
    }
}
