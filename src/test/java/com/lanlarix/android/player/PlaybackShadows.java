/*
 * Connects a framework MediaController to its MediaSession inside the test process, and ties
 * AudioTrack playback to the looper clock. The four static fields are the shared state.
 * Session.setCallback stores the session's callback and handler. Session.setMetadata stores the
 * metadata and pushes it to every registered Controller, and each Controller registers itself when
 * it is built, taking the metadata current at that moment. Controls turns each transport call into
 * a post of the matching callback method on the stored handler, so the call runs where the
 * session's own calls would run.
 */
package com.lanlarix.android.player;

import android.content.Context;
import android.media.AudioTrack;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * What Robolectric lacks for playback. It has no media session service, so a framework
 * MediaController never reaches its MediaSession: Session, Controller and Controls join them in
 * the process as the system does (transport controls call the session's callback on its handler,
 * the session's metadata reaches the controllers; MediaSessionCompat hands its playback state to
 * compat controllers itself). Its AudioTrack plays everything at once: AudioOut plays in time.
 */
public final class PlaybackShadows {
    static MediaSession.Callback callback;
    static Handler handler;
    static MediaMetadata metadata;
    static final List<Controller> controllers = new ArrayList<>();

    /**
     * Leaves handler as it is; with callback null, post drops every command until a new session
     * calls setCallback, and each test is expected to call this first because the fields outlive a
     * test.
     */
    static void reset() {
        callback = null;
        metadata = null;
        controllers.clear();
    }

    private static void post(Consumer<MediaSession.Callback> command) {
        // Reads callback once, so the posted command goes to the callback current at call time
        // even if setCallback replaces it before the handler runs; a null callback drops the
        // command without error.
        MediaSession.Callback target = callback;
        if (target != null) {
            handler.post(() -> command.accept(target));
        }
    }

    @Implements(MediaSession.class)
    public static class Session {
        @Implementation
        protected void setCallback(MediaSession.Callback cb, Handler h) {
            callback = cb;
            handler = h;
        }

        @Implementation
        protected void setMetadata(MediaMetadata m) {
            metadata = m;
            // Iterates a copy because building a MediaController adds to controllers, so a
            // listener that builds one would otherwise change the list being walked.
            for (Controller c : new ArrayList<>(controllers)) {
                // Updating the stored metadata before calling the listeners means a listener that
                // reads getMetadata sees the new value.
                c.setMetadata(m);
                c.executeOnMetadataChanged(m);
            }
        }
    }

    @Implements(android.media.session.MediaController.class)
    public static class Controller extends ShadowMediaController {
        @Override
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            // A controller built after the session set its metadata still starts with it; before
            // any setMetadata call this passes null.
            setMetadata(metadata);
            controllers.add(this);
        }
    }

    @Implements(android.media.session.MediaController.TransportControls.class)
    public static class Controls {
        @Implementation
        protected void play() {
            post(c -> c.onPlay());
        }

        @Implementation
        protected void pause() {
            post(c -> c.onPause());
        }

        @Implementation
        protected void stop() {
            post(c -> c.onStop());
        }

        @Implementation
        protected void seekTo(long position) {
            post(c -> c.onSeekTo(position));
        }

        @Implementation
        protected void skipToNext() {
            post(c -> c.onSkipToNext());
        }

        @Implementation
        protected void skipToPrevious() {
            post(c -> c.onSkipToPrevious());
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            post(c -> c.onPlayFromMediaId(mediaId, extras));
        }

        @Implementation
        protected void playFromSearch(String query, Bundle extras) {
            post(c -> c.onPlayFromSearch(query, extras));
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle extras) {
            post(c -> c.onCustomAction(action, extras));
        }
    }

    /** Audio output that plays in step with the (test-driven) clock instead of at once. */
    @Implements(AudioTrack.class)
    public static class AudioOut extends ShadowAudioTrack {
        @RealObject
        private AudioTrack track;
        private long lastMs = -1;
        private double playedFrames;

        @Override
        @Implementation
        protected int getPlaybackHeadPosition() {
            long now = SystemClock.uptimeMillis();
            // The first call only records the time, and frames accrue only while the track is
            // playing, at sampleRate frames per second: at 44100 Hz, 20 ms of clock adds 882
            // frames.
            if (lastMs >= 0 && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                playedFrames += (now - lastMs) * track.getSampleRate() / 1000.0;
            }
            lastMs = now;
            // Caps the count at the parent shadow's head position, so the reported position never
            // passes the frames the parent has counted; the fraction is kept across calls and
            // dropped only in the returned int.
            playedFrames = Math.min(playedFrames, super.getPlaybackHeadPosition());
            return (int) playedFrames;
        }
    }
}
