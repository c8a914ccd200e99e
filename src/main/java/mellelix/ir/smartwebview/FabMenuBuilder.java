/*
 * Fills a FloatingActionsMenu with one mini button per entry from AppUtils.loadFabMenuItems. Each
 * click collapses the menu and then runs the entry's action, chosen by comparing strings while
 * ignoring case. URL, tel and sms actions go back through MainActivity, and the other actions
 * share content or finish the activity. populateMenu is the only entry point and is meant to be
 * called once after construction.
 */
package mellelix.ir.smartwebview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.util.ArrayList;

public class FabMenuBuilder {
    private final Activity activity;
    private final Context context;
    private final WebView webView;
    private final FloatingActionsMenu fabMenu;

    public FabMenuBuilder(Activity activity, Context context, WebView webView, FloatingActionsMenu fabMenu) {
        this.activity = activity;
        this.context = context;
        this.webView = webView;
        this.fabMenu = fabMenu;
    }

    public void populateMenu() {
        if (fabMenu == null) return;

        // The for loop below needs a non-null list, but loadFabMenuItems returns null when the
        // asset can't be opened or parsed.
        ArrayList<AppCredentials> menuItems = AppUtils.loadFabMenuItems(context);

        for (final AppCredentials menuItem : menuItems) {
            final FloatingActionButton fabItem = createItem(menuItem);
            // Collapsing comes before the action, so the menu closes even when the action opens
            // another screen or finishes the activity.
            fabItem.setOnClickListener(v -> {
                fabMenu.collapse();
                performAction(menuItem);
            });
            fabItem.setStrokeVisible(true);
            fabMenu.addButton(fabItem);
        }

        // Items are still added when displayFab is false; only the whole menu is hidden.
        if (!AppConfig.displayFab) fabMenu.setVisibility(View.GONE);
    }

    private FloatingActionButton createItem(AppCredentials menuItem) {
        FloatingActionButton fabItem = new FloatingActionButton(activity);
        fabItem.setSize(FloatingActionButton.SIZE_MINI);
        fabItem.setTitle(menuItem.getTitle());
        fabItem.setColorNormalResId(ColorRes.colorNormal);
        fabItem.setColorPressedResId(ColorRes.colorPressed);
        // getIcon must not be null; a name outside the listed ones leaves the button without an
        // icon.
        String icon = menuItem.getIcon();

        if (icon.equalsIgnoreCase("share")) {
            fabItem.setIcon(IconRes.iconShare);
        } else if (icon.equalsIgnoreCase("exit")) {
            fabItem.setIcon(IconRes.iconExit);
        } else if (icon.equalsIgnoreCase("contact_phone")) {
            fabItem.setIcon(IconRes.iconContactPhone);
        } else if (icon.equalsIgnoreCase("contact_mail")) {
            fabItem.setIcon(IconRes.iconContactMail);
        } else if (icon.equalsIgnoreCase("person")) {
            fabItem.setIcon(IconRes.iconPerson);
        } else if (icon.equalsIgnoreCase("favorite")) {
            fabItem.setIcon(IconRes.iconFavorite);
        } else if (icon.equalsIgnoreCase("home")) {
            fabItem.setIcon(IconRes.iconHome);
        } else if (icon.equalsIgnoreCase("shopping")) {
            fabItem.setIcon(IconRes.iconShopping);
        }

        return fabItem;
    }

    /**
     * An action string that matches none of the branches does nothing. For "url", the value
     * "home_link" is replaced with AppConfig.homeUrl.
     */
    private void performAction(AppCredentials menuItem) {
        String action = menuItem.getAction();
        if (action.equalsIgnoreCase("share_apk")) {
            AppUtils.shareApk(context);
        } else if (action.equalsIgnoreCase("exit")) {
            activity.finish();
        } else if (action.equalsIgnoreCase("url")) {
            String value = menuItem.getValue();
            if (value.equalsIgnoreCase("home_link")) {
                value = AppConfig.homeUrl;
                openInApp(value);
            } else {
                openInApp(value);
            }
        } else if (action.equalsIgnoreCase("tel")) {
            // Uri.encode escapes the number, so "+98 21" becomes "tel:%2B98%2021".
            openExternal("tel:" + Uri.encode(menuItem.getValue()));
        } else if (action.equalsIgnoreCase("sms")) {
            openExternal("smsto:" + Uri.encode(menuItem.getValue()));
        } else if (action.equalsIgnoreCase("share")) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, menuItem.getValue());
            activity.startActivity(Intent.createChooser(intent, activity.getString(StringRes.stringShare)));
        }
    }

    private void openInApp(String url) {
        // Nothing happens unless the host activity is a MainActivity; the page loads inside the
        // app with the current AppConfig.retryCount.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).loadPage(url, false, AppConfig.retryCount);
        }
    }

    private void openExternal(String url) {
        // Passes the tel: or smsto: URL to MainActivity's URL-override logic with this builder's
        // WebView, and is ignored for any other activity type.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).handleUrlOverride(webView, url);
        }
    }
}
