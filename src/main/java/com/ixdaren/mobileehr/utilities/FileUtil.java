/*
 * Static helpers that read, write, copy, replace and delete the app's files, which live in the
 * private files directory, its NewClient subfolder or the cache directory; getFileByFilename picks
 * between the first two from App.isNewClient() at call time. The streaming writers (HTTPS response
 * to file, string to file, file to file) copy through 16 KB buffers, and the first two report
 * progress by overwriting the Start, Checkpoint and ProgressMax fields of a shared
 * ProgressHandler. savePendingDataToFile turns the in-memory transactions, plus new-client data or
 * files waiting to upload, into one JSON object and writes it with saveStringToFile.
 * decodeAndDecompressResultData Base64-decodes and LZ4-decompresses one property of a downloaded
 * JSON file, then writes the rebuilt object the same way. Some delete helpers only log a failed
 * delete, while others throw MEHRException.
 */
package com.ixdaren.mobileehr.utilities;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.common.MWLogger;
import com.ixdaren.mobileehr.communications.WebServiceUtil;
import com.ixdaren.mobileehr.dataaccess.ManagedObjectContext;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.tasks.ProgressHandler;
import com.ixdaren.mobileehr.tasks.Task;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.compress.compressors.lz4.BlockLZ4CompressorInputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUtil {

    private static final String TAG = LogUtil.makeTag(FileUtil.class);
    /**
     * Joined with the client's unique ID in getStandardPendingDataFile, so each standard client
     * gets its own pending-data file.
     */
    private static final String STANDARD_PENDING_DATA_FILENAME_BASE = "PendingData";
    public static final String SAVED_CLIENT_DATA_FILENAME = "SavedClientData";
    public static final String SAVED_PRACTICE_DATA_FILENAME = "SavedPracticeData";
    public static final String DOWNLOADED_CLIENT_DATA_FILENAME = "ClientData";

    public static final String NEW_CLIENT_DATA_FILENAME = "NewClientData";
    /**
     * Subfolder of the files directory that getFileByFilename uses while a new client is being
     * created; createNewClientFolderIfNeeded makes it and deleteNewClientFiles empties it.
     */
    private static final String NEW_CLIENT_FOLDER = "NewClient";
    /**
     * getNewClientPendingDataFile resolves this name through getFileByFilename, and
     * deleteNewClientFiles also removes a file of this name directly under the files directory.
     */
    private static final String NEW_CLIENT_PENDING_DATA_FILENAME = "NewClientPendingData";
    /**
     * Built directly under the files directory by getNewClientTransactionAndLogFile, whatever the
     * new-client mode.
     */
    private static final String NEW_CLIENT_TRANSACTION_AND_LOG_FILENAME = "NewClientTransactionsAndLogs";


    /**
     * Lives in the cache directory whatever the new-client mode; for example a task whose base
     * filename is "ClientData" gets cache/ClientDataTEMP.
     */
    public static File getTempFileForTask(Task task){
        return new File(App.AppContext.getCacheDir() + File.separator + task.getBaseFilename() + "TEMP");
    }

    /**
     * Unlike the temp file, this path depends on App.isNewClient() at the moment of the call.
     */
    public static File getFileForTask(Task task){
        return FileUtil.getFileByFilename(task.getBaseFilename());
    }

    /**
     * mkdir makes only the last directory level, which works because the files directory is its
     * parent; a failure is only logged, not thrown.
     */
    public static void createNewClientFolderIfNeeded(){
        File newClientFolder = new File(App.AppContext.getFilesDir() + File.separator + NEW_CLIENT_FOLDER);
        if(!newClientFolder.exists() && !newClientFolder.mkdir()){
            LogUtil.logError(TAG, "createNewClientFolderIfNeeded(): Error creating " + NEW_CLIENT_FOLDER + " folder");
        }
    }

    /**
     * A file written in one mode is not found in the other: "SavedClientData" resolves to
     * files/NewClient/SavedClientData for a new client and files/SavedClientData otherwise.
     */
    public static File getFileByFilename(String filename){
        if(App.isNewClient()){
            return new File(App.AppContext.getFilesDir() + File.separator + NEW_CLIENT_FOLDER + File.separator + filename);
        }
        else {
            return new File(App.AppContext.getFilesDir() + File.separator + filename);
        }
    }

    /**
     * This method copies the remote source data from the open connection into the given file of the local file system.<br /><br />
     * It also writes progress information to the Progress fields of the ProgressHandler.
     * Copying stops early if the session token no longer matches the expected one.
     * @param connection - our open connection, representing where data will come from
     * @param file - where the data will be written
     * @throws IOException - If the connection times out (sockettimeout or connecttimeout)
     */
    public static void saveResponseToFile(HttpsURLConnection connection,
                                          File file,
                                          ProgressHandler progressHandler,
                                          String expectedSessionToken,
                                          boolean showMBPerSecond) throws IOException {
        // Null arguments raise the unchecked IllegalArgumentException rather than the declared
        // IOException.
        if(connection == null) {
            throw new IllegalArgumentException("connection argument is null");
        }

        if(file == null) {
            throw new IllegalArgumentException("file argument is null");
        }

        InputStream inputStream = null;
        OutputStream outputStream = null;

        // A timeout of 0 means the connection waits forever; replacing it with 15000 ms makes a
        // stalled server end in a timeout exception instead of hanging the task.
        final int connectionTimeout = connection.getConnectTimeout();
        final int readTimeout = connection.getReadTimeout();
        if(App.LogToConsole)
            Log.d(TAG, "saveResponseToFile(): connectionTimeout=" + connectionTimeout + ", readTimeout=" + readTimeout);
        if(connectionTimeout == 0) {
            connection.setConnectTimeout(15000);
            if(App.LogToConsole)
                 Log.d(TAG, "saveResponseToFile(): Changed connectionTimeout from 0 to " + 15000);
        }
        if(readTimeout == 0) {
            connection.setReadTimeout(15000);
            if(App.LogToConsole)
                 Log.d(TAG, "saveResponseToFile(): Changed readTimeout from 0 to " + 15000);
        }

        // Logs the keep-alive settings, and only when console logging is on.
        if(App.LogToConsole)
            Log.d(TAG, "saveResponseToFile(): 'Connection' property value=" + connection.getRequestProperty("Connection") +
                ", System property http.keepAlive=" + System.getProperty("http.keepAlive"));

        try {
            // The response stream is opened before the target file, so if getInputStream throws,
            // for example on an HTTP error status, the existing file is not truncated.
            inputStream = new BufferedInputStream(connection.getInputStream());
            // FileOutputStream truncates any existing file, so from here on a failure leaves a
            // partial file.
            outputStream = new BufferedOutputStream(new FileOutputStream(file));

            final int bufferSize = 16 * 1024;
            byte[] buffer = new byte[ bufferSize ];
            int bytesReadFromServer;
            int totalBytesReadFromServer = 0;

            //initialize progress parameters for first update
            if(progressHandler != null) {
                // The first progress update comes 100 ms after the start; later ones follow every
                // CheckpointStep milliseconds.
                progressHandler.Start = SystemClock.uptimeMillis();
                progressHandler.Checkpoint = SystemClock.uptimeMillis() + 100; // 0.1 second from now
            }

            while ((bytesReadFromServer = inputStream.read(buffer)) != -1){
                outputStream.write(buffer, 0, bytesReadFromServer);
                if(progressHandler != null) {
                    // The byte total is kept only when there is a progress handler, since nothing
                    // else reads it.
                    totalBytesReadFromServer += bytesReadFromServer;

                    if (SystemClock.uptimeMillis() >= progressHandler.Checkpoint) {
                        progressHandler.Checkpoint = SystemClock.uptimeMillis() + progressHandler.CheckpointStep;
                        progressHandler.updateProgressMBPerSecond(totalBytesReadFromServer, progressHandler.Start, showMBPerSecond);

                        // The session token is checked only at progress checkpoints, so without a
                        // progress handler it is never checked; on a mismatch the method returns
                        // normally, the finally block still closes both streams and the file holds
                        // only the bytes copied so far.
                        final String currentSessionToken = App.getSessionToken();
                        if(TextUtils.isEmpty(currentSessionToken) || !currentSessionToken.equals(expectedSessionToken)) {
                            LogUtil.logWarning(TAG, "saveResponseToFile(): Warning - cancelling due to session change");
                            return;
                        }
                    }
                }
            }
            // Flushed before the final update so the last progress report matches what reached the
            // file.
            outputStream.flush();
            if(progressHandler != null) {
                progressHandler.updateProgressMBPerSecond(totalBytesReadFromServer, progressHandler.Start, showMBPerSecond);
            }
        }
        finally {
            // The input close is tried first and any failure held back, so the output stream,
            // which holds unwritten buffered bytes, still gets closed.
            IOException inputCloseException = null;
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogUtil.logException(TAG, "saveResponseToFile(): Error closing inputStream - " + e.getMessage(), e);
                    // A close failure is rethrown after logging, once the output stream is
                    // closed, and it replaces any exception already leaving the try block.
                    inputCloseException = e;
                }
            }

            // Closing flushes the output buffer; a failure here is thrown at once, which also
            // drops any held input close exception.
            if(outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    LogUtil.logException(TAG, "saveResponseToFile(): Error closing outputStream - " + e.getMessage(), e);
                    throw e;
                }
            }
            if(inputCloseException != null) {
                throw inputCloseException;
            }
        }
    }
    /**
     * Save the string to the given file.
     * @param s - the string to be converted to bytes and saved to a file
     * @param file - where the bytes will be written to a file
     * @throws IOException - If writing to the file fails
     */
    public static void saveStringToFile(String s, File file) throws IOException {
        // With no progress handler, the showMBPerSecond flag has no effect.
        saveStringToFile(s, file, null, true);
    }

    /**
     * Writes the string's bytes to the file, replacing its contents, and reports progress against
     * the string's length when a handler is given.
     */
    public static void saveStringToFile(String s,
                                        File file,
                                        ProgressHandler progressHandler,
                                        boolean showMBPerSecond) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // A null string throws NullPointerException here, before either stream is opened.
            LogUtil.logInformation(MWLogSubType.Save, TAG, "saveStringToFile(): writing String of length " + s.length() + " to file " + file.getName());
            int max = 0;
            // String.getBytes() uses the platform default charset, which is UTF-8 on Android.
            inputStream = new BufferedInputStream(new ByteArrayInputStream(s.getBytes()));
            outputStream = new BufferedOutputStream(new FileOutputStream(file));

            final int bufferSize = 16 * 1024;
            byte[] buffer = new byte[bufferSize];
            int bytesReadFromString;
            int totalBytesReadFromString = 0;

            if(progressHandler != null) {
                // The caller's ProgressMax is put back only on the success path; if a write
                // throws, the handler keeps this method's max.
                max = progressHandler.ProgressMax; // save caller's max for restoration later
                progressHandler.ProgressMax = s.length();
                progressHandler.Start = SystemClock.uptimeMillis();
                // As in saveResponseToFile, the first update comes after 100 ms, then every
                // CheckpointStep.
                progressHandler.Checkpoint = SystemClock.uptimeMillis() + 100; // 0.1 second from now
            }
            while ((bytesReadFromString = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesReadFromString);
                if(progressHandler != null) {
                    totalBytesReadFromString += bytesReadFromString;

                    if (SystemClock.uptimeMillis() >= progressHandler.Checkpoint) {
                        progressHandler.Checkpoint = SystemClock.uptimeMillis() + progressHandler.CheckpointStep;
                        progressHandler.updateProgressMBPerSecond(totalBytesReadFromString, progressHandler.Start, showMBPerSecond);
                    }
                }
            }

            // Flushed explicitly so the final progress update comes after all bytes have been
            // handed to the file.
            outputStream.flush();

            if(progressHandler != null) {
                progressHandler.updateProgressMBPerSecond(totalBytesReadFromString, progressHandler.Start, showMBPerSecond); // final
                progressHandler.ProgressMax = max; // restore caller's max
            }

            LogUtil.logInformation(MWLogSubType.Save, TAG, "saveStringToFile(): end");
        }
        finally {
            // The output stream is closed first because it holds buffered data; if that close
            // throws, the input stream is left unclosed, which costs nothing for an in-memory byte
            // array.
            if(outputStream != null) {
                try {
                    outputStream.close();
                }
                catch (IOException e) {
                    LogUtil.logException(TAG, "saveStringToFile(): Error closing outputStream - " + e.getMessage(), e);
                    throw e;
                }
            }

            if(inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException e) {
                    LogUtil.logException(TAG, "saveStringToFile(): Error closing inputStream - " + e.getMessage(), e);
                    throw e;
                }
            }
        }
    }

    /**
     * No existence check, so a missing file also logs an error; a failure is never thrown.
     */
    public static void deleteFile(File file){
        if(!file.delete()){
            LogUtil.logError(TAG, "deleteFile(): Error - failed to delete file " + file.getName() + " from " + file.getPath());
        }
    }

    /**
     * Null or empty names are ignored; the name is resolved for the current new-client mode.
     */
    public static void deleteFileIfExists(String filename){

        if(!TextUtils.isEmpty(filename)){
            File file = FileUtil.getFileByFilename(filename);
            if(file.exists()){
                FileUtil.deleteFile(file);
            }
        }
    }

    /**
     * A missing file is a no-op; a failed delete throws the unchecked MEHRException, unlike
     * deleteFile, which only logs.
     */
    public static void deleteTempFile(File file){
        if(file.exists() && !file.delete()){
            throw new MEHRException("Failed to delete old temp file " + file.getName());
        }
    }

    /**
     * Same behaviour as deleteTempFile, with a different message.
     */
    public static void deleteOldFile(File file){
        if(file.exists() && !file.delete()){
            throw new MEHRException("Failed to delete old file " + file.getName());
        }
    }

    /**
     * Resolves "ClientData" in the directory chosen by the current new-client mode.
     */
    private static File getClientDataFile(){
        return FileUtil.getFileByFilename(DOWNLOADED_CLIENT_DATA_FILENAME);
    }

    public static void deleteDownloadedClientDataFile(){
        File downloadedClientDataFile = getClientDataFile();
        if(downloadedClientDataFile.exists() && !downloadedClientDataFile.delete()){
            throw new MEHRException("Failed to delete downloaded client data file " + downloadedClientDataFile.getName());
        }
    }

    /**
     * The path comes from the SAVE_CLIENT_DATA task's base filename through getFileForTask.
     */
    public static void deleteSavedClientDataFile(){
        File savedClientDataFile = FileUtil.getFileForTask(Task.getTask(Task.Name.SAVE_CLIENT_DATA));
        if(savedClientDataFile.exists() && !savedClientDataFile.delete()){
            throw new MEHRException("Failed to delete saved client data file " + savedClientDataFile.getName());
        }
    }

    /**
     * The path comes from the SAVE_PRACTICE_DATA task's base filename through getFileForTask.
     */
    public static void deleteSavedPracticeDataFile(){
        File savedPracticeDataFile = FileUtil.getFileForTask(Task.getTask(Task.Name.SAVE_PRACTICE_DATA));
        if(savedPracticeDataFile.exists() && !savedPracticeDataFile.delete()){
            throw new MEHRException("Failed to delete practice data file " + savedPracticeDataFile.getName());
        }
    }

    /**
     * Clears the temp photo and the PDF and image files in the cache directory, then the same
     * kinds of file at the top of the files directory; subfolders such as NewClient are not
     * searched.
     */
    public static void deletePracticePDFAndImageFiles(){
        LogUtil.logInformation(TAG, "deletePracticePDFAndImageFiles()");
        FileUtil.deleteTempFiles();

        File[] filesDirectoryFileList = App.AppContext.getFilesDir().listFiles();
        deletePDFAndImageFiles(filesDirectoryFileList);
    }

    private static void deleteTempFiles(){

        File tempPhotoFile = getTempPhotoFile();
        if(tempPhotoFile.exists()){
            FileUtil.deleteFile(tempPhotoFile);
        }

        File[] cacheDirectoryFileList = App.AppContext.getCacheDir().listFiles();
        deletePDFAndImageFiles(cacheDirectoryFileList);

    }

    /**
     * Needs a non-null array; matching is case-insensitive on the last extension, so "Scan.PDF" is
     * deleted but "photo.jpeg" is kept.
     */
    private static void deletePDFAndImageFiles(File[] fileList){

        for(File file : fileList){
            String fileExtension = getExtensionFromFilename(file.getName()).toLowerCase();
            if(fileExtension.equals(".pdf") || fileExtension.equals(".png") || fileExtension.equals(".jpg")){
                FileUtil.deleteFile(file);
            }
        }

    }

    /**
     * The returned extension includes the dot: "a.b.png" gives ".png", "README" gives "" and
     * ".pdf" gives the whole name.
     */
    private static String getExtensionFromFilename(String fileName){

        String fileExtension = "";
        int extensionIndex = fileName.lastIndexOf('.');
        if(extensionIndex != -1){
            fileExtension = fileName.substring(extensionIndex);
        }

        return fileExtension;
    }

    /**
     * The order matters: temp files go first, then the NewClient folder, the pending file and the
     * data and log files; the last two helpers throw MEHRException on failure, which skips the
     * steps after them.
     */
    public static void deleteNewClientFiles(){
        LogUtil.logInformation(TAG, "deleteNewClientFiles()");

        //Delete temp files
        FileUtil.deleteTempFiles();

        //Delete all files in the New Client folder
        File newClientFolder = new File(App.AppContext.getFilesDir() + File.separator + NEW_CLIENT_FOLDER);
        // listFiles returns null when the folder does not exist, so nothing is deleted; entries
        // are deleted one level deep only, and a non-empty subfolder fails to delete with just a
        // log entry.
        File[] newClientFolderFiles = newClientFolder.listFiles();
        if(newClientFolderFiles != null) {
            for(File file : newClientFolderFiles){
                FileUtil.deleteFile(file);
            }
        }

        //Delete PendingData file
        File newClientPendingDataFile = new File(App.AppContext.getFilesDir() + File.separator + NEW_CLIENT_PENDING_DATA_FILENAME);
        // This is the copy of the pending-data file kept directly under the files directory, not
        // in the NewClient folder.
        if(newClientPendingDataFile.exists()){
            FileUtil.deleteFile(newClientPendingDataFile);
        }

        //Delete the file that contains the new client in JSON format as well as the new client transactions and log
        deleteNewClientDataFile();
        deleteNewClientTransactionAndLogFile();
    }

    /**
     * The bytes are decoded with the platform default charset; a null file makes getDataFromFile
     * return null, so the toString call throws NullPointerException.
     */
    public static String getStringFromFile(File file) throws IOException {

        if(App.LogToConsole)
            Log.d(TAG, "getStringFromFile()");

        final ByteArrayOutputStream dataFromFile = getDataFromFile(file);

        return dataFromFile.toString();
    }

    /**
     * A null file also throws NullPointerException here, because getDataFromFile returns null for
     * it.
     */
    public static byte[] getBytesFromFile(File file) throws IOException {
        if(App.LogToConsole)
            Log.d(TAG, "getBytesFromFile()");

        final ByteArrayOutputStream dataFromFile = getDataFromFile(file);

        return dataFromFile.toByteArray();
    }

    /**
     * Reads the whole file into memory and returns the buffer; a null file returns null, and a
     * missing path or a directory throws FileNotFoundException.
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    private static ByteArrayOutputStream getDataFromFile(final File file) throws IOException {

        if(file == null) {
            return null;
        }
        if(!file.isFile()) {
            throw new FileNotFoundException("Invalid file parameter");
        }
        if(!file.exists()) {
            throw new FileNotFoundException("File " + file.getName() + " does not exist - " + file.getAbsolutePath());
        }
        if(App.LogToConsole){
            Log.d(TAG, "getDataFromFile(): start");
        }

        BufferedInputStream bufferedInputStream = null;
        ByteArrayOutputStream outputBuffer = null;
        try {
            bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
            outputBuffer = new ByteArrayOutputStream();
            final int bufferSize = 16 * 1024;
            byte[] buffer = new byte[bufferSize];
            int readResult;
            while ((readResult = bufferedInputStream.read(buffer)) != -1) {
                outputBuffer.write(buffer, 0, readResult);
            }

            // Returning inside try still runs the finally block; closing a ByteArrayOutputStream
            // has no effect, so the returned buffer stays usable.
            return outputBuffer;
        }

        finally {

            // Close failures are only logged here, because all the data has already been read.
            if(bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    LogUtil.logException(TAG, "getDataFromFile(): Error closing bufferedInputStream - " + e.getMessage(), e);
                }
            }
            if(outputBuffer != null) {
                try {
                    outputBuffer.close();
                } catch (IOException e) {
                    LogUtil.logException(TAG, "getDataFromFile(): Error closing outputBuffer - " + e.getMessage(), e);
                }
            }
            if(App.LogToConsole){
                Log.d(TAG, "getDataFromFile(): end");
            }
        }
    }

    /**
     * Fixed path under the files directory, whatever the new-client mode.
     */
    private static File getNewClientTransactionAndLogFile(){
        return new File(App.AppContext.getFilesDir() + File.separator + NEW_CLIENT_TRANSACTION_AND_LOG_FILENAME);
    }

    /**
     * Resolved for the current mode, so during a new client it sits inside the NewClient folder.
     */
    public static File getNewClientPendingDataFile(){
        return FileUtil.getFileByFilename(NEW_CLIENT_PENDING_DATA_FILENAME);
    }

    /**
     * Locale.US keeps the digits ASCII whatever the device locale; for example, client ID 1234
     * gives "PendingData1234".
     */
    public static File getStandardPendingDataFile(){
        return FileUtil.getFileByFilename(
            String.format(Locale.US, "%s%d", STANDARD_PENDING_DATA_FILENAME_BASE, App.getClientUniqueID())
        );
    }

    /**
     * Rewrites the pending-data file for the current client from the in-memory transactions, plus
     * the new client's data or the standard client's upload list.
     */
    public static void savePendingDataToFile() throws JSONException, IOException {

        // The old file is deleted before anything is checked or written, so when there is nothing
        // to save or the write fails, no previous pending data is left behind.
        final File pendingDataFile = App.isNewClient() ? getNewClientPendingDataFile() : getStandardPendingDataFile();
        if(pendingDataFile.exists()){
            deleteFile(pendingDataFile);
        }

        // A copy is taken so the list used for the emptiness check and for the JSON is the same.
        final List filesToBeUploadedCopy = ManagedObjectContext.getFilesToBeUploadedCopy();

        // For a new client the file is still written whenever CurrentClient is set, even with no
        // transactions, logs or uploads, and never without it, as the file holds that client.
        if((ManagedObjectContext.getTransactionObjectsCount() <= 0 && LogUtil.getMLogsCount() <= 0 && filesToBeUploadedCopy.size() <= 0 && ( !App.isNewClient() || App.CurrentClient == null)) || (App.isNewClient() && App.CurrentClient == null)){
            // For a standard client, saving is skipped only when transactions, logs and uploads
            // are all zero; one transaction, one log or one upload is enough to write the file,
            // although logs themselves are not written here.
            LogUtil.logInformation(TAG, "savePendingDataToFile(): Nothing to save.");
            return;
        }

        // The upload count is left out of the message for a new client because uploads are not
        // saved in that mode.
        final String filesToBeUploadedCountMessageString = App.isNewClient() ? "" : filesToBeUploadedCopy.size() + " FilesToBeUploaded, ";
        LogUtil.logInformation(TAG, "savePendingDataToFile(): Saving " + filesToBeUploadedCountMessageString + ManagedObjectContext.getTransactionObjectsCount() +
                " transactions to a new " + pendingDataFile.getName() + " file.");

        final JSONObject pendingDataJSONObject = new JSONObject();

        // add transactions to pending data file
        JSONArray data = JSONUtil.convertCollectionToJSONArray(ManagedObjectContext.getTransactionObjectsCopy());
        // The "transactions" key is written in both modes, as an empty array when only logs or
        // uploads caused the save.
        pendingDataJSONObject.put("transactions", data);

        if(App.isNewClient()) {

            // CurrentClient is non-null here, because the early return handles a new client
            // without one.
            pendingDataJSONObject.put("Client", App.CurrentClient.toJSONObject());

            // Worked count: the client plus two matching groups holding 3 and 4 answers gives 1 +
            // 2 + 7 = 10 objects.
            int count = 1; // 1 is for client
            if (App.AnswerGroups != null && App.AnswerGroups.size() > 0) {

                // The sizes are only initial capacities; about three answers per group is assumed
                // for the answer list.
                List<AnswerGroup> clientAnswerGroups = new ArrayList<>(App.AnswerGroups.size());
                List clientAnswers = new ArrayList<>(App.AnswerGroups.size() * 3);

                for (AnswerGroup tempAnswerGroup : App.AnswerGroups) {
                    // A group is kept when its question group is marked client level or is named
                    // "Users"; its answers are added along with it.
                    if (Bool.isTrue(tempAnswerGroup.questionGroupObj.isClientLevel) || tempAnswerGroup.questionGroupObj.groupName.equals("Users")) {
                        clientAnswerGroups.add(tempAnswerGroup);
                        clientAnswers.addAll(tempAnswerGroup.answers);
                    }
                }
                // Both keys are left out when no group matches, so readers must treat them as
                // optional.
                if (clientAnswerGroups.size() > 0) {
                    pendingDataJSONObject.put("ClientAnswerGroups", JSONUtil.convertCollectionToJSONArray(clientAnswerGroups));
                    pendingDataJSONObject.put("ClientAnswers", JSONUtil.convertCollectionToJSONArray(clientAnswers));
                }

                count = 1 + clientAnswerGroups.size() + clientAnswers.size(); // 1 is for client
            }
            LogUtil.logInformation(TAG, "savePendingDataToFile(): Saving " + count + " New Client managed objects in " + pendingDataFile.getName() + " file.");

            // add current tab name to pending data file
            pendingDataJSONObject.put("CurrentTabName", App.CurrentTabName);

        } else { // not a new client

            // add files to be uploaded to pending data file
            JSONArray filesToBeUploaded = JSONUtil.convertCollectionToJSONArray(filesToBeUploadedCopy);
            // Uploads are saved only for standard clients; in new-client mode the list is counted
            // above but not written.
            pendingDataJSONObject.put("FilesToBeUploaded", filesToBeUploaded);

        }

        // actually write to pending data file
        FileUtil.saveStringToFile(pendingDataJSONObject.toString(), pendingDataFile);

        // Length and modification time are read after the write, so the log shows what actually
        // reached disk.
        LogUtil.logInformation(MWLogSubType.Save, TAG, "savePendingDataToFile(): " + pendingDataFile.getName() + "  length=" + pendingDataFile.length() + ", lastModified=" + new Date(pendingDataFile.lastModified()) + ", path=" + pendingDataFile.getPath());


    }

    /**
     * Resolved for the current new-client mode.
     */
    public static File getSavedPracticeDataFile(){
        return FileUtil.getFileByFilename(SAVED_PRACTICE_DATA_FILENAME);
    }

    /**
     * Resolved for the current new-client mode.
     */
    public static File getSavedClientDataFile(){
        return FileUtil.getFileByFilename(SAVED_CLIENT_DATA_FILENAME);
    }

    /**
     * Fixed path under the files directory, unlike NEW_CLIENT_DATA_FILENAME lookups made through
     * getFileByFilename.
     */
    private static File getNewClientDataFile(){
        return new File(App.AppContext.getFilesDir() + File.separator + NEW_CLIENT_DATA_FILENAME);
    }

    /**
     * Resolves the file for the current mode; a missing file is a no-op and a failed delete throws
     * MEHRException.
     */
    public static void deleteNewClientPendingDataFile(){
       File newClientPendingDataFile = getNewClientPendingDataFile();
       if(newClientPendingDataFile.exists() && !newClientPendingDataFile.delete()){
           throw new MEHRException("Failed to delete new client data file " + newClientPendingDataFile.getName());
       }
    }

    /**
     * A missing file is a no-op; a failed delete throws MEHRException and stops
     * deleteNewClientFiles.
     */
    private static void deleteNewClientDataFile(){
        File newClientDataFile = getNewClientDataFile();
        if(newClientDataFile.exists() && !newClientDataFile.delete()){
            throw new MEHRException("Failed to delete new client data file " + newClientDataFile.getName());
        }
    }

    /**
     * Runs last in deleteNewClientFiles; a failed delete throws MEHRException.
     */
    private static void deleteNewClientTransactionAndLogFile(){
        File newClientTransactionAndLogFile = getNewClientTransactionAndLogFile();
        if(newClientTransactionAndLogFile.exists() && !newClientTransactionAndLogFile.delete()){
            throw new MEHRException("Failed to delete new client transaction & log file " + newClientTransactionAndLogFile.getName());
        }
    }

    /**
     * Fixed name in the cache directory; it is not cleared here, only by deleteTempFiles.
     */
    public static File getTempPhotoFile(){
        return new File(App.AppContext.getCacheDir(), "TempPhoto.tmp");
    }

    /**
     * Any existing file is deleted first so the caller starts empty; if that delete fails, it is
     * only logged and the old file is returned.
     */
    public static File getTempFile(){

        File file = new File(App.AppContext.getCacheDir(), "TempFile.tmp");
        if(file.exists()){
            deleteFile(file);
        }
        return file;
    }

    /**
     * Writes the bitmap as JPEG whatever the file's extension; if the old file cannot be deleted,
     * nothing is written and the failure is only logged.
     */
    public static void saveBitmapToFile(Bitmap image, File file) throws IOException{

        //Delete the current file if it exists
        if(file.exists() && !file.delete()) {
            LogUtil.logError(TAG, "saveBitmapToFile(): Error - Could not delete old image file " + file.getPath() + " - new bitmap not saved to file.");
        }
        else {

            OutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(file);
                // JPEG quality runs from 0 to 100, so 30 trades image quality for a small file; a
                // false return is only logged, not thrown.
                if(image.compress(Bitmap.CompressFormat.JPEG,30, outputStream)){
                    LogUtil.logInformation(TAG, "saveBitmapToFile(): Saved bitmap to file " + file.getName() + ", path=" + file.getPath());
                }
                else {
                    LogUtil.logError(TAG, "saveBitmapToFile(): Error - Failed to save bitmap to file " + file.getName() + ", path=" +file.getPath());
                }
            }
            finally {
                if(outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        LogUtil.logException(TAG, "saveBitmapToFile(): Error closing outputStream - " + e.getMessage(), e);
                        throw e;
                    }
                }
            }
        }
    }

    /**
     * Copies byte for byte into a new file; both arguments must be non-null, the source must exist
     * and the target must not, so nothing is overwritten, and each of these checks throws
     * IllegalArgumentException.
     */
    public static void copyFile(File sourceFile, File targetFile)throws IOException {

        if(sourceFile == null) {
            throw new IllegalArgumentException("sourceFile param is null");
        }
        if(targetFile == null) {
            throw new IllegalArgumentException("targetFile param is null");
        }
        if(!sourceFile.exists()) {
            throw new IllegalArgumentException("sourceFile does not exist");
        }
        if(targetFile.exists()) {
            throw new IllegalArgumentException("targetFile already exists");
        }

        if(App.LogToConsole){
            Log.d(TAG, "copyFile(): start");
        }

        BufferedInputStream bufferedInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            bufferedInputStream = new BufferedInputStream(new FileInputStream(sourceFile));
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(targetFile));
            final int bufferSize = 16 * 1024;
            byte[] buffer = new byte[bufferSize];
            int readResult;
            // A read or write failure leaves a partial target file behind.
            while ((readResult = bufferedInputStream.read(buffer)) != -1) {
                bufferedOutputStream.write(buffer, 0, readResult);
            }

        }
        finally {

            // Input close failures are only logged, since nothing is lost when the reader closes.
            if(bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    LogUtil.logException(TAG, "copyFile(): Error closing bufferedInputStream - " + e.getMessage(), e);
                }
            }
            if(bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException e) {
                    // Close errors are logged and rethrown, so the caller is told when the
                    // final buffered write fails during close.
                    LogUtil.logException(TAG, "copyFile(): Error closing bufferedOutputStream - " + e.getMessage(), e);
                    throw e;
                }
            }
            if(App.LogToConsole){
                Log.d(TAG, "copyFile(): end");
            }
        }



    }

    /**
     * Appends the given suffix to the end of the filename, before the dot if there is one
     * @param filename - a path and a filename
     * @param extension - a suffix to be added to the filename before the dot
     * @return - the filename with the suffix added before the dot if there is one
     */
    public static String appendToFilenameBeforeExtension(String filename, String extension){

        // Worked example: ("report.pdf", "-old") gives "report-old.pdf", and ("notes", "-old")
        // gives "notes-old".
        if(filename == null) {
            throw new IllegalArgumentException("filename param is null");
        }

        String filenameMinusExtension;
        String origExtension = null;
        // Only the last dot in the whole string counts, so in "dir.v2/file" the suffix is added
        // inside the directory part, giving "dir-old.v2/file".
        int dotIndex = filename.lastIndexOf('.');

        if(dotIndex == -1){
            filenameMinusExtension = filename;
        }
        else {
            filenameMinusExtension = filename.substring(0, dotIndex);
            origExtension = filename.substring(dotIndex);
        }

        // A trailing dot is kept: ("name.", "-x") gives "name-x.".
        return filenameMinusExtension + extension + ((origExtension==null) ? "" : origExtension);
    }

    /**
     * Returns the filename up to but not including the final dot
     * @param filename - fully qualified file path
     * @return - filename up to but not including final dot if there is one, otherwise the given path/filename parameter.
     */
    public static String getFilenameMinusExtension(String filename){
        // Only the final extension is removed: "archive.tar.gz" gives "archive.tar", and a name
        // without a dot is returned unchanged.
        if(filename == null) {
            throw new IllegalArgumentException("filename param is null");
        }

        String filenameMinusExtension = filename;
        int dotIndex = filename.lastIndexOf('.');
        if(dotIndex != -1){
            filenameMinusExtension = filename.substring(0, dotIndex);
        }

        return filenameMinusExtension;
    }

    /**
     * Swaps the replacement into place in three steps: move the current file aside to a "-old"
     * name, rename the replacement to the current path, then delete the aside copy; both files
     * must exist.
     */
    public static void replaceFile(File currentFile, File replacementFile){

        if(currentFile == null) {
            throw new IllegalArgumentException("currentFile param is null");
        }
        if(replacementFile == null) {
            throw new IllegalArgumentException("replacementFile param is null");
        }
        if(!currentFile.exists()) {
            throw new IllegalArgumentException("currentFile file does not exist - " + currentFile.getPath());
        }
        if(!replacementFile.exists()) {
            throw new IllegalArgumentException("replacementFile file does not exist - " + replacementFile.getPath());
        }

        // Only the current file's name is used, so the "-old" file goes in the directory
        // getFileByFilename picks, for example "ClientData" becomes "ClientData-old".
        File oldFile = FileUtil.getFileByFilename(FileUtil.appendToFilenameBeforeExtension(currentFile.getName(), "-old"));
        if(oldFile.exists()) {
            FileUtil.deleteFile(oldFile);
        }

        // File.renameTo returns false rather than throwing, so a failure is turned into
        // MEHRException here.
        if(!currentFile.renameTo(oldFile)){
            throw new MEHRException("Failed to rename " + currentFile.getPath() + " to " + oldFile.getPath());
        }

        // If this rename fails, the original content exists only under the "-old" name and the
        // current path is empty.
        if(!replacementFile.renameTo(currentFile)){
            throw new MEHRException("Failed to rename " + replacementFile.getPath() + " to " + currentFile.getPath());
        }

        // try to delete oldFile
        FileUtil.deleteFile(oldFile);
    }

    /**
     * Maps a content URI to a file path by reading the media store's DATA column; for example the
     * path "/external/images/media/42" starts with "/external/image", so the Images column is
     * read.
     */
    public static String getRealPathFromContentUri(Context context, Uri contentUri) {
        String result = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(contentUri, null, null, null, null);
            // A null cursor, for example from an unknown provider, gives null.
            if (cursor == null) {
                return null;
            } else {
                int column_index;
                if (contentUri.getPath().startsWith("/external/image") || contentUri.getPath().startsWith("/internal/image")) {
                    column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                } else if (contentUri.getPath().startsWith("/external/video") || contentUri.getPath().startsWith("/internal/video")) {
                    column_index = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                } else if (contentUri.getPath().startsWith("/external/audio") || contentUri.getPath().startsWith("/internal/audio")) {
                    column_index = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                } else {
                    // URIs outside the image, video and audio groups return their own path,
                    // without reading the cursor.
                    result = contentUri.getPath();
                    return result;
                }
                // An empty cursor gives null.
                if (!cursor.moveToFirst()) {
                    return null;
                }
                result = cursor.getString(column_index);
            }
        } finally {
            // Runs on every exit, including the early returns inside the try block.
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }


    /**
     * Parses the whole source file as JSON, Base64-decodes and LZ4-decompresses the string under
     * resultKey, and if the result holds a "trans" array puts that array back under resultKey
     * before writing the object to a new target file.
     */
    public static void decodeAndDecompressResultData(File source, File target, String resultKey, ProgressHandler progressHandler, boolean showMBPerSecond) throws IOException, JSONException {

        if(source == null) {
            throw new IllegalArgumentException("sourceFile param is null");
        }
        if(target == null) {
            throw new IllegalArgumentException("targetFile param is null");
        }
        if(!source.exists()) {
            throw new IllegalArgumentException("sourceFile does not exist");
        }
        if(target.exists()) {
            throw new IllegalArgumentException("targetFile already exists");
        }
        // An empty key is rejected as well as a null one.
        if(TextUtils.isEmpty(resultKey)) {
            throw new IllegalArgumentException("resultKey param is null");
        }

        if(App.LogToConsole){
            Log.d(TAG, "decodeAndDecompressResultData(): start");
        }

        // Warnings and close errors here go to the web-service logger rather than LogUtil.
        MWLogger logger = WebServiceUtil.getLogger();

        BlockLZ4CompressorInputStream blockLZ4CompressorInputStream = null;
        try {
            JSONObject resultJSONObject = new JSONObject(getStringFromFile(source));
            if(!resultJSONObject.has(resultKey)){
                throw new MEHRException(resultKey + " property not included in file " + source.getName());
            }
            if(!resultJSONObject.has("originalLen")){
                throw new MEHRException("originalLen property not included in file " + source.getName());
            }
            // originalLen is used only as the buffer's starting capacity and as the progress
            // maximum; the decompressed size is not checked against it.
            int originalLen = resultJSONObject.getInt("originalLen");

            // Base64.DEFAULT accepts line breaks in the text; malformed input throws
            // IllegalArgumentException.
            byte[] compressedData = Base64.decode(resultJSONObject.getString(resultKey), Base64.DEFAULT);
            // The data must be in the raw LZ4 block format, not the LZ4 frame format.
            blockLZ4CompressorInputStream = new BlockLZ4CompressorInputStream(new ByteArrayInputStream(compressedData));

            final int bufferSize = 16 * 1024;
            final ByteArrayOutputStream blockLZ4DecompressorByteArrayOutputStream = new ByteArrayOutputStream(originalLen);
            byte[] buffer = new byte[bufferSize];
            int blockLZ4DecompressorReadResult;
            int totalBytesReadFromDecompressor = 0;

            int max = 0;
            if(progressHandler != null) {
                // The caller's max is saved so progress can be measured against the decompressed
                // size for this step.
                max = progressHandler.ProgressMax; // save caller's max for restoration later
                progressHandler.ProgressMax = originalLen;
                progressHandler.Start = SystemClock.uptimeMillis();
                progressHandler.Checkpoint = SystemClock.uptimeMillis() + 100; // 0.1 second from now
            }

            while ((blockLZ4DecompressorReadResult = blockLZ4CompressorInputStream.read(buffer)) != -1) {
                blockLZ4DecompressorByteArrayOutputStream.write(buffer, 0, blockLZ4DecompressorReadResult);
                if(progressHandler != null) {
                    totalBytesReadFromDecompressor += blockLZ4DecompressorReadResult;

                    if (SystemClock.uptimeMillis() >= progressHandler.Checkpoint) {
                        progressHandler.Checkpoint = SystemClock.uptimeMillis() + progressHandler.CheckpointStep;
                        progressHandler.updateProgressMBPerSecond(totalBytesReadFromDecompressor, progressHandler.Start, showMBPerSecond);
                    }
                }
            }

            // The decompressed bytes are decoded with the platform default charset and parsed as a
            // JSON object.
            JSONObject transactionListJsonObject = new JSONObject(blockLZ4DecompressorByteArrayOutputStream.toString());
            // Without "trans", resultKey keeps its Base64 string and the target is still written,
            // with only a warning.
            if(transactionListJsonObject.has("trans")) {
                JSONArray resultJSONArray = transactionListJsonObject.getJSONArray("trans");
                resultJSONObject.put(resultKey, resultJSONArray);
            }
            else
                logger.logWarning(TAG, "decodeAndDecompressResultData(): Warning - No 'trans' property in decompressed value of " + resultKey + " in file " + source.getName());

            // The max is restored before saveStringToFile, which sets its own max from the string
            // length and then puts this one back.
            if(progressHandler != null) {
                progressHandler.updateProgressMBPerSecond(totalBytesReadFromDecompressor, progressHandler.Start, showMBPerSecond); // final
                progressHandler.ProgressMax = max; // restore caller's max
            }

            // The target file is created only here, so a failure earlier leaves no target behind.
            FileUtil.saveStringToFile(resultJSONObject.toString(), target, progressHandler, showMBPerSecond);

        }
        finally {
            // Any close failure is logged and swallowed, so it does not replace an exception from
            // the try block.
            if (blockLZ4CompressorInputStream != null) {
                try {
                    blockLZ4CompressorInputStream.close();
                } catch (Exception e) {
                    logger.logException(TAG, "decodeAndDecompressResultData(): Error closing blockLZ4CompressorInputStream - " + e.getMessage(), e);
                }
            }
        }

    } // END decodeAndDecompressResultData()
}
