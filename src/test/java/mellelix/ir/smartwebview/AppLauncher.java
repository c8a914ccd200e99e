/*
 * Starts MainActivity under Robolectric, optionally with the URL from the url system property, and
 * runs four seconds of simulated main-looper time. It then prints the loaded URL, the FAB menu
 * titles and the latest toast. Finally it renders the window, and any dialog still showing, into
 * PNG files under target/screenshots, and prints the dialog's visible texts.
 */
package mellelix.ir.smartwebview;

import static mellelix.ir.smartwebview.PageLoadingTest.*;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.*;
import android.view.*;
import android.widget.TextView;
import java.io.*;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

/** Starts the app and prints its screen; run alone: mvn -B test -Dtest=AppLauncher [-Durl=...] */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws IOException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // An empty or unset property leaves the intent without a url extra, so the activity takes
        // its default start page.
        if (!System.getProperty("url", "").isEmpty()) intent.putExtra("url", System.getProperty("url"));
        MainActivity activity = start(intent);
        // Idling advances the looper clock, so delayed startup work runs before anything is
        // printed or captured.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        System.out.println("WebView URL: " + lastLoaded(activity));
        System.out.println("FAB menu: " + AppStartTest.fabTitles(activity.findViewById(ViewIdRes.fabMenu)));
        System.out.println("Latest toast: " + ShadowToast.getTextOfLatestToast());
        // FileOutputStream does not create folders, so the directory is made before any save.
        new File("target/screenshots").mkdirs();
        save(activity.getWindow().getDecorView(), "window");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            StringBuilder text = new StringBuilder("Dialog:");
            collectText(dialog.getWindow().getDecorView(), text);
            System.out.println(text);
            save(dialog.getWindow().getDecorView(), "dialog");
        }
    }

    private static void collectText(View view, StringBuilder out) {
        // This is a depth-first walk that appends each shown TextView's text after " | ". A dialog
        // showing title A and message B prints "Dialog: | A | B". A view that is not a ViewGroup
        // ends the loop at once.
        if (view instanceof TextView && view.isShown()) out.append(" | ").append(((TextView) view).getText());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectText(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static void save(View view, String name) throws IOException {
        // The bitmap takes the view's laid-out size, and the NATIVE graphics mode makes draw fill
        // it with real pixels.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screenshots/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screenshots/" + name + ".png");
    }
}
