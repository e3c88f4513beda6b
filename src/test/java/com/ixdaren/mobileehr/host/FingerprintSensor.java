package com.ixdaren.mobileehr.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/**
 * A device's fingerprint sensor with one enrolled finger, through Robolectric's
 * FingerprintManager shadow, and the Android KeyStore the sensor unlocks keys of.
 */
public final class FingerprintSensor {

    private FingerprintSensor() { }

    public static void install() {
        shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        sensor().setIsHardwareDetected(true);
        sensor().setDefaultFingerprints(1);
        AndroidKeyStoreProvider.install();
    }

    /** The enrolled finger touches the sensor: the pending request succeeds. */
    public static void touch() {
        sensor().authenticationSucceeds();
    }

    private static ShadowFingerprintManager sensor() {
        return Shadow.extract(Host.app().getSystemService(Context.FINGERPRINT_SERVICE));
    }
}
