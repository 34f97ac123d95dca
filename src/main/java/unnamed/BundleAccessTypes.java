/*
 * Builds a cache of bundle access types from the database and answers access queries from it.
 * loadAllAccessTypes or loadAccessTypesForArtists reads each artist's bundles. It builds an outer
 * map keyed by artist id, whose inner map goes from bundle unique name to access type, and
 * publishes it through the application's MutableLiveData. The query methods read that LiveData's
 * current value and look up the inner map by their channelId argument. They return null and log an
 * error while nothing has been published. The outer class's static methods only delegate to the
 * nested helper, whose methods are also static.
 */
package unnamed;

import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import com.j256.ormlite.dao.Dao;
import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.kit.database.model.Artist;
import com.lanlarix.kit.database.model.ChannelBundle;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class BundleAccessTypes {
    public static final BundleAccessHelper helper = new BundleAccessHelper((byte) 0);
    /**
     * Shared with the nested helper through getLogger(); the tag is this class's simple name.
     */
    private static final Logger LOG = new Logger(BundleAccessTypes.class.getSimpleName());

    public static final Logger getLogger() {
        return LOG;
    }

    /**
     * Weakest access type among the named bundles on the channel; see getWeakestAccessType.
     */
    public static final AccessType getAccessType(Collection<String> bundleUniqueNames, int channelId) {
        return BundleAccessHelper.getWeakestAccessType(bundleUniqueNames, channelId);
    }

    /**
     * Strongest access type the current user holds for content on the named bundles; see
     * getUserStrongestAccessType.
     */
    public static final AccessType getUserAccessType(Collection<String> bundleUniqueNames, int channelId, List<BundleSubscription> userSubscriptions) {
        return BundleAccessHelper.getUserStrongestAccessType(bundleUniqueNames, channelId, userSubscriptions);
    }

    /**
     * Names of the channel's bundles whose access type equals accessType; null when no access-type
     * map has been published yet.
     */
    public static final List<String> getBundleNamesForAccessType(AccessType accessType, int channelId) {
        return BundleAccessHelper.getBundleNamesWithAccessType(accessType, channelId);
    }

    /**
     * Has to run before the lookup methods give results, since they only read what this publishes.
     */
    public static final void loadAllAccessTypes(OrmLiteWrapper ormLiteWrapper) throws SQLException {
        BundleAccessHelper.loadAllAccessTypes(ormLiteWrapper);
    }

    /**
     * Publishes a map that covers only the given artists; see the helper method.
     */
    public static final void loadAccessTypesForArtists(OrmLiteWrapper ormLiteWrapper, List<? extends Artist> artists) throws SQLException {
        BundleAccessHelper.loadAccessTypesForArtists(ormLiteWrapper, artists);
    }

    public static final class BundleAccessHelper {

        private BundleAccessHelper() {
        }

        public BundleAccessHelper(byte b) {
            this();
        }

        /**
         * Reloads every Artist row, so the published map covers all artists in the database.
         */
        public static void loadAllAccessTypes(OrmLiteWrapper ormLiteWrapper) throws SQLException {
            Intrinsics.checkParameterIsNotNull(ormLiteWrapper, "ormLiteWrapper");
            List artists = Artist.getAll(ormLiteWrapper, Artist.class);
            Intrinsics.checkExpressionValueIsNotNull(artists, "artists");
            loadAccessTypesForArtists(ormLiteWrapper, artists);
        }

        /**
         * Each call builds a fresh map and replaces the published value, so artists missing from
         * the argument list drop out of the cache. For example, loading only artist 3 after a full
         * load leaves a map holding only key 3.
         */
        public static void loadAccessTypesForArtists(OrmLiteWrapper ormLiteWrapper, List<? extends Artist> artists) throws SQLException {
            Intrinsics.checkParameterIsNotNull(ormLiteWrapper, "ormLiteWrapper");
            Intrinsics.checkParameterIsNotNull(artists, "artists");
            Dao bundlesDao = ChannelBundle.Companion.getDao(ormLiteWrapper);
            // Outer key is the artist id; the value is that artist's map from bundle unique name
            // to access type.
            Map bundleAccessTypeCodesByList = new HashMap();

            for (Artist a : artists) {
                List<ChannelBundle> bundles = ChannelBundle.Companion.getBundlesForArtist(bundlesDao, a.id);
                Integer id1 = a.id;
                Intrinsics.checkExpressionValueIsNotNull(id1, "a.id");
                // A repeated artist id in the list overwrites the earlier entry with the map built
                // from the later one.
                bundleAccessTypeCodesByList.put(id1, buildAccessTypeMap(bundles));
            }
            LanlaRixPlayerApplication application = LanlaRixPlayerApplication.getLanlaRixPlayerApplication();
            Intrinsics.checkExpressionValueIsNotNull(application, "LanlaRixPlayerApplicatio…paPassPlayerApplication()");
            // LiveData may only be set on the main thread; a sync thread posts the value instead.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // On the main thread the value is set at once, so a following lookup on that
                // thread sees it.
                application.getBundleAccessTypesByUniqueNameByChannelIdMLD().setValue(bundleAccessTypeCodesByList);
            } else {
                // postValue only schedules the update on the main thread, so lookups made right
                // after a background load can still read the previous map until the main loop
                // runs.
                application.getBundleAccessTypesByUniqueNameByChannelIdMLD().postValue(bundleAccessTypeCodesByList);
            }
        }

        /**
         * Flattens bundles into unique name to access type; if two bundles share a unique name,
         * the later one in the list wins.
         */
        private static Map<String, AccessType> buildAccessTypeMap(List<ChannelBundle> bundles) {
            Map<String, AccessType> map = new HashMap();
            for (ChannelBundle bundle : bundles) {
                String id = bundle.getUniqueName();
                map.put(id, bundle.getAccessTypeCode());
            }
            return map;
        }

        /**
         * Scans the channel's inner map and keeps the names whose value is the very same
         * AccessType constant. For example, an inner map of {"free"=ANONYMOUS, "club"=REGISTERED}
         * asked for REGISTERED gives ["club"]. Order follows HashMap iteration and is not defined.
         * An unknown channelId gives an empty list; a missing published map gives null.
         */
        public static List<String> getBundleNamesWithAccessType(AccessType accessTypeCodes, int channelId) {
            Intrinsics.checkParameterIsNotNull(accessTypeCodes, "accessTypeCodes");
            Map<Integer, Map<String, AccessType>> bundleAccessTypeCodesByBundle = getAccessTypeMap();
            if (bundleAccessTypeCodesByBundle == null) {
                if (BundleAccessTypes.getLogger().isErrorEnabled()) {
                    BundleAccessTypes.getLogger().error("getBundlesWithAccessTypeForChannelId()", "getBundleAccessTypesByUniqueNameByChannel() returned null...", new Throwable());
                }
                return null;
            }
            List list = new ArrayList();
            Map<String, AccessType> bundlesForChannel = bundleAccessTypeCodesByBundle.get(channelId);
            if (bundlesForChannel != null) {
                for (Map.Entry<String, AccessType> entry : bundlesForChannel.entrySet()) {
                    // Entries with a null bundle name are skipped even when their type matches.
                    if (accessTypeCodes == entry.getValue() && entry.getKey() != null) {
                        list.add(entry.getKey());
                    }
                }
            }
            return list;
        }

        /**
         * Three cases give null: no published map, no inner map for channelId, or a name absent
         * from it. getAccessTypes drops those nulls.
         */
        private static AccessType getBundleAccessType(String accessTypeCodes, int channelId) {
            Map bundleAccessTypeCodesByBundle = getAccessTypeMap();
            if (bundleAccessTypeCodesByBundle == null) {
                if (BundleAccessTypes.getLogger().isErrorEnabled()) {
                    BundleAccessTypes.getLogger().error("getBundleAccessType()", "getBundleAccessTypesByUniqueNameByChannel() returned null...", new Throwable());
                }
                return null;
            } else if (((Map) bundleAccessTypeCodesByBundle.get(channelId)) != null) {
                return (AccessType) ((Map) bundleAccessTypeCodesByBundle.get(channelId)).get(accessTypeCodes);
            } else {
                return null;
            }
        }

        /**
         * Returns the LiveData's current value, or null when either the LiveData or its value is
         * missing. The value stays null until a load has set it.
         */
        private static Map<Integer, Map<String, AccessType>> getAccessTypeMap() {
            LanlaRixPlayerApplication oLanlaRixPlayerApplication = LanlaRixPlayerApplication.getLanlaRixPlayerApplication();
            Intrinsics.checkExpressionValueIsNotNull(oLanlaRixPlayerApplication, "spApplication");
            if (oLanlaRixPlayerApplication.getBundleAccessTypesByUniqueNameByChannelIdMLD() == null) {
                if (BundleAccessTypes.getLogger().isErrorEnabled()) {
                    BundleAccessTypes.getLogger().error("getBundleAccessTypesByUniqueNameByChannel()", "bundleAccessTypesByUniqueNameByChannel is null...", new Throwable());
                }
                return null;
            }
            MutableLiveData<Map<Integer, Map<String, AccessType>>> accessTypesLiveData = oLanlaRixPlayerApplication.getBundleAccessTypesByUniqueNameByChannelIdMLD();
            Intrinsics.checkExpressionValueIsNotNull(accessTypesLiveData, "spApplication.bundleAcce…yUniqueNameByChannelIdMLD");
            Map<Integer, Map<String, AccessType>> accessTypes = accessTypesLiveData.getValue();
            if (accessTypes == null) {
                if (BundleAccessTypes.getLogger().isErrorEnabled()) {
                    BundleAccessTypes.getLogger().error("getBundleAccessTypesByUniqueNameByChannel()", "bundleAccessTypesByUniqueNameByChannel.getValue returned null...", new Throwable());
                }
                return null;
            }
            if (BundleAccessTypes.getLogger().isDebugEnabled()) {
                BundleAccessTypes.getLogger();
                new StringBuilder("returning: ").append(accessTypes);
            }
            return accessTypes;
        }

        /**
         * Not logged in: only ANONYMOUS content is granted, as the weakest type. Logged in: the
         * user's subscriptions are narrowed to this channel and then to the given bundles. With no
         * match, the weakest type is granted only if it is ANONYMOUS or REGISTERED. With matches,
         * the result is the strongest type among the subscribed bundles. For example, with no
         * matching subscription and a weakest type of REGISTERED, the result is REGISTERED.
         */
        public static AccessType getUserStrongestAccessType(Collection<String> bundleUniqueNames, int channelId, List<BundleSubscription> userSubscriptions) {
            Intrinsics.checkParameterIsNotNull(bundleUniqueNames, "bundleUniqueNames");
            if (bundleUniqueNames.isEmpty()) {
                return null;
            }
            // Computed before the login check because both the logged-out path and the
            // no-subscription path decide on it.
            AccessType weakestAccessType = getWeakestAccessType(bundleUniqueNames, channelId);
            LanlaRixPlayerApplication application = LanlaRixPlayerApplication.getLanlaRixPlayerApplication();
            if (!application.isLoggedIn()) {
                if (weakestAccessType == AccessType.ANONYMOUS) {
                    return weakestAccessType;
                }
                return null;
            }
            // Keeps only subscriptions on this channel, so a subscription to an equally named
            // bundle on another channel grants nothing.
            List<BundleSubscription> userSubscriptionsForChannel = BundleSubscription.Companion.filterByChannelId(userSubscriptions, channelId);
            if (BundleAccessTypes.getLogger().isDebugEnabled()) {
                BundleAccessTypes.getLogger();
                new StringBuilder("userSubsForChannel: ").append(userSubscriptionsForChannel);
            }
            List<BundleSubscription> userSubscriptionsForContent = BundleSubscription.Companion.filterByBundleUniqueNames(userSubscriptionsForChannel, bundleUniqueNames);
            if (BundleAccessTypes.getLogger().isDebugEnabled()) {
                BundleAccessTypes.getLogger();
                new StringBuilder("userSubsForContent: ").append(userSubscriptionsForContent);
            }
            // No subscription covers any of the content's bundles, so only open access types can
            // be returned.
            if (userSubscriptionsForContent == null || userSubscriptionsForContent.isEmpty()) {
                if (weakestAccessType == AccessType.ANONYMOUS || weakestAccessType == AccessType.REGISTERED) {
                    if (BundleAccessTypes.getLogger().isDebugEnabled()) {
                        BundleAccessTypes.getLogger();
                        new StringBuilder("content is on ").append(weakestAccessType);
                    }
                    return weakestAccessType;
                }
                if (BundleAccessTypes.getLogger().isDebugEnabled()) {
                    BundleAccessTypes.getLogger();
                }
                return null;
            }
            // A non-empty subscription list that yields no names is treated as an error and grants
            // nothing.
            List<String> userSubsUniqueNamesForContent = BundleSubscription.Companion.extractUniqueNames(userSubscriptionsForContent);
            if (userSubsUniqueNamesForContent == null || userSubsUniqueNamesForContent.isEmpty()) {
                if (BundleAccessTypes.getLogger().isErrorEnabled()) {
                    BundleAccessTypes.getLogger().error("getUserStrongestBundleAccessType()", "BundleSubscription.extractUniqueNames() returned null/empty, but userSubsForContent size is " + userSubscriptionsForContent.size(), new Throwable());
                }
                return null;
            } else if (BundleAccessTypes.getLogger().isDebugEnabled()) {
                BundleAccessTypes.getLogger();
            }
            // Looks up only the bundles the user is subscribed to, not every bundle the content is
            // on.
            return getStrongestAccessType(userSubsUniqueNamesForContent, channelId);
        }

        /**
         * Resolves each name through getBundleAccessType and skips unresolved names. The result
         * can therefore be shorter than the input, or empty when nothing is cached.
         */
        private static List<AccessType> getAccessTypes(Collection<String> bundleUniqueNames, int channelId) {
            List accessTypes = new ArrayList();
            for (String bundleUniqueName : bundleUniqueNames) {
                AccessType accessTypeCode = getBundleAccessType(bundleUniqueName, channelId);
                if (accessTypeCode != null) {
                    accessTypes.add(accessTypeCode);
                }
            }
            return accessTypes;
        }

        /**
         * A null or empty name list gives null without touching the cache.
         */
        private static AccessType getStrongestAccessType(List<String> bundleUniqueNames, int channelId) {
            if (bundleUniqueNames == null || bundleUniqueNames.isEmpty()) {
                return null;
            }
            List<AccessType> accessTypes = getAccessTypes(bundleUniqueNames, channelId);
            return AccessType.Companion.getStrongest(accessTypes);
        }

        /**
         * An empty collection gives null before any lookup; otherwise the choice among the
         * resolved types is left to AccessType.Companion.getWeakest.
         */
        public static AccessType getWeakestAccessType(Collection<String> bundleUniqueNames, int channelId) {
            Intrinsics.checkParameterIsNotNull(bundleUniqueNames, "bundleUniqueNames");
            if (bundleUniqueNames.isEmpty()) {
                return null;
            }
            List<AccessType> accessTypes = getAccessTypes(bundleUniqueNames, channelId);
            return AccessType.Companion.getWeakest(accessTypes);
        }
    }
}
