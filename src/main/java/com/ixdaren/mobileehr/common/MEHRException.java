package com.ixdaren.mobileehr.common;

/**
 * The app's own failure. It is unchecked because it is thrown from many methods that declare no
 * exceptions; callers that care catch it with the other exceptions and read getMessage().
 */
public class MEHRException extends RuntimeException {

    public MEHRException(String message) {
        super(message);
    }

    public MEHRException(String message, Throwable cause) {
        super(message, cause);
    }
}
