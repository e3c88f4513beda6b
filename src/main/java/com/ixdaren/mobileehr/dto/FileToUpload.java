package com.ixdaren.mobileehr.dto;

import com.ixdaren.mobileehr.common.ConvertsToJSON;
import com.ixdaren.mobileehr.model.JSONName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A local file (photo, signature or PDF) waiting to be uploaded for one object. className is the
 * owner's class, "Clients" or "Answer", which decides the server attribute the file belongs to.
 * It is kept in the pending-data file between sessions, so it converts to and from JSON.
 */
public class FileToUpload implements ConvertsToJSON {

    public String filename;
    public String className;
    public long uniqueID;

    public FileToUpload(String filename, String className, long uniqueID) {
        this.filename = filename;
        this.className = className;
        this.uniqueID = uniqueID;
    }

    public FileToUpload(JSONObject json) throws JSONException {
        filename = json.getString(JSONName.filename);
        className = json.getString(JSONName.className);
        uniqueID = json.getLong(JSONName.uniqueID);
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JSONName.filename, filename);
        json.put(JSONName.className, className);
        json.put(JSONName.uniqueID, uniqueID);
        return json;
    }
}
