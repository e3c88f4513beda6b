package com.ixdaren.mobileehr.utilities;

import android.text.TextUtils;

import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.dto.FileDataEntity;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.GroupName;
import com.ixdaren.mobileehr.model.MWPDFField;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.model.QuestionGroup;
import com.ixdaren.mobileehr.model.QuestionName;
import com.ixdaren.mobileehr.tasks.ProgressHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The client's documents: the practice's standard templates copied into "Client Documents" answer
 * groups, whose name holds the signing status ("Is Signed", "JPartially Signed", "Attached",
 * "Document", anything else is unsigned).
 */
public final class DocumentUtil {
    private static final String TAG = LogUtil.makeTag(DocumentUtil.class);

    // Status of a copied template until EditPDFActivity records signatures on it.
    private static final String UNSIGNED_STATUS = "Not Signed";

    // The client's "addedStandardDocuments" answer, looked up once per login.
    private static Answer _addedStandardDocumentsAnswer;

    /**
     * Copies every standard template the client does not have yet into a new client document, then
     * records that the standard documents were added and saves.
     */
    public static void createClientDocuments(ProgressHandler progressHandler) throws Exception {
        if (App.CurrentClient == null || App.CurrentClient.userObj == null) {
            throw new IllegalStateException("No current client to create documents for");
        }

        List<FileDataEntity> templates = getMissingStandardTemplates();
        LogUtil.logInformation(MWLogSubType.PDF, TAG, "createClientDocuments(): creating " + templates.size() + " client documents");
        progressHandler.ProgressMax = templates.size();
        progressHandler.updateProgress(0, null, null);

        int created = 0;
        for (FileDataEntity template : templates) {
            createClientDocument(template);
            created++;
            progressHandler.updateProgress(created, template.fileName, null);
        }

        Question addedQuestion = getAddedStandardDocumentsQuestion();
        if (addedQuestion != null) {
            _addedStandardDocumentsAnswer = QuestionUtility.getOrCreateAnswerForQuestion(addedQuestion, null);
            if (_addedStandardDocumentsAnswer != null) {
                _addedStandardDocumentsAnswer.setYesNo(true);
            }
        }

        DataLayerHelper.saveContext();
        if (App.isUnsubmittedNewClient()) {
            FileUtil.savePendingDataToFile();
        }
    }

    public static boolean haveNotCreatedClientDocuments() {
        try {
            if (App.CurrentClient == null || App.CurrentClient.userObj == null) {
                return false;
            }
            Answer addedAnswer = getAddedStandardDocumentsAnswer();
            if (addedAnswer != null) {
                return !Bool.isTrue(addedAnswer.getYesNo());
            }
            // Without the answer (never created, or a practice without the question) the client's
            // documents are compared with the standard templates.
            return !getMissingStandardTemplates().isEmpty();
        } catch (Exception e) {
            LogUtil.logException(TAG, "haveNotCreatedClientDocuments(): Error - " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * CMS SuperBills are a document category of their own; their text boxes are filled in
     * differently.
     */
    public static boolean isCMSSuperBill(AnswerGroup document) {
        if (document == null) {
            return false;
        }
        String category = document.getCategory();
        Answer categoryAnswer = QuestionUtility.getAnswerForQuestion(
                findQuestion(QuestionName.DOCUMENT_CATEGORY, GroupName.CLIENT_DOCUMENTS), document);
        if (categoryAnswer != null && !TextUtils.isEmpty(categoryAnswer.getComboSelection())) {
            category = categoryAnswer.getComboSelection();
        }
        return category != null && category.toLowerCase(Locale.US).replace(" ", "").contains("cmssuperbill");
    }

    /**
     * Counts the client's visible documents that still have an unsigned signature or initials
     * field. Returns -1 when the count fails.
     */
    public static int numberOfUnsignedDocuments() {
        try {
            if (App.CurrentClient == null || App.CurrentClient.userObj == null) {
                return -1;
            }
            List<AnswerGroup> documents = QuestionUtility.getAnswerGroups(GroupName.CLIENT_DOCUMENTS, App.CurrentClient.userObj);
            if (documents == null) {
                return 0;
            }

            int unsignedCount = 0;
            for (AnswerGroup document : documents) {
                String status = document.getName() == null ? "" : document.getName();
                // Signed and attached documents are done; "Document" ones are never signed.
                if (status.equals("Is Signed") || status.equals("Attached") || status.equals("Document")) {
                    continue;
                }
                if (isHiddenFromClient(document)) {
                    continue;
                }
                for (Answer answer : document.answers) {
                    if (answer.questionObj == null || !answer.questionObj.questionName.equals(QuestionName.FIELDS)) {
                        continue;
                    }
                    MWPDFField fieldType = MWPDFField.fromId(Util.getValueOrDefault(answer.getNumber()));
                    if ((fieldType == MWPDFField.MWPDFFieldSignatureBox || fieldType == MWPDFField.MWPDFFieldInitialsBox)
                            && TextUtils.isEmpty(answer.getThumbNailImage())) {
                        unsignedCount++;
                        break;
                    }
                }
            }
            return unsignedCount;
        } catch (Exception e) {
            LogUtil.logException(TAG, "numberOfUnsignedDocuments(): Error - " + e.getMessage(), e);
            return -1;
        }
    }

    /**
     * Forgets the cached answer at login, so the next client's own answer is looked up.
     */
    public static void clearAddedStandardDocumentsAnswer() {
        _addedStandardDocumentsAnswer = null;
    }

    private static Answer getAddedStandardDocumentsAnswer() {
        // A data reload replaces the answer objects, so a cached answer no longer in the loaded
        // data is looked up again.
        Answer cached = _addedStandardDocumentsAnswer;
        if (cached != null && cached.answerGroupObj != null && App.AnswerGroups != null
                && App.AnswerGroups.contains(cached.answerGroupObj) && cached.answerGroupObj.answers.contains(cached)) {
            return cached;
        }
        Question addedQuestion = getAddedStandardDocumentsQuestion();
        _addedStandardDocumentsAnswer = addedQuestion == null ? null : QuestionUtility.getAnswerForQuestion(addedQuestion, null);
        return _addedStandardDocumentsAnswer;
    }

    /**
     * The question may sit in any of the practice's client groups, so every group is searched.
     */
    private static Question getAddedStandardDocumentsQuestion() {
        if (App.QuestionGroups == null) {
            return null;
        }
        for (QuestionGroup group : App.QuestionGroups.values()) {
            for (Question question : group.questions) {
                if (question.questionName.equals(QuestionName.ADDED_STANDARD_DOCUMENTS)) {
                    return question;
                }
            }
        }
        return null;
    }

    /**
     * The standard templates with no client document of the same file name.
     */
    private static List<FileDataEntity> getMissingStandardTemplates() {
        List<String> existingFileNames = new ArrayList<>();
        List<AnswerGroup> documents = QuestionUtility.getAnswerGroups(GroupName.CLIENT_DOCUMENTS, App.CurrentClient.userObj);
        if (documents != null) {
            Question fileNameQuestion = findQuestion(QuestionName.FILENAME, GroupName.CLIENT_DOCUMENTS);
            for (AnswerGroup document : documents) {
                Answer fileNameAnswer = QuestionUtility.getAnswerForQuestion(fileNameQuestion, document);
                if (fileNameAnswer != null && fileNameAnswer.getComment() != null) {
                    existingFileNames.add(fileNameAnswer.getComment());
                }
            }
        }

        List<FileDataEntity> missing = new ArrayList<>();
        for (FileDataEntity template : DataLayerHelper.getStandardTemplates()) {
            if (!existingFileNames.contains(template.fileName)) {
                missing.add(template);
            }
        }
        return missing;
    }

    /**
     * Makes a "Client Documents" group under the client and copies the template's answers into the
     * questions of the same name, so the copy points at the template's PDF, thumbnail and fields.
     */
    private static AnswerGroup createClientDocument(FileDataEntity template) {
        AnswerGroup templateGroup = QuestionUtility.getAnswerGroupByID(template.uniqueID);
        if (templateGroup == null) {
            throw new IllegalStateException("Document template AnswerGroup " + template.uniqueID + " not found");
        }

        AnswerGroup document = QuestionUtility.createAnswerGroup(GroupName.CLIENT_DOCUMENTS, App.CurrentClient.userObj);
        document.setName(UNSIGNED_STATUS);
        document.setCategory(template.categoryKey);

        for (Answer templateAnswer : templateGroup.answers) {
            if (templateAnswer.questionObj == null) continue;
            Question question = findQuestion(templateAnswer.questionObj.questionName, GroupName.CLIENT_DOCUMENTS);
            if (question == null) continue;
            Answer answer = QuestionUtility.createNewAnswer(question, document);
            answer.setComment(templateAnswer.getComment());
            answer.setComboSelection(templateAnswer.getComboSelection());
            answer.setYesNo(templateAnswer.getYesNo());
            answer.setNumber(templateAnswer.getNumber());
            answer.setDoubleNumber(templateAnswer.getDoubleNumber());
            answer.setDateTime(templateAnswer.getDateTime());
            answer.setThumbNailImage(templateAnswer.getThumbNailImage());
            answer.setDataBlob(templateAnswer.getDataBlob());
        }

        Question dateAddedQuestion = findQuestion(QuestionName.DATE_ADDED, GroupName.CLIENT_DOCUMENTS);
        if (dateAddedQuestion != null) {
            QuestionUtility.getOrCreateAnswerForQuestion(dateAddedQuestion, document).setDateTime(new Date());
        }

        LogUtil.logInformation(MWLogSubType.PDF, TAG, "createClientDocument(): document " + document.uniqueID + " from template " + template.uniqueID + " '" + template.fileName + "'");
        return document;
    }

    /**
     * Looks a question up in the given group only; QuestionUtility.getQuestionByName would fall
     * back to every group when the group lacks it.
     */
    private static Question findQuestion(String questionName, String groupName) {
        QuestionGroup group = QuestionUtility.getQuestionGroup(groupName);
        if (group == null) {
            return null;
        }
        for (Question question : group.questions) {
            if (question.questionName.equals(questionName)) {
                return question;
            }
        }
        return null;
    }

    /**
     * Documents the client does not see, as DocumentsAdapter filters them.
     */
    private static boolean isHiddenFromClient(AnswerGroup document) {
        for (Answer answer : document.answers) {
            if (answer.questionObj == null) continue;
            String questionName = answer.questionObj.questionName;
            if (questionName.equals(QuestionName.DOCUMENT_GROUP)) {
                String groupName = answer.getComment() == null ? "" : answer.getComment().toLowerCase(Locale.US);
                if (groupName.startsWith("labs p") || groupName.startsWith("auto-generated")) return true;
            } else if (questionName.equals(QuestionName.HIDE_FROM_CLIENT_PORTAL) && Bool.isTrue(answer.getYesNo())) {
                return true;
            }
        }
        return false;
    }
}
