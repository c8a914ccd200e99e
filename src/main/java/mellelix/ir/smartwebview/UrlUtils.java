/*
 * Static helpers that classify URLs by scheme or host and hand non-web links to other apps through
 * Intents. The checks trim and lower-case their input, so prefixes match regardless of case or
 * surrounding spaces. A null URL gets a negative answer.
 */
package mellelix.ir.smartwebview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Toast;

import java.net.URISyntaxException;

/**
 * URL tests shared by the activity, AppConfig and the FAB menu, and the hand-off of links that
 * belong to other apps.
 */
public abstract class UrlUtils {
    /**
     * These are matched as prefixes of the trimmed, lower-cased URL.
     */
    private static final String[] SPECIAL_SCHEMES = {
            "tel:", "sms:", "smsto:", "mms:", "mmsto:", "mailto:", "geo:", "intent:", "market:"};

    /** Lower-case host of the URL, or "" when it has none. */
    public static String extractHost(String url) {
        if (url == null) return "";
        String host = Uri.parse(url.trim()).getHost();
        return host == null ? "" : host.toLowerCase();
    }

    public static boolean isHttpUrl(String url) {
        if (url == null) return false;
        String u = url.trim().toLowerCase();
        return u.startsWith("http://") || u.startsWith("https://");
    }

    /** A link that another app opens: dialer, SMS, mail, maps, intent: URIs and the like. */
    public static boolean isSpecialScheme(String url) {
        if (url == null) return false;
        String u = url.trim().toLowerCase();
        for (String scheme : SPECIAL_SCHEMES) {
            if (u.startsWith(scheme)) return true;
        }
        return false;
    }

    /**
     * Hands the link to the app that takes it: tel: to the dialer, sms/mms/mailto to a sender,
     * intent: URIs as they are, the rest as a VIEW. Returns true, as the WebView must not load it;
     * the webView may be null.
     */
    public static boolean handleScheme(Activity activity, WebView webView, String url) {
        // The lower-cased copy is used only to choose the action. The original url is the one
        // parsed, so the Intent's data keeps its case.
        String u = url.trim().toLowerCase();
        try {
            Intent intent;
            if (u.startsWith("tel:")) {
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            } else if (u.startsWith("sms") || u.startsWith("mms") || u.startsWith("mailto:")) {
                // The sms and mms prefixes also cover smsto: and mmsto:, so all of these are sent
                // with SENDTO.
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            } else if (u.startsWith("intent:")) {
                // An intent: URI is rebuilt into the Intent it describes. A malformed one throws
                // URISyntaxException and ends in the toast.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } else {
                // Everything else, for example geo:, market: or an external https page, opens with
                // VIEW.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | URISyntaxException e) {
            // When no app resolves the intent, the user sees a toast. The method still returns
            // true, so the WebView does not try the URL itself.
            Toast.makeText(activity, activity.getString(StringRes.noAppForLink), Toast.LENGTH_SHORT).show();
        }
        return true;
    }
}
