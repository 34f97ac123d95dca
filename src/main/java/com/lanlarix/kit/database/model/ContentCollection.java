/*
 * Maps the contentcollection table through ORMLite and serves as a list header through HeaderItem.
 * The content ids come only from the API, while the names of the bundles holding the collection's
 * items are stored in one comma-separated column and split on read by splitCsv. The static queries
 * look collections up by id, by type, or by channel and type. updateOfflineSyncFromAlbumId writes
 * the read-only offline flag with raw SQL. Companion builds the column aliases a joined query uses
 * for this table.
 */
package com.lanlarix.kit.database.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.BaseModel;
import unnamed.HeaderItem;
import unnamed.OrmLiteWrapper;

/**
 * An album (AUDIO) or a collection of articles of a channel.
 */
@DatabaseTable(tableName = "contentcollection")
public class ContentCollection extends BaseModel<Integer> implements HeaderItem {

    public static final Companion Companion = new Companion();

    /** How much of a collection is on the free tier. */
    public enum FreeTierState {
        NONE,
        SOME,
        ALL
    }

    @DatabaseField(id = true)
    private Integer id;
    @DatabaseField(index = true)
    private Integer artistId;
    /**
     * Holds a Content.ContentType's character: 'A' for albums, 'R' for article collections.
     */
    @DatabaseField(index = true)
    private Character contentType;
    @DatabaseField
    private String title;
    @DatabaseField
    private String subtitle;
    @DatabaseField
    private String body;
    @DatabaseField
    private String imageUrl;
    @DatabaseField
    private Integer position;
    @DatabaseField
    private boolean news;
    /** The user's choice, written with raw UPDATEs only, so that saving the API's collection keeps it. */
    @DatabaseField(readOnly = true)
    private Boolean offlineSyncRequested;
    /**
     * Bundle unique names joined with commas; read back through getAtLeastOneContentOnBundles.
     */
    @DatabaseField
    private String atLeastOneContentOnBundlesCSV;

    // API only
    private List<Integer> contentIds;

    public ContentCollection() {
    }

    public ContentCollection(Integer id, String title, String imageUrl) {
        this.id = id;
        this.title = title;
        this.imageUrl = imageUrl;
    }

    /** Kotlin-style defaults: a set bit in mask (1 id, 2 title, 4 imageUrl) leaves that value null. */
    public ContentCollection(Integer id, String title, String imageUrl, int mask, DefaultConstructorMarker marker) {
        // The marker is ignored; for example mask 5 (1 + 4) nulls id and imageUrl and keeps the
        // given title.
        this((mask & 1) != 0 ? null : id, (mask & 2) != 0 ? null : title, (mask & 4) != 0 ? null : imageUrl);
    }

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    /** Same as getId(). */
    public Integer getCollectionId() { return id; }
    public Integer getArtistId() { return artistId; }
    public void setArtistId(Integer artistId) { this.artistId = artistId; }
    public Character getContentType() { return contentType; }
    public void setContentType(char contentType) { this.contentType = contentType; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSubtitle() { return subtitle; }
    public void setSubtitle(String subtitle) { this.subtitle = subtitle; }
    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }
    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public Integer getPosition() { return position; }
    public void setPosition(Integer position) { this.position = position; }
    public boolean isNews() { return news; }
    public void setNews(boolean news) { this.news = news; }
    public Boolean getOfflineSyncRequested() { return offlineSyncRequested; }
    /**
     * The value stays in memory only: ORMLite's updates skip this read-only column.
     */
    public void setOfflineSyncRequested(boolean offlineSyncRequested) { this.offlineSyncRequested = offlineSyncRequested; }
    public String getAtLeastOneContentOnBundlesCSV() { return atLeastOneContentOnBundlesCSV; }
    public void setAtLeastOneContentOnBundlesCSV(String csv) { this.atLeastOneContentOnBundlesCSV = csv; }

    /** Ids of the collection's content in order, as the API lists them. Never null. */
    public List<Integer> getContentIds() {
        // Created on first call, and the field itself is returned, so edits to it change this
        // collection.
        if (contentIds == null) {
            contentIds = new ArrayList<>();
        }
        return contentIds;
    }

    public void setContentIds(List<Integer> contentIds) {
        this.contentIds = contentIds;
    }

    /**
     * contentIds has no column, so a collection loaded from the database reports 0 here.
     */
    public int getNumContent() {
        return getContentIds().size();
    }

    /** Unique names of the bundles holding at least one of the collection's items. */
    public Collection<String> getAtLeastOneContentOnBundles() {
        return splitCsv(atLeastOneContentOnBundlesCSV);
    }

    /**
     * Same result as getAtLeastOneContentOnBundles().
     */
    public Collection<String> atLeastOneContentOnBundles() {
        return getAtLeastOneContentOnBundles();
    }

    static List<String> splitCsv(String csv) {
        // Null or blank gives an immutable empty list; otherwise the text is split on commas and
        // each part trimmed, with blanks dropped, e.g. " a, ,b " gives [a, b].
        if (csv == null || csv.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<String> names = new ArrayList<>();
        for (String name : Arrays.asList(csv.split(","))) {
            if (!name.trim().isEmpty()) {
                names.add(name.trim());
            }
        }
        return names;
    }

    public static ContentCollection getContentCollectionById(OrmLiteWrapper ormLiteWrapper, Integer id) throws SQLException {
        Dao<ContentCollection, Integer> dao = BaseModel.getDao(ormLiteWrapper, ContentCollection.class);
        // Null when no row has that id.
        return dao.queryForId(id);
    }

    public static List<ContentCollection> getAllContentCollectionsOfContentType(OrmLiteWrapper ormLiteWrapper,
                                                                              Content.ContentType contentType) throws SQLException {
        Dao<ContentCollection, Integer> dao = BaseModel.getDao(ormLiteWrapper, ContentCollection.class);
        // Every collection of that type, across all channels.
        return dao.queryForEq("contentType", contentType.getCharType());
    }

    public static List<ContentCollection> getContentCollectionsForArtistWithContentType(
            OrmLiteWrapper ormLiteWrapper, Integer artistId, Content.ContentType contentType) throws SQLException {
        Dao<ContentCollection, Integer> dao = BaseModel.getDao(ormLiteWrapper, ContentCollection.class);
        QueryBuilder<ContentCollection, Integer> qb = dao.queryBuilder();
        qb.where().eq("artistId", artistId).and().eq("contentType", contentType.getCharType());
        return qb.query();
    }

    /** Marks the collection that replaced the legacy album of the same id for offline sync. */
    public static void updateOfflineSyncFromAlbumId(OrmLiteWrapper ormLiteWrapper, Integer albumId) throws SQLException {
        Dao<ContentCollection, Integer> dao = BaseModel.getDao(ormLiteWrapper, ContentCollection.class);
        // The album id is bound as a string parameter, and with no matching row nothing changes;
        // raw SQL is needed because the column is read-only to ORMLite.
        dao.updateRaw("UPDATE contentcollection SET offlineSyncRequested = 1 WHERE id = ?", String.valueOf(albumId));
    }

    @Override
    public String toString() {
        return "ContentCollection{id=" + id + ", title='" + title + "', contentType=" + contentType + "}";
    }

    public static final class Companion {

        private Companion() {
        }

        /** Alias under which a joined query selects ContentCollection.<column>. */
        public String getColumnAlias(String column) {
            // The alias is the class name and two underscores before the column, e.g. "title"
            // gives "ContentCollection__title".
            return "ContentCollection__" + column;
        }
    }
}
