/*
 * Keeps the signed-in account in one private preferences file: the e-mail, the uid, the verified
 * flag and one entry per channel username. saveUser writes the three account fields and then hands
 * the user's username map to saveUsernames. The getters read the same keys back and return null,
 * or false for the flag, when a key is absent.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/** Stores the signed-in account's e-mail, id and per-channel usernames. */
public final class Usernames {
    private static final String PREFS_NAME = "com.lanlarix.account";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_UID = "uid";
    private static final String KEY_EMAIL_VERIFIED = "email_verified";
    /**
     * Each username key is this prefix plus the channel's unique name, so a channel "news" is
     * stored under "username_news".
     */
    private static final String KEY_USERNAME_PREFIX = "username_";

    private Usernames() {
    }

    private static SharedPreferences prefs(Context context) {
        // Going through the application context lets an activity and a service read and write the
        // same file.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Keeps the account of a user who just signed in with email. */
    public static void saveUser(Context context, String email, User user) {
        // apply() writes asynchronously. A null user still stores the e-mail, with a null uid and
        // the verified flag false.
        prefs(context).edit()
                .putString(KEY_EMAIL, email)
                .putString(KEY_UID, user != null ? user.uid : null)
                .putBoolean(KEY_EMAIL_VERIFIED, user != null && user.emailVerified)
                .apply();
        // The usernames go through a second editor, so they are committed apart from the account
        // fields above.
        if (user != null) {
            saveUsernames(context, user.usernamesByChannelUniqueName);
        }
    }

    public static String getEmail(Context context) {
        return prefs(context).getString(KEY_EMAIL, null);
    }

    public static String getUid(Context context) {
        return prefs(context).getString(KEY_UID, null);
    }

    public static boolean isEmailVerified(Context context) {
        return prefs(context).getBoolean(KEY_EMAIL_VERIFIED, false);
    }

    public static String getUsername(Context context, String channelUniqueName) {
        return prefs(context).getString(KEY_USERNAME_PREFIX + channelUniqueName, null);
    }

    /** Stores each channel's username; a null map stores nothing. */
    public static void saveUsernames(Context context, Map<String, String> usernamesByChannelUniqueName) {
        // A null map returns before any editor is opened; an empty map opens one and applies no
        // change.
        if (usernamesByChannelUniqueName == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs(context).edit();
        for (Map.Entry<String, String> entry : usernamesByChannelUniqueName.entrySet()) {
            // Keys for channels missing from the map are left as they were. Passing a null value
            // to putString removes that channel's key.
            editor.putString(KEY_USERNAME_PREFIX + entry.getKey(), entry.getValue());
        }
        editor.apply();
    }
}
