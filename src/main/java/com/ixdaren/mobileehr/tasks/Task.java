package com.ixdaren.mobileehr.tasks;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.communications.ChatSyncService;
import com.ixdaren.mobileehr.dataaccess.Store;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * A background task that BackgroundTaskRunner runs, either on its own (submitted with an intent) or
 * as a subtask of one. Everything about a task follows from its name: the intent, completed and
 * progress actions, the service operation, the file its download lands in, and the store keys of
 * its status entry ("<status>,<session token>") and of its last error.
 */
public class Task {
    private static final String TAG = LogUtil.makeTag(Task.class);

    private static final String INTENT_ACTION_PREFIX = "com.ixdaren.mobileehr.intentAction.";
    private static final String COMPLETED_SUFFIX = "_COMPLETED";
    private static final String PROGRESS_SUFFIX = "_PROGRESS";

    // Same default as BackgroundTaskRunner.submitTask uses for a task that never ran.
    private static final String DEFAULT_STATUS_ENTRY = ChatSyncService.Status.NOT_RUN + ",null";

    /**
     * Task names. The GET_x download and its LOAD_x loader share one service operation and one base
     * file name, because the loader reads "<operation>Result" from the file the download wrote.
     */
    public enum Name {
        //                          service operation          base file name                                 once/session  progress title
        LOAD_DATA(                  null,                      null,                                          true,  "Loading Data"),
        NORMAL_SYNC(                null,                      null,                                          false, "Syncing"),
        UPLOAD_DATA(                null,                      null,                                          false, "Uploading Data"),
        UPLOAD_MLOGS(               "UploadMLogsC",            null,                                          false, "Uploading Logs"),
        CREATE_CLIENT_DOCUMENTS(    null,                      null,                                          true,  "Creating Documents"),
        FLATTEN_PDF(                null,                      null,                                          false, "Saving Document"),
        GET_QUESTION_OBJECTS(       "GetQuestionObjects",      "QuestionObjects",                             false, "Downloading Practice Data"),
        LOAD_QUESTION_OBJECTS(      "GetQuestionObjects",      "QuestionObjects",                             false, "Loading Practice Data"),
        GET_CLIENT_DATA(            "GetClientData",           FileUtil.DOWNLOADED_CLIENT_DATA_FILENAME,      false, "Downloading Client Data"),
        LOAD_CLIENT_DATA(           "GetClientData",           FileUtil.DOWNLOADED_CLIENT_DATA_FILENAME,      false, "Loading Client Data"),
        SAVE_PRACTICE_DATA(         null,                      FileUtil.SAVED_PRACTICE_DATA_FILENAME,         false, "Saving Practice Data"),
        SAVE_CLIENT_DATA(           null,                      FileUtil.SAVED_CLIENT_DATA_FILENAME,           false, "Saving Client Data"),
        LOAD_FROM_PRACTICE_FILES(   null,                      null,                                          false, "Loading Saved Data"),
        LOAD_OR_CREATE_NEW_CLIENT(  null,                      null,                                          false, "Loading New Client"),
        GET_CLIENT_FILES(           null,                      null,                                          false, "Downloading Client Files"),
        GET_DOCUMENT_TEMPLATE_FILES(null,                      null,                                          false, "Downloading Document Templates"),
        // The payers list is fetched by URL, not through a service operation.
        GET_PAYERS_FILE(            null,                      "payers.txt",                                  false, "Downloading Payers List"),
        GET_TRANSACTIONS(           "GetTransactions",         "Transactions",                                false, "Downloading Changes"),
        LOAD_TRANSACTIONS(          "GetTransactions",         "Transactions",                                false, "Applying Changes"),
        UPLOAD_TRANSACTIONS(        "ReceiveTransactions2C",   null,                                          false, "Uploading Changes"),
        // Sent to the same operation as UPLOAD_TRANSACTIONS; WebServiceUtil marks it as the log batch.
        UPLOAD_TRANSACTION_LOG(     "ReceiveTransactions2C",   null,                                          false, "Uploading Transaction Log"),
        ;

        private final String _serviceOperation;
        private final String _baseFilename;
        private final boolean _runOnlyOncePerSession;
        private final String _progressTitle;

        Name(String serviceOperation, String baseFilename, boolean runOnlyOncePerSession, String progressTitle) {
            _serviceOperation = serviceOperation;
            _baseFilename = baseFilename;
            _runOnlyOncePerSession = runOnlyOncePerSession;
            _progressTitle = progressTitle;
        }
    }

    // One Task per name, made up front, so every caller of getTask locks on the same status lock.
    private static final Map<Name, Task> _tasks;

    static {
        Map<Name, Task> tasks = new EnumMap<>(Name.class);
        for (Name name : Name.values()) {
            tasks.put(name, new Task(name));
        }
        _tasks = Collections.unmodifiableMap(tasks);
    }

    private final Name _name;
    private final Object _statusLock = new Object();

    private Task(Name name) {
        _name = name;
    }

    public static Task getTask(Name name) {
        return _tasks.get(name);
    }

    /**
     * Finds the task an intent, completed or progress action belongs to. Receivers dereference the
     * result, so an action of no task is an error rather than a null.
     */
    public static Task getTaskForAction(String action) {
        if (action != null && action.startsWith(INTENT_ACTION_PREFIX)) {
            String nameText = action.substring(INTENT_ACTION_PREFIX.length());
            if (nameText.endsWith(COMPLETED_SUFFIX)) {
                nameText = nameText.substring(0, nameText.length() - COMPLETED_SUFFIX.length());
            } else if (nameText.endsWith(PROGRESS_SUFFIX)) {
                nameText = nameText.substring(0, nameText.length() - PROGRESS_SUFFIX.length());
            }
            for (Name name : Name.values()) {
                if (name.name().equals(nameText)) {
                    return getTask(name);
                }
            }
        }
        throw new MEHRException("No task for action '" + action + "'");
    }

    /**
     * True when the task's status entry says it is running for this session.
     */
    public static boolean isRunning(Name name, String sessionToken) {
        if (TextUtils.isEmpty(sessionToken)) {
            return false;
        }
        Task task = getTask(name);
        synchronized (task.getStatusLock()) {
            String[] statusEntry = Store.getStore().getString(task.getStatusStoreKey(), DEFAULT_STATUS_ENTRY).split(",");
            return statusEntry.length > 1
                    && statusEntry[0].equals(ChatSyncService.Status.RUNNING)
                    && statusEntry[1].equals(sessionToken);
        }
    }

    /**
     * A run-once task that already completed in this session is skipped by submitTask. Resetting its
     * status lets the next submit run it again; a task of another session or still running is left
     * alone.
     */
    public static void clearStatusIfCompletedThisSession(Name name) {
        Task task = getTask(name);
        String currentSession = App.getSessionToken();
        synchronized (task.getStatusLock()) {
            SharedPreferences store = Store.getStore();
            String[] statusEntry = store.getString(task.getStatusStoreKey(), DEFAULT_STATUS_ENTRY).split(",");
            String status = statusEntry[0];
            boolean completed = status.equals(ChatSyncService.Status.SUCCEEDED) || status.equals(ChatSyncService.Status.FAILED);
            if (completed && statusEntry.length > 1 && statusEntry[1].equals(currentSession)) {
                LogUtil.logInformation(MWLogSubType.Background, TAG, "clearStatusIfCompletedThisSession(): resetting " + status + " status of task " + name);
                store.edit().putString(task.getStatusStoreKey(), ChatSyncService.Status.NOT_RUN + "," + currentSession)
                        .remove(task.getErrorStoreKey())
                        .commit();
            }
        }
    }

    public Name getName() {
        return _name;
    }

    public Object getStatusLock() {
        return _statusLock;
    }

    public String getStatusStoreKey() {
        return "TaskStatus_" + _name.name();
    }

    public String getErrorStoreKey() {
        return "TaskError_" + _name.name();
    }

    public String getIntentAction() {
        return INTENT_ACTION_PREFIX + _name.name();
    }

    public String getCompletedIntentAction() {
        return getIntentAction() + COMPLETED_SUFFIX;
    }

    public String getProgressIntentAction() {
        return getIntentAction() + PROGRESS_SUFFIX;
    }

    /**
     * The operation appended to the service URL, or null for a task that calls no operation itself.
     */
    public String getServiceOperation() {
        return _name._serviceOperation;
    }

    /**
     * The name of the file this task's data is kept in, or null for a task that keeps no file.
     */
    public String getBaseFilename() {
        return _name._baseFilename;
    }

    public boolean getRunOnlyOncePerSession() {
        return _name._runOnlyOncePerSession;
    }

    public String getProgressTitle() {
        return _name._progressTitle;
    }

    /**
     * Shown when a failed task's broadcast carries no error text of its own.
     */
    public String getDefaultErrorText() {
        return _name._progressTitle + " failed. Please check your internet connection and try again.";
    }
}
