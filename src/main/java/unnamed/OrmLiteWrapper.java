package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnectionProxy;
import com.j256.ormlite.table.TableUtils;
import com.lanlarix.kit.database.model.Artist;
import com.lanlarix.kit.database.model.Category;
import com.lanlarix.kit.database.model.ChannelBundle;
import com.lanlarix.kit.database.model.Content;
import com.lanlarix.kit.database.model.ContentCollection;
import com.lanlarix.kit.database.model.ContentCollectionsInCategory;
import com.lanlarix.kit.database.model.ContentInBundle;
import com.lanlarix.kit.database.model.ContentInCollection;
import com.lanlarix.kit.database.model.Playlist;
import com.lanlarix.kit.database.model.TracksInBundle;
import com.lanlarix.kit.database.model.Video;
import com.lanlarix.kit.database.model.VideoCollection;
import com.lanlarix.kit.database.model.VideoCollectionsInCategory;
import com.lanlarix.kit.database.model.VideosInBundle;
import com.lanlarix.kit.database.model.VideosInCollection;

import java.sql.SQLException;
import java.sql.Savepoint;

/**
 * The app's SQLite database, through ORMLite. The legacy Album table is not created here; the
 * sync copies its offline flags and drops it when an older install still has it.
 */
public class OrmLiteWrapper extends OrmLiteSqliteOpenHelper {

    public static final String DATABASE_NAME = "lanlarix.db";
    public static final int DATABASE_VERSION = 25;

    private static final Logger LOG = new Logger("OrmLiteWrapper");

    static final Class<?>[] TABLES = {
            Artist.class,
            ChannelBundle.class,
            Category.class,
            Content.class,
            ContentCollection.class,
            ContentCollectionsInCategory.class,
            ContentInBundle.class,
            ContentInCollection.class,
            Playlist.class,
            TracksInBundle.class,
            Video.class,
            VideoCollection.class,
            VideoCollectionsInCategory.class,
            VideosInBundle.class,
            VideosInCollection.class
    };

    static {
        // ORMLite 5.1 on Android begins a transaction for a nested batch (the sync runs
        // callBatchTasks inside callBatchTasks) but its release does not end it, which leaves the
        // database held by the syncing thread. Releasing the save point commits it instead.
        AndroidConnectionSource.setDatabaseConnectionProxyFactory(connection -> new DatabaseConnectionProxy(connection) {
            @Override
            public void releaseSavePoint(Savepoint savePoint) throws SQLException {
                commit(savePoint);
            }
        });
    }

    public OrmLiteWrapper(Context context) {
        this(context, DATABASE_NAME);
    }

    /** A null name gives an in-memory database. */
    public OrmLiteWrapper(Context context, String databaseName) {
        super(context, databaseName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (SQLException e) {
            LOG.error("onCreate()", "could not create tables", e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * The catalogue is synced again from the API, so the tables are rebuilt; favourites that are
     * not yet synced are lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            LOG.error("onUpgrade()", "could not drop tables", e);
        }
        onCreate(database, connectionSource);
    }

    public <T, ID> Dao<T, ID> createDao(Class<T> clazz) throws SQLException {
        return DaoManager.createDao(getConnectionSource(), clazz);
    }
}
