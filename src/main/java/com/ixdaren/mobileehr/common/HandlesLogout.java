package com.ixdaren.mobileehr.common;

/**
 * Implemented by the activity that can end the client's session.
 */
public interface HandlesLogout {

    void logout();
}
