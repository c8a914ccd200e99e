/*
 * Serves a WebView's file-chooser requests for the hosting activity. handleFileChooser stores the
 * page's callback and then either asks for the camera permission or opens the picker at once.
 * handlePermissionResult resumes after the permission answer, and handleResult turns the returned
 * Intent into Uris. The activity must forward its permission and activity results to these
 * handlers. At most one callback is pending at a time, and deliver answers it once before clearing
 * it, which every path relies on.
 */
package mellelix.ir.smartwebview;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

/**
 * Answers the page's file inputs: a chooser for the accepted types, with a camera capture beside
 * it when camera upload is on, or the camera alone. The picked or captured Uris go back to the
 * page's callback, null on cancel.
 */
public class FileChooserHelper {
    // 1 (location and file results), 4 (notifications) and 200 (page media) are taken
    private static final int CAMERA_PERMISSION_REQUEST = 5;

    private Activity activity;
    /**
     * This is the code passed to startActivityForResult. handleResult ignores results with any
     * other code, so the activity can route all its results here.
     */
    private final int requestCode;
    /**
     * Either flag brings the camera into the flow and makes the CAMERA permission a precondition.
     * onlyCamera also skips the picker whenever a capture intent could be built.
     */
    private boolean onlyCamera;
    private boolean camUploadEnabled;
    /**
     * The page's pending callback. A null value means no chooser is outstanding, which is how
     * stray results and permission answers are ignored.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private WebChromeClient.FileChooserParams params;
    /**
     * Content Uri of the file the capture app is told to write. It is returned when the result
     * Intent carries no data of its own.
     */
    private Uri cameraUri;

    public FileChooserHelper(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public void setOnlyCamera(boolean onlyCamera) {
        this.onlyCamera = onlyCamera;
    }

    public void setCamUploadEnabled(boolean camUploadEnabled) {
        this.camUploadEnabled = camUploadEnabled;
    }

    public boolean handleFileChooser(WebView webView, ValueCallback<Uri[]> callback,
                                     WebChromeClient.FileChooserParams params) {
        // A request still open from an earlier chooser is answered with null before this one
        // replaces it, so no callback is left unanswered.
        deliver(null);
        filePathCallback = callback;
        this.params = params;
        // The permission is needed only when the camera is part of the flow; otherwise the picker
        // opens at once.
        if ((onlyCamera || camUploadEnabled) && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        } else {
            openChooser();
        }
        // Returning true tells the WebView that the request is taken and its callback will be
        // answered later.
        return true;
    }

    public void handlePermissionResult(int requestCode, int[] grantResults) {
        if (requestCode != CAMERA_PERMISSION_REQUEST || filePathCallback == null) return;
        // An empty grantResults array, which Android passes when the request is interrupted,
        // counts as a refusal and cancels the upload.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) openChooser();
        else deliver(null);
    }

    public void handleResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or results that arrive with no pending callback (for
        // example after release), are left alone.
        if (requestCode != this.requestCode || filePathCallback == null) return;
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            // Multiple selections arrive as ClipData and are checked first, so three picked files
            // give a Uri array of length 3. A single pick arrives through getData.
            ClipData clip = data != null ? data.getClipData() : null;
            if (clip != null) {
                results = new Uri[clip.getItemCount()];
                for (int i = 0; i < results.length; i++) results[i] = clip.getItemAt(i).getUri();
            } else if (data != null && data.getData() != null) {
                results = new Uri[]{data.getData()};
            } else if (cameraUri != null) {
                // When there is neither clip nor data, the capture app wrote its photo to
                // cameraUri. Any non-OK result leaves results null.
                results = new Uri[]{cameraUri};
            }
        }
        deliver(results);
    }

    public void release() {
        deliver(null);
        activity = null;
    }

    private void openChooser() {
        // Cleared first so that a capture file from an earlier chooser is never reported for this
        // one.
        cameraUri = null;
        Intent camera = onlyCamera || camUploadEnabled ? cameraIntent() : null;
        Intent intent;
        // If the capture intent could not be built, onlyCamera falls back to the normal picker
        // instead of failing.
        if (onlyCamera && camera != null) {
            intent = camera;
        } else {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            String[] types = params != null ? params.getAcceptTypes() : null;
            if (types != null && types.length == 1 && !types[0].isEmpty()) {
                pick.setType(types[0]);
            } else {
                pick.setType("*/*");
                if (types != null && types.length > 1) pick.putExtra(Intent.EXTRA_MIME_TYPES, types);
            }
            // Multiple selection is offered only when the page's input asks for it. Without params
            // it stays single.
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params != null
                    && params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
            intent = Intent.createChooser(pick, null);
            // The camera is added as an extra entry in the chooser, beside the content pickers.
            if (camera != null) intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        }
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // If no app can handle the intent, the callback is cancelled so the page's input is
            // not left waiting.
            deliver(null);
        }
    }

    private Intent cameraIntent() {
        try {
            // Photos go to a camera folder in the app's cache directory, created on first use. If
            // the folder cannot be created, no camera option is offered.
            File dir = new File(activity.getCacheDir(), "camera");
            if (!dir.isDirectory() && !dir.mkdirs()) return null;
            File photo = File.createTempFile("IMG_", ".jpg", dir);
            // The authority is the package name plus .provider. getUriForFile throws
            // IllegalArgumentException when the file lies outside the provider's configured paths,
            // and the catch below handles it.
            cameraUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", photo);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            // The grant flags let the capture app write the photo to the content Uri and read it
            // back.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return intent;
        } catch (IOException | IllegalArgumentException e) {
            Log.e("FileChooserHelper", "Camera file error", e);
            return null;
        }
    }

    /**
     * Every answer to the page goes through here: the callback is called at most once and then
     * dropped, so later calls do nothing.
     */
    private void deliver(Uri[] results) {
        if (filePathCallback != null) filePathCallback.onReceiveValue(results);
        filePathCallback = null;
    }
}
