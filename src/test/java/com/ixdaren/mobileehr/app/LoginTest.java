/*
 * Checks application start-up and the login screen's paths against the server that the AppHost
 * rule provides. The paths covered are practice look-up by IP, login of an existing client, field
 * validation, confirmation of a new client's practice, and password reset. Most tests start
 * LoginActivity with Host.launch() and drive it through ChartUser.signOn(). Remote errors are
 * awaited with waitForError, while local checks are asserted at once. Because the methods run in
 * name order, appStartsAndPracticeNameComesFromIP runs first ("a" sorts before "e", "l", "n" and
 * "r").
 */
package com.ixdaren.mobileehr.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.common.MWUncaughtExceptionHandler;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.host.AppHost;
import com.ixdaren.mobileehr.host.Host;
import com.ixdaren.mobileehr.model.realm.SessionCredentials;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

import io.realm.Realm;

/**
 * The start-up and the login screen's jobs. The look-up of the practice name by IP happens once
 * per process, so the test that expects it runs first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {

    @Rule
    public final AppHost host = new AppHost();

    /** The process starts, then the login screen fills the practice name by IP. */
    @Test
    public void appStartsAndPracticeNameComesFromIP() throws Exception {
        // The application's static context must be the instance Robolectric created, which shows
        // that App's start-up ran.
        assertSame(Host.app(), App.AppContext);
        assertTrue(App.IsMLC);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MWUncaughtExceptionHandler);
        // Opening and closing the default Realm succeeds only if a default configuration was set
        // during start-up.
        Realm realm = Realm.getDefaultInstance();
        realm.close();
        assertNotNull(App.RingtoneManager);
        boolean connectivityReceiver = false;
        // Any registered receiver whose filter handles CONNECTIVITY_ACTION is enough; the |= keeps
        // a match once one is found.
        for (ShadowApplication.Wrapper wrapper : shadowOf(Host.app()).getRegisteredReceivers()) {
            connectivityReceiver |= wrapper.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }
        assertTrue(connectivityReceiver);

        Activity login = Host.launch();
        EditText practiceName = login.findViewById(R.id.practiceName);
        // The look-up by IP is asynchronous, so the field is polled until it has text.
        Host.waitFor("practice name", () -> practiceName.getText().length() > 0);
        assertEquals("Demo Practice", practiceName.getText().toString());
    }

    @Test
    public void existingClientLogsInAndChartLoads() throws Exception {
        MainActivity main = ChartUser.logIn();
        // The logged-in client's ID must equal the ID the server holds for that practice and
        // e-mail.
        assertEquals(host.server().clientIDForLogin("Demo Practice", "client@example.com"), App.getClientUniqueID());
        Host.screenshot(main, "main");
    }

    /** The login's checks: each bad entry shows its error on its field, and nothing logs in. */
    @Test
    public void loginFieldErrors() throws Exception {
        Activity login = Host.launch();
        TextView practiceName = login.findViewById(R.id.practiceName);
        TextView email = login.findViewById(R.id.email);
        TextView password = login.findViewById(R.id.password);

        // Each of the three empty-field cases leaves exactly one field blank, and its error is set
        // synchronously, so no wait is needed.
        ChartUser.signOn(login, "", "client@example.com", "Passw0rd1");
        assertEquals(login.getString(R.string.error_practiceName_missing), practiceName.getError().toString());
        ChartUser.signOn(login, "Demo Practice", "", "Passw0rd1");
        assertEquals(login.getString(R.string.error_email_missing), email.getError().toString());
        ChartUser.signOn(login, "Demo Practice", "client@example.com", "");
        assertEquals(login.getString(R.string.error_password_missing), password.getError().toString());

        ChartUser.signOn(login, "No Such Practice", "client@example.com", "Passw0rd1");
        // An unknown practice is detected only after a server round trip, so the error has to be
        // awaited.
        ChartUser.waitForError(practiceName);
        assertEquals(login.getString(R.string.error_does_practice_exist), practiceName.getError().toString());

        ChartUser.signOn(login, "Demo Practice", "client@example.com", "wrong-password");
        ChartUser.waitForError(password);
        assertEquals(login.getString(R.string.error_invalid_login), password.getError().toString());
        // A failed login stores no session credentials and starts no activity.
        assertNull(DataLayerHelper.getSessionCredentials());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void newClientConfirmsPracticeAndGetsIntakeTabs() throws Exception {
        Activity login = Host.launch();
        // A lower-case practice name with an empty e-mail and password takes the new-client path,
        // which asks for confirmation of the practice.
        ChartUser.signOn(login, "demo practice", "", "");
        AlertDialog confirm = ChartUser.waitForDialog(login.getString(R.string.ConfirmPracticePopup_Title));
        assertEquals("Demo Practice - 12 Main Street, Springfield, USA", shadowOf(confirm).getMessage().toString());
        ChartUser.press(confirm, AlertDialog.BUTTON_POSITIVE);
        // Confirming replaces the typed name with the practice's name as the server spells it.
        assertEquals("Demo Practice", ((TextView) login.findViewById(R.id.practiceName)).getText().toString());

        List<String> tabs = ChartUser.tabNames(ChartUser.waitForMain(login));
        // The new client has not yet submitted, so the chart shows intake tabs from "Mom" through
        // "Summary".
        assertTrue(App.isUnsubmittedNewClient());
        assertEquals("Mom", tabs.get(0));
        assertEquals("Summary", tabs.get(tabs.size() - 1));
    }

    @Test
    public void resetPasswordThenOnlyTheNewPasswordLogsIn() throws Exception {
        Activity login = Host.launch();
        ((EditText) login.findViewById(R.id.practiceName)).setText("Demo Practice");
        ((EditText) login.findViewById(R.id.email)).setText("client@example.com");
        login.findViewById(R.id.reset_password_button).performClick();

        // The reset code exists only after the server has handled the request, so the test waits
        // for it before filling the dialog.
        Host.waitFor("reset code sent", () -> host.server().latestResetCode("client@example.com") != null);
        AlertDialog codeDialog = ChartUser.waitForDialog("A verification code was sent");
        // The first edit text of the dialog receives the code the server issued for this e-mail.
        ChartUser.editTexts(codeDialog).get(0).setText(host.server().latestResetCode("client@example.com"));
        ChartUser.press(codeDialog, AlertDialog.BUTTON_POSITIVE);

        AlertDialog newPassword = ChartUser.waitForDialog("Enter your new password");
        List<EditText> fields = ChartUser.editTexts(newPassword);
        fields.get(0).setText("NewPassw0rd9");
        // Both new-password fields get the same value.
        fields.get(1).setText("NewPassw0rd9");
        ChartUser.press(newPassword, AlertDialog.BUTTON_POSITIVE);
        ChartUser.waitForDialog("Please login with your new password");

        TextView password = login.findViewById(R.id.password);
        ChartUser.signOn(login, "Demo Practice", "client@example.com", "Passw0rd1");
        ChartUser.waitForError(password);
        // The old password is refused after the reset.
        assertEquals(login.getString(R.string.error_invalid_login), password.getError().toString());

        ChartUser.signOn(login, "Demo Practice", "client@example.com", "NewPassw0rd9");
        // The new password starts MainActivity, stores the new password in the session credentials
        // and clears the earlier error.
        Intent started = ChartUser.waitForStarted(login);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        SessionCredentials credentials = DataLayerHelper.getSessionCredentials();
        assertEquals("NewPassw0rd9", credentials.getPassword());
        assertNull(password.getError());
    }
}
