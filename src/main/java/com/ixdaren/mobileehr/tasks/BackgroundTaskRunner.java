package com.ixdaren.mobileehr.tasks;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.common.MWLogger;
import com.ixdaren.mobileehr.communications.WebServiceUtil;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.dataaccess.Store;
import com.ixdaren.mobileehr.utilities.ChatUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;

public class BackgroundTaskRunner extends IntentService {

    private static final String TAG = LogUtil.makeTag(BackgroundTaskRunner.class);
    private static final String WORKER_THREAD_NAME = TAG;

    public static void submitTask(@NonNull Task.Name taskName) {
        submitTask(Task.getTask(taskName), null);
    }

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
        boolean tasksAlreadySucceeded = false;
        final String TAG_SUBMIT_TASK = "submitTask(" + task.getName() + ")";
        LogUtil.logInformation(MWLogSubType.Background, TAG, TAG_SUBMIT_TASK + ": start");
        SharedPreferences store = App.AppContext.getSharedPreferences("MobileEHRStore", 0);
        String currentSession = App.getSessionToken();
        String statusEntryPrevTasks;
        String prevStatus;
        String previousSession;
        String statusPrevTasks;

        // Reading, checking and writing the status entry under the task's lock keeps two submits
        // of the same task from both seeing "not running" and both starting it.
        synchronized (task.getStatusLock()) {
            // The status entry has the form "status,session" with an optional third field. The
            // default supplies two fields, so indexes 0 and 1 exist when no entry has been stored.
            String statusEntryToRead = store.getString(task.getStatusStoreKey(), "not run,null");
            statusEntryPrevTasks = statusEntryToRead;
            String[] statusEntryArray = statusEntryPrevTasks.split(",");
            prevStatus = statusEntryArray[0];
            previousSession = statusEntryArray[1];
            // The optional third field is used only to make the log message more precise.
            statusPrevTasks = (statusEntryArray.length > 2)?statusEntryArray[2]:null;

            // A "running" entry from another session does not block, so a task left "running" by
            // an earlier session is started again.
            final boolean tasksInSameSession = previousSession.equals(currentSession);

            if (prevStatus.equals("running")
                    && tasksInSameSession) {
                LogUtil.logWarning(TAG, TAG_SUBMIT_TASK + ": A " + task.getName().toString() + " task is already in progress" + (statusPrevTasks == null?"":" for " + statusPrevTasks) + ".  Ignoring this request.");
                return;
            }

            // The success shortcut applies only to tasks flagged run-once-per-session. Every other
            // case overwrites the entry with "running" and the current session, which drops any
            // third field.
            if (prevStatus.equals("succeeded") && tasksInSameSession && task.getRunOnlyOncePerSession()) {
                // Task already completed in this session so broadcast true for task completed
                // status and don't run the task again.
                tasksAlreadySucceeded = true;
            } else {
                // Set the status to "running" along with this session
                store.edit().putString(task.getStatusStoreKey(), "running," + currentSession).commit();
            }
        }

        if (tasksAlreadySucceeded) {
            LogUtil.logInformation(MWLogSubType.Background, TAG,  TAG_SUBMIT_TASK + ": Previous task already succeeded in this session.  Sending broadcast of successful task.");
            // Here previousSession equals currentSession, so receivers get the current session
            // token.
            broadcastSuccessfulTaskCompletion(task.getCompletedIntentAction(), previousSession);
        } else {
            // Create the Service command object
            Intent startTaskIntent = new Intent(App.AppContext, BackgroundTaskRunner.class);

            // The action selects the handler in onHandleIntent.
            startTaskIntent.setAction(task.getIntentAction());

            // Attach the current sessionToken for this task as an extra before starting the intent
            // so the request is only handled if it was made in the current session
            startTaskIntent.putExtra("com.ixdaren.mobileehr.IntentExtra.SESSION_TOKEN", currentSession);

            // Only some tasks use an id. onHandleIntent reads a missing id as -1.
            if (uniqueID != null) {
                startTaskIntent.putExtra("com.ixdaren.mobileehr.IntentExtra.UNIQUE_ID", uniqueID);
            }

            // Start the Service
            if (App.AppContext.startService(startTaskIntent) == null) {
                // startService returns null when no matching service is found.
                throw new MEHRException("Error starting "
                        + startTaskIntent.getComponent()
                        + " with action " + startTaskIntent.getAction());
            }
        }
    }

    private static void broadcastSuccessfulTaskCompletion(String taskCompletedIntentAction, String sessionToken) {
        broadcastTaskCompletionStatus(taskCompletedIntentAction, true, sessionToken, null);
    }

    /**
     * The error text extra is attached only when it is non-null.
     */
    private static void broadcastTaskCompletionStatus(String taskCompleteIntentAction, boolean taskSucceeded, String sessionToken, String errorText) {
        Intent intent = new Intent(taskCompleteIntentAction);
        intent.putExtra("com.ixdaren.mobileehr.IntentExtra.TASK_SUCCEEDED", taskSucceeded);
        intent.putExtra("com.ixdaren.mobileehr.IntentExtra.SESSION_TOKEN", sessionToken);

        if (errorText != null) {
            intent.putExtra("com.ixdaren.mobileehr.IntentExtra.ERROR_TEXT", errorText);
        }

        // A local broadcast reaches only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(App.AppContext).sendBroadcast(intent);
    }

    private final int QUESTION_GROUPS_INITIAL_CAP_DEFAULT = 150;
    private final int QUESTIONS_INITIAL_CAP_DEFAULT = 5000;
    private final int ANSWER_GROUPS_INITIAL_CAP_DEFAULT = 1000;
    private final int ANSWERS_INITIAL_CAP_DEFAULT = 5000;
    private final float LOAD_FACTOR = 0.75f;

    public BackgroundTaskRunner() {
        // IntentService handles intents one at a time on a single worker thread with this name, so
        // tasks never run in parallel with each other inside this service.
        super(WORKER_THREAD_NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Catches every exception so a failing task is logged instead of ending the service's work
        // on the request.
        try {
            if (intent == null) {
                LogUtil.logInformation(MWLogSubType.Background, TAG, "onHandleIntent(): intent param is null - no task will be run");
                return;
            }

            if (intent.getAction() == null) {
                LogUtil.logError(TAG, "onHandleIntent(): Error - action is null");
                return;
            }

            String taskSessionToken = intent.getStringExtra("com.ixdaren.mobileehr.IntentExtra.SESSION_TOKEN");

            // TextUtils.isEmpty treats both null and "" as empty. submitTask always attaches a
            // token, so an empty one means the intent did not come from submitTask.
            if (TextUtils.isEmpty(taskSessionToken)) {
                LogUtil.logError(TAG, "onHandleIntent(): Error - taskSessionToken is empty - task with action " + intent.getAction() + " will not be run");
                return;
            }

            // A request made in an earlier session is dropped, because its work would belong to a
            // session that is no longer current. Log upload is the one action exempt from this
            // check.
            if (!taskSessionToken.equals(App.getSessionToken()) && !intent.getAction().equals("com.ixdaren.mobileehr.intentAction.UPLOAD_MLOGS")) { // Allow uploading of logs from any session
                // This task was sent from a previous session
                // No need to do anything
                LogUtil.logWarning(TAG, "onHandleIntent(): Warning - taskSessionToken does not match current sessionToken - task request ignored for action " + intent.getAction()     + ", taskSessionToken " + taskSessionToken);
                return;
            } else {
                LogUtil.logInformation(MWLogSubType.Background, TAG, "onHandleIntent(): action = " + intent.getAction() + ", taskSessionToken = " + taskSessionToken);
            }

            if (intent.getAction().equals("com.ixdaren.mobileehr.intentAction.LOAD_DATA")) {
                loadDataTask(taskSessionToken);
            } else if (intent.getAction().equals("com.ixdaren.mobileehr.intentAction.CREATE_CLIENT_DOCUMENTS")) {
                createClientDocuments(Task.getTask(Task.Name.CREATE_CLIENT_DOCUMENTS), taskSessionToken);
            } else if (intent.getAction().equals("com.ixdaren.mobileehr.intentAction.FLATTEN_PDF")) {
                // A unique id is required to flatten a PDF
                Task flattenPdf = Task.getTask(Task.Name.FLATTEN_PDF);
                // -1 is the "no id" sentinel, so -1 can never be used as a real id.
                long uniqueID = intent.getLongExtra("com.ixdaren.mobileehr.IntentExtra.UNIQUE_ID", -1);

                if (uniqueID == -1) {
                    LogUtil.logError(TAG, "onHandleIntent(): Error - uniqueID is empty - task with action " + intent.getAction() + " will not be run");
                } else {
                    flattenPDF(flattenPdf,taskSessionToken, uniqueID);
                }
            } else if (intent.getAction().equals("com.ixdaren.mobileehr.intentAction.NORMAL_SYNC")) {
                normalSyncTask(taskSessionToken);
            } else if (intent.getAction().equals("com.ixdaren.mobileehr.intentAction.UPLOAD_DATA")) {
                uploadDataTask(Task.getTask(Task.Name.UPLOAD_DATA), taskSessionToken);
            } else if (intent.getAction().equals("com.ixdaren.mobileehr.intentAction.UPLOAD_MLOGS")) {
                uploadMLogsTask(Task.getTask(Task.Name.UPLOAD_MLOGS), taskSessionToken);
            } else {
                LogUtil.logError(TAG, "onHandleIntent(): Error - unrecognized action '" + intent.getAction() + "' - no task will be run");
            }
        } catch (Exception e) {
            LogUtil.logException(TAG, "onHandleIntent(): Error handling background task request - " + e.getMessage(), e);
        }
    }

    /**
     * Runs the full load. For an existing client it first tries local files and returns on
     * success. If the local load fails, the practice data is deleted and the server download below
     * runs instead. Every step is followed by a cancel check, so a cancelled task stops between
     * steps.
     */
    private void loadDataTask(String originalTaskSessionToken) {
        SharedPreferences store = null;
        boolean success = true;
        String errorText = null;
        MWLogger logger = WebServiceUtil.getLogger();
        Task task = Task.getTask(Task.Name.LOAD_DATA);
        String taskSessionToken = originalTaskSessionToken;

        try {
            logger.logDebug(MWLogSubType.Background, TAG, "loadDataTask(): start - Task = " + task.getName());

            store = Store.getStore();
            // All later steps, the cancel checks and the final status write use the renewed token,
            // not the token the request carried.
            taskSessionToken = renewTaskSessionIfExpired(task, taskSessionToken, store);

            if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()")) {
                return;
            }

            if (App.isExistingClient()) {
                success = loadPendingDataFromFileSubtask();

                if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()")) {
                    return;
                }

                if (success) {
                    success = DataLayerHelper.validatePracticeFiles();
                }

                if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()")) {
                    return;
                }

                if (success) {
                    success = loadFromPracticeFilesSubtask(taskSessionToken);
                }

                if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()")) {
                    return;
                }

                if (success) {
                    loadAppState();
                }

                if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()")) {
                    return;
                }

                if (success) {
                    success = loadPayersSubtask(taskSessionToken);
                }

                if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()")) {
                    return;
                }

                if (success) {
                    errorText = normalSyncSubtask(taskSessionToken);
                    // A null error text means the subtask succeeded.
                    success = ((errorText==null)?true:false);

                    if (success) {
                        logger.logDebug(TAG, "loadDataTask(): Ending Normal Sync");
                    }

                    if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()")) {
                        return;
                    }
                }

                if (success) {
                    // The return skips the server download below.
                    taskSucceeded(task,  store, taskSessionToken);
                    return;
                } else {
                    // Local practice data is cleared before falling through, so the server
                    // download starts from an empty state. errorText from a failed local sync is
                    // replaced by the result at the next step.
                    DataLayerHelper.deletePracticeData();
                }
            }

            // Reached by new clients, by clients that are not existing clients, and by existing
            // clients whose local load failed.
            errorText = getQuestionObjectsSubtask(taskSessionToken);
            success = ((errorText == null) ? true : false);

            if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()")) {
                return;
            }

            if (success) {
                success = loadQuestionObjectsSubtask(taskSessionToken);
            }

            if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()")) {
                return;
            }

            if (success) {
                // A new client has no client data on the server to fetch, so this branch loads or
                // creates the client locally instead.
                if (App.isNewClient()) {
                    success = loadOrCreateNewClientSubtask(taskSessionToken);

                    if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()")) {
                        return;
                    }
                } else {
                    errorText = getClientDataSubtask(taskSessionToken);
                    success = ((errorText == null) ? true : false);

                    if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()")) {
                        return;
                    }

                    if (success) {
                        success = loadClientDataSubtask(taskSessionToken);
                    }

                    if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()")) {
                        return;
                    }

                    if (success) {
                        success = savePracticeDataSubtask();
                    }

                    if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()")) {
                        return;
                    }

                    if (success) {
                        success = saveClientDataSubtask();
                    }

                    if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()")) {
                        return;
                    }

                    if (success) {
                        success = getClientFilesSubtask(taskSessionToken);
                    }

                    if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()")) {
                        return;
                    }

                    if (success) {
                        loadAppState();
                    }

                    if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()")) {
                        return;
                    }
                }
            }

            if (success) {
                success = getDocumentTemplateFilesSubtask(taskSessionToken);
            }

            if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()")) {
                return;
            }

            if (success) {
                success = loadPayersSubtask(taskSessionToken);
            }

            if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadDataTask()")) {
                return;
            }

            if (success) {
                // Chat is flagged for sync only after every load step has succeeded.
                ChatUtil.chatSyncNeeded();
            }

            if (success) {
                taskSucceeded(task,  store, taskSessionToken);
            } else {
                taskFailed(task, store, taskSessionToken, errorText);
            }
        } catch (Exception e) {
            String errorMessage = "Error performing full refresh from server for session " + taskSessionToken + " - " + e.getMessage();
            logger.logException(TAG, "loadDataTask(): " + errorMessage, e);
            taskFailed(task,  store, taskSessionToken, errorMessage);
        }
    }

    /**
     * When the session is renewed, the stored status keeps its status word but takes the new
     * token. Without that, submitTask would compare the current session against the stale token,
     * and a "running" task could be started a second time.
     */
    private String renewTaskSessionIfExpired(Task task, String originalTaskSessionToken, SharedPreferences store) {
        if (task == null) {
            throw new IllegalArgumentException("task argument is null");
        } else if (originalTaskSessionToken == null) {
            throw new IllegalArgumentException("originalTaskSessionToken argument is null");
        } else if (store == null) {
            throw new IllegalArgumentException("store argument is null");
        }

        String taskSessionToken = originalTaskSessionToken;

        taskSessionToken = WebServiceUtil.renewSessionIfExpired(taskSessionToken);

        // Check whether session renewed
        if (!originalTaskSessionToken.equals(taskSessionToken)) {
            synchronized (task.getStatusLock()) {
                // "not found" marks a missing entry. It is an error here because submitTask always
                // writes an entry before the service runs.
                String statusEntryToRead = store.getString(task.getStatusStoreKey(), "not found,null");
                String[] statusEntryArray = statusEntryToRead.split(",");
                String prevStatus = statusEntryArray[0];

                if (prevStatus.equals("not found")) {
                    throw new MEHRException("Error in renewTaskSessionIfExpired() - No Task Status entry in store for task '" + task.getName() + "', store key=" + task.getStatusStoreKey());
                }

                // Just update the session token in the store. Do not clear it.
                store.edit().putString(task.getStatusStoreKey(), prevStatus + "," + taskSessionToken).commit();
            }
        }

        return taskSessionToken;
    }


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
        // The argument string starts with "/" and carries the app name in encoded form.
        String arguments = "/" + WebServiceUtil.encode(getString(R.string.internal_app_name));
        errorText = callWebServiceForTaskWithRetries(task, originalTaskSessionToken, arguments);

        return errorText;
    }

    private String getClientData(Task task, String originalTaskSessionToken) {
        String errorText = null;
        // The client id is appended as-is, without encoding.
        String arguments = "/" + App.getClientUniqueID();

        errorText = callWebServiceForTaskWithRetries(task, originalTaskSessionToken, arguments);

        return errorText;
    }

    private String getClientDataSubtask(String originalTaskSessionToken) {

        String errorText = null;
        MWLogger logger = WebServiceUtil.getLogger();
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

    /**
     * Calls the service operation up to 5 times. Only errors whose text starts with "Timeout" or
     * "Service is busy" are retried; any other error, or success (null), ends the loop after that
     * attempt. Worked example of five timeouts: the timeouts are 15000, 30000, 45000, 60000 and
     * 75000 ms, and the sleeps before attempts 2 to 5 are 3, 4, 5 and 6 seconds, which is 18
     * seconds of waiting at most.
     */
    private String callWebServiceForTaskWithRetries(Task task, String originalTaskSessionToken,  String arguments) {
        String errorText;
        boolean retry;
        boolean timeoutErrorOnLastAttempt = false, serviceBusyErrorOnLastAttempt = false;
        // Start with a 15 second timeout and add 15 seconds after each timeout.
        // Wait 3 seconds before the first retry and one second longer before each later retry.
        int attemptNumber = 0, busyErrorCount = 0, timeoutCount = 0, timeoutMilliseconds = 15000, sleepTimeSeconds = 3;

        if (App.LogToConsole) {
            Log.d(TAG, "callWebServiceForTaskWithRetries()");
        }

        do {
            attemptNumber++;

            // The timeout grows at the start of the attempt that follows a timeout, not when the
            // timeout happens.
            if (timeoutErrorOnLastAttempt) {
                // Timeout error - Increase the timeout so future tries will succeed if the connection simply is too slow
                timeoutMilliseconds += 15000;
                LogUtil.logInformation(MWLogSubType.WebServiceDetail, TAG, "callWebServiceForTaskWithRetries(): Attempt " + attemptNumber + " calling " + task.getServiceOperation() + " from session " + originalTaskSessionToken + " - timeouts increased to " + timeoutMilliseconds + "ms");
                timeoutErrorOnLastAttempt = false;
            }

            if (serviceBusyErrorOnLastAttempt) {
                LogUtil.logInformation(MWLogSubType.WebServiceDetail, TAG, "callWebServiceForTaskWithRetries(): Attempt " + attemptNumber + " calling " + task.getServiceOperation() + " from session " + originalTaskSessionToken);
                serviceBusyErrorOnLastAttempt = false;
            }

            errorText = callWebServiceForTask(task, originalTaskSessionToken, arguments, timeoutMilliseconds);

            if (errorText !=null) {
                // Timeout and "Service is busy" errors are retried until the task is cancelled or the max attempts is hit
                timeoutErrorOnLastAttempt = errorText.startsWith("Timeout");
                serviceBusyErrorOnLastAttempt = errorText.startsWith("Service is busy");

                retry = (timeoutErrorOnLastAttempt || serviceBusyErrorOnLastAttempt);

                if (retry) {

                    // The fifth failed attempt is not followed by a sleep. It only logs the
                    // summary, and the loop condition then ends.
                    if (attemptNumber < 5) {
                        if (timeoutErrorOnLastAttempt) {
                            LogUtil.logError(TAG, "callWebServiceForTaskWithRetries(): Timeout error on attempt " + attemptNumber + " of request " + task.getServiceOperation()  + " from session " + originalTaskSessionToken);
                            timeoutCount++;
                        } else {
                            // Service is busy error
                            LogUtil.logWarning(TAG, "callWebServiceForTaskWithRetries(): Service was busy on attempt " + attemptNumber  + " of request " + task.getServiceOperation() + " from session " + originalTaskSessionToken);
                            busyErrorCount++;
                        }

                        // Checked before sleeping so a cancelled task does not wait several
                        // seconds for nothing.
                        if (shouldCancelTask(task, originalTaskSessionToken, App.getSessionToken(), "callWebServiceForTaskWithRetries()")) {
                            return errorText;
                        }

                        // Sleep a little bit before trying again.
                        // Use Thread.sleep() here - This function is only called from a worker thread or other background task
                        LogUtil.logDebug(MWLogSubType.WebServiceDetail, TAG, "callWebServiceForTaskWithRetries(): Sleeping for " + sleepTimeSeconds + " second(s) before retry.");

                        // Sleeps in one-second slices so cancellation is noticed within about a
                        // second. An interrupt only shortens the current slice and does not end
                        // the wait.
                        for (int i = 0; i < sleepTimeSeconds; i++) {
                            try {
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

                        // Also catches a cancel that made the sleep loop above break early.
                        if (shouldCancelTask(task, originalTaskSessionToken, App.getSessionToken(), "callWebServiceForTaskWithRetries()")) {
                            return errorText;
                        }

                        // Each later retry waits one second longer than the one before.
                        sleepTimeSeconds++;
                    } else {
                        // Not everything could be downloaded - Abort download due to timeouts or server busy
                        String extraDetail = "";

                        if (timeoutCount > 0) {
                            extraDetail = "Connection timed out " + timeoutCount + " times";

                            // The separator is added only when both counts are non-zero.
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

        // Null on success. Otherwise this is the error text from the last attempt made.
        return errorText;
    }
}
