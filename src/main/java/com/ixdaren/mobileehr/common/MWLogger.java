/*
 * Routes log messages either to the shared LogUtil output or into an in-memory text buffer; the
 * choice is fixed when the logger is constructed. When buffering, each entry becomes one line with
 * a millisecond timestamp, the source and the message. Callers can then read, search, insert into
 * or clear the gathered text. Errors and exceptions always reach LogUtil and are also buffered,
 * while warnings, info and debug go to the buffer (and the console when App.LogToConsole is set)
 * instead of LogUtil. Helpers read an HTTP error stream into a string and log it as an error.
 */
package com.ixdaren.mobileehr.common;

import android.util.Log;

import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.utilities.DateTimeUtil;
import com.ixdaren.mobileehr.utilities.JavaUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;

import java.io.InputStream;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

public class MWLogger {

    /**
     * Timestamp pattern with millisecond precision, so entries written within the same second stay
     * in order.
     */
    private static final String LOG_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private final String TAG = LogUtil.makeTag(getClass());
    /**
     * Set once in the constructor and tested by every routing branch below.
     */
    private final boolean _useLogBuffer;
    /**
     * Allocated only when buffering is enabled and null otherwise, which is why clearLogBuffer
     * checks for null and append/insert check the flag.
     */
    private StringBuilder _logBuffer;

    public MWLogger(boolean useBuffer) {
        _useLogBuffer = useBuffer;
        if (useBuffer)
            _logBuffer = new StringBuilder();
    }

    /**
     * Returns the live builder rather than a copy, so any caller edits change the log itself;
     * throws MEHRException when buffering is off.
     */
    public StringBuilder getLogBuffer() {
        if (!_useLogBuffer)
            throw new MEHRException("Log buffer not enabled");

        return _logBuffer;
    }

    public void clearLogBuffer() {
        if (_logBuffer != null)
            _logBuffer.delete(0, _logBuffer.length());
    }

    public void logException(String source, String message, Throwable ex) {
        logException(source, message, ex, false);
    }
    /**
     * logStackTrace matters only when buffering; without a buffer the trace is not kept and a
     * console error records that it was asked for.
     */
    public void logException(String source, String message, Throwable ex, boolean logStackTrace) {
        LogUtil.logException(source, message, ex);

        if (logStackTrace && !_useLogBuffer)
            Log.e(TAG, "logException(): ERROR - log buffer is not enabled");

        if (_useLogBuffer) {
            // Builds a multi-line block: "source: message", then the exception text, then one
            // indented line per stack frame. The block goes through logToBuffer, so the source
            // appears in the prefix and again on the first line.
            if (logStackTrace) {
                StringBuilder logMessage = new StringBuilder();
                logMessage.append(source).append(": ").append(message).append("\n");
                logMessage.append("  ").append(ex.toString()).append("\n");
                for (StackTraceElement element : ex.getStackTrace())
                    logMessage.append("  ").append(element.toString()).append("\n");
                logToBuffer(source, logMessage.toString());
            }
            else {
                logToBuffer(source, message);
            }
        }
    }

    /**
     * Precondition: buffering must be enabled, because _logBuffer is null otherwise. Each entry
     * ends with a newline, so the buffer holds one entry per line.
     */
    public void logToBuffer(String source, String message) {
        _logBuffer.append(makeLogTimeStamp())
                .append(" ").append(source).append(": ").append(message).append("\n");
    }
    private String makeLogTimeStamp() {
        return DateTimeUtil.toFormattedDateString(new Date(), LOG_DATE_TIME_FORMAT);
    }

    public void logError(String source, String message) {
        LogUtil.logError(source, message);
        if (_useLogBuffer)
            logToBuffer(source, message);
    }

    /**
     * Returns the stream's text, or null when reading fails, after logging the failure.
     */
    public String getStringFromErrorStream(InputStream errorStream) {
        try {
            return JavaUtil.getStringFromStream(errorStream);
        }
        catch (Exception e) {
            logException(TAG, "getStringFromErrorStream(): Error reading error stream - " +
                    e.getMessage(), e);
            return null;
        }
    }
    /**
     * A null string is ignored, so the result of getStringFromErrorStream can be passed in
     * directly.
     */
    public void logErrorFromErrorStream(String errorStreamString) {
        if (errorStreamString != null)
            logError(TAG, "logErrorFromErrorStream(): ErrorStream=" + errorStreamString);
    }
    /**
     * A null connection is skipped; read failures are logged and never thrown to the caller.
     */
    public void logErrorStreamOfConnection(HttpsURLConnection connection) {
        if (connection != null) {
            try {
                String errorStreamString = JavaUtil.getStringFromStream(connection.getErrorStream());
                if (errorStreamString != null)
                    logError(TAG, "logErrorStreamOfConnection(): ErrorStream=" + errorStreamString);
            }
            catch (Exception e) {
                logException(TAG, "logErrorStreamOfConnection(): Error reading error stream - " +
                        e.getMessage(), e);
            }
        }
    }

    /**
     * When buffering, the message skips LogUtil entirely and goes only to the console (if enabled)
     * and the buffer.
     */
    public void logWarning(String source, String message) {
        if (_useLogBuffer) {
            if (App.LogToConsole)
                Log.w(source, message);
            logToBuffer(source, message);
        }
        else {
            LogUtil.logWarning(source, message);
        }
    }

    public void logInfo(String source, String message) {
        logInfo(MWLogSubType.Normal, source, message);
    }
    /**
     * subType is used only on the unbuffered path; buffered entries do not record it.
     */
    public void logInfo(MWLogSubType subType, String source, String message) {
        if (_useLogBuffer) {
            if (App.LogToConsole)
                Log.i(source, message);
            logToBuffer(source, message);
        }
        else {
            LogUtil.logInformation(subType, source, message);
        }
    }

    public void logDebug(String source, String message) {
        logDebug(MWLogSubType.Normal, source, message);
    }
    public void logDebug(MWLogSubType subType, String source, String message) {
        if (_useLogBuffer) {
            if (App.LogToConsole)
                Log.d(source, message);
            logToBuffer(source, message);
        }
        else {
            LogUtil.logDebug(subType, source, message);
        }
    }

    /**
     * Unlike logInfo, this always writes through LogUtil and additionally buffers when enabled.
     */
    public void logAll(MWLogSubType subType, String source, String message) {
        LogUtil.logInformation(subType, source, message);
        if (_useLogBuffer)
            logToBuffer(source, message);
    }

    /**
     * Appends raw text with no timestamp or newline; without a buffer it only logs an error.
     */
    public void append(String value) {
        if (_useLogBuffer)
            _logBuffer.append(value);
        else
            Log.e(TAG, "append(): Error - Log buffer not enabled");
    }
    /**
     * insertIndex follows StringBuilder.insert rules: outside 0..length it throws
     * StringIndexOutOfBoundsException. It pairs with indexOf to find a position.
     */
    public void insert(int insertIndex, String value) {
        if (_useLogBuffer)
            _logBuffer.insert(insertIndex, value);
        else
            Log.e(TAG, "insert(): Error - Log buffer not enabled");
    }
    /**
     * Returns -1 when the text is absent; throws when buffering is off, whereas append and insert
     * only log.
     */
    public int indexOf(String value) {
        if (!_useLogBuffer)
            throw new MEHRException("Log buffer not enabled");

        return _logBuffer.indexOf(value);
    }
}
