package mellelix.ir.smartwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageLoadingTest {
    private static final String HOME = "https://www.example.com/";

    static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static WebView webViewOf(Activity activity) {
        return activity.findViewById(ViewIdRes.webView);
    }

    static String lastLoaded(Activity activity) {
        return shadowOf(webViewOf(activity)).getLastLoadedUrl();
    }

    static boolean link(Activity activity, String url) {
        WebView webView = webViewOf(activity);
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private static void mainFrameError(Activity activity, String url) {
        WebView webView = webViewOf(activity);
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request, error);
    }

    @Test
    public void startLoadsHomeWithTheConfiguredSettings() {
        MainActivity activity = start(null);
        assertEquals(HOME, lastLoaded(activity));
        WebSettings s = webViewOf(activity).getSettings();
        assertTrue(s.getJavaScriptEnabled());
        assertFalse(s.supportZoom());
        assertTrue(s.getUserAgentString().startsWith("Mozilla/5.0 (Linux; Android "));
        assertEquals(WebSettings.LOAD_DEFAULT, s.getCacheMode());
    }

    @Test
    public void startTargetsComeFromTheIntent() {
        Intent extra = new Intent().putExtra("url", HOME + "news");
        assertEquals(HOME + "news", lastLoaded(start(extra)));

        Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse("app://www.example.com/item/7"));
        assertEquals("http://www.example.com/item/7", lastLoaded(start(deepLink)));

        MainActivity other = start(new Intent().putExtra("url", "https://other.org/x"));
        Intent outside = shadowOf(other).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://other.org/x", outside.getDataString());
        assertEquals(HOME, lastLoaded(other));
    }

    @Test
    public void startWithoutNetworkShowsTheErrorPage() {
        goOffline();
        assertEquals("file:///android_asset/errorfa.html", lastLoaded(start(null)));
    }

    @Test
    public void linksAreRoutedByKind() {
        MainActivity activity = start(null);
        assertTrue(link(activity, "exit:"));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        assertTrue(link(activity, "offloc:"));
        assertEquals(HOME + "?loc=0,0", lastLoaded(activity));

        assertTrue(link(activity, "tel:021123"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(link(activity, "mailto:info@example.com"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@example.com", mail.getDataString());
        assertTrue(link(activity, "sms:021123"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(HOME + "?loc=0,0", lastLoaded(activity));

        assertTrue(link(activity, "https://other.org/page"));
        assertEquals("https://other.org/page", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(link(activity, HOME + "page"));

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(link(activity, "geo:35.7,51.4"));
        assertEquals(activity.getString(StringRes.noAppForLink), ShadowToast.getTextOfLatestToast());

        activity.loadPage("ftp://example.com/file", false, 0);
        assertEquals(activity.getString(StringRes.invalidUrl), ShadowToast.getTextOfLatestToast());

        goOffline();
        assertTrue(link(activity, HOME + "other"));
        assertEquals(activity.getString(StringRes.noConnection), ShadowToast.getTextOfLatestToast());
        assertEquals(HOME + "?loc=0,0", lastLoaded(activity));
    }

    @Test
    public void loadErrorsRetryThenShowTheErrorPageWhoseRefreshReloads() {
        MainActivity activity = start(null);
        String page = HOME + "b";
        activity.loadPage(page, false, 0);
        for (int attempt = 1; attempt <= 2; attempt++) {
            mainFrameError(activity, page);
            webViewOf(activity).loadUrl("about:blank");
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            assertEquals(page, lastLoaded(activity));
            assertEquals(attempt, AppConfig.launchCount);
        }
        mainFrameError(activity, page);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("file:///android_asset/errorfa.html", lastLoaded(activity));

        assertTrue(link(activity, "refresh:"));
        assertEquals(page, lastLoaded(activity));

        AppConfig.language = "en";
        goOffline();
        mainFrameError(activity, page);
        assertEquals("file:///android_asset/error.html", lastLoaded(activity));
    }

    @Test
    public void sslErrorAsksAndMarksDownloadsUnsafe() {
        MainActivity activity = start(null);
        WebView webView = webViewOf(activity);
        String[] answer = new String[1];
        SslErrorHandler handler = new SslErrorHandler() {
            public void proceed() { answer[0] = "proceed"; }
            public void cancel() { answer[0] = "cancel"; }
        };
        SslError error = new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://bad.example.net/");
        WebViewClient client = shadowOf(webView).getWebViewClient();

        client.onReceivedSslError(webView, handler, error);
        assertTrue(AppConfig.sslErrorDetected);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("https://bad.example.net/"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("proceed", answer[0]);

        client.onReceivedSslError(webView, handler, error);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("cancel", answer[0]);

        answer[0] = null;
        activity.finish();
        client.onReceivedSslError(webView, handler, error);
        assertEquals("cancel", answer[0]);
        AppConfig.sslErrorDetected = false;
    }

    @Test
    public void pullToRefreshReloadsAndIsOnlyEnabledAtTheTop() throws Exception {
        MainActivity activity = start(null);
        WebView webView = webViewOf(activity);
        SwipeRefreshLayout swipe = activity.findViewById(ViewIdRes.swipeRefresh);
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener listener = (SwipeRefreshLayout.OnRefreshListener) field.get(swipe);
        link(activity, HOME + "c");
        webView.loadUrl(HOME + "e");
        swipe.setRefreshing(true);
        listener.onRefresh();
        assertEquals(HOME + "e", lastLoaded(activity));
        assertFalse(swipe.isRefreshing());
        webView.loadUrl("file:///android_asset/errorfa.html");
        listener.onRefresh();
        assertEquals(HOME + "e", lastLoaded(activity));

        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Method scrolled = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        scrolled.setAccessible(true);
        webView.scrollTo(0, 300);
        scrolled.invoke(webView.getViewTreeObserver());
        assertFalse(swipe.isEnabled());
        webView.scrollTo(0, 0);
        scrolled.invoke(webView.getViewTreeObserver());
        assertTrue(swipe.isEnabled());
    }

    @Test
    public void progressOverlayAndTitleFollowThePage() {
        MainActivity activity = start(null);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        WebView webView = webViewOf(activity);
        ProgressBar bar = activity.findViewById(ViewIdRes.progressBar);
        View loading = activity.findViewById(ViewIdRes.loadingLayout);

        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, bar.getProgress());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(0, bar.getProgress());

        webView.loadUrl(HOME + "d");
        shadowOf(webView).getWebViewClient().onPageStarted(webView, HOME + "d", null);
        assertEquals(View.VISIBLE, loading.getVisibility());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, HOME + "d");
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(webView.getTitle(), activity.getTitle().toString());
    }
}
