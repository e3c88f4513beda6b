/*
 * Hosts the main client-chart screen: it builds a row of tabs from the current client's type and
 * status, and shows one tab fragment at a time under a fixed fragment tag. Background tasks report
 * to it through local broadcasts, which drive the progress panel, the first page load and reloads.
 * Tab switches, logout and submit don't act at once: each first stores the pending step in
 * App.ActionAfterSave and asks the tab fragment to save. The step then runs in
 * performActionAfterSave when a perform-action-after-save broadcast arrives, or directly when no
 * fragment exists. Shared state lives in static App fields (current section, current and previous
 * tab name, tab to load, pending actions), which these methods read and reset in a fixed order.
 */
package com.ixdaren.mobileehr.app;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.common.HandlesError;
import com.ixdaren.mobileehr.common.HandlesLogout;
import com.ixdaren.mobileehr.common.HandlesProgress;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.communications.Broadcaster;
import com.ixdaren.mobileehr.communications.WebServiceUtil;
import com.ixdaren.mobileehr.components.ChatIconDrawable;
import com.ixdaren.mobileehr.components.Popup;
import com.ixdaren.mobileehr.components.TextDrawable;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.dataaccess.ManagedObjectContext;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.MWClientStatus;
import com.ixdaren.mobileehr.model.MWClientType;
import com.ixdaren.mobileehr.model.realm.ClientInfo;
import com.ixdaren.mobileehr.tasks.BackgroundTaskRunner;
import com.ixdaren.mobileehr.tasks.Task;
import com.ixdaren.mobileehr.utilities.ChatUtil;
import com.ixdaren.mobileehr.utilities.ColorHelper;
import com.ixdaren.mobileehr.utilities.DeviceUtil;
import com.ixdaren.mobileehr.utilities.DocumentUtil;
import com.ixdaren.mobileehr.utilities.LeakUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.PopupManager;
import com.ixdaren.mobileehr.utilities.ProgressAnimator;
import com.ixdaren.mobileehr.utilities.ProgressUtil;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import com.ixdaren.mobileehr.utilities.SessionUtil;
import com.ixdaren.mobileehr.utilities.UIHelper;
import com.google.android.material.tabs.TabLayout;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

/**
 * Serves as its own error, progress and logout handler; onResume passes itself to
 * WebServiceUtil.normalSync in both handler roles, and errors anywhere in the screen end up in
 * handleError, which shows a popup and uploads logs.
 */
public class MainActivity extends AppCompatActivity implements HandlesError, HandlesProgress, HandlesLogout {

    private final String TAG = LogUtil.makeTag(getClass());
    private final String TAB_FRAGMENT_TAG = "tab fragment";
    private final String _hashCode = LogUtil.makeHashCode(this);
    /**
     * Inside the anonymous receiver and listeners, 'this' means the anonymous object, so this
     * field and _thisActivity keep a typed reference to the activity for those callbacks.
     */
    private final HandlesError _errorHandler = this;
    private final AppCompatActivity _thisActivity = this;
    /**
     * Opened in onCreate and closed in onDestroy; used only on this thread, for the chat icon and
     * for the ClientInfo lookup in shouldAskAboutNotifications.
     */
    private Realm _realm;
    /**
     * Built lazily on the first onPrepareOptionsMenu with chat enabled, then reused for every
     * later menu; its badge listener is cleared in onDestroy.
     */
    private ChatIconDrawable _chatIcon;
    /**
     * A new receiver is created and registered on every onResume and unregistered and set to null
     * on every onPause, so it only gets broadcasts while the activity is in the foreground.
     */
    private BroadcastReceiver _broadcastReceiver = null;
    private ConstraintLayout _mainForm = null;
    /**
     * Created in initProgressView during onCreate; onResume, the receiver, displayError and the
     * HandlesProgress methods all call it, so it has to exist before the first resume.
     */
    private ProgressAnimator _progressAnimator = null;

    // Tab management
    private final TreeMap<String, List<String>> _tabsAndButtons = new TreeMap<>();
    /**
     * Set by onRestoreInstanceState, which runs before onResume, and cleared at the start of
     * onResume's reload branch.
     */
    private boolean _systemRecreatedActivity = false; // If true, then the system recreated the activity after a configuration change
    /**
     * Set by onNewIntent and read and cleared by onResume, which reloads the page instead of
     * running a full data load.
     */
    private boolean _returnedFromChildActivity = false; // If true, then the system returned to this activity from a child activity
    /**
     * Set by reloadPage so that the reselect event fired when the current tab is selected again
     * reloads that tab's fragment; onTabReselected clears it after loading.
     */
    private boolean _reloadingPage = false;
    /**
     * Set on the first Submit press and cleared when a popup is declined, after submit() returns,
     * or by loadTab.
     */
    private boolean _handlingSubmit; // Used to prevent 'Submit pressed again while already handling a Submit press' if user clicks Submit button rapidly
    /**
     * False until loadTab shows a fragment. While it is false, tab selections load directly; once
     * true, a selection first saves the shown tab. After LOAD_DATA completes it goes back to false
     * so loadPage loads without saving. It also decides whether normal-sync progress broadcasts
     * still reach the progress panel.
     */
    private boolean _isTabLoaded = false;
    /**
     * One-shot flag: cancelTabSwitch sets it just before selecting the old tab again, and
     * onTabSelected clears it the first time it sees it, so that selection doesn't start another
     * save.
     */
    private boolean _isCancellingTabSwitch = false;
    /**
     * Holds whichever confirm popup is showing. The dismiss listeners read this field, not the
     * DialogInterface they receive, so confirmSubmit's popup replaces the unsigned-documents popup
     * here before its own listener runs.
     */
    private Popup _popupConfirmSubmit = null;
    private final String CONFIRM_SUBMIT_POPUP_TAG = "ConfirmSubmitPopup";

    /**
     * Keeps a reference to the scaled-down background image loaded by initBackground.
     */
    private Bitmap _backgroundBitmap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // super.onCreate must run before setContentView and before any view lookup below.
        super.onCreate(savedInstanceState);

        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onCreate()");
        try {
            // Gets this thread's Realm instance, which onDestroy closes.
            _realm = Realm.getDefaultInstance();
            // The screen size is stored before the layout is inflated because initBackground sizes
            // the background view from the full screen.
            App.FullScreenSizeInPixels = DeviceUtil.getFullScreenSizeInPixels(this);  // Updates App.FullScreenSizeInPixels
            LogUtil.logAppState(TAG, _hashCode + "onCreate()", this);

            // Every findViewById in the init methods below needs this layout in place, so it has
            // to come first.
            setContentView(R.layout.activity_main);

            initBackground();
            initToolbar();

            // The main form must be found before initProgressView, which hands it to the
            // ProgressAnimator as the view to swap with the progress panel.
            _mainForm = (ConstraintLayout)findViewById(R.id.main_form);

            initProgressView();
            initNextStepButton();

            // Make sure we're logged in with a valid session token so we can talk to the database
            if(!SessionUtil.isValidSession()) {
                // The layout and handlers are already set up when this runs, so the login screen
                // is opened on top of a fully built activity.
                gotoLoginActivity();
            }
        }

        catch (Exception ex) {
            // Any failure in setup is only logged; the activity stays open with whatever parts got
            // initialized, and later callbacks that use missing fields fail inside their own catch
            // blocks.
            LogUtil.logException(TAG, _hashCode + "onCreate(): Error - " + ex.getMessage(), ex);
        }
    }

    private void initBackground() {

        // The background view is resized to the screen first so the scaled-down image is loaded to
        // fit the final view size.
        UIHelper.resizeViewToScreenSize(R.id.main_background_imageView, this, false);
        _backgroundBitmap = UIHelper.loadScaledDownBackgroundImage(this, R.id.main_background_imageView, R.drawable.mainBackground);
    }

    private void initToolbar() {

        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "initToolbar(): App.isChatEnabled()=" + App.isChatEnabled());
        UIHelper.useToolbarAsActionBar(this);
        UIHelper.setToolbarTitle(this);

        // Use a text drawable with the logout label as the toolbar's navigation button, colored like a selected button's text
        TextDrawable drawable = new TextDrawable(getResources(), getString(R.string.action_logout));
        // The toolbar has no logout button; a text drawable set as the navigation icon plays that
        // role, and its click listener below does the logout.
        drawable.setTextColor(ColorHelper.getSelectedButtonTextColor());

        Toolbar toolbar = findViewById(R.id.toolbar);
        // Setting a content description gives the icon an accessible label, since the drawable is
        // only painted text.
        toolbar.setNavigationIcon(drawable);
        toolbar.setNavigationContentDescription(R.string.action_logout);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    LogUtil.logInformation(TAG, _hashCode + "onClick(): User pressed 'logout'");
                    // A second press while the activity is finishing, a logout save is pending, or
                    // a logout is already running is dropped, so logoff time is recorded and saved
                    // only once per logout.
                    if(isFinishing()  ||  (App.ActionAfterSave == App.AfterSaveAction.LOGOUT)  ||  App.LoggingOut) {
                        if(App.LogToConsole)
                            Log.d(TAG, _hashCode + "onClick(): logout press ignored - already logging out");
                        return;
                    }

                    String nextLoginActivity = DataLayerHelper.getNextLoginActivity(); // Read before DataLayerHelper.updateLastLogoff()
                    boolean wasClean = !getDirtyState(); // Dirty state before the logout save marks the tab dirty

                    // Order matters: the logoff time is written, the fragment is marked dirty so
                    // the save sends it to the server, and LOGOUT is stored as the pending action
                    // before save() so that logout() runs once the save finishes.
                    DataLayerHelper.updateLastLogoff();
                    setDirtyState(true); // Go ahead and sync the logoff execution time back to the server later
                    App.ActionAfterSave = App.AfterSaveAction.LOGOUT;
                    // When no tab fragment exists, save() calls performActionAfterSave directly,
                    // so logout() and gotoLoginActivity run inside this call, before the
                    // next-login-activity value below is written back.
                    save();

                    // If nothing was dirty before the logout, keep the next login activity
                    if(wasClean) {
                        DataLayerHelper.saveNextLoginActivity(nextLoginActivity);
                    }
                }

                catch(Exception ex) {
                    LogUtil.logException(TAG, _hashCode + "onClick(): ERROR - " + ex.getMessage(), ex);
                }
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Add the menu items that appear on the toolbar
        try {
            // Returning false from this method keeps the options menu from being shown, which is
            // what happens while the activity is finishing or when chat is disabled.
            LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onPrepareOptionsMenu(): isFinishing() = " + isFinishing());

            if (isFinishing()) {
                return false;
            }

            else if (App.isChatEnabled()) {

                LogUtil.logInformation(MWLogSubType.Activity, TAG, String.format("%sonPrepareOptionsMenu(): App.isChatEnabled()=true", _hashCode));
                // The chat item is added with no item id, so onOptionsItemSelected can only
                // recognize it by its title.
                super.onPrepareOptionsMenu(menu);

                // The icon is built only once; invalidateOptionsMenu calls in loadPage and
                // reloadPage run this method again, and the same drawable keeps its badge state.
                if (_chatIcon == null)
                    _chatIcon = ChatUtil.initChatIcon(getResources(), _realm, _hashCode);

                MenuItem menuItemChat = menu.add(R.string.action_chat);
                menuItemChat.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItemChat.setIcon(_chatIcon);

                return true;
            }
        }

        catch (Exception ex) {
            LogUtil.logException(TAG, _hashCode + "onPrepareOptionsMenu(): Error creating toolbar options - " + ex.getMessage(), ex);
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // Handle user's selection of a toolbar option
        try {
            // While a load or sync is running, toolbar presses only show a "please wait" toast, so
            // the chat screen can't be opened in the middle of data processing.
            LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onOptionsItemSelected(): item title=" + menuItem.getTitle() + ", Id=" + menuItem.getItemId() + ", App.isLoadingOrSyncing()=" + App.isLoadingOrSyncing());

            LogUtil.logInformation(TAG, _hashCode + "onOptionsItemSelected(): User pressed '" + menuItem.getTitle().toString() + "' button in toolbar.");
            if(App.isLoadingOrSyncing()) {
                String message = getResources().getString(R.string.main_PleaseWaitForDataProcessing);
                LogUtil.logInformation(TAG, _hashCode + "onOptionsItemSelected(): Displaying Toast to user with message '" + message + "'");
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
            else {
                // This activity only has a 'chat' icon
                if(menuItem.getTitle().toString().equals(getString(R.string.action_chat))) {
                    App.gotoChatActivity(this);
                }
            }
        }

        catch(Exception ex) {
            LogUtil.logException(TAG, _hashCode + "onOptionsItemSelected(): Error handling selected option " + (menuItem == null ? null : menuItem.getTitle().toString()) + " on toolbar - " + ex.getMessage(), ex);
        }

        // The super result is returned on every path, including after a toast or an exception.
        return super.onOptionsItemSelected(menuItem);
    }

    private void initProgressView() {

        View progressLayout = findViewById(R.id.progress_layout);
        // The animator switches between the main form and the progress panel; every later show,
        // hide and reset of progress goes through this one instance.
        _progressAnimator = new ProgressAnimator(this, _mainForm, progressLayout);

        // Colorize the progress panel's background with the progress panel background color
        progressLayout.getBackground().setColorFilter(ColorHelper.getProgressPanelBackgroundColor(), PorterDuff.Mode.SRC_IN);

        // Adjust the vertical position of the progress panel so that it appears below the toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The panel's top margin is the toolbar height plus 8 dp; for example, a 168-pixel toolbar
        // on a screen where 8 dp is 24 pixels gives a 192-pixel margin, so the panel starts just
        // under the toolbar.
        ViewGroup.MarginLayoutParams progressLayoutParams = (ViewGroup.MarginLayoutParams)progressLayout.getLayoutParams();
        progressLayoutParams.topMargin = toolbar.getLayoutParams().height + UIHelper.dipToPixels(8f);
    }

    private void initNextStepButton() {

        // The same button acts as Next Step and as Submit; nextStepPressed tells the two apart by
        // the button's current text.
        Button nextStepButton = findViewById(R.id.main_next_step_button);
        UIHelper.applySelectedButtonBackgroundStyle(nextStepButton);
        nextStepButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                nextStepPressed();
            }
        });
    }

    private void gotoLoginActivity() {
        // App.gotoLoginActivity leaves this screen; it is reached from onCreate, onRestart and
        // both logout paths.
        App.gotoLoginActivity(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        LogUtil.logInformation(MWLogSubType.Activity, TAG, String.format("%sonNewIntent(): intent.getAction()=%s", _hashCode, intent.getAction()));
        // Any new intent delivered to this running activity is treated as a return from a child
        // screen, so the next onResume reloads the page instead of running a full data load.
        _returnedFromChildActivity = true;
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        try {
            LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onRestart()");
            LogUtil.logAppState(TAG, _hashCode + "onRestart()", this);

            // With no session token, background tasks and saves can't talk to the server, so the
            // user is sent back to log in before onResume runs.
            if(App.getSessionToken() == null) {
                LogUtil.logError(TAG, _hashCode + "onRestart(): Error - sessionToken is null - returning to Login screen");
                gotoLoginActivity(); // No session - return to the Login screen
            }
        }

        catch(Exception ex) {
            LogUtil.logException(TAG, _hashCode + "onRestart(): ERROR - " + ex.getMessage(), ex);
        }
    }

    @Override
    protected void onStart() {

        super.onStart();
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onStart()");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onRestoreInstanceState()");
        super.onRestoreInstanceState(savedInstanceState);
        // Android calls this after onStart and before onResume, so onResume always sees this flag
        // when it picks its branch.
        _systemRecreatedActivity = true;
    }

    @Override
    protected void onResume() {

        super.onResume();
        try {
            LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onResume()");

            // A finishing activity registers no receivers and starts no load.
            if(isFinishing())
                return;

            // Register Broadcast Receivers to get called when background tasks have progress and complete
            registerBroadcastReceiversForTasks();

            // Receivers were registered just above, so completion or progress broadcasts from the
            // task started or already running below reach this activity. If a task is still
            // running, the progress panel is shown again with the title saved in onPause.
            if(App.isLoadingOrSyncing()) {
                LogUtil.logInformation(MWLogSubType.Tab, TAG, _hashCode + "onResume(): a background task is running - showing progress view");
                _progressAnimator.showProgress(true, App.LastProgressTitle);
            }

            else if(_systemRecreatedActivity  ||  _returnedFromChildActivity) {

                if(App.LogToConsole)
                    Log.d(TAG, String.format("%sonResume(): _systemRecreatedActivity = %s, _returnedFromChildActivity = %s", _hashCode, _systemRecreatedActivity, _returnedFromChildActivity));

                // Both flags are cleared before the reload or sync starts, so a later resume
                // without a new intent or recreation takes the full-load branch again.
                _systemRecreatedActivity = false;

                // The system recreated this activity on a configuration change, or this activity started another activity, and that one finished and returned to this activity,
                // so make sure the background color layer is displayed, then re-load the current page.
                View backgroundColorLayer = findViewById(R.id.main_background_color_layer);
                // The color layer may be absent from some layouts, so it is shown only if found.
                if(backgroundColorLayer != null)
                    backgroundColorLayer.setVisibility(View.VISIBLE); // Show background color layer

                _returnedFromChildActivity = false;

                // Sync first if an existing client has pending changes or hasn't synced recently; the page is reloaded after the sync
                if(App.isExistingClient()  &&  (ManagedObjectContext.hasSignificantTransactions()  ||  !App.syncRanRecently())) {
                    // The local context is saved before the sync starts. RELOAD_PAGE is stored as
                    // the pending action so the page is rebuilt after the sync finishes and not
                    // before it.
                    DataLayerHelper.saveContext();
                    LogUtil.logInformation(MWLogSubType.Save, TAG, _hashCode + "onResume(): Calling normalSync() - FilesToBeUploaded = " + ManagedObjectContext.getFilesToBeUploadedCount() + ", Transactions = " + ManagedObjectContext.getTransactionObjectsCount());
                    App.ActionAfterSave = App.AfterSaveAction.RELOAD_PAGE;
                    WebServiceUtil.normalSync(this, this);
                }
                else {
                    reloadPage();
                }
            }

            else {
                // Re-load data
                Task task = Task.getTask(Task.Name.LOAD_DATA);

                // First resume, or any resume with neither flag set: the progress panel is shown
                // and reset to the LOAD_DATA task's title, then the task runs in the background.
                // Its completion broadcast leads to handleTaskCompletion and loadPage.
                LogUtil.logInformation(MWLogSubType.Tab, TAG, _hashCode + "onResume(): showing progress view");
                _progressAnimator.showProgress(true);
                _progressAnimator.resetProgress(task.getProgressTitle());

                // The task is submitted after the progress panel is set up, so its first progress
                // broadcast updates a panel that is already showing.
                BackgroundTaskRunner.submitTask(task);
            }

        }

        catch(Exception ex) {
            LogUtil.logException(TAG, _hashCode + "onResume(): Error - " + ex.getMessage(), ex);
        }
    }

    private void registerBroadcastReceiversForTasks() {

        _broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if(App.LogToConsole)
                    Log.d(TAG, _hashCode + "onReceive(): intent action=" + intent.getAction());

                try {

                    // Actions that reach here come from the filters below, but the string checks
                    // that follow need a non-null action; this exception goes to the catch below
                    // and is shown as an error popup.
                    if (intent.getAction() == null) {
                        throw new MEHRException("Invalid intent action - null");
                    }

                    // Handle progress update
                    else if (intent.getAction().substring(intent.getAction().length() - ProgressUtil.PROGRESS_SUFFIX.length()).toLowerCase().equals(ProgressUtil.PROGRESS_SUFFIX)) {

                        // Note:  Ignore NormalSync progress updates once a tab is loaded
                        if (!intent.getAction().equals("com.ixdaren.mobileehr.intentAction.NORMAL_SYNC_PROGRESS") || !_isTabLoaded) {
                            // The action's last characters, as many as the suffix holds, are
                            // lowercased and compared with ProgressUtil.PROGRESS_SUFFIX.
                            // Normal-sync progress is dropped once a tab is loaded, so a sync
                            // doesn't drive the progress panel over a tab the user is viewing.
                            // Every other progress action always reaches the handler.
                            ProgressUtil.handleProgressUpdate(intent, _progressAnimator, _errorHandler, _hashCode);
                        }
                    }

                    else if (intent.getAction().equals("com.ixdaren.mobileehr.intentAction.RELOAD_PAGE")) {
                        // The reload is posted to the message queue, not run inside onReceive.
                        reloadPageInMainLoop();
                    }

                    else if(intent.getAction().equals("com.ixdaren.mobileehr.intentAction.PERFORM_ACTION_AFTER_SAVE")) {
                        // Runs the step stored in App.ActionAfterSave; this broadcast is what
                        // finishes the save-then-act sequence started by tab switches, logout,
                        // submit and syncs.
                        performActionAfterSave();
                    }

                    // Handles completion of LOAD_DATA and CREATE_CLIENT_DOCUMENTS
                    else {
                        // Among the registered filters, only LOAD_DATA_COMPLETED and
                        // CREATE_CLIENT_DOCUMENTS_COMPLETED have no progress suffix and aren't
                        // matched above, so those two are the only actions that get here.
                        handleTaskCompletion(intent);
                    }
                }

                catch (Exception ex) {
                    String errorText = "Error - " + ex.getMessage();
                    LogUtil.logException(TAG, _hashCode + "onReceive(): " + errorText, ex);
                    // Any failure while handling a broadcast hides the progress panel and shows
                    // the error popup through displayError.
                    displayError(errorText);
                }
            }
        };

        // Local broadcasts stay inside this app's process. The single receiver is added once per
        // action; one unregisterReceiver call in onPause removes it from all of them.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(_broadcastReceiver, new IntentFilter("com.ixdaren.mobileehr.intentAction.RELOAD_PAGE"));
        localBroadcastManager.registerReceiver(_broadcastReceiver, new IntentFilter("com.ixdaren.mobileehr.intentAction.PERFORM_ACTION_AFTER_SAVE"));
        localBroadcastManager.registerReceiver(_broadcastReceiver, new IntentFilter("com.ixdaren.mobileehr.intentAction.LOAD_DATA_PROGRESS"));
        localBroadcastManager.registerReceiver(_broadcastReceiver, new IntentFilter("com.ixdaren.mobileehr.intentAction.LOAD_DATA_COMPLETED"));
        localBroadcastManager.registerReceiver(_broadcastReceiver, new IntentFilter("com.ixdaren.mobileehr.intentAction.UPLOAD_PENDING_DATA_PROGRESS"));
        localBroadcastManager.registerReceiver(_broadcastReceiver, new IntentFilter("com.ixdaren.mobileehr.intentAction.LOAD_FROM_PRACTICE_FILES_PROGRESS"));
        localBroadcastManager.registerReceiver(_broadcastReceiver, new IntentFilter("com.ixdaren.mobileehr.intentAction.GET_QUESTION_OBJECTS_PROGRESS"));
        localBroadcastManager.registerReceiver(_broadcastReceiver, new IntentFilter("com.ixdaren.mobileehr.intentAction.LOAD_QUESTION_OBJECTS_PROGRESS"));
        localBroadcastManager.registerReceiver(_broadcastReceiver, new IntentFilter("com.ixdaren.mobileehr.intentAction.SAVE_PRACTICE_DATA_PROGRESS"));
        localBroadcastManager.registerReceiver(_broadcastReceiver, new IntentFilter("com.ixdaren.mobileehr.intentAction.LOAD_OR_CREATE_NEW_CLIENT_PROGRESS"));
        localBroadcastManager.registerReceiver(_broadcastReceiver, new IntentFilter("com.ixdaren.mobileehr.intentAction.GET_CLIENT_DATA_PROGRESS"));
        localBroadcastManager.registerReceiver(_broadcastReceiver, new IntentFilter("com.ixdaren.mobileehr.intentAction.LOAD_CLIENT_DATA_PROGRESS"));
        localBroadcastManager.registerReceiver(_broadcastReceiver, new IntentFilter("com.ixdaren.mobileehr.intentAction.SAVE_CLIENT_DATA_PROGRESS"));
        localBroadcastManager.registerReceiver(_broadcastReceiver, new IntentFilter("com.ixdaren.mobileehr.intentAction.GET_CLIENT_FILES_PROGRESS"));
        localBroadcastManager.registerReceiver(_broadcastReceiver, new IntentFilter("com.ixdaren.mobileehr.intentAction.GET_DOCUMENT_TEMPLATE_FILES_PROGRESS"));
        localBroadcastManager.registerReceiver(_broadcastReceiver, new IntentFilter("com.ixdaren.mobileehr.intentAction.GET_PAYERS_FILE_PROGRESS"));
        localBroadcastManager.registerReceiver(_broadcastReceiver, new IntentFilter("com.ixdaren.mobileehr.intentAction.CREATE_CLIENT_DOCUMENTS_PROGRESS"));
        localBroadcastManager.registerReceiver(_broadcastReceiver, new IntentFilter("com.ixdaren.mobileehr.intentAction.CREATE_CLIENT_DOCUMENTS_COMPLETED"));
        localBroadcastManager.registerReceiver(_broadcastReceiver, new IntentFilter("com.ixdaren.mobileehr.intentAction.NORMAL_SYNC_PROGRESS"));
    }

    private void performActionAfterSave() {

        LogUtil.logInformation(MWLogSubType.Tab, TAG, String.format("%sperformActionAfterSave(): App.ActionAfterSave = %s", _hashCode, App.ActionAfterSave));
        // With nothing pending, a stray or repeated perform-action broadcast does nothing.
        if(App.ActionAfterSave == App.AfterSaveAction.NOTHING)
            return;

        // Check App.ActionAfterSave
        App.AfterSaveAction actionAfterSave = App.ActionAfterSave;
        // The pending action is read and then reset before it runs. An action that starts another
        // save can store its own next step without being overwritten afterward, and a second
        // broadcast for the same save finds NOTHING.
        App.ActionAfterSave = App.AfterSaveAction.NOTHING;

        if(actionAfterSave == App.AfterSaveAction.LOAD_TAB) {
            // App.TabToLoad was set by onTabSelected before it started the save that led here.
            loadTab(App.TabToLoad);
        }

        else if(actionAfterSave == App.AfterSaveAction.RELOAD_PAGE) {
            reloadPage();
        }

        else if(actionAfterSave == App.AfterSaveAction.CANCEL_TAB_SWITCH) {
            // LOAD_TAB loads the requested tab; CANCEL_TAB_SWITCH returns to the tab that was
            // showing instead. Which one is stored is decided by code that handles the save
            // result.
            cancelTabSwitch();
        }

        else if(actionAfterSave == App.AfterSaveAction.LOGOUT) {
            // logout() either shows the keep-or-erase popup for an unsubmitted new client or goes
            // straight to the login screen.
            logout();
        }

        else {
            LogUtil.logWarning(TAG, String.format("%sperformActionAfterSave(): WARNING - Unexpected ActionAfterSave value '%s' - ignored", _hashCode, actionAfterSave));
        }
    }

    private void handleTaskCompletion(Intent intent) {

        try {

            // A missing success extra counts as a failure, and the session token shows which login
            // session started the task. On failure the message comes from the broadcast's
            // ERROR_TEXT extra, or, when that is absent, from the default error text of the task
            // mapped to the action.
            boolean isTaskSuccessful = intent.getBooleanExtra("com.ixdaren.mobileehr.IntentExtra.TASK_SUCCEEDED", false);
            String taskRunningSessionToken = intent.getStringExtra("com.ixdaren.mobileehr.IntentExtra.SESSION_TOKEN");
            LogUtil.logInformation(MWLogSubType.Broadcast, TAG, String.format("%shandleTaskCompletion(): Received broadcast with Action=%s, taskSucceeded=%s, hasTaskSessionToken=%s", _hashCode, intent.getAction(), isTaskSuccessful, taskRunningSessionToken != null));

            if (intent.getAction() == null) {
                throw new MEHRException("Invalid intent action - null");
            }

            // Make sure the session token of the task that just completed is the same as the current session token
            String currentSessionToken = App.getSessionToken();
            // Results from a task started under an earlier session are logged and dropped, so data
            // from an old login doesn't rebuild the current page.
            if(!taskRunningSessionToken.equals(currentSessionToken)) {
                LogUtil.logWarning(TAG, String.format("%shandleTaskCompletion(): Warning - taskSessionToken does not match current session - ignoring broadcast", _hashCode));
            }

            // Handle the following:  LoadData completed, CreateClientDocuments completed
            else if (isTaskSuccessful) {
                // A finished data load records the sync time and clears _isTabLoaded. The
                // selection made by loadPage then loads the tab directly instead of saving a
                // fragment built from stale data first.
                if (intent.getAction().equals("com.ixdaren.mobileehr.intentAction.LOAD_DATA_COMPLETED")) {
                    App.LastSuccessfulSync = new Date();
                    _isTabLoaded = false; // Reset so that we reload the current tab
                    loadPageInMainLoop();
                } else if (intent.getAction().equals("com.ixdaren.mobileehr.intentAction.CREATE_CLIENT_DOCUMENTS_COMPLETED")) {
                    // After client documents are created, the page is rebuilt on the current tab
                    // so the new documents show up.
                    reloadPageInMainLoop();
                } else {
                    // A successful broadcast for any other action is logged and ignored.
                    LogUtil.logWarning(TAG, String.format("%shandleTaskCompletion(): Received unexpected broadcast for action '%s' from %s - ignoring broadcast.", _hashCode, intent.getAction(), intent.getComponent()));
                }
            } else {
                // Display either the task's error text or its standard default error text
                displayTaskError(intent, Task.getTaskForAction(intent.getAction()).getDefaultErrorText());
            }
        }

        catch(Exception ex) {
            String errorText = "Error - " + ex.getMessage();
            LogUtil.logException(TAG, _hashCode + "handleTaskCompletion(): " + errorText, ex);
            displayError(errorText);
        }
    }

    private void loadPageInMainLoop() {

        LogUtil.logInformation(MWLogSubType.Tab, TAG, _hashCode + "loadPageInMainLoop()");
        // The no-argument Handler uses the current thread's looper. Local broadcasts are delivered
        // on the main thread, so loadPage runs on the main thread after onReceive has returned.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadPage();
            }
        });
    }

    private void reloadPageInMainLoop() {

        LogUtil.logInformation(MWLogSubType.Tab, TAG, _hashCode + "reloadPageInMainLoop()");
        // Same deferral as loadPageInMainLoop, but it calls reloadPage, which keeps the current
        // section and tab.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                reloadPage();
            }
        });
    }

    private void displayTaskError(Intent intent, String defaultText) {

        // Falls back to the caller's default text only when the broadcast has no ERROR_TEXT extra.
        String errorText = intent.getStringExtra("com.ixdaren.mobileehr.IntentExtra.ERROR_TEXT");
        displayError(errorText == null ? defaultText : errorText);
    }

    private void displayError(String errorText) {

        LogUtil.logInformation(TAG, _hashCode + "displayError(): " + errorText);

        // A button with no text is hidden so it doesn't show as a blank bar under the error popup;
        // a labeled button stays as it is.
        Button nextStepButton = findViewById(R.id.main_next_step_button);
        if(TextUtils.isEmpty(nextStepButton.getText())) {
            nextStepButton.setVisibility(View.GONE); // Hide the button if it has no text
        }
        // Hiding progress first makes sure the popup isn't left behind a spinning panel.
        _progressAnimator.showProgress(false);
        PopupManager.initializeErrorPopup(errorText);
        PopupManager.show(_thisActivity);
    }

    private void loadPage() {

        try {
            LogUtil.logInformation(MWLogSubType.Tab, TAG, String.format("%sloadPage()", _hashCode));
            // Full page build after a data load. Unlike reloadPage, it always resets the section
            // to the first one and doesn't set _reloadingPage; because _isTabLoaded was cleared,
            // the tab selection below loads the tab directly.
            App.loadPracticePrefs();

            ChatUtil.chatSyncNeeded();

            // invalidateOptionsMenu runs onPrepareOptionsMenu again, which adds or leaves out the
            // chat item based on the just-loaded practice preferences.
            invalidateOptionsMenu(); // Forces re-display of toolbar options (like the one for chat)
            configureTabNames();
            // The tab map always holds one section, so firstKey returns that section's name; on an
            // empty map firstKey throws, and the catch below logs it.
            App.CurrentSection = _tabsAndButtons.firstKey();
            createTabsForCurrentSection();
            // Rebuilding the tabs selects the first one before the listener is attached. Selecting
            // the current or first tab here then fires onTabSelected, or onTabReselected when that
            // same first tab is picked, and either one loads the fragment.
            selectCurrentOrFirstTab();

            // The post-login steps below run only when no load or sync is running, so they don't
            // interrupt a task's progress panel.
            if (!App.isLoadingOrSyncing()) {
                LogUtil.logInformation(MWLogSubType.Tab, TAG, _hashCode + "loadPage(): hiding progress view");
                _progressAnimator.showProgress(false);

                // Going to chat after login is a one-time step: the flag is reset before
                // navigating, and it is dropped if chat turns out to be disabled.
                if (App.ActionAfterLogin == App.AfterLoginAction.GOTO_CHAT_ACTIVITY) {
                    App.ActionAfterLogin = App.AfterLoginAction.NOTHING;

                    if (App.isChatEnabled()) {
                        App.gotoChatActivity(_thisActivity);
                    }
                }

                // If user is in Existing Client mode, ask them to allow notifications if they haven't already.
                else if(shouldAskAboutNotifications()) {
                    // The notification prompt is offered only when the post-login action isn't
                    // chat, so the two never come up in the same page load.
                    askUserToAllowNotifications();
                }
            }
        }

        catch (Exception ex) {
            LogUtil.logException(TAG, String.format("%sloadPage(): Error - %s", _hashCode, ex.getMessage()), ex);
        }
    }

    private Boolean shouldAskAboutNotifications() {

        // Returns true if the following conditions are all true:
        //     If user is on Android API 33 or higher
        //     If user hasn't already enabled notifications
        //     If user is not in New Client mode
        //     If user hasn't already been asked about notifications (asked flag isn't set)

        final Boolean dontAsk = false;
        // Every early return gives false. On devices below API 33 the result is also false,
        // because this app can't start the system's notification permission prompt there.
        boolean shouldAskAboutNotifications;

        // If user is using a version of Android lower than Android 13 Tiramisu / API 33, they can't ask the system to ask the user to allow notifications
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            // Get a NotificationManager from the system, so we can ask it if notifications are enabled for this app
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Without a NotificationManager the app can't tell whether notifications are on, so it
            // doesn't ask.
            if (notificationManager == null) {
                LogUtil.logError(TAG, "shouldAskAboutNotifications(): Error getting NotificationManager instance from system - unable to send notification to user");
                return dontAsk;
            }

            // If user already enabled notifications, don't bother to ask them about notifications
            if (notificationManager.areNotificationsEnabled()) {
                return dontAsk;
            }

            // If user is in NewClient mode, don't ask
            if (App.isNewClient()) {
                return dontAsk;
            }

            // If user hasn't already been asked about notifications (asked flag isn't set), ask
            ClientInfo clientInfo = DataLayerHelper.getClientInfo(_realm);
            // A missing ClientInfo doesn't block the prompt; only a stored don't-ask flag does.
            if(clientInfo != null  &&  clientInfo.dontAskToAllowNotifications()) {
                if (App.LogToConsole) Log.d(TAG, "shouldAskAboutNotifications(): clientInfo.dontAskToAllowNotifications() == true, so returning false.");
                return dontAsk;
            }
            shouldAskAboutNotifications = true;
        }
        else {
            shouldAskAboutNotifications = false;
        }

        return shouldAskAboutNotifications;
    }

    private void askUserToAllowNotifications() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            // Launching asks the system to display a system popup asking the user to allow this app to send notifications
            if (App.LogToConsole) Log.d(TAG, "askUserToAllowNotifications(): Calling requestNotificationPermissionLauncher.launch() to ask system to ask user to allow this app to send notifications.");
            // The flag is saved right after the system prompt is launched, before the user
            // answers, so the user is asked only once whether they allow or deny.
            requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);

            // Now that we've asked the user about allowing notifications, set this flag so we don't ask them again
            DataLayerHelper.saveDontAskToAllowNotificationsInRealm(true);
        }
    }

    // Registered as a field initializer so it's registered before the activity is created
    private ActivityResultLauncher<String> requestNotificationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            isGranted -> {LogUtil.logInformation(TAG, "User response to system popup asking to allow this app to send notifications:  isGranted = " + isGranted);}
    );

    private void reloadPage() {

        try {
            LogUtil.logInformation(MWLogSubType.Tab, TAG, _hashCode + "reloadPage()");
            // This flag lets the reselect of the current tab, fired by selectCurrentOrFirstTab,
            // reload that tab's fragment even though a tab is already loaded.
            _reloadingPage = true;

            App.loadPracticePrefs();

            invalidateOptionsMenu(); // Forces re-display of toolbar options (like the one for chat)
            configureTabNames();

            // Unlike loadPage, the current section is kept if one is set, so the user stays on the
            // same section and tab.
            if (App.CurrentSection == null)
                App.CurrentSection = _tabsAndButtons.firstKey();

            createTabsForCurrentSection();
            selectCurrentOrFirstTab();

            // Chat sync is checked after the tabs are rebuilt, whereas loadPage checks it before.
            ChatUtil.chatSyncNeeded();
        }

        catch (Exception ex) {
            LogUtil.logException(TAG, String.format("%sreloadPage(): Error - %s", _hashCode, ex.getMessage()), ex);
        }
    }

    private void cancelTabSwitch() {

        // Reselect the current tab after a tab switch was cancelled

        try {
            LogUtil.logInformation(MWLogSubType.Tab, TAG, _hashCode + "cancelTabSwitch()");

            // App.CurrentTabName still names the tab the user left, because onTabSelected only
            // stored the new name in App.TabToLoad. The selection below therefore finds the old
            // tab again.
            _isCancellingTabSwitch = true; // Makes onTabSelected() skip saving for this selection
            selectCurrentOrFirstTab();
        }

        catch(Exception ex) {
            LogUtil.logException(TAG, String.format("%scancelTabSwitch(): Error - %s", _hashCode, ex.getMessage()), ex);
        }
    }

    private void configureTabNames() {

        // Lactation and doula clients get fixed tab sets. For other clients the tabs depend on the
        // stored client status: male, female, or anything else, which gets the pregnant tab set.
        if (App.CurrentClient.getClientType() == MWClientType.MWClientTypeLactation) {
            configureLactationTabsNames();
        }

        else if (App.CurrentClient.getClientType() == MWClientType.MWClientTypeDoula) {
            configureDoulaTabsNames();
        }

        else {
            MWClientStatus clientStatus = DataLayerHelper.getClientStatus();

            if (clientStatus == MWClientStatus.MWClientStatusMale) {
                configureMaleTabsNames();
            }

            else if (clientStatus == MWClientStatus.MWClientStatusFemale) {

                // Use the pregnant tabs if the client has any prenatal answer groups
                List<AnswerGroup> pPregnancies = QuestionUtility.getAnswerGroups("Prenatal", null);
                // Any prenatal answer group, whatever its content, makes a female client use the
                // pregnant tab set; a null or empty result uses the plain female set.
                if (pPregnancies != null && pPregnancies.size() > 0)
                    configureFemalePregnantTabsNames();
                else
                    configureFemaleTabsNames();
            }

            else {
                // Unknown client status - display tabs for pregnant females
                configureFemalePregnantTabsNames();
            }
        }
    }

    private void configureLactationTabsNames() {

        List<String> tabNames = new ArrayList<>();

        tabNames.add("Mom");
        tabNames.add("Health");

        // One tab per baby:  "Baby A", "Baby B", ...
        int fetusCount = DataLayerHelper.getFetusCount();
        // Adds one tab per fetus between Health and Documents, lettered from 'A' by adding 64 to
        // the count. For example, a count of 2 gives Mom, Health, Baby A, Baby B, Documents,
        // Summary, and a count of 0 or less adds no baby tabs.
        if (fetusCount > 0) {

            for (int babyNum = 1; babyNum <= fetusCount; babyNum++) {
                int letterAsciiValue = 64 + babyNum;
                char letter = (char) letterAsciiValue; // '65' is ASCII code for "A"
                tabNames.add(String.format("Baby %c", letter));
            }
        }

        tabNames.add("Documents");
        tabNames.add("Summary");
        populateTabs("Client Info", tabNames);
    }

    private void configureDoulaTabsNames() {

        List<String> tabNames = new ArrayList<>();

        tabNames.add("Basic");
        tabNames.add("Pregnancy");

        // The two hide flags come from practice preferences loaded just before configureTabNames;
        // with both set, a doula client sees Basic, Pregnancy, Documents and Summary.
        if(!App.HidePastPregnanciesTab)
            tabNames.add("Past Pregnancies");

        if(!App.HideHealthTab)
            tabNames.add("Health");

        tabNames.add("Documents");
        tabNames.add("Summary");
        populateTabs("Client Info", tabNames);
    }

    private void configureMaleTabsNames() {

        List<String> tabNames = new ArrayList<>();

        tabNames.add("Basic");

        tabNames.add("Health");

        tabNames.add("Documents");
        tabNames.add("Summary");

        populateTabs("Client Info", tabNames);
    }

    private void configureFemaleTabsNames() {

        List<String> tabNames = new ArrayList<>();

        tabNames.add("Basic");

        tabNames.add("Pregnancy");

        tabNames.add("Past Pregnancies");

        tabNames.add("Health");

        tabNames.add("Documents");
        tabNames.add("Summary");

        populateTabs("Client Info", tabNames);
    }

    private void configureFemalePregnantTabsNames() {

        List<String> tabNames = new ArrayList<>();

        tabNames.add("Basic");

        tabNames.add("Pregnancy");

        tabNames.add("Past Pregnancies");

        tabNames.add("Health");

        tabNames.add("Documents");
        tabNames.add("Summary");

        populateTabs("Client Info", tabNames);
    }

    /**
     * Every configure method passes the section name "Client Info", so the map ends up holding one
     * section. Each call replaces that section's list, so tabs from a previous client type don't
     * carry over.
     */
    private void populateTabs(String sectionName, List<String> tabNames) {

        _tabsAndButtons.put(sectionName, tabNames);
    }

    private void createTabsForCurrentSection() {

        LogUtil.logInformation(MWLogSubType.Tab, TAG, _hashCode + "createTabsForCurrentSection()");
        TabLayout tabLayout = findViewById(R.id.main_tabs);
        // Old tabs and listeners are removed before rebuilding. Tabs are added while no listener
        // is attached, so the automatic selection of the first added tab doesn't load anything.
        tabLayout.removeAllTabs();
        tabLayout.clearOnTabSelectedListeners();

        List<String> tabNames = _tabsAndButtons.get(App.CurrentSection);
        // A missing section means there is nothing to show; the exception goes to the calling
        // loadPage or reloadPage, which logs it.
        if(tabNames == null) {
            throw new MEHRException("No tabs exist for section=" + App.CurrentSection);
        }

        for(String tabName : tabNames) {
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setText(tabName);
            tabLayout.addTab(tab);
        }

        // Listen for tab from TabLayout being selected by user
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            // Once a tab is loaded, choosing another tab doesn't load it right away. The requested
            // tab is stored and the shown tab saved, and performActionAfterSave then loads it or
            // cancels the switch. Before any tab is loaded there is nothing to save, so the tab
            // loads at once.
            public void onTabSelected(TabLayout.Tab tab) {

                try {
                    LogUtil.logMemory(TAG, _hashCode + "onTabSelected()");
                    String tabNameSelectedByUser = tab.getText() == null ? null : tab.getText().toString();
                    LogUtil.logInformation(TAG, _hashCode + "onTabSelected(): tab '" + tabNameSelectedByUser + "' selected");

                    if(_isTabLoaded) {
                        // A selection made by cancelTabSwitch only moves the tab bar back and
                        // clears the flag, which starts no save.
                        if(_isCancellingTabSwitch)
                            _isCancellingTabSwitch = false; // Reset this each time it's used
                        else {
                            App.TabToLoad = tabNameSelectedByUser;
                            App.ActionAfterSave = App.AfterSaveAction.LOAD_TAB;
                            save();
                        }
                    }
                    else {
                        loadTab(tabNameSelectedByUser);
                    }
                }

                catch (Exception ex) {
                    LogUtil.logException(TAG, _hashCode + "onTabSelected(): ERROR - " + ex.getMessage(), ex);
                }
            }

            public void onTabUnselected(TabLayout.Tab tab) {

                LogUtil.logInformation(TAG, _hashCode + "onTabUnselected(): tab '" + tab.getText() + "' unselected");
            }

            // Selecting the tab that's already selected, for example the first tab during a
            // rebuild, fires this instead of onTabSelected. It reloads only when no tab name is
            // recorded, a page reload is running, or no tab is loaded yet; a user tapping the
            // current tab does nothing.
            public void onTabReselected(TabLayout.Tab tab) {

                try {
                    String tabNameSelectedByUser = tab.getText() == null ? null : tab.getText().toString();
                    LogUtil.logInformation(TAG, _hashCode + "onTabReselected(): tab '" + tabNameSelectedByUser + "' reselected");

                    if(tabNameSelectedByUser == null) {
                        LogUtil.logError(TAG, _hashCode + "onTabReselected(): Error - tab name is null for tab " + tab.getPosition());
                    }

                    else if (TextUtils.isEmpty(App.CurrentTabName)  ||  _reloadingPage  ||  !_isTabLoaded) {

                        // loadTab runs before the reload flag is cleared, so one reload causes
                        // exactly one fragment load.
                        loadTab(tabNameSelectedByUser);
                        _reloadingPage = false; // If true,  this tab reselection was caused by reloadPage(), not by the user clicking on the tab
                    }
                }

                catch (Exception ex) {
                    LogUtil.logException(TAG, _hashCode + "onTabReselected(): ERROR - " + ex.getMessage(), ex);
                }
            }
        });
    }

    private void save() {

        LogUtil.logInformation(MWLogSubType.Save, TAG, _hashCode + "save()");
        // The tab fragment is always added under TAB_FRAGMENT_TAG, so this lookup finds whichever
        // tab is showing.
        TabFragmentBase tabFragment = (TabFragmentBase)getSupportFragmentManager().findFragmentByTag(TAB_FRAGMENT_TAG);
        if(tabFragment == null) {
            // With no fragment to save, an error is shown unless the activity is finishing or
            // logging out.
            if(!isFinishing()  &&  (App.ActionAfterSave != App.AfterSaveAction.LOGOUT)) // Don't show error popup while finishing or logging out
                handleError("Internal error - tab fragment missing", null, TAG, "save()");

            // Even with no fragment, the pending action still runs right away, so a logout or tab
            // load isn't left waiting for a save broadcast that never comes.
            performActionAfterSave(); // Still perform the post-save action
        }
        else {
            // The fragment handles the save itself; the pending action runs later through the
            // perform-action-after-save broadcast.
            tabFragment.save();
        }
    }

    private void selectCurrentOrFirstTab() {

        LogUtil.logInformation(MWLogSubType.Tab, TAG, _hashCode + "selectCurrentOrFirstTab()");
        TabLayout tabLayout = findViewById(R.id.main_tabs);

        // Loop through the existing tabs and select the one that matches CurrentTabName
        for(int i=0; i<tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if(tab != null) {
                CharSequence charSequence = tab.getText();
                if (!(charSequence == null)  &&  charSequence.toString().equals(App.CurrentTabName)) {
                    LogUtil.logInformation(TAG, _hashCode + "selectCurrentOrFirstTab(): CurrentTabName='" + App.CurrentTabName + "' - auto-selecting tab.");
                    // tab.select() fires the listener attached in createTabsForCurrentSection,
                    // either selected or reselected, and that listener loads or saves.
                    tab.select(); // Note:  Auto-open the specified tab
                    return;
                }
            }
        }

        // Otherwise select the first tab
        TabLayout.Tab tab = tabLayout.getTabAt(0);
        // An empty tab bar is only logged; no fragment is loaded.
        if(tab == null) {
            LogUtil.logError(TAG, _hashCode + "selectCurrentOrFirstTab(): Error - TabLayout contains no tabs");
            return;
        }
        tab.select();
    }

    private void loadTab(String tabName) {

        LogUtil.logInformation(MWLogSubType.Tab, TAG, String.format("%sloadTab(): tabName = '%s'", _hashCode, tabName));

        // A tab with no text can't be mapped to a fragment, so the request is dropped and the
        // current tab names are left as they were.
        if(tabName == null) {
            LogUtil.logError(TAG, String.format("%sloadTab(): Error - unlabeled tab selected - action ignored", _hashCode));
            return;
        }

        // The previous name is recorded before the new one so the scroll check below can tell a
        // real tab change from a reload of the same tab.
        App.PreviousTabName = App.CurrentTabName;
        App.CurrentTabName = tabName;

        // Create tab fragment from normal form or documents
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The tab named "Documents" gets the documents fragment; every other name gets a chart
        // fragment built for the current section and tab.
        TabFragmentBase tabFragment = tabName.equals("Documents") ?
                DocumentsTabFragment.newInstance(App.CurrentSection, App.CurrentTabName) :
                    ChartTabFragment.newInstance(App.CurrentSection, App.CurrentTabName);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        TabFragmentBase oldTabFragment = (TabFragmentBase) fragmentManager.findFragmentByTag(TAB_FRAGMENT_TAG);

        // Remove the old fragment if it exists
        if(oldTabFragment != null) {
            // The old fragment is removed and the new one added in the same transaction, so at
            // most one fragment holds the shared tag once it runs. commit() only schedules it, and
            // the old fragment stays findable until it executes.
            fragmentTransaction.remove(oldTabFragment);
        }

        // Add the new fragment
        if(App.LogToConsole)
            Log.d(TAG, _hashCode + "loadTab(): adding tab fragment to main_content");
        fragmentTransaction.add(R.id.main_content, tabFragment, TAB_FRAGMENT_TAG);
        fragmentTransaction.commit();

        // Scroll to top of tab's scrollview (but only if the user selected a different tab
        // instead of auto-attempting to reload the current one after a sync)
        if(!App.CurrentTabName.equals(App.PreviousTabName)) {
            // The tab scrolls to the top only when the tab changes. Reloading the same tab after a
            // sync keeps the user's scroll position.
            scrollToTop();
        }

        // The tab is marked as loaded and the submit guard cleared. Later selections then go
        // through save first, and a Submit that ended in a tab reload can be pressed again.
        hideProgressView();
        _isTabLoaded = true;
        _handlingSubmit = false;
    }

    private void scrollToTop() {

        // Scroll to top of tab's scrollview
        new Handler().postDelayed(() -> {
            // Runs 20 ms later on this thread's looper, which gives the fragment transaction
            // committed just before a chance to run first. A missing scroll view or any other
            // failure is only logged.
            try {
                NestedScrollView scrollView = findViewById(R.id.main_scrollview);
                scrollView.scrollTo(0, 0);
                if(App.LogToConsole)
                    Log.d(TAG, _hashCode + "scrollToTop(): scrollView.isFillViewPort()=" + scrollView.isFillViewport());
            }

            catch(Exception ex) {
                LogUtil.logException(TAG, _hashCode + "scrollToTop(): ERROR - " + ex.getMessage(), ex);
            }
        }, 20);
    }

    private void nextStepPressed() {

        try {
            LogUtil.logInformation(MWLogSubType.Tab, TAG, _hashCode + "nextStepPressed()");

            Button nextStepButton = findViewById(R.id.main_next_step_button);
            // The button's label picks the action: Next Step moves to the following tab and Submit
            // starts the submit checks. Any other label does nothing.
            String nextStepButtonText = nextStepButton.getText().toString();

            LogUtil.logInformation(TAG, _hashCode + "nextStepPressed(): User pressed '" + nextStepButtonText + "'");
            if (nextStepButtonText.equals(getString(R.string.Next_Step))) {
                gotoNextTab();
            }

            else if (nextStepButtonText.equals(getString(R.string.Submit))) {

                // The guard is set on the first Submit press and stays set while its popups are
                // open, so rapid extra presses are ignored until the flow ends or is declined.
                if(_handlingSubmit)
                {
                    // User clicked Submit again before the process started handling the 1st press
                    LogUtil.logInformation(TAG, _hashCode + "nextStepPressed(): Submit pressed again while already handling a Submit press - ignored");
                    return;
                }

                // Handle misc. submit pre-processing:  Notify user of missing client info that should be entered before submitting
                _handlingSubmit = true;

                // A new client with no name can't be submitted. The user is told to enter one, and
                // the guard is cleared so Submit works again.
                if (DataLayerHelper.isMissingClientName()) {

                    PopupManager.initialize("Missing Client Name",
                            "Please enter at least your first or last name in the 1st tab before submitting.",
                            null,
                            getString(R.string.OK));
                    PopupManager.show(_thisActivity);
                    _handlingSubmit = false;
                    return;
                }

                // The count decides the popup. With 0 or any negative value other than -1, the
                // final confirmation shows directly. With 1 or more, or -1 when the count failed,
                // the unsigned-documents popup shows first.
                int numberOfSignatureQuestions_unsignedDocuments = DocumentUtil.numberOfUnsignedDocuments();

                // If there are no unsigned documents, ask the user to confirm the submit.  Otherwise (or if the count
                // failed with -1), prompt user to either cancel and sign the unsigned documents, or submit anyway.
                if (numberOfSignatureQuestions_unsignedDocuments <= 0  &&  numberOfSignatureQuestions_unsignedDocuments != -1) {
                    confirmSubmit();
                }
                else {

                    // The third label is the negative button and the fourth the positive one, so
                    // OK declines and Submit Anyway continues.
                    _popupConfirmSubmit = Popup.newInstance(
                            getString(R.string.Unsigned_Documents), // Title
                            getString(R.string.SummaryPopup_UnsignedForms),
                            getString(R.string.OK),
                            getString(R.string.Submit_Anyway));

                    _popupConfirmSubmit.addOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            LogUtil.logInformation(TAG, String.format("%sonDismiss(): User chose %s", _hashCode, _popupConfirmSubmit.getResponseString()));
                            // Submit Anyway doesn't submit directly; it leads to the same final
                            // confirmation popup as a submit with no unsigned documents. OK clears
                            // the guard.
                            if (_popupConfirmSubmit.isResponsePositive()) {
                                confirmSubmit();
                            } else {
                                _handlingSubmit = false;
                            }
                        }
                    });
                    LogUtil.logInformation(TAG, String.format("%snextStepPressed(): Displaying popup, title='%s', message='%s'", _hashCode, _popupConfirmSubmit.getTitle(), _popupConfirmSubmit.getMessage()));
                    _popupConfirmSubmit.show(_thisActivity.getSupportFragmentManager(), CONFIRM_SUBMIT_POPUP_TAG);
                }
            }
        }

        catch (Exception ex) {
            // Errors go through handleError, which leaves _handlingSubmit set if the failure came
            // after it was raised.
            handleError("Error handling Next Step button press", ex, TAG, "nextStepPressed()");
        }
    }

    private void confirmSubmit() {

        // Cancel is the negative button and Submit the positive one. Storing the popup in the
        // shared field replaces the unsigned-documents popup, whose listener has already run.
        _popupConfirmSubmit = Popup.newInstance(
                getString(R.string.Are_you_finished), // Title
                getString(R.string.SummaryPopup_ConfirmSubmit),
                getString(R.string.Cancel),
                getString(R.string.Submit)); // This legend will appear on the positive response button

        _popupConfirmSubmit.addOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                LogUtil.logInformation(TAG, String.format("%sonDismiss(): User chose %s", _hashCode, _popupConfirmSubmit.getResponseString()));
                // Only the positive answer submits; any other dismissal, including Cancel, clears
                // the guard so Submit can be pressed again.
                if (_popupConfirmSubmit.isResponsePositive()) {
                    submit();
                }
                else {
                    _handlingSubmit = false;
                }
            }
        });
        LogUtil.logInformation(TAG, String.format("%sconfirmSubmit(): Displaying popup, title='%s', message='%s'", _hashCode, _popupConfirmSubmit.getTitle(), _popupConfirmSubmit.getMessage()));
        _popupConfirmSubmit.show(getSupportFragmentManager(), CONFIRM_SUBMIT_POPUP_TAG);
    }

    private void submit() {

        // For a new client, the client and its answer group are queued as inserts, the fragment is
        // marked dirty so the save includes them, and LOGOUT is stored so the app logs out after
        // the save.
        if(App.isNewClient()) {

            ManagedObjectContext.addInsertedObject(App.CurrentClient);
            ManagedObjectContext.insertAnswerGroup(App.CurrentClient.userObj);

            setDirtyState(true);

            App.SubmittingNewClientData = true;

            App.ActionAfterSave = App.AfterSaveAction.LOGOUT;
        }

        else {
            // For an existing client, save() still runs below with whatever action was already
            // pending.
            LogUtil.logWarning(TAG, _hashCode + "submit(): WARNING - Submit pressed when user not in 'new client' mode.  This shouldn't be possible.");
        }

        save();
        // The guard is cleared once save() returns, while the save itself may still be running.
        _handlingSubmit = false;
    }

    private void gotoNextTab() {

        TabLayout tabLayout = findViewById(R.id.main_tabs);
        int currentSelectedTabPosition = tabLayout.getSelectedTabPosition();
        // A selected position of -1 means no tab is selected; the exception goes to
        // nextStepPressed's handler and shows as an error.
        if(currentSelectedTabPosition < 0)
            throw new MEHRException("No tab selected in tab bar - App.CurrentTabName=" + App.CurrentTabName);

        int nextSelectedTabPosition = currentSelectedTabPosition+1;
        // On the last tab getTabAt returns null and nothing happens. Otherwise selecting the next
        // tab goes through onTabSelected, which saves before loading it.
        TabLayout.Tab nextTab = tabLayout.getTabAt(nextSelectedTabPosition);
        if(nextTab != null) {
            nextTab.select();
        }
    }

    private boolean getDirtyState() {

        LogUtil.logInformation(MWLogSubType.Save, TAG, _hashCode + "getDirtyState()");
        TabFragmentBase tabFragment = (TabFragmentBase)getSupportFragmentManager().findFragmentByTag(TAB_FRAGMENT_TAG);
        // With no fragment, an error popup is shown and the screen is treated as clean. For a
        // logout this means the next login activity gets saved back.
        if(tabFragment == null) {
            handleError("Internal error - tab fragment missing", null, TAG, "getDirtyState()");
            return false;
        }
        else {
            return tabFragment.getDirtyState();
        }
    }

    private void setDirtyState(boolean isDirty) {

        LogUtil.logInformation(TAG, _hashCode + "setDirtyState(): isDirty=" + isDirty);

        TabFragmentBase tabFragment = (TabFragmentBase)getSupportFragmentManager().findFragmentByTag(TAB_FRAGMENT_TAG);
        // With no fragment, the error is shown and the dirty flag is simply not recorded.
        if(tabFragment == null) {
            handleError("Internal error - tab fragment missing", null, TAG, "setDirtyState()");
        }
        else {
            tabFragment.setDirtyState(isDirty);
        }
    }

    @Override
    public void onBackPressed() {

        // The default back handling runs before the log line.
        super.onBackPressed();
        if(App.LogToConsole)
            Log.d(TAG, _hashCode + "onBackPressed()");
    }

    @Override
    protected void onPause() {

        super.onPause();
        try {
            LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onPause()");

            // Save the progress view's title so it can be shown again on resume
            if(App.isLoadingOrSyncing()) {
                // The title is saved so onResume can show the same progress title if the task is
                // still running then.
                App.LastProgressTitle = _progressAnimator.getProgressTitle();
            }

            // Local saving runs on every pause, before receivers are unregistered.
            saveLocally();

            if (App.LoggingOut) {
                // During a logout, queued transaction objects are cleared after the local save, so
                // nothing from this session stays queued.
                ManagedObjectContext.clearTransactionObjects();
            }

            // Receivers and tab listeners are removed on every pause. Tab listeners come back only
            // when createTabsForCurrentSection runs again through loadPage or reloadPage.
            unregisterBroadcastReceivers();
            removeTabLayoutListeners();
        }

        catch (Exception ex) {
            LogUtil.logException(TAG, _hashCode + "onPause(): Error - " + ex.getMessage(), ex);
        }
    }

    private void saveLocally() {

        LogUtil.logInformation(MWLogSubType.Save, TAG, _hashCode + "saveLocally()");
        // Note:  Only save an existing client's current tab name here, not a new client's
        if(App.isExistingClient()) {
            // Only an existing client's tab name is stored, so such a client reopens on the same
            // tab.
            DataLayerHelper.saveCurrentTabName();
        }

        TabFragmentBase tabFragment = (TabFragmentBase)getSupportFragmentManager().findFragmentByTag(TAB_FRAGMENT_TAG);
        if(tabFragment == null) {
            // A missing fragment is normal while finishing, logging out, or during a load or sync
            // before any tab is shown; it is only reported as an error outside those states.
            if(!isFinishing()  &&  !App.LoggingOut  &&  !App.isLoadingOrSyncing()) // Don't show error popup while finishing, logging out, or loading/syncing
                handleError("Internal error - tab fragment missing", null, TAG, _hashCode + "saveLocally()");
            else
                LogUtil.logInformation(MWLogSubType.Tab, TAG, _hashCode + "saveLocally(): tab fragment missing, isFinishing()=" + isFinishing() + ", App.LoggingOut=" + App.LoggingOut + ", App.isLoadingOrSyncing()=" + App.isLoadingOrSyncing()); // Note:  This can happen normally
        }
        else {
            tabFragment.saveLocally();
        }
    }

    private void unregisterBroadcastReceivers() {

        LogUtil.logInformation(MWLogSubType.Broadcast, TAG, _hashCode + "unregisterBroadcastReceivers()");
        // Unregister Broadcast Receivers
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_broadcastReceiver);
        // Cleared so the next onResume creates and registers a fresh receiver.
        _broadcastReceiver = null;
    }

    private void removeTabLayoutListeners() {

        LogUtil.logInformation(MWLogSubType.Tab, TAG, _hashCode + "removeTabLayoutListeners()");
        TabLayout tabLayout = findViewById(R.id.main_tabs);
        // Only the selection listeners are removed; the tabs stay in the bar until the next
        // rebuild.
        tabLayout.clearOnTabSelectedListeners();
    }

    @Override
    protected void onStop() {

        super.onStop();
        // Logs only; receivers and listeners were already removed in onPause.
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onStop(): isFinishing()=" + isFinishing());
    }

    @Override
    protected void onDestroy() {

        try {
            LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onDestroy(): isFinishing()=" + isFinishing());
            // The chat icon's badge listener and this activity's Realm instance are released after
            // super.onDestroy.
            super.onDestroy();
            if(_chatIcon != null) {
                _chatIcon.clearBadgeChangeListener();
            }
            if(_realm != null) {
                _realm.close();
            }
        }

        catch(Exception ex) {
            LogUtil.logException(TAG, _hashCode + "onDestroy(): ERROR - " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onDetachedFromWindow() {

        try {
            LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onDetachedFromWindow()");
            super.onDetachedFromWindow();
            // Clears references the input method manager holds to this activity's views once the
            // window is gone.
            LeakUtil.clearViewsInInputMethodManagerOfContext(this);
        }

        catch(Exception ex) {
            LogUtil.logException(TAG, _hashCode + "onDetachedFromWindow(): ERROR - " + ex.getMessage(), ex);
        }
    }

    @Override
    public void handleError(String errorText, Exception ex, String tag, String methodName) {
        // The log text is the message alone, or the message plus the exception's class and message
        // on a new line. For example, "Save failed" with an IOException whose message is "timeout"
        // becomes "Save failed\nIOException: timeout".
        String errorLogText = errorText + (ex == null ? "" : "\n" + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        if(ex == null)
            LogUtil.logError(tag, _hashCode + methodName + ": " + errorLogText);
        else
            LogUtil.logException(tag, _hashCode + methodName + ": " + errorLogText, ex);

        // Every handled error shows a popup and queues a log upload, including errors reported by
        // tab fragments.
        displayError(errorLogText);

        // Upload the mLogs
        BackgroundTaskRunner.submitTask(Task.Name.UPLOAD_MLOGS);

        // If the activity is finishing or the user is logging out, send the perform-action-after-save broadcast
        // so the pending post-save action still runs.
        if(isFinishing()   ||   (App.ActionAfterSave == App.AfterSaveAction.LOGOUT)  ||  App.LoggingOut) {
            // When the screen is closing or a logout is pending, the pending post-save action is
            // triggered by broadcast. An error during a logout save then still leads to logout()
            // and doesn't leave the user stuck on this screen.
            Broadcaster.sendPerformActionAfterSaveBroadcast();
        }
    }

    @Override
    public void showWarning(String message) {

        // Warnings use the same error popup, which also hides the progress panel.
        displayError(message);
    }

    @Override
    public void clearError() {
        // The MainActivity doesn't have an error panel
    }

    @Override
    public void showProgressView(String progressTitle) {
        LogUtil.logInformation(MWLogSubType.Tab, TAG, _hashCode + "showProgressView(): progressTitle=" + progressTitle);
        // Thin wrappers that let fragments and tasks drive the shared progress panel through
        // HandlesProgress.
        _progressAnimator.showProgress(true, progressTitle);
    }

    @Override
    public void hideProgressView() {
        LogUtil.logInformation(MWLogSubType.Tab, TAG, _hashCode + "hideProgressView()");
        _progressAnimator.showProgress(false);
    }

    @Override
    public void resetProgress(String progressTitle) {
        LogUtil.logInformation(MWLogSubType.Tab, TAG, _hashCode + "resetProgress(): progressTitle=" + progressTitle);
        _progressAnimator.resetProgress(progressTitle);
    }

    @Override
    public void logout() {

        LogUtil.logInformation(TAG, _hashCode + "logout()");
        // An unsubmitted new client gets a choice to keep or erase the entered data first; every
        // other user goes straight to the login screen.
        if(App.isUnsubmittedNewClient()) {

            // Show the Keep or Erase popup
            hideProgressView();

            // The progress panel is hidden first so the popup isn't covered.
            LogUtil.logInformation(TAG, _hashCode + "logout(): Displaying Keep or Erase popup.");
            _popupKeepNewClientData = Popup.newInstance(
                    getString(R.string.KeepOrErasePopup_title), // Title
                    getString(R.string.KeepNewClientDataPopup),
                    getString(R.string.ERASE),
                    getString(R.string.KEEP));

            _popupKeepNewClientData.addOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {

                    try {
                        LogUtil.logInformation(TAG, String.format("%sonDismiss(): User chose %s", _hashCode, _popupKeepNewClientData.getResponseString()));

                        // Note:  The negative response is the 'ERASE' button
                        if(_popupKeepNewClientData.isResponseNegative()) {
                            // ERASE is the negative button, so only that answer deletes the new
                            // client's data. Any dismissal, including KEEP, then goes to login.
                            DataLayerHelper.deleteNewClientData();
                        }
                        // Navigation happens inside the try, so a failure while deleting data is
                        // logged and the user stays on this screen.
                        gotoLoginActivity();
                    }
                    catch(Exception ex) {
                        LogUtil.logException(TAG, String.format("%sonDismiss(): Error handling logout dialog response - %s", _hashCode, ex.getMessage()), ex);
                    }
                }
            });
            // The popup reference lives in a field because the dismiss listener reads the user's
            // choice from it.
            _popupKeepNewClientData.show(getSupportFragmentManager(), "KeepNewClientDataPopup DialogFragment");
        }
        else {
            gotoLoginActivity();
        }
    }
    /**
     * Holds the keep-or-erase popup that logout() creates, for its dismiss listener to read.
     */
    private Popup _popupKeepNewClientData = null;
}
