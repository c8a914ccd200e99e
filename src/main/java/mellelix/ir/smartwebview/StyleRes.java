package mellelix.ir.smartwebview;

/**
 * Holds one public static, non-final style resource id.
 */
public abstract class StyleRes {
    public static int splashVideo = 2131623937;
}
