/*
 * Maps the channelbundle table through ORMLite; the fields are private and read through getters.
 * The access type is stored as the enum constant's name. getUniqueNamesJoinedWith turns a query on
 * a link table into the distinct names of the bundles it points at; Content.setBundleUniqueNames
 * builds such a query over ContentInBundle. Companion forwards to the static methods for
 * Kotlin-style callers.
 */
package com.lanlarix.kit.database.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import unnamed.AccessType;
import unnamed.BaseModel;
import unnamed.OrmLiteWrapper;

/**
 * A channel's bundle (a tier of content), with the access it grants.
 */
@DatabaseTable(tableName = "channelbundle")
public class ChannelBundle extends BaseModel<Integer> {

    public static final Companion Companion = new Companion();

    @DatabaseField(id = true)
    private Integer id;
    @DatabaseField(index = true)
    private Integer artistId;
    @DatabaseField
    private String uniqueName;
    @DatabaseField
    private String title;
    @DatabaseField
    private String description;
    @DatabaseField
    private String status;
    /**
     * ENUM_STRING stores the constant's name, so renaming a constant stops it from matching rows
     * already written.
     */
    @DatabaseField(dataType = DataType.ENUM_STRING)
    private AccessType accessTypeCode;

    public ChannelBundle() {
    }

    public ChannelBundle(Integer id, Integer artistId, String uniqueName, String title, String description,
                         String status, AccessType accessTypeCode) {
        this.id = id;
        this.artistId = artistId;
        this.uniqueName = uniqueName;
        this.title = title;
        this.description = description;
        this.status = status;
        this.accessTypeCode = accessTypeCode;
    }

    public Integer getId() {
        return id;
    }

    public Integer getArtistId() {
        return artistId;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getStatus() {
        return status;
    }

    public AccessType getAccessTypeCode() {
        return accessTypeCode;
    }

    public static Dao<ChannelBundle, Integer> getDao(OrmLiteWrapper ormLiteWrapper) {
        return BaseModel.getDao(ormLiteWrapper, ChannelBundle.class);
    }

    /** The unique names, without repeats, of the bundles that the rows of a link table's query point at. */
    static List<String> getUniqueNamesJoinedWith(OrmLiteWrapper ormLiteWrapper, QueryBuilder<?, ?> linkQb) throws SQLException {
        List<String> names = new ArrayList<>();
        // ORMLite joins the bundle table with the link query through the link table's foreign
        // field to ChannelBundle, and the link query's where clause limits the result.
        for (ChannelBundle bundle : getDao(ormLiteWrapper).queryBuilder().join(linkQb).query()) {
            // Null names are skipped, and the contains check keeps only the first occurrence of a
            // name in result order, e.g. rows named a, a, null, b give [a, b]; the check is a
            // linear scan.
            if (bundle.getUniqueName() != null && !names.contains(bundle.getUniqueName())) {
                names.add(bundle.getUniqueName());
            }
        }
        return names;
    }

    /**
     * Every bundle of one channel, in the order the query returns them.
     */
    public static List<ChannelBundle> getBundlesForArtist(Dao<ChannelBundle, Integer> dao, Integer artistId) throws SQLException {
        return dao.queryForEq("artistId", artistId);
    }

    @Override
    public String toString() {
        return "ChannelBundle{id=" + id + ", uniqueName='" + uniqueName + "', accessTypeCode=" + accessTypeCode + "}";
    }

    /**
     * Forwards to the static methods so they can be reached as ChannelBundle.Companion, Kotlin
     * style.
     */
    public static final class Companion {

        private Companion() {
        }

        public Dao<ChannelBundle, Integer> getDao(OrmLiteWrapper ormLiteWrapper) {
            return ChannelBundle.getDao(ormLiteWrapper);
        }

        public List<ChannelBundle> getBundlesForArtist(Dao<ChannelBundle, Integer> dao, Integer artistId) throws SQLException {
            return ChannelBundle.getBundlesForArtist(dao, artistId);
        }
    }
}
