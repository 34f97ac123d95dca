/*
 * Brings up the launcher activity the way a device start would and records what it shows first.
 * The ApiServer's URL goes into a system property before the Application exists, the MusicService
 * binder is registered for binds, and the activity is built from the package manager's launch
 * intent. The main looper then runs until the visible text stops changing. texts walks the view
 * tree to collect that text, and the decor view is drawn into a bitmap, which NATIVE graphics mode
 * renders as real pixels.
 */
package com.lanlarix.android.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanlarix.stub.ApiServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import unnamed.ApiClientManager;

/**
 * Starts the app in Robolectric, its host here, as a device would: not a test (`mvn test` leaves it out), run by
 * `mvn test -Dtest=StartApp`. It serves the stand-in API on this machine, starts the launcher activity with
 * MusicService bound, prints the first screen's texts and fragment, and saves its picture to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /** Runs before the Application is made, which reads the base URL. */
    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty(ApiClientManager.PROPERTY_API_BASE_URL, new ApiServer(0).start().getBaseUrl());
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setupService creates the service, and registering its binder lets the activity's media
        // browser bind to this instance.
        MusicService service = Robolectric.setupService(MusicService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(new Intent("android.media.browse.MediaBrowserService")));
        // The class is taken from the launch intent, so whichever activity the manifest marks as
        // the launcher is the one started.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        // the first screen is reached when what it shows stops changing
        View root = activity.getWindow().getDecorView();
        String shown = "";
        long end = System.currentTimeMillis() + 30000;
        // quiet counts consecutive polls whose text matches the previous poll; ten in a row, about
        // a second of both looper time and real time, ends the wait, and so does the 30 s
        // wall-clock limit.
        for (int quiet = 0; quiet < 10 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            String now = String.join("\n", texts(root, new ArrayList<>()));
            quiet = now.equals(shown) ? quiet + 1 : 0;
            shown = now;
        }
        // The cast assumes the launcher activity is a FragmentActivity; any other activity class
        // would throw ClassCastException here.
        Fragment screen = ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.main_fragment_container);
        System.out.println("Screen: " + (screen == null ? "none" : screen.getClass().getName()));
        System.out.println(shown);

        // The bitmap takes the decor view's size after setup; a width or height of zero would make
        // createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The build.dir property can redirect the file; without it, the file goes to target,
        // relative to the working directory.
        File file = new File(System.getProperty("build.dir", "target"), "start-screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    private static List<String> texts(View view, List<String> out) {
        // Only non-empty TextViews that are shown and have some visible area count, so hidden or
        // clipped-away views add no line; buttons and edit fields are TextViews too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.isShown()
                && view.getGlobalVisibleRect(new Rect())) {
            out.add(((TextView) view).getText().toString());
        }
        // Recurses depth-first in child order, so the lines come out in the order of the view
        // tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
