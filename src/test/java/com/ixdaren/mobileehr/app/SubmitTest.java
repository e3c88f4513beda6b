/*
 * Tests the new-client path. Signing on with only a practice name and accepting the practice popup
 * opens a blank intake in MainActivity. Logging out of an unsubmitted intake asks whether to keep
 * it: Keep leaves a pending-data file that the next new-client start reloads, and Erase removes
 * it. The submission uploads to the simulated server, which is made to fail once first; after a
 * successful upload the app logs in again as the new, now existing, client.
 */
package com.ixdaren.mobileehr.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.host.AppHost;
import com.ixdaren.mobileehr.host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Submit a new client's intake; log out of an unsubmitted new client. */
@RunWith(RobolectricTestRunner.class)
public class SubmitTest {

    @Rule
    public final AppHost host = new AppHost();

    /** Logs in with the practice name only and answers Yes to the practice's details. */
    private static MainActivity startAsNewClient() throws Exception {
        return startAsNewClient(Host.launch());
    }

    private static MainActivity startAsNewClient(Activity login) throws Exception {
        // Empty email and password make this a new-client sign-on. The wait that follows holds
        // until the practice popup is on screen before Yes is pressed.
        ChartUser.signOn(login, "Demo Practice", "", "");
        Host.waitFor("practice popup", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ChartUser.press(DialogInterface.BUTTON_POSITIVE);
        return ChartUser.waitForMain(login);
    }

    /**
     * Appends to the field for the question, so a check of the full value relies on the field
     * starting empty.
     */
    private static void type(MainActivity main, String question, String text) {
        ((EditText) ChartUser.control(main, question, null)).getText().append(text);
    }

    /** Keep/Erase of an unsubmitted new client, then its submission. */
    @Test
    public void newClientKeepsOrErasesOnLogoutThenSubmitsAndIsLoggedInAgain() throws Exception {
        MainActivity main = startAsNewClient();
        assertTrue(App.isUnsubmittedNewClient());
        type(main, "firstName", "Kim");
        type(main, "lastName", "Gone");
        type(main, "email", "kim@example.com");
        // The negative answer erases the intake, so no pending file is left.
        Activity login = logOutAnswering(main, DialogInterface.BUTTON_NEGATIVE);
        // The file in the app's files directory that holds a kept, unsubmitted intake.
        java.io.File pending = new java.io.File(login.getFilesDir(), "NewClient/NewClientPendingData");
        assertFalse(pending.exists());

        main = startAsNewClient(login);
        // Because the last intake was erased, the next one starts with an empty first name.
        assertEquals("", ((EditText) ChartUser.control(main, "firstName", null)).getText().toString());
        type(main, "firstName", "Nina");
        type(main, "lastName", "New");
        type(main, "email", "nina@example.com");
        // The positive answer keeps the intake, which is written to the pending file.
        login = logOutAnswering(main, DialogInterface.BUTTON_POSITIVE);
        assertTrue(pending.exists());

        main = startAsNewClient(login);
        assertEquals("Nina", ((EditText) ChartUser.control(main, "firstName", null)).getText().toString());
        // The new client's record number and generated portal password are shown and submitted
        String recordNumber = ((TextView) ChartUser.control(main, "record number", null)).getText().toString();
        String password = ((EditText) ChartUser.control(main, "password", null)).getText().toString();
        assertFalse(recordNumber.isEmpty() || password.isEmpty());
        ChartUser.select(main, "Summary");
        // A submission whose upload fails keeps the intake to be submitted again
        host.server().failNextCall("ReceiveTransactions2C");
        main.findViewById(R.id.main_next_step_button).performClick();
        ChartUser.press(main, "ConfirmSubmitPopup", DialogInterface.BUTTON_POSITIVE);
        // Waits until submitting and syncing have both stopped; only then can it be checked that
        // the intake is still pending.
        Host.waitFor("failed submission", () -> !App.SubmittingNewClientData && !App.isLoadingOrSyncing());
        assertTrue(pending.exists());
        main.findViewById(R.id.main_next_step_button).performClick();
        ChartUser.press(main, "ConfirmSubmitPopup", DialogInterface.BUTTON_POSITIVE);
        // The second submission may take up to 60 seconds and counts as done once the completion
        // toast shows.
        Host.waitFor("submission", () -> "Your submission is complete!".equals(ShadowToast.getTextOfLatestToast()), 60000);
        Long clientID = host.server().clientIDForLogin("Demo Practice", "nina@example.com");
        assertNotNull(clientID);
        assertEquals("Nina", host.server().object(clientID).data.getString("firstName"));
        // Both generated values reach the server as answers, each under the cm field.
        assertEquals(password, host.server().answer(clientID, "Basic Lactation", "password").data.getString("cm"));
        assertEquals(recordNumber, host.server().answer(clientID, "Basic Lactation", "record number").data.getString("cm"));
        // A successful submission removes the pending file and returns to the login screen, which
        // logs in again as the new client.
        assertFalse(pending.exists());
        ChartUser.waitForMain(ChartUser.waitForLogin(main));
        assertTrue(App.isExistingClient());
        assertEquals(clientID.longValue(), App.CurrentClient.uniqueID);
    }

    /**
     * Pressing navigation on an unsubmitted intake shows the keep popup. The answer chooses keep
     * or erase, and the login screen that follows is returned.
     */
    private static Activity logOutAnswering(MainActivity main, int keepOrErase) throws Exception {
        ChartUser.pressNavigation(main);
        ChartUser.press(main, "KeepNewClientDataPopup DialogFragment", keepOrErase);
        return ChartUser.waitForLogin(main);
    }
}
