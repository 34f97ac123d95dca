package com.lanlarix.kit.database.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import unnamed.BaseModel;
import unnamed.OrmLiteWrapper;

/**
 * Legacy album table of older installs. The sync copies its offline flags into ContentCollection
 * and drops it; new installs never create it.
 */
@DatabaseTable(tableName = "album")
public class Album {

    @DatabaseField(id = true)
    public Integer id;
    @DatabaseField(index = true)
    public Integer artistId;
    @DatabaseField
    public String title;
    @DatabaseField
    public Boolean offlineSyncRequested;

    public Album() {
    }

    public static Dao<Album, Integer> getDao(OrmLiteWrapper ormLiteWrapper) {
        return BaseModel.getDao(ormLiteWrapper, Album.class);
    }

    public static List<Album> getAlbumsForArtistThatAreMarkedForOfflineSync(Dao<Album, Integer> dao, Integer artistId) throws SQLException {
        return dao.queryBuilder().where()
                .eq("artistId", artistId)
                .and().eq("offlineSyncRequested", true)
                .query();
    }
}
