/*
 * Holds the app's settings and runtime state as static fields that the whole process shares.
 * loadConfig reads each setting by name from string resources through getConfigString, which falls
 * back to a default when the name is absent or the lookup throws. It then derives homeHost from
 * homeUrl and resets the runtime flags. It has to run before code reads the fields, since
 * shouldOpenExternally, isExpired and the menu actions depend on them. The expiry helpers compute
 * a deadline of creationDate plus expireDay whole days, in milliseconds.
 */
package mellelix.ir.smartwebview;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

public abstract class AppConfig {
    public static boolean jsEnabled;
    public static boolean multiWindowEnabled;
    public static boolean camUploadEnabled;
    public static boolean onlyCamera;
    public static boolean fileUploadEnabled;
    public static boolean circleProgressFlag;
    public static boolean smartFormEnabled;
    public static boolean progressBarEnabled;
    public static boolean locationEnabled;
    public static boolean downloadEnabled;
    public static boolean pullRefreshEnabled;
    public static boolean toolbarEnabled;
    public static boolean ratingsEnabled;
    public static boolean zoomEnabled;
    public static boolean offlineEnabled;

    public static boolean externalUrlEnabled;

    // from strings in XML
    public static String appName;
    public static boolean displayExit;
    public static boolean displayCircleProgress;
    public static boolean displayFab;
    public static boolean enableNotifications;

    public static String homeUrl;
    public static String homeHost; // extracted host
    /**
     * Matched with String.contains in shouldOpenExternally, so a host counts as excluded when it
     * appears anywhere in this one string. For example, with "shop.example,pay.example" the host
     * "pay.example" is excluded.
     */
    public static String excludedHosts;

    public static String language;
    public static String userAgent;

    public static String splashType;
    public static String exitType;
    public static boolean isSpa;
    public static boolean displayExitDialog;

    /**
     * Milliseconds since the epoch, as isExpired compares it with System.currentTimeMillis; it is
     * 0 when the resource is missing or not a number.
     */
    public static long creationDate;
    /**
     * Number of days after creationDate; -1 means no expiry and is also used when the resource is
     * missing or unparsable.
     */
    public static int expireDay;
    public static String supportTel;

    // runtime state
    public static String initialUrl;
    public static int retryCount;
    public static boolean isRatingShown;
    public static boolean isExitPending;
    public static boolean isFirstPageLoad;
    public static boolean isOfflineCapable;
    public static String notificationChannelId = "1";
    public static boolean delayedTaskEnabled;
    public static boolean sslErrorDetected;

    /**
     * True once the current time passes the deadline. For example, expireDay 30 puts the deadline
     * 2,592,000,000 ms after creationDate.
     */
    public static boolean isExpired() {
        if (expireDay == -1) return false; // no expiration
        // The cast to long comes before the multiplication; in int arithmetic, expireDay of 25 or
        // more would overflow, since 25 × 86,400,000 exceeds Integer.MAX_VALUE.
        long expireAt = creationDate + ((long) expireDay * 24 * 60 * 60 * 1000);
        return System.currentTimeMillis() > expireAt;
    }

    /**
     * Integer division truncates, and the +1 counts a partial day as a whole one. For example, 36
     * hours left gives 1 + 1 = 2, and 10 hours left gives 0 + 1 = 1. After the deadline the result
     * drops to 0 or below.
     */
    public static int getRemainingDays() {
        if (expireDay == -1) return -1; // no expiration
        long expireAt = creationDate + ((long) expireDay * 24 * 60 * 60 * 1000);
        long nowMillis = System.currentTimeMillis();
        long diffMillis = expireAt - nowMillis;
        return (int) (diffMillis / (24 * 60 * 60 * 1000)) + 1;
    }

    /**
     * Resolves key as a string resource in the package that owns the resource
     * StringRes.stringPackageName. getIdentifier returns 0 for an unknown name, which yields
     * defaultValue, and any exception is logged before the same fallback.
     */
    private static String getConfigString(Resources resources, String key, String defaultValue) {
        try {
            int resId = resources.getIdentifier(key, "string", resources.getResourcePackageName(StringRes.stringPackageName));

            if (resId != 0) {
                return resources.getString(resId);
            }
        } catch (Exception e) {
            Log.e("AppConfig", "Error reading: " + key, e);
        }
        return defaultValue;
    }

    /**
     * The counter that canRetry tests; FabMenuBuilder also passes it to MainActivity.loadPage.
     */
    public static void incrementRetryCount() {
        retryCount++;
    }

    public static void loadConfig(Context context) {
        Resources resources = context.getResources();

        // Boolean.parseBoolean gives true only for "true" in any letter case, so any other
        // resource text turns the flag off.
        jsEnabled = Boolean.parseBoolean(getConfigString(resources, "ASWP_JSCRIPT", "true"));
        fileUploadEnabled = Boolean.parseBoolean(getConfigString(resources, "ASWP_FUPLOAD", "true"));
        camUploadEnabled = Boolean.parseBoolean(getConfigString(resources, "ASWP_CAMUPLOAD", "false"));
        onlyCamera = Boolean.parseBoolean(getConfigString(resources, "ASWP_ONLYCAM", "false"));
        // Set unconditionally rather than read from resources.
        circleProgressFlag = true;
        locationEnabled = Boolean.parseBoolean(getConfigString(resources, "ASWP_LOCATION", "false"));
        ratingsEnabled = Boolean.parseBoolean(getConfigString(resources, "ASWP_RATINGS", "false"));
        progressBarEnabled = Boolean.parseBoolean(getConfigString(resources, "ASWP_PBAR", "true"));
        zoomEnabled = Boolean.parseBoolean(getConfigString(resources, "ASWP_ZOOM", "false"));
        smartFormEnabled = Boolean.parseBoolean(getConfigString(resources, "ASWP_SFORM", "true"));
        offlineEnabled = Boolean.parseBoolean(getConfigString(resources, "ASWP_OFFLINE", "false"));
        downloadEnabled = Boolean.parseBoolean(getConfigString(resources, "ASWV_Download", "true"));
        toolbarEnabled = Boolean.parseBoolean(getConfigString(resources, "ASWV_Toolbar", "true"));
        pullRefreshEnabled = Boolean.parseBoolean(getConfigString(resources, "ASWP_PULLFRESH", "false"));
        externalUrlEnabled = Boolean.parseBoolean(getConfigString(resources, "ASWP_EXTURL", "false"));
        multiWindowEnabled = Boolean.parseBoolean(getConfigString(resources, "ASWP_MultiWin", "false"));

        appName = getConfigString(resources, "app_name", "");

        displayExit = getConfigString(resources, "display_exit", "true").equalsIgnoreCase("true");
        displayCircleProgress = getConfigString(resources, "display_circle_progress", "true").equalsIgnoreCase("true");
        displayFab = getConfigString(resources, "display_fab", "true").equalsIgnoreCase("true");
        enableNotifications = Boolean.parseBoolean(getConfigString(resources, "enable_notifications", "false"));

        // homeUrl must be assigned before homeHost is derived from it on the next line, and before
        // initialUrl and isOfflineCapable copy or test it below.
        homeUrl = getConfigString(resources, "ASWV_URL", "https://www.google.com");
        homeHost = UrlUtils.extractHost(homeUrl);
        excludedHosts = getConfigString(resources, "ASWV_EXC_LIST", "");
        language = getConfigString(resources, "language", "fa");
        userAgent = getConfigString(resources, "custom_user_agent", "default");

        splashType = getConfigString(resources, "splash_type", "0");
        exitType = getConfigString(resources, "exit_type", "default");
        isSpa = getConfigString(resources, "is_spa", "false").equalsIgnoreCase("true");
        // Looked up under this key exactly as spelled here, so the resource must carry the same
        // name.
        displayExitDialog = getConfigString(resources, "dispaly_exit_dialog", "true").equalsIgnoreCase("true");

        // A non-numeric value falls back to the same default as a missing one: 0 here and -1 for
        // expireDay.
        try { creationDate = Long.parseLong(getConfigString(resources, "creation_date", "0")); }
        catch (NumberFormatException e) { creationDate = 0L; }
        try { expireDay = Integer.parseInt(getConfigString(resources, "expire_day", "-1")); }
        catch (NumberFormatException e) { expireDay = -1; }

        supportTel = getConfigString(resources, "support_tel", "");

        // Runtime state is reset on every call, so calling loadConfig again discards retryCount
        // and these flags.
        initialUrl = homeUrl;
        retryCount = 0;
        isRatingShown = false;
        isExitPending = false;
        isFirstPageLoad = true;
        isOfflineCapable = (!offlineEnabled && !homeUrl.startsWith("file:///"));

        Log.d("AppConfig", "AppConfig initialized");
    }

    public static boolean shouldOpenExternally(String url) {
        if (url == null || homeHost == null) return false;
        String host = UrlUtils.extractHost(url);
        if (externalUrlEnabled) return false;
        return !host.equals(homeHost) && !excludedHosts.contains(host);
    }

    /**
     * Compares ignoring case, so "FA" also counts; a null language gives false.
     */
    public static boolean isFarsi() {
        return "fa".equalsIgnoreCase(language);
    }

    /**
     * Counts only incrementRetryCount calls since the last loadConfig. Values 0, 1 and 2 leave a
     * retry.
     */
    public static boolean canRetry() {
        return retryCount < 3;
    }
}
