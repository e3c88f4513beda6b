package com.ixdaren.mobileehr.utilities;

import android.app.Activity;
import android.util.Log;

import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.dto.TransactionEntry;
import com.ixdaren.mobileehr.model.MWActionType;
import com.ixdaren.mobileehr.model.realm.MLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.realm.OrderedRealmCollectionSnapshot;
import io.realm.Realm;

/**
 * Logs to android.util.Log and keeps warnings, errors and exceptions as MLog rows in Realm, which
 * the UPLOAD_MLOGS task sends to the server. Subtyped logs are written only when their
 * App.UseVerbose...Logging flag is on. No logging method throws.
 */
public final class LogUtil {
    private static final String TAG = LogUtil.makeTag(LogUtil.class);
    /** android.util.Log allowed at most 23 characters in a tag before API 26. */
    private static final int MAX_TAG_LENGTH = 23;
    /** MLog.type holds the android.util.Log priority of the entry. */
    private static final int MLOG_TYPE_WARNING = Log.WARN;
    private static final int MLOG_TYPE_ERROR = Log.ERROR;
    /** objectName of the transaction entry that carries log text. Data entries use "1" to "8". */
    private static final String LOG_OBJECT_NAME = "Log";

    /** Set while this thread writes an MLog, so anything logged by that write is not stored again. */
    private static final ThreadLocal<Boolean> _writingMLog = new ThreadLocal<>();
    private static ExecutorService _mLogWriter;

    /**
     * Pure, because it runs in static and field initialisers before Realm and App.AppContext exist.
     * Anonymous classes, whose simple name is empty, keep the part after the package.
     */
    public static String makeTag(Class<?> cls) {
        if (cls == null)
            return "MobileEHR";
        String name = cls.getSimpleName();
        if (name.isEmpty()) {
            name = cls.getName();
            name = name.substring(name.lastIndexOf('.') + 1);
        }
        return name.length() > MAX_TAG_LENGTH ? name.substring(0, MAX_TAG_LENGTH) : name;
    }

    /**
     * Prefix that tells instances of one class apart in the log, e.g. "[1b6d3586] ".
     */
    public static String makeHashCode(Object o) {
        if (o == null)
            return "";
        return "[" + Integer.toHexString(System.identityHashCode(o)) + "] ";
    }

    public static void logInformation(String tag, String msg) {
        logInformation(MWLogSubType.Normal, tag, msg);
    }

    public static void logInformation(MWLogSubType subType, String tag, String msg) {
        try {
            if (isEnabled(subType))
                Log.i(safeTag(tag), String.valueOf(msg));
        } catch (Throwable t) {
            // Logging must never break its caller.
        }
    }

    public static void logDebug(MWLogSubType subType, String tag, String msg) {
        try {
            if (isEnabled(subType))
                Log.d(safeTag(tag), String.valueOf(msg));
        } catch (Throwable t) {
            // Logging must never break its caller.
        }
    }

    public static void logWarning(String tag, String msg) {
        try {
            Log.w(safeTag(tag), String.valueOf(msg));
            storeMLog(MLOG_TYPE_WARNING, safeTag(tag) + ": " + msg);
        } catch (Throwable t) {
            // Logging must never break its caller.
        }
    }

    public static void logError(String tag, String msg) {
        try {
            Log.e(safeTag(tag), String.valueOf(msg));
            storeMLog(MLOG_TYPE_ERROR, safeTag(tag) + ": " + msg);
        } catch (Throwable t) {
            // Logging must never break its caller.
        }
    }

    /**
     * ex may be null. The stored MLog carries the stack trace, since the server sees nothing else.
     */
    public static void logException(String tag, String msg, Throwable ex) {
        try {
            if (ex == null) {
                Log.e(safeTag(tag), String.valueOf(msg));
                storeMLog(MLOG_TYPE_ERROR, safeTag(tag) + ": " + msg);
            } else {
                Log.e(safeTag(tag), String.valueOf(msg), ex);
                storeMLog(MLOG_TYPE_ERROR, safeTag(tag) + ": " + msg + "\n" + formatStackTrace(ex));
            }
        } catch (Throwable t) {
            // Logging must never break its caller.
        }
    }

    public static void logMemory(String tag, String msg) {
        try {
            if (!isEnabled(MWLogSubType.Memory))
                return;
            long total = DeviceUtil.getCurrentTotalMemoryOfVM();
            long free = DeviceUtil.getCurrentFreeMemoryOfVM();
            logInformation(MWLogSubType.Memory, tag, msg + ": VM memory total=" + toKB(total)
                    + " KB, free=" + toKB(free) + " KB, used=" + toKB(total - free)
                    + " KB, max=" + toKB(Runtime.getRuntime().maxMemory()) + " KB");
        } catch (Throwable t) {
            // Logging must never break its caller.
        }
    }

    public static void logRealmSize(String tag, String msg) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            File realmFile = new File(realm.getPath());
            logInformation(tag, msg + ": Realm file " + realmFile.getName() + " size=" + realmFile.length()
                    + " bytes, MLogs=" + realm.where(MLog.class).count());
        } catch (Throwable t) {
            Log.w(TAG, "logRealmSize(): could not read the Realm size - " + t);
        } finally {
            closeQuietly(realm);
        }
    }

    /**
     * Logs the App globals an activity depends on, so a restart after the process was killed
     * (globals reset) shows up in the log.
     */
    public static void logAppState(String tag, String msg, Activity activity) {
        try {
            StringBuilder state = new StringBuilder(msg == null ? "" : msg);
            state.append(": activity=").append(activity == null ? "null" : activity.getClass().getSimpleName())
                    .append(", sessionToken ").append(App.getSessionToken() == null ? "not set" : "set")
                    .append(", sessionExpired=").append(App.isSessionExpired())
                    .append(", clientUniqueID=").append(App.getClientUniqueID())
                    .append(", practiceID=").append(App.getPracticeID())
                    .append(", loggedIn=").append(App.isLoggedIn())
                    .append(", currentTab=").append(App.CurrentTabName)
                    .append(", questionGroups=").append(App.QuestionGroups == null ? "null" : App.QuestionGroups.size())
                    .append(", answerGroups=").append(App.AnswerGroups == null ? "null" : App.AnswerGroups.size())
                    .append(", lastSuccessfulSync=").append(App.LastSuccessfulSync);
            logInformation(tag, state.toString());
        } catch (Throwable t) {
            // Logging must never break its caller.
        }
    }

    public static int getMLogsCount() {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            return (int) realm.where(MLog.class).count();
        } catch (Throwable t) {
            // Realm is not ready before MobileEHRApp.onCreate; there is nothing stored then.
            Log.w(TAG, "getMLogsCount(): could not count MLogs - " + t);
            return 0;
        } finally {
            closeQuietly(realm);
        }
    }

    /**
     * Unmanaged copies in date order, so they stay usable after the Realm is closed.
     */
    public static List<MLog> getMLogsCopy() {
        Realm realm = Realm.getDefaultInstance();
        try {
            return realm.copyFromRealm(realm.where(MLog.class).sort("date").findAll());
        } finally {
            realm.close();
        }
    }

    /**
     * Deletes exactly the uploaded rows. The snapshot belongs to the caller's Realm on this thread,
     * which the default instance shares, so the delete runs in a transaction on that instance.
     */
    public static void clearMLogs(OrderedRealmCollectionSnapshot<MLog> mLogs) {
        if (mLogs == null || mLogs.isEmpty())
            return;
        Realm realm = Realm.getDefaultInstance();
        boolean ownTransaction = !realm.isInTransaction();
        try {
            if (ownTransaction)
                realm.beginTransaction();
            mLogs.deleteAllFromRealm();
            if (ownTransaction)
                realm.commitTransaction();
        } finally {
            if (ownTransaction && realm.isInTransaction())
                realm.cancelTransaction();
            realm.close();
        }
    }

    /**
     * Restores MLogs saved in a pending-data file. A null array (no "MLogs" key) does nothing. All
     * entries are parsed before any is written; rows already present are replaced.
     */
    public static void addMLogsFromJSON(JSONArray mLogs) throws JSONException {
        if (mLogs == null || mLogs.length() == 0)
            return;
        final List<MLog> parsed = new ArrayList<>(mLogs.length());
        for (int i = 0; i < mLogs.length(); i++)
            parsed.add(new MLog(mLogs.getJSONObject(i)));
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm r) {
                    r.insertOrUpdate(parsed);
                }
            });
        } finally {
            realm.close();
        }
    }

    /**
     * Wraps buffered log text in a transaction entry for ReceiveTransactions2C. Its objectName is
     * none of the data codes, so the server stores it as a log and never applies it.
     */
    public static TransactionEntry prepareLogMessagesTransactionEntry(String logText) throws JSONException {
        TransactionEntry entry = new TransactionEntry();
        entry.uniqueID = DataLayerHelper.generateUniqueID();
        entry.objectName = LOG_OBJECT_NAME;
        entry.actionType = MWActionType.MWActionTypeInsert.getId();
        entry.createdDate = new Date();
        entry.lastUpdated = entry.createdDate;
        if (App.CurrentClient != null && App.CurrentClient.userObj != null)
            entry.byID = App.CurrentClient.userObj.uniqueID;
        entry.clientID = App.getClientUniqueID();
        entry.details = "Log messages";
        JSONObject data = new JSONObject();
        data.put("log", logText == null ? "" : logText);
        entry.data = data.toString();
        return entry;
    }

    public static String formatStackTrace(Throwable t) {
        if (t == null)
            return "";
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        t.printStackTrace(printWriter);
        printWriter.flush();
        return writer.toString();
    }

    // -- private helpers --

    /**
     * Normal logs always pass. Every other subtype has its own App.UseVerbose...Logging switch.
     */
    private static boolean isEnabled(MWLogSubType subType) {
        if (subType == null)
            return true;
        switch (subType) {
            case Activity:
                return App.UseVerboseActivityLogging;
            case Background:
                return App.UseVerboseBackgroundLogging;
            case Broadcast:
                return App.UseVerboseBroadcastLogging;
            case Chat:
                return App.UseVerboseChatLogging;
            case Layout:
                return App.UseVerboseLayoutLogging;
            case Memory:
                return App.UseVerboseMemoryLogging;
            case PDF:
                return App.UseVerbosePDFLogging;
            case Save:
                return App.UseVerboseSaveLogging;
            case Sound:
                return App.UseVerboseSoundLogging;
            case Tab:
                return App.UseVerboseTabLogging;
            case WebServiceDetail:
                return App.UseVerboseWebServiceCallDetailLogging;
            case WebServiceSummary:
                return App.UseVerboseWebServiceCallSummaryLogging;
            default:
                return true;
        }
    }

    private static String safeTag(String tag) {
        return tag == null ? "MobileEHR" : tag;
    }

    private static long toKB(long bytes) {
        return bytes / 1024;
    }

    /**
     * Writes one MLog row. Any failure (Realm not initialised yet, for example) only reaches the
     * console, so logging never throws and never recurses.
     */
    private static void storeMLog(int type, String text) {
        if (Boolean.TRUE.equals(_writingMLog.get()))
            return;
        _writingMLog.set(Boolean.TRUE);
        Realm realm = null;
        try {
            MLog mLog = new MLog();
            mLog.setId(DataLayerHelper.generateUniqueID());
            mLog.setType(type);
            mLog.setDate(new Date());
            mLog.setMsg(text);
            // Rows written before login keep a null token; updateSessionTokenInMLogsIfEmpty fills
            // it in after login.
            String sessionToken = App.getSessionToken();
            mLog.setSessionToken(sessionToken == null || sessionToken.isEmpty() ? null : sessionToken);
            if (App.CurrentClient != null && App.CurrentClient.userObj != null)
                mLog.setByID(App.CurrentClient.userObj.uniqueID);
            Long clientID = App.getClientUniqueID();
            mLog.setOnID(clientID == null ? 0 : clientID);

            realm = Realm.getDefaultInstance();
            if (realm.isInTransaction()) {
                // The caller's write may still be cancelled (typically right after it logs the
                // error), which would drop the row, so it is written from another thread.
                writeMLogLater(mLog);
            } else {
                insertMLog(realm, mLog);
            }
        } catch (Throwable t) {
            Log.w(TAG, "storeMLog(): MLog not stored - " + t);
        } finally {
            closeQuietly(realm);
            _writingMLog.remove();
        }
    }

    private static void insertMLog(Realm realm, MLog mLog) {
        realm.beginTransaction();
        try {
            realm.insert(mLog);
            realm.commitTransaction();
        } finally {
            if (realm.isInTransaction())
                realm.cancelTransaction();
        }
    }

    private static synchronized void writeMLogLater(final MLog mLog) {
        if (_mLogWriter == null) {
            _mLogWriter = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "MLogWriter");
                // Must not keep the process alive on its own.
                thread.setDaemon(true);
                return thread;
            });
        }
        _mLogWriter.execute(() -> {
            _writingMLog.set(Boolean.TRUE);
            Realm realm = null;
            try {
                realm = Realm.getDefaultInstance();
                insertMLog(realm, mLog);
            } catch (Throwable t) {
                Log.w(TAG, "writeMLogLater(): MLog not stored - " + t);
            } finally {
                closeQuietly(realm);
                _writingMLog.remove();
            }
        });
    }

    private static void closeQuietly(Realm realm) {
        if (realm == null)
            return;
        try {
            realm.close();
        } catch (Throwable t) {
            Log.w(TAG, "closeQuietly(): " + t);
        }
    }
}
