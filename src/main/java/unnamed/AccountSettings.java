package unnamed;

import android.content.Context;

/**
 * The signed-in account's settings kept on the device: the e-mail it signed in with.
 */
public final class AccountSettings {
    static final String PREF_EMAIL = "email";

    private AccountSettings() {
    }

    /** The e-mail of the signed-in account, or null. */
    public static String getEmail(Context context) {
        return context.getSharedPreferences(ApiClientManager.PREFS_NAME, Context.MODE_PRIVATE).getString(PREF_EMAIL, null);
    }
}
