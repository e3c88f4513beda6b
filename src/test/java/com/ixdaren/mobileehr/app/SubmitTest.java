package com.ixdaren.mobileehr.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import practiceserver.PracticeServer;

/** J11 submit a new client's intake; J12 log out of an unsubmitted new client. */
@RunWith(RobolectricTestRunner.class)
public class SubmitTest {

    private PracticeServer _server;

    @Before
    public void setUp() throws Exception {
        _server = Host.startServer();
        Host.setupFirebase();
    }

    @After
    public void tearDown() {
        _server.stop();
    }

    /** Logs in with the practice name only and answers Yes to the practice's details. */
    private static MainActivity startAsNewClient() throws Exception {
        return startAsNewClient(Host.launch());
    }

    private static MainActivity startAsNewClient(Activity login) throws Exception {
        ((EditText) login.findViewById(R.id.practiceName)).setText("Demo Practice");
        login.findViewById(R.id.sign_on_button).performClick();
        Host.waitFor("practice popup", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        press(DialogInterface.BUTTON_POSITIVE);
        return ChartUser.waitForMain(login);
    }

    static void press(int which) {
        press(ShadowDialog.getLatestDialog(), which);
    }

    /** Presses a button of the popup shown under the given fragment tag. */
    static void press(MainActivity main, String tag, int which) throws Exception {
        Host.waitFor(tag, () -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        press(((androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog(), which);
    }

    private static void press(Dialog dialog, int which) {
        if (dialog instanceof androidx.appcompat.app.AlertDialog) ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        else ((android.app.AlertDialog) dialog).getButton(which).performClick();
        Host.idle();
    }

    private static void type(MainActivity main, String question, String text) {
        ((EditText) ChartUser.control(main, question, null)).getText().append(text);
    }

    /** J12 Keep/Erase of an unsubmitted new client, then J11 its submission. */
    @Test
    public void newClientKeepsOrErasesOnLogoutThenSubmitsAndIsLoggedInAgain() throws Exception {
        MainActivity main = startAsNewClient();
        assertTrue(App.isUnsubmittedNewClient());
        type(main, "firstName", "Kim");
        type(main, "lastName", "Gone");
        type(main, "email", "kim@example.com");
        Activity login = logOutAnswering(main, DialogInterface.BUTTON_NEGATIVE);
        java.io.File pending = new java.io.File(login.getFilesDir(), "NewClient/NewClientPendingData");
        assertFalse(pending.exists());

        main = startAsNewClient(login);
        assertEquals("", ((EditText) ChartUser.control(main, "firstName", null)).getText().toString());
        type(main, "firstName", "Nina");
        type(main, "lastName", "New");
        type(main, "email", "nina@example.com");
        login = logOutAnswering(main, DialogInterface.BUTTON_POSITIVE);
        assertTrue(pending.exists());

        main = startAsNewClient(login);
        assertEquals("Nina", ((EditText) ChartUser.control(main, "firstName", null)).getText().toString());
        type(main, "password", "Passw0rd9");
        ChartUser.select(main, "Summary");
        main.findViewById(R.id.main_next_step_button).performClick();
        press(main, "ConfirmSubmitPopup", DialogInterface.BUTTON_POSITIVE);
        Host.waitFor("submission", () -> "Your submission is complete!".equals(ShadowToast.getTextOfLatestToast()), 60000);
        Long clientID = _server.clientIDForLogin("Demo Practice", "nina@example.com");
        assertNotNull(clientID);
        assertEquals("Nina", _server.object(clientID).data.getString("firstName"));
        assertEquals("Passw0rd9", _server.answer(clientID, "Client Core Lactation", "password").data.getString("cm"));
        assertFalse(pending.exists());
        ChartUser.waitForMain(ChartUser.waitForLogin(main));
        assertTrue(App.isExistingClient());
        assertEquals(clientID.longValue(), App.CurrentClient.uniqueID);
    }

    private static Activity logOutAnswering(MainActivity main, int keepOrErase) throws Exception {
        ChartUser.pressLogout(main);
        press(main, "KeepNewClientDataPopup DialogFragment", keepOrErase);
        return ChartUser.waitForLogin(main);
    }
}
