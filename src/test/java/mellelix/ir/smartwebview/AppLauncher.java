package mellelix.ir.smartwebview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android would and prints what its screen holds; not part of the test run.
 * mvn -B test -Dtest=AppLauncher [-Durl=https://...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws IOException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        String url = System.getProperty("url");
        if (url != null && !url.isEmpty()) intent.putExtra("url", url);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);

        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        WebView webView = activity.findViewById(ViewIdRes.webView);
        System.out.println("WebView URL: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("FAB menu: " + AppStartTest.fabTitles(activity.findViewById(ViewIdRes.fabMenu)));
        System.out.println("Latest toast: " + ShadowToast.getTextOfLatestToast());
        File dir = new File("target/screenshots");
        dir.mkdirs();
        save(activity.getWindow().getDecorView(), new File(dir, "window.png"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            StringBuilder text = new StringBuilder();
            collectText(dialog.getWindow().getDecorView(), text);
            System.out.println("Dialog: " + text.toString().trim());
            save(dialog.getWindow().getDecorView(), new File(dir, "dialog.png"));
        }
        System.out.println("Screenshots: " + dir.getAbsolutePath());
    }

    private static void collectText(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectText(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static void save(View view, File file) throws IOException {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            int width = view.getResources().getDisplayMetrics().widthPixels;
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
