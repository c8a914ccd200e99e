package mellelix.ir.smartwebview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FabMenuTest {
    private MainActivity activity;
    private FloatingActionsMenu menu;

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu = activity.findViewById(ViewIdRes.fabMenu);
    }

    /** Expands the menu and taps the item with this title, as a user would. */
    private void tap(String title) {
        menu.expand();
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof FloatingActionButton && title.equals(((FloatingActionButton) child).getTitle())) {
                child.performClick();
                assertFalse(menu.isExpanded());
                return;
            }
        }
        throw new AssertionError("no item " + title);
    }

    @Test
    public void urlItemLoadsHomeAndMenuCollapsesOnScrollAndLoads() {
        start();
        WebView webView = activity.findViewById(ViewIdRes.webView);
        assertEquals(View.VISIBLE, menu.getVisibility());
        webView.loadUrl("https://www.example.com/elsewhere");
        tap("خانه");
        assertEquals("https://www.example.com/", shadowOf(webView).getLastLoadedUrl());

        menu.expand();
        webView.scrollTo(0, 200);
        assertFalse(menu.isExpanded());
        menu.expand();
        activity.loadPage("https://www.example.com/x", false, 0);
        assertFalse(menu.isExpanded());
    }

    @Test
    public void telAndSmsItemsOpenTheDialerAndMessages() {
        start();
        tap("تماس با ما");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02100000000", dial.getDataString());
        tap("پیامک");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:02100000000", sms.getDataString());
    }

    @Test
    public void shareItemOffersTheText() {
        start();
        tap("معرفی به دوستان");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(StringRes.stringShare), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.example.com/", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareApkItemCopiesTheApkAndOffersItThroughTheFileProvider() throws Exception {
        start();
        File apk = new File(activity.getApplicationInfo().sourceDir);
        tap("ارسال برنامه");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://mellelix.ir.smartwebview.provider/extracted_apk/smartwebview.apk", uri.toString());
        File copy = new File(activity.getExternalCacheDir(), "ExtractedApk/smartwebview.apk");
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void exitItemFinishes() {
        start();
        tap("خروج");
        assertTrue(activity.isFinishing());
    }
}
