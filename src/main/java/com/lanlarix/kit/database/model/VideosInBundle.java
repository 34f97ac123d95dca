/*
 * ORMLite join row that links one video to one channel bundle, with static helpers that fetch its
 * DAO and bulk-delete links by video id or by bundle id. Each delete helper issues a DELETE with a
 * WHERE on one foreign-key column and returns the removed-row count. Companion forwards getDao to
 * the static method, so both call styles get the same DAO.
 */
package com.lanlarix.kit.database.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import unnamed.BaseModel;
import unnamed.OrmLiteWrapper;

/**
 * Links a video to a bundle that holds it.
 */
@DatabaseTable(tableName = "videosinbundle")
public class VideosInBundle {

    /**
     * A single shared instance with a private constructor; its getDao forwards to the static
     * getDao.
     */
    public static final Companion Companion = new Companion();

    @DatabaseField(generatedId = true)
    private Integer id;
    @DatabaseField(foreign = true, index = true)
    private Video video;
    @DatabaseField(foreign = true, index = true)
    private ChannelBundle channelBundle;

    public VideosInBundle() {
    }

    public VideosInBundle(Video video, ChannelBundle channelBundle) {
        this.video = video;
        this.channelBundle = channelBundle;
    }

    public Video getVideo() {
        return video;
    }

    public ChannelBundle getChannelBundle() {
        return channelBundle;
    }

    public static Dao<VideosInBundle, Integer> getDao(OrmLiteWrapper ormLiteWrapper) {
        return BaseModel.getDao(ormLiteWrapper, VideosInBundle.class);
    }

    /**
     * video_id is ORMLite's default column for the video field (the field name plus _id), so
     * renaming the field breaks this string. Returns 0 when nothing matched.
     */
    public static int deleteForVideoId(Dao<VideosInBundle, Integer> dao, Integer videoId) throws SQLException {
        DeleteBuilder<VideosInBundle, Integer> deleteBuilder = dao.deleteBuilder();
        deleteBuilder.where().eq("video_id", videoId);
        return deleteBuilder.delete();
    }

    /**
     * Removes only the link rows on channelBundle_id; the bundle and its videos stay.
     */
    public static int deleteForBundleId(Dao<VideosInBundle, Integer> dao, Integer bundleId) throws SQLException {
        DeleteBuilder<VideosInBundle, Integer> deleteBuilder = dao.deleteBuilder();
        deleteBuilder.where().eq("channelBundle_id", bundleId);
        return deleteBuilder.delete();
    }

    public static final class Companion {

        private Companion() {
        }

        public Dao<VideosInBundle, Integer> getDao(OrmLiteWrapper ormLiteWrapper) {
            return VideosInBundle.getDao(ormLiteWrapper);
        }
    }
}
