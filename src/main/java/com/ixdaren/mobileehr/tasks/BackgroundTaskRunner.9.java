package com.ixdaren.mobileehr.tasks;

import android.app.IntentService;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.common.MWLogger;
import com.ixdaren.mobileehr.communications.WebServiceUtil;
import com.ixdaren.mobileehr.dataaccess.ManagedObjectContext;
import com.ixdaren.mobileehr.dto.BoolRef;
import com.ixdaren.mobileehr.dto.StringRef;
import com.ixdaren.mobileehr.dto.TransactionEntry;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.MWActionType;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.model.QuestionGroup;
import com.ixdaren.mobileehr.utilities.Bool;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.JSONUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import com.ixdaren.mobileehr.utilities.URLHelper;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.json.JSONException;

/**
 * Loads a downloaded transactions file into the local store. readTransactionsFile sorts entries
 * into delete, insert and update lists, and each list is then applied by its own loader, which
 * reports progress and returns an error count.
 */
public class BackgroundTaskRunner extends IntentService {

    private static final String TAG = LogUtil.makeTag(BackgroundTaskRunner.class);

    /**
     * Reads the downloaded transactions file, appends kept entries to the delete, insert and
     * update lists by action type, and stores newGetTime. Returns the number of entries kept. The
     * lists are appended to and never cleared here.
     */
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
            // The loop ends only after both the results property and newGetTime have been read, in
            // either order, and any other property before them is skipped. If the object closes
            // before both are seen, nextName throws, so a file lacking either property fails the
            // whole read. Properties after both are never read, and endObject is never called.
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
                    // A JSON null has to be consumed with skipValue, because nextString does not
                    // accept it. In both branches the caller's StringRef is overwritten, so a
                    // value it held before never survives.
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
                // Closing also closes the file stream. A close failure is only logged, so it
                // cannot replace an exception already thrown by the parse.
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
        mwLogger.logDebug(MWLogSubType.Background, TAG, "readResultsFromTransactionFile(): " +
                "Reading transactions");
        // Setting the checkpoint to now makes the first accepted entry report progress at once.
        // After that, reports are at least 500 ms apart.
        progress.Checkpoint = SystemClock.uptimeMillis();
        // A null or scalar results value is rejected rather than read as zero transactions. An
        // empty array is accepted and returns 0.
        if (jsonReader.peek() != JsonToken.BEGIN_ARRAY) {
            throw new MEHRException(propertyName + " property contains no data in file " + transFile.getName());
        }
        jsonReader.beginArray();
        int count = 0;
        int skippedCount = 0;
        while (jsonReader.hasNext()) {
            count++;
            final TransactionEntry trans = JSONUtil.readTransactionEntry(jsonReader, count);
            // Only these five object names are kept. They are the names handled by
            // performDeleteTransaction and performUpdateTransaction, so entries read from this
            // file always match one of their branches.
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
                    // count is kept equal to the number of entries placed in a list, so after the
                    // loop count plus skippedCount is the size of the array. For example, 10
                    // entries with 3 ignored end with count 7 and skippedCount 3, and 7 is
                    // returned.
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
                // continue bypasses the progress check, so a run of entries with other object
                // names never refreshes progress. Entries with an unknown actionType do reach the
                // check.
                continue;
            }
            if (SystemClock.uptimeMillis() >= progress.Checkpoint) {
                progress.Checkpoint = SystemClock.uptimeMillis() + 500L;
                progress.updateProgressLoadedOrIgnored(count, skippedCount);
            }
        }
        jsonReader.endArray();
        final String skippedMessage = skippedCount > 0 ? ", of which " + skippedCount + " were ignored" : "";
        mwLogger.logDebug(MWLogSubType.Background, TAG, "readResultsFromTransactionFile(): " +
                (count + skippedCount) + " transactions downloaded" + skippedMessage);
        return count;
    }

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
        // Entries are applied in TransactionEntry's natural order. The sort reorders the caller's
        // list in place. The insert and update loaders do the same.
        Collections.sort(deleteTransactions);
        for (TransactionEntry trans : deleteTransactions) {
            try {
                // An object already deleted by a pending upload is skipped before any lookup.
                // continue also bypasses the progress check for it.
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
                    progress.Checkpoint = SystemClock.uptimeMillis() + 500L;
                }
            } catch (Exception exc) {
                // A failing entry is counted and logged, and the loop goes on with the rest. The
                // caller decides what the returned error count means.
                errorCount++;
                mwLogger.logException(TAG, "loadDeleteTransactions(): Error processing delete for " +
                        "entry " + trans.uniqueID + " : " + exc.getMessage(), exc, true);
            }
        }
        // reloadNeeded is only ever set to true, never cleared, so a true value the caller already
        // holds survives. The insert and update loaders follow the same rule.
        if (deleteCount > 0)
            reloadNeeded.setBool(true);
        mwLogger.logDebug(MWLogSubType.Background, TAG, "loadDeleteTransactions(): " +
                "Performed " + deleteCount + " Delete transactions, skipped " +
                skippedCount + ", deletedPracticeData = " + deletedPracticeData +
                ", deletedClientData = " + deletedClientData + ", reloadNeeded = " +
                reloadNeeded);
        return errorCount;
    }

    private boolean alreadyDeletedInUploadBatch(long uniqueID) {
        // check if the object was already deleted by a pending upload
        return ManagedObjectContext.hasDeleteTransactionObject(uniqueID);
    }

    private boolean performDeleteTransaction(TransactionEntry trans,
                                             BoolRef deletedPracticeData, BoolRef deletedClientData) {
        final MWLogger mwLogger = WebServiceUtil.getLogger();
        // answer group delete
        if (trans.objectName.equals("2")) {
            AnswerGroup answerGroup = QuestionUtility.getAnswerGroupByID(trans.uniqueID);
            if (answerGroup != null) {
                // A missing parent link returns false, so nothing is deleted and the loader logs
                // the entry as not found and counts it as skipped.
                if (answerGroup.questionGroupObj == null) {
                    mwLogger.logError(TAG, "performDeleteTransaction(): " +
                            "Error - answerGroup.questionGroupObj is NULL for AnswerGroupID=" +
                            answerGroup.uniqueID);
                    return false;
                }
                // An answer group counts as client data when its question group is client-level or
                // is named "Users". Anything else marks practice data. Answers use the same rule.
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
                deletePDFFileForAnswer(answer);
                ManagedObjectContext.deleteAnswer(answer);
                return true;
            }
            else
                return false;
        }
        // client delete
        else if (trans.objectName.equals("3")) {
            // Only the currently loaded client can be deleted. Any other ID is reported as not
            // found.
            if (trans.uniqueID == App.CurrentClient.uniqueID) {
                deletedClientData.setBool(true);
                ManagedObjectContext.deleteClient();
                // Pending changed objects are discarded along with the client, and ActionAfterSave
                // makes the next save end in logout.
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

    private void deleteImageFileForAnswer(Answer answer) {
        String imageURL = QuestionUtility.getImageURLForAnswer(answer);
        // An answer without an image URL deletes no file.
        if (URLHelper.containsURL(imageURL)) {
            String localPath = URLHelper.getFilenameFromURL(URLHelper.fixImageURL(imageURL));
            FileUtil.deleteFileIfExists(localPath);
        }
    }

    private void deletePDFFileForAnswer(Answer answer) {
        // An empty or null data blob deletes no file.
        if (! TextUtils.isEmpty(answer.getDataBlob())) {
            String localPath = URLHelper.getFilenameFromURL(URLHelper.fixPDFURLString(answer.getDataBlob()));
            FileUtil.deleteFileIfExists(localPath);
        }
    }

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
        // One BoolRef is shared by every entry and read after each call, so the count depends on
        // parseTransactionEntry setting it on every call.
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
                    // Because the result is inverted, an entry that throws is counted neither as
                    // inserted nor as skipped, only as an error.
                    skippedCount++;
                } else {
                    insertCount++;
                }
                if (alreadyExists.getBool()) {
                    alreadyExistsCount++;
                }
                if (SystemClock.uptimeMillis() >= progress.Checkpoint) {
                    progress.updateProgressInsertTransactions(insertCount, skippedCount, alreadyExistsCount);
                    progress.Checkpoint = SystemClock.uptimeMillis() + 500L;
                }
            } catch (Exception exc) {
                errorCount++;
                mwLogger.logException(TAG, "loadInsertTransactions(): Error processing insert for " +
                        "entry " + trans.uniqueID + " : " + exc.getMessage(), exc, true);
            }
        }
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
        boolean result = parseTransactionEntry(trans, allQuestionGroups,
                allQuestions, insertedAnswerGroups, insertedAnswers, null, alreadyExists);
        return result;
    }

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
                    progress.Checkpoint = SystemClock.uptimeMillis() + 500L;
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

    private boolean performUpdateTransaction(TransactionEntry trans, List<Answer> updatedAnswers,
                                             List<Answer> allAnswers, BoolRef clientUpdated)
            throws JSONException {
        final MWLogger mwLogger = WebServiceUtil.getLogger();
        if (trans.objectName.equals("1")) {
            // The list is searched first and the store second. An answer is added to
            // updatedAnswers once per update transaction, so it can appear more than once.
            Answer answer = QuestionUtility.getAnswerFromListByID(allAnswers, trans.uniqueID);
            if (answer == null) {  // not in the list, so look it up by ID
                answer = QuestionUtility.getAnswerByID(trans.uniqueID);
                if (answer == null) {
                    return false;
                }
            }
            // A JSONException from parsing propagates to the caller's catch and is counted as an
            // error, not as a skip.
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
                // clientUpdated takes the result of the latest update for the current client. A
                // later update that returns false therefore clears an earlier true.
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
        // Object names without a branch fall through to here and are counted as updated.
        return true;
    }

    private void updateLastSyncDate() {
        // A missing question or answer is only logged. No exception is thrown, so the caller
        // carries on without a new sync date.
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
                // The stored time comes from the device clock, not from the server's newGetTime.
                lastSyncDateAnswer.setDateTime(now);
            }
        }
    }

    /**
     * Any exception is logged and reduced to false. Callers learn only whether the load succeeded.
     */
    private boolean loadPendingDataFromFileSubtask() {
        final MWLogger mwLogger = WebServiceUtil.getLogger();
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
}
