/*
 * Plays and configures the sounds used for chat notifications. It uses notification-type
 * RingtoneManagers, an Android O+ notification channel, a one-stream SoundPool, and a
 * ToneGenerator fallback. A chosen sound is a ringtone-cursor id from column 0, which maps to a
 * cursor position, then to a content URI, then to a file path that is loaded into the pool. All
 * state is static and shared: _soundMap maps sound ids to pool load ids, _soundLoadStatus holds
 * the status the load listener records for each load id, and separate fields hold the chat
 * sample's load id and the last stream id. initSoundPool must run before setChatNotificationSound
 * or playSound reach the pool and maps, and clear releases everything so a later initSoundPool can
 * rebuild it.
 */
package com.ixdaren.mobileehr.utilities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.dataaccess.Store;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class SoundUtil {

    /**
     * The sound ID associated with the ringtone picker's "None" selection.
     */
    public static final int SOUND_ID_NONE = -1;
    /**
     * The sound ID associated with the ringtone picker's "Not Chosen" selection, corresponding
     * to the default sound on the device.
     */
    public static final int SOUND_ID_NOT_CHOSEN = -2;

    /**
     * Returned by the id and position lookups when nothing matches. It also doubles as
     * NO_DEFAULT_SOUND_ON_DEVICE, so getDefaultNotificationSoundID returning it means the device
     * has no default sound.
     */
    public static final int SOUND_NOT_FOUND = -99;
    private static final int NO_DEFAULT_SOUND_ON_DEVICE = SOUND_NOT_FOUND;

    private static final String TAG = LogUtil.makeTag(SoundUtil.class);

    // SoundPool load ID of the chat notification sound; -1 when no sound is loaded for it.
    private static int _chatNotificationSound_LoadID = -1;

    /**
     * Placeholder status set when a load is requested and before the listener reports back. The
     * polling in playSoundAfterItLoads waits while it is still present.
     */
    private static final Integer NOT_LOADED_YET = -1;
    /**
     * Matches the status SoundPool passes to onLoadComplete on success, and it is the only status
     * clearTemporarySounds will unload.
     */
    private static final Integer LOADED_SUCCESSFULLY = 0;
    /**
     * Sound id (ringtone cursor column 0) to SoundPool load id, so each sound file is loaded at
     * most once while its entry remains.
     */
    private static Map<Integer, Integer> _soundMap;
    /**
     * Load id to the latest load status, written by the load-complete listener and seeded with
     * NOT_LOADED_YET when a load starts.
     */
    private static Map<Integer, Integer> _soundLoadStatus;
    private static SoundPool _soundPool;
    // This is the streamID returned by SoundPool.play(); 0 means no stream to stop.
    private static int _streamID = 0;
    /**
     * Created on the first playTone call and released by clear.
     */
    private static ToneGenerator _toneGenerator;

    /**
     * Marks that no chat sample is loaded. playNewUnreadChatSound then plays the tone, and it is
     * also set after "None" or when the device has no default sound.
     */
    private static final int INITIAL_CHAT_NOTIFICATION_SOUND_LOAD_ID = -1;

    /**
     * Builds a notification-type manager on the application context and runs the cursor query
     * inside the try, so a query failure returns null here rather than surfacing at the caller's
     * first getCursor.
     */
    public static RingtoneManager createRingtoneManagerForNotifications() {
        RingtoneManager ringtoneManager = null;
        try {
            ringtoneManager = new RingtoneManager(App.AppContext);
            ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
            ringtoneManager.getCursor();

        } catch (Exception e) {
            LogUtil.logException(TAG, "createRingtoneManagerForNotifications(): ERROR - " + e.getMessage(), e);
            return null;
        }
        return ringtoneManager;
    }

    /**
     * Same as the application-context version but bound to the activity and without the early
     * query, so cursor failures surface only when the caller first reads it.
     */
    public static RingtoneManager createRingtoneManagerForNotificationsForActivity(AppCompatActivity appCompatActivity) {
        RingtoneManager ringtoneManager = null;
        try {
            ringtoneManager = new RingtoneManager(appCompatActivity);
            ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
        } catch (Exception e) {
            LogUtil.logException(TAG, "createRingtoneManagerForNotificationsForActivity(): ERROR - " + e.getMessage(), e);
            return null;
        }
        return ringtoneManager;
    }

    /**
     * Does nothing below Android O, where channels don't exist.
     */
    public static void configureChatNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager notificationManager = ContextCompat.getSystemService(App.AppContext, NotificationManager.class);
        if (notificationManager == null) {
            LogUtil.logError(TAG, "configureChatNotificationChannel(): Error getting NotificationManager instance from system - unable to register notification channels");
            return;
        }
        // A channel's sound is fixed once it is created, so the stored suffix (default 1) picks
        // the channel id; for example, suffix 3 gives ChatNoticeChannel_3, and only a new suffix
        // yields a channel that can carry a different sound.
        App.ChatNoticeChannelID_Suffix = Store.getStore().getInt("ChatNoticeChannelIDSuffixKey", 1);
        App.ChatNoticeChannelID = "com.ixdaren.mobileehr.ChatNoticeChannel_" + App.ChatNoticeChannelID_Suffix;
        createChatNotificationChannel(notificationManager);
    }

    /**
     * Registers the chat channel under whatever App.ChatNoticeChannelID currently holds, so
     * configureChatNotificationChannel or another setter must have filled it first.
     */
    public static void createChatNotificationChannel(NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationChannel chatNoticeChannel = new NotificationChannel(App.ChatNoticeChannelID,
                "Chat Notices",
                NotificationManager.IMPORTANCE_HIGH);

        chatNoticeChannel.setDescription("Notifications of new chat messages.");
        // Null only for "None", or when the device has no default sound; setSound with a null URI
        // makes the channel silent.
        Uri uri = getChatNotificationSoundUri();

        chatNoticeChannel.setSound(uri, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());

        if (App.LogToConsole) Log.d(TAG, "createChatNotificationChannel(): Creating chatNoticeChannel with ChatNoticeChannelID="
                + App.ChatNoticeChannelID + ", soundUri=" + uri);
        notificationManager.createNotificationChannel(chatNoticeChannel);
    }

    /**
     * Safe to call repeatedly: while a pool exists it only logs, so the maps and listener are
     * built once per pool.
     */
    public static void initSoundPool() {
        if (_soundPool != null) {
            if (App.LogToConsole) Log.d(TAG, "initSoundPool(): SoundPool already initialized.  App.ChatNotificationSoundID=" + App.ChatNotificationSoundID);
            return;
        }
        LogUtil.logInformation(MWLogSubType.Sound,
                TAG, "initSoundPool(): App.ChatNotificationSoundID="
                        + App.ChatNotificationSoundID);

        // SoundPool.Builder exists only from API 21; older devices use the constructor with the
        // notification stream. Both allow one stream, so a new play can cut off the current one.
        if (Build.VERSION.SDK_INT >= 21) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            _soundPool = new SoundPool.Builder()
                    .setAudioAttributes(attributes)
                    .setMaxStreams(1)
                    .build();
        } else {
            _soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
        }
        // The maps are created together with the pool, which is why setChatNotificationSound and
        // playSound need initSoundPool first.
        _soundMap = new HashMap<>();
        _soundLoadStatus = new HashMap<>();
        // Records every load result, success or failure, by load id. playSoundAfterItLoads polls
        // this map, and setChatNotificationSound and clearTemporarySounds read it.
        _soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int soundLoadID, int status) {
                try {
                    if (App.LogToConsole) Log.d(TAG, "onLoadComplete(): soundLoadID = " + soundLoadID + ", loadStatus = " + status);
                    _soundLoadStatus.put(soundLoadID, status);
                } catch (Exception e) {
                    LogUtil.logException(TAG, "onLoadComplete(): ERROR - " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Dumps the manager's ringtone cursor to logcat: column types and names, then id, title,
     * column 3 and column 2 plus the manager's URI for each row.
     */
    public static void logNotificationSounds() {
        if (App.RingtoneManager == null) {
            Log.w(TAG, "logNotificationSounds(): Warning - App.RingtoneManager is null.");
            return;
        }
        Cursor cursor;
        cursor = App.RingtoneManager.getCursor();
        if (App.LogToConsole) Log.d(TAG, "logNotificationSounds(): ColumnCount=" + cursor.getColumnCount() + ", Count=" + cursor.getCount());
        // The legend matches the values Cursor.getType returns.
        if (App.LogToConsole) Log.d(TAG, "logNotificationSounds(): Column Type Legend: 0=NULL, 1=INTEGER, 2=FLOAT, 3=STRING, 4=BLOB");
        cursor.moveToFirst();
        if (App.LogToConsole) Log.d(TAG, "logNotificationSounds(): ColumnIndex" + "\t" + "Type" + "  \t\t\t" + "ColumnName");
        for (int i = 0; i < cursor.getColumnCount(); i++)
            if (App.LogToConsole) Log.d(TAG, "logNotificationSounds(): " + "\t" + i + "\t\t\t" + cursor.getType(i) + "  \t\t" + cursor.getColumnName(i));
        // Columns are printed in the order 0, 1, 3, 2 to line up with the row output below.
        if (App.LogToConsole) Log.d(TAG, "logNotificationSounds(): position" + "\t" + cursor.getColumnName(0) + " \t" + cursor.getColumnName(1) + " \t" + cursor.getColumnName(3) + " \t" + cursor.getColumnName(2) + " \t\t" + "URI");
        for (int i = 0; i < cursor.getCount(); i++) {
            // Rows that can't be reached are logged and skipped, so the remaining rows still
            // print.
            if (!cursor.moveToPosition(i)) {
                if (App.LogToConsole) Log.w(TAG, "logNotificationSounds(): Warning - failed to move to position " + i + " of cursor.");
                continue;
            }
            if (App.LogToConsole) Log.d(TAG, "logNotificationSounds():   " + i + "\t\t" + cursor.getInt(0) + "  " + "\t" + cursor.getString(1) + "  " + "\t" + cursor.getString(3) + "  " + "\t" + cursor.getString(2) + "  " + "\t\t" + App.RingtoneManager.getRingtoneUri(i));
        }
    }

    public static void setChatNotificationSound(int systemSoundID) {
        // A repeated "Not Chosen" is not short-circuited, so the device default is resolved again
        // on every call in case it changed.
        if (systemSoundID == App.ChatNotificationSoundID && systemSoundID != SOUND_ID_NOT_CHOSEN) {
            LogUtil.logInformation(MWLogSubType.Sound,
                    TAG, "setChatNotificationSound(): Chat notification sound is already set to " + systemSoundID);
            return;
        }
        if (systemSoundID == SOUND_ID_NOT_CHOSEN) {
            if (App.LogToConsole) Log.d(TAG, "setChatNotificationSound(): Initializing default chat notification sound.");
        } else {
            if (App.LogToConsole) Log.d(TAG, "setChatNotificationSound(): Changing App.ChatNotificationSoundID from " + App.ChatNotificationSoundID + " to " + systemSoundID);
        }

        // The chosen id is stored and persisted before "Not Chosen" is resolved, so the saved
        // value stays SOUND_ID_NOT_CHOSEN rather than the default sound's concrete id.
        App.ChatNotificationSoundID = systemSoundID;
        DataLayerHelper.saveChatNotificationSoundID(systemSoundID);

        // For example, a default URI ending in /42 makes systemSoundID 42 from here on.
        if (systemSoundID == SOUND_ID_NOT_CHOSEN) {
            systemSoundID = getDefaultNotificationSoundID();
        }

        // -99 here comes from getDefaultNotificationSoundID finding no default URI. Resetting the
        // load id makes playNewUnreadChatSound use the tone.
        if (systemSoundID == NO_DEFAULT_SOUND_ON_DEVICE) {
            LogUtil.logInformation(MWLogSubType.Sound,
                    TAG, "setChatNotificationSound(): Device has no default notification sound."
                    + "  App will use ToneGenerator instead.");
            _chatNotificationSound_LoadID = INITIAL_CHAT_NOTIFICATION_SOUND_LOAD_ID;
            return;
        } else if (systemSoundID == SOUND_ID_NONE) {
            // No sound should be played if user chose "None".
            // Set to same as initial value
            // (so app will know no sound needs to be played when user receives new unread chat).
            _chatNotificationSound_LoadID = INITIAL_CHAT_NOTIFICATION_SOUND_LOAD_ID;
            return;
        }

        // The remaining steps turn the id into a cursor position, then a content URI, then a file
        // path, then a pool load. Any failed step returns and leaves the previous chat load id in
        // place.
        if (App.RingtoneManager == null) {
            LogUtil.logError(TAG, "setChatNotificationSound(): Error - App.RingtoneManager is null");
            return;
        }
        int soundPosition = getRingtonePosition(systemSoundID);
        Uri uri = App.RingtoneManager.getRingtoneUri(soundPosition);
        if (uri == null) {
            LogUtil.logError(TAG, "setChatNotificationSound(): Error - " + "uri is null for systemSoundID " + systemSoundID + ", soundPosition " + soundPosition);
            return;
        }
        String path = FileUtil.getRealPathFromContentUri(App.AppContext, uri);
        if (path == null) {
            LogUtil.logWarning(TAG, "setChatNotificationSound(): Warning - " + "path to sound file for systemSoundID " + systemSoundID + " could not be obtained.");
            return;
        }

        // A cached load id is reused; otherwise load starts asynchronously with priority 1 and
        // returns its id at once.
        Integer cachedLoadID = _soundMap.get(systemSoundID);
        _chatNotificationSound_LoadID = cachedLoadID != null ? cachedLoadID : _soundPool.load(path, 1);

        _soundMap.put(systemSoundID, _chatNotificationSound_LoadID);

        // Seeds the status only when absent, so a result already recorded by the listener is not
        // overwritten. The status logged below is often still -1 because loading finishes later.
        if (!_soundLoadStatus.containsKey(_chatNotificationSound_LoadID)) {
            _soundLoadStatus.put(_chatNotificationSound_LoadID, NOT_LOADED_YET);
        }
        int loadStatus = _soundLoadStatus.get(_chatNotificationSound_LoadID);

        LogUtil.logInformation(MWLogSubType.Sound,
                TAG, "setChatNotificationSound(): _chatNotificationSound_LoadID = " + _chatNotificationSound_LoadID
                        + ", systemSoundID = " + systemSoundID + ", loadStatus = " + loadStatus
                        + ", uri = " + uri + ", path = " + path);
    }

    /**
     * Derives an id from the last path segment of the default URI, for example .../audio/media/42
     * gives 42. It returns -99 when there is no default and 0 when tryParseInt yields null.
     */
    public static int getDefaultNotificationSoundID() {
        Uri defaultNotificationSoundUri = getDefaultNotificationSoundUri();
        if (defaultNotificationSoundUri == null) return NO_DEFAULT_SOUND_ON_DEVICE;
        Integer id = JavaUtil.tryParseInt(defaultNotificationSoundUri.getLastPathSegment());
        if (App.LogToConsole) Log.d(TAG, "getDefaultNotificationSoundID(): id = " + id);
        return id == null ? 0 : id;
    }

    /**
     * @return The URI of the device's default notification sound, or null if there is none.
     */
    public static Uri getDefaultNotificationSoundUri() {
        return RingtoneManager.getActualDefaultRingtoneUri(App.AppContext, RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * Linear scan of the shared cursor matching column 0. For example, ids 12, 42, 57 and the id
     * 42 give position 1; no match gives -99.
     */
    public static int getRingtonePosition(int systemSoundID) {
        if (App.LogToConsole) Log.d(TAG, "getRingtonePosition(): systemSoundID = " + systemSoundID);
        if (App.RingtoneManager == null) {
            LogUtil.logError(TAG, "getRingtonePosition(): Error - App.RingtoneManager is null - returning SOUND_NOT_FOUND");
            return SOUND_NOT_FOUND;
        }
        int soundPosition;
        //When getCursor() is used, do not close it.
        Cursor cursor = App.RingtoneManager.getCursor();
        for (soundPosition = 0; soundPosition < cursor.getCount(); soundPosition++) {
            cursor.moveToPosition(soundPosition);
            int id = cursor.getInt(0);
            if (id == systemSoundID)
                return soundPosition;
        }
        return SOUND_NOT_FOUND;
    }

    /**
     * Reverse of getRingtonePosition: reads the id in column 0 at a position, giving -99 when the
     * position can't be reached.
     */
    public static int getRingtoneSoundID(int soundPosition) {
        if (App.RingtoneManager == null) {
            LogUtil.logError(TAG, "getRingtoneSoundID(): Error - App.RingtoneManager is null - returning SOUND_NOT_FOUND");
            return SOUND_NOT_FOUND;
        }
        Cursor cursor = App.RingtoneManager.getCursor();
        if (!cursor.moveToPosition(soundPosition)) {
            LogUtil.logError(TAG, "getRingtoneSoundID(): Error - " + "Sound not found at position " + soundPosition);
            return SOUND_NOT_FOUND;
        }
        return cursor.getInt(0);
    }

    /**
     * Resolves the chat sound: "Not Chosen" gives the device default, "None" gives null, and any
     * other id is looked up in the cursor. A failed lookup also falls back to the device default.
     */
    public static Uri getChatNotificationSoundUri() {
        if (App.LogToConsole) Log.d(TAG, "getChatNotificationSoundUri(): App.ChatNotificationSoundID=" + App.ChatNotificationSoundID + ", ClientUniqueID=" + App.getClientUniqueID());
        if (App.ChatNotificationSoundID == SOUND_ID_NOT_CHOSEN) {
            return SoundUtil.getDefaultNotificationSoundUri();
        }
        if (App.ChatNotificationSoundID == SOUND_ID_NONE) {
            return null;
        }

        int soundPosition = getRingtonePosition(App.ChatNotificationSoundID);
        // A null manager makes getRingtonePosition return -99, so the manager is checked again
        // here before asking it for a URI.
        Uri uri = App.RingtoneManager == null ? null : App.RingtoneManager.getRingtoneUri(soundPosition);

        if (uri == null)
            uri = SoundUtil.getDefaultNotificationSoundUri();
        return uri;
    }

    /**
     * Builds a URI from cursor column 2 for the first row whose id matches, or returns null when
     * the manager is missing or no row matches.
     */
    public static Uri getRingtoneUri(int systemSoundID) {
        Uri uri = null;

        if (App.RingtoneManager == null) {
            LogUtil.logError(TAG, "getRingtoneUri(): Error - App.RingtoneManager is null - returning null");
            return uri;
        }

        int cursorPosition;
        int id;
        String title;
        //When getCursor() is used, do not close it.
        Cursor cursor = App.RingtoneManager.getCursor();
        for (cursorPosition = 0; cursorPosition < cursor.getCount(); cursorPosition++) {
            if (!cursor.moveToPosition(cursorPosition)) {
                if (App.LogToConsole) Log.w(TAG, "getRingtoneUri(): Warning - failed to move to position " + cursorPosition + " of cursor.");
                continue;
            }
            id = cursor.getInt(0);

            if (id == systemSoundID) {
                String uriString = cursor.getString(2);
                // The URI string may or may not already end with the systemSoundID.

                String systemSoundIDString = Integer.toString(id);

                if (!uriString.endsWith(systemSoundIDString)) {
                    // Combine cursor URI with systemSoundID to build string that matches Uri.LastPathSegment format.
                    uriString = String.format("%s/%s", uriString, systemSoundIDString);
                }
                uri = Uri.parse(uriString);

                if (App.LogToConsole) {
                    title = cursor.getString(1);
                    Log.d(TAG, "getRingtoneUri(): Found systemSoundID " + systemSoundID + " at cursor position " + cursorPosition + ".  Sound title=" + title + ", combined uriString=" + uriString
                            + ".  Returning Uri=" + uri);
                }

                // Stops at the first matching row.
                break;
            }
        }
        return uri;
    }

    /**
     * Plays the sound at a cursor position. An already-loaded sound plays at once; otherwise it is
     * loaded and played when the load finishes or the wait times out.
     */
    public static void playSound(int soundPosition) {
        if (App.LogToConsole) Log.d(TAG, "playSound(): soundPosition=" + soundPosition);
        if (App.RingtoneManager == null) {
            LogUtil.logWarning(TAG, "playSound(): Warning - App.RingtoneManager is null - no sound played");
            return;
        }

        int systemSoundID = getRingtoneSoundID(soundPosition);
        if (systemSoundID == SOUND_NOT_FOUND) return;

        Integer soundLoadID = _soundMap.get(systemSoundID);
        if (soundLoadID == null) {
            Uri uri = App.RingtoneManager.getRingtoneUri(soundPosition);
            if (uri == null) {
                LogUtil.logError(TAG, "playSound(): Error - " + "uri is null for soundPosition " + soundPosition + ", systemSoundID " + systemSoundID + " - no sound will be played");
                return;
            }
            String path = FileUtil.getRealPathFromContentUri(App.AppContext, uri);
            if (path == null) {
                LogUtil.logWarning(TAG, "playSound(): Warning - " + "path to sound file for systemSoundID " + systemSoundID + " could not be obtained - no sound will be played");
                return;
            }

            // Loading is asynchronous, so an immediate play would likely fail; the entries are
            // recorded before polling starts so that the poll and clearTemporarySounds can find
            // them.
            soundLoadID = _soundPool.load(path, 1);

            _soundMap.put(systemSoundID, soundLoadID);
            _soundLoadStatus.put(soundLoadID, NOT_LOADED_YET);
            if (App.LogToConsole) Log.d(TAG, "playSound(): Added systemSoundID " + systemSoundID + " to sound pool, soundLoadID=" + soundLoadID
                    + ", uri=" + uri + ", path=" + path);
            playSoundAfterItLoads(soundLoadID, systemSoundID, uri, path);
        } else {
            playSoundNow(soundLoadID, systemSoundID);
        }
    }

    /**
     * Polls the load status on a Handler every 50 ms, starting 50 ms after the call, for up to 5
     * s. For example, a load that finishes at 130 ms is seen on the third check at about 150 ms
     * and played then.
     */
    private static void playSoundAfterItLoads(
            final Integer soundLoadID,
            final int systemSoundID,
            final Uri uri,
            final String path) {

        if (App.LogToConsole) Log.d(TAG, "playSoundAfterItLoads(): soundLoadID=" + soundLoadID
                + ", systemSoundID=" + systemSoundID
                + ", uri=" + uri
                + ", path=" + path);

        final long TIMEOUT_LIMIT = 5 * 1000;
        final int INITIAL_POSTING_DELAY = 50;
        final int POSTING_DELAY = 50;
        // new Handler() binds to the calling thread's Looper, so the caller must be on a thread
        // that has one, and the polling runs on that thread.
        final Handler handler = new Handler();
        final long timeLimit = System.currentTimeMillis() + TIMEOUT_LIMIT;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Integer loadStatus = _soundLoadStatus.get(soundLoadID);

                // Keep polling until the load completes or the time limit is reached.
                if (loadStatus != null && !loadStatus.equals(NOT_LOADED_YET) || System.currentTimeMillis() >= timeLimit) {

                    if (loadStatus != null && !loadStatus.equals(NOT_LOADED_YET)) {
                        if (App.LogToConsole) Log.d(TAG, "playSoundAfterItLoads() -> run(): Load complete after "
                                + (TIMEOUT_LIMIT - (timeLimit - System.currentTimeMillis())) + " ms"
                                + " for soundLoadID " + soundLoadID
                                + ", SystemSoundID=" + systemSoundID
                                + ", uri=" + uri
                                + ", path=" + path);

                    } else {
                        LogUtil.logWarning(TAG, "playSoundAfterItLoads() -> run(): Warning - soundLoadID " + soundLoadID + " still loading after 5 seconds."
                                + "  SystemSoundID=" + systemSoundID
                                + ", uri=" + uri
                                + ", path=" + path);
                    }

                    // Play is attempted even after a timeout; if the sample still isn't ready,
                    // play returns 0 and playSoundNow logs it.
                    playSoundNow(soundLoadID, systemSoundID);

                } else {
                    // Reposts the same runnable, so the captured deadline carries across every
                    // retry.
                    handler.postDelayed(this, POSTING_DELAY);
                }
            }
        }, INITIAL_POSTING_DELAY);
    }

    // Play sound now.  Assumes sound has already been loaded into SoundPool.
    private static void playSoundNow(Integer soundLoadID, int systemSoundID) {
        if (App.LogToConsole) Log.d(TAG, "playSoundNow(): soundLoadID=" + soundLoadID
                + ", systemSoundID=" + systemSoundID);
        // Full volume on both channels, priority 1, no loop and normal rate. The stream id is kept
        // so clear can stop it; 0 means the play failed.
        _streamID = _soundPool.play(soundLoadID, 1.0f, 1.0f, 1, 0, 1.0f);
        if (_streamID == 0) {
            LogUtil.logError(TAG, "playSoundNow(): SoundPool failed for soundLoadID " + soundLoadID
                    + ", systemSoundID " + systemSoundID);
        }
    }

    /**
     * Play the sound used when a new unread chat message is received.
     */
    public static void playNewUnreadChatSound() {

        // "None" means complete silence, with neither a sample nor the tone.
        if (App.ChatNotificationSoundID == SoundUtil.SOUND_ID_NONE) return;

        // The initial load ID means no chat sample is loaded, so the tone is played instead.
        if (_chatNotificationSound_LoadID != INITIAL_CHAT_NOTIFICATION_SOUND_LOAD_ID) {
            // Play returns 0 when the sample failed or hasn't finished loading, which triggers the
            // tone fallback below.
            _streamID = _soundPool.play(_chatNotificationSound_LoadID, 1.0f, 1.0f, 1, 0, 1.0f);
            if (_streamID == 0) {
                LogUtil.logError(TAG, "playNewUnreadChatSound(): SoundPool failed - falling back to using ToneGenerator instead");
                playTone();
            }
        } else {
            playTone();
        }
    }

    public static void playTone() {
        if (App.LogToConsole) Log.d(TAG, "playTone()");
        // Uses the alarm stream at volume 100, the top of ToneGenerator's 0 to 100 range.
        if (_toneGenerator == null) _toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
        _toneGenerator.startTone(37);
    }

    /**
     * Clear all temporarily loaded sounds (except for the chat notification sound).
     */
    public static void clearTemporarySounds() {
        // Unloads only sounds whose recorded status is LOADED_SUCCESSFULLY, leaving the chat
        // sample and any sound still loading, failed or without a status in the maps.
        if (App.LogToConsole) Log.d(TAG, "clearTemporarySounds():"
                + " _chatNotificationSound_LoadID = " + _chatNotificationSound_LoadID
                + ", App.ChatNotificationSoundID = " + App.ChatNotificationSoundID);

        Integer soundLoadID;
        Integer systemSoundID;
        Integer loadStatus;

        Iterator<Integer> iterator = _soundMap.keySet().iterator();

        while (iterator.hasNext()) {
            systemSoundID = iterator.next();
            soundLoadID = _soundMap.get(systemSoundID);
            // Integer compared with int unboxes, so this is a numeric comparison of load ids.
            if (soundLoadID == _chatNotificationSound_LoadID) continue;
            loadStatus = _soundLoadStatus.get(soundLoadID);
            if (loadStatus == null) continue;
            if (loadStatus.equals(LOADED_SUCCESSFULLY)) {
                if (App.LogToConsole) Log.d(TAG, "clearTemporarySounds(): Unloading sound for soundLoadID " + soundLoadID + " from SoundPool.  systemSoundID=" + systemSoundID);
                // A false result only logs; the entries are removed either way, so a later
                // playSound loads the file again.
                if (!_soundPool.unload(soundLoadID)) {
                    LogUtil.logDebug(MWLogSubType.Sound,
                            TAG, "clearTemporarySounds(): Unload of sound for soundLoadID " + soundLoadID + " failed."
                                    + "  Already unloaded previously (by system?)."
                                    + "  SystemSoundID=" + systemSoundID);
                }
                _soundLoadStatus.remove(soundLoadID);
                // Removing through the iterator avoids the ConcurrentModificationException that
                // removing from the map directly would raise mid-iteration.
                iterator.remove();
            }
        }
    }

    /**
     * Releases the pool and tone generator and empties the maps. After this, initSoundPool and
     * setChatNotificationSound must run again before pooled sounds can play.
     */
    public static void clear() {
        LogUtil.logInformation(MWLogSubType.Sound, TAG, "clear()");
        if (_soundPool != null) {
            // Stops the last started stream before release.
            if (_streamID != 0) _soundPool.stop(_streamID);
            // The listener is detached before release, so no late load callback writes into the
            // maps after they are cleared.
            _soundPool.setOnLoadCompleteListener(null);
            _soundPool.release();
            _soundPool = null;
        }

        if (_soundMap != null) {
            _soundMap.clear();
        }

        if (_soundLoadStatus != null) {
            _soundLoadStatus.clear();
        }

        // With the pool gone, the initial load ID makes playNewUnreadChatSound use the tone and not
        // touch the pool.
        _chatNotificationSound_LoadID = INITIAL_CHAT_NOTIFICATION_SOUND_LOAD_ID;

        // playTone creates a new generator on its next call.
        if (_toneGenerator != null) {
            _toneGenerator.release();
            _toneGenerator = null;
        }
    }
}
