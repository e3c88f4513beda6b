/*
 * Checks two things against the simulated server. First, a connectivity broadcast makes the app
 * record whether the internet and the server can be reached; the test polls the ConnectionInfo row
 * with id 1 in Realm until both flags match. Second, how WebServiceUtil.renewSessionIfExpired
 * treats a session token. The renewal test changes one piece of state at a time, through App and
 * DataLayerHelper: the token and its expiry, the stored credentials, and the client ID. After each
 * change it checks the token returned and the sessions the server holds.
 */
package com.ixdaren.mobileehr.communications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.host.AppHost;
import com.ixdaren.mobileehr.host.Host;
import com.ixdaren.mobileehr.model.realm.ConnectionInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import io.realm.Realm;

/** Connectivity monitoring, and the session renewal rule of the service calls. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void connectivityBroadcastMarksServerReachableOrNot() throws Exception {
        // Stopping the server before the broadcast means the check that follows finds it
        // unreachable.
        host.server().stop();
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.waitFor("server unreachable", () -> connection(false));

        host.startServer();
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.waitFor("server reachable", () -> connection(true));
    }

    /**
     * An expired session is renewed with the stored credentials (or the practice alone for a
     * new client); a live one, or none at all, is left as it is.
     */
    @Test
    public void expiredSessionIsRenewed() {
        assertEquals("none", WebServiceUtil.renewSessionIfExpired("none"));

        App.PracticeName = "Demo Practice";
        DataLayerHelper.saveSessionCredentials("Demo Practice", "client@example.com", "Passw0rd1", true);
        App.setClientUniqueID(host.server().clientIDForLogin("Demo Practice", "client@example.com"));
        // The session expired one second ago, so renewal signs in again with the stored
        // credentials and returns a token the server knows.
        App.setSessionTokenAndExpireDate("old", new Date(System.currentTimeMillis() - 1000));
        String renewed = WebServiceUtil.renewSessionIfExpired("old");
        assertNotEquals("old", renewed);
        assertTrue(host.server().sessions().stream().anyMatch(s -> s.token.equals(renewed)));
        // A token that is still live comes back unchanged.
        assertEquals(renewed, WebServiceUtil.renewSessionIfExpired(renewed));

        // A null expiry date still leads to renewal. With a wrong stored password it returns null
        // and clears the app's token.
        App.setSessionTokenAndExpireDate("old", null);
        DataLayerHelper.saveSessionCredentials("Demo Practice", "client@example.com", "wrong", true);
        assertNull(WebServiceUtil.renewSessionIfExpired("old"));
        assertNull(App.getSessionToken());

        App.setSessionTokenAndExpireDate("old", null);
        DataLayerHelper.clearSessionCredentials();
        // With a client ID set but no stored credentials, renewal throws MEHRException.
        assertThrows(MEHRException.class, () -> WebServiceUtil.renewSessionIfExpired("old"));

        App.setClientUniqueID(null);
        // With no client ID, renewal signs in for the practice alone, and the server's session has
        // no client.
        String newClient = WebServiceUtil.renewSessionIfExpired("old");
        assertTrue(host.server().sessions().stream().anyMatch(s -> s.token.equals(newClient) && s.clientID == null));
    }

    private static boolean connection(boolean up) {
        Realm realm = Realm.getDefaultInstance();
        try {
            ConnectionInfo info = realm.where(ConnectionInfo.class).equalTo("id", 1).findFirst();
            // A missing row counts as not matching, so the wait keeps polling.
            return info != null && info.hasInternetConnection() == up && info.isServerReachable() == up;
        } finally {
            realm.close();
        }
    }
}
