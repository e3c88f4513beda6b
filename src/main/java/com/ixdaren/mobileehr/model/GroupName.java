/*
 * Public string constants, one per group label, so code can share one spelling instead of
 * repeating literals. At run time only the values matter, and they often differ from the constant
 * names, such as GYN_HISTORY holding gynHistory. The class holds nothing else: no methods and no
 * instance state.
 */
package com.ixdaren.mobileehr.model;

/**
 * Final and declaring no constructor, so the implicit public one still exists; an instance could
 * be made but would carry no state.
 */
public final class GroupName {
    public static final String PRACTICE = "Practice";
    public static final String INFANT = "Infant";
    /**
     * INFANT1 through INFANT6 are numbered variants beside INFANT, and their values differ only by
     * the trailing digit.
     */
    public static final String INFANT1 = "Infant1";
    public static final String INFANT2 = "Infant2";
    public static final String INFANT3 = "Infant3";
    public static final String INFANT4 = "Infant4";
    public static final String INFANT5 = "Infant5";
    public static final String INFANT6 = "Infant6";
    /**
     * gynHistory, like PregnanciesHeader and PregnancyDetails, is camel case rather than spaced
     * words, so a value's exact spelling and case are part of the label.
     */
    public static final String GYN_HISTORY = "gynHistory";
    public static final String PREGNANCY = "Pregnancy";
    public static final String REASON_FOR_VISIT = "Reason for Visit";
    public static final String OTHER_INFO = "Other Info";
    public static final String GENETIC_HISTORY = "Genetic History";
    public static final String FAMILY_HISTORY = "Family History";
    public static final String YOUR_MOTHERS_HISTORY = "Your Mother's History";
    public static final String FATHERS_HISTORY = "Father's History";

    public static final String ABORTION = "Abortion";
    public static final String MISCARRIAGE = "Miscarriage";
    public static final String PREGNANCIES_HEADER = "PregnanciesHeader";
    public static final String PREGNANCY_DETAILS = "PregnancyDetails";
    public static final String LIVE_BIRTH = "Live Birth";
    public static final String STILL_BIRTH = "Still Birth";
    /**
     * The constant name keeps its mixed case as written, while its value follows the spaced style
     * of the others.
     */
    public static final String Apgar_Scores = "Apgar Scores";

    public static final String CLIENT_CORE = "Client Core";
    public static final String OTHER_INFO_MH = "Other Info MH";
    public static final String OTHER_INFO_DOULA = "Other Info Doula";
    public static final String OTHER_INFO_LACTATION = "Other Info Lactation";

    public static final String CLIENT_CORE_LACTATION = "Client Core Lactation";
    public static final String LACTATION_PREGNANCY_DETAILS = "Lactation Pregnancy Details";
    public static final String LACTATION_LABOR_AND_DELIVERY_DETAILS = "Lactation Labor And Delivery Details";
    public static final String LACTATION_HEALTH_DETAILS = "Lactation Health Details";

    public static final String CLIENT_CORE_HEALTHCARE = "Client Core Healthcare";
    public static final String CLIENT_CORE_DOULA = "Client Core Doula";

    public static final String USERS = "Users";

    public static final String DOCUMENT_TEMPLATES = "Document Templates";
    public static final String CHAT_SETTINGS_GROUP = "Chat Settings";
    public static final String MESSAGE_ATTACHMENTS = "Message Attachments";
    public static final String CLIENT_DOCUMENTS = "Client Documents";
}
