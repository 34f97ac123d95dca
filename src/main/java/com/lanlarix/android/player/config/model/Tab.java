package com.lanlarix.android.player.config.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab of a channel, as read from the bundled tab configuration.
 */
public class Tab {
    private String title;
    private TabType type;
    private List<Group> groups;

    /**
     * Never null: an empty title means the tab's default title is used.
     */
    public String getTitle() {
        return title != null ? title : "";
    }

    public TabType getType() {
        return type;
    }

    public List<Group> getGroups() {
        return groups != null ? groups : new ArrayList<Group>();
    }

    @Override
    public String toString() {
        return "Tab{title='" + title + "', type=" + type + ", groups=" + groups + "}";
    }
}
