package unnamed;

import android.content.Context;
import android.widget.Toast;

import com.lanlarix.android.player.R;
import com.squareup.phrase.Phrase;

/** Handles the answer to a request for a new verification e-mail. */
public final class EmailVerifier {
    public static final Companion Companion = new Companion();

    private EmailVerifier() {
    }

    public static final class Companion {
        private final Logger logger = new Logger(EmailVerifier.class.getSimpleName());

        private Companion() {
        }

        public Logger getLogger() {
            return logger;
        }

        /** Returns whether the e-mail was sent (a 2xx code); on success a toast names the address. */
        public boolean handleResponse(Context context, String userEmail, int responseCode) {
            boolean sent = responseCode >= 200 && responseCode < 300;
            if (sent) {
                Toast.makeText(context, Phrase.from(context, R.string.email_verification_sent)
                        .put("user_email_address", userEmail != null ? userEmail : "")
                        .format(), Toast.LENGTH_LONG).show();
            } else if (logger.isErrorEnabled()) {
                logger.error("handleResponse()", "verification e-mail request answered " + responseCode, new Throwable());
            }
            return sent;
        }
    }
}
