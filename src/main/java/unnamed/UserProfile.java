package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user as GET user returns it: the channels the sync fetches and the bundles the
 * user is subscribed to.
 */
public class UserProfile {

    public String uid;
    public String email;
    public List<BundleSubscription> bundleSubscriptions = new ArrayList<>();
    public List<ChannelRole> channelRoles = new ArrayList<>();
    public List<Integer> channelSubscriptions = new ArrayList<>();
    public List<String> channelRegistrations = new ArrayList<>();

    public static class ChannelRole {
        public Integer channelId;
        public String role;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{uid='" + uid + "'}";
    }
}
