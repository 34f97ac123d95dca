/*
 * ORMLite join row that links one content item to one channel bundle, with static helpers that
 * fetch its DAO and bulk-delete links by content id or by bundle id. Each delete helper builds a
 * DELETE with a WHERE on one foreign-key column and returns the number of rows removed. Companion
 * forwards getDao to the static method, so both call styles reach the same DAO.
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
 * Links a content item to a bundle that holds it.
 */
@DatabaseTable(tableName = "contentinbundle")
public class ContentInBundle {

    /**
     * A single shared instance with a private constructor; its only method forwards to the static
     * getDao.
     */
    public static final Companion Companion = new Companion();

    @DatabaseField(generatedId = true)
    private Integer id;
    @DatabaseField(foreign = true, index = true)
    private Content content;
    @DatabaseField(foreign = true, index = true)
    private ChannelBundle channelBundle;

    public ContentInBundle() {
    }

    public ContentInBundle(Content content, ChannelBundle channelBundle) {
        this.content = content;
        this.channelBundle = channelBundle;
    }

    public Content getContent() {
        return content;
    }

    public ChannelBundle getChannelBundle() {
        return channelBundle;
    }

    public static Dao<ContentInBundle, Integer> getDao(OrmLiteWrapper ormLiteWrapper) {
        return BaseModel.getDao(ormLiteWrapper, ContentInBundle.class);
    }

    /**
     * content_id is ORMLite's default column name for the foreign field content (the field name
     * plus _id), so renaming the field also renames the column and breaks this string. Returns 0
     * when no link matches.
     */
    public static int deleteForContentId(Dao<ContentInBundle, Integer> dao, Integer contentId) throws SQLException {
        DeleteBuilder<ContentInBundle, Integer> deleteBuilder = dao.deleteBuilder();
        deleteBuilder.where().eq("content_id", contentId);
        return deleteBuilder.delete();
    }

    /**
     * Filters on channelBundle_id, the default column for the channelBundle field. Only link rows
     * are removed; the ChannelBundle row itself stays.
     */
    public static int deleteForBundleId(Dao<ContentInBundle, Integer> dao, Integer bundleId) throws SQLException {
        DeleteBuilder<ContentInBundle, Integer> deleteBuilder = dao.deleteBuilder();
        deleteBuilder.where().eq("channelBundle_id", bundleId);
        return deleteBuilder.delete();
    }

    public static final class Companion {

        private Companion() {
        }

        public Dao<ContentInBundle, Integer> getDao(OrmLiteWrapper ormLiteWrapper) {
            return ContentInBundle.getDao(ormLiteWrapper);
        }
    }
}
