/*
 * Buffers playback entries in memory and uploads them in batches on a background thread.
 * logPlayback appends a JSON entry while holding the lock on the pending list. flush copies the
 * list, posts the copy, and on success removes only the copied entries, so entries added during an
 * upload wait for the next flush. The uploading flag, guarded by the same lock, allows one upload
 * at a time; the static shutdown flag blocks flushes on every instance until a new manager's
 * constructor clears it.
 */
package com.lanlarix.kit.sync;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;
import unnamed.InternetChecker;
import unnamed.Logger;
import unnamed.OrmLiteWrapper;

/**
 * Keeps a log of what the user played and uploads it to the API (POST playback-logs) on flush.
 * After shutdown() nothing more is uploaded.
 */
public class PlaybackLogManager {

    private static final Logger LOG = new Logger("PlaybackLogManager");
    /**
     * Static and volatile so a set from any thread is seen by every instance; the constructor
     * resets it to false.
     */
    private static volatile boolean shutdown = false;

    private final InternetChecker.ApiHandlerState handlerState;
    private final InternetChecker internetChecker;
    /**
     * Also serves as the lock for uploading; entries stay here until an upload of them succeeds.
     */
    private final List<JsonObject> pending = new ArrayList<>();
    private boolean uploading = false;

    public PlaybackLogManager(OrmLiteWrapper database, InternetChecker.ApiHandlerState handlerState,
                              InternetChecker internetChecker) {
        this.handlerState = handlerState;
        this.internetChecker = internetChecker;
        shutdown = false;
    }

    public static void shutdown() {
        shutdown = true;
    }

    /** Records that the content was played for playedMs milliseconds. */
    public void logPlayback(Integer contentId, long playedMs) {
        JsonObject entry = new JsonObject();
        entry.addProperty("contentId", contentId);
        entry.addProperty("playedMs", playedMs);
        // Stored as whole seconds; for example, 5999 ms becomes 5.
        entry.addProperty("playedAt", System.currentTimeMillis() / 1000L);
        synchronized (pending) {
            pending.add(entry);
        }
    }

    /** Uploads the pending entries; they stay pending when offline or when the upload fails. */
    public void flush() {
        // Checked before taking the lock; returning here keeps every pending entry for a later
        // flush.
        if (shutdown || !handlerState.isOnline() || !internetChecker.isAuthenticated()) {
            return;
        }
        final JsonArray logs = new JsonArray();
        final List<JsonObject> sent;
        synchronized (pending) {
            // A flush that arrives during an upload returns at once, so only one upload runs.
            if (uploading || pending.isEmpty()) {
                return;
            }
            // Snapshot copy, so the upload works on fixed entries while logPlayback keeps
            // appending to the live list.
            sent = new ArrayList<>(pending);
            uploading = true;
        }
        for (JsonObject entry : sent) {
            logs.add(entry);
        }
        new Thread(() -> {
            try {
                Response<Void> response = internetChecker.getApiClient().postPlaybackLogs(logs).execute();
                if (response.isSuccessful()) {
                    synchronized (pending) {
                        // Removes only the uploaded entries. On a non-2xx answer nothing is
                        // removed, so the same batch is sent again on the next flush.
                        pending.removeAll(sent);
                    }
                }
            } catch (Exception e) {
                if (LOG.isWarnEnabled()) {
                    LOG.error("flush()", "could not upload playback log", e);
                }
            } finally {
                // Cleared in finally, so success, a failed status or an exception all allow a
                // later flush to start.
                synchronized (pending) {
                    uploading = false;
                }
            }
        }, "PlaybackLogFlush").start();
    }
}
