package mellelix.ir.smartwebview;

/**
 * Public static, non-final color resource ids; colorNormal and colorPressed set the FAB items'
 * normal and pressed colors.
 */
public abstract class ColorRes {
    public static int mainStatusBar = 2131034160;
    public static int splashStatusBar = 2131034211;
    public static int colorNormal = 2131034220;
    public static int colorPressed = 2131034221;
}
