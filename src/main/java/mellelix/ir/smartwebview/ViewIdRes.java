package mellelix.ir.smartwebview;

/**
 * Non-final static ints: not compile-time constants, so they can't serve as switch case labels or
 * annotation values, and any code may reassign them.
 */
public abstract class ViewIdRes {
    public static int viewIdSlotA = 2131230788;
    public static int viewIdSlotB = 2131230789;
    public static int viewIdSlotC = 2131230790;
    public static int viewIdSlotD = 2131230791;

    public static int viewIdSlotE = 2131230797;
    public static int viewIdSlotF = 2131230814;
    public static int viewIdSlotG = 2131230815;
    public static int viewIdSlotH = 2131230839;
    public static int viewIdSlotI = 2131230840;
    public static int viewIdSlotJ = 2131230841;
    public static int viewIdSlotK = 2131230842;

    public static int viewIdSlotL = 2131230843;
    public static int viewIdSlotM = 2131230859;
    public static int viewIdSlotN = 2131230886;

    public static int viewIdSlotO = 2131230918;
}
