/*
 * Runs Retrofit calls through an ApiClientManager, but only while the device reports a connected
 * network, and turns non-2xx answers into RESTException or AuthenticationRESTException unless the
 * caller lists the status as accepted. Connectivity lives in ApiHandlerState, which registers a
 * connectivity broadcast receiver when it is built and pushes itself through a BehaviorSubject on
 * each broadcast. Every query reads the ConnectivityManager live instead of a cached flag. The
 * same state object also decides from network type and a stored preference whether video may
 * stream.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.lanlarix.kit.networking.APIClientRetrofitInterface;
import com.lanlarix.kit.networking.AuthenticationRESTException;
import com.lanlarix.kit.networking.InternetUnavailableException;
import com.lanlarix.kit.networking.RESTException;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;
import rx.Observable;
import rx.subjects.BehaviorSubject;

/**
 * Runs API calls with the connectivity and HTTP status handling the sync needs, and tells
 * whether the device is online.
 */
public class InternetChecker {

    private final Context context;
    private final ApiClientManager apiClientManager;
    private final ApiHandlerState handlerState;

    public InternetChecker(Context context, ApiClientManager apiClientManager) {
        // Falls back to the given context when there is no application context; the receiver
        // registered by ApiHandlerState is tied to whichever context is kept here.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.apiClientManager = apiClientManager;
        // Each InternetChecker builds its own state, so each instance registers its own
        // connectivity receiver.
        this.handlerState = new ApiHandlerState(this.context);
    }

    public APIClientRetrofitInterface getApiClient() {
        return apiClientManager.getApi();
    }

    public ApiClientManager getApiClientManager() {
        return apiClientManager;
    }

    public ApiHandlerState getHandlerState() {
        return handlerState;
    }

    public boolean isAuthenticated() {
        return apiClientManager.isAuthenticated();
    }

    public boolean isConnected() {
        return handlerState.isOnline();
    }

    /** The current state, then each change. */
    public Observable<ApiHandlerState> observe() {
        return handlerState.getStatusChanges();
    }

    public <T> T execute(Call<T> call) throws IOException, RESTException, InternetUnavailableException {
        return execute(call, null);
    }

    /**
     * Returns the body of a 2xx answer, and null for a status in acceptedCodes. A 401 throws
     * AuthenticationRESTException, another status RESTException.
     */
    public <T> T execute(Call<T> call, int[] acceptedCodes) throws IOException, RESTException, InternetUnavailableException {
        // Checked before the call runs, so an offline request throws without touching the network.
        if (!handlerState.isOnline()) {
            throw new InternetUnavailableException();
        }
        // Synchronous: blocks the calling thread, and transport failures surface as IOException; a
        // Retrofit Call can be executed only once.
        Response<T> response = call.execute();
        if (response.isSuccessful()) {
            // Retrofit can give a null body on success (for example 204), so null here does not by
            // itself mean an accepted error code.
            return response.body();
        }
        // Example: with acceptedCodes {404}, a 404 returns null while a 500 falls through to
        // RESTException; an empty array acts like null.
        if (acceptedCodes != null) {
            for (int code : acceptedCodes) {
                if (code == response.code()) {
                    return null;
                }
            }
        }
        // Builds text such as "DELETE /items/7: Not Found" from the request method, encoded path
        // and HTTP reason phrase.
        String message = call.request().method() + " " + call.request().url().encodedPath() + ": " + response.message();
        // Tested after the accepted codes, so a caller listing 401 gets null instead of the
        // authentication exception.
        if (response.code() == 401) {
            throw new AuthenticationRESTException(response.code(), message);
        }
        throw new RESTException(response.code(), message);
    }

    /**
     * Whether the device has a network connection, kept up to date from connectivity broadcasts.
     */
    /** Why video streaming is not allowed right now (OK when it is). */
    public enum DisallowVideoStreamingReason {
        OK, NO_CONNECTION, CELLULAR_DOWNLOAD_DISALLOWED
    }

    public static class ApiHandlerState {

        private final Context context;
        private final ConnectivityManager connectivityManager;
        /**
         * Replays the latest item to new subscribers; the item is always this same object, so
         * subscribers must call isOnline themselves.
         */
        private final BehaviorSubject<ApiHandlerState> statusChanges = BehaviorSubject.create();

        ApiHandlerState(Context context) {
            this.context = context;
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // Emits on every connectivity broadcast, even when the online result did not
                    // change, so subscribers can see repeats.
                    statusChanges.onNext(ApiHandlerState.this);
                }
            };
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // RECEIVER_NOT_EXPORTED exists from API 33; system broadcasts such as this one still
            // reach a non-exported receiver.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
            // Seeds the subject so the first subscriber gets a value before any broadcast arrives.
            statusChanges.onNext(this);
        }

        public boolean isOnline() {
            // A missing ConnectivityManager counts as offline, which makes execute throw
            // InternetUnavailableException.
            if (connectivityManager == null) {
                return false;
            }
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }

        /**
         * These three aliases give the same live answer as isOnline.
         */
        public boolean isInternetAvailable() {
            return isOnline();
        }

        public boolean isAvailable() {
            return isOnline();
        }

        public boolean isConnected() {
            return isOnline();
        }

        /**
         * Whether videos may stream now: not offline, and on a mobile network only when the
         * "download over cellular" setting allows it.
         */
        public DisallowVideoStreamingReason getDisallowVideoStreamingReason() {
            final NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return DisallowVideoStreamingReason.NO_CONNECTION;
            }
            // A missing preference reads as false, so cellular streaming stays off until the user
            // turns it on.
            final boolean cellularAllowed = context.getSharedPreferences("com.lanlarix.android.player", Context.MODE_PRIVATE)
                    .getBoolean("DOWNLOAD_OVER_CELLULAR", false);
            // Example: connected over mobile data with the preference unset gives
            // CELLULAR_DOWNLOAD_DISALLOWED; on Wi‑Fi or any non-mobile type the result is OK
            // regardless of the setting.
            if (info.getType() == ConnectivityManager.TYPE_MOBILE && !cellularAllowed) {
                return DisallowVideoStreamingReason.CELLULAR_DOWNLOAD_DISALLOWED;
            }
            return DisallowVideoStreamingReason.OK;
        }

        public Observable<ApiHandlerState> getStatusChanges() {
            // Hides the subject so callers can observe but not push values.
            return statusChanges.asObservable();
        }

        @Override
        public String toString() {
            return "ApiHandlerState{online=" + isOnline() + "}";
        }
    }
}
