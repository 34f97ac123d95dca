/*
 * ORMLite join row that places a content item in a collection with a sort order, plus queries that
 * follow the link in both directions. The collection query joins Content to one collection's link
 * rows, and its Rx variant wraps the same call in a deferred Observable. The most-recent query
 * joins the other way, from a content id to a collection.
 */
package com.lanlarix.kit.database.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.lanlarix.android.player.LanlaRixPlayerApplication;

import java.sql.SQLException;
import java.util.List;

import rx.Observable;
import unnamed.BaseModel;
import unnamed.OrmLiteWrapper;

/**
 * Places a content item in a collection at a sort position.
 */
@DatabaseTable(tableName = "contentincollection")
public class ContentInCollection {

    @DatabaseField(generatedId = true)
    private Integer id;
    @DatabaseField(foreign = true, index = true)
    private Content content;
    @DatabaseField(foreign = true, index = true)
    private ContentCollection contentCollection;
    @DatabaseField
    private int contentSortOrder;

    public ContentInCollection() {
    }

    public ContentInCollection(Content content, ContentCollection contentCollection, int contentSortOrder) {
        this.content = content;
        this.contentCollection = contentCollection;
        this.contentSortOrder = contentSortOrder;
    }

    public Content getContent() {
        return content;
    }

    public ContentCollection getContentCollection() {
        return contentCollection;
    }

    public int getContentSortOrder() {
        return contentSortOrder;
    }

    /**
     * The collection's content in its order; a news collection lists its newest item first.
     */
    public static List<Content> getAllContentWithinCollectionForCollectionId(OrmLiteWrapper ormLiteWrapper,
                                                                             Integer collectionId, boolean isNews) throws SQLException {
        Dao<Content, Integer> contentDao = BaseModel.getDao(ormLiteWrapper, Content.class);
        Dao<ContentInCollection, Integer> linkDao = BaseModel.getDao(ormLiteWrapper, ContentInCollection.class);
        QueryBuilder<ContentInCollection, Integer> linkQb = linkDao.queryBuilder();
        // Restricts the link rows to one collection through the default foreign-key column,
        // contentCollection_id.
        linkQb.where().eq("contentCollection_id", collectionId);
        // Outside news, the link query sorts by the stored contentSortOrder, ascending. News sets
        // no link ordering and instead asks Content for createdAt, descending.
        if (!isNews) {
            linkQb.orderBy("contentSortOrder", true);
        }
        QueryBuilder<Content, Integer> contentQb = contentDao.queryBuilder();
        if (isNews) {
            contentQb.orderBy("createdAt", false);
        }
        // Inner join on the content foreign key, so content with no link row in this collection is
        // left out. An unknown collection id gives an empty list.
        return contentQb.join(linkQb).query();
    }

    public static Observable<List<Content>> getAllContentWithinCollectionForCollectionIdRx(
            final LanlaRixPlayerApplication app, final Integer collectionId, final boolean isNews) {
        // fromCallable runs the query, including the app.getHelper() call, only on subscription,
        // and sends a thrown SQLException to onError.
        return Observable.fromCallable(() -> getAllContentWithinCollectionForCollectionId(app.getHelper(), collectionId, isNews));
    }

    /** Of the collections holding the content, the one added last. */
    public static ContentCollection getMostRecentContentCollectionThatFeaturesContentId(OrmLiteWrapper ormLiteWrapper,
                                                                                       Integer contentId) throws SQLException {
        Dao<ContentCollection, Integer> collectionDao = BaseModel.getDao(ormLiteWrapper, ContentCollection.class);
        Dao<ContentInCollection, Integer> linkDao = BaseModel.getDao(ormLiteWrapper, ContentInCollection.class);
        QueryBuilder<ContentInCollection, Integer> linkQb = linkDao.queryBuilder();
        // Takes every collection link of this content and puts the highest generated link id
        // first; that id is what makes a link count as the latest.
        linkQb.where().eq("content_id", contentId);
        linkQb.orderBy("id", false);
        // queryForFirst returns the collection from the first joined row, or null when the content
        // is in no collection.
        return collectionDao.queryBuilder().join(linkQb).queryForFirst();
    }
}
