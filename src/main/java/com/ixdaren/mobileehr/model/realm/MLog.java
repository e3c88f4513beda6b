package com.ixdaren.mobileehr.model.realm;

import com.ixdaren.mobileehr.common.ConvertsToJSON;
import com.ixdaren.mobileehr.utilities.JSONUtil;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * One stored log entry (written by LogUtil), kept until the UPLOAD_MLOGS task sends it to the
 * server under its session token. The JSON form uses the field names, both for the upload and for
 * the pending-data file it is read back from.
 */
public class MLog extends RealmObject implements ConvertsToJSON {
    @PrimaryKey
    private long id;
    /** The android.util.Log priority of the entry. */
    private int type;
    private Date date;
    private String msg;
    private double h;
    private double v;
    /** The user who was logged in, and the client the entry is about; 0 when unknown. */
    private long byID;
    private long onID;
    /** Null for entries written before login; filled in by DataLayerHelper.updateSessionTokenInMLogsIfEmpty. */
    private String sessionToken;

    public MLog() {
    }

    public MLog(JSONObject json) throws JSONException {
        id = json.getLong("id");
        type = json.optInt("type");
        date = json.isNull("date") ? null : JSONUtil.convertDotNetJsonDateToDate(json.getString("date"));
        msg = json.isNull("msg") ? null : json.getString("msg");
        h = json.optDouble("h", 0);
        v = json.optDouble("v", 0);
        byID = json.optLong("byID");
        onID = json.optLong("onID");
        sessionToken = json.isNull("sessionToken") ? null : json.getString("sessionToken");
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("type", type);
        json.put("date", JSONUtil.convertDateToDotNetDate(date));
        json.put("msg", msg);
        json.put("h", h);
        json.put("v", v);
        json.put("byID", byID);
        json.put("onID", onID);
        json.put("sessionToken", sessionToken);
        return json;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setByID(long byID) {
        this.byID = byID;
    }

    public void setOnID(long onID) {
        this.onID = onID;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }
}
