/*
 * Checks the login screen against the ApiServer, reached the way a logged-out user reaches it from
 * Settings. openFromSettings builds Settings through AccountTestSupport, clicks the preference
 * that reads as Log in, and builds the activity that the click started. signIn fills the two
 * fields and presses the button found by its label. One test covers a successful sign-in and the
 * sync it triggers; the other covers a wrong password, which leaves the user logged out on the
 * same screen.
 */
package com.lanlarix.android.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.lanlarix.android.player.ClosesWindows;
import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.R;
import com.lanlarix.kit.database.model.Artist;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.FeedTestSupport;

@RunWith(RobolectricTestRunner.class)
public class LoginSignupSyncActivityTest {
    @Rule
    public final ClosesWindows windows = new ClosesWindows();

    @BeforeClass
    public static void startServer() throws Exception {
        AccountTestSupport.startServer();
    }

    /** Settings' "Log in" item, as a logged-out user sees it, opens the login screen. */
    private static LoginSignupSyncActivity openFromSettings() throws Exception {
        SettingsActivity settings = AccountTestSupport.openSettings(false).get();
        ((androidx.preference.PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainer)).findPreference("PREF_BTN_LOGOUT").performClick();
        // Takes the intent that the preference click started, which is expected to open
        // LoginSignupSyncActivity.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        return Robolectric.buildActivity(LoginSignupSyncActivity.class, intent).setup().get();
    }

    private static void signIn(LoginSignupSyncActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.login_email)).setText(email);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        // The button is looked up by its label inside login_container, not by its id.
        FeedTestSupport.findText(activity.findViewById(R.id.login_container), activity.getString(R.string.login_button)).performClick();
    }

    @Test
    public void signsInAgainstTheServerThenSyncs() throws Exception {
        AccountTestSupport.setNetwork(android.net.ConnectivityManager.TYPE_WIFI, true);
        LoginSignupSyncActivity activity = openFromSettings();
        LanlaRixPlayerApplication app = AccountTestSupport.app();
        signIn(activity, "new@example.com", "secret");
        // The screen finishing marks a successful sign-in, and the next started activity is then
        // the player.
        AccountTestSupport.waitFor("the sign-in", activity::isFinishing);
        assertTrue(app.isLoggedIn());
        assertEquals(MusicPlayerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The sync ends after the screen has finished, so the channel row is polled; a failing
        // query counts as not yet and is retried.
        AccountTestSupport.waitFor("the synced channel", () -> {
            try {
                return Artist.getDao(app.getHelper()).queryForEq("cleanName", "northern-lights").size() == 1;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void wrongPasswordShowsTheServersError() throws Exception {
        LanlaRixPlayerApplication app = AccountTestSupport.app();
        // This first login creates the account with the password "right", and logout then drops
        // the session, so the screen starts logged out with a known account.
        app.getApiClientManager().login("known@example.com", "right").toBlocking().first();
        app.logout(false, "test");
        LoginSignupSyncActivity activity = openFromSettings();
        signIn(activity, "known@example.com", "wrong");
        // The server's message is matched as text shown anywhere in the window.
        AccountTestSupport.waitFor("the server's error",
                () -> FeedTestSupport.findText(activity.getWindow().getDecorView(), "wrong password") != null);
        assertFalse(app.isLoggedIn());
        // After the failure the screen stays open.
        assertFalse(activity.isFinishing());
    }
}
