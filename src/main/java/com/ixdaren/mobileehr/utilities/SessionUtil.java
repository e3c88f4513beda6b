package com.ixdaren.mobileehr.utilities;

import android.text.TextUtils;

import com.ixdaren.mobileehr.app.App;

/**
 * Tells an activity whether it may talk to the server and the stored data, or must send the user
 * to login.
 */
public final class SessionUtil {

    /**
     * A session is valid while it has a token. Logging out, a failed renewal
     * (WebServiceUtil.renewSessionIfExpired) or a restart of the process clears the token. A token
     * past its two-hour lifetime still counts, because the background tasks renew it on their
     * next call.
     */
    public static boolean isValidSession() {
        return !TextUtils.isEmpty(App.getSessionToken());
    }
}
