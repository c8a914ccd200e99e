package mellelix.ir.smartwebview;

/**
 * Non-final static ints: not compile-time constants, and reassignable by any code.
 */
public abstract class LayoutRes {
    public static int layoutSlotA = 2131427356;
    public static int layoutSlotB = 2131427357;
    public static int layoutSlotC = 2131427358;
    public static int layoutSlotD = 2131427359;

    public static int layoutSlotE = 2131427360;
    public static int layoutSlotF = 2131427362;

    public static int layoutSlotG = 2131427363;
}
