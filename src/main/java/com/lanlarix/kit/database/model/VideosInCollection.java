/*
 * ORMLite row that places a video in a video collection with an int sort order, holding indexed
 * foreign keys to both. Unlike the bundle link rows, it extends BaseModel with an Integer key. The
 * full constructor fills every column except the generated id.
 */
package com.lanlarix.kit.database.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import unnamed.BaseModel;

/**
 * Places a video in a video collection at a sort position.
 */
@DatabaseTable(tableName = "videosincollection")
public class VideosInCollection extends BaseModel<Integer> {

    @DatabaseField(generatedId = true)
    public Integer id;
    @DatabaseField(foreign = true, index = true)
    public Video video;
    @DatabaseField(foreign = true, index = true)
    public VideoCollection videoCollection;
    @DatabaseField
    public int videoSortOrder;

    public VideosInCollection() {
    }

    public VideosInCollection(Video video, VideoCollection videoCollection, int videoSortOrder) {
        this.video = video;
        this.videoCollection = videoCollection;
        this.videoSortOrder = videoSortOrder;
    }
}
