package mellelix.ir.smartwebview;

/**
 * Ten public static, non-final int fields with consecutive values, dimenSlotA through dimenSlotJ;
 * any code can reassign them at runtime.
 */
public abstract class DimenRes {
    public static int dimenSlotA = 2131099739;
    public static int dimenSlotB = 2131099740;
    public static int dimenSlotC = 2131099741;
    public static int dimenSlotD = 2131099742;
    public static int dimenSlotE = 2131099743;
    public static int dimenSlotF = 2131099744;
    public static int dimenSlotG = 2131099745;
    public static int dimenSlotH = 2131099746;
    public static int dimenSlotI = 2131099747;
    public static int dimenSlotJ = 2131099748;
}
