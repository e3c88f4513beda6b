/*
 * Runs the login screen: it restores the last practice and email, then signs the user in by typed
 * credentials, saved auto-login credentials or a fingerprint tied to stored credentials. A sign-in
 * runs as a chain of background tasks: CheckPracticeTask resolves the practice name, then
 * UserLoginTask picks the server, calls login, prepares local Realm data, saves credentials and
 * may offer to link a fingerprint before opening the main screen. The activity's task fields
 * double as "in progress" flags; each task clears its own field when it finishes or is cancelled.
 * Password reset is a separate chain of three server actions: request a code, verify it, set the
 * new password. The lifecycle methods open and close the Realm instance, cancel fingerprint
 * listening when paused, and cancel login tasks when stopped.
 */
package com.ixdaren.mobileehr.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.ArraySet;
import androidx.core.util.Pair;
import androidx.core.view.GestureDetectorCompat;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.communications.ChatSyncService;
import com.ixdaren.mobileehr.communications.WebServiceUtil;
import com.ixdaren.mobileehr.components.SecurityUtil;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.dataaccess.Store;
import com.ixdaren.mobileehr.model.realm.ClientInfo;
import com.ixdaren.mobileehr.model.realm.SessionCredentials;
import com.ixdaren.mobileehr.utilities.ChatUtil;
import com.ixdaren.mobileehr.utilities.ColorHelper;
import com.ixdaren.mobileehr.utilities.DateTimeUtil;
import com.ixdaren.mobileehr.utilities.DeviceUtil;
import com.ixdaren.mobileehr.utilities.DocumentUtil;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.Logc;
import com.ixdaren.mobileehr.utilities.PopupManager;
import com.ixdaren.mobileehr.utilities.ProgressAnimator;
import com.ixdaren.mobileehr.utilities.SoundUtil;
import com.ixdaren.mobileehr.utilities.UIHelper;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import io.realm.Realm;

import java.security.Signature;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * A login screen that offers login via email/password and Touch Fingerprint Sensor (if possible).
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Per-instance log prefixes; the hash code tells apart log lines from two LoginActivity
     * instances that overlap during recreation.
     */
    private final String TAG = LogUtil.makeTag(getClass());
    private final String _hashCode = LogUtil.makeHashCode(this);

    // UI references.
    private AutoCompleteTextView _practiceNameView;
    private AutoCompleteTextView _emailView;
    private EditText _passwordView;
    private LinearLayout _touchFingerprintSensorLine;
    private CheckBox _refreshCheckbox;


    /**
     * Upper bound for the login panel width on wide screens; initLoginForm converts it to pixels
     * before applying it.
     */
    final static private float MAX_WIDTH_FOR_LOGIN_FORM = 416f; // in DIP units

    private Button _clearFingerprintButton;
    /**
     * Created in initProgressView and used by every task to toggle between the form and the
     * spinner, so it must exist before any button can start a task.
     */
    private ProgressAnimator _progressAnimator = null;
    /**
     * Opened in onCreate and closed in onDestroy; used on the main thread to read client info and
     * saved session credentials.
     */
    private Realm _realm;
    private GestureDetectorCompat _toolbarGestureDetector;
    /**
     * Lets the anonymous listeners and inner tasks pass the activity as a Context, where a bare
     * this would mean the listener itself.
     */
    private final AppCompatActivity _thisActivity = this;

    /**
     * Each task field is non-null only while that task runs. attemptLogin and
     * attemptAutoLoginIfApplicable treat a non-null check or login task as "a login is already
     * running" and refuse to start another.
     */
    private FindPracticeNameByIPTask _findPracticeNameByIPTask = null;
    private ResetPasswordRequestTask _resetPasswordRequestTask = null;
    private ResetPasswordVerifyCodeRequestTask _resetPasswordVerifyCodeRequestTask = null;
    private SetNewPasswordRequestTask _setNewPasswordRequestTask = null;
    private CheckPracticeTask _checkPracticeTask = null;
    private UserLoginTask _userLoginTask = null;
    /**
     * Static, so the lookup by public IP runs at most once per process, even when the activity is
     * recreated or reopened after logout.
     */
    private static boolean _hasCheckedForPracticeNameByIP = false;

    //endregion Fields

    //region Lifecycle Methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Log
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onCreate()");
        try {
            // Kept until onDestroy; every later read of session credentials and client info on the
            // main thread goes through this instance.
            _realm = Realm.getDefaultInstance();

            // Screen size is measured on every create, but the diagonal is computed only while it
            // is still 0.0, which marks it as not yet measured in this process.
            App.FullScreenSizeInPixels = DeviceUtil.getFullScreenSizeInPixels(this);
            if (App.FullScreenDiagonalInInches == 0.0) {
                App.FullScreenDiagonalInInches = DeviceUtil.getFullScreenDiagonalInInches(this, App.FullScreenSizeInPixels);
            }

            LogUtil.logAppState(TAG, _hashCode + "onCreate()", this);
            LogUtil.logRealmSize(TAG, _hashCode + "onCreate()");
            LogUtil.logMemory(TAG, _hashCode + "onCreate()");

            Logc.d(TAG, _hashCode, "onCreate()", ": fileprovider_authorities=", getString(R.string.fileprovider_authorities));

            // The previous client ID has to be read before the globals are cleared below, because
            // it selects the chat notification sound. If no unique ID is set, it falls back to the
            // ClientInfo stored in Realm; a missing record becomes -1, and any ID that is not
            // positive is ignored, leaving null.
            Long prevClientUniqueID = App.getClientUniqueID();
            if (prevClientUniqueID == null) {
                ClientInfo clientInfo = DataLayerHelper.getClientInfo(_realm);
                long prevClientID = clientInfo != null ? clientInfo.getClientID() : -1;
                if (prevClientID > 0)
                    prevClientUniqueID = prevClientID;
            }

            // Clear app globals
            App.setClientUniqueID(null);
            App.setSessionTokenAndExpireDate(null, null);
            App.CurrentClient = null;
            App.CurrentTabName = null;
            // Resets the logging-out flag, so a new session on this screen does not behave as if a
            // logout were still in progress.
            App.LoggingOut = false;
            DocumentUtil.clearAddedStandardDocumentsAnswer();

            SoundUtil.initSoundPool();

            // Uses the client ID read above, because App.getClientUniqueID() was cleared two steps
            // earlier and would give no client here.
            SoundUtil.setChatNotificationSound(DataLayerHelper.getChatNotificationSoundID(prevClientUniqueID));
            SoundUtil.configureChatNotificationChannel();

            // Use Login view
            setContentView(R.layout.activity_login);

            // Looked up only to log its visibility; it stays hidden until a long press on the
            // toolbar title calls showAdvancedOptions.
            CheckBox refreshCheckbox = findViewById(R.id.refreshCheckbox);
            Logc.d(TAG, _hashCode, "onCreate()", ": refreshCheckbox.getVisibility()=", refreshCheckbox.getVisibility());

            // Init
            View loginFormView = findViewById(R.id.login_form);
            // initProgressView must run before initLoginForm, because the buttons wired there call
            // _progressAnimator. The installation ID is created last but before any
            // CheckPracticeTask can read it.
            SharedPreferences store = Store.getStore();
            initBackground();
            initToolbar();
            initProgressView(loginFormView);
            initLoginForm(loginFormView, store);
            generateInstallationIdIfNeeded(store);

            PDFBoxResourceLoader.init(App.AppContext); // pre-load the pdfbox asset files into memory
        } catch (Exception e) {
            LogUtil.logException(TAG, "onCreate() Error - " + e.getMessage(), e);
        }
    }

    /**
     * Sizes the background image and logo containers to the screen, then loads a scaled-down
     * background image to limit memory use.
     */
    private void initBackground() {
        UIHelper.resizeViewToScreenSize(R.id.login_background_imageView, this, false);
        UIHelper.resizeViewToScreenSize(R.id.login_logo_container, this, true);
        UIHelper.resizeBackgroundLogoView(R.id.login_large_logo, this);

        // Show background image
        UIHelper.loadScaledDownBackgroundImage(this, R.id.login_background_imageView, R.drawable.loginBackground);
    }

    private void initToolbar() {
        // Makes the layout's toolbar the action bar, sets its title, and then adds a hidden
        // long-press gesture on the title.
        UIHelper.useToolbarAsActionBar(this);
        UIHelper.setToolbarTitle(this);

        //Prepare gesture detector for long press of toolbar
        _toolbarGestureDetector = new GestureDetectorCompat(this, new ToolbarGestureListener());
        View titleView = findViewById(R.id.toolbar_title);
        // Each touch on the title is passed to the gesture detector, whose ToolbarGestureListener
        // shows the advanced options on a long press; performClick keeps accessibility click
        // handling intact.
        titleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                return _toolbarGestureDetector.onTouchEvent(event);
            }
        });

        //Also register listener onLongClick on View
        titleView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (App.LogToConsole)
                    Log.d(TAG, _hashCode + "onLongPress(): long click performed on titleView");
                showAdvancedOptions();
                return true;
            }
        });
    }

    /**
     * The animator swaps visibility between the whole login form and the progress spinner found
     * here.
     */
    private void initProgressView(View loginFormView) {
        final View progressView = findViewById(R.id.login_progress);
        _progressAnimator = new ProgressAnimator(this, loginFormView, progressView);
    }

    private void initLoginForm(View loginFormView, SharedPreferences store) {
        // Tints the panel's background drawable with the login panel color; SRC_IN keeps the
        // drawable's shape and replaces only its color.
        loginFormView.findViewById(R.id.login_form_linear_layout).getBackground().setColorFilter(ColorHelper.getLoginPanelBackgroundColor(), PorterDuff.Mode.SRC_IN);

        // Resize linear layout to fit screen, up to a max of MAX_WIDTH_FOR_LOGIN_FORM
        if (DeviceUtil.getAppScreenWidthInDip(this) > (MAX_WIDTH_FOR_LOGIN_FORM + (2 * UIHelper.getActivityHorizontalMarginInDip()))) {
            loginFormView.getLayoutParams().width = UIHelper.dipToPixels(MAX_WIDTH_FOR_LOGIN_FORM);
        }

        //Find client info from last successful login
        _practiceNameView = findViewById(R.id.practiceName);
        _emailView = findViewById(R.id.email);
        // Both keys are written by UserLoginTask.onPostExecute after a successful login; "" comes
        // back when nothing was saved yet.
        String practiceName = store.getString("LastLoginPracticeName", "");
        String email = store.getString("LastLoginEmail", "");
        if (!TextUtils.isEmpty(practiceName))
            LogUtil.logInformation(TAG, _hashCode + "initLoginForm(): Populating PracticeName field from last login.  PracticeName='" + practiceName + "'");
        if (!TextUtils.isEmpty(email))
            LogUtil.logInformation(TAG, _hashCode + "initLoginForm(): Populating Email field from last login.  Email='" + email + "'");
        _practiceNameView.setText(practiceName);
        _emailView.setText(email);

        // If we have no client info, then try looking up the practice name by public IP
        if (TextUtils.isEmpty(practiceName) && TextUtils.isEmpty(email) && !_hasCheckedForPracticeNameByIP) {
            _hasCheckedForPracticeNameByIP = true;
            _findPracticeNameByIPTask = new FindPracticeNameByIPTask();
            _findPracticeNameByIPTask.execute();
        }

        // The set holds every practice name that has logged in successfully; null on first use
        // gives an empty dropdown.
        populatePracticeNameAutoComplete(store.getStringSet("LoginPracticeNames", null));
        // The email dropdown gets exactly one entry, the last login email, which is an empty
        // string when none was saved.
        populateEmailAutoComplete(email);

        // Find the remaining form views
        _passwordView = findViewById(R.id.password);
        _touchFingerprintSensorLine = findViewById(R.id.touch_fingerprint_sensor_line);
        _refreshCheckbox = findViewById(R.id.refreshCheckbox);

        //Clear fingerprint
        _clearFingerprintButton = findViewById(R.id.clearFingerprintButton);
        // Removes the stored fingerprint association, hides the fingerprint prompt line and stops
        // any scan that is still listening, so a pending scan can no longer fill in and submit the
        // old credentials.
        _clearFingerprintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The toast text depends on whether clearFingerprintLoginPreference reports
                    // that an association was actually removed.
                    String toastMessage = DataLayerHelper.clearFingerprintLoginPreference() ? "Cleared." : "Nothing to clear.";
                    LogUtil.logInformation(TAG, _hashCode + ": User clicked '" + _clearFingerprintButton.getText() + "'.  Displaying Toast to user with message '" + toastMessage + "'");
                    Toast.makeText(_thisActivity, toastMessage, Toast.LENGTH_SHORT).show();

                    _touchFingerprintSensorLine.setVisibility(View.GONE);

                    if (_fingerprintAuthCanceler != null)
                        _fingerprintAuthCanceler.cancel();
                } catch (Exception e) {
                    LogUtil.logException(TAG, "onClick(): Error clearing fingerprint login association - " + e.getMessage(), e);
                }
            }
        });
        UIHelper.applySelectedButtonBackgroundStyle(_clearFingerprintButton);

        // Show Sign on button
        Button signOnButton = findViewById(R.id.sign_on_button);
        signOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtil.logInformation(TAG, _hashCode + ": User clicked Sign On button.");
                // The fingerprint flag is reset only when no login is running. A press during a
                // fingerprint-started attempt keeps the flag true, and attemptLogin then returns
                // without starting anything.
                if (_checkPracticeTask == null && _userLoginTask == null)
                    _isFingerprintLoginAttempt = false;
                attemptLogin();
            }
        });
        UIHelper.applySelectedButtonBackgroundStyle(signOnButton);

        // Show Reset Password button
        TextView resetPasswordButton = findViewById(R.id.reset_password_button);
        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.logInformation(TAG, _hashCode + ": User clicked Reset Password button.");

                // A reset needs both practice and email; the first empty field gets the error and
                // focus, and the request starts only when both are filled in.
                String practiceName = _practiceNameView.getText().toString();
                String email = _emailView.getText().toString();

                View focusView = null;
                if (TextUtils.isEmpty(practiceName)) {
                    _practiceNameView.setError("practice required for password reset");
                    LogUtil.logInformation(TAG, _hashCode + "initLoginForm(): Displaying error on PracticeName field: '" + _practiceNameView.getError() + "'");
                    focusView = _practiceNameView;
                    focusView.requestFocus();
                } else if (TextUtils.isEmpty(email)) {
                    _emailView.setError("email required for password reset");
                    LogUtil.logInformation(TAG, _hashCode + "initLoginForm(): Displaying error on Email field: '" + _emailView.getError() + "'");
                    focusView = _emailView;
                    focusView.requestFocus();
                } else {
                    // The spinner stays up until ResetPasswordRequestTask.onPostExecute or
                    // onCancelled hides it.
                    _progressAnimator.showProgress(true);
                    _resetPasswordRequestTask = new ResetPasswordRequestTask(practiceName, email);
                    _resetPasswordRequestTask.execute();
                }
            }
        });
    }

    /**
     * Reveals the refresh checkbox, which makes the next login wipe local data, and the
     * clear-fingerprint button; both stay hidden until a long press on the toolbar title.
     */
    private void showAdvancedOptions() {
        _refreshCheckbox.setVisibility(View.VISIBLE);
        _clearFingerprintButton.setVisibility(View.VISIBLE);
    }

    private void generateInstallationIdIfNeeded(SharedPreferences store) {
        // The ID is created once per install and reused on every later launch; CheckPracticeTask
        // sends it with each practice check.
        String installationID = store.getString("InstallationID", null);
        if (installationID == null) {
            LogUtil.logInformation(TAG, _hashCode + "generateInstallationIdIfNeeded(): Generating InstallationID...");
            installationID = UUID.randomUUID().toString();

            // Save in prefs
            store.edit().putString("InstallationID", installationID).commit();
        }

        LogUtil.logInformation(TAG, _hashCode + "generateInstallationIdIfNeeded(): InstallationID = " + installationID);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onRestart()");
        LogUtil.logAppState(TAG, _hashCode + "onRestart()", this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onStart()");
    }

    @Override
    protected void onResume() {
        super.onResume();

        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onResume()");

        // attemptAutoLoginIfApplicable returns true only when there are no saved credentials or
        // auto-login is off. Only then is fingerprint login tried, and only on API 23 (M) and
        // above, where FingerprintManager exists.
        if (attemptAutoLoginIfApplicable()) {
            // try logging in with the user's fingerprint scan (only possible if no autologin was possible and SDK version is >= M)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                attemptFingerprintLoginIfApplicable();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onPause(): isFinishing()=" + isFinishing());

        // Any pending fingerprint scan is cancelled whenever the screen leaves the foreground;
        // onResume starts a new one, with a new CancellationSignal, if it still applies.
        if (_fingerprintAuthCanceler != null && !_fingerprintAuthCanceler.isCanceled()) {
            if (App.LogToConsole)
                Log.d(TAG, _hashCode + "onPause(): Canceling fingerprint authentication.");

            _fingerprintAuthCanceler.cancel();

            if (App.LogToConsole)
                Log.d(TAG, _hashCode + "onPause(): _fingerprintAuthCanceler.isCanceled() = " + _fingerprintAuthCanceler.isCanceled());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onStop(): isFinishing()=" + isFinishing());

        try {
            // cancel(true) interrupts the running background work; the tasks' onCancelled then
            // clears the task field and hides the spinner, so the next onResume can start a new
            // attempt.
            if (_checkPracticeTask != null) {
                LogUtil.logInformation(TAG, _hashCode + "onStop(): Warning - Cancelling CheckPracticeTask.");
                _checkPracticeTask.cancel(true);
            }
            if (_userLoginTask != null) {
                LogUtil.logInformation(TAG, _hashCode + "onStop(): Warning - Cancelling UserLoginTask.");
                _userLoginTask.cancel(true);
            }
        } catch (Exception e) {
            LogUtil.logException(TAG, _hashCode + "onStop(): ERROR - " + e.getMessage(), e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onDestroy(): isFinishing()=" + isFinishing());

        try {
            // Closes the instance opened in onCreate; background tasks must not rely on it after
            // this point.
            if (_realm != null) {
                _realm.close();
            }
        } catch (Exception e) {
            LogUtil.logException(TAG, _hashCode + "onDestroy(): ERROR - " + e.getMessage(), e);
        }
    }

    //endregion

    //region Login Methods

    /**
     * Adds practice names to the PracticeName UI autocomplete field.
     */
    private void populatePracticeNameAutoComplete(Set<String> practiceNamesSet) {
        // Copies the stored set into a list because ArrayAdapter needs a List; a null set yields
        // an empty dropdown.
        List<String> practiceNames = new ArrayList<>();
        if (practiceNamesSet != null)
            practiceNames.addAll(practiceNamesSet);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(LoginActivity.this, android.R.layout.simple_dropdown_item_1line, practiceNames);
        _practiceNameView.setAdapter(adapter);
    }

    /**
     * Adds emails to the Email UI autocomplete field.
     */
    private void populateEmailAutoComplete(String email) {
        List<String> emails = new ArrayList<>();
        if (email != null)
            emails.add(email);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(LoginActivity.this, android.R.layout.simple_dropdown_item_1line, emails);
        _emailView.setAdapter(adapter);
    }

    /**
     * Attempts to sign in or register the account specified by the login form.
     * If there are form errors (missing fields, no connection, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {
        try {
            // Guard against starting a second login while the practice check or the login itself
            // is still running.
            if (_checkPracticeTask != null || _userLoginTask != null) {
                return;
            }

            // Reset errors.
            _practiceNameView.setError(null);
            _emailView.setError(null);
            _passwordView.setError(null);

            // Store values at the time of the login attempt.
            String practiceName = _practiceNameView.getText().toString();
            String email = _emailView.getText().toString();
            String password = _passwordView.getText().toString();

            // Validation, checked in order, with the first failure winning. Practice "A", email
            // "", password "" passes and becomes a new-client login. Practice "A", email "x",
            // password "" fails on the password field. An empty email with a password fails on the
            // email field. A complete form still fails when the device is offline.
            boolean cancel = false;
            View focusView = null;

            // Validate form fields.
            if (TextUtils.isEmpty(practiceName)) {
                _practiceNameView.setError(getString(R.string.error_practiceName_missing));
                LogUtil.logInformation(TAG, _hashCode + "attemptLogin(): Displaying error on PracticeName field: '" + _practiceNameView.getError() + "'");
                focusView = _practiceNameView;
                cancel = true;
            } else if (TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
                _emailView.setError(getString(R.string.error_email_missing));
                LogUtil.logInformation(TAG, _hashCode + "attemptLogin(): Displaying error on Email field: '" + _emailView.getError() + "'");
                focusView = _emailView;
                cancel = true;
            } else if (!TextUtils.isEmpty(email) && TextUtils.isEmpty(password)) {
                _passwordView.setError(getString(R.string.error_password_missing));
                LogUtil.logInformation(TAG, _hashCode + "attemptLogin(): Displaying error on Password field: '" + _passwordView.getError() + "'");
                focusView = _passwordView;
                cancel = true;
            } else if (!DeviceUtil.isOnline()) {
                _emailView.setError(getString(R.string.error_no_internet_connection));
                LogUtil.logInformation(TAG, _hashCode + "attemptLogin(): Displaying error on Email field: '" + _emailView.getError() + "'");
                focusView = _emailView;
                cancel = true;
            }

            if (cancel) {
                // There was an error; don't attempt login and focus the first
                // form field with an error.
                focusView.requestFocus();
            } else {
                // Show a progress spinner, and kick off a background task to
                // perform the user login attempt.
                _progressAnimator.showProgress(true);
                // Login always starts with the practice check; UserLoginTask is started later from
                // CheckPracticeTask, so the refresh choice is captured here and passed along.
                _checkPracticeTask = new CheckPracticeTask(practiceName, email, password, _refreshCheckbox.isChecked());
                _checkPracticeTask.execute();
            }
        } catch (Exception e) {
            LogUtil.logException(TAG, _hashCode + "attemptLogin(): Error handling sign-on button press - " + e.getMessage(), e);
        }
    }

    /**
     * Returns true only when no auto-login was attempted because nothing is saved or auto-login is
     * disabled. It returns false when a login is already running, when auto-login was started, or
     * on error, so the caller skips fingerprint login in those cases.
     */
    private boolean attemptAutoLoginIfApplicable() {
        try {
            if (_checkPracticeTask != null || _userLoginTask != null) {
                LogUtil.logInformation(TAG, _hashCode + "attemptAutoLoginIfApplicable(): login attempt already in progress - skipped");
                return false;
            }

            // Reads the credentials through the activity's Realm instance, on the main thread.
            SessionCredentials sessionCredentials = DataLayerHelper.getSessionCredentials(_realm);

            // check whether credentials have been saved in db
            if (sessionCredentials == null) {
                LogUtil.logInformation(TAG, _hashCode + "attemptAutoLoginIfApplicable(): no session credentials in db - skipped");
                return true;
            }

            // check whether auto-login is set
            if (!sessionCredentials.getIsAutoLoginEnabled()) {
                LogUtil.logInformation(TAG, _hashCode + "attemptAutoLoginIfApplicable(): auto-login not enabled - skipped");
                return true;
            }

            // get credentials from db and try auto-login
            LogUtil.logInformation(TAG, _hashCode + "attemptAutoLoginIfApplicable(): attempting auto-login using PracticeName=" + sessionCredentials.getPracticeName() + ", Email=" + sessionCredentials.getEmail());
            _practiceNameView.setText(sessionCredentials.getPracticeName());
            _emailView.setText(sessionCredentials.getEmail());
            // Fills the form with the saved values and then goes through the same validation and
            // task chain as a manual sign-on.
            _passwordView.setText(sessionCredentials.getPassword());
            attemptLogin();
            return false;
        } catch (Exception e) {
            LogUtil.logException(TAG, _hashCode + "attemptAutoLoginIfApplicable(): Error - " + e.getMessage(), e);
            return false;
        }
    }

    //region Touch Fingerprint Sensor Methods
    private CancellationSignal _fingerprintAuthCanceler;

    /**
     * True only while a login started by a fingerprint match is in progress; UserLoginTask reads
     * it to decide whether an old or superseded client record must revoke the fingerprint
     * association.
     */
    private boolean _isFingerprintLoginAttempt = false;

    private void attemptFingerprintLoginIfApplicable() {
        try {
            LogUtil.logInformation(TAG, _hashCode + "attemptFingerprintLoginIfApplicable(): Checking for fingerprint association.");

            SharedPreferences store = Store.getStore();
            String fingerPrintKey = Store.buildFingerprintLoginAssociationKey();
            // The stored value has three states: "" means there is no association, "Declined"
            // means the user refused the offer, and anything else is the association record.
            String value = store.getString(fingerPrintKey, "");
            if (value.equalsIgnoreCase("Declined")) {
                LogUtil.logInformation(TAG, _hashCode + "attemptFingerprintLoginIfApplicable(): Client has not associated a fingerprint with their login and previously declined the option.");
                return;
            } else if (value.isEmpty()) {
                LogUtil.logInformation(TAG, _hashCode + "attemptFingerprintLoginIfApplicable(): Client has not associated a fingerprint with their login.");
                return;
            }

            // The record is "practice∫∫email∫∫encryptedPassword", as written by
            // makeOnSuccessCallableForFingerprintLoginAssociation; fewer than three parts means it
            // cannot be used.
            String[] parts = value.split("∫∫");
            if (parts.length < 3) {
                LogUtil.logError(TAG, _hashCode + "attemptFingerprintLoginIfApplicable(): Invalid format in fingerprintValue - login via fingerprint will not be attempted");
                return;
            }

            final String practiceName = parts[0];
            final String emailAddress = parts[1];
            // The password is decrypted before the scan, so a decryption failure ends in the catch
            // below without showing the fingerprint line.
            final String password = SecurityUtil.decrypt(fingerPrintKey, parts[2]);

            //Reveal the Touch Fingerprint Sensor Line
            _touchFingerprintSensorLine.setVisibility(View.VISIBLE);

            // Initialize signature instance
            Signature signature = SecurityUtil.initSignature(fingerPrintKey);
            if (signature == null) {
                LogUtil.logError(TAG, _hashCode + "attemptFingerprintLoginIfApplicable(): Error - Signature could not be initialized for fingerprintKey=" + fingerPrintKey);
                return;
            }

            // getSystemService can return null when the fingerprint service is not available, so
            // the scan is skipped with a logged error.
            FingerprintManager fingerprintManager = (FingerprintManager) App.AppContext.getSystemService(Context.FINGERPRINT_SERVICE);
            if (fingerprintManager == null) {
                LogUtil.logError(TAG, _hashCode + "attemptFingerprintLoginIfApplicable(): Error - Failed to get an instance of FingerprintManager.");
                return;
            }

            // Listen for user's fingerprint
            _fingerprintAuthCanceler = new CancellationSignal();
            // Runs on a successful fingerprint match: it fills the form with the stored
            // credentials, marks the attempt as fingerprint-based and submits it through
            // attemptLogin, so normal validation and the task chain apply.
            Callable<Void> onSuccessCallable = new Callable<Void>() {
                public Void call() {
                    LogUtil.logInformation(TAG, _hashCode + "attemptFingerprintLoginIfApplicable(): attempting login using PracticeName=" + practiceName + ", EmailAddress=" + emailAddress + " for Action 'Login Via Fingerprint'");
                    _practiceNameView.setText(practiceName);
                    _emailView.setText(emailAddress);
                    _passwordView.setText(password);
                    _isFingerprintLoginAttempt = true;
                    attemptLogin();
                    return null;
                }
            };
            // Unlike the association flow, no runnable to run after the prompt is passed here,
            // because a failed or cancelled scan here does not need to continue the app flow.
            FingerprintManager.AuthenticationCallback authCallback = SecurityUtil.makeAuthenticationCallback("Login Via Fingerprint", _thisActivity, onSuccessCallable, null, fingerprintManager, _fingerprintAuthCanceler);
            if (App.LogToConsole)
                Log.d(TAG, _hashCode + "attemptFingerprintLoginIfApplicable(): _fingerprintAuthCanceler.isCanceled() = " + (_fingerprintAuthCanceler == null ? "NULL" : _fingerprintAuthCanceler.isCanceled()));

            if (App.LogToConsole)
                Log.d(TAG, _hashCode + "attemptFingerprintLoginIfApplicable(): Calling authenticate() to listen for fingerprint from user.");
            // Starts listening with flags 0 and no Handler; the signature in the CryptoObject
            // binds the scan to the stored key, and the signal allows cancelling from onPause or
            // the clear button.
            fingerprintManager.authenticate(new FingerprintManager.CryptoObject(signature), _fingerprintAuthCanceler, 0, authCallback, null);

            if (App.LogToConsole)
                Log.d(TAG, _hashCode + "attemptFingerprintLoginIfApplicable(): _fingerprintAuthCanceler.isCanceled() = " + (_fingerprintAuthCanceler == null ? "NULL" : _fingerprintAuthCanceler.isCanceled()));
        } catch (Exception e) {
            LogUtil.logException(TAG, _hashCode + "attemptFingerprintLoginIfApplicable(): Error - " + e.getMessage(), e);
        }
    }

    //endregion

    //region Callable Service Tasks

    /**
     * Represents an asynchronous login/registration task used to authenticate
     * the user.
     */
    private class UserLoginTask extends AsyncTask<Void, Void, String> {

        /**
         * Runs the actual server login off the main thread. doInBackground returns null on
         * success, or the error message to show; onPostExecute runs on the main thread and shows
         * that error or continues to the fingerprint offer and the main screen.
         */
        private final String TAG = LogUtil.makeTag(getClass());
        private final String _hashCode = LogUtil.makeHashCode(this);

        private final String _practiceName;
        private final String _email;
        private final String _password;
        /**
         * Copied from the refresh checkbox when the login started; later changes to the checkbox
         * do not affect this attempt.
         */
        private final boolean _shouldRefresh;

        UserLoginTask(String practiceName, String email, String password, boolean shouldRefresh) {
            _practiceName = practiceName;
            _email = email;
            _password = password;
            _shouldRefresh = shouldRefresh;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                LogUtil.logInformation(MWLogSubType.Background, TAG, _hashCode + "doInBackground()");

                // get ServerNumber so we know which server to call for the login attempt
                int serverNumber = WebServiceUtil.callGetServerNumber(_practiceName);
                if (serverNumber < 0)
                    return getString(R.string.error_get_server_number_failed);
                App.setServerNumber(serverNumber);

                // attempt to login
                boolean result;
                // An empty email means new-client mode: login is by practice name alone, and no
                // session credentials are saved or cleared on this path.
                if (TextUtils.isEmpty(_email)) {
                    result = WebServiceUtil.callLoginNewClient(_practiceName);
                    if (result) {
                        LogUtil.logMemory(TAG, _hashCode + "doInBackground()");

                        // create client folder
                        FileUtil.createNewClientFolderIfNeeded();

                        // create Session Token in Mobile Logs
                        DataLayerHelper.updateSessionTokenInMLogsIfEmpty();
                    }
                } else {
                    // Login with full credentials; a failure clears any saved session credentials,
                    // so auto-login does not keep retrying bad ones.
                    result = WebServiceUtil.callLoginClient(_practiceName, _email, _password);
                    if (result) {
                        SessionCredentials sessionCredentials = DataLayerHelper.getSessionCredentials();
                        // Reads the credentials saved before this login, so it tells whether this
                        // attempt came from auto-login.
                        boolean isAutoLoginEnabled = sessionCredentials != null && sessionCredentials.getIsAutoLoginEnabled();

                        // Check for Client Created date > 6 months
                        Date currentDate = new Date();
                        Date addedDate = DateTimeUtil.addMonths(App.ClientCreatedDate, 6);
                        // True when the client record is at least six months old. A record created
                        // eight months ago gives created + 6 months two months in the past, so
                        // compareTo is negative and the flag is true; one created two months ago
                        // gives a date four months ahead and false.
                        boolean newerClientRecord = addedDate.compareTo(currentDate) <= 0;

                        // Automatic paths, meaning saved auto-login or fingerprint, are refused
                        // for superseded or old client records even though the server accepted the
                        // credentials. The matching stored secret is removed so the path is not
                        // offered again, and the user must type credentials.
                        if ((isAutoLoginEnabled || _isFingerprintLoginAttempt) && (App.DoesClientHaveNewerRecord || newerClientRecord)) {
                            String errorMsgPart = App.DoesClientHaveNewerRecord ? "client has newer client record" : "client record is older than 6 months";
                            if (isAutoLoginEnabled) {
                                LogUtil.logInformation(TAG, "doInBackground(): Auto-login rejected because " + errorMsgPart + ".");
                                DataLayerHelper.clearSessionCredentials();
                            } else {
                                LogUtil.logInformation(TAG, "doInBackground(): Fingerprint login rejected because " + errorMsgPart + ".");
                                SharedPreferences store = Store.getStore();
                                String fingerPrintKey = Store.buildFingerprintLoginAssociationKey();
                                String value = store.getString(fingerPrintKey, "");
                                if (!value.equalsIgnoreCase("Declined") && !value.isEmpty()) {
                                    LogUtil.logInformation(TAG, _hashCode + "doInBackground(): Clearing client's fingerprint login association.");
                                    // Only a real association record is cleared; a "Declined"
                                    // value is kept so the offer stays suppressed.
                                    store.edit().putString(fingerPrintKey, "").commit();
                                }
                            }
                            // The newer-record message wins when both conditions hold, matching
                            // errorMsgPart above.
                            return App.DoesClientHaveNewerRecord ? getString(R.string.error_newer_client_record_exists) : getString(R.string.error_old_client_record);
                        }

                        // The "Password Reset" return below happens before the push token, Realm
                        // client switch and credential save steps, so none of those run for such a
                        // login.
                        LogUtil.logMemory(TAG, _hashCode + "doInBackground()");

                        // a password reset request is started in onPostExecute if this flag is returned
                        if (_password.startsWith("T??"))
                            return "Password Reset";

                        // get FirebaseInstanceToken for push notifications
                        FirebaseMessaging.getInstance().getToken()
                                .addOnSuccessListener(new OnSuccessListener<String>() {
                                    // The token result arrives on the main thread, so the save
                                    // request is handed to a background executor instead of
                                    // running the network call there.
                                    @Override
                                    public void onSuccess(final String token) {
                                        // Setting a Runnable to be executed asynchronously
                                        AsyncTask.execute(new Runnable() {
                                            public void run() {
                                                WebServiceUtil.callSaveFirebaseInstanceToken(token);
                                            }
                                        });
                                    }
                                });

                        // create Session Token in Mobile Logs, if it is empty
                        DataLayerHelper.updateSessionTokenInMLogsIfEmpty();

                        // delete Realm data and create Realm data for the new client, if the user changed or a refresh was requested
                        if (DataLayerHelper.realmDataHasDifferentClientID() || _shouldRefresh) {
                            // Local data belongs to one client: when the stored client ID differs
                            // from the one just logged in, or a refresh was asked for, everything
                            // except the mobile logs is deleted and the new client ID is recorded.
                            DataLayerHelper.deleteRealmDataExceptMLogs();
                            DataLayerHelper.saveClientIDInRealm();
                        }
                        // Runs after the possible wipe above, so chat info is created again for
                        // the new client if it was deleted.
                        ChatUtil.createChatInfoInRealmIfNotExists();

                        if (_shouldRefresh) {
                            // A refresh also drops cached practice data, beyond the client data
                            // deleted above.
                            DataLayerHelper.deletePracticeData();
                        }

                        DataLayerHelper.setChatNotificationSoundIDForCurrentClient();

                        // add/update SessionCredentials in Realm
                        boolean autoLoginEnabled = !App.DoesClientHaveNewerRecord && !newerClientRecord;
                        // Auto-login is enabled for next time only when the record is neither
                        // superseded nor six months old, the same conditions that reject automatic
                        // logins above.
                        DataLayerHelper.saveSessionCredentials(_practiceName, _email, _password, autoLoginEnabled);
                    } else
                        DataLayerHelper.clearSessionCredentials();
                }
                // In new-client mode this also maps a failed login to the generic invalid-login
                // message.
                if (result)
                    return null;
                else
                    return getString(R.string.error_invalid_login);
            } catch (Exception e) {
                LogUtil.logException(TAG, _hashCode + "doInBackground(): Error during login attempt - " + e.getMessage(), e);
                // The exception text is kept in the message so onPostExecute can detect
                // UnknownHostException, "Network is unreachable" or SSLException and show a
                // friendlier connection message.
                return "Internal Error - " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(final String errorMessage) {
            try {
                // Cleared first so a new login can start even if handling the result below throws.
                _userLoginTask = null;
                _progressAnimator.showProgress(false);

                if (errorMessage == null) {
                    LogUtil.logInformation(TAG, _hashCode + "onPostExecute(): Login successful");

                    // get list of practiceNames the user has successfully logged in with
                    SharedPreferences sharedPrefs = App.AppContext.getSharedPreferences("MobileEHRStore", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPrefs.edit();

                    //Save last login info
                    editor.putString("LastLoginPracticeName", _practiceName);
                    editor.putString("LastLoginEmail", _email);

                    // The set returned by getStringSet must not be modified in place, so a copy is
                    // made before adding the new name; a name that is already present leaves the
                    // set untouched.
                    Set<String> practiceNames = sharedPrefs.getStringSet("LoginPracticeNames", new ArraySet<String>());
                    if (!practiceNames.contains(_practiceName)) {
                        // add practiceName to set and save
                        practiceNames = new ArraySet<>(practiceNames);
                        practiceNames.add(_practiceName);
                        editor.putStringSet("LoginPracticeNames", practiceNames);
                    }
                    editor.apply();

                    // The main screen opens only after the fingerprint offer is settled; every
                    // branch of that flow ends by running this Runnable.
                    askWhetherToAssociateFingerprintWithLoginIfAppropriate(new Runnable() {
                        @Override
                        public void run() {
                            App.gotoMainActivity(_thisActivity);
                        }
                    });
                    // Marks the chat sync service's next run as the first one of this session.
                    ChatSyncService._firstRun = true;
                } else {
                    LogUtil.logInformation(TAG, _hashCode + "onPostExecute(): Login failed - " + errorMessage);

                    String displayError = errorMessage;
                    // Offline state and network exception text replace the raw message. An SSL
                    // failure gets a "try again" message instead, and only when the device is
                    // online and the text matched neither network pattern.
                    if (!DeviceUtil.isOnline() || displayError.contains("UnknownHostException") || displayError.contains("Network is unreachable"))
                        displayError = getString(R.string.error_connection_failed_check_internet_connection);
                    else if (displayError.contains("SSLException"))
                        displayError = getString(R.string.error_connection_failed_try_again);

                    if (displayError.equals(getString(R.string.error_does_practice_exist))) {
                        _practiceNameView.setError(displayError);
                        _practiceNameView.requestFocus();
                    } else if (displayError.equals(getString(R.string.error_newer_client_record_exists)) || displayError.equals(getString(R.string.error_old_client_record))) {
                        // Superseded or old records clear the whole form, so the saved credentials
                        // that caused the rejection are not shown or resubmitted.
                        _practiceNameView.setText("");
                        _emailView.setText("");
                        _passwordView.setText("");
                        _practiceNameView.setError(displayError);
                        _practiceNameView.requestFocus();
                    } else if (displayError.equals("Password Reset")) {
                        // A password starting with "T??" was accepted but leads straight into the
                        // reset flow, which reuses this attempt's practice and email.
                        _progressAnimator.showProgress(true);
                        _resetPasswordRequestTask = new ResetPasswordRequestTask(_practiceName, _email);
                        _resetPasswordRequestTask.execute();
                    } else {
                        // Any other error, including invalid credentials and internal errors, is
                        // shown on the password field.
                        _passwordView.setError(displayError);
                        _passwordView.requestFocus();
                    }
                }
            } catch (Exception e) {
                LogUtil.logException(TAG, _hashCode + "onPostExecute(): Error handling login result - " + e.getMessage(), e);
            }
        }

        @Override
        protected void onCancelled() {
            try {
                LogUtil.logInformation(TAG, _hashCode + "onCancelled: Login attempt cancelled by user.");
                // Lets a later resume or button press start a new login after onStop cancelled
                // this one.
                _userLoginTask = null;
                _progressAnimator.showProgress(false);
            } catch (Exception e) {
                LogUtil.logException(TAG, _hashCode + "onCancelled: Error cancelling login attempt - " + e.getMessage(), e);
            }
        }

        //region Associate Fingerprint With Login

        private void askWhetherToAssociateFingerprintWithLoginIfAppropriate(final Runnable runAfterUserPrompts) {
            try {
                // Each skip branch still runs runAfterUserPrompts, so the main screen opens
                // however the checks turn out. The offer is skipped in new-client mode, without
                // fingerprint hardware, and for superseded records.
                if (App.isNewClient()) {
                    if (App.LogToConsole)
                        Log.d(TAG, _hashCode + "askWhetherToAssociateFingerprintWithLoginIfAppropriate(): Skipped because in New Client mode.");
                    runAfterUserPrompts.run();
                    return;
                } else if (!DeviceUtil.isFingerprintHardwareDetected()) {
                    if (App.LogToConsole)
                        Log.d(TAG, _hashCode + "askWhetherToAssociateFingerprintWithLoginIfAppropriate(): No fingerprint hardware detected.");
                    runAfterUserPrompts.run();
                    return;
                } else if (App.DoesClientHaveNewerRecord) {
                    if (App.LogToConsole)
                        Log.d(TAG, _hashCode + "askWhetherToAssociateFingerprintWithLoginIfAppropriate(): Skipped because client has newer client record.");
                    runAfterUserPrompts.run();
                    return;
                }

                // Check for Client Created date > 6 months
                Date currentDate = new Date();
                // Same six-month test as in doInBackground; old records get no offer because
                // fingerprint login would be refused for them anyway.
                Date addedDate = DateTimeUtil.addMonths(App.ClientCreatedDate, 6);
                boolean newerClientRecord = addedDate.compareTo(currentDate) <= 0;
                if (newerClientRecord) {
                    if (App.LogToConsole)
                        Log.d(TAG, _hashCode + "askWhetherToAssociateFingerprintWithLoginIfAppropriate(): Skipped because client record is older than 6 months.");
                    runAfterUserPrompts.run();
                    return;
                }

                // The offer is made only when the stored value is "": a previous refusal or an
                // existing association both suppress it.
                String fingerprintKey = Store.buildFingerprintLoginAssociationKey();
                String value = Store.getStore().getString(fingerprintKey, "");
                if (value.equalsIgnoreCase("Declined")) {
                    if (App.LogToConsole)
                        Log.d(TAG, _hashCode + "askWhetherToAssociateFingerprintWithLoginIfAppropriate(): Client has already declined the option to associate a fingerprint with their login.");
                    runAfterUserPrompts.run();
                    return;
                } else if (!value.isEmpty()) {
                    if (App.LogToConsole)
                        Log.d(TAG, _hashCode + "askWhetherToAssociateFingerprintWithLoginIfAppropriate(): Client has already associated a fingerprint with their login.");
                    runAfterUserPrompts.run();
                    return;
                }

                if (App.LogToConsole)
                    Log.d(TAG, _hashCode + "askWhetherToAssociateFingerprintWithLoginIfAppropriate(): Displaying popup.");
                // The response is read in the dismiss listener; PopupManager holds one popup
                // configuration at a time, so it is initialized, given its listener and shown in
                // that order.
                PopupManager.initialize(getString(R.string.AssociateFingerprintWithLoginPopup_Title), getString(R.string.AssociateFingerprintWithLoginPopup_Message), getString(R.string.No), getString(R.string.Yes));
                PopupManager.addOnDismissListener(associateFingerprintPopup_OnDismissListener(runAfterUserPrompts));
                PopupManager.show(_thisActivity);
            } catch (Exception e) {
                LogUtil.logException(TAG, _hashCode + "askWhetherToAssociateFingerprintWithLoginIfAppropriate(): Error - " + e.getMessage(), e);
            }
        }

        /**
         * Handles the answer to the offer: Yes leads to association, or to a notice when no
         * fingerprint is enrolled. No stores "Declined". Closing the popup without an answer
         * leaves the value empty, so the offer comes back after the next login.
         */
        private DialogInterface.OnDismissListener associateFingerprintPopup_OnDismissListener(final Runnable runAfterUserPrompts) {
            return new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    try {
                        String fingerprintKey = Store.buildFingerprintLoginAssociationKey();

                        // Yes is checked against enrolled fingerprints first, since a scan would
                        // fail without any; the notice's OK then continues to the main screen
                        // without storing anything.
                        if (PopupManager.isResponsePositive()) {
                            LogUtil.logInformation(TAG, _hashCode + "onDismiss(): User pressed Yes.");
                            if (!DeviceUtil.hasEnrolledFingerprints()) {
                                if (App.LogToConsole)
                                    Log.d(TAG, _hashCode + "onDismiss(): No fingerprints enrolled in device.");
                                PopupManager.initialize(getString(R.string.NoFingerprintsFoundPopup_Title), getString(R.string.NoFingerprintsFoundPopup_Message), null, getString(R.string.OK));
                                PopupManager.addOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        runAfterUserPrompts.run();
                                    }
                                });
                                PopupManager.show(_thisActivity);
                                return;
                            }
                            associateFingerprintWithLogin(fingerprintKey, runAfterUserPrompts);
                        } else if (PopupManager.isResponseNegative()) {
                            LogUtil.logInformation(TAG, _hashCode + "onDismiss(): User pressed No.");
                            // "Declined" is written synchronously, so the next onResume already
                            // sees the refusal and skips the fingerprint scan.
                            Store.getStore().edit().putString(fingerprintKey, "Declined").commit();
                            runAfterUserPrompts.run();
                        } else {
                            runAfterUserPrompts.run();
                        }
                    } catch (Exception e) {
                        LogUtil.logException(TAG, _hashCode + "onDismiss(): Error handling response from AssociateFingerprint popup - " + e.getMessage(), e);
                    }
                }
            };
        }

        /**
         * Generates a key pair under the association key, then waits for one fingerprint scan
         * bound to that key. Only a successful scan stores the credentials, through the callable.
         * Failures at any step still run runAfterUserPrompts so the app moves on.
         */
        private void associateFingerprintWithLogin(String fingerprintKey, final Runnable runAfterUserPrompts) {
            try {
                // generate key pair and save in Android KeyStore
                SecurityUtil.generateKeyPairAndSaveInKeyStore(fingerprintKey);

                // initialize Signature
                Signature signature = SecurityUtil.initSignature(fingerprintKey);
                // If the new key cannot be used, the association is abandoned and nothing is
                // stored, so the stored value stays empty.
                if (signature == null) {
                    LogUtil.logError(TAG, _hashCode + "associateFingerprintWithLogin(): Error - Signature could not be initialized for fingerprintKey="+fingerprintKey);
                    runAfterUserPrompts.run();
                    return;
                }

                FingerprintManager fingerprintManager = (FingerprintManager) App.AppContext.getSystemService(Context.FINGERPRINT_SERVICE);
                if (fingerprintManager == null) {
                    LogUtil.logError(TAG, _hashCode + "associateFingerprintWithLogin(): Error - Failed to get an instance of FingerprintManager.");
                    runAfterUserPrompts.run();
                    return;
                }

                // Listen for user's fingerprint
                _fingerprintAuthCanceler = new CancellationSignal();
                // The callable writes the association record only after the scan succeeds; until
                // then the stored value stays empty.
                Callable<Void> onSuccessCallable = makeOnSuccessCallableForFingerprintLoginAssociation(fingerprintKey);
                // Here the after-prompt runnable is passed to the callback, unlike in the login
                // scan, so the authentication outcome can lead on to the main screen.
                FingerprintManager.AuthenticationCallback authCallback = SecurityUtil.makeAuthenticationCallback("Associate Fingerprint With Login", _thisActivity, onSuccessCallable, runAfterUserPrompts, fingerprintManager, _fingerprintAuthCanceler);

                LogUtil.logInformation(TAG, "associateFingerprintWithLogin(): Calling authenticate() to listen for user's fingerprint.");
                // The scan is started before the instruction popup is shown, so the sensor is
                // already listening while the user reads it.
                fingerprintManager.authenticate(new FingerprintManager.CryptoObject(signature), _fingerprintAuthCanceler, 0, authCallback, null);

                // The popup has only a Cancel button; cancelling here moves on to the main screen.
                PopupManager.initialize(getString(R.string.touch_fingerprint_sensor_title), getString(R.string.touch_fingerprint_sensor_to_associate), getString(R.string.Cancel), null);
                PopupManager.addOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Only the Cancel response continues here; the authentication callback
                        // handles the case where the popup is dismissed otherwise.
                        if (PopupManager.isResponseNegative()) {
                            LogUtil.logInformation(TAG, "onDismiss(): User pressed Cancel instead of providing a fingerprint to associate with their login.");
                            runAfterUserPrompts.run();
                        }
                    }
                });
                PopupManager.show(_thisActivity);
            } catch (Exception e) {
                LogUtil.logException(TAG, _hashCode + "associateFingerprintWithLogin(): Error associating fingerprint with login - " + e.getMessage(), e);

                // Any exception in this method shows an error popup whose dismissal still
                // continues to the main screen.
                PopupManager.initialize(getString(R.string.Error), "Associating fingerprint with login failed.", getString(R.string.Cancel), null);
                PopupManager.addOnDismissListener(dialog -> runAfterUserPrompts.run());
                PopupManager.show(_thisActivity);
            }
        }

        private Callable<Void> makeOnSuccessCallableForFingerprintLoginAssociation(String fingerprintKey) {
            return () -> {
                // The password is encrypted with the key just created, and the record is joined
                // with "∫∫" in the order attemptFingerprintLoginIfApplicable splits it: practice,
                // email, encrypted password. commit writes it synchronously.
                Store.getStore().edit().putString(fingerprintKey, _practiceName + "∫∫" + _email + "∫∫" + SecurityUtil.encrypt(fingerprintKey, _password)).commit();
                return null;
            };
        }

        //endregion
    }

    /**
     * Represents an asynchronous task that checks the practice name
     * before the login attempt.
     */
    private class CheckPracticeTask extends AsyncTask<Void, Void, String> {

        /**
         * First step of every login: it asks the server whether the practice exists and gets its
         * exact name and details. It then either starts UserLoginTask directly or, in new-client
         * mode, first asks the user to confirm the practice.
         */
        private final String TAG = LogUtil.makeTag(getClass());
        private final String _hashCode = LogUtil.makeHashCode(this);

        /**
         * Not final: doInBackground replaces the typed name with the server's spelling, and
         * UserLoginTask then logs in with that corrected name.
         */
        private String _practiceName;
        private String _practiceDetails;
        private final String _email;
        private final String _password;
        private final boolean _shouldRefresh;
        private final boolean _inNewClientMode;

        CheckPracticeTask(String practiceName, String email, String password, boolean shouldRefresh) {
            _practiceName = practiceName;
            _practiceDetails = null;
            _email = email;
            _password = password;
            _shouldRefresh = shouldRefresh;
            // An empty email means there is no personal account, so the practice must be confirmed
            // by the user before logging in.
            _inNewClientMode = TextUtils.isEmpty(email);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                LogUtil.logInformation(MWLogSubType.Background, TAG, _hashCode + "doInBackground()");

                SharedPreferences store = Store.getStore();
                String installationID = store.getString("InstallationID", "");
                // Resets the server number to 0 before the existence check; UserLoginTask later
                // sets the real number for the practice.
                App.setServerNumber(0);
                // Sends the installation ID created in onCreate, or "" if it is missing. The pair
                // holds the practice name as the server knows it, plus optional details.
                Pair<String, String> result = WebServiceUtil.callDoesPracticeExist(_practiceName, "login@mobile.example", installationID);

                // A null answer maps to the "does practice exist" message, which onPostExecute
                // shows on the practice field. Server errors that start with "Error :" are passed
                // through as they are.
                if (result == null || result.first == null)
                    return getString(R.string.error_does_practice_exist);
                else if (result.first.startsWith("Error :"))
                    return result.first;
                else {
                    String actualPracticeName = result.first;
                    // Details fall back to the practice name when the server sends none, whether
                    // as null or the literal string "null", so the confirmation popup always has
                    // text.
                    _practiceDetails = result.second == null || result.second.equals("null") ? actualPracticeName : result.second;
                    // Different case or spelling from the server wins, so typing "acme" for a
                    // practice stored as "Acme" continues as "Acme".
                    if (!result.first.equals(_practiceName)) {
                        LogUtil.logInformation(TAG, _hashCode + "doInBackground(): Changing practice name to actualPracticeName: " + actualPracticeName);
                        _practiceName = actualPracticeName;
                    }
                    App.PracticeName = _practiceName;
                }
                return null;
            } catch (Exception e) {
                LogUtil.logException(TAG, _hashCode + "doInBackground(): Error checking practice name before login - " + e.getMessage(), e);
                return "Internal Error - " + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(final String errorMessage) {
            LogUtil.logInformation(MWLogSubType.Background, TAG, _hashCode + "onPostExecute()");
            try {
                // Cleared before branching so the login task started below, or a retry, is not
                // blocked by the guard in attemptLogin.
                _checkPracticeTask = null;
                _progressAnimator.showProgress(false);

                if (errorMessage != null) {
                    LogUtil.logInformation(TAG, _hashCode + "onPostExecute(): CheckPracticeTask failed - " + errorMessage);

                    String displayError = errorMessage;
                    if (!DeviceUtil.isOnline() || displayError.contains("UnknownHostException") || displayError.contains("Network is unreachable"))
                        displayError = getString(R.string.error_connection_failed_check_internet_connection);
                    else if (displayError.contains("SSLException"))
                        displayError = getString(R.string.error_connection_failed_try_again);

                    // Only the exact "does practice exist" message is shown on the practice field;
                    // network and server errors go to the password field.
                    if (displayError.equals(getString(R.string.error_does_practice_exist))) {
                        _practiceNameView.setError(displayError);
                        _practiceNameView.requestFocus();
                    } else {
                        _passwordView.setError(displayError);
                        _passwordView.requestFocus();
                    }
                } else if (_inNewClientMode) {
                    // In new-client mode the server's practice details are shown for confirmation,
                    // and only Yes continues to the login.
                    PopupManager.initialize(getString(R.string.ConfirmPracticePopup_Title), _practiceDetails, getString(R.string.No), getString(R.string.Yes));
                    PopupManager.addOnDismissListener(confirmPracticePopup_OnDismissListener());
                    PopupManager.show(_thisActivity);
                } else {
                    // Puts the corrected practice name into the form before logging in with it.
                    updatePracticeNameIfNeeded();
                    startUserLoginTask();
                }
            } catch (Exception e) {
                LogUtil.logException(TAG, _hashCode + "onPostExecute(): Error handling login result - " + e.getMessage(), e);
            }
        }

        /**
         * Yes continues to the login; No or closing the popup leaves the form as is with nothing
         * running, so the user can edit and try again.
         */
        private DialogInterface.OnDismissListener confirmPracticePopup_OnDismissListener() {
            return new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    try {
                        if (PopupManager.isResponsePositive()) {
                            LogUtil.logInformation(TAG, _hashCode + "onDismiss(): User pressed Yes.");
                            updatePracticeNameIfNeeded();
                            startUserLoginTask();
                        } else {
                            LogUtil.logInformation(TAG, _hashCode + "onDismiss(): User pressed No or closed the popup without answering.");
                        }
                    } catch (Exception e) {
                        LogUtil.logException(TAG, _hashCode + "onDismiss(): Error handling response from ConfirmPractice popup - " + e.getMessage(), e);
                    }
                }
            };
        }

        private void updatePracticeNameIfNeeded() {
            // Update practice name box with actual practice name so it matches the practice name used to save Realm data (to avoid problems with duplicates and case)
            String enteredPracticeName = _practiceNameView.getText().toString();
            if (!enteredPracticeName.equals(_practiceName)) {
                if (App.LogToConsole)
                    Log.d(TAG, _hashCode + "updatePracticeNameIfNeeded: Updating practice name view with actual practice name");
                _practiceNameView.setText(_practiceName);
            }
        }

        /**
         * The spinner is shown again because onPostExecute hid it, and the login runs with the
         * possibly corrected practice name plus the email, password and refresh choice captured at
         * the start.
         */
        private void startUserLoginTask() {
            // Login user
            _progressAnimator.showProgress(true);
            _userLoginTask = new UserLoginTask(_practiceName, _email, _password, _shouldRefresh);
            _userLoginTask.execute((Void) null);
        }

        @Override
        protected void onCancelled() {
            LogUtil.logInformation(MWLogSubType.Background, TAG, _hashCode + "onCancelled");
            _checkPracticeTask = null;
            _progressAnimator.showProgress(false);
        }
    }

    /**
     * Represents an asynchronous task that looks up the practice name
     * by the device's public IP.
     */
    private class FindPracticeNameByIPTask extends AsyncTask<Void, Void, String> {

        private final String TAG = LogUtil.makeTag(getClass());
        private final String _hashCode = LogUtil.makeHashCode(this);

        @Override
        protected String doInBackground(Void... params) {
            try {
                LogUtil.logInformation(MWLogSubType.Background, TAG, _hashCode + "doInBackground()");

                // No session exists yet, so the action call uses a placeholder token; the server
                // answers from the request itself.
                String token = "no token";
                String action = "get practice name";
                String appName = getString(R.string.internal_app_name);
                String deviceName = Build.VERSION.RELEASE + " API " + Build.VERSION.SDK_INT + ", Manufacturer = " + Build.MANUFACTURER + ", Brand = " + Build.BRAND + ", Model = " + Build.MODEL;
                String extraData = DeviceUtil.getFriendlyName();

                // Fields are joined with "_-_", the same separator the reset tasks use for their
                // requests and responses.
                String data = String.format("%s_-_%s_-_%s", appName, deviceName, extraData);
                String practiceName = WebServiceUtil.callPerformAction(token, action, data);

                // Empty answers and "Error :" replies count as no match; this lookup never reports
                // an error to the user.
                if (TextUtils.isEmpty(practiceName) || practiceName.startsWith("Error :"))
                    return null;
                else
                    return practiceName;
            } catch (Exception e) {
                LogUtil.logException(TAG, _hashCode + "doInBackground(): Error finding practice name by IP before login - " + e.getMessage(), e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(final String practiceName) {
            LogUtil.logInformation(MWLogSubType.Background, TAG, _hashCode + "onPostExecute()");
            try {
                _findPracticeNameByIPTask = null;
                // Fills the practice field only when the user has still typed nothing in practice
                // or email, so typing during the request is never overwritten. It is skipped if
                // the activity is finishing.
                if (practiceName != null && TextUtils.isEmpty(_practiceNameView.getText().toString()) && TextUtils.isEmpty(_emailView.getText().toString()) && !_thisActivity.isFinishing()) {
                    LogUtil.logInformation(TAG, _hashCode + "onPostExecute(): Updating practice name view with practice name looked up by IP.  PracticeName='" + practiceName + "'");
                    _practiceNameView.setText(practiceName);
                }
            } catch (Exception e) {
                LogUtil.logException(TAG, _hashCode + "onPostExecute(): Error handling result of practice name lookup - " + e.getMessage(), e);
            }
        }

        @Override
        protected void onCancelled() {
            LogUtil.logInformation(MWLogSubType.Background, TAG, _hashCode + "onCancelled");
            _checkPracticeTask = null;
        }
    }

    /**
     * Represents an asynchronous task that sets the user's new password
     * after a verified password reset.
     */
    private class SetNewPasswordRequestTask extends AsyncTask<Void, Void, String> {

        /**
         * Last step of the reset flow: it sends the verified code and the new password, then tells
         * the user to log in with the new password or shows the server's failure text.
         */
        private final String TAG = LogUtil.makeTag(getClass());
        private final String _hashCode = LogUtil.makeHashCode(this);

        private final String _practiceName;
        private final String _email;
        private final String _verifyCode;
        private final String _newPassword;

        SetNewPasswordRequestTask(String practiceName, String email, String verifyCode, String password) {
            _practiceName = practiceName;
            _email = email;
            _verifyCode = verifyCode;
            _newPassword = password;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                LogUtil.logInformation(MWLogSubType.Background, TAG, _hashCode + "doInBackground()");

                String token = "no token";
                String action = "reset password with new password";
                String appName = getString(R.string.internal_app_name);
                String deviceName = Build.VERSION.RELEASE + " API " + Build.VERSION.SDK_INT + ", Manufacturer = " + Build.MANUFACTURER + ", Brand = " + Build.BRAND + ", Model = " + Build.MODEL;
                String extraData = DeviceUtil.getFriendlyName();

                // Same "_-_" layout as the verify request, with the new password appended as the
                // seventh field.
                String data = String.format("%s_-_%s_-_%s_-_%s_-_%s_-_%s_-_%s", _practiceName, _email, appName, deviceName, extraData, _verifyCode, _newPassword);

                return WebServiceUtil.callPerformAction(token, action, data);
            } catch (Exception e) {
                LogUtil.logException(TAG, _hashCode + "doInBackground(): Error setting new password - " + e.getMessage(), e);
                return "Internal Error - " + e.getMessage();
            }
        }


        @Override
        protected void onPostExecute(final String response) {
            LogUtil.logInformation(MWLogSubType.Background, TAG, _hashCode + "onPostExecute()");
            // The spinner is hidden first, outside the try, so it goes away even if handling the
            // response throws.
            _progressAnimator.showProgress(false);
            try {
                _setNewPasswordRequestTask = null;
                String[] split = response != null ? response.split("_-_") : null;
                // A success reply looks like "Success..._-_message" and needs at least two parts;
                // on success the password field is emptied for the new password.
                if (!TextUtils.isEmpty(response) && split.length >= 2 && split[0].startsWith("Success")) {
                    PopupManager.initialize("Set New Password Succeeded",
                            "Please login with your new password",
                            null, "OK");
                    _passwordView.setText("");
                    PopupManager.show(_thisActivity);
                } else {
                    // A timeout gets a retry message; any other failure shows the server's text
                    // after the first separator, or "Unknown failure" if there is none.
                    if (split != null && split.length > 0 && split[0].contains("The request timed out")) {
                        PopupManager.initialize("Set New Password Failed",
                                "The request took too long to respond.  Please try again.",
                                null, "OK");
                        PopupManager.show(_thisActivity);
                    } else {
                        PopupManager.initialize("Set New Password failed",
                                split != null && split.length > 1 ? split[1] : "Unknown failure",
                                null, "OK");
                        PopupManager.show(_thisActivity);
                    }

                    if (response != null)
                        LogUtil.logInformation(TAG, response);
                }
            } catch (Exception e) {
                LogUtil.logException(TAG, _hashCode + "onPostExecute(): Error handling result of Set New Password - " + e.getMessage(), e);
            }
        }

        @Override
        protected void onCancelled() {
            _progressAnimator.showProgress(false);
            LogUtil.logInformation(MWLogSubType.Background, TAG, _hashCode + "onCancelled");
            _setNewPasswordRequestTask = null;
        }
    }

    /**
     * Represents an asynchronous task that verifies the password reset code
     * and then prompts for a new password.
     */
    private class ResetPasswordVerifyCodeRequestTask extends AsyncTask<Void, Void, String> {

        /**
         * Second step of the reset flow: it checks the emailed code with the server and, on
         * success, asks for the new password in a dialog before starting
         * SetNewPasswordRequestTask.
         */
        private final String TAG = LogUtil.makeTag(getClass());
        private final String _hashCode = LogUtil.makeHashCode(this);

        private final String _practiceName;
        private final String _email;
        private final String _verifyCode;

        ResetPasswordVerifyCodeRequestTask(String practiceName, String email, String verifyCode) {
            _practiceName = practiceName;
            _email = email;
            _verifyCode = verifyCode;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                LogUtil.logInformation(MWLogSubType.Background, TAG, _hashCode + "doInBackground()");

                String token = "no token";
                String action = "reset password verify code";
                String appName = getString(R.string.internal_app_name);
                String deviceName = Build.VERSION.RELEASE + " API " + Build.VERSION.SDK_INT + ", Manufacturer = " + Build.MANUFACTURER + ", Brand = " + Build.BRAND + ", Model = " + Build.MODEL;
                String extraData = DeviceUtil.getFriendlyName();

                // Same layout as the reset request, with the typed verification code appended as
                // the sixth field.
                String data = String.format("%s_-_%s_-_%s_-_%s_-_%s_-_%s", _practiceName, _email, appName, deviceName, extraData, _verifyCode);

                return WebServiceUtil.callPerformAction(token, action, data);
            } catch (Exception e) {
                LogUtil.logException(TAG, _hashCode + "doInBackground(): Error verifying reset password code - " + e.getMessage(), e);
                return "Internal Error - " + e.getMessage();
            }
        }


        @Override
        protected void onPostExecute(final String response) {
            LogUtil.logInformation(MWLogSubType.Background, TAG, _hashCode + "onPostExecute()");
            _progressAnimator.showProgress(false);
            try {
                _resetPasswordVerifyCodeRequestTask = null;
                String[] split = response != null ? response.split("_-_") : null;
                // Same success format as the other reset replies: a "Success" first part and at
                // least two parts in total.
                if (!TextUtils.isEmpty(response) && split.length >= 2 && split[0].startsWith("Success")) {
                    // display an input dialog for password
                    AlertDialog.Builder builder = new AlertDialog.Builder(_thisActivity);
                    builder.setTitle("Reset Password");
                    builder.setMessage("Enter your new password below. A minimum of eight characters is required. Include at least one number and one letter.");

                    final LinearLayout layout = new LinearLayout(_thisActivity);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    final EditText input = new EditText(_thisActivity);
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    input.setHint("password");
                    layout.addView(input);
                    final EditText confirmPasswordTxt = new EditText(_thisActivity);
                    confirmPasswordTxt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    confirmPasswordTxt.setHint("confirm password");
                    layout.addView(confirmPasswordTxt);
                    builder.setView(layout);

                    // Not cancelable, so the dialog can be left only through Done, after
                    // validation, or through Cancel.
                    builder.setCancelable(false);
                    builder.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Replaced after show() so the dialog stays open on invalid input
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    final AlertDialog dialog = builder.create();
                    dialog.show();

                    // validate the input before closing the dialog
                    Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    // getButton returns the button only after show(). This listener replaces the
                    // default handler, so a click no longer closes the dialog until the input
                    // passes the checks.
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String newPassword = input.getText().toString();
                            String confirmPassword = confirmPasswordTxt.getText().toString();
                            // Length is checked first. "abc" fails with the length error;
                            // "abcd1234" with a different confirmation fails on the confirm field;
                            // only a matching pair of 8 or more characters is sent.
                            if (newPassword.length() < 8) {
                                input.setError("a minimum of 8 characters are required");
                                return;
                            } else if (!newPassword.equals(confirmPassword)) {
                                confirmPasswordTxt.setError("passwords to not match");
                                return;
                            }

                            _progressAnimator.showProgress(true);
                            _setNewPasswordRequestTask = new SetNewPasswordRequestTask(_practiceName, _email, _verifyCode, newPassword);
                            _setNewPasswordRequestTask.execute();
                            // The dialog closes only after the request has started, which keeps
                            // the verified code, practice and email with the new task.
                            dialog.dismiss();
                        }
                    });
                } else {
                    if (split != null && split.length > 0 && split[0].contains("The request timed out")) {
                        PopupManager.initialize("Reset Password Verify Code failed",
                                "The request took too long to respond.  Please try again.",
                                null, "OK");
                        PopupManager.show(_thisActivity);
                    } else {
                        PopupManager.initialize("Reset Password Verify Code failed",
                                split != null && split.length > 1 ? split[1] : "Unknown failure",
                                null, "OK");
                        PopupManager.show(_thisActivity);
                    }

                    if (response != null)
                        LogUtil.logInformation(TAG, response);
                }
            } catch (Exception e) {
                LogUtil.logException(TAG, _hashCode + "onPostExecute(): Error handling result of verify reset password code - " + e.getMessage(), e);
            }
        }

        @Override
        protected void onCancelled() {
            _progressAnimator.showProgress(false);
            LogUtil.logInformation(MWLogSubType.Background, TAG, _hashCode + "onCancelled");
            _resetPasswordVerifyCodeRequestTask = null;
        }
    }

    /**
     * Represents an asynchronous Reset Password Request task that asks the
     * server to send a verification code.
     */
    private class ResetPasswordRequestTask extends AsyncTask<Void, Void, String> {

        /**
         * First step of the reset flow, started from the reset button or from a "T??" login: it
         * asks the server to send a verification code and then shows a dialog for entering it.
         */
        private final String TAG = LogUtil.makeTag(getClass());
        private final String _hashCode = LogUtil.makeHashCode(this);

        private final String _practiceName;
        private final String _email;

        ResetPasswordRequestTask(String practiceName, String email) {
            _practiceName = practiceName;
            _email = email;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                LogUtil.logInformation(MWLogSubType.Background, TAG, _hashCode + "doInBackground()");

                String token = "no token";
                String action = "reset client password";
                String appName = getString(R.string.internal_app_name);
                String deviceName = Build.VERSION.RELEASE + " API " + Build.VERSION.SDK_INT + ", Manufacturer = " + Build.MANUFACTURER + ", Brand = " + Build.BRAND + ", Model = " + Build.MODEL;
                String extraData = DeviceUtil.getFriendlyName();

                // Five "_-_" separated fields: practice, email, app name, device description and
                // friendly device name.
                String data = String.format("%s_-_%s_-_%s_-_%s_-_%s", _practiceName, _email, appName, deviceName, extraData);

                return WebServiceUtil.callPerformAction(token, action, data);
            } catch (Exception e) {
                LogUtil.logException(TAG, _hashCode + "doInBackground(): Error calling reset password - " + e.getMessage(), e);
                return "Internal Error - " + e.getMessage();
            }
        }


        @Override
        protected void onPostExecute(final String response) {
            LogUtil.logInformation(MWLogSubType.Background, TAG, _hashCode + "onPostExecute()");
            _progressAnimator.showProgress(false);
            try {
                _resetPasswordRequestTask = null;
                String[] split = response != null ? response.split("_-_") : null;
                // On success the second part of the reply is used as the dialog's message, which
                // tells the user where the code was sent.
                if (!TextUtils.isEmpty(response) && split.length >= 2 && split[0].startsWith("Success")) {
                    String message = split[1];

                    AlertDialog.Builder builder = new AlertDialog.Builder(_thisActivity);
                    builder.setMessage(message);

                    // Set up the input
                    final EditText input = new EditText(_thisActivity);
                    // Plain text input for the verification code
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                    builder.setView(input);

                    // Set up the buttons
                    builder.setPositiveButton("Verify", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Verify uses the default button handling, so the dialog closes and
                            // the typed code goes, with this task's practice and email, to the
                            // verify step as typed.
                            String verifyCode = input.getText().toString();

                            _progressAnimator.showProgress(true);
                            _resetPasswordVerifyCodeRequestTask = new ResetPasswordVerifyCodeRequestTask(_practiceName, _email, verifyCode);
                            _resetPasswordVerifyCodeRequestTask.execute();
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    // The Builder creates and shows the dialog in one call; no reference is kept,
                    // because both buttons close it.
                    builder.show();

                } else {
                    if (split != null && split.length > 0 && split[0].contains("The request timed out")) {
                        PopupManager.initialize("Reset Password Request failed",
                                "The request took too long to respond.  Please try again.",
                                null, "OK");
                        PopupManager.show(_thisActivity);
                    } else {
                        PopupManager.initialize("Reset Password Request failed",
                                split != null && split.length > 1 ? split[1] : "Unknown failure",
                                null, "OK");
                        PopupManager.show(_thisActivity);
                    }

                    if (response != null)
                        LogUtil.logInformation(TAG, response);
                }
            } catch (Exception e) {
                LogUtil.logException(TAG, _hashCode + "onPostExecute(): Error handling result of practice name lookup - " + e.getMessage(), e);
            }
        }

        @Override
        protected void onCancelled() {
            _progressAnimator.showProgress(false);
            LogUtil.logInformation(MWLogSubType.Background, TAG, _hashCode + "onCancelled");
            _resetPasswordRequestTask = null;
        }
    }

    /**
     * Turns a long press on the toolbar title into showing the advanced options; it is fed by the
     * title's touch listener in initToolbar.
     */
    class ToolbarGestureListener extends GestureDetector.SimpleOnGestureListener {
        private final String TAG = LogUtil.makeTag(getClass());

        @Override
        public void onLongPress(MotionEvent event) {
            if (App.LogToConsole)
                Log.d(TAG, LoginActivity.this._hashCode + "onLongPress(): " + event.toString());
            showAdvancedOptions();
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // Returning true from onDown lets the detector keep tracking the gesture, which is
            // needed for onLongPress to fire.
            return true;
        }
    }
//endregion
}
