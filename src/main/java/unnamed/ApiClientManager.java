/*
 * Wraps the API behind one Retrofit interface whose OkHttp client adds a bearer token to each
 * request. The token lives in a volatile field mirrored in the com.lanlarix.api preferences: login
 * and setAuthToken write it, logout clears it, and the interceptor reads it per request, so a
 * change applies to the next call without rebuilding the client. login also stores the e-mail in
 * that file, where AccountSettings reads it, and marketing opt-ins are sent without returning a
 * result.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.lanlarix.android.player.R;
import com.lanlarix.kit.networking.APIClientRetrofitInterface;
import com.lanlarix.kit.networking.AuthenticationRESTException;
import com.lanlarix.kit.networking.RESTException;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Builds the Retrofit client of the app's API and keeps the signed-in user's session token,
 * which goes with every request in the Authorization header.
 */
public class ApiClientManager {

    public static final String PREFS_NAME = "com.lanlarix.api";
    /** Preference that overrides the string resource api_base_url. */
    public static final String PREF_API_BASE_URL = "api_base_url";
    private static final String PREF_AUTH_TOKEN = "authToken";
    /** JVM property that overrides the preference and the resource (e.g. for a test's own server). */
    public static final String PROPERTY_API_BASE_URL = "lanlarix.api.base_url";
    private static final Logger LOG = new Logger("ApiClientManager");

    private final SharedPreferences prefs;
    private final String baseUrl;
    private final APIClientRetrofitInterface api;
    /**
     * Volatile because the interceptor reads it on whatever thread runs a request while
     * setAuthToken may run on another.
     */
    private volatile String authToken;

    public ApiClientManager(Context context) {
        this(context, readBaseUrl(context));
    }

    public ApiClientManager(Context context, String baseUrl) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Retrofit rejects a base URL without a trailing slash, so one is added: a base ending in
        // "/v1" becomes ".../v1/", while one already ending in "/" is kept.
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        // Restores the stored token so a session survives an app restart.
        this.authToken = prefs.getString(PREF_AUTH_TOKEN, null);
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    // Copies the field once so the null check and the header use the same value
                    // even if it changes meanwhile; with no token the request goes out unchanged.
                    String token = authToken;
                    if (token != null) {
                        request = request.newBuilder().header("Authorization", "Bearer " + token).build();
                    }
                    return chain.proceed(request);
                })
                .build();
        api = new Retrofit.Builder()
                .baseUrl(this.baseUrl)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(APIClientRetrofitInterface.class);
    }

    /** The API base URL: the JVM property, else the preference api_base_url, else the string resource. */
    public static String readBaseUrl(Context context) {
        String url = System.getProperty(PROPERTY_API_BASE_URL);
        // An empty string counts as unset at each step, so an empty property falls through to the
        // preference and then to the resource.
        if (url == null || url.isEmpty()) {
            url = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREF_API_BASE_URL, null);
        }
        if (url == null || url.isEmpty()) {
            url = context.getString(R.string.api_base_url);
        }
        return url;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public APIClientRetrofitInterface getApi() {
        return api;
    }

    public APIClientRetrofitInterface getRetrofitInterface() {
        return api;
    }

    public String getAuthToken() {
        return authToken;
    }

    /** Stores the session token; null signs the user out. */
    public void setAuthToken(String token) {
        authToken = token;
        // putString with null removes the key, so no token is restored at the next start; apply
        // writes to disk asynchronously while the field changes at once.
        prefs.edit().putString(PREF_AUTH_TOKEN, token).apply();
    }

    public boolean isAuthenticated() {
        return authToken != null;
    }

    /**
     * Signs in and keeps the session token. A wrong password ends in AuthenticationRESTException.
     */
    public Observable<User> login(String email, String password) {
        // fromCallable defers the blocking execute() until subscription and runs it on the
        // subscriber's thread; an IOException from it reaches the subscriber as an error.
        return Observable.fromCallable(() -> {
            Response<LoginResponse> response = api.login(new LoginRequest(email, password)).execute();
            // 401 and 403 become AuthenticationRESTException; any other failure, including a 2xx
            // answer with no body or no token, becomes a plain RESTException.
            if (response.code() == 401 || response.code() == 403) {
                throw new AuthenticationRESTException(response.code(), serverError(response));
            }
            if (!response.isSuccessful() || response.body() == null || response.body().token == null) {
                throw new RESTException(response.code(), serverError(response));
            }
            // Token first, then e-mail; the user returned is the one carried in the login
            // response.
            setAuthToken(response.body().token);
            prefs.edit().putString(AccountSettings.PREF_EMAIL, email).apply();
            return response.body().user;
        });
    }

    /** The server's "error" text of a failed response, else the HTTP message. */
    private static String serverError(Response<?> response) {
        try {
            // For an error body {"error":"Bad password"} this returns "Bad password"; a 2xx answer
            // has no error body, so the call throws inside the try, is caught, and the HTTP
            // message is used.
            com.google.gson.JsonObject body = new com.google.gson.Gson().fromJson(response.errorBody().charStream(),
                    com.google.gson.JsonObject.class);
            if (body != null && body.has("error")) {
                return body.get("error").getAsString();
            }
        } catch (RuntimeException e) {
            // not a JSON error body
        }
        return response.message();
    }

    public void logout() {
        setAuthToken(null);
    }

    /** Sends the user's choice of marketing from the platform, for the channel's app. */
    public void setPlatformMarketingOptIn(String channelUniqueName, Boolean optIn) {
        sendMarketingOptIn(channelUniqueName, "platform", optIn);
    }

    /** Sends the user's choice of marketing from the channel. */
    public void setChannelMarketingOptIn(String channelUniqueName, Boolean optIn) {
        sendMarketingOptIn(channelUniqueName, "channel", optIn);
    }

    private void sendMarketingOptIn(String channelUniqueName, String key, Boolean optIn) {
        // The body holds a single property, e.g. {"platform":true}; a null optIn is sent as JSON
        // null.
        JsonObject body = new JsonObject();
        body.addProperty(key, optIn);
        // Subscribed here on the io scheduler and not returned, so callers never see the outcome;
        // failures end up only in the log.
        api.updateMarketingOptIns(channelUniqueName, body)
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    if (!response.isSuccessful()) {
                        LOG.error("sendMarketingOptIn()", "API answered " + response.code() + " for " + key + " opt-in");
                    }
                }, error -> LOG.error("sendMarketingOptIn()", "could not send " + key + " opt-in", error));
    }

    public Observable<User> getUser() {
        return api.getUserRx().map(userResponse -> userResponse.user);
    }

    public Observable<Response<UserResponse>> updateUsername(String channelUniqueName, String username) {
        // Returns the raw Response so the caller checks the status itself, unlike getUser, which
        // maps straight to the user.
        return api.updateUsername(channelUniqueName, new UsernameRequest(username));
    }
}
