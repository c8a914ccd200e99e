/*
 * Decides WebView camera and microphone capture requests from a page. onPermissionRequest filters
 * each request by origin host, string-resource flags and the mix of resources, then parks one
 * accepted request in shared fields. It then shows either a confirm dialog, when the system
 * permission is already held, or an intro dialog that asks the system for it. The host activity
 * must forward its permission results to onRequestPermissionsResult, which grants or denies the
 * parked request for request code 200. Every grant or deny path ends in resetState, and
 * dialogShowing stops a second dialog from opening while one is up.
 */
package mellelix.ir.smartwebview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.PermissionRequest;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class WebMediaPermissionManager {

    private final Activity activity;

    /**
     * The one request awaiting an answer; while it is non-null, any new request is denied at once.
     * It is set only after every filter passes and is cleared by resetState.
     */
    private PermissionRequest pendingRequest;
    /**
     * Remembered because onRequestPermissionsResult receives only grant results, so this flag
     * tells it which resource to grant and which toast to show.
     */
    private boolean videoRequested = false;
    private boolean audioRequested = false;
    /**
     * True from the moment a dialog is scheduled until one of its buttons is pressed; while it is
     * true, onPermissionRequestCanceled keeps the parked request so the open dialog still answers
     * it.
     */
    private boolean dialogShowing = false;

    public WebMediaPermissionManager(Activity activity) {
        this.activity = activity;
    }

    /* ======================= Public API ======================= */

    public void onPermissionRequest(PermissionRequest request) {

        if (request == null) return;

        String origin = request.getOrigin().toString();
        Log.d("WebMediaPermMgr", "onPermissionRequest from: " + origin);

        /* ---------- بررسی Origin ---------- */
        if (!isOriginAllowed(origin)) {
            Log.w("WebMediaPermMgr", "DENIED - unauthorized origin: " + origin);
            showToast("دسترسی فقط برای سایت اصلی مجاز است");
            request.deny();
            return;
        }

        // Only video and audio capture are recognised; any other resource in the array is ignored,
        // so a request for some other resource alone ends as neither and is denied below.
        String[] resources = request.getResources();
        boolean needVideo = false;
        boolean needAudio = false;

        for (String res : resources) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)) needVideo = true;
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)) needAudio = true;
        }

        /* ---------- بررسی از appconfig ---------- */
        boolean cameraAllowed = isFeatureEnabled("camera_enable");
        // A string resource that does not exist counts as enabled (see isFeatureEnabled), so both
        // features are on unless the app defines these names with a value other than "true".
        boolean micAllowed    = isFeatureEnabled("microphone_enable");

        // The config checks run before the combined check, so a camera+microphone request with the
        // camera disabled gets the camera toast rather than the combined one.
        if (needVideo && !cameraAllowed) {
            Log.d("WebMediaPermMgr", "Camera disabled by app config");
            showToast("دوربین در این اپ غیرفعال است");
            request.deny();
            return;
        }

        if (needAudio && !micAllowed) {
            Log.d("WebMediaPermMgr", "Microphone disabled by app config");
            showToast("میکروفن در این اپ غیرفعال است");
            request.deny();
            return;
        }

        /* ---------- فقط یکی باشد ---------- */
        if (needVideo && needAudio) {
            Log.w("WebMediaPermMgr", "DENIED - camera+audio together not allowed");
            showToast("درخواست همزمان دوربین و میکروفن مجاز نیست");
            request.deny();
            return;
        }

        // A request with neither capture resource is denied silently, without a toast.
        if (!needVideo && !needAudio) {
            request.deny();
            return;
        }

        // A request that arrives while another is still pending is denied, so each is answered once.
        if (pendingRequest != null) {
            request.deny();
            return;
        }

        // The request is parked only after all checks pass, so a denied request never blocks the
        // next one.
        pendingRequest = request;
        videoRequested = needVideo;
        audioRequested = needAudio;

        /* ---------- بررسی مجوز سیستمی همان نوع ---------- */
        String sysPerm = needVideo
                ? Manifest.permission.CAMERA
                : Manifest.permission.RECORD_AUDIO;

        // Camera+microphone requests were rejected above, so exactly one resource is wanted here,
        // and its single system permission decides which dialog is shown.
        if (hasSystemPermission(sysPerm)) {
            Log.d("WebMediaPermMgr", "System permission already granted → show confirm dialog only");
            showConfirmDialog(needVideo);
            return;
        }

        /* ---------- نمایش مستقیم IntroDialog ---------- */
        Log.d("WebMediaPermMgr", "System permission not granted → show intro dialog first");
        showIntroDialog(needVideo);
    }

    /**
     * If the page withdraws its request while a dialog is open, state is kept and that dialog's
     * button still answers the withdrawn request; otherwise state is cleared, including while the
     * system permission prompt is up.
     */
    public void onPermissionRequestCanceled(PermissionRequest request) {
        Log.d("WebMediaPermMgr",
                "onPermissionRequestCanceled: " + (request != null ? request.getOrigin() : "null"));
        if (!dialogShowing) {
            resetState();
        }
    }

    /**
     * For the host to abandon the parked request; an exception from deny is swallowed so
     * resetState always runs.
     */
    public void cancelRequest() {
        if (pendingRequest != null) {
            try { pendingRequest.deny(); }
            catch (Exception ignored) {}
        }
        resetState();
    }

    public boolean onRequestPermissionsResult(int requestCode, int[] grantResults) {

        // 200 matches the code passed to requestPermissions in showIntroDialog; other codes return
        // false so the caller can route them elsewhere. With nothing pending, for example after a
        // cancel, the result is still reported as handled.
        if (requestCode != 200) return false;
        if (pendingRequest == null) return true;

        // An empty grantResults array counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d("WebMediaPermMgr", "System permission granted → direct grant");
            grantRequest(videoRequested);
        } else {
            showToast(videoRequested ? "دسترسی دوربین رد شد" : "دسترسی میکروفن رد شد");
            pendingRequest.deny();
            resetState();
        }

        return true;
    }

    /* ======================= Permission Helpers ======================= */

    private boolean hasSystemPermission(String perm) {
        return ContextCompat.checkSelfPermission(activity, perm)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Looks up a string resource by name at runtime. An absent resource (id 0) or any lookup
     * failure means enabled; otherwise only "true", in any case, enables, so "TRUE" enables while
     * "yes" or "false" disables.
     */
    private boolean isFeatureEnabled(String key) {
        try {
            int id = activity.getResources()
                    .getIdentifier(key, "string", activity.getPackageName());
            if (id == 0) return true;
            return activity.getString(id).equalsIgnoreCase("true");
        } catch (Exception e) {
            Log.e("WebMediaPermMgr", "isFeatureEnabled error for " + key, e);
            return true;
        }
    }

    private boolean isOriginAllowed(String origin) {

        if (origin == null || origin.isEmpty()) return false;

        try {
            String originHost  = Uri.parse(origin).getHost();
            String configHost = Uri.parse(AppConfig.homeUrl).getHost();

            // An origin or homeUrl that parses without a host is refused.
            if (originHost == null || configHost == null) return false;

            originHost  = originHost.toLowerCase().replaceFirst("^www\\.", "");
            configHost = configHost.toLowerCase().replaceFirst("^www\\.", "");

            boolean allowed = originHost.equals(configHost);
            Log.d("WebMediaPermMgr",
                    "Origin check → " + originHost + " vs " + configHost + " = " + allowed);

            return allowed;

        } catch (Exception e) {
            Log.e("WebMediaPermMgr", "Origin check error", e);
            return false;
        }
    }

    /* ======================= Dialogs ======================= */

    private void showConfirmDialog(boolean isVideo) {

        // The flag is set before the dialog is posted to the UI thread, so a second call made
        // before the dialog appears is also blocked.
        if (dialogShowing) return;
        dialogShowing = true;

        // If no request is parked, the flag is released so a later request can still show a
        // dialog.
        if (pendingRequest == null) {
            dialogShowing = false;
            return;
        }

        String title = isVideo ? "اجازه دسترسی دوربین" : "اجازه دسترسی میکروفن";

        String message = isVideo
                ? AppConfig.appName + "\n\nمی‌خواهد به دوربین شما دسترسی داشته باشد.\n\nآیا اجازه می‌دهید؟"
                : AppConfig.appName + "\n\nمی‌خواهد به میکروفن شما دسترسی داشته باشد.\n\nآیا اجازه می‌دهید؟";

        // The dialog is not cancelable, so only its two buttons close it, and each ends in a grant
        // or a deny followed by a reset.
        activity.runOnUiThread(() ->
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("اجازه می‌دهم", (d, w) -> {
                            dialogShowing = false;
                            Log.d("WebMediaPermMgr",
                                    "User granted: " + (isVideo ? "camera" : "audio"));
                            grantRequest(isVideo);
                        })
                        .setNegativeButton("اجازه نمی‌دهم", (d, w) -> {
                            dialogShowing = false;
                            Log.d("WebMediaPermMgr",
                                    "User denied: " + (isVideo ? "camera" : "audio"));
                            if (pendingRequest != null) pendingRequest.deny();
                            resetState();
                        })
                        .setCancelable(false)
                        .show()
        );
    }

    /* ======================= Intro Dialog ======================= */

    private void showIntroDialog(boolean isVideo) {

        if (dialogShowing) return;
        dialogShowing = true;

        String title = isVideo
                ? "دسترسی به دوربین"
                : "دسترسی به میکروفن";

        String message = isVideo
                ? "برای این قابلیت (مثلاً اسکن QR Code) نیاز به دسترسی دوربین داریم.\n\nدر مرحله بعد، سیستم از شما اجازه دسترسی دوربین را می‌خواهد.\n\nلطفاً روی «تایید» بزنید."
                : "برای این قابلیت (مثلاً ارسال صدا یا چت صوتی) نیاز به دسترسی میکروفن داریم.\n\nدر مرحله بعد، سیستم از شما اجازه دسترسی میکروفن را می‌خواهد.\n\nلطفاً روی «تایید» بزنید.";

        activity.runOnUiThread(() ->
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("تایید", (d, w) -> {
                            // The flag is released but pendingRequest stays parked; the answer
                            // arrives later through onRequestPermissionsResult with code 200.
                            dialogShowing = false;

                            String perm = isVideo
                                    ? Manifest.permission.CAMERA
                                    : Manifest.permission.RECORD_AUDIO;

                            Log.d("WebMediaPermMgr",
                                    "Requesting system permission: " + perm);

                            ActivityCompat.requestPermissions(
                                    activity,
                                    new String[]{perm},
                                    200
                            );
                        })
                        .setNegativeButton("انصراف", (d, w) -> {
                            dialogShowing = false;
                            Log.d("WebMediaPermMgr", "User cancelled intro dialog");
                            if (pendingRequest != null) pendingRequest.deny();
                            resetState();
                        })
                        .setCancelable(false)
                        .show()
        );
    }

    /* ======================= Helpers ======================= */

    private void grantRequest(boolean isVideo) {

        // Grants only the one resource chosen, never both. A failure inside grant is logged and
        // state is still reset, so the manager is free for the next request either way.
        if (pendingRequest == null) return;

        List<String> allowed = new ArrayList<>();
        allowed.add(isVideo
                ? PermissionRequest.RESOURCE_VIDEO_CAPTURE
                : PermissionRequest.RESOURCE_AUDIO_CAPTURE);

        try {
            pendingRequest.grant(allowed.toArray(new String[0]));
            Log.d("WebMediaPermMgr",
                    "grant() called for " + (isVideo ? "camera" : "audio"));
        } catch (Exception e) {
            Log.e("WebMediaPermMgr", "grant() failed", e);
        }

        resetState();
    }

    /**
     * Clears every field, returning the manager to its idle state so onPermissionRequest can
     * accept a new request.
     */
    private void resetState() {
        pendingRequest    = null;
        videoRequested    = false;
        audioRequested   = false;
        dialogShowing    = false;
    }

    /**
     * The toast is posted to the UI thread, so it can be called from any of the callbacks above.
     */
    private void showToast(String msg) {
        activity.runOnUiThread(() ->
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        );
    }
}
