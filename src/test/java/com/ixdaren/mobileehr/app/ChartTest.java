package com.ixdaren.mobileehr.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.ixdaren.mobileehr.components.SegmentedControl;
import com.ixdaren.mobileehr.host.AppHost;
import com.ixdaren.mobileehr.host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import practiceserver.ServerState;

/** Load the chart, ask once to allow notifications, sync a practice-side change, log out and load again from the local files. */
@RunWith(RobolectricTestRunner.class)
public class ChartTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void chartLoadsThenSyncsAPracticeSideChangeAndLoadsFromLocalFilesAfterLogout() throws Exception {
        // Notifications are off, so the first load asks once to allow them
        shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        MainActivity main = ChartUser.logIn("client@example.com", "Passw0rd1");
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        long clientID = App.CurrentClient.uniqueID;

        assertEquals(Arrays.asList("Mom", "Health", "Baby A", "Documents", "Summary"), ChartUser.tabNames(main));
        assertEquals("Test", ((EditText) ChartUser.control(main, "firstName", null)).getText().toString());
        assertEquals("Private", ((android.widget.TextView) ChartUser.control(main, "insurance type", null)).getText().toString());
        assertEquals(Boolean.FALSE, ((SegmentedControl) ChartUser.control(main, "gender", null)).getValue());

        // A change made through another session reaches the app with the next sync
        host.server().setAnswer(clientID, "Other Info Lactation", "referred by", "cm", "Dr. Lee");
        host.server().setAnswer(clientID, "Other Info Lactation", "insurance type", "cS", "Medicaid");
        ((EditText) ChartUser.control(main, "phone number", null)).getText().append("7");
        ChartUser.select(main, "Health");
        ChartUser.select(main, "Mom");
        assertEquals("Dr. Lee", ((EditText) ChartUser.control(main, "referred by", null)).getText().toString());
        assertEquals("Medicaid", ((android.widget.TextView) ChartUser.control(main, "insurance type", null)).getText().toString());

        // Log out, then log in again: the chart comes from the local files and syncs
        ChartUser.pressNavigation(main);
        android.app.Activity login = ChartUser.waitForLogin(main);
        assertTrue(new java.io.File(login.getFilesDir(), "SavedClientData").exists());
        String firstToken = host.server().sessions().get(0).token;
        // Meanwhile the practice deletes a group: its answers go with it in the app
        long otherInfo = host.server().answer(clientID, "Other Info Lactation", "referred by").data.getLong("aG");
        host.server().applyChange(1001, "2", 3, otherInfo, clientID, null);
        main = ChartUser.logIn(login, "client@example.com", "Passw0rd1");
        assertEquals("", ((EditText) ChartUser.control(main, "referred by", null)).getText().toString());
        assertTrue(com.ixdaren.mobileehr.utilities.QuestionUtility.getAnswerGroups("Other Info Lactation", null).isEmpty());
        assertEquals("555-01007", ((EditText) ChartUser.control(main, "phone number", null)).getText().toString());
        assertNull(shadowOf(main).getLastRequestedPermission());
        ServerState.Session second = host.server().sessions().get(host.server().sessions().size() - 1);
        assertTrue(!second.token.equals(firstToken) && second.lastGetCursor != null);
    }
}
