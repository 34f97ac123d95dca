package com.lanlarix.kit.database.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import unnamed.BaseModel;
import unnamed.OrmLiteWrapper;

/**
 * A channel's video: a YouTube link (source "youtube") or a video streamed from the API (source
 * "lanlarix", whose stream URL is fetched at play time).
 */
@DatabaseTable(tableName = "video")
public class Video extends BaseModel<Integer> {

    /** The stored columns, in table order. */
    static final String[] COLUMNS = {"id", "artistId", "title", "url", "thumbnail", "source", "createdAt",
            "updatedAt", "body", "isFreeTier", "commentsEnabled"};

    @DatabaseField(id = true)
    public Integer id;
    @DatabaseField(index = true)
    public Integer artistId;
    @DatabaseField
    public String title;
    @DatabaseField
    public String url;
    @DatabaseField
    public String thumbnail;
    @DatabaseField
    public String source;
    @DatabaseField
    public Long createdAt;
    @DatabaseField
    public Long updatedAt;
    @DatabaseField
    public String body;
    @DatabaseField
    public Boolean isFreeTier;
    @DatabaseField
    public Boolean commentsEnabled;

    // API only
    public String bodyHtml;
    public List<String> bundleUniqueNames;

    public Video() {
    }

    /** Never null. */
    public List<String> getBundleUniqueNames() {
        if (bundleUniqueNames == null) {
            bundleUniqueNames = new ArrayList<>();
        }
        return bundleUniqueNames;
    }

    /** Loads the names of this video's bundles from the VideosInBundle rows. */
    public void setBundleUniqueNames(OrmLiteWrapper ormLiteWrapper) throws SQLException {
        QueryBuilder<VideosInBundle, Integer> linkQb = VideosInBundle.getDao(ormLiteWrapper).queryBuilder();
        linkQb.where().eq("video_id", id);
        bundleUniqueNames = ChannelBundle.getUniqueNamesJoinedWith(ormLiteWrapper, linkQb);
    }

    public static List<Video> getVideosForArtist(Dao<Video, Integer> dao, Integer artistId) throws SQLException {
        return dao.queryForEq("artistId", artistId);
    }

    /** "Video.id, Video.artistId, ..." */
    public static String getAllColumnNamesWithTableName() {
        return getAllColumnNamesAsString("Video.");
    }

    /** The stored column names, each after the prefix, joined with ", ". */
    public static String getAllColumnNamesAsString(String prefix) {
        StringBuilder sb = new StringBuilder();
        for (String column : COLUMNS) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(prefix == null ? "" : prefix).append(column);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "Video{id=" + id + ", title='" + title + "', source='" + source + "'}";
    }
}
