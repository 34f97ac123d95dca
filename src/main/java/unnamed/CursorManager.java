package unnamed;

import android.database.Cursor;
import android.util.SparseArray;

import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the cursors of several loaders and hands on one {@link OrmLiteCursor} holding them, in the
 * order the loader ids were registered, each time one of them loads or resets.
 */
public abstract class CursorManager {
    private final List<Integer> loaderIds = new ArrayList<>();
    private final Map<Loader<?>, Integer> loaderIdsByLoader = new HashMap<>();
    private final SparseArray<Cursor> cursors = new SparseArray<>();

    public abstract void onCursorChanged(OrmLiteCursor cursor);

    public void registerLoaderId(int loaderId) {
        if (!loaderIds.contains(loaderId)) {
            loaderIds.add(loaderId);
        }
    }

    public void onLoaderCreated(Loader<?> loader, int loaderId, int viewType) {
        loaderIdsByLoader.put(loader, loaderId);
    }

    public void onLoadFinished(Loader<?> loader, Cursor cursor) {
        Integer loaderId = loaderIdsByLoader.get(loader);
        if (loaderId == null) {
            loaderId = loader.getId();
        }
        cursors.put(loaderId, cursor);
        publish();
    }

    public void onLoaderReset(int loaderId) {
        cursors.remove(loaderId);
        publish();
    }

    /** Forgets the loaders and their cursors; the cursors stay with their loaders. */
    public void release() {
        cursors.clear();
        loaderIdsByLoader.clear();
        loaderIds.clear();
    }

    private void publish() {
        List<Cursor> loaded = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        for (Integer loaderId : loaderIds) {
            Cursor cursor = cursors.get(loaderId);
            if (cursor != null && !cursor.isClosed()) {
                loaded.add(cursor);
                ids.add(loaderId);
            }
        }
        int[] idArray = new int[ids.size()];
        for (int i = 0; i < idArray.length; i++) {
            idArray[i] = ids.get(i);
        }
        onCursorChanged(new OrmLiteCursor(loaded.toArray(new Cursor[0]), idArray));
    }
}
