/*
 * Robolectric tests of the settings screen. Each test opens SettingsActivity through
 * AccountTestSupport, finds the preference list in the fragment container and clicks preferences
 * by key. It then checks the started intent, the dialog, the toast, the shared preferences, or the
 * app's account and download state. Tests that need an account turn the simulated network on and
 * log in and sync before opening the screen, so the list shows the logged-in state. The stub
 * server is started once for the class, and the ClosesWindows rule wraps every test.
 */
package com.lanlarix.android.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.lanlarix.android.player.ClosesWindows;
import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.R;


import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Rule
    public final ClosesWindows windows = new ClosesWindows();

    @BeforeClass
    public static void startServer() throws Exception {
        AccountTestSupport.startServer();
    }

    /**
     * Looks the fragment up on every call instead of keeping it, because a recreated activity (as
     * in the theme test) holds a new fragment instance; the cast throws ClassCastException if a
     * fragment of another type fills the container.
     */
    private static PreferenceFragmentCompat prefs(SettingsActivity activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /**
     * Checks the list of a logged-out user: the download preference exists, the version and build
     * summaries are filled, and the logout key offers a log-in instead.
     */
    @Test
    public void opensFromTheMainMenuWithItsPreferences() throws Exception {
        SettingsActivity activity = AccountTestSupport.openSettings(false).get();
        PreferenceFragmentCompat prefs = prefs(activity);
        assertNotNull(prefs.findPreference("DOWNLOAD_OVER_CELLULAR"));
        // These are the same version name and build number that the support mail text carries
        // below in the form "name (build)".
        assertEquals("2.0", prefs.findPreference("PREF_APP_VERSION").getSummary().toString());
        assertEquals("4283", prefs.findPreference("PREF_APP_BUILD").getSummary().toString());
        // logged out: the logout item offers to log in, and there is no channel for the opt-ins
        assertEquals(activity.getString(R.string.log_in), prefs.findPreference("PREF_BTN_LOGOUT").getTitle().toString());
        assertFalse(prefs.findPreference("PREF_CATEGORY_OPT_IN").isVisible());
    }

    /**
     * The click must start a chooser, which is what getNextStartedActivity records, so the mail
     * intent itself is read from the chooser's EXTRA_INTENT.
     */
    @Test
    public void contactSupportOpensTheMailtoChooserFromTheTemplate() throws Exception {
        SettingsActivity activity = AccountTestSupport.openSettings(false).get();
        prefs(activity).findPreference("PREF_BTN_CONTACT_SUPPORT").performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@musicapp.example", mail.getData().toString());
        String text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(text, text.contains("App: " + activity.getPackageName() + " 2.0 (4283)"));
        assertTrue(text, text.contains("Device: " + Build.BRAND + " " + Build.DEVICE + " " + Build.MODEL));
        assertTrue(text, text.contains("Android: " + Build.VERSION.RELEASE));
        // Requires that no brace remains in the body, so the text holds no placeholder the
        // template left unfilled.
        assertFalse(text, text.contains("{"));
    }

    /**
     * Logging out takes two steps: the first click only shows a confirmation dialog, and only its
     * positive button ends the session.
     */
    @Test
    public void logOutAsksForConfirmationThenLogsOut() throws Exception {
        AccountTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, true);
        AccountTestSupport.logInAndSync("settings@example.com", "secret");
        SettingsActivity activity = AccountTestSupport.openSettings(false).get();
        prefs(activity).findPreference("PREF_BTN_LOGOUT").performClick();
        AccountTestSupport.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog is showing and the user is still logged in, so the click alone has not logged
        // out.
        assertTrue(AccountTestSupport.app().isLoggedIn());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AccountTestSupport.idle();
        assertFalse(AccountTestSupport.app().isLoggedIn());
        // the list now shows the logged-out state: the item logs in
        assertEquals(activity.getString(R.string.log_in), prefs(activity).findPreference("PREF_BTN_LOGOUT").getTitle().toString());
        prefs(activity).findPreference("PREF_BTN_LOGOUT").performClick();
        assertEquals(LoginSignupSyncActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * For a logged-out user the logout key logs in: settings finishes itself and starts the login
     * screen with the login-required extra.
     */
    @Test
    public void logInClosesSettingsAndOpensTheLoginScreen() throws Exception {
        SettingsActivity activity = AccountTestSupport.openSettings(false).get();
        prefs(activity).findPreference("PREF_BTN_LOGOUT").performClick();
        assertTrue(activity.isFinishing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginSignupSyncActivity.class.getName(), intent.getComponent().getClassName());
        // getBooleanExtra defaults to false here, so the assert fails whenever the extra is
        // missing, not only when it is false.
        assertTrue(intent.getBooleanExtra("LOGIN_SYNC_EXTRA_LOGIN_REQUIRED", false));
    }

    /**
     * A theme change recreates the activity, so controller.get() then returns a new instance that
     * uses the dark style and shows the new summary.
     */
    @Test
    public void themeChangeRecreatesWithTheNewTheme() throws Exception {
        ActivityController<SettingsActivity> controller = AccountTestSupport.openSettings(false);
        SettingsActivity before = controller.get();
        ListPreference theme = prefs(before).findPreference("THEME");
        assertEquals("Light", theme.getSummary().toString());
        // Stores the value only when the change listener accepts it, as the preference's own
        // picker does; a refused change would leave Light stored and the activity unchanged.
        if (theme.callChangeListener("Dark")) {
            theme.setValue("Dark");
        }
        AccountTestSupport.idle();
        SettingsActivity after = controller.get();
        assertNotSame(before, after);
        assertEquals(Integer.valueOf(R.style.AppTheme_Dark), after.getLastSetThemeId());
        assertEquals("Dark", prefs(after).findPreference("THEME").getSummary().toString());
    }

    @Test
    public void licencesAndManageOfflineOpenTheirScreens() throws Exception {
        SettingsActivity activity = AccountTestSupport.openSettings(false).get();
        prefs(activity).findPreference("PREF_BTN_LICENSES").performClick();
        assertEquals(OpenSourceLicensesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Setting the licences activity up runs it through its creation lifecycle, so the test
        // fails if that throws; nothing on the screen is asserted.
        Robolectric.buildActivity(OpenSourceLicensesActivity.class).setup();
    }

    /**
     * Album 201 is made offline and the test waits until its three tracks are stored, so the
     * manage screen must list exactly 3 rows.
     */
    @Test
    public void manageOfflineListsTheDownloadedTracksAndRemovesThem() throws Exception {
        AccountTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, true);
        AccountTestSupport.logInAndSync("offline@example.com", "secret");
        LanlaRixPlayerApplication app = AccountTestSupport.app();
        app.getSyncManager().setAlbumOffline(201, true, app.getDownloadHelper(), null, null);
        AccountTestSupport.waitFor("the album downloaded", () -> app.getDownloadHelper().getOfflineTracks().size() == 3);
        SettingsActivity activity = AccountTestSupport.openSettings(false).get();
        prefs(activity).findPreference("PREF_BTN_MANAGE_OFFLINE").performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ManageOfflineTracksActivity.class.getName(), intent.getComponent().getClassName());
        // The intent settings started is passed on, so the manage screen gets whatever extras
        // settings put on it.
        ManageOfflineTracksActivity manage = Robolectric.buildActivity(ManageOfflineTracksActivity.class, intent).setup().get();
        ListView list = manage.findViewById(R.id.offline_tracks);
        assertEquals(3, list.getAdapter().getCount());
        manage.findViewById(R.id.remove_all_downloads).performClick();
        // Removal completes later than the click, so the test polls the adapter count instead of
        // asserting at once.
        AccountTestSupport.waitFor("the tracks removed", () -> list.getAdapter().getCount() == 0);
        assertTrue(app.getDownloadHelper().getOfflineTracks().isEmpty());
        // Track 1001 belongs to album 201, so after the removal no file is found for it.
        assertNull(app.getDownloadHelper().findTrackFile(1001));
    }

    /**
     * On mobile data the album's three tracks stay queued with nothing offline; only turning the
     * cellular preference on lets them download.
     */
    @Test
    public void cellularSwitchRestartsTheOutstandingDownloads() throws Exception {
        AccountTestSupport.setNetwork(ConnectivityManager.TYPE_MOBILE, true);
        AccountTestSupport.logInAndSync("cellular@example.com", "secret");
        LanlaRixPlayerApplication app = AccountTestSupport.app();
        app.getSyncManager().setAlbumOffline(201, true, app.getDownloadHelper(), null, null);
        SettingsActivity activity = AccountTestSupport.openSettings(false).get();
        // on mobile data the album's tracks wait for the user's permission
        assertEquals(3, app.getDownloadHelper().getDownloadQueue().size());
        assertTrue(app.getDownloadHelper().getOfflineTracks().isEmpty());
        // The click on the switch is what restarts the waiting queue; the wait ends once all three
        // tracks are stored.
        prefs(activity).findPreference("DOWNLOAD_OVER_CELLULAR").performClick();
        AccountTestSupport.waitFor("the album downloaded", () -> app.getDownloadHelper().getOfflineTracks().size() == 3);
    }

    /**
     * Album 202 is queued on mobile data, then the network becomes Wi-Fi while the stored
     * preference still sends downloads to an SD card that the device lacks.
     */
    @Test
    public void sdCardSwitchShowsFreeSpaceAndWithTheCardGoneRestartsTheDownloads() throws Exception {
        AccountTestSupport.setNetwork(ConnectivityManager.TYPE_MOBILE, true);
        AccountTestSupport.logInAndSync("sdcard@example.com", "secret");
        LanlaRixPlayerApplication app = AccountTestSupport.app();
        app.getSyncManager().setAlbumOffline(202, true, app.getDownloadHelper(), null, null);
        AccountTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, true);
        // downloads were set to go to a card that is no longer there
        app.getSharedPreferences(LanlaRixPlayerApplication.PREFS_NAME, 0).edit().putBoolean("DOWNLOAD_TO_SD_CARD", true).apply();
        ActivityController<SettingsActivity> settings = AccountTestSupport.openSettings(false);
        SettingsActivity activity = settings.get();
        TwoStatePreference sdCard = prefs(activity).findPreference("DOWNLOAD_TO_SD_CARD");
        // The summaries are set after the screen is created, so the test waits for the on-summary
        // before reading either one.
        AccountTestSupport.waitFor("the free-space summaries", () -> sdCard.getSummaryOn() != null);
        assertTrue(sdCard.isEnabled());
        // The pattern accepts any formatted size with an optional k, M, G or T prefix, for example
        // "1.5 GB" or "512 B", since the exact free space is not fixed by the test.
        assertTrue(sdCard.getSummaryOn().toString(), sdCard.getSummaryOn().toString().matches("No SD card found: [\\d.,]+ [kMGT]?B free on the internal storage"));
        assertTrue(sdCard.getSummaryOff().toString(), sdCard.getSummaryOff().toString().matches("[\\d.,]+ [kMGT]?B free on the internal storage"));
        // The three tracks still wait in the queue at this point even though the network is now
        // Wi-Fi.
        assertEquals(3, app.getDownloadHelper().getDownloadQueue().size());

        sdCard.performClick();
        AccountTestSupport.waitFor("the files-left dialog", () -> ShadowDialog.getLatestDialog() != null);
        // the system stops the app and later builds the screen and its dialog again from their saved state
        Dialog first = ShadowDialog.getLatestDialog();
        Bundle saved = new Bundle();
        // The state is saved before pause, stop and destroy, as the system does when it ends the
        // process; the new activity is set up from that bundle with the same intent.
        settings.saveInstanceState(saved).pause().stop().destroy();
        Robolectric.buildActivity(SettingsActivity.class, settings.getIntent()).setup(saved);
        // The wait compares against the first dialog's identity, so it passes only once the new
        // activity has built its own dialog.
        AccountTestSupport.waitFor("the dialog built again", () -> ShadowDialog.getLatestDialog() != first);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.files_left_on_removed_sd_card),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming the dialog is what restarts the queued downloads, which then complete over
        // Wi-Fi.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AccountTestSupport.waitFor("the album downloaded", () -> app.getDownloadHelper().getOfflineTracks().size() == 3);
    }

    /**
     * The platform opt-in is sent to the server while online; the channel opt-in is then refused
     * offline with a toast. The server keeps opt-ins per channel unique name as a JSON object, so
     * the wait compares that object's serialized form.
     */
    @Test
    public void marketingOptInsGoToTheApiOnlineAndAreRefusedOffline() throws Exception {
        AccountTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, true);
        AccountTestSupport.logInAndSync("optin@example.com", "secret");
        SettingsActivity activity = AccountTestSupport.openSettings(true).get();
        PreferenceFragmentCompat prefs = prefs(activity);
        TwoStatePreference platform = prefs.findPreference("PREF_LANLARIX_MARKETING");
        TwoStatePreference channel = prefs.findPreference("PREF_CHANNEL_MARKETING");
        assertEquals("News and offers from Northern Lights", channel.getTitle().toString());
        platform.performClick();
        assertTrue(platform.isChecked());
        // String.valueOf turns a missing channel entry into "null", so the wait keeps polling
        // instead of throwing.
        AccountTestSupport.waitFor("the opt-in on the server", () -> "{\"platform\":true}".equals(
                String.valueOf(AccountTestSupport.serverUser().getAsJsonObject("marketingOptInsByChannelUniqueName")
                        .get("northern-lights"))));

        AccountTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, false);
        channel.performClick();
        // The switch stays unchecked after the click, so the offline change was not applied
        // locally either.
        assertFalse(channel.isChecked());
        assertEquals(activity.getString(R.string.offline_cannot_change), ShadowToast.getTextOfLatestToast());

        // analytics are on for a new install, as the app reads them; the switch turns them off
        TwoStatePreference analytics = prefs.findPreference("ANALYTICS_OPT_IN");
        assertTrue(analytics.isChecked());
        analytics.performClick();
        // Read with a default of true, as a new install would read it, so only a false actually
        // written by the switch passes.
        assertFalse(activity.getSharedPreferences(LanlaRixPlayerApplication.PREFS_NAME, 0).getBoolean("ANALYTICS_OPT_IN", true));
    }
}
