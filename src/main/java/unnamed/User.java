package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The signed-in user with the profile fields: e-mail state and the username per channel.
 */
public class User extends UserProfile {

    private static final Pattern INVALID_USERNAME = Pattern.compile("[^\\w\\-]");

    public boolean emailVerified;
    public Map<String, String> usernamesByChannelUniqueName = new HashMap<>();

    /**
     * A username must be changed when it is missing, still the account's own id or name, or holds
     * characters other than letters, digits, '_' and '-'.
     */
    public static boolean usernameRequiresUpdate(String uid, String username) {
        if (username == null || username.trim().isEmpty()) {
            return true;
        }
        if (uid != null && username.equalsIgnoreCase(uid)) {
            return true;
        }
        return INVALID_USERNAME.matcher(username).find();
    }
}
