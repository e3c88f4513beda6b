package com.ixdaren.mobileehr.utilities;

import android.text.TextUtils;

import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.Clients;
import com.ixdaren.mobileehr.model.Question;

import java.util.Date;

/**
 * Text for PDF text boxes that a template links to client data. The fifth value of a "fields"
 * answer is either a Question uniqueID (10000 and up) or one of the custom field ids below, whose
 * text is computed from the current client.
 */
public final class AutoPopulateCustomFields {

    private static final String TAG = LogUtil.makeTag(AutoPopulateCustomFields.class);

    /**
     * Ids from here on are Question uniqueIDs; EditPDFActivity uses the same boundary.
     */
    private static final long FIRST_QUESTION_ID = 10000L;

    /**
     * The custom ids. Templates store the number, so the ids must never change.
     */
    private enum CustomField {
        CLIENT_FULL_NAME(1, "Client Name"),
        CLIENT_FIRST_NAME(2, "First Name"),
        CLIENT_LAST_NAME(3, "Last Name"),
        TODAYS_DATE(4, "Today's Date"),
        RECORD_NUMBER(5, "Record Number"),
        PRACTICE_NAME(6, "Practice Name"),
        CLIENT_EMAIL(7, "Email"),
        DUE_DATE(8, "Due Date"),
        DATE_OF_BIRTH(9, "Date of Birth"),
        CLIENT_MIDDLE_NAME(10, "Middle Name"),
        CLIENT_PREFERRED_NAME(11, "Preferred Name"),
        DELIVERY_DATE(12, "Delivery Date");

        private final long _id;
        private final String _hintText;

        CustomField(long id, String hintText) {
            _id = id;
            _hintText = hintText;
        }

        static CustomField fromId(long id) {
            for (CustomField field : values()) {
                if (field._id == id)
                    return field;
            }
            return null;
        }
    }

    /**
     * The hint shown in an empty linked text box: the custom field's name, or the linked
     * question's description. Null when the id is unknown.
     */
    public static String getHintTextForQuestionID(Long questionID) {
        if (questionID == null)
            return null;

        if (questionID < FIRST_QUESTION_ID) {
            CustomField field = CustomField.fromId(questionID);
            if (field == null) {
                LogUtil.logWarning(TAG, "getHintTextForQuestionID(): Warning - unknown custom field id " + questionID);
                return null;
            }
            return field._hintText;
        }

        if (App.QuestionGroups == null)
            return null;
        Question question = QuestionUtility.getQuestionByID(questionID);
        return question == null ? null : QuestionUtility.getQuestionDescription(question);
    }

    /**
     * The current client's value for a custom field id, or null when the id is unknown or the
     * client has no value for it.
     */
    public static String getTextForCustomID(Long customID) {
        if (customID == null)
            return null;

        CustomField field = CustomField.fromId(customID);
        if (field == null) {
            LogUtil.logWarning(TAG, "getTextForCustomID(): Warning - unknown custom field id " + customID);
            return null;
        }

        // Today's date and the practice do not depend on a client.
        if (field == CustomField.TODAYS_DATE)
            return DateTimeUtil.toShortDateString(new Date());
        if (field == CustomField.PRACTICE_NAME)
            return emptyToNull(App.PracticeName);

        Clients client = App.CurrentClient;
        if (client == null)
            return null;

        switch (field) {
            case CLIENT_FULL_NAME:
                return getFullName(client);
            case CLIENT_FIRST_NAME:
                return emptyToNull(client.getFirstName());
            case CLIENT_LAST_NAME:
                return emptyToNull(client.getLastName());
            case CLIENT_MIDDLE_NAME:
                return emptyToNull(client.getMiddleName());
            case CLIENT_PREFERRED_NAME:
                return emptyToNull(client.getPreferredName());
            case RECORD_NUMBER:
                if (!TextUtils.isEmpty(client.getRecordNumber()))
                    return client.getRecordNumber();
                return getBasicGroupComment("record number");
            case CLIENT_EMAIL:
                return getBasicGroupComment("email");
            case DUE_DATE:
                return toDateText(client.getEstimatedDueDate());
            case DELIVERY_DATE:
                return toDateText(client.getActualDeliveryDate());
            case DATE_OF_BIRTH:
                Answer dobAnswer = getBasicGroupAnswer("DOB");
                return dobAnswer == null ? null : toDateText(dobAnswer.getDateTime());
            default:
                return null;
        }
    }

    private static String getFullName(Clients client) {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[]{client.getFirstName(), client.getMiddleName(), client.getLastName()}) {
            if (TextUtils.isEmpty(part))
                continue;
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(part.trim());
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    private static String getBasicGroupComment(String questionName) {
        Answer answer = getBasicGroupAnswer(questionName);
        return answer == null ? null : emptyToNull(answer.getComment());
    }

    private static Answer getBasicGroupAnswer(String questionName) {
        if (App.QuestionGroups == null || App.CurrentClient.userObj == null)
            return null;
        String groupName = GroupUtil.getBasicGroupName();
        return QuestionUtility.getAnswerForQuestionName(questionName,
                QuestionUtility.getAnswerGroup(groupName, App.CurrentClient.userObj), groupName);
    }

    private static String toDateText(Date date) {
        return date == null ? null : DateTimeUtil.toShortDateString(date);
    }

    private static String emptyToNull(String value) {
        return TextUtils.isEmpty(value) ? null : value;
    }
}
