/*
 * Shows a web page inside a fragment, taking its URL and optional cookies from fragment arguments.
 * reloadArtist copies the URL, cookie domain and cookie bundle into fields; onCreateView then
 * builds a WebView with JavaScript, pinch zoom without on-screen buttons, DOM storage and a black
 * background, sets the cookies, installs a client that sends PDF links elsewhere, and loads the
 * URL. The WebView is kept in a field so onBackPressed can walk its history before handing the
 * press to the base fragment.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanlarix.android.player.LanlaRixPlayerApplication;

import java.util.Arrays;

public class WebViewFragment extends BasePlayerFragment {

    private final Logger logger = new Logger(this);
    private String mUrl = null;
    private String mCookiesDomain = null;
    private Bundle mCookiesBundle;
    private WebView webView;

    public WebViewFragment() {
        super();
        // Adds the three argument names to the base fragment's argumentKeys collection, the same
        // names reloadArtist reads.
        final String[] ARG_WEBVIEW = {"ARG_WEBVIEW_URL", "ARG_WEBVIEW_COOKIES_BUNDLE", "ARG_WEBVIEW_COOKIES_DOMAIN"};
        argumentKeys.addAll(Arrays.asList(ARG_WEBVIEW));
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The base view is discarded; this method returns its own WebView instead.
        super.onCreateView(inflater, container, savedInstanceState);

        // Any Throwable during setup is logged and swallowed, so the returned view may be null
        // when the WebView could not be built, or only partly configured when a later step failed.
        try {
            webView = new WebView(requireContext());

            webView.setWebViewClient(new WebViewClient());

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setDomStorageEnabled(true);
            webView.setBackgroundColor(getResources().getColor(android.R.color.black));

            // Make sure that mixed content is loaded.

            // Check android version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From Lollipop, mixed content has to be turned on.
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }

            // Cookies are set only when a domain is given and the bundle holds at least one entry,
            // and before loadUrl is called. Each entry becomes one name=value cookie: an entry
            // session mapped to abc sets session=abc for the domain.
            if (mCookiesDomain != null && mCookiesBundle != null && mCookiesBundle.size() > 0) {
                CookieManager mCookieManager = CookieManager.getInstance();
                for (String key : mCookiesBundle.keySet()) {
                    // getString returns null for an entry that is not a string, giving a cookie
                    // whose value is the text null.
                    String value = mCookiesBundle.getString(key);
                    mCookieManager.setCookie(mCookiesDomain, key + "=" + value);
                }
            }

            // PDF links open in an external viewer, falling back to the Google Docs viewer.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                    if (logger.isDebugEnabled()) {
                        new StringBuilder().append("called with url '").append(url).append("'");
                    }
                    // The match is case-sensitive and on the whole URL, so a link ending in
                    // .pdf?x=1 or .PDF loads in the WebView like any other page.
                    if (url.endsWith(".pdf")) {
                        boolean fail = false;

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(url), "application/pdf");
                        // resolveActivity is null when no installed app handles PDFs; a
                        // startActivity that throws ActivityNotFoundException sets fail the same
                        // way.
                        if (intent.resolveActivity(view.getContext().getPackageManager()) != null) {
                            try {
                                view.getContext().startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                fail = true;
                            }
                        } else {
                            fail = true;
                        }

                        if (fail) {
                            final String googDocs = "https://docs.google.com/viewer?url=";
                            // Uri.encode percent-encodes the whole URL so it travels as one query
                            // value, for example a/b.pdf becomes a%2Fb.pdf.
                            String finalURL = googDocs + Uri.encode(url);
                            if (logger.isDebugEnabled()) {

                            }
                            view.loadUrl(finalURL);
                        }
                        // Returning true for every PDF link stops the WebView loading it itself,
                        // whether an app opened it or the viewer page was loaded; false lets any
                        // other link load in place.
                        return true;
                    }
                    return false;
                }
            });

            webView.loadUrl(mUrl);
        }
        catch(final Throwable e) {
            if (logger.isErrorEnabled()) {
                logger.error("onCreateView()", "webview initialisation error", e);
            }
        }
        return webView;
    }

    @Override
    protected final void reloadArtist() {
        super.reloadArtist();
        // These fields are read in onCreateView, so this must run before the view is created for
        // them to apply.
        mUrl = getStringArgument("ARG_WEBVIEW_URL");
        mCookiesDomain = getStringArgument("ARG_WEBVIEW_COOKIES_DOMAIN");
        mCookiesBundle = getBundleArgument("ARG_WEBVIEW_COOKIES_BUNDLE");
    }

    /**
     * Goes back in the web view history when possible, otherwise defers to the base fragment.
     *
     * @return true if the web view went back.
     */
    @Override
    public final boolean onBackPressed() {
        if (LanlaRixPlayerApplication.logger.isDebugEnabled()) {
            new StringBuilder().append("mWebView: ").append(webView);
        }
        // webView is null before onCreateView runs or when its construction failed, and the base
        // fragment then handles the press.
        if (webView != null && webView.canGoBack()) {
            if (LanlaRixPlayerApplication.logger.isDebugEnabled()) {

            }
            webView.goBack();
            // true tells the caller the press was used up by the history step.
            return true;
        }
        else {
            if (LanlaRixPlayerApplication.logger.isDebugEnabled()) {

            }
            return super.onBackPressed();
        }
    }
}
