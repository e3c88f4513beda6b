/*
 * Static helpers that read device state, mostly through the app-wide context App.AppContext, which
 * must already be set before those methods run; methods taking a Context or Activity use that
 * argument instead. The screen-size helpers all end in getScreenSizeInPixels, which reads the
 * resources' display metrics, while the full-screen figures come from App.FullScreenSizeInPixels
 * or from getFullScreenSizeInPixels. Other helpers cover memory, network state, system settings,
 * orientation, camera, Play services and fingerprint hardware. The only class state is the two
 * byte-array fields written by triggerOutOfMemoryError.
 */
package com.ixdaren.mobileehr.utilities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRException;
import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.reflect.Method;

public class DeviceUtil {
    /**
     * Holds the block that triggerOutOfMemoryError allocates; storing it in a static field keeps
     * the memory reachable so the collector cannot reclaim it.
     */
    private static byte[] freeBytes;
    /**
     * Target of the oversized allocation in triggerOutOfMemoryError; that assignment is expected
     * to fail with an OutOfMemoryError before it completes.
     */
    private static byte[] greedyBytes;
    private static final String TAG = LogUtil.makeTag(DeviceUtil.class);
    /**
     * Returns the full screen size in pixels
     * @return String containing the full size of the screen
     */
    public static String getFullScreenSizeFormatted() {
        // App.FullScreenSizeInPixels may still be null, so a placeholder string is returned
        // instead of throwing.
        if(App.FullScreenSizeInPixels == null)
            return "unknown";
        // Shows the dip values first and the raw pixel values in parentheses, both width first.
        return UIHelper.pixelsToDip(App.FullScreenSizeInPixels.x) + " x " + UIHelper.pixelsToDip(App.FullScreenSizeInPixels.y) + " dip" + " (" + App.FullScreenSizeInPixels.x + " x " + App.FullScreenSizeInPixels.y + " px)";
    }


    /**
     * Returns the currently available screen size in pixels
     * @return String containing the available size of the screen in BOTH dip and actual pixel values
     */
    public static String getAvailableScreenSizeFormatted() {
        // Unlike the full-screen variant there is no null fallback; the size is always read from
        // the current display metrics.
        Point availableScreenSizeInPixels = getAppScreenSizeInPixels(App.AppContext);
        return UIHelper.pixelsToDip(availableScreenSizeInPixels.x) + " x " + UIHelper.pixelsToDip(availableScreenSizeInPixels.y) + " dip" + " (" + availableScreenSizeInPixels.x + " x " + availableScreenSizeInPixels.y + " px)";
    }

    /**
     * Gets screen size in pixels
     * @return Point with x=window width in pixels, and y=window height in pixels
     */
    public static Point getAppScreenSizeInPixels(Context context) {
        // Pure delegation, so the app and screen variants return the same Point for the same
        // context.
        return getScreenSizeInPixels(context);
    }

    /**
     * Gets screen size in pixels
     * @return Point with x=window width in pixels, and y=window height in pixels
     */
    public static Point getScreenSizeInPixels(Context context) {
        // Display metrics follow the current configuration, so width and height swap when the
        // device is rotated.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    public static float getAppScreenWidthInDip(Context context) {
        return UIHelper.pixelsToDip(getAppScreenSizeInPixels(context).x);
    }

    public static int getAppScreenWidthInPixels(Context context) {
        return getAppScreenSizeInPixels(context).x;
    }

    public static float getAppScreenHeightInDip(Context context) {
        return UIHelper.pixelsToDip(getAppScreenSizeInPixels(context).y);
    }

    public static int getAppScreenHeightInPixels(Context context) {
        return getAppScreenSizeInPixels(context).y;
    }

    public static int getStatusBarHeightInPixels() {
        return getStatusBarHeightInPixels(App.AppContext);
    }

    public static int getStatusBarHeightInPixels(Context context) {
        // Stays 0 when the platform has no status_bar_height resource.
        int result = 0;
        Resources res = context.getResources();
        // Looks the platform dimension up by name at run time; getIdentifier returns 0 when the
        // name is not found, which the check below relies on.
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = res.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static long getCurrentTotalMemoryOfVM() {
        return Runtime.getRuntime().totalMemory();
    }

    public static long getCurrentFreeMemoryOfVM() {
        return Runtime.getRuntime().freeMemory();
    }

    /**
     * Returns ActivityManager.MemoryInfo instance that provides several memory-related values including low level memory heuristics
     * @return Populated ActivityManager.MemoryInfo instance if the ActivityManager could be obtained, otherwise returns null
     */
    public static ActivityManager.MemoryInfo getSystemMemoryInfo() {
        ActivityManager activityManager = (ActivityManager)App.AppContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = null;
        // A null service is logged and null is returned, so every caller must null-check the
        // result.
        if(activityManager != null) {
            memInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memInfo);
            return memInfo;
        }
        else {
            LogUtil.logError(TAG, "getSystemMemoryInfo(): Error - activityManager is null");
            return null;
        }
    }

    /**
     * Returns the device's total memory in bytes
     * @return String containing the device's total memory in bytes, or null if it was not possible to obtain (which should never happen)
     */
    public static String getTotalSystemMemoryAsString() {
        ActivityManager.MemoryInfo memInfo = getSystemMemoryInfo();
        // Concatenating with an empty string turns the long byte count into decimal text, for
        // example 4000000000 becomes "4000000000".
        if(memInfo != null)
            return memInfo.totalMem + "";
        else
            return null;
    }

    /**
     * Triggers an out of memory error for testing purposes only
     */
    public static void triggerOutOfMemoryError() {
        Log.d(TAG, "triggerOutOfMemoryError()");
        // reserve nearly all free memory, then request far more than is available to force an OutOfMemoryError
        int freeBytes = (int) Runtime.getRuntime().freeMemory() - 1000;
        DeviceUtil.freeBytes = new byte[freeBytes];
        // An array of Integer.MAX_VALUE bytes is about 2 GiB, which is meant to fail immediately
        // with an OutOfMemoryError rather than return.
        greedyBytes = new byte[Integer.MAX_VALUE];
    }

    public static String getFriendlyName() {
        // Settings are tried in a fixed order (global Bluetooth name, global device name, then the
        // system and secure tables) and the first non-null value wins; an empty string counts as
        // found because only null is checked.
        String friendlyName = Settings.Global.getString(App.AppContext.getContentResolver(), "bluetooth_name");
        if(friendlyName != null)
            return friendlyName;

        friendlyName = Settings.Global.getString(App.AppContext.getContentResolver(), Settings.Global.DEVICE_NAME);
        if(friendlyName != null)
            return friendlyName;

        friendlyName = Settings.System.getString(App.AppContext.getContentResolver(), "bluetooth_name");
        if(friendlyName != null)
            return friendlyName;

        friendlyName = Settings.Secure.getString(App.AppContext.getContentResolver(), "bluetooth_name");
        if(friendlyName != null)
            return friendlyName;

        friendlyName = Settings.System.getString(App.AppContext.getContentResolver(), Settings.Global.DEVICE_NAME);
        if(friendlyName != null)
            return friendlyName;

        friendlyName = Settings.Secure.getString(App.AppContext.getContentResolver(), Settings.Global.DEVICE_NAME);
        if(friendlyName != null)
            return friendlyName;

        // Reached only when every one of the six lookups returned null.
        return "(unknown)";
    }

    public static double getAvailableScreenDiagonalInInches(Context context) {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Width and height in inches are combined by Pythagoras: 1080 px at 400 dpi is 2.7 in,
        // 1920 px at 400 dpi is 4.8 in, and the square root of 7.29 + 23.04 gives about 5.51 in.
        double x = (double) dm.widthPixels / (double) dm.xdpi;
        x = Math.pow(x, 2);
        double y = (double) dm.heightPixels / (double) dm.ydpi;
        y = Math.pow(y, 2);
        return Math.sqrt(x + y);
    }

    public static double getFullScreenDiagonalInInches(Activity activity, Point fullScreenPixelSize) {
        final DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Returns -1 as a sentinel when either the metrics or the supplied size is missing.
        if(dm == null || fullScreenPixelSize == null)
            return -1d;
        // Same diagonal calculation as getAvailableScreenDiagonalInInches, but using the supplied
        // full-screen pixel size with the activity's density values.
        double x = (double) fullScreenPixelSize.x / (double) dm.xdpi;
        x = Math.pow(x, 2);
        double y = (double) fullScreenPixelSize.y / (double) dm.ydpi;
        y = Math.pow(y, 2);
        return Math.sqrt(x + y);
    }

    public static Point getFullScreenSizeInPixels(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Starts at -1, -1; getRealSize overwrites both fields with the display's real size, which
        // does not subtract system decoration areas.
        Point size = new Point(-1, -1);
        display.getRealSize(size);
        return size;
    }

    /**
     * Calls a public no-argument Display method by name; a missing method and any failure while
     * invoking, casting or unboxing the result are all rethrown as MEHRException.
     */
    private static int invokeMethodOnDisplayObject(String methodName, Display display) {
        Method method = null;
        try {
            method = Display.class.getMethod(methodName);
        } catch (NoSuchMethodException e) {
            throw new MEHRException("Display class has no public method named " + methodName, e);
        }
        try {
            return (Integer) method.invoke(display);
        } catch (Exception x) {
            throw new MEHRException("ERROR calling " + methodName, x);
        }
    }

    public static boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) App.AppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // Online only when an active network exists and reports itself connected; a null
            // NetworkInfo means offline.
            boolean isOnline = (networkInfo != null && networkInfo.isConnected());
            // The message is built only for the debug log below and has no effect on the returned
            // value.
            String message = "";
            if(networkInfo != null) {
                message += (networkInfo.getReason() == null ? "" : ", Reason=" + networkInfo.getReason());
                message += (", Network State=" + networkInfo.getState().name());
                message += (", DetailedState=" + networkInfo.getDetailedState());
                message += (", Type=" + networkInfo.getTypeName());
                message += (TextUtils.isEmpty(networkInfo.getSubtypeName()) ? "" : ", Subtype=" + networkInfo.getSubtypeName());
                message += (", ExtraInfo=" + networkInfo.getExtraInfo());
            }
            // The airplane-mode setting is read only when console logging is on, since it appears
            // nowhere but in the log line.
            if(App.LogToConsole)
                Log.d(TAG, "isOnline(): " + isOnline + message + ", isAirplaneModeOn=" + isAirplaneModeOn());
            return isOnline;
        }
        else {
            LogUtil.logError(TAG, "isOnline(): Error - connMgr is null - should never happen");
            // A missing ConnectivityManager is treated as online rather than offline.
            return true;
        }
    }

    public static boolean isAirplaneModeOn() {
        // A default of 0 makes a missing setting count as airplane mode off; any non-zero value
        // counts as on.
        int apModeSetting = Settings.Global.getInt(App.AppContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        return apModeSetting != 0;
    }

    public static boolean isLandscape() {
        // Only landscape returns true; portrait and any other orientation value return false.
        return App.AppContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Returns the display current rotation, with the possible values being
     * {@link android.view.Surface#ROTATION_0} (portrait).
     * {@link android.view.Surface#ROTATION_90} landscape for phones and 'portrait second orientation' for tablets.
     * {@link android.view.Surface#ROTATION_180} inverted portrait for phones or 'inverted portrait second orientation for tablets.
     * {@link android.view.Surface#ROTATION_270} inverted landscape for phones and 'landscape second orientation' for tablets.
     */
    @SuppressWarnings("deprecation")
    public static int getRotation() {
        WindowManager windowManager = (WindowManager)App.AppContext.getSystemService(Context.WINDOW_SERVICE);
        // Without a WindowManager the method logs and reports 0, the same value as an unrotated
        // display.
        if(windowManager == null) {
            LogUtil.logError(TAG, "getRotation(): ERROR - Unable to obtain WindowManager - assuming device rotation is 0");
            return 0;
        }
        Display display = windowManager.getDefaultDisplay();
        return display.getRotation();
    }

    /**
     * Indicates whether the device has any cameras
     * @return {@code true} if the device has at least one camera, otherwise returns {@code false}
     */
    public static boolean hasCamera() {
        int cameraCount = Camera.getNumberOfCameras();
        return cameraCount > 0;
    }

    /**
     * Obtains the display's larger dimension
     * @param context Context used to obtain information about the physical size of the screen
     */
    public static int getScreenLengthInPixels(Context context) {
        Point screenSize = getScreenSizeInPixels(context);
        // Ignores orientation, for example both 1080 x 1920 and 1920 x 1080 give 1920.
        return Math.max(screenSize.x, screenSize.y);
    }

    public static String getGooglePlayServicesAvailabilityDescription() {
        GoogleApiAvailability gMSAvailability = GoogleApiAvailability.getInstance();
        final int statusCode = gMSAvailability.isGooglePlayServicesAvailable(App.AppContext);
        // Converts the availability status code into the library's readable description rather
        // than returning the code.
        return gMSAvailability.getErrorString(statusCode);
    }

    /**
     * Indicates whether the device is an LG
     */
    public static boolean isLG() {
        // Either the brand or the manufacturer matching "LGE" after upper-casing is enough.
        return (Build.BRAND.toUpperCase().equals("LGE") || Build.MANUFACTURER.toUpperCase().equals("LGE"));
    }

    public static String getAndroidID() {
        // Returns whatever the secure settings table holds, which may be null.
        return Settings.Secure.getString(App.AppContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isFingerprintHardwareDetected() {
        Context context = App.AppContext;
        // Only API level 23 exactly uses the platform FingerprintManager; every other level, above
        // or below, goes through FingerprintManagerCompat.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            if(fingerprintManager == null) {
                LogUtil.logWarning(TAG, "isFingerprintHardwareDetected(): Warning - context.getSystemService(FINGERPRINT_SERVICE) returned null - returning false");
                return false;
            }
            return fingerprintManager.isHardwareDetected();
        }
        else {
            FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(App.AppContext);
            return fingerprintManager.isHardwareDetected();
        }
    }

    public static boolean hasEnrolledFingerprints() {
        Context context = App.AppContext;
        // Unlike isFingerprintHardwareDetected this check uses >=, so API 23 and newer query the
        // platform manager and older levels return false without any lookup.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            if(fingerprintManager == null) {
                LogUtil.logWarning(TAG, "hasEnrolledFingerprints(): Warning - context.getSystemService(FINGERPRINT_SERVICE) returned null - returning false");
                return false;
            }
            return fingerprintManager.hasEnrolledFingerprints();
        }
        else {
            return false;
        }
    }

}
