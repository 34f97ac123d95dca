package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanlarix.android.player.R;
import com.lanlarix.android.player.ui.MusicPlayerActivity;


/** Shared steps of the video tests, beside FeedTestSupport's: the video tabs, waiting for text, and tapping views. */
final class VideoTestSupport {

    private VideoTestSupport() {
    }

    /** Taps the channel's tab of that title and returns the fragment it shows. */
    static Fragment openTab(MusicPlayerActivity activity, int titleRes) throws Exception {
        return FeedTestSupport.openTab(activity, activity.getString(titleRes));
    }

    /** Taps the info tab's video area (the clickable layer over the cover). */
    static void tapInfoVideoArea(ArtistVideoFragment info) {
        ViewGroup area = info.getView().findViewById(R.id.contentViewVideo);
        for (int i = 0; i < area.getChildCount(); i++) {
            if (area.getChildAt(i).isClickable()) {
                area.getChildAt(i).performClick();
                FeedTestSupport.idle();
                return;
            }
        }
        throw new AssertionError("no clickable video area");
    }

    /**
     * Robolectric's SurfaceView holder has no Surface; a device's always has one, and VideoFragment
     * releases it when it swaps views. This one hands out a Surface per view.
     */
    @org.robolectric.annotation.Implements(android.view.SurfaceView.class)
    public static class SurfaceViewWithSurface extends org.robolectric.shadows.ShadowSurfaceView {
        private final android.view.Surface surface = new android.view.Surface(new android.graphics.SurfaceTexture(0));
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public android.view.Surface getSurface() {
                return surface;
            }
        };

        @Override
        @org.robolectric.annotation.Implementation
        protected android.view.SurfaceHolder getHolder() {
            return holder;
        }
    }

    static View waitForText(MusicPlayerActivity activity, String text) {
        View[] found = new View[1];
        try {
            FeedTestSupport.waitFor(() -> (found[0] = FeedTestSupport.findText(activity.getWindow().getDecorView(), text)) != null);
        } catch (AssertionError e) {
            StringBuilder seen = new StringBuilder();
            texts(activity.getWindow().getDecorView(), seen);
            throw new AssertionError("no '" + text + "' among: " + seen + " fragments: "
                    + activity.getSupportFragmentManager().getFragments());
        }
        return found[0];
    }

    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append('[').append(((TextView) view).getText()).append(view.isShown() ? "" : " (hidden)").append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
