package com.ixdaren.mobileehr.tasks;

import android.app.IntentService;
import android.content.SharedPreferences;
import android.text.TextUtils;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.common.MWLogger;
import com.ixdaren.mobileehr.communications.WebServiceUtil;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.dataaccess.ManagedObjectContext;
import com.ixdaren.mobileehr.dataaccess.Store;
import com.ixdaren.mobileehr.dto.BoolRef;
import com.ixdaren.mobileehr.dto.IntRef;
import com.ixdaren.mobileehr.dto.StringRef;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.model.QuestionGroup;
import com.ixdaren.mobileehr.utilities.Bool;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackgroundTaskRunner extends IntentService {

    private static final String TAG = LogUtil.makeTag(BackgroundTaskRunner.class);

    private String normalSyncImpl(Task syncTask, String tokenForSession, SharedPreferences prefs) {

        MWLogger logger = WebServiceUtil.getLogger();
        // Count the pending transactions.
        IntRef transactionCountRef = new IntRef(ManagedObjectContext.getTransactionObjectsCount());
        boolean hasTransactions = transactionCountRef.getInt() > 0;
        // Both flags are read before the upload below clears the transaction objects. This matters
        // because the client data save later depends on hasSignificantTransactions.
        boolean hasSignificantTransactions = ManagedObjectContext.hasSignificantTransactions();

        // First retrieve the transactions.
        boolean loadSuccessful = false;
        String errorMessage = null;

        String lastSuccessfulServerGetTime = prefs.getString("NewServerGetTime", "0");

        Task getTransactions = Task.getTask(Task.Name.GET_TRANSACTIONS);
        // The first segment tells the server whether local transactions are waiting ("1" or "0"),
        // and the second is the last stored server time, "0" before any sync. With 3 pending and
        // no prior sync this gives "/1/0".
        String callParamsField = "/"+ (hasTransactions ? "1" : "0")+ "/" + lastSuccessfulServerGetTime;
        String callResults = callWebServiceForTaskWithRetries(getTransactions, tokenForSession, callParamsField);
        // Returning null here skips every later step, including the log uploads, once the session
        // this sync started with no longer matches the current one.
        if (shouldCancelTask(syncTask, tokenForSession, App.getSessionToken(), "normalSyncImpl()"))
            return null;
        // A null result means the call succeeded; any other value is the error text, which is kept
        // as the value this method returns.
        loadSuccessful = (null == callResults);
        if (!loadSuccessful)
            errorMessage = callResults;

        BoolRef practiceDataChangedRef = new BoolRef(false);
        BoolRef clientDataChangedRef = new BoolRef(false);

        if (loadSuccessful) {
            loadSuccessful = loadTransactionsFromFile(tokenForSession,prefs, practiceDataChangedRef, clientDataChangedRef);
        }
        if (loadSuccessful)
            uploadFilesToServer();

        // Upload any pending transactions.
        if (loadSuccessful && hasTransactions) {
            Task updateTransactions = Task.getTask(Task.Name.UPLOAD_TRANSACTIONS);
            // The count is passed by reference, so clearTransactionObjects receives whatever value
            // performSubTask leaves in it rather than necessarily the count taken at the start.
            loadSuccessful = performSubTask(updateTransactions, syncTask, tokenForSession, transactionCountRef, true);
            if (loadSuccessful) {
                logger.logDebug(MWLogSubType.Background, TAG, "normalSyncImpl(): clearTransactionObjects("+transactionCountRef+")");
                ManagedObjectContext.clearTransactionObjects(transactionCountRef);
            }
        }
        // Upload any pending mlogs
        uploadMLogsSubtask(syncTask, tokenForSession, null);

        // Only save Client/Practice Data while a client is still loaded
        if (loadSuccessful) {
            // A null CurrentClient with an empty session token is logged as a logout; with a token
            // still present it is logged as a deleted client. Either way nothing is saved, and
            // loadSuccessful keeps its value.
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
        if (uploadTransactionLogSubtask(syncTask, tokenForSession) || errorMessage != null)
            return errorMessage;
        else
            return "Error - NormalSync Failed";
    }

    private String normalSyncSubtask(String tokenForSession) {
        Task syncTask = Task.getTask(Task.Name.NORMAL_SYNC);

        MWLogger logger = WebServiceUtil.getLogger();
        try {
            logger.logDebug(MWLogSubType.Background, TAG, "normalSyncSubtask(): start - Task = "+syncTask.getName());
            return normalSyncImpl(syncTask, tokenForSession, Store.getStore());
        }
        catch (Exception ex) {
            // Exceptions from the sync never leave this method; they become a non-null message
            // that includes the session token.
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
            // The exception is caught by the outer handler below, so a missing client makes this
            // method return false without touching any data.
            if (App.CurrentClient == null)
                throw new MEHRException("CurrentClient is null");
            ProgressHandler progressHandler = new ProgressHandler(syncTask.getProgressIntentAction(), 100);
            progressHandler.updateProgressTitle(syncTask.getProgressTitle());

            transactionsFile = FileUtil.getFileForTask(syncTask);
            // The decoded copy goes into the cache directory under the downloaded file's name. Any
            // leftover copy from an earlier run is deleted first so the decode starts from an
            // empty file.
            File extractedTransactionsFile = new File(App.AppContext.getCacheDir(), transactionsFile.getName());
            FileUtil.deleteTempFile(extractedTransactionsFile);

            FileUtil.decodeAndDecompressResultData(transactionsFile, extractedTransactionsFile, syncTask.getServiceOperation() + "Result", progressHandler, true);
            
            int errors;
            // Items are added by readTransactionsFile and handed on to the matching load methods.
            List deleteTransactions = new ArrayList<>();
            List insertTransactions = new ArrayList<>();
            List updateTransactions = new ArrayList<>();

            StringRef newServerGetTimeRef = new StringRef();
            
            BoolRef reloadWebViewNeededRef = new BoolRef(false);
            // From here on, the outer error message names the extracted file instead of the
            // downloaded one.
            transactionsFile = extractedTransactionsFile;

            int totalTransactions = readTransactionsFile(extractedTransactionsFile, syncTask, progressHandler, deleteTransactions, insertTransactions, updateTransactions, newServerGetTimeRef);
            // When the file holds no transactions, processing is skipped but the server time below
            // is still stored.
            if (totalTransactions > 0) {
                logger.logDebug(MWLogSubType.Background, TAG, "loadTransactionsFromFile(): Processing " + totalTransactions + " transactions : " + deleteTransactions.size() + " deletes, " + insertTransactions.size() + " inserts, and " + updateTransactions.size() + " updates.");
                List<AnswerGroup> answerGroupsToBeInserted = new ArrayList<>();
                List<Answer> answersToBeInserted = new ArrayList<>();
                List<Answer> updatedAnswers = new ArrayList<>();
                BoolRef clientPhotoChangedRef = new BoolRef(false);

                // Track the references
                Map<Long, QuestionGroup> questionGroupsMap = new HashMap<>();
                Map<Long, Question> questionsMap = new HashMap<>();
                try {
                    errors = 0;
                    // Delete the old info first.
                    errors += loadDeleteTransactions(deleteTransactions, progressHandler, practiceDataChangedRef, clientDataChangedRef, reloadWebViewNeededRef);

                    // For insert transactions, track the questions and questiongroups until we have all added,
                    // then update all references for the entire client.
                    errors += loadInsertTransactions(insertTransactions, progressHandler, answerGroupsToBeInserted, answersToBeInserted, questionGroupsMap, questionsMap, reloadWebViewNeededRef);

                    // Updates may add to answersToBeInserted, so the answer reference pass below
                    // also covers answers produced by updates.
                    errors += loadUpdateTransactions(updateTransactions, progressHandler, updatedAnswers, answersToBeInserted, clientPhotoChangedRef, reloadWebViewNeededRef);

                    // Now update the question/questiongroup references.
                    progressHandler.updateProgressTitle("Updating Question references");
                    // References are resolved only after all inserts and updates, so records can
                    // point at objects that appear later in the same file. Questions are linked
                    // before question groups, and both before answer groups and answers, whose
                    // checks below read questionGroupObj.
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
                    // Missing references are only warned about here and do not add to errors. The
                    // null checks further down are what count them.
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
                    // Any inserted question or question group counts as a practice data change.
                    if (questionsMap.size() > 0 || questionGroupsMap.size() > 0)
                        practiceDataChangedRef.setBool(true);

                    for (AnswerGroup answerGroup : answerGroupsToBeInserted) {
                        if (answerGroup.questionGroupObj == null) {
                            logger.logError(TAG, "loadTransactionsFromFile(): Error - questionGroupObj is null for AnswerGroupID=" + answerGroup.uniqueID + ", QuestionGroupID=" + answerGroup.questionGroup);
                            errors++;
                        } else {
                            // An item whose question group is client-level or named "Users" marks
                            // client data; every other item marks practice data. A null groupName
                            // throws here, and the catch below turns that into errors = -1.
                            if (Bool.isTrue(answerGroup.questionGroupObj.isClientLevel) || answerGroup.questionGroupObj.groupName.equals("Users"))
                                clientDataChangedRef.setBool(true);
                            else
                                practiceDataChangedRef.setBool(true);
                            // The scan stops once both flags are set. Items after that point are
                            // not null-checked here, but the file retrieval loops below check
                            // questionObj on every answer again.
                            if (practiceDataChangedRef.getBool() && clientDataChangedRef.getBool())
                                break;
                        }
                    }
                    // This loop and the next run only while at least one flag is still unset.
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
                            // Only blobs that do not reference "GetEmailAttachment" are fetched as
                            // PDFs.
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
                    if (clientPhotoChangedRef.getBool())
                        getClientPhotoFile(tokenForSession, progressHandler);

                    if (errors > 0) {
                        logger.logDebug(MWLogSubType.Background, TAG, "loadTransactionsFromFile(): errors = " + errors);
                    }
                } catch (Exception ex) {
                    logger.logException(TAG, "loadTransactionsFromFile(): Error processing transactions : " + ex.getMessage(), ex);
                    // A thrown exception forces a failure even if no errors were counted before
                    // it.
                    errors = -1;
                }
                // Any non-zero count, including -1, returns false before the server time is
                // stored. That leaves the next request starting from the previously stored time.
                if (errors != 0) {
                    return false;
                }
            }
            // Only update the date/time if everything succeeded for inserts and updates.
            if (ManagedObjectContext.getTransactionObjectsCount() == 0 && !TextUtils.isEmpty(newServerGetTimeRef.getString())) {
                // commit() writes synchronously, so the new time is on disk before this method
                // returns.
                prefs.edit().putString("NewServerGetTime", newServerGetTimeRef.getString()).commit();
                logger.logDebug(MWLogSubType.Background, TAG, "loadTransactionsFromFile(): Stored NewServerGetTime "+newServerGetTimeRef.getString());
            }
            // This only upgrades NOTHING to RELOAD_PAGE and never replaces another pending action.
            if (App.ActionAfterSave == App.AfterSaveAction.NOTHING && reloadWebViewNeededRef.getBool()) {
                App.ActionAfterSave = App.AfterSaveAction.RELOAD_PAGE;
            }
            FileUtil.deleteTempFile(extractedTransactionsFile);
            return true;
        } catch (Exception ex) {
            String errMsg = "loadTransactionsFromFile(): Error loading data from " + syncTask.getName() + " file '" + (transactionsFile == null ? "null" : transactionsFile.getName()) + "' - " + ex.getMessage();

            logger.logException(TAG, errMsg, ex);
            return false;
        }
    }

}
