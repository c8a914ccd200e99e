package mellelix.ir.smartwebview;

/**
 * Holds one public static, non-final menu resource id.
 */
public abstract class MenuRes {
    public static int menuSlotA = 2131492864;
}
