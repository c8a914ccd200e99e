/*
 * Hosts a page's fullscreen custom view, such as a video, on the window's decor view while hiding
 * the WebView and any sibling views passed in. showCustomView records each view's visibility
 * before hiding it, and hideCustomView restores exactly those values before telling the WebView
 * through its callback. Only one custom view is shown at a time. handleBackPress and release both
 * end fullscreen through hideCustomView.
 */
package mellelix.ir.smartwebview;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Shows a page's fullscreen view (a video) over the window, hiding the WebView and the views
 * around it, and puts them back when fullscreen ends.
 */
public class FullscreenHelper {
    private Activity activity;
    private final View[] views;
    private final int[] savedVisibility;
    private View customView;
    private WebChromeClient.CustomViewCallback callback;

    public FullscreenHelper(Activity activity, WebView webView, View[] others) {
        this.activity = activity;
        // The WebView sits at index 0 and the other views follow in order. savedVisibility runs
        // parallel to this array, and null entries are skipped in both loops.
        views = new View[others.length + 1];
        views[0] = webView;
        System.arraycopy(others, 0, views, 1, others.length);
        savedVisibility = new int[views.length];
    }

    public void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // A second request while a view is already shown, or any request after release, is refused
        // by telling the caller at once that its view is hidden.
        if (customView != null || activity == null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        this.callback = callback;
        // Each view's visibility is saved before it is hidden. The custom view then goes onto the
        // decor view at full size, above the whole activity layout.
        for (int i = 0; i < views.length; i++) {
            if (views[i] == null) continue;
            savedVisibility[i] = views[i].getVisibility();
            views[i].setVisibility(View.GONE);
        }
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void hideCustomView() {
        if (customView == null) return;
        ((ViewGroup) activity.getWindow().getDecorView()).removeView(customView);
        customView = null;
        for (int i = 0; i < views.length; i++) {
            // Restoring the saved values keeps a view that was already GONE before fullscreen
            // hidden afterwards.
            if (views[i] != null) views[i].setVisibility(savedVisibility[i]);
        }
        if (callback != null) callback.onCustomViewHidden();
        callback = null;
    }

    /** Leaves fullscreen and returns true, or returns false when none is shown. */
    public boolean handleBackPress() {
        if (customView == null) return false;
        hideCustomView();
        return true;
    }

    public void release() {
        // Fullscreen ends before the activity is dropped, because hideCustomView needs the
        // activity to reach the decor view.
        hideCustomView();
        activity = null;
    }
}
