/*
 * Backs a profile screen for one channel: it loads the user from the API, exposes observable
 * values for data binding, checks and saves an edited username, and requests a verification email.
 * Each network call subscribes on the io scheduler and delivers on the main thread, where the
 * observable fields are set. pendingUsername, isSaving and connected together decide canSave,
 * which is recomputed whenever it is read. Outcomes are shown as messages chosen by
 * errorMessageRes from the HTTP status, with 999 used locally for the offline case.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Observable;
import androidx.databinding.ObservableBoolean;

import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.R;
import com.squareup.phrase.Phrase;

import java.util.Map;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;
import retrofit2.Response;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public final class UserProfileViewModel
  extends BaseViewModel {

  public static final Companion Companion = new Companion((byte) 0);

  private final String channelUniqueName;

  @NonNull
  private final ObservableBoolean isSaving;

  @NonNull
  private final LiveValue<Boolean> connected;

  @NonNull
  private final LiveValue<String> savedUsername;

  @NonNull
  private final LiveValue<String> editedUsername;

  @Nullable
  private final String userEmail;

  @NonNull
  private LiveValue<Boolean> usernameUpdateRequired;

  @NonNull
  private LiveValue<Boolean> emailVerificationRequired;

  @NonNull
  private LiveValue<Boolean> emailVerified;

  /**
   * The text last rejected, locally or by the server; canSave stays false while the edited text
   * equals it, so the same rejected name cannot be resent unchanged. It is cleared after a
   * successful save or a request error.
   */
  private String pendingUsername;
  private static final Logger logger = new Logger(
          UserProfileViewModel.class.getSimpleName());

  public static final Logger getLog() {
    return logger;
  }

  @NonNull
  private LiveValue<Boolean> loading;

  @NonNull
  private final ArtistColours artistColours;

  /**
   * Matches any character that is neither a word character nor a hyphen: find() is false for
   * "dj_max-2" and true for "dj max" because of the space, so such a name is refused before any
   * request.
   */
  private static final Pattern usernamePattern = Pattern.compile(
          "[^\\w\\-]");

  /**
   * Computed on each get() rather than stored: true only when the edited text is non-empty,
   * differs from both the saved name and pendingUsername, connected is exactly true and no save is
   * running. For example, saved "amy", edited "amy2", connected and idle gives true; a null
   * connected gives false.
   */
  @NonNull
  private final LiveValue<Boolean> canSave =
          new LiveValue<Boolean>() {

                @Nullable
                @Override
                public Boolean get() {
                      final CharSequence editedText = getEditedUsername().get();
                      final boolean isEmpty = editedText == null || editedText.length() == 0;

                      return !isEmpty && !Intrinsics.areEqual(
                                           getEditedUsername().get(),
                                           getSavedUsername().get()) && !Intrinsics
                                                                       .areEqual(
                                                                               getEditedUsername()
                                                                                 .get(),
                                                                               pendingUsername) &&
                                Intrinsics.areEqual(
                                          getConnected().get(),
                                          true) && !isSaving
                                                     .get();
                }
          };

  public UserProfileViewModel(@NonNull LanlaRixPlayerApplication app, @NonNull String
          channelUniqueName, int artistPrimaryColour) {
      super(app);

      this.channelUniqueName = channelUniqueName;
    this.isSaving = new ObservableBoolean(false);
    this.connected = new LiveValue<>();
    this.savedUsername = new LiveValue<>();
    this.editedUsername = new LiveValue<>();
      this.userEmail = Usernames.getEmail(app.getApplicationContext());
      this.usernameUpdateRequired = new LiveValue<>();
    // Both email flags start from the locally stored verification state; loadUser later overwrites
    // emailVerificationRequired from the server but leaves emailVerified as it is.
    this.emailVerificationRequired = new LiveValue<>(!Usernames.isEmailVerified(app.getApplicationContext()));
    this.emailVerified = new LiveValue<>(Usernames.isEmailVerified(app.getApplicationContext()));
    this.loading = new LiveValue<>(true);

      ArtistColours colours = ArtistColours.forPrimaryColourInt(artistPrimaryColour,
              app.getApplicationContext());


      Intrinsics
              .checkNotNullExpressionValue(colours,
                      "ArtistColours.getInstanc\u2026ation.applicationContext)");

      this.artistColours = colours;
    // The async user fetch starts inside the constructor, so loading stays true until its result
    // or error arrives.
    this.loadUser(app);
      this.editedUsername.addCallback(new Observable.OnPropertyChangedCallback() {
          @Override
          public final void onPropertyChanged(@Nullable Observable sender, int propertyId) {
              // Each edit fires the same property id that saveUsername notifies.
              UserProfileViewModel.this.notifyPropertyChanged(36);
          }
      });
  }

  @NonNull
  public final LiveValue<Boolean> getConnected() {
    return this.connected;
  }

  @NonNull
  public final LiveValue<String> getSavedUsername() {
    return this.savedUsername;
  }

  @NonNull
  public final LiveValue<String> getEditedUsername() {
    return this.editedUsername;
  }

  @Nullable
  public final String getUserEmail() {
    return this.userEmail;
  }

  @NonNull
  public final LiveValue<Boolean> getCanSave() {
    return this.canSave;
  }

  @NonNull
  public final LiveValue<Boolean> getUsernameUpdateRequired() {
    return this.usernameUpdateRequired;
  }

  @NonNull
  public final LiveValue<Boolean> getEmailVerificationRequired() {
    return this.emailVerificationRequired;
  }

  @NonNull
  public final LiveValue<Boolean> getEmailVerified() {
    return this.emailVerified;
  }

  @NonNull
  public final LiveValue<Boolean> getLoading() {
    return this.loading;
  }

  @NonNull
  public final ArtistColours getArtistColours() {
    return this.artistColours;
  }


  public final void saveUsername(@NonNull final View v) {
      Intrinsics.checkNotNullParameter(v, "v");
      if (logger.isLoggable()) {
          new StringBuilder("Called. Checking if connected to the internet: ").append(this.connected.get());
      }
    // isSaving is set before the checks, so canSave reads false at once; each early exit below
    // resets it.
    this.isSaving.set(true);
      notifyPropertyChanged(36);
    // Only an explicit true counts as connected; null or false shows the offline message through
    // code 999 and sends no request.
    if (!Intrinsics.areEqual(this.connected.get(), true)) {
      this.isSaving.set(false);
      LanlaRixPlayerApplication.getInstance().showMessage(errorMessageRes(999));
        return;
    }

    Pattern pattern = usernamePattern;
    Object editedText = this.editedUsername.get();
    // A null edited name throws NullPointerException here instead of being sent.
    if (editedText == null) {
      Intrinsics.throwNpe();
        }

        // A name refused locally is remembered as pending, so canSave stays false until the text
        // changes; it gets the same message as a server 400.
        if (pattern.matcher((CharSequence) editedText).find()) {
      this.pendingUsername = this.editedUsername.get();
      this.isSaving.set(false);
            LanlaRixPlayerApplication.getInstance().showMessage(errorMessageRes(400));
      return;
        }

        LanlaRixPlayerApplication application = LanlaRixPlayerApplication.getInstance();
        Intrinsics.checkNotNullExpressionValue(application, "LanlaRixPlayerApplicatio\u2026paPassPlayerApplication()");
        // The request is subscribed on the io scheduler, and both callbacks run on the main
        // thread, where the observable fields are updated.
        application.getApiClientManager().updateUsername(this.channelUniqueName, this.editedUsername.get()).subscribeOn(
                        Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((Action1)(new Action1() {
                  @SuppressWarnings("unchecked")
                  public void call(Object o) {
                        onResponse((Response<UserResponse>) o);
                  }

            private void onResponse(@NonNull Response<UserResponse> response) {
                  if (UserProfileViewModel.getLog().isLoggable()) {
                        new StringBuilder("Received response with code ").append(response.code());
                  }

                  UserProfileViewModel.this.handleSaveResponse(v, response);
            }

            }), (Action1)(new Action1() {
                  public void call(Object o) {
                        onError((Throwable) o);
                  }

            private void onError(@NonNull Throwable error) {
                  if (UserProfileViewModel.getLog().isErrorLoggable()) {

                        UserProfileViewModel.getLog().logError("onClickDcbSave()", "Error receiving response from api - message: " + error.getMessage(),
                                error);
                  }

                  // A network failure leaves no name pending, so the same text can be resent.
                  UserProfileViewModel.this.pendingUsername = null;
                  UserProfileViewModel.this.isSaving.set(false);
                  LanlaRixPlayerApplication.getInstance().showMessage(errorMessageRes(999));
            }

      }));
  }

  /**
   * Does nothing when no email is stored. EmailVerifier.Companion.handleResponse decides from the
   * HTTP code whether the request succeeded. On false, a long toast shows the failure text with
   * the user's email placed at its user_email_address key, and emailVerified becomes false; on
   * true, it becomes true.
   */
  public final void verifyEmail(@NonNull final View v) {
      Intrinsics.checkNotNullParameter(v, "v");
      if (userEmail != null) {

        LanlaRixPlayerApplication application = LanlaRixPlayerApplication.getInstance();
        Intrinsics.checkNotNullExpressionValue(application, "LanlaRixPlayerApplicatio\u2026paPassPlayerApplication()");
        ApiClientManager apiClientManager = application.getApiClientManager();
        Intrinsics.checkNotNullExpressionValue(apiClientManager, "LanlaRixPlayerApplicatio\u2026        .apiClientManager");
        // The request names only the channel; errors go to the shared
        // EmailVerificationErrorHandler, which only logs them.
        apiClientManager.getApi().verifyEmailRequest(new VerifyEmailRequest(this.channelUniqueName, (String)null, 2, null)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((Action1)(new Action1() {
          public void call(Object o) {
                Response it = (Response) o;
                int responseCode = it.code();
                  EmailVerifier.Companion emailVerifierCompanion = EmailVerifier.Companion;
                  Context ctx = v.getContext();

                  Intrinsics.checkNotNullExpressionValue(ctx, "v.context");

                  if (!EmailVerifier.Companion.handleResponse(ctx, getUserEmail(), responseCode)) {
                    int message = R.string.email_verification_failed;
                    Context context = v.getContext();
                    Phrase mailto = Phrase
                                            .from((CharSequence) context.getString(message))
                                            .put("user_email_address", (CharSequence) getUserEmail());
                    Toast.makeText(v.getContext(), mailto.format(), Toast.LENGTH_LONG).show();
                          emailVerified.set(false);
                  } else {
                          emailVerified.set(true);
                  }
          }
        }), (Action1) EmailVerificationErrorHandler.emailVerificationErrorHandler);
      }
  }

  private final void loadUser(final LanlaRixPlayerApplication app) {
    this.loading.set(true);
    app.getApiClientManager().getUser().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((Action1)
        (new Action1() {

              private void onUser(@NonNull User user) {
                  // Saved and edited names start equal, so canSave stays false until the user
                  // types; a channel missing from the map sets both to null.
                  String username = user.usernamesByChannelUniqueName.get(UserProfileViewModel.this.channelUniqueName);
                  UserProfileViewModel.this.getSavedUsername().set(user.usernamesByChannelUniqueName.get(UserProfileViewModel.this.channelUniqueName));
                  UserProfileViewModel.this.getEditedUsername().set(user.usernamesByChannelUniqueName.get(UserProfileViewModel.this.channelUniqueName));
                  // usernameRequiresUpdate receives the uid and the channel's username, which may
                  // be null.
                  UserProfileViewModel.this.getUsernameUpdateRequired().set(User.usernameRequiresUpdate(user.uid, username));
                  UserProfileViewModel.this.getEmailVerificationRequired().set(!user.emailVerified);
                  UserProfileViewModel.this.getLoading().set(false);
            }

            public void call(Object o) {
                onUser((User) o);
            }

        }), (Action1)(new Action1() {
          public void call(Object o) {
                Throwable it = (Throwable) o;
                if (UserProfileViewModel.getLog().isErrorLoggable()) {
                  UserProfileViewModel.getLog().logError("callUserAndUpdateVM()", "Unable to retrieve user from api...", it);
                }

                // On failure only loading is cleared; both names stay null and the email flags
                // keep their constructor values.
                UserProfileViewModel.this.getLoading().set(false);
          }
        }));
  }

  /**
   * Only 200 counts as success: the server's username map, or null when the body or user is
   * missing, is stored locally, the edited name becomes the saved one and the update-required flag
   * clears. Any other code keeps the edited name as pending. In both cases isSaving clears and
   * errorMessageRes picks the message, e.g. 409 shows the taken-name text.
   */
  private final void handleSaveResponse(@NonNull final View v, @NonNull Response<UserResponse> response) {

        String pending;
        if (response.code() == 200) {

        UserResponse userResponse = response.body();
        User user;

        Map<String, String> usernames;
        if (userResponse != null && (user = userResponse.user) != null) {
            usernames = user.usernamesByChannelUniqueName;
        } else {
            usernames = null;
        }

        Usernames.saveUsernames(v.getContext(), usernames);
        this.savedUsername.set(this.editedUsername.get());
        this.usernameUpdateRequired.set(false);
        pending = null;
        } else {
        pending = this.editedUsername.get();
        }

    this.pendingUsername = pending;
    this.isSaving.set(false);
      LanlaRixPlayerApplication.getInstance().showMessage(errorMessageRes(response.code()));
  }

  /**
   * Maps an HTTP status to a string resource; 999 is the offline code passed by saveUsername, and
   * an unlisted code such as 500 gets the generic failure text.
   */
  private static final int errorMessageRes(int outcome) {
    int messageRes;
    switch(outcome) {
    case 200:
      messageRes = R.string.username_saved;
      break;
    case 409:
      messageRes = R.string.username_taken;
      break;
    case 400:
      messageRes = R.string.username_invalid;
      break;
    case 401:
      messageRes = R.string.username_unauthorised;
      break;
    case 999:
      messageRes = R.string.username_offline;
      break;
    default:
      messageRes = R.string.username_failed;
    }

    return messageRes;
  }

    /**
     * Holds no members; the public byte constructor only forwards to the private one and is used
     * to create the static Companion field.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(byte $constructor_marker) {
            this();
        }
    }
}
