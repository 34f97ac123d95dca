/*
 * Wraps a lazily built SimpleExoPlayer: the first prepare creates it, and later calls reuse it
 * until release drops it. The player listener turns ExoPlayer states into PlaybackStateCompat
 * codes held in playbackState. updatePlaybackState reports only real changes to the single
 * PlaybackListener. Set the listener before the first prepare to receive onPlayerInstanceChanged.
 * repeatMode is kept here so it carries over to a player built later.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays one stream or file with ExoPlayer and reports its state to the PlaybackListener in
 * PlaybackStateCompat codes. Used for the music service's audio and for feed videos.
 */
public class LocalPlayback extends PlaybackBase {

    private final Logger logger = new Logger(LocalPlayback.class);
    private final Context context;
    private final String userAgent;
    /**
     * Used for both the connect and the read timeout of the HTTP source built in prepare, so a
     * change takes effect on the next prepare.
     */
    protected int timeoutMs = DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS;
    // No media cache in this build; a source that sets it true still streams uncached.
    protected boolean useCache = false;

    private SimpleExoPlayer exoPlayer;
    private PlaybackListener callback;
    /**
     * The last code reported to the listener, not ExoPlayer's own state; getExoPlayerState gives
     * the raw one.
     */
    private int playbackState = PlaybackStateCompat.STATE_NONE;
    private boolean backgrounded = false;
    private String url;
    /**
     * Stored in ExoPlayer's terms so a mode set before any player exists is applied when prepare
     * builds one.
     */
    private int repeatMode = Player.REPEAT_MODE_OFF;

    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(final int state) {
            // The listener sees STATE_STOPPED before onPlaybackEnded; with a repeat mode on,
            // ExoPlayer loops instead of reaching this state.
            if (state == Player.STATE_ENDED) {
                updatePlaybackState(PlaybackStateCompat.STATE_STOPPED);
                if (callback != null) {
                    callback.onPlaybackEnded();
                }
            } else {
                // The switch in updateFromPlayer ignores IDLE, so only buffering and ready changes
                // are reported.
                updateFromPlayer();
            }
        }

        @Override
        public void onPlayWhenReadyChanged(final boolean playWhenReady, final int reason) {
            updateFromPlayer();
        }

        @Override
        public void onPlayerError(final ExoPlaybackException error) {
            if (logger.isWarnEnabled()) {
                logger.warn("onPlayerError()", "playback of '" + url + "' failed", error);
            }
            // On retry the same media is prepared again; no error is reported and the reported
            // state stays as it was.
            if (callback != null && callback.shouldRetry()) {
                exoPlayer.prepare();
                return;
            }
            if (callback != null) {
                // For source errors the listener gets the underlying IOException, for example an
                // HTTP failure, instead of the wrapper.
                final Throwable cause = error.type == ExoPlaybackException.TYPE_SOURCE ? error.getSourceException() : error;
                callback.onError(error.getMessage(), cause);
            }
            // onError is delivered before the state turns to STATE_ERROR.
            updatePlaybackState(PlaybackStateCompat.STATE_ERROR);
        }

        @Override
        public void onVideoSizeChanged(final VideoSize videoSize) {
            if (callback != null) {
                callback.onVideoSizeChanged(videoSize.width, videoSize.height, videoSize.pixelWidthHeightRatio);
            }
        }
    };

    public LocalPlayback(final Context context, final String userAgent) {
        this.context = context.getApplicationContext();
        this.userAgent = userAgent;
    }

    public SimpleExoPlayer getExoPlayer() {
        return exoPlayer;
    }

    @Override
    public void setCallback(final PlaybackListener listener) {
        this.callback = listener;
    }

    public void removeCallback(final PlaybackListener listener) {
        // Compares identity so an old listener removing itself cannot clear a newer one.
        if (this.callback == listener) {
            this.callback = null;
        }
    }

    public boolean isBackgrounded() {
        return backgrounded;
    }

    public void setBackgrounded(final boolean backgrounded) {
        this.backgrounded = backgrounded;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    /**
     * Sets the state and always tells the listener, even when it is unchanged.
     */
    public void setPlaybackState(final int state) {
        playbackState = state;
        if (callback != null) {
            callback.onPlaybackState(state);
        }
    }

    private void updatePlaybackState(final int state) {
        // Suppresses repeats: two BUFFERING reports in a row notify once.
        if (state != playbackState) {
            setPlaybackState(state);
        }
    }

    private void updateFromPlayer() {
        if (exoPlayer == null) {
            return;
        }
        switch (exoPlayer.getPlaybackState()) {
            case Player.STATE_BUFFERING:
                updatePlaybackState(PlaybackStateCompat.STATE_BUFFERING);
                break;
            case Player.STATE_READY:
                // READY splits by playWhenReady, which is why a pause while ready arrives through
                // onPlayWhenReadyChanged as PAUSED.
                updatePlaybackState(exoPlayer.getPlayWhenReady() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED);
                break;
            default:
                break;
        }
    }

    public int getExoPlayerState() {
        return exoPlayer == null ? Player.STATE_IDLE : exoPlayer.getPlaybackState();
    }

    public String getUrl() {
        return url;
    }

    @Override
    public void setPlayWhenReady(final boolean playWhenReady) {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(playWhenReady);
        }
    }

    public boolean getPlayWhenReady() {
        return exoPlayer != null && exoPlayer.getPlayWhenReady();
    }

    @Override
    public boolean isPlaying() {
        // Counts buffering with playWhenReady as playing, so a stall mid-stream still reads as
        // playing.
        return exoPlayer != null && exoPlayer.getPlayWhenReady()
                && (exoPlayer.getPlaybackState() == Player.STATE_READY || exoPlayer.getPlaybackState() == Player.STATE_BUFFERING);
    }

    @Override
    public int getCurrentPosition() {
        // Narrowed to int milliseconds; positions beyond 2,147,483,647 ms (about 24.8 days) would
        // wrap.
        return exoPlayer == null ? 0 : (int) exoPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(final int position) {
        if (exoPlayer != null) {
            exoPlayer.seekTo(position);
        }
    }

    /**
     * -1 while the duration is unknown.
     */
    @Override
    public long getDuration() {
        // ExoPlayer reports C.TIME_UNSET until the duration is known, for example while preparing
        // or on a live stream.
        if (exoPlayer == null || exoPlayer.getDuration() == C.TIME_UNSET) {
            return -1;
        }
        return exoPlayer.getDuration();
    }

    /**
     * Takes PlaybackStateCompat repeat modes; a group repeat repeats everything.
     */
    @Override
    public void setRepeatMode(final int mode) {
        // Example: REPEAT_MODE_GROUP and REPEAT_MODE_ALL both become REPEAT_MODE_ALL; NONE becomes
        // OFF and ONE stays ONE.
        repeatMode = mode == PlaybackStateCompat.REPEAT_MODE_ONE ? Player.REPEAT_MODE_ONE
                : mode == PlaybackStateCompat.REPEAT_MODE_NONE ? Player.REPEAT_MODE_OFF : Player.REPEAT_MODE_ALL;
        if (exoPlayer != null) {
            exoPlayer.setRepeatMode(repeatMode);
        }
    }

    @Override
    public void changeSurface(final SurfaceHolder surfaceHolder) {
        // A null holder passes a null surface, which detaches video output.
        setSurface(surfaceHolder == null ? null : surfaceHolder.getSurface());
    }

    public void setSurface(final Surface surface) {
        if (exoPlayer != null) {
            exoPlayer.setVideoSurface(surface);
        }
    }

    public void clearSurface() {
        if (exoPlayer != null) {
            exoPlayer.clearVideoSurface();
        }
    }

    /**
     * Audio path: plays the METADATA_KEY_MEDIA_URI of the track.
     */
    @Override
    public void prepare(final MediaMetadataCompat metadata, final Long position) {
        final String mediaUrl = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
        // Audio always starts playing, with no surface, subtitles or start offset beyond position,
        // and the stream type taken from the URL.
        prepare(context, mediaUrl, false, getStreamType(mediaUrl), position, null, null, null, true);
    }

    /**
     * Prepares url, starting at seekTo when given. A video renders on surface; subtitle and
     * caption tracks are added when given.
     */
    public void prepare(final Context context, final String url, final boolean video, final StreamType streamType, final Long seekTo,
                        final MediaItem.Subtitle subtitle, final MediaItem.Subtitle caption, final Surface surface, final boolean playWhenReady) {
        // Recorded first so the error messages name the URL even when building the source fails.
        this.url = url;
        if (exoPlayer == null) {
            // Audio attributes with focus handling are set only if the first prepare is audio; a
            // player first built for video keeps no audio attributes on later audio prepares.
            exoPlayer = new SimpleExoPlayer.Builder(this.context).build();
            exoPlayer.addListener(playerListener);
            if (!video) {
                exoPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.CONTENT_TYPE_MUSIC).build(), true);
            }
            if (callback != null) {
                callback.onPlayerInstanceChanged(exoPlayer);
            }
        }
        try {
            final MediaItem.Builder item = new MediaItem.Builder().setUri(Uri.parse(url));
            // Other stream types set no MIME type, leaving DefaultMediaSourceFactory to infer the
            // format from the URI.
            if (streamType == StreamType.DASH) {
                item.setMimeType(MimeTypes.APPLICATION_MPD);
            } else if (streamType == StreamType.HLS) {
                item.setMimeType(MimeTypes.APPLICATION_M3U8);
            } else if (streamType == StreamType.SMOOTH_STREAMING) {
                item.setMimeType(MimeTypes.APPLICATION_SS);
            }
            final List<MediaItem.Subtitle> subtitles = new ArrayList<>();
            if (subtitle != null) subtitles.add(subtitle);
            if (caption != null) subtitles.add(caption);
            item.setSubtitles(subtitles);

            // Cross-protocol redirects are allowed so an http URL redirecting to https still
            // loads.
            final DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                    .setUserAgent(userAgent)
                    .setConnectTimeoutMs(timeoutMs)
                    .setReadTimeoutMs(timeoutMs)
                    .setAllowCrossProtocolRedirects(true);
            // DefaultDataSourceFactory serves local file, asset and content URIs itself and uses
            // the HTTP factory for network URLs.
            final MediaSource mediaSource = new DefaultMediaSourceFactory(new DefaultDataSourceFactory(this.context, httpFactory))
                    .createMediaSource(item.build());
            // Only video attaches a surface here; the audio path passes null.
            if (video && surface != null) {
                exoPlayer.setVideoSurface(surface);
            }
            if (seekTo != null) {
                // seekTo is a start position in milliseconds applied with the new source.
                exoPlayer.setMediaSource(mediaSource, seekTo);
            } else {
                exoPlayer.setMediaSource(mediaSource);
            }
            exoPlayer.setRepeatMode(repeatMode);
            exoPlayer.setPlayWhenReady(playWhenReady);
            exoPlayer.prepare();
            // BUFFERING is reported at once; later states arrive through the player listener.
            updatePlaybackState(PlaybackStateCompat.STATE_BUFFERING);
        } catch (final RuntimeException e) {
            // e.g. no module for this stream type
            if (callback != null) {
                // Reached when building or setting the source throws, for example when no module
                // supports the stream type.
                callback.onError("cannot play '" + url + "' (" + streamType + ")", e);
            }
            updatePlaybackState(PlaybackStateCompat.STATE_ERROR);
        }
    }

    @Override
    public void stop() {
        if (exoPlayer != null) {
            // stop keeps the media items, unlike reset, which also clears them and the URL.
            exoPlayer.stop();
        }
        updatePlaybackState(PlaybackStateCompat.STATE_STOPPED);
    }

    @Override
    public void reset() {
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.clearMediaItems();
        }
        url = null;
        // Reports STATE_NONE, not STOPPED, so listeners can tell a reset from a stop.
        updatePlaybackState(PlaybackStateCompat.STATE_NONE);
    }

    public void release() {
        if (exoPlayer != null) {
            // The listener is removed before release so release itself reports nothing. Nulling
            // the player makes the next prepare build a new one and fire onPlayerInstanceChanged
            // again. playbackState keeps its last value.
            exoPlayer.removeListener(playerListener);
            exoPlayer.release();
            exoPlayer = null;
        }
    }
}
