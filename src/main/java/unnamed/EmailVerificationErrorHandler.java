/*
 * Logs failures of the email verification request through EmailVerifier's logger and changes no
 * other state. One shared instance, made in the static initializer, is passed as the error
 * callback by UserProfileViewModel.verifyEmail.
 */
package unnamed;

import rx.functions.Action1;

final class EmailVerificationErrorHandler<T> implements Action1 {
    public static final EmailVerificationErrorHandler emailVerificationErrorHandler;

    /**
     * The raw Action1 hands over an Object; the cast means any value that is not a Throwable
     * throws ClassCastException.
     */
    public final void call(Object o) {
        call((Throwable) o);
    }

    private static void call(Throwable it) {
        if (EmailVerifier.Companion.getLogger().isErrorLoggable()) {
            EmailVerifier.Companion.getLogger().logError("sendVerificationEmail()",
                  "Error subscribing to verifyEmailRequest retrofit call...", it);
        }
    }

    EmailVerificationErrorHandler() {
    }

    static {
        EmailVerificationErrorHandler instance = new EmailVerificationErrorHandler();
        emailVerificationErrorHandler = instance;
    }
}
