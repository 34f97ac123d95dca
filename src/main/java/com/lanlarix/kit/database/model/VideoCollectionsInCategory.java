/*
 * ORMLite row that places a video collection in a category at an int position, with indexed
 * foreign keys to both. The full constructor sets every column except the generated id; the
 * no-argument one is for ORMLite and leaves position at 0.
 */
package com.lanlarix.kit.database.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Places a video collection in a category at a position.
 */
@DatabaseTable(tableName = "videocollectionsincategory")
public class VideoCollectionsInCategory {

    @DatabaseField(generatedId = true)
    public Integer id;
    @DatabaseField(foreign = true, index = true)
    public VideoCollection videoCollection;
    @DatabaseField(foreign = true, index = true)
    public Category category;
    @DatabaseField
    public int position;

    public VideoCollectionsInCategory() {
    }

    public VideoCollectionsInCategory(VideoCollection videoCollection, Category category, int position) {
        this.videoCollection = videoCollection;
        this.category = category;
        this.position = position;
    }
}
