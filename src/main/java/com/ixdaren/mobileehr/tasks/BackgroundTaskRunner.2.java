package com.ixdaren.mobileehr.tasks;

import android.app.IntentService;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRBusyException;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.common.MWLogger;
import com.ixdaren.mobileehr.communications.WebServiceUtil;
import com.ixdaren.mobileehr.dataaccess.Store;
import com.ixdaren.mobileehr.dto.BoolRef;
import com.ixdaren.mobileehr.dto.IntRef;
import com.ixdaren.mobileehr.dto.TransactionEntry;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.model.QuestionGroup;
import com.ixdaren.mobileehr.utilities.DeviceUtil;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.JSONUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import com.ixdaren.mobileehr.utilities.URLHelper;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import org.json.JSONException;

/**
 * IntentService that downloads each task's service response to a file and loads question data from
 * it. Task status is stored in shared preferences as "<state>,<session token>", and a result is
 * dropped when that token no longer matches the session that started the task.
 */
public class BackgroundTaskRunner extends IntentService {
    private static final String TAG = LogUtil.makeTag(BackgroundTaskRunner.class);

    /**
     * Forms the service URL for a task, sends it to the server, and checks for an error in the response
     * @param task Task being run in background
     * @param taskSessionToken Session token sent to service operation
     * @param parametersString String with web service parameters, appended after the session token
     * @param timeout timeout in milliseconds for request and socket connections
     * @return If an error occurred, returns the error message. If no error occurred, returns null.
     */
    private String callWebServiceForTask(Task task, String taskSessionToken, String parametersString, int timeout) {
        MWLogger MWLog = WebServiceUtil.getLogger();
        ProgressHandler progressHandler = null;
        HttpsURLConnection connection = null;
        String callingMethodName = "callWebServiceForTask(): ";

        try {
            String serviceURL = URLHelper.getMidwifeServiceURL();
            // parametersString is appended as is, right after the token, so it must carry its own
            // leading separator; an empty string sends only the operation and token.
            URL serviceURLObject = new URL(serviceURL + task.getServiceOperation() + "/" + taskSessionToken + parametersString);
            MWLog.logDebug(MWLogSubType.WebServiceDetail, TAG, callingMethodName + "Sending request " + serviceURLObject);

            connection = (HttpsURLConnection)serviceURLObject.openConnection();

            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json; charset=UTF-8");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);

            // Any leftover temp file from an earlier run is removed first, so nothing from it
            // remains beside the new response.
            File tempFile = FileUtil.getTempFileForTask(task);
            FileUtil.deleteTempFile(tempFile);
            File file = FileUtil.getFileForTask(task);
            int fileLength;
            // Progress total is the previous response file's length when that exceeds 4718592,
            // otherwise 4718592. A 6,000,000 byte file gives 6,000,000; a 1,000,000 byte file or
            // no file gives 4718592.
            if (file.exists() && file.length() > 4718592)
                fileLength = (int)file.length();
            else
                fileLength = 4718592;
            progressHandler = new ProgressHandler(task.getProgressIntentAction(), fileLength);

            // Clears any error text left on the progress display by an earlier run.
            progressHandler.updateProgressError("");
            MWLog.logDebug(MWLogSubType.WebServiceDetail, TAG, callingMethodName + "saving response to temp file " + tempFile.getName() + ", path=" + tempFile.getPath());
            FileUtil.saveResponseToFile(connection, tempFile, progressHandler, taskSessionToken, true);
            MWLog.logDebug(MWLogSubType.WebServiceDetail, TAG, callingMethodName + "tempFile.getName()=" + tempFile.getName() +
                    ", exists()=" + tempFile.exists() + ", isFile()=" + tempFile.isFile() + ", length()=" + tempFile.length() +
                    ", lastModified()=" + DateFormat.getDateTimeInstance().format(new Date(tempFile.lastModified())) +
                    ", getPath()=" + tempFile.getPath());
            // If the user logged out or the session changed during the download, this returns null
            // (no error) before the response is checked. The existing file is left unchanged and
            // the temp file stays on disk.
            if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "callWebServiceForTask()")) return null;

            String errorReport = JSONUtil.getErrorReportFromJSONFile(tempFile);

            if (errorReport != null) {
                // A report containing " is busy " becomes MEHRBusyException, which is logged as a
                // warning rather than as an exception, and the connection's error stream is not
                // logged.
                if (errorReport.contains(" is busy ")) {
                    throw new MEHRBusyException(errorReport);
                }
                throw new MEHRException("ErrorReport = " + errorReport);
            }
            String callingMethod = callingMethodName;

            // The old file is deleted only after the response has been checked, so a timeout, busy
            // reply or error report keeps the previous file in place.
            MWLog.logDebug(MWLogSubType.WebServiceDetail, TAG, callingMethod +  "deleting old " + file.getName() + " file");
            FileUtil.deleteOldFile(file);
            MWLog.logDebug(MWLogSubType.WebServiceDetail, TAG, callingMethodName + "renaming temp file " + tempFile.getName() + " to " + file.getName());
            // A failed rename reaches the general catch below and is returned as an error message.
            if (!tempFile.renameTo(file))
                throw new MEHRException("Failed to rename temp file to file " + file.getName());
            MWLog.logDebug(MWLogSubType.WebServiceDetail, TAG, callingMethodName + "file.getName()=" + file.getName() +
                    ", exists()=" + file.exists() + ", isFile()=" + file.isFile() + ", length()=" + file.length() +
                    ", lastModified()=" + DateFormat.getDateTimeInstance().format(new Date(file.lastModified())) +
                    ", getPath()=" + file.getPath());
        } catch (SocketTimeoutException e) {
            String errorMessage = "Timeout error calling " + task.getServiceOperation() + " from session " + taskSessionToken +
                    " - inOnline=" + DeviceUtil.isOnline();
            MWLog.logException(TAG,callingMethodName + errorMessage, e);
            // progressHandler is null if the timeout happens before it is created.
            if (progressHandler != null)
                progressHandler.updateProgressError("Error - Server not responding");
            return errorMessage;
        } catch (MEHRBusyException e) {
            String errorMessage = "Service is busy - " + e.getMessage();
            MWLog.logWarning(TAG, callingMethodName + errorMessage);
            return errorMessage;
        } catch (FileNotFoundException e) {
            String errorMessage = "Error saving " + task.getServiceOperation() + " response to file - " + e.getMessage();
            MWLog.logException(TAG, callingMethodName + errorMessage, e);
            return errorMessage;
        } catch (Exception e) {
            String errorMessage = "Error calling " + task.getServiceOperation() + " from session " + taskSessionToken +
                    " - " + e.getMessage() + " - DeviceUtil.isOnline()=" + DeviceUtil.isOnline();
            MWLog.logException(TAG, callingMethodName + errorMessage, e);
            MWLog.logErrorStreamOfConnection(connection);
            return errorMessage;
        } finally {
            // Runs on every path, including the early return for a cancelled task.
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    /**
     * Returns true when the current token is empty (logged out) or differs from the task's token
     * (session changed). taskSessionToken must be non-null whenever compareSessionToken is
     * non-empty.
     */
    private boolean shouldCancelTask(Task task, String taskSessionToken, String compareSessionToken, String callingMethodName) {
        MWLogger MWLog = WebServiceUtil.getLogger();
        if (TextUtils.isEmpty(compareSessionToken)) {
            String errorMessage = callingMethodName + ": Warning - cancelling task " + task.getName() + " because user logged out";
            LogUtil.logWarning(TAG, errorMessage);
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
        String callingMethodName = "taskSucceeded(): ";
        // Update shared preferences to record success before broadcasting result
        synchronized (task.getStatusLock()) {
            // The check and the status write share the status lock, so the stored token cannot
            // change between them. A status already owned by another session is left alone and
            // nothing is broadcast.
            if (shouldCancelTask(task, taskSessionToken, getTaskStatusSessionToken(task, preferences), "taskSucceeded()")) return;
            LogUtil.logInformation(MWLogSubType.Background, TAG, callingMethodName + "Updating status of task " +
                    task.getName() + " to succeeded");
            // commit() writes synchronously, so receivers of the broadcast below read the new
            // status and the cleared error.
            preferences.edit().putString(task.getStatusStoreKey(),
                    "succeeded," + taskSessionToken)
                    .remove(task.getErrorStoreKey())
                    .commit();
        }
        // Broadcast success
        LogUtil.logInformation(MWLogSubType.Background, TAG, callingMethodName + "Sending broadcast to report task " +
                task.getName() + " succeeded");
        broadcastSuccessfulTaskCompletion(task.getCompletedIntentAction(), taskSessionToken);
    }

    private String getTaskStatusSessionToken(Task task, SharedPreferences preferences) {
        // Keep empty fields so a missing status or an empty token yields an empty session token
        String[] statusValues = preferences.getString(task.getStatusStoreKey(), ",").split(",", -1);
        // With "succeeded,abc" this returns "abc". With the default "," the split gives two empty
        // fields, so index 1 exists.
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
        // With null preferences nothing is stored, but the failure is still broadcast and MLogs
        // are still uploaded.
        if (preferences != null) {
            // Save error to shared preferences before broadcasting message
            synchronized (task.getStatusLock()) {
                // A cancelled task returns here, so no failure broadcast and no MLog upload
                // follow.
                if (shouldCancelTask(task, taskSessionToken, getTaskStatusSessionToken(task, preferences), "taskFailed()")) return;
                LogUtil.logInformation(MWLogSubType.Background, TAG, "taskFailed(): Updating status of task " +
                        task.getName() + " to failed");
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
        // Skipped for UPLOAD_MLOGS itself, so a failed log upload does not start another log
        // upload.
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
        // Exceptions are logged here and not rethrown, so a log upload problem never interrupts
        // the reporting of the original failure.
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
        try {
            // With zero MLogs nothing is uploaded, and the subtask still returns true.
            if (numberMLogs == null)
                numberMLogs = new IntRef(LogUtil.getMLogsCount());
            if (numberMLogs.getInt() > 0) {
                Task subTask = Task.getTask(Task.Name.UPLOAD_MLOGS);
                // The progress total is the number of MLogs, so each uploaded log counts as one
                // step.
                ProgressHandler progressHandler = new ProgressHandler(subTask.getProgressIntentAction(), numberMLogs.getInt());
                progressHandler.updateProgress(0, "", "");
                progressHandler.updateProgressTitle(subTask.getProgressTitle());
                WebServiceUtil.uploadMLogsFromRealm(subTask, taskSessionToken, numberMLogs);
            }
            return true;
        } catch (Exception e) {
            LogUtil.logException(TAG, "uploadMLogsSubtask(): Error uploading MLogs to server for parentTask " +
                    parentTask.getName() + " - " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Loads Question and Answer objects from the file saved for the LOAD_QUESTION_OBJECTS task.
     * @param taskSessionToken Session token that was passed to task's web service operation
     * @return Boolean indicating whether the load succeeded
     */
    private boolean loadQuestionObjectsSubtask(String taskSessionToken) {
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

    private void loadQuestionObjects(Task task, String taskSessionToken, SharedPreferences preferences) throws IOException, JSONException {
        MWLogger MWLog = WebServiceUtil.getLogger();
        String callingMethodName = "loadQuestionObjects(): ";
        JsonReader jsonReader = null;
        try {
            // Get the saved sizes of the collections for this data download and use these capacities to create collections with the appropriate set initial capacities
            int questionGroupCount = preferences.getInt("QuestionGroupCount", 150);
            int questionCount = preferences.getInt("QuestionCount", 5000);
            int answerGroupCount = preferences.getInt("AnswerGroupCount", 1000);
            int answerCount = preferences.getInt("AnswerCount", 5000);
            // App.QuestionGroups and App.AnswerGroups are replaced before parsing starts, so after
            // a failure or cancellation they hold only what was parsed so far.
            App.QuestionGroups = new HashMap<>(questionGroupCount, .75f);
            Map<Long, Question> questions = new HashMap<>(questionCount, .75f);
            App.AnswerGroups = new ArrayList<>(answerGroupCount);
            List<Answer> answers = new ArrayList<>(answerCount);
            ProgressHandler progressHandler = new ProgressHandler(task.getProgressIntentAction(),
                    questionGroupCount + questionCount + answerGroupCount + answerCount);
            int maxTransactions = 0;
            File file = FileUtil.getFileForTask(task);
            MWLog.logDebug(MWLogSubType.Background, TAG, callingMethodName + "Loading data from " + file.getName() + " file at " + file.getPath());

            // Decode and decompress the result data into a file in the cache directory, then parse its JSON as a stream
            File tempFile = new File(App.AppContext.getCacheDir(), file.getName());
            FileUtil.deleteTempFile(tempFile);
            FileUtil.decodeAndDecompressResultData(file, tempFile,task.getServiceOperation() + "Result", progressHandler, true);
            jsonReader = new JsonReader(new InputStreamReader(new FileInputStream(tempFile), "UTF-8"));
            jsonReader.beginObject();
            String name = jsonReader.nextName();
            String fmDataResult = task.getServiceOperation() + "Result";
            // Properties ahead of "<operation>Result" are skipped. If that property is missing,
            // nextName() throws at the end of the object.
            while (!name.equals(fmDataResult)) {
                MWLog.logDebug(MWLogSubType.Background, TAG, callingMethodName + "Skipping property '" + name + "', looking for property '" +
                        fmDataResult + "'");
                jsonReader.skipValue();
                name = jsonReader.nextName();
            }

            // Parse the result property and put the parsed objects in internal collections
            Map<Long, QuestionGroup> questionGroups = new HashMap<>();
            List<AnswerGroup> answerGroups = new ArrayList<>();
            BoolRef actionCompleted = new BoolRef(false);

            // Parse each transaction entry
            progressHandler.Checkpoint = SystemClock.uptimeMillis();
            // The result must be a JSON array; anything else, including null, throws.
            if (jsonReader.peek() != JsonToken.BEGIN_ARRAY)
                throw new MEHRException(name + " property contains no data in file " + tempFile.getName());
            jsonReader.beginArray();
            String _details = "";
            int transactionsIgnored = 0;
            int actionsIgnored = 0;
            while (jsonReader.hasNext()) {
                // Incremented before reading so each entry gets a 1-based index, and decremented
                // when parseTransactionEntry reports the entry ignored. With 10 entries and 3
                // ignored this ends at 7, with transactionsIgnored at 3. An entry that follows an
                // ignored one receives the same index.
                maxTransactions++;
                TransactionEntry transactionEntry = JSONUtil.readTransactionEntry(jsonReader, maxTransactions);

                if (parseTransactionEntry(transactionEntry, questionGroups, questions, answerGroups, answers,
                        null, actionCompleted)) {
                    transactionsIgnored++;
                    maxTransactions--;
                }
                // The flag is not cleared in this loop, so the count relies on
                // parseTransactionEntry setting it for every entry.
                if  (actionCompleted.getBool())
                    actionsIgnored++;
                // Checkpoint starts at the current time, so the first entry reports at once; after
                // that progress is sent at most every 500 ms.
                if (SystemClock.uptimeMillis() >= progressHandler.Checkpoint) {
                    progressHandler.updateProgressLoadedOrIgnored(maxTransactions, transactionsIgnored);
                    progressHandler.Checkpoint = SystemClock.uptimeMillis() + (1000 / 2);
                }
            }
            jsonReader.endArray();
            // A cancelled load returns before the counts are saved or references are updated; the
            // reader is still closed in finally.
            if (shouldCancelTask(task, taskSessionToken, App.getSessionToken(), "loadQuestionObjects()")) return;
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
            updateQuestionReferences(questions);
            progressHandler.updateProgressTitle("Updating QuestionGroup References");
            updateQuestionGroupReferences(questionGroups);
            progressHandler.updateProgressTitle("Updating AnswerGroup references");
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
            // Close errors are only logged, so they cannot replace an exception already thrown
            // from the try block.
            if (jsonReader != null)
                try {
                    jsonReader.close();
                } catch (Exception e) {
                    String errorMessage = callingMethodName + "Error closing JsonReader - " + e.getMessage();
                    MWLog.logException(TAG, errorMessage, e);
                }
        }
    }
}
