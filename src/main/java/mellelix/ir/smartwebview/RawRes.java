package mellelix.ir.smartwebview;

public abstract class RawRes {
    /**
     * Non-final static int: not a compile-time constant, and reassignable.
     */
    public static int rawSlotA = 2131558400;
}
