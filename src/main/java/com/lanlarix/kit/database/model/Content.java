/*
 * Maps the content table through ORMLite; one table holds audio, article and video items, told
 * apart by a one-character contentType column. ContentType ties each kind to the character stored
 * in that column. Parsed API objects carry coverImage and performerNames, which
 * copyCoverImageProperties and copyPerformerNames flatten into columns before storing. The bundle
 * names come either from the API or, for a stored item, from the ContentInBundle link rows through
 * ChannelBundle.getUniqueNamesJoinedWith. The static queries filter by channel and/or type, and
 * deleteTableRowsForContentType clears one type across all channels.
 */
package com.lanlarix.kit.database.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import unnamed.BaseModel;
import unnamed.CoverImage;
import unnamed.OrmLiteWrapper;

/**
 * An audio track or an article of a channel. Read from the API with Gson; the bundle names and
 * the cover image and performer lists come from the API only and are copied into columns or
 * link rows by the sync.
 */
@DatabaseTable(tableName = "content")
public class Content extends BaseModel<Integer> {

    /**
     * Each kind has a character, which is the value stored in the contentType column, and a
     * lowercase name.
     */
    public enum ContentType {
        AUDIO('A', "audio"),
        ARTICLE('R', "article"),
        VIDEO('V', "video");

        private final char charType;
        private final String stringType;

        ContentType(char charType, String stringType) {
            this.charType = charType;
            this.stringType = stringType;
        }

        public char getCharType() {
            return charType;
        }

        public String getStringType() {
            return stringType;
        }

        /**
         * Linear scan over the constants: 'R' gives ARTICLE, and null or a character no constant
         * has gives null.
         */
        public static ContentType fromCharType(Character c) {
            if (c != null) {
                for (ContentType type : values()) {
                    if (type.charType == c) {
                        return type;
                    }
                }
            }
            return null;
        }
    }

    @DatabaseField(id = true)
    private Integer id;
    @DatabaseField(index = true)
    private Integer artistId;
    @DatabaseField
    private String title;
    @DatabaseField
    private String subtitle;
    @DatabaseField
    private Boolean showDate;
    @DatabaseField
    private String bodyHtml;
    @DatabaseField
    private Boolean commentsEnabled;
    @DatabaseField
    private String performerNamesString;
    /** Epoch seconds, as are updatedAt's. */
    @DatabaseField
    private Long createdAt;
    @DatabaseField
    private Long updatedAt;
    /**
     * Holds a ContentType's getCharType(); indexed because queries filter on it.
     */
    @DatabaseField(index = true)
    private Character contentType;
    @DatabaseField
    private String coverImageUrl;
    @DatabaseField
    private Integer coverImageHeight;
    @DatabaseField
    private Integer coverImageWidth;
    @DatabaseField
    private String coverImageCaption;
    /** Seconds. */
    @DatabaseField
    private Integer duration;
    @DatabaseField
    private String lyrics;
    @DatabaseField
    private String mediaUrl;

    // API only
    private List<String> bundleUniqueNames;
    private List<String> performerNames;
    private CoverImage coverImage;

    public Content() {
    }

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public Integer getArtistId() { return artistId; }
    public void setArtistId(Integer artistId) { this.artistId = artistId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSubtitle() { return subtitle; }
    public void setSubtitle(String subtitle) { this.subtitle = subtitle; }
    public Boolean getShowDate() { return showDate; }
    public void setShowDate(Boolean showDate) { this.showDate = showDate; }
    public String getBodyHtml() { return bodyHtml; }
    public void setBodyHtml(String bodyHtml) { this.bodyHtml = bodyHtml; }
    public Boolean getCommentsEnabled() { return commentsEnabled; }
    public void setCommentsEnabled(Boolean commentsEnabled) { this.commentsEnabled = commentsEnabled; }
    public String getPerformerNamesString() { return performerNamesString; }
    public void setPerformerNamesString(String performerNamesString) { this.performerNamesString = performerNamesString; }
    public Long getCreatedAt() { return createdAt; }
    public void setCreatedAt(Long createdAt) { this.createdAt = createdAt; }
    public Long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(Long updatedAt) { this.updatedAt = updatedAt; }
    public Character getContentType() { return contentType; }
    /**
     * Takes a primitive char, so the nullable column cannot be set back to null through this
     * setter.
     */
    public void setContentType(char contentType) { this.contentType = contentType; }
    public String getCoverImageUrl() { return coverImageUrl; }
    public void setCoverImageUrl(String coverImageUrl) { this.coverImageUrl = coverImageUrl; }
    public Integer getCoverImageHeight() { return coverImageHeight; }
    public void setCoverImageHeight(Integer coverImageHeight) { this.coverImageHeight = coverImageHeight; }
    public Integer getCoverImageWidth() { return coverImageWidth; }
    public void setCoverImageWidth(Integer coverImageWidth) { this.coverImageWidth = coverImageWidth; }
    public String getCoverImageCaption() { return coverImageCaption; }
    public void setCoverImageCaption(String coverImageCaption) { this.coverImageCaption = coverImageCaption; }
    public Integer getDuration() { return duration; }
    public void setDuration(Integer duration) { this.duration = duration; }
    public String getLyrics() { return lyrics; }
    public void setLyrics(String lyrics) { this.lyrics = lyrics; }
    /** Address of the audio file of an AUDIO item. */
    public String getMediaUrl() { return mediaUrl; }
    public void setMediaUrl(String mediaUrl) { this.mediaUrl = mediaUrl; }

    /** Never null. */
    public List<String> getBundleUniqueNames() {
        // Created on first call, and the field itself is returned, so adding to the list changes
        // this item.
        if (bundleUniqueNames == null) {
            bundleUniqueNames = new ArrayList<>();
        }
        return bundleUniqueNames;
    }

    public void setBundleUniqueNames(List<String> bundleUniqueNames) {
        this.bundleUniqueNames = bundleUniqueNames;
    }

    /** Loads the names of this item's bundles from the ContentInBundle rows. */
    public void setBundleUniqueNames(OrmLiteWrapper ormLiteWrapper) throws SQLException {
        QueryBuilder<ContentInBundle, Integer> linkQb = ContentInBundle.getDao(ormLiteWrapper).queryBuilder();
        // Selects the link rows whose content_id column equals this item's id; an item with no
        // link rows gets an empty list.
        linkQb.where().eq("content_id", id);
        // Replaces any list the API supplied.
        bundleUniqueNames = ChannelBundle.getUniqueNamesJoinedWith(ormLiteWrapper, linkQb);
    }

    /** Copies the API's coverImage object into the coverImage* columns. */
    public void copyCoverImageProperties() {
        // With no coverImage the columns keep their values; otherwise all four are overwritten,
        // with nulls included.
        if (coverImage != null) {
            coverImageUrl = coverImage.url;
            coverImageWidth = coverImage.width;
            coverImageHeight = coverImage.height;
            coverImageCaption = coverImage.caption;
        }
    }

    /** Copies the API's performerNames list into performerNamesString. */
    public void copyPerformerNames() {
        // A null list leaves performerNamesString untouched, while an empty one sets it to "".
        if (performerNames != null) {
            StringBuilder sb = new StringBuilder();
            for (String name : performerNames) {
                // Null and empty names are dropped, and the rest are joined with ", ": ["A", null,
                // "", "B"] gives "A, B".
                if (name == null || name.isEmpty()) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(name);
            }
            performerNamesString = sb.toString();
        }
    }

    public static List<Content> getContentForArtist(Dao<Content, Integer> dao, Integer artistId) throws SQLException {
        return dao.queryForEq("artistId", artistId);
    }

    public static List<Content> getContentsForArtistOfContentType(OrmLiteWrapper ormLiteWrapper, Integer artistId,
                                                                  ContentType contentType) throws SQLException {
        Dao<Content, Integer> dao = BaseModel.getDao(ormLiteWrapper, Content.class);
        // Both conditions must hold, and the type is matched by its stored character.
        return dao.queryBuilder().where()
                .eq("artistId", artistId)
                .and().eq("contentType", contentType.getCharType())
                .query();
    }

    /**
     * There is no channel filter, so every row of that type is deleted, whatever the channel.
     */
    public static void deleteTableRowsForContentType(OrmLiteWrapper ormLiteWrapper, ContentType contentType) throws SQLException {
        Dao<Content, Integer> dao = BaseModel.getDao(ormLiteWrapper, Content.class);
        DeleteBuilder<Content, Integer> deleteBuilder = dao.deleteBuilder();
        deleteBuilder.where().eq("contentType", contentType.getCharType());
        deleteBuilder.delete();
    }

    @Override
    public String toString() {
        return "Content{id=" + id + ", title='" + title + "', contentType=" + contentType + "}";
    }
}
