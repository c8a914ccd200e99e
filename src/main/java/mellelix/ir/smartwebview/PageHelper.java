/*
 * Sets the app title on init. Then, while enabled, it replaces the title with each finished page's
 * title.
 */
package mellelix.ir.smartwebview;

import android.app.Activity;
import android.webkit.WebView;

/**
 * Keeps the window's title in step with the page shown in the WebView.
 */
public class PageHelper {
    private final Activity activity;
    private final WebView webView;
    private boolean enabled;

    public PageHelper(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void init() {
        activity.setTitle(StringRes.appTitle);
    }

    public void onPageFinished(String url) {
        if (!enabled || webView == null) return;
        String title = webView.getTitle();
        // A blank or missing page title is ignored, so the window keeps its previous title instead
        // of going empty.
        if (title != null && !title.trim().isEmpty()) activity.setTitle(title);
    }
}
