/*
 * ORMLite row that places one content collection in one category at an int position. Both links
 * are indexed foreign keys, so rows can be found from either side. The no-argument constructor is
 * for ORMLite, and the other constructor sets every column except the generated id.
 */
package com.lanlarix.kit.database.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Places an album or article collection in a category at a position.
 */
@DatabaseTable(tableName = "contentcollectionsincategory")
public class ContentCollectionsInCategory {

    @DatabaseField(generatedId = true)
    public Integer id;
    @DatabaseField(foreign = true, index = true)
    public ContentCollection contentCollection;
    @DatabaseField(foreign = true, index = true)
    public Category category;
    /**
     * A plain int, so a row built with the no-argument constructor has position 0 until it is set.
     */
    @DatabaseField
    public int position;

    public ContentCollectionsInCategory() {
    }

    public ContentCollectionsInCategory(ContentCollection contentCollection, Category category, int position) {
        this.contentCollection = contentCollection;
        this.category = category;
        this.position = position;
    }
}
