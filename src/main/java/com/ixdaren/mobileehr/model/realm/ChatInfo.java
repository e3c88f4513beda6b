package com.ixdaren.mobileehr.model.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * The state of the chat sync, kept as a single row. ChatUtil finds it by id 1 and creates it with
 * copyToRealm(new ChatInfo()), so a new instance already carries that id.
 */
public class ChatInfo extends RealmObject {
    @PrimaryKey
    private int id = 1;
    /** "not run", "running", "succeeded" or "failed" (ChatSyncService.Status). */
    private String syncStatus;
    private Date syncNeeded;
    private Date syncLastRan;
    /** The session that started the current or last sync; a "running" status only counts for it. */
    private String syncSessionToken;

    public String getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(String syncStatus) {
        this.syncStatus = syncStatus;
    }

    public Date getSyncNeeded() {
        return syncNeeded;
    }

    public void setSyncNeeded(Date syncNeeded) {
        this.syncNeeded = syncNeeded;
    }

    public Date getSyncLastRan() {
        return syncLastRan;
    }

    public void setSyncLastRan(Date syncLastRan) {
        this.syncLastRan = syncLastRan;
    }

    public String getSyncSessionToken() {
        return syncSessionToken;
    }

    public void setSyncSessionToken(String syncSessionToken) {
        this.syncSessionToken = syncSessionToken;
    }
}
