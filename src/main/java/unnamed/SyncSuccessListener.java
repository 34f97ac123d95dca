package unnamed;

/**
 * Told when a sync has run to the end.
 */
public interface SyncSuccessListener {
    void onSyncSuccess(UserProfile user, SyncManager.SyncStats syncStats);
}
