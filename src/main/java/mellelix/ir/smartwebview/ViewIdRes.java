package mellelix.ir.smartwebview;

/**
 * Public static, non-final view ids for the exit and expiry dialogs, the FAB menu, the loading and
 * progress views, the splash views, swipe refresh and the WebView. Any code can reassign one, and
 * every later reader then gets the new id.
 */
public abstract class ViewIdRes {
    public static int exitCancel = 2131230788;
    public static int exitConfirm = 2131230789;
    public static int expiryAction = 2131230790;
    public static int expiryMessage = 2131230791;

    public static int fabMenu = 2131230797;
    public static int loadingLayout = 2131230814;
    public static int progressBar = 2131230815;
    public static int splashContainer = 2131230839;
    public static int splashText = 2131230840;
    public static int splashVideo = 2131230841;
    public static int supportButton = 2131230842;

    public static int swipeRefresh = 2131230843;
    public static int webView = 2131230859;
    public static int viewIdSlotN = 2131230886;

    public static int viewIdSlotO = 2131230918;
}
