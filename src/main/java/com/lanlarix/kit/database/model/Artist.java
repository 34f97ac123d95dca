/*
 * Maps the artist table through ORMLite and converts channels to and from JSON with one shared
 * Gson. After parsing, onReceivedFromApi normalises the theme colour before the object is used or
 * stored. The two Rx lookups wrap DAO queries in Single.fromCallable, so nothing touches the
 * database until subscription, and the query runs on whatever scheduler the subscriber picks.
 * Columns marked readOnly are loaded on query but left out of ORMLite's inserts and updates.
 */
package com.lanlarix.kit.database.model;

import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanlarix.android.player.LanlaRixPlayerApplication;

import java.sql.SQLException;
import java.util.List;

import rx.Single;
import unnamed.BaseModel;
import unnamed.OrmLiteWrapper;

/**
 * A channel. Read from the API with Gson and stored by the sync; the has* flags are worked out
 * by the sync and written with raw UPDATEs.
 */
@DatabaseTable(tableName = "artist")
public class Artist extends BaseModel<Integer> {

    /**
     * Shared by createFromJSON and getJSONString; Gson maps fields by name, so JSON keys must
     * match these field names.
     */
    private static final Gson GSON = new Gson();

    @DatabaseField(id = true)
    public Integer id;
    @DatabaseField
    public String name;
    @DatabaseField
    public String cleanName;
    @DatabaseField
    public String themeColorHEXCode;
    @DatabaseField
    public String imageURLString;
    @DatabaseField
    public String backgroundImageURLString;
    @DatabaseField
    public String information;
    @DatabaseField
    public String promoVideoUrl;
    @DatabaseField
    public String promoVideoCoverImageUrl;
    @DatabaseField
    public String welcomeVideoURLString;
    @DatabaseField
    public String supportEmailAddress;
    @DatabaseField
    public String premiumDescription;
    @DatabaseField
    public String streamingDescription;
    @DatabaseField
    public String vipDescription;
    @DatabaseField
    public boolean isVIP;
    @DatabaseField
    public boolean isBuzz;
    @DatabaseField
    public boolean hasStreamEnabled;
    @DatabaseField
    public Boolean showLanlaRixMarketingOption;
    @DatabaseField
    public Boolean showChannelMarketingOption;

    // Worked out by the sync and written with raw UPDATEs only, so that saving the API's artist
    // keeps them.
    @DatabaseField(readOnly = true)
    public Boolean hasVideos;
    @DatabaseField(readOnly = true)
    public Boolean hasVideoCollections;
    @DatabaseField(readOnly = true)
    public Boolean hasVideoCategories;
    @DatabaseField(readOnly = true)
    public Boolean hasAudioCategories;
    @DatabaseField(readOnly = true)
    public Boolean hasArticle;
    @DatabaseField(readOnly = true)
    public Boolean hasArticleCategories;
    @DatabaseField(readOnly = true)
    public Boolean hasArticleCollections;
    @DatabaseField(readOnly = true)
    public Boolean hasPurchaseableBundles;

    public Artist() {
    }

    public static Dao<Artist, Integer> getDao(OrmLiteWrapper ormLiteWrapper) {
        return BaseModel.getDao(ormLiteWrapper, Artist.class);
    }

    /**
     * A null string gives null without calling Gson.
     */
    public static Artist createFromJSON(String json) {
        return json == null ? null : GSON.fromJson(json, Artist.class);
    }

    /**
     * Serialises every instance field, including the has* flags, but not the static GSON.
     */
    public String getJSONString() {
        return GSON.toJson(this);
    }

    /**
     * Tidies what the API sends: the theme colour gets the leading '#' that Color.parseColor needs.
     */
    public void onReceivedFromApi() {
        // Trims, then prefixes '#' when missing: " 1A2B3C " becomes "#1A2B3C", "#1A2B3C" stays as
        // is, and a blank value ends up as "" with no '#'.
        if (themeColorHEXCode != null) {
            themeColorHEXCode = themeColorHEXCode.trim();
            if (!themeColorHEXCode.isEmpty() && !themeColorHEXCode.startsWith("#")) {
                themeColorHEXCode = "#" + themeColorHEXCode;
            }
        }
    }

    public static Single<Artist> getArtistByIdRx(final LanlaRixPlayerApplication app, final Integer artistId) {
        // queryForId yields null when no row has that id.
        return Single.fromCallable(() -> getDao(app.getHelper()).queryForId(artistId));
    }

    public static Single<Artist> getArtistByCleanNameRx(final LanlaRixPlayerApplication app, final String cleanName) {
        return Single.fromCallable(() -> {
            // The mapping puts no unique constraint on cleanName, so the first matching row is
            // taken, and null when there is none.
            List<Artist> artists = getDao(app.getHelper()).queryForEq("cleanName", cleanName);
            return artists.isEmpty() ? null : artists.get(0);
        });
    }

    @Override
    public String toString() {
        // Shows only id and cleanName, keeping log lines short.
        return "Artist{id=" + id + ", cleanName='" + cleanName + "'}";
    }
}
