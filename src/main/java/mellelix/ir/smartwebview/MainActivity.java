/*
 * Hosts a single WebView as the whole interface of the app. onCreate loads AppConfig, builds the
 * views, configures the WebView and its helpers, picks a start URL from the launching intent,
 * loads it and then runs the splash sequence. Link clicks pass through MainWebViewClient into
 * handleUrlOverride, which handles the pseudo-schemes refresh:, exit:, offloc: and fcm: as well as
 * external links, while real loads go through loadPage. The currentUrl field is shared by page
 * callbacks, refresh, retry and back handling, and each writer skips bundled assets, error pages
 * and pseudo-schemes. Failed loads retry on AppConfig's shared counter before a bundled error page
 * is shown, and permission results for request codes 1 and 4 resume the pending location prompt or
 * notification channel.
 */
package mellelix.ir.smartwebview;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getbase.floatingactionbutton.FloatingActionsMenu;

import com.google.firebase.messaging.FirebaseMessaging;

import fcm.FcmTokenStore;
import compat.ChannelFactory;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity {
  WebView webView;
  ProgressBar progressBar;
  FloatingActionsMenu fabMenu;
  private boolean pageStarted;
  /**
   * Last real page URL, used as the target for refresh and retry. onCreate seeds it with homeUrl.
   * loadPage, onPageStarted, both shouldOverrideUrlLoading overloads and back navigation overwrite
   * it, and each of them skips internal and pseudo-scheme URLs.
   */
  private String currentUrl;
  /**
   * Copied from AppConfig.displayCircleProgress in onCreate. While false, setLoadingVisible,
   * showLoadingIfSlow and the overlay step of onPullRefresh do nothing, so the loading layout
   * stays hidden.
   */
  private boolean overlayEnabled;
  SwipeRefreshLayout swipeRefresh;
  private SecureRandom secureRandom = new SecureRandom();
  int appId;
  Context context;
  String appTitle = "";
  private static final String logTag = "MainActivity";

  // Helpers
  private DownloadHelper downloadHelper;
  private FileChooserHelper fileChooserHelper;
  private WebMediaPermissionManager mediaPermissionHelper;
  private FullscreenHelper fullscreenHelper;

  // FCM
  public String fcmToken;
  /**
   * Starts as AppConfig.enableNotifications and is cleared when the user declines the rationale
   * dialog or denies the runtime permission. After that, fetchFcmToken returns an empty string and
   * createNotificationChannel does nothing.
   */
  private boolean notificationsEnabled;
  /**
   * Assigned from AppConfig.isOfflineCapable in onCreate. onFcmTokenReceived reads it to decide
   * whether the token is also written as a cookie on homeUrl.
   */
  Boolean fcmCookieEnabled;

  // Location
  private boolean locationRequested = false;
  /**
   * Holds a WebView geolocation prompt while the runtime permission request runs. A second prompt
   * that arrives in that time replaces it without a new request, so only the latest origin gets an
   * answer.
   */
  private GeolocationPermissions.Callback geoCallback;
  private String geoOrigin;

  // Notifications
  private boolean notificationRequested = false;

  /**
   * On API 33 and above, and only while the permission is not granted, shows a rationale dialog
   * first if the system says one is due. Allow continues to requestNotificationPermissionNow. Deny
   * clears notificationsEnabled, so later token fetches and channel creation are skipped. Older
   * versions skip this, because no runtime grant exists there.
   */
  private void requestNotificationPermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
          != PackageManager.PERMISSION_GRANTED) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
          new AlertDialog.Builder(this).setTitle(getString(StringRes.notificationPermissionTitle))
              .setMessage(getString(StringRes.notificationPermissionMessage))
              .setPositiveButton(
                  getString(StringRes.permissionAllow), (dialog, which) -> requestNotificationPermissionNow())
              .setNegativeButton(
                  getString(StringRes.permissionDeny), (dialog, which) -> notificationsEnabled = false).show();
        } else requestNotificationPermissionNow();
      }
    }
  }

  // Loading state
  private boolean splashFinished = false;

  /**
   * The guard makes this idempotent, which matters because the layout timer, video completion,
   * video error and the 30 second fallback can each call it. The call then marks the first load as
   * done, hides the splash container, switches the status bar colour and runs the post-splash work
   * as a fresh start.
   */
  private void finishSplash() {
    if (splashFinished) return;
    splashFinished = true;
    AppConfig.isFirstPageLoad = true;
    View splash = findViewById(ViewIdRes.splashContainer);
    if (splash != null) {
      splash.setVisibility(View.GONE);
    }
    setStatusBarTheme("main");
    handleSplashFinished(true);
  }

  // URLs that must not be stored as currentUrl or retried
  private boolean isInternalUrl(String url) {
    if (url == null || url.isEmpty()) return false;
    return url.startsWith("file:///android_asset/")
        || url.contains("error.html")
        || url.contains("errorfa.html");
  }

  /**
   * Covers the pseudo-schemes that handleUrlOverride handles itself, plus whatever
   * UrlUtils.isSpecialScheme accepts. Such URLs never become currentUrl and are never picked as
   * refresh or retry targets.
   */
  private boolean isSpecialUrl(String url) {
    if (url == null || url.isEmpty()) return false;
    return url.startsWith("refresh:")
        || url.startsWith("exit:")
        || url.startsWith("offloc:")
        || url.startsWith("fcm:")
        || UrlUtils.isSpecialScheme(url);
  }

  /**
   * Runs either from finishSplash or directly from onCreate when no splash is shown. It first
   * shows the overlay if the first page is still loading. On a fresh start it then opens the
   * expiry dialog, at most once, when the app has expired or an expiry day is configured
   * (expireDay other than -1).
   */
  private void handleSplashFinished(boolean isFreshStart) {
    Log.d(logTag, "onSplashFinished → isFreshStart=" + isFreshStart);
    showLoadingIfSlow();
    if (isFreshStart && !dialogShown && (AppConfig.isExpired() || AppConfig.expireDay != -1)) {
      showRatingOrAdDialog();
    }
  }

  /* ================= PERMISSIONS ================= */

  private void requestLocationPermission() {
    // Uses request code 1, the same code that hasPermission and onRequestPermissionsResult test
    // for location.
    if (!locationRequested) {
      locationRequested = true;
      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }
  }

  private void requestNotificationPermissionNow() {
    // Uses request code 4. The flag is set even below API 33, where no request is sent, so later
    // calls on those versions stay no-ops.
    if (!notificationRequested) {
      notificationRequested = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4);
      }
    }
  }

  /**
   * Maps this class's request codes to permission checks. Code 1 checks fine location. Code 4
   * checks posting notifications on API 33 and above and reports true on older versions. Any other
   * code gives false.
   */
  public boolean hasPermission(int requestCode) {
    switch (requestCode) {
      case 1:
        return ContextCompat.checkSelfPermission(this,
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
      case 4:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
          return ContextCompat.checkSelfPermission(this,
              Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        return true;
    }
    return false;
  }

  /* ================= LOADING ================= */

  private void setLoadingVisible(boolean visible) {
    // When the overlay is disabled, nothing changes, even for a hide request.
    if (!overlayEnabled) return;
    // Before the splash ends the overlay is forced hidden whatever the caller asks, so loads
    // running under the splash never show a spinner over it.
    if (!splashFinished) {
      View l = findViewById(ViewIdRes.loadingLayout);
      if (l != null) l.setVisibility(View.GONE);
    } else {
      View l = findViewById(ViewIdRes.loadingLayout);
      if (l != null) l.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
  }

  /* ================= NOTIFICATION ================= */

  private void createNotificationChannel() {
    // Works only when notifications are enabled on API 26 and above. The existence check means the
    // calls from onCreate and from a later permission grant create the high-importance channel
    // just once.
    if (notificationsEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager m =
          (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (m != null) {
        if (m.getNotificationChannel(AppConfig.notificationChannelId) == null) {
          NotificationUtils.initChannels();
          NotificationChannel ch =
              ChannelFactory.create(
                  AppConfig.notificationChannelId, getString(StringRes.notificationChannelName), NotificationManager.IMPORTANCE_HIGH);
          ch.setDescription(getString(StringRes.notificationChannelDescription));
          ch.setLightColor(Color.RED);
          ch.enableVibration(true);
          ch.setShowBadge(true);
          m.createNotificationChannel(ch);
        }
      }
    }
  }

  /* ================= SCREENSHOT ================= */

  private void applyScreenshotProtection() {
    // The string resource is read again on every call; this runs before setContentView and on each
    // onResume. The value "true", in any case, sets FLAG_SECURE, which blocks screenshots and
    // recent-apps previews; any other value clears it. Exceptions are only logged.
    try {
      if (getString(StringRes.screenshotProtection).equalsIgnoreCase("true"))
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE);
      else getWindow().clearFlags(
          WindowManager.LayoutParams.FLAG_SECURE);
    } catch (Exception e) {
      Log.e(logTag, "Screenshot protection error", e);
    }
  }

  /* ================= SPLASH ================= */

  private void showSplashLayout(int layoutId, long delay) {
    RelativeLayout r = findViewById(ViewIdRes.splashContainer);
    try {
      r.addView(getLayoutInflater().inflate(layoutId, r, false));
      TextView t = findViewById(ViewIdRes.splashText);
      if (t != null) t.setVisibility(View.GONE);
      if (getActionBar() != null) getActionBar().hide();
      setStatusBarTheme("splash");
      new Handler().postDelayed(this::finishSplash, delay);
    } catch (Exception e) {
      Log.e(logTag, "Splash inflate error", e);
      finishSplash();
    }
  }

  /**
   * Chooses the splash from the splashType string resource. A missing container, an empty value,
   * "0" or any unknown value all skip the splash and mark it finished at once. "1" and "2" show a
   * layout for 3 seconds, and "3" plays a video. When a splash is shown, isFirstPageLoad is
   * cleared until finishSplash or the first onPageFinished sets it again.
   */
  private void initSplash() {
    RelativeLayout r = findViewById(ViewIdRes.splashContainer);
    if (r == null) {
      setStatusBarTheme("main");
      splashFinished = true;
      AppConfig.isFirstPageLoad = true;
      return;
    }
    String t = getString(StringRes.splashType);
    if (t == null || t.trim().isEmpty() || t.equals("0")) {
      r.setVisibility(View.GONE);
      setStatusBarTheme("main");
      splashFinished = true;
      AppConfig.isFirstPageLoad = true;
      return;
    }
    View l = findViewById(ViewIdRes.loadingLayout);
    if (l != null) l.setVisibility(View.GONE);
    AppConfig.isFirstPageLoad = false;
    if (t.equals("1")) {
      showSplashLayout(LayoutRes.splashOne, 3000);
      return;
    }
    if (t.equals("2")) {
      showSplashLayout(LayoutRes.splashTwo, 3000);
      return;
    }
    if (t.equals("3")) {
      showSplashVideo();
      return;
    }
    r.setVisibility(View.GONE);
    setStatusBarTheme("main");
    splashFinished = true;
    AppConfig.isFirstPageLoad = true;
  }

  VideoView splashVideo;

  /**
   * Plays the bundled video through an android.resource URI. Completion and error both end the
   * splash. The error listener returns true, which marks the error as handled so VideoView shows
   * no dialog of its own. The 30 second fallback only starts once the video is prepared, so a
   * video that never prepares ends the splash through the error listener.
   */
  private void showSplashVideo() {
    RelativeLayout root = findViewById(ViewIdRes.splashContainer);
    try {
      View c = getLayoutInflater().inflate(LayoutRes.splashVideo, root, false);
      root.addView(c);
      splashVideo = findViewById(ViewIdRes.splashVideo);
      if (splashVideo == null) {
        finishSplash();
        return;
      }
      Uri v = Uri.parse("android.resource://" + getPackageName() + "/" + StyleRes.splashVideo);
      splashVideo.setVideoURI(v);
      setStatusBarTheme("splash");
      if (getActionBar() != null) getActionBar().hide();
      splashVideo.setOnCompletionListener(mp -> finishSplash());
      splashVideo.setOnErrorListener((mp, what, extra) -> {
        finishSplash();
        return true;
      });
      splashVideo.setOnPreparedListener(mp -> {
        mp.setLooping(false);
        splashVideo.start();
        // Fallback: اگه video 30 ثانیه طول کشید، finish کن
        new Handler().postDelayed(() -> {
          if (!splashFinished) finishSplash();
        }, 30000);
      });
    } catch (Exception e) {
      Log.e(logTag, "Splash video error", e);
      finishSplash();
    }
  }

  /* ================= LOADING DELAY ================= */

  private void showLoadingIfSlow() {
    // Sets the layout directly rather than through setLoadingVisible, while still respecting
    // overlayEnabled. Example: the splash ends at 3 seconds while the page is at 60%, so the
    // overlay appears and stays until onPageFinished hides it. Bundled assets and pseudo-scheme
    // URLs never trigger it.
    if (!overlayEnabled || webView == null) return;
    String url = webView.getUrl();
    if (url != null && (isInternalUrl(url) || isSpecialUrl(url))) return;
    if (webView.getProgress() < 100) {
      View loadingLayout = findViewById(ViewIdRes.loadingLayout);
      if (loadingLayout != null) loadingLayout.setVisibility(View.VISIBLE);
    }
  }

  /* ================= LOCATION ================= */

  public String fetchLocation() {
    if (AppConfig.locationEnabled && hasPermission(1)) {
      try {
        LocationHelper h = new LocationHelper(this);
        double lat = h.getLatitude();
        double lng = h.getLongitude();
        if (h.isLocationAvailable() && (lat != 0.0 || lng != 0.0)) {
          if (!AppConfig.offlineEnabled) {
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            cm.setCookie(AppConfig.homeUrl, "lat=" + lat);
            cm.setCookie(AppConfig.homeUrl, "long=" + lng);
          }
          return lat + "," + lng;
        }
      } catch (Exception e) {
        Log.e(logTag, "Location error", e);
      }
    }
    return "0,0";
  }

  /**
   * Stops the current load and loads the Farsi or default bundled page. Both are internal URLs, so
   * loadPage accepts them without the http check and never stores them. When loadPage calls this
   * after its retry limit, it has just reset the counter to 0, so this nested call passes the
   * check and the recursion stops after one step.
   */
  private void showErrorPage() {
    setLoadingVisible(false);
    if (webView != null) webView.stopLoading();
    if (AppConfig.isFarsi()) loadPage("file:///android_asset/errorfa.html", false, AppConfig.retryCount);
    else loadPage("file:///android_asset/error.html", false, AppConfig.retryCount);
  }

  /* ================= DIALOGS ================= */

  private void showRatingOrAdDialog() {
    // Shown once per activity instance. dialogOpen makes onKeyDown swallow every key until the
    // dismiss listener clears it.
    if (isFinishing() || isDestroyed() || dialogShown) return;
    dialogShown = true;
    dialogOpen = true;
    boolean expired = AppConfig.isExpired();
    Dialog d = new Dialog(this);
    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
    d.setContentView(LayoutRes.expiryDialog);
    // An expired dialog cannot be cancelled by back or an outside tap. Its only exit action opens
    // DisableActivity and finishes this activity. Otherwise the dialog shows the remaining days
    // and a close button.
    d.setCancelable(!expired);
    d.setCanceledOnTouchOutside(!expired);
    if (expired)
      d.setOnKeyListener((dialog, keyCode, event) -> keyCode == 4);

    d.setOnDismissListener(dialog -> dialogOpen = false);

    TextView u = d.findViewById(ViewIdRes.expiryMessage);
    Button supportBtn = d.findViewById(ViewIdRes.supportButton);
    TextView rateOrAction = d.findViewById(ViewIdRes.expiryAction);

    if (u != null) {
      if (expired) u.setText(getString(StringRes.expiredMessage));
      else
        u.setText(String.format(getString(StringRes.remainingDaysMessage), AppConfig.getRemainingDays()));
    }

    if (supportBtn != null)
      supportBtn.setOnClickListener(v -> handleLink(AppConfig.supportTel));

    if (rateOrAction != null) {
      if (expired) {
        rateOrAction.setText(getString(StringRes.expiredAction));
        rateOrAction.setOnClickListener(v -> {
          d.dismiss();
          startActivity(new Intent(this, DisableActivity.class));
          finish();
        });
      } else {
        rateOrAction.setText(getString(StringRes.dialogClose));
        rateOrAction.setOnClickListener(v -> d.dismiss());
      }
    }

    Window w = d.getWindow();
    if (w != null) {
      w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      w.setDimAmount(expired ? 0.7f : 0.55f);
      w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      WindowManager.LayoutParams lp = w.getAttributes();
      // Width is 88% of the screen. For example, a 1080 pixel wide display gives (int) 950.4,
      // which is 950 pixels.
      lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.88f);
      lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
      lp.gravity = Gravity.CENTER;
      w.setAttributes(lp);
    }
    d.show();
  }

  private void showExitDialog() {
    // Confirming calls finishAffinity, closing this task's activities. Cancel, an outside tap or
    // back only dismiss the dialog. The layout must contain both button ids, because the views are
    // used without a null check. The width is 80% of the screen, so 1080 pixels gives 864.
    Dialog d = new Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
    d.setContentView(LayoutRes.exitDialog);
    d.setCancelable(true);
    d.setCanceledOnTouchOutside(true);
    TextView no = d.findViewById(ViewIdRes.exitCancel);
    TextView yes = d.findViewById(ViewIdRes.exitConfirm);
    no.setOnClickListener(v -> d.dismiss());
    yes.setOnClickListener(v -> {
      d.dismiss();
      finishAffinity();
    });
    Window w = d.getWindow();
    if (w != null) {
      w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      w.setDimAmount(0.55f);
      w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      WindowManager.LayoutParams lp = w.getAttributes();
      lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.80f);
      lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
      lp.gravity = Gravity.CENTER;
      w.setAttributes(lp);
    }
    d.show();
  }

  /**
   * Sends the app to the background by launching the home screen, so the activity stays alive. The
   * exit: pseudo-URL uses this.
   */
  public void goToHomeScreen() {
    Intent h = new Intent(Intent.ACTION_MAIN);
    h.addCategory(Intent.CATEGORY_HOME);
    h.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      startActivity(h);
    } catch (ActivityNotFoundException e) {
      Log.e(logTag, "No home activity", e);
    }
  }

  /* ================= URL LOADING ================= */

  void loadPage(String url, Boolean openExternally, int retryCount) {
    if (fabMenu != null && fabMenu.isExpanded()) fabMenu.collapse();

    // فقط URLهای واقعی رو به‌عنوان currentUrl ذخیره کن
    if (url != null && !isInternalUrl(url) && !isSpecialUrl(url)) {
      currentUrl = url;
    }

    // Example: counts 0, 1 and 2 proceed to a load, while 3 resets the shared counter to 0 and
    // shows the error page.
    if (retryCount > 2) {
      AppConfig.retryCount = 0;
      showErrorPage();
      return;
    }
    if (openExternally) {
      setLoadingVisible(false);
      try {
        // Hands the URL to another app through ACTION_VIEW. A toast appears when no app can open
        // it.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      } catch (ActivityNotFoundException e) {
        Toast.makeText(this, getString(StringRes.noAppForLink), Toast.LENGTH_SHORT).show();
      }
    } else if (UrlUtils.isHttpUrl(url) || isInternalUrl(url)) {
      // The overlay appears only after the first load is complete. Before the splash ends,
      // setLoadingVisible still keeps it hidden.
      if (AppConfig.isFirstPageLoad) setLoadingVisible(true);
      Map<String, String> h = new HashMap<>();
      // The Referer is the page being left, or an empty string on the very first load.
      h.put("Referer", webView.getUrl() != null ? webView.getUrl() : "");
      webView.loadUrl(url, h);
    } else
      Toast.makeText(this, getString(StringRes.invalidUrl), Toast.LENGTH_SHORT).show();
  }

  /**
   * Picks the reload target in this order: currentUrl, then the WebView's URL, then homeUrl. Each
   * candidate must be a real URL that UrlUtils.isHttpUrl accepts. Example: on the error page, with
   * currentUrl still the failed page, a refresh reloads that page rather than the asset. The
   * refresh: pseudo-URL calls this.
   */
  public void onPullRefresh() {
    if (overlayEnabled) {
      View loadingLayout = findViewById(ViewIdRes.loadingLayout);
      if (loadingLayout != null) loadingLayout.setVisibility(View.VISIBLE);
    }
    // currentUrl رو پیش از هر چیز چک کن
    String urlToLoad;
    if (currentUrl != null && !currentUrl.isEmpty() && !isInternalUrl(currentUrl) && !isSpecialUrl(currentUrl)
        && UrlUtils.isHttpUrl(currentUrl)) {
      urlToLoad = currentUrl;
    } else if (webView != null && webView.getUrl() != null && !isInternalUrl(webView.getUrl()) && !isSpecialUrl(webView.getUrl())
        && UrlUtils.isHttpUrl(webView.getUrl())) {
      urlToLoad = webView.getUrl();
    } else {
      urlToLoad = AppConfig.homeUrl;
    }
    Log.d(logTag, "pull_fresh → target=" + urlToLoad + " | CURR_URL=" + currentUrl);
    loadPage(urlToLoad, false, AppConfig.retryCount);
  }

  /**
   * The return value follows the WebViewClient contract: true means the app handled the URL and
   * the WebView must not load it, while false lets the WebView load it. Pseudo-schemes are checked
   * first, then UrlUtils special schemes, then the offline block, then the external-open rule.
   * Only plain in-app navigation returns false, with the overlay shown. Example: an http link with
   * no connection and offline mode off shows a toast, returns true and leaves the page as it is.
   */
  public boolean handleUrlOverride(WebView v, String url) {
    if (fabMenu != null && fabMenu.isExpanded()) fabMenu.collapse();
    if (url == null) return false;

    if (url.startsWith("refresh:")) {
      setLoadingVisible(true);
      onPullRefresh();
      return true;
    }
    if (url.startsWith("exit:")) {
      setLoadingVisible(false);
      goToHomeScreen();
      return true;
    }
    if (url.startsWith("offloc:")) {
      setLoadingVisible(true);
      loadPage(AppConfig.homeUrl + "?loc=" + fetchLocation(), false, AppConfig.retryCount);
      return true;
    }
    if (url.startsWith("fcm:")) {
      setLoadingVisible(true);
      loadPage(AppConfig.homeUrl + "?fcm=" + fetchFcmToken(), false, AppConfig.retryCount);
      return true;
    }

    // Computed here but first read after the special-scheme branch, so special schemes are handled
    // even without a connection.
    boolean connected = NetworkUtils.isConnected(this);
    if (UrlUtils.isSpecialScheme(url)) {
      setLoadingVisible(false);
      return UrlUtils.handleScheme(this, v, url);
    }
    if (!connected && !AppConfig.offlineEnabled) {
      Toast.makeText(getApplicationContext(), getString(StringRes.noConnection), Toast.LENGTH_SHORT).show();
      setLoadingVisible(false);
      return true;
    }
    if (AppConfig.shouldOpenExternally(url)) {
      setLoadingVisible(false);
      loadPage(url, true, AppConfig.retryCount);
      return true;
    }
    setLoadingVisible(true);
    return false;
  }

  /**
   * Null or empty input is ignored. tel: opens the dialer through ACTION_DIAL, where the user must
   * still place the call. Anything else is opened externally through loadPage, which also records
   * it as currentUrl when it is a real URL.
   */
  public void handleLink(String url) {
    if (url == null || url.isEmpty()) return;
    if (url.startsWith("tel:")) {
      try {
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
      } catch (ActivityNotFoundException e) {
        Toast.makeText(this, getString(StringRes.noDialerApp), Toast.LENGTH_SHORT).show();
      }
    } else loadPage(url, true, AppConfig.retryCount);
  }

  /* ================= WEB VIEW CLIENT ================= */

  private class MainWebViewClient extends WebViewClient {
    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      if (!AppConfig.isFirstPageLoad) AppConfig.isFirstPageLoad = true;
      setLoadingVisible(false);
      if (pageHelper != null) pageHelper.onPageFinished(url);
      try { CookieManager.getInstance().flush(); }
      catch (Exception e) { Log.e(logTag, "Cookie flush failed", e); }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      if (AppConfig.locationEnabled && hasPermission(1)) fetchLocation();
      pageStarted = false;
      // فقط URLهای واقعی رو به‌عنوان currentUrl ذخیره کن
      if (url != null && !isInternalUrl(url) && !isSpecialUrl(url)) {
        currentUrl = url;
      }
      if (!UrlUtils.isSpecialScheme(url)) setLoadingVisible(true);
    }

    /**
     * With no connection and offline mode off, the error page is shown at once. Otherwise, while
     * AppConfig.canRetry allows, the shared counter is incremented and a retry runs after 2
     * seconds. The retry targets the failed URL first, then currentUrl, then homeUrl. Example: if
     * canRetry keeps allowing it, the counter goes 1, 2, 3, and the third retry's loadPage sees 3
     * > 2 and shows the error page.
     */
    private void handleLoadError(String failedUrl) {
      setLoadingVisible(false);
      if (webView != null) webView.stopLoading();

      if (!NetworkUtils.isConnected(MainActivity.this) && !AppConfig.offlineEnabled) {
        showErrorPage();
        return;
      }

      if (AppConfig.canRetry()) {
        AppConfig.incrementRetryCount();
        new Handler().postDelayed(() -> {
          // فقط retry به یک URL معتبر بده
          String target;
          if (failedUrl != null && !isInternalUrl(failedUrl) && !isSpecialUrl(failedUrl)) {
            target = failedUrl;
          } else if (currentUrl != null && !isInternalUrl(currentUrl) && !isSpecialUrl(currentUrl)) {
            target = currentUrl;
          } else {
            target = AppConfig.homeUrl;
          }
          loadPage(target, false, AppConfig.retryCount);
        }, 2000L);
      } else showErrorPage();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      // Only main-frame failures trigger a retry. Failed images, scripts and other subresources
      // are ignored.
      if (request.isForMainFrame()) {
        handleLoadError(request.getUrl().toString());
      }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      handleLoadError(failingUrl);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      // Once set, this flag makes the download listener refuse every download, and nothing here
      // resets it. The handler must receive either proceed or cancel, so the dialog cannot be
      // cancelled. When the activity is finishing, cancel is called at once.
      AppConfig.sslErrorDetected = true;
      String f = "";
      if (error != null && error.getUrl() != null) f = error.getUrl();
      if (!isFinishing() && !isDestroyed()) {
          new AlertDialog.Builder(MainActivity.this)
                  .setTitle("جزئیات خطای SSL")
                  .setMessage("اتصال امن به دامنه " + f + " برقرار نشد.\n آیا ادامه می دهید؟")
                  .setCancelable(false)
                  .setPositiveButton("ادامه", (dialog, which) -> handler.proceed())
                  .setNegativeButton("انصراف", (dialog, which) -> handler.cancel())
                  .show();
      } else {
          // Without a user decision the insecure connection is refused
          handler.cancel();
      }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView v, String url) {
      // فقط URL واقعی رو ذخیره کن
      if (url != null && !isInternalUrl(url) && !isSpecialUrl(url)) {
        currentUrl = url;
      }
      return handleUrlOverride(v, url);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
      // Same path as the string overload, with the URL taken from the request.
      String url = r.getUrl().toString();
      // فقط URL واقعی رو ذخیره کن
      if (url != null && !isInternalUrl(url) && !isSpecialUrl(url)) {
        currentUrl = url;
      }
      return handleUrlOverride(v, url);
    }
  }

  private class MainWebChromeClient extends WebChromeClient {

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog,
                                  boolean isUserGesture, Message resultMsg) {
      if (resultMsg != null) resultMsg.sendToTarget();
      return false;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
      // Camera and microphone requests from pages go to the media helper. Without the helper the
      // request is denied, so it gets an answer rather than staying pending.
      if (mediaPermissionHelper != null) {
        mediaPermissionHelper.onPermissionRequest(request);
      } else {
        request.deny();
      }
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
      if (mediaPermissionHelper != null) {
        mediaPermissionHelper.onPermissionRequestCanceled(request);
      }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
      // Each invoke passes false as the third argument, so the WebView does not retain the
      // decision and asks again next time. A disabled feature denies the prompt, and an existing
      // grant allows it. Otherwise the callback is parked and answered in
      // onRequestPermissionsResult for code 1.
      if (!AppConfig.locationEnabled) {
        callback.invoke(origin, false, false);
        return;
      }
      if (hasPermission(1)) {
        callback.invoke(origin, true, false);
      } else {
        geoCallback = callback;
        geoOrigin = origin;
        requestLocationPermission();
      }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
      if (AppConfig.progressBarEnabled && progressBar != null) {
        progressBar.setProgress(newProgress);
        // Resets the bar to 0 at 100%, so a finished page leaves an empty bar rather than a full
        // one.
        if (newProgress == 100) progressBar.setProgress(0);
      }
    }

    @Override
    public boolean onShowFileChooser(WebView webView,
                                     android.webkit.ValueCallback<Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams) {
      // Returning false means the app will not invoke filePathCallback. The helper's results come
      // back through onActivityResult and onRequestPermissionsResult.
      if (!AppConfig.fileUploadEnabled) {
        Toast.makeText(getApplicationContext(),
            getString(StringRes.fileUploadDisabled),
            Toast.LENGTH_LONG).show();
        return false;
      }
      return fileChooserHelper.handleFileChooser(webView, filePathCallback, fileChooserParams);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
      // Without a helper, the page's fullscreen request is ended at once through
      // onCustomViewHidden.
      if (fullscreenHelper != null) {
        fullscreenHelper.showCustomView(view, callback);
      } else {
        callback.onCustomViewHidden();
      }
    }

    @Override
    public void onHideCustomView() {
      if (fullscreenHelper != null) {
        fullscreenHelper.hideCustomView();
      }
    }
  }

  /**
   * Returns synchronously: the token from an earlier callback, else the one FcmTokenStore holds,
   * or an empty string when notifications are off. The new FirebaseMessaging request completes
   * later and only updates fcmToken and the cookie, so the first fcm: link may carry the stored or
   * an empty token, as in homeUrl?fcm=value.
   */
  public String fetchFcmToken() {
    if (!notificationsEnabled) return "";
    try {
      if (FcmTokenStore.getToken(this).isEmpty()) FcmTokenStore.fetchToken(this);
      FirebaseMessaging.getInstance().getToken()
          .addOnSuccessListener(token -> onFcmTokenReceived(this, token))
          .addOnFailureListener(e -> Log.e(logTag, "FCM token failed", e));
    } catch (Exception e) {
      Log.e(logTag, "FCM error", e);
    }
    return fcmToken != null ? fcmToken : FcmTokenStore.getToken(this);
  }

  /**
   * Takes the activity explicitly and ignores a null token. When fcmCookieEnabled is set, it also
   * writes the token as the FCM_TOKEN cookie on homeUrl.
   */
  public static void onFcmTokenReceived(MainActivity activity, String token) {
    if (token != null) {
      activity.fcmToken = token;
      if (activity.fcmCookieEnabled) {
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setCookie(AppConfig.homeUrl, "FCM_TOKEN=" + token);
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only request code 1 is forwarded. That is the code given to FileChooserHelper when it is
    // created in onCreate.
    if (requestCode == 1) {
      if (fileChooserHelper != null) {
        fileChooserHelper.handleResult(requestCode, resultCode, data);
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    boolean isFreshStart = (savedInstanceState == null);

    if (getActionBar() != null) getActionBar().hide();
    AppConfig.loadConfig(this);
    applyScreenshotProtection();
    setContentView(LayoutRes.activityMain);

      swipeRefresh = findViewById(ViewIdRes.swipeRefresh);
    overlayEnabled = AppConfig.displayCircleProgress;
    if (!overlayEnabled) {
      View loadingLayout = findViewById(ViewIdRes.loadingLayout);
      if (loadingLayout != null) loadingLayout.setVisibility(View.GONE);
    }
    pageStarted = false;
    notificationsEnabled = AppConfig.enableNotifications;
    if (notificationsEnabled) {
      createNotificationChannel();
      requestNotificationPermission();
      fetchFcmToken();
    }
    // Seeded so that refresh and retry have a target before any page has started.
    currentUrl = AppConfig.homeUrl;
    appTitle = getString(StringRes.appTitle);
    lastBackPressTime = 0;
    appId = NovinApp.getAppId();
    context = this;

    fabMenu = findViewById(ViewIdRes.fabMenu);
    FabMenuBuilder fabHelper = new FabMenuBuilder(this, context, webView, fabMenu);
    fabHelper.populateMenu();

    if (AppConfig.progressBarEnabled) {
        progressBar = findViewById(ViewIdRes.progressBar);
    } else {
        View pb = findViewById(ViewIdRes.progressBar);
        if (pb != null) pb.setVisibility(View.GONE);
    }
    if (AppConfig.delayedTaskEnabled) new Handler().postDelayed(this::onLoadTimeout, 60000);

    fcmCookieEnabled = AppConfig.isOfflineCapable;
    webView = findViewById(ViewIdRes.webView);
    if (webView == null) {
      Toast.makeText(this, getString(StringRes.webViewError), Toast.LENGTH_LONG).show();
      finish();
      return;
    }

    webView.setHapticFeedbackEnabled(false);
    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    webView.setVerticalScrollBarEnabled(false);
    webView.setHorizontalScrollBarEnabled(false);
    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    webView.setScrollbarFadingEnabled(true);
    webView.setFocusable(true);
    webView.setFocusableInTouchMode(true);
    webView.requestFocus();

    // Collapse the FAB menu when scrolling down
    if (fabMenu != null) {
      webView.setOnScrollChangeListener((v, x, y, oldX, oldY) -> {
        // y greater than oldY means the page is scrolling down.
        if (fabMenu != null && y > oldY && fabMenu.isExpanded()) fabMenu.collapse();
      });
    }

    if (AppConfig.pullRefreshEnabled && swipeRefresh != null) {
      // Prefers the WebView's URL, then currentUrl, then homeUrl, which is the reverse of
      // onPullRefresh. There is no http check here; loadPage shows a toast for unsupported URLs.
      // The refresh spinner stops at once, and progress is shown by the overlay and the bar.
      swipeRefresh.setOnRefreshListener(() -> {
        String webViewUrl = webView != null ? webView.getUrl() : null;
        String urlToLoad;
        if (webViewUrl != null && !isInternalUrl(webViewUrl) && !isSpecialUrl(webViewUrl)) {
          urlToLoad = webViewUrl;
        } else if (currentUrl != null && !currentUrl.isEmpty() && !isInternalUrl(currentUrl) && !isSpecialUrl(currentUrl)) {
          urlToLoad = currentUrl;
        } else {
          urlToLoad = AppConfig.homeUrl;
        }
        loadPage(urlToLoad, false, AppConfig.retryCount);
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
      });

      // Refresh is enabled only when the page is scrolled to the top, so a downward drag inside a
      // scrolled page scrolls it instead of reloading.
      new Handler().postDelayed(() -> {
        if (webView == null || swipeRefresh == null) return;
        try {
          webView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            if (webView != null && swipeRefresh != null) {
              swipeRefresh.setEnabled(webView.getScrollY() == 0);
            }
          });
        } catch (Exception e) {
          Log.e(logTag, "Error setting ViewTreeObserver", e);
        }
      }, 500);
    } else if (swipeRefresh != null) {
      swipeRefresh.setEnabled(false);
    }

    CookieManager.getInstance().setAcceptCookie(true);

    WebSettings s = webView.getSettings();
    s.setJavaScriptEnabled(AppConfig.jsEnabled);
    String customUserAgent = getString(StringRes.userAgent);
    // An empty value or "default" selects the fallback user agent built from the device's Android
    // release.
    if (customUserAgent != null && !customUserAgent.trim().isEmpty() && !customUserAgent.equalsIgnoreCase("default"))
      s.setUserAgentString(customUserAgent);
    else
      s.setUserAgentString("Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36");

    s.setUseWideViewPort(true);
    s.setLoadWithOverviewMode(true);
    s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
    // Offline mode prefers cached copies even when stale and uses the network only on a cache
    // miss.
    s.setCacheMode(AppConfig.offlineEnabled ? WebSettings.LOAD_CACHE_ELSE_NETWORK : WebSettings.LOAD_DEFAULT);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    s.setBlockNetworkLoads(false);
    s.setSaveFormData(false);
    s.setPluginState(WebSettings.PluginState.ON);
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setSupportZoom(AppConfig.zoomEnabled);
    s.setBuiltInZoomControls(AppConfig.zoomEnabled);
    s.setDisplayZoomControls(false);
    s.setLoadsImagesAutomatically(true);
    s.setBlockNetworkImage(false);
    s.setAllowFileAccess(true);
    // File access stays on for the bundled error pages, but file URLs may not read other file URLs
    // or cross-origin content.
    s.setAllowFileAccessFromFileURLs(false);
    s.setAllowUniversalAccessFromFileURLs(false);
    s.setRenderPriority(WebSettings.RenderPriority.HIGH);
    s.setEnableSmoothTransition(true);
    s.setGeolocationEnabled(AppConfig.locationEnabled);
    s.setSupportMultipleWindows(AppConfig.multiWindowEnabled);

    // Helpers init
    downloadHelper = new DownloadHelper(this);
    // The overlay is hidden first, because a download does not finish a page load. A disabled
    // download feature shows a toast, and a past SSL error refuses the download. Otherwise the
    // helper gets the URL, agent, disposition and MIME type.
    webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
      setLoadingVisible(false);
      if (!AppConfig.downloadEnabled) {
        Toast.makeText(MainActivity.this, "دانلود غیر فعال است", Toast.LENGTH_SHORT).show();
        return;
      }
      if (AppConfig.sslErrorDetected) {
        Toast.makeText(MainActivity.this, "به دلیل خطای امنیتی (SSL) امکان دانلود وجود ندارد", Toast.LENGTH_LONG).show();
      } else {
        downloadHelper.download(url, userAgent, contentDisposition, mimetype);
      }
    });

    mediaPermissionHelper = new WebMediaPermissionManager(this);
    // Receives the refresh layout, the FAB menu and the progress bar; progressBar is still null
    // when the bar is disabled.
    fullscreenHelper = new FullscreenHelper(this, webView, new View[]{swipeRefresh, fabMenu, progressBar});

    webView.setWebViewClient(new MainWebViewClient());
    webView.setWebChromeClient(new MainWebChromeClient());

    // Assigned after the clients are attached, which is why onPageFinished checks it for null.
    pageHelper = new PageHelper(this, webView);
    pageHelper.setEnabled(true);
    pageHelper.init();

    // Request code 1 here matches the check in onActivityResult.
    fileChooserHelper = new FileChooserHelper(this, 1);
    fileChooserHelper.setOnlyCamera(AppConfig.onlyCamera);
    fileChooserHelper.setCamUploadEnabled(AppConfig.camUploadEnabled);

    if (!NetworkUtils.isConnected(this) && !AppConfig.offlineEnabled) {
      showErrorPage();
    } else {
      Intent i = getIntent();
      String u = AppConfig.homeUrl;
      if (i != null) {
        if (i.hasExtra("url")) {
          u = i.getStringExtra("url");
        } else {
          Uri d = i.getData();
          if (d != null)
            u = d.getScheme().equalsIgnoreCase("app")
                ? d.toString().replace("app://", "http://").replace("apps://", "https://")
                : d.toString();
        }
      }
      String target = u == null || u.equals("") || !UrlUtils.isHttpUrl(u) ? AppConfig.homeUrl : u;
      // A start URL that must open externally is handed to another app, and homeUrl is then loaded
      // so the WebView is not left blank. The second call leaves currentUrl as homeUrl.
      if (!target.equals(AppConfig.homeUrl) && AppConfig.shouldOpenExternally(target)) {
        loadPage(target, true, AppConfig.retryCount);
        loadPage(AppConfig.homeUrl, false, AppConfig.retryCount);
      } else {
        loadPage(target, false, AppConfig.retryCount);
      }
    }

    initSplash();
    // Runs only when no splash was shown; otherwise finishSplash makes this call.
    if (splashFinished) handleSplashFinished(isFreshStart);
  }

  public void onLoadTimeout() {}

  @Override
  public boolean onCreateOptionsMenu(Menu m) {
    getMenuInflater().inflate(RawRes.mainMenu, m);
    return true;
  }

  @Override
  protected void onDestroy() {
    // Clients are detached before destroy so no callbacks reach the finished activity. webView is
    // set to null so delayed callbacks that check it, such as the swipe setup, stop early.
    if (webView != null) {
      webView.stopLoading();
      webView.setWebChromeClient(null);
      webView.setWebViewClient(null);
      webView.destroy();
      webView = null;
    }
    if (swipeRefresh != null) {
      swipeRefresh.setOnRefreshListener(null);
      swipeRefresh = null;
    }
    if (downloadHelper != null) downloadHelper.release();
    if (fileChooserHelper != null) fileChooserHelper.release();
    if (mediaPermissionHelper != null) {
      mediaPermissionHelper.cancelRequest();
      mediaPermissionHelper = null;
    }
    if (fullscreenHelper != null) {
      fullscreenHelper.release();
      fullscreenHelper = null;
    }
    super.onDestroy();
  }

  private boolean dialogOpen = false;

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (dialogOpen) return true;
    if (keyCode == KeyEvent.KEYCODE_BACK && fullscreenHelper != null && fullscreenHelper.handleBackPress())
      return true;
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (webView == null) return super.onKeyDown(keyCode, event);
      if (!AppConfig.isSpa) {
        if (!webView.canGoBack()) {
          // The double-press window is 2000 ms. Example: a press at 10000 ms stores that time. A
          // second press at 11500 ms passes 12000 > 11500 and exits. A press at 12500 ms instead
          // shows the toast again and restarts the window.
          if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
            if (AppConfig.displayExitDialog)
              showExitDialog();
            else
              finish();
          } else {
            if (AppConfig.displayExit) {
              Toast.makeText(this, getString(StringRes.pressBackAgain), Toast.LENGTH_SHORT).show();
            }
            lastBackPressTime = System.currentTimeMillis();
          }
        } else {
          setLoadingVisible(true);
          webView.goBack();
          // بعد از goBack، currentUrl رو از webView بروز کن
          String backUrl = webView.getUrl();
          if (backUrl != null && !isInternalUrl(backUrl) && !isSpecialUrl(backUrl)) {
            currentUrl = backUrl;
          }
        }
      } else {
        // Calls the page's androidBack() and receives its result as JSON, so a returned string
        // keeps its quotes and still contains "exit". Only a result containing "exit", in any
        // case, enters the double-press logic; anything else leaves back handling to the page.
        webView.evaluateJavascript("javascript:androidBack();", new ValueCallback<String>() {
          public void handleExitValue(String r) {
            if (r == null) return;
            if (r.toLowerCase().contains("exit")) {
              if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                if (AppConfig.displayExitDialog)
                  showExitDialog();
                else
                  finish();
              } else {
                if (AppConfig.displayExit) {
                  Toast.makeText(MainActivity.this, getString(StringRes.pressBackAgain), Toast.LENGTH_SHORT).show();
                }
                lastBackPressTime = System.currentTimeMillis();
              }
            }
          }
          @Override
          public void onReceiveValue(String v) { handleExitValue(v); }
        });
      }
      // Back is always consumed here, so the default back behaviour never closes the activity.
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Static, so it is shared by every instance and survives recreation; onCreate resets it to 0.
   */
  private static long lastBackPressTime = 0;

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Every result is offered to the file chooser helper first, then to the media helper, which
    // can consume it and stop the location and notification handling below.
    if (fileChooserHelper != null) fileChooserHelper.handlePermissionResult(requestCode, grantResults);

    if (mediaPermissionHelper != null && mediaPermissionHelper.onRequestPermissionsResult(requestCode, grantResults)) return;

    if (requestCode == 1) {
      locationRequested = false;
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        Toast.makeText(this, getString(StringRes.locationGranted), Toast.LENGTH_SHORT).show();
        // Answers the parked WebView prompt without retaining it, then refreshes the location
        // cookies.
        if (geoCallback != null && geoOrigin != null) geoCallback.invoke(geoOrigin, true, false);
        fetchLocation();
      } else {
        Toast.makeText(this, getString(StringRes.locationDenied), Toast.LENGTH_SHORT).show();
        if (geoCallback != null && geoOrigin != null) geoCallback.invoke(geoOrigin, false, false);
      }
      geoCallback = null;
      geoOrigin = null;
    } else if (requestCode == 4) {
      // A grant creates the channel, which createNotificationChannel skips if notifications were
      // disabled meanwhile. A denial disables token fetching and channel creation for this
      // instance.
      notificationRequested = false;
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        Toast.makeText(this, getString(StringRes.notificationGranted), Toast.LENGTH_SHORT).show();
        createNotificationChannel();
      } else {
        Toast.makeText(this, getString(StringRes.notificationDenied), Toast.LENGTH_SHORT).show();
        notificationsEnabled = false;
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reapplied because the setting comes from a resource, and the location cookies are refreshed
    // when the user returns.
    applyScreenshotProtection();
    if (AppConfig.locationEnabled && hasPermission(1)) fetchLocation();
  }

  /**
   * "splash", in any case, selects the splash colour; any other value selects the main status bar
   * colour.
   */
  public void setStatusBarTheme(String theme) {
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    if (theme.equalsIgnoreCase("splash"))
      getWindow().setStatusBarColor(getResources().getColor(ColorRes.splashStatusBar));
    else
      getWindow().setStatusBarColor(getResources().getColor(ColorRes.mainStatusBar));
  }

  private PageHelper pageHelper;
  /**
   * Makes showRatingOrAdDialog run at most once per activity instance.
   */
  private boolean dialogShown = false;
}
