package com.ixdaren.mobileehr.communications;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.app.ChatActivity;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.common.MWLogger;
import com.ixdaren.mobileehr.dto.ChatMessageDTO;
import com.ixdaren.mobileehr.dto.MessageReadDTO;
import com.ixdaren.mobileehr.model.realm.ChatInfo;
import com.ixdaren.mobileehr.model.realm.ChatMessage;
import com.ixdaren.mobileehr.model.realm.ChatSettings;
import com.ixdaren.mobileehr.utilities.ChatUtil;
import com.ixdaren.mobileehr.utilities.DateTimeUtil;
import com.ixdaren.mobileehr.utilities.DeviceUtil;
import com.ixdaren.mobileehr.utilities.JSONUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.SoundUtil;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background service to sync chat messages between client and server.
 * sessionToken passed in intent must match the App's current sessionToken to run.
 */
public class ChatSyncService extends IntentService {

    /********************************************************************
     *                  public static members
     ********************************************************************/
    public static class Status {
        /**
         * These are the values stored as ChatInfo's sync status. This class writes only SUCCEEDED
         * and FAILED.
         */
        public static final String NOT_RUN = "not run";
        public static final String RUNNING = "running";
        public static final String SUCCEEDED = "succeeded";
        public static final String FAILED = "failed";
    }

    // intent values
    public static class IntentAction {
        public static final String SYNC_CHAT_MESSAGES = "com.ixdaren.mobileehr.chatsyncservice.intentAction.SYNC_CHAT_MESSAGES";
    }

    /********************************************************************
     *                  private static members
     ********************************************************************/
    private static final String TAG = LogUtil.makeTag(ChatSyncService.class);
    private static final String WORKER_THREAD_NAME = TAG;
    /**
     * The field is static so the value outlives the service instance. It is set true on a failed
     * server sync and read by the next run's client queries.
     */
    private static boolean _hadSyncChatError;
    /**
     * It starts true, so the first run in a process uses the widened selection. It is set again on
     * a session renewal and cleared once a run finishes its server call.
     */
    public static boolean _firstRun = true;


    /********************************************************************
     *                  private instance members
     ********************************************************************/
    private Realm _realm = null;
    private MWLogger _logger = null;


    /********************************************************************
     *                           methods
     ********************************************************************/
    /**
     *  Default Constructor.
     */
    public ChatSyncService() {
        super(WORKER_THREAD_NAME);
    }



    /**
     *  Handle incoming intent requests from client activity.
     *
     * @param intent Intent object containing request info from client activity
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService handles intents one at a time on one worker thread, so two syncs from this
        // service never overlap. Requests without a token, or for a different session, are dropped
        // before any renewal call.
        String action, intentSessionToken;
        boolean sessionTokenChanged;

        try {
            // check if intent is for us and has sessionToken
            if (intent == null) {
                LogUtil.logInformation(MWLogSubType.Chat, TAG, "onHandleIntent(): intent param is null - ignored");
                return;
            }

            action = intent.getAction();

            if (action == null) {
                LogUtil.logError(TAG, "onHandleIntent(): Error - action is null");
                return;
            }

            intentSessionToken = intent.getStringExtra("com.ixdaren.mobileehr.IntentExtra.SESSION_TOKEN");

            if (TextUtils.isEmpty(intentSessionToken)) {
                String msg = "onHandleIntent(): Error - intentSessionToken is empty - intent with action " + intent.getAction() + " will not be run";
                LogUtil.logError(TAG, msg);
                return;
            }

            // ignore requests made for a session that is no longer current
            if (!intentSessionToken.equals(App.getSessionToken())) {
                String msg = "onHandleIntent(): Warning - intentSessionToken does not match current sessionToken - request ignored for action " + action;
                LogUtil.logWarning(TAG, msg);
                return;
            }

            // renew the sessionToken if needed
            String sessionToken = WebServiceUtil.renewSessionIfExpired(intentSessionToken);

            sessionTokenChanged = !intentSessionToken.equals(sessionToken);

            LogUtil.logInformation(MWLogSubType.Chat, TAG, "onHandleIntent(): action = " + action);

            if (action.equals(IntentAction.SYNC_CHAT_MESSAGES)) {
                // Before this call _firstRun is set, so both client queries take the first-run
                // path, which does not filter by session token.
                if (sessionTokenChanged) {
                    // pass the token that started the sync so messages from both the old and the renewed session are synced
                    _firstRun = true;
                    syncChatMessages(sessionToken, intentSessionToken);
                } else {
                    // send null for the sessionToken that started the sync.  syncChatMessages will only sync available messages for current sessionToken
                    syncChatMessages(sessionToken, null);
                }
            } else {
                String msg = "onHandleIntent(): Error - unrecognized action '" + action + "' - intent ignored";
                LogUtil.logError(TAG, msg);
            }

        } catch (Exception ex) {
            // Exceptions here, including from session renewal, are logged and the intent is
            // dropped. No sync runs and no log is uploaded for it.
            LogUtil.logException(TAG, "onHandleIntent(): Error handling intent request - " + ex.getMessage(), ex);
        }
    }


    /**
     * Sync chat message data between client and server.
     *
     * @param sessionToken Token identifying logged-in user.
     * @param intentSessionToken Session token passed in intent.
     */
    private void syncChatMessages(String sessionToken, String intentSessionToken) {
        // This runs on the service's worker thread. sessionToken is the token to send and to
        // compare for cancellation. intentSessionToken is non-null only when the session was
        // renewed, and is passed to the client queries. The log upload in the outer finally runs
        // on every path, including the early returns.
        ChatInfo chatInfo;
        List<ChatMessageDTO> newMessagesFromClient;
        List<MessageReadDTO> readMessagesFromClient;
        List<ChatMessageDTO> newMessagesFromServer;
        List<MessageReadDTO> readMessagesFromServer;

        try {
            // init logger if necessary
            if (_logger == null)
               _logger = new MWLogger(true);

            _logger.logDebug(MWLogSubType.Chat, TAG, "syncChatMessages(): started");

            // get default instance of Realm DB.
            _realm = Realm.getDefaultInstance();

            try {
                // get the state variable indicating date data was last changed and synced
                chatInfo = ChatUtil.getChatInfo(_realm);

                if (chatInfo == null) {
                    // Without the ChatInfo record there is no skip test or status bookkeeping, so
                    // the run stops before touching any message.
                    throw new MEHRException("ChatInfo object does not exist in realm db");
                }

                // if sessionToken is missing, user is not logged in - cancel chat sync
                if (shouldCancelChatSync(sessionToken, App.getSessionToken(), "syncChatMessages()"))
                    return;

                // if syncNeeded date is defined and is not greater that syncLastRan date then no reason to run
                if (chatInfo.getSyncLastRan() != null &&
                    (chatInfo.getSyncNeeded() == null || chatInfo.getSyncNeeded().compareTo(chatInfo.getSyncLastRan()) <= 0)) {

                    // The skip happens only when a previous run recorded syncLastRan and
                    // syncNeeded is unset or not later than it. The very first run, with
                    // syncLastRan null, always syncs. The status is still written as SUCCEEDED, so
                    // a skipped run reads as complete.
                    _realm.beginTransaction();
                    chatInfo.setSyncStatus(Status.SUCCEEDED);
                    _realm.commitTransaction();

                    _logger.logDebug(MWLogSubType.Chat, TAG, "syncChatMessages(): SyncNeeded not updated since last sync - ending successfully without syncing or re-submitting");
                    return;
                }

                // record last ran date
                _realm.beginTransaction();
                // This is recorded before talking to the server. A syncNeeded date set while this
                // run is in progress is then later than syncLastRan, so the next run syncs instead
                // of returning early.
                chatInfo.setSyncLastRan(new Date());
                _realm.commitTransaction();

                // get messages sent by user from phone db that are not received by server yet
                newMessagesFromClient = getNewMessagesFromClient(intentSessionToken);

                // get messages read by user from phone db that are not received by server yet
                readMessagesFromClient = getReadMessagesFromClient(intentSessionToken);

                // if sessionToken is missing, user is not logged in - cancel chat sync
                if (shouldCancelChatSync(sessionToken, App.getSessionToken(), "syncChatMessages()"))
                    return;

                // init receptacles for messages retrieved from server
                newMessagesFromServer = new ArrayList<>();
                readMessagesFromServer = new ArrayList<>();

                // sync chat messages with server, retrying if necessary
                _hadSyncChatError = false;
                // _hadSyncChatError was cleared just above, after getNewMessagesFromClient and
                // getReadMessagesFromClient had already run. Those queries saw the value left by
                // the previous run, so a failure in one run widens the message selection of the
                // next run only.
                if (callSyncChatMessagesWithRetries(newMessagesFromClient, readMessagesFromClient, newMessagesFromServer, readMessagesFromServer, sessionToken)) {

                    // The order below matters. Server messages are saved before read dates are
                    // applied and before notifying, so getMessageByID finds the new records and a
                    // message already read elsewhere has its read date before notifyUserOfNewChat
                    // checks it. An exception in any step, for example a JSONException from
                    // getChatSettingsOfProviders, skips the SUCCEEDED write and the restart below,
                    // while commits from earlier steps stay.
                    _logger.logDebug(MWLogSubType.Chat, TAG, "syncChatMessages(): newMessagesFromServer=" + newMessagesFromServer.size() +
                            ", readMessagesFromServer=" + readMessagesFromServer.size());

                    // save new messages from server
                    saveNewMessages(newMessagesFromServer);

                    // update 'read by' dates from server
                    updateReadMessages(readMessagesFromServer, new ArrayList<MessageReadDTO>());

                    // mark received messages so they aren't resubmitted
                    updateDateReceivedByServerInMessages(newMessagesFromClient);

                    // record server receipt of read message receipts marked as pending
                    updateDateServerReceivedReadReceipt(readMessagesFromClient);

                    // update chat settings of providers
                    getChatSettingsOfProviders(sessionToken);

                    // notify user of any messages for them - by Toast
                    notifyUserOfNewChat(newMessagesFromServer);

                    // record it has succeeded
                    _realm.beginTransaction();
                    chatInfo.setSyncStatus(Status.SUCCEEDED);
                    _realm.commitTransaction();

                    // kick off chat sync again
                    if (!shouldCancelChatSync(sessionToken, App.getSessionToken(), "syncChatMessages()")) {
                        // Another sync is requested only after a successful run. A failed run, a
                        // skipped run, an exception or a session change requests none.
                        startChatSyncAgain(sessionToken);
                    }
                } else  {
                    // On the failure path the messages just offered are stamped with
                    // dateSendFailed, which keeps them out of normal later runs. The error flag
                    // set here lets the next run retry them anyway.
                    _hadSyncChatError = true;

                    // update messages from client so client knows they failed to send
                    updateDateSendFailedInMessages(newMessagesFromClient);

                    // update status
                    _realm.beginTransaction();
                    chatInfo.setSyncStatus(Status.FAILED);
                    _realm.commitTransaction();
                }

                // first run is over
                _firstRun = false;

                // _firstRun has just been cleared on both the success and failure paths. An early
                // return or an exception leaves it set, so the next run still uses the first-run
                // selection.
                _logger.logDebug(MWLogSubType.Chat, TAG, "syncChatMessages(): finished");

            } finally {
                // ensure hanging transaction from an exception is cancelled
                if (_realm.isInTransaction()) {
                    // Cancelling an open transaction lets close() run after an exception thrown
                    // mid-write, and discards the partial write instead of committing it.
                    _realm.cancelTransaction();
                }

                // close the realm connection
                _realm.close();
                // Helper methods use _realm directly, so they may only be called inside this try
                // block. From here on it is null.
                _realm = null;
            }

        } catch (Exception ex) {
            // Any exception, including a JSONException from parsing a server reply, ends here. No
            // status is written for it.
            _logger.logException(TAG, "syncChatMessages(): Error syncing chat data - " + ex.getMessage(), ex);
        } finally {
            // always upload the sync logs when done
            uploadSyncChatLogs(sessionToken);
        }
    }


    /**
     * Start sync.
     *
     @param sessionToken Token identifying logged-in user.
     */
    private void startChatSyncAgain(String sessionToken) {
        _logger.logAll(MWLogSubType.Chat, TAG, "startChatSyncAgain()");
        ChatUtil.startChatSync(sessionToken);
    }


    /**
     *  If sync is running for a session that is no longer active then it should be aborted immediately.
     *
     * @param sessionTokenWhenStarted Session token value when sync first started.
     * @param sessionTokenNow  Session token value to compare.
     * @param methodName Name of calling method, for messages.
     */
    private boolean shouldCancelChatSync(String sessionTokenWhenStarted, String sessionTokenNow, String methodName) {
        // if sessionToken is missing, user is not logged in
        if (TextUtils.isEmpty(sessionTokenNow)) {
            // The logout test comes before the comparison, so an empty current token is reported
            // as a logout, never as a session change.
            String msg = methodName + ": Warning - cancelling chat sync because user logged out";
            _logger.logWarning(TAG, msg);
            return true;
        }

        // if user switched sessions, then whatever was going on before now is of no interest
        else if (!sessionTokenWhenStarted.equals(sessionTokenNow)) {
            // sessionTokenWhenStarted must be non-null, since equals is called on it. Callers pass
            // the sync's token, so any change of App.getSessionToken() during the run, including a
            // new login, cancels it.
            String msg = methodName + ": Warning - cancelling chat sync because session changed";
            _logger.logWarning(TAG, msg);

            if (App.LogToConsole) {
                Log.d(TAG, methodName + ":   chatSyncSessionToken differs from compareSessionToken");
            }

            return true;
        }

        return false;
    }


    /**
     * Get list of messages sent by user from Realm db that are not received by server yet.
     *
     @return List of ChatMessageDTO objects.
     */
    private List<ChatMessageDTO> getNewMessagesFromClient(String intentSessionToken) {
        RealmResults<ChatMessage> results;
        List<ChatMessageDTO> newMessages;

        _logger.logDebug(MWLogSubType.Chat, TAG, "getNewMessagesFromClient(): started");

        // look for messages from client that have not yet been received by server
        RealmQuery<ChatMessage> query = _realm.where(ChatMessage.class)
                                              .isNull("dateReceivedByServer");

        // don't resubmit messages that are already marked as failed, except on first run or after a sync error
        if (!_firstRun && !_hadSyncChatError) {
            // In a normal run, messages already stamped with dateSendFailed are left alone. They
            // are picked up again only by a first run or by the run after a failure.
            query.isNull("dateSendFailed");

            // only send messages for the current sessionToken, or the sessionToken that started the sync if given
            if (intentSessionToken == null) {
                query.equalTo("sessionToken", App.getSessionToken());
            } else {
                query.beginGroup()
                        .equalTo("sessionToken", App.getSessionToken())
                     .or()
                        .equalTo("sessionToken", intentSessionToken)
                    .endGroup();
            }

        } else {
            _logger.logDebug(MWLogSubType.Chat, TAG, "getNewMessagesFromClient(): First run.  Checking for recent, unsent messages.");

            // This branch runs on a first run or after a failed run. Neither the dateSendFailed
            // filter nor the sessionToken filter applies, so unsent messages from any session are
            // retried if send was pressed within the last 24 hours. For a sync at 10:00, that
            // covers messages pressed after 10:00 the previous day.
            query.greaterThan("dateSendWasPressed", DateTimeUtil.addHours(new Date(), -24));  // 24 hour lookback for any unsent messages
        }

        // Sorting by dateSendWasPressed makes the array sent to the server list messages in the
        // order the user pressed send.
        results = query.sort("dateSendWasPressed")
                       .findAll();

        // convert Realm ChatMessage-object list to DTO list
        newMessages = new ArrayList<>(results.size());

        for (ChatMessage message : results) {
            newMessages.add(new ChatMessageDTO(message));
        }

        _logger.logDebug(MWLogSubType.Chat, TAG, "getNewMessagesFromClient(): finished - newMessages: " + newMessages.size());

        return newMessages;
    }


    /**
     * Get list of messages read by user from Realm db whose read-receipts are not received by server yet.
     *
     @return List of MessageReadDTO objects.
     */
    private List<MessageReadDTO> getReadMessagesFromClient(String intentSessionToken) {
        // This selects only incoming messages (isFromClient false) that the user has read but
        // whose receipt the server has not confirmed. Unlike getNewMessagesFromClient, no 24-hour
        // limit applies.
        RealmResults<ChatMessage> results;
        List<MessageReadDTO> readMessages;

        _logger.logDebug(MWLogSubType.Chat, TAG, "getReadMessagesFromClient(): started");

        if (App.LogToConsole) {
            Log.d(TAG, "getReadMessagesFromClient(): _realm.isAutoRefresh()=" + _realm.isAutoRefresh());
        }

        // look for received messages read by the user whose read-receipts have not yet been received by server
        RealmQuery<ChatMessage> query = _realm.where(ChatMessage.class)
                                              .equalTo("isFromClient", false)
                                              .isNull("dateServerReceivedReadReceipt")
                                              .isNotNull("dateReadByRecipient");

        // include messages from older sessions only on first run or after a sync error
        if (!_firstRun && !_hadSyncChatError) {
            // only send read-receipts for the current sessionToken, or the sessionToken that started the sync if given
            if (intentSessionToken == null) {
                query.equalTo("sessionToken", App.getSessionToken());
            } else {
                query.beginGroup()
                        .equalTo("sessionToken", App.getSessionToken())
                     .or()
                        .equalTo("sessionToken", intentSessionToken)
                     .endGroup();
            }
        } else {
            _logger.logDebug(MWLogSubType.Chat, TAG, "getReadMessagesFromClient(): First run or recent errors.  Including unsent messages from older sessions whose read-receipts have not yet been received by server.");
        }

        results = query.findAll();

        // convert Realm ChatMessage-object list to DTO list
        readMessages = new ArrayList<>(results.size());

        for (ChatMessage message : results) {
            readMessages.add(new MessageReadDTO(message));
        }

        _logger.logDebug(MWLogSubType.Chat, TAG, "getReadMessagesFromClient(): finished - readMessages: " + readMessages.size());

        return readMessages;
    }


    /**
     *  Synchronize local Realm database with server, retrying on failure.
     *
     @param newMessagesFromClient List of new messages recorded on the client.
     @param readMessagesFromClient List of read messages from the client.
     @param newMessagesFromServer List of new messages recorded on the server (recipient is same as current user).
     @param readMessagesFromServer List of read messages from the server.
     @param sessionToken Token unique to current logged-in user.
     @return True if successful, else false.
     */
    private boolean callSyncChatMessagesWithRetries(List<ChatMessageDTO> newMessagesFromClient,
                                                    List<MessageReadDTO> readMessagesFromClient,
                                                    List<ChatMessageDTO> newMessagesFromServer,
                                                    List<MessageReadDTO> readMessagesFromServer,
                                                    String sessionToken) throws JSONException {
        // This makes at most three calls, passing timeouts of 15, 30 and 45 seconds. Between
        // attempts it sleeps 3 seconds when online or 10 when offline. Offline worst case: 15 + 10
        // + 30 + 10 + 45 = 110 seconds. A logout or session change stops it early with false. A
        // JSONException from a reply is not retried; it propagates to the caller.
        int attemptCount = 0;
        boolean ok = false;
        final int MAX_ATTEMPT_COUNT = 3;
        final int MILLISEC_IN_SEC = 1000;
        int sleepMillisec;

        _logger.logDebug(MWLogSubType.Chat, TAG, "callSyncChatMessagesWithRetries(): started.  newMessagesFromClient=" + newMessagesFromClient.size() + ", readMessagesFromClient=" + readMessagesFromClient.size());

        // make timeout greater on each retry
        int timeoutMillisec = MILLISEC_IN_SEC * 15;   // start with timeout of 15 seconds

        while (attemptCount < MAX_ATTEMPT_COUNT) {
            attemptCount++;

            // call web service - returns true on success
            ok = callSyncChatMessages(newMessagesFromClient, readMessagesFromClient, newMessagesFromServer, readMessagesFromServer, sessionToken, timeoutMillisec);

            _logger.logDebug(MWLogSubType.Chat, TAG, "callSyncChatMessagesWithRetries(): - attempt: " + attemptCount + "  ok: " + ok);

            // Only a successful call leaves the loop with ok true. A cancellation break below
            // leaves ok false, so the caller treats a cancelled sync as failed.
            if (ok) break;

            _logger.logDebug(MWLogSubType.Chat, TAG, "callSyncChatMessagesWithRetries(): - Realm.getGlobalInstanceCount()=" + Realm.getGlobalInstanceCount(_realm.getConfiguration()));

            // no success, so sleep some time and retry.  Sleep time is greater if no network connection.
            sleepMillisec = MILLISEC_IN_SEC * (DeviceUtil.isOnline() ? 3 : 10);

            // if user switched sessionToken (or is now logged out), then sync is no longer of interest
            if (shouldCancelChatSync(sessionToken, App.getSessionToken(), "callSyncChatMessagesWithRetries()"))
                break;

            // There is no sleep after the last attempt; the loop ends straight away.
            if (attemptCount < MAX_ATTEMPT_COUNT) {
                _logger.logDebug(MWLogSubType.Chat, TAG, "callSyncChatMessagesWithRetries(): - chat thread sleeping for " + (sleepMillisec / MILLISEC_IN_SEC) + " second(s)...");

                // sleep in this thread one second at a time checking for session change
                for (int i = 0; i < (sleepMillisec / MILLISEC_IN_SEC); i++) {
                    // Sleeping in one-second slices lets a logout or session change end the wait
                    // within about a second, instead of after the full 3 or 10 seconds.
                    try {
                        Thread.sleep(MILLISEC_IN_SEC); // sleep 1 second
                    } catch (InterruptedException exc) {
                        // The interrupt is logged and dropped, and the loop continues with the
                        // next one-second slice.
                        _logger.logWarning(TAG, "callSyncChatMessagesWithRetries(): Thread interrupted - " + exc.getMessage() + " - ignored");
                    }

                    // if user switched sessionToken (or is now logged out), then stop sleeping
                    if (shouldCancelChatSync(sessionToken, App.getSessionToken(), "callSyncChatMessagesWithRetries()")) {
                        break;
                    }
                }

                _logger.logDebug(MWLogSubType.Chat, TAG, "callSyncChatMessagesWithRetries(): - chat thread woke up -- Realm.getGlobalInstanceCount()=" + Realm.getGlobalInstanceCount(_realm.getConfiguration()));

                // if user switched sessionToken (or is now logged out), then sync is no longer of interest
                if (shouldCancelChatSync(sessionToken, App.getSessionToken(), "callSyncChatMessagesWithRetries()")) {
                    // When cancelled, the timeout increase below is skipped, since no further
                    // attempt follows.
                    break;
                }

                // make timeout greater on each pass
                timeoutMillisec += (MILLISEC_IN_SEC * 15);
            }
        }

        _logger.logDebug(MWLogSubType.Chat, TAG, "callSyncChatMessagesWithRetries(): - finished.  ok=" + ok);

        return ok;
    }


    /**
     * Call server web service to sync message data.
     *
     @param newMessagesFromClient
     @param readMessagesFromClient
     @param newMessagesFromServer
     @param readMessagesFromServer
     @return True if successfully called web service, else false.
     */
    private boolean callSyncChatMessages(List<ChatMessageDTO> newMessagesFromClient,
                                         List<MessageReadDTO> readMessagesFromClient,
                                         List<ChatMessageDTO> newMessagesFromServer,
                                         List<MessageReadDTO> readMessagesFromServer,
                                         String sessionToken, int timeoutMillisec) throws JSONException {
        JSONObject jsonParams, jsonObj;
        String serviceOperation, response;

        serviceOperation = "SyncChatMessages";
        _logger.logDebug(MWLogSubType.Chat, TAG, "callSyncChatMessages(): serviceOperation = SyncChatMessages");

        // store params into JSON obj
        jsonParams = new JSONObject();
        jsonParams.put("sessionToken", sessionToken);
        jsonParams.put("appName", App.AppContext.getString(R.string.internal_app_name));
        jsonParams.put("newMessagesFromClient", JSONUtil.convertCollectionToJSONArray(newMessagesFromClient));
        jsonParams.put("readMessagesFromClient", JSONUtil.convertCollectionToJSONArray(readMessagesFromClient));

        response = WebServiceUtil.callWebServiceViaPOST(serviceOperation, jsonParams, _logger, timeoutMillisec);

        // A null reply, or one starting with "Error :", counts as a failed attempt and adds
        // nothing to the output lists. Any other reply must be a JSON object holding both arrays.
        // Otherwise the JSONException leaves the retry loop.
        if (response == null || response.startsWith("Error :")) {
            return false;
        } else {
            // get SyncChatMessagesResult object from JSON response, then read properties
            jsonObj = new JSONObject(response);

            // read messages from server, if any
            JSONArray jsonNewMsgs = jsonObj.getJSONArray("newMessagesFromServer");

            // The output lists are filled only after the reply has parsed, so a failed attempt
            // leaves no entries behind for the next one.
            for (int i = 0; i < jsonNewMsgs.length(); i++) {
                JSONObject jsonChatMsg = jsonNewMsgs.getJSONObject(i);
                newMessagesFromServer.add(new ChatMessageDTO(jsonChatMsg));
            }

            JSONArray jsonReadMsgs = jsonObj.getJSONArray("readMessagesFromServer");

            for (int i = 0; i < jsonReadMsgs.length(); i++) {
                JSONObject jsonReadMsg = jsonReadMsgs.getJSONObject(i);
                readMessagesFromServer.add(new MessageReadDTO(jsonReadMsg));
            }
        }

        return true;
    }


    /**
     * Add new messages to Realm db *if* not already there.
     *
     @param newMessages
     */
    private void saveNewMessages(final List<ChatMessageDTO> newMessages) {
        _logger.logDebug(MWLogSubType.Chat, TAG, "saveNewMessages(): started - newMessages: " + newMessages.size());

        for(final ChatMessageDTO newChat : newMessages) {
            // if this chat message already exists then skip it to prevent dup records
            if (ChatUtil.messageExists(newChat.UniqueID, _realm)) {
                // The check is by UniqueID, so a message the server sends again, or one already
                // held on this device, is not stored twice.
                _logger.logDebug(MWLogSubType.Chat, TAG, "saveNewMessages(): chat message " + newChat.UniqueID + " already in Realm - save skipped - isFromClient=" + newChat.IsFromClient + ", dateSendWasPressed=" + newChat.DateSendWasPressed);
                continue;
            }

            _logger.logDebug(MWLogSubType.Chat, TAG, "saveNewMessages(): saving uniqueID=" + newChat.UniqueID + " in Realm.  IsFromClient=" +
                                     newChat.IsFromClient + ", DateSendWasPressed=" + newChat.DateSendWasPressed + ChatUtil.substringOfMessageIfInMMTEST(newChat));

            // There is one transaction per message. A failure leaves the earlier messages saved,
            // and executeTransaction cancels the failing one before rethrowing.
            _realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    ChatMessage chatMsg = new ChatMessage();
                    chatMsg.setUniqueID(newChat.UniqueID);
                    chatMsg.setClientUniqueID(newChat.ClientUniqueID);
                    chatMsg.setMessageText(newChat.MessageText);
                    chatMsg.setFromClient(newChat.IsFromClient);
                    chatMsg.setDateReadByRecipient(newChat.DateReadByRecipient);
                    // The read date doubles as the server-receipt date. A message that arrives
                    // already read is therefore never picked up by getReadMessagesFromClient as an
                    // unsent read-receipt. One that arrives unread has both dates null and is
                    // queued once the user reads it on this device.
                    chatMsg.setDateServerReceivedReadReceipt(newChat.DateReadByRecipient);

                    chatMsg.setDateReceivedByServer(newChat.DateReceivedByServer);
                    chatMsg.setDateReceivedByThisDevice(new Date());
                    chatMsg.setDateSendWasPressed(newChat.DateSendWasPressed);
                    chatMsg.setFlags(newChat.Flags);
                    chatMsg.setSenderID(newChat.SenderID);
                    chatMsg.setSenderName(newChat.SenderName);

                    // save entity in Realm db
                    realm.insert(chatMsg);
                }
            });
        }

        _logger.logDebug(MWLogSubType.Chat, TAG, "saveNewMessages(): finished");
    }


    /**
     * Update dateReadByRecipient time in local Realm database with times from server.  List is of read messages sent from server.
     *
     @param readMessages List of message info downloaded from server for which new 'read by' time is available.
     @param receivedMessages List of newly received messages that should cause a notification.
     */
    private void updateReadMessages(List<MessageReadDTO> readMessages, List<MessageReadDTO> receivedMessages) {
        ChatMessage message;

        // This only fills in a missing read date. A date already stored locally is kept even if
        // the server's differs, and each update commits on its own. receivedMessages gets only
        // entries that ChatUtil.isReceivedMessage accepts; the caller passes a new empty list.
        _logger.logDebug(MWLogSubType.Chat, TAG, "updateReadMessages(): started - readMessages: " + readMessages.size());

        // get latest saved state of Realm.  If necessary this ensures message writes by main thread are visible to this (Background) thread.
        _realm.refresh();

        for (MessageReadDTO messageFromServer : readMessages) {
            // if no 'read by' dateTime came from server, then nothing to set here
            if (skipIfDateFromServerIsNull(messageFromServer.DateReadByRecipient, messageFromServer.UniqueID))
                continue;

            // get client db record
            message = ChatUtil.getMessageByID(messageFromServer.UniqueID, _realm);

            // if message not found, then there is a problem somewhere, report it and skip
            if (skipIfMessageNotFoundInRealm(message, messageFromServer.UniqueID))
                continue;

            // if 'read by' time has already been set, then there is a problem somewhere, report it and skip
            if (skipIfMessageAlreadyRead(message.getDateReadByRecipient(), messageFromServer))
                continue;

            _logger.logDebug(MWLogSubType.Chat, TAG, "updateReadMessages(): updating uniqueID=" + message.getUniqueID() + ", dateSendWasPressed=" + message.getDateSendWasPressed() +
                             ", dateReadByRecipient=" + message.getDateReadByRecipient() + ", isFromClient=" + message.isFromClient());

            // update Realm db record with time read by recipient
            _realm.beginTransaction();
            // The checks above guarantee a non-null server date and a local record with no read
            // date, so a stored value is never overwritten or cleared here.
            message.setDateReadByRecipient(messageFromServer.DateReadByRecipient);
            _realm.commitTransaction();

            // save any received messages to list to be used for notifications
            if (ChatUtil.isReceivedMessage(message))
                receivedMessages.add(messageFromServer);
        }

        _logger.logDebug(MWLogSubType.Chat, TAG, "updateReadMessages(): finished.  receivedMessagesUpdated=" + receivedMessages.size());
    }


    /**
     * If the 'message read by' date has already been set, we should not reset it.
     *
     @param dateReadByRecipient already recorded in client db
     @param messageFromServer MessageReadDTO
     @return True if condition matched, else false.
     */
    private boolean skipIfMessageAlreadyRead(Date dateReadByRecipient, MessageReadDTO messageFromServer) {
        if (dateReadByRecipient != null) {
            _logger.logDebug(MWLogSubType.Chat, TAG, "skipIfMessageAlreadyRead(): dateReadByRecipient already has a value in Realm for uniqueID " + messageFromServer.UniqueID +
                                     " - update skipped - value in Realm: " + dateReadByRecipient + ", value from server: " + messageFromServer.DateReadByRecipient);
            return true;
        }
        return false;
    }


    /**
     * Server should always send a valid dateReadByRecipient .  If it doesn't, there is a problem.
     *
     @param dateReadByRecipient
     @return True if condition matched, else false.
     */
    private boolean skipIfDateFromServerIsNull(Date dateReadByRecipient, long UniqueID) {
        if (dateReadByRecipient == null) {
            _logger.logDebug(MWLogSubType.Chat, TAG, "skipIfDateFromServerIsNull(): Warning: dateReadByRecipient == null for MessageReadDTO from server with uniqueID " + UniqueID);
            return true;
        }
        return false;
    }


    /**
     * The message from the server was not found in Realm.
     *
     @param clientMessage
     @param uniqueID
     @return True if condition matched, else false.
     */
    private boolean skipIfMessageNotFoundInRealm(ChatMessage clientMessage, long uniqueID) {
        if (clientMessage == null) {
            _logger.logWarning(TAG, "skipIfMessageNotFoundInRealm(): Warning: chat message not found for uniqueID " + uniqueID);
            return true;
        }
        return false;
    }


    /**
     * Set dateReceivedByServer to now in local Realm database for messages just sent to server successfully.
     *
     @param newMessages List of messages sent to server.
     */
    private void updateDateReceivedByServerInMessages(List<ChatMessageDTO> newMessages) {
        // Confirmed messages are stamped with local time, one transaction each.
        // getNewMessagesFromClient only returns records whose dateReceivedByServer is null, so a
        // record found already stamped was set after that query ran and is kept as it is.
        _logger.logDebug(MWLogSubType.Chat, TAG, "updateDateReceivedByServerInMessages(): started - messages to be updated: " + newMessages.size());

        ChatMessage message;
        final Date rightNow = new Date();

        // get latest saved state of Realm.  If necessary this ensures message writes by main thread are visible to this (Background) thread.
        _realm.refresh();

        for (ChatMessageDTO messageSentToServer : newMessages) {
            // get client db record
            message = ChatUtil.getMessageByID(messageSentToServer.UniqueID, _realm);

            // if message not found, then there is a problem somewhere, report it and skip
            if (skipIfMessageNotFoundInRealm(message, messageSentToServer.UniqueID))
                continue;

            // if 'received by' time has already been set, then there is a problem somewhere, report it and skip
            if (skipIfMessageAlreadyReceivedByServer(message.getDateReceivedByServer(), messageSentToServer.UniqueID))
                continue;

            _logger.logDebug(MWLogSubType.Chat, TAG, "updateDateReceivedByServerInMessages(): updating DateReceivedByServer to " + rightNow +
                                     " for uniqueID=" + message.getUniqueID() + ", DateSendWasPressed=" + message.getDateSendWasPressed() + ", DateReadByRecipient=" + message.getDateReadByRecipient());

            // update Realm db record with time received by server
            _realm.beginTransaction();
            // dateSendFailed is left untouched. It is the non-null dateReceivedByServer that keeps
            // this message out of later client queries.
            message.setDateReceivedByServer(rightNow);
            _realm.commitTransaction();
        }

        _logger.logDebug(MWLogSubType.Chat, TAG, "updateDateReceivedByServerInMessages(): finished");
    }


    /**
     * If the 'message sent and read by server' date has already been set, we should not reset it.
     *
     @param dateReceivedByServer already recorded in client db
     @param uniqueID from server
     @return True if condition matched, else false.
     */
    private boolean skipIfMessageAlreadyReceivedByServer(Date dateReceivedByServer, long uniqueID) {
        if (dateReceivedByServer != null) {
            _logger.logDebug(MWLogSubType.Chat, TAG, "skipIfMessageAlreadyReceivedByServer(): Warning: dateReceivedByServer already has a value in Realm for uniqueID " + uniqueID + " - update skipped");
            return true;
        }
        return false;
    }


    /**
     * Set dateServerReceivedReadReceipt to now in local Realm database for read-receipts just sent to server successfully.
     *
     @param readMessages List of read-receipts sent to server.
     */
    private void updateDateServerReceivedReadReceipt(List<MessageReadDTO> readMessages) {
        // This works like updateDateServerReceivedReadReceipt's sibling for sent messages: a
        // non-null dateServerReceivedReadReceipt removes the message from later
        // getReadMessagesFromClient results.
        _logger.logDebug(MWLogSubType.Chat, TAG, "updateDateServerReceivedReadReceipt(): started - messages to be updated: " + readMessages.size());

        ChatMessage message;
        final Date rightNow = new Date();

        // get latest saved state of Realm.  If necessary this ensures message writes by main thread are visible to this (Background) thread.
        _realm.refresh();

        for (MessageReadDTO messageSentToServer : readMessages) {
            // get client db record
            message = ChatUtil.getMessageByID(messageSentToServer.UniqueID, _realm);

            // if message not found, then there is a problem somewhere, report it and skip
            if (skipIfMessageNotFoundInRealm(message, messageSentToServer.UniqueID))
                continue;

            // if 'dateServerReceivedReadReceipt' time has already been set, then there is a problem somewhere, report it and skip
            if (skipIfServerAlreadyReceivedReadReceipt(message.getDateServerReceivedReadReceipt(), messageSentToServer.UniqueID))
                continue;

            _logger.logDebug(MWLogSubType.Chat, TAG, "updateDateServerReceivedReadReceipt(): updating DateServerReceivedReadReceipt to " + rightNow +
                                     " for UniqueID=" + message.getUniqueID() + ", DateSendWasPressed=" + message.getDateSendWasPressed() + ", DateReadByRecipient=" + message.getDateReadByRecipient());

            // update Realm db record with time read-receipt received by server
            _realm.beginTransaction();
            message.setDateServerReceivedReadReceipt(rightNow);
            _realm.commitTransaction();
        }

        _logger.logDebug(MWLogSubType.Chat, TAG, "updateDateServerReceivedReadReceipt(): finished");
    }


    /**
     * If the 'message read by server' date has already been set, we should not reset it.
     *
     @param dateServerReceivedReadReceipt already recorded in client db
     @param uniqueID from server
     @return True if condition matched, else false.
     */
    private boolean skipIfServerAlreadyReceivedReadReceipt(Date dateServerReceivedReadReceipt, long uniqueID) {
        if (dateServerReceivedReadReceipt != null) {
            _logger.logDebug(MWLogSubType.Chat, TAG, "skipIfServerAlreadyReceivedReadReceipt(): Warning: dateServerReceivedReadReceipt already has a value in Realm for uniqueID " + uniqueID + " - update skipped");
            return true;
        }
        return false;
    }


    /**
     * Set dateSendFailed to now in local Realm database for messages that failed to be sent to server.
     *
     @param newMessages List of messages that failed to send.
     */
    private void updateDateSendFailedInMessages(List<ChatMessageDTO> newMessages) {
        _logger.logDebug(MWLogSubType.Chat, TAG, "updateDateSendFailedInMessages(): started - messages to be updated: " + newMessages.size());

        ChatMessage message;
        final Date rightNow = new Date();

        // get latest saved state of Realm.  If necessary this ensures message writes by main thread are visible to this (Background) thread.
        _realm.refresh();

        for (ChatMessageDTO messageSentToServer : newMessages) {
            // get client db record
            message = ChatUtil.getMessageByID(messageSentToServer.UniqueID, _realm);

            // if message not found, then there is a problem somewhere, report it and skip
            if (skipIfMessageNotFoundInRealm(message, messageSentToServer.UniqueID))
                continue;

            // any dateSendFailed already set is overwritten

            _logger.logDebug(MWLogSubType.Chat, TAG, "updateDateSendFailedInMessages(): updating DateSendFailed to " + rightNow +
                                     " for UniqueID=" + message.getUniqueID() + ", DateSendWasPressed=" + message.getDateSendWasPressed() + ", DateReadByRecipient=" + message.getDateReadByRecipient());

            // update Realm db record with time send failed
            _realm.beginTransaction();
            // Overwriting keeps dateSendFailed at the latest failure. Normal-run queries skip a
            // message with any non-null value here.
            message.setDateSendFailed(rightNow);
            _realm.commitTransaction();
        }

        _logger.logDebug(MWLogSubType.Chat, TAG, "updateDateSendFailedInMessages(): finished");
    }


    /**
     * Get the chat settings of providers from server and save them in Realm.
     *
     @param sessionToken Token unique to current logged-in user.
     */
    private void getChatSettingsOfProviders(String sessionToken) throws JSONException {
        // This runs on the success path before the status is written. A JSONException here means
        // the run is not marked SUCCEEDED and no further sync is requested, although messages are
        // already saved. A null reply just returns with settings unchanged.
        JSONObject jsonParams;
        JSONArray jsonSettingsArray;
        JSONObject jsonChatSettings;
        List<ChatSettings> chatSettingsList;
        ChatSettings settings;
        String serviceOperation, response;

        _logger.logDebug(MWLogSubType.Chat, TAG, "getChatSettingsOfProviders(): started");

        // store params into JSON obj
        jsonParams = new org.json.JSONObject();
        jsonParams.put("sessionToken", sessionToken);

        serviceOperation = "GetProviderChatSettings";

        response = WebServiceUtil.callWebServiceViaPOSTWithRetries(serviceOperation, jsonParams, _logger);

        if (response == null)
            return;

        // now convert JSON response into list of object
        chatSettingsList = new ArrayList<>();
        JSONObject jsonObj = new JSONObject(response);
        jsonSettingsArray = jsonObj.getJSONArray("providerChatSettings");

        for (int i = 0; i < jsonSettingsArray.length(); i++) {
            jsonChatSettings = jsonSettingsArray.getJSONObject(i);
            settings = new ChatSettings(jsonChatSettings);
            chatSettingsList.add(settings);

            // warn if provider's timeZoneID is invalid
            if (settings.getTimeZone() != null && DateTimeUtil.isInvalidTimeZoneID(settings.getTimeZone()))
                _logger.logWarning(TAG, "getChatSettingsOfProviders(): WARNING - provider " + settings.getUserID() + " has invalid TimeZone ID of '" + settings.getTimeZone() + "' - GMT will be used instead.");
        }

        // additional logging
        if (App.UseVerboseChatLogging) {
            _logger.logDebug(TAG, "getChatSettingsOfProviders(): Found chat settings for " + chatSettingsList.size() + " provider-users.");

            if (chatSettingsList.size() > 0) {
                _logger.logDebug(TAG, "getChatSettingsOfProviders(): 1st: Nighttime Hours From = " + chatSettingsList.get(0).getNighttimeHoursFrom());
                _logger.logDebug(TAG, "getChatSettingsOfProviders(): 1st: Nighttime Hours To   = " + chatSettingsList.get(0).getNighttimeHoursTo());
                _logger.logDebug(TAG, "getChatSettingsOfProviders(): 1st: TimeZone = " + chatSettingsList.get(0).getTimeZone());
            }
        }

        // insert or update records in Realm db, if they exist
        if (chatSettingsList.size() > 0) {
            // When the server returns an empty list, stored settings stay untouched and no
            // transaction is opened.
            _realm.beginTransaction();
            _realm.insertOrUpdate(chatSettingsList);
            _realm.commitTransaction();
        }

        _logger.logDebug(MWLogSubType.Chat, TAG, "getChatSettingsOfProviders(): finished");
    }


    /**
     * Has new message received by client.  Notify user.
     *
     @param newMessages
     */
    private void notifyUserOfNewChat(final List<ChatMessageDTO> newMessages) {
        // This is called after saveNewMessages and updateReadMessages, so each incoming message
        // should already be in Realm with its latest read date. Only messages not from the client,
        // with non-null text and still unread locally, count. Nothing happens while ChatActivity
        // is active.
        ChatMessage clientMessage;
        final List<ChatMessageDTO> newUnreadMessagesToUser;

        _logger.logDebug(MWLogSubType.Chat, TAG, "notifyUserOfNewChat()");

        // if active chat exists then user knows about new chats
        if (ChatActivity.isActive()) {
            _logger.logDebug(MWLogSubType.Chat, TAG, "notifyUserOfNewChat(): ChatActivity is active - skipped");
            return;
        }

        // get list of messages coming 'from server' that were not sent by this user and have not been set to DateReadByRecipient yet
        newUnreadMessagesToUser = new ArrayList<>();

        for (ChatMessageDTO newMessage : newMessages) {
            if (newMessage.IsFromClient == false) {
                clientMessage = ChatUtil.getMessageByID(newMessage.UniqueID, _realm);

                // if message not found, then there is a problem somewhere, report it and skip
                if (clientMessage == null)  {
                    _logger.logError(TAG, "notifyUserOfNewChat(): Error - expected ChatMessage not found in Realm for ChatMessageID " + newMessage.UniqueID);
                    continue;
                }

                // messages with null messageText have nothing to read
                if (newMessage.MessageText == null) continue;

                // add to list if date read by recipient has not been set
                if (clientMessage.getDateReadByRecipient() == null)
                    newUnreadMessagesToUser.add(newMessage);
            }
        }

        if (newUnreadMessagesToUser.size() == 0) {
            _logger.logDebug(MWLogSubType.Chat, TAG, "notifyUserOfNewChat(): No new unread chat messages received for this user - skipped");
            return;
        }

        // Use Handler to run notifications on main UI thread from Background thread.
        Runnable handlerRunnable = new Runnable() {
            @Override
            public void run() {
                // The runnable runs later on the main thread, and ChatActivity may have become
                // active since the first check, so the test is repeated before any sound or toast.
                // It uses only _logger and the captured list, never _realm, which may already be
                // closed by then.
                _logger.logDebug(MWLogSubType.Chat, TAG, "notifyUserOfNewChat()'s Runnable starting on main thread");

                // ...and redo the test for Chat Activity
                if (ChatActivity.isActive()) {
                    _logger.logDebug(MWLogSubType.Chat, TAG, "notifyUserOfNewChat()'s Runnable: ChatActivity is active - skipped");
                    return;
                }

                SoundUtil.playNewUnreadChatSound();

                _logger.logInfo(TAG, "notifyUserOfNewChat(): Notifying user of " + newUnreadMessagesToUser.size() + " new unread chat messages via a Toast.");

                // now show toast to make sure user gets notification
                if (newUnreadMessagesToUser.size() > 1) {
                    // Several messages give a count only. A single message shows its text through
                    // substringOfMessage with 160 as the length argument. With one entry, size() -
                    // 1 is index 0.
                    Toast.makeText(App.AppContext, newUnreadMessagesToUser.size() + " new chat messages arrived.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(App.AppContext, "New Chat Message:\n" + ChatUtil.substringOfMessage(newUnreadMessagesToUser.get(newUnreadMessagesToUser.size() - 1).MessageText, 160), Toast.LENGTH_LONG).show();
                }
            }
        };
        // Sound and toast are posted to the main looper because this method runs on the service's
        // worker thread.
        new Handler(Looper.getMainLooper()).post(handlerRunnable);
    }


    /**
     * Upload the chat sync log to server.
     */
    private void uploadSyncChatLogs(String intentSessionToken) {
        // This receives the token the sync used. An empty token or any upload error is caught and
        // logged, so a log failure never escapes the finally block that calls it.
        try {
            _logger.logAll(MWLogSubType.Chat, TAG, "uploadSyncChatLogs()");

            if (TextUtils.isEmpty(intentSessionToken))
                throw new IllegalArgumentException("intentSessionToken cannot be empty");

            WebServiceUtil.uploadLog(intentSessionToken, _logger);
        } catch (Exception ex) {
            LogUtil.logException(TAG, "Error in uploadSyncChatLogs() - " + ex.getMessage(), ex);
        }
    }

} // end ChatSyncService class
