/*
 * Holds a flat set of public String constants, each naming a question, field or setting by its
 * exact text. The values mix two styles: lowercase phrases with spaces and sometimes a trailing
 * question mark, such as "are you pregnant?", and camelCase identifiers such as "pdfData". What a
 * caller gets is the constant's value, not its Java name.
 */
package com.ixdaren.mobileehr.model;

/**
 * Silences warnings about members that have no references, so constants can sit here without being
 * flagged.
 */
@SuppressWarnings("unused")
public class QuestionName {
    /**
     * firstName and first_name are different constants: "firstName" has no space while "first
     * name" has one, so they are not interchangeable where strings are compared exactly.
     */
    public static final String firstName = "firstName";
    public static final String lastName = "lastName";
    public static final String first_name = "first name";
    public static final String middle_name = "middle name";
    public static final String last_name = "last name";
    public static final String practice_name = "practice name";
    public static final String VBAC = "VBAC";
    /**
     * The question mark is part of the value, so the same text without it is a different string.
     */
    public static final String MULTIPLES = "multiples?";
    public static final String ARE_YOU_PREGNANT = "are you pregnant?";
    public static final String score = "score";
    public static final String DATE_OF_DELIVERY = "date of delivery";
    public static final String BIRTH_WEIGHT_OZ = "birth weight oz";
    public static final String BIRTH_WEIGHT_LBS = "birth weight lbs";
    public static final String WEEKS_GESTATION = "weeks gestation";
    public static final String NUMBER_OF_FETUSES = "number of fetuses";
    public static final String DOCUMENT_CATEGORY = "document category";
    public static final String HIDE_FROM_CLIENT_PORTAL = "hide from client portal";
    public static final String DOCUMENT = "document";
    /**
     * From here to DATE_ADDED the values are camelCase, unlike the upper-case constant names, so
     * "fileName" is not "file name".
     */
    public static final String FILENAME = "fileName";
    public static final String PDF_DATA = "pdfData";
    public static final String PDF_THUMBNAIL = "pdfThumbNail";
    public static final String FILESIZE = "fileSize";
    public static final String DATE_ADDED = "dateAdded";
    public static final String INSURANCE_TYPE = "insurance type";
    /**
     * The value begins with the digit 2, while the constant name spells out SECOND.
     */
    public static final String SECOND_INSURANCE_TYPE = "2nd insurance type";
    public static final String BODY = "body";
    public static final String INFANT_BIRTH_WEIGHT = "infant birth weight";
    /**
     * The constant name copies the sentence-style value with underscores; the value keeps its
     * capital H and question mark.
     */
    public static final String Have_you_had_past_pregnancies = "Have you had past pregnancies?";
    public static final String GTPAL = "GTPAL";
    public static final String IS_STANDARD = "isStandard";
    public static final String IS_SIGNED = "isSigned";
    public static final String IS_LOCKED = "isLocked";
    public static final String type = "type";
    public static final String WEIGHT_GAIN_HEALTH = "weightGainHealth";
    public static final String BMI_HEALTH = "bmiHealth";
    public static final String EMAIL = "email";
    public static final String GENDER = "gender";
    public static final String SYMPTOM_NAME = "symptom name";
    public static final String NEW_SERVER_GET_TIME = "newServerGetTime";
    public static final String CLIENT_PHOTO = "clientPhoto";
    public static final String LAST_SYNC_DATE = "lastSyncDate";
    public static final String DOCUMENT_GROUP = "documentGroup";
    public static final String ADDED_STANDARD_DOCUMENTS = "addedStandardDocuments";
    public static final String COUNTRY = "country";
    /**
     * The value keeps ID in capitals, "practice ID", unlike the other lowercase phrase values.
     */
    public static final String PRACTICE_ID = "practice ID";
    public static final String NPI = "NPI";
    public static final String PASSWORD = "password";
    public static final String FIELDS = "fields";
    public static final String LAST_LOGOFF = "last logoff";
    public static final String SIGNED_OFF = "signed off";
    public static final String FOB_first_name = "FOB first name";
    public static final String FOB_last_name = "FOB last name";
    public static final String FOB_EMAIL = "FOB email";
    public static final String FOB_middle_name = "FOB middle name";
    public static final String phone_number = "phone number";
    public static final String NEWBORN_RECORD_NUMBER = "newbornRecordNumber";
    public static final String SAVE_SIGNATURE_DATES = "save signature dates";
}
