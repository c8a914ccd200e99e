/*
 * Robolectric tests that drive the activity's WebChromeClient directly, taken from the shadow of
 * its WebView, to check how page requests for location, camera, microphone and full-screen video
 * are answered. Small fakes for geolocation callbacks and PermissionRequest write each answer into
 * the shared answers list, so every test ends by comparing that list, in order, with the expected
 * sequence. System permission dialogs are answered through answerPermission, and each answer
 * resolves the request made just before it, so the order of prompts, clicks and answers matters.
 */
package mellelix.ir.smartwebview;

import static org.junit.Assert.*;
import static mellelix.ir.smartwebview.PageLoadingTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.location.*;
import android.net.Uri;
import android.view.View;
import android.webkit.*;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class PagePermissionsTest {
    /**
     * Records every answer the fakes receive, in the order they arrive; JUnit makes a new test
     * object per test method, so each test starts with an empty list.
     */
    private final List<String> answers = new ArrayList<>();
    private final GeolocationPermissions.Callback geo = (origin, allow, retain) -> answers.add(origin + " " + allow);

    private static WebChromeClient chrome(MainActivity activity) {
        return shadowOf(webViewOf(activity)).getWebChromeClient();
    }

    /**
     * Fake request whose grant logs the granted resources joined by commas and whose deny logs
     * "deny", so the list shows both refusals and exactly what was granted.
     */
    private PermissionRequest request(String origin, String... resources) {
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return resources; }
            public void grant(String[] granted) { answers.add("grant " + String.join(",", granted)); }
            public void deny() { answers.add("deny"); }
        };
    }

    /**
     * Builds a fix for one provider so the test can give the network and GPS providers different
     * last known locations.
     */
    private static Location at(String provider, double lat, double lng) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    @Test
    public void geolocationFollowsTheSettingAndThePermission() {
        MainActivity activity = start(null);
        answerPermission(activity, false); // the notification request of the start
        // Before any location permission is held, fetchLocation gives "0,0".
        assertEquals("0,0", activity.fetchLocation());
        chrome(activity).onGeolocationPermissionsShowPrompt("https://www.example.com", geo);
        // Refusing the system dialog must show the locationDenied toast and answer the page false,
        // the first list entry.
        answerPermission(activity, false);
        assertEquals(activity.getString(StringRes.locationDenied), ShadowToast.getTextOfLatestToast());
        chrome(activity).onGeolocationPermissionsShowPrompt("https://www.example.com", geo);
        answerPermission(activity, true);
        assertEquals(activity.getString(StringRes.locationGranted), ShadowToast.getTextOfLatestToast());
        chrome(activity).onGeolocationPermissionsShowPrompt("https://a", geo);

        // Permission held but no last known location yet still gives "0,0".
        assertEquals("0,0", activity.fetchLocation());
        LocationManager lm = activity.getSystemService(LocationManager.class);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(LocationManager.NETWORK_PROVIDER, 35.5, 51.25));
        assertEquals("35.5,51.25", activity.fetchLocation());
        // Once a GPS fix is also set the result becomes 36,52; whole-number doubles print with
        // ".0", hence "36.0,52.0".
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(LocationManager.GPS_PROVIDER, 36, 52));
        assertEquals("36.0,52.0", activity.fetchLocation());
        // fetchLocation also stores the fix as lat and long cookies on the home URL.
        String cookies = CookieManager.getInstance().getCookie(AppConfig.homeUrl);
        assertTrue(cookies.contains("lat=36.0") && cookies.contains("long=52.0"));

        // Turning the setting off overrides the granted permission: location drops to "0,0" and
        // the next prompt is answered false.
        AppConfig.locationEnabled = false;
        assertEquals("0,0", activity.fetchLocation());
        chrome(activity).onGeolocationPermissionsShowPrompt("https://b", geo);
        assertEquals(List.of("https://www.example.com false", "https://www.example.com true", "https://a true",
                "https://b false"), answers);
    }

    @Test
    public void pageMediaRequestsAreCheckedConfirmedOrAskedFor() {
        // Built through a controller so its lifecycle can be run down to destroy at the end.
        var controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        answerPermission(activity, false);
        String video = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
        String audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
        // Both of these first requests are refused at once, giving the first two "deny" entries.
        chrome(activity).onPermissionRequest(request("https://evil.org", video));
        chrome(activity).onPermissionRequest(request("https://example.com", video, audio));

        // With the camera already held, the video request needs only the in-app confirmation, not
        // a system prompt.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        chrome(activity).onPermissionRequest(request("https://www.example.com", video));
        // Arrives while the video confirmation is still open and is refused at once, the third
        // "deny"; the click below then answers the video request with "grant" for video.
        chrome(activity).onPermissionRequest(request("https://www.example.com", audio));
        click(AlertDialog.BUTTON_POSITIVE);
        // The microphone isn't held yet, so confirming leads on to the system request, and
        // granting that gives "grant" for audio.
        chrome(activity).onPermissionRequest(request("https://www.example.com", audio));
        click(AlertDialog.BUTTON_POSITIVE);
        answerPermission(activity, true);
        // Withdrawn so the next confirmation must ask the system again; refusing it gives the
        // sixth entry.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        chrome(activity).onPermissionRequest(request("https://www.example.com", audio));
        click(AlertDialog.BUTTON_POSITIVE);
        answerPermission(activity, false);

        // Left unanswered; destroying the activity must deny it, the last "deny", so the page is
        // not left waiting.
        chrome(activity).onPermissionRequest(request("https://www.example.com", audio));
        controller.pause().stop().destroy();
        assertEquals(List.of("deny", "deny", "deny", "grant " + video, "grant " + audio, "deny", "deny"), answers);
    }

    @Test
    public void fullscreenVideoCoversTheAppUntilHiddenOrBack() {
        MainActivity activity = start(null);
        // Views that must be hidden while a custom view covers the window and shown again once it
        // is gone.
        View[] hidden = {webViewOf(activity), activity.findViewById(ViewIdRes.swipeRefresh),
                activity.findViewById(ViewIdRes.fabMenu), activity.findViewById(ViewIdRes.progressBar)};
        View video = new View(activity);
        chrome(activity).onShowCustomView(video, () -> answers.add("first"));
        assertEquals(activity.getWindow().getDecorView(), video.getParent());
        for (View v : hidden) assertEquals(View.GONE, v.getVisibility());
        // A second show while one is up is refused by calling its own callback at once, which is
        // why "second refused" comes before "first".
        chrome(activity).onShowCustomView(new View(activity), () -> answers.add("second refused"));

        // Back detaches the custom view, calls its callback ("first") and makes the hidden views
        // visible again.
        ScreenFlowTest.pressBack(activity);
        assertNull(video.getParent());
        for (View v : hidden) assertEquals(View.VISIBLE, v.getVisibility());
        chrome(activity).onShowCustomView(video, () -> answers.add("again"));
        // The page's own exit does the same, giving "again".
        chrome(activity).onHideCustomView();
        assertNull(video.getParent());
        assertEquals(List.of("second refused", "first", "again"), answers);

        // With no custom view left, two presses take the normal back path and end in the exit
        // dialog.
        ScreenFlowTest.pressBack(activity);
        ScreenFlowTest.pressBack(activity);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
