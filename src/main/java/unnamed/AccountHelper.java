package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanlarix.android.player.R;
import com.squareup.phrase.Phrase;

/** Account details shown in the settings. */
public final class AccountHelper {
    /** The settings' preferences file, where the opt-in switches keep their values. */
    private static final String SETTINGS_PREFS_NAME = "com.lanlarix.android.player";

    private AccountHelper() {
    }

    public static String getUsername(Context context, String channelUniqueName) {
        return Usernames.getUsername(context, channelUniqueName);
    }

    /** The account's id. */
    public static String getAccountName(Context context) {
        return Usernames.getUid(context);
    }

    /** Whether the account has an e-mail address and it is verified. */
    public static boolean hasCompleteDetails(Context context) {
        return Usernames.getEmail(context) != null && Usernames.isEmailVerified(context);
    }

    public static CharSequence getAccountSummary(Context context) {
        String account = Usernames.getEmail(context);
        if (account == null) {
            account = getAccountName(context);
        }
        return Phrase.from(context, R.string.account_summary)
                .put("account", account != null ? account : "")
                .format();
    }

    /** The opt-ins last stored by the settings switches, or null if none were stored. */
    public static MarketingPreferences.MarketingOptIns getMarketingOptIns(Context context, String channelUniqueName) {
        SharedPreferences prefs = context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE);
        if (!prefs.contains("PREF_LANLARIX_MARKETING") && !prefs.contains("PREF_CHANNEL_MARKETING")) {
            return null;
        }
        MarketingPreferences.MarketingOptIns optIns = new MarketingPreferences.MarketingOptIns();
        optIns.lanlarixMarketingOptIn = prefs.getBoolean("PREF_LANLARIX_MARKETING", false);
        optIns.channelMarketingOptIn = prefs.getBoolean("PREF_CHANNEL_MARKETING", false);
        return optIns;
    }
}
