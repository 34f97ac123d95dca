/*
 * Models a titled group of list items and hands callers an empty list rather than null.
 */
package com.lanlarix.android.player.config.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of items of a LIST tab.
 */
public class Group {
    private String title;
    private List<ListItem> items;

    public String getTitle() {
        return title;
    }

    public List<ListItem> getItems() {
        // A new empty list is made on each call, so anything added to it is not kept.
        return items != null ? items : new ArrayList<ListItem>();
    }

    @Override
    public String toString() {
        return "Group{title='" + title + "', items=" + items + "}";
    }
}
