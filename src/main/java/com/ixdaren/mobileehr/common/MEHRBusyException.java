package com.ixdaren.mobileehr.common;

/**
 * The server reported that it is busy. Kept apart from other failures so the task can log it as a
 * temporary condition rather than an error.
 */
public class MEHRBusyException extends MEHRException {

    public MEHRBusyException(String message) {
        super(message);
    }
}
