/*
 * Drives the login screen under Robolectric against the simulated practice server that the AppHost
 * rule provides, checking how a returning user is logged in again. Each test launches the login
 * screen with Host.launch, signs on through ChartUser, and counts a login as a success when that
 * screen starts MainActivity. The steps share three pieces of state: the session credentials, the
 * fingerprint association kept in Store, and the server's client records. Logging out goes through
 * App.gotoLoginActivity and picks up the login screen that call starts, so later steps act on that
 * new activity rather than the old one.
 */
package com.ixdaren.mobileehr.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.dataaccess.Store;
import com.ixdaren.mobileehr.host.AndroidKeyStoreProvider;
import com.ixdaren.mobileehr.host.FingerprintSensor;
import com.ixdaren.mobileehr.host.AppHost;
import com.ixdaren.mobileehr.host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Coming back to the login screen: auto-login, fingerprint login and their rules. */
@RunWith(RobolectricTestRunner.class)
public class ReturningLoginTest {

    private static final String PRACTICE = "Demo Practice";
    private static final String EMAIL = "client@example.com";
    private static final String PASSWORD = "Passw0rd1";
    /**
     * Milliseconds in a day. The 24L keeps the product in long, so 200 * DAY is 17,280,000,000 ms,
     * past the int limit of about 2.1 billion, and is not cut short.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * Gives each test a fresh app host and server; host.server() is used to seed client records
     * and change them between launches.
     */
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void returningToLoginScreenLogsInAgain() throws Exception {
        Activity login = Host.launch();
        ChartUser.signOn(login, PRACTICE, EMAIL, PASSWORD);
        assertMainStarted(login);
        // A typed sign-on turns auto-login on, and that is what lets the second launch below log
        // in with no typing.
        assertTrue(DataLayerHelper.getSessionCredentials().getIsAutoLoginEnabled());

        // This launch has no typing: the saved password is filled in and the main screen starts on
        // its own.
        Activity again = Host.launch();
        assertEquals(PASSWORD, text(again, R.id.password));
        assertMainStarted(again);
    }

    @Test
    public void fingerprintAssociatedThenSignsInThenIsCleared() throws Exception {
        // The sensor is installed before the login screen is launched, so that screen has a sensor
        // to work with.
        FingerprintSensor.install();
        Activity login = Host.launch();
        associateFingerprint(login);
        // The saved login keeps the password encrypted; the fingerprint login below decrypts it
        assertTrue(association().startsWith(PRACTICE + "∫∫" + EMAIL + "∫∫"));
        assertFalse(association().contains(PASSWORD));

        Activity next = logOut(login);
        // With an association stored, the new login screen shows the touch prompt. The end of this
        // test checks that the prompt goes back to GONE after clearing.
        assertEquals(View.VISIBLE, next.findViewById(R.id.touch_fingerprint_sensor_line).getVisibility());
        FingerprintSensor.touch();
        assertMainStarted(next);

        Activity last = logOut(next);
        // A long press on the toolbar title brings up the clear-fingerprint button, which is
        // checked as visible before it is clicked.
        last.findViewById(R.id.toolbar_title).performLongClick();
        View clear = last.findViewById(R.id.clearFingerprintButton);
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals("Cleared.", ShadowToast.getTextOfLatestToast());
        // Clearing removes both the stored association and the keystore key, which share the same
        // key name.
        assertNull(Store.getStore().getString(Store.buildFingerprintLoginAssociationKey(), null));
        assertFalse(AndroidKeyStoreProvider.hasKey(Store.buildFingerprintLoginAssociationKey()));
        assertEquals(View.GONE, last.findViewById(R.id.touch_fingerprint_sensor_line).getVisibility());
    }

    /**
     * A client record older than six months, or one the practice has a newer record for, is not
     * logged in automatically (by stored credentials or fingerprint); a typed login still works.
     */
    @Test
    public void oldOrSupersededRecordIsNotLoggedInAutomatically() throws Exception {
        // The ID is looked up before signing in, so this record can be marked as superseded after
        // its first login.
        long mom = host.server().clientIDForLogin(PRACTICE, "mom@example.com");
        Activity login = Host.launch();
        ChartUser.signOn(login, PRACTICE, "mom@example.com", "Passw0rd2");
        assertMainStarted(login);
        host.server().markNewerRecord(mom);
        // This launch tries auto-login with the saved credentials. The server's newer-record mark
        // makes it fail, with that error set on the practice name field.
        assertAutoLoginRejected(Host.launch(), R.string.error_newer_client_record_exists);

        long client = host.server().clientIDForLogin(PRACTICE, EMAIL);
        login = Host.launch();
        ChartUser.signOn(login, PRACTICE, EMAIL, PASSWORD);
        assertMainStarted(login);
        // Ages the record by 200 days, past the six-month limit, so the next launch's auto-login
        // is refused.
        host.server().object(client).createdDate = System.currentTimeMillis() - 200 * DAY;
        login = Host.launch();
        assertAutoLoginRejected(login, R.string.error_old_client_record);
        ChartUser.signOn(login, PRACTICE, EMAIL, PASSWORD);
        assertMainStarted(login);
        // The typed sign-on succeeds but leaves auto-login off for this old record, so a later
        // launch shows an empty password.
        assertFalse(DataLayerHelper.getSessionCredentials().getIsAutoLoginEnabled());
        assertEquals("", text(Host.launch(), R.id.password));

        FingerprintSensor.install();
        // The record is made one day old so the association can be set up. It is then aged again
        // before the fingerprint login.
        host.server().object(client).createdDate = System.currentTimeMillis() - DAY;
        login = Host.launch();
        associateFingerprint(login);
        host.server().object(client).createdDate = System.currentTimeMillis() - 200 * DAY;
        Activity next = logOut(login);
        FingerprintSensor.touch();
        assertAutoLoginRejected(next, R.string.error_old_client_record);
        // After the refused fingerprint login the association holds an empty string; it is not
        // removed, which would read as null.
        assertEquals("", association());
        // After the failed fingerprint login, a typed login still works
        ChartUser.signOn(next, PRACTICE, EMAIL, PASSWORD);
        assertMainStarted(next);
    }

    /**
     * Signs on, accepts the association popup, then touches the sensor once its prompt dialog is
     * showing. Each wait expects the dialog that the step before it brings up, so the order
     * matters.
     */
    private void associateFingerprint(Activity login) throws Exception {
        ChartUser.signOn(login, PRACTICE, EMAIL, PASSWORD);
        ChartUser.press(ChartUser.waitForDialog(login.getString(R.string.AssociateFingerprintWithLoginPopup_Title)), AlertDialog.BUTTON_POSITIVE);
        ChartUser.waitForDialog(login.getString(R.string.touch_fingerprint_sensor_title));
        FingerprintSensor.touch();
        assertMainStarted(login);
    }

    /** Logs out as the app's screens do and opens the login screen that starts. */
    private static Activity logOut(Activity screen) throws Exception {
        App.gotoLoginActivity(screen);
        // Returns the login activity that gotoLoginActivity started, so callers go on with the new
        // screen.
        return Host.launchNextStarted(screen);
    }

    private static void assertMainStarted(Activity login) throws Exception {
        // Fails unless the next activity the given screen started is MainActivity.
        assertEquals(MainActivity.class.getName(), ChartUser.waitForStarted(login).getComponent().getClassName());
    }

    /**
     * Checks a refused automatic login: the error is on the practice name field, the password is
     * blank, no session credentials remain and no activity was started.
     */
    private static void assertAutoLoginRejected(Activity login, int error) throws Exception {
        TextView practiceName = login.findViewById(R.id.practiceName);
        ChartUser.waitForError(practiceName);
        assertEquals(login.getString(error), practiceName.getError().toString());
        assertEquals("", text(login, R.id.password));
        assertNull(DataLayerHelper.getSessionCredentials());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    private static String association() {
        // Null when no association is stored.
        return Store.getStore().getString(Store.buildFingerprintLoginAssociationKey(), null);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
