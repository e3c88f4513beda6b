package com.ixdaren.mobileehr.dataaccess;

import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.dto.FileToUpload;
import com.ixdaren.mobileehr.dto.IntRef;
import com.ixdaren.mobileehr.dto.TransactionEntry;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Clients;
import com.ixdaren.mobileehr.model.MWActionType;
import com.ixdaren.mobileehr.model.ManagedObject;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.model.QuestionGroup;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.QuestionUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The in-memory queue of local changes that still have to reach the server:
 * - inserted, updated and deleted objects, which DataLayerHelper.saveContext turns into
 *   transactions;
 * - the transactions themselves, uploaded by the next sync;
 * - files (photos, signatures, PDFs) to upload before those transactions.
 * It also removes deleted objects from the in-memory object graph. It is used from the UI thread
 * and the background task thread, so every access holds one lock. The upload steps remove what
 * they sent by count from the front of a list, so entries added meanwhile stay queued.
 */
public final class ManagedObjectContext {

    private static final String TAG = LogUtil.makeTag(ManagedObjectContext.class);

    private static final Object _lock = new Object();

    private static final List<ManagedObject> _insertedObjects = new ArrayList<>();
    private static final List<ManagedObject> _updatedObjects = new ArrayList<>();
    private static final List<ManagedObject> _deletedObjects = new ArrayList<>();
    private static final List<TransactionEntry> _transactionObjects = new ArrayList<>();
    private static final List<FileToUpload> _filesToBeUploaded = new ArrayList<>();

    // The lists as they were when last handed out, so the counted clear removes those objects.
    private static List<ManagedObject> _insertedCopy = new ArrayList<>();
    private static List<ManagedObject> _updatedCopy = new ArrayList<>();

    //region Changed objects

    public static void addInsertedObject(ManagedObject object) {
        synchronized (_lock) {
            if (indexOfSame(_insertedObjects, object) < 0)
                _insertedObjects.add(object);
        }
    }

    /**
     * An object still waiting to be inserted is not also queued as updated: its insert is built
     * from the object as it is at save time, so it already carries the change.
     */
    public static void addUpdatedObject(ManagedObject object) {
        synchronized (_lock) {
            if (indexOfSame(_insertedObjects, object) < 0 && indexOfSame(_updatedObjects, object) < 0)
                _updatedObjects.add(object);
        }
    }

    /**
     * An object still waiting to be inserted never reached the server, so it is simply dropped
     * from the queue instead of being deleted there.
     */
    public static void addDeletedObject(ManagedObject object) {
        synchronized (_lock) {
            queueDelete(object, false);
        }
    }

    public static List<ManagedObject> getInsertedObjectsCopy() {
        synchronized (_lock) {
            _insertedCopy = new ArrayList<>(_insertedObjects);
            return new ArrayList<>(_insertedCopy);
        }
    }

    public static List<ManagedObject> getUpdatedObjectsCopy() {
        synchronized (_lock) {
            _updatedCopy = new ArrayList<>(_updatedObjects);
            return new ArrayList<>(_updatedCopy);
        }
    }

    public static List<ManagedObject> getDeletedObjectsCopy() {
        synchronized (_lock) {
            return new ArrayList<>(_deletedObjects);
        }
    }

    public static boolean hasChanges() {
        synchronized (_lock) {
            return !_insertedObjects.isEmpty() || !_updatedObjects.isEmpty() || !_deletedObjects.isEmpty();
        }
    }

    public static void clearChangedObjects() {
        synchronized (_lock) {
            _insertedObjects.clear();
            _updatedObjects.clear();
            _deletedObjects.clear();
        }
        LogUtil.logInformation(MWLogSubType.Save, TAG, "clearChangedObjects(): all changed objects cleared");
    }

    /**
     * Removes the objects that the caller turned into transactions: the first n of each copy.
     * Objects queued after the caller took its copies stay queued.
     */
    public static void clearChangedObjects(int insertedCount, int updatedCount, int deletedCount) {
        synchronized (_lock) {
            removeCopied(_insertedObjects, _insertedCopy, insertedCount);
            removeCopied(_updatedObjects, _updatedCopy, updatedCount);
            removeFirst(_deletedObjects, deletedCount);
        }
    }

    //endregion

    //region Transactions

    public static void addTransactionObject(TransactionEntry transactionEntry) {
        synchronized (_lock) {
            _transactionObjects.add(transactionEntry);
        }
    }

    public static int getTransactionObjectsCount() {
        synchronized (_lock) {
            return _transactionObjects.size();
        }
    }

    public static List<TransactionEntry> getTransactionObjectsCopy() {
        synchronized (_lock) {
            return new ArrayList<>(_transactionObjects);
        }
    }

    public static void clearTransactionObjects() {
        int count;
        synchronized (_lock) {
            count = _transactionObjects.size();
            _transactionObjects.clear();
        }
        LogUtil.logInformation(MWLogSubType.Save, TAG, "clearTransactionObjects(): cleared " + count + " transactions");
    }

    /**
     * Removes the first count transactions, the ones just uploaded.
     */
    public static void clearTransactionObjects(IntRef count) {
        int remaining;
        synchronized (_lock) {
            removeFirst(_transactionObjects, count.getInt());
            remaining = _transactionObjects.size();
        }
        LogUtil.logInformation(MWLogSubType.Save, TAG, "clearTransactionObjects(): cleared " + count + " transactions, " + remaining + " remaining");
    }

    /**
     * True when an insert, update or delete of data is queued. The client refresh entry that
     * starts every save and log entries do not count.
     */
    public static boolean hasSignificantTransactions() {
        synchronized (_lock) {
            for (TransactionEntry entry : _transactionObjects) {
                if (isDataObjectName(entry.objectName) &&
                        (entry.actionType == MWActionType.MWActionTypeInsert.getId() ||
                                entry.actionType == MWActionType.MWActionTypeUpdate.getId() ||
                                entry.actionType == MWActionType.MWActionTypeDelete.getId()))
                    return true;
            }
            return false;
        }
    }

    public static boolean hasDeleteTransactionObject(long uniqueID) {
        synchronized (_lock) {
            for (TransactionEntry entry : _transactionObjects) {
                if (entry.uniqueID == uniqueID && entry.actionType == MWActionType.MWActionTypeDelete.getId())
                    return true;
            }
            return false;
        }
    }

    //endregion

    //region Files to upload

    public static void addFileToBeUploaded(FileToUpload fileToUpload) {
        synchronized (_lock) {
            _filesToBeUploaded.add(fileToUpload);
        }
    }

    public static boolean hasFileToBeUploaded(String filename) {
        synchronized (_lock) {
            for (FileToUpload file : _filesToBeUploaded) {
                if (file.filename != null && file.filename.equals(filename))
                    return true;
            }
            return false;
        }
    }

    public static int getFilesToBeUploadedCount() {
        synchronized (_lock) {
            return _filesToBeUploaded.size();
        }
    }

    public static List<FileToUpload> getFilesToBeUploadedCopy() {
        synchronized (_lock) {
            return new ArrayList<>(_filesToBeUploaded);
        }
    }

    /**
     * Removes the first count files, the ones just handled.
     */
    public static void clearFilesToBeUploaded(int count) {
        synchronized (_lock) {
            removeFirst(_filesToBeUploaded, count);
        }
    }

    //endregion

    //region Object graph

    /**
     * Queues a new client's answer group for insertion together with everything under it:
     * the group first, then its child groups (recursively), then its answers, so a parent is
     * always inserted before its children.
     */
    public static void insertAnswerGroup(AnswerGroup answerGroup) {
        if (answerGroup == null)
            return;

        addInsertedObject(answerGroup);
        if (answerGroup.answerGroups != null) {
            for (AnswerGroup childGroup : answerGroup.answerGroups)
                insertAnswerGroup(childGroup);
        }
        if (answerGroup.answers != null) {
            for (Answer answer : answerGroup.answers)
                addInsertedObject(answer);
        }
    }

    /**
     * Takes the group, its child groups and its answers out of the object graph, so the lookups
     * (which scan App.AnswerGroups and the parents' lists) no longer find them. The group itself
     * is queued as deleted unless it never reached the server (added since the last save, or
     * part of a client not yet submitted, whose data is saved whole when it is submitted);
     * saveContext then also writes delete transactions for everything under it, so the group
     * keeps its own answers and child groups. A delete that came from the server is queued as
     * well; sending it back is harmless.
     */
    public static void deleteAnswerGroup(AnswerGroup answerGroup) {
        if (answerGroup == null)
            return;

        synchronized (_lock) {
            AnswerGroup parent = answerGroup.parentAnswerGroupObj;
            if (parent == null && answerGroup.parentAnswerGroup != null && App.AnswerGroups != null)
                parent = QuestionUtility.getAnswerGroupByID(answerGroup.parentAnswerGroup);
            if (parent != null && parent.answerGroups != null)
                removeSame(parent.answerGroups, answerGroup);

            removeFromAnswerGroups(answerGroup);
            forgetPendingChangesUnder(answerGroup);
            queueDelete(answerGroup, answerGroup.added || !App.isExistingClient());
        }
        LogUtil.logInformation(MWLogSubType.Save, TAG, "deleteAnswerGroup(): deleted AnswerGroup " + answerGroup.uniqueID +
                (answerGroup.questionGroupObj != null ? " of group " + answerGroup.questionGroupObj.groupName : ""));
    }

    /**
     * Takes the answer out of its group and queues its delete, on the same terms as
     * deleteAnswerGroup.
     */
    public static void deleteAnswer(Answer answer) {
        if (answer == null)
            return;

        synchronized (_lock) {
            AnswerGroup group = answer.answerGroupObj;
            if (group == null && answer.answerGroup != null && App.AnswerGroups != null)
                group = QuestionUtility.getAnswerGroupByID(answer.answerGroup);
            if (group != null && group.answers != null)
                removeSame(group.answers, answer);

            queueDelete(answer, answer.added || !App.isExistingClient());
        }
        LogUtil.logInformation(MWLogSubType.Save, TAG, "deleteAnswer(): deleted Answer " + answer.uniqueID +
                (answer.questionObj != null ? " of question " + answer.questionObj.questionName : ""));
    }

    /**
     * The server deleted the current client. Its answer groups leave the graph and
     * App.CurrentClient becomes null; nothing is queued, since the deletion came from the server
     * and the session ends with it.
     */
    public static void deleteClient() {
        Clients client = App.CurrentClient;
        if (client == null)
            return;

        synchronized (_lock) {
            if (client.userObj != null) {
                removeFromAnswerGroups(client.userObj);
                forgetPendingChangesUnder(client.userObj);
                removeSame(_insertedObjects, client.userObj);
                removeSame(_updatedObjects, client.userObj);
            }
            removeSame(_insertedObjects, client);
            removeSame(_updatedObjects, client);
            App.CurrentClient = null;
        }
        LogUtil.logInformation(MWLogSubType.Save, TAG, "deleteClient(): deleted client " + client.uniqueID);
    }

    /**
     * Only the server deletes question definitions, so nothing is queued; the question is just
     * unlinked from its groups and from the questions that list it.
     */
    public static void deleteQuestion(Question question) {
        if (question == null)
            return;

        synchronized (_lock) {
            QuestionGroup group = question.questionGroupObj;
            if (group == null && question.questionGroup != null && App.QuestionGroups != null)
                group = App.QuestionGroups.get(question.questionGroup);
            if (group != null && group.questions != null)
                removeSame(group.questions, question);

            QuestionGroup secondaryGroup = question.secondaryQuestionGroupObj;
            if (secondaryGroup != null && secondaryGroup.secondaryQuestions != null)
                removeSame(secondaryGroup.secondaryQuestions, question);

            if (question.parentQuestionObj != null && question.parentQuestionObj.childQuestions != null)
                removeSame(question.parentQuestionObj.childQuestions, question);
            if (question.parentQuestion2Obj != null && question.parentQuestion2Obj.childQuestions2 != null)
                removeSame(question.parentQuestion2Obj.childQuestions2, question);
            if (question.parentPrintQuestionObj != null && question.parentPrintQuestionObj.printQuestions != null)
                removeSame(question.parentPrintQuestionObj.printQuestions, question);
        }
        LogUtil.logInformation(MWLogSubType.Save, TAG, "deleteQuestion(): deleted Question " + question.uniqueID + " '" + question.questionName + "'");
    }

    /**
     * Only the server deletes question groups, so nothing is queued. The group leaves
     * App.QuestionGroups, where every lookup by name or id starts, and its parent's child list.
     */
    public static void deleteQuestionGroup(QuestionGroup questionGroup) {
        if (questionGroup == null)
            return;

        synchronized (_lock) {
            if (App.QuestionGroups != null)
                App.QuestionGroups.remove(questionGroup.uniqueID);

            QuestionGroup parent = questionGroup.parentQuestionGroupObj;
            if (parent == null && questionGroup.parentQuestionGroup != null && App.QuestionGroups != null)
                parent = App.QuestionGroups.get(questionGroup.parentQuestionGroup);
            if (parent != null && parent.childQuestionGroups != null)
                removeSame(parent.childQuestionGroups, questionGroup);
        }
        LogUtil.logInformation(MWLogSubType.Save, TAG, "deleteQuestionGroup(): deleted QuestionGroup " + questionGroup.uniqueID + " '" + questionGroup.groupName + "'");
    }

    //endregion

    //region Helpers (callers hold _lock)

    /**
     * Drops any queued insert or update of the object. A delete is queued only when the object
     * exists on the server: not when the caller knows it never got there, nor when its insert
     * was still queued.
     */
    private static void queueDelete(ManagedObject object, boolean neverOnServer) {
        boolean insertWasQueued = removeSame(_insertedObjects, object);
        removeSame(_updatedObjects, object);
        if (!neverOnServer && !insertWasQueued && indexOfSame(_deletedObjects, object) < 0)
            _deletedObjects.add(object);
    }

    /**
     * Everything under a deleted group goes with it, so queued inserts and updates of its
     * answers and child groups are dropped.
     */
    private static void forgetPendingChangesUnder(AnswerGroup answerGroup) {
        if (answerGroup.answers != null) {
            for (Answer answer : answerGroup.answers) {
                removeSame(_insertedObjects, answer);
                removeSame(_updatedObjects, answer);
            }
        }
        if (answerGroup.answerGroups != null) {
            for (AnswerGroup childGroup : answerGroup.answerGroups) {
                removeSame(_insertedObjects, childGroup);
                removeSame(_updatedObjects, childGroup);
                forgetPendingChangesUnder(childGroup);
            }
        }
    }

    /**
     * App.AnswerGroups is a flat list of every group, so the group's descendants are removed
     * from it too.
     */
    private static void removeFromAnswerGroups(AnswerGroup answerGroup) {
        if (App.AnswerGroups != null)
            removeSame(App.AnswerGroups, answerGroup);
        if (answerGroup.answerGroups != null) {
            for (AnswerGroup childGroup : answerGroup.answerGroups)
                removeFromAnswerGroups(childGroup);
        }
    }

    private static boolean isDataObjectName(String objectName) {
        return "1".equals(objectName) || "2".equals(objectName) || "3".equals(objectName) ||
                "7".equals(objectName) || "8".equals(objectName);
    }

    /**
     * Objects match when they are the same instance, or copies of one record (same class and
     * uniqueID); the graph can hold such copies after a reload.
     */
    private static boolean isSame(ManagedObject a, ManagedObject b) {
        return a == b || (a != null && b != null && a.getClass() == b.getClass() && a.uniqueID == b.uniqueID);
    }

    private static int indexOfSame(List<? extends ManagedObject> list, ManagedObject object) {
        for (int i = 0; i < list.size(); i++) {
            if (isSame(list.get(i), object))
                return i;
        }
        return -1;
    }

    // Returns true if anything was removed.
    private static boolean removeSame(List<? extends ManagedObject> list, ManagedObject object) {
        boolean removed = false;
        for (Iterator<? extends ManagedObject> it = list.iterator(); it.hasNext(); ) {
            if (isSame(it.next(), object)) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    private static void removeCopied(List<ManagedObject> list, List<ManagedObject> copy, int count) {
        for (int i = 0; i < Math.min(count, copy.size()); i++) {
            for (Iterator<ManagedObject> it = list.iterator(); it.hasNext(); ) {
                if (it.next() == copy.get(i)) {
                    it.remove();
                    break;
                }
            }
        }
    }

    private static void removeFirst(List<?> list, int count) {
        if (count > 0)
            list.subList(0, Math.min(count, list.size())).clear();
    }

    //endregion
}
