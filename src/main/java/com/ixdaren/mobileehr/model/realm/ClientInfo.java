package com.ixdaren.mobileehr.model.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Which client the stored Realm data belongs to, kept as a single row with id 1
 * (DataLayerHelper.saveClientIDInRealm creates it with that key).
 */
public class ClientInfo extends RealmObject {
    @PrimaryKey
    private int id;
    /** Primitive, so comparing it with the current client's Long compares values. */
    private long clientID;
    private boolean dontAskToAllowNotifications;

    public long getClientID() {
        return clientID;
    }

    public void setClientID(long clientID) {
        this.clientID = clientID;
    }

    public boolean dontAskToAllowNotifications() {
        return dontAskToAllowNotifications;
    }

    public void setDontAskToAllowNotifications(boolean dontAskToAllowNotifications) {
        this.dontAskToAllowNotifications = dontAskToAllowNotifications;
    }
}
