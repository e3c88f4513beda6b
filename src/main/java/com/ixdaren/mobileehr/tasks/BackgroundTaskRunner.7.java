package com.ixdaren.mobileehr.tasks;

import android.app.IntentService;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWFileType;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.common.MWLogger;
import com.ixdaren.mobileehr.communications.WebServiceUtil;
import com.ixdaren.mobileehr.dataaccess.Store;
import com.ixdaren.mobileehr.dto.BoolRef;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.utilities.DateTimeUtil;
import com.ixdaren.mobileehr.utilities.DocumentUtil;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import com.ixdaren.mobileehr.utilities.UIHelper;
import com.ixdaren.mobileehr.utilities.URLHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

public class BackgroundTaskRunner extends IntentService {

    private static final String TAG = LogUtil.makeTag(BackgroundTaskRunner.class);


    private Boolean getPDFForAnswer(Answer answer, String session, ProgressHandler progressHandler) {
        return getFileForAnswer(answer, MWFileType.PDF, session, progressHandler);
    }


    /**
     * Returns null when there is nothing to download (no URL or an invalid one, an email
     * attachment link, or an unsupported type). Returns false when a download was due but failed
     * or no filename could be derived, and true on success. Throws on a null answer or file type.
     * The log lines also need answer.questionObj and its questionGroupObj to be non-null.
     */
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
        // Image URLs are normalised with fixImageURL before being checked, and PDF URLs with
        // fixPDFURLString below.
        if(fileType == MWFileType.IMAGE) {
            String imageURL = QuestionUtility.getImageURLForAnswer(answer);
            if(TextUtils.isEmpty(imageURL))
                return null;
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
            // PDF answers whose data blob is a GetEmailAttachment link are skipped rather than
            // downloaded.
            if(TextUtils.isEmpty(answer.getDataBlob()) || answer.getDataBlob().contains("GetEmailAttachment"))
                return null;
            fileURL = URLHelper.fixPDFURLString(answer.getDataBlob());
            if(TextUtils.isEmpty(fileURL))
                return null;
        } else {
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
            // Unlike the skips above, a missing filename counts as a failure.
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


    /**
     * Requires App.CurrentClient. Failures are only logged; nothing is reported back to the
     * caller.
     */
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
        // The payers file location comes from the GET_PAYERS_FILE task, so the freshness check and
        // the download use the same file.
        Task task = Task.getTask(Task.Name.GET_PAYERS_FILE);
        File payersFile = FileUtil.getFileForTask(task);
        boolean result = false;
        // The file counts as fresh when it was modified within the last 24 hours. A file modified
        // 20 hours ago skips the download; one modified 25 hours ago is fetched again.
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
            result = getFileFromURLWithRetries(fileURL, filename, MWFileType.TEXT, session, progressHandler);
            if (result) {
                if (App.LogToConsole) {
                    float downloadTime = (float) (SystemClock.uptimeMillis() - progressHandler.Start) / 1000.0f;
                    Log.d(TAG, "loadPayersSubtask(): Payers file downloaded & saved in " + downloadTime + " seconds.");
                }
                // Clearing forces the list to be rebuilt from the newly downloaded file below.
                App.Payers.clear();
            }
        }
        // Parsing happens only after a successful or skipped download and only when the list is
        // empty, so a fresh file is not read again once the list is loaded. After a failed
        // download nothing is loaded, even if an older file exists, and false is returned.
        if (result == true && App.Payers.isEmpty()) {
            if (App.LogToConsole) Log.d(TAG, "loadPayersSubtask(): Loading payers from file.");
            LayoutInflater layoutInflater = LayoutInflater.from(App.AppContext);
            FileReader fr = null;
            BufferedReader br = null;
            // The list item layout is inflated only to read its horizontal padding for the width
            // calculation.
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
                    // Each distinct line is added once. The preferred width only grows. It is the
                    // widest line measured at 14.0f plus the item's left and right padding, and it
                    // is not reset when the list is cleared.
                    if (!App.Payers.contains(line)) {
                        App.Payers.add(line);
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
                if (fr != null)
                    try {
                        fr.close();
                    } catch (IOException ioe) {
                        LogUtil.logException(TAG, "loadPayersSubtask(): Error closing FileReader - " + ioe.getMessage(), ioe);
                        // Close failures are logged and rethrown to the caller; read errors also
                        // propagate, since they are not caught here.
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
                // Each retry adds another 15000 ms, so the second attempt uses 30000 ms and the
                // third 45000 ms for both the connect and read timeouts.
                timeoutMs += timeOutIncrement;
                LogUtil.logInformation(MWLogSubType.WebServiceDetail, TAG, "getFileFromURLWithRetries(): Attempt " + attempt + " downloading file " + filename + " from session " + session + " - timeouts increased to " + timeoutMs + "ms");
                makeAttempt = false;
            }
            result = getFileFromURL(url, filename, fileType, session, progressHandler, timeoutMs, timedOutRef);
            if(!result && timedOutRef.getBool()) {
                // Cleared so that a later failure without a timeout is not taken as another
                // timeout.
                timedOutRef.setBool(false);
                if(attempt >= 3)
                    LogUtil.logError(TAG, "getFileFromURLWithRetries(): Connection timed out " + attempt + " times for file " + filename + " from session " + session + " - download failed.");
                else
                    LogUtil.logError(TAG, "getFileFromURLWithRetries(): Timeout error on attempt " + attempt + " to download file " + filename + " from session " + session);
                makeAttempt = true;
            }
        } while (makeAttempt && attempt < 3);
        return result;
    }


    // Downloads a file into a temp file, then replaces the old file with it; sets timedOutRef on a socket timeout
    private boolean getFileFromURL(String url, String filename, MWFileType fileType, String session, ProgressHandler progressHandler, int timeoutMs, BoolRef timedOutRef) {
        HttpsURLConnection conn = null;
        try {
            URL formattedURL = new URL(url);
            conn = (HttpsURLConnection)formattedURL.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(timeoutMs);   // in milliseconds
            conn.setReadTimeout(timeoutMs);   // in milliseconds
            if(fileType == MWFileType.IMAGE)
                conn.setRequestProperty("Accept", "image/*");
            else if(fileType == MWFileType.PDF)
                conn.setRequestProperty("Accept", "application/pdf");
            else
                conn.setRequestProperty("Accept", "*/*");

            // The temp name is the final name with "TEMP" appended. Any temp file left from an
            // earlier run is deleted before writing.
            File tempFile = FileUtil.getFileByFilename(filename + "TEMP");
            // Delete old temp file, if it exists
            FileUtil.deleteTempFile(tempFile);
            File finalFile = FileUtil.getFileByFilename(filename);
            // The progress maximum is an estimate. It is the previous file's size when that is
            // above 204800 bytes (200 KB), otherwise 204800. An old file of 500000 bytes gives a
            // maximum of 500000.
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
            // The old file is removed only after the response has been saved to the temp file, so
            // a download that fails or times out leaves the previous file in place.
            if(finalFile.exists() && !finalFile.delete())
                throw new MEHRException("Failed to delete old file " + finalFile.getName());
            if(App.LogToConsole) Log.d(TAG, "getFileFromURL(): Renaming temp file " + tempFile.getName() + " to " + finalFile.getName());
            if(!tempFile.renameTo(finalFile))
                throw new MEHRException("Failed to rename temp file to file " + finalFile.getName());
            if(App.LogToConsole) Log.d(TAG, "getFileFromURL(): file.getName()=" + finalFile.getName() + ", exists()=" + finalFile.exists() + ", isFile()=" + finalFile.isFile() + ", length()=" + finalFile.length() + ", lastModified()=" + DateFormat.getDateTimeInstance().format(new Date(finalFile.lastModified())) + ", getPath()=" + finalFile.getPath());
        } catch (SocketTimeoutException ste) {
            // Timeouts are not logged here; the caller logs them and decides whether to retry with
            // a longer timeout.
            timedOutRef.setBool(true);
            return false;
        } catch (Exception e) {
            LogUtil.logException(TAG, "Error retrieving " + fileType + " file from URL '" + url + "'", e);
            return false;
        } finally {
            // Disconnect runs on every path, including success and timeouts.
            if(conn != null)
                conn.disconnect();
        }
        return true;
    }


    private void createClientDocuments(Task task, String session) {
        SharedPreferences store = null;
        try {
            if(App.LogToConsole) Log.d(TAG, "createClientDocuments(): start - Task = " + task.getName());
            // The cancel check runs before the store is opened or the session renewed.
            if(shouldCancelTask(task, session, App.getSessionToken(), "createClientDocuments()"))
                return;
            store = Store.getStore();
            // From here on the renewed session is used, including in the failure message.
            session = this.renewTaskSessionIfExpired(task, session, store);

            // Create the client's documents
            ProgressHandler progressHandler = new ProgressHandler(task.getProgressIntentAction(), 20);
            DocumentUtil.createClientDocuments(progressHandler);

            this.taskSucceeded(task, store, session);
        }
        catch(Exception e) {
            String message = "Error performing task " + task.getName() + " from session " + session + " - " + e.getMessage();
            LogUtil.logException(TAG, "createClientDocuments(): " + message, e);
            // store is still null here if the failure happened before Store.getStore() returned.
            this.taskFailed(task, store, session, message);
        }
    }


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
            // Checked again after the sync. When shouldCancelTask returns true at this point,
            // neither taskSucceeded nor taskFailed is called.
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


}
