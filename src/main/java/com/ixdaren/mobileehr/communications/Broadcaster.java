package com.ixdaren.mobileehr.communications;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.utilities.LogUtil;

/**
 * Local broadcasts that ask MainActivity to act. They carry no extras; the action alone says what
 * to do.
 */
public final class Broadcaster {

    private static final String TAG = LogUtil.makeTag(Broadcaster.class);

    private static final String RELOAD_PAGE = "com.ixdaren.mobileehr.intentAction.RELOAD_PAGE";
    private static final String PERFORM_ACTION_AFTER_SAVE = "com.ixdaren.mobileehr.intentAction.PERFORM_ACTION_AFTER_SAVE";

    /**
     * MainActivity reloads the current page, e.g. after a pregnancy was deleted.
     */
    public static void sendReloadPageBroadcast() {
        sendBroadcast(RELOAD_PAGE);
    }

    /**
     * MainActivity carries out App.ActionAfterSave once a save has finished.
     */
    public static void sendPerformActionAfterSaveBroadcast() {
        sendBroadcast(PERFORM_ACTION_AFTER_SAVE);
    }

    private static void sendBroadcast(String action) {
        LogUtil.logInformation(MWLogSubType.Broadcast, TAG, "sendBroadcast(): " + action);
        LocalBroadcastManager.getInstance(App.AppContext).sendBroadcast(new Intent(action));
    }
}
