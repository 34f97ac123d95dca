package unnamed;

import android.view.SurfaceHolder;

import java.util.Locale;

/**
 * Base of the players: what the UI needs beyond PlaybackController, and the stream type and
 * state legends.
 */
public abstract class PlaybackBase implements PlaybackController {

    public abstract void changeSurface(SurfaceHolder surfaceHolder);

    /**
     * The stream type told by the url: .mpd is DASH, .m3u8 HLS, .ism or /Manifest Smooth
     * Streaming, a file url or path a local file, anything else progressive HTTP.
     */
    public static StreamType getStreamType(final String url) {
        if (url == null) {
            return StreamType.HTTP;
        }
        final String path = url.toLowerCase(Locale.US).split("[?#]")[0];
        if (path.endsWith(".mpd")) {
            return StreamType.DASH;
        } else if (path.endsWith(".m3u8")) {
            return StreamType.HLS;
        } else if (path.endsWith(".ism") || path.endsWith(".isml") || path.endsWith("/manifest")) {
            return StreamType.SMOOTH_STREAMING;
        } else if (path.startsWith("file:") || path.startsWith("/")) {
            return StreamType.LOCAL_FILE;
        }
        return StreamType.HTTP;
    }

    public static String describePlaybackStates() {
        return PlayerStatus.describe();
    }

    public static String getStateDescription() {
        return PlayerStatus.describe();
    }

    public static String describeExoPlayerStates() {
        return "1: IDLE, 2: BUFFERING, 3: READY, 4: ENDED";
    }
}
