package mellelix.ir.smartwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /** The FAB menu's item titles, in order (the menu's own add button has none). */
    static List<String> fabTitles(FloatingActionsMenu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof FloatingActionButton && ((FloatingActionButton) child).getTitle() != null) {
                titles.add(((FloatingActionButton) child).getTitle());
            }
        }
        return titles;
    }

    @Test
    public void appStartsWithHomePageAndFabMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof NovinApp);
        WebView webView = activity.findViewById(ViewIdRes.webView);
        assertEquals("https://www.example.com/", shadowOf(webView).getLastLoadedUrl());
        assertEquals(Arrays.asList("خانه", "تماس با ما", "پیامک", "معرفی به دوستان", "ارسال برنامه", "خروج"),
                fabTitles(activity.findViewById(ViewIdRes.fabMenu)));
    }
}
