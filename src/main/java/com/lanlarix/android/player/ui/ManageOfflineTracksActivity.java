/*
 * Lists the offline tracks reported by the download helper and re-reads them on every onResume;
 * the empty message and the remove button follow the list size. The remove button wraps
 * setArtistsOffline in an Observable that runs on the IO scheduler. Its progress items are
 * ignored, and on completion or error the list is refreshed on the main thread. startMovingTracks
 * is a separate static helper that shows a toast and subscribes the caller's move observable with
 * the same thread split.
 */
package com.lanlarix.android.player.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.R;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import unnamed.AppLog;
import unnamed.Logger;
import unnamed.OfflineTrack;

/** Lists the tracks saved for offline and removes all of them on request. */
public class ManageOfflineTracksActivity extends AppCompatActivity {
    private static final Logger logger = new Logger(ManageOfflineTracksActivity.class.getSimpleName());

    /**
     * Filled by showTracks; simple_list_item_1 shows each OfflineTrack through its toString.
     */
    private ArrayAdapter<OfflineTrack> adapter;
    private View emptyView;
    private View removeAllButton;
    /**
     * Kept only so onDestroy can unsubscribe a removal that is still running.
     */
    private Subscription removeSubscription;

    /** Moves the saved tracks to the other storage in the background; the subscriber hears when it ends. */
    public static void startMovingTracks(Activity activity, int trackCount, AppLog.ToolbarStyle destination,
            Observable<Integer> trackMove, Subscriber<Object> subscriber) {
        // The message string is only built when debug logging is enabled.
        if (logger.isDebugEnabled()) {
            logger.debug("moving " + trackCount + " tracks to " + destination);
        }
        Toast.makeText(activity, R.string.moving_tracks, Toast.LENGTH_SHORT).show();
        // The returned Subscription is not stored here, so only the caller's subscriber can stop
        // the move, by unsubscribing itself.
        trackMove.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((LanlaRixPlayerApplication) getApplication()).applyThemeToActivity(this, null);
        super.onCreate(savedInstanceState);
        setTitle(R.string.manage_offline_title);
        setContentView(R.layout.activity_manage_offline);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.offline_tracks)).setAdapter(adapter);
        emptyView = findViewById(R.id.offline_empty);
        removeAllButton = findViewById(R.id.remove_all_downloads);
        removeAllButton.setOnClickListener(v -> removeAllDownloads());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reading on every resume picks up downloads that changed while the screen was hidden.
        showTracks();
    }

    private void showTracks() {
        List<OfflineTrack> tracks = getPlayerApplication().getDownloadHelper().getOfflineTracks();
        adapter.clear();
        adapter.addAll(tracks);
        emptyView.setVisibility(tracks.isEmpty() ? View.VISIBLE : View.GONE);
        // With no tracks the button is disabled, so a removal cannot start when there is nothing
        // to remove.
        removeAllButton.setEnabled(!tracks.isEmpty());
    }

    /** Takes every album off offline and deletes the saved tracks. */
    private void removeAllDownloads() {
        final LanlaRixPlayerApplication app = getPlayerApplication();
        // Disabled at once to block a second tap; showTracks enables it again afterwards only if
        // tracks remain.
        removeAllButton.setEnabled(false);
        // Nothing runs until subscribe. Then setArtistsOffline is called on an IO thread with the
        // subscriber, and whatever it emits, completes or fails with reaches the callbacks below
        // on the main thread.
        removeSubscription = Observable.<AppLog.DownloadCallback>create(subscriber ->
                        app.getSyncManager().setArtistsOffline(null, app.getDownloadHelper(), subscriber, null))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ignored -> { }, error -> {
                    if (logger.isErrorEnabled()) {
                        logger.error("removeAllDownloads()", "could not remove the downloads", error);
                    }
                    showTracks();
                }, this::showTracks);
    }

    private LanlaRixPlayerApplication getPlayerApplication() {
        return (LanlaRixPlayerApplication) getApplication();
    }

    @Override
    protected void onDestroy() {
        if (removeSubscription != null) {
            removeSubscription.unsubscribe();
        }
        super.onDestroy();
    }
}
