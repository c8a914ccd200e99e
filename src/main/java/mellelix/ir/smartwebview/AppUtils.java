/*
 * Static helpers used by the menu and crash paths. loadFabMenuItems turns the fabmenu.xml asset
 * into the list FabMenuBuilder renders, and sendErrorReport posts crash text with Volley for
 * NovinApp's handler. shareApk copies the installed APK into the external cache and offers it
 * through a share chooser.
 */
package mellelix.ir.smartwebview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class AppUtils {
    /**
     * Parses assets/fabmenu.xml into one AppCredentials per <item>. The child tags id, title,
     * action, icon and value fill the fields of the same names. Any failure, such as a missing
     * asset or bad XML, returns null, not an empty list.
     */
    public static ArrayList<AppCredentials> loadFabMenuItems(Context context) {
        try (InputStream in = context.getAssets().open("fabmenu.xml")) {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setValidating(false);
            XmlPullParser parser = pullParserFactory.newPullParser();
            // A null encoding lets the parser detect the character set from the stream itself.
            parser.setInput(in, null);
            int eventType = parser.getEventType();
            AppCredentials item = null;
            ArrayList<AppCredentials> items = new ArrayList<>();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String title;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        title = parser.getName();
                        if (title.equalsIgnoreCase("item")) {
                            // A new item is created only when none is open, so an <item> nested in
                            // another one keeps filling the same object.
                            if (item == null) {
                                item = new AppCredentials();
                            }
                        } else if (title.equalsIgnoreCase("id")) {
                            // A child tag that appears before any <item> calls this on a null
                            // item. The resulting NullPointerException is caught below, and the
                            // whole method then returns null.
                            item.setId(parser.nextText());
                        } else if (title.equalsIgnoreCase("title")) {
                            item.setTitle(parser.nextText());
                        } else if (title.equalsIgnoreCase("action")) {
                            item.setAction(parser.nextText());
                        } else if (title.equalsIgnoreCase("icon")) {
                            item.setIcon(parser.nextText());
                        } else if (title.equalsIgnoreCase("value")) {
                            item.setValue(parser.nextText());
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        title = parser.getName();
                        // nextText leaves the parser on the child's end tag and next() then moves
                        // past it, so in practice this case only sees </item> and outer closing
                        // tags.
                        if (title.equalsIgnoreCase("item")) {
                            items.add(item);
                            item = null;
                        }
                        break;
                }
                // The loop ends at END_DOCUMENT; a parse error throws instead and ends up in the
                // catch.
                eventType = parser.next();
            }
            return items;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Appends device details and posts the report, with appId as the last path segment of the
     * URL. The response and any error are ignored. The app version is written out as appType.
     */
    public static void sendErrorReport(Context context, String errorLog, String appVersion, int appId, String appName) {
        // Parts are joined with "<br/>" line breaks, with a fixed generationID of 1.5 and the
        // device's release and manufacturer appended.
        String errorText = errorLog
                + "<br/>android_version : " + Build.VERSION.RELEASE
                + "<br/>appType : " + appVersion
                + "<br/>generationID : 1.5"
                + "<br/> brand :" + Build.MANUFACTURER
                + "<br/> OnlineApp";

        // A new request queue is created on each call.
        RequestQueue queue = Volley.newRequestQueue(context);

        // For example, appId 12 gives ".../SaveErrorApp/12".
        String apiUrl = "http://errors.example/api/fa/app/SaveErrorApp/" + appId;

        // POST request whose form body carries the error text
        StringRequest request = new StringRequest(Request.Method.POST, apiUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("error", errorText);
                return map;
            }
        };

        queue.add(request);
    }



    /**
     * Copies the APK at sourceDir to ExtractedApk/<name>.apk under the external cache dir, using
     * the name from StringRes.stringApkName, and then opens a share chooser for it. An IOException
     * is printed and nothing is shared.
     */
    public static void shareApk(Context context) {
        String pathOfFile = context.getApplicationInfo().sourceDir;
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("*/*");
        File originalApk = new File(pathOfFile);
        try {
            File apkDir = new File(context.getExternalCacheDir() + "/ExtractedApk");
            // Goes on only if the directory already exists or mkdirs creates it; otherwise the
            // method returns without sharing.
            if (apkDir.isDirectory() || apkDir.mkdirs()) {
                File extractedApk = new File(apkDir.getPath() + "/" + context.getResources().getString(StringRes.stringApkName) + ".apk");
                if (extractedApk.exists() || extractedApk.createNewFile()) {
                    // FileOutputStream truncates an existing copy, so each share rewrites the
                    // whole file.
                    try (InputStream in = new FileInputStream(originalApk);
                         OutputStream out = new FileOutputStream(extractedApk)) {
                        byte[] buffer = new byte[1024];
                        int length;
                        // Copies in 1024-byte chunks until read returns -1 at end of stream.
                        while ((length = in.read(buffer)) > 0) {
                            out.write(buffer, 0, length);
                        }
                    }
                    System.out.println("File copied.");
                    Uri apkFileUri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        apkFileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", extractedApk);
                    }
                    else {
                        apkFileUri = Uri.fromFile(extractedApk);
                    }
                    share.putExtra(Intent.EXTRA_STREAM, apkFileUri);
                    context.startActivity(Intent.createChooser(share, "اشتراک گذاری با"));
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
