/*
 * An audio media browser service: onLoadChildren runs MediaItemBrowser against a
 * DatabaseItemSource on a single worker thread and sends the result back on the main thread. The
 * session callback builds a queue of tracks, with its index and originating media id, from the
 * picked track's album, playlist or artist, or from a search, and playCurrent prepares the current
 * track in LocalPlayback, first asking the API for a stream url when the track has no media url.
 * LocalPlayback reports back through PlaybackCallback, which refreshes the duration, publishes the
 * session state, sets the application's media-ready flag, updates the notification and moves on
 * when a track ends.
 */
package com.lanlarix.android.player;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.media.MediaBrowserServiceCompat;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.lanlarix.kit.database.model.Artist;
import com.lanlarix.kit.database.model.Category;
import com.lanlarix.kit.database.model.Content;
import com.lanlarix.kit.database.model.ContentCollection;
import com.lanlarix.kit.database.model.ContentCollectionsInCategory;
import com.lanlarix.kit.database.model.ContentInCollection;
import com.lanlarix.kit.database.model.Playlist;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import unnamed.ArgumentUtils;
import unnamed.BaseModel;
import unnamed.LocalPlayback;
import unnamed.Logger;
import unnamed.MediaItemBrowser;
import unnamed.MediaItemSource;
import unnamed.MediaNotificationManager;
import unnamed.OrmLiteWrapper;
import unnamed.PlaybackController;
import unnamed.StreamUrlResponse;

/**
 * Plays the audio tracks: a media browser service whose tree (root "__ROOT__") comes from
 * MediaItemBrowser and the database, with a media session that plays a track and the list it was
 * picked from, and the media notification.
 */
public class MusicService extends MediaBrowserServiceCompat {

    public static final Logger serviceLogger = new Logger(MusicService.class);

    /**
     * Extras key naming the screen that asked for playback; it is echoed back in the error extras
     * of the playback state.
     */
    private static final String REQUEST_SOURCE = "MEDIA_SESSION_CALLBACK_EXTRA_KEY_REQUEST_SOURCE";
    private static final String ERROR_STRING_RES_ID = "PLAYBACK_STATE_EXTRA_ERROR_STRING_RES_ID";
    /**
     * Metadata key for a bitmask of the changed properties; onPlaybackStateChanged sends 2 when
     * only the duration changed.
     */
    private static final String UPDATED_PROPERTIES_MASK = "METADATA_EXTRA_KEY_UPDATED_PROPERTIES_MASK";
    /**
     * Custom session action that carries an album offline request; see onCustomAction.
     */
    private static final String CUSTOM_ACTION_OFFLINE = "com.lanlarix.android.player.offline";

    private MediaSessionCompat session;
    private LocalPlayback playback;
    private MediaNotificationManager mediaNotificationManager;
    /**
     * A single thread, so browse loads run one at a time in the order they were requested.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The tracks being played; replaced as a whole by setQueue.
     */
    private List<Content> queue = Collections.emptyList();
    /**
     * Index of the current track in queue; -1 until a track has been picked.
     */
    private int queueIndex = -1;
    /**
     * The media id the queue was built from; null for a search queue.
     */
    private String queueMediaId;
    /**
     * The metadata last set on the session; onPlaybackStateChanged compares its duration with the
     * player's.
     */
    private MediaMetadataCompat currentMetadata;
    private String requestSource;
    /**
     * Cleared by playCurrent and set by setError; publishPlaybackState adds it to an error state.
     */
    private Integer errorStringResId;
    /**
     * Whether startService has been called; handleStop resets it so that the next play starts the
     * service again.
     */
    private boolean started = false;

    @Override
    public void onCreate() {
        super.onCreate();
        session = new MediaSessionCompat(this, "MusicService");
        session.setCallback(new SessionCallback());
        session.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // The token must be set before the notification manager builds its controller on it.
        setSessionToken(session.getSessionToken());

        // The player gets the application's user agent string.
        playback = new LocalPlayback(this, getPlayerApplication().getPlayerSettings());
        playback.setCallback(new PlaybackCallback());
        // Publishes an initial state so that clients see the supported actions before anything
        // plays.
        publishPlaybackState();

        try {
            // If this fails, the service runs without a notification; every later use checks for
            // null.
            mediaNotificationManager = new MediaNotificationManager(this);
        } catch (final RemoteException e) {
            serviceLogger.error("onCreate()", "could not create the media notification", e);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The stop-casting command is only logged; every start command, whatever its action, marks
        // the service as started.
        if (intent != null && "com.lanlarix.android.player.ACTION_CMD".equals(intent.getAction())
                && "CMD_STOP_CASTING".equals(intent.getStringExtra("CMD_NAME"))) {
            // There is no cast playback; playback stays local.
            if (serviceLogger.isDebugEnabled()) serviceLogger.debug("CMD_STOP_CASTING: not casting, nothing to stop");
        }
        started = true;
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancels the notification, then releases the player and the session; shutdown stops new
        // browse tasks while queued ones still finish.
        if (mediaNotificationManager != null) {
            mediaNotificationManager.cancelNotification();
        }
        playback.release();
        session.release();
        worker.shutdown();
        super.onDestroy();
    }

    public LanlaRixPlayerApplication getDependencies() {
        return getPlayerApplication();
    }

    private LanlaRixPlayerApplication getPlayerApplication() {
        return (LanlaRixPlayerApplication) getApplication();
    }

    /**
     * The user swiped the paused notification away.
     */
    public void onNotificationDeleted() {
        // Stops playback and the service together.
        handleStop();
        stopSelf();
    }

    // Browse tree

    @Override
    public BrowserRoot onGetRoot(final String clientPackageName, final int clientUid, final Bundle rootHints) {
        // Every client gets the same root, whatever its package.
        return new BrowserRoot(ArgumentUtils.MEDIA_ID_ROOT, null);
    }

    @Override
    public void onLoadChildren(final String parentId, final Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Detached because the result is sent later, from the worker by way of the main thread.
        result.detach();
        // The source is bound to the database wrapper current at request time.
        final MediaItemSource source = new DatabaseItemSource(getPlayerApplication().getHelper());
        worker.execute(new Runnable() {
            @Override
            public void run() {
                List<MediaBrowserCompat.MediaItem> items;
                try {
                    items = MediaItemBrowser.getMediaItems(parentId, source, serviceLogger.isDebugEnabled());
                } catch (final RuntimeException e) {
                    serviceLogger.error("onLoadChildren()", "could not load children of '" + parentId + "'", e);
                    items = null;
                }
                final List<MediaBrowserCompat.MediaItem> children = items;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        result.sendResult(children);
                    }
                });
            }
        });
    }

    /**
     * The browse tree from the database: artists, their audio categories and albums, album tracks
     * and the favourites playlist.
     */
    static final class DatabaseItemSource implements MediaItemSource {
        private final OrmLiteWrapper db;

        DatabaseItemSource(final OrmLiteWrapper db) {
            this.db = db;
        }

        @Override
        public List<MediaBrowserCompat.MediaItem> getArtists() {
            final List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
            try {
                // Each artist becomes a browsable item with its JSON in the extras; missing
                // information gives an empty subtitle. A failed query returns what was built so
                // far.
                for (final Artist artist : BaseModel.getAll(db, Artist.class)) {
                    final Bundle extras = new Bundle();
                    extras.putString("MEDIADESCRIPTION_EXTRA_ARTIST_JSON", artist.getJSONString());
                    items.add(browsable(ArgumentUtils.buildMediaId("__ARTIST__", String.valueOf(artist.id)), artist.name,
                            artist.information != null ? artist.information : "",
                            artist.imageURLString, extras));
                }
            } catch (final SQLException e) {
                serviceLogger.error("getArtists()", "query failed", e);
            }
            return items;
        }

        @Override
        public List<MediaBrowserCompat.MediaItem> getPlaylistItems(final String playlistName, final int artistId) {
            final List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
            // The tracks' context id carries the artist id, and loadQueue recognises its playlist
            // type when a track is played.
            final String playlistMediaId = ArgumentUtils.buildMediaId("__PLAYLIST__", String.valueOf(artistId));
            for (final Content track : loadPlaylist(db, playlistName, artistId)) {
                items.add(playable(playlistMediaId, track));
            }
            return items;
        }

        @Override
        public List<MediaBrowserCompat.MediaItem> getArtistItems(final String baseBrowseId, final String artistId, final Integer albumId,
                                                                 final Integer categoryId, final boolean allowLogging) {
            final List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
            try {
                // each album is followed by its tracks; one album (albumId) lists itself first, a category (categoryId) its own albums
                final List<ContentCollection> albums = albumId != null
                        ? Collections.singletonList(BaseModel.getDao(db, ContentCollection.class).queryForId(albumId))
                        : ContentCollection.getContentCollectionsForArtistWithContentType(db, Integer.valueOf(artistId), Content.ContentType.AUDIO);
                final Set<Integer> inCategory = new HashSet<>();
                if (categoryId != null) {
                    for (final ContentCollectionsInCategory placed : BaseModel.getDao(db, ContentCollectionsInCategory.class).queryForEq("category_id", categoryId)) {
                        inCategory.add(placed.contentCollection.getId());
                    }
                }
                for (final ContentCollection album : albums) {
                    if (album == null || categoryId != null && !inCategory.contains(album.getId())) {
                        continue;
                    }
                    final String albumMediaId = ArgumentUtils.buildMediaId("__ARTIST__", artistId, "__ALBUM__", String.valueOf(album.getId()));
                    final Bundle extras = new Bundle();
                    // A null offline flag counts as false.
                    extras.putBoolean("MEDIADESCRIPTION_EXTRA_ALBUM_OFFLINE_REQUESTED", Boolean.TRUE.equals(album.getOfflineSyncRequested()));
                    extras.putBoolean("MEDIADESCRIPTION_EXTRA_IS_NEWS", album.isNews());
                    items.add(browsable(albumMediaId, album.getTitle(), null, album.getImageUrl(), extras));
                    // Each track follows its album and carries the album's media id as its
                    // context.
                    for (final Content track : ContentInCollection.getAllContentWithinCollectionForCollectionId(db, album.getId(), false)) {
                        items.add(playable(albumMediaId, track));
                    }
                }
            } catch (final SQLException | NumberFormatException e) {
                serviceLogger.error("getArtistItems()", "query failed for '" + baseBrowseId + "'", e);
            }
            return items;
        }

        @Override
        public List<MediaBrowserCompat.MediaItem> getCategoryItems(final String artistId, final MediaItemBrowser.CategoryType categoryType) {
            final List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
            try {
                final Dao<Category, Integer> dao = BaseModel.getDao(db, Category.class);
                for (final Category category : Category.getCategoriesForArtist(dao, Integer.valueOf(artistId))) {
                    items.add(browsable(ArgumentUtils.buildMediaId("__ARTIST__", artistId, "__CATEGORY_AUDIO__", String.valueOf(category.id)),
                            category.title, null, null, null));
                }
            } catch (final SQLException | NumberFormatException e) {
                serviceLogger.error("getCategoryItems()", "query failed for artist '" + artistId + "'", e);
            }
            return items;
        }

        private static MediaBrowserCompat.MediaItem browsable(final String mediaId, final String title, final String subtitle,
                                                              final String iconUrl, final Bundle extras) {
            return new MediaBrowserCompat.MediaItem(description(mediaId, title, subtitle, iconUrl, extras), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
        }

        private static MediaBrowserCompat.MediaItem playable(final String contextMediaId, final Content track) {
            // The track's media id is built with the list's media id as its context, which
            // loadQueue and buildMetadata later read back.
            final String mediaId = ArgumentUtils.createMediaId(String.valueOf(track.getId()), new String[]{contextMediaId});
            return new MediaBrowserCompat.MediaItem(description(mediaId, track.getTitle(), track.getPerformerNamesString(),
                    track.getCoverImageUrl(), null), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
        }

        private static MediaDescriptionCompat description(final String mediaId, final String title, final String subtitle,
                                                          final String iconUrl, final Bundle extras) {
            return new MediaDescriptionCompat.Builder()
                    .setMediaId(mediaId)
                    .setTitle(title)
                    .setSubtitle(subtitle)
                    .setIconUri(iconUrl == null ? null : Uri.parse(iconUrl))
                    .setExtras(extras)
                    .build();
        }
    }

    /**
     * The playlist's tracks of one artist, in playlist order.
     */
    static List<Content> loadPlaylist(final OrmLiteWrapper db, final String playlistName, final Integer artistId) {
        final List<Content> tracks = new ArrayList<>();
        try {
            final Dao<Playlist, String> playlistDao = BaseModel.getDao(db, Playlist.class);
            final Playlist playlist = Playlist.getOneByName(playlistDao, playlistName);
            if (playlist != null && playlist.trackIds != null) {
                final Dao<Content, Integer> contentDao = BaseModel.getDao(db, Content.class);
                // Keeps playlist order; tracks no longer stored are skipped, and so are tracks of
                // other artists when an artist id is given. For example, ids [4, 9, 12] with 9
                // missing and 12 from another artist give [4].
                for (final Integer trackId : playlist.trackIds) {
                    final Content track = contentDao.queryForId(trackId);
                    if (track != null && (artistId == null || artistId.equals(track.getArtistId()))) {
                        tracks.add(track);
                    }
                }
            }
        } catch (final SQLException e) {
            serviceLogger.error("loadPlaylist()", "query failed for '" + playlistName + "'", e);
        }
        return tracks;
    }

    // Offline albums

    /**
     * Marks the album of the item for offline download, or clears the mark and deletes its downloads.
     * Sent twice for one tap (also as the session's custom action), so it only sets the wanted state.
     */
    public static void sendOffline(final MediaBrowserCompat.MediaItem mediaItem, final boolean requestOffline) {
        if (mediaItem != null) {
            // A null item is ignored.
            setAlbumOffline(LanlaRixPlayerApplication.getLanlaRixPlayerApplication(), mediaItem.getMediaId(), requestOffline);
        }
    }

    static void setAlbumOffline(final LanlaRixPlayerApplication app, final String contextualMediaId, final boolean requestOffline) {
        final Integer albumId = ArgumentUtils.albumIdFrom(contextualMediaId);
        // A media id without an album only logs a warning.
        if (albumId == null) {
            if (serviceLogger.isWarnEnabled()) serviceLogger.warn("setAlbumOffline()", "no album in media id '" + contextualMediaId + "'");
            return;
        }
        // On: marks the album and queues its tracks for download; off: deletes them and clears the mark.
        app.getSyncManager().setAlbumOffline(albumId, requestOffline, app.getDownloadHelper(), null, null);
    }

    // Playback

    private final class SessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            // Before any pick, play all audio tracks; after a stop or with an idle player the
            // current track is prepared again; otherwise playback simply resumes.
            if (queueIndex < 0) {
                // Nothing picked yet: play all tracks.
                onPlayFromSearch(null, null);
            } else if (playback.getExoPlayerState() == com.google.android.exoplayer2.Player.STATE_IDLE
                    || playback.getPlaybackState() == PlaybackStateCompat.STATE_STOPPED) {
                playCurrent();
            } else {
                // Started first, so the service keeps running when clients unbind.
                startSelf();
                playback.setPlayWhenReady(true);
            }
        }

        @Override
        public void onPause() {
            // The new state reaches the session through PlaybackCallback.
            playback.setPlayWhenReady(false);
        }

        @Override
        public void onStop() {
            handleStop();
        }

        @Override
        public void onSeekTo(final long position) {
            playback.seekTo((int) position);
            // Published at once so clients see the new position.
            publishPlaybackState();
        }

        @Override
        public void onSkipToNext() {
            // On the last track this does nothing.
            if (queueIndex + 1 < queue.size()) {
                queueIndex++;
                playCurrent();
            }
        }

        @Override
        public void onSkipToPrevious() {
            // Within the first seconds of a track, go to the one before; later, restart it.
            if (playback.getCurrentPosition() > 3000 || queueIndex <= 0) {
                playback.seekTo(0);
                publishPlaybackState();
            } else {
                queueIndex--;
                playCurrent();
            }
        }

        @Override
        public void onPlayFromMediaId(final String mediaId, final Bundle extras) {
            requestSource = extras == null ? null : extras.getString(REQUEST_SOURCE);
            final Integer trackId = ArgumentUtils.trackIdFrom(mediaId);
            // A media id without a track id gives an empty list, which leads to the not-found
            // error below.
            final List<Content> tracks = trackId == null ? Collections.<Content>emptyList() : loadQueue(mediaId);
            int index = -1;
            // Finds the picked track in the list it came from; with duplicates, the last match
            // wins. For an album [11, 12, 13] and track 12 the index is 1.
            for (int i = 0; i < tracks.size(); i++) {
                if (trackId.equals(tracks.get(i).getId())) {
                    index = i;
                }
            }
            // A track missing from its list, or a list that failed to load, is played alone as a
            // one-track queue.
            if (index < 0) {
                final Content track = trackId == null ? null : loadTrack(trackId);
                if (track == null) {
                    setError(R.string.error_track_not_found, "no track for media id '" + mediaId + "'");
                    return;
                }
                setQueue(Collections.singletonList(track), 0, mediaId);
            } else {
                setQueue(tracks, index, mediaId);
            }
            playCurrent();
        }

        @Override
        public void onPlayFromSearch(final String query, final Bundle extras) {
            requestSource = extras == null ? null : extras.getString(REQUEST_SOURCE);
            final List<Content> tracks = searchTracks(query);
            // A search without results reports the error and leaves the previous queue in place.
            if (tracks.isEmpty()) {
                setError(R.string.error_track_not_found, "no track found for '" + query + "'");
                return;
            }
            setQueue(tracks, 0, null);
            playCurrent();
        }

        @Override
        public void onCustomAction(final String action, final Bundle extras) {
            // Carries the same request as sendOffline; other actions and missing extras are
            // ignored.
            if (CUSTOM_ACTION_OFFLINE.equals(action) && extras != null) {
                setAlbumOffline(getPlayerApplication(), extras.getString("CUSTOM_ACTION_BUNDLE_KEY_CONTEXTUAL_MEDIA_ID"),
                        extras.getBoolean("CUSTOM_ACTION_BUNDLE_KEY_REQUEST_OFFLINE"));
            }
        }
    }

    private final class PlaybackCallback implements PlaybackController.PlaybackListener {
        @Override
        public void onPlaybackState(final int state) {
            onPlaybackStateChanged(state);
        }

        @Override
        public void onPlaybackEnded() {
            // After the last track nothing more plays.
            if (queueIndex + 1 < queue.size()) {
                queueIndex++;
                playCurrent();
            }
        }

        @Override
        public void onPlayerInstanceChanged(final SimpleExoPlayer player) {
        }

        @Override
        public boolean shouldRetry() {
            // Returns false for every error.
            return false;
        }

        @Override
        public void onVideoSizeChanged(final int width, final int height, final float pixelWidthHeightRatio) {
        }

        @Override
        public void onError(final String message) {
            // Every player error is reported as a failed playback.
            setError(R.string.error_playback_failed, message);
        }

        @Override
        public void onError(final String message, final Throwable error) {
            serviceLogger.warn("onError()", message, error);
            setError(R.string.error_playback_failed, message);
        }
    }

    private void setQueue(final List<Content> tracks, final int index, final String mediaId) {
        // The list is stored as passed, not copied.
        queue = tracks;
        queueIndex = index;
        queueMediaId = mediaId;
    }

    /**
     * Publishes the metadata of the queue's current track and plays its url: the track's media url,
     * or else the stream url the API gives for it.
     */
    private void playCurrent() {
        // Callers set a valid queueIndex first; queue.get throws otherwise.
        errorStringResId = null;
        final Content track = queue.get(queueIndex);
        startSelf();
        session.setActive(true);
        // A track with its own media url plays without asking the API.
        if (!TextUtils.isEmpty(track.getMediaUrl())) {
            prepare(track, track.getMediaUrl());
            return;
        }
        // Clients see the connecting state while the stream url is requested.
        playback.setPlaybackState(PlaybackStateCompat.STATE_CONNECTING);
        // The request runs on the io scheduler and the answer is handled on the main thread.
        getPlayerApplication().getApi().getVideoStream(track.getId(), track.getArtistId(), "http")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new rx.functions.Action1<StreamUrlResponse>() {
                    @Override
                    public void call(final StreamUrlResponse response) {
                        // Drops an answer for a track that is no longer current.
                        if (!isCurrent(track)) {
                            return;
                        }
                        if (response == null || TextUtils.isEmpty(response.url)) {
                            setError(R.string.error_playback_failed, "no stream url for track " + track.getId());
                        } else {
                            prepare(track, response.url);
                        }
                    }
                }, new rx.functions.Action1<Throwable>() {
                    @Override
                    public void call(final Throwable e) {
                        serviceLogger.warn("playCurrent()", "stream url request failed for track " + track.getId(), e);
                        if (isCurrent(track)) {
                            setError(R.string.error_playback_failed, e.getMessage());
                        }
                    }
                });
    }

    /** Whether the track is still the queue's current one: a late answer for a skipped track is dropped. */
    private boolean isCurrent(final Content track) {
        // Compares object identity: a queue rebuilt from a new query holds new Content objects, so
        // even an answer for the same track id is dropped.
        return queue.size() > queueIndex && queue.get(queueIndex) == track;
    }

    private void prepare(final Content track, final String url) {
        // The session gets the metadata before the player is prepared.
        currentMetadata = buildMetadata(track, url, null);
        session.setMetadata(currentMetadata);
        playback.prepare(currentMetadata, null);
    }

    private MediaMetadataCompat buildMetadata(final Content track, final String url, final Long updatedPropertiesMask) {
        final OrmLiteWrapper db = getPlayerApplication().getHelper();
        // Keeps queueMediaId when it names this track; otherwise builds a new id for this track
        // whose context is the part of queueMediaId before its first "|", or null for a search
        // queue.
        final String mediaId = queueMediaId != null && track.getId().equals(ArgumentUtils.trackIdFrom(queueMediaId))
                ? queueMediaId : ArgumentUtils.createMediaId(String.valueOf(track.getId()), new String[]{queueMediaId == null ? null
                : queueMediaId.split("\\|")[0]});
        String album = null;
        String artUrl = track.getCoverImageUrl();
        String artistName = null;
        try {
            final Integer albumId = ArgumentUtils.albumIdFrom(mediaId);
            // Takes the album from the media id, else the most recent collection containing the
            // track; the album image stands in when the track has no cover.
            final ContentCollection collection = albumId != null ? ContentCollection.getContentCollectionById(db, albumId)
                    : ContentInCollection.getMostRecentContentCollectionThatFeaturesContentId(db, track.getId());
            if (collection != null) {
                album = collection.getTitle();
                if (artUrl == null) artUrl = collection.getImageUrl();
            }
            final Artist artist = track.getArtistId() == null ? null : Artist.getDao(db).queryForId(track.getArtistId());
            if (artist != null) artistName = artist.name;
        } catch (final SQLException e) {
            serviceLogger.warn("buildMetadata()", "could not read album or artist of track " + track.getId(), e);
        }
        // Falls back to the artist's name when the track lists no performers.
        final String performers = TextUtils.isEmpty(track.getPerformerNamesString()) ? artistName : track.getPerformerNamesString();
        final MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, url)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, track.getTitle())
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, performers)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, artUrl)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, artUrl)
                .putLong(ArgumentUtils.METADATA_KEY_IS_ONLINE, url.startsWith("http") ? 1L : 0L);
        // The player's duration is used only when updating with a mask and when it is known;
        // otherwise the stored duration is multiplied by 1000 (215 becomes 215000), or -1 when
        // none is stored.
        final long duration = playback.getDuration() > 0 && updatedPropertiesMask != null ? playback.getDuration()
                : track.getDuration() == null ? -1L : track.getDuration() * 1000L;
        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
        if (updatedPropertiesMask != null) {
            builder.putLong(UPDATED_PROPERTIES_MASK, updatedPropertiesMask);
        }
        return builder.build();
    }

    private Content loadTrack(final Integer trackId) {
        try {
            return BaseModel.<Content, Integer>getDao(getPlayerApplication().getHelper(), Content.class).queryForId(trackId);
        } catch (final SQLException e) {
            serviceLogger.error("loadTrack()", "query failed for track " + trackId, e);
            return null;
        }
    }

    /**
     * The list a track was picked from: its album, the playlist, or all audio of its artist.
     */
    private List<Content> loadQueue(final String mediaId) {
        final OrmLiteWrapper db = getPlayerApplication().getHelper();
        try {
            // Tried in order: album, favourites playlist, all audio of the artist; errors and
            // unmatched ids give an empty list.
            final Integer albumId = ArgumentUtils.albumIdFrom(mediaId);
            if (albumId != null) {
                return ContentInCollection.getAllContentWithinCollectionForCollectionId(db, albumId, false);
            }
            if ("__PLAYLIST__".equals(ArgumentUtils.getMediaIdType(mediaId))) {
                return loadPlaylist(db, "favourites", ArgumentUtils.parseArtistId(mediaId));
            }
            final Integer artistId = ArgumentUtils.parseArtistId(mediaId);
            if (artistId != null) {
                return Content.getContentsForArtistOfContentType(db, artistId, Content.ContentType.AUDIO);
            }
        } catch (final SQLException e) {
            serviceLogger.error("loadQueue()", "query failed for '" + mediaId + "'", e);
        }
        return Collections.emptyList();
    }

    /**
     * Audio tracks whose title or performers contain the query; every audio track for an empty
     * query.
     */
    private List<Content> searchTracks(final String query) {
        try {
            final Dao<Content, Integer> dao = BaseModel.getDao(getPlayerApplication().getHelper(), Content.class);
            if (TextUtils.isEmpty(query)) {
                // An empty or null query returns every audio track.
                return dao.queryForEq("contentType", Content.ContentType.AUDIO.getCharType());
            }
            // The trimmed query is wrapped in % and bound through SelectArg; % and _ typed by the
            // user still act as LIKE wildcards.
            final String pattern = "%" + query.trim() + "%";
            final Where<Content, Integer> where = dao.queryBuilder().where();
            where.and(where.eq("contentType", Content.ContentType.AUDIO.getCharType()),
                    where.or(where.like("title", new SelectArg(pattern)), where.like("performerNamesString", new SelectArg(pattern))));
            return where.query();
        } catch (final SQLException e) {
            serviceLogger.error("searchTracks()", "query failed for '" + query + "'", e);
            return Collections.emptyList();
        }
    }

    /**
     * Keeps the service running while it plays, also when no client is bound. Started once, so a
     * paused service in the background is not started again.
     */
    private void startSelf() {
        // Starting again would restart a paused service in the background, so it happens once
        // until handleStop.
        if (!started) {
            startService(new Intent(getApplicationContext(), MusicService.class));
            started = true;
        }
    }

    private void handleStop() {
        // The queue is kept, so a later onPlay prepares the current track again.
        playback.stop();
        session.setActive(false);
        if (mediaNotificationManager != null) {
            mediaNotificationManager.cancelNotification();
        }
        stopSelf();
        started = false;
    }

    private void onPlaybackStateChanged(final int state) {
        // Only while playing and when the player's duration differs from the one published.
        if (state == PlaybackStateCompat.STATE_PLAYING && currentMetadata != null && playback.getDuration() > 0
                && playback.getDuration() != currentMetadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)) {
            // Tell the notification that only the duration changed.
            currentMetadata = buildMetadata(queue.get(queueIndex), currentMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI), 2L);
            session.setMetadata(currentMetadata);
        }
        publishPlaybackState();
        // Only PLAYING counts as ready; buffering reports false.
        getPlayerApplication().setMediaReady(state == PlaybackStateCompat.STATE_PLAYING);
        if (mediaNotificationManager == null) {
            return;
        }
        // Stopped and error states leave the notification as it is here.
        if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING) {
            mediaNotificationManager.updateNotification();
        } else if (state == PlaybackStateCompat.STATE_PAUSED) {
            // Lets the paused notification be swiped away.
            stopForeground(false);
            mediaNotificationManager.markForegroundInactive();
        }
    }

    private void setError(final int stringResId, final String message) {
        // The message reaches clients with the next published state, which attaches it when the
        // state is STATE_ERROR.
        errorStringResId = stringResId;
        serviceLogger.warn("setError()", getString(stringResId) + ": " + message);
        playback.setPlayWhenReady(false);
        playback.setPlaybackState(PlaybackStateCompat.STATE_ERROR);
    }

    private void publishPlaybackState() {
        // These actions are always offered; previous needs an earlier track and next a later one.
        // With three tracks, index 0 offers only next and index 2 only previous.
        long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE
                | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SEEK_TO
                | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;
        if (queueIndex > 0) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        if (queueIndex >= 0 && queueIndex + 1 < queue.size()) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        final int state = playback.getPlaybackState();
        final PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, playback.getCurrentPosition(), 1.0f);
        if (state == PlaybackStateCompat.STATE_ERROR && errorStringResId != null) {
            final Bundle extras = new Bundle();
            // The request source lets the screen that asked for playback recognise its own error.
            extras.putString(REQUEST_SOURCE, requestSource);
            extras.putInt(ERROR_STRING_RES_ID, errorStringResId);
            builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, getString(errorStringResId));
            builder.setExtras(extras);
        }
        session.setPlaybackState(builder.build());
    }
}
