package mellelix.ir.smartwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenFlowTest {
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    static void pressBack(MainActivity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
    }

    static void waitPastBackWindow() throws InterruptedException {
        Thread.sleep(2100);
    }

    @Test
    public void splashThenMainScreenAndTrialDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup splash = activity.findViewById(ViewIdRes.splashContainer);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(2, splash.getChildCount());
        assertEquals(View.GONE, activity.findViewById(ViewIdRes.splashText).getVisibility());
        assertFalse(activity.getActionBar().isShowing());
        assertEquals(activity.getColor(ColorRes.splashStatusBar), activity.getWindow().getStatusBarColor());
        assertNull(ShadowDialog.getLatestDialog());

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(activity.getColor(ColorRes.mainStatusBar), activity.getWindow().getStatusBarColor());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String days = String.format(activity.getString(StringRes.remainingDaysMessage), AppConfig.getRemainingDays());
        assertEquals(days, ((TextView) dialog.findViewById(ViewIdRes.expiryMessage)).getText().toString());

        dialog.findViewById(ViewIdRes.supportButton).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02100000000", dial.getDataString());

        // back does nothing to the activity while its dialog is open
        pressBack(activity);
        assertNull(ShadowToast.getLatestToast());
        assertEquals(dialog, ShadowDialog.getLatestDialog());

        dialog.findViewById(ViewIdRes.expiryAction).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void expiredTrialLeadsOnlyToTheExpiryScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppConfig.creationDate = System.currentTimeMillis() - 800L * 24 * 60 * 60 * 1000;
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(activity.getString(StringRes.expiredMessage),
                ((TextView) dialog.findViewById(ViewIdRes.expiryMessage)).getText().toString());
        dialog.dispatchKeyEvent(BACK);
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());

        dialog.findViewById(ViewIdRes.expiryAction).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DisableActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        DisableActivity disabled = Robolectric.buildActivity(DisableActivity.class, next).setup().get();
        View content = ((ViewGroup) disabled.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(activity.getString(StringRes.expiredMessage), ((TextView) content).getText().toString());
    }

    @Test
    public void backGoesBackInHistoryThenWarnsThenAsksToExit() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(ViewIdRes.webView);
        shadowOf(webView).pushEntryToHistory("https://www.example.com/");
        activity.loadPage("https://www.example.com/a", false, 0);
        shadowOf(webView).pushEntryToHistory("https://www.example.com/a");
        pressBack(activity);
        assertEquals("https://www.example.com/", webView.getUrl());
        // currentUrl followed the back step: a refresh reloads the home page
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "refresh:");
        assertEquals("https://www.example.com/", shadowOf(webView).getLastLoadedUrl());
        assertFalse(webView.canGoBack());

        waitPastBackWindow();
        pressBack(activity);
        assertEquals(activity.getString(StringRes.pressBackAgain), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        pressBack(activity);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(ViewIdRes.exitCancel).performClick();
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());

        pressBack(activity);
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(exit, again);
        again.findViewById(ViewIdRes.exitConfirm).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backFinishesAtOnceWithoutTheExitDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppConfig.displayExitDialog = false;
        pressBack(activity);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void spaBackAsksThePageAndExitsOnItsAnswer() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppConfig.isSpa = true;
        WebView webView = activity.findViewById(ViewIdRes.webView);
        waitPastBackWindow();
        pressBack(activity);
        assertEquals("javascript:androidBack();", shadowOf(webView).getLastEvaluatedJavascript());
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"back\"");
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"exit\"");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void screenshotsAreBlockedOnCreateAndOnResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        int secure = WindowManager.LayoutParams.FLAG_SECURE;
        assertEquals(secure, activity.getWindow().getAttributes().flags & secure);
        activity.getWindow().clearFlags(secure);
        controller.pause().resume();
        assertEquals(secure, activity.getWindow().getAttributes().flags & secure);
    }

    @Test
    public void optionsMenuIsInflated() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals(0, menu.size());
    }
}
