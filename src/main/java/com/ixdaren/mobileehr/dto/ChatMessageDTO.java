/*
 * Builds the wire form of a chat message in two directions: from a stored ChatMessage via its
 * getters, or from a server JSONObject. toJSONObject writes the same keys the JSON constructor
 * reads, so a message survives a round trip.
 */
package com.ixdaren.mobileehr.dto;

import com.ixdaren.mobileehr.common.ConvertsToJSON;
import com.ixdaren.mobileehr.model.JSONName;
import com.ixdaren.mobileehr.model.realm.ChatMessage;
import com.ixdaren.mobileehr.utilities.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * A chat message as exchanged with the server by SyncChatMessages. Null values are left out of
 * the JSON, and a missing or null key reads back as null.
 */
public class ChatMessageDTO implements ConvertsToJSON {

    /**
     * Only UniqueID and IsFromClient are primitives. The other fields are boxed or object types,
     * so "no value" stays null rather than becoming 0 or false.
     */
    public long UniqueID;
    public Long ClientUniqueID;
    public Long SenderID;
    public String SenderName;
    public String MessageText;
    public boolean IsFromClient;
    public String Urgency;
    public Long Flags;
    public Date DateSendWasPressed;
    public Date DateReceivedByServer;
    public Date DateReadByRecipient;

    public ChatMessageDTO(ChatMessage message) {
        UniqueID = message.getUniqueID();
        ClientUniqueID = message.getClientUniqueID();
        SenderID = message.getSenderID();
        SenderName = message.getSenderName();
        MessageText = message.getMessageText();
        IsFromClient = message.isFromClient();
        Urgency = message.getUrgency();
        Flags = message.getFlags();
        DateSendWasPressed = message.getDateSendWasPressed();
        DateReceivedByServer = message.getDateReceivedByServer();
        DateReadByRecipient = message.getDateReadByRecipient();
    }

    public ChatMessageDTO(JSONObject json) throws JSONException {
        // The id uses getLong with no null check, so JSON without MessageUniqueID throws
        // JSONException and the whole message is rejected.
        UniqueID = json.getLong(JSONName.MessageUniqueID);
        ClientUniqueID = json.isNull(JSONName.ClientUniqueID) ? null : json.getLong(JSONName.ClientUniqueID);
        SenderID = json.isNull(JSONName.SenderID) ? null : json.getLong(JSONName.SenderID);
        SenderName = json.isNull(JSONName.SenderName) ? null : json.getString(JSONName.SenderName);
        MessageText = json.isNull(JSONName.MessageText) ? null : json.getString(JSONName.MessageText);
        // A missing IsFromClient key reads as false rather than failing.
        IsFromClient = json.optBoolean(JSONName.IsFromClient, false);
        Urgency = json.isNull(JSONName.Urgency) ? null : json.getString(JSONName.Urgency);
        Flags = json.isNull(JSONName.Flags) ? null : json.getLong(JSONName.Flags);
        // Each date is tested with isNull before conversion, so a null or absent key never reaches
        // JSONUtil.convertDotNetJsonDateToDate.
        DateSendWasPressed = json.isNull(JSONName.DateSendWasPressed) ? null : JSONUtil.convertDotNetJsonDateToDate(json.getString(JSONName.DateSendWasPressed));
        DateReceivedByServer = json.isNull(JSONName.DateReceivedByServer) ? null : JSONUtil.convertDotNetJsonDateToDate(json.getString(JSONName.DateReceivedByServer));
        DateReadByRecipient = json.isNull(JSONName.DateReadByRecipient) ? null : JSONUtil.convertDotNetJsonDateToDate(json.getString(JSONName.DateReadByRecipient));
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        // The id is written under MessageUniqueID, the same key the JSON constructor reads it
        // from.
        json.put(JSONName.MessageUniqueID, UniqueID);
        // In org.json, put with a null value adds no key, so a null boxed field is simply absent;
        // the JSON constructor's isNull then reads it back as null.
        json.put(JSONName.ClientUniqueID, ClientUniqueID);
        json.put(JSONName.SenderID, SenderID);
        json.put(JSONName.SenderName, SenderName);
        json.put(JSONName.MessageText, MessageText);
        json.put(JSONName.IsFromClient, IsFromClient);
        json.put(JSONName.Urgency, Urgency);
        json.put(JSONName.Flags, Flags);
        json.put(JSONName.DateSendWasPressed, JSONUtil.convertDateToDotNetDate(DateSendWasPressed));
        json.put(JSONName.DateReceivedByServer, JSONUtil.convertDateToDotNetDate(DateReceivedByServer));
        json.put(JSONName.DateReadByRecipient, JSONUtil.convertDateToDotNetDate(DateReadByRecipient));
        return json;
    }
}
