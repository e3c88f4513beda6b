/*
 * Runs the client's chat screen. It shows the message history from Realm in a list anchored to the
 * bottom, stores outgoing messages, and lets the user choose the chat notification sound. A
 * message goes from the Send button, through an optional urgency popup, to an asynchronous Realm
 * insert followed by a sync request. Whether the popup appears depends on each recipient's
 * ChatSettings: an optional gestational-week cutoff and nighttime hours compared in the
 * recipient's time zone. onResume registers an insertion observer, which plays a sound and
 * scrolls, and a ConnectionInfo listener, which enables or disables input; onPause removes both,
 * and onDestroy detaches the adapter and closes Realm. Popups go through PopupManager, and
 * addMissingPopupListeners reattaches their listeners by matching the popup title.
 */
package com.ixdaren.mobileehr.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.common.HandlesPopupListeners;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.communications.WebServiceUtil;
import com.ixdaren.mobileehr.components.ChatRecyclerViewAdapter;
import com.ixdaren.mobileehr.components.Popup;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.model.realm.ChatMessage;
import com.ixdaren.mobileehr.model.realm.ChatSettings;
import com.ixdaren.mobileehr.model.realm.ConnectionInfo;
import com.ixdaren.mobileehr.utilities.ActivityUtil;
import com.ixdaren.mobileehr.utilities.Bool;
import com.ixdaren.mobileehr.utilities.ChatUtil;
import com.ixdaren.mobileehr.utilities.ColorHelper;
import com.ixdaren.mobileehr.utilities.DateTimeUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.PopupManager;
import com.ixdaren.mobileehr.utilities.PregnancyUtil;
import com.ixdaren.mobileehr.utilities.SessionUtil;
import com.ixdaren.mobileehr.utilities.SoundUtil;
import com.ixdaren.mobileehr.utilities.UIHelper;

import io.realm.ObjectChangeSet;
import io.realm.Realm;
import io.realm.RealmObjectChangeListener;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import javax.annotation.Nullable;

public class ChatActivity extends AppCompatActivity implements HandlesPopupListeners {

    // Members

    private final String TAG = LogUtil.makeTag(getClass());
    /**
     * Prefixed to every log line so that entries from different instances of this activity can be
     * told apart.
     */
    private final String _hashCode = LogUtil.makeHashCode(this);
    private final AppCompatActivity _thisActivity = this;

    /**
     * Opened in onCreate and closed in onDestroy; the adapter's query results and _connectionInfo
     * come from this instance, so it must stay open while they are used.
     */
    private Realm _realm;
    /**
     * Set on each onResume; the insertion observer measures from it to hold back the new-message
     * sound for 2000 ms after resuming.
     */
    private Date _onResumeLastRan;
    /**
     * ChatSettings rows whose userID differs from the current client's user, i.e. the recipients;
     * stays null when onCreate finds no current client.
     */
    private RealmResults<ChatSettings> _chatSettingsOfProviders;
    /**
     * Static, so isActive reports the state of whichever instance last ran onResume or onPause.
     */
    private static boolean _active;  // true while this activity is resumed

    private RecyclerView _chatHistoryRecyclerView;
    private RecyclerView.AdapterDataObserver _chatInsertionObserver;
    private EditText _inputField;
    private CharSequence _inputFieldHint;  // save this so it can be restored when chat is enabled
    private Button _sendButton;
    /**
     * Index last tapped in the sound popup, or -1 when nothing has been tapped since it opened;
     * index 0 is "None", so ringtone n sits at index n+1.
     */
    private int _userSelectedSoundPosition;

    /**
     * Live Realm object used only to carry the change listener; enableOrDisableChat reads its own
     * freshly queried copy.
     */
    private ConnectionInfo _connectionInfo = null;


    // **********************
    // Chat Activity Overlord
    // **********************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode+"onCreate()");

        try {
            setContentView(R.layout.activity_chat);

            // Realm must be open before the ChatSettings query and before initChatLayout, which
            // builds the adapter's query from it.
            _realm = Realm.getDefaultInstance();
            _connectionInfo = WebServiceUtil.getConnectionInfo(_realm);

            // Without a current client the session token is cleared so the session check below
            // sends the user to login.
            if (App.CurrentClient != null)
                _chatSettingsOfProviders = _realm.where(ChatSettings.class).notEqualTo("userID", App.CurrentClient.user).findAll();
            else
                App.setSessionToken(null);  // force login because Current Client is missing

            // Views are built before the navigation checks, so the layout exists even if one of
            // them leaves this screen.
            initBackground();
            initToolbar();
            initChatLayout();

            // The three checks run one after another with no early return, so more than one
            // navigation call can be made in a single onCreate.
            if (!SessionUtil.isValidSession()) {
                App.ActionAfterLogin = App.AfterLoginAction.GOTO_CHAT_ACTIVITY;
                App.gotoLoginActivity(this);
            }
            if (App.isNewClient())
                App.gotoMainActivity(this);
            if (App.IsChatFeatureDisabledForPractice)
                App.gotoMainActivity(this);
        } catch (Exception e) {
            // Any setup exception is logged and swallowed, leaving the activity showing whatever
            // had been initialized.
            LogUtil.logException(TAG, _hashCode+"onCreate(): Error - "+e.getMessage(),e);
        }
    }

    private void initBackground() {
        UIHelper.resizeViewToScreenSize(R.id.chat_background_imageView, this, false);
        UIHelper.loadScaledDownBackgroundImage(this, R.id.chat_background_imageView, R.drawable.chatBackground);
    }


    // **************************
    // Toolbar: Common Components
    // **************************

    private void initToolbar() {
        UIHelper.useToolbarAsActionBar(this);
        UIHelper.setToolbarTitle(this);
        ActivityUtil.addHomeNavButtonToToolbar((Toolbar)findViewById(R.id.toolbar),this);
    }


    // *************************************
    // Chat UI (except Options Menu/Toolbar)
    // *************************************

    private void initChatLayout() {

        TextView chatHeaderTextView = (TextView)findViewById(R.id.chat_header);
        String practiceName = DataLayerHelper.getPrimaryCareProviderName();
        // An empty or missing provider name falls back to "Care Provider" before it is formatted
        // into the header string.
        if (TextUtils.isEmpty(practiceName))
            practiceName = "Care Provider";
        chatHeaderTextView.setText(String.format(getString(R.string.chat_recipient),practiceName));

        _chatHistoryRecyclerView = (RecyclerView)findViewById(R.id.chat_history);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(true);  // so it aligns bottom-to-top, like users expect
        _chatHistoryRecyclerView.setLayoutManager(layoutManager);
        // Tells RecyclerView that changes to its items do not change the size of the RecyclerView
        // itself.
        _chatHistoryRecyclerView.setHasFixedSize(true);
        // Sorting by dateSendWasPressed puts the oldest message at position 0 and the newest at
        // the end. The query is asynchronous, so the list can start empty and fill in once the
        // results load.
        ChatRecyclerViewAdapter recyclerViewAdapter = new ChatRecyclerViewAdapter(_realm.where(ChatMessage.class).sort("dateSendWasPressed").findAllAsync());
        _chatHistoryRecyclerView.setAdapter(recyclerViewAdapter);

        _inputField = (EditText)findViewById(R.id.chat_input);
        // Read before enableOrDisableChat can overwrite the hint with an offline message.
        _inputFieldHint = _inputField.getHint();  // save this so it can be restored when chat is enabled

        _sendButton = (Button)findViewById(R.id.chat_send_button);
        UIHelper.changeToSelectedAppearance(_sendButton);
        _sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendButtonWasPressed();
            }
        });
    }

    private void sendButtonWasPressed() {
        try {
            // Whitespace is not trimmed, so a message made only of spaces is still sent.
            if (TextUtils.isEmpty(_inputField.getText())) {
                LogUtil.logInformation(TAG, _hashCode + "sendButtonWasPressed(): User pressed 'Send' button, but it was ignored because chat message is blank.");
                return;  // ignore because user pressed send with an empty message
            }
            LogUtil.logInformation(TAG, _hashCode + "sendButtonWasPressed(): User pressed 'Send'.");

            // The send is deferred to the popup's dismiss listener when any recipient needs
            // urgency asked; otherwise it goes out as NORMAL at once.
            if (shouldAskUrgency()) {

                // The dismiss listener identifies the choice by comparing its text with these same
                // three strings.
                ArrayList<String> items = new ArrayList<>(3);
                items.add(getString(R.string.ChatSendOption_Urgent));
                items.add(getString(R.string.ChatSendOption_Normal));
                items.add(getString(R.string.ChatSendOption_Cancel));

                PopupManager.initialize(getString(R.string.ChatPopup_IsYourMessageUrgent), items);
                PopupManager.addOnDismissListener(askUrgencyPopup_OnDismissListener());
                PopupManager.show(_thisActivity);
            } else {  // send as normal
                sendChatMessageWithUrgencyAsync(ChatMessage.UrgencyEnum.NORMAL);
            }
        } catch (Exception e) {
            LogUtil.logException(TAG, _hashCode + "sendButtonWasPressed(): Error sending chat message - " + e.getMessage(), e);
        }
    }

    /**
     * Also attached by addMissingPopupListeners, so both paths handle the urgency answer the same
     * way.
     */
    private DialogInterface.OnDismissListener askUrgencyPopup_OnDismissListener() {
        return new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    String selected = PopupManager.getDialogSelectedItem();
                    LogUtil.logInformation(TAG, _hashCode + "onDismiss(): User chose '" + selected + "'");

                    // A null selection, Cancel or any unmatched text sends nothing, and the typed
                    // text stays in the field because only a send clears it.
                    if (selected == null)
                        return;  // nothing was selected
                    else if (selected.equals(getString(R.string.ChatSendOption_Urgent)))
                        sendChatMessageWithUrgencyAsync(ChatMessage.UrgencyEnum.URGENT);
                    else if (selected.equals(getString(R.string.ChatSendOption_Normal)))
                        sendChatMessageWithUrgencyAsync(ChatMessage.UrgencyEnum.NORMAL);
                    // else, the message was cancelled

                } catch (Exception e) {
                    LogUtil.logException(TAG, _hashCode + "onDismiss(): Error handling response from AskUrgency popup - " + e.getMessage(), e);
                }
            }
        };
    }

    /**
     * True as soon as one recipient's settings require asking; an empty result set gives false.
     */
    private boolean shouldAskUrgency() {

        for (ChatSettings chatSettings: _chatSettingsOfProviders) {
            if (shouldAskUrgencyForRecipientWithChatSettings(chatSettings))
                return true;
        }
        return false;
    }

    /**
     * Checks in order: the feature flag, then the optional gestational-week cutoff, then the
     * nighttime hours. Only the last step can return true.
     */
    private boolean shouldAskUrgencyForRecipientWithChatSettings(ChatSettings chatSettings) {

        if (Bool.isNullOrFalse(chatSettings.getAskIfUrgent()))  // feature is turned off
            return false;

        // Check if ask urgency is only for before a certain EGA week
        boolean useEGAWeeks = Bool.isTrue(chatSettings.getAskUrgencyOnlyBeforeEGAweeks());
        // Example: with EGAWeeks 37 and 38.5 weeks of gestation, this returns false; at 30 weeks
        // it falls through to the nighttime check. A missing EGAWeeks or due date skips the cutoff
        // entirely.
        if (useEGAWeeks) {
            if (chatSettings.getEGAWeeks() == null)
                LogUtil.logInformation(TAG, _hashCode+"shouldAskUrgencyForRecipientWithChatSettings(): EGAWeeks not defined for userID "+
                        chatSettings.getUserID()+", so ignoring the AskUrgencyOnlyBeforeEGAweeks setting.");
            else {
                if (App.CurrentClient.getEstimatedDueDate() != null) {
                    // The null due-date check above is the only guard before this calculation.
                    double weeksGestation = PregnancyUtil.calculateWeeksGestation(new Date());
                    if (weeksGestation >= chatSettings.getEGAWeeks()) {
                        LogUtil.logInformation(TAG,_hashCode+"shouldAskUrgencyForRecipientWithChatSettings(): EGA Weeks of "+weeksGestation+
                                " >= chatSettings.egaWeeks of "+chatSettings.getEGAWeeks()+" for userID "+chatSettings.getUserID()+", so will not ask if message is urgent");
                        return false;
                    }
                } else
                    LogUtil.logInformation(TAG,"shouldAskUrgencyForRecipientWithChatSettings(): estimatedDueDate is null, so ignoring the AskUrgencyOnlyBeforeEGAweeks setting.");
            }
        }

        // We'll use Date() objects simply as containers holding time components, ignoring their date parts.
        // If neither time is defined, urgency is not asked.
        Date nighttimeHoursFrom = DateTimeUtil.convertToAbsoluteTime(chatSettings.getNighttimeHoursFrom());
        Date nighttimeHoursTo = DateTimeUtil.convertToAbsoluteTime(chatSettings.getNighttimeHoursTo());
        // With neither bound set there is no nighttime window, so urgency is never asked for this
        // recipient.
        if (nighttimeHoursFrom == null && nighttimeHoursTo == null) {
            LogUtil.logInformation(TAG, _hashCode+"shouldAskUrgencyForRecipientWithChatSettings(): Nighttime hours not defined for userID "+
                    chatSettings.getUserID()+", so will not ask if message is urgent");
            return false;
        }
        // The marker sorts after every real time. A missing "from" therefore gives compareFromTo >
        // 0, and a missing "to" gives compareFromTo < 0. As a result, the equality case below only
        // fires for two real, equal times.
        if (nighttimeHoursFrom == null)
            nighttimeHoursFrom = new Date(Long.MAX_VALUE);  // marker for a missing "from" time, so a "to" time that exists can be used
        if (nighttimeHoursTo == null)
            nighttimeHoursTo = new Date(Long.MAX_VALUE);  // marker for a missing "to" time, so a "from" time that exists can be used
        int compareFromTo = nighttimeHoursFrom.compareTo(nighttimeHoursTo);
        // Example: from 00:00 to 00:00 asks at every hour of the day.
        if (compareFromTo == 0)  // ask all the time ("from" time equals "to" time)
            return true;

        TimeZone localTimeZone = TimeZone.getDefault();
        // Java's TimeZone.getTimeZone returns GMT for an ID it does not recognize, so a bad ID
        // silently compares in GMT.
        TimeZone recipientTimeZone = TimeZone.getTimeZone(chatSettings.getTimeZone());

        // Determine current time in the recipient's timezone
        Date now = new Date();   // #1 - get system time
        // Shifts device time into the recipient's zone so that it can be compared with the
        // recipient's nighttime hours.
        now = DateTimeUtil.convertDateFromTimeZoneToTimeZone(now, localTimeZone, recipientTimeZone);   // #2 - convert to recipient's local time
        now = DateTimeUtil.convertToAbsoluteTime(now);   // #3 - ignore date portion
        if (App.LogToConsole)
            Log.d(TAG, _hashCode+"shouldAskUrgencyForRecipientWithChatSettings(): Nighttime Hours From = "+ nighttimeHoursFrom +", To = "+ nighttimeHoursTo +", Now = "+ now);

        // compareFromNow >= 0 means now is at or after "from"; compareToNow <= 0 means now is at
        // or before "to".
        int compareFromNow = now.compareTo(nighttimeHoursFrom);  // result < 0 if now is less than nighttimeHoursFrom
        int compareToNow = now.compareTo(nighttimeHoursTo);

        // The marker branches are tested first so the range branches below never see a marker.
        // Example: only "to" = 07:00; now 06:30 asks, now 08:00 does not.
        if (dateWasNull(nighttimeHoursFrom)) {  // i.e. no "from" time was defined
            if (compareToNow <= 0)
                return true;  // ask urgency if message is being sent before the "to" time
        } else if (dateWasNull(nighttimeHoursTo)) {  // i.e. no "to" time was defined
            if (compareFromNow >= 0)
                return true;  // ask urgency if message is being sent after the "from" time
        } else if (compareFromTo < 0 && compareFromNow >= 0 && compareToNow <= 0)
            return true;   // ask urgency if "from" <= now <= "to"
        else if (compareFromTo > 0 && (compareFromNow >= 0 || compareToNow <= 0))
            return true;   // ask urgency if now >= "from" or now <= "to" (range spans midnight)

        // If we get here, ask urgency is not applicable
        return false;
    }

    /**
     * Recognizes the Long.MAX_VALUE marker that stands for an undefined bound.
     */
    private boolean dateWasNull(Date date) {
        return date.getTime() == Long.MAX_VALUE;
    }

    private void sendChatMessageWithUrgencyAsync(ChatMessage.UrgencyEnum urgency) {

        // The message is built on the UI thread first because it reads _inputField; the background
        // transaction receives only the finished object.
        final ChatMessage message = buildMessage(urgency);
        _realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                try {
                    // Runs on Realm's background thread; an exception here is logged inside
                    // execute and not passed back to this activity.
                    realm.insert(message);
                } catch (Exception e) {
                    LogUtil.logException(TAG, _hashCode + "sendChatMessageWithUrgencyAsync(): Realm error  - " + e.getMessage(), e);
                }
            }
        });
        // Must come after buildMessage, which reads the field; clearing first would store an empty
        // message. The field is cleared without waiting for the insert to finish.
        _inputField.setText("");  // reset the field for the next time it's used
        ChatUtil.chatSyncNeeded();  // wake up the chat sync task to send the message
    }

    private ChatMessage buildMessage(ChatMessage.UrgencyEnum urgency) {
        
        ChatMessage message = new ChatMessage();
        // Every message gets a new unique ID, so sending the same text twice stores two rows.
        message.setUniqueID(DataLayerHelper.generateUniqueID());
        message.setClientUniqueID(App.CurrentClient.uniqueID);
        message.setMessageText(_inputField.getText().toString());
        message.setFromClient(true);
        message.setUrgency(urgency.getValue());
        // Also the history list's sort key, so a new message lands at the bottom of the list.
        message.setDateSendWasPressed(new Date());
        message.setSessionToken(App.getSessionToken());

        if (App.LogToConsole)
            Log.d(TAG, _hashCode+"buildMessage(): uniqueID="+message.getUniqueID()+ChatUtil.substringOfMessageIfInMMTEST(message));

        return message;
    }

    
    // ***************
    // Options Menu
    // ***************

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onCreateOptionsMenu(): isFinishing() = " + isFinishing());

        try {
            // Returning false while finishing means no menu is displayed.
            if (isFinishing()) return false;
            super.onCreateOptionsMenu(menu);

            // Added without an item ID, so onOptionsItemSelected recognizes this item by its title
            // text.
            final MenuItem settingsMenuItem = menu.add(R.string.Settings);
            settingsMenuItem.setIcon(R.drawable.ic_settings_white_24dp);
            settingsMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        } catch (Exception e) {
            LogUtil.logException(TAG, _hashCode + "onCreateOptionsMenu(): ERROR - " + e.getMessage(), e);
        }
        // Returns true even after a caught exception, so the menu may show without the settings
        // item.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        try {
            LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onOptionsItemSelected(): item title=" + item.getTitle() + ", Id=" + item.getItemId() + ", App.isLoadingOrSyncing()=" + App.isLoadingOrSyncing());

            // Matched by title because the item was added without an ID.
            if (item.getTitle().toString().equals(getString(R.string.Settings))) {
                LogUtil.logInformation(TAG, _hashCode + "onOptionsItemSelected(): User pressed Chat Settings button.");

                // Resets any tap from an earlier popup, since the dismiss listener acts only on
                // values of 0 or more.
                _userSelectedSoundPosition = -1;  // initializing
                // When the user has never chosen a sound, the default notification sound is
                // preselected, since that is what plays.
                int chatNotificationSoundID = (App.ChatNotificationSoundID == SoundUtil.SOUND_ID_NOT_CHOSEN) ? SoundUtil.getDefaultNotificationSoundID() : App.ChatNotificationSoundID;
                ArrayList<String> chatSounds = buildChatSoundList();
                int whichChatSoundIsCurrent;
                // Example: a ringtone at cursor position 4 is preselected as list index 5.
                if (chatNotificationSoundID == SoundUtil.SOUND_ID_NONE)
                    whichChatSoundIsCurrent = 0;  // i.e. "None"
                else
                    whichChatSoundIsCurrent = SoundUtil.getRingtonePosition(chatNotificationSoundID) + 1;   // add 1 because position 0 is "None"

                PopupManager.initialize(getString(R.string.ChatPopup_ChatNotificationSound), chatSounds, whichChatSoundIsCurrent, getString(R.string.Cancel), getString(R.string.OK), chatSoundPopup_OnClickListener());
                PopupManager.addOnDismissListener(chatSoundPopup_onDismissListener());
                PopupManager.show(_thisActivity);
            }
            return super.onOptionsItemSelected(item);
        } catch (Exception e) {
            LogUtil.logException(TAG, _hashCode+"onOptionsItemSelected(): ERROR - " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Each tap records the index and previews the sound; the choice is saved only on dismissal.
     * Example: which=3 plays ringtone 2, while index 0 ("None") plays nothing.
     */
    private DialogInterface.OnClickListener chatSoundPopup_OnClickListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    if (App.LogToConsole) Log.d(TAG, _hashCode+"chatSoundPopup_OnClickListener() -> onClick(): which = "+which);
                    _userSelectedSoundPosition = which;
                    if (_userSelectedSoundPosition > 0)
                        SoundUtil.playSound(_userSelectedSoundPosition - 1);  // subtract 1 to account for "None" option being in position 0
                } catch (Exception e) {
                    LogUtil.logException(TAG, _hashCode+"chatSoundPopup_OnClickListener() -> onClick(): Error handling selection of chat notification sound - "+e.getMessage(),e);
                }
            }
        };
    }

    private DialogInterface.OnDismissListener chatSoundPopup_onDismissListener() {
        return new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                try {
                    // Applies only on a positive response after at least one tap; Cancel, or OK
                    // without a tap, leaves the setting unchanged.
                    if (PopupManager.isResponsePositive() && _userSelectedSoundPosition >= 0) {
                         if (_userSelectedSoundPosition == 0)
                            SoundUtil.setChatNotificationSound(SoundUtil.SOUND_ID_NONE);  // user chose "None" by selecting first position (i.e. 0)
                        else {
                             int chatNotificationSoundID = SoundUtil.getRingtoneSoundID(_userSelectedSoundPosition - 1);  // subtract 1 to account for "None" option being in position 0
                            // Nothing is saved when the ringtone cannot be resolved or equals the
                            // current sound.
                            if (chatNotificationSoundID != SoundUtil.SOUND_NOT_FOUND && chatNotificationSoundID != App.ChatNotificationSoundID)
                                SoundUtil.setChatNotificationSound(chatNotificationSoundID);
                        }
                        // On Android 8 and later the sound belongs to the notification channel,
                        // and an app cannot change a channel's sound after creating it, so a new
                        // channel replaces the old one.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                            if (notificationManager == null) {
                                LogUtil.logError(TAG, "chatSoundPopup_onDismissListener(): Error getting NotificationManager instance from system");
                            } else {
                                NotificationChannel chatNoticeChannel = notificationManager.getNotificationChannel(App.ChatNoticeChannelID);
                                if (chatNoticeChannel == null) {
                                    LogUtil.logError(TAG, "chatSoundPopup_onDismissListener(): Error - Could not retrieve chatNoticeChannel");
                                } else {
                                    Uri soundUri = SoundUtil.getChatNotificationSoundUri();
                                    Uri channelSound = chatNoticeChannel.getSound();

                                    // Replace the Chat Notice Channel if the notification sound changed
                                    if (channelSound == null || !channelSound.equals(soundUri)) {
                                        String originalChannelID = App.ChatNoticeChannelID;
                                        // Example: suffix 3 becomes 4, giving
                                        // "..._ChatNoticeChannel_4". The new channel is created
                                        // from the updated ID and the suffix is saved. The old
                                        // channel is deleted only after that.
                                        App.ChatNoticeChannelID_Suffix++;
                                        App.ChatNoticeChannelID = "com.ixdaren.mobileehr.ChatNoticeChannel_" + App.ChatNoticeChannelID_Suffix;
                                        SoundUtil.createChatNotificationChannel(notificationManager);
                                        DataLayerHelper.saveChatNoticeChannelIDSuffix();
                                        notificationManager.deleteNotificationChannel(originalChannelID);
                                    }
                                }
                            }
                        }
                    }
                    // Runs on every dismissal, including Cancel, so preview sounds are cleared
                    // however the popup closes.
                    SoundUtil.clearTemporarySounds();
                } catch (Exception e) {
                    LogUtil.logException(TAG, _hashCode+"chatSoundPopup_onDismissListener() -> onDismiss(): Error handling dismissal of Chat Notification Sound popup - "+e.getMessage(), e);
                }
            }
        };
    }

    /**
     * Index 0 is "None" and cursor row i goes to index i+1, matching the +1 and -1 offsets used by
     * the popup listeners. Returns null when no RingtoneManager is available.
     */
    private ArrayList<String> buildChatSoundList() {
        if (App.LogToConsole) Log.d(TAG, _hashCode+"buildChatSoundList()");

        RingtoneManager ringtoneManager = SoundUtil.createRingtoneManagerForNotificationsForActivity(_thisActivity);
        if (ringtoneManager == null) return null;
        Cursor ringtoneCursor = ringtoneManager.getCursor();

        // Capacity is the ringtone count plus one for "None".
        ArrayList<String> chatSounds = new ArrayList<>(ringtoneCursor.getCount() + 1);
        chatSounds.add("None");  // position 0 is "None"
        
        for (int i = 0; i < ringtoneCursor.getCount(); i++)
            if (ringtoneCursor.moveToPosition(i))
                chatSounds.add(ringtoneCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));  // position 1 begins "real" sounds
            else 
                LogUtil.logError(TAG, _hashCode+"buildChatSoundList(): Error moving to position "+i+" in notification ringtone cursor.");
        
        return chatSounds;
    }


    // ******************************
    // Lifecycle and Notice Handling
    // ******************************

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode+"onResume()");

        try {
            // The timestamp is set before the observer is registered so that the 2000 ms quiet
            // window covers the first insertions.
            _active = true;
            _onResumeLastRan = new Date();
            registerChatInsertionObserver();
            registerConnectionChangeListener();
            // Must run before promptClientToSendChatIfApplicable, which requires the input field
            // and Send button to be enabled.
            enableOrDisableChat();
            ChatUtil.chatSyncNeeded();   // request a chat sync
            promptClientToSendChatIfApplicable();
        } catch (Exception e) {
            LogUtil.logException(TAG, _hashCode+"onResume(): ERROR - "+e.getMessage(), e);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (App.LogToConsole) Log.d(TAG, _hashCode+"onPostResume()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode+"onPause()");

        try {
            // Removes both registrations made in onResume, so repeated resume and pause cycles do
            // not stack observers or listeners.
            _active = false;
            unregisterChatInsertionObserver();
            unregisterConnectionListener();
        } catch (Exception e) {
            LogUtil.logException(TAG, _hashCode+"onPause(): ERROR - "+e.getMessage(), e);
        }
    }

    /**
     * A new observer is created on each resume; unregisterChatInsertionObserver removes the one
     * stored in _chatInsertionObserver.
     */
    private void registerChatInsertionObserver() {
        if(App.LogToConsole)
            Log.d(TAG, _hashCode+"registerChatInsertionObserver()");

        _chatInsertionObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {

                try {
                    if (App.UseVerboseChatLogging && App.LogToConsole)
                        Log.d(TAG, _hashCode + "onItemRangeInserted(): positionStart=" + positionStart + ", itemCount=" + itemCount);
                    super.onItemRangeInserted(positionStart, itemCount);

                    // Compare times because the sound should not play if the Activity just started
                    if ((DateTimeUtil.timeDifference(_onResumeLastRan, new Date()) > 2000) && anyItemInRangeIsReceivedUnreadChat(positionStart, itemCount))
                        SoundUtil.playNewUnreadChatSound();

                    // Scrolls on every insertion, including the client's own sent messages.
                    scrollToBottomOfRecyclerView();
                } catch (Exception e) {
                    LogUtil.logException(TAG, _hashCode+"onItemRangeInserted(): Error in chat insertion observer - "+e.getMessage(),e);
                }
            }
        };
        // If there is no adapter, the observer is stored but never registered, and the error is
        // logged.
        RecyclerView.Adapter recyclerViewAdapter = _chatHistoryRecyclerView.getAdapter();
        if (recyclerViewAdapter != null)
            recyclerViewAdapter.registerAdapterDataObserver(_chatInsertionObserver);
        else
            LogUtil.logError(TAG, _hashCode+"registerChatInsertionObserver(): Error - _chatHistoryRecyclerView.getAdapter() returned null");
    }

    private void unregisterChatInsertionObserver() {
        Log.d(TAG, _hashCode+"unregisterChatInsertionObserver()");
        // Logs a warning and does nothing when onResume never registered an observer.
        if (_chatInsertionObserver != null) {
            RecyclerView.Adapter recyclerViewAdapter = _chatHistoryRecyclerView.getAdapter();
            if (recyclerViewAdapter != null)
                recyclerViewAdapter.unregisterAdapterDataObserver(_chatInsertionObserver);
            else
                LogUtil.logError(TAG, _hashCode+"unregisterChatInsertionObserver(): Error - _chatHistoryRecyclerView.getAdapter() returned null");
        } else
            LogUtil.logWarning(TAG, _hashCode+"unregisterChatInsertionObserver(): Warning - _chatInsertionObserver is null");
    }

    private void registerConnectionChangeListener() {

        // Every change to the stored ConnectionInfo reruns enableOrDisableChat, so input follows
        // connectivity while the screen is resumed.
        _connectionInfo.addChangeListener(new RealmObjectChangeListener<ConnectionInfo>() {
            @Override
            public void onChange(ConnectionInfo object, @Nullable ObjectChangeSet changeSet) {
                LogUtil.logInformation(MWLogSubType.Chat, TAG, _hashCode+"onChange(): ConnectionInfo changed");
                enableOrDisableChat();
            }
        });
    }

    private void enableOrDisableChat() {

        ConnectionInfo connectionInfo = WebServiceUtil.getConnectionInfo(_realm);
        // Both an internet connection and a reachable server are required to enable sending.
        boolean prerequisiteIsMet = connectionInfo.hasInternetConnection() && connectionInfo.isServerReachable();

        if (prerequisiteIsMet) {
            _inputField.setEnabled(true);
            _inputField.setHint(_inputFieldHint);  // restore default hint
            _sendButton.setEnabled(true);
            _chatHistoryRecyclerView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            // A missing internet connection takes precedence over an unreachable server when
            // choosing the hint; the grey background marks the disabled state.
            _inputField.setHint(  (!connectionInfo.hasInternetConnection()) ? R.string.chatHint_No_internet_connection :  R.string.chatHint_Server_not_reachable  );
            _inputField.setEnabled(false);
            _sendButton.setEnabled(false);
            _chatHistoryRecyclerView.setBackgroundColor(ColorHelper.getLightGrayColor());
        }
    }

    private void promptClientToSendChatIfApplicable() {

        // Requires enabled input, so the prompt is skipped while offline and the flag stays set
        // for a later resume.
        if (App.ShouldPromptClientToSendChat && _inputField.isEnabled() && _sendButton.isEnabled() && App.isExistingClient()) {
            // Cleared before showing so the prompt appears only once.
            App.ShouldPromptClientToSendChat = false;
            PopupManager.initialize(getString(R.string.ChatPopup_PromptClientToSendChat_Title),getString(R.string.ChatPopup_PromptClientToSendChat_Message),null, getString(R.string.OK));
            PopupManager.show(_thisActivity);
        }
    }

    private void unregisterConnectionListener() {
        // Removes every listener on this object, not only the one added in
        // registerConnectionChangeListener.
        _connectionInfo.removeAllChangeListeners();
    }

    private boolean anyItemInRangeIsReceivedUnreadChat(int positionStart, int itemCount) {
        
        ChatRecyclerViewAdapter chatRecyclerViewAdapter = (ChatRecyclerViewAdapter)_chatHistoryRecyclerView.getAdapter();
        if(chatRecyclerViewAdapter == null) {
            Log.e(TAG, "anyItemInRangeIsReceivedUnreadChat(): Error - _chatHistoryRecyclerView is null");
            return false;
        }
        // Checks positions positionStart to positionStart+itemCount-1; e.g. start 10 with count 2
        // checks 10 and 11. Null items are logged and skipped.
        for (int i=positionStart; i<(positionStart+itemCount); i++) {
            ChatMessage message = chatRecyclerViewAdapter.getItem(i);
            if (message == null)
                LogUtil.logError(TAG, _hashCode+"anyItemInRangeIsReceivedUnreadChat(): chatRecyclerViewAdapter.getItem() returned null -- should never happen");
            else if (ChatUtil.isReceivedUnreadMessage(message))
                return true;
        }
        return false;
    }

    private void scrollToBottomOfRecyclerView() {

        RecyclerView.Adapter recyclerViewAdapter = _chatHistoryRecyclerView.getAdapter();
        if(recyclerViewAdapter == null) {
            Log.e(TAG, "scrollToBottomOfRecyclerView(): Error - _chatHistoryRecyclerView.getAdapter() returned null");
            return;
        }
        // Position of the last item, which is the newest message under the dateSendWasPressed
        // sort.
        int lastItemPosition = recyclerViewAdapter.getItemCount() - 1;  // i.e. the last item

        _chatHistoryRecyclerView.scrollToPosition(lastItemPosition);
    }


    // *******************
    // Memory Management
    // *******************

    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            // The adapter is detached before Realm closes because its results come from that
            // Realm.
            _chatHistoryRecyclerView.setAdapter(null);  // just to ensure no leaks
            _realm.close();
            _sendButton.setOnClickListener(null);  // allows garbage collection
        } catch (Exception e) {
            LogUtil.logException(TAG, _hashCode+"onDestroy(): ERROR - "+e.getMessage(), e);
        }
    }


    // **********************
    // HandlesPopupListeners
    // **********************


    @Override
    public void addMissingPopupListeners(Popup popup) {
        if (App.LogToConsole) Log.d(TAG, _hashCode+"addMissingPopupListeners(): popup="+popup);

        try {
            // Ignore if this Popup was already handled
            if (PopupManager.isInitialized(popup)) return;

            // PopupManager is pointed at this popup before its listeners are attached.
            PopupManager.use(popup);
            String title = popup.getTitle();

            if (title != null && title.equals(getString(R.string.ChatPopup_ChatNotificationSound))) {
                popup.setOnClickListener(chatSoundPopup_OnClickListener());
                popup.addOnDismissListener(chatSoundPopup_onDismissListener());
            } else if (title != null && title.equals(getString(R.string.ChatPopup_IsYourMessageUrgent)))
                popup.addOnDismissListener(askUrgencyPopup_OnDismissListener());
            else
                LogUtil.logWarning(TAG,_hashCode+"addMissingPopupListeners(): Unexpected Popup with title="+title);

        } catch (Exception e) {
            LogUtil.logException(TAG,_hashCode+"addMissingPopupListeners(): Error - "+e.getMessage(),e);
        }
    }

    
    // ********
    // Getters
    // ********

    public static boolean isActive() {
        // True between onResume and onPause; because the field is static, this is readable without
        // an instance.
        return _active;
    }

}
