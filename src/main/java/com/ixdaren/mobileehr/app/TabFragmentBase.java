/*
 * Provides the shared base for question tabs. The base checks that the host activity supplies
 * error, progress and logout handling, and it builds the tab's layout container from the tab name
 * argument. It also sets up the shared next-step button. Between onResume and onPause it listens
 * for local broadcasts from background sync and upload tasks, and shows progress titles or acts on
 * task completion for the current session only. A dirty flag records user edits and ignores
 * changes made while the tab is still loading. Subclasses supply the view, the save logic and any
 * question callbacks they need.
 */
package com.ixdaren.mobileehr.app;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.common.HandlesDirtyState;
import com.ixdaren.mobileehr.common.HandlesError;
import com.ixdaren.mobileehr.common.HandlesLogout;
import com.ixdaren.mobileehr.common.HandlesProgress;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.communications.Broadcaster;
import com.ixdaren.mobileehr.components.DateTimeTextPicker;
import com.ixdaren.mobileehr.components.SegmentedControl;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.tasks.Task;
import com.ixdaren.mobileehr.utilities.ChatUtil;
import com.ixdaren.mobileehr.utilities.DeviceUtil;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.GroupUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.PopupManager;
import com.ixdaren.mobileehr.utilities.ProgressUtil;
import com.ixdaren.mobileehr.utilities.QuestionHelper;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import com.ixdaren.mobileehr.utilities.UIHelper;

import java.util.Date;

/**
 * Subclasses must implement onCreateView, save and saveLocally, and should call initTabFragment
 * before building their questions.
 */
@SuppressWarnings("ConstantConditions")
public abstract class TabFragmentBase extends Fragment implements HandlesDirtyState {

    private final String TAG = LogUtil.makeTag(getClass());
    /**
     * Prefixed to every log line, so messages from different instances of the same tab class can
     * be told apart.
     */
    final String _hashCode = LogUtil.makeHashCode(this);
    FragmentActivity _fragmentActivity;
    ViewGroup _tabViewGroup;
    Button _nextStepButton;
    HandlesProgress _progressHandler;
    HandlesError _errorHandler;
    /**
     * Computed in initTabFragment as the app screen width minus the horizontal activity margin on
     * both sides.
     */
    float _layoutWidthInDip;
    QuestionHelper _helper;
    String _tabName = null;
    /**
     * Package-visible so subclasses can set it directly, which skips the loading checks that
     * setDirtyState applies.
     */
    boolean _isDirty = false;
    /**
     * True from initTabFragment until onResume; while it is set, setDirtyState ignores changes
     * made as the view is being filled in.
     */
    private boolean _loading = false;
    boolean _ignoreRequiredFields = false;
    /**
     * Stays false until the first onResume, so dirty-state changes made before the tab has ever
     * been shown are ignored.
     */
    private boolean _loaded = false;
    private HandlesLogout _logoutHandler;
    /**
     * Non-null only while the fragment is between onResume and onPause; the null check is what
     * stops a second registration.
     */
    private BroadcastReceiver _broadcastReceiver = null;

    @Override
    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public abstract void save();
    public abstract void saveLocally();

    /**
     * Keys for the fragment's argument Bundle; initTabFragment reads the tab name with TAB_NAME.
     */
    class Argument {
        static final String SECTION_NAME = "sectionName";
        static final String TAB_NAME = "tabName";
    }

    @Override
    public void onAttach(Context context) {
        // Logs before super.onAttach is called, so the attach itself is recorded even if the
        // checks below throw.
        if (App.LogToConsole) Log.d(TAG, _hashCode + "onAttach()");
        super.onAttach(context);

        _fragmentActivity = getActivity();
        if (_fragmentActivity == null) throw new ActivityNotFoundException("Parent Activity of this Fragment was not found");

        // The host activity must implement HandlesError, HandlesProgress and HandlesLogout. A
        // failed cast is rethrown with a message that names the missing interface, so attaching
        // fails at once and not later when the handler is first used.
        try {
            _errorHandler = (HandlesError)getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement HandlesError interface");
        }

        try {
            _progressHandler = (HandlesProgress)getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement HandlesProgress interface");
        }

        try {
            _logoutHandler = (HandlesLogout)getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement HandlesLogout interface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onCreate()");
        super.onCreate(savedInstanceState);
    }

    /**
     * Must run before initNextStepButton and before any question is built, because both rely on
     * _tabName and _helper. It throws when there are no arguments at all. When the tab name is
     * missing it reports the problem and returns false, and the caller should then stop building
     * the view.
     */
    boolean initTabFragment() {
        if (getArguments() == null) throw new RuntimeException("getArguments() returned null");

        _tabName = getArguments().getString(Argument.TAB_NAME, null);

        if (_tabName == null) {
            _errorHandler.handleError("Error - tab name missing", null, TAG, "initTabFragment()");
            return false;
        }

        _isDirty = false;
        _helper = new QuestionHelper(this, _errorHandler);
        // Marks the start of loading; onResume clears it, so edits that the build triggers do not
        // set the dirty flag.
        _loading = true;
        LogUtil.logInformation(TAG, _hashCode + "initTabFragment(): Loading tab " + _tabName + ", _isDirty = " + _isDirty);
        float marginDip = UIHelper.getActivityHorizontalMarginInDip();
        float screenWidthInDip = DeviceUtil.getAppScreenWidthInDip(getContext());
        LogUtil.logDebug(MWLogSubType.Layout, TAG, _hashCode + "initTabFragment(): screenWidthInDip = " + screenWidthInDip);
        // For example, a screen 411 dip wide with a 16 dip margin gives 411 - 16 - 16 = 379 dip
        // for the tab's content.
        _layoutWidthInDip = screenWidthInDip - marginDip - marginDip;
        _tabViewGroup = _helper.createTabViewGroup(getContext(), _layoutWidthInDip);

        return true;
    }

    /**
     * The button belongs to the activity layout, not to this fragment, so each tab reconfigures
     * it. On the "Summary" tab, an unsubmitted new client gets an enabled Submit button and a
     * submitted one gets a disabled "done" label. Existing clients have the button hidden there.
     * Every other tab shows an enabled Next Step button.
     */
    void initNextStepButton(final boolean removeBottomMargin) {
        _nextStepButton = _fragmentActivity.findViewById(R.id.main_next_step_button);
        // A missing button is only logged, so _nextStepButton stays null and later uses of it will
        // throw.
        if (_nextStepButton == null) {
            LogUtil.logError(TAG, "initNextStepButton(): Error - main_next_step_button could not be located");

        } else {
            if (removeBottomMargin) UIHelper.removeBottomMargin(_nextStepButton);
            // Dereferences _tabName, so initTabFragment must already have succeeded.
            if (_tabName.equals("Summary")) {
                if (App.isNewClient()) {
                    if (App.isUnsubmittedNewClient()) {
                        _nextStepButton.setText(R.string.Submit);
                        _nextStepButton.setEnabled(true);
                    } else {
                        _nextStepButton.setText(R.string.You_are_done);
                        _nextStepButton.setEnabled(false);
                    }
                } else {
                    _nextStepButton.setVisibility(View.GONE);
                }
            } else {
                _nextStepButton.setText(R.string.Next_Step);
                _nextStepButton.setVisibility(View.VISIBLE);
                _nextStepButton.setEnabled(true);
            }
        }
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onAttachFragment()");
        super.onAttachFragment(childFragment);
    }


    @Override public void onActivityCreated(Bundle savedInstanceState) {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onViewStateRestored()");
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onStart() {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onStart()");
        super.onStart();
    }

    /**
     * Exceptions here are logged and not rethrown, so a failure in registration or progress hiding
     * does not crash the fragment.
     */
    @Override
    public void onResume() {
        try {
            LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onResume()");
            super.onResume();
            // From here on, setDirtyState accepts changes, because both the loading and the loaded
            // conditions are now met.
            _loading = false;
            _loaded = true;

            registerBroadcastListeners();
            // Leaves the progress view up while the app is still loading or syncing, because the
            // completion broadcast for that work will hide it.
            if (!App.isLoadingOrSyncing()) _progressHandler.hideProgressView();

        } catch (Exception e) {
            LogUtil.logException(TAG, "onResume(): ERROR - " + e.getMessage(), e);
        }
    }
    private void registerBroadcastListeners() {
        LogUtil.logInformation(MWLogSubType.Broadcast, TAG, _hashCode + "registerBroadcastListeners()");
        if (_broadcastReceiver == null) {
            // One receiver handles every action. Actions ending in the progress suffix go to
            // handleProgressUpdate, and all others are treated as task completions.
            _broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        if (intent.getAction() == null) throw new IllegalArgumentException("intent.getAction() is null");

                        // Takes the last N characters of the action, where N is the length of
                        // ProgressUtil.PROGRESS_SUFFIX, lowercases them and compares them with the
                        // suffix. An action shorter than the suffix makes substring throw, and
                        // that error is caught below and reported through the error handler.
                        if (intent.getAction().substring(intent.getAction().length() - ProgressUtil.PROGRESS_SUFFIX.length()).toLowerCase().equals(ProgressUtil.PROGRESS_SUFFIX)) {
                            handleProgressUpdate(intent);
                        } else {
                            handleTaskCompletion(intent);
                        }
                    } catch (Exception e) {
                        _errorHandler.handleError("Error handling a local broadcast message", e, TAG, "onReceive()");
                    }
                }
            };

            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(requireContext());
            // The same receiver is registered once for each action filter: six progress actions
            // and three completion actions. Unregistering the receiver removes all of these
            // registrations together.
            lbm.registerReceiver(_broadcastReceiver,
                    new IntentFilter("com.ixdaren.mobileehr.intentAction.NORMAL_SYNC_PROGRESS"));
            lbm.registerReceiver(_broadcastReceiver,
                    new IntentFilter("com.ixdaren.mobileehr.intentAction.NORMAL_SYNC_COMPLETED"));
            lbm.registerReceiver(_broadcastReceiver,
                    new IntentFilter("com.ixdaren.mobileehr.intentAction.GET_TRANSACTIONS_PROGRESS"));
            lbm.registerReceiver(_broadcastReceiver,
                    new IntentFilter("com.ixdaren.mobileehr.intentAction.LOAD_TRANSACTIONS_PROGRESS"));
            lbm.registerReceiver(_broadcastReceiver,
                    new IntentFilter("com.ixdaren.mobileehr.intentAction.UPLOAD_DATA_PROGRESS"));
            lbm.registerReceiver(_broadcastReceiver,
                    new IntentFilter("com.ixdaren.mobileehr.intentAction.UPLOAD_DATA_COMPLETED"));
            lbm.registerReceiver(_broadcastReceiver,
                    new IntentFilter("com.ixdaren.mobileehr.intentAction.UPLOAD_TRANSACTIONS_PROGRESS"));
            lbm.registerReceiver(_broadcastReceiver,
                    new IntentFilter("com.ixdaren.mobileehr.intentAction.UPLOAD_MLOGS_PROGRESS"));
            lbm.registerReceiver(_broadcastReceiver,
                    new IntentFilter("com.ixdaren.mobileehr.intentAction.UPLOAD_MLOGS_COMPLETED"));
            lbm.registerReceiver(_broadcastReceiver,
                    new IntentFilter("com.ixdaren.mobileehr.intentAction.UPLOAD_TRANSACTION_LOG_PROGRESS"));
        }
    }

    /**
     * Broadcasts without a title are ignored. A title resets the progress view to that text, and
     * the view itself stays visible.
     */
    private void handleProgressUpdate(Intent intent) {
        String progressTitle = intent.getStringExtra("com.ixdaren.mobileehr.IntentExtra.PROGRESS_TITLE");
        if (progressTitle != null) {
            if (App.LogToConsole)
                Log.v(TAG, _hashCode + "handleProgressUpdate(): Received broadcast with Action=" +
                        intent.getAction() + ", progressTitle=" + progressTitle);
            _progressHandler.resetProgress(progressTitle);
        }
    }

    /**
     * Acts on a completion only when the broadcast's session token matches the current session.
     * Success branches depend on the action, and a failure reports the task's error. Any
     * exception, including a null token or an unknown task, goes to the error handler and is not
     * rethrown.
     */
    private void handleTaskCompletion(Intent intent) {
        try {
            boolean taskSucceeded = intent.getBooleanExtra("com.ixdaren.mobileehr.IntentExtra.TASK_SUCCEEDED", false);
            String taskSessionToken = intent.getStringExtra("com.ixdaren.mobileehr.IntentExtra.SESSION_TOKEN");

            LogUtil.logInformation(MWLogSubType.Broadcast, TAG, _hashCode + "handleTaskCompletion(): Received broadcast with Action=" +
                    intent.getAction() + ", taskSucceeded=" + taskSucceeded + ", hasTaskSessionToken=" + (taskSessionToken != null));

            if (intent.getAction() == null)
                throw new MEHRException("Invalid intent action - null");

            // Make sure that the session token associated with the completed task is the same as the current session.
            if (taskSessionToken.equals(App.getSessionToken())) {
                if (taskSucceeded) {
                    if (intent.getAction().equals("com.ixdaren.mobileehr.intentAction.NORMAL_SYNC_COMPLETED")) {
                        // Records the sync time. Then it either hides progress or broadcasts so
                        // the pending after-save action is carried out elsewhere.
                        App.LastSuccessfulSync = new Date();
                        if (App.ActionAfterSave == App.AfterSaveAction.NOTHING)
                            _progressHandler.hideProgressView();
                        else
                            Broadcaster.sendPerformActionAfterSaveBroadcast();
                        // Skips the chat sync and the menu refresh when a logout is pending or
                        // already running.
                        if (App.ActionAfterSave != App.AfterSaveAction.LOGOUT && !App.LoggingOut) {
                            ChatUtil.chatSyncNeeded();
                            _fragmentActivity.invalidateOptionsMenu();
                        }
                        LogUtil.logInformation(MWLogSubType.Background, TAG, _hashCode + "handleTaskCompletion(): Ending Normal Sync");

                    } else if (intent.getAction().equals("com.ixdaren.mobileehr.intentAction.UPLOAD_DATA_COMPLETED")) {
                        // Runs for every successful upload. The block below runs only for a
                        // new-client submission.
                        FileUtil.savePendingDataToFile();

                        if (App.SubmittingNewClientData) {
                            Toast.makeText(getContext(), "Your submission is complete!", Toast.LENGTH_LONG).show();
                            _nextStepButton.setText(getString(R.string.You_are_done));
                            _nextStepButton.setEnabled(false);
                            // Cleared before the credentials lookup, so a failure in the
                            // auto-login steps does not leave the submission flag set.
                            App.SubmittingNewClientData = false;

                            // Delete the NewClientData.
                            DataLayerHelper.deleteNewClientData();

                            // Automatically log in the newly submitted client.
                            String groupName = GroupUtil.getBasicGroupName();
                            // The new client's credentials are taken from the basic group nested
                            // inside the "Users" answer group. Each missing or empty email or
                            // password logs a warning and skips the auto-login, and the submission
                            // itself still counts as complete.
                            AnswerGroup userGroup = QuestionUtility.getAnswerGroup(groupName, QuestionUtility.getAnswerGroup("Users", null));
                            Answer emailAddressAnswer = QuestionUtility.getAnswerForQuestionName("email", userGroup, groupName);
                            Answer passwordAnswer = QuestionUtility.getAnswerForQuestionName("password", userGroup, groupName);
                            if (emailAddressAnswer == null) {
                                LogUtil.logWarning(TAG, _hashCode + "handleTaskCompletion(): Could not find new client's email Answer - will not attempt auto-login.");
                            } else if (TextUtils.isEmpty(emailAddressAnswer.getComment())) {
                                LogUtil.logWarning(TAG, _hashCode + "handleTaskCompletion(): Client's email address is empty - will not attempt auto-login.");
                            } else if (passwordAnswer == null) {
                                LogUtil.logWarning(TAG, _hashCode + "handleTaskCompletion(): Could not find new client's password Answer - will not attempt auto-login.");
                            } else if (TextUtils.isEmpty(passwordAnswer.getComment())) {
                                LogUtil.logWarning(TAG, _hashCode + "handleTaskCompletion(): Client's password is empty - will not attempt auto-login.");
                            } else {
                                // Saves the credentials and sets the flags that the later login
                                // flow reads. Unless chat is disabled for the practice, the login
                                // goes on to the chat activity with a prompt to send a chat.
                                DataLayerHelper.saveSessionCredentials(App.PracticeName, emailAddressAnswer.getComment(), passwordAnswer.getComment(), true);
                                App.PerformingAutoLoginForNewlySubmittedClient = true;

                                if (App.IsChatFeatureDisabledForPractice) {
                                    App.ActionAfterLogin = App.AfterLoginAction.NOTHING;
                                } else {
                                    App.ShouldPromptClientToSendChat = true;
                                    App.ActionAfterLogin = App.AfterLoginAction.GOTO_CHAT_ACTIVITY;
                                }
                            }
                        }

                        // Runs for every successful upload, whether or not it was a new-client
                        // submission.
                        if (App.ActionAfterSave == App.AfterSaveAction.NOTHING)
                            _progressHandler.hideProgressView();
                        else
                            Broadcaster.sendPerformActionAfterSaveBroadcast();
                        LogUtil.logInformation(MWLogSubType.Background, TAG, _hashCode + "handleTaskCompletion(): Ending Normal Sync (Upload Only)");

                    } else if (intent.getAction().equals("com.ixdaren.mobileehr.intentAction.UPLOAD_MLOGS_COMPLETED")) {
                        if (App.ActionAfterSave == App.AfterSaveAction.NOTHING)
                            _progressHandler.hideProgressView();
                        else
                            Broadcaster.sendPerformActionAfterSaveBroadcast();
                    } else {
                        // Received a broadcast message that isn't currently being handled.
                        LogUtil.logWarning(TAG, _hashCode + "handleTaskCompletion(): Received unexpected broadcast for action '" +
                                intent.getAction() + "' from " + intent.getComponent() + " - ignoring broadcast.");
                    }
                } else {
                    // On failure the message comes from the broadcast's ERROR_TEXT extra, or from
                    // the task's default text when that extra is absent.
                    Task task = Task.getTaskForAction(intent.getAction());
                    displayTaskError(intent, task.getDefaultErrorText(), "handleTaskCompletion()");
                    // A failed normal sync also shows a popup whose dismissal starts a full
                    // refresh.
                    if (task.getName().equals(Task.Name.NORMAL_SYNC)) {
                        PopupManager.initializeErrorPopup(getString(R.string.NormalSyncFailureMessage));
                        PopupManager.addOnDismissListenerForFullRefresh(_progressHandler, _errorHandler);
                        PopupManager.show(requireActivity());
                    } else if (task.getName().equals(Task.Name.UPLOAD_DATA)) {
                        // A failed upload cancels the pending after-save action and clears the
                        // submission flag, so the user can try the submission again.
                        App.ActionAfterSave = App.AfterSaveAction.NOTHING;
                        if (App.SubmittingNewClientData) App.SubmittingNewClientData = false;
                    }
                }
            } else {
                LogUtil.logWarning(TAG, _hashCode + "handleTaskCompletion(): Warning - taskSessionToken does not match current session - ignoring old broadcast");
            }
        } catch (Exception e) {
            _errorHandler.handleError("Error handling task completed notification", e, TAG, "handleTaskCompletion()");
        }
    }
    private void displayTaskError(Intent intent, String defaultErrorText, String functionName) {
        String errorText = intent.getStringExtra("com.ixdaren.mobileehr.IntentExtra.ERROR_TEXT");
        if (errorText == null) errorText = defaultErrorText;
        _errorHandler.handleError(errorText, null, TAG, functionName);
    }

    @Override
    public void onPause() {
        try {
            LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onPause()");
            super.onPause();

            unregisterBroadcastListeners();

        } catch (Exception e) {
            LogUtil.logException(TAG, "onPause(): ERROR - " + e.getMessage(), e);
        }
    }

    /**
     * Called from onPause; it sets the field back to null so that the next onResume registers the
     * receiver again.
     */
    private void unregisterBroadcastListeners() {
        LogUtil.logInformation(MWLogSubType.Broadcast, TAG, _hashCode + "unregisterBroadcastListeners()");
        if (_broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(_fragmentActivity).unregisterReceiver(_broadcastReceiver);
            _broadcastReceiver = null;
        }
    }

    @Override
    public void onStop() {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onStop()");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        if (App.LogToConsole) Log.d(TAG, _hashCode + "onDetach()");
        super.onDetach();

        if (App.LogToConsole) Log.d(TAG, _hashCode + "onDetach(): _helper = " + _helper);
    }

    public boolean getDirtyState() {
        return _isDirty;
    }
    /**
     * A change is applied only after the first onResume and outside loading, and only when the
     * value actually differs. For example, a field filled in between initTabFragment and onResume
     * leaves _isDirty false.
     */
    public void setDirtyState(boolean dirtyState) {
        if (!_loading && _isDirty != dirtyState && _loaded) {
            LogUtil.logInformation(TAG, _hashCode + "setDirtyState(): dirtyState=" + dirtyState);
            _isDirty = dirtyState;
        }
    }

    /**
     * These default handlers do nothing, and the boolean ones return true, so subclasses override
     * only the callbacks their questions use.
     */
    public void questionButtonWasPressed(View view, Question question) {}
    public void setSelection(String fieldKey, View view) {}
    public boolean stepperPressed(View view) { return true; }
    public boolean yesNoPressed(View view) { return true; }
    public boolean yesNoPressedCompleted(SegmentedControl view) { return true; }
    public void dateChanged(DateTimeTextPicker view) {}
}
