package com.ixdaren.mobileehr.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.host.Host;
import com.ixdaren.mobileehr.model.realm.ChatMessage;
import com.ixdaren.mobileehr.utilities.ChatUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.List;

import io.realm.Realm;
import practiceserver.PracticeServer;
import practiceserver.ServerState;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private PracticeServer _server;
    private long _clientID;

    @Before
    public void setUp() {
        _server = Host.startServer();
        Host.setupFirebase();
        _clientID = _server.clientIDForLogin("Demo Practice", "client@example.com");
    }

    @After
    public void tearDown() {
        _server.stop();
    }

    /** Logs in as LoginTest does and returns MainActivity once the chart has loaded. */
    static MainActivity logIn() throws Exception {
        Activity login = Host.launch();
        Host.waitFor("practice name", () -> ((EditText) login.findViewById(R.id.practiceName)).getText().length() > 0);
        ((EditText) login.findViewById(R.id.email)).setText("client@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("Passw0rd1");
        login.findViewById(R.id.sign_on_button).performClick();
        final Activity[] main = new Activity[1];
        Host.waitFor("MainActivity", () -> {
            try { main[0] = main[0] != null ? main[0] : Host.launchNextStarted(login); } catch (Exception e) { throw new RuntimeException(e); }
            return main[0] != null;
        }, 60000);
        Host.waitFor("chart loaded", () -> !App.isLoadingOrSyncing() && ((com.google.android.material.tabs.TabLayout) main[0].findViewById(R.id.main_tabs)).getTabCount() > 0, 60000);
        return (MainActivity) main[0];
    }

    /** Taps the toolbar item with the given title. */
    static void tapMenuItem(Activity activity, String title) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                ((MenuBuilder) menu).performItemAction(item, 0);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    static ChatActivity openChat(MainActivity main) throws Exception {
        Host.idle();
        tapMenuItem(main, main.getString(R.string.action_chat));
        ChatActivity chat = (ChatActivity) Host.launchNextStarted(main);
        assertNotNull(chat);
        return chat;
    }

    /** The text of each chat row on screen, with its annotation after " | ". */
    static String rows(ChatActivity chat) {
        RecyclerView list = chat.findViewById(R.id.chat_history);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            text.append(((TextView) row.findViewById(R.id.ChatHistoryRow_Message)).getText());
            TextView annotation = row.findViewById(R.id.ChatHistoryRow_Annotation);
            if (annotation.getVisibility() == View.VISIBLE) text.append(" | ").append(annotation.getText());
            text.append('\n');
        }
        return text.toString();
    }

    private ServerState.ChatMessage serverMessage(String text) {
        for (ServerState.ChatMessage m : _server.chatMessages(_clientID)) {
            if (text.equals(m.text)) return m;
        }
        return null;
    }

    @Test
    public void chatWithThePractice() throws Exception {
        MainActivity main = logIn();
        ChatActivity chat = openChat(main);
        Host.waitFor("welcome message", () -> rows(chat).contains("Welcome to Demo Practice!"));

        EditText input = chat.findViewById(R.id.chat_input);
        input.getText().append("Can I call tomorrow?");
        chat.findViewById(R.id.chat_send_button).performClick();
        Host.waitFor("message delivered", () -> serverMessage("Can I call tomorrow?") != null
                && rows(chat).contains("Can I call tomorrow?\n"));
        assertEquals("N", serverMessage("Can I call tomorrow?").urgency);

        // The provider answers; it arrives on the next sync (as after a push) with the chat sound.
        Thread.sleep(2100);  // the sound is held back for 2 s after the screen resumes
        ShadowToneGenerator.reset();
        _server.addProviderMessage(_clientID, "Yes, any time after 9.");
        ChatUtil.chatSyncNeeded();
        Host.waitFor("provider message", () -> rows(chat).contains("Yes, any time after 9."));
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        // Shown means read: the read receipt goes to the server with the next sync.
        Host.waitFor("read receipt", () -> serverMessage("Yes, any time after 9.").dateReadByRecipient != null);

        // The provider reads the client's message; its receipt marks the row read.
        assertEquals(1, _server.markChatReadByProvider(_clientID));
        ChatUtil.chatSyncNeeded();
        Host.waitFor("read annotation", () -> rows(chat).contains("Can I call tomorrow? | Read "));

        // The server goes out of service: the next sync fails and the input is disabled with its hint.
        _server.setOutOfService(true);
        ChatUtil.chatSyncNeeded();
        Host.waitFor("input disabled", () -> !input.isEnabled(), 60000);
        assertEquals(chat.getString(R.string.chatHint_Server_not_reachable), input.getHint().toString());
        assertFalse(chat.findViewById(R.id.chat_send_button).isEnabled());
    }
}
