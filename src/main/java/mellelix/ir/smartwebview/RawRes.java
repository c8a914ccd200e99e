package mellelix.ir.smartwebview;

/**
 * Holds one public static, non-final raw resource id.
 */
public abstract class RawRes {
    public static int mainMenu = 2131558400;
}
