/*
 * Builds and maintains client records as trees of answer groups and answers, turns pending edits
 * into transaction records, writes practice and client JSON snapshots to files, checks those
 * files, and keeps small per-client settings in shared preferences and a Realm database. Editing
 * code sets added, changed and deleted flags on groups and answers. saveContext moves those flags
 * into ManagedObjectContext's inserted, updated and deleted sets, clears them, then creates one
 * TransactionEntry per object, plus cascaded delete records and file upload entries. The practice
 * and client files split App.AnswerGroups between them by question group level, and each file
 * starts with a ClientID pair that validatePracticeFiles compares with the current session. All
 * state lives in the shared App, ManagedObjectContext, files and stores, not in this class.
 */
package com.ixdaren.mobileehr.dataaccess;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Log;

import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.HandlesError;
import com.ixdaren.mobileehr.common.HandlesProgress;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.common.MWLogger;
import com.ixdaren.mobileehr.communications.Broadcaster;
import com.ixdaren.mobileehr.communications.WebServiceUtil;
import com.ixdaren.mobileehr.components.SecurityUtil;
import com.ixdaren.mobileehr.dto.FileDataEntity;
import com.ixdaren.mobileehr.dto.FileToUpload;
import com.ixdaren.mobileehr.dto.TransactionEntry;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Clients;
import com.ixdaren.mobileehr.model.MWActionType;
import com.ixdaren.mobileehr.model.MWClientStatus;
import com.ixdaren.mobileehr.model.MWClientType;
import com.ixdaren.mobileehr.model.MWFileSource;
import com.ixdaren.mobileehr.model.ManagedObject;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.model.QuestionGroup;
import com.ixdaren.mobileehr.model.realm.ClientInfo;
import com.ixdaren.mobileehr.model.realm.MLog;
import com.ixdaren.mobileehr.model.realm.SessionCredentials;
import com.ixdaren.mobileehr.tasks.BackgroundTaskRunner;
import com.ixdaren.mobileehr.tasks.ProgressHandler;
import com.ixdaren.mobileehr.tasks.Task;
import com.ixdaren.mobileehr.utilities.Bool;
import com.ixdaren.mobileehr.utilities.DateTimeUtil;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.GroupUtil;
import com.ixdaren.mobileehr.utilities.JSONUtil;
import com.ixdaren.mobileehr.utilities.JavaUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.ManagedObjectUtil;
import com.ixdaren.mobileehr.utilities.PasswordGenerator;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import com.ixdaren.mobileehr.utilities.SoundUtil;
import com.ixdaren.mobileehr.utilities.URLHelper;
import com.ixdaren.mobileehr.utilities.Util;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds no instance state; every method is static and reads or writes shared global state, so
 * methods that use App.CurrentClient expect the current client to be loaded already.
 */
@SuppressWarnings("WeakerAccess")
public class DataLayerHelper {
    /**
     * Log tag built from this class and passed to every log call below.
     */
    private static final String TAG = LogUtil.makeTag(DataLayerHelper.class);

    /**
     * Builds an in-memory client with a fresh unique ID and a "Users" root answer group, linked
     * both ways through client.userObj and userGroup.clientObj. The record number group and the
     * newborn record number group are created under the root first. The returned client's record
     * number is null when the practice has auto-generation turned off.
     */
    public static Clients createNewClient(MWClientType clientType, String recordNumberComment) {
        WebServiceUtil.getLogger().logDebug(TAG, "createNewClient(): clientType=" + clientType +  ", groupName=" + recordNumberComment);

        Clients newClient = new Clients();
        // The ID is assigned first because userGroup.clientID copies it two lines below.
        newClient.uniqueID = generateUniqueID();
        AnswerGroup userGroup = QuestionUtility.createAnswerGroup("Users", null);
        userGroup.clientID = newClient.uniqueID;

        // recordNumberComment is passed as the group name where the 'record number' question is
        // looked up and its answer group is created. The returned string, which may be null,
        // becomes the client's record number further down.
        String recordNumber = DataLayerHelper.setRecordNumber(userGroup, recordNumberComment);
        DataLayerHelper.setNewbornRecordNumber(userGroup);

        newClient.active = true;
        newClient.createdDate = new Date();
        newClient.lastUpdated = newClient.createdDate;
        newClient.setClientType(clientType);
        newClient.userObj = userGroup;
        newClient.user = newClient.userObj.uniqueID;
        newClient.setRecordNumber(recordNumber);

        // Doula clients are always marked pregnant. Under IsMaia, a client of unspecified type is
        // marked pregnant, and given a currentPregnancy answer, only when the practice's 'hide
        // primary care' yes/no answer is true.
        if (clientType == MWClientType.MWClientTypeDoula) {
            newClient.setIsPregnant(true);
        } else if (App.IsMaia && clientType == MWClientType.MWClientTypeUnspecified) {
            Answer hidePrimaryCareAnswer = QuestionUtility.getAnswerForQuestionName("hide primary care", null, "Practice");
            if (hidePrimaryCareAnswer != null && Bool.isTrue(hidePrimaryCareAnswer.getYesNo())) {
                setIsPregnant(newClient, userGroup);
            }
        }
        // Completes the two-way link, so code that starts from either the client or its root group
        // can reach the other.
        userGroup.clientObj = newClient;

        return newClient;
    }

    /**
     * Sets the pregnancy flag on the client and also records it as a yes answer to 'are you
     * pregnant?' in a new currentPregnancy group under the root, so the answer tree agrees with
     * the flag.
     */
    private static void setIsPregnant(Clients newClient, AnswerGroup userGroup) {
        newClient.setIsPregnant(true);
        AnswerGroup isPregnantAnswerGroup = QuestionUtility.createAnswerGroup("currentPregnancy", userGroup);
        Question isPregnantQuestion = QuestionUtility.getQuestionByName("are you pregnant?", "currentPregnancy");
        Answer isPregnantAnswer = QuestionUtility.createNewAnswer(isPregnantQuestion,
                isPregnantAnswerGroup);
        isPregnantAnswer.setYesNo(true);
    }

    /**
     * Uses the question name 'newbornRecordNumber', which also makes setRecordNumber add one to
     * its seed, so the newborn's generator is seeded with a different value than the mother's.
     */
    private static void setNewbornRecordNumber(AnswerGroup parentGroup) {
        DataLayerHelper.setRecordNumber(parentGroup, "newbornRecordNumber", GroupUtil.getNewbornGroupName());
    }

    /**
     * Overload for the client's own number: the question 'record number' in the group named by
     * comment.
     */
    private static String setRecordNumber(AnswerGroup parentGroup, String comment) {
        return setRecordNumber(parentGroup, "record number", comment);
    }

    /**
     * Creates an answer group named groupName under parentGroup and gives it a generated portal
     * password if that group has a 'password' question. Unless the practice has turned
     * auto-generation off, it then adds a seven-digit record number answer and returns its text.
     * The group and password are created before the auto-generation check, so they exist even when
     * null is returned.
     */
    private static String setRecordNumber(AnswerGroup parentGroup, String recordNumberQuestionName,
                                          String groupName) {
        Question recordQuestion = QuestionUtility.getQuestionByName(recordNumberQuestionName, groupName);

        AnswerGroup recordGroup = QuestionUtility.createAnswerGroup(groupName, parentGroup);

        Question portalPasswordQuestion = QuestionUtility.getQuestionByName("password", groupName);
        if (portalPasswordQuestion != null) {
            Answer answer = QuestionUtility.createNewAnswer(portalPasswordQuestion, recordGroup);
            // The password text goes into the answer's comment field, the same field the record
            // number uses below.
            answer.setComment(PasswordGenerator.Generate(5, 7));
        }

        Answer generateRecordNumberAnswer = QuestionUtility.getAnswerForQuestionName("auto-generate record number", null, "Practice");
        // Unless the practice has auto-generation turned on, no record number is generated here
        if (generateRecordNumberAnswer != null && (generateRecordNumberAnswer.getYesNo() == null || !generateRecordNumberAnswer.getYesNo())) {
            // A practice with no 'auto-generate record number' answer at all still gets a number,
            // because only an existing answer whose value is null or false returns here.
            return null;
        }

        // The answer is created before the random value is drawn, and its comment is filled in at
        // the end.
        Answer recordNumberAnswer = QuestionUtility.createNewAnswer(recordQuestion, recordGroup);

        // Pause briefly before generating the number
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            // An interrupt only cuts the pause short; it is logged when console logging is on, and
            // generation carries on.
            if (App.LogToConsole) Log.d(TAG, "setRecordNumber(): Thread interrupted - " +
                    e.getMessage() + " - ignored");
        }

        SecureRandom randomGenerator = new SecureRandom();
        // BigInteger reads the four seed bytes as a signed two's-complement number, so random1
        // lies between -2^31 and 2^31-1.
        byte[] aSeed = randomGenerator.generateSeed(4);
        BigInteger bigInt = new BigInteger(aSeed);
        long random1 = bigInt.longValue();
        long random2 = random1;

        // If we're saving answer.comment for the record number of a Newborn, use a different seed
        // than for the mother's record number.
        if (recordNumberQuestionName.equals("newbornRecordNumber")) {
            // Example: seed bytes that give random1 = 42 seed the mother's generator with 42 and
            // the newborn's with 43.
            random2++;
        }

        randomGenerator = new SecureRandom();
        randomGenerator.setSeed(random2);
        double nextDouble = randomGenerator.nextDouble();
        // nextDouble is in [0, 1), so after scaling and truncation nextRandom is 0 to 999999, and
        // after the offset it is 1000000 to 1999999: always seven digits. Example: 0.4321987
        // becomes 432198.7, truncates to 432198 and yields "1432198".
        nextDouble *= 1000000;
        int nextRandom = (int) nextDouble;
        nextRandom += 1000000;
        String baseRecordNumber = Integer.toString(nextRandom);
        recordNumberAnswer.setComment(baseRecordNumber);

        // Returns the comment just stored, so the caller gets exactly the text saved on the
        // answer.
        return recordNumberAnswer.getComment();
    }

    /**
     * Generates a unique identifier from the current time and random bits.
     *
     * @return A 52-bit unique identifier
     */
    public static long generateUniqueID() {

        // Four random bytes read as a signed BigInteger give random1 between -2^31 and 2^31-1.
        SecureRandom randomGenerator = new SecureRandom();
        byte[] aSeed = new byte[4];
        randomGenerator.nextBytes(aSeed);
        BigInteger bigInteger = new BigInteger(aSeed);
        long random1 = bigInteger.longValue();

        long currentMillis = System.currentTimeMillis();
        long Ticks1970 = 621355968000000000L;  // Ticks since 1/1/0001 at midnight for 1/1/1970
        // Converts Unix milliseconds to 100-nanosecond ticks counted from the year-1 epoch: each
        // millisecond is 10000 ticks, plus the offset above. Example: currentMillis = 1 gives
        // 10000 + 621355968000000000.
        long ticks = currentMillis * 10000 + Ticks1970;

        // The tick count is shifted into the upper 32 bits, and its high bits fall off the long.
        // The signed random value is then added into the lower part, and a negative random1
        // borrows from the time bits.
        ticks = ((ticks << 32) + random1);
        ticks = Math.abs(ticks);
        // Whatever the sign is after abs, the mask keeps only bits 0 to 51, so the result always
        // lies between 0 and 2^52-1. The time reaches the result only through bits 32 to 51.
        ticks = ticks & 0xfffffffffffffL; // Keep the low 52 bits

        return ticks;
    }

    /**
     * Resets added, changed and deleted on the current client and on every answer group and answer
     * reachable from its root group. saveContext calls this right after updateChangeFlags has
     * copied those flags into ManagedObjectContext; clearing first would lose the pending changes.
     * Does nothing when there is no current client or root group.
     */
    public static void clearChangeFlags() {
        LogUtil.logInformation(MWLogSubType.Save, TAG,"clearChangeFlags()");

        Clients currentClient = App.CurrentClient;
        if (currentClient != null && currentClient.userObj != null) {
            DataLayerHelper.clearAnswerGroupChangeFlags(currentClient.userObj.answerGroups);
            currentClient.deleted = false;
            currentClient.changed = false;
            currentClient.added = false;
        }
    }

    /**
     * Recurses depth-first through child groups. Null child-group or answer lists are skipped, but
     * the list passed in must not be null.
     */
    private static void clearAnswerGroupChangeFlags(ArrayList<AnswerGroup> answerGroups) {
        for (AnswerGroup answerGroup : answerGroups) {
            answerGroup.deleted = false;
            answerGroup.changed = false;
            answerGroup.added = false;
            if (answerGroup.answerGroups != null) {
                DataLayerHelper.clearAnswerGroupChangeFlags(answerGroup.answerGroups);
            }
            if (answerGroup.answers != null) {
                for (Answer answer : answerGroup.answers) {
                    answer.deleted = false;
                    answer.changed = false;
                    answer.added = false;
                }
            }
        }
    }

    /**
     * Reads answers from the 'Lactation Health Details' group. A yes to 'are you pregnant?'
     * returns 0. Otherwise a yes to 'multiples?' maps the 'how many multiples' selection, so
     * "Triplets" gives 3. Every other case returns 1, including no answer, an unknown selection or
     * a no to multiples.
     */
    public static int getFetusCount() {
        //are you pregnant?
        Answer isPregnantAns = QuestionUtility.getAnswerForQuestionName("are you pregnant?", null, "Lactation Health Details");
        if (isPregnantAns != null && Bool.isTrue(isPregnantAns.getYesNo())) {
            return 0;
        } else {
            Answer areMultiplesAns = QuestionUtility.getAnswerForQuestionName("multiples?", null, "Lactation Health Details");

            if (areMultiplesAns != null && Bool.isTrue(areMultiplesAns.getYesNo())) {
                Answer multiplesCountAns = QuestionUtility.getAnswerForQuestionName("how many multiples", null, "Lactation Health Details");
                // Empty and whitespace-only selections are rejected before the string comparisons,
                // which are case-sensitive.
                if (multiplesCountAns != null && !TextUtils.isEmpty(multiplesCountAns.getComboSelection()) && !JavaUtil.isWhitespace(multiplesCountAns.getComboSelection())) {
                    if (multiplesCountAns.getComboSelection().equals("Twins"))
                        return 2;
                    if (multiplesCountAns.getComboSelection().equals("Triplets"))
                        return 3;
                    if (multiplesCountAns.getComboSelection().equals("Quadruplets"))
                        return 4;
                    if (multiplesCountAns.getComboSelection().equals("Quintuplets"))
                        return 5;
                    if (multiplesCountAns.getComboSelection().equals("Sextuplets"))
                        return 6;
                }
            }
            return 1;
        }
    }

    /**
     * Decides male, female or pregnant female from the 'gender' yes/no answer, where yes means
     * male. With no current client, a doula client, or a gender answer whose value is null, the
     * result is FemalePregnant. A no gives FemalePregnant when the client is flagged pregnant or
     * has a transfer or actual delivery date, and Female otherwise.
     */
    public static MWClientStatus getClientStatus() {
        Clients client = App.CurrentClient;
        if (client == null || client.getClientType() == MWClientType.MWClientTypeDoula) {
            return MWClientStatus.MWClientStatusFemalePregnant;
        }

        String basicElementsGroupName = GroupUtil.getBasicGroupName();
        Answer genderAnswer = QuestionUtility.getAnswerForQuestionName("gender", null, basicElementsGroupName);
        // A missing gender answer is created with the value no, so a client with no recorded
        // gender is treated as female from then on.
        if (genderAnswer == null) {
            //Create gender answer
            genderAnswer = createGender(basicElementsGroupName);
        }

        if (genderAnswer != null && genderAnswer.getYesNo() != null) {
            if (genderAnswer.getYesNo()) {
                return MWClientStatus.MWClientStatusMale;
            } else if (client.getIsPregnant() || client.getTransferDate() != null || client.getActualDeliveryDate() != null) {
                //Pregnant
                return MWClientStatus.MWClientStatusFemalePregnant;
            } else {
                //Not pregnant
                return MWClientStatus.MWClientStatusFemale;
            }
        } else {
            return MWClientStatus.MWClientStatusFemalePregnant;
        }
    }

    /**
     * Gets or creates the basic elements group at root level (null parent) and adds a 'gender'
     * answer set to false.
     */
    private static Answer createGender(String basicElementsGroupName) {
        AnswerGroup basicElements = QuestionUtility.getOrCreateAnswerGroup(basicElementsGroupName, null);
        Answer gender = QuestionUtility.createAnswerForQuestionName("gender", basicElements);
        gender.setYesNo(false);
        return gender;
    }

    /**
     * Null-safe: a null group counts as not new.
     */
    public static boolean isNew(AnswerGroup aGroup) {
        return aGroup != null && aGroup.isNew;
    }

    /**
     * Deletes the answer that the lookup finds for questionName in groupName, searching with no
     * parent group. The question is checked first, so an unknown question name deletes nothing.
     */
    public static void deleteAnswersForQuestionName(String questionName, String groupName) {
        Question question = QuestionUtility.getQuestionByName(questionName, groupName);
        if (question != null) {
            Answer ans = QuestionUtility.getAnswerForQuestionName(questionName, null, groupName);
            if (ans != null) {
                ManagedObjectUtil.deleteAnswer(ans);
            }
        }
    }

    /**
     * Turns all pending changes into transaction records. For an existing client, the tree's flags
     * are first moved into ManagedObjectContext and then cleared. If the context then has changes,
     * a client refresh transaction is queued ahead of the insert, delete and update transactions,
     * in that order. Any failure is logged and rethrown as MEHRException.
     */
    public static void saveContext() {
        try {
            LogUtil.logInformation(MWLogSubType.Save, TAG,"saveContext(): called");
            if (App.isExistingClient()) {
                DataLayerHelper.updateChangeFlags();
                DataLayerHelper.clearChangeFlags();
            }

            if (ManagedObjectContext.hasChanges()) {
                Clients client = App.CurrentClient;
                if (client != null && App.isExistingClient()) {
                    DataLayerHelper.createClientRefreshTransaction(client.uniqueID);
                }

                // --- Inserted ---
                LogUtil.logInformation(MWLogSubType.Save, TAG,"saveContext(): creating insert transactions");
                // Copies are taken so the lists stay stable while transactions are built, and
                // their sizes are passed to clearChangedObjects afterwards.
                List<ManagedObject> insertedObjects = ManagedObjectContext.getInsertedObjectsCopy();
                DataLayerHelper.createTransactions(MWActionType.MWActionTypeInsert, insertedObjects);

                // --- Deleted ---
                LogUtil.logInformation(MWLogSubType.Save, TAG,"saveContext(): creating delete transactions");
                List<ManagedObject> deletedObjects = ManagedObjectContext.getDeletedObjectsCopy();
                DataLayerHelper.createTransactions(MWActionType.MWActionTypeDelete, deletedObjects);

                // --- Updated ---
                LogUtil.logInformation(MWLogSubType.Save, TAG,"saveContext(): creating update transactions");
                List<ManagedObject> updatedObjects = ManagedObjectContext.getUpdatedObjectsCopy();
                DataLayerHelper.createTransactions(MWActionType.MWActionTypeUpdate, updatedObjects);

                // Runs only after all three transaction passes have finished, with the sizes of
                // the copies just processed.
                ManagedObjectContext.clearChangedObjects(insertedObjects.size(), updatedObjects.size(), deletedObjects.size());
            }

            LogUtil.logInformation(MWLogSubType.Save, TAG,"saveContext(): succeeded");
        } catch (Exception e) {
            String errorMessage = String.format("save context error : %s", e.getMessage());
            LogUtil.logError(TAG, "saveContext(): " + errorMessage);
            throw new MEHRException(errorMessage, e);
        }
    }


    /**
     * Picks one of four routes. It skips when a sync ran recently and forceSave is false. It syncs
     * with the server for an existing client, or while new-client data is being submitted. It
     * writes unsubmitted new-client data to a local file and starts the UPLOAD_MLOGS task.
     * Otherwise it does nothing. The skip and do-nothing routes send the after-save broadcast at
     * once. Exceptions go to errorHandler, not the caller.
     */
    public static void saveImpl(boolean forceSave, HandlesProgress progressHandler, HandlesError errorHandler) {
        try {
            if (!forceSave && App.syncRanRecently()) {
                LogUtil.logInformation(TAG, "saveImpl(): nothing to save");
                Broadcaster.sendPerformActionAfterSaveBroadcast();
            }
            else if (App.isExistingClient() || App.SubmittingNewClientData) {
                WebServiceUtil.normalSync(progressHandler, errorHandler);
            }
            else if (App.isUnsubmittedNewClient()) {
                LogUtil.logInformation(TAG, "saving new client data to local file");
                FileUtil.savePendingDataToFile();
                Task task = Task.getTask(Task.Name.UPLOAD_MLOGS);
                // The progress view shows the task's title before the task is handed to the
                // background runner.
                progressHandler.showProgressView(task.getProgressTitle());
                BackgroundTaskRunner.submitTask(task);
            }
            else {
                Broadcaster.sendPerformActionAfterSaveBroadcast();
            }
        }
        catch (Exception e) {
            errorHandler.handleError("An error occurred saving data.", e, TAG, "saveImpl()");
        }
    }

    /**
     * Writes practice-wide data (question groups, questions, and answer groups not tied to a
     * client) as one JSON array to the task's temp file. It then replaces the task's real file by
     * deleting the old one and renaming the temp file. Progress is reported at 10, 30, 50, 70 and
     * 90. On any exception, including a failed rename, it logs and returns false, and by then the
     * old file may already be deleted.
     */
    public static boolean savePracticeDataToFile(Task task, SharedPreferences sharedPreferences, ProgressHandler progressHandler) {
        MWLogger logger = WebServiceUtil.getLogger();
        logger.logDebug(MWLogSubType.Save, TAG, "savePracticeDataToFile(): started");

        String fileName = null; // for error logging
        try {
            // A missing handler is replaced by one built from the task's progress intent action,
            // so the progress calls below never work on null.
            if (progressHandler == null)
                progressHandler = new ProgressHandler(task.getProgressIntentAction(), 100);
            File tempFile = FileUtil.getTempFileForTask(task);
            fileName = tempFile.getName();

            // Removes any temp file left by an earlier interrupted run before writing again.
            FileUtil.deleteTempFile(tempFile);

            StringBuilder summary = new StringBuilder();
            // The ClientID pair must be the first element added to this array.
            // verifyClientIDInDataFile reads only the first name and value of the first object and
            // rejects the file otherwise.
            JSONArray jsonData = new JSONArray();

            // --- save clientID ---
            JSONUtil.addDataPairToJSONArray("ClientID", App.getClientUniqueID(), jsonData);
            summary.append("ClientID, ");

            progressHandler.updateProgress(10, "Preparing QuestionGroups", "");
            logger.logDebug(MWLogSubType.Save, TAG,"savePracticeDataToFile(): Preparing QuestionGroups");

            // --- save QuestionGroups ---
            JSONUtil.addDataPairToJSONArray("QuestionGroups", App.QuestionGroups.values(), jsonData);
            summary.append(App.QuestionGroups.size()).append(" QuestionGroups, ");

            progressHandler.updateProgress(30, "Preparing Questions", "");
            logger.logDebug(MWLogSubType.Save, TAG,"savePracticeDataToFile(): Preparing Questions");

            // Questions from every group are flattened into one array, so the file stores them
            // apart from their groups.
            JSONArray questionsJsonCollection = new JSONArray();
            for (QuestionGroup group : App.QuestionGroups.values()) {
                JSONUtil.convertAndAppendCollectionToJSONArray(group.questions, questionsJsonCollection);
            }
            JSONUtil.addDataPairToJSONArray("Questions", questionsJsonCollection, jsonData);
            summary.append(questionsJsonCollection.length()).append(" Questions, ");
            // The group and question counts are saved with commit, a synchronous write, before the
            // answers are gathered.
            sharedPreferences.edit()
                    .putInt("QuestionGroupCount", App.QuestionGroups.size())
                    .putInt("QuestionCount", questionsJsonCollection.length())
                    .commit();

            // --- save AnswerGroups ---
            // --- Get a filtered copy of App.AnswerGroups for just the Practice answer (exclude client-specific answers) ---
            progressHandler.updateProgress(50, "Preparing AnswerGroups & Answers", "");
            logger.logDebug(MWLogSubType.Save, TAG,"savePracticeDataToFile(): Preparing AnswerGroups & Answers");

            // The last saved AnswerCount sets the capacity of the answers list; with nothing
            // saved, three answers per group are assumed, so 200 groups give 600. It affects only
            // capacity, not content.
            int answerListSize = sharedPreferences.getInt("AnswerCount", App.AnswerGroups.size() * 3);
            List<AnswerGroup> validAnswerGroups = new ArrayList<>(App.AnswerGroups.size());
            List<Answer> validAnswers = new ArrayList<>(answerListSize);
            for (AnswerGroup group : App.AnswerGroups) {
                // Don't include groups which are at the user/client level or groups whose questions are at the client level.
                // A group whose question group did not resolve is kept with the client's data.
                if (group.questionGroupObj == null || group.questionGroupObj.groupName.equals("Users") ||
                        group.questionGroupObj.isClientLevel)
                    continue;

                // The skip test above is the exact complement of the keep test in
                // saveClientDataToFile, so each answer group goes into exactly one of the two
                // files.
                validAnswerGroups.add(group);
                validAnswers.addAll(group.answers);
            }

            JSONUtil.addDataPairToJSONArray("PracticeAnswerGroups", validAnswerGroups, jsonData);
            JSONUtil.addDataPairToJSONArray("PracticeAnswers", validAnswers, jsonData);
            summary.append(validAnswerGroups.size()).append(" AnswerGroups, and ")
                    .append(validAnswers.size()).append(" Answers");
            // AnswerCount is set to the practice answer count; saveClientDataToFile later reads
            // this value and stores it plus its own answer count.
            sharedPreferences.edit()
                    .putInt("AnswerGroupCount", App.AnswerGroups.size())
                    .putInt("AnswerCount", validAnswers.size())
                    .commit();

            progressHandler.updateProgress(70, "Saving to file", "");
            logger.logDebug(TAG, "savePracticeDataToFile(): Saving to practice data file: " + summary.toString());

            // The whole array is serialized in memory first, so the full JSON text is held at once
            // before writing.
            String practiceDataJsonString = jsonData.toString();
            // An InterruptedException from this pause is caught below, so an interrupt makes the
            // save return false.
            Thread.sleep(10L);
            FileUtil.saveStringToFile(practiceDataJsonString, tempFile, progressHandler, false);

            progressHandler.updateProgress(90, "Finalizing", "");

            File validFile = FileUtil.getFileForTask(task);
            fileName = validFile.getName();
            logger.logDebug(MWLogSubType.Save, TAG, "savePracticeDataToFile(): deleting old " + validFile.getName() + " file");
            // The valid file is replaced only after the temp file is fully written; a failed
            // rename throws, and the method returns false.
            FileUtil.deleteOldFile(validFile);
            logger.logDebug(MWLogSubType.Save, TAG, "savePracticeDataToFile(): renaming temp file " + tempFile.getName() + " to " + validFile.getName());
            if (!tempFile.renameTo(validFile)) {
                throw new MEHRException("Failed to rename temp file to file " + validFile.getName());
            }

            return true;
        } catch (Exception ex) {
            logger.logException(TAG, "savePracticeDataToFile(): Error saving practice data to file '" + fileName + "' - " + ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Uses the same temp-file-then-rename steps as savePracticeDataToFile. The array holds the
     * ClientID, the current client object, and only these answer groups with their answers:
     * client-level groups, groups under 'Users', and groups whose question group did not resolve.
     * Progress is reported at 10, 40, 65, 70 and 90. Any exception is logged and returns false.
     */
    public static boolean saveClientDataToFile(Task task, SharedPreferences sharedPreferences, ProgressHandler progressHandler) {
        String fileName = null; // for error logging
        MWLogger logger = WebServiceUtil.getLogger();
        logger.logDebug(MWLogSubType.Save, TAG, "saveClientDataToFile(): start");

        try {
            if (progressHandler == null)
                progressHandler = new ProgressHandler(task.getProgressIntentAction(), 100);

            File tempFile = FileUtil.getTempFileForTask(task);
            fileName = tempFile.getName();

            FileUtil.deleteTempFile(tempFile);

            StringBuilder summary = new StringBuilder();
            // As in the practice file, ClientID is added first because the file validator reads it
            // as the first property.
            JSONArray jsonData = new JSONArray();

            // --- save clientID ---
            JSONUtil.addDataPairToJSONArray("ClientID", App.getClientUniqueID(), jsonData);
            summary.append("ClientID, ");

            // --- save Client (object) ---
            progressHandler.updateProgress(10, "Preparing client record", "");
            logger.logDebug(MWLogSubType.Save, TAG, "saveClientDataToFile(): Preparing client record");

            JSONUtil.addDataPairToJSONArray("Client", App.CurrentClient, jsonData);
            summary.append("Client, ");

            // --- save AnswerGroups ---

            progressHandler.updateProgress(40, "Preparing AnswerGroups & Answers", "");
            logger.logDebug(MWLogSubType.Save, TAG,"saveClientDataToFile(): Preparing AnswerGroups & Answers");

            int answerListSize =  sharedPreferences.getInt("AnswerCount", App.AnswerGroups.size() * 3);
            List<AnswerGroup> validAnswerGroups = new ArrayList<>(App.AnswerGroups.size());
            List<Answer> validAnswers = new ArrayList<>(answerListSize);

            // Keeps exactly the groups that the practice save skips.
            for (AnswerGroup group : App.AnswerGroups) {
                if (group.questionGroupObj == null || group.questionGroupObj.groupName.equals("Users")
                    || group.questionGroupObj.isClientLevel) {
                    validAnswerGroups.add(group);
                    validAnswers.addAll(group.answers);
                }
            }

            JSONUtil.addDataPairToJSONArray("ClientAnswerGroups", validAnswerGroups, jsonData);
            JSONUtil.addDataPairToJSONArray("ClientAnswers", validAnswers, jsonData);
            summary.append(validAnswerGroups.size()).append(" AnswerGroups, and ")
                    .append(validAnswers.size()).append(" Answers");
            // Stores the value read above plus this save's answer count. With no saved value, that
            // is the three-per-group estimate plus the count.
            sharedPreferences.edit()
                    .putInt("AnswerCount", answerListSize + validAnswers.size())
                    .commit();

            progressHandler.updateProgress(65, "Preparing User Preferences", "");
            logger.logDebug(MWLogSubType.Save, TAG, "saveClientDataToFile(): Preparing User Preferences");

            progressHandler.updateProgress(70, "Saving to file", "");

            logger.logDebug(TAG, "saveClientDataToFile(): Saving to client data file: " + summary.toString());

            String clientDataJsonString = jsonData.toString();
            FileUtil.saveStringToFile(clientDataJsonString, tempFile, progressHandler, false);

            progressHandler.updateProgress(90, "Finalizing", "");

            File validFile = FileUtil.getFileForTask(task);
            fileName = validFile.getName();
            logger.logDebug(MWLogSubType.Save, TAG, "saveClientDataToFile(): deleting old " + validFile.getName() + " file");
            FileUtil.deleteOldFile(validFile);
            logger.logDebug(MWLogSubType.Save, TAG, "saveClientDataToFile(): renaming temp file " + tempFile.getName() + " to " + validFile.getName());
            if (!tempFile.renameTo(validFile)) {
                throw new MEHRException("Failed to rename temp file to file " + validFile.getName());
            }

            return true;
        } catch (Exception ex) {
            logger.logException(TAG, "saveClientDataToFile(): Error saving client data to file '" + fileName + "' - " + ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Reports whether the current client, or any top-level answer group or its answers, carries a
     * pending flag. Only the client's changed flag is read, and nested child groups are not
     * visited. The do-while(false) block lets each check leave early with break; once flagsExist
     * is true it stays true.
     */
    public static boolean hasChangeFlags() {
        boolean flagsExist = false;

        Clients currentClient = App.CurrentClient;
        do {
            if (currentClient == null || currentClient.userObj == null) {
                break;
            }

            if (currentClient.changed) {
                flagsExist = true;
                break;
            }

            for (AnswerGroup answerGroup : currentClient.userObj.answerGroups) {
                if (answerGroup.added || answerGroup.changed || answerGroup.deleted) {
                    flagsExist = true;
                    break;
                }

                // This break leaves only the answers loop; the outer loop goes on, but the result
                // is already true.
                for (Answer answer : answerGroup.answers) {
                    if (answer.added || answer.changed || answer.deleted) {
                        flagsExist = true;
                        break;
                    }
                }
            }
        }
        while (false);

        if (App.LogToConsole) Log.d(TAG, "hasChangeFlags(): " + flagsExist);
        return flagsExist;
    }

    /**
     * Walks the current client's tree and registers each flagged group and answer with
     * ManagedObjectContext, then registers the client as updated if its changed flag is set. The
     * client's own flags stay set here and are reset later by clearChangeFlags, which must run
     * after this.
     */
    private static void updateChangeFlags() {
        Clients currentClient = App.CurrentClient;
        if (currentClient == null || currentClient.userObj == null)
            return;
        DataLayerHelper.processAnswerGroups(currentClient.userObj.answerGroups);

        if (currentClient.changed) {
            ManagedObjectContext.addUpdatedObject(currentClient);
        }
    }

    /**
     * Each object is classed as follows. Added and not deleted becomes an insert. Changed only
     * becomes an update. Deleted and not added becomes a delete. Added and deleted together
     * produce nothing. For example, an answer with added and changed both true is inserted, not
     * updated. Flags are reset at once, and child groups are handled after their parent, so a
     * parent's insert is registered first.
     */
    private static void processAnswerGroups(ArrayList<AnswerGroup> answerGroups) {
        for (AnswerGroup answerGroup : answerGroups) {
            if (answerGroup.added && !answerGroup.deleted) {
                ManagedObjectContext.addInsertedObject(answerGroup);
            }
            if (!answerGroup.added && answerGroup.changed && !answerGroup.deleted) {
                ManagedObjectContext.addUpdatedObject(answerGroup);
            }
            if (answerGroup.deleted && !answerGroup.added) {
                ManagedObjectContext.addDeletedObject(answerGroup);
            }
            answerGroup.deleted = false;
            answerGroup.changed = false;
            answerGroup.added = false;

            if (answerGroup.answerGroups != null) {
                DataLayerHelper.processAnswerGroups(answerGroup.answerGroups);
            }
            if (answerGroup.answers != null) {
                for (Answer answer : answerGroup.answers) {
                    if (answer.added && !answer.deleted) {
                        ManagedObjectContext.addInsertedObject(answer);
                    }
                    if (!answer.added && answer.changed && !answer.deleted) {
                        ManagedObjectContext.addUpdatedObject(answer);
                    }
                    if (answer.deleted && !answer.added) {
                        ManagedObjectContext.addDeletedObject(answer);
                    }
                    answer.deleted = false;
                    answer.changed = false;
                    answer.added = false;
                }
            }
        }
    }

    /**
     * Queues a refresh transaction keyed by the client's ID with object name "3", the same name
     * createTransaction gives Clients objects. It carries no details or data. byID is the root
     * group's ID when a current client with a root group exists.
     */
    private static void createClientRefreshTransaction(long clientID) {
        TransactionEntry newTransaction = new TransactionEntry();
        newTransaction.uniqueID = clientID;
        newTransaction.objectName = "3";
        newTransaction.actionType = MWActionType.MWActionTypeRefresh.getId();
        newTransaction.createdDate = new Date();
        if (App.CurrentClient != null && App.CurrentClient.userObj != null) {
            newTransaction.byID = App.CurrentClient.userObj.uniqueID;
        }

        ManagedObjectContext.addTransactionObject(newTransaction);
    }

    /**
     * Only Answer, AnswerGroup, Clients, QuestionGroup and Question objects get transactions;
     * other types in the list are passed over. Null or empty lists do nothing.
     */
    private static void createTransactions(MWActionType actionType, List<ManagedObject> managedObjects) {
        if (managedObjects != null && managedObjects.size() > 0) {
            for (ManagedObject obj : managedObjects) {
                if (obj instanceof Answer ||
                        obj instanceof AnswerGroup ||
                        obj instanceof Clients ||
                        obj instanceof QuestionGroup ||
                        obj instanceof Question) {
                    DataLayerHelper.createTransaction(actionType, obj);
                }
            }
        }
    }

    /**
     * Maps the object type to its transaction name ("1" Answer, "2" AnswerGroup, "3" Clients, "7"
     * QuestionGroup, "8" Question) and writes one record. A delete then cascades delete records to
     * everything under a deleted client or group. An insert or update instead queues any attached
     * image or PDF file for upload.
     */
    private static void createTransaction(MWActionType actionType, ManagedObject obj) {
        String objectName;
        if (obj instanceof Answer) {
            // This should never happen, but check just the same...
            Answer objAnswer = (Answer) obj;
            // An Answer without its question, or a group without its question group, is skipped
            // because the details and upload checks further on read through those links.
            if (objAnswer.questionObj == null) {
                if (App.LogToConsole) Log.d(TAG, "createTransaction()" + String.format(": ignoring Answer : %d, %d",
                        actionType.getId(), objAnswer.uniqueID));

                return;
            }
            objectName = "1";
        }
        else if (obj instanceof AnswerGroup) {
            // This should never happen, but check just the same...
            AnswerGroup answerGroup = (AnswerGroup) obj;
            if (answerGroup.questionGroupObj == null) {
                if (App.LogToConsole) Log.d(TAG, "createTransaction()" + String.format(": ignoring AnswerGroup : %d, %d",
                        actionType.getId(), answerGroup.uniqueID));

                return;
            }
            objectName = "2";
        }
        else if (obj instanceof Clients) {
            objectName = "3";
        }
        else if (obj instanceof QuestionGroup) {
            objectName = "7";
        }
        else if (obj instanceof Question) {
            objectName = "8";
        }
        else {
            objectName = "?"; // This should never happen!
            LogUtil.logWarning(TAG, "createTransaction(): WARNING - unexpected ManagedObject subclass: " + obj.getClass().getSimpleName());
        }

        DataLayerHelper.createTransactionRecord(obj, objectName, actionType);

        if (actionType == MWActionType.MWActionTypeDelete) {
            // Create a delete transaction record for each answer and answer group being deleted from the data store as a result of this delete transaction.
            if (obj instanceof Clients) {
                // Deleting a client also writes a delete record for its root 'Users' group, then
                // one for every answer and nested group beneath it.
                AnswerGroup parentGroup = ((Clients) obj).userObj;

                DataLayerHelper.createTransactionRecord(parentGroup, "2", MWActionType.MWActionTypeDelete);
                DataLayerHelper.deleteAnswerGroup(parentGroup);
            }

            if (obj instanceof AnswerGroup) {
                AnswerGroup deletedGroup = (AnswerGroup) obj;
                DataLayerHelper.deleteAnswerGroup(deletedGroup);
            }
        }
        else {
            if (obj instanceof Clients) {
                // The client photo is treated as a URL; a null photo queues nothing.
                DataLayerHelper.addToFileUploadListIfApplicable(obj, ((Clients) obj).getClientPhoto());

            } else if (obj instanceof Answer) {
                Answer objAnswer = (Answer) obj;
                // Operator precedence reads this as (hasPhoto and no saveToLocation) or (the
                // question named 'fields' with a non-empty thumbnail); either way the thumbnail
                // URL is used. Otherwise a question with hasDataBlob sends its PDF URL, and an
                // answer that matches neither queues no file.
                if (Bool.isTrue(objAnswer.questionObj.hasPhoto) && TextUtils.isEmpty(objAnswer.questionObj.saveToLocation)
                        || (objAnswer.questionObj.questionName.equals("fields") && !TextUtils.isEmpty(objAnswer.getThumbNailImage()))) {
                    // This answer has an image blob
                    DataLayerHelper.addToFileUploadListIfApplicable(obj, URLHelper.fixImageURL(objAnswer.getThumbNailImage()));

                } else if (Bool.isTrue(objAnswer.questionObj.hasDataBlob)) {
                    // This answer has a PDF blob
                    DataLayerHelper.addToFileUploadListIfApplicable(obj, URLHelper.fixPDFURLString(objAnswer.getDataBlob()));

                }
            }
        }
    }

    /**
     * Builds one TransactionEntry from the object's ID, the given name and action, a timestamp,
     * the current client's root group ID as byID, a details string and the object's JSON data,
     * then adds it to ManagedObjectContext. clientID is set only for names "1" and "2", where obj
     * must be an Answer or AnswerGroup, or the cast throws. A JSONException becomes MEHRException,
     * and no record is added.
     */
    public static void createTransactionRecord(ManagedObject obj, String objectName, MWActionType actionType) {
        TransactionEntry newTransaction = new TransactionEntry();
        newTransaction.uniqueID = obj.uniqueID;
        newTransaction.objectName = objectName;
        newTransaction.actionType = actionType.getId();
        newTransaction.createdDate = new Date();
        if (App.CurrentClient != null && App.CurrentClient.userObj != null) {
            newTransaction.byID = App.CurrentClient.userObj.uniqueID;
        }

        if (objectName.equals("1")) {
            newTransaction.clientID = ((Answer) obj).clientID;
        }
        else if (objectName.equals("2")) {
            newTransaction.clientID = ((AnswerGroup) obj).clientID;
        }

        newTransaction.details = DataLayerHelper.getDetailsForObject(obj, newTransaction.objectName);

        try {
            newTransaction.data = obj.toJSONForDataProperty();
        }
        catch (JSONException e) {
            throw new MEHRException(e.getMessage(), e);
        }

        ManagedObjectContext.addTransactionObject(newTransaction);

        if (App.LogToConsole) Log.d(TAG, "createTransactionRecord()" + String.format(Locale.US, ": createTransactionRecord : %s, %s, %d, %d, %s, %s, %d",
                newTransaction.details,
                newTransaction.objectName,
                newTransaction.uniqueID,
                newTransaction.actionType,
                DateTimeUtil.toShortDateString(newTransaction.createdDate),
                newTransaction.data,
                newTransaction.byID));

    }

    /**
     * Builds a short label: group-question for answers, group-name for answer groups, first-last
     * for clients, group-title for question groups, the question name for questions, and a single
     * space for any other name. Null parts go through parenthesizeNullString. Example: a 'gender'
     * answer in group 'Users' gives "Users-gender". Any exception is logged and yields "*error
     * generating*", so record creation carries on.
     */
    private static String getDetailsForObject(ManagedObject obj, String objectType) {
        try {
            String details = "";
            if (objectType.equals("1")) {
                Answer objAnswer = (Answer) obj;
                String questionName = JSONUtil.parenthesizeNullString(objAnswer.questionObj.questionName);
                details = String.format("%s-%s", JSONUtil.parenthesizeNullString(objAnswer.questionObj.questionGroupObj.groupName), questionName);
            }
            else if (objectType.equals("2")) {
                AnswerGroup objAnswerGroup = (AnswerGroup) obj;
                String answerGroupName = JSONUtil.parenthesizeNullString(objAnswerGroup.getName());
                details = String.format("%s-%s", JSONUtil.parenthesizeNullString(objAnswerGroup.questionGroupObj.groupName), answerGroupName);
            }
            else if (objectType.equals("3")) {
                Clients objClient = (Clients) obj;
                details = String.format("%s-%s", JSONUtil.parenthesizeNullString(objClient.getFirstName()), JSONUtil.parenthesizeNullString(objClient.getLastName()));
            }
            else if (objectType.equals("7")) {
                QuestionGroup objQuestionGroup = (QuestionGroup) obj;
                details = String.format("%s-%s", JSONUtil.parenthesizeNullString(objQuestionGroup.groupName), JSONUtil.parenthesizeNullString(objQuestionGroup.titleText));
            }
            else if (objectType.equals("8")) {
                Question objQuestion = (Question) obj;
                details = JSONUtil.parenthesizeNullString(objQuestion.questionName);
            }
            else {
                details = " ";
            }
            return details;
        }
        catch (Exception ex) {
            String logMsg = "getDetailsForObject(): Error getting details for object id " + obj.uniqueID + ", object type " + objectType;
            LogUtil.logException(TAG, logMsg, ex);
            return "*error generating*";
        }
    }

    /**
     * Queues the local file behind urlString for upload only when all of these hold: the URL is
     * non-null, the file named by the URL exists locally, the URL text contains the object's
     * unique ID, and that filename is not already queued. Each failed condition is at most logged
     * to the console, so missing files, foreign URLs and duplicates are dropped without error.
     */
    private static void addToFileUploadListIfApplicable(ManagedObject managedObject, String urlString) {
        if (urlString == null) return;

        String filename = URLHelper.getFilenameFromURL(urlString);
        File file = FileUtil.getFileByFilename(filename);
        String uniqueIDStr = Long.toString(managedObject.uniqueID);
        if (!file.exists()) {
            if (App.LogToConsole)
                Log.w(TAG, "addToFileUploadListIfApplicable(): Warning - file " + filename + " does not exist - not added to file upload list");

        } else if (!urlString.contains(uniqueIDStr)) {
            if (App.LogToConsole)
                Log.i(TAG, "addToFileUploadListIfApplicable(): urlString does not contain managedObject.uniqueID so file not added - " +
                        "managedObject.className=" + managedObject.getClass().getSimpleName() + ", uniqueID=" + uniqueIDStr + ", urlString=" + urlString);

        } else if (!ManagedObjectContext.hasFileToBeUploaded(filename)) {
            ManagedObjectContext.addFileToBeUploaded(new FileToUpload(filename,
                    managedObject.getClass().getSimpleName(),
                    managedObject.uniqueID));
        }
    }

    /**
     * Writes delete records for every answer and, recursively, every child group and its contents.
     * The group passed in gets no record here, so callers write that one themselves first. Both of
     * its lists must be non-null.
     */
    private static void deleteAnswerGroup(AnswerGroup answerGroup) {
        // Create a delete transaction record for each answer and answer group being deleted from the data store.
        for (Answer answer : answerGroup.answers) {
            DataLayerHelper.createTransactionRecord(answer, "1", MWActionType.MWActionTypeDelete);
        }

        for (AnswerGroup group : answerGroup.answerGroups) {
            DataLayerHelper.createTransactionRecord(group, "2", MWActionType.MWActionTypeDelete);
            DataLayerHelper.deleteAnswerGroup(group);
        }
    }

    /**
     * Finds the 'document category' question of the 'Document Templates' group, collects the
     * standard document answer groups, sorts them, and converts them to FileDataEntity objects.
     * Throws MEHRException when that question is missing.
     */
    public static List<FileDataEntity> getStandardTemplates() {
        if (App.LogToConsole) Log.d(TAG, "getStandardTemplates()");
        List<FileDataEntity> foundStandardTemplates;
        Question documentCategoryQuestion = QuestionUtility.getQuestionByName("document category", "Document Templates");
        if (documentCategoryQuestion != null) {
            List<AnswerGroup> templates = DataLayerHelper.getStandardTemplateAnswerGroups(documentCategoryQuestion.questionGroupObj, documentCategoryQuestion);

            // Reverse Alphabetical Sort by Template name, then alphabetical sort by document category name
            Collections.sort(templates, new Comparator<AnswerGroup>() {
                @Override
                public int compare(AnswerGroup t1, AnswerGroup t2) {

                    // Null groups and groups without a name sort last. Names compare in reverse,
                    // so "Zinc" comes before "Apple". Equal names then sort by category ascending,
                    // with a null category first.
                    boolean hasNoName1 = t1 == null || t1.getName() == null;
                    boolean hasNoName2 = t2 == null || t2.getName() == null;

                    if (hasNoName1 && hasNoName2) return 0;
                    if (hasNoName1) return 1;
                    if (hasNoName2) return -1;

                    int nameCompare = t2.getName().compareTo(t1.getName());
                    if (nameCompare != 0)
                        return nameCompare;

                    String cat1 = t1.getCategory();
                    String cat2 = t2.getCategory();

                    if (cat1 == null && cat2 == null) return 0;
                    if (cat1 == null) return -1;
                    if (cat2 == null) return 1;

                    return cat1.compareTo(cat2);
                }
            });

            foundStandardTemplates = DataLayerHelper.createStandardTemplateDataEntities(templates);
        }
        else {
            throw new MEHRException("Question 'document category' does not exist");
        }

        return foundStandardTemplates;
    }

    /**
     * Returns the answer groups of the given question group, filtered in place to those named
     * "Standard Documents" that match the app's client type. The question parameter is the one
     * whose combo selection is compared; getStandardTemplates passes 'document category'. Under
     * IsMDoula, a yes 'isLocked' answer also removes the group. Returns null when the lookup does.
     */
    private static List<AnswerGroup> getStandardTemplateAnswerGroups(QuestionGroup currentQuestionGroup, Question clientTypeQuestionObj) {
        boolean isMDoula = App.IsMDoula;
        Question isLockedQuestionObj = (isMDoula) ? QuestionUtility.getQuestionByName("isLocked", "Document Templates") : null;
        List<AnswerGroup> standardTemplateAnswerGroups = QuestionUtility.getAnswerGroups(currentQuestionGroup, null);
        if (standardTemplateAnswerGroups != null) {
            Iterator<AnswerGroup> it = standardTemplateAnswerGroups.iterator();
            while (it.hasNext()) {
                AnswerGroup answerGroup = it.next();
                if (answerGroup.getName() != null && answerGroup.getName().equals("Standard Documents")) {

                    // Keep only unlocked templates whose client type fits the app
                    boolean isLocked = false;
                    boolean isMatch = false;
                    for (Answer answer : answerGroup.answers) {
                        // The lock check runs only under IsMDoula, and that flag also keeps the
                        // scan going after a match so a later lock answer is still seen. Otherwise
                        // the loop stops at the first match.
                        if (isMDoula && answer.questionObj == isLockedQuestionObj && Bool.isTrue(answer.getYesNo())) {
                            isLocked = true;
                            break;
                        }
                        // Matching: IsMDoula needs "Doula Client", IsMLC needs "Lactation Client",
                        // and with neither flag any non-null selection matches.
                        if (answer.questionObj == clientTypeQuestionObj && answer.getComboSelection() != null
                                && ((App.IsMDoula && answer.getComboSelection().equals("Doula Client"))
                                || (App.IsMLC && answer.getComboSelection().equals("Lactation Client"))
                                || (!App.IsMDoula && !App.IsMLC))) {
                            isMatch = true;
                            if (!isMDoula)
                                break;
                        }
                    }

                    if (isLocked || !isMatch)
                        it.remove();
                }
                else {
                    // Groups with any other name, or with no name, are removed.
                    it.remove();
                }
            }
        }
        return standardTemplateAnswerGroups;
    }

    /**
     * Converts each group whose 'isStandard' answer is yes and whose 'isLocked' answer is not yes
     * into a FileDataEntity. fileName, fileSize and pdfThumbNail answers are required; a missing
     * one throws MEHRException and no list is returned. documentGroup and documentCategory are
     * copied only when non-empty. An empty input gives an empty list, and a null input throws
     * IllegalArgumentException.
     */
    private static List<FileDataEntity> createStandardTemplateDataEntities(List<AnswerGroup> standardTemplateAnswerGroups) {
        if (standardTemplateAnswerGroups == null)
            throw new IllegalArgumentException("standardTemplateAnswerGroups is null");

        List<FileDataEntity> standardTemplates = new ArrayList<>();

        if (standardTemplateAnswerGroups.size() > 0) {
            // The seven question lookups happen once per call, not once per group.
            Question fileNameQuestion = QuestionUtility.getQuestionByName("fileName", "Document Templates");
            Question isStandardQuestion = QuestionUtility.getQuestionByName("isStandard", "Document Templates");
            Question fileSizeQuestion = QuestionUtility.getQuestionByName("fileSize", "Document Templates");
            Question documentGroupQuestion = QuestionUtility.getQuestionByName("documentGroup", "Document Templates");
            Question isLockedQuestion = QuestionUtility.getQuestionByName("isLocked", "Document Templates");
            Question documentCategoryQuestion = QuestionUtility.getQuestionByName("document category", "Document Templates");
            Question pdfThumbNailQuestion = QuestionUtility.getQuestionByName("pdfThumbNail", "Document Templates");

            for (AnswerGroup answerGroup : standardTemplateAnswerGroups) {
                Answer isStandardAnswer = QuestionUtility.getAnswerForQuestion(isStandardQuestion, answerGroup);
                if (isStandardAnswer != null && !Bool.isNullOrFalse(isStandardAnswer.getYesNo())) {
                    Answer isLockedAnswer = QuestionUtility.getAnswerForQuestion(isLockedQuestion, answerGroup);
                    if (isLockedAnswer != null && Bool.isTrue(isLockedAnswer.getYesNo())) {
                        continue;
                    }
                    FileDataEntity standardTemplate = new FileDataEntity();
                    Answer fileNameAnswer = QuestionUtility.getAnswerForQuestion(fileNameQuestion, answerGroup);
                    if (fileNameAnswer != null) {
                        standardTemplate.fileName = fileNameAnswer.getComment();
                    } else {
                        throw new MEHRException("fileNameAnswer is null for document template AnswerGroup " + answerGroup.uniqueID);
                    }
                    standardTemplate.categoryKey = answerGroup.getCategory();
                    standardTemplate.answerGroupName = answerGroup.getName();

                    Answer documentGroupAnswer = QuestionUtility.getAnswerForQuestion(documentGroupQuestion, answerGroup);
                    if (documentGroupAnswer != null && !TextUtils.isEmpty(documentGroupAnswer.getComment())) {
                        standardTemplate.documentGroup = documentGroupAnswer.getComment();
                    }

                    Answer documentCategoryAnswer = QuestionUtility.getAnswerForQuestion(documentCategoryQuestion, answerGroup);
                    if (documentCategoryAnswer != null && !TextUtils.isEmpty(documentCategoryAnswer.getComboSelection())) {
                        standardTemplate.documentCategory = documentCategoryAnswer.getComboSelection();
                    }

                    Answer fileSizeAnswer = QuestionUtility.getAnswerForQuestion(fileSizeQuestion, answerGroup);
                    if (fileSizeAnswer != null) {
                        standardTemplate.fileSize = Util.getValueOrDefault(fileSizeAnswer.getNumber());
                    } else {
                        throw new MEHRException("fileSizeAnswer is null for document template AnswerGroup " + answerGroup.uniqueID);
                    }
                    Answer pdfThumbNailAnswer = QuestionUtility.getAnswerForQuestion(pdfThumbNailQuestion, answerGroup);
                    if (pdfThumbNailAnswer != null) {
                        standardTemplate.pdfThumbNail = pdfThumbNailAnswer.getThumbNailImage();
                    } else {
                        throw new MEHRException("pdfThumbNailAnswer is null for document template AnswerGroup " + answerGroup.uniqueID);
                    }
                    // The entity reuses the answer group's unique ID and is tagged as coming from
                    // templates.
                    standardTemplate.uniqueID = answerGroup.uniqueID;
                    standardTemplate.fileSource = MWFileSource.MWFileSource_Templates;
                    standardTemplates.add(standardTemplate);
                }
            }
        }
        if (App.LogToConsole)
            Log.d(TAG, "createStandardTemplateDataEntities(): found " + standardTemplates.size() + " standard templates");

        return standardTemplates;
    }

    /**
     * Removes both saved JSON snapshots and the practice PDF and image files.
     */
    public static void deletePracticeData() {
        FileUtil.deleteSavedPracticeDataFile();
        FileUtil.deleteSavedClientDataFile();
        FileUtil.deletePracticePDFAndImageFiles();
    }

    /**
     * Deletes the files in the new client file directory and clears the pending transaction objects.
     */
    public static void deleteNewClientData() {
        FileUtil.deleteNewClientFiles();
        // The pending transactions are cleared together with the files, so nothing stays queued
        // for the discarded new client.
        ManagedObjectContext.clearTransactionObjects();
    }

    /**
     * Stamps the current time on the 'last logoff' answer in the 'Users' group, creating the
     * answer if needed. It registers the answer with ManagedObjectContext directly, as inserted if
     * its added flag is set and as updated otherwise, so a following saveContext sees it among the
     * changes.
     */
    public static void updateLastLogoff() {
        if (App.LogToConsole) Log.d(TAG, "updateLastLogoff()");
        Question lastLogoffQuestion = QuestionUtility.getQuestionByName("last logoff", "Users");
        if (lastLogoffQuestion == null) {
            // Warn instead of throwing a null-pointer exception,
            // so the user doesn't get a crash when they log out.
            LogUtil.logWarning(TAG, "updateLastLogoff(): Warning - Question 'last logoff' could not be retrieved - updated skipped");
        }
        else {
            Answer lastLogoffAnswer = QuestionUtility.getOrCreateAnswerForQuestion(lastLogoffQuestion, null);
            if (lastLogoffAnswer != null) {
                lastLogoffAnswer.setDateTime(new Date());

                if (lastLogoffAnswer.added) {
                    ManagedObjectContext.addInsertedObject(lastLogoffAnswer);
                }
                else {
                    ManagedObjectContext.addUpdatedObject(lastLogoffAnswer);
                }
            }
            else {
                LogUtil.logError(TAG, "updateLastLogoff(): Error - Could not get or create 'last logoff' Answer");
            }
        }
    }

    /**
     * Returns the primary care answer's combo selection from the current client's other-info
     * group. Returns null when there is no client, no question name for this app and client type,
     * no such group, no answer, or an empty selection.
     */
    public static String getPrimaryCareProviderName() {
        if (App.CurrentClient == null) return null;

        // Get the client's primary midwife/caregiver
        String primaryCareProviderQuestionName = getPrimaryCareProviderQuestionName();
        if (primaryCareProviderQuestionName == null) return null;

        AnswerGroup otherInfoAnswerGroup = QuestionUtility.getAnswerGroup(GroupUtil.getOtherInfoGroupName(), App.CurrentClient.userObj);
        if (otherInfoAnswerGroup == null) return null;

        // The lookup uses the found group's own question group name, so the answer is searched
        // within that specific group.
        Answer primaryCareAnswer = QuestionUtility.getAnswerForQuestionName(primaryCareProviderQuestionName, otherInfoAnswerGroup, otherInfoAnswerGroup.questionGroupObj.groupName);

        return primaryCareAnswer != null && !TextUtils.isEmpty(primaryCareAnswer.getComboSelection()) ? primaryCareAnswer.getComboSelection() : null;
    }

    /**
     * Chooses the question name by the first rule that matches. Lactation comes first (IsMLC, or a
     * lactation client under IsMaia or IsMHealthCare), then doula (IsMDoula or a doula client),
     * then IsMaia, then IsMHealthCare; otherwise null. Example: under IsMaia, a doula client gets
     * 'primary doula' and an unspecified client gets 'primary midwife'.
     */
    private static String getPrimaryCareProviderQuestionName() {
        String questionName=null;

        if (App.IsMLC || (App.CurrentClient != null && App.CurrentClient.getClientType() == MWClientType.MWClientTypeLactation && (App.IsMaia || App.IsMHealthCare)))
            questionName = "primary lactation consultant";

        else if (App.IsMDoula || (App.CurrentClient != null && App.CurrentClient.getClientType() == MWClientType.MWClientTypeDoula))
            questionName = "primary doula";

        else if (App.IsMaia)
            questionName = "primary midwife";

        else if (App.IsMHealthCare)
            questionName = "primary caregiver";

        return questionName;
    }

    /**
     * The same check with no prefix on its log lines.
     */
    public static boolean validatePracticeFiles() {
        return validatePracticeFiles("");
    }

    /**
     * Checks the saved practice and client data files in stages: existence, non-zero length, then
     * a leading ClientID equal to the current session's. The first failing check skips the rest;
     * its helper has already logged why, and false is returned. When both files are missing, only
     * a debug line is written instead of the per-file error.
     */
    public static boolean validatePracticeFiles(String preLogInfo) {
        MWLogger logger = WebServiceUtil.getLogger();
        logger.logDebug(MWLogSubType.Save, TAG, preLogInfo + "validatePracticeFiles()");

        File practiceDataFile = FileUtil.getSavedPracticeDataFile();
        File clientDataFile = FileUtil.getSavedClientDataFile();

        boolean filesSeemValid = true;

        if (!practiceDataFile.exists() && !clientDataFile.exists()) {
            filesSeemValid = false;
            logger.logDebug(TAG, preLogInfo + "validatePracticeFiles(): Practice files do not exist on this device.");
        }

        if (filesSeemValid) filesSeemValid = verifyDataFileExists(practiceDataFile, preLogInfo);
        if (filesSeemValid) filesSeemValid = verifyDataFileExists(clientDataFile, preLogInfo);

        if (filesSeemValid) filesSeemValid = verifyDataFileIsNotEmpty(practiceDataFile, preLogInfo);
        if (filesSeemValid) filesSeemValid = verifyDataFileIsNotEmpty(clientDataFile, preLogInfo);

        if (filesSeemValid) filesSeemValid = verifyClientIDInDataFile(practiceDataFile, preLogInfo);
        if (filesSeemValid) filesSeemValid = verifyClientIDInDataFile(clientDataFile, preLogInfo);

        return filesSeemValid;
    }

    private static boolean verifyDataFileExists(File dataFile, String preLogInfo) {
        if (dataFile.exists())
            return true;

        String errorMsg = preLogInfo + "verifyDataFileExists(): Error - data file '" + dataFile.getName() + "' is missing";
        WebServiceUtil.getLogger().logError(TAG, errorMsg);
        return false;
    }

    private static boolean verifyDataFileIsNotEmpty(File dataFile, String preLogInfo) {
        if (dataFile.length() > 0)
            return true;

        String errorMsg = preLogInfo + "verifyDataFileIsNotEmpty(): Error - data file '" +
                dataFile.getName() + "' is empty";
        WebServiceUtil.getLogger().logError(TAG, errorMsg);
        return false;
    }

    /**
     * Compares the first property of the file with the current client ID. A different first name
     * logs an error and a different ID logs a warning. Any parse or I/O error is logged as an
     * exception. Each of these returns false. The reader is closed in finally, and a failure to
     * close it is only logged.
     */
    private static boolean verifyClientIDInDataFile(File dataFile, String preLogInfo) {

        MWLogger logger = WebServiceUtil.getLogger();

        JsonReader reader = null;
        try {
            // Read only the first property of the file (the ClientID) with android.util.JsonReader
            reader = new JsonReader(new InputStreamReader(new FileInputStream(dataFile), "UTF-8"));
            reader.beginArray();
            reader.beginObject();
            String propName = reader.nextName();
            if (!propName.equals("ClientID")) {
                String errorMsg = preLogInfo + "verifyClientIDInDataFile(): ClientID property not found in " + dataFile.getName();
                logger.logError(TAG, errorMsg);
                return false;
            }

            // A value that cannot be read as a long throws and is handled by the catch below.
            long clientID = reader.nextLong();

            if (clientID != App.getClientUniqueID()) {
                String errorMsg = preLogInfo + "verifyClientIDInDataFile(): ClientID (" + clientID + ") in data file does not match ClientID (" + App.getClientUniqueID() + ") of current session.";
                logger.logWarning(TAG, errorMsg);
                return false;
            }

            return true;
        }
        catch (Exception e) {
            String errorMsg = preLogInfo + "verifyClientIDInDataFile(): Error reading ClientID from data file '" + dataFile.getName() + "' - " + e.getMessage();
            logger.logException(TAG, errorMsg, e, true);
            return false;
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    LogUtil.logException(TAG, preLogInfo + "verifyClientIDInDataFile(): Error closing JsonReader - " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * The tab name, next login activity and chat sound are stored per client by adding the
     * client's unique ID to the key. Failures are logged and otherwise ignored, and commit writes
     * synchronously.
     */
    public static void saveCurrentTabName() {
        try { Store.getStore().edit().putString("CurrentTabName_" + App.getClientUniqueID(), App.CurrentTabName).commit(); }
        catch (Exception ex) { LogUtil.logException(TAG, "saveCurrentTabName(): Error - " + ex.getMessage(), ex); }
    }

    public static void saveNextLoginActivity(String activityName) {
        try { Store.getStore().edit().putString("NextLoginActivity_" + App.getClientUniqueID(), activityName).commit(); }
        catch (Exception ex) { LogUtil.logException(TAG, "saveNextLoginActivity(): Error - " + ex.getMessage(), ex); }
    }

    /**
     * This key has no client ID in it, so one suffix value is shared by every client on the
     * device.
     */
    public static void saveChatNoticeChannelIDSuffix() {
        try { Store.getStore().edit().putInt("ChatNoticeChannelIDSuffixKey", App.ChatNoticeChannelID_Suffix).commit(); }
        catch (Exception ex) { LogUtil.logException(TAG, "saveChatNoticeChannelIDSuffix(): Error - " + ex.getMessage(), ex); }
    }

    public static void saveChatNotificationSoundID(int soundID) {
        try { Store.getStore().edit().putInt("ChatNotificationSoundId_" + App.getClientUniqueID(), soundID).commit(); }
        catch (Exception ex) { LogUtil.logException(TAG, "saveChatNotificationSoundID(): Error - " + ex.getMessage(), ex); }
    }

    /**
     * Returns null when nothing was saved for this client or when the read throws.
     */
    public static String getCurrentTabName() {
        try {
            return Store.getStore().getString("CurrentTabName_" + App.getClientUniqueID(), null);
        }
        catch (Exception ex) {
            LogUtil.logException(TAG, "getCurrentTabName(): Error - " + ex.getMessage(), ex);
            return null;
        }
    }

    public static String getNextLoginActivity() {
        try { return Store.getStore().getString("NextLoginActivity_" + App.getClientUniqueID(), null); }
        catch (Exception ex) {
            LogUtil.logException(TAG, "getNextLoginActivity(): Error - " + ex.getMessage(), ex);
            return null;
        }
    }

    public static int getChatNotificationSoundID() {
        return getChatNotificationSoundID(App.getClientUniqueID());
    }

    /**
     * Falls back to SoundUtil.SOUND_ID_NOT_CHOSEN both when no value is stored and when the read
     * throws.
     */
    public static int getChatNotificationSoundID(Long clientUniqueID) {
        try { return Store.getStore().getInt("ChatNotificationSoundId_" + clientUniqueID, SoundUtil.SOUND_ID_NOT_CHOSEN); }
        catch (Exception ex) {
            LogUtil.logException(TAG, "getChatNotificationSoundID(): Error - " + ex.getMessage(), ex);
            return SoundUtil.SOUND_ID_NOT_CHOSEN;
        }
    }

    /**
     * Loads this client's saved sound ID, or the not-chosen default, and applies it.
     */
    public static void setChatNotificationSoundIDForCurrentClient() {
        SoundUtil.setChatNotificationSound(DataLayerHelper.getChatNotificationSoundID());
    }

    /**
     * Removes the fingerprint login association stored under the key Store builds. If a value
     * existed, it is removed from preferences, and unless it equals "Declined" in any case the
     * matching key store entry is deleted too; the method then returns true. Returns false when
     * nothing was stored. Key store exceptions reach the caller after the preference has already
     * been removed.
     */
    public static boolean clearFingerprintLoginPreference ()
            throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        if (App.LogToConsole) Log.d(TAG, "clearFingerprintLoginPreference()");

        String loginKey = Store.buildFingerprintLoginAssociationKey();
        SharedPreferences sharedPreferences = Store.getStore();
        String loginValue = sharedPreferences.getString(loginKey, null);
        if (loginValue != null) {
            sharedPreferences.edit().remove(loginKey).commit();
            if (!loginValue.equalsIgnoreCase("Declined")) {
                SecurityUtil.deleteFromKeyStore(loginKey);
            }
            return true;
        }
        return false;
    }

    /**
     * True when there is no current client (logged as a warning) or when both first and last names
     * are empty; a client with only one name is not missing.
     */
    public static boolean isMissingClientName() {
        if (App.CurrentClient == null) {
            LogUtil.logWarning(TAG, "isMissingClientName(): Warning - App.CurrentClient is null");
            return true;
        }

        return TextUtils.isEmpty(App.CurrentClient.getFirstName()) &&
                TextUtils.isEmpty(App.CurrentClient.getLastName());
    }

    /**
     * Looks up the file of the GET_PAYERS_FILE task; when it is absent, a warning says the default
     * list is used. The payers string passed in is what gets returned.
     */
    public static String loadPayers(String payers, HandlesError errorHandler) throws IOException {
        File file = FileUtil.getFileForTask(Task.getTask(Task.Name.GET_PAYERS_FILE));
        if (!file.exists()) {
            LogUtil.logWarning(TAG, "loadPayers(): Warning - Payers file does not exist - using default payers list.");
            return payers;
        }

        return payers;
    }

    // -- *************************************************************************************** --
    // -- Start of Realm database code

    /**
     * Returns the client information stored in the Realm database
     *
     * @return A ClientInfo object, or null if it doesn't exist
     */
    public static ClientInfo getClientInfo(Realm realm) {
        // ClientInfo is kept as a single row with id 1. The returned object is managed by Realm
        // and usable only while that realm stays open, on its thread.
        return realm.where(ClientInfo.class).equalTo("id", 1).findFirst();
    }

    /**
     * Opens and closes its own Realm instance. Returns true when no ClientInfo exists yet or when
     * it holds a client ID other than the current one.
     */
    public static boolean realmDataHasDifferentClientID() {
        Realm realm = Realm.getDefaultInstance();

        try {
            ClientInfo clientInfo = getClientInfo(realm);
            return clientInfo == null || clientInfo.getClientID() != App.getClientUniqueID();
        } finally {
            realm.close();
        }
    }

    /**
     * Copies every MLog out of Realm into unmanaged objects, wipes the whole database, and writes
     * the copies back, all in one transaction, so on success only the logs remain. The copy must
     * be made before deleteAll, because managed objects become invalid once deleted. If anything
     * throws, finally cancels the open transaction and nothing is deleted.
     */
    public static void deleteRealmDataExceptMLogs() {
        LogUtil.logInformation(MWLogSubType.Save, TAG, "deleteRealmDataExceptMLogs()");
        Realm realm = Realm.getDefaultInstance();

        try {
            realm.beginTransaction();

            List<MLog> managedMLogs = realm.where(MLog.class).findAll();
            List<MLog> unmanagedMLogs = realm.copyFromRealm(managedMLogs);

            realm.deleteAll();

            realm.copyToRealm(unmanagedMLogs);
            realm.commitTransaction();
            LogUtil.logInformation(MWLogSubType.Save, TAG, "deleteRealmDataExceptMLogs(): Completed successfully.");

        } finally {
            if (realm.isInTransaction())
                realm.cancelTransaction();
            realm.close();
        }
    }

    /**
     * Creates the single ClientInfo row with primary key 1 when it is missing, then stores the
     * current client ID in it. executeTransaction commits the change, or cancels it and rethrows
     * on error.
     */
    public static void saveClientIDInRealm() {
        LogUtil.logInformation(MWLogSubType.Save, TAG, "saveClientIDInRealm()");
        Realm realm = Realm.getDefaultInstance();

        try {
            realm.executeTransaction(new Realm.Transaction() {
                public void execute(Realm realm) {
                    ClientInfo clientInfo = getClientInfo(realm);
                    if (clientInfo == null) {
                        clientInfo = realm.createObject(ClientInfo.class, 1);
                    }
                    clientInfo.setClientID(App.getClientUniqueID());
                    if (App.LogToConsole) Log.d(TAG, "saveClientIDInRealm(): clientInfo.dontAskToAllowNotifications=" + clientInfo.dontAskToAllowNotifications());
                }
            });
        } finally {
            realm.close();
        }

    }

    /**
     * Updates only an existing ClientInfo row. When none exists, an error is logged and nothing is
     * written, so saveClientIDInRealm must have run first.
     */
    public static void saveDontAskToAllowNotificationsInRealm(boolean dontAskToAllowNotifications) {
        LogUtil.logInformation(MWLogSubType.Save, TAG, "saveDontAskToAllowNotificationsInRealm()");
        Realm realm = Realm.getDefaultInstance();

        try {
            realm.executeTransaction(new Realm.Transaction() {
                public void execute(Realm realm) {
                    ClientInfo clientInfo = DataLayerHelper.getClientInfo(realm);

                    if (clientInfo != null) {
                        clientInfo.setDontAskToAllowNotifications(dontAskToAllowNotifications);
                    } else {
                        LogUtil.logError(TAG, "saveDontAskToAllowNotificationsInRealm(): Error - ClientInfo object does not exist in Realm db.");
                    }
                }
            });
        } finally {
            realm.close();
        }

    }

    /**
     * Saves the session credentials in the local (on the device) Realm database
     */
    public static void saveSessionCredentials(String practiceName, String email, String password, boolean isAutoLoginEnabled) {
        // Builds a fresh SessionCredentials object, and insertOrUpdate writes it, replacing any
        // stored row with the same primary key. The password is stored as given. A failure before
        // commit is cancelled in finally.
        LogUtil.logInformation(MWLogSubType.Save, TAG, "saveSessionCredentials()");

        SessionCredentials newCredentials = new SessionCredentials();

        newCredentials.setPracticeName(practiceName);
        newCredentials.setEmail(email);
        newCredentials.setPassword(password);
        newCredentials.setIsAutoLoginEnabled(isAutoLoginEnabled);

        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();

            realm.insertOrUpdate(newCredentials);

            // Commit the updates to the realm
            realm.commitTransaction();

        } finally {
            if (realm.isInTransaction())
                realm.cancelTransaction();
            realm.close();
        }
    }

    /**
     * Deletes every SessionCredentials row in one transaction; a failure before commit is rolled
     * back in finally.
     */
    public static void clearSessionCredentials() {
        LogUtil.logInformation(MWLogSubType.Save, TAG, "clearSessionCredentials()");

        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            realm.delete(SessionCredentials.class);
            realm.commitTransaction();
        } finally {
            if (realm.isInTransaction())
                realm.cancelTransaction();

            realm.close();
        }

    }

    /**
     * Returns a detached copy from copyFromRealm, so the credentials stay usable after the Realm
     * instance is closed below. Returns null when no row with id 1 exists.
     */
    public static SessionCredentials getSessionCredentials() {
        Realm realm = Realm.getDefaultInstance();
        try {
            SessionCredentials credentials = getSessionCredentials(realm);
            return (credentials == null) ? null : realm.copyFromRealm(credentials);
        } finally {
            realm.close();
        }
    }

    /**
     * Returns the managed row, which is valid only while the caller's realm is open.
     */
    public static SessionCredentials getSessionCredentials(Realm realm) {
        return realm.where(SessionCredentials.class).equalTo("id", 1).findFirst();
    }

    /**
     * Looks for any MLog objects in the Realm db where the sessionToken property is null and, if any exist,
     * updates their sessionToken property with the current session token (App.getSessionToken()).
     */
    public static void updateSessionTokenInMLogsIfEmpty() {
        LogUtil.logInformation(MWLogSubType.Save, TAG, "updateSessionTokenInMLogsIfEmpty()");

        Realm realm = Realm.getDefaultInstance();
        try {
            // On the main thread, the update is queued with executeTransactionAsync, which runs it
            // on a background thread so the UI thread does not wait; elsewhere it runs
            // synchronously. The instance opened here is closed right after either call.
            if (Util.isMainThread())
                realm.executeTransactionAsync(DataLayerHelper::updateSessionTokenInMLogsIfEmptyImpl);
            else
                realm.executeTransaction(DataLayerHelper::updateSessionTokenInMLogsIfEmptyImpl);
        } finally {
            realm.close();
        }
    }

    /**
     * Fills sessionToken on every MLog whose token is null. It must be called inside a write
     * transaction. With no current session token it throws MEHRException, which aborts that
     * transaction, so no log is changed.
     */
    private static void updateSessionTokenInMLogsIfEmptyImpl(Realm realm) {

        if (realm == null)
            throw new IllegalArgumentException("realm argument is null");

        if (!realm.isInTransaction())
            throw new IllegalArgumentException("realm argument is not in a transaction");

        String sessionToken = App.getSessionToken();

        if (TextUtils.isEmpty(sessionToken))
            throw new MEHRException("No sessionToken");

        // Changes to these managed results take effect when the caller's transaction commits.
        RealmResults<MLog> mLogs = realm.where(MLog.class).isNull("sessionToken").findAll();

        LogUtil.logDebug(MWLogSubType.Save, TAG, "updateSessionTokenInMLogsIfEmptyImpl(): Updating " + mLogs.size() + " MLogs with the current SessionToken");
        for (MLog mLog : mLogs) {
            mLog.setSessionToken(sessionToken);
        }
    }

    // -- *************************************************************************************** --
}
