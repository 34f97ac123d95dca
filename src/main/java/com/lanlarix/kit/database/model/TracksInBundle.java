/*
 * ORMLite row that links a track to a channel bundle. The track is kept as a bare indexed id
 * rather than a foreign object. Its one helper removes every row for a bundle id and returns how
 * many rows went.
 */
package com.lanlarix.kit.database.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * Legacy link of a track to a bundle; the sync only clears it when a bundle goes.
 */
@DatabaseTable(tableName = "tracksinbundle")
public class TracksInBundle {

    @DatabaseField(generatedId = true)
    private Integer id;
    @DatabaseField(index = true)
    private Integer trackId;
    @DatabaseField(foreign = true, index = true)
    private ChannelBundle channelBundle;

    public TracksInBundle() {
    }

    /**
     * Matches on channelBundle_id, the default column for the channelBundle field. Returns 0 when
     * the bundle has no track rows.
     */
    public static int deleteForBundleId(Dao<TracksInBundle, Integer> dao, Integer bundleId) throws SQLException {
        DeleteBuilder<TracksInBundle, Integer> deleteBuilder = dao.deleteBuilder();
        deleteBuilder.where().eq("channelBundle_id", bundleId);
        return deleteBuilder.delete();
    }
}
