/*
 * ORMLite model of a channel's video collection, also used as a header item, with accessors that
 * turn stored encodings into typed values. The free-tier state is stored as an enum ordinal in the
 * freeTierState column and read back with a range check. The bundles holding at least one of the
 * collection's videos are stored as one CSV string and split by ContentCollection.splitCsv. items
 * is filled only from the API and is not a column.
 */
package com.lanlarix.kit.database.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import unnamed.BaseModel;
import unnamed.HeaderItem;

/**
 * A channel's collection of videos.
 */
@DatabaseTable(tableName = "videocollection")
public class VideoCollection extends BaseModel<Integer> implements HeaderItem {

    @DatabaseField(id = true)
    public Integer id;
    @DatabaseField(index = true)
    public Integer artistId;
    @DatabaseField
    public String title;
    @DatabaseField
    public String imageUrl;
    @DatabaseField
    public Integer position;
    /** Ordinal of a ContentCollection.FreeTierState. */
    @DatabaseField(columnName = "freeTierState")
    public Integer freeTierStateInt;
    @DatabaseField
    public String atLeastOneVideoOnBundlesCSV;

    // API only: the video ids in order
    public List<Integer> items = new ArrayList<>();

    public VideoCollection() {
    }

    /**
     * Falls back to NONE for null or an out-of-range ordinal; for example, a stored 7 reads as
     * NONE when the enum has fewer than eight constants. Reordering the enum constants changes
     * what stored ordinals mean.
     */
    public ContentCollection.FreeTierState getFreeTierState() {
        if (freeTierStateInt == null || freeTierStateInt < 0
                || freeTierStateInt >= ContentCollection.FreeTierState.values().length) {
            return ContentCollection.FreeTierState.NONE;
        }
        return ContentCollection.FreeTierState.values()[freeTierStateInt];
    }

    public void setFreeTierState(ContentCollection.FreeTierState freeTierState) {
        // Null clears the column, and the getter then reads it as NONE.
        freeTierStateInt = freeTierState == null ? null : freeTierState.ordinal();
    }

    public void setAtLeastOneVideoOnBundlesCSV(String csv) {
        atLeastOneVideoOnBundlesCSV = csv;
    }

    /** Unique names of the bundles holding at least one of the collection's videos. */
    public Collection<String> getAtLeastOneVideoOnBundles() {
        // Splits the stored string on every call; the result is not cached.
        return ContentCollection.splitCsv(atLeastOneVideoOnBundlesCSV);
    }

    /** Alias under which a joined query selects VideoCollection.<column>. */
    public static String getColumnAlias(String column) {
        // For example, "title" gives "VideoCollection__title". The prefix and double underscore
        // must match the alias the joined query writes.
        return "VideoCollection__" + column;
    }

    public static List<VideoCollection> getVideoCollectionsForArtist(Dao<VideoCollection, Integer> dao, Integer artistId) throws SQLException {
        // An equality query on the indexed artistId column; a channel with no collections gives an
        // empty list.
        return dao.queryForEq("artistId", artistId);
    }

    @Override
    public String toString() {
        return "VideoCollection{id=" + id + ", title='" + title + "'}";
    }
}
