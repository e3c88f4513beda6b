package com.ixdaren.mobileehr.model.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The last known connectivity, kept as a single row. WebServiceUtil.getConnectionInfo finds it by
 * id 1 and creates it from new ConnectionInfo(), so a new instance already carries that id. The
 * chat screen listens to this row to enable or disable sending.
 */
public class ConnectionInfo extends RealmObject {
    @PrimaryKey
    private int id = 1;
    private boolean isServerReachable;
    private boolean hasInternetConnection;

    public boolean isServerReachable() {
        return isServerReachable;
    }

    public void setIsServerReachable(boolean isServerReachable) {
        this.isServerReachable = isServerReachable;
    }

    public boolean hasInternetConnection() {
        return hasInternetConnection;
    }

    public void setHasInternetConnection(boolean hasInternetConnection) {
        this.hasInternetConnection = hasInternetConnection;
    }
}
