/*
 * Wraps the app's JSON-over-HTTPS calls to the service host. Each call builds a request object,
 * posts it through a retrying sender, and reads a result field or an error report from the reply.
 * A single Realm ConnectionInfo row (looked up by id 1) is shared state: network broadcasts,
 * socket probes and the outcome of each service call update its internet and server flags. Login
 * calls store a session token with a two-hour expiry in App, and renewSessionIfExpired reads these
 * to log in again. Log uploads send LZ4-compressed, Base64-encoded JSON batches, and file uploads
 * stream a multipart body; most wrappers log failures and return null, false or negative codes,
 * while the file upload methods throw MEHRException.
 */
package com.ixdaren.mobileehr.communications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.util.Pair;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.HandlesError;
import com.ixdaren.mobileehr.common.HandlesProgress;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.common.MWLogger;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.dataaccess.ManagedObjectContext;
import com.ixdaren.mobileehr.dataaccess.Store;
import com.ixdaren.mobileehr.dto.FileToUpload;
import com.ixdaren.mobileehr.dto.IntRef;
import com.ixdaren.mobileehr.dto.TransactionEntry;
import com.ixdaren.mobileehr.model.realm.ConnectionInfo;
import com.ixdaren.mobileehr.model.realm.MLog;
import com.ixdaren.mobileehr.model.realm.SessionCredentials;
import com.ixdaren.mobileehr.tasks.BackgroundTaskRunner;
import com.ixdaren.mobileehr.tasks.ProgressHandler;
import com.ixdaren.mobileehr.tasks.Task;
import com.ixdaren.mobileehr.utilities.DeviceUtil;
import com.ixdaren.mobileehr.utilities.JSONUtil;
import com.ixdaren.mobileehr.utilities.JavaUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.URLHelper;
import com.ixdaren.mobileehr.utilities.Util;

import io.realm.OrderedRealmCollectionSnapshot;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.compress.compressors.lz4.BlockLZ4CompressorOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the logger, receiver and runnable fields are process-wide and shared
 * by every caller and thread that uses the class.
 */
public class WebServiceUtil {

    private static final String TAG = LogUtil.makeTag(WebServiceUtil.class);
    /**
     * Public so callers can spot failures with startsWith. The three private messages below all
     * begin with it, so one prefix check catches timeouts, I/O resets, expired sessions and the
     * generic "Error : <exception>" strings alike.
     */
    public static final String ERROR_PREFIX = "Error :";
    /**
     * Only this result and INPUT_OUTPUT_ERROR make callWebServiceViaPOSTWithRetries try again;
     * both are matched by prefix, not by equality.
     */
    private static final String TIMEOUT_ERROR = ERROR_PREFIX + " timeout";
    private static final String INPUT_OUTPUT_ERROR = ERROR_PREFIX + " I/O error during system call";
    /**
     * Returned by callWebServiceViaPOST only when the HTTP error stream text contains "Session has
     * expired"; it is never retried.
     */
    private static final String SESSION_EXPIRED_ERROR = ERROR_PREFIX + " session has expired";
    /**
     * Used for both the connect timeout and the read timeout on the first attempt of a call.
     */
    public static final int DEFAULT_TIMEOUT_DURATION = 15000; // milliseconds
    /**
     * Added once for each retry after a timeout or connection reset, so a later attempt waits
     * longer than the one before it.
     */
    public static final int TIMEOUT_DURATION_INCREMENT =  15000; // milliseconds
    /**
     * 2 × 60 × 60 × 1000 = 7,200,000 ms. The login methods add it to the current time to get the
     * session expiry they store in App.
     */
    private static final long TWO_HOURS_MS = 2 * 60 * 60 * 1000;
    /**
     * Created on first use by getLogger. normalSync and reportError send its text buffer, and
     * buildRequestBodyForTask drains that buffer into a transaction entry.
     */
    private static MWLogger _logger = null;
    /**
     * Both fields are assigned in registerConnectivityBroadcastReceiver. The runnable is started
     * by the receiver and can also start itself again on a new thread.
     */
    private static BroadcastReceiver _connectivityBroadcastReceiver = null;
    private static Runnable _handleConnectivityBroadcast;

    /**
     * Lazily creates the shared logger and then hands the same instance to every later caller.
     */
    public static MWLogger getLogger() {
        if (_logger == null) {
            _logger = new MWLogger(true);
        }
        return _logger;
    }

    /**
     * Builds the connectivity check runnable and the receiver that starts it, then registers the
     * receiver on the application context for three network actions. Each call creates new objects
     * and registers another receiver.
     */
    public static void registerConnectivityBroadcastReceiver() {
        _handleConnectivityBroadcast = new Runnable() {
            @Override
            public void run() {
                handleConnectivityBroadcast();
            }

            // Runs a priority chain inside one Realm transaction. If the device reports no
            // network, both flags become false. If the network is up but the probe host cannot be
            // reached, both become false and a recheck is scheduled. If the probe works but the
            // stored flag says there was no internet, both flags become true without probing the
            // server. If only the stored server flag is false, the server is probed. When both
            // stored flags are already true, nothing changes.
            private void handleConnectivityBroadcast() {
                boolean boolNewConnectivityHasBeenDetected = false;
                // This code runs on its own thread and blocks on socket connects of up to 1.5 s
                // each, so it runs at background priority.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                Realm realm = Realm.getDefaultInstance();
                try {
                    realm.beginTransaction();
                    ConnectionInfo connectionInfo = getConnectionInfo(realm);
                    // Checked first so that no socket probe is made while the device itself
                    // reports no network.
                    if (!DeviceUtil.isOnline()) {
                        connectionInfo.setHasInternetConnection(false);
                        connectionInfo.setIsServerReachable(false);
                    } else if (!hasInternetConnection(null)) {
                        connectionInfo.setHasInternetConnection(false);
                        connectionInfo.setIsServerReachable(false);
                        // This is the only branch that asks for a recheck: the device says it is
                        // online but the probe host is not reachable yet.
                        boolNewConnectivityHasBeenDetected = true;
                    } else if (!connectionInfo.hasInternetConnection()) {
                        connectionInfo.setHasInternetConnection(true);
                        connectionInfo.setIsServerReachable(true);
                    } else if (!connectionInfo.isServerReachable()) {
                        // The server is probed only when the internet flag is already set, so a
                        // real server check needs at least two broadcasts or rechecks after a
                        // drop.
                        connectionInfo.setIsServerReachable(isServerReachable());
                    }
                    // Committed before the 3-second sleep, so the write lock is released and other
                    // threads can see the updated flags while this thread waits.
                    realm.commitTransaction();
                    // Wait, then launch a new thread to check connectivity again
                    if (boolNewConnectivityHasBeenDetected) {
                        // Every 3 s plus probe time, a new thread runs the same runnable again.
                        // This repeats until the probe succeeds or the device goes offline.
                        Thread.sleep(3000);
                        new Thread(_handleConnectivityBroadcast).start();
                    }
                } catch (Exception ex) {
                    LogUtil.logException(TAG, "handleConnectivityBroadcast(): Error handling a connectivity change - " + ex.getMessage(), ex);
                } finally {
                    // If an exception interrupts the work, the open transaction is cancelled so
                    // that no partial flag change is kept. The Realm instance opened by this
                    // thread is then closed.
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                    realm.close();
                }
            }
        };
        _connectivityBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extras are turned into text only for the debug log. Every broadcast,
                // whatever its extras, is handled by starting the shared runnable.
                String reason = "";
                String noConnectivity = "";
                String wifi_state = "";
                String previous_wifi_state = "";
                String wifiInfoAsString = "";
                try {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        if (bundle.containsKey("noConnectivity"))
                            noConnectivity = ", noConnectivity=" + intent.getBooleanExtra("noConnectivity", false);
                        if (bundle.containsKey("reason"))
                            reason = ", reason=" + intent.getStringExtra("reason");
                        if (bundle.containsKey("extraInfo"))
                            reason += ", extraInfo=" + intent.getStringExtra("extraInfo");
                        if (bundle.containsKey("isFailover"))
                            noConnectivity += ", isFailover=" + intent.getBooleanExtra("isFailover", false);
                        if (bundle.containsKey("wifi_state"))
                            wifi_state =  ", wifi_state=" + wifiStateName(intent.getIntExtra("wifi_state", 4));
                        if (bundle.containsKey("previous_wifi_state"))
                            previous_wifi_state =  ", previous_wifi_state=" + wifiStateName(intent.getIntExtra("previous_wifi_state", 4));
                        if (bundle.containsKey("wifiInfo")) {
                            // The parcelable is cast to WifiInfo, and its supplicant state is
                            // mapped to a detailed network state for the log line.
                            Parcelable parcelable = intent.getParcelableExtra("wifiInfo");
                            WifiInfo wifiInfo = (WifiInfo)parcelable;
                            SupplicantState supplicantState = wifiInfo.getSupplicantState();
                            NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(supplicantState);
                            wifiInfoAsString =  ", wifiInfo: SupplicantState=" + supplicantState.name() + ", DetailedState=" + detailedState.name();
                        }
                    }
                    if (App.LogToConsole) {
                        Log.d(TAG, "onReceive(): intent action=" + intent.getAction()
                                + reason + noConnectivity + wifi_state + previous_wifi_state + wifiInfoAsString);
                    }
                    // Broadcast receivers run on the main thread, where socket connects are not
                    // allowed, so the check runs on a new thread. Several broadcasts in a row
                    // start several threads, and their Realm write transactions run one after
                    // another.
                    new Thread(_handleConnectivityBroadcast).start();
                } catch (Exception ex) {
                    LogUtil.logException(TAG, "onReceive(): Error handling connectivity broadcast - " + ex.getMessage(), ex);
                }
            }
        };
        // Connectivity changes, Wi-Fi network state changes and Wi-Fi enable state changes all
        // trigger the same check.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        App.AppContext.registerReceiver(_connectivityBroadcastReceiver, intentFilter);
    }

    /**
     * Turns a WifiManager state code into a label for logging. Codes that match no case are shown
     * with the raw number, for example "Invalid code: 7".
     */
    private static String wifiStateName(int wifiState) {
        switch (wifiState) {
            case WifiManager.WIFI_STATE_ENABLED:
                return "Enabled";
            case WifiManager.WIFI_STATE_DISABLED:
                return "Disabled";
            case WifiManager.WIFI_STATE_ENABLING:
                return "Enabling";
            case WifiManager.WIFI_STATE_DISABLING:
                return "Disabling";
            case WifiManager.WIFI_STATE_UNKNOWN:
                return "Unknown";
            default:
                return "Invalid code: " + wifiState;
        }
    }

    /**
     * Returns true only when a TCP connect to the probe host and port from resources succeeds
     * within canConnectTo's 1500 ms limit. The logger may be null.
     */
    private static boolean hasInternetConnection(MWLogger logger) {
        boolean boolHasInternetConnection = false;
        // The probe address from settings.xml is used to tell general internet access apart from
        // reachability of the service host.
        boolHasInternetConnection = canConnectTo(App.AppContext.getString(R.string.probe_host), App.AppContext.getResources().getInteger(R.integer.probe_port), "Internet", logger);
        return boolHasInternetConnection;
    }

    /**
     * Probes the service host and HTTP port taken from URLHelper, and logs to a throwaway logger.
     */
    private static boolean isServerReachable() {
        boolean boolReachable = false;
        boolReachable = canConnectTo(URLHelper.getURLOnlyMinusPort(), URLHelper.getHttpPort(), "Server", null);
        return boolReachable;
    }

    /**
     * Opens a plain TCP socket and sends no data. The result is true only if connect returns
     * within 1500 ms. A ConnectException saying "Network is unreachable" is logged as info. Other
     * ConnectExceptions, timeouts and unknown hosts reach the outer IOException catch and are
     * logged as exceptions. Every failure path returns false.
     */
    private static boolean canConnectTo(String urlOnlyMinusPort, int port, String description, MWLogger logger) {
        if (logger == null) logger = new MWLogger(false);
        boolean boolResult = false;
        Socket socket = null;
        // Adds the address to the label for log lines, so "Server" becomes "Server at
        // <host>:<port>".
        description += " at " + urlOnlyMinusPort + ":" + port;
        try {
            socket = new Socket();
            SocketAddress socketAddress = new InetSocketAddress(urlOnlyMinusPort, port);
            try {
                int timeoutMs = 1500;
                socket.connect(socketAddress, timeoutMs);
                boolResult = true;
                logger.logInfo(TAG, "canConnectTo(): connected to " + description + " successfully");
            } catch (ConnectException ex) {
                if (ex.getMessage().contains("Network is unreachable")) {
                    // This is the fail case
                    logger.logInfo(TAG, "canConnectTo(): connecting to " + description + " failed - " + ex.getMessage());
                } else {
                    // Rethrown so that failures such as a refused connection are logged with their
                    // stack trace by the outer catch, not as plain info.
                    throw ex;
                }
            } finally {
                // The socket is closed whether or not connect succeeded. Only reachability is
                // being tested, so the connection is never used.
                socket.close();
            }
        } catch (IOException ex) {
            logger.logException(TAG, "canConnectTo(): Error checking connection to " + description + " - " + ex.getMessage(), ex);
            boolResult = false;
        }
        return boolResult;
    }

    /**
     * Replaces only spaces, so "a b c" becomes "a%20b%20c" and every other character passes
     * through unchanged. A null argument throws NullPointerException.
     */
    public static String encode(String practiceName) {
        String encoded = null;
        encoded = practiceName.replace(" ", "%20");
        return encoded;
    }

    /**
     * Returns the PerformActionResult string from the reply. A null or ERROR_PREFIX string from
     * the sender is passed back unchanged. An empty result, a missing key or any exception gives
     * null, so callers must tell null apart from error strings.
     */
    public static String callPerformAction(String sessionToken, String actionName, String actionParameters) {
        String actionResults = null;
        JSONObject requestJSON = null;
        try {
            LogUtil.logInformation(MWLogSubType.WebServiceSummary, TAG, "callPerformAction(): actionName=" + actionName + ", actionParameters=" + actionParameters);
            requestJSON = new JSONObject();
            requestJSON.put("sessionToken", sessionToken);
            requestJSON.put("appName", App.AppContext.getString(R.string.internal_app_name));
            requestJSON.put("actionName", actionName);
            requestJSON.put("actionParameters", actionParameters);
            String responseString = callWebServiceViaPOSTWithRetries ("PerformAction", requestJSON);
            if (responseString == null || responseString.startsWith(ERROR_PREFIX)) {
                return responseString;
            }

            JSONObject jsonObject = new JSONObject(responseString);
            // getString throws when the key is absent. The catch below logs this and the method
            // returns null.
            actionResults = jsonObject.getString("PerformActionResult");
            if (TextUtils.isEmpty(actionResults)) {
                actionResults = null;
                // An empty result counts as failure, and any errorReport the server sent is logged
                // to explain it.
                logErrorReportIfAny("callPerformAction()", "PerformAction", jsonObject);
            }
        } catch (Exception ex) {
            LogUtil.logException(TAG, "callPerformAction(): Error calling PerformAction - " + ex.getMessage(), ex);
        }
        return actionResults;
    }

    /**
     * Returns the pair (actualPracticeName, practiceDetails) when the practice is found. It
     * returns a pair holding only the sender's null or error string when the call fails, and null
     * when the practice is not found or parsing throws.
     */
    public static Pair<String, String> callDoesPracticeExist(String practiceName, String userName, String deviceID) {
        Pair<String, String> actualPracticeNamePracticeDetailsPair = null;
        try {
            LogUtil.logInformation(MWLogSubType.WebServiceSummary, TAG, "callDoesPracticeExist(): practiceName=" + practiceName);
            JSONObject requestJSON = new JSONObject();
            requestJSON.put("practiceName", practiceName);
            requestJSON.put("appName", App.AppContext.getString(R.string.internal_app_name));
            requestJSON.put("userName", userName);
            requestJSON.put("deviceID", deviceID);
            String responseString = callWebServiceViaPOSTWithRetries ("DoesPracticeExist5", requestJSON);
            if (responseString == null || responseString.startsWith(ERROR_PREFIX)) {
                return new Pair<String,String>(responseString, null);
            }

            JSONObject jsonObject = new JSONObject(responseString);
            // getBoolean throws if the result key is missing. That lands in the catch and gives a
            // null return.
            boolean boolPracticeFound = jsonObject.getBoolean("DoesPracticeExist5Result");
            LogUtil.logInformation(MWLogSubType.WebServiceSummary, TAG, "callDoesPracticeExist(): exists=" + boolPracticeFound);
            if (boolPracticeFound) {
                actualPracticeNamePracticeDetailsPair = new Pair<String,String>(jsonObject.getString("actualPracticeName"), jsonObject.getString("practiceDetails"));
            } else {
                logErrorReportIfAny("callDoesPracticeExist()", "DoesPracticeExist5", jsonObject);
            }
        } catch (Exception ex) {
            LogUtil.logException(TAG, "callDoesPracticeExist(): Error validating Practice name - " + ex.getMessage(), ex);
        }
        return actualPracticeNamePracticeDetailsPair;
    }

    /**
     * Logs the server's error report under the caller's name, and only when getErrorReport
     * produces non-empty text.
     */
    private static void logErrorReportIfAny(String subroutineName, String serviceOperation, JSONObject jsonObject) {
        String errorReport = getErrorReport(jsonObject);
        if (!TextUtils.isEmpty(errorReport)) {
            LogUtil.logError(TAG, subroutineName + ": Error - " + serviceOperation + " returned error report.  " + errorReport);
        }
    }

    /**
     * Returns text only when an "errorReport" object has a non-empty ErrorMessage. A missing
     * ErrorDetails becomes an empty string, so {"ErrorMessage":"Bad"} gives "ErrorMessage=Bad,
     * ErrorDetails=". Every other case returns null.
     */
    private static String getErrorReport(JSONObject jsonObject) {
        String errorReport = null;
        JSONObject errorReportJObj = jsonObject.optJSONObject("errorReport");
        if (errorReportJObj == null) {
            return null;
        }
        String errorMessage = errorReportJObj.optString("ErrorMessage");
        if (!TextUtils.isEmpty(errorMessage)) {
            String errorDetails = errorReportJObj.optString("ErrorDetails");
            return "ErrorMessage=" + errorMessage + ", ErrorDetails=" + errorDetails;
        }
        return errorReport;
    }

    /**
     * Convenience overload that lets the full method create its own logger.
     */
    private static String callWebServiceViaPOSTWithRetries (
            String serviceOperationName,
            JSONObject jsonObject) {
        return callWebServiceViaPOSTWithRetries(serviceOperationName, jsonObject, null);
    }

    /**
     * Makes up to three attempts, but retries only when the result starts with TIMEOUT_ERROR or
     * INPUT_OUTPUT_ERROR. Success, null, a generic error or an expired session return after one
     * attempt. After three timeouts or resets, the last error string is returned.
     */
    public static String callWebServiceViaPOSTWithRetries (
            String serviceOperationName,
            JSONObject jsonObject,
            MWLogger loggerPassedIn) {
        if (App.LogToConsole) {
            Log.d(TAG, "callWebServiceViaPOSTWithRetries()");
        }

        MWLogger logger = loggerPassedIn;
        if (logger == null) {
            logger = new MWLogger(false);
        }

        int numberOfAttempts = 0;
        // The session token is read only to label log messages. The request body is exactly the
        // JSON the caller built.
        String sessionToken = App.getSessionToken();
        boolean timeout = false;
        boolean ioError = false;
        String responseString = null;
        // Trace: attempt 1 uses 15000 ms and times out. Attempt 2 raises the timeout to 30000 ms,
        // and attempt 3 raises it to 45000 ms. After attempt 3 the loop ends, whatever the result.
        int timeoutDuration = DEFAULT_TIMEOUT_DURATION;
        do {
            numberOfAttempts++;
            // Check if responseString indicates a timeout occurred and, if so, attempt an increased timeout and repeat the connection attempt.
            if (timeout || ioError) {
                // Increase the timeout duration
                timeoutDuration += TIMEOUT_DURATION_INCREMENT;
                // Reset the timeout variable for the next attempt
                timeout = false;
                // The flags are cleared before each new attempt, so only that attempt's result can
                // request another retry.
                ioError = false;
                logger.logInfo(MWLogSubType.WebServiceDetail, TAG, "callWebServiceViaPOSTWithRetries(): Attempt " + numberOfAttempts + " calling " + serviceOperationName + " from session " + sessionToken + " - timeouts increased to " + timeoutDuration + "ms");
            }
            responseString =
                    callWebServiceViaPOST(
                            serviceOperationName,
                            jsonObject,
                            logger,
                            timeoutDuration);
            // The timeout and reset messages begin differently after the shared prefix, so at most
            // one of these two checks can set its flag.
            if (responseString != null && responseString.startsWith(TIMEOUT_ERROR)) {
                timeout = true;
                // With three attempts made, the loop condition will be false, so this message
                // marks the final failure.
                if (numberOfAttempts >= 3) {
                    logger.logError(TAG, "callWebServiceViaPOSTWithRetries(): Connection timed out on attempt " + numberOfAttempts + " for service call " + serviceOperationName + " from session " + sessionToken + " - download failed.");
                } else {
                    // Log an error and allow the next iteration of the do-while loop to attempt a download
                    logger.logError(TAG, "callWebServiceViaPOSTWithRetries(): Timeout error on attempt " + numberOfAttempts + " of service call " + serviceOperationName + " from session " + sessionToken);
                }
            }
            if (responseString != null && responseString.startsWith(INPUT_OUTPUT_ERROR)) {
                ioError = true;
                if (numberOfAttempts >= 3) {
                    logger.logError(TAG, "callWebServiceViaPOSTWithRetries(): I/O error occurred on attempt " + numberOfAttempts + " for service call " + serviceOperationName + " from session " + sessionToken + " - download failed.");
                } else {
                    // Log an error and allow the next iteration of the do-while loop to attempt a download
                    logger.logError(TAG, "callWebServiceViaPOSTWithRetries(): I/O error on attempt " + numberOfAttempts + " of service call " + serviceOperationName + " from session " + sessionToken);
                }
            }
            // Continue the do-while loop if a timeout or I/O error occurred and this is not the 3rd attempt
        } while ((timeout || ioError) && numberOfAttempts < 3);

        // May be response JSON, null for an empty body, or one of the ERROR_PREFIX strings.
        return responseString;
    }

    /**
     * Posts UTF-8 JSON to the service base URL followed by the operation name, and returns the
     * body text when it is non-empty. It returns null for an empty body, TIMEOUT_ERROR on a socket
     * timeout, INPUT_OUTPUT_ERROR on a connection reset, SESSION_EXPIRED_ERROR when the error
     * stream reports expiry, and "Error : " plus the exception text otherwise. Only a full read
     * marks ConnectionInfo reachable, and only the last two cases mark it unreachable.
     */
    static String callWebServiceViaPOST (
            String serviceOperationName,
            JSONObject jsonObject,
            MWLogger loggerPassedIn,
            int timeoutMilliseconds) {
        BufferedOutputStream requestWriter = null;
        HttpsURLConnection httpsUrlConn = null;
        boolean sessionHasExpired = false;

        MWLogger logger = loggerPassedIn;
        if (logger == null) {
            logger = new MWLogger(false);
        }
        try {
            String jsonString = jsonObject.toString();
            // The body is encoded before the length is set, so Content-Length counts UTF-8 bytes
            // rather than characters; "é" counts as 2.
            byte[] requestBodyBytes = jsonString.getBytes(Charset.forName("UTF-8"));
            String url = URLHelper.getMidwifeServiceURL();
            URL urlAPI = new URL(url + serviceOperationName);
            // The base URL must use https: any other connection type fails this cast, and the call
            // returns an ERROR_PREFIX string.
            httpsUrlConn = (HttpsURLConnection) urlAPI.openConnection();
            httpsUrlConn.setConnectTimeout(timeoutMilliseconds);
            httpsUrlConn.setReadTimeout(timeoutMilliseconds);
            httpsUrlConn.setDoOutput(true);
            httpsUrlConn.setRequestMethod("POST");
            httpsUrlConn.setRequestProperty("Accept", "application/json; charset=UTF-8");
            httpsUrlConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // Set the Http header Content-Length
            httpsUrlConn.setFixedLengthStreamingMode(requestBodyBytes.length);
            // Limits the logged body to its first 100 characters, so a 250-character body logs
            // only characters 0 to 99.
            int maxDisplayChars = 100;
            // Never write a password into the log
            String requestBodyPreview = jsonObject.has("password")
                    ? "(omitted)"
                    : jsonString.substring(0, Math.min(maxDisplayChars, jsonString.length()));
            logger.logDebug(
                    MWLogSubType.WebServiceDetail,
                    TAG,
                    "callWebServiceViaPOST(): Sending request " +
                            urlAPI +
                            ", requestBodyBytes.length=" + requestBodyBytes.length +
                            ", requestBody=" +
                            requestBodyPreview);
            // Now write the data to the buffered output stream
            requestWriter = new BufferedOutputStream(httpsUrlConn.getOutputStream());
            requestWriter.write(requestBodyBytes, 0, requestBodyBytes.length);
            // Closing flushes the buffered bytes and completes the fixed-length request body.
            // Setting the field to null stops the finally block from closing it again.
            requestWriter.close();
            requestWriter = null;

            String jsonReturnedByServiceCall;
            // For HTTP error statuses, getInputStream throws. That sends control to the catch
            // block, which reads the error stream.
            jsonReturnedByServiceCall = JavaUtil.getStringFromStream(httpsUrlConn.getInputStream());

            logger.logDebug(MWLogSubType.WebServiceDetail, TAG, "callWebServiceViaPOST(): Checking response");
            // The server is marked reachable only after the whole response has been read.
            connectionToServiceSucceeded();

            // An empty body is logged through LogUtil rather than the passed logger, and null is
            // returned so the retry loop stops.
            if (jsonReturnedByServiceCall != null && !jsonReturnedByServiceCall.isEmpty()) {
                return jsonReturnedByServiceCall;
            }
            LogUtil.logError(TAG, "callWebServiceViaPOST(): Error - empty response returned by " + serviceOperationName);
            return null;
        } catch (SocketTimeoutException e) {
            return TIMEOUT_ERROR;
        } catch (Exception ex) {
            // Connection resets are found by message text and returned for a retry, again without
            // touching ConnectionInfo.
            if (ex.getMessage().contains("I/O error during system call, Connection reset by peer")) {
                logger.logWarning(TAG, "callWebServiceViaPOST(): Warning - service call " + serviceOperationName + " failed - " + ex.getMessage());
                return INPUT_OUTPUT_ERROR;
            }
            logger.logException(TAG, "callWebServiceViaPOST(): Error calling " + serviceOperationName + " - " + ex.getMessage(), ex);
            // Stays "null" when no connection was opened, for example when the URL could not be
            // built.
            String errorStringFromErrorStream = "null";
            if (httpsUrlConn != null) {
                errorStringFromErrorStream = logger.getStringFromErrorStream(httpsUrlConn.getErrorStream());
                logger.logErrorFromErrorStream(errorStringFromErrorStream);
                // Session expiry is found only in the body text of the HTTP error response.
                if (errorStringFromErrorStream != null && errorStringFromErrorStream.contains("Session has expired")) {
                    sessionHasExpired = true;
                }
            }
            // Runs for every other failure, including session expiry, and blocks while the
            // internet probe runs, up to 1500 ms.
            connectionToServiceFailed(logger);
            if (!sessionHasExpired) {
                // For example, a 404 becomes "Error : " followed by the thrown exception's class
                // name and message.
                return ERROR_PREFIX + " " + ex.toString();
            }
        } finally {
            // Clean up the connection
            if (requestWriter != null) {
                try {
                    requestWriter.close();
                } catch (IOException ex) {
                    logger.logException(TAG, "callWebServiceViaPOST(): Error closing requestStream - " + ex.getMessage(), ex);
                }
            }
            if (httpsUrlConn != null) {
                httpsUrlConn.disconnect();
            }
        }
        // Reached only when the catch block did not return, which means the error stream reported
        // an expired session; every other path has already returned.
        return SESSION_EXPIRED_ERROR;
    }

    /**
     * Opens its own Realm instance and marks both internet and server as reachable after a
     * successful service response.
     */
    private static void connectionToServiceSucceeded() {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            ConnectionInfo connectionInfo = getConnectionInfo(realm);
            connectionInfo.setHasInternetConnection(true);
            connectionInfo.setIsServerReachable(true);
            realm.commitTransaction();
        } finally {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.close();
        }
    }

    /**
     * Returns the managed ConnectionInfo row with id 1. When no row exists, it creates one with
     * both flags seeded from DeviceUtil.isOnline. The row is created inside the caller's
     * transaction if one is open; otherwise a short transaction of its own is used. The caller
     * owns the Realm and must be in a transaction before changing the returned object.
     */
    public static ConnectionInfo getConnectionInfo(Realm realm) {
        ConnectionInfo connectionInfo = null;
        RealmQuery<ConnectionInfo> realmQuery = realm.where(ConnectionInfo.class).equalTo("id", 1);
        connectionInfo = realmQuery.findFirst();
        if (connectionInfo == null) {
            connectionInfo = new ConnectionInfo();
            boolean isOnline = DeviceUtil.isOnline();
            connectionInfo.setHasInternetConnection(isOnline);
            connectionInfo.setIsServerReachable(isOnline);
            // Realm does not allow nested transactions, so the creation joins a transaction that
            // is already open rather than beginning one.
            if (realm.isInTransaction()) {
                connectionInfo = realm.copyToRealm(connectionInfo);
            } else {
                try {
                    realm.beginTransaction();
                    connectionInfo = realm.copyToRealm(connectionInfo);
                    realm.commitTransaction();
                } finally {
                    // If copyToRealm throws, the transaction this method began is cancelled. The
                    // Realm itself is left open for the caller to close.
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                }
            }
        }
        return connectionInfo;
    }

    /**
     * Marks the server unreachable and then re-probes general internet access. Exceptions are
     * logged, not thrown, so a failed service call is not made worse by a failing status update.
     */
    private static void connectionToServiceFailed(MWLogger logger) {
        logger.logInfo(MWLogSubType.WebServiceDetail, TAG, "connectionToServiceFailed()");
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            ConnectionInfo connectionInfo = getConnectionInfo(realm);
            connectionInfo.setIsServerReachable(false);
            realm.commitTransaction();
            // Scan the network again to see if the device is online.
            // The first transaction is committed before the network check starts.
            realm.beginTransaction();
            // The managed object fetched in the first transaction stays valid in this second one
            // because the same Realm instance is still open.
            connectionInfo.setHasInternetConnection(hasInternetConnection(logger));
            realm.commitTransaction();
        } catch (Exception ex) {
            logger.logException(TAG, "connectionToServiceFailed()Error - " + ex.getMessage(), ex);
        } finally {
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.close();
        }
    }

    /**
     * Returns the GetServerNumber3Result value, for example 2 for {"GetServerNumber3Result":2}. It
     * returns -1 when the sender gives null and -2 when an error report is present. It returns -3
     * on any exception, including an ERROR_PREFIX string that fails to parse as JSON.
     */
    public static int callGetServerNumber(String practiceName) {
        JSONObject requestJSONObj;
        int serverNumber = -1;
        String serviceOperation = "GetServerNumber3";
        try {
            LogUtil.logInformation(MWLogSubType.WebServiceSummary, TAG, "callGetServerNumber(): serviceOperation=" + serviceOperation);
            requestJSONObj = new JSONObject();
            requestJSONObj.put("practiceName", practiceName);
            requestJSONObj.put("appName", App.AppContext.getString(R.string.internal_app_name));
            String responseString;
            responseString = callWebServiceViaPOSTWithRetries ("GetServerNumber3", requestJSONObj);
            if (responseString == null) {
                return serverNumber;
            }

            JSONObject bootstrapJSONObj = new JSONObject(responseString);
            String errorReport = getErrorReport(bootstrapJSONObj);
            // getErrorReport also returns null when an errorReport object has an empty
            // ErrorMessage, so that reply is still read for the result number.
            if (errorReport == null) {
                serverNumber = bootstrapJSONObj.getInt(serviceOperation + "Result");
            } else {
                LogUtil.logError(TAG, "callGetServerNumber(): Error - GetServerNumber3 returned error report.  " + errorReport);
                serverNumber = -2;
            }
        } catch (Exception e) {
            LogUtil.logException(TAG, "callGetServerNumber(): Error getting server number of practice - " + e.getMessage(), e);
            serverNumber = -3;
        }
        return serverNumber;
    }

    /**
     * Sends the credentials together with a device description and returns true only when the
     * reply has isAuthenticated set. On success it stores the client ID, the session token with a
     * two-hour expiry, the client creation date and the newer-record flag in App. An ERROR_PREFIX
     * reply fails to parse and ends in the catch, which returns false.
     */
    public static boolean callLoginClient(String practiceName, String userName, String password) {
        JSONObject requestJSON;
        JSONObject responseJSON;
        String serviceOperation = "LoginClient3";
        boolean boolIsAuthenticated = false;
        try {
            LogUtil.logInformation(MWLogSubType.WebServiceSummary, TAG, "callLoginClient(): serviceOperation=" + serviceOperation);
            // The installation ID is read from the "MobileEHRStore" preferences, and an empty
            // string is sent when it is missing.
            String installationID = App.AppContext.getSharedPreferences("MobileEHRStore", 0)
                    .getString("InstallationID", "");
            JSONArray jsonArrayOfDeviceDetails = getDeviceDetailsJSON();
            requestJSON = new JSONObject();
            requestJSON.put("practiceName", practiceName);
            requestJSON.put("appName", App.AppContext.getString(R.string.internal_app_name));
            requestJSON.put("userName", userName);
            requestJSON.put("password", password);
            requestJSON.put("deviceID", installationID);
            // The location is always sent as the same constant string.
            requestJSON.put("location", "0.000000-0.000000");
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            requestJSON.put("platform", manufacturer + " " + model);
            requestJSON.put("buildVersion", App.getBuildVersion());
            requestJSON.put("friendlyName", DeviceUtil.getFriendlyName());
            requestJSON.put("osType", "Android");
            requestJSON.put("deviceDetails", jsonArrayOfDeviceDetails);
            String responseString;
            responseString =
                    callWebServiceViaPOSTWithRetries(
                            serviceOperation,
                            requestJSON);
            if (responseString == null) {
                return false;
            }

            responseJSON = new JSONObject(responseString);
            // optBoolean yields false when the key is missing, so a reply without isAuthenticated
            // counts as a failed login.
            boolIsAuthenticated = responseJSON.optBoolean("isAuthenticated");
            if (!boolIsAuthenticated) {
                // Handle the error
                logErrorReportIfAny("callLoginClient()", "LoginClient3", responseJSON);
                return false;
            }
            // The client ID is stored before the token. Both are set only on the success path.
            App.setClientUniqueID(responseJSON.optLong("clientID"));
            // Determine the expiration date which will not be sent by the server.
            // Assume 2 hours
            Date sessionExpirationDate_UTC = new Date(System.currentTimeMillis() + TWO_HOURS_MS);
            App.setSessionTokenAndExpireDate(responseJSON.optString("sessionToken"), sessionExpirationDate_UTC);
            // The creation date and newer-record flag are looked up by key in the dynamicResults
            // array, not read from top-level fields.
            JSONArray dynamicResultsJSONArray = responseJSON.optJSONArray("dynamicResults");
            App.ClientCreatedDate = JSONUtil.getDateFromDotNetJSONDictionary(dynamicResultsJSONArray, "clientCreatedDate");
            App.DoesClientHaveNewerRecord = JSONUtil.getBooleanFromDotNetJSONDictionary(dynamicResultsJSONArray, "doesClientHaveNewerRecord");
            LogUtil.logInformation(MWLogSubType.WebServiceSummary, TAG, "callLoginClient(): "
                    + "App.ClientCreatedDate=" + App.ClientCreatedDate
                    + ", App.DoesClientHaveNewerRecord=" + App.DoesClientHaveNewerRecord);
        } catch (Exception ex) {
            LogUtil.logException(TAG, "callLoginClient(): Error logging in - " + ex.getMessage(), ex);
            boolIsAuthenticated = false;
        }

        return boolIsAuthenticated;
    }

    /**
     * Builds a list of key/value objects that describe the device. Numbers use Locale.US with two
     * decimals, so a density of 2.625 becomes "2.63" with a dot separator whatever the device
     * locale. PhysicalMemory is left out when the memory size is unavailable.
     */
    private static JSONArray getDeviceDetailsJSON() throws JSONException {
        JSONArray listOfDeviceDetails = new JSONArray();
        listOfDeviceDetails.put(JSONUtil.createKeyValueObject("OSVersion", Build.VERSION.RELEASE
                + ", API " + Build.VERSION.SDK_INT));
        listOfDeviceDetails.put(JSONUtil.createKeyValueObject("OSName", "Android"));
        listOfDeviceDetails.put(JSONUtil.createKeyValueObject("FullScreenDiagonal", String.format(Locale.US, "%.2f", App.FullScreenDiagonalInInches)));
        listOfDeviceDetails.put(JSONUtil.createKeyValueObject("FullScreenSize", DeviceUtil.getFullScreenSizeFormatted()));
        listOfDeviceDetails.put(JSONUtil.createKeyValueObject("AvailableScreenSize", DeviceUtil.getAvailableScreenSizeFormatted()));
        DisplayMetrics metrics = App.AppContext.getResources().getDisplayMetrics();
        listOfDeviceDetails.put(JSONUtil.createKeyValueObject("ScreenDensity", String.format(Locale.US, "%.2f", metrics.density)));
        listOfDeviceDetails.put(JSONUtil.createKeyValueObject("xdpi", String.format(Locale.US, "%.2f", metrics.xdpi)));
        listOfDeviceDetails.put(JSONUtil.createKeyValueObject("ydpi", String.format(Locale.US, "%.2f", metrics.ydpi)));
        String totalSystemMemoryAsString = DeviceUtil.getTotalSystemMemoryAsString();
        if (totalSystemMemoryAsString != null) {
            listOfDeviceDetails.put(JSONUtil.createKeyValueObject("PhysicalMemory", "" + totalSystemMemoryAsString));
        }
        listOfDeviceDetails.put(JSONUtil.createKeyValueObject("VMTotalMemory", "" + DeviceUtil.getCurrentTotalMemoryOfVM()));
        listOfDeviceDetails.put(JSONUtil.createKeyValueObject("VMFreeMemory", "" + DeviceUtil.getCurrentFreeMemoryOfVM()));
        listOfDeviceDetails.put(JSONUtil.createKeyValueObject("SERIAL", android.os.Build.SERIAL));
        listOfDeviceDetails.put(JSONUtil.createKeyValueObject("ANDROID_ID", DeviceUtil.getAndroidID()));
        listOfDeviceDetails.put(JSONUtil.createKeyValueObject("isGooglePlayServicesAvailable", DeviceUtil.getGooglePlayServicesAvailabilityDescription()));
        return listOfDeviceDetails;
    }

    /**
     * Builds two plain-text lines of device and installation details, which are appended to
     * critical-exception emails.
     */
    private static String getDeviceDetails() {
        String deviceDetails = "OSVersion = " + Build.VERSION.RELEASE + " API " + Build.VERSION.SDK_INT +
                ", Manufacturer = " + Build.MANUFACTURER +
                ", Brand = " + Build.BRAND +
                ", Model = " + Build.MODEL +
                ", FriendlyDeviceName = " + DeviceUtil.getFriendlyName();

        deviceDetails += "\nInstallationID = " + getInstallationID() +
                ", ANDROID_ID = " + DeviceUtil.getAndroidID();
        return deviceDetails;
    }

    /**
     * Reads the installation ID through Store and returns null when it is not set.
     */
    private static String getInstallationID() {
        return Store.getStore().getString("InstallationID", null);
    }

    /**
     * Logs in without user credentials, using the practice name and a device description. Success
     * means the reply has no error report; the session token is then stored with a two-hour
     * expiry. Unlike callLoginClient, it does not set the client ID.
     */
    public static boolean callLoginNewClient(String practiceName) {
        boolean boolWasUserLoggedIn = false;
        String serviceOperation = "LoginNewClient3";
        JSONObject requestJSON;
        try {
            LogUtil.logInformation(MWLogSubType.WebServiceSummary, TAG, "callLoginNewClient(): serviceOperation=" + serviceOperation);
            String installationID = App.AppContext.getSharedPreferences("MobileEHRStore", 0)
                    .getString("InstallationID", "");
            JSONArray jsonArrayOfDeviceDetails = getDeviceDetailsJSON();
            requestJSON = new JSONObject();
            requestJSON.put("practiceName", practiceName);
            requestJSON.put("appName", App.AppContext.getString(R.string.internal_app_name));
            requestJSON.put("deviceID", installationID);
            requestJSON.put("location", "0.000000-0.000000");
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            requestJSON.put("platform", manufacturer + " " + model);
            requestJSON.put("buildVersion", App.getBuildVersion());
            requestJSON.put("friendlyName", DeviceUtil.getFriendlyName());
            requestJSON.put("osType", "Android");
            requestJSON.put("deviceDetails", jsonArrayOfDeviceDetails);
            String responseString;
            responseString =
                    callWebServiceViaPOSTWithRetries(
                            serviceOperation,
                            requestJSON);
            if (responseString == null) {
                return false;
            }

            JSONObject responseJSONObj = new JSONObject(responseString);
            String errorReport = getErrorReport(responseJSONObj);
            // This error is written only to the console log, and only when console logging is on.
            if (!TextUtils.isEmpty(errorReport)) {
                if (App.LogToConsole) {
                    Log.e(TAG, "callLoginNewClient(): LoginNewClient3 returned error report.  " + errorReport);
                }
                return false;
            }
            // Determine the expiration date which will not be sent by the server.
            // Assume 2 hours
            Date sessionExpirationDate_UTC = new Date(System.currentTimeMillis() + TWO_HOURS_MS);
            App.setSessionTokenAndExpireDate(
                    responseJSONObj.optString("sessionToken"),
                    sessionExpirationDate_UTC);
            boolWasUserLoggedIn = true;
        } catch (Exception ex) {
            LogUtil.logException(TAG, "callLoginNewClient(): Error logging in new client - " + ex.getMessage(), ex);
        }
        return boolWasUserLoggedIn;
    }

    /**
     * Checks that no load or sync is already running, that a client is logged in, that a session
     * token exists and that the device is online. It then shows progress and submits an upload or
     * sync task to the background runner. Failed checks throw MEHRException into the local catch,
     * which passes it to the error handler and emails a report.
     */
    public static void normalSync(HandlesProgress progressHandler, HandlesError errorHandler) {
        // The sync may have already been invoked by some other task.
        if (App.isLoadingOrSyncing()) {
            LogUtil.logWarning(TAG, "normalSync(): App.isLoadingOrSyncing() == true.  Some background task is uploading, downloading, saving, or loading data, so NORMAL_SYNC not submitted.");
            return;
        }
        MWLogger logger = getLogger();
        logger.logInfo(MWLogSubType.WebServiceSummary, TAG, "normalSync(): Beginning Normal Sync");
        try {
            if (App.CurrentClient == null) {
                throw new MEHRException("User not logged in.");
            }
            if (TextUtils.isEmpty(App.getSessionToken())) {
                throw new MEHRException("Could not obtain session token.");
            }
            if (!DeviceUtil.isOnline()) {
                throw new MEHRException("No internet connection.");
            }

            // The count is used only for the log line. The background task decides what is
            // actually uploaded.
            int transObjectsCount = ManagedObjectContext.getTransactionObjectsCount();
            logger.logInfo(MWLogSubType.WebServiceSummary, TAG, "normalSync(): preparing to upload " + transObjectsCount + " recs");
            // New client data is sent with the UPLOAD_DATA task, and everything else with
            // NORMAL_SYNC.
            Task taskNormalSync = Task.getTask(App.SubmittingNewClientData ? Task.Name.UPLOAD_DATA : Task.Name.NORMAL_SYNC);
            // The progress view is shown before the task is submitted, so it is already visible
            // when the task starts reporting.
            progressHandler.showProgressView(taskNormalSync.getProgressTitle());

            BackgroundTaskRunner.submitTask(taskNormalSync);
        } catch (Exception ex) {
            logger.logException(TAG, "normalSync(): Error - " + ex.getMessage(), ex);
            try {
                errorHandler.handleError("Error in syncing data with server.", ex, TAG, "normalSync()");
                // Sends the shared logger's buffer, so the report includes the messages logged
                // before the failure.
                reportError(logger.getLogBuffer().toString(), ex);
            } catch (Exception ex2) {
                // This catch is for rare, special circumstances when an exception handler fails
                logger.logException(TAG, "normalSync(): Error reporting an exception - " + ex2.getMessage(), ex2, true);
            }
        }
    }

    /**
     * The email call does blocking network I/O, so on the main thread it runs on a new
     * higher-priority thread. On any other thread it runs inline.
     */
    public static void reportError(String messageBuffer, Throwable throwable) {
        if (App.LogToConsole) {
            Log.d(TAG, "reportError()");
        }
        if (Util.isMainThread()) {
            Thread backgroundThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
                    sendCriticalExceptionEmail(messageBuffer, throwable);
                }
            });
            backgroundThread.start();
        } else {
            sendCriticalExceptionEmail(messageBuffer, throwable);
        }
    }

    /**
     * The subject is "Critical Exception in Android <app name> v<build version>". The body holds
     * the message buffer, the device details, a line of asterisks and the formatted stack trace.
     * No practice name is sent. Failures are logged, not thrown.
     */
    public static void sendCriticalExceptionEmail(String messageBuffer, Throwable throwable) {
        if (App.LogToConsole) {
            Log.d(TAG, "sendCriticalExceptionEmail()");
        }
        try {
            String formattedStackTrace = LogUtil.formatStackTrace(throwable);
            sendEmail(
                    null,
                    App.AppContext.getString(R.string.support_email_address),
                    "Critical Exception in Android " +
                            App.AppContext.getString(R.string.displayed_app_name) + " v" +
                            App.getBuildVersion(),
                    messageBuffer + "\n" + getDeviceDetails() +
                            "\n" + "*******\n" + formattedStackTrace + "\n");
        } catch (Exception ex) {
            LogUtil.logException(TAG, "sendCriticalExceptionEmail(): Error sending Critical Exception email - " + ex.getMessage(), ex);
        }
    }

    /**
     * Asks the server whether a file of this size was stored for the given object and attribute.
     * It returns the asset URL when the server confirms it, and null when it does not. It throws
     * MEHRException on a null or ERROR_PREFIX response, and adds " - No Internet Connection" when
     * the device is offline at that moment.
     */
    public static String verifyAssetUploaded(File fileToVerify, FileToUpload fileToUpload, String objectAttributeName) throws JSONException {
        if (fileToVerify == null) {
            throw new IllegalArgumentException("file is null");
        }
        if (fileToUpload == null) {
            throw new IllegalArgumentException("fileToUpload is null");
        }
        if (TextUtils.isEmpty(objectAttributeName)) {
            throw new IllegalArgumentException("attributeName is empty");
        }
        // The local file size is sent as a decimal string, for example "1048576", so the server
        // can compare it with what it received.
        String assetSize = String.format(Locale.US, "%d", fileToVerify.length());
        SharedPreferences prefs = App.AppContext.getSharedPreferences("MobileEHRStore", 0);
        String installationID = prefs.getString("InstallationID", "");
        JSONObject requestJSON = new JSONObject();
        requestJSON.put("uniqueID", fileToUpload.uniqueID);
        requestJSON.put("practiceName", App.PracticeName);
        requestJSON.put("objectName", fileToUpload.className);
        requestJSON.put("attributeName", objectAttributeName);
        requestJSON.put("assetSize", assetSize);
        requestJSON.put("deviceID", installationID);
        requestJSON.put("sessionToken", App.getSessionToken());
        requestJSON.put("appName", App.AppContext.getString(R.string.internal_app_name));
        getLogger().logInfo(MWLogSubType.WebServiceSummary, TAG, "verifyAssetUploaded(): "
                + fileToUpload.filename + ", fileToUpload.uniqueID=" + fileToUpload.uniqueID
                + ", assetSize=" + assetSize);
        String responseString =
                callWebServiceViaPOSTWithRetries (
                        "VerifyAssetUploaded",
                        requestJSON,
                        getLogger());
        String errorSuffix = "";
        // Create an error message specifying whether this error is due to an invalid server response or
        // connectivity issues.
        if (!DeviceUtil.isOnline()) {
            errorSuffix = " - No Internet Connection";
        }
        if (responseString == null) {
            throw new MEHRException("VerifyAssetUploaded failed.  Response empty." + errorSuffix);
        }
        if (responseString.startsWith(ERROR_PREFIX)) {
            throw new MEHRException("VerifyAssetUploaded failed.  " + responseString + errorSuffix);
        }
        JSONObject responseJSON = new JSONObject(responseString);
        boolean isVerified = responseJSON.optBoolean("VerifyAssetUploadedResult");
        if (isVerified) {
            String assetURL = responseJSON.optString("assetURL");
            // A confirmed result whose URL lacks ".com" is returned as null, the same as an
            // unconfirmed one.
            if (!assetURL.contains(".com")) {
                assetURL = null;
            }
            return assetURL;
        } else {
            return null;
        }
    }

    /**
     * Streams the file to UploadDataFile as a multipart body made of a header, the file bytes and
     * a tail. It returns the asset URL parsed from the text reply. An empty file returns null
     * before any network call, and every failure after the checks is thrown as MEHRException with
     * the cause attached.
     */
    public static String uploadDataFile(File fileToUpload, FileToUpload oRLObjectFiles, String objectAttributeName) throws FileNotFoundException {
        if (fileToUpload == null) {
            throw new IllegalArgumentException("file is null");
        }
        if (!fileToUpload.exists()) {
            throw new FileNotFoundException("file does not exists" + " : " + fileToUpload.getName() + ", path=" + fileToUpload.getPath());
        }
        if (oRLObjectFiles == null) {
            throw new IllegalArgumentException("fileToUpload is null");
        }
        if (TextUtils.isEmpty(objectAttributeName)) {
            throw new IllegalArgumentException("attributeName is empty");
        }

        MWLogger logger = getLogger();
        // Don't upload empty files
        if (fileToUpload.length() == 0) {
            logger.logWarning(TAG, "uploadDataFile(): Warning - file is empty so nothing uploaded.  Path=" + fileToUpload.getPath());
            return null;
        }

        String assetSize = String.format(Locale.US, "%d", fileToUpload.length());
        // This fixed string is the boundary declared in the Content-Type header and used before
        // each part.
        final String randomBoundary = "0xKhTmLbOuNdArY";
        // Generate a unique ID for the end boundary
        long preBoundaryID = DataLayerHelper.generateUniqueID();
        // For a generated ID of 42, the end marker is "--0xKhTmLbOuNdArY-42--". It is also sent as
        // the "endBoundry" form field.
        final String endBoundary = String.format(Locale.US, "--" + randomBoundary + "-%d--", preBoundaryID);
        final String partHeaderContentType = "multipart/form-data";
        // There are no format arguments, so this simply gives "multipart/form-data;
        // boundary=0xKhTmLbOuNdArY".
        String fullContentTypeHeader = String.format(Locale.US, partHeaderContentType
                + "; boundary=" + randomBoundary);

        StringBuilder messageBuilder = new StringBuilder();
        StringBuilder messageTailBuilder = new StringBuilder();
        // HashMap order is unspecified, so these six fields may be written in any order. The
        // server must read them by name.
        HashMap<String, String> valuePairs = new HashMap<String, String>(6);
        valuePairs.put("uniqueID", String.format(Locale.US, "%d", oRLObjectFiles.uniqueID));
        valuePairs.put("practiceName", App.PracticeName);
        valuePairs.put("objectName", oRLObjectFiles.className);
        valuePairs.put("attributeName", objectAttributeName);
        valuePairs.put("endBoundry", endBoundary);
        valuePairs.put("assetSize", assetSize);
        // Each field becomes a "--boundary" line, a Content-Disposition line with the name, a
        // blank line, and the value followed by CRLF.
        for (String name : valuePairs.keySet()) {
            String value = valuePairs.get(name);
            messageBuilder.append(String.format(Locale.US, "--" + randomBoundary + "\r\n"));
            messageBuilder.append(String.format(Locale.US, "Content-Disposition: form-data;"
                    + " name=\"" + "%s" + "\"\r\n\r\n", name));
            messageBuilder.append(String.format(Locale.US, "%s\r\n", value));
        }

        //##########################################################################################
        // Build the message header
        String fileParamName = "fileparam";

        // The file part header carries the file's own name. Its content type is always image/png,
        // whatever the file is.
        messageBuilder.append(String.format(Locale.US, "--" + randomBoundary + "\r\n"));
        messageBuilder.append(String.format(Locale.US, "Content-Disposition: form-data;"
                + " name=\"" + fileParamName + "\";"
                + " filename=\"" + "%s" + "\"\r\n", fileToUpload.getName()));
        String contentTypeToPost = "image/png";
        messageBuilder.append("Content-Type: " + contentTypeToPost + "\r\n\r\n");

        // Build message tail
        messageTailBuilder.append("\r\n");
        messageTailBuilder.append(endBoundary);
        messageTailBuilder.append("\r\n");

        // All lengths are UTF-8 byte counts. For example, a 700-byte header, a 1,000,000-byte file
        // and a 40-byte tail give a total of 1,000,740.
        byte[] messageBytes = messageBuilder.toString().getBytes(Charset.forName("UTF-8"));
        byte[] messageTailBytes = messageTailBuilder.toString().getBytes(Charset.forName("UTF-8"));
        long headerLength = messageBytes.length;
        long fileLength = fileToUpload.length();
        long tailLength = messageTailBytes.length;
        long totalLength = headerLength + fileLength + tailLength;

        // The limit is checked before any connection is opened. It also keeps the total under
        // Integer.MAX_VALUE (2,147,483,647), so the later int cast for the fixed-length mode
        // cannot overflow.
        final long maxUploadSize = 920000000L;
        if (totalLength > maxUploadSize) {
            throw new MEHRException("uploadDataFile() failed.  Data too large: " + totalLength);
        }

        String assetURL = null;
        BufferedOutputStream bufferedOutputStream = null;
        BufferedInputStream bufferedFileInputStream = null;
        HttpsURLConnection connection = null;
        // Cookies are not accepted during the upload; the previous cookie handler is restored afterwards.
        CookieHandler existingCookieHandler = CookieHandler.getDefault();
        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_NONE);
        // setDefault is process-wide, so every connection opened anywhere in the app uses this
        // manager until the finally block restores the previous handler.
        CookieHandler.setDefault(cookieManager);
        try {
            //##########################################################################################
            // Send the data
            logger.logDebug(MWLogSubType.WebServiceSummary, TAG, "uploadDataFile(): serviceOperation=" + "UploadDataFile" + ", file=" + fileToUpload.getName());
            String serviceURL = URLHelper.getMidwifeServiceURL();
            String serviceOperation = "UploadDataFile";
            URL urlAPI = new URL(serviceURL + serviceOperation);
            connection = (HttpsURLConnection) urlAPI.openConnection();
            // This call has fixed 10-second timeouts and no retry loop, unlike the JSON calls.
            connection.setUseCaches(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", fullContentTypeHeader);
            // Set the Http header Content-Length
            connection.setFixedLengthStreamingMode((int)totalLength);
            bufferedOutputStream = new BufferedOutputStream(connection.getOutputStream());
            // Write the multi-part form-data message header
            bufferedOutputStream.write(messageBytes, 0, messageBytes.length);
            // Open a filestream to read the file
            bufferedFileInputStream = new BufferedInputStream(new FileInputStream(fileToUpload));
            // Read file to output stream
            int bytesRead;
            // Copies the file in 16 KiB reads until read returns -1, writing only the bytes
            // actually read each time.
            int bufferSize = 16 * 1024;
            byte[] buffer = new byte[bufferSize];

            // read file and write it into form...
            bytesRead = bufferedFileInputStream.read(buffer);
            while (bytesRead != -1) {
                bufferedOutputStream.write(buffer, 0, bytesRead);
                bytesRead = bufferedFileInputStream.read(buffer);
            }
            // Write the message tail
            bufferedOutputStream.write(messageTailBytes, 0, messageTailBytes.length);
            // Closing flushes the body and completes the request. Setting the field to null
            // prevents a second close in finally.
            bufferedOutputStream.close();
            bufferedOutputStream = null;

            logger.logInfo(MWLogSubType.WebServiceDetail, TAG,
                    "uploadDataFile(): sending request - " + urlAPI.toString() + " for file " +
                            fileToUpload.getName() + ", attributeName " +
                            objectAttributeName);
            // The reply is handled as text containing XML: an error is found by the
            // case-insensitive markers "error:" and "</string>".
            String returnedXML = JavaUtil.getStringFromStream(connection.getInputStream());
            logger.logDebug(MWLogSubType.WebServiceDetail, TAG,
                    "uploadDataFile(): HTTP response : " + connection.getResponseCode() + " " + connection.getResponseMessage());
            if (connection.getResponseCode() != 200) {
                logger.logErrorStreamOfConnection(connection);
            }

            if (returnedXML == null || returnedXML.isEmpty()) {
                throw new MEHRException("Empty response string returned by UploadDataFile");
            }
            logger.logDebug(MWLogSubType.WebServiceDetail, TAG, "UploadDataFile response string=" + returnedXML);
            String returnedXMLLowerCase = returnedXML.toLowerCase();
            int endStringTag = returnedXMLLowerCase.indexOf("</string>");
            int startErrorTag = returnedXMLLowerCase.indexOf("error:");
            // For a reply like "<string>Error: disk full</string>", the message becomes "Error:
            // disk full", which is then thrown and wrapped by the catch below.
            if (startErrorTag > -1 && endStringTag > -1) {
                String errorMessage = returnedXML.substring(startErrorTag, endStringTag);
                throw new MEHRException(errorMessage);
            }

            // Match only the domain and subdomain
            String urlOnlyMinusPort = URLHelper.getURLOnlyMinusPort().toLowerCase();
            logger.logDebug(MWLogSubType.WebServiceDetail, TAG, "uploadDataFile(): urlOnlyMinusPort=" + urlOnlyMinusPort);

            int startHttpTag = returnedXMLLowerCase.lastIndexOf("http://" + urlOnlyMinusPort);
            if (startHttpTag == -1) {
                startHttpTag = returnedXMLLowerCase.indexOf("https://" + urlOnlyMinusPort);
            }

            if (startHttpTag > -1 && endStringTag > -1) {
                assetURL = returnedXML.substring(
                        startHttpTag,
                        endStringTag);
                return assetURL;
            } else {
                throw new MEHRException("Unable to parse response.");
            }
        } catch (Exception ex) {
            // When the device is offline, the logged message is replaced with "No Internet
            // Connection". The exceptions thrown inside the try, including parse failures, are
            // also wrapped here into a new MEHRException.
            String errorMsg = DeviceUtil.isOnline() ? ex.getMessage() : "No Internet Connection";
            logger.logException(TAG, "uploadDataFile(): Error calling UploadDataFile - " + errorMsg, ex);
            if (connection != null) {
                logger.logErrorStreamOfConnection(connection);
            }
            throw new MEHRException("uploadDataFile(): Error calling UploadDataFile", ex);
        } finally {
            // Clean up the connection
            if (bufferedFileInputStream != null) {
                try {
                    bufferedFileInputStream.close();
                } catch (IOException ex) {
                    logger.logException(TAG, "uploadDataFile(): Error closing bufferedFileInputStream - " + ex.getMessage(), ex);
                }
            }
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException ex) {
                    logger.logException(TAG, "uploadDataFile(): Error closing requestStream - " + ex.getMessage(), ex);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            // Set the default cookie handler back
            CookieHandler.setDefault(existingCookieHandler);
        }
    }

    /**
     * Sends the instance token to the server only when it is non-null, a client ID is known and a
     * session token exists. Each skip is logged and returns quietly, and the reply is not
     * examined.
     */
    public static void callSaveFirebaseInstanceToken(String firebaseInstanceToken) {
        if (firebaseInstanceToken == null) {
            LogUtil.logInformation(TAG, "callSaveFirebaseInstanceToken(): skipped - token is null");
            return;
        }
        LogUtil.logInformation(MWLogSubType.WebServiceSummary, TAG, "callSaveFirebaseInstanceToken(): started"
            + " - token starts with " + (firebaseInstanceToken.length() > 10 ? firebaseInstanceToken.substring(0, 10) : firebaseInstanceToken));
        if (App.getClientUniqueID() == null) {
            LogUtil.logInformation(TAG, "callSaveFirebaseInstanceToken(): skipped - user is not logged in as an existing client");
            return;
        }
        if (TextUtils.isEmpty(App.getSessionToken())) {
            LogUtil.logWarning(TAG, "callSaveFirebaseInstanceToken(): failed - could not obtain a sessionToken");
            return;
        }

        try {
            JSONObject requestJSONObj = new JSONObject();
            requestJSONObj.put("sessionToken", App.getSessionToken());
            requestJSONObj.put("appName", App.AppContext.getString(R.string.internal_app_name));
            requestJSONObj.put("firebaseInstanceToken", firebaseInstanceToken);

            // The result is discarded, so a failure is visible only through the sender's own
            // logging.
            callWebServiceViaPOSTWithRetries ("SaveFirebaseInstanceToken", requestJSONObj);
            LogUtil.logInformation(MWLogSubType.WebServiceSummary, TAG, "callSaveFirebaseInstanceToken(): finished");
        } catch (Exception ex) {
            LogUtil.logException(TAG, "callSaveFirebaseInstanceToken(): Error calling SaveFirebaseInstanceToken - " + ex.getMessage(), ex);
        }

    }

    /**
     * Builds the body for the two supported operations. The body carries {"trans":[...]} as
     * LZ4-compressed, Base64-encoded text in "blob", and its uncompressed UTF-8 length in "len".
     * The number of entries is written to intRef, which must not be null. Any other operation name
     * throws IllegalArgumentException.
     */
    public static JSONObject buildRequestBodyForTask(
            Task taskForBackgroundService,
            String taskSessionToken,
            IntRef intRef) throws JSONException, IOException {

        if (taskForBackgroundService == null) {
            throw new IllegalArgumentException("task argument cannot be null");
        }
        if (TextUtils.isEmpty(taskSessionToken)) {
            throw new IllegalArgumentException("taskSessionToken cannot be empty");
        }

        JSONObject requestJSONObj;
        String serviceOperation = taskForBackgroundService.getServiceOperation();
        if (serviceOperation.equals("ReceiveTransactions2C")) {
            requestJSONObj = new JSONObject();
            requestJSONObj.put("sessionToken", taskSessionToken);
            // Only the transaction-log upload task marks its batch with "L". Every other task
            // using this operation sends "1".
            requestJSONObj.put("isLastBatch", taskForBackgroundService.getName() == Task.Name.UPLOAD_TRANSACTION_LOG ? "L" : "1");
            if (taskForBackgroundService.getName() == Task.Name.UPLOAD_TRANSACTION_LOG) {
                // The log buffer is turned into a transaction entry and queued before the copy
                // below, so this batch includes it. The buffer is cleared right after so the same
                // messages are not queued twice.
                TransactionEntry transactionEntry = LogUtil.prepareLogMessagesTransactionEntry(
                        getLogger().getLogBuffer().toString());
                ManagedObjectContext.addTransactionObject(transactionEntry);
                // The log messages in the buffer were added to transactionObjectsToUpload
                // so clear the buffer now
                getLogger().clearLogBuffer();
            }
            List<TransactionEntry> listOfTransactionEntries = ManagedObjectContext.getTransactionObjectsCopy();
            JSONArray listOfTransactionEntriesJSON = JSONUtil.convertCollectionToJSONArray(listOfTransactionEntries);
            // Reports how many entries were serialized, for example 5 for five queued
            // transactions, so the caller can track what was sent.
            intRef.setInt(listOfTransactionEntriesJSON.length());
            JSONObject transObj = new JSONObject();
            transObj.put("trans", listOfTransactionEntriesJSON);
            IntRef uncompressedLength = new IntRef(0);
            byte[] compressedBytes = compress(transObj, uncompressedLength);
            // Base64.DEFAULT inserts line breaks into the encoded text. The server's decoder has
            // to accept them.
            requestJSONObj.put("blob", Base64.encodeToString(compressedBytes, Base64.DEFAULT));
            requestJSONObj.put("len", uncompressedLength.getInt());
        } else if (serviceOperation.equals("UploadMLogsC")) {
            requestJSONObj = new JSONObject();
            requestJSONObj.put("sessionToken", taskSessionToken);
            requestJSONObj.put("isLastBatch", "1");
            List<MLog> listOfMLogs = LogUtil.getMLogsCopy();
            JSONArray listOfMLogsJSON = JSONUtil.convertCollectionToJSONArray(listOfMLogs);
            intRef.setInt(listOfMLogsJSON.length());
            JSONObject transObj = new JSONObject();
            transObj.put("trans", listOfMLogsJSON);
            IntRef uncompressedLength = new IntRef(0);
            byte[] compressedBytes = compress(transObj, uncompressedLength);
            requestJSONObj.put("blob", Base64.encodeToString(compressedBytes, Base64.DEFAULT));
            requestJSONObj.put("len", uncompressedLength.getInt());
        } else {
            throw new IllegalArgumentException("Unexpected serviceOperation '" + serviceOperation + "'");
        }
        return requestJSONObj;
    }

    /**
     * Convenience overload with no progress reporting.
     */
    public static void uploadLog(String sessionToken, MWLogger logger) {
        uploadLog(sessionToken, logger, null);
    }

    /**
     * Sends the logger's buffer in chunks of up to 40,000 characters, each cut back to its last
     * newline, and deletes each chunk after sending. Example: 90,000 characters might go as
     * 39,950, then 39,980, then the remaining 10,070. The loop stops once two or fewer characters
     * are left. A failed chunk is still deleted here, because uploadLogBatch queues it as a
     * transaction entry instead.
     */
    public static void uploadLog(String sessionToken, MWLogger logger, ProgressHandler progressHandler) {
        logger.logDebug(MWLogSubType.WebServiceDetail, TAG, "uploadLog()");

        // Get the serviceOperation for uploading logged messages
        Task taskUploadLogMsgs = Task.getTask(Task.Name.UPLOAD_TRANSACTION_LOG);
        String serviceOperation = taskUploadLogMsgs.getServiceOperation();
        StringBuilder logBuffer = logger.getLogBuffer();
        int uploadCount = 0;
        do {
            int chunkSize = logBuffer.length() > 40000 ? 40000 : logBuffer.length();
            String tempLogString = logBuffer.substring(0, chunkSize);
            // hack to make sure last char is a newline
            int lastNewLineIndex = tempLogString.lastIndexOf("\n");
            // When the chunk has no newline, or only one at index 0, it keeps its full size, so a
            // single line longer than 40,000 characters is split in the middle.
            if (lastNewLineIndex > 0) {
                tempLogString = tempLogString.substring(0, lastNewLineIndex + 1);
                chunkSize = tempLogString.length();
            }
            // CALL THE SERVICE
            uploadCount++;
            LogUtil.logDebug(MWLogSubType.WebServiceDetail, TAG, "uploadLog(): Uploading log batch " + (uploadCount) + ", length=" + chunkSize
                    + " out of logBuffer.length()=" + logBuffer.length());
            uploadLogBatch(serviceOperation, sessionToken, tempLogString);
            // Exactly the sent characters are removed, so the next chunk starts where this one
            // ended.
            logBuffer.delete(0, chunkSize);
            if (progressHandler != null) {
                progressHandler.updateProgress(uploadCount, null, null);
            }
        } while (logBuffer.length() > 2);
    }

    /**
     * Sends one chunk of log text as a single transaction entry, with isLastBatch "L". Text
     * shorter than three characters is skipped. On any failure the entry is added to the
     * transaction queue, so it is sent later with other transactions.
     */
    private static void uploadLogBatch(
            String serviceOperation,
            String taskSessionToken,
            String mLogsString) {

        if (mLogsString == null || mLogsString.length() < 3) return;
        TransactionEntry transactionEntry = null;
        try {
            JSONObject requestJSONObject = new JSONObject();
            requestJSONObject.put("sessionToken", taskSessionToken);
            requestJSONObject.put("isLastBatch", "L");
            transactionEntry = LogUtil.prepareLogMessagesTransactionEntry(mLogsString);
            List<TransactionEntry> listOfTransactionEntries = new ArrayList<TransactionEntry>();
            listOfTransactionEntries.add(transactionEntry);
            JSONArray transactionEntriesJSON = JSONUtil.convertCollectionToJSONArray(listOfTransactionEntries);
            JSONObject transObj = new JSONObject();
            transObj.put("trans", transactionEntriesJSON);
            IntRef uncompressedLength = new IntRef(0);
            byte[] compressedBytes = compress(transObj, uncompressedLength);
            requestJSONObject.put("blob", Base64.encodeToString(compressedBytes, Base64.DEFAULT));
            requestJSONObject.put("len", uncompressedLength.getInt());

            String responseXML = callWebServiceViaPOSTWithRetries (serviceOperation, requestJSONObject);

            // An empty reply and an ERROR_PREFIX reply both throw, so the catch below queues the
            // entry for later.
            if (!TextUtils.isEmpty(responseXML)) {
                if (responseXML.startsWith(ERROR_PREFIX)) {
                    throw new MEHRException("error response from " + serviceOperation + " - " + responseXML);
                }
            } else {
                throw new MEHRException("empty response from " + serviceOperation);
            }
        } catch (Exception ex) {
            LogUtil.logException(TAG, "uploadLogBatch(): Error uploading log messages : " + ex.getMessage(), ex);
            // For any log messages that have not been sent to the server, put them in the list transactionObjectsToUpload
            ManagedObjectContext.addTransactionObject(transactionEntry);
        }
    }

    /**
     * Serializes the JSON to UTF-8 bytes and compresses them as a raw LZ4 block stream with no
     * frame header. The byte count before compression goes into uncompressedLength, for example
     * 10,000 for a 10,000-byte string. A null input returns null.
     */
    public static byte[] compress(JSONObject transObj, IntRef uncompressedLength) throws IOException {
        if (transObj == null) {
            LogUtil.logWarning(TAG, "compress(): Warning - transObj argument is empty");
            return null;
        }
        if (App.LogToConsole) {
            Log.d(TAG, "compress(): start");
        }
        LogUtil.logMemory(TAG, "compress()");
        byte[] uncompressedTransactionStringBytes;
        BlockLZ4CompressorOutputStream blockLZ4CompressorOutputStream = null;
        try {
            String transactionsAsString = transObj.toString();
            uncompressedTransactionStringBytes = transactionsAsString.getBytes("UTF-8");
            ByteArrayOutputStream compressedOutputStream = new ByteArrayOutputStream();
            blockLZ4CompressorOutputStream = new BlockLZ4CompressorOutputStream(compressedOutputStream);
            blockLZ4CompressorOutputStream.write(uncompressedTransactionStringBytes);
            // If the following is not performed, the compressed bytes may not be valid
            blockLZ4CompressorOutputStream.close();
            // Setting the stream to null after a successful close prevents a second close in
            // finally. The finally block closes it only when writing failed.
            blockLZ4CompressorOutputStream = null;
            // The length is set only after compression has succeeded, so on failure the caller's
            // IntRef keeps its old value.
            uncompressedLength.setInt(uncompressedTransactionStringBytes.length);
            return compressedOutputStream.toByteArray();
        } finally {
            if (blockLZ4CompressorOutputStream != null) {
                try {
                    blockLZ4CompressorOutputStream.close();
                } catch (IOException ex) {
                    LogUtil.logException(TAG, "compress(): Error closing blockLZ4CompressorOutputStream - " + ex.getMessage(), ex);
                }
            }
            if (App.LogToConsole) {
                Log.d(TAG, "compress(): end");
            }
        }
    }

    /**
     * Groups stored MLogs by session token and uploads one batch per token, in date order,
     * clearing each batch after the server accepts it. A null intRef is replaced by the current
     * count, and zero returns at once. An error or empty reply throws, which stops the remaining
     * batches and leaves that batch's MLogs stored.
     */
    public static void uploadMLogsFromRealm(Task taskPassedIn, String taskSessionToken, IntRef intRef) throws JSONException, IOException {
        if (intRef == null) {
            intRef = new IntRef(LogUtil.getMLogsCount());
        }
        if (intRef.getInt() == 0) return;
        LogUtil.logDebug(MWLogSubType.WebServiceSummary, TAG, "uploadMLogsFromRealm(): Uploading " + intRef.getInt() + " MLogs to server.");
        // Get the distinct MLogs to upload.
        // Typically there is only one sessionToken value but buffered logs from  previous sessions may need to be uploaded.
        Realm realm = Realm.getDefaultInstance();
        try {
            // refresh makes this instance see writes committed by other threads before the queries
            // run.
            realm.refresh();
            RealmQuery<MLog> realmQueryForDistinctSessionTokens = realm.where(MLog.class).distinct("sessionToken");
            RealmResults<MLog> distinctMLogs = realmQueryForDistinctSessionTokens.findAll();
            int numberOfBatches = distinctMLogs.size();
            if (numberOfBatches > 1) {
                LogUtil.logInformation(MWLogSubType.WebServiceSummary, TAG, "uploadMLogsFromRealm(): Found "
                        + numberOfBatches + " distinct SessionTokens in MLogs.  Uploading them in separate batches.");
            }
            for (MLog mLog : distinctMLogs) {
                String currentSessionToken = mLog.getSessionToken();
                // Now upload all MLogs associated with the same sessionToken
                RealmQuery<MLog> realmQueryForMLogsBySessionToken = realm.where(MLog.class).equalTo("sessionToken", currentSessionToken).sort("date");
                RealmResults<MLog> mLogsForSessionToken = realmQueryForMLogsBySessionToken.findAll();
                LogUtil.logDebug(MWLogSubType.WebServiceDetail, TAG, "uploadMLogsFromRealm(): Uploading " + mLogsForSessionToken.size() + " MLogs in batch for SessionToken '" + currentSessionToken + "'");
                // The snapshot fixes the batch contents, so clearMLogs receives only the rows that
                // were sent. MLogs written during the upload wait for a later run.
                OrderedRealmCollectionSnapshot<MLog> mLogsForSessionTokenCopy = mLogsForSessionToken.createSnapshot();
                intRef.setInt(mLogsForSessionTokenCopy.size());
                // MLogs with no session token are sent under the task's token.
                String sessionTokenToUse = (currentSessionToken != null) ? currentSessionToken : taskSessionToken;
                JSONObject requestJSONObject = buildUploadMLogsRequestBody(taskPassedIn, sessionTokenToUse, mLogsForSessionTokenCopy);
                String responseString = callWebServiceViaPOSTWithRetries (taskPassedIn.getServiceOperation(), requestJSONObject);
                if (!TextUtils.isEmpty(responseString)) {
                    if (responseString.startsWith(ERROR_PREFIX)) {
                        throw new MEHRException("error response from " + taskPassedIn.getServiceOperation() + " - " + responseString);
                    }
                } else {
                    throw new MEHRException("empty response from " + taskPassedIn.getServiceOperation());
                }
                LogUtil.clearMLogs(mLogsForSessionTokenCopy);
                int remainingMLogsCount = LogUtil.getMLogsCount();
                LogUtil.logDebug(MWLogSubType.WebServiceDetail, TAG, "uploadMLogsFromRealm(): Uploaded " + intRef + " MLogs to server.  Remaining MLogs=" + remainingMLogsCount);
            }
        } finally {
            // The Realm is closed even when a batch throws. The exception still reaches the
            // caller.
            realm.close();
        }
    }

    /**
     * Builds the same compressed body as the UploadMLogsC branch of buildRequestBodyForTask, but
     * from the given snapshot. isLastBatch is always "1" and there is no count out-parameter.
     */
    public static JSONObject buildUploadMLogsRequestBody(Task taskPassedIn, String taskSessionToken, OrderedRealmCollectionSnapshot<MLog> mLogsSnapshot) throws JSONException, IOException {

        if (taskPassedIn == null) {
            throw new IllegalArgumentException("task argument cannot be null");
        }
        if (TextUtils.isEmpty(taskSessionToken)) {
            throw new IllegalArgumentException("taskSessionToken cannot be empty");
        }
        if (mLogsSnapshot == null) {
            throw new IllegalArgumentException("mlogsSnapshot cannot be null");
        }

        JSONObject requestJSONObj;

        requestJSONObj = new JSONObject();
        JSONArray listOfMLogsJSON = JSONUtil.convertCollectionToJSONArray(mLogsSnapshot);
        JSONObject transObj = new JSONObject();
        transObj.put("trans", listOfMLogsJSON);
        IntRef uncompressedLength = new IntRef(0);
        byte[] compressedBytes = compress(transObj, uncompressedLength);
        requestJSONObj.put("blob", Base64.encodeToString(compressedBytes, Base64.DEFAULT));
        requestJSONObj.put("sessionToken", taskSessionToken);
        requestJSONObj.put("len", uncompressedLength.getInt());
        requestJSONObj.put("isLastBatch", "1");
        return requestJSONObj;
    }

    /**
     * Asks the server to send an email. A reply starting with "error" in any letter case, which
     * includes every ERROR_PREFIX string, is logged as text. Any other reply is parsed for an
     * error report. Nothing is thrown and nothing is returned.
     */
    private static void sendEmail(String practiceName, String toEmailAddress, String emailSubject, String emailBody) {
        try {
            String serviceOperation = "SendEmail2";
            LogUtil.logInformation(MWLogSubType.WebServiceSummary, TAG, "sendEmail(): serviceOperation=" + serviceOperation);
            String installationID = App.AppContext.getSharedPreferences("MobileEHRStore", 0).getString("InstallationID", "");
            JSONObject requestJSON = new JSONObject();
            requestJSON.put("sessionToken", App.getSessionToken());
            requestJSON.put("practiceName", practiceName);
            requestJSON.put("appName", App.AppContext.getString(R.string.internal_app_name));
            requestJSON.put("toEmailAddress", toEmailAddress);
            requestJSON.put("subject", emailSubject);
            requestJSON.put("body", emailBody);
            requestJSON.put("deviceID", installationID);
            String responseString = callWebServiceViaPOSTWithRetries(serviceOperation, requestJSON);
            if (responseString == null) {
                return;
            }
            if (responseString.toLowerCase().startsWith("error")) {
                LogUtil.logError(TAG, "sendEmail(): " + serviceOperation + " returned error:  " + responseString);
            } else {
                JSONObject jsonObject = new JSONObject(responseString);
                String errorReport = getErrorReport(jsonObject);
                if (!TextUtils.isEmpty(errorReport)) {
                    LogUtil.logError(TAG, "sendEmail(): " + serviceOperation + " returned error report:  " + errorReport);
                }
            }
        } catch (Exception ex) {
            LogUtil.logException(TAG, "sendEmail(): Error sending email - " + ex.getMessage(), ex);
        }
    }


    /* This method checks if the existing session has expired and creates a NEW session and session token if it has.
       Returns session token to be updated in calling method
     */
    public static String renewSessionIfExpired(String sessionToken) {
        // With a session in place, returns App's current token rather than the argument. It may be
        // the same token, a renewed one, or null after a failed renewal.
        if (App.getSessionToken() == null) return sessionToken; // don't offer to renew a session if one hasn't been established yet
        if (App.isSessionExpired()) {
            boolean renewedSession = false;
            // New clients renew with the practice name alone. Existing clients replay their stored
            // practice name, email and password.
            if (App.isNewClient()) {
                renewedSession = WebServiceUtil.callLoginNewClient(App.PracticeName);
            } else {
                SessionCredentials sessionCredentials = DataLayerHelper.getSessionCredentials();
                if (sessionCredentials == null) {
                    // This exception is not caught here, so it reaches the caller and no login is
                    // attempted.
                    throw new MEHRException("sessionCredentials not found");
                }
                renewedSession = WebServiceUtil.callLoginClient(
                        sessionCredentials.getPracticeName(),
                        sessionCredentials.getEmail(),
                        sessionCredentials.getPassword());
            }
            if (renewedSession) {
                LogUtil.logInformation(TAG, "renewSessionIfExpired(): Renewed the session because it had expired."
                        + "  Old sessionToken=" + sessionToken
                        + ", new sessionToken=" + App.getSessionToken());
            } else {
                LogUtil.logError(TAG, "renewSessionIfExpired(): Error - Session expired and could not be renewed."
                        + "  sessionToken=" + sessionToken);
                // A failed renewal clears both the token and the expiry, so this method returns
                // null and later callers see no session.
                App.setSessionTokenAndExpireDate(null, null);
            }
        }
        return App.getSessionToken();
    }
}
