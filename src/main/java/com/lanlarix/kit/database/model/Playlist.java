package com.lanlarix.kit.database.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A user's playlist ("favourites"): its track ids, and the ids changed locally that the API
 * has not taken yet.
 */
@DatabaseTable(tableName = "playlist")
public class Playlist {

    @DatabaseField(id = true)
    public String name;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ArrayList<Integer> trackIds;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public ArrayList<Integer> notSyncedTrackIds;

    public Playlist() {
    }

    public static Playlist getOneByName(Dao<Playlist, String> dao, String name) throws SQLException {
        List<Playlist> playlists = dao.queryForEq("name", name);
        return playlists.isEmpty() ? null : playlists.get(0);
    }
}
