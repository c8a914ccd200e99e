/*
 * Covers MainActivity's notification setup, push token and crash reporting under Robolectric. The
 * first two tests check the channel and the POST_NOTIFICATIONS request with code 4, reached
 * through the system dialog and through the rationale dialog. They also check that refusing leaves
 * fetchFcmToken empty. The token test follows the stored token into the activity, a cookie and the
 * fcm: link. The crash test sends a crash through the default handler, catches the report with a
 * loopback HTTP server acting as proxy, and checks that the crash is then passed on.
 */
package mellelix.ir.smartwebview;

import static org.junit.Assert.*;
import static mellelix.ir.smartwebview.PageLoadingTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.webkit.CookieManager;
import com.sun.net.httpserver.HttpServer;
import fcm.FcmTokenStore;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * A one-slot holder written by the handler below; the crash test compares it with the
     * exception it raised.
     */
    private static final Throwable[] handedOn = new Throwable[1];

    @BeforeClass
    public static void handlerBeforeTheApp() {
        // Installed before any test starts the app, so a crash handed on by the app's own handler
        // ends up in handedOn.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
    }

    @Test
    public void channelIsCreatedAndNotificationPermissionAsked() {
        MainActivity activity = start(null);
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        NotificationChannel channel = nm.getNotificationChannel(AppConfig.notificationChannelId);
        assertEquals(activity.getString(StringRes.notificationChannelName), channel.getName());
        assertEquals(activity.getString(StringRes.notificationChannelDescription), channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Granting answers the pending system request as a user would, which must produce the
        // granted toast.
        answerPermission(activity, true);
        assertEquals(activity.getString(StringRes.notificationGranted), ShadowToast.getTextOfLatestToast());
        // A single channel after the request shows that setup created no duplicate.
        assertEquals(1, shadowOf(nm).getNotificationChannels().size());

        // With the permission denied for the next launch, the activity asks again, and this time
        // the answer is a refusal.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity refused = start(null);
        answerPermission(refused, false);
        assertEquals(refused.getString(StringRes.notificationDenied), ShadowToast.getTextOfLatestToast());
        assertEquals("", refused.fetchFcmToken());
    }

    @Test
    public void rationaleDialogLeadsToTheRequestOrTurnsNotificationsOff() {
        // With rationale on, startup shows an explanation dialog before any system request. Its
        // positive button leads to the request with code 4.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        MainActivity allowing = start(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(allowing.getString(StringRes.notificationPermissionTitle), shadowOf(dialog).getTitle().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(4, shadowOf(allowing).getLastRequestedPermission().requestCode);

        // The second launch shows the dialog again, and declining it leaves no token to fetch.
        MainActivity denying = start(null);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("", denying.fetchFcmToken());
    }

    @Test
    public void pushTokenIsStoredSetAsCookieAndSentByFcmLinks() {
        assertEquals("", FcmTokenStore.getToken(RuntimeEnvironment.getApplication()));
        MainActivity activity = start(null);
        // Task success listeners run on the main thread, so the looper must be idled before the
        // token is stored.
        ShadowLooper.idleMainLooper();
        String token = FcmTokenStore.getToken(activity);
        assertFalse(token.isEmpty());
        assertEquals(token, activity.fcmToken);
        // The token is also exposed to the site as the FCM_TOKEN cookie on the home URL.
        assertTrue(CookieManager.getInstance().getCookie(AppConfig.homeUrl).contains("FCM_TOKEN=" + token));
        // The app takes the fcm: link itself and loads the home URL with the token in the fcm
        // parameter.
        assertTrue(link(activity, "fcm:"));
        assertEquals(AppConfig.homeUrl + "?fcm=" + token, lastLoaded(activity));
    }

    @Test
    public void crashIsReportedThenHandedOn() throws Exception {
        // Port 0 picks a free ephemeral port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String[] seen = new String[2];
        CountDownLatch posted = new CountDownLatch(1);
        // Records the method, the request target and the form-decoded body, answers 200 with no
        // body (length -1) and releases the latch.
        server.createContext("/", exchange -> {
            seen[0] = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            seen[1] = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes()), "UTF-8");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            posted.countDown();
        });
        server.start();
        // the report's address stays as the code names it; the loopback server stands as its proxy
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Through a proxy, the request target arrives in absolute form, which is why the path is
        // checked with endsWith below.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            RuntimeException crash = new RuntimeException("boom", new IllegalStateException("root cause"));
            // Calls the current default handler directly on this thread instead of really crashing
            // it, so the test keeps running.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            // The latch waits up to 20 seconds in case the report is posted from another thread.
            assertTrue(posted.await(20, TimeUnit.SECONDS));
            // Expects a POST to a path ending in SaveErrorApp/12, with a body naming the
            // exception, its cause, the Android version and the app type.
            assertTrue(seen[0].startsWith("POST ") && seen[0].endsWith("/SaveErrorApp/12"));
            for (String part : List.of("error=java.lang.RuntimeException: boom", "IllegalStateException: root cause",
                    "android_version : ", "appType : version-1.2")) {
                assertTrue(part, seen[1].contains(part));
            }
            // The very same exception object must reach the handler installed before the app.
            assertSame(crash, handedOn[0]);
        } finally {
            // Clearing the proxy settings keeps later HTTP calls from going through the stopped
            // server.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }
}
