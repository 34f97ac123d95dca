/*
 * Each part holds one piece of the sign-in flow, and they meet in the activity. onCreate adds the
 * form fragment once. The fragment's onCreateView hands the activity its
 * FragmentLoginSignupBinding and binds the activity's busy and error observables into the layout.
 * onLoginClicked reads that binding, runs the API login on the IO scheduler and handles the
 * outcome on the main thread: on success it goes to the player, and on failure it publishes the
 * message into error. The login subscription is kept so onDestroy can drop a request still in
 * flight.
 */
package com.lanlarix.android.player.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ObservableBoolean;
import androidx.fragment.app.Fragment;

import com.lanlarix.android.player.LanlaRixPlayerApplication;
import com.lanlarix.android.player.R;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import unnamed.ActivityLoginSignupBinding;
import unnamed.FragmentLoginSignupBinding;
import unnamed.LiveValue;
import unnamed.Logger;
import unnamed.Usernames;

/**
 * Signs the user in against the API, then starts a sync and returns to the player. With
 * LOGIN_SYNC_EXTRA_LOGIN_REQUIRED, leaving without signing in also returns to the player.
 */
public class LoginSignupSyncActivity extends AppCompatActivity {
    /**
     * Boolean intent extra, read once in onCreate; when it is absent it counts as false, and Back
     * then behaves normally.
     */
    public static final String LOGIN_SYNC_EXTRA_LOGIN_REQUIRED = "LOGIN_SYNC_EXTRA_LOGIN_REQUIRED";
    private static final Logger logger = new Logger(LoginSignupSyncActivity.class.getSimpleName());

    /** True while the sign-in request runs; the form is disabled meanwhile. */
    final ObservableBoolean busy = new ObservableBoolean(false);
    /** The server's message after a failed sign-in. */
    final LiveValue<String> error = new LiveValue<>();
    private boolean loginRequired;
    /**
     * Set by the fragment's onCreateView and null before that, so onLoginClicked does nothing
     * until the form exists.
     */
    private FragmentLoginSignupBinding formBinding;
    /**
     * The latest login request; onDestroy unsubscribes it so its callbacks stop reaching a
     * destroyed activity.
     */
    private Subscription loginSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ((LanlaRixPlayerApplication) getApplication()).applyThemeToActivity(this, null);
        super.onCreate(savedInstanceState);
        loginRequired = getIntent().getBooleanExtra(LOGIN_SYNC_EXTRA_LOGIN_REQUIRED, false);
        ActivityLoginSignupBinding binding =
                DataBindingUtil.inflate(getLayoutInflater(), R.layout.activity_login_signup, null, false);
        setContentView(binding.getRoot());
        binding.toolbar.setTitle(R.string.login_title);
        // After a recreation the fragment manager restores the earlier fragment into the
        // container, so a new one is added only when the container is empty.
        if (getSupportFragmentManager().findFragmentById(R.id.login_container) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.login_container, new LoginSignupFragment())
                    .commit();
        }
    }

    void setFormBinding(FragmentLoginSignupBinding formBinding) {
        this.formBinding = formBinding;
    }

    /** The log-in button: signs in with the form's e-mail and password. */
    public void onLoginClicked(View view) {
        // Ignores taps before the form is bound and while a request is pending, so repeated clicks
        // cannot start two logins.
        if (formBinding == null || busy.get()) {
            return;
        }
        // Only the e-mail is trimmed; the password is sent exactly as typed.
        final String email = formBinding.email.getText().toString().trim();
        String password = formBinding.password.getText().toString();
        final LanlaRixPlayerApplication app = (LanlaRixPlayerApplication) getApplication();
        // Clears the last failure and raises busy before subscribing, so the old message
        // disappears and the form stays disabled for the whole request.
        error.set(null);
        busy.set(true);
        // The request runs on an IO thread, while both callbacks run on the main thread, where the
        // views and observables may be touched.
        loginSubscription = app.getApiClientManager().login(email, password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(user -> {
                    // The trimmed e-mail is stored together with the user object the API returned.
                    Usernames.saveUser(this, email, user);
                    // Starts the sync of the signed-in user's catalogue.
                    app.onLoggedIn();
                    busy.set(false);
                    // the caller's "then" extras go back with the result (ThemedActivity.onActivityResult)
                    setResult(RESULT_OK, new Intent().putExtras(getIntent()));
                    returnToPlayer();
                }, throwable -> {
                    if (logger.isErrorEnabled()) {
                        logger.error("onLoginClicked()", "sign-in failed", throwable);
                    }
                    busy.set(false);
                    // Falls back to the login_failed string when the exception carries no message.
                    error.set(throwable.getMessage() != null ? throwable.getMessage() : getString(R.string.login_failed));
                });
    }

    @Override
    public void onBackPressed() {
        if (loginRequired) {
            returnToPlayer();
        } else {
            super.onBackPressed();
        }
    }

    private void returnToPlayer() {
        // FLAG_ACTIVITY_CLEAR_TOP reuses a MusicPlayerActivity already in the task and closes the
        // activities above it; finish() also removes this screen.
        startActivity(new Intent(this, MusicPlayerActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    @Override
    protected void onDestroy() {
        if (loginSubscription != null) {
            loginSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    /** The sign-in form. */
    public static class LoginSignupFragment extends Fragment {
        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                @Nullable Bundle savedInstanceState) {
            // The host is cast, so this fragment only works inside LoginSignupSyncActivity; any
            // other host throws ClassCastException.
            LoginSignupSyncActivity activity = (LoginSignupSyncActivity) requireActivity();
            FragmentLoginSignupBinding binding =
                    DataBindingUtil.inflate(inflater, R.layout.fragment_login_signup, container, false);
            binding.setHandler(activity);
            binding.setBusy(activity.busy);
            binding.setError(activity.error);
            // Applies the bindings now, before the view is returned, instead of on the next frame.
            binding.executePendingBindings();
            // Gives the activity the fields it reads in onLoginClicked.
            activity.setFormBinding(binding);
            return binding.getRoot();
        }
    }
}
