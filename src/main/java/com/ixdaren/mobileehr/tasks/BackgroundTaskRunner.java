/*
 * Runs the app's background jobs on the IntentService worker thread, one intent at a time. The
 * static submitTask overloads decide, under each task's status lock, whether to start the service
 * at all. onHandleIntent then routes each intent by its action string to a task method:
 * loadDataTask, createClientDocuments, flattenPDF, normalSyncTask, uploadDataTask or
 * uploadMLogsTask. Task methods chain subtask methods that report success as a boolean or an error
 * string, skip the rest of a chain after a failure, and return at once when cancelled;
 * loadDataTask falls back to a full download when its saved-file chain fails. Loading fills shared
 * App state (QuestionGroups, AnswerGroups, CurrentClient, Payers) and then links the parsed
 * objects to each other by ID.
 */
package com.ixdaren.mobileehr.tasks;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRBusyException;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWFileType;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.common.MWLogger;
import com.ixdaren.mobileehr.communications.WebServiceUtil;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.dataaccess.ManagedObjectContext;
import com.ixdaren.mobileehr.dataaccess.Store;
import com.ixdaren.mobileehr.dto.BoolRef;
import com.ixdaren.mobileehr.dto.FileToUpload;
import com.ixdaren.mobileehr.dto.IntRef;
import com.ixdaren.mobileehr.dto.StringRef;
import com.ixdaren.mobileehr.dto.TransactionEntry;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Clients;
import com.ixdaren.mobileehr.model.MWActionType;
import com.ixdaren.mobileehr.model.MWClientType;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.model.QuestionGroup;
import com.ixdaren.mobileehr.model.realm.MLog;
import com.ixdaren.mobileehr.utilities.Bool;
import com.ixdaren.mobileehr.utilities.ChatUtil;
import com.ixdaren.mobileehr.utilities.DateTimeUtil;
import com.ixdaren.mobileehr.utilities.DeviceUtil;
import com.ixdaren.mobileehr.utilities.DocumentUtil;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.JSONUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.PDFUtil;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import com.ixdaren.mobileehr.utilities.UIHelper;
import com.ixdaren.mobileehr.utilities.URLHelper;

import io.realm.Realm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService that runs the app's background tasks off the main thread, one at a time.
 * <p>
 * Each task's service response is downloaded to a file and loaded from
 * it. Task status is stored in shared preferences as "<state>,<session token>", and a result is
 * dropped when that token no longer matches the session that started the task.
 * <p>
 * A downloaded transactions file is loaded into the local store. readTransactionsFile sorts entries
 * into delete, insert and update lists, and each list is then applied by its own loader, which
 * reports progress and returns an error count.
 * <p>
 * Upload and PDF tasks check their session
 * token against the app's current one, so work from an older session stops once a newer token
 * arrives.
 */
@SuppressWarnings({"SpellCheckingInspection"})
public class BackgroundTaskRunner extends IntentService {

    // Log tag built from the class by LogUtil.makeTag; every log call in this service uses it, and
    // the worker thread name below is the same string.
    private static final String TAG = LogUtil.makeTag(BackgroundTaskRunner.class);
    // The IntentService constructor takes this as the name of its worker thread, so thread and log
    // lines share one name.
    private static final String WORKER_THREAD_NAME = TAG;

    // Looks the task up by name and submits it without a client ID. The flatten-PDF branch of
    // onHandleIntent refuses intents sent this way, because it needs an ID.
    public static void submitTask(@NonNull Task.Name taskName) {
        submitTask(Task.getTask(taskName), null);
    }

    // Overload with no unique ID; the three-argument submitTask holds the rules for duplicate and
    // repeated runs.
    public static void submitTask(@NonNull Task task) {
        submitTask(task, null);
    }

    /**
     * Submit and run the specified task.
     * @param task - a task to run.  A task whose status is not "running" or is "running" but belongs to an old
     *               session will be run.  A task who belongs to the current session with status "running" will not run.
     *               A task that runs only once per session and already succeeded in the current session is not run
     *               again; its success is broadcast instead.
     * @param uniqueID - this is used for some types of tasks that need to deal with a particular client.
     */
    public static void submitTask(@NonNull Task task, @Nullable Long uniqueID) {
        // Set inside the synchronized block but acted on after it, so the broadcast and the
        // startService call run without holding the status lock.
        boolean tasksAlreadySucceeded = false;
        final String TAG_SUBMIT_TASK = "submitTask(" + task.getName() + ")";
        LogUtil.logInformation(MWLogSubType.Background, TAG, TAG_SUBMIT_TASK + ": start");
        // Opens the preference file by name in mode 0, which is Context.MODE_PRIVATE. Task status
        // and error entries live here under keys the Task supplies.
        SharedPreferences store = App.AppContext.getSharedPreferences("MobileEHRStore", 0);
        // The session this run is bound to. onHandleIntent later drops the intent if the app's
        // token has changed by the time the worker reaches it.
        String currentSession = App.getSessionToken();
        String statusEntryPrevTasks;
        String prevStatus;
        String previousSession;
        String statusPrevTasks;

        // Taking the task's status lock around the read, the check and the write keeps them from
        // interleaving with other code that locks getStatusLock(), such as taskSucceeded,
        // taskFailed and renewTaskSessionIfExpired.
        synchronized (task.getStatusLock()) {
            // A missing entry reads as "not run,null", which still splits into two fields.
            // Example: "running,abc" splits into status "running" and session "abc"; a third
            // field, when present, only names the earlier request in the warning below.
            statusEntryPrevTasks = store.getString(task.getStatusStoreKey(), "not run,null");
            String[] statusEntryArray = statusEntryPrevTasks.split(",");
            prevStatus = statusEntryArray[0];
            previousSession = statusEntryArray[1];
            statusPrevTasks = (statusEntryArray.length > 2)?statusEntryArray[2]:null;

            // The session match decides whether the stored status still counts; a "running" entry
            // left by another session does not block a new run.
            final boolean tasksInSameSession = previousSession.equals(currentSession);

            // A run already in progress for this session wins: the new request is logged and
            // dropped, with no broadcast and no status change.
            if (prevStatus.equals("running")
                    && tasksInSameSession) {
                LogUtil.logWarning(TAG, TAG_SUBMIT_TASK + ": A " + task.getName().toString() + " task is already in progress" + (statusPrevTasks == null?"":" for " + statusPrevTasks) + ".  Ignoring this request.");
                return;
            }

            // Run-once tasks that already succeeded in this session are answered from the stored
            // status instead of running again; other tasks always get a fresh "running" entry.
            if (prevStatus.equals("succeeded") && tasksInSameSession && task.getRunOnlyOncePerSession()) {
                // Task already completed in this session so broadcast true for task completed
                // status and don't run the task again.
                tasksAlreadySucceeded = true;
            } else {
                // Set the status to "running" along with this session
                store.edit().putString(task.getStatusStoreKey(), "running," + currentSession).commit();
            }
        }

        // previousSession equals currentSession on this path, so receivers get the token of the
        // current session.
        if (tasksAlreadySucceeded) {
            LogUtil.logInformation(MWLogSubType.Background, TAG,  TAG_SUBMIT_TASK + ": Previous task already succeeded in this session.  Sending broadcast of successful task.");
            broadcastSuccessfulTaskCompletion(task.getCompletedIntentAction(), previousSession);
        } else {
            // Create the Service command object
            Intent startTaskIntent = new Intent(App.AppContext, BackgroundTaskRunner.class);

            // The action string is what onHandleIntent matches to choose the task method.
            startTaskIntent.setAction(task.getIntentAction());

            // Attach the current sessionToken for this task as an extra before starting the intent
            // so the request is only handled if it was made in the current session
            startTaskIntent.putExtra("com.ixdaren.mobileehr.IntentExtra.SESSION_TOKEN", currentSession);

            // Only attached when given. onHandleIntent reads it with a default of -1, which the
            // flatten-PDF branch treats as absent.
            if (uniqueID != null) {
                startTaskIntent.putExtra("com.ixdaren.mobileehr.IntentExtra.UNIQUE_ID", uniqueID);
            }

            // Start the Service
            if (App.AppContext.startService(startTaskIntent) == null) {
                // startService returns null when the service cannot be found; the failure is
                // raised to the caller of submitTask rather than reported by broadcast.
                throw new MEHRException("Error starting "
                        + startTaskIntent.getComponent()
                        + " with action " + startTaskIntent.getAction());
            }
        }
    }

    // Success is always broadcast with no error text.
    private static void broadcastSuccessfulTaskCompletion(String taskCompletedIntentAction, String sessionToken) {
        broadcastTaskCompletionStatus(taskCompletedIntentAction, true, sessionToken, null);
    }

    // Receivers registered for the task's completed action get the outcome flag and the session
    // token the task ran under, so they can tell which session a result belongs to. ERROR_TEXT is
    // added only for a non-null error.
    private static void broadcastTaskCompletionStatus(String taskCompleteIntentAction, boolean taskSucceeded, String sessionToken, String errorText) {
        Intent intent = new Intent(taskCompleteIntentAction);
        intent.putExtra("com.ixdaren.mobileehr.IntentExtra.TASK_SUCCEEDED", taskSucceeded);
        intent.putExtra("com.ixdaren.mobileehr.IntentExtra.SESSION_TOKEN", sessionToken);

        if (errorText != null) {
            intent.putExtra("com.ixdaren.mobileehr.IntentExtra.ERROR_TEXT", errorText);
        }

        // LocalBroadcastManager delivers only inside this app's process.
        LocalBroadcastManager.getInstance(App.AppContext).sendBroadcast(intent);
    }

    // Initial capacities for the question and answer collections, used only when the store has no
    // counts from an earlier load. loadQuestionObjects saves the real counts after each load, so
    // later loads size their collections from those.
    private final int QUESTION_GROUPS_INITIAL_CAP_DEFAULT = 150;
    private final int QUESTIONS_INITIAL_CAP_DEFAULT = 5000;
    private final int ANSWER_GROUPS_INITIAL_CAP_DEFAULT = 1000;
    private final int ANSWERS_INITIAL_CAP_DEFAULT = 5000;
    // 0.75 is also HashMap's default load factor, so passing it only makes the sizing explicit.
    private final float LOAD_FACTOR = 0.75f;

    // IntentService needs a public no-argument constructor so the system can create the service;
    // the name passed up names its worker thread.
    public BackgroundTaskRunner() {
        super(WORKER_THREAD_NAME);
    }

    // Runs on the single worker thread, one queued intent at a time, so no two tasks run at once
    // inside this service. Each early return below drops the request without broadcasting
    // anything.
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // A null intent is only logged.
            if (intent == null) {
                LogUtil.logInformation(MWLogSubType.Background, TAG, "onHandleIntent(): intent param is null - no task will be run");
                return;
            }

            // Without an action there is nothing to route on.
            if (intent.getAction() == null) {
                LogUtil.logError(TAG, "onHandleIntent(): Error - action is null");
                return;
            }

            // Put there by submitTask: the session that was current when the task was submitted.
            String taskSessionToken = intent.getStringExtra("com.ixdaren.mobileehr.IntentExtra.SESSION_TOKEN");

            // A request without a token cannot be tied to a session, so it is refused.
            if (TextUtils.isEmpty(taskSessionToken)) {
                LogUtil.logError(TAG, "onHandleIntent(): Error - taskSessionToken is empty - task with action " + intent.getAction() + " will not be run");
                return;
            }

            // Every action other than UPLOAD_MLOGS whose token differs from the app's current one
            // is dropped here. Example: a LOAD_DATA submitted under token A and handled after a
            // new login under token B is ignored.
            if (!taskSessionToken.equals(App.getSessionToken()) && !intent.getAction().equals("com.ixdaren.mobileehr.intentAction.UPLOAD_MLOGS")) { // Allow uploading of logs from any session
                // This task was sent from a previous session
                // No need to do anything
                LogUtil.logWarning(TAG, "onHandleIntent(): Warning - taskSessionToken does not match current sessionToken - task request ignored for action " + intent.getAction()     + ", taskSessionToken " + taskSessionToken);
                return;
            } else {
                LogUtil.logInformation(MWLogSubType.Background, TAG, "onHandleIntent(): action = " + intent.getAction() + ", taskSessionToken = " + taskSessionToken);
            }

            // Each branch hands the checked token to one task method; an action not listed here
            // reaches the final else and is only logged.
            if (intent.getAction().equals("com.ixdaren.mobileehr.intentAction.LOAD_DATA")) {
                loadDataTask(taskSessionToken);
            } else if (intent.getAction().equals("com.ixdaren.mobileehr.intentAction.CREATE_CLIENT_DOCUMENTS")) {
                createClientDocuments(Task.getTask(Task.Name.CREATE_CLIENT_DOCUMENTS), taskSessionToken);
            } else if (intent.getAction().equals("com.ixdaren.mobileehr.intentAction.FLATTEN_PDF")) {
                // A unique id is required to flatten a PDF
                Task flattenPdf = Task.getTask(Task.Name.FLATTEN_PDF);
                // getLongExtra falls back to -1 when submitTask was called without a uniqueID, and
                // -1 is treated as missing.
                long uniqueID = intent.getLongExtra("com.ixdaren.mobileehr.IntentExtra.UNIQUE_ID", -1);

                if (uniqueID == -1) {
                    LogUtil.logError(TAG, "onHandleIntent(): Error - uniqueID is empty - task with action " + intent.getAction() + " will not be run");
                } else {
                    flattenPDF(flattenPdf,taskSessionToken, uniqueID);
                }
            } else if (intent.getAction().equals("com.ixdaren.mobileehr.intentAction.NORMAL_SYNC")) {
                // Standalone sync; loadDataTask runs the same sync through normalSyncSubtask
                // instead.
                normalSyncTask(taskSessionToken);
            } else if (intent.getAction().equals("com.ixdaren.mobileehr.intentAction.UPLOAD_DATA")) {
                uploadDataTask(Task.getTask(Task.Name.UPLOAD_DATA), taskSessionToken);
            } else if (intent.getAction().equals("com.ixdaren.mobileehr.intentAction.UPLOAD_MLOGS")) {
                // UPLOAD_MLOGS is the one action that may arrive here with an older session's
                // token.
                uploadMLogsTask(Task.getTask(Task.Name.UPLOAD_MLOGS), taskSessionToken);
            } else {
                LogUtil.logError(TAG, "onHandleIntent(): Error - unrecognized action '" + intent.getAction() + "' - no task will be run");
            }
        } catch (Exception e) {
            // Catches anything the task methods let escape, so it is logged instead of reaching
            // the worker thread; no status is written and nothing is broadcast here.
            LogUtil.logException(TAG, "onHandleIntent(): Error handling background task request - " + e.getMessage(), e);
        }
    }

    // Full data load. For an existing client it first tries the saved practice and client files
    // plus a normal sync; if any of those steps fails, the saved practice data is deleted and
    // control falls through to the full download. That path fetches question objects, then either
    // loads or creates a new client, or downloads, saves and fetches files for an existing one,
    // and finally fetches document templates and payers. A session check follows every step, and a
    // cancelled run returns without writing status or broadcasting.
    private void loadDataTask(String originalTaskSessionToken) {
        // Stays null if Store.getStore throws, in which case taskFailed skips the status write and
        // only broadcasts.
        SharedPreferences store = null;
        boolean success = true;
        String errorText = null;
        MWLogger logger = WebServiceUtil.getLogger();
        Task task = Task.getTask(Task.Name.LOAD_DATA);
        // May be replaced by the renewed token; every later check and the final status write use
        // that value, which must then still equal App.getSessionToken().
        String taskSessionToken = originalTaskSessionToken;

        try {
            logger.logDebug(MWLogSubType.Background, TAG, "loadDataTask(): start - Task = " + task.getName());

            store = Store.getStore();
            // Renewal runs before any server call, so the requests below carry the token it
            // returns, and the status entry is rewritten to match it.
            taskSessionToken = renewTaskSessionIfExpired(task, taskSessionToken, store);

            // First of many identical checks; each one returns without touching status, so a newer
            // session's run of the same task owns the status entry.
            if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()")) {
                return;
            }

            // Fast path: rebuild memory from the saved practice and client data files instead of
            // downloading everything.
            if (App.isExistingClient()) {
                // Pending transactions, MLogs and files to upload stored on disk are queued in
                // ManagedObjectContext first, so the normal sync below uploads them along with the
                // server's changes.
                success = loadPendingDataFromFileSubtask();

                if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()")) {
                    return;
                }

                if (success) {
                    // A false result skips every later fast-path step and leads to the fallback
                    // below.
                    success = DataLayerHelper.validatePracticeFiles();
                }

                if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()")) {
                    return;
                }

                if (success) {
                    // Parses both saved files into the App collections and checks that they belong
                    // to the current client.
                    success = loadFromPracticeFilesSubtask(taskSessionToken);
                }

                if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()")) {
                    return;
                }

                if (success) {
                    // Runs only after the files loaded; reads the saved tab and next-login
                    // activity through DataLayerHelper.
                    loadAppState();
                }

                if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()")) {
                    return;
                }

                if (success) {
                    // Payers are loaded on both paths; loadPayersSubtask reuses a payers file less
                    // than a day old.
                    success = loadPayersSubtask(taskSessionToken);
                }

                if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()")) {
                    return;
                }

                if (success) {
                    // Downloads and applies the server's changes since the last sync and uploads
                    // local ones; null means success, anything else is the error text.
                    errorText = normalSyncSubtask(taskSessionToken);
                    // Error text is the only failure signal from the sync, so success is derived
                    // from its absence.
                    success = ((errorText==null)?true:false);

                    if (success) {
                        logger.logDebug(TAG, "loadDataTask(): Ending Normal Sync");
                    }

                    if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()")) {
                        return;
                    }
                }

                if (success) {
                    // Returning here skips the full download; taskSucceeded has already written
                    // the status and broadcast.
                    taskSucceeded(task,  store, taskSessionToken);
                    return;
                } else {
                    // Any failure in the fast path discards the saved practice data and continues
                    // to the full download; success is reassigned by the next step, so the earlier
                    // false does not block the fallback.
                    DataLayerHelper.deletePracticeData();
                }
            }

            // Full download path, reached when App.isExistingClient() is false or when the fast
            // path failed.
            errorText = getQuestionObjectsSubtask(taskSessionToken);
            success = ((errorText == null) ? true : false);

            if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()")) {
                return;
            }

            if (success) {
                // Parses the downloaded question objects file, replacing App.QuestionGroups and
                // App.AnswerGroups.
                success = loadQuestionObjectsSubtask(taskSessionToken);
            }

            if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()")) {
                return;
            }

            if (success) {
                if (App.isNewClient()) {
                    // New clients skip the client download; the client is restored from the
                    // new-client pending data file or created locally.
                    success = loadOrCreateNewClientSubtask(taskSessionToken);

                    if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()")) {
                        return;
                    }
                } else {
                    // Downloads this client's answer groups, answers and client record to the
                    // task's file; null means the file was saved.
                    errorText = getClientDataSubtask(taskSessionToken);
                    success = ((errorText == null) ? true : false);

                    if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()")) {
                        return;
                    }

                    if (success) {
                        // Parses the client data file, appending its answer groups to
                        // App.AnswerGroups after the question objects already loaded.
                        success = loadClientDataSubtask(taskSessionToken);
                    }

                    if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()")) {
                        return;
                    }

                    if (success) {
                        // Saves the loaded practice data through DataLayerHelper; a false result
                        // stops the rest of the chain.
                        success = savePracticeDataSubtask();
                    }

                    if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()")) {
                        return;
                    }

                    if (success) {
                        // Saves the loaded client data the same way.
                        success = saveClientDataSubtask();
                    }

                    if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()")) {
                        return;
                    }

                    if (success) {
                        // Downloads image and PDF files referenced by client-level answers.
                        success = getClientFilesSubtask(taskSessionToken);
                    }

                    if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()")) {
                        return;
                    }

                    if (success) {
                        // App state is restored here only for existing clients; new clients keep
                        // whatever the pending file set.
                        loadAppState();
                    }

                    if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()")) {
                        return;
                    }
                }
            }

            if (success) {
                // Runs for new and existing clients alike once their data is loaded; fetches files
                // of the Standard Documents answer group.
                success = getDocumentTemplateFilesSubtask(taskSessionToken);
            }

            if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()")) {
                return;
            }

            if (success) {
                // Same payers step as the fast path.
                success = loadPayersSubtask(taskSessionToken);
            }

            if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()")) {
                return;
            }

            if (success) {
                // ChatUtil is told a chat sync is needed only after the whole load succeeded.
                ChatUtil.chatSyncNeeded();
            }

            if (success) {
                taskSucceeded(task,  store, taskSessionToken);
            } else {
                // errorText holds text only from the last string-returning step, so a failed
                // boolean step after a successful download reports a null error message.
                taskFailed(task, store, taskSessionToken, errorText);
            }
        } catch (Exception e) {
            // Covers exceptions the subtask wrappers did not catch, such as a failed renewal or a
            // failure of Store.getStore.
            String errorMessage = "Error performing full refresh from server for session " + taskSessionToken + " - " + e.getMessage();
            logger.logException(TAG, "loadDataTask(): " + errorMessage, e);
            taskFailed(task,  store, taskSessionToken, errorMessage);
        }
    }

    // Asks WebServiceUtil to renew the token if needed and, when it returns a different one,
    // rewrites the task's status entry with the new token while keeping its status. Example:
    // "running,A" becomes "running,B". Without this, taskSucceeded and taskFailed would compare B
    // against A in the entry and drop the result. Null arguments throw at once.
    private String renewTaskSessionIfExpired(Task task, String originalTaskSessionToken, SharedPreferences store) {
        if (task == null) {
            throw new IllegalArgumentException("task argument is null");
        } else if (originalTaskSessionToken == null) {
            throw new IllegalArgumentException("originalTaskSessionToken argument is null");
        } else if (store == null) {
            throw new IllegalArgumentException("store argument is null");
        }

        String taskSessionToken = originalTaskSessionToken;

        // Returns the same token when no renewal happened, which the comparison below relies on.
        taskSessionToken = WebServiceUtil.renewSessionIfExpired(taskSessionToken);

        // Check whether session renewed
        if (!originalTaskSessionToken.equals(taskSessionToken)) {
            // Same status lock as submitTask, so the rewrite cannot interleave with a new
            // submission writing its own entry.
            synchronized (task.getStatusLock()) {
                // The "not found" default differs from submitTask's "not run" default, which lets
                // a missing entry be told apart and thrown on.
                String statusEntryToRead = store.getString(task.getStatusStoreKey(), "not found,null");
                String[] statusEntryArray = statusEntryToRead.split(",");
                String prevStatus = statusEntryArray[0];

                // Renewal for a task that was never submitted through submitTask is treated as an
                // error.
                if (prevStatus.equals("not found")) {
                    throw new MEHRException("Error in renewTaskSessionIfExpired() - No Task Status entry in store for task '" + task.getName() + "', store key=" + task.getStatusStoreKey());
                }

                // Just update the session token in the store. Do not clear it.
                store.edit().putString(task.getStatusStoreKey(), prevStatus + "," + taskSessionToken).commit();
            }
        }

        // Callers must use the returned token from here on.
        return taskSessionToken;
    }


    // Wraps getQuestionObjects so any exception becomes error text, which loadDataTask treats like
    // a failed download.
    private String getQuestionObjectsSubtask(String originalTaskSessionToken) {
        String errorText = null;
        MWLogger logger = WebServiceUtil.getLogger();
        Task task = Task.getTask(Task.Name.GET_QUESTION_OBJECTS);

        try {
            logger.logDebug(MWLogSubType.Background, TAG, "getQuestionObjectsSubtask(): start - Subtask = " + task.getName() + ", ServiceOperation = " + task.getServiceOperation());
            errorText = getQuestionObjects(task, originalTaskSessionToken);
        } catch (Exception e) {
            String errorMessage = "Error getting Question Objects from server for session " + originalTaskSessionToken + " - " + e.getMessage();
            logger.logException(TAG, "getQuestionObjectsSubtask(): " + errorMessage, e);
            errorText = errorMessage;
        }

        return errorText;
    }

    private String getQuestionObjects(Task task, String originalTaskSessionToken) {
        String errorText = null;
        // The app's internal name from resources, URL-encoded, is the only argument, so the
        // request becomes <service URL><operation>/<token>/<name>.
        String arguments = "/" + WebServiceUtil.encode(getString(R.string.internal_app_name));
        errorText = callWebServiceForTaskWithRetries(task, originalTaskSessionToken, arguments);

        return errorText;
    }

    private String getClientData(Task task, String originalTaskSessionToken) {
        String errorText = null;
        // Example: client 1234 gives the argument "/1234", appended after the session token.
        String arguments = "/" + App.getClientUniqueID();

        errorText = callWebServiceForTaskWithRetries(task, originalTaskSessionToken, arguments);

        return errorText;
    }

    private String getClientDataSubtask(String originalTaskSessionToken) {

        String errorText = null;
        MWLogger logger = WebServiceUtil.getLogger();
        // Same wrapper pattern as getQuestionObjectsSubtask: exceptions become error text rather
        // than propagating.
        Task task = Task.getTask(Task.Name.GET_CLIENT_DATA);

        try {
            logger.logDebug(MWLogSubType.Background, TAG, "getClientDataSubtask(): start - Task = " + task.getName() + ", ServiceOperation = " + task.getServiceOperation());
            errorText = getClientData(task, originalTaskSessionToken);

        } catch (Exception e) {
            String errorMessage = "Error getting client data from server for session " + originalTaskSessionToken + " - " + e.getMessage();
            logger.logException(TAG, "getClientDataSubtask(): " + errorMessage, e);
            errorText = errorMessage;
        }

        return errorText;
    }

    // Calls callWebServiceForTask up to five times. Only error text starting with "Timeout" or
    // "Service is busy", the prefixes callWebServiceForTask builds for socket timeouts and busy
    // reports, is retried; other errors and null return at once. Each timeout raises the timeout
    // by WebServiceUtil.TIMEOUT_DURATION_INCREMENT, and the pause grows by a second per retry, so
    // four retries sleep 3 + 4 + 5 + 6 = 18 seconds. The last attempt's text is returned.
    private String callWebServiceForTaskWithRetries(Task task, String originalTaskSessionToken,  String arguments) {
        String errorText;
        boolean retry;
        boolean timeoutErrorOnLastAttempt = false, serviceBusyErrorOnLastAttempt = false;
        // Start with a 15 second timeout and add 15 seconds after each timeout.
        // Wait 3 seconds before the first retry and one second longer before each later retry.
        int attemptNumber = 0, busyErrorCount = 0, timeoutCount = 0, timeoutMilliseconds = WebServiceUtil.DEFAULT_TIMEOUT_DURATION, sleepTimeSeconds = 3;

        if (App.LogToConsole) {
            Log.d(TAG, "callWebServiceForTaskWithRetries()");
        }

        do {
            // Counted before the call, so the first pass is attempt 1.
            attemptNumber++;

            // Applied at the top of the next pass so the larger timeout is used by the call below.
            if (timeoutErrorOnLastAttempt) {
                // Timeout error - Increase the timeout so future tries will succeed if the connection simply is too slow
                timeoutMilliseconds += WebServiceUtil.TIMEOUT_DURATION_INCREMENT;
                LogUtil.logInformation(MWLogSubType.WebServiceDetail, TAG, "callWebServiceForTaskWithRetries(): Attempt " + attemptNumber + " calling " + task.getServiceOperation() + " from session " + originalTaskSessionToken + " - timeouts increased to " + timeoutMilliseconds + "ms");
                timeoutErrorOnLastAttempt = false;
            }

            // Busy retries keep the same timeout; this branch only logs the attempt number.
            if (serviceBusyErrorOnLastAttempt) {
                LogUtil.logInformation(MWLogSubType.WebServiceDetail, TAG, "callWebServiceForTaskWithRetries(): Attempt " + attemptNumber + " calling " + task.getServiceOperation() + " from session " + originalTaskSessionToken);
                serviceBusyErrorOnLastAttempt = false;
            }

            // Returns null when the task's file now holds a good response, or error text
            // otherwise.
            errorText = callWebServiceForTask(task, originalTaskSessionToken, arguments, timeoutMilliseconds);

            if (errorText !=null) {
                // Timeout and "Service is busy" errors are retried until the task is cancelled or the max attempts is hit
                timeoutErrorOnLastAttempt = errorText.startsWith("Timeout");
                // Both flags are recomputed after every failed call, so each describes only the
                // latest attempt.
                serviceBusyErrorOnLastAttempt = errorText.startsWith("Service is busy");

                retry = (timeoutErrorOnLastAttempt || serviceBusyErrorOnLastAttempt);

                if (retry) {

                    // Attempts one to four sleep and go round again; a retryable failure on the
                    // fifth only writes the summary below, and the loop condition then ends the
                    // loop.
                    if (attemptNumber < 5) {
                        if (timeoutErrorOnLastAttempt) {
                            LogUtil.logError(TAG, "callWebServiceForTaskWithRetries(): Timeout error on attempt " + attemptNumber + " of request " + task.getServiceOperation()  + " from session " + originalTaskSessionToken);
                            timeoutCount++;
                        } else {
                            // Service is busy error
                            LogUtil.logWarning(TAG, "callWebServiceForTaskWithRetries(): Service was busy on attempt " + attemptNumber  + " of request " + task.getServiceOperation() + " from session " + originalTaskSessionToken);
                            busyErrorCount++;
                        }

                        // Checked before sleeping so a logout or session change does not wait out
                        // the pause; the returned text is the last failure, and callers see the
                        // cancellation through their own checks.
                        if (shouldCancelTask(task, originalTaskSessionToken, App.getSessionToken(), "callWebServiceForTaskWithRetries()")) {
                            return errorText;
                        }

                        // Sleep a little bit before trying again.
                        // Use Thread.sleep() here - This function is only called from a worker thread or other background task
                        LogUtil.logDebug(MWLogSubType.WebServiceDetail, TAG, "callWebServiceForTaskWithRetries(): Sleeping for " + sleepTimeSeconds + " second(s) before retry.");

                        // Sleeping in one-second steps lets a session change stop the wait within
                        // about a second instead of after the whole pause.
                        for (int i = 0; i < sleepTimeSeconds; i++) {
                            try {
                                // An interrupt only shortens the current second; the loop carries
                                // on with the remaining ones.
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                // Ignore
                                LogUtil.logWarning(TAG, "callWebServiceForTaskWithRetries(): Thread interrupted - " + e.getMessage() + " - ignored");
                            }

                            if (shouldCancelTask(task, originalTaskSessionToken, App.getSessionToken(), "callWebServiceForTaskWithRetries()")) {
                                break;
                            }
                        }

                        LogUtil.logDebug(MWLogSubType.WebServiceDetail, TAG, "callWebServiceForTaskWithRetries(): Woke up.");

                        // Catches a cancellation that broke out of the sleep loop above.
                        if (shouldCancelTask(task, originalTaskSessionToken, App.getSessionToken(), "callWebServiceForTaskWithRetries()")) {
                            return errorText;
                        }

                        // The pause before the next retry grows by one second: 3, 4, 5, then 6.
                        sleepTimeSeconds++;
                    } else {
                        // Not everything could be downloaded - Abort download due to timeouts or server busy
                        String extraDetail = "";

                        // The summary counts only failures of the first four attempts, the ones
                        // counted above. Example: timeouts on attempts 1 to 3 and busy replies on
                        // 4 and 5 give "Connection timed out 3 times & Service was busy 1 times".
                        if (timeoutCount > 0) {
                            extraDetail = "Connection timed out " + timeoutCount + " times";

                            if (busyErrorCount > 0) { extraDetail += " & "; }
                        }

                        if (busyErrorCount > 0) {
                            extraDetail += "Service was busy " + busyErrorCount + " times";
                        }

                        LogUtil.logError(TAG, "callWebServiceForTaskWithRetries(): " + extraDetail + " for request " + task.getServiceOperation()   + " from session " + originalTaskSessionToken + " - download failed.");
                    }
                }
            }
        } while ((timeoutErrorOnLastAttempt || serviceBusyErrorOnLastAttempt) && attemptNumber < 5);

        return errorText;
    }

    /**
     * Forms the service URL for a task, sends it to the server, and checks for an error in the response
     * @param task Task being run in background
     * @param taskSessionToken Session token sent to service operation
     * @param parametersString String with web service parameters, appended after the session token
     * @param timeout timeout in milliseconds for request and socket connections
     * @return If an error occurred, returns the error message. If no error occurred, returns null.
     */
    private String callWebServiceForTask(Task task, String taskSessionToken, String parametersString, int timeout) {
        // The response goes to the task's temp file and replaces the task's file only after the
        // body has been checked for an error report, so a failed call leaves the previous file in
        // place.
        MWLogger MWLog = WebServiceUtil.getLogger();
        ProgressHandler progressHandler = null;
        HttpsURLConnection connection = null;
        String callingMethodName = "callWebServiceForTask(): ";

        try {
            String serviceURL = URLHelper.getMidwifeServiceURL();
            // Example shape: <service URL><operation>/<token>/1234 when parametersString is
            // "/1234".
            URL serviceURLObject = new URL(serviceURL + task.getServiceOperation() + "/" + taskSessionToken + parametersString);
            MWLog.logDebug(MWLogSubType.WebServiceDetail, TAG, callingMethodName + "Sending request " + serviceURLObject);

            // The cast requires the service URL to be https.
            connection = (HttpsURLConnection)serviceURLObject.openConnection();

            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json; charset=UTF-8");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            // One value covers both connecting and reading; a SocketTimeoutException from either
            // lands in the timeout catch, whose "Timeout" message the retry loop looks for.
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);

            // The temp file is cleared first so the response is written to an empty file.
            File tempFile = FileUtil.getTempFileForTask(task);
            FileUtil.deleteTempFile(tempFile);
            File file = FileUtil.getFileForTask(task);
            // Progress maximum is the previous download's size when it exceeds 4718592 bytes,
            // otherwise 4718592. Example: an earlier 6,000,000-byte file gives 6,000,000; a
            // 1,000,000-byte file gives 4718592.
            int fileLength;
            if (file.exists() && file.length() > 4718592)
                fileLength = (int)file.length();
            else
                fileLength = 4718592;
            progressHandler = new ProgressHandler(task.getProgressIntentAction(), fileLength);

            // Clears any error text an earlier attempt left in the progress display.
            progressHandler.updateProgressError("");
            MWLog.logDebug(MWLogSubType.WebServiceDetail, TAG, callingMethodName + "saving response to temp file " + tempFile.getName() + ", path=" + tempFile.getPath());
            FileUtil.saveResponseToFile(connection, tempFile, progressHandler, taskSessionToken, true);
            MWLog.logDebug(MWLogSubType.WebServiceDetail, TAG, callingMethodName + "tempFile.getName()=" + tempFile.getName() +
                    ", exists()=" + tempFile.exists() + ", isFile()=" + tempFile.isFile() + ", length()=" + tempFile.length() +
                    ", lastModified()=" + DateFormat.getDateTimeInstance().format(new Date(tempFile.lastModified())) +
                    ", getPath()=" + tempFile.getPath());
            // A cancelled download returns null like a success; every caller checks
            // shouldCancelTask itself right afterwards, so the task stops before using the result.
            if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "callWebServiceForTask()")) return null;

            // The service can report failure inside a well-formed response. Text containing " is
            // busy " becomes a busy exception and so a retryable "Service is busy" result; any
            // other report becomes a plain, non-retried error.
            String errorReport = JSONUtil.getErrorReportFromJSONFile(tempFile);

            if (errorReport != null) {
                if (errorReport.contains(" is busy ")) {
                    throw new MEHRBusyException(errorReport);
                }
                throw new MEHRException("ErrorReport = " + errorReport);
            }

            MWLog.logDebug(MWLogSubType.WebServiceDetail, TAG, callingMethodName +  "deleting old " + file.getName() + " file");
            // The old file is deleted before the rename because File.renameTo does not promise to
            // replace an existing file.
            FileUtil.deleteOldFile(file);
            MWLog.logDebug(MWLogSubType.WebServiceDetail, TAG, callingMethodName + "renaming temp file " + tempFile.getName() + " to " + file.getName());
            if (!tempFile.renameTo(file))
                throw new MEHRException("Failed to rename temp file to file " + file.getName());
            MWLog.logDebug(MWLogSubType.WebServiceDetail, TAG, callingMethodName + "file.getName()=" + file.getName() +
                    ", exists()=" + file.exists() + ", isFile()=" + file.isFile() + ", length()=" + file.length() +
                    ", lastModified()=" + DateFormat.getDateTimeInstance().format(new Date(file.lastModified())) +
                    ", getPath()=" + file.getPath());
        } catch (SocketTimeoutException e) {
            // The message must keep its "Timeout" prefix; callWebServiceForTaskWithRetries matches
            // on it.
            String errorMessage = "Timeout error calling " + task.getServiceOperation() + " from session " + taskSessionToken +
                    " - inOnline=" + DeviceUtil.isOnline();
            MWLog.logException(TAG,callingMethodName + errorMessage, e);
            // Null only when the timeout struck before the handler was built.
            if (progressHandler != null)
                progressHandler.updateProgressError("Error - Server not responding");
            return errorMessage;
        } catch (MEHRBusyException e) {
            // The message must keep its "Service is busy" prefix for the retry loop.
            String errorMessage = "Service is busy - " + e.getMessage();
            MWLog.logWarning(TAG, callingMethodName + errorMessage);
            return errorMessage;
        } catch (FileNotFoundException e) {
            // Caught separately so the message names the file save; like every error other than a
            // timeout or busy report, it is not retried.
            String errorMessage = "Error saving " + task.getServiceOperation() + " response to file - " + e.getMessage();
            MWLog.logException(TAG, callingMethodName + errorMessage, e);
            return errorMessage;
        } catch (Exception e) {
            String errorMessage = "Error calling " + task.getServiceOperation() + " from session " + taskSessionToken +
                    " - " + e.getMessage() + " - DeviceUtil.isOnline()=" + DeviceUtil.isOnline();
            MWLog.logException(TAG, callingMethodName + errorMessage, e);
            // Also logs the connection's error stream, if the server sent one.
            MWLog.logErrorStreamOfConnection(connection);
            return errorMessage;
        } finally {
            // Disconnect runs on every path, including the early cancelled return.
            if (connection != null)
                connection.disconnect();
        }
        // Null tells the caller the task's file now holds the new response.
        return null;
    }

    // Returns true when the app has no session, read as a logout, or when the two tokens differ.
    // Callers pass App.getSessionToken() to stop work from an older session, or the token in the
    // task's status entry to keep an older run from overwriting a newer run's status.
    // taskSessionToken must not be null.
    private boolean shouldCancelTask(Task task, String taskSessionToken, String compareSessionToken, String callingMethodName) {
        MWLogger MWLog = WebServiceUtil.getLogger();
        // An empty comparison token is checked first, so a logout gets its own message rather than
        // the session-changed one.
        if (TextUtils.isEmpty(compareSessionToken)) {
            String errorMessage = callingMethodName + ": Warning - cancelling task " + task.getName() + " because user logged out";
            LogUtil.logWarning(TAG, errorMessage);
            // Written both to the device log and to the shared MWLogger's buffer.
            MWLog.logToBuffer(TAG, errorMessage);
            return true;
        } else if (!taskSessionToken.equals(compareSessionToken)) {
            String errorMessage = callingMethodName + ": Warning - cancelling task " + task.getName() + " because session changed";
            LogUtil.logWarning(TAG, errorMessage);
            MWLog.logToBuffer(TAG, errorMessage);
            if (App.LogToConsole)
                Log.d(TAG, callingMethodName + ":   taskSessionToken=" + taskSessionToken + ", compareSessionToken=" + compareSessionToken);
            return true;
        } else
            return false;
    }

    /**
     * Updates task status to record task completion and broadcast to any clients that success
     * @param task Task to complete successfully
     * @param preferences Shared preferences store
     * @param taskSessionToken Session token passed to task service operation
     */
    private void taskSucceeded(Task task, SharedPreferences preferences, String taskSessionToken) {
        // Compares against the session stored in the status entry rather than the app's token:
        // when a newer submitTask or a renewal has rewritten that entry, this run's result is
        // dropped with no status change or broadcast. Example: entry "running,B" and token A, so
        // nothing happens.
        String callingMethodName = "taskSucceeded(): ";
        // Update shared preferences to record success before broadcasting result
        synchronized (task.getStatusLock()) {
            if (shouldCancelTask(task, taskSessionToken, getTaskStatusSessionToken(task, preferences), "taskSucceeded()")) return;
            LogUtil.logInformation(MWLogSubType.Background, TAG, callingMethodName + "Updating status of task " +
                    task.getName() + " to succeeded");
            // Writes "succeeded,<token>" and removes any earlier error in one commit while still
            // holding the lock.
            preferences.edit().putString(task.getStatusStoreKey(),
                    "succeeded," + taskSessionToken)
                    .remove(task.getErrorStoreKey())
                    .commit();
        }
        // Broadcast success
        LogUtil.logInformation(MWLogSubType.Background, TAG, callingMethodName + "Sending broadcast to report task " +
                task.getName() + " succeeded");
        // Broadcast only after the lock is released.
        broadcastSuccessfulTaskCompletion(task.getCompletedIntentAction(), taskSessionToken);
    }

    private String getTaskStatusSessionToken(Task task, SharedPreferences preferences) {
        // Keep empty fields so a missing status or an empty token yields an empty session token
        String[] statusValues = preferences.getString(task.getStatusStoreKey(), ",").split(",", -1);
        // Example: "failed,abc" gives "abc". A missing entry reads as ",", which with the -1 limit
        // splits into two empty strings; the empty token makes shouldCancelTask report a logout
        // and the caller drops its result.
        return statusValues[1];
    }

    /**
     * Write a task failure notification to log, update task status to record task failure, broadcast the failure,
     * and sync MLogs to server when a task other than UPLOAD_MLOGS fails.
     * @param task Background task
     * @param preferences Shared preferences store
     * @param taskSessionToken Session token passed to task service operation
     * @param errorMessage Error message for failure
     */
    private void taskFailed(Task task, SharedPreferences preferences, String taskSessionToken, String errorMessage) {
        // Null when the task failed before Store.getStore returned; the status write is skipped
        // but the failure is still broadcast.
        if (preferences != null) {
            // Save error to shared preferences before broadcasting message
            synchronized (task.getStatusLock()) {
                // Same stale-run guard as taskSucceeded; a dropped failure also skips the
                // broadcast and the MLog upload.
                if (shouldCancelTask(task, taskSessionToken, getTaskStatusSessionToken(task, preferences), "taskFailed()")) return;
                LogUtil.logInformation(MWLogSubType.Background, TAG, "taskFailed(): Updating status of task " +
                        task.getName() + " to failed");
                // Writes "failed,<token>" and stores the error text under the task's error key in
                // one commit.
                preferences.edit().putString(task.getStatusStoreKey(),
                        "failed," + taskSessionToken)
                        .putString(task.getErrorStoreKey(), errorMessage)
                        .commit();
            }
        }

        // Broadcast failure
        LogUtil.logInformation(MWLogSubType.Background, TAG, "taskFailed(): Sending broadcast to report task " +
                task.getName() + " failed.");
        broadcastTaskCompletionStatus(task.getCompletedIntentAction(), false, taskSessionToken, errorMessage);
        // A failed MLog upload does not trigger another MLog upload.
        if (task.getName() != Task.Name.UPLOAD_MLOGS)
            uploadMLogsAfterTaskError(task, taskSessionToken);
    }

    /**
     * Upload logged MWLog messages to server after task failure.
     * @param task Background task that has failed
     * @param taskSessionToken Session token passed to task service operation
     */
    private void uploadMLogsAfterTaskError(Task task, String taskSessionToken) {
        // Upload MLogs to server after task failure
        MWLogger MWLog = WebServiceUtil.getLogger();
        String callingMethodName = "uploadMLogsAfterTaskError(): ";
        // Exceptions are logged and swallowed so taskFailed completes even when this upload fails.
        try {
            MWLog.logWarning(TAG, callingMethodName + "task = " + task.getName());
            uploadMLogsSubtask(task, taskSessionToken, null);
        } catch (Exception e) {
            String errorMessage = "Error uploading MLogs after error in task " + task.getName() +
                    " for taskSessionToken " + taskSessionToken;
            MWLog.logException(TAG, callingMethodName + errorMessage, e);
        }
    }

    /**
     * Subtask that retrieves MLogs from local database and uploads them to the server
     * @param parentTask Parent task
     * @param taskSessionToken Session token used to call web service
     * @param numberMLogs If known, number of MLogs to upload. If null, uploadMLogsSubtask() will retrieve the number.
     * @return Boolean indicating whether the subtask succeeded
     */
    private boolean uploadMLogsSubtask(Task parentTask, String taskSessionToken, IntRef numberMLogs) {
        // Counts the stored MLogs when the caller did not; with zero logs nothing is sent and the
        // result is still true.
        try {
            if (numberMLogs == null)
                numberMLogs = new IntRef(LogUtil.getMLogsCount());
            if (numberMLogs.getInt() > 0) {
                // Progress is shown under the UPLOAD_MLOGS task's action whatever the parent task
                // is.
                Task subTask = Task.getTask(Task.Name.UPLOAD_MLOGS);
                ProgressHandler progressHandler = new ProgressHandler(subTask.getProgressIntentAction(), numberMLogs.getInt());
                progressHandler.updateProgress(0, "", "");
                progressHandler.updateProgressTitle(subTask.getProgressTitle());
                WebServiceUtil.uploadMLogsFromRealm(subTask, taskSessionToken, numberMLogs);
            }
            // True means the upload call returned without throwing.
            return true;
        } catch (Exception e) {
            LogUtil.logException(TAG, "uploadMLogsSubtask(): Error uploading MLogs to server for parentTask " +
                    parentTask.getName() + " - " + e.getMessage(), e);
            // Most callers only log a false result; uploadToServer turns it into a "Failed" prefix
            // in the log buffer.
            return false;
        }
    }

    /**
     * Loads Question and Answer objects from the file saved for the LOAD_QUESTION_OBJECTS task.
     * @param taskSessionToken Session token that was passed to task's web service operation
     * @return Boolean indicating whether the load succeeded
     */
    private boolean loadQuestionObjectsSubtask(String taskSessionToken) {
        // Any parse failure is logged with the file name and reported as false.
        Task task = Task.getTask(Task.Name.LOAD_QUESTION_OBJECTS);
        MWLogger MWLog = WebServiceUtil.getLogger();
        String callingMethodName = "loadQuestionObjectsSubtask(): ";
        try {
            MWLog.logDebug(MWLogSubType.Background, TAG, callingMethodName + "start - Subtask " + task.getName());
            SharedPreferences preferences = Store.getStore();
            loadQuestionObjects(task, taskSessionToken, preferences);
            return true;
        } catch (Exception e) {
            String errorMessage = "Error loading data from QuestionObjects file '" + FileUtil.getFileForTask(task).getName() +
                    "' - " + e.getMessage();
            MWLog.logException(TAG, callingMethodName + errorMessage, e);
            return false;
        }
    }

    // Decodes the downloaded question objects file, streams its "<operation>Result" array and
    // builds QuestionGroups, Questions, AnswerGroups and Answers through parseTransactionEntry.
    // Afterwards it saves the counts for sizing the next load and links every object to its
    // parents and groups.
    private void loadQuestionObjects(Task task, String taskSessionToken, SharedPreferences preferences) throws IOException, JSONException {
        MWLogger MWLog = WebServiceUtil.getLogger();
        String callingMethodName = "loadQuestionObjects(): ";
        JsonReader jsonReader = null;
        try {
            // Get the saved sizes of the collections for this data download and use these capacities to create collections with the appropriate set initial capacities
            int questionGroupCount = preferences.getInt("QuestionGroupCount", QUESTION_GROUPS_INITIAL_CAP_DEFAULT);
            // Counts saved after the previous load size the collections; the defaults apply on
            // first run.
            int questionCount = preferences.getInt("QuestionCount", QUESTIONS_INITIAL_CAP_DEFAULT);
            int answerGroupCount = preferences.getInt("AnswerGroupCount", ANSWER_GROUPS_INITIAL_CAP_DEFAULT);
            int answerCount = preferences.getInt("AnswerCount", ANSWERS_INITIAL_CAP_DEFAULT);
            // Replaces App.QuestionGroups and App.AnswerGroups outright, so the question group
            // duplicate check in parseTransactionEntry only sees groups from this file.
            App.QuestionGroups = new HashMap<>(questionGroupCount, LOAD_FACTOR);
            // Questions and Answers stay in local collections; they become reachable from App only
            // through the group lists filled by the reference updates below.
            Map<Long, Question> questions = new HashMap<>(questionCount, LOAD_FACTOR);
            App.AnswerGroups = new ArrayList<>(answerGroupCount);
            List<Answer> answers = new ArrayList<>(answerCount);
            // Progress maximum is the sum of the four estimates; with the defaults that is 150 +
            // 5000 + 1000 + 5000 = 11150.
            ProgressHandler progressHandler = new ProgressHandler(task.getProgressIntentAction(),
                    questionGroupCount + questionCount + answerGroupCount + answerCount);
            // Counts kept entries: raised for each entry read and lowered again for each ignored
            // one.
            int maxTransactions = 0;
            File file = FileUtil.getFileForTask(task);
            MWLog.logDebug(MWLogSubType.Background, TAG, callingMethodName + "Loading data from " + file.getName() + " file at " + file.getPath());

            // Decode and decompress the result data into a file in the cache directory, then parse its JSON as a stream
            File tempFile = new File(App.AppContext.getCacheDir(), file.getName());
            FileUtil.deleteTempFile(tempFile);
            // The decoded, decompressed JSON goes to the cache directory under the same name, and
            // the JsonReader streams it rather than loading it whole.
            FileUtil.decodeAndDecompressResultData(file, tempFile,task.getServiceOperation() + "Result", progressHandler, true);
            jsonReader = new JsonReader(new InputStreamReader(new FileInputStream(tempFile), "UTF-8"));
            jsonReader.beginObject();
            // Leading properties are skipped until "<operation>Result"; JsonReader.nextName throws
            // if the object ends without it.
            String name = jsonReader.nextName();
            String fmDataResult = task.getServiceOperation() + "Result";
            while (!name.equals(fmDataResult)) {
                MWLog.logDebug(MWLogSubType.Background, TAG, callingMethodName + "Skipping property '" + name + "', looking for property '" +
                        fmDataResult + "'");
                jsonReader.skipValue();
                name = jsonReader.nextName();
            }

            // Parse the result property and put the parsed objects in internal collections
            Map<Long, QuestionGroup> questionGroups = new HashMap<>();
            // Receives only the answer groups parsed here, which the reference pass below walks.
            List<AnswerGroup> answerGroups = new ArrayList<>();
            // Reused for every entry; parseTransactionEntry resets it, so it describes only the
            // latest entry.
            BoolRef actionCompleted = new BoolRef(false);

            // Parse each transaction entry
            progressHandler.Checkpoint = SystemClock.uptimeMillis();
            // A null or non-array result fails the load instead of producing an empty one.
            if (jsonReader.peek() != JsonToken.BEGIN_ARRAY)
                throw new MEHRException(name + " property contains no data in file " + tempFile.getName());
            jsonReader.beginArray();
            String _details = "";
            int transactionsIgnored = 0;
            int actionsIgnored = 0;
            while (jsonReader.hasNext()) {
                maxTransactions++;
                // The running count is passed along as the entry's record number.
                TransactionEntry transactionEntry = JSONUtil.readTransactionEntry(jsonReader, maxTransactions);

                // Clients are not wanted here, so the clients list is null and client entries come
                // back as ignored.
                if (parseTransactionEntry(transactionEntry, questionGroups, questions, answerGroups, answers,
                        null, actionCompleted)) {
                    transactionsIgnored++;
                    // Example: 10 entries with 2 ignored end with maxTransactions 8 and
                    // transactionsIgnored 2.
                    maxTransactions--;
                }
                // Counts the ignored entries that were duplicates, as opposed to invalid or
                // unwanted ones.
                if  (actionCompleted.getBool())
                    actionsIgnored++;
                // Progress is sent at most once per CheckpointStep milliseconds; the checkpoint
                // starts at the current time, so the first entry reports at once.
                if (SystemClock.uptimeMillis() >= progressHandler.Checkpoint) {
                    progressHandler.updateProgressLoadedOrIgnored(maxTransactions, transactionsIgnored);
                    progressHandler.Checkpoint = SystemClock.uptimeMillis() + progressHandler.CheckpointStep;
                }
            }
            jsonReader.endArray();
            // A cancelled load returns before the counts are saved and before any references are
            // built.
            if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadQuestionObjects()")) return;
            // Final update so the display shows the totals left over since the last checkpoint.
            progressHandler.updateProgressLoadedOrIgnored(maxTransactions, transactionsIgnored);
            int count = App.QuestionGroups.size() + questions.size() + App.AnswerGroups.size() + answers.size();
            if (transactionsIgnored > 0)
                _details = ", ignored " + transactionsIgnored + " of which " + actionsIgnored + " already existed";
            MWLog.logDebug(MWLogSubType.Background, TAG, callingMethodName + "Found " + maxTransactions + " objects" + _details + ", parsed " + count);
            MWLog.logDebug(MWLogSubType.Background, TAG, callingMethodName + "  " + App.QuestionGroups.size() + " QuestionGroups, " + questions.size() + " Questions, " + App.AnswerGroups.size() + " AnswerGroups, and " +
                    answers.size() + " Answers parsed.");

            // Update the collection sizes in the shared preference store so the next data load can size its collections
            preferences.edit().putInt("QuestionGroupCount", App.QuestionGroups.size())
                    .putInt("QuestionCount", questions.size())
                    .putInt("AnswerGroupCount", App.AnswerGroups.size())
                    .putInt("AnswerCount", answers.size()).commit();

            // Update the references of the import objects
            progressHandler.updateProgressDetail("");
            progressHandler.updateProgressTitle("Updating Question References");
            // Questions are linked first, attaching each one to its parent questions and groups;
            // groups are then linked to their parent groups.
            updateQuestionReferences(questions);
            progressHandler.updateProgressTitle("Updating QuestionGroup References");
            updateQuestionGroupReferences(questionGroups);
            progressHandler.updateProgressTitle("Updating AnswerGroup references");
            // Answer groups are linked before answers; updateAnswerReferences then appends each
            // answer to its group's answers list.
            MWLog.logDebug(MWLogSubType.Background, TAG, callingMethodName + "Updating references in " + answerGroups.size() + " AnswerGroup objects");
            for (AnswerGroup answerGroup : answerGroups)
                updateAnswerGroupReferences(answerGroup);
            progressHandler.updateProgressTitle("Updating Answer references");
            MWLog.logDebug(MWLogSubType.Background, TAG, callingMethodName + "Updating references in " + answers.size() + " Answer objects");
            for (Answer answer : answers)
                updateAnswerReferences(answer);

            // Set the practice ID in App
            App.setPracticeID(QuestionUtility.getPracticeID());
        } finally {
            // Close errors are logged, not thrown, so they cannot replace an exception already
            // leaving the try block.
            if (jsonReader != null)
                try {
                    jsonReader.close();
                } catch (Exception e) {
                    String errorMessage = callingMethodName + "Error closing JsonReader - " + e.getMessage();
                    MWLog.logException(TAG, errorMessage, e);
                }
        }
    }

    //************************************************************************
    // private methods - general
    //************************************************************************
    
    private boolean parseTransactionEntry(TransactionEntry transEntry
                                        , Map<Long, QuestionGroup> questionGroupsMap
                                        , Map<Long, Question> questionsMap
                                        , List<AnswerGroup> answerGroupsList
                                        , List<Answer> answersList
                                        , List<Clients> clients
                                        , BoolRef isDuplicate)
    {
        // Turns one transaction entry into a model object and adds it to the matching collection;
        // returns true when the entry was ignored. objectName "7" builds a QuestionGroup, "8" a
        // Question, "2" an AnswerGroup, "1" an Answer and "3" a Clients object, each only when the
        // caller passed the matching collection; a null collection makes entries of that kind
        // count as ignored. isDuplicate is set when the object already exists, and any exception
        // is rethrown with the entry's ID and objectName.
        boolean itemIgnored = true;
        
        try
        {
            MWLogger logger = WebServiceUtil.getLogger();
            
            // Cleared first because callers reuse one BoolRef for every entry.
            isDuplicate.setBool(false);
            if (transEntry.objectName.equals("7") && questionGroupsMap != null)
            {
                // Checked against App.QuestionGroups, not the caller's map, so a group the app
                // already holds wins and the new entry is ignored.
                if (App.QuestionGroups.containsKey(transEntry.uniqueID))
                {
                    isDuplicate.setBool(true);
                }
                else
                {
                    QuestionGroup qg = new QuestionGroup(transEntry);
                    
                    // A group with an empty name is logged and ignored instead of stored.
                    if (!TextUtils.isEmpty(qg.groupName))
                    {
                        // Stored in both the app-wide map and the caller's map; the caller's map
                        // later drives updateQuestionGroupReferences.
                        App.QuestionGroups.put(qg.uniqueID, qg);
                        questionGroupsMap.put(qg.uniqueID, qg);
                        itemIgnored = false;
                    }
                    else
                    {
                        logger.logError(TAG, "parseTransactionEntry(): Warning - " +
                                "QuestionGroup ignored due to invalid or missing data - " +
                                "UniqueID=" + qg.uniqueID +
                                ", groupName=" + qg.groupName +
                                ", questionGroup.toJSON()=" + qg.toJSON() +
                                ", entry.toJSON()=" + transEntry.toJSONObject().toString());

                        itemIgnored = true;
                    }
                }
            }
            else if (transEntry.objectName.equals("8") && questionsMap != null)
            {
                // Duplicates are checked only within the map passed in. In
                // loadTransactionsFromFile that map starts empty, so an inserted Question is added
                // to it regardless of questions the app already holds.
                if (!questionsMap.containsKey(transEntry.uniqueID))
                {
                    Question question = new Question(transEntry);
                    
                    // A null style is stored as an empty string.
                    if (question.style == null)
                    {
                        question.style = "";
                    }
                    
                    questionsMap.put(question.uniqueID, question);
                    itemIgnored = false;
                }
                else
                {
                    isDuplicate.setBool(true);
                }
            }
            else if (transEntry.objectName.equals("2") && answerGroupsList != null)
            {
                // Existing groups are found through QuestionUtility.getAnswerGroupByID; a new
                // group is appended to App.AnswerGroups and to the caller's list.
                AnswerGroup answerGroup = QuestionUtility.getAnswerGroupByID(transEntry.uniqueID);
                if (answerGroup == null)
                {
                    answerGroup = new AnswerGroup(transEntry);
                    App.AnswerGroups.add(answerGroup);
                    answerGroupsList.add(answerGroup);
                    itemIgnored = false;
                }
                else
                {
                    isDuplicate.setBool(true);
                }
            }
            else if (transEntry.objectName.equals("1") && answersList != null)
            {
                // A new Answer goes only into the caller's list; updateAnswerReferences later
                // places it in its group's answers.
                Answer answer = QuestionUtility.getAnswerByID(transEntry.uniqueID);
                
                if (answer == null)
                {
                    answer = new Answer(transEntry);
                    answersList.add(answer);
                    itemIgnored = false;
                }
                else
                {
                    isDuplicate.setBool(true);
                }
            }
            else if (transEntry.objectName.equals("3") && clients != null)
            {
                // Clients are not checked for duplicates; loadClientDataImpl uses the last one
                // parsed.
                clients.add(new Clients(transEntry));
                itemIgnored = false;
            }
            
            // Duplicates always count as ignored, whatever their type.
            if (isDuplicate.getBool())
            {
                itemIgnored = true;
            }
        }
        catch (Exception ex)
        {
            // Wrapping adds the entry's ID and type, so the failing record can be found in the
            // log.
            throw new MEHRException("Error processing object " + transEntry.uniqueID +
                                    ", objectName=" + transEntry.objectName +
                                    " - " + ex.getMessage(), ex);
        }
        
        return itemIgnored;
    }
    
    // For each question in the map, resolves up to five parent IDs to objects and adds the
    // question to the parent's matching child list: print parent to printQuestions, parent to
    // childQuestions, second parent to childQuestions2, group to questions, secondary group to
    // secondaryQuestions. Parent questions are looked up only in the map passed in and groups in
    // App.QuestionGroups; an ID not found there is left unresolved without error.
    private void updateQuestionReferences(Map<Long, Question> questionsMap)
    {
        MWLogger logger = WebServiceUtil.getLogger();
        logger.logDebug(MWLogSubType.Background, TAG, "updateQuestionReferences(): Updating references in " + questionsMap.size() + " Question objects");
        
        for (Question question : questionsMap.values())
        {
            if (question.parentPrintQuestion != null && questionsMap.containsKey(question.parentPrintQuestion))
            {
                // containsKey was true, so a null here can only mean the map holds a null value
                // for that ID.
                question.parentPrintQuestionObj = questionsMap.get(question.parentPrintQuestion);
                if (question.parentPrintQuestionObj == null)
                {
                    throw new MEHRException("question.parentPrintQuestionObj is null for QuestionID=" + question.uniqueID);
                }
                question.parentPrintQuestionObj.printQuestions.add(question);
            }
            
            if (question.parentQuestion != null && questionsMap.containsKey(question.parentQuestion))
            {
                question.parentQuestionObj = questionsMap.get(question.parentQuestion);
                if (question.parentQuestionObj == null)
                {
                    throw new MEHRException("question.parentQuestionObj is null for QuestionID=" + question.uniqueID);
                }
                question.parentQuestionObj.childQuestions.add(question);
            }
            
            if (question.parentQuestion2 != null && questionsMap.containsKey(question.parentQuestion2))
            {
                question.parentQuestion2Obj = questionsMap.get(question.parentQuestion2);
                if (question.parentQuestion2Obj == null)
                {
                    throw new MEHRException("question.parentQuestion2Obj is null for QuestionID=" + question.uniqueID);
                }
                question.parentQuestion2Obj.childQuestions2.add(question);
            }
            
            // Groups come from App.QuestionGroups rather than a passed map, so a question can join
            // a group loaded earlier.
            if (question.questionGroup != null && App.QuestionGroups.containsKey(question.questionGroup))
            {
                question.questionGroupObj = App.QuestionGroups.get(question.questionGroup);
                if (question.questionGroupObj == null)
                {
                    throw new MEHRException("question.questionGroupObj is null for QuestionID=" + question.uniqueID);
                }
                question.questionGroupObj.questions.add(question);
            }
            
            if (question.secondaryQuestionGroup != null && App.QuestionGroups.containsKey(question.secondaryQuestionGroup))
            {
                question.secondaryQuestionGroupObj = App.QuestionGroups.get(question.secondaryQuestionGroup);
                if (question.secondaryQuestionGroupObj == null)
                {
                    throw new MEHRException("question.secondaryQuestionGroupObj is null for QuestionID=" + question.uniqueID);
                }
                question.secondaryQuestionGroupObj.secondaryQuestions.add(question);
            }
        }
    }
    
    // Links each group in the given map to its parent in App.QuestionGroups; the contains check
    // below keeps a group from being listed twice under its parent when this runs again.
    private void updateQuestionGroupReferences(Map<Long, QuestionGroup> questionGroupsMap)
    {
        MWLogger logger = WebServiceUtil.getLogger();
        logger.logDebug(MWLogSubType.Background, TAG, "updateQuestionGroupReferences(): Updating references in " + questionGroupsMap.size() + " QuestionGroup objects");
        
        // update parent question group
        for (QuestionGroup questionGroup : questionGroupsMap.values())
        {
            if (questionGroup.parentQuestionGroup != null && App.QuestionGroups.containsKey(questionGroup.parentQuestionGroup))
            {
                questionGroup.parentQuestionGroupObj = App.QuestionGroups.get(questionGroup.parentQuestionGroup);
                if (questionGroup.parentQuestionGroupObj == null)
                {
                    throw new MEHRException("questionGroup.parentQuestionGroupObj is null for QuestionGroupID=" + questionGroup.uniqueID);
                }
                if (!questionGroup.parentQuestionGroupObj.childQuestionGroups.contains(questionGroup))
                {
                    questionGroup.parentQuestionGroupObj.childQuestionGroups.add(questionGroup);
                }
            }
        }
    }
    
    // Resolves an answer group's question group, parent group, creator group and its answers'
    // questions, then recurses into its child answer groups. Returns how many question-group and
    // question links stayed unresolved, summed over the whole subtree; parent and creator links
    // are not counted. A null group counts as zero.
    private int updateAnswerGroupReferences(AnswerGroup answerGroup)
    {
        int missingRelations = 0;
        
        if (answerGroup == null) { return 0; }
        
        if (answerGroup.questionGroupObj != null)
        {
            // An already linked question group is looked up again by name, so it points at the
            // object now held in App.QuestionGroups.
            answerGroup.questionGroupObj = QuestionUtility.getQuestionGroup(answerGroup.questionGroupObj.groupName);
        }
        else if (answerGroup.questionGroup != null)
        {
            answerGroup.questionGroupObj = QuestionUtility.getQuestionGroupByID(answerGroup.questionGroup);
        }
        if (answerGroup.questionGroupObj == null) { missingRelations++; }
        
        if (answerGroup.parentAnswerGroupObj == null && answerGroup.parentAnswerGroup != null)
        {
            // Linear scan of App.AnswerGroups; linking n groups this way costs on the order of n²
            // comparisons.
            for (AnswerGroup ag : App.AnswerGroups)
            {
                if (ag.uniqueID == answerGroup.parentAnswerGroup)
                {
                    answerGroup.parentAnswerGroupObj = ag;
                    
                    // remove any copies found
                    for (Iterator<AnswerGroup> it = ag.answerGroups.iterator(); it.hasNext(); )
                    {
                        // Removing through the iterator avoids a ConcurrentModificationException;
                        // any copy with the same ID is removed before the group is appended, so
                        // the parent lists it once.
                        AnswerGroup ag2 = it.next();
                        if (ag2.uniqueID == answerGroup.uniqueID)
                        {
                            it.remove();
                        }
                    }
                    
                    ag.answerGroups.add(answerGroup);
                    
                    break;
                }
            }
        }
        
        if (answerGroup.createdByObj == null && answerGroup.createdBy != null)
        {
            for (AnswerGroup ag : App.AnswerGroups)
            {
                if (ag.uniqueID == answerGroup.createdBy)
                {
                    answerGroup.createdByObj = ag;
                    break;
                }
            }
        }
        
        if (answerGroup.answers != null)
        {
            for (Answer answer : answerGroup.answers)
            {
                if (answer.questionObj != null)
                {
                    // Relinking by name needs the old question's group to be set, since the lookup
                    // uses both the question name and that group's name.
                    answer.questionObj = QuestionUtility.getQuestionByName(answer.questionObj.questionName, answer.questionObj.questionGroupObj.groupName);
                }
                else if (answer.question != null)
                {
                    answer.questionObj = QuestionUtility.getQuestionByID(answer.question);
                }
                if (answer.questionObj == null) { missingRelations++; }
            }
        }
        
        // update child answer groups
        if (answerGroup.answerGroups != null)
        {
            for (AnswerGroup answerGroup2 : answerGroup.answerGroups)
            {
                // Missing links of child groups are added to this group's count.
                missingRelations += updateAnswerGroupReferences(answerGroup2);
            }
        }
        
        return missingRelations;
    }
    
    // Resolves an answer's question and places the answer in its answer group's answers list.
    // Returns 1 when no question was found and 0 otherwise; a missing answer group is only logged.
    private int updateAnswerReferences(Answer answer)
    {
        MWLogger logger = WebServiceUtil.getLogger();
        
        int missingRelations = 0;
        
        if (answer == null)
        {
            logger.logWarning(TAG, "updateAnswerReferences(): Warning - answer argument is null - skipped");
            return 0;
        }
        
        if (answer.questionObj != null)
        {
            // Same relinking by question and group name as in updateAnswerGroupReferences.
            answer.questionObj = QuestionUtility.getQuestionByName(answer.questionObj.questionName, answer.questionObj.questionGroupObj.groupName);
        }
        else if (answer.question != null)
        {
            answer.questionObj = QuestionUtility.getQuestionByID(answer.question);
        }

        if (answer.questionObj == null)
        {
            logger.logWarning(TAG, "updateAnswerReferences(): Warning - No Question object found for AnswerID=" + answer.uniqueID + ", QuestionID=" + answer.question);
            missingRelations++;
        }

        if (answer.answerGroupObj == null && answer.answerGroup != null)
        {
            // Example: if group 42 already lists an older Answer with ID 7, that copy is removed
            // and this Answer 7 appended in its place.
            for (AnswerGroup ag : App.AnswerGroups)
            {
                if (ag.uniqueID == answer.answerGroup)
                {
                    answer.answerGroupObj = ag;
                    
                    // remove any copies found
                    for (Iterator<Answer> it = ag.answers.iterator(); it.hasNext(); )
                    {
                        Answer a = it.next();
                        if (a.uniqueID == answer.uniqueID)
                        {
                            it.remove();
                        }
                    }
                    
                    ag.answers.add(answer);
                    
                    break;
                }
            }
            
            // The warning carries the question and group names when they are known, so the
            // unplaced answer can be identified.
            if (answer.answerGroupObj == null)
            {
                String answerDesc = "";
                if (answer.questionObj != null)
                {
                    answerDesc += ", QuestionName=" + answer.questionObj.questionName;
                }
                if (answer.questionObj != null && answer.questionObj.questionGroupObj != null)
                {
                    answerDesc += ", GroupName=" + answer.questionObj.questionGroupObj.groupName;
                }
                
                logger.logWarning(TAG, "updateAnswerReferences(): Warning - AnswerGroup not found for AnswerID=" + answer.uniqueID + ", AnswerGroupID=" + answer.answerGroup + answerDesc);
            }

        }

        return missingRelations;
    }
    
    // Errors are logged with the task's file name and reported as false.
    private boolean loadClientDataSubtask(String taskSessionToken)
    {
        Task task = Task.getTask(Task.Name.LOAD_CLIENT_DATA);
        MWLogger logger = WebServiceUtil.getLogger();
        
        boolean success = true;
        
        try
        {
            logger.logDebug(MWLogSubType.Background, TAG, "loadClientDataSubtask(): start");
            loadClientDataImpl(task, taskSessionToken, Store.getStore());
        }
        catch (Exception ex)
        {
            success = false;
            
            File tempFile = FileUtil.getFileForTask(task);
            logger.logException(TAG, "loadClientDataSubtask(): Error loading data from " + task.getName() + " file '" + tempFile.getName() + "' - " + ex.getMessage(), ex);
        }
        
        return success;
    }

    // Decodes the downloaded client data file, streams its result array through
    // parseTransactionEntry accepting only answer groups, answers and clients, and picks the
    // current client. It then links the new groups and answers and checks that the client's user
    // object has answer groups with answers, throwing otherwise.
    private void loadClientDataImpl(Task task, String taskSessionToken, SharedPreferences store)
            throws IOException, JSONException
    {
        MWLogger lLog = WebServiceUtil.getLogger();
        List<Answer> answers = null;
        List<Clients> clients = null;
        List<AnswerGroup> answerGroups = null;
        File tempFile = null;
        JsonReader reader = null;

        try {
            answers = new ArrayList<>();
            clients = new ArrayList<>();
            // Cleared first, so no client from an earlier load survives this one.
            App.CurrentClient = null;

            // 1900 is only an initial estimate for progress; the actual object count is saved in the store after loading.
            int objCount = store.getInt("ClientDataObjectCount", 1900);
            String actionName = task.getProgressIntentAction();
            ProgressHandler progress = new ProgressHandler(actionName, objCount);

            File downloadFile = FileUtil.getFileForTask(task);
            lLog.logDebug(MWLogSubType.Background, TAG, "loadClientDataImpl(): Loading data from " + downloadFile.getName() + " file, length = " + downloadFile.length() + " bytes, path = " + downloadFile.getPath());

            File tempDir = App.AppContext.getCacheDir();
            tempFile = new File(tempDir, downloadFile.getName());

            // Start from a fresh temporary file.
            FileUtil.deleteTempFile(tempFile);

            FileUtil.decodeAndDecompressResultData(downloadFile, tempFile, task.getServiceOperation() + "Result", progress,true);

            // Closing the JsonReader in the finally block also closes this reader and its stream.
            FileInputStream in = new FileInputStream(tempFile);
            InputStreamReader decoder = new InputStreamReader(in, "UTF-8");
            reader = new JsonReader(decoder);
            reader.beginObject();
            String name = reader.nextName();
            String expectedPropName = task.getServiceOperation() + "Result";

            while (!name.equals(expectedPropName)) {
                // Skip the previous property we are not interested in.
                lLog.logDebug(MWLogSubType.Background, TAG, "loadClientDataImpl(): Skipping property '" + name + "', looking for property '" + expectedPropName + "'");
                reader.skipValue();
                name = reader.nextName();
            }
            // Snapshot of App.AnswerGroups' size before parsing; new groups are appended there, so
            // the difference afterwards is the number added. Example: 120 before and 150 after
            // gives 30.
            int answerGroupObjectCount = App.AnswerGroups.size();
            answerGroups = new ArrayList<>();
            BoolRef alreadyExists = new BoolRef(false);
            int alreadyExistsCount = 0;
            int ignoredObjectCount = 0;
            progress.Checkpoint = SystemClock.uptimeMillis();

            if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                reader.beginArray();
                // The estimate is replaced by the real count of kept entries.
                objCount = 0;

                while (reader.hasNext()) {
                    objCount++;

                    // Question maps are null here, so question and question group entries count as
                    // ignored.
                    if (parseTransactionEntry(JSONUtil.readTransactionEntry(reader, objCount), null, null, answerGroups, answers, clients, alreadyExists)) {
                        ignoredObjectCount++;
                        objCount--;
                    }

                    if (alreadyExists.getBool()) {
                        alreadyExistsCount++;
                    }

                    if (SystemClock.uptimeMillis() >= progress.Checkpoint) {
                        progress.Checkpoint = SystemClock.uptimeMillis() + progress.CheckpointStep;
                        progress.updateProgressLoadedOrIgnored(objCount, ignoredObjectCount);
                    }
               }

                reader.endArray();
                if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadClientDataImpl()")) {
                    return;
                }
                progress.updateProgressLoadedOrIgnored(objCount, ignoredObjectCount);
                // Saved only after a full read, so the next load's progress estimate matches this
                // download.
                store.edit().putInt("ClientDataObjectCount", objCount).commit();
            }
            else {
                // A result that is not an array, such as null, fails the load.
                throw new MEHRException(name + " property contains no data in file " + tempFile.getName());
            }

            answerGroupObjectCount = App.AnswerGroups.size() - answerGroupObjectCount;
            int objectsParsed = answerGroupObjectCount + answers.size() + clients.size();
            String alreadyExistsDetail = ignoredObjectCount > 0 ? ", ignored " + ignoredObjectCount + " of which " + alreadyExistsCount + " already existed" : "";
            lLog.logDebug(MWLogSubType.Background, TAG, "loadClientDataImpl(): Found " + objCount + " objects" + alreadyExistsDetail + ", parsed " + objectsParsed);
            lLog.logDebug(MWLogSubType.Background, TAG, "loadClientDataImpl():   " + answerGroupObjectCount + " AnswerGroups, " + answers.size() + " Answers, and " + clients.size() + " Clients parsed.");

            if (clients.size() > 0) {
                // The last client in the file wins when there are several.
                App.CurrentClient = clients.get(clients.size() - 1);

                if (clients.size() > 1) {
                    lLog.logWarning(TAG, "loadClientDataImpl(): Warning - found more than one Client object - using " + App.CurrentClient.uniqueID);
                }
            }
            if (App.CurrentClient != null) {
                // Links the client to the answer group whose ID equals its user ID.
                setClientsUserObj(App.CurrentClient);
            }
            progress.updateProgressDetail("");
            progress.updateProgressTitle("Updating client data references");

            // Only groups and answers from this file are linked; the practice objects were linked
            // when the question objects loaded.
            for (AnswerGroup ag : answerGroups) {
                updateAnswerGroupReferences(ag);
            }

            for (Answer a : answers) {
                updateAnswerReferences(a);
            }

            String summary;

            // Checks run in order so each can dereference what the one before proved non-null; any
            // failure throws, and loadClientDataSubtask reports false.
            if (App.CurrentClient == null) {
                throw new MEHRException("CurrentClient is null");
            }
            else if (App.CurrentClient.userObj == null) {
                throw new MEHRException("client's user object is null");
            }
            else if (App.CurrentClient.userObj.answerGroups == null || App.CurrentClient.userObj.answerGroups.size() == 0) {
                summary = String.format(Locale.US, "Error - client's user object's answerGroups is null.  ClientID %1$d, UserID %2$d, FirstName %3$s, Totals: %4$d objects, %5$d AnswerGroups, %6$d Answers, %7$d Client(s)",
                        App.CurrentClient.uniqueID, App.CurrentClient.userObj.uniqueID, App.CurrentClient.getFirstName(),
                        objCount, answerGroupObjectCount, answers.size(), clients.size());
                throw new MEHRException(summary);
            }
            else if (App.CurrentClient.userObj.answerGroups.get(0).answers == null) {
                summary = "client's user object's answers is null.  ClientID " + App.CurrentClient.uniqueID + ", UserID " + App.CurrentClient.userObj.uniqueID +
                        ", FirstName " + App.CurrentClient.getFirstName() + ", Totals: " + objCount + " objects, " + answerGroupObjectCount +
                        " AnswerGroups, " + answers.size() + " Answers, " + clients.size() + " Client(s)";
                throw new MEHRException(summary);
            }
            else {
                summary = "Client data loaded successfully.  ClientID " + App.CurrentClient.uniqueID + ", UserID " + App.CurrentClient.userObj.uniqueID +
                        " (" + App.CurrentClient.userObj.answerGroups.size() + " AnswerGroups, " + App.CurrentClient.userObj.answers.size() +
                        " Answers), Totals: " + objCount + " objects, " + answerGroupObjectCount + " AnswerGroups, " + answers.size() +
                        " Answers, " + clients.size() + " Client(s)";
                lLog.logDebug(MWLogSubType.Background, TAG, "loadClientDataImpl(): " + summary);
                // Reached only when every check passed.
                DataLayerHelper.clearChangeFlags();
            }
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (Exception e) {
                    lLog.logException(TAG, "loadClientDataImpl(): Error closing JsonReader - " + e.getMessage(), e);
                }
            }
        }
    }

    private void setClientsUserObj(Clients client) {
        // The client's user object is the AnswerGroup whose ID matches the client's user ID.
        for (AnswerGroup ag : App.AnswerGroups) {
            // client.user must not be null. When no group matches, userObj keeps its previous
            // value.
            if (ag.uniqueID == client.user.longValue()) {
                client.userObj = ag;
                break;
            }
        }
    }

    // Progress runs on a 0 to 100 scale; 100 is reported only when the save succeeded.
    private boolean savePracticeData(Task task, SharedPreferences store) {
        String actionName = task.getProgressIntentAction();
        ProgressHandler progress = new ProgressHandler(actionName, 100);
        progress.updateProgressTitle(task.getProgressTitle());

        boolean success = DataLayerHelper.savePracticeDataToFile(task, store, progress);

        if (success) {
            progress.updateProgress(100, "", "");
        }

        return success;
    }

    private boolean savePracticeDataSubtask()
    {
        MWLogger lLog = WebServiceUtil.getLogger();
        lLog.logDebug(MWLogSubType.Background, TAG, "savePracticeDataSubtask()");
        // Exceptions are logged and reported as false, just like a failed save.
        boolean success = false;
        Task task = Task.getTask(Task.Name.SAVE_PRACTICE_DATA);

        try {
            success = savePracticeData(task, Store.getStore());
        }
        catch (Exception e) {
            lLog.logException(TAG, "savePracticeDataSubtask(): Error - " + e.getMessage(), e);
        }
        return success;
    }

    // Same shape as savePracticeData, for the client data.
    private boolean saveClientData(Task task, SharedPreferences store) {
        String actionName = task.getProgressIntentAction();
        ProgressHandler progress = new ProgressHandler(actionName, 100);
        progress.updateProgressTitle(task.getProgressTitle());
        boolean success = false;

        success = DataLayerHelper.saveClientDataToFile(task, store, progress);

        if (success) {
            progress.updateProgress(100, "", "");
        }

        return success;
    }

    private boolean saveClientDataSubtask()
    {
        MWLogger lLog = WebServiceUtil.getLogger();
        lLog.logDebug(MWLogSubType.Background, TAG, "saveClientDataSubtask()");
        boolean success = false;
        Task task = Task.getTask(Task.Name.SAVE_CLIENT_DATA);

        try {
            success = saveClientData(task, Store.getStore());
        }
        catch (Exception e) {
            lLog.logException(TAG, "saveClientDataSubtask(): Error - " + e.getMessage(), e);
        }
        return success;
    }

	/** Loads practice and client data from the Practice Data file and the Client Data file into application memory. */
	@SuppressWarnings("ResultOfMethodCallIgnored")
	private void loadFromPracticeFiles(
		final Task task, final String sessionToken, final SharedPreferences preferences)
		throws IOException
	{
		// Expected layout: the practice file is a JSON array of single-property objects in fixed
		// order, {"ClientID"}, {"QuestionGroups":[...]}, {"Questions":[...]},
		// {"PracticeAnswerGroups":[...]}, {"PracticeAnswers":[...]}. The client file holds
		// {"ClientID"}, {"Client":{...}}, {"ClientAnswerGroups":[...]}, {"ClientAnswers":[...]}
		// and then zero or more preference objects. Each section loader returns true when the task
		// should cancel, which skips the rest.
		MWLogger logger = WebServiceUtil.getLogger();
		File tmpFile;

		//
		// Load data from file
		//

		HashMap<Long, Question> localQuestions;  // local Question HashMap used while loading Questions
		JsonReader practiceReader = null;
		JsonReader clientReader = null;

		try
		{
			// Fixed scale: the steps below report 10 to 100 as they go.
			ProgressHandler progressHandler = new ProgressHandler(task.getProgressIntentAction(), 110);
			progressHandler.updateProgressTitle(task.getProgressTitle());

			// Load practice data file to read QuestionGroups and Questions that are common across all Clients
			tmpFile = FileUtil.getSavedPracticeDataFile();
			// A missing or empty file fails the subtask, which sends loadDataTask to the full
			// download.
			if (!tmpFile.exists())
				throw new MEHRException("File '" + tmpFile.getName() + "' does not exist!");
			else if (tmpFile.length() == 0)
				throw new MEHRException("File '" + tmpFile.getName() + "' is empty!");

			// Use JsonReader to process data file
			practiceReader = new JsonReader(new InputStreamReader(new FileInputStream(tmpFile), "UTF-8"));
			// The array is entered here; each section reader then consumes one object of it.
			practiceReader.beginArray();

			// Read the ClientID from the data file and compare it to the ClientID of the current session
			validateClientIDInDataFile(practiceReader, tmpFile);

			// Get estimated size of Hash or List arrays from preferences.  If not found, use default estimates
			int estNumQuestionGroups = preferences.getInt("QuestionGroupCount", QUESTION_GROUPS_INITIAL_CAP_DEFAULT);
			int estNumQuestions = preferences.getInt("QuestionCount", QUESTIONS_INITIAL_CAP_DEFAULT);
			int estNumAnswerGroups = preferences.getInt("AnswerGroupCount", ANSWER_GROUPS_INITIAL_CAP_DEFAULT);
			int estNumAnswers = preferences.getInt("AnswerCount", ANSWERS_INITIAL_CAP_DEFAULT);

			// Instantiate objects (with appropriate size allocation) that associated Client-specific data will be
			// saved into, and use a local reference to the Question and Answers HashMap objects, since they will be
			// used across multiple method calls to load.  The default load factor of 0.75 is kept when instantiating
			// each HashMap.
			App.CurrentClient = null;
			// All app collections are rebuilt from the files, dropping whatever an earlier load
			// left.
			App.QuestionGroups = new HashMap<>(estNumQuestionGroups, LOAD_FACTOR);
			App.AnswerGroups = new ArrayList<>(estNumAnswerGroups);
			localQuestions = new HashMap<>(estNumQuestions, LOAD_FACTOR);
			// One answers map serves practice and client answers, so a client answer whose ID
			// matches a practice answer is ignored as a duplicate.
			HashMap<Long, Answer> localAnswers = new HashMap<>(estNumAnswers, LOAD_FACTOR);

			// load data from practice file
			boolean shouldCancelTask = loadQuestionGroupsFromPracticeDataFile(
				practiceReader, progressHandler, tmpFile, task, sessionToken); // load QuestionGroups
			// Groups load before questions because loadQuestionsFromPracticeDataFile links
			// questions to App.QuestionGroups.
			if (!shouldCancelTask)
				shouldCancelTask = loadQuestionsFromPracticeDataFile(
					practiceReader, progressHandler, tmpFile, task, sessionToken, localQuestions);  // load Questions and refs
			if (!shouldCancelTask)
				shouldCancelTask = loadAnswerGroupsFromPracticeDataFile(
					practiceReader, progressHandler, tmpFile, task,sessionToken);  // load PracticeAnswerGroups
			if (!shouldCancelTask)
				shouldCancelTask = loadAnswersFromPracticeDataFile(
					practiceReader, progressHandler, tmpFile, task, sessionToken, localAnswers);  // load PracticeAnswers

			// Closed and nulled before the cancel check so the finally block does not close it
			// again.
			practiceReader.close();  // close practice data file
			practiceReader = null;

			if (shouldCancelTask)
				return;

			//
			// Load data from file
			//

			// Load client data from client data file for current session
			tmpFile = FileUtil.getSavedClientDataFile();
			if (!tmpFile.exists())
				throw new MEHRException("File '" + tmpFile.getName() + "' does not exist!");
			else if (tmpFile.length() == 0)
				throw new MEHRException("File '" + tmpFile.getName() + "' is empty!");

			// Use JsonReader to process data file
			clientReader = new JsonReader(new InputStreamReader(new FileInputStream(tmpFile), "UTF-8"));
			// The client file is read with the same pattern, starting with its ClientID check.
			clientReader.beginArray();

			// Read the ClientID from the data file and compare it to the ClientID of the current session
			validateClientIDInDataFile(clientReader, tmpFile);

			// The Client record comes first in the client file, before its answer groups.
			shouldCancelTask = loadClientFromClientDataFile(
				clientReader, progressHandler, task, sessionToken);  // load Client and references
			if (!shouldCancelTask)
				shouldCancelTask = loadAnswerGroupsFromClientDataFile(
					clientReader, progressHandler, tmpFile, task, sessionToken);  // load ClientAnswerGroups
			if (!shouldCancelTask)
				shouldCancelTask = loadAnswersFromClientDataFile(
					clientReader, progressHandler, tmpFile, task, sessionToken, localAnswers);  // load ClientAnswers
			if (!shouldCancelTask)
				shouldCancelTask = loadUserPreferencesFromClientDataFile(
					clientReader, progressHandler, task, sessionToken);  // load UserPreferenes

			// close data file
			clientReader.close();
			clientReader = null;
			if (shouldCancelTask)
				return;

			//
			// Update references on the just-loaded data, then assign App references
			//

			// Update Answer references in AnswerGroup objects
			progressHandler.updateProgress(
				90, this.getString(
					R.string.task_load_from_practice_files_progress_AnswerGroupReferences), "");
			logger.logDebug(MWLogSubType.Background, TAG,
				"loadFromPracticeFiles(): Updating references in "
					+ App.AnswerGroups.size() + " AnswerGroup objects");
			int missingRef = 0;
			// Covers every answer group, practice and client alike, since both are in
			// App.AnswerGroups by now.
			for (AnswerGroup answerGroup : App.AnswerGroups)
				missingRef += updateAnswerGroupReferences(answerGroup);
			if (missingRef > 0)
				logger.logWarning(TAG, "loadFromPracticeFiles(): Warning - There were "
					+ missingRef + " missing references for AnswerGroups for ClientID " + App.getClientUniqueID());

			// Check if task has been canceled
			if (shouldCancelTask(task, sessionToken, App.getSessionToken(), "loadFromPracticeFiles()"))
				return;

			// Update Question Reference in Answer objects
			progressHandler.updateProgress(
				100,
				this.getString(R.string.task_load_from_practice_files_progress_AnswerReferences),
				null);
			logger.logDebug(MWLogSubType.Background, TAG,
				"loadFromPracticeFiles(): Updating references in "
					+ localAnswers.size() + " Answer objects");
			missingRef = 0;
			// Answers are attached to their groups here; until now they exist only in the local
			// map.
			for (Answer answer : localAnswers.values())
				missingRef += updateAnswerReferences(answer);
			if (missingRef > 0)
				logger.logWarning(TAG, "loadFromPracticeFiles(): Warning - There were "
					+ missingRef + " missing references for Answers for ClientID " + App.getClientUniqueID());

			//
			// Final steps
			//

			// Set App.PracticeID based on questions in practice data file
			logger.logDebug(MWLogSubType.Background, TAG, "loadFromPracticeFiles(): Setting PracticeID and CurrentClient.userObj");
			// The practice ID is derived through QuestionUtility from the questions just loaded.
			App.setPracticeID(QuestionUtility.getPracticeID());

			// Set client's user object's client object (loop-back reference)
			setClientsUserObj(App.CurrentClient);
			// Back reference from the user answer group to its client.
			if (App.CurrentClient.userObj != null)
				App.CurrentClient.userObj.clientObj = App.CurrentClient;

			// Fail if application data was not loaded
			if (App.QuestionGroups.size() == 0)
				throw new MEHRException("No QuestionGroups were loaded");
			else if (App.CurrentClient.userObj == null)
				throw new MEHRException("client's user object is null");
			else if (App.CurrentClient.userObj.answerGroups == null
				|| App.CurrentClient.userObj.answerGroups.size() == 0)
			{
				// These checks throw so loadFromPracticeFilesSubtask returns false and
				// loadDataTask falls back to the full download.
				throw new MEHRException(String.format(Locale.US,
					"Error - Client's user object's answerGroups list is null.  ClientID %1$d, UserID %2$d, FirstName %3$s",
					App.CurrentClient.uniqueID, App.CurrentClient.userObj.uniqueID, App.CurrentClient.getFirstName()));
			}
			else if (App.CurrentClient.userObj.answerGroups.get(0).answers == null)
			{
				throw new MEHRException("Client's user object's answers list is null.  ClientID "
					+ App.CurrentClient.uniqueID + ", UserID " + App.CurrentClient.userObj.uniqueID
					+ ", FirstName " + App.CurrentClient.getFirstName());
			}

			// Log successful read from practice files
			logger.logDebug(MWLogSubType.Background, TAG,
				"loadFromPracticeFiles(): Practice and Client data loaded successfully from practice files.  ClientID "
					+ App.CurrentClient.uniqueID + ", UserID " + App.CurrentClient.userObj.uniqueID);
		}
		finally
		{
			// Either reader is still open here only when an exception left the try block before
			// its close.
			if (practiceReader != null)
			{
				try
				{
					practiceReader.close();
					practiceReader =  null;
				}
				catch (Exception e)
				{
					LogUtil.logException(TAG, "loadFromPracticeFiles(): Error closing JsonReader - "
						+ e.getMessage(), e);
				}
			}
			if (clientReader != null)
			{
				try
				{
					clientReader.close();
				}
				catch (Exception e)
				{
					LogUtil.logException(TAG, "loadFromPracticeFiles(): Error closing JsonReader - "
						+ e.getMessage(), e);
				}
			}
		}
	}

	// Wraps loadFromPracticeFiles; the exception's class name goes into the log with its message.
	private boolean loadFromPracticeFilesSubtask(String sessionToken)
	{
		MWLogger logger = WebServiceUtil.getLogger();
		String msg;

		logger.logDebug(MWLogSubType.Background, TAG, "loadFromPracticeFilesSubtask(): started");
		Task task = Task.getTask(Task.Name.LOAD_FROM_PRACTICE_FILES);

		try
		{
			loadFromPracticeFiles(task, sessionToken, Store.getStore());
			return true;
		}
		catch (Exception e)
		{
			msg = "Error - " + e.getClass().getSimpleName() + ": " + e.getMessage();
			logger.logException(TAG, "loadFromPracticeFilesSubtask(): " + msg, e);
			return false;
		}
	}

	/** Reads ClientID from a data file and confirms that it matches the current Client in the current application
	 * session.  Throws a {@link MEHRException} containing a message if the IDs do not match. */
	private void validateClientIDInDataFile(JsonReader reader, File file)
		throws IOException
	{
		// Expects {"ClientID": n} as the next object. Example: a file for client 1001 read while
		// the session's client is 1002 throws, so saved files are never loaded for another client.
		reader.beginObject();
		JSONUtil.readNextName(reader, "ClientID");
		long dataFileClientID = reader.nextLong();

		if (dataFileClientID != App.getClientUniqueID().longValue())
		{
			throw new MEHRException("ClientID (" + dataFileClientID + ") from file " + file.getName()
				+ " does not match ClientID (" + App.getClientUniqueID() + ") of current session!");
		}

		reader.endObject();
	}

	// Reads the {"QuestionGroups":[...]} object into App.QuestionGroups, keeping the first group
	// per ID. Returns whether the task should now cancel.
	private boolean loadQuestionGroupsFromPracticeDataFile(
		JsonReader reader, ProgressHandler progressHandler, File file,
		Task task, String sessionToken)
		throws IOException
	{
		int loaded = 0, ignored = 0;
		String progressText;
		QuestionGroup entity;
		MWLogger logger = WebServiceUtil.getLogger();

		// Log the start of reading QuestionGroups from file
		progressText = this.getString(R.string.task_load_from_practice_files_progress_QuestionGroups);
		progressHandler.updateProgress(10, progressText, null);
		logger.logDebug(MWLogSubType.Background, TAG, "loadQuestionGroupsFromPracticeDataFile(): " + progressText);

		// Move reader passed initial 'QuestionGroups' property name
		reader.beginObject();
		JSONUtil.readNextName(reader, "QuestionGroups");

		// Read QuestionGroups from data file
		if (reader.peek() == JsonToken.BEGIN_ARRAY)
		{
			reader.beginArray();
			while (reader.hasNext())
			{
				entity = new QuestionGroup(reader);
				if (App.QuestionGroups.containsKey(entity.uniqueID))
					ignored++;
				else
				{
					App.QuestionGroups.put(entity.uniqueID, entity);
					loaded++;
				}

				// Progress is throttled by the handler's checkpoint, shared by every section of
				// the load.
				if (SystemClock.uptimeMillis() >= progressHandler.Checkpoint)
				{
					progressHandler.updateProgressLoadedOrIgnored2ndLine(loaded, ignored);
					progressHandler.Checkpoint = SystemClock.uptimeMillis() + progressHandler.CheckpointStep;
				}
			}
			reader.endArray();
		}
		else
		{
			// A section that is not an array fails the whole file load.
			throw new MEHRException("QuestionGroups property contains no data in file " + file.getName());
		}
		reader.endObject();

		// Log the result of reading QuestionGroups from file
		progressHandler.updateProgressLoadedOrIgnored2ndLine(loaded, ignored);

		String _ignored = ignored > 0 ? ", " + ignored + " ignored" : "";
		logger.logDebug(MWLogSubType.Background,TAG,
			"loadQuestionGroupsFromPracticeDataFile(): QuestionGroups: " + loaded + " loaded" + _ignored + ".");

		return shouldCancelTask(task, sessionToken, App.getSessionToken(),
			"loadQuestionGroupsFromPracticeDataFile()");
	}

	// Reads {"Questions":[...]} into the map, then links questions and groups once both sections
	// are in memory; returns true when the task should cancel.
	private boolean loadQuestionsFromPracticeDataFile(
		JsonReader reader, ProgressHandler progressHandler, File file, Task task,
		String sessionToken, HashMap<Long, Question> questions)
		throws IOException
	{
		int loaded = 0, ignored = 0;
		String progressText;
		Question entity;
		MWLogger logger = WebServiceUtil.getLogger();

		// Log the start of reading Questions from file
		progressText = this.getString(R.string.task_load_from_practice_files_progress_Questions);
		progressHandler.updateProgress(20, progressText, "");
		logger.logDebug(MWLogSubType.Background, TAG, "loadQuestionsFromPracticeDataFile(): " + progressText);

		// Move reader passed initial 'Questions' property name
		reader.beginObject();
		JSONUtil.readNextName(reader, "Questions");

		// Read Questions from data file
		if (reader.peek() == JsonToken.BEGIN_ARRAY)
		{
			reader.beginArray();
			while (reader.hasNext())
			{
				entity = new Question(reader);
				// The first question with an ID wins; later ones are logged and counted as
				// ignored.
				if (questions.containsKey(entity.uniqueID))
				{
					ignored++;
					logger.logWarning(TAG, "loadQuestionsFromPracticeDataFile(): Duplicate Question "
						+ entity.uniqueID + " '" + entity.questionName + "', QuestionGroupID "
						+ entity.questionGroup + " - ignored.");
				}
				else
				{
					questions.put(entity.uniqueID, entity);
					loaded++;
					// Only affects console logging for this one question name.
					if (entity.questionName.equals("record number"))
					{
						if (App.LogToConsole)
						{
							Log.d(TAG, "loadQuestionsFromPracticeDataFile(): Question " + entity.uniqueID + " '"
								+ entity.questionName + "' loaded.  QuestionGroupID " + entity.questionGroup);
						}
					}
				}

				if (SystemClock.uptimeMillis() >= progressHandler.Checkpoint)
				{
					progressHandler.updateProgressLoadedOrIgnored2ndLine(loaded, ignored);
					progressHandler.Checkpoint = SystemClock.uptimeMillis() + progressHandler.CheckpointStep;
				}
			}
			reader.endArray();
		}
		else
		{
			throw new MEHRException("Questions property contains no data in file " + file.getName());
		}
		reader.endObject();

		// Log the result of reading Questions from file
		progressHandler.updateProgressLoadedOrIgnored2ndLine(loaded, ignored);

		String _ignored = ignored > 0 ? ", " + ignored + " ignored" : "";
		logger.logDebug(MWLogSubType.Background, TAG,
			"loadQuestionsFromPracticeDataFile(): Questions: " + loaded + " loaded" + _ignored + ".");

		// Exit task if it has been canceled
		if (shouldCancelTask(task, sessionToken, App.getSessionToken(),
			"loadQuestionsFromPracticeDataFile()"))
		{
			return true;
		}

		// Update references in Question objects
		progressHandler.updateProgress(30,
			this.getString(R.string.task_load_from_practice_files_progress_Question_References), "");
		// Runs only after all questions are read, since a question's parent may appear later in
		// the array.
		updateQuestionReferences(questions);

		// Exit task if is canceled
		if (shouldCancelTask(task, sessionToken, App.getSessionToken(),
			"loadQuestionsFromPracticeDataFile()"))
		{
			return true;
		}

		// Update references in QuestionGroup objects
		progressHandler.updateProgress(40,
			this.getString(R.string.task_load_from_practice_files_progress_QuestionGroup_References), null);
		// The whole App.QuestionGroups map is passed so every group is linked to its parent.
		updateQuestionGroupReferences(App.QuestionGroups);

		// False means carry on with the next section.
		return false;
	}

	private boolean loadAnswerGroupsFromPracticeDataFile(
		JsonReader reader, ProgressHandler progressHandler, File file,
		Task task, String sessionToken)
		throws IOException
	{
		String progressText;
		MWLogger logger = WebServiceUtil.getLogger();

		// Log the start of reading AnswerGroups from file
		progressText = this.getString(R.string.task_load_from_practice_files_progress_PracticeAnswerGroups);
		progressHandler.updateProgress(50, progressText, null);
		String logName = "loadAnswerGroupsFromPracticeDataFile()";
		logger.logDebug(MWLogSubType.Background,TAG, logName + ": " + progressText);

		// Practice answer groups go into App.AnswerGroups, which the client groups later join.
		loadAnswerGroupsFromDataFile(reader, progressHandler, file, "PracticeAnswerGroups");

		return shouldCancelTask(task, sessionToken, App.getSessionToken(), logName);
	}

	// Shared by the practice and client sections; the property name chooses which one is read. A
	// group whose ID already exists is skipped, so the first one loaded wins.
	private void loadAnswerGroupsFromDataFile(
		JsonReader reader, ProgressHandler progressHandler, File file,
		String answerGroupsJSONPropertyName)
		throws IOException
	{
		int loaded = 0, ignored = 0;
		AnswerGroup entity;
		MWLogger logger = WebServiceUtil.getLogger();

		// Move reader passed initial AnswerGroups property name
		reader.beginObject();
		JSONUtil.readNextName(reader, answerGroupsJSONPropertyName);

		if (reader.peek() == JsonToken.BEGIN_ARRAY)
		{
			reader.beginArray();
			while (reader.hasNext())
			{
				entity = new AnswerGroup(reader);
				if (QuestionUtility.existsAnswerGroupWithID(entity.uniqueID))  // App.AnswerGroups is a list, so
					// duplicates are checked by ID
					ignored++;
				else
				{
					App.AnswerGroups.add(entity);
					loaded++;
				}

				if (SystemClock.uptimeMillis() >= progressHandler.Checkpoint)
				{
					progressHandler.updateProgressLoadedOrIgnored2ndLine(loaded, ignored);
					progressHandler.Checkpoint = SystemClock.uptimeMillis() + progressHandler.CheckpointStep;
				}
			}
			reader.endArray();
		}
		else
		{
			// Any section without an array fails the file load.
			throw new MEHRException("PracticeAnswerGroups property contains no data in file " + file.getName());
		}
		reader.endObject();

		// Log the result of reading AnswerGroups from file
		progressHandler.updateProgressLoadedOrIgnored2ndLine(loaded, ignored);

		String _ignored = ignored > 0 ? ", " + ignored + " ignored" : "";
		logger.logDebug(MWLogSubType.Background, TAG,
			"loadAnswerGroupsFromDataFile(): PracticeAnswerGroups: " + loaded + " loaded" + _ignored + ".");
	}

	private boolean loadAnswersFromPracticeDataFile(
		JsonReader reader, ProgressHandler progressHandler, File file, Task task,
		String sessionToken, HashMap<Long, Answer> answers)
		throws IOException
	{
		String logName, progressText;
		MWLogger logger = WebServiceUtil.getLogger();

		// Log the start of reading Answers from file
		progressText = this.getString(R.string.task_load_from_practice_files_progress_PracticeAnswers);
		progressHandler.updateProgress(60, progressText, null);
		logName = "loadAnswersFromPracticeDataFile()";
		logger.logDebug(MWLogSubType.Background, TAG, logName + ": " + progressText);

		// Fills the shared answers map used later for the client answers.
		loadAnswersFromDataFile(
			reader, progressHandler, file, "PracticeAnswers", answers);

		return shouldCancelTask(task, sessionToken, App.getSessionToken(), logName);
	}

	// Answers are keyed by ID into the caller's map, first one wins; loadFromPracticeFiles links
	// them to groups afterwards.
	private void loadAnswersFromDataFile(
		JsonReader reader, ProgressHandler progressHandler, File file,
		String answersJSONPropertyName, HashMap<Long, Answer> answers)
		throws IOException
	{
		int loaded = 0, ignored = 0;
		Answer entity;
		MWLogger logger = WebServiceUtil.getLogger();

		// Move reader passed initial Answers property name
		reader.beginObject();
		JSONUtil.readNextName(reader, answersJSONPropertyName);

		if (reader.peek() == JsonToken.BEGIN_ARRAY)
		{
			reader.beginArray();
			while (reader.hasNext())
			{
				entity = new Answer(reader);
				if (answers.containsKey(entity.uniqueID))
					ignored++;
				else
				{
					answers.put(entity.uniqueID, entity);
					loaded++;
				}

				if (SystemClock.uptimeMillis() >= progressHandler.Checkpoint)
				{
					progressHandler.updateProgressLoadedOrIgnored2ndLine(loaded, ignored);
					progressHandler.Checkpoint = SystemClock.uptimeMillis() + progressHandler.CheckpointStep;
				}
			}
			reader.endArray();
		}
		else
		{
			throw new MEHRException("PracticeAnswers property contains no data in file " + file.getName());
		}
		reader.endObject();

		// Log the result of reading Answers from file
		progressHandler.updateProgressLoadedOrIgnored2ndLine(loaded, ignored);

		String _ignored = ignored > 0 ? ", " + ignored + " ignored" : "";
		logger.logDebug(MWLogSubType.Background, TAG,
			"loadAnswersFromDataFile(): PracticeAnswers: " + loaded + " loaded" + _ignored + ".");
	}

	/*========================================
	 * Enums
	 *========================================*/

	private enum FileCategory { CLIENT_FILES, DOCUMENT_TEMPLATES }

	/*========================================
	 * Load from Practice Files
	 *=======================================*/

	private boolean loadClientFromClientDataFile(JsonReader reader, ProgressHandler progressHandler, Task task, String sessionToken) throws IOException {
		// Read Client

		String message = getString(R.string.task_load_from_practice_files_progress_Client);
		// Reads {"Client":{...}} and sets it as App.CurrentClient.
		progressHandler.updateProgress(65, message, null);
		WebServiceUtil.getLogger().logDebug(MWLogSubType.Background, TAG, "loadClientFromClientDataFile(): " + message);

		reader.beginObject();
		JSONUtil.readNextName(reader, "Client");
		App.CurrentClient = new Clients(reader);
		reader.endObject();

		return shouldCancelTask(task, sessionToken, App.getSessionToken(), "loadClientFromClientDataFile()");
	}

	private boolean loadAnswerGroupsFromClientDataFile(JsonReader reader, ProgressHandler progressHandler, File file, Task task, String sessionToken) throws IOException {
		// Read ClientAnswerGroups

		String message = getString(R.string.task_load_from_practice_files_progress_ClientAnswerGroups);
		progressHandler.updateProgress(70, message, null);
		WebServiceUtil.getLogger().logDebug(MWLogSubType.Background, TAG, "loadAnswerGroupsFromClientDataFile(): " + message);

		// Client answer groups join the same App.AnswerGroups list as the practice groups.
		loadAnswerGroupsFromDataFile(reader, progressHandler, file, "ClientAnswerGroups");

		return shouldCancelTask(task, sessionToken, App.getSessionToken(), "loadAnswerGroupsFromClientDataFile()");
	}

	private boolean loadAnswersFromClientDataFile(JsonReader reader, ProgressHandler progressHandler, File file, Task task, String sessionToken, HashMap<Long, Answer> answerGroupMap) throws IOException {
		// Read ClientAnswers

		String message = getString(R.string.task_load_from_practice_files_progress_ClientAnswers);
		progressHandler.updateProgress(80, message, null);
		WebServiceUtil.getLogger().logDebug(MWLogSubType.Background, TAG, "loadAnswersFromClientDataFile(): " + message);

		// Uses the same answers map as the practice answers.
		loadAnswersFromDataFile(reader, progressHandler, file, "ClientAnswers", answerGroupMap);

		return shouldCancelTask(task, sessionToken, App.getSessionToken(), "loadAnswersFromClientDataFile()");
	}

	private boolean loadUserPreferencesFromClientDataFile(JsonReader reader, ProgressHandler progressHandler, Task task, String sessionToken) throws IOException {
		// Read userPreferences

		String message = getString(R.string.task_load_from_practice_files_progress_UserPreferences);
		progressHandler.updateProgress(88, message, null);
		WebServiceUtil.getLogger().logDebug(MWLogSubType.Background, TAG, "loadUserPreferencesFromClientDataFile(): " + message);

		// Reads each remaining object of the array as one preference; the loop ends at the array's
		// end. The three known names are only read past here, and unknown names are skipped with a
		// warning.
		while (reader.peek() == JsonToken.BEGIN_OBJECT) {
			reader.beginObject();
			// An empty object is closed and the loop moves on to the next one.
			if (reader.peek() == JsonToken.END_OBJECT) {
				LogUtil.logError(TAG, "loadUserPreferencesFromClientDataFile(): Error - empty user preference object in client data file");
				reader.endObject();
				// No values specified in pref; should probably never happen
				continue;
			}

			// Pref found with a value specified
			String prefName = reader.nextName();

			if (prefName.equals("CurrentTabName") || prefName.equals("NextLoginActivity") || prefName.equals("ChatNotificationSoundID")) {
				reader.nextString();
			} else {
				LogUtil.logWarning(TAG, "loadUserPreferencesFromClientDataFile(): Warning - Found unexpected user preference named '" + prefName + "' in client data file - ignored");
				reader.skipValue();
			}
			reader.endObject();
		}

		return shouldCancelTask(task, sessionToken, App.getSessionToken(), "loadUserPreferencesFromClientDataFile()");
	}

	// Restores the current tab and, when the saved next activity is "ChatActivity" and chat is
	// enabled, sets the post-login action; otherwise App.ActionAfterLogin keeps its current value.
	private void loadAppState() {
		App.CurrentTabName = DataLayerHelper.getCurrentTabName();

		String nextLoginActivity = DataLayerHelper.getNextLoginActivity();
		if (nextLoginActivity != null) {
			if (nextLoginActivity.equals("ChatActivity") && App.isChatEnabled()) {
				App.ActionAfterLogin = App.AfterLoginAction.GOTO_CHAT_ACTIVITY;
			}
		}

	}


	/*========================================
	 * Load or Create New Client
	 *========================================*/

	private void loadOrCreateNewClient(Task task, String sessionToken) throws IOException, JSONException {
		// Picks the client type and default group from the app flavour flags, tested in the order
		// IsMLC, IsMDoula, IsMHealthCare; the healthcare flavour and the fallback keep the
		// unspecified type.
		MWLogger logger = WebServiceUtil.getLogger();

		MWClientType requestedClientType = MWClientType.MWClientTypeUnspecified;
		String requestedIncomingClientsGroupName;
		if (App.IsMLC) {
			requestedClientType = MWClientType.MWClientTypeLactation;
			requestedIncomingClientsGroupName = "Basic Lactation";
		} else if (App.IsMDoula) {
			requestedClientType = MWClientType.MWClientTypeDoula;
			requestedIncomingClientsGroupName = "Basic Doula";
		} else if (App.IsMHealthCare) {
			requestedIncomingClientsGroupName = "Basic Healthcare";
		} else {
			requestedIncomingClientsGroupName = "Basic Information";
		}

		// A one-step progress display for the load-or-create phase.
		ProgressHandler progressHandler = new ProgressHandler(task.getProgressIntentAction(), 1);
		progressHandler.updateProgress(0, "", "");

		// Do we have new client data stored on the device? ...
		if (FileUtil.getNewClientPendingDataFile().exists()) {
			//  ... yes, try loading new client data from file

			if (!loadNewClientDataFromFile(progressHandler)) {
				// Failed to load new client data from file - upload errors so we can analyze later
				uploadMLogsAfterTaskError(task, sessionToken);
			}
		}

		// Checked after the optional file load, so a logout stops before a client is created.
		if (shouldCancelTask(task, sessionToken, App.getSessionToken(), "loadOrCreateNewClient()")) {
			return;
		}

		// Checked after the optional file load; when it is still null a new client is created.
		if (App.CurrentClient == null) {
			// Create new client of requested Client Type
			logger.logDebug(MWLogSubType.Background, TAG, "loadOrCreateNewClient(): Creating new client of type " + requestedClientType + ", group '" + requestedIncomingClientsGroupName + "'");
			progressHandler.updateProgressTitle(getString(R.string.progress_creating_new_client));
			// The new client is written out through FileUtil.savePendingDataToFile right after
			// creation.
			App.CurrentClient = DataLayerHelper.createNewClient(requestedClientType, requestedIncomingClientsGroupName);

			FileUtil.savePendingDataToFile();
		}

		// Change flags are cleared on both paths, after loading or creating.
		DataLayerHelper.clearChangeFlags();
	}

	private boolean loadOrCreateNewClientSubtask(String sessionToken) {
		Task task = Task.getTask(Task.Name.LOAD_OR_CREATE_NEW_CLIENT);
		MWLogger logger = WebServiceUtil.getLogger();
		try {
			// Any exception, including a parse failure of the pending file, makes the subtask
			// report false.
			loadOrCreateNewClient(task, sessionToken);
		} catch (Exception e) {
			// Error loading or creating new client
			logger.logException(TAG, "loadOrCreateNewClientSubtask(): Error - " + e.getMessage(), e);
			return false;
		}
		return true;
	}

	// Reads the new client's pending data file and loads it in two stages: client and answer data,
	// then queued transactions and MLogs. A missing or empty file returns false without deleting
	// anything; a failed stage deletes the file.
	private boolean loadNewClientDataFromFile(ProgressHandler progressHandler) throws IOException, JSONException {
		MWLogger logger = WebServiceUtil.getLogger();

		logger.logDebug(MWLogSubType.Background, TAG, "loadNewClientDataFromFile(): Loading new client data from storage");
		progressHandler.updateProgressTitle(getString(R.string.progress_loading_new_client_data));

		File file = FileUtil.getNewClientPendingDataFile();
		logger.logDebug(MWLogSubType.Background, TAG, "loadNewClientDataFromFile(): Loading data from " + file.getName() + " file at " + file.getPath());

		if (!file.exists()) {
			// New client data file does not exist
			logger.logWarning(TAG, "Warning - " + file.getName() + " file does not exist - no data loaded");
			return false;
		}

		// New client data file exists ...

		if (file.length() == 0) {
			// File exists but is empty
			logger.logWarning(TAG, "Warning - " + file.getName() + " file is empty - no data loaded!  path=" + file.getPath() + ", lastModified=" + new Date(file.lastModified()) + ", length=" + file.length());
			return false;
		}

		// File exists and is not empty - load data
		String stringFromFile = FileUtil.getStringFromFile(file);
		// The whole file is read into one string before parsing; a JSONException here propagates
		// to loadOrCreateNewClientSubtask.
		JSONObject jsonObject = new JSONObject(stringFromFile);
		boolean success = loadNewClientAndAnswerGroupDataFromJSON(jsonObject, progressHandler);
		if (success) {
			// Transactions and logs load only after the client stage succeeded.
			success = loadTransactionsAndLogsFromJSON(jsonObject, progressHandler);
		}
		if (!success) {
			// Loading failed - blow away corrupt data file ...
			logger.logError(TAG, "loadNewClientDataFromFile()ERROR - Failed to load new client data from file " + file.getName());
			try {
				FileUtil.deleteNewClientPendingDataFile();
			} catch (Exception e) {
				logger.logException(TAG, "ERROR - Failed to delete corrupt new client data file.", e);
			}
		}

		return success;
	}

	// Builds App.CurrentClient and the client's answer groups and answers from the JSON keys
	// "Client", "ClientAnswerGroups", "ClientAnswers" and "CurrentTabName". ClientAnswers is
	// required whenever ClientAnswerGroups is present, since getJSONArray throws on a missing key.
	// On any failure the client is cleared and client-level groups are removed from
	// App.AnswerGroups.
	private boolean loadNewClientAndAnswerGroupDataFromJSON(JSONObject jsonObject, ProgressHandler handler) {
		MWLogger logger = WebServiceUtil.getLogger();
		int answerGroupsLoaded = 0;
		int answersLoaded = 0;
		int totalObjectsLoaded = 1; // Start at 1 to count the client data

		try {
			JSONObject o = jsonObject.optJSONObject("Client");
			if (o == null) {
				// JSON data file does not contain a Client ...
				LogUtil.logWarning(TAG, "Warning - JSON data does not contain a client - no data loaded");
				return false;
			}

			// The checkpoint starts now so the first group reports progress at once.
			handler.Checkpoint = SystemClock.uptimeMillis();
			App.CurrentClient = new Clients(o);

			// Load AnswerGroups and Answers ...
			JSONArray jsonAnswerGroups = jsonObject.optJSONArray("ClientAnswerGroups");
			if (jsonAnswerGroups != null) {

				JSONArray jsonAnswers = jsonObject.getJSONArray("ClientAnswers");
				// Adds the group and answer counts to the existing maximum; example: 40 groups and
				// 300 answers add 340.
				handler.ProgressMax += jsonAnswerGroups.length() + jsonAnswers.length();

				// Create the AnswerGroups ...
				for (int i = 0; i < jsonAnswerGroups.length(); ++i) {
					o = jsonAnswerGroups.getJSONObject(i);

					AnswerGroup answerGroup = new AnswerGroup(o);
					// Appended without a duplicate check.
					App.AnswerGroups.add(answerGroup);
					answerGroupsLoaded++;
					totalObjectsLoaded++;

					if (SystemClock.uptimeMillis() >= handler.Checkpoint) {
						handler.Checkpoint = SystemClock.uptimeMillis() + handler.CheckpointStep;
						handler.updateProgressLoadedOrIgnored(totalObjectsLoaded, 0);
					}
				}
				// Capacity is only a sizing guess.
				ArrayList<Answer> answerList = new ArrayList<>(App.AnswerGroups.size());

				// Create the Answers ...
				for (int i = 0; i < jsonAnswers.length(); ++i) {
					o = jsonAnswers.getJSONObject(i);

					Answer answer = new Answer(o);
					answerList.add(answer);
					answersLoaded++;
					totalObjectsLoaded++;

					if (SystemClock.uptimeMillis() >= handler.Checkpoint) {
						handler.Checkpoint = SystemClock.uptimeMillis() + handler.CheckpointStep;
						handler.updateProgressLoadedOrIgnored(totalObjectsLoaded, 0);
					}
				}
				handler.updateProgressLoadedOrIgnored(totalObjectsLoaded, 0);

				// Update references ...

				handler.updateProgressTitle("Updating client data references");
				// Links every group in App.AnswerGroups, practice groups included, not only the
				// ones just added.
				for (AnswerGroup ag : App.AnswerGroups) {
					updateAnswerGroupReferences(ag);
				}
				for (Answer ans : answerList) {
					updateAnswerReferences(ans);
				}

			}

			// optString yields an empty string when the key is missing, and an empty name leaves
			// the current tab alone.
			String tabName = jsonObject.optString("CurrentTabName");
			if (!TextUtils.isEmpty(tabName)) {
				App.CurrentTabName = tabName;
			}

			setClientsUserObj(App.CurrentClient);
			if (App.CurrentClient.userObj != null) {
				App.CurrentClient.userObj.clientObj = App.CurrentClient;
			}

			// Make sure the answer groups for the client's user object loaded properly
			int groupsNotUpdated = updateAnswerGroupReferences(App.CurrentClient.userObj);
			if (groupsNotUpdated > 0) {
				throw new MEHRException("missing AnswerGroup references for userID " + App.CurrentClient.user);
			}

			if (App.CurrentClient == null) {
				throw new MEHRException("CurrentClient is null");
			}
			if (App.CurrentClient.userObj == null) {
				throw new MEHRException("client's user object is null");
			}
			if (App.CurrentClient.userObj.answerGroups == null || App.CurrentClient.userObj.answerGroups.size() == 0) {
				String message = String.format(Locale.US, "Error - client's user object's answerGroups list is null.  ClientID %1$d, UserID %2$d, FirstName %3$s, Totals: %4$d objects, %5$d AnswerGroups, %6$d Answers", App.CurrentClient.uniqueID, App.CurrentClient.userObj.uniqueID, App.CurrentClient.getFirstName(), totalObjectsLoaded, answerGroupsLoaded, answersLoaded);
				throw new MEHRException(message);
			}
			if (App.CurrentClient.userObj.answerGroups.get(0).answers == null) {
				throw new MEHRException("client's user object's answers list is null.  ClientID " + App.CurrentClient.uniqueID + ", UserID " + App.CurrentClient.userObj.uniqueID + ", FirstName " + App.CurrentClient.getFirstName() + ", Totals: " + totalObjectsLoaded + " objects, " + answerGroupsLoaded + " AnswerGroups, " + answersLoaded + " Answers, ");
			}

			logger.logDebug(MWLogSubType.Background, TAG, "loadNewClientAndAnswerGroupDataFromJSON(): Client data loaded successfully.  ClientID " + App.CurrentClient.uniqueID + ", UserID " + App.CurrentClient.userObj.uniqueID + " (" + App.CurrentClient.userObj.answerGroups.size() + " AnswerGroups, " + App.CurrentClient.userObj.answers.size() + " Answers), Totals: " + totalObjectsLoaded + " objects, " + answerGroupsLoaded + " AnswerGroups, " + answersLoaded + " Answers");
			return true;

		} catch (Exception e) {
			logger.logException(TAG, "ERROR - Failed to load Client and AnswerGroup data from JSON.", e);

			// Loading failed - clear loaded data ...
			App.CurrentClient = null;
			try {
				// Walks backwards so removing by index does not skip the next group. Groups with
				// no question group, the "Users" group and client-level groups are removed;
				// practice groups stay.
				for (int i = App.AnswerGroups.size() - 1; i >= 0; --i) {
					AnswerGroup answerGroup = App.AnswerGroups.get(i);
					if (answerGroup.questionGroupObj == null
							|| answerGroup.questionGroupObj.groupName.equals("Users")
							|| Bool.isTrue(answerGroup.questionGroupObj.isClientLevel)) {
						App.AnswerGroups.remove(i);
					}
				}
			} catch (Exception e1) {
				logger.logException(TAG, "ERROR removing client AnswerGroups", e1);
			}
		}

		return false;
	}

	// Queues the saved transactions in ManagedObjectContext and inserts saved MLogs into the
	// default Realm. Returns false, after logging, if any entry fails to parse.
	private boolean loadTransactionsAndLogsFromJSON(JSONObject jsonObject, ProgressHandler handler) {
		MWLogger logger = WebServiceUtil.getLogger();
		try {
			handler.updateProgressTitle(getString(R.string.progress_loading_new_client_transactions_and_logs));
			handler.Checkpoint = SystemClock.uptimeMillis();

			JSONArray jsonTransactions = jsonObject.optJSONArray("transactions");
			JSONArray jsonMLogs = jsonObject.optJSONArray("MLogs");
			// The maximum is replaced, not added to. Example: 12 transactions and 30 logs give 42.
			handler.ProgressMax = ((jsonTransactions == null) ? 0 : jsonTransactions.length()) + ((jsonMLogs == null) ? 0 : jsonMLogs.length());

			int i;
			int recordNumber = 0;

			// Transactions
			if (jsonTransactions != null) {
				for (i = 0; i < jsonTransactions.length(); ++i) {
					TransactionEntry transactionEntry = new TransactionEntry(jsonTransactions.getJSONObject(i));
					// Each transaction goes back into the queue that the next upload sends.
					ManagedObjectContext.addTransactionObject(transactionEntry);
					recordNumber++;

					if (SystemClock.uptimeMillis() >= handler.Checkpoint) {
						handler.Checkpoint = SystemClock.uptimeMillis() + handler.CheckpointStep;
						handler.updateProgressLoadedOrIgnored(recordNumber, 0);
					}
				}
			}

			// MLogs
			if (jsonMLogs != null) {
				// A Realm instance must be closed on the thread that opened it; the finally block
				// does that.
				Realm realm = Realm.getDefaultInstance();
				try {
					final List<MLog> mLogs = new ArrayList<>(jsonMLogs.length());
					for (i = 0; i < jsonMLogs.length(); i++) {
						MLog mLog = new MLog(jsonMLogs.getJSONObject(i));
						mLogs.add(mLog);
						recordNumber++;

						if (SystemClock.uptimeMillis() >= handler.Checkpoint) {
							handler.Checkpoint = SystemClock.uptimeMillis() + handler.CheckpointStep;
							handler.updateProgressLoadedOrIgnored(recordNumber, 0);
						}
					}
					// All logs go in one write transaction after every log has parsed; a parse
					// failure inserts none of them, though transactions queued above stay queued.
					realm.executeTransaction(new Realm.Transaction() {
						@Override
						public void execute(Realm realm) {
							realm.insert(mLogs);
						}
					});
				} finally {
					realm.close();
				}
			}

			handler.updateProgressLoadedOrIgnored(recordNumber, 0);
			return true;
		} catch (Exception e) {
			logger.logException(TAG, "loadTransactionsAndLogsFromJSON(): ERROR - Failed to load transactions and logs from JSON.  " + e.getMessage(), e);
		}
		return false;
	}


	/*========================================
	 * Client & Document Files
	 *========================================*/

	private boolean getClientFilesSubtask(String sessionToken) {
		Task task = Task.getTask(Task.Name.GET_CLIENT_FILES);
		// Client files are fetched for client-level answer groups.
		return getFilesFromServerForSubtask(task, sessionToken, FileCategory.CLIENT_FILES);
	}

	private boolean getDocumentTemplateFilesSubtask(String sessionToken) {
		Task task = Task.getTask(Task.Name.GET_DOCUMENT_TEMPLATE_FILES);
		return getFilesFromServerForSubtask(task, sessionToken, FileCategory.DOCUMENT_TEMPLATES);
	}

	// Exceptions become false; per-file download failures are only logged inside
	// getFilesFromServerImpl and do not fail the subtask.
	private boolean getFilesFromServerForSubtask(Task task, String sessionToken, FileCategory fileCategory) {
		MWLogger logger = WebServiceUtil.getLogger();
		try {
			logger.logDebug(MWLogSubType.Background, TAG, "getFilesFromServerForSubtask(): fileCategory = " + fileCategory.name());

			getFilesFromServerImpl(task, sessionToken, fileCategory);
		} catch (Exception e) {
			// Error getting files from server
			logger.logException(TAG, "getFilesFromServerForSubtask(): Error getting " + fileCategory + " from server - " + e.getMessage(), e);
			return false;
		}
		return true;
	}

	// Walks App.AnswerGroups, picking groups by category, and downloads the image or PDF each
	// eligible answer refers to. Counts of retrieved and failed files are shown as progress
	// detail. A cancellation deletes the practice data and returns.
	private void getFilesFromServerImpl(Task task, String sessionToken, FileCategory fileCategory) {
		MWLogger logger = WebServiceUtil.getLogger();

		// Never changed below, so every eligible answer gets a download attempt.
		boolean success = true;
		boolean wasCancelled = false;
		int filesRetrieved = 0;
		int filesFailed = 0;

		// Zero maximum: getFileFromURL sets ProgressMax for each file it downloads.
		ProgressHandler progressHandler = new ProgressHandler(task.getProgressIntentAction(), 0);

		for (AnswerGroup answerGroup : App.AnswerGroups) {
			if (fileCategory == FileCategory.CLIENT_FILES) {
				// Skip answer group if it is not client level (one whose question group did not
				// resolve goes on to the check of its answers below)
				if (answerGroup.questionGroupObj != null && Bool.isNullOrFalse(answerGroup.questionGroupObj.isClientLevel)) {
					continue;
				}
			} else if (fileCategory == FileCategory.DOCUMENT_TEMPLATES) {
				// Skip answer group if it is not the Standard Documents answer group
				if (answerGroup.questionGroupObj == null || !answerGroup.questionGroupObj.groupName.equals("Document Templates") ||
					answerGroup.getName() == null ||
					!answerGroup.getName().equals("Standard Documents"))
				{
					// Only the answer group named "Standard Documents" in the "Document Templates"
					// question group is used for templates.
					continue;
				}
			} else {
				// Unreachable with the two current categories; a new category without its own
				// branch fails here.
				throw new MEHRException("Unsupported FileCategory '" + fileCategory.name() + "'");
			}

			// Iterate over Answers looking for stored files to retrieve from the server
			for (Answer answer : answerGroup.answers) {

				// Make sure answer has linked question
				if (answer.questionObj == null) {
					String groupName = "";
					if (answerGroup.questionGroupObj != null) {
						groupName = ", GroupName='" + answerGroup.questionGroupObj.groupName + "'";
					}
					logger.logError(TAG, "getFilesFromServerImpl(): Error - questionObj is null for AnswerID=" + answer.uniqueID + ", AnswerGroupID=" + answerGroup.uniqueID + groupName);
					continue;
				}

				Boolean result = success;
				if (result) {
					// Image when the question has a photo or the answer has a thumbnail URL; PDF
					// when the question is "pdfData" with a data blob; any other answer is skipped
					// and not counted.
					if (Bool.isTrue(answer.questionObj.hasPhoto) || answerHasThumbnailImage(answer)) {
						result = getImageFileForAnswer(answer, sessionToken, progressHandler);
					} else if (answer.questionObj.questionName.equals("pdfData") && Bool.isTrue(answer.questionObj.hasDataBlob)) {
						result = getPDFForAnswer(answer, sessionToken, progressHandler);
					} else {
						// Other answer types...
						// Do nothing
						continue;
					}
					// Null means there was no usable URL, so the answer counts as neither
					// retrieved nor failed.
					if (result == null) {
						// No result for this answer - skip it
						continue;
					}
				}

				if (result) {
					filesRetrieved++;
				} else {
					filesFailed++;
				}

				if (filesFailed > 0) {
					// Example: 12 retrieved and 2 failed fill the retrieved-or-failed format
					// string with 12 and 2.
					progressHandler.updateProgressDetail(String.format(App.AppContext.getString(R.string.progress_files_retrieved_or_failed), filesRetrieved, filesFailed));
				} else {
					progressHandler.updateProgressDetail(String.format(App.AppContext.getString(R.string.progress_files_retrieved), filesRetrieved));
				}

				// Has user cancelled the task?
				wasCancelled = shouldCancelTask(task, sessionToken, App.getSessionToken(), "getFilesFromServerImpl()");
				// Cancellation is checked after each answer, so at most one more file downloads
				// after a session change.
				if (wasCancelled) {
					break;
				}
			}

			if (wasCancelled) {
				// Cancelled - don't process other answer groups
				break;
			}
		}

		// Check once more for cancellation if not already cancelled
		if (!wasCancelled) {
			wasCancelled = shouldCancelTask(task, sessionToken, App.getSessionToken(), "getFilesFromServerImpl()");
		}

		if (wasCancelled) {
			// On cancellation the practice data is deleted and no summary is logged.
			DataLayerHelper.deletePracticeData();
			return;
		}

		String failedText = "";
		if (filesFailed > 0) {
			failedText = ", " + filesFailed + " failed";
		}
		logger.logDebug(MWLogSubType.Background, TAG, "getFilesFromServerImpl(): " + filesRetrieved + " files retrieved from server" + failedText + ".");
	}

	// True when the answer's thumbnail URL yields a non-empty image file name.
	private boolean answerHasThumbnailImage(Answer answer) {
		String imageFilenameOnServerFromURL = URLHelper.getImageFilenameFromURL(answer.getThumbNailImage());
		return !TextUtils.isEmpty(imageFilenameOnServerFromURL);
	}

	// Three results: null when there is nothing to fetch, false when the fetch failed, true when
	// the file was saved.
	private Boolean getImageFileForAnswer(Answer answer, String sessionToken, ProgressHandler progressHandler) {
		return getFileForAnswer(answer, MWFileType.IMAGE, sessionToken, progressHandler);
	}

    private Boolean getPDFForAnswer(Answer answer, String session, ProgressHandler progressHandler) {
        return getFileForAnswer(answer, MWFileType.PDF, session, progressHandler);
    }


    // Builds the file URL for the answer's image or PDF, derives the local file name from it and
    // downloads with retries. Logging reads answer.questionObj.questionGroupObj, so both must be
    // set.
    private Boolean getFileForAnswer(Answer answer, MWFileType fileType, String session, ProgressHandler progressHandler) {
        if (answer == null)
            throw new IllegalArgumentException("answer is null");
        if(fileType == null)
            throw new IllegalArgumentException("fileType is null");
        MWLogger logger = WebServiceUtil.getLogger();
        logger.logDebug(MWLogSubType.Background, TAG, "getFileForAnswer(): Getting " + fileType
                + " file for question '" + answer.questionObj.questionName + "', group '"
                + answer.questionObj.questionGroupObj.groupName + "', AnswerID " + answer.uniqueID);
        String fileURL;
        if(fileType == MWFileType.IMAGE) {
            String imageURL = QuestionUtility.getImageURLForAnswer(answer);
            if(TextUtils.isEmpty(imageURL))
                return null;
            // The URL is adjusted by URLHelper and must still contain a URL, otherwise the answer
            // is skipped with null.
            fileURL = URLHelper.fixImageURL(imageURL);
            // Skip answers without a valid image URL
            if (!URLHelper.containsURL(fileURL)) {
                logger.logError(TAG,
                        "getFileForAnswer(): Invalid imageURL for answerID " + answer.uniqueID
                                + " of QuestionID " + answer.question + ", questionName '"
                                + answer.questionObj.questionName + "', questionGroup '"
                                + answer.questionObj.questionGroupObj.groupName
                                + "'!  Image file not downloaded.  ImageUrl=" + fileURL);
                return null;
            }

        } else if(fileType == MWFileType.PDF) {
            // Blobs that refer to GetEmailAttachment are not downloaded.
            if(TextUtils.isEmpty(answer.getDataBlob()) || answer.getDataBlob().contains("GetEmailAttachment"))
                return null;
            fileURL = URLHelper.fixPDFURLString(answer.getDataBlob());
            if(TextUtils.isEmpty(fileURL))
                return null;
        } else {
            // Any other type, such as TEXT, is logged and skipped.
            logger.logError(TAG,
                    "getFileForAnswer(): Unsupported fileType '" + fileType
                            + "' for answerID " + answer.uniqueID + " of QuestionID "
                            + answer.question + ", questionName '" + answer.questionObj.questionName
                            + "', questionGroup '" + answer.questionObj.questionGroupObj.groupName
                            +"'!  File not downloaded.");
            return null;
        }

        String filename = URLHelper.getFilenameFromURL(fileURL);
        if (TextUtils.isEmpty(filename)) {
            logger.logError(TAG,
                    "Error - Could not determine " + fileType + " filename for AnswerID "
                            + answer.uniqueID + " of QuestionID "
                            + answer.question + ", questionName '" + answer.questionObj.questionName
                            + "', questionGroup '" + answer.questionObj.questionGroupObj.groupName
                            + "'!  " + fileType + " not downloaded.");
            // A URL without a file name counts as a failed download, unlike the cases above that
            // return null.
            return false;
        }
        logger.logDebug(MWLogSubType.Background, TAG, "getFileForAnswer(): Retrieving "
                + filename + " for question '" + answer.questionObj.questionName + "', group '"
                + answer.questionObj.questionGroupObj.groupName + "', AnswerID " + answer.uniqueID
                + ", AnswerGroupID " + answer.answerGroup);
        boolean result = getFileFromURLWithRetries(fileURL, filename, fileType, session, progressHandler);
        if(!result)
            logger.logWarning(TAG, "getFileForAnswer(): failed to retrieve " + filename
                    + " for question '" + answer.questionObj.questionName + "', group '"
                    + answer.questionObj.questionGroupObj.groupName + "'");
        return result;
    }


    // Downloads the current client's photo; every failure is only logged, and App.CurrentClient
    // must not be null.
    private void getClientPhotoFile(String session, ProgressHandler progressHandler) {
        if (App.CurrentClient == null)
            throw new IllegalArgumentException("App.CurrentClient is null");

        MWLogger logger = WebServiceUtil.getLogger();
        logger.logDebug(MWLogSubType.Background, TAG, "getClientPhotoFile(): Getting clientPhoto file for current client " + App.CurrentClient.uniqueID);
        String imageURL = URLHelper.fixImageURL(App.CurrentClient.getClientPhoto());
        // Skip when the client photo has no valid URL
        if (!URLHelper.containsURL(imageURL)) {
            logger.logError(TAG,
                    "getClientPhotoFile(): Invalid imageURL for current client's clientPhoto!  Image file not downloaded.  ImageUrl=" + imageURL);
            return;
        }
        String filename = URLHelper.getFilenameFromURL(imageURL);
        if (TextUtils.isEmpty(filename)) {
            logger.logError(TAG,
                    "Error - Could not determine clientPhoto filename for current client "
                            + App.CurrentClient.uniqueID + " - File not downloaded.");
            return;
        }

        logger.logDebug(MWLogSubType.Background, TAG,
                "getClientPhotoFile(): Retrieving " + filename + " for current client "
                        + App.CurrentClient.uniqueID);
        boolean result = getFileFromURLWithRetries(imageURL, filename, MWFileType.IMAGE, session, progressHandler);
        if(!result)
            logger.logWarning(TAG,  "getClientPhotoFile(): failed to retrieve " + filename
                    + " for current client " + App.CurrentClient.uniqueID);
    }


    /**
     * Checks the payers file datetime & downloads a new file if older than 1 day, then parses the text file & loads the payer list to App.Payers.
     *
     * @param session                        session the download is made from
     * @return                               True = success, False = file not downloaded
     */
    private boolean loadPayersSubtask(String session) throws IOException {
        if (App.LogToConsole) Log.d(TAG, "loadPayersSubtask()");
        Task task = Task.getTask(Task.Name.GET_PAYERS_FILE);
        File payersFile = FileUtil.getFileForTask(task);
        boolean result = false;
        // Fresh means modified within the last 24 hours, with DateTimeUtil.addDays(now, -1) as the
        // cutoff. Example: a file saved 10 hours ago is reused; one saved 30 hours ago is
        // downloaded again.
        if(payersFile.exists() && payersFile.lastModified() > DateTimeUtil.addDays(new Date(), -1).getTime()) {
            if (App.LogToConsole)
                Log.d(TAG, "loadPayersSubtask(): Payers file is not older than 1 day - skipped download of new file");
            result = true;
        }
        else {
            ProgressHandler progressHandler = new ProgressHandler(task.getProgressIntentAction(), 0);
            progressHandler.updateProgressTitle(task.getProgressTitle());
            String filename = payersFile.getName();
            String fileURL = URLHelper.getPayersFileURL();
            // Downloaded as TEXT, so the request accepts any content type.
            result = getFileFromURLWithRetries(fileURL, filename, MWFileType.TEXT, session, progressHandler);
            if (result) {
                if (App.LogToConsole) {
                    float downloadTime = (float) (SystemClock.uptimeMillis() - progressHandler.Start) / 1000.0f;
                    Log.d(TAG, "loadPayersSubtask(): Payers file downloaded & saved in " + downloadTime + " seconds.");
                }
                // Clearing the list forces the parse below to read the new file.
                App.Payers.clear();
            }
        }
        // Parses only when the list is empty: after a new download, or on the first load in this
        // process while a fresh file exists.
        if (result == true && App.Payers.isEmpty()) {
            if (App.LogToConsole) Log.d(TAG, "loadPayersSubtask(): Loading payers from file.");
            LayoutInflater layoutInflater = LayoutInflater.from(App.AppContext);
            FileReader fr = null;
            BufferedReader br = null;
            // The list item layout is inflated only to read its horizontal padding, which is added
            // to each payer's text width.
            View listItem = layoutInflater.inflate(R.layout.autocomplete_list_item, null);
            int paddingLeft = listItem.getPaddingLeft();
            int paddingRight = listItem.getPaddingRight();
            long codeStartMs = SystemClock.uptimeMillis();
            try {
                fr = new FileReader(payersFile);
                br = new BufferedReader(fr);
                String line;
                // Add each payer once, tracking the widest entry for the dropdown
                while((line = br.readLine()) != null) {
                    // List.contains is linear, so loading n lines costs on the order of n²
                    // comparisons; repeated lines are dropped.
                    if (!App.Payers.contains(line)) {
                        App.Payers.add(line);
                        // Measured at text size 14.0f through UIHelper; the preferred width only
                        // ever grows here.
                        int newWidth = UIHelper.getTextWidthInPixels(line, 14.0f);
                        newWidth += paddingLeft + paddingRight;
                        if (App.PayerDropdownPreferredWidth < newWidth) {
                            App.PayerDropdownPreferredWidth = newWidth;
                        }
                    }
                }
                float codeTimeSeconds = (float) (SystemClock.uptimeMillis() - codeStartMs) / 1000.0f;
                if (App.LogToConsole) Log.d(TAG, "loadPayersSubtask(): Loaded " + App.Payers.size() + " payers into App.Payers in " + codeTimeSeconds + " seconds.");
            } finally {
                // Close failures are logged and rethrown as IOException, which loadDataTask's
                // catch turns into a task failure.
                if (fr != null)
                    try {
                        fr.close();
                    } catch (IOException ioe) {
                        LogUtil.logException(TAG, "loadPayersSubtask(): Error closing FileReader - " + ioe.getMessage(), ioe);
                        throw ioe;
                    }
                if (br != null)
                    try {
                        br.close();
                    } catch (IOException ioe) {
                        LogUtil.logException(TAG, "loadPayersSubtask(): Error closing BufferedReader - " + ioe.getMessage(), ioe);
                        throw ioe;
                    }
            }
        }
        return result;
    }


    // Downloads a file, retrying up to 3 times with longer timeouts when the connection times out
    private boolean getFileFromURLWithRetries(String url, String filename, MWFileType fileType, String session, ProgressHandler progressHandler) {
        // Only a timeout triggers a retry; any other error returns false at once. The timeout is
        // 15000, then 30000, then 45000 ms over at most three attempts.
        if (App.LogToConsole)
            Log.d(TAG, "getFileFromURLWithRetries()");

        final int timeOutIncrement = 15000;
        boolean result;
        int attempt = 0;
        int timeoutMs = timeOutIncrement;
        BoolRef timedOutRef = new BoolRef(false);
        boolean makeAttempt = false;
        do {
            attempt++;
            // If last attempt timed out, increase timeout before making next attempt
            if(makeAttempt) {
                timeoutMs += timeOutIncrement;
                LogUtil.logInformation(MWLogSubType.WebServiceDetail, TAG, "getFileFromURLWithRetries(): Attempt " + attempt + " downloading file " + filename + " from session " + session + " - timeouts increased to " + timeoutMs + "ms");
                makeAttempt = false;
            }
            result = getFileFromURL(url, filename, fileType, session, progressHandler, timeoutMs, timedOutRef);
            // timedOutRef is cleared so the next attempt reports only its own timeout.
            if(!result && timedOutRef.getBool()) {
                timedOutRef.setBool(false);
                if(attempt >= 3)
                    LogUtil.logError(TAG, "getFileFromURLWithRetries(): Connection timed out " + attempt + " times for file " + filename + " from session " + session + " - download failed.");
                else
                    LogUtil.logError(TAG, "getFileFromURLWithRetries(): Timeout error on attempt " + attempt + " to download file " + filename + " from session " + session);
                // Marks that the next pass should raise the timeout and retry.
                makeAttempt = true;
            }
        } while (makeAttempt && attempt < 3);
        return result;
    }


    // Downloads a file into a temp file, then replaces the old file with it; sets timedOutRef on a socket timeout
    private boolean getFileFromURL(String url, String filename, MWFileType fileType, String session, ProgressHandler progressHandler, int timeoutMs, BoolRef timedOutRef) {
        // Any exception other than a socket timeout is logged and returns false without setting
        // timedOutRef.
        HttpsURLConnection conn = null;
        try {
            URL formattedURL = new URL(url);
            conn = (HttpsURLConnection)formattedURL.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(timeoutMs);   // in milliseconds
            conn.setReadTimeout(timeoutMs);   // in milliseconds
            // The Accept header follows the file type: images, PDF, or anything for text.
            if(fileType == MWFileType.IMAGE)
                conn.setRequestProperty("Accept", "image/*");
            else if(fileType == MWFileType.PDF)
                conn.setRequestProperty("Accept", "application/pdf");
            else
                conn.setRequestProperty("Accept", "*/*");

            // Downloads go to "<filename>TEMP" so the existing file survives a failed transfer.
            File tempFile = FileUtil.getFileByFilename(filename + "TEMP");
            // Delete old temp file, if it exists
            FileUtil.deleteTempFile(tempFile);
            File finalFile = FileUtil.getFileByFilename(filename);
            if(finalFile.exists() && finalFile.length() > 204800)  // If the previous file is over 200KB, use its length as starting point
                progressHandler.ProgressMax = (int)finalFile.length();
            else
                progressHandler.ProgressMax = 204800;

            // Create temp file, save responses to it, delete old $filename, rename temp to $filename
            if(App.LogToConsole) Log.d(TAG, "getFileFromURL(): Sending request - " + url);
            if(App.LogToConsole) Log.d(TAG, "getFileFromURL(): Saving response to temp file " + tempFile.getName() + ", path=" + tempFile.getPath());
            FileUtil.saveResponseToFile(conn, tempFile, progressHandler, session, false);
            if(App.LogToConsole) Log.d(TAG, "getFileFromURL(): tempFile.getName()=" + tempFile.getName() + ", exists()=" + tempFile.exists() + ", isFile()=" + tempFile.isFile() + ", length()=" + tempFile.length() + ", lastModified()=" + DateFormat.getDateTimeInstance().format(new Date(tempFile.lastModified())) + ", getPath()=" + tempFile.getPath());
            if(App.LogToConsole) Log.d(TAG, "getFileFromURL(): Deleting old " + finalFile.getName() + " file");
            // The old file is deleted before the rename, and failure of either step fails the
            // download.
            if(finalFile.exists() && !finalFile.delete())
                throw new MEHRException("Failed to delete old file " + finalFile.getName());
            if(App.LogToConsole) Log.d(TAG, "getFileFromURL(): Renaming temp file " + tempFile.getName() + " to " + finalFile.getName());
            if(!tempFile.renameTo(finalFile))
                throw new MEHRException("Failed to rename temp file to file " + finalFile.getName());
            if(App.LogToConsole) Log.d(TAG, "getFileFromURL(): file.getName()=" + finalFile.getName() + ", exists()=" + finalFile.exists() + ", isFile()=" + finalFile.isFile() + ", length()=" + finalFile.length() + ", lastModified()=" + DateFormat.getDateTimeInstance().format(new Date(finalFile.lastModified())) + ", getPath()=" + finalFile.getPath());
        } catch (SocketTimeoutException ste) {
            // Only this flag tells the retry loop that another attempt with a longer timeout is
            // worth making.
            timedOutRef.setBool(true);
            return false;
        } catch (Exception e) {
            LogUtil.logException(TAG, "Error retrieving " + fileType + " file from URL '" + url + "'", e);
            return false;
        } finally {
            if(conn != null)
                conn.disconnect();
        }
        return true;
    }


    // Creates documents for the current client through DocumentUtil after the session check and
    // renewal; any exception fails the task.
    private void createClientDocuments(Task task, String session) {
        SharedPreferences store = null;
        try {
            if(App.LogToConsole) Log.d(TAG, "createClientDocuments(): start - Task = " + task.getName());
            if(shouldCancelTask(task, session, App.getSessionToken(), "createClientDocuments()"))
                return;
            store = Store.getStore();
            // Renewal rewrites the status entry's token, which taskSucceeded then compares
            // against.
            session = this.renewTaskSessionIfExpired(task, session, store);

            // Create the client's documents
            ProgressHandler progressHandler = new ProgressHandler(task.getProgressIntentAction(), 20);
            // Progress on a scale of 20 steps for document creation.
            DocumentUtil.createClientDocuments(progressHandler);

            this.taskSucceeded(task, store, session);
        }
        catch(Exception e) {
            String message = "Error performing task " + task.getName() + " from session " + session + " - " + e.getMessage();
            LogUtil.logException(TAG, "createClientDocuments(): " + message, e);
            this.taskFailed(task, store, session, message);
        }
    }


    // Standalone sync: checks the session, renews it, runs normalSyncImpl and reports the outcome.
    // A cancellation after the sync returns without status or broadcast.
    private void normalSyncTask(String session) {
        Task task = Task.getTask(Task.Name.NORMAL_SYNC);
        SharedPreferences store = null;
        MWLogger logger = WebServiceUtil.getLogger();
        try {
            logger.logDebug(MWLogSubType.Background, TAG, "normalSyncTask(): start - Task = " + task.getName());
            if (shouldCancelTask(task, session, App.getSessionToken(), "normalSyncTask()"))
                return;
            store = Store.getStore();
            session = this.renewTaskSessionIfExpired(task, session, store);
            // Perform the actual normal sync - a null result means success, otherwise it is the error message
            String errorString = normalSyncImpl(task, session, store);
            if (shouldCancelTask(task, session, App.getSessionToken(), "normalSyncTask()"))
                return;
            if (errorString == null)
                this.taskSucceeded(task, store, session);
            else
                this.taskFailed(task, store, session, errorString);
        }
        catch(Exception e) {
            String message = "Error performing task " + task.getName() + " from session " + session + " - " + e.getMessage();
            logger.logException(TAG, "normalSyncTask(): " + message, e);
            this.taskFailed(task, store, session, message);
        }
    }

    // Sync in this order: download server transactions since the stored get time, apply them,
    // upload queued files, upload queued transactions, upload MLogs, save practice and client data
    // files when they changed, stamp the last sync date, then upload the transaction log. Each
    // step after the download runs only while everything before it succeeded, except the MLog and
    // transaction log uploads, which always run.
    private String normalSyncImpl(Task syncTask, String tokenForSession, SharedPreferences prefs) {

        MWLogger logger = WebServiceUtil.getLogger();
        // Count the pending transactions.
        IntRef transactionCountRef = new IntRef(ManagedObjectContext.getTransactionObjectsCount());
        boolean hasTransactions = transactionCountRef.getInt() > 0;
        // Taken before the upload; when true, the client data file is saved even if the download
        // changed no client data.
        boolean hasSignificantTransactions = ManagedObjectContext.hasSignificantTransactions();

        // First retrieve the transactions.
        boolean loadSuccessful = false;
        String errorMessage = null;

        // The stored get time from the last successful load or upload; "0" on the first sync.
        String lastSuccessfulServerGetTime = prefs.getString("NewServerGetTime", "0");

        Task getTransactions = Task.getTask(Task.Name.GET_TRANSACTIONS);
        // Example: pending uploads and a stored time of 500 give "/1/500"; none give "/0/500".
        String callParamsField = "/"+ (hasTransactions ? "1" : "0")+ "/" + lastSuccessfulServerGetTime;
        String callResults = callWebServiceForTaskWithRetries(getTransactions, tokenForSession, callParamsField);
        // Cancellation returns null, which normalSyncTask and loadDataTask follow with their own
        // session checks.
        if (shouldCancelTask(syncTask, tokenForSession, App.getSessionToken(), "normalSyncImpl()"))
            return null;
        loadSuccessful = (null == callResults);
        if (!loadSuccessful)
            errorMessage = callResults;

        BoolRef practiceDataChangedRef = new BoolRef(false);
        BoolRef clientDataChangedRef = new BoolRef(false);

        if (loadSuccessful) {
            loadSuccessful = loadTransactionsFromFile(tokenForSession,prefs, practiceDataChangedRef, clientDataChangedRef);
        }
        // Files are uploaded only after the download applied cleanly.
        if (loadSuccessful)
            uploadFilesToServer();

        // Upload any pending transactions.
        if (loadSuccessful && hasTransactions) {
            Task updateTransactions = Task.getTask(Task.Name.UPLOAD_TRANSACTIONS);
            // With updateServerSyncKey true, the upload's newGetTime replaces the stored get time.
            loadSuccessful = performSubTask(updateTransactions, syncTask, tokenForSession, transactionCountRef, true);
            if (loadSuccessful) {
                logger.logDebug(MWLogSubType.Background, TAG, "normalSyncImpl(): clearTransactionObjects("+transactionCountRef+")");
                // Passes the count taken before the upload rather than the queue's current size.
                ManagedObjectContext.clearTransactionObjects(transactionCountRef);
            }
        }
        // Upload any pending mlogs
        uploadMLogsSubtask(syncTask, tokenForSession, null);

        // Only save Client/Practice Data while a client is still loaded
        if (loadSuccessful) {
            // Without a current client, an empty session token means a logout and anything else is
            // logged as a deleted client; neither case saves files.
            if (App.CurrentClient == null) {
                if (TextUtils.isEmpty(App.getSessionToken())) {
                    logger.logDebug(MWLogSubType.Background, TAG, "normalSyncImpl(): Client logged out so practice data file will not be refreshed.");
                }
                else {
                    logger.logDebug(MWLogSubType.Background, TAG, "normalSyncImpl(): Client was deleted so practice data will not be saved to file.");
                }
            }
            else if (practiceDataChangedRef.getBool())
                loadSuccessful = DataLayerHelper.savePracticeDataToFile(Task.getTask(Task.Name.SAVE_PRACTICE_DATA), prefs, null);
            else
                logger.logDebug(MWLogSubType.Background, TAG, "normalSyncImpl(): No practice data changes from server, so practice data file did not need to be refreshed.");
        }
        if (loadSuccessful) {
            if (App.CurrentClient == null) {
                if (TextUtils.isEmpty(App.getSessionToken())) {
                    logger.logDebug(MWLogSubType.Background, TAG, "normalSyncImpl(): Client logged out so client data file will not be refreshed.");
                }
                else {
                    logger.logDebug(MWLogSubType.Background, TAG, "normalSyncImpl(): Client was deleted so client data will not be saved to file.");
                }
            }
            else if (clientDataChangedRef.getBool() || hasSignificantTransactions)
                loadSuccessful = DataLayerHelper.saveClientDataToFile(Task.getTask(Task.Name.SAVE_CLIENT_DATA), prefs, null);
            else
                logger.logDebug(MWLogSubType.Background, TAG, "normalSyncImpl(): No client data changes from server, so client data file did not need to be refreshed.");
        }
        // The outcome is prefixed to the logger's buffer, as "Failed - Busy " when it contains
        // "GetT is busy". The method then returns null on success with a working log upload, the
        // download's error text when that failed, and "Error - NormalSync Failed" otherwise,
        // including a success whose log upload failed.
        if (loadSuccessful) {
            updateLastSyncDate();
            logger.insert(0, "Succeeded - ");
        }
        else if (logger.indexOf("GetT is busy") > -1) {
            logger.insert(0,"Failed - Busy ");
        }
        else {
            logger.insert(0, "Failed - ");
        }

        // Upload logs at the end to include "Failed"/"Succeeded"
        if ((uploadTransactionLogSubtask(syncTask, tokenForSession) && loadSuccessful) || errorMessage != null)
            return errorMessage;
        else
            return "Error - NormalSync Failed";
    }

    // Used inside loadDataTask; shares the sync task for session checks and turns exceptions into
    // error text.
    private String normalSyncSubtask(String tokenForSession) {
        Task syncTask = Task.getTask(Task.Name.NORMAL_SYNC);

        MWLogger logger = WebServiceUtil.getLogger();
        try {
            logger.logDebug(MWLogSubType.Background, TAG, "normalSyncSubtask(): start - Task = "+syncTask.getName());
            return normalSyncImpl(syncTask, tokenForSession, Store.getStore());
        }
        catch (Exception ex) {
            String errorMessage = "Error performing task " + syncTask.getName() + " from session " + tokenForSession + " - " + ex.getMessage();
            logger.logException(TAG, "normalSyncSubtask(): " + errorMessage, ex);
            return errorMessage;
        }
    }


    ///
    /// Loads the downloaded transactions file, applies its deletes, inserts and updates,
    /// fixes up the references, flags practice/client data changes and retrieves new and updated files.
    ///
    private boolean loadTransactionsFromFile(String tokenForSession, SharedPreferences prefs, BoolRef practiceDataChangedRef, BoolRef clientDataChangedRef) {
        File transactionsFile = null;
        Task syncTask = Task.getTask(Task.Name.LOAD_TRANSACTIONS);
        MWLogger logger = WebServiceUtil.getLogger();
        try {
            logger.logDebug(MWLogSubType.Background, TAG, "loadTransactionsFromFile(): start");
            // Fails at once without a current client, since client deletes and updates compare
            // against it.
            if (App.CurrentClient == null)
                throw new MEHRException("CurrentClient is null");
            ProgressHandler progressHandler = new ProgressHandler(syncTask.getProgressIntentAction(), 100);
            progressHandler.updateProgressTitle(syncTask.getProgressTitle());

            transactionsFile = FileUtil.getFileForTask(syncTask);
            // Decoded into the cache directory; the variable below is pointed at this file so
            // error messages name it.
            File extractedTransactionsFile = new File(App.AppContext.getCacheDir(), transactionsFile.getName());
            FileUtil.deleteTempFile(extractedTransactionsFile);

            FileUtil.decodeAndDecompressResultData(transactionsFile, extractedTransactionsFile, syncTask.getServiceOperation() + "Result", progressHandler, true);
            
            int errors;
            List deleteTransactions = new ArrayList<>();
            List insertTransactions = new ArrayList<>();
            List updateTransactions = new ArrayList<>();

            StringRef newServerGetTimeRef = new StringRef();
            
            BoolRef reloadWebViewNeededRef = new BoolRef(false);
            transactionsFile = extractedTransactionsFile;

            // Returns the number of kept entries, split into the three lists by action type.
            int totalTransactions = readTransactionsFile(extractedTransactionsFile, syncTask, progressHandler, deleteTransactions, insertTransactions, updateTransactions, newServerGetTimeRef);
            // With no entries only the get time below may be stored.
            if (totalTransactions > 0) {
                logger.logDebug(MWLogSubType.Background, TAG, "loadTransactionsFromFile(): Processing " + totalTransactions + " transactions : " + deleteTransactions.size() + " deletes, " + insertTransactions.size() + " inserts, and " + updateTransactions.size() + " updates.");
                List<AnswerGroup> answerGroupsToBeInserted = new ArrayList<>();
                List<Answer> answersToBeInserted = new ArrayList<>();
                List<Answer> updatedAnswers = new ArrayList<>();
                BoolRef clientPhotoChangedRef = new BoolRef(false);

                // Track the references
                Map<Long, QuestionGroup> questionGroupsMap = new HashMap<>();
                // Collect only questions and groups inserted in this batch, for linking and change
                // detection.
                Map<Long, Question> questionsMap = new HashMap<>();
                try {
                    errors = 0;
                    // Delete the old info first.
                    errors += loadDeleteTransactions(deleteTransactions, progressHandler, practiceDataChangedRef, clientDataChangedRef, reloadWebViewNeededRef);

                    // For insert transactions, track the questions and questiongroups until we have all added,
                    // then update all references for the entire client.
                    errors += loadInsertTransactions(insertTransactions, progressHandler, answerGroupsToBeInserted, answersToBeInserted, questionGroupsMap, questionsMap, reloadWebViewNeededRef);

                    // Updates run after inserts so an update can find an answer inserted in the
                    // same batch in answersToBeInserted.
                    errors += loadUpdateTransactions(updateTransactions, progressHandler, updatedAnswers, answersToBeInserted, clientPhotoChangedRef, reloadWebViewNeededRef);

                    // Now update the question/questiongroup references.
                    progressHandler.updateProgressTitle("Updating Question references");
                    // Parent questions are looked up only among this batch's inserts; groups are
                    // looked up in App.QuestionGroups.
                    updateQuestionReferences(questionsMap);

                    progressHandler.updateProgressTitle("Updating QuestionGroup references");
                    updateQuestionGroupReferences(questionGroupsMap);

                    // Now update the answer group references.
                    int missingRefs = 0;
                    progressHandler.updateProgressTitle("Updating AnswerGroup references");
                    logger.logDebug(MWLogSubType.Background, TAG, "loadTransactionsFromFile(): Updating AnswerGroup references");
                    for (AnswerGroup answerGroup : answerGroupsToBeInserted) {
                        missingRefs += updateAnswerGroupReferences(answerGroup);
                    }
                    if (missingRefs > 0) {
                        logger.logWarning(TAG, "loadTransactionsFromFile(): Warning - There were " + missingRefs + " missing references for AnswerGroups for ClientID " + App.getClientUniqueID());
                    }

                    // Now update the answer references.
                    missingRefs = 0;
                    progressHandler.updateProgressTitle("Updating Answer references");
                    logger.logDebug(MWLogSubType.Background, TAG, "loadTransactionsFromFile(): Updating Answer references");
                    for (Answer answer : answersToBeInserted) {
                        missingRefs += updateAnswerReferences(answer);
                    }
                    if (missingRefs > 0) {
                        logger.logWarning(TAG, "loadTransactionsFromFile(): Warning - There were " + missingRefs + " missing references for Answers for ClientID " + App.getClientUniqueID());
                    }

                    logger.logDebug(MWLogSubType.Background, TAG, "loadTransactionsFromFile(): Checking for changes to practice data and/or client data");
                    // Any new question or group means the practice file must be rewritten.
                    if (questionsMap.size() > 0 || questionGroupsMap.size() > 0)
                        practiceDataChangedRef.setBool(true);

                    // Classifies inserted groups: client-level or "Users" groups mark client data
                    // changed, others practice data; the scan stops once both are set. A group
                    // with no question group counts as an error.
                    for (AnswerGroup answerGroup : answerGroupsToBeInserted) {
                        if (answerGroup.questionGroupObj == null) {
                            logger.logError(TAG, "loadTransactionsFromFile(): Error - questionGroupObj is null for AnswerGroupID=" + answerGroup.uniqueID + ", QuestionGroupID=" + answerGroup.questionGroup);
                            errors++;
                        } else {
                            if (Bool.isTrue(answerGroup.questionGroupObj.isClientLevel) || answerGroup.questionGroupObj.groupName.equals("Users"))
                                clientDataChangedRef.setBool(true);
                            else
                                practiceDataChangedRef.setBool(true);
                            if (practiceDataChangedRef.getBool() && clientDataChangedRef.getBool())
                                break;
                        }
                    }
                    // The answer scans run only while a flag is still unset, and they count
                    // unlinked answers as errors.
                    if (!practiceDataChangedRef.getBool() || !clientDataChangedRef.getBool()) {
                        for (Answer answer : answersToBeInserted) {
                            if (answer.questionObj == null) {
                                String groupInfo = "";
                                if (answer.answerGroupObj != null && answer.answerGroupObj.questionGroupObj != null)
                                    groupInfo = ", GroupName='" + answer.answerGroupObj.questionGroupObj.groupName + "'";
                                else
                                    groupInfo = "";
                                logger.logError(TAG, "loadTransactionsFromFile(): Error - questionObj is null for answer to be inserted - AnswerID=" + answer.uniqueID + ", QuestionID=" + answer.question + ", AnswerGroupID=" + answer.answerGroup + groupInfo);
                                errors++;
                            } else if (answer.questionObj.questionGroupObj == null) {
                                String groupInfo = "";
                                if (answer.answerGroupObj != null && answer.answerGroupObj.questionGroupObj != null)
                                    groupInfo = ", GroupName='" + answer.answerGroupObj.questionGroupObj.groupName + "'";
                                else
                                    groupInfo = "";
                                logger.logError(TAG, "loadTransactionsFromFile(): Error - questionObj.questionGroupObj is null for answer to be inserted - AnswerID=" + answer.uniqueID + ", QuestionGroupID=" + answer.questionObj.questionGroup + ", Question='" + answer.questionObj.questionName+"'"+groupInfo);
                                errors++;
                            } else {
                                if (Bool.isTrue(answer.questionObj.questionGroupObj.isClientLevel) || answer.questionObj.questionGroupObj.groupName.equals("Users"))
                                    clientDataChangedRef.setBool(true);
                                else
                                    practiceDataChangedRef.setBool(true);
                                if (practiceDataChangedRef.getBool() && clientDataChangedRef.getBool())
                                    break;
                            }
                        }
                    }
                    if (!practiceDataChangedRef.getBool() || !clientDataChangedRef.getBool()) {
                        for (Answer answer : updatedAnswers) {
                            if (answer.questionObj == null) {
                                String groupInfo;
                                if (answer.answerGroupObj != null && answer.answerGroupObj.questionGroupObj != null)
                                    groupInfo = ", GroupName='" + answer.answerGroupObj.questionGroupObj.groupName + "'";
                                else
                                    groupInfo = "";
                                logger.logError(TAG, "loadTransactionsFromFile(): Error - questionObj is null for updated answer - AnswerID=" + answer.uniqueID + ", QuestionID=" + answer.question + ", AnswerGroupID=" + answer.answerGroup + groupInfo);
                                errors++;
                            } else if (answer.questionObj.questionGroupObj == null) {
                                String groupInfo;
                                if (answer.answerGroupObj != null && answer.answerGroupObj.questionGroupObj != null)
                                    groupInfo = ", GroupName='" + answer.answerGroupObj.questionGroupObj.groupName + "'";
                                else
                                    groupInfo = "";
                                logger.logError(TAG, "loadTransactionsFromFile(): Error - questionObj.questionGroupObj is null for updated answer - AnswerID=" + answer.uniqueID + ", QuestionGroupID=" + answer.questionObj.questionGroup + ", Question='" + answer.questionObj.questionName+"'"+groupInfo);
                                errors++;
                            } else {
                                if (Bool.isTrue(answer.questionObj.questionGroupObj.isClientLevel) || answer.questionObj.questionGroupObj.groupName.equals("Users"))
                                    clientDataChangedRef.setBool(true);
                                else
                                    practiceDataChangedRef.setBool(true);
                                if (practiceDataChangedRef.getBool() && clientDataChangedRef.getBool())
                                    break;
                            }
                        }
                    }

                    progressHandler.updateProgressTitle("Retrieving new files");
                    logger.logDebug(MWLogSubType.Background, TAG, "loadTransactionsFromFile(): Retrieving new files");
                    // Fetches files for new answers; download results here are not counted as
                    // errors.
                    for (Answer answerToBeInserted : answersToBeInserted) {
                        if (answerToBeInserted.questionObj == null) {
                            String groupInfo;
                            if (answerToBeInserted.answerGroupObj != null && answerToBeInserted.answerGroupObj.questionGroupObj != null)
                                groupInfo = ", GroupName='" + answerToBeInserted.answerGroupObj.questionGroupObj.groupName + "'";
                            else
                                groupInfo = "";
                            logger.logError(TAG, "loadTransactionsFromFile(): Error - questionObj is null for answerToBeInserted - AnswerID=" + answerToBeInserted.uniqueID + ", QuestionID=" + answerToBeInserted.question + ", AnswerGroupID=" + answerToBeInserted.answerGroup + groupInfo);
                            errors++;
                        } else {
                            if (Bool.isTrue(answerToBeInserted.questionObj.hasPhoto) || answerHasThumbnailImage(answerToBeInserted))
                                getImageFileForAnswer(answerToBeInserted, tokenForSession, progressHandler);
                            if (!TextUtils.isEmpty(answerToBeInserted.getDataBlob()) && !answerToBeInserted.getDataBlob().contains("GetEmailAttachment"))
                                getPDFForAnswer(answerToBeInserted, tokenForSession, progressHandler);
                        }
                    }

                    progressHandler.updateProgressTitle("Retrieving updated files");
                    logger.logDebug(MWLogSubType.Background, TAG, "loadTransactionsFromFile(): Retrieving updated files");
                    for (Answer updatedAnswer : updatedAnswers) {
                        if (updatedAnswer.questionObj == null) {
                            String groupInfo;
                            if (updatedAnswer.answerGroupObj != null && updatedAnswer.answerGroupObj.questionGroupObj != null)
                                groupInfo = ", GroupName='" + updatedAnswer.answerGroupObj.questionGroupObj.groupName + "'";
                            else
                                groupInfo = "";
                            logger.logError(TAG, "loadTransactionsFromFile(): Error - questionObj is null for updatedAnswer - AnswerID=" + updatedAnswer.uniqueID + ", QuestionID=" + updatedAnswer.question + ", AnswerGroupID=" + updatedAnswer.answerGroup + groupInfo);
                            errors++;
                        } else {
                            if (Bool.isTrue(updatedAnswer.questionObj.hasPhoto) || answerHasThumbnailImage(updatedAnswer))
                                getImageFileForAnswer(updatedAnswer, tokenForSession, progressHandler);
                            if (!TextUtils.isEmpty(updatedAnswer.getDataBlob()) && !updatedAnswer.getDataBlob().contains("GetEmailAttachment"))
                                getPDFForAnswer(updatedAnswer, tokenForSession, progressHandler);
                        }
                    }
                    // The client photo is fetched only when the client update reported a change.
                    if (clientPhotoChangedRef.getBool())
                        getClientPhotoFile(tokenForSession, progressHandler);

                    if (errors > 0) {
                        logger.logDebug(MWLogSubType.Background, TAG, "loadTransactionsFromFile(): errors = " + errors);
                    }
                } catch (Exception ex) {
                    logger.logException(TAG, "loadTransactionsFromFile(): Error processing transactions : " + ex.getMessage(), ex);
                    // Any exception while applying marks the whole load as failed.
                    errors = -1;
                }
                // A failure returns before the get time is stored, so the next sync requests the
                // same period again.
                if (errors != 0) {
                    return false;
                }
            }
            // Only update the date/time if everything succeeded for inserts and updates.
            if (ManagedObjectContext.getTransactionObjectsCount() == 0 && !TextUtils.isEmpty(newServerGetTimeRef.getString())) {
                // Stored here only when no local transactions are queued; otherwise performSubTask
                // stores the get time from the upload's response. Example: with 3 queued
                // transactions, the downloaded newGetTime is not saved here.
                prefs.edit().putString("NewServerGetTime", newServerGetTimeRef.getString()).commit();
                logger.logDebug(MWLogSubType.Background, TAG, "loadTransactionsFromFile(): Stored NewServerGetTime "+newServerGetTimeRef.getString());
            }
            // A reload is requested only when no other after-save action is set, so a LOGOUT from
            // a client delete takes precedence.
            if (App.ActionAfterSave == App.AfterSaveAction.NOTHING && reloadWebViewNeededRef.getBool()) {
                App.ActionAfterSave = App.AfterSaveAction.RELOAD_PAGE;
            }
            // The decoded copy is removed only after a successful load.
            FileUtil.deleteTempFile(extractedTransactionsFile);
            return true;
        } catch (Exception ex) {
            String errMsg = "loadTransactionsFromFile(): Error loading data from " + syncTask.getName() + " file '" + (transactionsFile == null ? "null" : transactionsFile.getName()) + "' - " + ex.getMessage();

            logger.logException(TAG, errMsg, ex);
            return false;
        }
    }

    // Reads the decoded transactions file's top-level object until it has seen both the result
    // array and newGetTime, skipping other properties. If the object ends before both appear,
    // JsonReader.nextName throws. Returns the kept transaction count.
    private int readTransactionsFile(File transFile, Task serviceTask,
                                     ProgressHandler progress, List<TransactionEntry> deleteTransactions,
                                     List<TransactionEntry> insertTransactions, List<TransactionEntry> updateTransactions,
                                     StringRef newGetTime) throws IOException {
        final MWLogger mwLogger = WebServiceUtil.getLogger();
        JsonReader jsonReader = null;
        int transactionCount = 0;
        try {
            mwLogger.logDebug(MWLogSubType.Background, TAG, "readTransactionsFile(): Loading data from " +
                    transFile.getName() + " file, length = " +
                    transFile.length() + " bytes, path = " + transFile.getPath());
            // a missing newGetTime is only reported when no upload transactions are pending
            final boolean haveUploadedOrPartialTransactions = ManagedObjectContext.getTransactionObjectsCount() > 0;
            jsonReader = new JsonReader(new InputStreamReader(new FileInputStream(transFile), "UTF-8"));
            jsonReader.beginObject();
            boolean foundNewGetTime = false;
            boolean isMoreTransactionsResults = true;
            while (isMoreTransactionsResults || !foundNewGetTime) {
                final String propertyName = jsonReader.nextName();
                if (propertyName.equals(serviceTask.getServiceOperation() + "Result")) {
                    transactionCount = readResultsFromTransactionFile(jsonReader, transFile,
                            propertyName, progress,
                            deleteTransactions, insertTransactions, updateTransactions,
                            mwLogger);
                    isMoreTransactionsResults = false;
                }
                else if (propertyName.equals("newGetTime")) {
                    // An explicit null newGetTime is accepted and stored as null.
                    if (jsonReader.peek() == JsonToken.NULL) {
                        jsonReader.skipValue();
                        newGetTime.setString(null);
                    }
                    else {
                        newGetTime.setString(jsonReader.nextString());
                    }
                    if (newGetTime.getString() != null) {
                        mwLogger.logDebug(MWLogSubType.Background, TAG, "readTransactionsFile(): " +
                                serviceTask.getServiceOperation() +
                                " returned newGetTime = " + newGetTime);
                    }
                    else if (! haveUploadedOrPartialTransactions) {
                        mwLogger.logWarning(TAG, "readTransactionsFile(): Warning - newGetTime missing from " +
                                serviceTask.getServiceOperation() + " results");
                    }
                    // Set even for a null value, so the loop does not wait for a second
                    // newGetTime.
                    foundNewGetTime = true;
                }
                else {
                    mwLogger.logDebug(MWLogSubType.Background, TAG, "readTransactionsFile(): Skipping over property '" +
                            propertyName + "'.");
                    jsonReader.skipValue();
                }
            }
        } finally {
            if (jsonReader != null) {
                try {
                    jsonReader.close();
                }
                catch (Exception e) {
                    mwLogger.logException(TAG, "readTransactionsFile(): " +
                            "Error closing JsonReader - " + e.getMessage(), e);
                }
            }
        }
        return transactionCount;
    }

    // expects the property name of the results array already read
    private int readResultsFromTransactionFile(JsonReader jsonReader, File transFile,
                                               String propertyName, ProgressHandler progress,
                                               List<TransactionEntry> deleteTransactions,
                                               List<TransactionEntry> insertTransactions,
                                               List<TransactionEntry> updateTransactions,
                                               MWLogger mwLogger) throws IOException {
        // Splits entries by actionType into the delete, insert and update lists; only objectNames
        // "1", "2", "3", "7" and "8" are kept. Returns the kept count. Example: 100 entries with 3
        // ignored return 97 and log 100 downloaded, of which 3 ignored.
        mwLogger.logDebug(MWLogSubType.Background, TAG, "readResultsFromTransactionFile(): " +
                "Reading transactions");
        // Starting the checkpoint now makes the first kept entry send a progress update.
        progress.Checkpoint = SystemClock.uptimeMillis();
        if (jsonReader.peek() != JsonToken.BEGIN_ARRAY) {
            throw new MEHRException(propertyName + " property contains no data in file " + transFile.getName());
        }
        jsonReader.beginArray();
        int count = 0;
        int skippedCount = 0;
        while (jsonReader.hasNext()) {
            count++;
            final TransactionEntry trans = JSONUtil.readTransactionEntry(jsonReader, count);
            if (trans.objectName.equals("3") ||
                    trans.objectName.equals("1") ||
                    trans.objectName.equals("2") ||
                    trans.objectName.equals("7") ||
                    trans.objectName.equals("8")) {
                if (trans.actionType == MWActionType.MWActionTypeDelete.getId())
                    deleteTransactions.add(trans);
                else if (trans.actionType == MWActionType.MWActionTypeInsert.getId())
                    insertTransactions.add(trans);
                else if (trans.actionType == MWActionType.MWActionTypeUpdate.getId())
                    updateTransactions.add(trans);
                else {
                    skippedCount++;
                    // Skipped entries are taken back out of the count.
                    count--;
                    mwLogger.logDebug(MWLogSubType.Background, TAG, "readResultsFromTransactionFile(): " +
                            "  Ignored entry " + trans.uniqueID + " with actionType " +
                            trans.actionType + ", objectName " + trans.objectName +
                            ", details: " + trans.details);
                }
            }
            else {
                skippedCount++;
                count--;
                mwLogger.logDebug(MWLogSubType.Background, TAG, "readResultsFromTransactionFile(): " +
                        "  Ignored entry " + trans.uniqueID + " with objectName " +
                        trans.objectName + ", actionType " + trans.actionType +
                        ", details: " + trans.details);
                // This skip also bypasses the progress check; an unknown action type still reaches
                // it.
                continue;
            }
            if (SystemClock.uptimeMillis() >= progress.Checkpoint) {
                progress.Checkpoint = SystemClock.uptimeMillis() + progress.CheckpointStep;
                progress.updateProgressLoadedOrIgnored(count, skippedCount);
            }
        }
        jsonReader.endArray();
        final String skippedMessage = skippedCount > 0 ? ", of which " + skippedCount + " were ignored" : "";
        mwLogger.logDebug(MWLogSubType.Background, TAG, "readResultsFromTransactionFile(): " +
                (count + skippedCount) + " transactions downloaded" + skippedMessage);
        return count;
    }

    // Applies delete entries in TransactionEntry's natural order. Entries already deleted by a
    // queued upload are skipped, as are objects not found. Each entry's exception is counted and
    // logged but does not stop the loop; the error count is returned.
    private int loadDeleteTransactions(List<TransactionEntry> deleteTransactions,
                                       ProgressHandler progress,
                                       BoolRef deletedPracticeData, BoolRef deletedClientData,
                                       BoolRef reloadNeeded) {
        final MWLogger mwLogger = WebServiceUtil.getLogger();
        int errorCount = 0;
        int deleteCount = 0;
        int skippedCount = 0;
        progress.updateProgressTitle(getString(R.string.task_load_transactions_progress_deletes));
        progress.ProgressMax = deleteTransactions.size();
        progress.updateProgressDeleteTransactions(deleteCount, skippedCount);
        // Sorts the list in place using TransactionEntry's compareTo.
        Collections.sort(deleteTransactions);
        for (TransactionEntry trans : deleteTransactions) {
            try {
                if (alreadyDeletedInUploadBatch(trans.uniqueID)) {
                    mwLogger.logDebug(MWLogSubType.Background, TAG, "loadDeleteTransactions(): cannot delete : " +
                            trans.uniqueID + " is already deleted - " + trans.details);
                    skippedCount++;
                    continue;
                } else if (performDeleteTransaction(trans, deletedPracticeData, deletedClientData)) {
                    deleteCount++;
                } else {
                    mwLogger.logDebug(MWLogSubType.Background, TAG, "loadDeleteTransactions(): " +
                            "obj not found del : " + trans.objectName + ", " + trans.uniqueID);
                    skippedCount++;
                }
                if (SystemClock.uptimeMillis() >= progress.Checkpoint) {
                    progress.updateProgressDeleteTransactions(deleteCount, skippedCount);
                    progress.Checkpoint = SystemClock.uptimeMillis() + progress.CheckpointStep;
                }
            } catch (Exception exc) {
                errorCount++;
                mwLogger.logException(TAG, "loadDeleteTransactions(): Error processing delete for " +
                        "entry " + trans.uniqueID + " : " + exc.getMessage(), exc, true);
            }
        }
        // Any actual delete asks for the page to reload after saving.
        if (deleteCount > 0)
            reloadNeeded.setBool(true);
        mwLogger.logDebug(MWLogSubType.Background, TAG, "loadDeleteTransactions(): " +
                "Performed " + deleteCount + " Delete transactions, skipped " +
                skippedCount + ", deletedPracticeData = " + deletedPracticeData +
                ", deletedClientData = " + deletedClientData + ", reloadNeeded = " +
                reloadNeeded);
        return errorCount;
    }

    // True when a queued upload already deletes this ID, so the server's change to it is not
    // applied.
    private boolean alreadyDeletedInUploadBatch(long uniqueID) {
        // check if the object was already deleted by a pending upload
        return ManagedObjectContext.hasDeleteTransactionObject(uniqueID);
    }

    // Deletes the object an entry names and flags whether practice or client data changed. Returns
    // false when the object is not found or lacks the question group needed to classify it.
    private boolean performDeleteTransaction(TransactionEntry trans,
                                             BoolRef deletedPracticeData, BoolRef deletedClientData) {
        final MWLogger mwLogger = WebServiceUtil.getLogger();
        // answer group delete
        if (trans.objectName.equals("2")) {
            AnswerGroup answerGroup = QuestionUtility.getAnswerGroupByID(trans.uniqueID);
            if (answerGroup != null) {
                if (answerGroup.questionGroupObj == null) {
                    mwLogger.logError(TAG, "performDeleteTransaction(): " +
                            "Error - answerGroup.questionGroupObj is NULL for AnswerGroupID=" +
                            answerGroup.uniqueID);
                    return false;
                }
                // Client-level groups and the "Users" group count as client data; everything else
                // as practice data.
                if (Bool.isTrue(answerGroup.questionGroupObj.isClientLevel) ||
                        answerGroup.questionGroupObj.groupName.equals("Users")) {
                    deletedClientData.setBool(true);
                }
                else
                    deletedPracticeData.setBool(true);
                ManagedObjectContext.deleteAnswerGroup(answerGroup);
                return true;
            }
            else
                return false;
        }
        // answer delete
        else if (trans.objectName.equals("1")) {
            Answer answer = QuestionUtility.getAnswerByID(trans.uniqueID);
            if (answer != null) {
                if (answer.questionObj == null) {
                    mwLogger.logError(TAG, "performDeleteTransaction(): " +
                            "Error - answer.questionObj is NULL for AnswerID=" +
                            answer.uniqueID);
                    return false;
                }
                if (answer.questionObj.questionGroupObj == null) {
                    mwLogger.logError(TAG, "performDeleteTransaction(): " +
                            "Error - answer.questionObj.questionGroupObj is NULL for AnswerID=" +
                            answer.uniqueID + ", QuestionName='" + answer.questionObj.questionName + "'");
                    return false;
                }
                if (Bool.isTrue(answer.questionObj.questionGroupObj.isClientLevel) ||
                        answer.questionObj.questionGroupObj.groupName.equals("Users")) {
                    deletedClientData.setBool(true);
                }
                else
                    deletedPracticeData.setBool(true);
                // delete associated files
                deleteImageFileForAnswer(answer);
                // Files are deleted before the answer itself, while its URLs can still be read
                // from it.
                deletePDFFileForAnswer(answer);
                ManagedObjectContext.deleteAnswer(answer);
                return true;
            }
            else
                return false;
        }
        // client delete
        else if (trans.objectName.equals("3")) {
            // Only a delete of the current client acts: it deletes the client, clears pending
            // changes and schedules a logout after saving.
            if (trans.uniqueID == App.CurrentClient.uniqueID) {
                deletedClientData.setBool(true);
                ManagedObjectContext.deleteClient();
                ManagedObjectContext.clearChangedObjects();
                App.ActionAfterSave = App.AfterSaveAction.LOGOUT;
                return true;
            }
            else
                return false;
        }
        // question delete
        else if (trans.objectName.equals("8")) {
            Question question = QuestionUtility.getQuestionByID(trans.uniqueID);
            if (question != null) {
                // Question and group deletes always mark practice data changed.
                deletedPracticeData.setBool(true);
                ManagedObjectContext.deleteQuestion(question);
                return true;
            }
            else
                return false;
        }
        // question group delete
        else if (trans.objectName.equals("7")) {
            QuestionGroup group = QuestionUtility.getQuestionGroupByID(trans.uniqueID);
            if (group != null) {
                deletedPracticeData.setBool(true);
                ManagedObjectContext.deleteQuestionGroup(group);
                return true;
            }
            else
                return false;
        }
        // other object types are treated as handled
        return true;
    }

    // Only an answer whose image URL contains a URL has a local file; the local name is taken from
    // the URL after URLHelper adjusts it.
    private void deleteImageFileForAnswer(Answer answer) {
        String imageURL = QuestionUtility.getImageURLForAnswer(answer);
        if (URLHelper.containsURL(imageURL)) {
            String localPath = URLHelper.getFilenameFromURL(URLHelper.fixImageURL(imageURL));
            FileUtil.deleteFileIfExists(localPath);
        }
    }

    private void deletePDFFileForAnswer(Answer answer) {
        // The local PDF name comes from the data blob after URLHelper turns it into a URL string.
        if (! TextUtils.isEmpty(answer.getDataBlob())) {
            String localPath = URLHelper.getFilenameFromURL(URLHelper.fixPDFURLString(answer.getDataBlob()));
            FileUtil.deleteFileIfExists(localPath);
        }
    }

    // Inserts in TransactionEntry's natural order through parseTransactionEntry, collecting new
    // answer groups, answers, questions and groups for the reference pass. Per-entry exceptions
    // are counted and returned.
    private int loadInsertTransactions(List<TransactionEntry> insertTransactions,
                                       ProgressHandler progress,
                                       List<AnswerGroup> insertedAnswerGroups, List<Answer> insertedAnswers,
                                       Map<Long, QuestionGroup> allQuestionGroups,
                                       Map<Long, Question> allQuestions, BoolRef reloadNeeded) {
        final MWLogger mwLogger = WebServiceUtil.getLogger();
        int errorCount = 0;
        int insertCount = 0;
        int skippedCount = 0;
        int alreadyExistsCount = 0;
        // Reused for each entry; parseTransactionEntry resets it.
        BoolRef alreadyExists = new BoolRef(false);
        progress.updateProgressTitle(getString(R.string.task_load_transactions_progress_inserts));
        progress.ProgressMax = insertTransactions.size();
        progress.updateProgressInsertTransactions(insertCount, skippedCount, alreadyExistsCount);
        Collections.sort(insertTransactions);
        for (TransactionEntry trans : insertTransactions) {
            try {
                // a true result from parsing counts as skipped
                if (performInsertTransaction(trans, insertedAnswerGroups,
                        insertedAnswers, allQuestionGroups, allQuestions, alreadyExists)) {
                    skippedCount++;
                } else {
                    insertCount++;
                }
                if (alreadyExists.getBool()) {
                    alreadyExistsCount++;
                }
                if (SystemClock.uptimeMillis() >= progress.Checkpoint) {
                    progress.updateProgressInsertTransactions(insertCount, skippedCount, alreadyExistsCount);
                    progress.Checkpoint = SystemClock.uptimeMillis() + progress.CheckpointStep;
                }
            } catch (Exception exc) {
                errorCount++;
                mwLogger.logException(TAG, "loadInsertTransactions(): Error processing insert for " +
                        "entry " + trans.uniqueID + " : " + exc.getMessage(), exc, true);
            }
        }
        // Any real insert asks for the page to reload after saving.
        if (insertCount > 0) {
            reloadNeeded.setBool(true);
        }
        mwLogger.logDebug(MWLogSubType.Background, TAG, "loadInsertTransactions(): " +
                "Performed " + insertCount + " Insert transactions, skipped " +
                skippedCount + " of which " + alreadyExistsCount + " objects already existed.  reloadNeeded = " +
                reloadNeeded);
        return errorCount;
    }

    private boolean performInsertTransaction(TransactionEntry trans, List<AnswerGroup> insertedAnswerGroups,
                                             List<Answer> insertedAnswers,
                                             Map<Long, QuestionGroup> allQuestionGroups,
                                             Map<Long, Question> allQuestions,
                                             BoolRef alreadyExists) {
        // The clients list is null, so objectName "3" entries always come back as skipped.
        return parseTransactionEntry(trans, allQuestionGroups,
                allQuestions, insertedAnswerGroups, insertedAnswers, null, alreadyExists);
    }

    // Updates in TransactionEntry's natural order, skipping IDs a queued upload deletes and
    // objects that cannot be found.
    private int loadUpdateTransactions(List<TransactionEntry> updateTransactions,
                                       ProgressHandler progress,
                                       List<Answer> updatedAnswers, List<Answer> allAnswers,
                                       BoolRef clientUpdated, BoolRef reloadNeeded) {
        final MWLogger mwLogger = WebServiceUtil.getLogger();
        int errorCount = 0;
        int updateCount = 0;
        int skippedCount = 0;
        progress.updateProgressTitle(getString(R.string.task_load_transactions_progress_updates));
        progress.ProgressMax = updateTransactions.size();
        progress.updateProgressUpdateTransactions(updateCount, skippedCount);
        Collections.sort(updateTransactions);
        for (TransactionEntry trans : updateTransactions) {
            try {
                if (alreadyDeletedInUploadBatch(trans.uniqueID)) {
                    mwLogger.logDebug(MWLogSubType.Background, TAG, "loadUpdateTransactions(): cannot update : " +
                            trans.uniqueID + " is already deleted - " + trans.details);
                    skippedCount++;
                    continue;
                } else if (performUpdateTransaction(trans, updatedAnswers, allAnswers, clientUpdated)) {
                    updateCount++;
                } else {
                    mwLogger.logDebug(MWLogSubType.Background, TAG, "loadUpdateTransactions(): " +
                            "obj not found upd : " + trans.objectName + ", " + trans.uniqueID);
                    skippedCount++;
                }
                if (SystemClock.uptimeMillis() >= progress.Checkpoint) {
                    progress.updateProgressUpdateTransactions(updateCount, skippedCount);
                    progress.Checkpoint = SystemClock.uptimeMillis() + progress.CheckpointStep;
                }
            } catch (Exception exc) {
                errorCount++;
                mwLogger.logException(TAG, "loadUpdateTransactions(): Error processing update for " +
                        "entry " + trans.uniqueID + " : " + exc.getMessage(), exc, true);
            }
        }
        if (updateCount > 0)
            reloadNeeded.setBool(true);
        mwLogger.logDebug(MWLogSubType.Background, TAG, "loadUpdateTransactions(): " +
                "Performed " + updateCount + " Update transactions, skipped " +
                skippedCount + ", reloadNeeded = " + reloadNeeded);
        return errorCount;
    }

    // Applies the entry's data to the existing object with updateFromJSONString; only updated
    // answers go into the list, for change detection and file downloads. Returns false when the
    // object is not found or the client is not the current one.
    private boolean performUpdateTransaction(TransactionEntry trans, List<Answer> updatedAnswers,
                                             List<Answer> allAnswers, BoolRef clientUpdated)
            throws JSONException {
        final MWLogger mwLogger = WebServiceUtil.getLogger();
        if (trans.objectName.equals("1")) {
            Answer answer = QuestionUtility.getAnswerFromListByID(allAnswers, trans.uniqueID);
            if (answer == null) {  // not in the list, so look it up by ID
                answer = QuestionUtility.getAnswerByID(trans.uniqueID);
                if (answer == null) {
                    return false;
                }
            }
            answer.updateFromJSONString(trans.data);
            updatedAnswers.add(answer);
        }
        else if (trans.objectName.equals("2")) {
            AnswerGroup answerGroup = QuestionUtility.getAnswerGroupByID(trans.uniqueID);
            if (answerGroup == null) {
                return false;
            }
            answerGroup.updateFromJSONString(trans.data);
        }
        else if (trans.objectName.equals("3")) {
            if (trans.uniqueID == App.CurrentClient.uniqueID) {
                // clientUpdated takes whatever updateFromJSONString returns;
                // loadTransactionsFromFile fetches the client photo when it is true.
                clientUpdated.setBool(App.CurrentClient.updateFromJSONString(trans.data));
            }
            else {
                mwLogger.logDebug(MWLogSubType.Background, TAG, "performUpdateTransaction(): Client update transaction is for different client (" +
                        trans.uniqueID + ") - Current ClientID = " + App.CurrentClient.uniqueID);
                return false;
            }
        }
        else if (trans.objectName.equals("8")) {
            Question question = QuestionUtility.getQuestionByID(trans.uniqueID);
            if (question == null) {
                return false;
            }
            question.updateFromJSONString(trans.data);
        }
        else if (trans.objectName.equals("7")) {
            QuestionGroup group = QuestionUtility.getQuestionGroupByID(trans.uniqueID);
            if (group == null) {
                return false;
            }
            group.updateFromJSONString(trans.data);
        }
        return true;
    }

    // Stamps the current time on the "lastSyncDate" answer of the "Practice" group, creating the
    // answer if needed; failures are only logged.
    private void updateLastSyncDate() {
        Question lastSyncDateQuestion = QuestionUtility.getQuestionByName("lastSyncDate", "Practice");
        if (lastSyncDateQuestion == null) {
            LogUtil.logError(TAG, "updateLastSyncDate(): Error - could not locate lastSyncDate Question for group Practice");
        }
        else {
            Answer lastSyncDateAnswer = QuestionUtility.getOrCreateAnswerForQuestion(lastSyncDateQuestion, null);
            if (lastSyncDateAnswer == null) {
                LogUtil.logError(TAG, "updateLastSyncDate(): Error - failed to get or create lastSyncDate Answer");
            }
            else {
                Date now = new Date();
                lastSyncDateAnswer.setDateTime(now);
            }
        }
    }

    private boolean loadPendingDataFromFileSubtask() {
        final MWLogger mwLogger = WebServiceUtil.getLogger();
        // Any failure is logged and reported as false, which sends loadDataTask to its fallback.
        try {
            mwLogger.logDebug(MWLogSubType.Background, TAG, "loadPendingDataFromFileSubtask(): start");
            loadPendingDataFromFile();
            return true;
        } catch (Exception exc) {
            mwLogger.logException(TAG, "loadPendingDataFromFileSubtask(): " +
                    "Error loading pending data from file - " + exc.getMessage(), exc);
            return false;
        }
    }

    // Expects "transactions" and "FilesToBeUploaded" arrays, both required, and an optional
    // "MLogs" array; each transaction and file entry is queued in ManagedObjectContext. The file
    // is deleted afterwards, also when it was empty; a parse failure throws before the delete.
    private void loadPendingDataFromFile() throws JSONException, IOException {
        MWLogger logger = WebServiceUtil.getLogger();
        File file = FileUtil.getStandardPendingDataFile();
        if (file.exists() && file.length() > 0) {
            String json = FileUtil.getStringFromFile(file);
            JSONObject jsonObject = new JSONObject(json);
            JSONArray array = jsonObject.getJSONArray("transactions");
            for (int i = 0; i<array.length(); i++) {
                JSONObject entryObj = array.getJSONObject(i);
                TransactionEntry entry = new TransactionEntry(entryObj);
                ManagedObjectContext.addTransactionObject(entry);
            }
            LogUtil.addMLogsFromJSON(jsonObject.optJSONArray("MLogs"));
            array = jsonObject.getJSONArray("FilesToBeUploaded");
            for (int i = 0; i<array.length(); i++) {
                JSONObject entryObj = array.getJSONObject(i);
                FileToUpload entry = new FileToUpload(entryObj);
                ManagedObjectContext.addFileToBeUploaded(entry);
            }
        } else {
            logger.logDebug(MWLogSubType.Background, TAG, "loadPendingDataFromFile(): nothing to load");
        }
        if (file.exists()) {
            FileUtil.deleteFile(file);
        }
    }

    // Flattens the PDF of the object with this ID through PDFUtil; unlike the other tasks, the
    // session is not renewed first.
    private void flattenPDF(Task task, String sessionToken, long uniqueId){
        SharedPreferences preferences = null;
        try {
            LogUtil.logInformation(MWLogSubType.Background, TAG, "flattenPDF(): start - Task = " + task.getName());
            // If a newer session token has been received, cancel this thread / session.
            if (shouldCancelTask(task, sessionToken, App.getSessionToken(), "flattenPDF()"))
                return;
            preferences = Store.getStore();
            PDFUtil.flattenPDFViaRewrite(uniqueId);
            taskSucceeded(task, preferences, sessionToken);
        } catch (Exception e) {
            String errorMsg = "Error performing task " + task.getName() + " from session " + sessionToken + " - " + e.getMessage();
            LogUtil.logException(TAG, "flattenPDF(): " + errorMsg, e);
            taskFailed(task, preferences, sessionToken, errorMsg);
        }
    }

    // Uploads queued files, then queued transactions; on success clears them, uploads MLogs and
    // optionally the transaction log, prefixing the logger's buffer with Succeeded or Failed. A
    // failed transaction upload throws, which the caller reports as a task failure.
    private void uploadToServer(Task mainTask, String sessionToken, boolean uploadLog){
        MWLogger logger = WebServiceUtil.getLogger();
        logger.logDebug(MWLogSubType.Background, TAG, "uploadToServer()");
        // If a newer session token has been received, cancel this thread / session.
        if (shouldCancelTask(mainTask, sessionToken, App.getSessionToken(), "uploadToServer()"))
            return;

        uploadFilesToServer();
        IntRef varCount = new IntRef(ManagedObjectContext.getTransactionObjectsCount());
        // updateServerSyncKey is false, so this upload leaves the stored get time alone.
        boolean transactionsUploaded = performSubTask(Task.getTask(Task.Name.UPLOAD_TRANSACTIONS), mainTask, sessionToken, varCount, false);
        if (transactionsUploaded) {
            logger.logDebug(MWLogSubType.Background, TAG, "uploadToServer(): clearTransactionObjects(" + varCount + ")");
            ManagedObjectContext.clearTransactionObjects(varCount);

            // MLogs are counted only after the transactions went through.
            varCount = new IntRef(LogUtil.getMLogsCount());
            if (varCount.getInt() > 0) {
                boolean mLogsUploaded = uploadMLogsSubtask(mainTask, sessionToken, varCount);
                if (mLogsUploaded)
                    logger.insert(0, "Succeeded - ");
                else
                    logger.insert(0, "Failed - ");
            } else
                logger.insert(0, "Succeeded - No Mlogs - ");

            if (uploadLog)
                uploadTransactionLogSubtask(mainTask, sessionToken);
        } else {
            logger.insert(0, "Failed - No Mlogs - ");
            throw new MEHRException("Error uploading the transactions for task " + mainTask.getName());
        }
    }

    /**
     * Performs a subTask.
     * @param task - The subTask to perform.
     * @param parentTask - The parent task to which this subTask belongs.
     * @param sessionToken - The sessionToken under which this subTask is performed.
     * @param updatesPending - The number of updates/inserts/delete operations to be performed by the subtask.
     * @param updateServerSyncKey - Whether to save the new server get time from the response.
     * @return boolean - Indicates successful completion of the subTask.
     */
    private boolean performSubTask(Task task, Task parentTask, String sessionToken, IntRef updatesPending, boolean updateServerSyncKey) {
        // Builds the POST body through WebServiceUtil and posts it with retries. An empty response
        // or one starting with "Error :" fails; when updateServerSyncKey is set the response is
        // parsed as JSON, and a parse failure also returns false.
        MWLogger logger = WebServiceUtil.getLogger();
        try {
            logger.logDebug(MWLogSubType.Background, TAG, "performSubTask(): subTask=" + task.getName());
            ProgressHandler progressHandler = new ProgressHandler(task.getProgressIntentAction(), updatesPending.getInt());
            progressHandler.updateProgress(0, "", "");
            progressHandler.updateProgressTitle(task.getProgressTitle());

            JSONObject jsonPostBody = WebServiceUtil.buildRequestBodyForTask(task, sessionToken, updatesPending);
            String response = WebServiceUtil.callWebServiceViaPOSTWithRetries(task.getServiceOperation(), jsonPostBody, WebServiceUtil.getLogger());
            if (TextUtils.isEmpty(response))
                throw new MEHRException("empty response from " + task.getServiceOperation());
            if (response.startsWith("Error :"))
                throw new MEHRException("error response from " + task.getServiceOperation() + " - " + response);
            else if (updateServerSyncKey) {
                JSONObject jsonObject = new JSONObject(response);
                // optString with a null fallback returns null when newGetTime is absent.
                String serverSyncKey = jsonObject.optString("newGetTime", null);
                if (!TextUtils.isEmpty(serverSyncKey)) {
                    // For tasks that download the server sync key, save it to a different key, so it
                    // is not overwritten when the value for the current sync session is updated.
                    Store.getStore().edit().putString("NewServerGetTime", serverSyncKey).commit();
                    logger.logDebug(MWLogSubType.Background, TAG, "performSubTask(): New server get time received from " + task.getServiceOperation() + " " + serverSyncKey);
                } else {
                    logger.logDebug(MWLogSubType.Background, TAG, "performSubTask(): New server get time missing from " + task.getServiceOperation() + " response.");
                }
            }
            return true;
        } catch (Exception e) {
            logger.logException(TAG, "performSubTask(): Error performing subTask " + task.getName() + " for parent task " + parentTask.getName() +
                    ", session " + sessionToken + " - " + e.getMessage(), e);
            return false;
        }
    }

    // Passes the shared logger to WebServiceUtil.uploadLog under a five-step progress display; any
    // exception is logged and returns false.
    private boolean uploadTransactionLogSubtask(Task parentTask, String sessionToken) {
        Task task = Task.getTask(Task.Name.UPLOAD_TRANSACTION_LOG);
        MWLogger logger = WebServiceUtil.getLogger();
        try {
            ProgressHandler progressHandler = new ProgressHandler(task.getProgressIntentAction(), 5);
            progressHandler.updateProgress(0, "", "");
            progressHandler.updateProgressTitle(task.getProgressTitle());

            WebServiceUtil.uploadLog(sessionToken, logger, progressHandler);
            return true;
        } catch (Exception e) {
            logger.logException(TAG, "uploadTransactionLogSubtask(): Error performing subTask " + task.getName() + " for parent task " + parentTask.getName() +
                    ", session " + sessionToken + " - " + e.getMessage(), e);
            return false;
        }

    }

    // Standalone upload: session check, renewal, then uploadToServer with the transaction log
    // upload enabled.
    private void uploadDataTask(Task task, String sessionToken) {
        MWLogger logger = WebServiceUtil.getLogger();
        SharedPreferences preferences = null;
        try {
            logger.logDebug(MWLogSubType.Background, TAG, "uploadDataTask(): start - Task = " + task.getName());
            // If a newer session token has been received, cancel this thread / session.
            if (shouldCancelTask(task, sessionToken, App.getSessionToken(), "uploadDataTask()"))
                return;
            preferences = Store.getStore();
            // The renewed token is used for the upload and for the final status write.
            sessionToken = renewTaskSessionIfExpired(task, sessionToken, preferences);
            // A failed transaction upload inside uploadToServer is thrown and fails this task;
            // its other subtask failures are only logged.
            uploadToServer(task, sessionToken, true);

            taskSucceeded(task, preferences, sessionToken);
        } catch (Exception e) {
            String errorMsg = "Error performing task " + task.getName() + " from session " + sessionToken + " - " + e.getMessage();
            logger.logException(TAG, "uploadDataTask(): " + errorMsg, e);
            taskFailed(task, preferences, sessionToken, errorMsg);
        }
    }

    // Uploads each file queued in ManagedObjectContext, working from a copy of the queue. The
    // server category follows class and extension: Clients gives clientPhoto, Answer PDFs give
    // dataBlob, other Answer files give thumbNailImage. Each file is first checked on the server
    // and uploaded only when not found, with up to three tries on exceptions and a two-second
    // pause after each failure.
    private void uploadFilesToServer() {
        MWLogger logger = WebServiceUtil.getLogger();
        logger.logDebug(MWLogSubType.Background, TAG, "uploadFilesToServer(): FilesToBeUploaded = " + ManagedObjectContext.getFilesToBeUploadedCount());
        if (ManagedObjectContext.getFilesToBeUploadedCount() == 0)
            return;

        List<FileToUpload> files = ManagedObjectContext.getFilesToBeUploadedCopy();
        for (FileToUpload file : files) {
            String fileCategory;
            if (file.className.equals("Clients"))
                fileCategory = "clientPhoto";
            else if (file.className.equals("Answer")) {
                // Case-insensitive: "Scan.PDF" counts as a PDF.
                if (file.filename.toLowerCase().endsWith(".pdf"))
                    fileCategory = "dataBlob";
                else
                    fileCategory = "thumbNailImage";
            } else {
                logger.logError(TAG, "uploadFilesToServer(): Error - Unsupported class in FilesToUpload list: " + file.className + ", filename = " + file.filename);
                continue;
            }
            if (TextUtils.isEmpty(file.filename))
                logger.logError(TAG, "uploadFilesToServer(): Error - filename is empty for " + file.className + " object, uniqueID = " + file.uniqueID);
            else {
                File fileToUpload = FileUtil.getFileByFilename(file.filename);
                if (fileToUpload.exists()) {
                    for (int j = 0; j < 3; j++) {
                        try {
                            String serverUrl = WebServiceUtil.verifyAssetUploaded(fileToUpload, file, fileCategory);
                            // An empty URL from the check means the server has no copy of this
                            // file, so it is uploaded.
                            if (TextUtils.isEmpty(serverUrl)) {
                                logger.logInfo(MWLogSubType.WebServiceSummary, TAG, "uploadFilesToServer(): current asset (filename + file size) not found on server, so uploading it");
                                serverUrl = WebServiceUtil.uploadDataFile(fileToUpload, file, fileCategory);
                            }
                            // Only base names are compared. Example: "photo.jpg" against a
                            // returned "photo.png" logs nothing, while "img1.jpg" against
                            // "img2.jpg" logs a warning.
                            if (!TextUtils.isEmpty(serverUrl)) {
                                // Compare the filenames without their extensions
                                if (!FileUtil.getFilenameMinusExtension(URLHelper.getFilenameFromURL(serverUrl)).equals(FileUtil.getFilenameMinusExtension(file.filename)))
                                    logger.logWarning(TAG, "uploadFilesToServer(): WARNING - server returned different filename. \nURL from server: " + serverUrl + "  \nfileToUpload: " + file.filename);
                            }
                            // Leaves the retry loop after the first attempt that did not throw,
                            // whatever URL came back.
                            break;
                        } catch (Exception e) {
                            logger.logError(TAG, "uploadFilesToServer(): Error - failed to verify or upload file " + file.filename + " - " + e.toString());
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e2) {
                                logger.logWarning(TAG, "uploadFilesToServer(): Thread interrupted - " + e2.getMessage() + " - ignored");
                            }
                        }
                    }
                } else {
                    logger.logError(TAG, "uploadFilesToServer(): Error - file does not exist at " + fileToUpload.getPath() + " for " + file.className + " object");
                }
            }
        }
        // Removes as many entries as the copy held rather than whatever the queue holds now.
        ManagedObjectContext.clearFilesToBeUploaded(files.size());
    }

    // Runs for any session, since onHandleIntent exempts it from the session check. A failed
    // upload is only logged, and the task still reports success.
    private void uploadMLogsTask(Task task, String sessionToken) {
        MWLogger logger = WebServiceUtil.getLogger();
        SharedPreferences preferences = null;
        try {
            logger.logDebug(MWLogSubType.Background, TAG, "uploadMLogsTask(): start");
            preferences = Store.getStore();

            IntRef varCount = new IntRef(LogUtil.getMLogsCount());
            if (varCount.getInt() > 0) {
                boolean mLogsUploaded = uploadMLogsSubtask(task, sessionToken, varCount);
                if (mLogsUploaded)
                    logger.logDebug(MWLogSubType.Background, TAG, "uploadMLogsTask(): uploaded " + varCount + " MLogs");
                else
                    logger.logWarning(TAG, "uploadMLogsTask(): Warning - failed to upload MLogs");
            } else
                logger.logDebug(MWLogSubType.Background, TAG, "uploadMLogsTask(): nothing to upload");
            // The status guard still applies: the entry's token must match this request's token,
            // or the result is dropped.
            taskSucceeded(task, preferences, sessionToken);
        } catch (Exception e) {
            String errorMsg = "Error uploading MLogs in standalone task '" + task.getName() + "' - " + e.getMessage();
            logger.logException(TAG, "uploadMLogsTask(): " + errorMsg, e);
            taskFailed(task, preferences, sessionToken, errorMsg);
        }
    }
}
