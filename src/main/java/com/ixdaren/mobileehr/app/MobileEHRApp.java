/*
 * Sets up process-wide state once, when the application process starts. It installs a default
 * uncaught-exception handler, configures Realm with a schema version and migration, fills shared
 * fields on App, and registers a connectivity receiver and an activity lifecycle hook. The other
 * callbacks only log configuration, memory-pressure and termination events.
 */
package com.ixdaren.mobileehr.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.common.MWUncaughtExceptionHandler;
import com.ixdaren.mobileehr.communications.WebServiceUtil;
import com.ixdaren.mobileehr.model.realm.MWRealmMigration;
import com.ixdaren.mobileehr.utilities.DeviceUtil;
import com.ixdaren.mobileehr.utilities.LeakUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.SoundUtil;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class MobileEHRApp extends MultiDexApplication {

    private final String TAG = LogUtil.makeTag(getClass());

    @Override
    public void onCreate() {
        super.onCreate();
        if (App.LogToConsole) Log.d(TAG, "onCreate()");
        Thread.setDefaultUncaughtExceptionHandler(new MWUncaughtExceptionHandler());

        // Initialize Realm. Should only be done once when the application starts.
        Realm.init(this);

        // Every later default Realm instance uses this configuration, so a stored database at a
        // lower schema version is upgraded through MWRealmMigration when it is opened.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().schemaVersion(7).migration(new MWRealmMigration()).build());
        LogUtil.logInformation(TAG, "onCreate(): Realm initialized.");

        App.AppContext = this;
        App.IsMLC = true;
        App.RingtoneManager = SoundUtil.createRingtoneManagerForNotifications();
        WebServiceUtil.registerConnectivityBroadcastReceiver();

        // The interface requires every callback, but only onActivityDestroyed does any work; the
        // rest are deliberately empty.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityStopped(Activity activity) { }

            @Override
            public void onActivityStarted(Activity activity) { }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

            @Override
            public void onActivityResumed(Activity activity) { }

            @Override
            public void onActivityPaused(Activity activity) { }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // The cleanup runs after each activity is destroyed, and only on devices that
                // DeviceUtil reports as LG.
                if (DeviceUtil.isLG()) {
                    // Works around a memory leak in LG devices.
                    LeakUtil.clearLGBubblePopupHelper();
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
        });

        // FingerprintManager exists only from API 23 (M), so the empty callback is created only
        // there; on older versions App.EmptyAuthenticationCallback keeps whatever value it already
        // had.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            App.EmptyAuthenticationCallback = new FingerprintManager.AuthenticationCallback() {};
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtil.logInformation(TAG, "onCreate()");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // The level is one of the framework's TRIM_MEMORY constants, and it is logged as a raw
        // integer under the Memory subtype.
        LogUtil.logInformation(MWLogSubType.Memory, TAG, "onTrimMemory(): level = " + level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        LogUtil.logInformation(MWLogSubType.Memory, TAG, "onLowMemory()");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        LogUtil.logInformation(TAG, "onTerminate()");
    }
}
