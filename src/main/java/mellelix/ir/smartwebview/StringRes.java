package mellelix.ir.smartwebview;

/**
 * Public static, non-final string resource ids. getConfigString uses stringPackageName to find the
 * package in which config keys are resolved by name, and shareApk uses stringApkName as the APK
 * copy's file name. NovinApp reads stringAppName and stringAppSupportText in onCreate, and
 * stringShare titles the FAB menu's share chooser. An id with no matching string makes getString
 * or getResourcePackageName throw Resources.NotFoundException, which getConfigString catches and
 * others do not.
 */
public abstract class StringRes {
    public static int stringAppName = 2131689489;
    public static int appTitle = 2131689490;
    public static int stringAppSupportText = 2131689518;
    public static int stringApkName = 2131689520;
    public static int userAgent = 2131689521;
    public static int stringPackageName = 2131689522;
    public static int dialogClose = 2131689534;
    public static int expiredAction = 2131689535;
    public static int expiredMessage = 2131689554;
    public static int fileUploadDisabled = 2131689558;
    public static int invalidUrl = 2131689561;
    public static int locationDenied = 2131689572;
    public static int locationGranted = 2131689575;
    public static int noAppForLink = 2131689576;
    public static int noConnection = 2131689580;
    public static int noDialerApp = 2131689581;
    public static int notificationChannelDescription = 2131689584;
    public static int notificationChannelName = 2131689594;
    public static int notificationDenied = 2131689597;
    public static int notificationGranted = 2131689598;
    public static int notificationPermissionMessage = 2131689601;
    public static int notificationPermissionTitle = 2131689602;
    public static int permissionAllow = 2131689607;
    public static int permissionDeny = 2131689608;
    public static int pressBackAgain = 2131689609;
    public static int remainingDaysMessage = 2131689611;
    public static int screenshotProtection = 2131689612;
    public static int splashType = 2131689613;
    public static int webViewError = 2131689614;
    public static int stringSlotAD = 2131689615;
    public static int stringShare = 2131689619;
    public static int stringSlotAF = 2131689620;
}
