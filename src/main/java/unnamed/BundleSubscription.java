/*
 * Holds one subscription record in public fields, with list helpers on the Companion singleton:
 * filter by channel id, filter by a set of unique names, and collect the distinct names. A static
 * method logs a list at info level. Each helper treats a null list as empty, skips null entries
 * and returns a new list, leaving the input unchanged.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One bundle the user is subscribed to, as GET user lists it.
 */
public class BundleSubscription {

    /**
     * The one shared instance; the private constructor prevents any other.
     */
    public static final Companion Companion = new Companion();

    public Integer channelId;
    public String bundleUniqueName;
    public String status;
    /** Epoch seconds; null means no end date. */
    public Long expiresAt;

    public BundleSubscription() {
    }

    public BundleSubscription(Integer channelId, String bundleUniqueName) {
        this.channelId = channelId;
        this.bundleUniqueName = bundleUniqueName;
    }

    /**
     * Logs nothing when the logger is null or info logging is off; the list prints through each
     * element's toString.
     */
    public static void log(List<BundleSubscription> subscriptions, String tag, Logger logger) {
        if (logger != null && logger.isInfoEnabled()) {
            logger.info(tag, "user bundle subscriptions: " + subscriptions);
        }
    }

    @Override
    public String toString() {
        return "BundleSubscription{channelId=" + channelId + ", bundleUniqueName='" + bundleUniqueName + "'}";
    }

    public static final class Companion {

        private Companion() {
        }

        public List<BundleSubscription> filterByChannelId(List<BundleSubscription> subscriptions, int channelId) {
            List<BundleSubscription> result = new ArrayList<>();
            if (subscriptions != null) {
                for (BundleSubscription s : subscriptions) {
                    // channelId is a boxed Integer, so the null check must come first. The == then
                    // unboxes it and compares by value, so a stored 7 matches the int 7.
                    if (s != null && s.channelId != null && s.channelId == channelId) {
                        result.add(s);
                    }
                }
            }
            return result;
        }

        public List<BundleSubscription> filterByBundleUniqueNames(List<BundleSubscription> subscriptions,
                                                                  Collection<String> bundleUniqueNames) {
            List<BundleSubscription> result = new ArrayList<>();
            if (subscriptions != null && bundleUniqueNames != null) {
                for (BundleSubscription s : subscriptions) {
                    // An entry with a null name is kept only if the collection reports that it
                    // contains null.
                    if (s != null && bundleUniqueNames.contains(s.bundleUniqueName)) {
                        result.add(s);
                    }
                }
            }
            return result;
        }

        public List<String> extractUniqueNames(List<BundleSubscription> subscriptions) {
            List<String> names = new ArrayList<>();
            if (subscriptions != null) {
                for (BundleSubscription s : subscriptions) {
                    // Duplicates are dropped with a linear contains on the result, keeping
                    // first-seen order: names a, b, a give a, b.
                    if (s != null && s.bundleUniqueName != null && !names.contains(s.bundleUniqueName)) {
                        names.add(s.bundleUniqueName);
                    }
                }
            }
            return names;
        }
    }
}
