/*
 * Tests the chat sync service, which sends the client's chat messages to the simulated server and
 * brings provider messages and chat settings back into Realm. ChatUtil.chatSyncNeeded asks for a
 * sync; nextSync checks the service intent that the request started, and run executes it on the
 * test thread, so each sync happens at a point the test chooses. A Realm opened after login in
 * setUp is refreshed and read after each run to see what the service wrote, and it is closed in
 * tearDown. Messages are checked on the server by their text, so every message in a test has a
 * distinct text.
 */
package com.ixdaren.mobileehr.communications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.app.ChartUser;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.host.AppHost;
import com.ixdaren.mobileehr.host.Host;
import com.ixdaren.mobileehr.model.realm.ChatInfo;
import com.ixdaren.mobileehr.model.realm.ChatMessage;
import com.ixdaren.mobileehr.model.realm.ChatSettings;
import com.ixdaren.mobileehr.utilities.ChatUtil;
import com.ixdaren.mobileehr.utilities.DateTimeUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import io.realm.Realm;
import practiceserver.ServerState;

@RunWith(RobolectricTestRunner.class)
public class ChatSyncServiceTest {

    @Rule
    public final AppHost host = new AppHost();
    /**
     * Server ID of the logged-in client. It is looked up before logIn so that stored messages and
     * server calls can be tied to it.
     */
    private long _clientID;
    /**
     * Realm of the test thread, used both to write typed messages and to read back what the
     * service wrote.
     */
    private Realm _realm;

    @Before
    public void setUp() throws Exception {
        _clientID = host.server().clientIDForLogin("Demo Practice", "client@example.com");
        ChartUser.logIn();
        _realm = Realm.getDefaultInstance();
    }

    @After
    public void tearDown() {
        _realm.close();
    }

    /** The chat sync the app has asked for; fails unless it is the one next started. */
    private static Intent nextSync() {
        // Takes the next started service off the app's queue, so each call uses up one request.
        Intent intent = shadowOf(Host.app()).getNextStartedService();
        assertNotNull("no chat sync started", intent);
        assertEquals(ChatSyncService.class.getName(), intent.getComponent().getClassName());
        assertEquals(ChatSyncService.IntentAction.SYNC_CHAT_MESSAGES, intent.getAction());
        // Compared with the session token that is current when the check runs.
        assertEquals(App.getSessionToken(), intent.getStringExtra("com.ixdaren.mobileehr.IntentExtra.SESSION_TOKEN"));
        return intent;
    }

    /** Runs the service for the intent, as the system runs an IntentService. */
    private static void run(Intent intent) {
        // Builds the service for the intent and calls onHandleIntent directly, so the sync has
        // finished when run returns.
        ChatSyncService service = Robolectric.buildService(ChatSyncService.class, intent).create().get();
        service.onHandleIntent(intent);
    }

    /**
     * Asks for a sync, runs it, then idles the host so work the sync posted is done before the
     * asserts.
     */
    private static void syncNow() {
        ChatUtil.chatSyncNeeded();
        run(nextSync());
        Host.idle();
    }

    private ChatInfo chatInfo() {
        // The refresh lets this Realm see what the service committed.
        _realm.refresh();
        return ChatUtil.getChatInfo(_realm);
    }

    /** A message as ChatActivity stores it when Send is pressed. */
    private ChatMessage typed(String text, String sessionToken, Date pressed) {
        ChatMessage message = new ChatMessage();
        message.setUniqueID(DataLayerHelper.generateUniqueID());
        message.setClientUniqueID(_clientID);
        message.setMessageText(text);
        message.setFromClient(true);
        message.setUrgency("N");
        message.setDateSendWasPressed(pressed);
        message.setSessionToken(sessionToken);
        _realm.beginTransaction();
        // The object returned by copyToRealm is the managed copy, so later reads of it see the
        // service's updates.
        ChatMessage stored = _realm.copyToRealm(message);
        _realm.commitTransaction();
        return stored;
    }

    private List<String> serverTexts() {
        List<String> texts = new ArrayList<>();
        for (ServerState.ChatMessage m : host.server().chatMessages(_clientID)) texts.add(m.text);
        return texts;
    }

    @Test
    public void chatSyncRunsInTheBackground() throws Exception {
        // Runs the services started during login first, so the queue holds only the syncs this
        // test asks for.
        Host.runStartedServices();
        int logs = host.server().logs().size();
        // Sets a provider chat setting on the server, so the downloaded settings can be checked
        // after the sync.
        host.server().setProviderChatSetting(_clientID, "EGAweeks", 30);
        ChatMessage sent = typed("Sent in the background", App.getSessionToken(), new Date());

        ChatUtil.chatSyncNeeded();
        // The status turns RUNNING as soon as a sync is asked for, before the service runs.
        assertEquals(ChatSyncService.Status.RUNNING, chatInfo().getSyncStatus());
        run(nextSync());
        assertTrue(serverTexts().contains("Sent in the background"));
        assertNotNull(sent.getDateReceivedByServer());
        assertEquals(Integer.valueOf(30), _realm.where(ChatSettings.class).equalTo("userID", 7000001L).findFirst().getEGAWeeks());
        assertTrue("sync log uploaded", host.server().logs().size() > logs);
        // The finished run has already asked for another sync; its intent is kept and run later,
        // while the server is down.
        Intent next = nextSync();  // the next sync is already asked for
        assertEquals(ChatSyncService.Status.RUNNING, chatInfo().getSyncStatus());

        // With the service down the send fails: the message is marked failed and no sync follows.
        host.server().setOutOfService(true);
        ChatMessage failed = typed("Sent while down", App.getSessionToken(), new Date());
        ChatUtil.chatSyncNeeded();
        // With a sync already queued, a second request starts no new service.
        assertNull(shadowOf(Host.app()).getNextStartedService());  // the queued sync takes it
        // The queued sync runs while the server is down, so this message fails to send.
        run(next);
        assertNotNull(failed.getDateSendFailed());
        assertNull(failed.getDateReceivedByServer());
        assertTrue(ChatUtil.isUndeliveredMessage(failed));
        assertEquals(ChatSyncService.Status.FAILED, chatInfo().getSyncStatus());
        // A failed run asks for no further sync.
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }

    @Test
    public void unsentMessagesAreChosenBySessionAndFailure() throws Exception {
        Host.runStartedServices();
        Date now = new Date();
        String token = App.getSessionToken();
        // Four messages: an unsent one from this session, one from this session marked as failed,
        // and two from an earlier session, from one hour and 25 hours ago.
        typed("unsent", token, now);
        ChatMessage failedBefore = typed("failed before", token, now);
        _realm.beginTransaction();
        failedBefore.setDateSendFailed(now);
        _realm.commitTransaction();
        typed("other session", "an earlier session", DateTimeUtil.addHours(now, -1));
        typed("other session, a day ago", "an earlier session", DateTimeUtil.addHours(now, -25));

        // A normal run sends only this session's messages that have not failed.
        syncNow();
        assertTrue(serverTexts().contains("unsent"));
        assertFalse(serverTexts().contains("failed before"));
        assertFalse(serverTexts().contains("other session"));

        // After a failed run, the next one also retries failed messages and other sessions' of the last 24 hours.
        host.server().setOutOfService(true);
        syncNow();
        host.server().setOutOfService(false);
        syncNow();
        assertTrue(serverTexts().contains("failed before"));
        assertTrue(serverTexts().contains("other session"));
        // The message from 25 hours ago falls outside the 24-hour window, so even the retrying run
        // does not send it.
        assertFalse(serverTexts().contains("other session, a day ago"));
    }

    @Test
    public void serverMessagesAndReceiptsMergeWithLocalOnes() throws Exception {
        Host.runStartedServices();
        // One message the device already holds, one read on another device, one new.
        ServerState.ChatMessage held = host.server().addProviderMessage(_clientID, "Held already");
        // The local copy takes the server's unique ID and send date, so the sync must match it
        // rather than add a second row.
        ChatMessage local = new ChatMessage();
        local.setUniqueID(held.uniqueID);
        local.setFromClient(false);
        local.setMessageText("Held already");
        local.setDateSendWasPressed(new Date(held.dateSendWasPressed));
        _realm.beginTransaction();
        _realm.copyToRealm(local);
        _realm.commitTransaction();
        ServerState.ChatMessage readElsewhere = host.server().addProviderMessage(_clientID, "Read elsewhere");
        // Marking the message read on the server stands for a read on another device.
        readElsewhere.dateReadByRecipient = System.currentTimeMillis();
        host.server().addProviderMessage(_clientID, "Brand new");
        // Clears the recorded tones so that only the sound played by this sync is counted.
        ShadowToneGenerator.reset();

        syncNow();
        _realm.refresh();
        // A count of one shows the held message was matched, not duplicated.
        assertEquals(1, _realm.where(ChatMessage.class).equalTo("uniqueID", held.uniqueID).count());
        ChatMessage read = ChatUtil.getMessageByID(readElsewhere.uniqueID, _realm);
        assertFalse(ChatUtil.isReceivedUnreadMessage(read));
        assertNotNull(read.getDateServerReceivedReadReceipt());  // no receipt is due for it
        // With the chat closed, the new unread messages are announced with a sound and a toast.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals("2 new chat messages arrived.", ShadowToast.getTextOfLatestToast());
    }
}
