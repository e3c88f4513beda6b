package com.ixdaren.mobileehr.dataaccess;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixdaren.mobileehr.app.App;

/**
 * The app's persistent key/value store. Some code opens the same preferences file directly by
 * its name, "MobileEHRStore", so the name must not change.
 */
public final class Store {

    private static final String STORE_NAME = "MobileEHRStore";

    private static final String FINGERPRINT_LOGIN_KEY_PREFIX = "FingerprintLoginAssociation_";

    public static SharedPreferences getStore() {
        return App.AppContext.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Key of the one fingerprint login this installation keeps. It is needed before anyone has
     * logged in, so it depends only on the app, not on the client. It names both the store entry
     * (holding "Declined" or the saved login) and the KeyStore alias of the signing key.
     */
    public static String buildFingerprintLoginAssociationKey() {
        return FINGERPRINT_LOGIN_KEY_PREFIX + App.AppContext.getPackageName();
    }
}
