/*
 * Tests the Firebase messaging service, built with Robolectric and called directly, against the
 * simulated server. With nobody logged in, a push becomes a notification on the chat channel whose
 * content intent opens the chat. Once a user is logged in, a new token is sent to the server. A
 * push then shows no notification; instead it starts a chat sync that downloads the provider's
 * message.
 */
package com.ixdaren.mobileehr.communications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.app.ChartUser;
import com.ixdaren.mobileehr.host.AppHost;
import com.ixdaren.mobileehr.host.Host;
import com.ixdaren.mobileehr.utilities.ChatUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;
import practiceserver.ServerState;

@RunWith(RobolectricTestRunner.class)
public class MWFirebaseMessagingServiceTest {

    @Rule
    public final AppHost host = new AppHost();

    /** A push with a notification payload, as FCM hands it to the service. */
    private static RemoteMessage push(String title, String body) {
        Bundle data = new Bundle();
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", title);
        data.putString("gcm.n.body", body);
        // Checked below as the action of the notification's content intent.
        data.putString("gcm.n.click_action", "com.ixdaren.mobileehr.OPEN_CHAT");
        return new RemoteMessage(data);
    }

    @Test
    public void pushesNotifyAndSyncAndTheTokenReachesTheServer() throws Exception {
        MWFirebaseMessagingService service = Robolectric.buildService(MWFirebaseMessagingService.class).create().get();
        NotificationManager notices = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);

        // Nobody is logged in: the push is shown as a notification on the chat channel.
        Host.launch();
        service.onMessageReceived(push("Demo Practice", "You have a new message"));
        Notification notice = shadowOf(notices).getNotification(0);
        assertNotNull(notice);
        assertEquals(App.ChatNoticeChannelID, notice.getChannelId());
        // The channel has to exist before the system will show a notification posted to it on
        // Android 8 and later.
        assertNotNull(notices.getNotificationChannel(App.ChatNoticeChannelID));
        assertEquals("You have a new message", shadowOf(notice).getContentText());
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals("com.ixdaren.mobileehr.OPEN_CHAT", open.getAction());

        // Logged in: a new token goes to the server, and a push only brings the chat sync.
        ChartUser.logIn();
        // Runs the services that login started, so the next started service seen later is the one
        // the push starts.
        Host.runStartedServices();
        long clientID = App.getClientUniqueID();
        service.onNewToken("fcm-token-0123456789");
        assertTrue(host.server().firebaseTokens(clientID).contains("fcm-token-0123456789"));

        // Cleared so the size check below counts only what the logged-in push posts.
        notices.cancelAll();
        ServerState.ChatMessage answer = host.server().addProviderMessage(clientID, "See you at 3.");
        service.onMessageReceived(push("Demo Practice", "You have a new message"));
        assertEquals(0, shadowOf(notices).size());
        // peek leaves the intent queued, so runStartedServices runs that sync next.
        Intent sync = shadowOf(Host.app()).peekNextStartedService();
        assertEquals(ChatSyncService.class.getName(), sync.getComponent().getClassName());
        Host.runStartedServices();
        Realm realm = Realm.getDefaultInstance();
        // The provider message added before the push is in Realm once the sync has run.
        assertNotNull(ChatUtil.getMessageByID(answer.uniqueID, realm));
        realm.close();
    }
}
