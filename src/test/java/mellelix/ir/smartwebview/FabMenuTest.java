/*
 * Drives each FAB menu item of a freshly started MainActivity and checks the result. The home item
 * reloads the home URL, the call and SMS items start DIAL and SENDTO intents, the share items
 * start choosers, and exit finishes the activity. tap expands the menu, clicks an item by title,
 * checks that the menu collapsed and returns the Intent the click started. JUnit builds a new
 * instance for each test, so each test gets its own activity and menu.
 */
package mellelix.ir.smartwebview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import androidx.core.content.FileProvider;
import com.getbase.floatingactionbutton.*;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FabMenuTest {
    private final MainActivity activity = PageLoadingTest.start(null);
    private final FloatingActionsMenu menu = activity.findViewById(ViewIdRes.fabMenu);

    /** FileProvider keeps the roots it first saw; each test has its own folders. */
    static void forgetFileProviderRoots() throws ReflectiveOperationException {
        // Clearing the private static sCache map by reflection forces the next getUriForFile to
        // resolve its roots against this test's directories.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private Intent tap(String title) {
        menu.expand();
        // indexOf gives -1 for an unknown title, and getChildAt(-1) returns null, so a wrong title
        // fails here with a NullPointerException.
        menu.getChildAt(AppStartTest.fabTitles(menu).indexOf(title)).performClick(); // items come before the add button
        assertFalse(menu.isExpanded());
        // This is null when the click started nothing, as with the home and exit items.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void urlItemLoadsHomeAndMenuCollapsesOnScrollAndLoads() {
        WebView webView = activity.findViewById(ViewIdRes.webView);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // Leaving the home page first makes the home item's reload visible as a change in the last
        // loaded URL.
        webView.loadUrl("https://www.example.com/elsewhere");
        tap("خانه");
        assertEquals("https://www.example.com/", shadowOf(webView).getLastLoadedUrl());
        menu.expand();
        // The menu must collapse both on scrolling and on any loadPage call.
        webView.scrollTo(0, 200);
        assertFalse(menu.isExpanded());
        menu.expand();
        activity.loadPage("https://www.example.com/x", false, 0);
        assertFalse(menu.isExpanded());
    }

    @Test
    public void telSmsAndShareItemsOpenOtherApps() {
        Intent dial = tap("تماس با ما");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02100000000", dial.getDataString());
        Intent sms = tap("پیامک");
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:02100000000", sms.getDataString());
        Intent chooser = tap("معرفی به دوستان");
        // The share item wraps its SEND intent in a chooser titled with the share string. The
        // inner intent carries the home URL as text.
        assertEquals(activity.getString(StringRes.stringShare), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.example.com/", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareApkItemCopiesTheApkAndOffersItThroughTheFileProvider() throws Exception {
        // Called first, because an earlier test may have cached roots that point at another
        // directory.
        forgetFileProviderRoots();
        Intent send = tap("ارسال برنامه").getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://mellelix.ir.smartwebview.provider/extracted_apk/smartwebview.apk", uri.toString());
        File apk = new File(activity.getApplicationInfo().sourceDir);
        // The share flow must copy the installed APK byte for byte into ExtractedApk in the
        // external cache. The provider exposes that folder under extracted_apk.
        File copy = new File(activity.getExternalCacheDir(), "ExtractedApk/smartwebview.apk");
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void exitItemFinishes() {
        tap("خروج");
        assertTrue(activity.isFinishing());
    }
}
