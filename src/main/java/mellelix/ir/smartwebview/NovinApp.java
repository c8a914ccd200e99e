/*
 * Application subclass that, on start, stores the context and report details in static fields. It
 * then installs crashReporter as the process-wide uncaught exception handler, chaining to whatever
 * handler was there before.
 */
package mellelix.ir.smartwebview;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class NovinApp extends Application {
    private static int appId;
    private static String appName;
    private static String appSupportText;
    private static String appVersion;
    private static Context appContext;
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;

    public static int getAppId() { return appId; }

    /**
     * Builds a text report of the exception, its stack and one level of cause, then sends it
     * through AppUtils.sendErrorReport and logs it. Finally it hands the throwable to the previous
     * handler so the default crash handling still runs. If any step throws, including when there
     * was no previous handler, the exception is swallowed and the chained handler is skipped.
     */
    private Thread.UncaughtExceptionHandler crashReporter = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            try {
                StackTraceElement[] stackTrace = throwable.getStackTrace();
                String errorReport = throwable.toString() + "\n\n";
                errorReport += "--------- Stack trace ---------\n\n";
                for (int i = 0; i < stackTrace.length; i++) {
                    errorReport += "    " + stackTrace[i].toString() + "\n";
                }
                errorReport += "-------------------------------\n\n";

                errorReport += "--------- Cause ---------\n\n";
                Throwable cause = throwable.getCause();
                // Only the direct cause is written out; causes nested deeper are not followed.
                if (cause != null) {
                    errorReport += cause.toString() + "\n\n";
                    stackTrace = cause.getStackTrace();
                    for (int i = 0; i < stackTrace.length; i++) {
                        errorReport += "    " + stackTrace[i].toString() + "\n";
                    }
                }
                errorReport += "-------------------------------\n\n";

                AppUtils.sendErrorReport(appContext, errorReport, appVersion, appId, appName);

                Log.e("خطا", errorReport);

                defaultExceptionHandler.uncaughtException(thread, throwable);
            } catch (Exception ignored) {
            }
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // appId becomes the last path segment of the report URL; for example, 12 gives
        // ".../SaveErrorApp/12".
        appId = 12;
        appVersion = "version-1.2";
        appName = getString(StringRes.stringAppName);
        appSupportText = getString(StringRes.stringAppSupportText);


        // The current handler is saved before the new one is installed, so crashReporter can
        // forward to it.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashReporter);
    }
}
