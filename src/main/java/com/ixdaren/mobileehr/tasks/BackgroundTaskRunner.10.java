package com.ixdaren.mobileehr.tasks;

import android.app.IntentService;
import android.content.SharedPreferences;
import android.text.TextUtils;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.common.MWLogger;
import com.ixdaren.mobileehr.communications.WebServiceUtil;
import com.ixdaren.mobileehr.dataaccess.ManagedObjectContext;
import com.ixdaren.mobileehr.dataaccess.Store;
import com.ixdaren.mobileehr.dto.FileToUpload;
import com.ixdaren.mobileehr.dto.IntRef;
import com.ixdaren.mobileehr.dto.TransactionEntry;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.PDFUtil;
import com.ixdaren.mobileehr.utilities.URLHelper;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService that runs upload and PDF tasks off the main thread. Each task checks its session
 * token against the app's current one, so work from an older session stops once a newer token
 * arrives.
 */
public class BackgroundTaskRunner extends IntentService {

    private static final String TAG = LogUtil.makeTag(BackgroundTaskRunner.class);

    /**
     * Restores pending work saved to the standard pending-data file, then deletes that file.
     * "transactions" and "FilesToBeUploaded" are required and throw JSONException if absent;
     * "MLogs" is optional. If parsing throws partway, entries already added stay added and the
     * file is not deleted.
     */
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
        // An existing but empty file is deleted too, so a zero-length file never lingers.
        if (file.exists()) {
            FileUtil.deleteFile(file);
        }
    }

    private void flattenPDF(Task task, String sessionToken, long uniqueId){
        SharedPreferences preferences = null;
        try {
            LogUtil.logInformation(MWLogSubType.Background, TAG, "flattenPDF(): start - Task = " + task.getName());
            // If a newer session token has been received, cancel this thread / session.
            if (shouldCancelTask(task, sessionToken, App.getSessionToken(), "flattenPDF()"))
                return;
            // Read only after the cancel check, so taskFailed can receive null preferences if an
            // earlier step throws.
            preferences = Store.getStore();
            PDFUtil.flattenPDFViaRewrite(uniqueId);
            taskSucceeded(task, preferences, sessionToken);
        } catch (Exception e) {
            String errorMsg = "Error performing task " + task.getName() + " from session " + sessionToken + " - " + e.getMessage();
            LogUtil.logException(TAG, "flattenPDF(): " + errorMsg, e);
            taskFailed(task, preferences, sessionToken, errorMsg);
        }
    }

    private void uploadToServer(Task mainTask, String sessionToken, boolean uploadLog){
        MWLogger logger = WebServiceUtil.getLogger();
        logger.logDebug(MWLogSubType.Background, TAG, "uploadToServer()");
        // If a newer session token has been received, cancel this thread / session.
        if (shouldCancelTask(mainTask, sessionToken, App.getSessionToken(), "uploadToServer()"))
            return;

        // Files go up before transactions.
        uploadFilesToServer();
        // The count is taken before the request is built. The same holder goes to the request
        // builder and then to clearTransactionObjects.
        IntRef varCount = new IntRef(ManagedObjectContext.getTransactionObjectsCount());
        boolean transactionsUploaded = performSubTask(Task.getTask(Task.Name.UPLOAD_TRANSACTIONS), mainTask, sessionToken, varCount, false);
        // MLogs and the transaction log are sent only after transactions succeed. Each branch
        // prefixes the logger with a status, such as "Failed - No Mlogs - ".
        if (transactionsUploaded) {
            logger.logDebug(MWLogSubType.Background, TAG, "uploadToServer(): clearTransactionObjects(" + varCount + ")");
            ManagedObjectContext.clearTransactionObjects(varCount);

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
        MWLogger logger = WebServiceUtil.getLogger();
        try {
            logger.logDebug(MWLogSubType.Background, TAG, "performSubTask(): subTask=" + task.getName());
            ProgressHandler progressHandler = new ProgressHandler(task.getProgressIntentAction(), updatesPending.getInt());
            progressHandler.updateProgress(0, "", "");
            progressHandler.updateProgressTitle(task.getProgressTitle());

            // Responses that are empty or start with "Error :" count as failures. Any exception
            // makes this method return false rather than propagate.
            JSONObject jsonPostBody = WebServiceUtil.buildRequestBodyForTask(task, sessionToken, updatesPending);
            String response = WebServiceUtil.callWebServiceViaPOSTWithRetries(task.getServiceOperation(), jsonPostBody, WebServiceUtil.getLogger());
            if (TextUtils.isEmpty(response))
                throw new MEHRException("empty response from " + task.getServiceOperation());
            if (response.startsWith("Error :"))
                throw new MEHRException("error response from " + task.getServiceOperation() + " - " + response);
            else if (updateServerSyncKey) {
                JSONObject jsonObject = new JSONObject(response);
                // Stored under "NewServerGetTime", not the current sync key. commit() writes
                // synchronously before the success log.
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

    private boolean uploadTransactionLogSubtask(Task parentTask, String sessionToken) {
        Task task = Task.getTask(Task.Name.UPLOAD_TRANSACTION_LOG);
        MWLogger logger = WebServiceUtil.getLogger();
        try {
            // The same progress steps as performSubTask: reset to zero, then set the title.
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

    private void uploadDataTask(Task task, String sessionToken) {
        MWLogger logger = WebServiceUtil.getLogger();
        SharedPreferences preferences = null;
        try {
            logger.logDebug(MWLogSubType.Background, TAG, "uploadDataTask(): start - Task = " + task.getName());
            // If a newer session token has been received, cancel this thread / session.
            if (shouldCancelTask(task, sessionToken, App.getSessionToken(), "uploadDataTask()"))
                return;
            preferences = Store.getStore();
            // Renewal may replace the token. The returned token is the one used for the upload and
            // for reporting the result.
            sessionToken = renewTaskSessionIfExpired(task, sessionToken, preferences);
            // Subtask failures inside uploadToServer are logged and not thrown. This task reaches
            // taskSucceeded unless something outside those subtasks throws.
            uploadToServer(task, sessionToken, true);

            taskSucceeded(task, preferences, sessionToken);
        } catch (Exception e) {
            String errorMsg = "Error performing task " + task.getName() + " from session " + sessionToken + " - " + e.getMessage();
            logger.logException(TAG, "uploadDataTask(): " + errorMsg, e);
            taskFailed(task, preferences, sessionToken, errorMsg);
        }
    }

    private void uploadFilesToServer() {
        MWLogger logger = WebServiceUtil.getLogger();
        logger.logDebug(MWLogSubType.Background, TAG, "uploadFilesToServer(): FilesToBeUploaded = " + ManagedObjectContext.getFilesToBeUploadedCount());
        if (ManagedObjectContext.getFilesToBeUploadedCount() == 0)
            return;

        // Works on a copy so the loop is unaffected by additions to the shared list. Only the
        // copy's count is cleared at the end.
        List<FileToUpload> files = ManagedObjectContext.getFilesToBeUploadedCopy();
        for (FileToUpload file : files) {
            String fileCategory;
            // Class name picks the server category. Answer files split by a case-insensitive
            // ".pdf" suffix: "scan.PDF" becomes dataBlob, "scan.jpg" becomes thumbNailImage. Other
            // classes are skipped.
            if (file.className.equals("Clients"))
                fileCategory = "clientPhoto";
            else if (file.className.equals("Answer")) {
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
                    // Up to three attempts per file, each first checking whether the server
                    // already has the asset, to avoid a duplicate upload. Any exception waits 2000
                    // ms, including after the third attempt. So a file failing every time costs
                    // about 6 seconds.
                    for (int j = 0; j < 3; j++) {
                        try {
                            String serverUrl = WebServiceUtil.verifyAssetUploaded(fileToUpload, file, fileCategory);
                            if (TextUtils.isEmpty(serverUrl)) {
                                logger.logInfo(MWLogSubType.WebServiceSummary, TAG, "uploadFilesToServer(): current asset (filename + file size) not found on server, so uploading it");
                                serverUrl = WebServiceUtil.uploadDataFile(fileToUpload, file, fileCategory);
                            }
                            // A filename mismatch only logs a warning. An empty URL also ends the
                            // attempts without an error.
                            if (!TextUtils.isEmpty(serverUrl)) {
                                // Compare the filenames without their extensions
                                if (!FileUtil.getFilenameMinusExtension(URLHelper.getFilenameFromURL(serverUrl)).equals(FileUtil.getFilenameMinusExtension(file.filename)))
                                    logger.logWarning(TAG, "uploadFilesToServer(): WARNING - server returned different filename. \nURL from server: " + serverUrl + "  \nfileToUpload: " + file.filename);
                            }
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
        // Clears as many entries as were copied, counting ones skipped, missing or failed.
        ManagedObjectContext.clearFilesToBeUploaded(files.size());
    }

    /**
     * Standalone MLog upload. There is no session-token cancel check here. A failed MLog upload is
     * logged as a warning and the task is still reported as succeeded.
     */
    private void uploadMLogsTask(Task task, String sessionToken) {
        MWLogger logger = WebServiceUtil.getLogger();
        SharedPreferences preferences = null;
        try {
            logger.logDebug(MWLogSubType.Background, TAG, "uploadMLogsTask(): start");
            preferences = Store.getStore();

            // The count is logged after the upload through the same holder.
            IntRef varCount = new IntRef(LogUtil.getMLogsCount());
            if (varCount.getInt() > 0) {
                boolean mLogsUploaded = uploadMLogsSubtask(task, sessionToken, varCount);
                if (mLogsUploaded)
                    logger.logDebug(MWLogSubType.Background, TAG, "uploadMLogsTask(): uploaded " + varCount + " MLogs");
                else
                    logger.logWarning(TAG, "uploadMLogsTask(): Warning - failed to upload MLogs");
            } else
                logger.logDebug(MWLogSubType.Background, TAG, "uploadMLogsTask(): nothing to upload");
            taskSucceeded(task, preferences, sessionToken);
        } catch (Exception e) {
            String errorMsg = "Error uploading MLogs in standalone task '" + task.getName() + "' - " + e.getMessage();
            logger.logException(TAG, "uploadMLogsTask(): " + errorMsg, e);
            taskFailed(task, preferences, sessionToken, errorMsg);
        }
    }

    private enum FileCategory {
        CLIENT_FILES,
        DOCUMENT_TEMPLATES
    }

}
