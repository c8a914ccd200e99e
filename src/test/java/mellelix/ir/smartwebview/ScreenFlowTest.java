/*
 * Robolectric tests of the main screen's flow: the splash that gives way after a delay, the trial
 * dialog and its expired form, back handling through history, the double press and exit dialog,
 * single-page mode, and the secure window flag. pressBack calls onKeyDown directly, and other test
 * classes reuse it, so back handling is checked without a window dispatching keys. Timed steps run
 * by advancing the main looper's clock, and dialogs and toasts are read from Robolectric's
 * latest-shown records, so each assertion checks what the step before it displayed.
 */
package mellelix.ir.smartwebview;

import static org.junit.Assert.*;
import static mellelix.ir.smartwebview.PageLoadingTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.*;
import android.webkit.WebView;
import android.widget.TextView;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ScreenFlowTest {
    /**
     * Built once and reused by every back press here and in the tests that call pressBack.
     */
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    static void pressBack(MainActivity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
    }

    /**
     * Reads a TextView's text inside a dialog by id; an id not in the dialog makes findViewById
     * return null and this throw NullPointerException.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void splashThenMainScreenAndTrialDialog() {
        MainActivity activity = start(null);
        ViewGroup splash = activity.findViewById(ViewIdRes.splashContainer);
        // Right after start the splash has two children, its text is hidden, the action bar is
        // hidden and the status bar takes the splash colour.
        assertEquals(2, splash.getChildCount());
        assertEquals(View.GONE, activity.findViewById(ViewIdRes.splashText).getVisibility());
        assertFalse(activity.getActionBar().isShowing());
        assertEquals(activity.getColor(ColorRes.splashStatusBar), activity.getWindow().getStatusBarColor());

        // Advancing three seconds runs the delayed end of the splash: it is gone, the status bar
        // switches to the main colour and the trial dialog is up.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(activity.getColor(ColorRes.mainStatusBar), activity.getWindow().getStatusBarColor());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message is the remainingDaysMessage format filled with the days AppConfig reports.
        assertEquals(String.format(activity.getString(StringRes.remainingDaysMessage), AppConfig.getRemainingDays()),
                text(dialog, ViewIdRes.expiryMessage));
        // The support button starts ACTION_DIAL, which opens the dialer with the number filled in
        // but places no call.
        dialog.findViewById(ViewIdRes.supportButton).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02100000000", dial.getDataString());

        pressBack(activity); // nothing happens while the dialog is open
        // No toast and no new dialog prove the press was swallowed.
        assertNull(ShadowToast.getLatestToast());
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        // While the trial still runs, the expiry action only closes the dialog.
        dialog.findViewById(ViewIdRes.expiryAction).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void expiredTrialLeadsOnlyToTheExpiryScreen() {
        MainActivity activity = start(null);
        // Set after start but before the splash ends, so the check that runs then sees a date 800
        // days back; the L keeps the product long, since 800 × 86,400,000 ms = 69,120,000,000
        // overflows an int.
        AppConfig.creationDate = System.currentTimeMillis() - 800L * 24 * 60 * 60 * 1000;
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The expired dialog can't be cancelled, and neither the down nor the up back event closes
        // it.
        assertFalse(shadowOf(dialog).isCancelable());
        String expired = activity.getString(StringRes.expiredMessage);
        assertEquals(expired, text(dialog, ViewIdRes.expiryMessage));
        dialog.dispatchKeyEvent(BACK);
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());

        // Its action opens DisableActivity and finishes this one; DisableActivity, started with
        // that intent, shows the same expired text as the first view of its content.
        dialog.findViewById(ViewIdRes.expiryAction).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DisableActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        DisableActivity disabled = Robolectric.buildActivity(DisableActivity.class, next).setup().get();
        ViewGroup content = disabled.findViewById(android.R.id.content);
        assertEquals(expired, ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void backGoesBackInHistoryThenWarnsThenAsksToExit() {
        MainActivity activity = start(null);
        WebView webView = activity.findViewById(ViewIdRes.webView);
        // The shadow keeps its own history list, so the start page and page a are pushed by hand
        // to give one step back.
        shadowOf(webView).pushEntryToHistory("https://www.example.com/");
        activity.loadPage("https://www.example.com/a", false, 0);
        shadowOf(webView).pushEntryToHistory("https://www.example.com/a");
        // With history, back steps back instead of warning.
        pressBack(activity);
        assertEquals("https://www.example.com/", webView.getUrl());
        link(activity, "refresh:"); // reloads currentUrl, which followed the step back
        assertEquals("https://www.example.com/", shadowOf(webView).getLastLoadedUrl());
        // With no history left the first press only shows the pressBackAgain toast; the next opens
        // the exit dialog.
        pressBack(activity);
        assertEquals(activity.getString(StringRes.pressBackAgain), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        pressBack(activity);
        Dialog exit = ShadowDialog.getLatestDialog();
        // Cancel closes the dialog without finishing; confirm finishes the activity.
        exit.findViewById(ViewIdRes.exitCancel).performClick();
        assertFalse(exit.isShowing());
        pressBack(activity);
        ShadowDialog.getLatestDialog().findViewById(ViewIdRes.exitConfirm).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backFinishesAtOnceWithoutTheExitDialog() {
        MainActivity activity = start(null);
        // With the exit dialog off, the second press finishes directly and no dialog is ever made.
        AppConfig.displayExitDialog = false;
        pressBack(activity);
        pressBack(activity);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void spaBackAsksThePageAndExitsOnItsAnswer() {
        MainActivity activity = start(null);
        // In SPA mode back is handed to the page through androidBack(), and the page's answer
        // decides what happens.
        AppConfig.isSpa = true;
        WebView webView = activity.findViewById(ViewIdRes.webView);
        pressBack(activity);
        pressBack(activity);
        assertEquals("javascript:androidBack();", shadowOf(webView).getLastEvaluatedJavascript());
        var page = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        // evaluateJavascript delivers its result JSON-encoded, hence the quotes; "back" leaves the
        // activity alone.
        page.onReceiveValue("\"back\"");
        assertNull(ShadowToast.getLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        // Two "exit" answers are needed before the exit dialog shows, as with two plain back
        // presses.
        page.onReceiveValue("\"exit\"");
        page.onReceiveValue("\"exit\"");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void screenshotsAreBlockedOnCreateAndOnResumeAndMenuInflates() {
        var controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Masking with FLAG_SECURE isolates the screenshot-blocking bit from the other window
        // flags.
        int secure = WindowManager.LayoutParams.FLAG_SECURE;
        assertEquals(secure, controller.get().getWindow().getAttributes().flags & secure);
        // Cleared by hand so the check after pause and resume proves onResume sets it again.
        controller.get().getWindow().clearFlags(secure);
        controller.pause().resume();
        assertEquals(secure, controller.get().getWindow().getAttributes().flags & secure);
        // onCreateOptionsMenu must return true for the menu to be shown.
        assertTrue(controller.get().onCreateOptionsMenu(new RoboMenu(controller.get())));
    }
}
