/*
 * Wraps a channel's bundle list and projects it to the bundle ids in order. A bundle with no id
 * adds null, and a null list gives an empty result.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel's bundles with their payment plans.
 */
public class ChannelBundlesResponse {

    private List<BundleDto> bundles = new ArrayList<>();

    public List<BundleDto> getBundles() {
        return bundles;
    }

    public List<Integer> getListOfBundleIds() {
        List<Integer> ids = new ArrayList<>();
        if (bundles != null) {
            for (BundleDto bundle : bundles) {
                ids.add(bundle.getId());
            }
        }
        return ids;
    }
}
