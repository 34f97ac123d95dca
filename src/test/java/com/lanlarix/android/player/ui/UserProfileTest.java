/*
 * Robolectric tests of the profile screen. openProfile logs a new account in on Wi-Fi, opens
 * settings, clicks the profile preference and waits for the view model to finish loading; it
 * leaves the activity and the fragment's root view in fields for the test. Buttons are found by
 * their visible text, and the server's stored user is read back to check what reached it. The
 * tests cover when the save button is enabled, a refused username, and the e-mail verification
 * request with a valid and then an expired token.
 */
package com.lanlarix.android.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import androidx.preference.PreferenceFragmentCompat;

import com.lanlarix.android.player.ClosesWindows;
import com.lanlarix.android.player.R;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import unnamed.FeedTestSupport;
import unnamed.UserProfileFragment;

/** The profile screen, opened from the account category of Settings on a channel. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {
    @Rule
    public final ClosesWindows windows = new ClosesWindows();

    private SettingsActivity activity;
    private View root;

    @BeforeClass
    public static void startServer() throws Exception {
        AccountTestSupport.startServer();
    }

    /**
     * Each test passes its own address, so each one works on a fresh account on the shared server.
     */
    private void openProfile(String email) throws Exception {
        AccountTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, true);
        AccountTestSupport.logInAndSync(email, "secret");
        activity = AccountTestSupport.openSettings(true).get();
        ((PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer))
                .findPreference("PREF_BTN_PROFILE").performClick();
        AccountTestSupport.idle();
        // The profile replaces the settings list in the same container, so the container now
        // returns the profile fragment and its view.
        root = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof UserProfileFragment);
        // drawn over the settings list, the profile hides it
        assertEquals(android.graphics.PixelFormat.OPAQUE, root.getBackground().getOpacity());
        // Waits until the view model's loading flag is false, so the fields hold the user's data
        // before the test edits them.
        AccountTestSupport.waitFor("the user", () -> !activity.getUserProfileViewModel().getLoading().get());
    }

    private View button(int text) {
        return FeedTestSupport.findText(root, activity.getString(text));
    }

    /**
     * Returns null when the server holds no username for the channel yet, instead of failing on
     * getAsString.
     */
    private String serverUsername() throws Exception {
        com.google.gson.JsonElement name = AccountTestSupport.serverUser()
                .getAsJsonObject("usernamesByChannelUniqueName").get("northern-lights");
        return name == null ? null : name.getAsString();
    }

    /**
     * Save is enabled only for a name that is non-empty and differs from the saved one; after a
     * save, that name becomes the saved one, so the same text disables the button again.
     */
    @Test
    public void savesTheEditedUsernameOnlyWhenNewAndNotEmpty() throws Exception {
        openProfile("profile@example.com");
        EditText input = root.findViewById(R.id.input);
        View save = button(R.string.profile_save);
        assertFalse(save.isEnabled());
        input.setText("aurora_fan");
        AccountTestSupport.idle();
        assertTrue(save.isEnabled());
        save.performClick();
        AccountTestSupport.waitFor("the saved username", () -> "aurora_fan".equals(activity.getUserProfileViewModel().getSavedUsername().get()));
        assertEquals("aurora_fan", serverUsername());
        assertEquals(activity.getString(R.string.username_saved), ShadowToast.getTextOfLatestToast());
        // unchanged from the saved name, or emptied: nothing to save
        assertFalse(save.isEnabled());
        input.setText("");
        AccountTestSupport.idle();
        assertFalse(save.isEnabled());
    }

    /**
     * A name with a space is refused with a toast and the button disabled, and no username is
     * stored on the server; editing the name to a valid one enables save again.
     */
    @Test
    public void usernameWithASpaceIsRefusedUntilEdited() throws Exception {
        openProfile("spaces@example.com");
        EditText input = root.findViewById(R.id.input);
        View save = button(R.string.profile_save);
        input.setText("dj max");
        AccountTestSupport.idle();
        save.performClick();
        AccountTestSupport.idle();
        assertEquals(activity.getString(R.string.username_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(save.isEnabled());
        assertEquals(null, serverUsername());
        input.setText("dj-max");
        AccountTestSupport.idle();
        assertTrue(save.isEnabled());
    }

    @Test
    public void verifyEmailSendsTheRequestAndReportsTheServersRefusal() throws Exception {
        openProfile("verify@example.com");
        View verify = button(R.string.profile_verify_email);
        assertTrue(verify.isShown());
        verify.performClick();
        // The click is checked on both sides: the server's user gets emailVerified, then the view
        // model's flag follows.
        AccountTestSupport.waitFor("the verification", () -> AccountTestSupport.serverUser().get("emailVerified").getAsBoolean());
        AccountTestSupport.waitFor("the verified flag", () -> activity.getUserProfileViewModel().getEmailVerified().get());

        // a session the server no longer knows: the request is refused
        AccountTestSupport.app().getApiClientManager().setAuthToken("expired");
        verify.performClick();
        // On the refusal the view model's flag goes back to false, and the toast names the
        // account's own address.
        AccountTestSupport.waitFor("the refusal", () -> !activity.getUserProfileViewModel().getEmailVerified().get());
        assertEquals("The verification e-mail could not be sent to verify@example.com", ShadowToast.getTextOfLatestToast());
    }
}
