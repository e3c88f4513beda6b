package com.ixdaren.mobileehr.app;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.EditText;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.host.AppHost;
import com.ixdaren.mobileehr.host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.io.File;

/** A full refresh after a failed sync; the logs and the error report reach the server. */
@RunWith(RobolectricTestRunner.class)
public class SyncFailureTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void failedSyncOffersAFullRefreshAndErrorsReachTheServer() throws Exception {
        MainActivity main = ChartUser.logIn("client@example.com", "Passw0rd1");
        File savedClientData = new File(main.getFilesDir(), "SavedClientData");
        long loaded = savedClientData.lastModified();

        // The server is out while a change is synced; the popup's dismissal deletes the
        // local files and loads everything again
        host.server().setOutOfService(true);
        ((EditText) ChartUser.control(main, "phone number", null)).getText().append("3");
        ChartUser.select(main, "Health");
        Host.waitFor("sync failure popup", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        host.server().setOutOfService(false);
        ChartUser.press(DialogInterface.BUTTON_POSITIVE);
        Host.waitFor("reloaded chart", () -> !App.isLoadingOrSyncing() && savedClientData.exists() && savedClientData.lastModified() > loaded
                && ChartUser.tab(main) != null, 60000);
        assertEquals("Mom", ChartUser.tab(main)._tabName);

        // With the device offline a sync can't start, and a critical error report is mailed
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo network = ((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        connectivity.setActiveNetworkInfo(null);
        ((EditText) ChartUser.control(main, "phone number", null)).getText().append("4");
        ChartUser.select(main, "Health");
        Host.waitFor("critical error mail", () -> host.server().outbox().stream().anyMatch(m -> m.subject.startsWith("Critical Exception")));

        // Back online, the next sync uploads the MLogs of those errors and its transaction log
        connectivity.setActiveNetworkInfo(network);
        ((EditText) ChartUser.control(main, "currentWeightHealth", null)).getText().append("150");
        ChartUser.select(main, "Mom");
        Host.waitFor("logs", () -> host.server().logs().stream().anyMatch(r -> r.kind.equals("mlog"))
                && host.server().logs().stream().anyMatch(r -> r.content.optString("details").equals("Log messages")));

        // The download goes through but the upload of the change fails, and the log upload after it
        // goes through: the sync is still reported failed
        host.server().failNextCall("ReceiveTransactions2C");
        ((EditText) ChartUser.control(main, "phone number", null)).getText().append("5");
        ChartUser.select(main, "Health");
        ChartUser.waitForDialog(main.getString(R.string.NormalSyncFailureMessage));
    }
}
