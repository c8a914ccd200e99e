/*
 * Robolectric tests of file transfers through the WebView: downloads handed to the system
 * DownloadManager, and uploads through the WebChromeClient file chooser. Uploads are driven with a
 * hand-made FileChooserParams and a callback that stores each Uri array, or null, in answers, so
 * every path is checked by what the page would receive. An upload first asks for the camera
 * permission, then starts a chooser for request code 1 that offers a picker plus a camera capture
 * writing to a Uri from the app's provider; the activity result then decides what goes back.
 */
package mellelix.ir.smartwebview;

import static android.webkit.WebChromeClient.FileChooserParams.*;
import static org.junit.Assert.*;
import static mellelix.ir.smartwebview.PageLoadingTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.*;
import android.webkit.WebChromeClient.FileChooserParams;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class TransfersTest {
    /**
     * One entry per callback call; a null entry means the page was told nothing was chosen.
     */
    private final List<Uri[]> answers = new ArrayList<>();
    private final ValueCallback<Uri[]> callback = answers::add;

    /**
     * Only mode and accept types vary; createIntent returns null, so the tests rely on the
     * activity building its own picker intent.
     */
    private static FileChooserParams params(int mode, String... types) {
        return new FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return types; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    /**
     * Returns the chrome client's answer: true means it took the request and will answer through
     * the callback.
     */
    private static boolean choose(MainActivity activity, ValueCallback<Uri[]> cb, FileChooserParams p) {
        return shadowOf(webViewOf(activity)).getWebChromeClient()
                .onShowFileChooser(webViewOf(activity), cb, p);
    }

    /** The next chooser started for a result, past the permission requests. */
    private static Intent nextChooser(ShadowActivity shadow) {
        var next = shadow.getNextStartedActivityForResult();
        while (!Intent.ACTION_CHOOSER.equals(next.intent.getAction())) next = shadow.getNextStartedActivityForResult();
        assertEquals(1, next.requestCode);
        return next.intent;
    }

    @Test
    public void downloadsGoToTheDownloadManagerUnlessOffOrAfterAnSslError() {
        MainActivity activity = start(null);
        DownloadListener listener = shadowOf(webViewOf(activity)).getDownloadListener();
        String url = "https://www.example.com/files/report.pdf";
        // The cookie for the file's URL and the user agent must both reach the request headers.
        CookieManager.getInstance().setCookie(url, "sid=42");
        // Content-Disposition gives the name report.pdf, used for the destination under Download
        // and in the toast.
        listener.onDownloadStart(url, "UA/1", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        ShadowDownloadManager dm = shadowOf(activity.getSystemService(DownloadManager.class));
        var request = shadowOf(dm.getRequest(0));
        assertEquals(url, request.getUri().toString());
        String headers = request.getRequestHeaders().toString();
        assertTrue(headers.contains("sid=42") && headers.contains("User-Agent UA/1"));
        assertTrue(request.getDestination().getPath().endsWith("/Download/report.pdf"));
        // VISIBLE_NOTIFY_COMPLETED keeps the notification shown during the download and after it
        // ends.
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("report.pdf"));

        // After an SSL error the download is refused with an SSL toast, and with downloads off a
        // fixed message shows; neither adds a request, so the count stays 1.
        AppConfig.sslErrorDetected = true;
        listener.onDownloadStart(url, "UA/1", null, "application/pdf", 10);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("SSL"));
        AppConfig.sslErrorDetected = false;
        AppConfig.downloadEnabled = false;
        listener.onDownloadStart(url, "UA/1", null, "application/pdf", 10);
        assertEquals("دانلود غیر فعال است", ShadowToast.getTextOfLatestToast());
        assertEquals(1, dm.getRequestCount());
    }

    @Test
    public void uploadAsksForTheCameraThenOffersPickerAndCapture() throws Exception {
        FabMenuTest.forgetFileProviderRoots();
        MainActivity activity = start(null);
        ShadowActivity shadow = shadowOf(activity);
        // Answers the request left open by the start, as in PagePermissionsTest.
        answerPermission(activity, false);
        // The call returns true at once while the camera permission is asked, under a request code
        // distinct from 1, 4 and 200.
        assertTrue(choose(activity, callback, params(MODE_OPEN, "image/*")));
        var asked = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        assertFalse(List.of(1, 4, 200).contains(asked.requestCode));
        // Granting lets the chooser start; its inner intent carries the accepted type and its
        // first initial intent is the camera capture.
        answerPermission(activity, true);
        Intent chooser = nextChooser(shadow);
        assertEquals("image/*", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("mellelix.ir.smartwebview.provider", photo.getAuthority());
        // RESULT_OK with an empty intent, no data and no clip, means a photo was taken, so the
        // page gets the capture Uri.
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent());
        assertArrayEquals(new Uri[]{photo}, answers.get(0));

        // A new request while one is pending answers the pending callback with null and takes its
        // place, so the first chooser is skipped and the result reaches second.
        choose(activity, callback, params(MODE_OPEN_MULTIPLE));
        List<Uri[]> second = new ArrayList<>();
        choose(activity, second::add, params(MODE_OPEN_MULTIPLE));
        assertNull(answers.get(1));
        nextChooser(shadow);
        Intent data = new Intent();
        data.setClipData(ClipData.newRawUri("", Uri.parse("content://a/1")));
        data.getClipData().addItem(new ClipData.Item(Uri.parse("content://a/2")));
        shadow.receiveResult(nextChooser(shadow), Activity.RESULT_OK, data);
        assertArrayEquals(new Uri[]{Uri.parse("content://a/1"), Uri.parse("content://a/2")}, second.get(0));

        // An empty accept type still opens a chooser; a cancelled result gives null.
        choose(activity, callback, params(MODE_OPEN, ""));
        shadow.receiveResult(nextChooser(shadow), Activity.RESULT_CANCELED, null);
        assertNull(answers.get(2));
    }

    @Test
    public void uploadGetsNullWhenRefusedOffOrDestroyed() {
        var controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        answerPermission(activity, false);
        choose(activity, callback, params(MODE_OPEN, "image/*"));
        // Refusing the camera answers the first request with null.
        answerPermission(activity, false);
        choose(activity, callback, params(MODE_OPEN, "image/*"));
        // The second request is still waiting, and destroying the activity answers it with null.
        controller.pause().stop().destroy();
        assertArrayEquals(new Uri[][]{null, null}, answers.toArray());

        // A new activity is needed because the first was destroyed.
        MainActivity other = start(null);
        AppConfig.fileUploadEnabled = false;
        // With uploads off the client returns false at once and shows the fileUploadDisabled
        // toast.
        assertFalse(choose(other, callback, params(MODE_OPEN)));
        assertEquals(other.getString(StringRes.fileUploadDisabled), ShadowToast.getTextOfLatestToast());
    }
}
