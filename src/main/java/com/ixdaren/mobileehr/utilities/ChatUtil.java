/*
 * Chat helpers built on Realm. They create and read the single ChatInfo row that holds the sync
 * state, look up messages, and classify messages as received, sent, unread or undelivered.
 * chatSyncNeeded stamps the time a sync was requested and calls startChatSync unless a sync with
 * the current session token is already running. startChatSync stores the token and the running
 * status and then starts ChatSyncService. Each method that opens its own Realm closes it in a
 * finally block and cancels any transaction still open.
 */
package com.ixdaren.mobileehr.utilities;

import android.content.Intent;
import android.content.res.Resources;

import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.communications.ChatSyncService;
import com.ixdaren.mobileehr.components.ChatIconDrawable;
import com.ixdaren.mobileehr.dto.ChatMessageDTO;
import com.ixdaren.mobileehr.model.realm.ChatInfo;
import com.ixdaren.mobileehr.model.realm.ChatMessage;

import io.realm.Realm;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Date;

public final class ChatUtil {
    private static final String TAG = LogUtil.makeTag(ChatUtil.class);

    public static void createChatInfoInRealmIfNotExists() {
        // The existence check runs inside the write transaction. Realm serializes writers, so no
        // other thread can insert a ChatInfo between the check and the copy.
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            if (getChatInfo(realm) == null)
                realm.copyToRealm(new ChatInfo()).setSyncStatus("not run");
            realm.commitTransaction();
        } finally {
            // This is only reached with an open transaction if something threw before the commit,
            // so a partial write is rolled back.
            if (realm.isInTransaction()) realm.cancelTransaction();
            realm.close();
        }
    }

    public static ChatInfo getChatInfo(Realm realm) {
        // Reads the row whose id is 1. It returns null if that row does not exist.
        return realm.where(ChatInfo.class).equalTo("id", 1).findFirst();
    }

    public static ChatMessage getMessageByID(long uniqueID, Realm realm) {
        return realm.where(ChatMessage.class).equalTo("uniqueID", uniqueID).findFirst();
    }

    /**
     * Counts instead of loading an object, and is true for any number of matches, duplicates
     * included.
     */
    public static boolean messageExists(long uniqueID, Realm realm) {
        return realm.where(ChatMessage.class).equalTo("uniqueID", uniqueID).count() > 0;
    }

    public static void chatSyncNeeded() {
        if (!App.isChatEnabled())
            LogUtil.logInformation(MWLogSubType.Chat, TAG, "chatSyncNeeded(): ignoring because chat is not enabled");
        else {
            LogUtil.logInformation(MWLogSubType.Chat, TAG, "chatSyncNeeded()");
            Realm realm = Realm.getDefaultInstance();
            try {
                ChatInfo chatInfo = ChatUtil.getChatInfo(realm);
                realm.beginTransaction();
                if (chatInfo == null) {
                    // The method declares no throws clause, so MEHRException is unchecked. It
                    // reaches the caller after the finally block has cancelled the open
                    // transaction.
                    throw new MEHRException("ChatInfo obj does not exist in realm db");
                } else {
                    chatInfo.setSyncNeeded(new Date());
                }
                realm.commitTransaction();
                // if not already running, try to start it
                if (chatInfo.getSyncSessionToken() != null &&
                        chatInfo.getSyncSessionToken().equals(App.getSessionToken()) &&
                        chatInfo.getSyncStatus() != null &&
                        chatInfo.getSyncStatus().equals("running")
                    ) {
                    LogUtil.logInformation(MWLogSubType.Chat, TAG, "chatSyncNeeded(): already running");
                } else {
                    startChatSync(App.getSessionToken());
                }
            } finally {
                if (realm.isInTransaction()) realm.cancelTransaction();
                realm.close();
            }
        }
    }

    /**
     * The token and the "running" status are committed before the service is started. If the start
     * then fails, the stored status is set back to "not run".
     */
    public static void startChatSync(String sessionToken) {
        LogUtil.logInformation(MWLogSubType.Chat, TAG, "startChatSync()");
        Realm realm = Realm.getDefaultInstance();
        try {
            ChatInfo chatInfo = ChatUtil.getChatInfo(realm);
            realm.beginTransaction();
            if (chatInfo == null) {
                throw new MEHRException("ChatInfo object not found in realm db");
            } else {
                chatInfo.setSyncSessionToken(sessionToken);
                chatInfo.setSyncStatus("running");
            }
            realm.commitTransaction();
            Intent syncService = new Intent(App.AppContext, ChatSyncService.class);
            syncService.setAction("com.ixdaren.mobileehr.chatsyncservice.intentAction.SYNC_CHAT_MESSAGES");
            syncService.putExtra(
                    "com.ixdaren.mobileehr.IntentExtra.SESSION_TOKEN",
                    chatInfo.getSyncSessionToken()
            );
            // startService returns null when no matching service is found. That case is turned
            // into an exception so the catch blocks below reset the status.
            if (App.AppContext.startService(syncService) == null) {
                throw new MEHRException("Error starting " +
                        syncService.getComponent()
                        + " with action " +
                        syncService.getAction()
                );
            }
        } catch (IllegalStateException ex) {
            LogUtil.logWarning(TAG, "startChatSync(): Warning - Unable to start ChatSyncService - " + ex.getMessage());
            markSyncNotRunning(realm);
        } catch (Exception ex) {
            LogUtil.logException(TAG, "startChatSync(): Error starting ChatSyncService - " + ex.getMessage(), ex);
            markSyncNotRunning(realm);
        } finally {
            if (realm.isInTransaction()) realm.cancelTransaction();
            realm.close();
        }
    }

    private static void markSyncNotRunning(Realm realm) {
        try {
            // Realm does not allow nested transactions, so a transaction the caller left open is
            // cancelled before the reset transaction begins.
            if (realm.isInTransaction()) realm.cancelTransaction();
            ChatInfo chatInfo = getChatInfo(realm);
            if (chatInfo != null) {
                realm.beginTransaction();
                chatInfo.setSyncStatus("not run");
                realm.commitTransaction();
            }
        } catch (Exception ex) {
            LogUtil.logException(TAG, "startChatSync(): Error resetting sync status - " + ex.getMessage(), ex);
        }
    }

    public static boolean isReceivedMessage(@NotNull ChatMessage msg) {
        return !msg.isFromClient();
    }
    
    public static boolean isReceivedUnreadMessage(@NotNull ChatMessage msg) {
        // The same condition as the query in initChatIcon: not sent by the client and no read
        // date.
        return isReceivedMessage(msg) && msg.getDateReadByRecipient() == null;
    }
    
    public static boolean isSentMessage(@NotNull ChatMessage msg) {
        return !isReceivedMessage(msg);
    }
    
    /**
     * True when the server has no receipt and either the send failed or the time since send was
     * pressed is above 5 * 60000 = 300000.
     */
    public static boolean isUndeliveredMessage(@NotNull ChatMessage msg) {
        return msg.getDateReceivedByServer() == null &&
                (
                        msg.getDateSendFailed() != null ||
                                DateTimeUtil.timeDifference(msg.getDateSendWasPressed(), new Date()) > 5 * 60000
                );
    }

    @Nullable
    public static String substringOfMessageIfInMMTEST(@NotNull ChatMessageDTO message) {
        return substringOfMessageIfInMMTEST(message.MessageText);
    }

    @Nullable
    public static String substringOfMessageIfInMMTEST(@NotNull ChatMessage message){
        return substringOfMessageIfInMMTEST(message.getMessageText());
    }

    /**
     * For example, with len 10, "Hello world!" becomes "Hello worl...", which is 13 characters. A
     * null message throws.
     */
    public static String substringOfMessage(String message, int len) {
        if (message.length() > len) {
            // Message is long, give snippet
            message = message.substring(0, len) + "...";
        }
        return message;
    }

    @Nullable
    private static String substringOfMessageIfInMMTEST(String MessageText) {
        return "";
    }

    @NotNull
    public static ChatIconDrawable initChatIcon(@NotNull Resources resources,
                                                @NotNull Realm realm) {
        // Same as the overload below, with an empty content description.
        return initChatIcon(resources, realm, "");
    }

    @NotNull
    public static ChatIconDrawable initChatIcon(@NotNull Resources resources,
                                                @NotNull Realm realm,
                                                String contentDescription) {
        ChatIconDrawable drawable = new ChatIconDrawable(resources, contentDescription);
        // The badge listener gets a live async query of received messages that have no read date.
        // Results arrive later, and later changes are delivered as they happen.
        drawable.initBadgeChangeListener(realm.where(ChatMessage.class)
                .equalTo("isFromClient", false)
                .isNull("dateReadByRecipient").findAllAsync());
        return drawable;
    }
}
