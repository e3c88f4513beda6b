package com.ixdaren.mobileehr.dto;

import com.ixdaren.mobileehr.common.ConvertsToJSON;
import com.ixdaren.mobileehr.model.JSONName;
import com.ixdaren.mobileehr.utilities.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * One change to one object, the unit of every data transfer with the server: the client queues
 * these for upload, and downloads arrive as lists of them. objectName is the object's type code
 * ("1" Answer, "2" AnswerGroup, "3" Clients, "7" QuestionGroup, "8" Question), actionType an
 * MWActionType id, and data the object's own JSON, kept as a string.
 */
public class TransactionEntry implements ConvertsToJSON, Comparable<TransactionEntry> {

    private static final String ACTION_TYPE = "actionType";
    private static final String CREATED_DATE = "createdDate";
    private static final String LAST_UPDATED = "lastUpdated";
    private static final String BY_ID = "byID";
    private static final String CLIENT_ID = "clientID";
    private static final String DETAILS = "details";
    private static final String DATA = "data";

    public long uniqueID;
    public String objectName;
    public int actionType;
    public Date createdDate;
    public Date lastUpdated;
    public long byID;
    public Long clientID;
    public String details;
    public String data;

    public TransactionEntry() {
    }

    /**
     * Reads the form toJSONObject writes, which is also the form of the server's entries. data
     * is normally a string; an object sent in its place is kept as its JSON text.
     */
    public TransactionEntry(JSONObject json) throws JSONException {
        uniqueID = json.getLong(JSONName.uniqueID);
        objectName = json.getString(JSONName.objectName);
        actionType = json.getInt(ACTION_TYPE);
        createdDate = json.isNull(CREATED_DATE) ? null : JSONUtil.convertDotNetJsonDateToDate(json.getString(CREATED_DATE));
        lastUpdated = json.isNull(LAST_UPDATED) ? null : JSONUtil.convertDotNetJsonDateToDate(json.getString(LAST_UPDATED));
        byID = json.optLong(BY_ID, 0L);
        clientID = json.isNull(CLIENT_ID) ? null : json.getLong(CLIENT_ID);
        details = json.isNull(DETAILS) ? null : json.getString(DETAILS);
        data = json.isNull(DATA) ? null : json.get(DATA).toString();
    }

    /**
     * Null values are left out.
     */
    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JSONName.uniqueID, uniqueID);
        json.put(JSONName.objectName, objectName);
        json.put(ACTION_TYPE, actionType);
        json.put(CREATED_DATE, JSONUtil.convertDateToDotNetDate(createdDate));
        json.put(LAST_UPDATED, JSONUtil.convertDateToDotNetDate(lastUpdated));
        json.put(BY_ID, byID);
        json.put(CLIENT_ID, clientID);
        json.put(DETAILS, details);
        json.put(DATA, data);
        return json;
    }

    /**
     * Downloaded entries are applied in the order the changes were made: by createdDate, an entry
     * without a date first. Collections.sort is stable, so entries with equal dates keep the
     * order the server sent them in.
     */
    @Override
    public int compareTo(TransactionEntry other) {
        long thisTime = createdDate == null ? Long.MIN_VALUE : createdDate.getTime();
        long otherTime = other.createdDate == null ? Long.MIN_VALUE : other.createdDate.getTime();
        return thisTime < otherTime ? -1 : (thisTime == otherTime ? 0 : 1);
    }
}
