/*
 * Holds string constants used as JSON key names, so code that reads or writes JSON can refer to a
 * key through a compile-time constant instead of repeating the literal. Each constant's value is
 * spelled exactly like its own identifier, including case. In the code shown, ManagedObject and
 * QuestionGroup use uniqueID to write, read and strip the record identifier; the other constants
 * are plain name strings with no behavior attached.
 */
package com.ixdaren.mobileehr.model;

/**
 * The class is final and declares only static final String fields, so it acts purely as a
 * namespace; because no constructor is declared, Java still supplies a default public one.
 */
public final class JSONName
    {
    // key values
    public static final String actionName = "actionName";
    public static final String actionParameters = "actionParameters";
    public static final String appName = "appName";
    public static final String AskIfUrgent = "AskIfUrgent";
    public static final String AskUrgencyOnlyBeforeEGAweeks = "AskUrgencyOnlyBeforeEGAweeks";
    public static final String assetSize = "assetSize";
    public static final String attributeName = "attributeName";
    public static final String blob = "blob";
    public static final String body = "body";
    public static final String buildVersion = "buildVersion";
    public static final String Client = "Client";
    public static final String ClientAnswerGroups = "ClientAnswerGroups";
    public static final String ClientAnswers = "ClientAnswers";
    public static final String ClientID = "ClientID";
    public static final String ClientUniqueID = "ClientUniqueID";
    public static final String className = "className";
    public static final String CurrentTabName = "CurrentTabName";
    public static final String DateReadByRecipient = "DateReadByRecipient";
    public static final String DateReceivedByServer = "DateReceivedByServer";
    public static final String DateSendWasPressed = "DateSendWasPressed";
    public static final String deviceDetails = "deviceDetails";
    public static final String deviceID = "deviceID";
    public static final String EGAweeks = "EGAweeks";
    public static final String endBoundry = "endBoundry";
    public static final String filename = "filename";
    public static final String FilesToBeUploaded = "FilesToBeUploaded";
    public static final String firebaseInstanceToken = "firebaseInstanceToken";
    public static final String Flags = "Flags";
    public static final String friendlyName = "friendlyName";
    /**
     * Because these are compile-time constants, their values are inlined into any class that uses
     * them, so a changed value only reaches those classes after they are recompiled.
     */
    public static final String isLastBatch = "isLastBatch";
    public static final String IsFromClient = "IsFromClient";
    public static final String len = "len";
    public static final String location = "location";
    public static final String MessageText = "MessageText";
    public static final String MessageUniqueID = "MessageUniqueID";
    public static final String MLogs = "MLogs";
    public static final String NextLoginActivity = "NextLoginActivity";
    public static final String NighttimeHoursFrom = "NighttimeHoursFrom";
    public static final String NighttimeHoursTo = "NighttimeHoursTo";
    public static final String objectName = "objectName";
    public static final String osType = "osType";
    public static final String originalLen = "originalLen";
    public static final String password = "password";
    public static final String platform = "platform";
    public static final String PracticeAnswerGroups = "PracticeAnswerGroups";
    public static final String PracticeAnswers = "PracticeAnswers";
    public static final String practiceName = "practiceName";
    public static final String PracticeID = "PracticeID";
    public static final String providerChatSettings = "providerChatSettings";
    public static final String QuestionGroups = "QuestionGroups";
    public static final String Questions = "Questions";
    public static final String sessionToken = "sessionToken";
    public static final String SenderID = "SenderID";
    public static final String SenderName = "SenderName";
    public static final String subject = "subject";
    public static final String TimeZone = "TimeZone";
    public static final String toEmailAddress = "toEmailAddress";
    public static final String trans = "trans";
    public static final String transactions = "transactions";
    /**
     * QuestionGroup's String constructor reads this key with getLong, which throws when it is
     * absent; toJSONObject always writes it; and ManagedObject.toJSONForDataProperty removes it so
     * that only data fields remain.
     */
    public static final String uniqueID = "uniqueID";
    public static final String Urgency = "Urgency";
    public static final String userName = "userName";
    public static final String UserID = "UserID";

    /**
     * These four constants and ChatNotificationSoundID sit apart from the list above; their values
     * name new and read messages in each direction between client and server.
     */
    public static final String newMessagesFromClient = "newMessagesFromClient";
    public static final String newMessagesFromServer = "newMessagesFromServer";
    public static final String readMessagesFromClient = "readMessagesFromClient";
    public static final String readMessagesFromServer = "readMessagesFromServer";
    public static final String ChatNotificationSoundID = "ChatNotificationSoundID";
    }
