/*
 * Stand-in for the Realm database (io.realm). Realm's native core cannot run on a desktop JVM, so
 * this is a small in-memory object store with only the members this app calls.
 */
package io.realm;

import java.util.Date;

/**
 * The accessors of ChatMessage that Realm's generated proxy overrides. Here no proxy is
 * generated: managed ChatMessages are the stored instances, so ChatMessage's own implementations
 * (plain field reads and writes) are the only ones.
 */
public interface com_ixdaren_mobileehr_model_realm_ChatMessageRealmProxyInterface {
    Long realmGet$clientUniqueID();

    void realmSet$clientUniqueID(Long value);

    Date realmGet$dateReadByRecipient();

    void realmSet$dateReadByRecipient(Date value);

    Date realmGet$dateReceivedByServer();

    void realmSet$dateReceivedByServer(Date value);

    Date realmGet$dateReceivedByThisDevice();

    void realmSet$dateReceivedByThisDevice(Date value);

    Date realmGet$dateSendFailed();

    void realmSet$dateSendFailed(Date value);

    Date realmGet$dateSendWasPressed();

    void realmSet$dateSendWasPressed(Date value);

    Date realmGet$dateServerReceivedReadReceipt();

    void realmSet$dateServerReceivedReadReceipt(Date value);

    Long realmGet$flags();

    void realmSet$flags(Long value);

    boolean realmGet$isFromClient();

    void realmSet$isFromClient(boolean value);

    String realmGet$messageText();

    void realmSet$messageText(String value);

    Long realmGet$senderID();

    void realmSet$senderID(Long value);

    String realmGet$senderName();

    void realmSet$senderName(String value);

    String realmGet$sessionToken();

    void realmSet$sessionToken(String value);

    long realmGet$uniqueID();

    void realmSet$uniqueID(long value);

    String realmGet$urgency();

    void realmSet$urgency(String value);
}
