/*
 * Maps the category table through ORMLite. The three id lists are filled only from the API and
 * have no columns, so they are empty on a category loaded from the database. The two foreign
 * collections read the link rows that place collections in this category, ordered by their
 * position column. getCategoriesForArtist selects every category of one channel without ordering.
 */
package com.lanlarix.kit.database.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import unnamed.BaseModel;

/**
 * A channel's category, grouping albums, article collections and video collections; each has its
 * own sort order per tab.
 */
@DatabaseTable(tableName = "category")
public class Category extends BaseModel<Integer> {

    @DatabaseField(id = true)
    public Integer id;
    @DatabaseField(index = true)
    public Integer artistId;
    @DatabaseField
    public String title;
    /**
     * Each tab orders categories by its own column, so one category can sit at different places in
     * the audio, article and video tabs.
     */
    @DatabaseField
    public Integer sortOrderAudio;
    @DatabaseField
    public Integer sortOrderArticle;
    @DatabaseField
    public Integer sortOrderVideo;

    // API only
    public List<Integer> albumIds = new ArrayList<>();
    public List<Integer> videoCollectionIds = new ArrayList<>();
    public List<Integer> articleCollectionIds = new ArrayList<>();

    /**
     * ORMLite fills these from the link tables' foreign key to this category, ordered by each link
     * row's position, so the stored order is kept.
     */
    @ForeignCollectionField(orderColumnName = "position")
    public ForeignCollection<ContentCollectionsInCategory> contentCollectionsLookup;
    @ForeignCollectionField(orderColumnName = "position")
    public ForeignCollection<VideoCollectionsInCategory> videoCollectionsLookup;

    public Category() {
    }

    /**
     * The query sets no order; sorting by the per-tab sortOrder columns is left to the caller.
     */
    public static List<Category> getCategoriesForArtist(Dao<Category, Integer> dao, Integer artistId) throws SQLException {
        return dao.queryForEq("artistId", artistId);
    }

    @Override
    public String toString() {
        return "Category{id=" + id + ", title='" + title + "'}";
    }
}
