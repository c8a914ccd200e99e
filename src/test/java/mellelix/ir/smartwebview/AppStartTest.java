/*
 * Checks that a plain launch runs the NovinApp application class, loads the home URL and builds
 * the FAB menu with its six items in a fixed order. fabTitles is shared with FabMenuTest and
 * AppLauncher for reading the menu.
 */
package mellelix.ir.smartwebview;

import static mellelix.ir.smartwebview.PageLoadingTest.*;
import static org.junit.Assert.*;

import com.getbase.floatingactionbutton.*;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /** The FAB menu's item titles, in order (the menu's own add button has none). */
    static List<String> fabTitles(FloatingActionsMenu menu) {
        List<String> titles = new ArrayList<>();
        // Children that are not FloatingActionButton, and buttons without a title, are skipped.
        // The list index therefore matches the child index only while all titled items come first.
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (menu.getChildAt(i) instanceof FloatingActionButton) {
                String title = ((FloatingActionButton) menu.getChildAt(i)).getTitle();
                if (title != null) titles.add(title);
            }
        }
        return titles;
    }

    @Test
    public void appStartsWithHomePageAndFabMenu() {
        MainActivity activity = start(null);
        assertTrue(RuntimeEnvironment.getApplication() instanceof NovinApp);
        assertEquals("https://www.example.com/", lastLoaded(activity));
        assertEquals(List.of("خانه", "تماس با ما", "پیامک", "معرفی به دوستان", "ارسال برنامه", "خروج"),
                fabTitles(activity.findViewById(ViewIdRes.fabMenu)));
    }
}
