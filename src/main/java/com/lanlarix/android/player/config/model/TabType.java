package com.lanlarix.android.player.config.model;

/**
 * The kind of a channel tab in the tab configuration; LIST tabs hold groups of items whose type is
 * WEB for a web page.
 */
public enum TabType {
    AUDIO,
    VIDEO,
    ARTICLES,
    FAVOURITES,
    VIP,
    SOCIAL,
    INFO,
    LIST,
    BUNDLES,
    WEB
}
