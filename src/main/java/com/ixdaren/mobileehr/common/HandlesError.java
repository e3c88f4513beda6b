package com.ixdaren.mobileehr.common;

/**
 * Implemented by the screens that show errors to the user.
 */
public interface HandlesError {

    /**
     * ex may be null when the error did not come from an exception.
     */
    void handleError(String message, Exception ex, String tag, String methodName);

    void showWarning(String message);

    void clearError();
}
