/*
 * Holds process-wide static state for the app and offers helpers that read and change it. The
 * session token and expiry, the server number and the current client's unique ID each sit behind
 * their own lock, so background work and the UI can read them from different threads.
 * Practice-level flags (country, hidden tabs, chat) come from "Practice" answers in
 * loadPracticePrefs. The client checks (new, existing, chat enabled, sync recency) are derived
 * from those fields. The goto helpers record the next login activity where needed and then start
 * the target activity.
 */
package com.ixdaren.mobileehr.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.fingerprint.FingerprintManager;
import android.media.RingtoneManager;
import android.text.TextUtils;

import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Clients;
import com.ixdaren.mobileehr.model.MWClientType;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.model.QuestionGroup;
import com.ixdaren.mobileehr.tasks.Task;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.JavaUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import com.ixdaren.mobileehr.utilities.SoundUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public final class App {
    public static ArrayList<AnswerGroup> AnswerGroups;
    /**
     * Must be assigned before setVersions or any goto helper that is passed a null context runs,
     * since those paths call methods on it directly.
     */
    public static Context AppContext;
    public static final String ChatNoticeChannelID_Prefix = "com.ixdaren.mobileehr.ChatNoticeChannel_";
    /**
     * A null value means the current client has no unique ID yet; isNewClient and isExistingClient
     * both test only this.
     */
    private static Long _clientUniqueID;
    private static int _serverNumber;
    private static Date _sessionExpireDate;
    private static String _sessionToken;
    public static boolean HideFinancialInfo;
    public static boolean HideHealthTab;
    public static boolean HideMothersHistory;
    public static boolean HidePastPregnanciesTab;
    public static boolean HideState;
    public static boolean IsAustralia;
    public static boolean IsCanada;
    public static boolean IsMDoula;
    public static boolean IsMHealthCare;
    public static boolean IsMLC;
    public static boolean IsMaia;
    public static boolean IsUS;
    public static final int MonthLimitForClientRecords = 6;
    public static boolean ShouldPromptClientToSendChat;
    public static boolean SubmittingNewClientData;
    private static final String TAG = LogUtil.makeTag(App.class);
    public static final boolean UseVerboseActivityLogging = false;
    public static final boolean UseVerboseBackgroundLogging = false;
    public static final boolean UseVerboseBroadcastLogging = false;
    public static final boolean UseVerboseChatLogging = false;
    public static final boolean UseVerboseLayoutLogging = false;
    public static final boolean UseVerboseMemoryLogging = false;
    public static final boolean UseVerbosePDFLogging = false;
    public static final boolean UseVerboseTabLogging = false;
    public static final boolean UseVerboseSaveLogging = false;
    public static final boolean UseVerboseSoundLogging = false;
    public static final boolean UseVerboseWebServiceCallDetailLogging = false;
    public static final boolean UseVerboseWebServiceCallSummaryLogging = false;
    private static Integer _practiceID = null;
    public static double FullScreenDiagonalInInches;
    public static Clients CurrentClient;
    public static Date LastSuccessfulSync;
    public static boolean DoesClientHaveNewerRecord;
    public static Date ClientCreatedDate;
    public static Point FullScreenSizeInPixels;
    public static FingerprintManager.AuthenticationCallback EmptyAuthenticationCallback;
    public static int PayerDropdownPreferredWidth;
    /**
     * Tests a fixed "release" literal for "debug", so this always evaluates to false.
     */
    public static final boolean LogToConsole = "release".toLowerCase().contains("debug");
    private static boolean LoadedPracticePrefs;
    public static String PracticeName;
    public static String CountryName;
    public static String CurrentLanguage = "English";
    public static String CurrentTabName = "Basic";
    static String PreviousTabName;
    public static int ChatNotificationSoundID = SoundUtil.SOUND_ID_NOT_CHOSEN;
    public static RingtoneManager RingtoneManager;
    public static HashMap<Long, QuestionGroup> QuestionGroups;
    static String CurrentSection;
    static String TabToLoad;
    public static boolean PerformingAutoLoginForNewlySubmittedClient;
    static boolean LoggingOut;
    static String LastProgressTitle;
    /**
     * Starts as true, so isChatEnabled returns false until loadPracticePrefs has read the
     * practice's "disable chat feature" answer.
     */
    public static boolean IsChatFeatureDisabledForPractice = true;
    public static List<String> Payers = new ArrayList<>();
    public static AfterLoginAction ActionAfterLogin = AfterLoginAction.NOTHING;
    public static AfterSaveAction ActionAfterSave = AfterSaveAction.NOTHING;
    public static String ChatNoticeChannelID;
    public static int ChatNoticeChannelID_Suffix;
    private static String _appVersion = null;
    private static String _buildVersion = null;
    private static final Object _serverNumber_Lock = new Object();
    private static final Object _session_Lock = new Object();
    private static final Object _clientUniqueID_Lock = new Object();
    /**
     * Window in milliseconds (15 seconds) within which syncRanRecently treats the last successful
     * sync as recent.
     */
    private static final long ServerCheckDelay = 15000;

    public enum AfterLoginAction {
        NOTHING,
        GOTO_CHAT_ACTIVITY
    }

    public enum AfterSaveAction {
        NOTHING,
        LOAD_TAB,
        RELOAD_PAGE,
        LOGOUT,
        CANCEL_TAB_SWITCH
    }

    /**
     * Lazily filled; setVersions assigns both version strings, so the first call to either getter
     * caches both.
     */
    public static String getBuildVersion() {
        if (_buildVersion == null) {
            setVersions();
        }
        return _buildVersion;
    }

    public static String getAppVersion() {
        if (_appVersion == null) {
            setVersions();
        }
        return _appVersion;
    }

    private static void setVersions() {
        PackageInfo pInfo;
        PackageManager packageManager = AppContext.getPackageManager();
        try {
            pInfo = packageManager.getPackageInfo(AppContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.logException(TAG, ".getBuildVersion(): ERROR - " + e.getMessage(), e);
            pInfo = null;
        }
        _appVersion = pInfo == null ? "?" : pInfo.versionName;
        _buildVersion = pInfo != null ? pInfo.versionName + ":" + pInfo.versionCode : "?";
    }

    /**
     * Reads and writes go through the lock so a value set on one thread is seen by readers on
     * other threads.
     */
    public static int getServerNumber() {
        int serverNumber;
        synchronized (_serverNumber_Lock) {
            serverNumber = _serverNumber;
        }
        return serverNumber;
    }

    public static void setServerNumber(int serverNumber) {
        synchronized (_serverNumber_Lock) {
            _serverNumber = serverNumber;
        }
    }

    public static String getSessionToken() {
        String sessionToken;
        synchronized (_session_Lock) {
            sessionToken = _sessionToken;
        }
        return sessionToken;
    }

    public static void setSessionToken(String sessionToken) {
        synchronized (_session_Lock) {
            _sessionToken = sessionToken;
        }
    }

    /**
     * Both fields are written in one hold of the session lock, so no other locked read or write of
     * the session runs between the two assignments.
     */
    public static void setSessionTokenAndExpireDate(String sessionToken, Date sessionExpireDate) {
        synchronized (_session_Lock) {
            _sessionToken = sessionToken;
            _sessionExpireDate = sessionExpireDate;
        }
    }

    public static Date getSessionExpireDate() {
        Date date;
        synchronized (_session_Lock) {
            date = _sessionExpireDate;
        }
        return date;
    }

    public static void setSessionExpireDate(Date sessionExpireDate) {
        synchronized (_session_Lock) {
            _sessionExpireDate = sessionExpireDate;
        }
    }

    /**
     * A missing expiry counts as expired; an expiry equal to the current millisecond is not before
     * it, so it still counts as valid.
     */
    public static boolean isSessionExpired() {
        Date sessionExpireDate = getSessionExpireDate();
        return sessionExpireDate == null || sessionExpireDate.before(new Date());
    }

    public static Integer getPracticeID() {
        return _practiceID;
    }

    public static void setPracticeID(Integer practiceID) {
        _practiceID = practiceID;
    }

    public static Long getClientUniqueID() {
        Long uniqueID;
        synchronized (_clientUniqueID_Lock) {
            uniqueID = _clientUniqueID;
        }
        return uniqueID;
    }

    public static void setClientUniqueID(Long uniqueID) {
        synchronized (_clientUniqueID_Lock) {
            _clientUniqueID = uniqueID;
        }
    }

    public static boolean isNewClient() {
        return getClientUniqueID() == null;
    }

    /**
     * True only when there is no unique ID, a client object is loaded and the pending new-client
     * data file exists on disk.
     */
    public static boolean isUnsubmittedNewClient() {
        return isNewClient() && CurrentClient != null && FileUtil.getNewClientPendingDataFile().exists();
    }

    public static boolean isExistingClient() {
        return getClientUniqueID() != null;
    }

    /**
     * Chat needs both the practice to allow it and a client with a unique ID; a new client never
     * gets chat.
     */
    public static boolean isChatEnabled() {
        return (IsChatFeatureDisabledForPractice || isNewClient()) ? false : true;
    }

    public static boolean isNotLoggedIn() {
        return !isLoggedIn();
    }

    public static boolean isLoggedIn() {
        return CurrentClient != null;
    }

    /**
     * Checks the load, normal sync and upload tasks for the current session token; any one of them
     * running makes this true.
     */
    public static boolean isLoadingOrSyncing() {
        String sessionToken = getSessionToken();
        return Task.isRunning(Task.Name.LOAD_DATA, sessionToken) || Task.isRunning(Task.Name.NORMAL_SYNC, sessionToken) || Task.isRunning(Task.Name.UPLOAD_DATA, sessionToken);
    }

    /**
     * Clients without a unique ID always report true. Otherwise, with now at 100000 ms, a sync at
     * 90000 passes (90000 is not below 85000) and returns true, while one at 80000 or none at all
     * returns false.
     */
    public static boolean syncRanRecently() {
        if (!isExistingClient()) {
            return true;
        }
        long now = new Date().getTime();
        Date date = LastSuccessfulSync;
        return (date == null || date.getTime() < now - ServerCheckDelay) ? false : true;
    }

    /**
     * Rebuilds every practice flag from the practice answers and uses CurrentLanguage, so it
     * should run again after either changes.
     */
    public static void loadPracticePrefs() {
        LogUtil.logInformation(MWLogSubType.Tab, TAG, "loadPracticePrefs()");
        Answer countryAnswer = QuestionUtility.getAnswerForQuestionName("country", null, "Practice");
        // A missing or empty country answer falls back to "usa", which makes IsUS true.
        if (countryAnswer == null || TextUtils.isEmpty(countryAnswer.getComment())) {
            CountryName = "usa";
        } else {
            // Lowercases the comment and passes it to JavaUtil.strip with space, comma and double
            // quote as the characters argument before the country tests below.
            CountryName = JavaUtil.strip(countryAnswer.getComment().toLowerCase(), " ,\"");
        }
        IsAustralia = CountryName.contains("australia");
        IsCanada = CountryName.contains("canada");
        // The startsWith("unitedstates") test only matches when the text has no space between the
        // two words.
        IsUS = CountryName.equals("us") || CountryName.equals("usa") || CountryName.startsWith("unitedstates") || CountryName.contains("u.s.");
        // State is shown only for the three recognised countries; any other country name hides it.
        HideState = !(IsUS || IsCanada || IsAustralia);
        boolean chatDisabled = false;
        Answer hideFinancialInfoAnswer = QuestionUtility.getAnswerForQuestionName("hide financial info", null, "Practice");
        HideFinancialInfo = hideFinancialInfoAnswer != null && hideFinancialInfoAnswer.getYesNo() != null && hideFinancialInfoAnswer.getYesNo().booleanValue();
        // The practice answer can only turn hiding on: financial info is forced hidden outside the
        // US, or when the language is Bulgarian, French or Dutch, whatever the answer says.
        if (!HideFinancialInfo && (!IsUS || CurrentLanguage.equals("Bulgarian") || CurrentLanguage.equals("French") || CurrentLanguage.equals("Dutch"))) {
            HideFinancialInfo = true;
        }
        Answer mothersHistoryAnswer = QuestionUtility.getAnswerForQuestionName("hideMothersHistory", null, "Practice");
        HideMothersHistory = mothersHistoryAnswer != null && mothersHistoryAnswer.getYesNo() != null && mothersHistoryAnswer.getYesNo().booleanValue();
        Answer pastPregnanciesAnswer = QuestionUtility.getAnswerForQuestionName("hide past pregnancies tab", null, "Practice");
        HidePastPregnanciesTab = pastPregnanciesAnswer != null && pastPregnanciesAnswer.getYesNo() != null && pastPregnanciesAnswer.getYesNo().booleanValue();
        Answer healthTabAnswer = QuestionUtility.getAnswerForQuestionName("hide health tab", null, "Practice");
        HideHealthTab = healthTabAnswer != null && healthTabAnswer.getYesNo() != null && healthTabAnswer.getYesNo().booleanValue();
        Answer chatDisabledAnswer = QuestionUtility.getAnswerForQuestionName("disable chat feature", null, "Practice");
        // A missing answer or a null yes/no leaves chat enabled; the field is assigned only once,
        // after the check.
        if (chatDisabledAnswer != null && chatDisabledAnswer.getYesNo() != null && chatDisabledAnswer.getYesNo().booleanValue()) {
            chatDisabled = true;
        }
        IsChatFeatureDisabledForPractice = chatDisabled;
    }

    /**
     * Uses the loaded client's type when it has one; otherwise the IsMLC flag is checked before
     * IsMDoula, and if neither is set the type is unspecified.
     */
    public static MWClientType getClientType() {
        return (CurrentClient == null || CurrentClient.getClientType() == null) ? IsMLC ? MWClientType.MWClientTypeLactation : IsMDoula ? MWClientType.MWClientTypeDoula : MWClientType.MWClientTypeUnspecified : CurrentClient.getClientType();
    }

    /**
     * Sets LoggingOut and opens the login screen. The auto-login flag is consumed once: when it is
     * set, the session credentials are kept and the flag is cleared; otherwise the credentials are
     * cleared.
     */
    public static void gotoLoginActivity(Activity currentActivity) {
        LogUtil.logInformation(TAG, "gotoLoginActivity()");
        LoggingOut = true;
        if (PerformingAutoLoginForNewlySubmittedClient) {
            PerformingAutoLoginForNewlySubmittedClient = false;
        } else {
            DataLayerHelper.clearSessionCredentials();
        }
        // Without an activity the application context is used, and Android needs
        // FLAG_ACTIVITY_NEW_TASK to start an activity from a non-activity context.
        Context context = currentActivity == null ? AppContext : currentActivity;
        Intent intent = new Intent(context, LoginActivity.class);
        if (currentActivity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        // The calling activity is finished so it does not stay on the back stack behind the new
        // screen.
        if (currentActivity != null) {
            currentActivity.finish();
        }
    }

    /**
     * Follows the same context and flag rules as gotoLoginActivity but leaves the session and
     * flags unchanged.
     */
    public static void gotoMainActivity(Activity currentActivity) {
        LogUtil.logInformation(TAG, "gotoMainActivity()");
        Context context = currentActivity == null ? AppContext : currentActivity;
        Intent intent = new Intent(context, MainActivity.class);
        if (currentActivity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        if (currentActivity != null) {
            currentActivity.finish();
        }
    }

    /**
     * Records MainActivity as the next login activity, then passes the group name, question name
     * and, when a gallery answer group is given, its unique ID as extras. The question and its
     * questionGroupObj must be non-null.
     */
    public static void gotoTakePhotoActivity(Context context, Question question, AnswerGroup currentGalleryAnswerGroup) {
        LogUtil.logInformation(TAG, "gotoTakePhotoActivity()");
        DataLayerHelper.saveNextLoginActivity("MainActivity");
        if (context == null) {
            context = AppContext;
        }
        Intent newIntent = new Intent(context, TakePhotoActivity.class);
        // Compares by reference, so the flag is also added when the caller passes AppContext
        // itself.
        if (context == AppContext) {
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        newIntent.putExtra("com.ixdaren.mobileehr.IntentExtra.GroupName", question.questionGroupObj.groupName);
        newIntent.putExtra("com.ixdaren.mobileehr.IntentExtra.QuestionName", question.questionName);
        if (currentGalleryAnswerGroup != null) {
            newIntent.putExtra("com.ixdaren.mobileehr.IntentExtra.AnswerGroupID", currentGalleryAnswerGroup.uniqueID);
        }
        context.startActivity(newIntent);
    }

    /**
     * Any failure, including a null answer group, is logged and swallowed; in that case no
     * activity starts and the caller is not told.
     */
    public static void gotoEditPDFActivity(Context callingActivity, AnswerGroup documentAnswerGroup) {
        try {
            LogUtil.logInformation(TAG, "gotoEditPDFActivity()");
            DataLayerHelper.saveNextLoginActivity("MainActivity");
            Context context = callingActivity == null ? AppContext : callingActivity;
            if (documentAnswerGroup == null) {
                throw new IllegalArgumentException("documentAnswerGroup is null");
            }
            Intent newIntent = new Intent(context, EditPDFActivity.class);
            if (callingActivity == null) {
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            newIntent.putExtra("com.ixdaren.mobileehr.IntentExtra.GroupName", documentAnswerGroup.questionGroupObj.groupName);
            newIntent.putExtra("com.ixdaren.mobileehr.IntentExtra.AnswerGroupID", documentAnswerGroup.uniqueID);
            context.startActivity(newIntent);
        } catch (Exception ex) {
            LogUtil.logException(TAG, "Error in gotoEditPDFActivity()", ex);
        }
    }

    /**
     * Records ChatActivity as the next login activity, then starts it; unlike the login and main
     * helpers, the calling activity is not finished.
     */
    public static void gotoChatActivity(Context currentActivity) {
        LogUtil.logInformation(TAG, "gotoChatActivity()");
        DataLayerHelper.saveNextLoginActivity("ChatActivity");
        Context context = currentActivity == null ? AppContext : currentActivity;
        context.startActivity(new Intent(context, ChatActivity.class));
    }
}
