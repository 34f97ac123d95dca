package com.lanlarix.android.player.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import androidx.media.MediaBrowserServiceCompat;

import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.MusicService;
import com.lanlarix.android.player.R;
import com.lanlarix.kit.database.model.Artist;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanlarix.stub.ApiServer;

import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import unnamed.ArtistColours;
import unnamed.Usernames;

/** Shared setup of the settings, login and profile tests: the stand-in server, the user and the way in. */
final class AccountTestSupport {
    static ApiServer server;

    /** Starts the stand-in server once and points the app at it (before the Application is made). */
    static void startServer() throws Exception {
        if (server == null) {
            server = new ApiServer(0).start();
        }
        // other test classes point the app elsewhere, or clear the property, when they end
        System.setProperty("lanlarix.api.base_url", server.getBaseUrl());
    }

    /** Each test has a new Application; SettingsActivity keeps the one of its class loading. */
    static LanlaRixPlayerApplication app() {
        LanlaRixPlayerApplication app = LanlaRixPlayerApplication.getInstance();
        ReflectionHelpers.setStaticField(SettingsActivity.class, "application", app);
        return app;
    }

    static void setNetwork(int type, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Signs in against the stand-in server (the first sign-in of an e-mail creates the account) and syncs. */
    static void logInAndSync(String email, String password) throws Exception {
        LanlaRixPlayerApplication app = app();
        // as the login screen does: the session, then the account's details
        Usernames.saveUser(app, email, app.getApiClientManager().login(email, password).toBlocking().first());
        app.getSyncManager().sync(null, app.getDownloadHelper(), null, null, null);
    }

    /** The signed-in user as the stand-in server holds it. */
    static JsonObject serverUser() {
        Request request = new Request.Builder().url(server.getBaseUrl() + "user")
                .header("Authorization", "Bearer " + app().getApiClientManager().getAuthToken()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JsonParser().parse(response.body().string()).getAsJsonObject().getAsJsonObject("user");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the launcher activity and its menu's settings item, and returns Settings as the
     * menu started it (on a channel, with the channel's bundle).
     */
    static ActivityController<SettingsActivity> openSettings(boolean onChannel) throws Exception {
        LanlaRixPlayerApplication app = app();
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        MusicPlayerActivity main = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        if (onChannel) {
            // the channel bundle that the menu adds on the channel's screen (ThemedActivity)
            Artist artist = Artist.getDao(app.getHelper()).queryForEq("cleanName", "northern-lights").get(0);
            Bundle bundle = new Bundle();
            bundle.putString("BUNDLE_EXTRA_CHANNEL_UNIQUE_NAME", artist.cleanName);
            bundle.putInt("BUNDLE_EXTRA_CHANNEL_ARTIST_ID", artist.id);
            bundle.putInt("BUNDLE_EXTRA_CHANNEL_PRIMARY_COLOUR",
                    ArtistColours.forPrimaryColour(artist.themeColorHEXCode, app).primaryColour);
            intent.putExtra("BUNDLE_EXTRA_CHANNEL_ARTIST", bundle);
        }
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        idle();
        return settings;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background work posts its results there). */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }
}
