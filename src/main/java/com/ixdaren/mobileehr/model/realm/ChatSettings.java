package com.ixdaren.mobileehr.model.realm;

import com.ixdaren.mobileehr.utilities.JSONUtil;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * One provider's chat settings, as sent by GetProviderChatSettings. Keyed by the provider's user
 * ID, so insertOrUpdate replaces the stored settings of the same provider.
 */
public class ChatSettings extends RealmObject {
    @PrimaryKey
    private long userID;
    /** A Java time zone ID; an unknown ID reads as GMT. */
    private String timeZone;
    // Boxed, because the server may leave a setting out; a missing setting counts as off.
    private Boolean askIfUrgent;
    private Boolean askUrgencyOnlyBeforeEGAweeks;
    private Integer egaWeeks;
    // Only the time of day is used.
    private Date nighttimeHoursFrom;
    private Date nighttimeHoursTo;

    public ChatSettings() {
    }

    /**
     * UserID is required; the other keys may be missing or null.
     */
    public ChatSettings(JSONObject json) throws JSONException {
        userID = json.getLong("UserID");
        timeZone = json.isNull("TimeZone") ? null : json.getString("TimeZone");
        askIfUrgent = json.isNull("AskIfUrgent") ? null : json.getBoolean("AskIfUrgent");
        askUrgencyOnlyBeforeEGAweeks = json.isNull("AskUrgencyOnlyBeforeEGAweeks") ? null : json.getBoolean("AskUrgencyOnlyBeforeEGAweeks");
        egaWeeks = json.isNull("EGAweeks") ? null : json.getInt("EGAweeks");
        nighttimeHoursFrom = json.isNull("NighttimeHoursFrom") ? null : JSONUtil.convertDotNetJsonDateToDate(json.getString("NighttimeHoursFrom"));
        nighttimeHoursTo = json.isNull("NighttimeHoursTo") ? null : JSONUtil.convertDotNetJsonDateToDate(json.getString("NighttimeHoursTo"));
    }

    public long getUserID() {
        return userID;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public Boolean getAskIfUrgent() {
        return askIfUrgent;
    }

    public Boolean getAskUrgencyOnlyBeforeEGAweeks() {
        return askUrgencyOnlyBeforeEGAweeks;
    }

    public Integer getEGAWeeks() {
        return egaWeeks;
    }

    public Date getNighttimeHoursFrom() {
        return nighttimeHoursFrom;
    }

    public Date getNighttimeHoursTo() {
        return nighttimeHoursTo;
    }
}
