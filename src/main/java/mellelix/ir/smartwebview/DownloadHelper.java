/*
 * Turns a WebView download request into a DownloadManager job. The job carries the page's cookies
 * and user agent, shows a notification when it completes and saves the file in the public
 * Downloads folder under a guessed name. The activity is held only until release(); after that,
 * download calls do nothing.
 */
package mellelix.ir.smartwebview;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

/**
 * Hands the page's downloads to Android's DownloadManager, saved in Downloads.
 */
public class DownloadHelper {
    private Activity activity;

    public DownloadHelper(Activity activity) {
        this.activity = activity;
    }

    public void download(String url, String userAgent, String contentDisposition, String mimetype) {
        if (activity == null) return;
        try {
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimetype);
            // Sending the WebView's cookies for this URL lets downloads that depend on the site's
            // session work. A null cookie string means none are stored, and no header is added.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) request.addRequestHeader("Cookie", cookies);
            if (userAgent != null) request.addRequestHeader("User-Agent", userAgent);
            request.setTitle(fileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(request);
            Toast.makeText(activity, "در حال دانلود: " + fileName, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Any failure here, such as a URI that DownloadManager refuses, is logged and reported
            // with a short toast instead of escaping to the page.
            Log.e("DownloadHelper", "Download failed", e);
            Toast.makeText(activity, "دانلود انجام نشد", Toast.LENGTH_SHORT).show();
        }
    }

    public void release() {
        activity = null;
    }
}
