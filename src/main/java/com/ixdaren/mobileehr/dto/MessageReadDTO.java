package com.ixdaren.mobileehr.dto;

import com.ixdaren.mobileehr.common.ConvertsToJSON;
import com.ixdaren.mobileehr.model.JSONName;
import com.ixdaren.mobileehr.model.realm.ChatMessage;
import com.ixdaren.mobileehr.utilities.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * A read receipt exchanged with the server by SyncChatMessages: which message was read, and when.
 */
public class MessageReadDTO implements ConvertsToJSON {

    public long UniqueID;
    public Date DateReadByRecipient;

    public MessageReadDTO(ChatMessage message) {
        UniqueID = message.getUniqueID();
        DateReadByRecipient = message.getDateReadByRecipient();
    }

    /**
     * A missing or null date reads as null; the caller skips such receipts.
     */
    public MessageReadDTO(JSONObject json) throws JSONException {
        UniqueID = json.getLong(JSONName.MessageUniqueID);
        DateReadByRecipient = json.isNull(JSONName.DateReadByRecipient) ? null : JSONUtil.convertDotNetJsonDateToDate(json.getString(JSONName.DateReadByRecipient));
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JSONName.MessageUniqueID, UniqueID);
        json.put(JSONName.DateReadByRecipient, JSONUtil.convertDateToDotNetDate(DateReadByRecipient));
        return json;
    }
}
