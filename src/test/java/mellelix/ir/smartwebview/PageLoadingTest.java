/*
 * Tests how MainActivity chooses, routes and recovers page loads, and provides the static helpers
 * the other test classes import. start builds an activity through the full setup lifecycle, and
 * webViewOf and lastLoaded read the WebView and the URL it was last told to load. link,
 * mainFrameError and the direct WebChromeClient calls feed events straight into the activity's
 * clients instead of real network traffic. goOffline, answerPermission and click act for the
 * device and the user. Since the WebView loads nothing here, the checks look at the last requested
 * URL, toasts, dialogs and views.
 */
package mellelix.ir.smartwebview;

import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.*;
import android.net.http.*;
import android.view.*;
import android.webkit.*;
import android.widget.ProgressBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class PageLoadingTest {
    private static final String HOME = "https://www.example.com/";

    static MainActivity start(Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the first page has already
        // been requested on return. A null intent means a plain launch.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static WebView webViewOf(Activity activity) {
        return activity.findViewById(ViewIdRes.webView);
    }

    static String lastLoaded(Activity activity) {
        // The shadow records the URL passed to loadUrl, which is the only trace a load leaves
        // here.
        return shadowOf(webViewOf(activity)).getLastLoadedUrl();
    }

    static boolean link(Activity activity, String url) {
        // Calls the activity's WebViewClient as the WebView would for a link. True means the app
        // took the link; false means the WebView loads it itself.
        return shadowOf(webViewOf(activity)).getWebViewClient().shouldOverrideUrlLoading(webViewOf(activity), url);
    }

    static void goOffline() {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network makes NetworkUtils.isConnected return false for the rest of the
        // test.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Answers the activity's oldest pending system permission request, as the user would. */
    static void answerPermission(Activity activity, boolean granted) {
        // Robolectric records requestPermissions as an activity started for result that carries
        // the permission names. Started activities without names are consumed and skipped, and
        // nothing happens when no request is pending.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            String[] names = r.intent.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES);
            if (names == null) continue;
            int[] results = new int[names.length];
            Arrays.fill(results, granted ? PERMISSION_GRANTED : PERMISSION_DENIED);
            // Granting also updates the application's permission state, so later permission checks
            // see the grant.
            if (granted) shadowOf(activity.getApplication()).grantPermissions(names);
            // The result is routed to the activity's onRequestPermissionsResult, for example names
            // {POST_NOTIFICATIONS} with results {PERMISSION_DENIED}.
            shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            return;
        }
    }

    static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling lets the work the click posts run before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private static void mainFrameError(Activity activity, String url) {
        // A minimal request and error for a failed main-frame load (host lookup), so
        // onReceivedError takes its page-failure path.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        shadowOf(webViewOf(activity)).getWebViewClient().onReceivedError(webViewOf(activity), request, error);
    }

    @Test
    public void startTargetsAndWebViewSettings() {
        // These are the settings the activity applies to its WebView at startup.
        WebSettings s = webViewOf(start(null)).getSettings();
        assertTrue(s.getJavaScriptEnabled());
        assertFalse(s.supportZoom());
        assertTrue(s.getUserAgentString().startsWith("Mozilla/5.0 (Linux; Android "));
        assertEquals(WebSettings.LOAD_DEFAULT, s.getCacheMode());

        // A url extra on the home host is loaded as given.
        assertEquals(HOME + "news", lastLoaded(start(new Intent().putExtra("url", HOME + "news"))));
        Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse("app://www.example.com/item/7"));
        assertEquals("http://www.example.com/item/7", lastLoaded(start(app)));
        // A file: url extra is not loaded; the home page is loaded instead.
        assertEquals(HOME, lastLoaded(start(new Intent().putExtra("url", "file:///sdcard/Download/error.html"))));

        MainActivity other = start(new Intent().putExtra("url", "https://other.org/x"));
        // A url extra on another host goes to an outside app with VIEW, while the WebView still
        // shows home.
        Intent outside = shadowOf(other).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://other.org/x", outside.getDataString());
        assertEquals(HOME, lastLoaded(other));

        goOffline();
        // Starting offline loads the errorfa.html asset instead of the home page.
        assertEquals("file:///android_asset/errorfa.html", lastLoaded(start(null)));
    }

    @Test
    public void linksAreRoutedByKind() {
        MainActivity activity = start(null);
        // exit: goes to the launcher by starting a HOME-category intent.
        assertTrue(link(activity, "exit:"));
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // offloc: loads home with a loc parameter. Without a last known location, LocationHelper
        // gives 0.0 for both coordinates, hence loc=0,0.
        assertTrue(link(activity, "offloc:"));
        assertEquals(HOME + "?loc=0,0", lastLoaded(activity));
        assertTrue(link(activity, "tel:021123"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(link(activity, "mailto:info@example.com"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@example.com", mail.getDataString());
        assertTrue(link(activity, "https://other.org/page"));
        assertEquals("https://other.org/page", shadowOf(activity).getNextStartedActivity().getDataString());
        // A link on the home host is the only case here that the WebView loads itself.
        assertFalse(link(activity, HOME + "page"));
        // checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
        // resolves the intent, so geo: reaches the toast in UrlUtils.handleScheme.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(link(activity, "geo:35.7,51.4"));
        assertEquals(activity.getString(StringRes.noAppForLink), ShadowToast.getTextOfLatestToast());
        // ftp is neither http nor https, so loadPage refuses it with the invalid-URL toast.
        activity.loadPage("ftp://example.com/file", false, 0);
        assertEquals(activity.getString(StringRes.invalidUrl), ShadowToast.getTextOfLatestToast());
        goOffline();
        // Offline, a same-host link is still taken by the app but only shows the no-connection
        // toast, and the last loaded URL stays the offloc page.
        assertTrue(link(activity, HOME + "other"));
        assertEquals(activity.getString(StringRes.noConnection), ShadowToast.getTextOfLatestToast());
        assertEquals(HOME + "?loc=0,0", lastLoaded(activity));
    }

    @Test
    public void loadErrorsRetryThenShowTheErrorPageWhoseRefreshReloads() {
        MainActivity activity = start(null);
        String page = HOME + "b";
        activity.loadPage(page, false, 0);
        // Each of the first two failures schedules a reload of the same page. Loading about:blank
        // first makes that reload visible, and two seconds of idling lets the delayed retry run,
        // so retryCount goes 1, then 2.
        for (int attempt = 1; attempt <= 2; attempt++) {
            mainFrameError(activity, page);
            webViewOf(activity).loadUrl("about:blank");
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            assertEquals(page, lastLoaded(activity));
            assertEquals(attempt, AppConfig.retryCount);
        }
        // The third failure stops retrying and shows the error page.
        mainFrameError(activity, page);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("file:///android_asset/errorfa.html", lastLoaded(activity));
        // refresh: on the error page reloads the page that failed, not the asset.
        assertTrue(link(activity, "refresh:"));
        assertEquals(page, lastLoaded(activity));

        // With language en and no network, a failure loads error.html at once, without any looper
        // idling.
        AppConfig.language = "en";
        goOffline();
        mainFrameError(activity, page);
        assertEquals("file:///android_asset/error.html", lastLoaded(activity));
    }

    @Test
    public void sslErrorAsksAndMarksDownloadsUnsafe() {
        MainActivity activity = start(null);
        StringBuilder answers = new StringBuilder();
        // Records the app's answer to each SSL error, in order.
        SslErrorHandler handler = new SslErrorHandler() {
            public void proceed() { answers.append("proceed "); }
            public void cancel() { answers.append("cancel "); }
        };
        SslError error = new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://bad.example.net/");
        WebViewClient client = shadowOf(webViewOf(activity)).getWebViewClient();

        // The first error sets the static sslErrorDetected flag and shows a dialog naming the
        // failing URL. Accepting the dialog proceeds.
        client.onReceivedSslError(webViewOf(activity), handler, error);
        assertTrue(AppConfig.sslErrorDetected);
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("https://bad.example.net/"));
        click(AlertDialog.BUTTON_POSITIVE);
        client.onReceivedSslError(webViewOf(activity), handler, error);
        // Declining cancels. After finish(), the third error is cancelled without any click, which
        // gives "proceed cancel cancel ".
        click(AlertDialog.BUTTON_NEGATIVE);
        activity.finish();
        client.onReceivedSslError(webViewOf(activity), handler, error);
        assertEquals("proceed cancel cancel ", answers.toString());
        // AppConfig fields are static and can carry into later tests in the same sandbox, so the
        // flag is reset here.
        AppConfig.sslErrorDetected = false;
    }

    @Test
    public void pullToRefreshReloadsAndIsOnlyEnabledAtTheTop() throws Exception {
        MainActivity activity = start(null);
        WebView webView = webViewOf(activity);
        SwipeRefreshLayout swipe = activity.findViewById(ViewIdRes.swipeRefresh);
        // The refresh listener is private in SwipeRefreshLayout, so it is read by reflection to
        // fire a pull without touch events.
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener listener = (SwipeRefreshLayout.OnRefreshListener) field.get(swipe);
        link(activity, HOME + "c");
        webView.loadUrl(HOME + "e");
        swipe.setRefreshing(true);
        // A refresh reloads the page currently shown (e), not the earlier link target, and stops
        // the spinner.
        listener.onRefresh();
        assertEquals(HOME + "e", lastLoaded(activity));
        assertFalse(swipe.isRefreshing());
        webView.loadUrl("file:///android_asset/errorfa.html");
        // From the error page, refresh reloads the last real page instead of the asset.
        listener.onRefresh();
        assertEquals(HOME + "e", lastLoaded(activity));

        // Idling lets pending posted work run before the scroll checks.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Here, scrollTo alone does not reach ViewTreeObserver scroll listeners, so
        // dispatchOnScrollChanged is invoked by reflection after each scroll.
        Method scrolled = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        scrolled.setAccessible(true);
        webView.scrollTo(0, 300);
        scrolled.invoke(webView.getViewTreeObserver());
        // Pull-to-refresh is off away from the top, as at y=300, and back on at y=0.
        assertFalse(swipe.isEnabled());
        webView.scrollTo(0, 0);
        scrolled.invoke(webView.getViewTreeObserver());
        assertTrue(swipe.isEnabled());
    }

    @Test
    public void progressOverlayAndTitleFollowThePage() {
        MainActivity activity = start(null);
        // Three seconds of idling lets the startup load settle before progress is checked.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        WebView webView = webViewOf(activity);
        ProgressBar bar = activity.findViewById(ViewIdRes.progressBar);
        View loading = activity.findViewById(ViewIdRes.loadingLayout);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, bar.getProgress());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        // Reaching 100 resets the bar to 0.
        assertEquals(0, bar.getProgress());

        webView.loadUrl(HOME + "d");
        // onPageStarted shows the loading overlay, and onPageFinished hides it and copies the page
        // title to the window.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, HOME + "d", null);
        assertEquals(View.VISIBLE, loading.getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, HOME + "d");
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(webView.getTitle(), activity.getTitle().toString());
    }
}
