/*
 * Describes one chat message stored by Realm: its key, sender, client, urgency code, text, a
 * series of delivery and read timestamps, flags and a session token. Each public getter and setter
 * only forwards to a realmGet$ or realmSet$ method. In this class those methods read and write the
 * plain Java fields, which serves unmanaged instances, while a Realm-managed proxy subclass
 * supplies its own versions that go to the database. The nested Field class lists column names for
 * string-based queries, and UrgencyEnum yields the one-letter codes held in the urgency string.
 */
package com.ixdaren.mobileehr.model.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_ixdaren_mobileehr_model_realm_ChatMessageRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

public class ChatMessage extends RealmObject
        implements com_ixdaren_mobileehr_model_realm_ChatMessageRealmProxyInterface {
    /**
     * Realm keeps this key unique within a realm; because it is a primitive long, an unmanaged
     * message that is never given an ID carries 0.
     */
    @PrimaryKey
    private long uniqueID;

    /**
     * The instanceof test is true only for a Realm proxy subclass, which then gets its realm
     * context; a plain new ChatMessage() skips it and stays unmanaged.
     */
    public ChatMessage() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public long getUniqueID() {
        return realmGet$uniqueID();
    }

    public void setUniqueID(long uniqueID) {
        realmSet$uniqueID(uniqueID);
    }

    /**
     * These are boxed Long, unlike uniqueID, so they can hold null; unboxing a null result into a
     * long throws NullPointerException.
     */
    private Long senderID;
    private Long clientUniqueID;

    /**
     * Urgency is kept as a String; nothing here checks that it is one of the UrgencyEnum codes.
     */
    public String getUrgency() {
        return realmGet$urgency();
    }

    public void setUrgency(String value) {
        realmSet$urgency(value);
    }

    public boolean isFromClient() {
        return realmGet$isFromClient();
    }

    public void setFromClient(boolean fromClient) {
        realmSet$isFromClient(fromClient);
    }

    public String getMessageText() {
        return realmGet$messageText();
    }

    public void setMessageText(String messageText) {
        realmSet$messageText(messageText);
    }

    /**
     * Each timestamp has its own nullable Date column, so a message can record some stages and
     * leave others null.
     */
    public Date getDateSendWasPressed() {
        return realmGet$dateSendWasPressed();
    }

    public void setDateSendWasPressed(Date date) {
        realmSet$dateSendWasPressed(date);
    }

    public Date getDateReceivedByThisDevice() {
        return realmGet$dateReceivedByThisDevice();
    }

    public void setDateReceivedByThisDevice(Date date) {
        realmSet$dateReceivedByThisDevice(date);
    }

    public Date getDateReceivedByServer() {
        return realmGet$dateReceivedByServer();
    }

    public void setDateReceivedByServer(Date date) {
        realmSet$dateReceivedByServer(date);
    }

    public Date getDateReadByRecipient() {
        return realmGet$dateReadByRecipient();
    }

    public void setDateReadByRecipient(Date date) {
        realmSet$dateReadByRecipient(date);
    }

    public Date getDateServerReceivedReadReceipt() {
        return realmGet$dateServerReceivedReadReceipt();
    }

    public void setDateServerReceivedReadReceipt(Date date) {
        realmSet$dateServerReceivedReadReceipt(date);
    }

    public Date getDateSendFailed() {
        return realmGet$dateSendFailed();
    }

    public void setDateSendFailed(Date date) {
        realmSet$dateSendFailed(date);
    }

    public Long getFlags() {
        return realmGet$flags();
    }

    public void setFlags(Long value) {
        realmSet$flags(value);
    }

    /**
     * Realm persists these fields under their Java names; renaming one also means changing the
     * matching Field constant and adding a migration step.
     */
    private String messageText;
    private String urgency;
    private  boolean isFromClient;
    private Date dateSendWasPressed,dateReceivedByThisDevice,dateReceivedByServer, dateSendFailed,
            dateReadByRecipient,dateServerReceivedReadReceipt;
    private Long flags;
    /**
     * The session token is stored per message as a nullable String column alongside the message
     * data.
     */
    private String sessionToken;
    public String getSessionToken() {
        return realmGet$sessionToken();
    }
    public void setSessionToken(String value) {
        realmSet$sessionToken(value);
    }

    public Long getClientUniqueID() {
        return realmGet$clientUniqueID();
    }

    public void setClientUniqueID(Long value) {
        realmSet$clientUniqueID(value);
    }

    public Long getSenderID() {
        return realmGet$senderID();
    }

    public void setSenderID(Long senderID) {
        realmSet$senderID(senderID);
    }

    /**
     * senderName, like senderID, is added to existing databases by the version 6 step of
     * MWRealmMigration.
     */
    private String senderName;

    public String getSenderName() {
        return realmGet$senderName();
    }

    public void setSenderName(String senderName) {
        realmSet$senderName(senderName);
    }
    /**
     * getId gives 0 for URGENT and 1 for NORMAL, and getValue maps those ids to stored codes; for
     * example, NORMAL has _id 1 and returns "N".
     */
    public enum UrgencyEnum {

        URGENT(0),
        NORMAL(1);

        final int _id;

        UrgencyEnum(int id) {
            this._id = id;
        }

        public int getId() {
            return _id;
        }


        public String getValue() {
            if ( _id == 0) {return "U";}
            else if (_id == 1) {return "N";}
            // Reached only by a constant whose id is neither 0 nor 1, which then yields its enum
            // name.
            return this.toString();
        }
    }
    /**
     * Each string equals the Java field name of the same column, so it can be passed to Realm
     * queries in place of a literal; a mismatch is caught only at run time.
     */
    public static class Field {
        public static final String UniqueID = "uniqueID";
        public static final  String SenderID = "senderID";
        public static final String ClientUniqueID = "clientUniqueID";
        public static final String Urgency = "urgency";
        public static final String IsFromClient = "isFromClient";
        public static final String MessageText = "messageText";
        public static final String SenderName = "senderName";
        public static final String DateSendWasPressed = "dateSendWasPressed" ;
        public static final String DateReceivedByThisDevice = "dateReceivedByThisDevice" ;
        public static final String DateReceivedByServer = "dateReceivedByServer";
        public static final String DateReadByRecipient = "dateReadByRecipient";
        public static final String DateServerReceivedReadReceipt = "dateServerReceivedReadReceipt";
        public static final String DateSendFailed = "dateSendFailed";
        public static final String Flags = "flags";
        public static final String SessionToken = "sessionToken";

    }



    /**
     * These realmGet$ bodies read the local fields; they serve unmanaged objects, since a managed
     * proxy overrides them.
     */
    @Override
    public Long realmGet$clientUniqueID() {
        return clientUniqueID;
    }

    @Override
    public Date realmGet$dateReadByRecipient() {
        return dateReadByRecipient;
    }

    @Override
    public Date realmGet$dateReceivedByServer() {
        return dateReceivedByServer;
    }

    @Override
    public Date realmGet$dateReceivedByThisDevice() {
        return dateReceivedByThisDevice;
    }

    @Override
    public Date realmGet$dateSendFailed() {
        return dateSendFailed;
    }

    @Override
    public Date realmGet$dateSendWasPressed() {
        return dateSendWasPressed;
    }

    @Override
    public Date realmGet$dateServerReceivedReadReceipt() {
        return dateServerReceivedReadReceipt;
    }

    @Override
    public Long realmGet$flags() {
        return flags;
    }

    @Override
    public boolean realmGet$isFromClient() {
        return isFromClient;
    }

    @Override
    public String realmGet$messageText() {
        return messageText;
    }

    @Override
    public Long realmGet$senderID() {
        return senderID;
    }

    @Override
    public String realmGet$senderName() {
        return senderName;
    }

    @Override
    public String realmGet$sessionToken() {
        return sessionToken;
    }

    @Override
    public long realmGet$uniqueID() {
        return uniqueID;
    }

    @Override
    public String realmGet$urgency() {
        return urgency;
    }

    /**
     * The realmSet$ bodies assign the local field with no check, so any value, including null for
     * the boxed types, is accepted on an unmanaged object.
     */
    @Override
    public void realmSet$clientUniqueID(Long value) {
        clientUniqueID = value;
    }

    @Override
    public void realmSet$dateReadByRecipient(Date value) {
        dateReadByRecipient = value;
    }

    @Override
    public void realmSet$dateReceivedByServer(Date date) {
        dateReceivedByServer = date;
    }

    @Override
    public void realmSet$dateReceivedByThisDevice(Date date) {
        dateReceivedByThisDevice = date;
    }

    @Override
    public void realmSet$dateSendFailed(Date date) {
        dateSendFailed = date;
    }

    @Override
    public void realmSet$dateSendWasPressed(Date date) {
        dateSendWasPressed = date;
    }

    @Override
    public void realmSet$dateServerReceivedReadReceipt(Date date) {
        dateServerReceivedReadReceipt = date;
    }

    @Override
    public void realmSet$flags(Long value) {
        flags = value;
    }

    @Override
    public void realmSet$isFromClient(boolean fromClient) {
        isFromClient = fromClient;
    }

    @Override
    public void realmSet$messageText(String value) {
        messageText = value;
    }

    @Override
    public void realmSet$senderID(Long value) {
        senderID = value;
    }

    @Override
    public void realmSet$senderName(String name) {
        senderName = name;
    }

    @Override
    public void realmSet$sessionToken(String value) {
        sessionToken = value;
    }

    /**
     * On a managed object Realm refuses changes to the primary key after creation; this body only
     * affects unmanaged copies.
     */
    @Override
    public void realmSet$uniqueID(long id) {
        uniqueID = id;
    }

    @Override
    public void realmSet$urgency(String value) {
        urgency = value;
    }


}
