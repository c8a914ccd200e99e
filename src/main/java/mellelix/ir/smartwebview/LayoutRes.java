package mellelix.ir.smartwebview;

/**
 * Public static, non-final layout resource ids for the main screen, the exit and expiry dialogs,
 * and the splash variants.
 */
public abstract class LayoutRes {
    public static int activityMain = 2131427356;
    public static int exitDialog = 2131427357;
    public static int expiryDialog = 2131427358;
    public static int splashOne = 2131427359;

    public static int splashTwo = 2131427360;
    public static int splashVideo = 2131427362;

    public static int layoutSlotG = 2131427363;
}
