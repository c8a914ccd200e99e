package mellelix.ir.smartwebview;

/**
 * Drawable ids handed to FloatingActionButton.setIcon. Each must equal the id assigned at build
 * time for that icon.
 */
public abstract class IconRes {
    public static int iconSlotA = 2131165299;
    public static int iconSlotB = 2131165300;

    // fab menu items icons
    public static int iconContactMail = 2131165310;
    public static int iconContactPhone = 2131165311;
    public static int iconExit = 2131165313;
    public static int iconFavorite = 2131165315;
    public static int iconHome = 2131165316;
    public static int iconPerson = 2131165317;
    public static int iconShare = 2131165318;
    public static int iconShopping = 2131165319;
}
