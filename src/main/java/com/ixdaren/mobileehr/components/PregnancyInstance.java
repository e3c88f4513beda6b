package com.ixdaren.mobileehr.components;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.HandlesDirtyState;
import com.ixdaren.mobileehr.common.HandlesError;
import com.ixdaren.mobileehr.common.HandlesFetusActions;
import com.ixdaren.mobileehr.common.HandlesProgress;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.communications.Broadcaster;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.dataaccess.ManagedObjectContext;
import com.ixdaren.mobileehr.dto.Frame;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.utilities.ColorHelper;
import com.ixdaren.mobileehr.utilities.DeviceUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.PregnancyUtil;
import com.ixdaren.mobileehr.utilities.QuestionHelper;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import com.ixdaren.mobileehr.utilities.UIHelper;
import com.ixdaren.mobileehr.utilities.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * A form for viewing or editing a past pregnancy
 */
public class PregnancyInstance  extends DialogFragment implements HandlesDirtyState, HandlesError, HandlesFetusActions {

    private final static String TAG = LogUtil.makeTag(PregnancyInstance.class);
    private final String _hashCode = LogUtil.makeHashCode(this);

    // The argument names for this fragment
    private class Argument {
        static final String PREGNANCY_ANSWER_GROUP_ID = "pregnancyAnswerGroupID";
        static final String PREGNANCY_NUMBER = "pregnancyNumber";
        static final String IS_NEW = "isNew";
    }

    private LinearLayout _mainPanel;
    private NestedScrollView _scrollView;
    private AnswerGroup _pregnancyAnswerGroup;
    private HandlesError _parentErrorHandler;
    private HandlesProgress _progressHandler;
    /**
     * This is not final because outcomeChanged() replaces the helper when the complications view
     * is removed.
     */
    private QuestionHelper _helper = new QuestionHelper(this, this);
    private final UIHelper _uiHelper = new UIHelper(this);
    private boolean _isDirty = false;
    private boolean _loading = false;
    private int _pregnancyNumber;
    private TextView _fetusLabel;
    private MWSpinner _fetusCountCombo;
    /**
     * The order matters: position + 1 is the number of fetuses.
     */
    private final String[] _fetusCountValues = {"Single", "Twins", "Triplets", "Quadruplets"};
    private final List<FetusView> _fetusViews = new ArrayList<>();
    /**
     * This mirrors _fetusViews.size(); every add and remove updates both.
     */
    private int _lastFetusCount;
    private FragmentActivity _fragmentActivity;
    private ViewGroup _pregnancyCommentsView = null;
    /**
     * This is kept in a field because the dismiss listener reads the user's answer from it.
     */
    private Popup _deletePopup = null;
    private List<DialogInterface.OnDismissListener> _onDismissListeners;


    /**
     * Loads a new instance of the {@link PregnancyInstance} class.
     * @param answerGroupId Id of the answerGroup.
     * @param pregnancyNumber Number of the pregnancy.
     * @param isNew Is this a new or existing view.
     * @return a new instance of {@link PregnancyInstance}
     */
    public static PregnancyInstance newInstance(final long answerGroupId, final int pregnancyNumber, final boolean isNew) {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, "newInstance()");
        final PregnancyInstance fragment = new PregnancyInstance();

        final Bundle args = new Bundle();
        args.putLong(Argument.PREGNANCY_ANSWER_GROUP_ID, answerGroupId);
        args.putInt(Argument.PREGNANCY_NUMBER, pregnancyNumber);
        args.putBoolean(Argument.IS_NEW, isNew);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Initial setup for the Pregnancy instance..
     * @param activity the current activity.
     */
    @Override
    public void onAttach(final Context activity) {
        if (App.LogToConsole)  Log.d(TAG, _hashCode + "onAttach()");
        super.onAttach(activity);

        // The activity is needed for the error and progress handlers and for the fragment manager
        // used by the delete popup.
        _fragmentActivity = getActivity();
        if (_fragmentActivity == null) {
            throw new ActivityNotFoundException("Parent Activity of this DialogFragment was not found");
        }

        try {
            // A failed cast is rethrown with a message naming the interface the activity lacks.
            _parentErrorHandler = (HandlesError)_fragmentActivity;
        } catch (final ClassCastException cce) {
            throw new ClassCastException(_fragmentActivity.toString() + " must implement HandlesError interface");
        }

        try {
            _progressHandler = (HandlesProgress)_fragmentActivity;
        } catch (final ClassCastException cce) {
            throw new ClassCastException(_fragmentActivity.toString() + " must implement HandlesProgress interface");
        }
    }

    /**
     * Overrides the normal style for this view to allow the view to resize properly with virtual keyboard.
     * @param savedInstanceState saved state from a previous execution.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onCreate()");
        super.onCreate(savedInstanceState);

        // A full app theme without a title lets the dialog fill the screen and resize with the
        // keyboard.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme);
    }

    /**
     * Added ability to control keyboard functionality and load pregnancy data.
     * @param inflater the inflater object.
     * @param container the ViewGroup containing the current view.
     * @param savedInstanceState saved state from a previous execution.
     * @return The resource view for the pregnancy instance, or null if it could not be created
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onCreateView()");
        View view =null;

        try {
            loadArguments();
            view = inflater.inflate(R.layout.fragment_pregnancy_instance, container, false);
            keepHeaderViewOnScreenWhenVirtualKeyboardAppears();
            _scrollView = (NestedScrollView)view.findViewById(R.id.pregnancy_instance_scrollview);
            _mainPanel = (LinearLayout)view.findViewById(R.id.pregnancy_instance_main_panel);
            initTitle(view);
            initTopButtons(view);
            PregnancyUtil.UpdateGTPAL = true;
        } catch (final Exception e) {
            handleError("Error creating pregnancy instance view.", e, TAG, "onCreateView()");
            // Dismissing from inside onCreateView() is deferred until the method returns.
            new Handler().post(new Runnable() {  // Post a handler to call the dismiss() method
                // after this method ends as a way
                // to ignore this error and close this fragment
                @Override
                public void run() {
                    LogUtil.logInformation(MWLogSubType.Tab,TAG, _hashCode + "calling dismiss() due to exception during onCreateView()");
                    PregnancyInstance.this.dismiss();
                }
            });
            // Returning null leaves the dialog with no content until the posted dismiss runs.
            return null;
        }

        return view;
    }

    /**
     * Generic override of android onActivityCreated method to print log messages.
     * @param savedInstanceState saved state from a previous execution.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Generic override of android onViewStateRestored method to print log messages.
     * @param savedInstanceState saved state from a previous execution.
     */
    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onViewStateRestored()");
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Generic override of android onActivityResult method to print log messages.
     * @param requestCode  The integer request code originally supplied to startActivityForResult(),
     * allowing you to identify who this result came from.
     * @param resultCode The integer result code returned by the child activity through its setResult().
     * @param data An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onActivityResult()");
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Generic override of android onStart method to print log messages.
     */
    @Override
    public void onStart() {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onStart()");
        super.onStart();
    }

    /**
     * Loads the pregnancy data from the currently set answerGroup.
     */
    @Override
    public void onResume() {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onResume()");
        super.onResume();
        try {
            // onResume rebuilds the whole panel. The old views, the list and the count must be
            // cleared first, or the fetuses would be duplicated and _lastFetusCount would no
            // longer match _fetusViews.
            _mainPanel.removeAllViews();
            _fetusViews.clear();
            _lastFetusCount = 0;
            // The complications view was removed with the panel, so it is dropped here and
            // loadComplications() can build it again.
            _pregnancyCommentsView = null;
            _helper = new QuestionHelper(this, this);
            // The selection panel is added before loadData() so it stays the first child of the
            // main panel, above the fetus views.
            initNumberOfFetusesSelectionPanel();
            loadData();
        }
        catch (Exception e) {
            handleError("Error displaying past pregnancy instance", e, TAG, _hashCode + "onResume()");
            closeView();
        }
    }

    /**
     * Generic override of android onPause method to print log messages.
     */
    @Override
    public void onPause() {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onPause()");
        super.onPause();
    }

    /**
     * Generic override of android onStop method to print log messages.
     */
    @Override
    public void onStop() {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onStop()");
        super.onStop();
    }

    /**
     * Generic override of android onDestroyView method to print log messages.
     */
    @Override
    public void onDestroyView() {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onDestroyView()");
        super.onDestroyView();
    }

    /**
     * Prints a log message and saves the pregnancy data locally.
     * @param outState Bundle in which to place your saved state.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
        // Pending edits are written to the local context whenever the fragment state is saved,
        // e.g. when the app goes to the background.
        saveLocally();
    }

    /**
     * Generic override of android onDestroy method to print log messages.
     */
    @Override
    public void onDestroy() {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onDestroy()");
        super.onDestroy();
    }

    /**
     * Generic override of android onDetach method to print log messages.
     */
    @Override
    public void onDetach() {
        if (App.LogToConsole)  Log.d(TAG, _hashCode + "onDetach()");
        super.onDetach();
    }


    /**
     * Loads the arguments passed to the pregnancy instance.
     * See the Argument class for a list of the possible arguments.
     */
    private void loadArguments() {
        // Without arguments the fragment cannot know which pregnancy to show; the exception is
        // caught in onCreateView(), which dismisses the fragment.
        if (null == getArguments()) {
            throw new RuntimeException("getArguments() returned null");
        }

        // Retrieve the pregnancyAnswerGroupID argument
        final long answerGroupId = getArguments().getLong(Argument.PREGNANCY_ANSWER_GROUP_ID);
        _pregnancyAnswerGroup = QuestionUtility.getAnswerGroupByID(answerGroupId);

        // Retrieve the pregnancy number argument
        _pregnancyNumber = getArguments().getInt(Argument.PREGNANCY_NUMBER);

        final boolean isNew = getArguments().getBoolean(Argument.IS_NEW);
        // A new pregnancy starts dirty so that closing it saves it even if nothing was edited.
        if (isNew) _isDirty = true;

        LogUtil.logInformation(MWLogSubType.Tab, TAG, _hashCode + "loadArguments(): pregnancyAnswerGroupID=" + answerGroupId + ", _pregnancyNumber=" + _pregnancyNumber + ", isNew=" + isNew);
    }

    /**
     * Sets the dialog's window to resize when a virtual keyboard pops up, so that the header
     * stays on the screen.
     */
    private void keepHeaderViewOnScreenWhenVirtualKeyboardAppears() {
        // getDialog() is used before any null check, so a missing dialog throws inside
        // onCreateView() and takes its error path.
        Window w=getDialog().getWindow();
        if (null == w) {
            LogUtil.logWarning(TAG, _hashCode + "keepHeaderViewOnScreenWhenVirtualKeyboardAppears(): WARNING - Could not set soft input mode because dialog's window is null");
        } else {
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }


    /**
     * Initializes the title text for the view.
     * @param view the resource view.
     */
    private void initTitle(final View view) {
        final String pregnancyNumberString = Util.getNumberString(_pregnancyNumber);
        final TextView titleTextView = (TextView)view.findViewById(R.id.pregnancy_instance_title);
        titleTextView.setText(String.format("%s Pregnancy", pregnancyNumberString));
    }

    /**
     * Initializes the Done button and delete button and attaches the appropriate listeners.
     * @param view the resource view.
     */
    private void initTopButtons(final View view) {
        Button button = (Button) view.findViewById(R.id.pregnancy_instance_doneButton);
        UIHelper.changeToUnselectedAppearance(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (canCloseView()) closeView();
                else {
                    LogUtil.logInformation(TAG, _hashCode + "onClick() of Done button: canCloseView() returned false");
                }
            }
        });

        button = (Button) view.findViewById(R.id.pregnancy_instance_deleteButton);
        UIHelper.changeToUnselectedAppearance(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                //  Display a popup message box asking if they are sure they want to delete this pregnancy
                _deletePopup = Popup.newInstance(getString(R.string.Warning),
                        getString(R.string.DeletePopup_confirm_delete_pregnancy),
                        getString(R.string.Cancel),
                        getString(R.string.Yes));
                _deletePopup.addOnDismissListener(makeDeletePopup_OnDismissListener());
                LogUtil.logInformation(TAG, ": Delete button clicked.  Displaying popup, title='" + _deletePopup.getTitle() + "', message='" + _deletePopup.getMessage() + "'");
                _deletePopup.show(_fragmentActivity.getSupportFragmentManager(), "DeletePopup DialogFragment");
            }
        });
    }


    /**
     * Closes the view.
     */
    private void closeView() {
        LogUtil.logInformation(TAG, _hashCode + "closeView()");

        if (_isDirty) {   // If any data needs to be saved, save it and reload the page afterwards
            // The after-save action is set before save() so that the save sees it.
            App.ActionAfterSave = App.AfterSaveAction.RELOAD_PAGE;
            save();
        }
        // dismiss() runs whether or not the save succeeded, because save() handles its own errors.
        dismiss();
    }


    /*
        This method creates and displays the "# of Fetuses in X Pregnancy (single or twins, etc)" panel.
     */
    private void initNumberOfFetusesSelectionPanel() {
        try {
            final ViewGroup titlePanel = new FlowLayout(getContext());
            titlePanel.setTag("selectionPanel");
            // This text is a placeholder; loadData() replaces it with the actual pregnancy number.
            _fetusLabel = UIHelper.createLabel("# of Fetuses in 1st Pregnancy",
                    new Frame(0, 0, 241, 21),
                    titlePanel, 16, Integer.valueOf(ColorHelper.getHeading1Color()));
            _fetusLabel.setTypeface(Typeface.DEFAULT_BOLD);

            final Question numberOfFetusesQuestion = QuestionUtility.getQuestionByName("number of fetuses","Pregnancy");
           // These options must stay in the same order as _fetusCountValues, because
           // setSelection() maps a value's position to a fetus count.
           _fetusCountCombo = _uiHelper.createCombo(titlePanel, 0, 0, 110, 30, "Single,Twins,Triplets,Quadruplets",
                    numberOfFetusesQuestion, false, null);

            _mainPanel.addView(titlePanel);
            UIHelper.setLayoutMarginsInDip(titlePanel, 8, 8, 8, 8);

        } catch (final Exception e) {
            LogUtil.logException(TAG, "initNumberOfFetusesSelectionPanel(): Error - " + e.getMessage(), e);
        }
    }

    /**
     * Determines whether the view can be closed. Currently always allowed.
     * @return true if the view can be closed.
     */
    private boolean canCloseView() {
        LogUtil.logInformation(TAG, _hashCode + "canCloseView(): Closing pregnancy view");
        return true;
    }


    /*
       This method makes the delete popup's dismiss listener, which deletes the pregnancy
       if the user confirmed the deletion.
    */
    private DialogInterface.OnDismissListener makeDeletePopup_OnDismissListener() {
        return new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialogInterface) {
                try {
                    // The listener runs on every dismissal of the popup; only a positive answer
                    // deletes the pregnancy.
                    if (_deletePopup.isResponsePositive()) {
                        LogUtil.logInformation(MWLogSubType.Tab, TAG, "Deleting pregnancy instance " + _pregnancyAnswerGroup.uniqueID);
                        ManagedObjectContext.deleteAnswerGroup(_pregnancyAnswerGroup);
                        DataLayerHelper.saveContext();
                        Broadcaster.sendReloadPageBroadcast();
                        // Dismissal comes after the save and reload broadcast. If either throws,
                        // the form stays open and the error goes to the parent handler.
                        dismiss();
                    }
                } catch (Exception ex) {
                    _parentErrorHandler.handleError("Error handling delete request", ex, TAG, _hashCode + "makeDeletePopup_OnDismissListener()");
                }
            }
        };
    }


    private void saveLocally() {
        try {
            LogUtil.logInformation(MWLogSubType.Save, TAG, _hashCode + "saveLocally()");

            // A clean form writes nothing, not even the fetus views.
            if (! _isDirty) return;  // Nothing to do

            LogUtil.logInformation(TAG, _hashCode + "saveLocally(): saving pregnancy " + _pregnancyAnswerGroup.uniqueID);

            for (final FetusView fetusView : _fetusViews) {
                fetusView.saveLocally();
            }

            // PregnancyDetails answers exist on screen only while the complications view is built.
            if (_pregnancyCommentsView != null) {
                _helper.saveQuestionGroupData("PregnancyDetails", _pregnancyAnswerGroup, null);
            }

            DataLayerHelper.saveContext();

        } catch (final Exception e) {
            handleError("Error saving pregnancy instance", e, TAG, _hashCode + "saveLocally()");
        }
    }

    /**
     * Commands all active questions in the visit instance to save themselves.
     */
    private void save() {
        try {
            LogUtil.logInformation(MWLogSubType.Save, TAG, _hashCode + "save()");
            if (_isDirty) {
                LogUtil.logInformation(TAG, _hashCode + "save(): saving pregnancy " + _pregnancyAnswerGroup.uniqueID);

                DataLayerHelper.saveNextLoginActivity("MainActivity"); //This allows the Main activity to be loaded
                for (final FetusView fetusView : _fetusViews) {
                    fetusView.save();
                }

                // This check runs after each fetus view has saved, so the count reflects the
                // answer groups those saves left behind.
                if ((_pregnancyAnswerGroup.answerGroups.size() == 0) ||
                        ((_pregnancyAnswerGroup.answerGroups.size() == 1) && (getComplicationsGroup() != null))) {
                        // A pregnancy without child answer groups, or whose only child answer group is the
                        // complications group, has no fetuses and is deleted.

                    ManagedObjectContext.deleteAnswerGroup(_pregnancyAnswerGroup);
                    LogUtil.logInformation(TAG, _hashCode
                            + "save(): deleting pregnancy " + _pregnancyAnswerGroup.uniqueID);
                } else if (_pregnancyCommentsView != null) {
                    _helper.saveQuestionGroupData("PregnancyDetails", _pregnancyAnswerGroup, null);
                }

                DataLayerHelper.saveContext();
            }

            // This runs even when nothing was dirty; the dirty flag is passed along and then
            // cleared.
            DataLayerHelper.saveImpl(_isDirty, _progressHandler, this);
            setDirtyState(false);

        } catch (Exception e) {
            handleError("Error saving pregnancy instance", e, TAG, _hashCode + "save()");
        }
    }


    /**
     * Prints a log message indicating the pregnancy number then calls loadFetus on each AnswerGroup
     * in the pregnancy AnswerGroup. If there is a birth AnswerGroup, the loadComplications method
     * is called to load any complications from the pregnancy.
     */
    private void loadData() {
        LogUtil.logInformation(TAG, _hashCode + "loadData(): _pregnancyNumber=" + _pregnancyNumber);
        // While _loading is true, setDirtyState() ignores every call and setSelection() returns
        // early. Controls that fire while being populated therefore do not count as edits or
        // change the fetus count.
        _loading = true;
        boolean mustLoadComplications = false;
        for (final AnswerGroup fetusAnswerGroup : _pregnancyAnswerGroup.answerGroups)  {
            // The "PregnancyDetails" group holds the complications, not a fetus, so it must not
            // become a FetusView.
            if (fetusAnswerGroup.questionGroupObj.groupName.equals("PregnancyDetails")) continue;

            loadFetus(fetusAnswerGroup);
            // The match is on a substring, so any group whose name contains "Birth" makes the
            // complications section appear.
            if (fetusAnswerGroup.questionGroupObj.groupName.contains("Birth")) mustLoadComplications = true;
        }
        // A pregnancy with no fetus groups still gets one blank fetus view. This also keeps
        // _lastFetusCount above zero for the combo lookup below.
        if (_lastFetusCount == 0) loadFetus(null);
        if (mustLoadComplications) loadComplications(_pregnancyAnswerGroup, false);

        final String pregnancyNumberString = Util.getNumberString(_pregnancyNumber);
        _fetusLabel.setText(String.format("# of Fetuses in %s Pregnancy", pregnancyNumberString));
        Dialog dialog = getDialog();
        dialog.setTitle("PregnancyInstance");
        final String selectedValue;
        if (_lastFetusCount > _fetusCountValues.length)  selectedValue = "Many";
        else selectedValue= _fetusCountValues[_lastFetusCount - 1];
        UIHelper.setComboValue(_fetusCountCombo, selectedValue);

        // A completely new pregnancy is marked dirty so that it gets saved.
        if (_pregnancyAnswerGroup.answerGroups == null || _pregnancyAnswerGroup.answerGroups.size() == 0) setDirtyState(true);
        else setDirtyState(false);

        _loading = false;
    }

    /**
     * Prints a log message indicating the AnswerGroup for the loaded fetus and creates a new FetusView object.
     * The fetusAnswerGroup, the loading pregnancy AnswerGroup, and the current fetus number are all set in the new FetusView.
     * The new FetusView object is then added to the local fetusViews list, and the main panel. Finally, the fetus count is increased
     * and the new FetusView object loads its data.
     * @param fetusAnswerGroup Group to be turned into a fetus and added to the fetusViews list.
     */
    private void loadFetus(final AnswerGroup fetusAnswerGroup) {   // If a fetusAnswerGroup is supplied it is a fetus that needs to be loaded, and if it is
        // null, a new blank fetus is added
        LogUtil.logInformation(MWLogSubType.Tab, TAG, _hashCode + "loadFetus(): fetus number=" + (_lastFetusCount + 1) + ", fetus=" + fetusAnswerGroup);

        final FetusView newFetusView = new FetusView(this, this, this, getContext());
        newFetusView.Fetus = fetusAnswerGroup;
        newFetusView.Pregnancy = _pregnancyAnswerGroup;
        // Fetus numbers are 1-based and follow the order the views were added.
        newFetusView.FetusNumber = _lastFetusCount + 1;

        _fetusViews.add(newFetusView);
        _mainPanel.addView(newFetusView);
        _lastFetusCount++;
        newFetusView.loadData();
    }

    public void addOnDismissListener(final DialogInterface.OnDismissListener onDismissListener) {
        // The listener list is created on first use; onDismiss() handles it still being null.
        if (_onDismissListeners == null) _onDismissListeners = new ArrayList<>();
        _onDismissListeners.add(onDismissListener);
    }

    /**
     * Used to alert all listeners that the view was dismissed
     * @param dialog the dialog to be hidden.
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);

        // Notify all listeners that the view was dismissed
        if (_onDismissListeners!= null) {
            for (final DialogInterface.OnDismissListener listener : _onDismissListeners) {
                listener.onDismiss(dialog);
            }
        }
    }

    /**
     * Sets the dirtyState of the pregnancy.(i.e. if there is something in the pregnancy
     * that needs to be saved vs. a blank view)
     * @param dirtyState True if the state is dirty (i.e. something needs to be saved).
     */
    @Override
    public void setDirtyState(final boolean dirtyState) {
        // Repeated calls with the same value do nothing.
        if (_loading || _isDirty == dirtyState) return;  // No need to do anything
        LogUtil.logInformation(TAG, _hashCode + "setDirtyState(): dirtyState=" + dirtyState);
        _isDirty = dirtyState;
    }


    /**
     * Implements the interface instance that when a stepper is pressed, a rearrange check should
     * be done and layout changed if necessary.
     * @param view the view that needs to respond to the stepper.
     * @return True if successfully completed.
     */
    @Override
    public boolean stepperPressed(final View view) {
        // Stepper presses during helper loading are rejected so that populating values does not
        // trigger a rearrange.
        if (_helper.isLoading()) return false;
        // Check if anything has changed in this Pregnancy view that would necessitate calling the rearrange() method
        final Question question = _helper.getQuestionForControl(view);
        // Only questions with child questions can change which questions are shown, so only they
        // trigger a rearrange.
        if (question != null && (question.childQuestions.size() > 0 || question.childQuestions2.size() > 0)) _helper.triggerRearrange();

        return true;
    }


    /**
     * The method responds to a selection value being changed on the main pane by determining if
     * the number of fetuses has changed and either deleting a fetus from the local fetus list or
     * adding a new fetus to the local fetus list.
     * @param value The raw value selected.
     * @param view the view that needs to respond to the selection.
     */
    @Override
    public void setSelection(final String value, final View view) {
        // Selections coming from multi-select controls are tagged with the MultiSelectHelper class
        // string and are ignored here.
        if (MultiSelectHelper.class.toString().equals(view.getTag())) return;
        if (_helper.isLoading() || _loading) return;

        int newFetusCount = 0;
        // The position in _fetusCountValues plus one is the count, e.g. "Triplets" gives 3. A
        // value not in the array leaves newFetusCount at 0, so every fetus view is removed below.
        for (int index=0; index < _fetusCountValues.length; index++) {
            if (_fetusCountValues[index].equals(value)) {
                newFetusCount = index + 1;
                break;
            }
        }

        if (newFetusCount < _lastFetusCount) {
            // Fetuses have been deleted. Remove them from list of current fetuses, the main panel, fetus count, and delete their answer groups.
            final int removeCount = _lastFetusCount - newFetusCount;
            for (int index = 0; index < removeCount; index++) {
                // Fetuses are removed from the end, so the highest-numbered ones go first and the
                // remaining FetusNumber values stay 1..n.
                final FetusView fetusView = _fetusViews.get(_fetusViews.size() - 1);

                // The answer group is deleted from the context right away, not when the form is
                // saved.
                ManagedObjectContext.deleteAnswerGroup(fetusView.Fetus);
                UIHelper.removeFromParent(fetusView);
                _fetusViews.remove(fetusView);
                _lastFetusCount--;
            }
        } else if (newFetusCount > _lastFetusCount) {
            // Fetuses have been added. Add a new blank fetus to the main panel.
            final int addCount = newFetusCount - _lastFetusCount;
            for (int index = 0; index < addCount; index++) loadFetus(null);

            // Newly added fetus views appear below the existing ones, so the view scrolls to show
            // them.
            scrollToBottom();
        }
    }


    private void scrollToBottom() {
        if (App.LogToConsole)  Log.d(TAG, _hashCode + "scrollToBottom()");
        Handler handler = new Handler();
        // Posting defers the scroll until after the current event, when the new views have had a
        // chance to be laid out and the panel height includes them.
        handler.post(new Runnable() {
            public void run() {
                _scrollView.scrollTo(0, _mainPanel.getHeight());
            }
        });
    }


    /**
     * When a yes/no button is pressed, checks if the question helper is loading and if it is, returns false
     * so the yes/no button knows to do nothing.
     * @param view the view that needs to respond to the yes/no click.
     * @return True if the question helper is not loading.
     */
    @Override
    public boolean yesNoPressed(final View view) {
        return !_helper.isLoading();
    }

    /**
     * This method responds to the yes/no button automatic animation completing.
     * @param segmentedControl the yes/no button that has completed animation.
     * @return Always true.
     */
    @Override
    public boolean yesNoPressedCompleted(final SegmentedControl segmentedControl) {
        return true;
    }


    /**
     * This method is called when a new date is selected and triggers a rearrange if the
     * date's question has child questions.
     */
    @Override
    public void dateChanged(final DateTimeTextPicker dateTimePicker) {
        // Check if anything has changed that would necessitate calling the rearrange() method
        final Question question = _helper.getQuestionForControl(dateTimePicker);
        if (question != null && (question.childQuestions.size() > 0 || question.childQuestions2.size() > 0)) _helper.triggerRearrange();
    }


    /**
     * This method passes the error to the parent error handler and shows the message in a toast.
     * @param message message from the error.
     * @param exception the exception that was thrown.
     * @param tag the tag where the error was called.
     * @param location the location in the tag.
     */
    @Override
    public void handleError(final String message, final Exception exception, final String tag, final String location) {
        _parentErrorHandler.handleError(message, exception, tag, location);
        // The error also goes to the activity's handler; the toast only shows it on this screen.
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }


    /**
     * This method responds to warnings from the pregnancy in the UI through a parent error handler
     * and shows the warning in a toast.
     * @param message message from the warning.
     */
    @Override
    public void showWarning(final String message) {
        _parentErrorHandler.showWarning(message);
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }


    /**
     * This method calls the parent error handler to clear the error.
     */
    @Override
    public void clearError() {
        _parentErrorHandler.clearError();
    }

    /**
     * This method responds to the change in data saved for each fetus. It checks that if any
     * live or still births are active and creates a comment section for complications.
     * If there are no fetuses with live or still births, the pregnancy comments are
     * removed or not created at all. Finally, a layout of the main panel is requested.
     */
    @Override
    public void outcomeChanged() {
        LogUtil.logInformation(TAG, _hashCode + "outcomeChanged()");
        boolean hasLiveOrStillBirth = false;
        for (final FetusView fetusView : _fetusViews) {
            // Blank fetuses (null Fetus) never count as a birth.
            if (fetusView.Fetus != null && fetusView.Fetus.questionGroupObj.groupName.contains("Birth")) {
                hasLiveOrStillBirth = true;
            }
        }

        LogUtil.logInformation(TAG, _hashCode + "outcomeChanged(): hasLiveOrStillBirth=" + hasLiveOrStillBirth);
        if (hasLiveOrStillBirth) {
            loadComplications(_pregnancyAnswerGroup, false);
        } else if (_pregnancyCommentsView != null){
            final AnswerGroup complicationsAnswerGroup = getComplicationsGroup();
            // The stored complications are deleted along with the view once no fetus has a birth
            // outcome.
            if (complicationsAnswerGroup != null) ManagedObjectContext.deleteAnswerGroup(complicationsAnswerGroup);
            UIHelper.removeFromParent(_pregnancyCommentsView);
            // A fresh helper drops the question controls of the removed complications view.
            _helper = new QuestionHelper(this, this);
            _pregnancyCommentsView = null;  // loadComplications() only creates the complications view when this is null
        }
        _mainPanel.requestLayout();
    }

    /**
     * Searches the pregnancy's answer groups for the complications group.
     * @return the complications AnswerGroup of the pregnancy, or null if there is none.
     */
    private AnswerGroup getComplicationsGroup() {
        for (final AnswerGroup answerGroup : _pregnancyAnswerGroup.answerGroups)  {
            // The complications group is the child named "PregnancyDetails", the same group
            // loadData() skips when building fetuses.
            if (answerGroup.questionGroupObj.groupName.equals("PregnancyDetails")) return answerGroup;
        }
        return null;
    }

    /**
     * Loads the complications from the pregnancy object. If the commentsView for the given pregnancy is null
     * then a new FrameLayout is created that keeps track of the complications and pregnancy details. This
     * method also makes sure that there is proper padding and margin on the elements it creates so the UI
     * displays nicely.
     * @param pregnancyAnswerGroup the complicated pregnancy to be added to the view.
     * @param rearrange if a rearrangement of the loading is needed.
     */
    private void loadComplications(final AnswerGroup pregnancyAnswerGroup, boolean rearrange) {
        // Without a rearrange, an existing complications view is kept as is, so repeated outcome
        // changes do not add a second one.
        if (_pregnancyCommentsView != null && !rearrange) return;

        final float dScale = getResources().getDisplayMetrics().density;
        // getDimension() returns pixels. The frame width below divides by density to get dip.
        float sideMarginInPixels = getResources().getDimension(R.dimen.activity_horizontal_margin);
        float commentSideMarginInDip = 8;
        float sidePaddingInDip =  4;
        int sidePaddingInPixels = UIHelper.dipToPixels(sidePaddingInDip);
        // Width in dip = screen width - both side margins - comment margin. For example, a 400dip
        // screen with a 32px margin at density 2 gives 400 - 16*2 - 8 = 360.
        float questionFrameWidth = DeviceUtil.getAppScreenWidthInDip(getContext()) - ((sideMarginInPixels/dScale) * 2) - commentSideMarginInDip;

        final ViewGroup pregnancy;
        if (rearrange) {
            // A rearrange reuses the same container, so its old question view is removed before
            // the rebuilt one is added.
            _pregnancyCommentsView.removeAllViews();
            pregnancy = _helper.rearrangeQuestionGroupView("PregnancyDetails", questionFrameWidth, pregnancyAnswerGroup, getContext());
        } else {
            pregnancy = _helper.createQuestionGroupView("PregnancyDetails", questionFrameWidth, pregnancyAnswerGroup, false, false, null, getContext());
        }

        if (!rearrange) {
            _pregnancyCommentsView = new FrameLayout(_fragmentActivity);
            _pregnancyCommentsView.setBackgroundResource(R.drawable.segment_white);
            _pregnancyCommentsView.getBackground().setColorFilter(ColorHelper.getComplicationsBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
            _mainPanel.addView(_pregnancyCommentsView);

            // The layout params exist only after addView(). Their type is decided by the parent, a
            // LinearLayout, which is why this cast must follow addView().
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) _pregnancyCommentsView.getLayoutParams();
            // sideMarginInPixels holds the pixel value from getDimension(), so here it is used
            // unconverted as a pixel margin.
            layoutParams.rightMargin = layoutParams.leftMargin = (int) (sideMarginInPixels);
            layoutParams.bottomMargin = UIHelper.dipToPixels(16);
            _pregnancyCommentsView.setLayoutParams(layoutParams);

            _pregnancyCommentsView.setPadding(0, 0, 0, 0);
            // Saved answers are loaded only when the view is first created. A rearrange rebuilds
            // the layout around the answers already in the helper.
            _helper.loadQuestionGroupData("PregnancyDetails", pregnancyAnswerGroup, null);
        }

        _pregnancyCommentsView.addView(pregnancy);
        // As with the container, these params exist only after the view is added to the
        // FrameLayout.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) pregnancy.getLayoutParams();
        layoutParams.leftMargin = sidePaddingInPixels;
        layoutParams.rightMargin = sidePaddingInPixels;
        pregnancy.setLayoutParams(layoutParams);
    }

    @Override
    public void questionButtonWasPressed(final View view, final Question question) {
    }
}
