package com.ixdaren.mobileehr.utilities;

import android.util.Log;

import com.ixdaren.mobileehr.app.App;

/**
 * Console-only debug logging. The parts are joined only when App.LogToConsole is set, so a call
 * costs nothing in a release build.
 */
public final class Logc {

    public static void d(String tag, Object... parts) {
        if (!App.LogToConsole)
            return;
        StringBuilder msg = new StringBuilder();
        if (parts != null) {
            for (Object part : parts)
                msg.append(part);
        }
        Log.d(tag, msg.toString());
    }
}
