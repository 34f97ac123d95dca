package com.lanlarix.android.player.config.model;

/**
 * One entry of a LIST tab group; a WEB item opens its url, a locked one needs a subscription.
 */
public class ListItem {
    private String title;
    private TabType type;
    private String url;
    private Boolean locked;

    public String getTitle() {
        return title;
    }

    public TabType getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public Boolean getLocked() {
        return locked;
    }

    @Override
    public String toString() {
        return "ListItem{title='" + title + "', type=" + type + ", url='" + url + "', locked=" + locked + "}";
    }
}
