package com.ixdaren.mobileehr.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.dataaccess.Store;
import com.ixdaren.mobileehr.host.AppHost;
import com.ixdaren.mobileehr.host.DeviceSounds;
import com.ixdaren.mobileehr.host.Host;
import com.ixdaren.mobileehr.model.realm.ChatMessage;
import com.ixdaren.mobileehr.utilities.ChatUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.Calendar;
import java.util.TimeZone;

import io.realm.Realm;
import practiceserver.ServerState;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Rule
    public final AppHost host = new AppHost();
    private long _clientID;

    @Before
    public void setUp() {
        _clientID = host.server().clientIDForLogin("Demo Practice", "client@example.com");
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

    /** The latest popup, if it is showing. */
    static AlertDialog popup() {
        Host.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private ServerState.ChatMessage serverMessage(String text) {
        for (ServerState.ChatMessage m : host.server().chatMessages(_clientID)) {
            if (text.equals(m.text)) return m;
        }
        return null;
    }

    /**
     * Types a message, presses Send and answers the urgency prompt with the given option. Once the
     * message is stored, and before its change notice runs, a frame lays the chat list out, as one
     * can on a device.
     */
    private static void send(ChatActivity chat, String text, int option) throws Exception {
        EditText input = chat.findViewById(R.id.chat_input);
        input.getText().append(text);
        chat.findViewById(R.id.chat_send_button).performClick();
        shadowOf(popup()).clickOnItem(option);
        while (input.length() > 0) shadowOf(Looper.getMainLooper()).runOneTask();  // until the popup's dismissal sends it
        Realm realm = Realm.getDefaultInstance();
        try {
            for (int wait = 0; realm.where(ChatMessage.class).equalTo("messageText", text).count() == 0; wait++) {
                assertTrue("message stored", wait < 500);
                Thread.sleep(10);
            }
        } finally {
            realm.close();
        }
        RecyclerView list = chat.findViewById(R.id.chat_history);
        list.requestLayout();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        Host.idle();
    }

    @Test
    public void chatWithThePractice() throws Exception {
        _clientID = host.server().clientIDForLogin("Demo Practice", "mom@example.com");
        String tz = "America/New_York";
        for (Object[] setting : new Object[][] {{"AskIfUrgent", true}, {"TimeZone", tz}, {"NighttimeHoursFrom", providerTime(tz, 0)}, {"NighttimeHoursTo", providerTime(tz, 0)}})
            host.server().setProviderChatSetting(_clientID, (String) setting[0], setting[1]);
        ChatActivity chat = openChat(ChartUser.logIn("mom@example.com", "Passw0rd2"));
        Host.waitFor("welcome message", () -> rows(chat).contains("Welcome to Demo Practice!"));
        assertEquals(String.format(chat.getString(R.string.chat_recipient), "Pat Provider"), ((TextView) chat.findViewById(R.id.chat_header)).getText().toString());

        EditText input = chat.findViewById(R.id.chat_input);
        chat.findViewById(R.id.chat_send_button).performClick();
        assertEquals(null, popup());  // an empty message is not sent
        send(chat, "My baby won't feed", 0);
        send(chat, "Can I call tomorrow?", 1);
        // Delivered: the server has them and the rows no longer say "Sending…".
        Host.waitFor("messages delivered", () -> serverMessage("Can I call tomorrow?") != null
                && rows(chat).contains("My baby won't feed\n") && rows(chat).contains("Can I call tomorrow?\n"));
        assertEquals("U", serverMessage("My baby won't feed").urgency);
        assertEquals("N", serverMessage("Can I call tomorrow?").urgency);

        // The provider answers; it arrives on the next sync (as after a push) with the chat sound.
        Thread.sleep(2100);  // the sound is held back for 2 s after the screen resumes
        ShadowToneGenerator.reset();
        host.server().addProviderMessage(_clientID, "Yes, any time after 9.");
        ChatUtil.chatSyncNeeded();
        Host.waitFor("provider message", () -> rows(chat).contains("Yes, any time after 9."));
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        // Shown means read: the read receipt goes to the server with the next sync.
        Host.waitFor("read receipt", () -> serverMessage("Yes, any time after 9.").dateReadByRecipient != null);

        // The provider reads the client's messages; the latest read one is marked read.
        assertEquals(2, host.server().markChatReadByProvider(_clientID));
        ChatUtil.chatSyncNeeded();
        Host.waitFor("read annotation", () -> rows(chat).contains("My baby won't feed\n") && rows(chat).contains("Can I call tomorrow? | Read "));

        // The server goes out of service: the next sync fails and the input is disabled with its hint.
        host.server().setOutOfService(true);
        ChatUtil.chatSyncNeeded();
        Host.waitFor("input disabled", () -> !input.isEnabled(), 60000);
        assertEquals(chat.getString(R.string.chatHint_Server_not_reachable), input.getHint().toString());
        assertFalse(chat.findViewById(R.id.chat_send_button).isEnabled());
    }

    @Test
    public void chooseChatNotificationSound() throws Exception {
        DeviceSounds.install("Bell", "Chime");
        ChatActivity chat = openChat(ChartUser.logIn());
        NotificationManager notices = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
        String oldChannel = App.ChatNoticeChannelID;
        assertNotNull(notices.getNotificationChannel(oldChannel));

        tapMenuItem(chat, chat.getString(R.string.Settings));
        AlertDialog soundPopup = popup();
        assertEquals("None", soundPopup.getListView().getAdapter().getItem(0));
        int chime = 1;
        while (!"Chime".equals(soundPopup.getListView().getAdapter().getItem(chime))) chime++;
        shadowOf(soundPopup).clickOnItem(chime);
        soundPopup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();

        Cursor sounds = App.RingtoneManager.getCursor();
        sounds.moveToPosition(chime - 1);
        int chimeID = sounds.getInt(0);
        assertEquals(chimeID, Store.getStore().getInt("ChatNotificationSoundId_" + _clientID, -2));
        // A channel's sound can't change, so a new channel with the chosen sound replaces the old one.
        assertEquals(null, notices.getNotificationChannel(oldChannel));
        NotificationChannel channel = notices.getNotificationChannel(App.ChatNoticeChannelID);
        assertEquals(App.RingtoneManager.getRingtoneUri(chime - 1), channel.getSound());
        assertEquals(App.ChatNoticeChannelID_Suffix, Store.getStore().getInt("ChatNoticeChannelIDSuffixKey", 0));
    }

    /**
     * The provider's wall-clock time now plus the given hours, sent as a time of day. An earlier
     * time that would fall on the day before is midnight, so one-sided windows hold near midnight.
     */
    private static String providerTime(String timeZone, int hours) {
        Calendar provider = Calendar.getInstance(TimeZone.getTimeZone(timeZone));
        int today = provider.get(Calendar.DAY_OF_YEAR);
        provider.add(Calendar.HOUR_OF_DAY, hours);
        if (hours < 0 && provider.get(Calendar.DAY_OF_YEAR) != today) {
            provider.set(Calendar.HOUR_OF_DAY, 0);
            provider.set(Calendar.MINUTE, 0);
        }
        Calendar time = Calendar.getInstance();
        time.clear();
        time.set(1970, 0, 1, provider.get(Calendar.HOUR_OF_DAY), provider.get(Calendar.MINUTE));
        return "/Date(" + time.getTimeInMillis() + ")/";
    }

    /** Sets the provider's chat settings on the server and lets a chat sync fetch them. */
    private void providerSettings(Object... keysAndValues) throws Exception {
        for (int i = 0; i < keysAndValues.length; i += 2) {
            host.server().setProviderChatSetting(_clientID, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        ChatUtil.chatSyncNeeded();
        Host.runStartedServices();
        Host.idle();
    }

    /** Types a message and presses Send; if asked about urgency, answers "Don't Send". */
    private static boolean asksUrgency(ChatActivity chat) {
        EditText input = chat.findViewById(R.id.chat_input);
        input.getText().append("Is this urgent?");
        chat.findViewById(R.id.chat_send_button).performClick();
        AlertDialog ask = popup();
        if (ask == null) return false;
        shadowOf(ask).clickOnItem(2);  // Don't Send
        Host.idle();
        assertEquals("Is this urgent?", input.getText().toString());
        input.setText("");
        return true;
    }

    @Test
    public void urgencyIsAskedAtTheProvidersNightHours() throws Exception {
        ChatActivity chat = openChat(ChartUser.logIn());
        String tz = "Pacific/Auckland";
        // Asked all day when "from" equals "to".
        providerSettings("AskIfUrgent", true, "TimeZone", tz, "NighttimeHoursFrom", providerTime(tz, 0), "NighttimeHoursTo", providerTime(tz, 0));
        assertTrue(asksUrgency(chat));
        providerSettings("NighttimeHoursFrom", providerTime(tz, -1), "NighttimeHoursTo", providerTime(tz, 1));
        assertTrue(asksUrgency(chat));
        providerSettings("NighttimeHoursFrom", providerTime(tz, 1), "NighttimeHoursTo", providerTime(tz, 2));
        assertFalse(asksUrgency(chat));
        // Only "from": asked after it; only "to": asked before it.
        providerSettings("NighttimeHoursFrom", providerTime(tz, -1), "NighttimeHoursTo", null);
        assertTrue(asksUrgency(chat));
        providerSettings("NighttimeHoursFrom", null, "NighttimeHoursTo", providerTime(tz, -1));
        assertFalse(asksUrgency(chat));
        providerSettings("NighttimeHoursTo", null);
        assertFalse(asksUrgency(chat));
        // Without a due date the EGA-weeks limit is ignored.
        providerSettings("NighttimeHoursFrom", providerTime(tz, 0), "NighttimeHoursTo", providerTime(tz, 0), "AskUrgencyOnlyBeforeEGAweeks", true, "EGAweeks", 1);
        assertTrue(asksUrgency(chat));
        providerSettings("AskIfUrgent", false);
        assertFalse(asksUrgency(chat));
    }

    @Test
    public void urgencyIsAskedOnlyBeforeTheEGAWeeks() throws Exception {
        // This client is due in 120 days, about 22.9 weeks along.
        ChatActivity chat = openChat(ChartUser.logIn("mom@example.com", "Passw0rd2"));
        _clientID = App.getClientUniqueID();
        String tz = "America/New_York";
        providerSettings("AskIfUrgent", true, "NighttimeHoursFrom", providerTime(tz, 0), "NighttimeHoursTo", providerTime(tz, 0),
                "AskUrgencyOnlyBeforeEGAweeks", true, "EGAweeks", 23);
        assertTrue(asksUrgency(chat));
        providerSettings("EGAweeks", 22);
        assertFalse(asksUrgency(chat));
        providerSettings("EGAweeks", null);
        assertTrue(asksUrgency(chat));
    }
}
