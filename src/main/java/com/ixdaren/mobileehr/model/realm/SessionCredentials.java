package com.ixdaren.mobileehr.model.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The login used for auto-login and session renewal, kept as a single row.
 * DataLayerHelper.saveSessionCredentials stores a new SessionCredentials with insertOrUpdate and
 * reads it back by id 1, so a new instance already carries that id and replaces the stored one.
 */
public class SessionCredentials extends RealmObject {
    @PrimaryKey
    private int id = 1;
    private String practiceName;
    private String email;
    private String password;
    private boolean isAutoLoginEnabled;

    public String getPracticeName() {
        return practiceName;
    }

    public void setPracticeName(String practiceName) {
        this.practiceName = practiceName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean getIsAutoLoginEnabled() {
        return isAutoLoginEnabled;
    }

    public void setIsAutoLoginEnabled(boolean isAutoLoginEnabled) {
        this.isAutoLoginEnabled = isAutoLoginEnabled;
    }
}
