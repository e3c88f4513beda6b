package com.ixdaren.mobileehr.app;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.communications.Broadcaster;
import com.ixdaren.mobileehr.components.DateTimeTextPicker;
import com.ixdaren.mobileehr.components.MWSpinner;
import com.ixdaren.mobileehr.components.Popup;
import com.ixdaren.mobileehr.components.SegmentedControl;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.dto.Frame;
import com.ixdaren.mobileehr.dto.SizeF;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.Clients;
import com.ixdaren.mobileehr.model.MWClientType;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.tasks.Task;
import com.ixdaren.mobileehr.utilities.Bool;
import com.ixdaren.mobileehr.utilities.ColorHelper;
import com.ixdaren.mobileehr.utilities.DateTimeUtil;
import com.ixdaren.mobileehr.utilities.DocumentUtil;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.GroupUtil;
import com.ixdaren.mobileehr.utilities.JavaUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.PregnancyUtil;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import com.ixdaren.mobileehr.utilities.UIHelper;
import com.ixdaren.mobileehr.utilities.Util;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * A fragment containing one tab of page content for the current chart.
 */
public class ChartTabFragment extends TabFragmentBase {

    private static final String StaticTAG = LogUtil.makeTag(ChartTabFragment.class);
    /**
     * TAG is per instance (it uses the runtime class); StaticTAG serves the static factory.
     */
    private final String TAG = LogUtil.makeTag(getClass());

    private List<String> _groupNames;
    private Popup _confirmNotPregnantPopup = null;

    public static ChartTabFragment newInstance(String section, String tabName) {
        LogUtil.logInformation(MWLogSubType.Activity, StaticTAG, "newInstance()");
        ChartTabFragment fragment = new ChartTabFragment();
        Bundle bundle = new Bundle();
        bundle.putString("sectionName", section);
        bundle.putString("tabName", tabName);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onCreateView()");

        try
        {
            // Initialize the fragment (set member vars, get references to objects needed by methods used below, etc.)
            if (!initTabFragment())
                return null;

            // save() refuses to run while this is null, so it is set before any tab content is
            // built.
            _groupNames = GroupUtil.getGroupsForTab(_tabName);

            if (_tabName.equals("Past Pregnancies"))
                PregnancyUtil.loadPastPregnancies(_tabViewGroup, getActivity(), this, _errorHandler);
            else if (_tabName.equals("Summary"))
            {
                String headerLabelText;
                if (App.isUnsubmittedNewClient())
                    headerLabelText = getString(R.string.SummaryHeaderLabel_Submit);
                else if (App.isNewClient())
                    headerLabelText = getString(R.string.SummaryHeaderLabel_ThankYou);
                else
                    headerLabelText = getString(R.string.SummaryHeaderLabel_Summary);

                // Calculate the height of the label
                SizeF headerLabelSize = UIHelper.getTextSize(headerLabelText, 16, _layoutWidthInDip);
                UIHelper.createLabel(headerLabelText, new Frame(0, 0, _layoutWidthInDip, headerLabelSize.height + 8),
                        _tabViewGroup, 16, ColorHelper.getHeading1Color());  // Use a slightly-bigger-than-normal text size

                // Create labels showing the answers that have been saved
                float heightOfAnswersContent = _helper.createAnswerViews(_groupNames, _tabViewGroup, App.CurrentClient.userObj, 50);
                // The total height is the header label plus its 8 dip padding plus the answer
                // rows. For example, 20 + 8 + 400 = 428 dip.
                float totalHeight = headerLabelSize.height + 8 + heightOfAnswersContent;
                UIHelper.setLayoutHeightInDip(_tabViewGroup, totalHeight);
            }
            else
            {
                // Controls are created first, then filled with saved data, then rearranged.
                // Rearranging before loading would position controls against empty answers.
                _helper.createGroups(_groupNames, _tabViewGroup, false, false, App.CurrentClient.userObj, _layoutWidthInDip, null);
                _helper.loadQuestionGroupsData(App.CurrentClient.userObj);  // load data into the controls
                _helper.triggerRearrange();  // shift controls with conditional child question groups
            }

            // Enable/disable next button
            initNextStepButton(false);

            // Restore the required fields validation state
            _ignoreRequiredFields = false;
        } catch (Exception e) {
            _errorHandler.handleError("Error creating tab content for tab " + _tabName, e, TAG, "onCreateView()");
            // Returning null means no view is shown after an error.
            return null;
        }

        return _tabViewGroup;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // After a state restore, a popup that is still showing gets its dismiss listener
        // reattached.
        _helper.addOnDismissListenerIfPopupShowing(_fragmentActivity);
    }

    @Override
    public boolean stepperPressed(View sender) {

        // Events are ignored while the helper is loading, so values set during loading do not
        // trigger rearranges, recalculation or saves.
        if (_helper.isLoading())
            return false;

        Question question = _helper.getQuestionForControl(sender);

        // If this question has child questions, refresh
        if (question != null && question.childQuestions.size() > 0)
            _helper.triggerRearrange();

        return true;
    }

    @Override
    public void setSelection(String value, View sender) {

        if (_helper.isLoading())
            return;

        // If the "EDD based on" selection changed, recalculate the EDD
        if (sender == _helper.getControlForQuestionName("eddBasedOn", GroupUtil.getPregnancyGroupName()))
        {
            LogUtil.logInformation(TAG, "setSelection(): calculating EDD");
            calculateEDD();
        }

        // If this question has child questions, refresh
        Question question = _helper.getQuestionForControl(sender);
        // Either child question list being non-empty means visibility may change, so the layout is
        // rearranged.
        if (question != null && (question.childQuestions.size() > 0 || question.childQuestions2.size() > 0))
            _helper.triggerRearrange();

        // Changing the number of multiples saves and then rebuilds the page.
        if (question != null && question.questionName.equals("how many multiples"))
        {
            // Save now, then reload the page
            App.ActionAfterSave = App.AfterSaveAction.RELOAD_PAGE;
            save();
        }
    }

    @Override
    public boolean yesNoPressed(View sender) {

        if (_helper.isLoading())
            return false;

        // If we are given a button or image button, get the segmented control from it
        if (sender instanceof Button || sender instanceof ImageButton) {
            // Taps arrive from the inner buttons, but questions are mapped to the enclosing
            // SegmentedControl.
            sender = UIHelper.getParentOfType(SegmentedControl.class, sender);
        }

        if (sender == null) {
            throw new MEHRException("sender is null");
        }

        Question question = _helper.getQuestionForControl(sender);

        if (question != null && question.questionName.equals("are you pregnant?")) {

            final SegmentedControl areYouPregnantControl = (SegmentedControl) sender;

            // If there's no value and the client is not pregnant, set the control to 'Yes'
            if (areYouPregnantControl.getValue() == null && !App.CurrentClient.getIsPregnant())
                areYouPregnantControl.setValue(true);

            if (Bool.isTrue(areYouPregnantControl.getValue()))
                changePregnantStatus();
            else
            {
                // Ask if pregnancy status should be changed to 'No'
                _confirmNotPregnantPopup = Popup.newInstance(
                        getString(R.string.Confirm),
                        getString(R.string.SetClientNotPregnantQuestion),
                        getString(R.string.Cancel),
                        getString(R.string.YouAreNotPregnant));

                _confirmNotPregnantPopup.addOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        try {
                            LogUtil.logInformation(TAG, _hashCode + "onDismiss(): User chose '" + _confirmNotPregnantPopup.getResponseString() + "'");

                            if (_confirmNotPregnantPopup.isResponsePositive()) {
                                // User confirmed: set the pregnancy status to 'No'
                                areYouPregnantControl.setValue(false);
                                changePregnantStatus();
                            } else  // User cancelled: restore the current pregnancy status
                                areYouPregnantControl.setValue(App.CurrentClient.getIsPregnant());
                        } catch (Exception e) {
                            LogUtil.logException(TAG, "onDismiss(): Error handling response from confirmation popup for pregnancy status - " + e.getMessage(), e);
                        }
                    }

                });

                LogUtil.logInformation(TAG, "yesNoPressed(): Displaying popup, title='" + _confirmNotPregnantPopup.getTitle() + "', message='" + _confirmNotPregnantPopup.getMessage() + "'");

                _confirmNotPregnantPopup.show(_fragmentActivity.getSupportFragmentManager(), "ConfirmNotPregnantPopup DialogFragment");
            }

            // The handled questions return false, and every other control returns true.
            return false;
        }
        else if (question != null && question.questionName.equals("gender")) {

            SegmentedControl genderControl = (SegmentedControl)sender;
            // An unset gender control falls back to App.IsMHealthCare. A true value marks the
            // client not pregnant and resets the client type.
            boolean gender = genderControl.getValue() == null ? App.IsMHealthCare : genderControl.getValue();
            if (gender) {

                // Mark them as not pregnant and clear the estimated due date
                Answer pregnancyAnswer = QuestionUtility.getAnswerForQuestionName("are you pregnant?", null, GroupUtil.getPregnancyGroupName());
                if (pregnancyAnswer != null && Bool.isTrue(pregnancyAnswer.getYesNo()))
                    pregnancyAnswer.setYesNo(false);

                App.CurrentClient.setIsPregnant(false);
                App.CurrentClient.setEstimatedDueDate(null);
                App.CurrentClient.setClientType(App.IsMHealthCare ? MWClientType.MWClientTypeHealthCare : MWClientType.MWClientTypeGeneral);
            }

            // If client documents have not been created yet, redo the task if it was completed this session
            if (DocumentUtil.haveNotCreatedClientDocuments())
                Task.clearStatusIfCompletedThisSession(Task.Name.CREATE_CLIENT_DOCUMENTS);

            // Save now, then reload the page
            App.ActionAfterSave = App.AfterSaveAction.RELOAD_PAGE;
            save();
            return false;
        }
        else if (question != null && question.questionName.equals("multiples?")) {

            // Save now, then reload the page
            App.ActionAfterSave = App.AfterSaveAction.RELOAD_PAGE;
            save();
            return false;
        }

        return true;
    }

    @Override
    public void dateChanged(DateTimeTextPicker sender) {

        if (_helper.isLoading())
            return;

        // The EDD is recalculated on the Pregnancy tab, or on the Health tab for lactation
        // clients; date changes on other tabs do not touch it.
        if (App.CurrentTabName.equals("Pregnancy") || (App.CurrentClient.getClientType() == MWClientType.MWClientTypeLactation && App.CurrentTabName.equals("Health")))
            calculateEDD();

        // If this question has child questions, refresh
        Question question = _helper.getQuestionForControl(sender);
        if (question != null && (question.childQuestions.size() > 0 || question.childQuestions2.size() > 0))
            _helper.triggerRearrange();
    }

    /**
     * Saves with RELOAD_PAGE, then reads the pregnancy status from the client to clear the EDD and
     * set the client type. Lactation clients keep their type.
     */
    private void changePregnantStatus()
    {
        App.ActionAfterSave = App.AfterSaveAction.RELOAD_PAGE;
        save();

        Clients c = App.CurrentClient;
        if (!c.getIsPregnant())
            c.setEstimatedDueDate(null);

        if (!App.getClientType().equals(MWClientType.MWClientTypeLactation))
        {
            if (!c.getIsPregnant())
                c.setClientType(App.IsMHealthCare ? MWClientType.MWClientTypeHealthCare : MWClientType.MWClientTypeGeneral);
            else
                c.setClientType(MWClientType.MWClientTypePregnancy);
        }

        // If client documents have not been created yet, redo the task if it was completed this session
        if (DocumentUtil.haveNotCreatedClientDocuments())
            Task.clearStatusIfCompletedThisSession(Task.Name.CREATE_CLIENT_DOCUMENTS);
    }

    @Override
    public void saveLocally() {

        LogUtil.logInformation(MWLogSubType.Save, TAG, _hashCode + "saveLocally()");

        try {
            // If this client's data has been flagged as _isDirty
            if (_isDirty) {
                // Save answers on this tab locally (but don't update DB)
                _helper.saveQuestionGroupsData(App.CurrentClient.userObj);
                this.saveAdditionalInfo();
                this.setDirtyState(false);
            }

            // The context is saved even when this tab had no changes.
            DataLayerHelper.saveContext();

            // For a new client, the pending data file is rewritten only if it already exists. For
            // an existing client, it is always written.
            if (App.isNewClient() && FileUtil.getNewClientPendingDataFile().exists())
                FileUtil.savePendingDataToFile();
            else if (App.isExistingClient())
                FileUtil.savePendingDataToFile();
        } catch (Exception e) {
            _errorHandler.handleError("Error occurred while saving data to local file.", e, TAG, "saveLocally()");
        }
    }

    @Override
    public void save() {

        try {
            LogUtil.logInformation(MWLogSubType.Save, TAG, _hashCode + "save()");

            if (_isDirty) {
                LogUtil.logInformation(MWLogSubType.Save, TAG, _hashCode + "save(): Saving...");

                // Remember the activity to open on next login
                DataLayerHelper.saveNextLoginActivity("MainActivity");

                // With no group names nothing can be saved. The after-save broadcast is still sent
                // and the dirty flag cleared so the pending after-save action still proceeds.
                if (_groupNames == null) {

                    LogUtil.logError(TAG, _hashCode + "save(): ERROR - save cancelled because _groupNames is null");

                    Broadcaster.sendPerformActionAfterSaveBroadcast();
                    this.setDirtyState(false);
                    return;
                }

                _helper.normalizeQuestionGroupsData();

                // If there are invalid fields on this page while the user was trying to switch to another tab,
                // set the 'after save' action to 'CANCEL_TAB_SWITCH'
                if (!_helper.isQuestionGroupsDataValid()) {

                    if (App.ActionAfterSave == App.AfterSaveAction.LOAD_TAB) {

                        LogUtil.logInformation(TAG, _hashCode + "save(): User was switching to tab '" + App.TabToLoad + "', but they entered some invalid data.  Cancelling tab switch.");

                        App.ActionAfterSave = App.AfterSaveAction.CANCEL_TAB_SWITCH;
                    }

                    return;
                }

                // Save answers on this tab locally (but don't update DB)
                _helper.saveQuestionGroupsData(App.CurrentClient.userObj);
                this.saveAdditionalInfo();

                DataLayerHelper.saveContext();
            }

            // saveImpl runs even when nothing was dirty, and it is told whether local changes were
            // written.
            DataLayerHelper.saveImpl(_isDirty, _progressHandler, _errorHandler);
            // The dirty flag is cleared only after saveImpl returns. If any step throws, the tab
            // stays dirty.
            this.setDirtyState(false);
        } catch (Exception e) {
            _errorHandler.handleError("An error occurred saving data.", e, TAG, _hashCode + "save()");

            // If the user was switching to a different tab, cancel switching
            if (App.ActionAfterSave == App.AfterSaveAction.LOAD_TAB) {

                LogUtil.logInformation(TAG, _hashCode + "save(): User was switching to tab '" + App.TabToLoad + "' when error occurred.  Cancelling tab switch.");

                App.ActionAfterSave = App.AfterSaveAction.CANCEL_TAB_SWITCH;
            }
        }
    }

    /**
     * Saves any additional information that needs to be saved to non-Question Answer objects
     */
    private void saveAdditionalInfo() {

        // Update weight gain answer and bmi comment on the client object
        if (App.CurrentTabName.equals("Health") || App.CurrentTabName.equals("Health2"))
        {
            this.updateWeightGainAnswer();
            String bmi = updateBMI();

            // Update the BMI value on the control
            TextView bmiControl = (TextView)_helper.getControlForQuestionName("bmiHealth", GroupUtil.getHealthGroupName());
            if (bmiControl != null)
                bmiControl.setText(bmi);
        }
    }

    /**
     * Sets the 'weight gain' answer on the 'Health' tab based on the prepregnancy weight entered on the Pregnancy tab
     * and the current weight entered on the Health tab.
     */
    private void updateWeightGainAnswer() {

        Answer pregnancyWeightAnswer = QuestionUtility.getAnswerForQuestionName("prepregnancyWeight", null, GroupUtil.getPregnancyGroupName());
        if (pregnancyWeightAnswer == null || pregnancyWeightAnswer.getNumber() == null)
            return;

        Answer currentWeightAnswer = QuestionUtility.getAnswerForQuestionName("currentWeightHealth", null, GroupUtil.getHealthGroupName());
        if (pregnancyWeightAnswer.getNumber() == null || currentWeightAnswer == null || currentWeightAnswer.getNumber() == null)
            return;

        String groupName = GroupUtil.getHealthGroupName();

        Answer weightGainAnswer = QuestionUtility.getOrCreateAnswerForQuestion(
                QuestionUtility.getQuestionByName("weightGainHealth", groupName),
                null);

        if (weightGainAnswer == null) {
            LogUtil.logError(TAG, "updateWeightGainAnswer(): ERROR - Could not find or create weightGainHealth Answer for group " + groupName + ", client " + App.CurrentClient.uniqueID);
            return;
        }

        // Weight gain is the current weight minus the prepregnancy weight. For example, 162 - 140
        // = 22; a loss gives a negative value.
        int weightGain = Util.getValueOrDefault(currentWeightAnswer.getNumber()) - Util.getValueOrDefault(pregnancyWeightAnswer.getNumber());
        // The answer is written only when it has no value yet or the value differs. Only then are
        // the pregnancy group's "weight gain" answers removed.
        if (!(weightGainAnswer.getNumber() != null && Util.getValueOrDefault(weightGainAnswer.getNumber()) == weightGain))
        {
            weightGainAnswer.setNumber(weightGain);
            DataLayerHelper.deleteAnswersForQuestionName("weight gain", GroupUtil.getPregnancyGroupName());
        }
    }

    /**
     * Calculates BMI (as comment text) using the prepregnancy weight answer if it's set and the client is pregnant, otherwise the current weight
     * @return The calculated BMI (empty string if it cannot be calculated, null if the BMI answer is unavailable)
     */
    private String updateBMI()
    {
        // A missing feet answer or number leaves heightFeet null, which skips the BMI calculation. A present
        // number is turned into digits through getValueOrDefault.
        String heightFeet = null;
        Answer heightFeetAnswer = QuestionUtility.getAnswerForQuestionName("heightInFeetHealth", null, GroupUtil.getHealthGroupName());
        if (heightFeetAnswer != null && heightFeetAnswer.getNumber() != null)
            heightFeet = Integer.toString(Util.getValueOrDefault(heightFeetAnswer.getNumber()));

        String heightInches = null;
        Answer heightInchesAnswer = QuestionUtility.getAnswerForQuestionName("heightInInchesHealth", null, GroupUtil.getHealthGroupName());
        if (heightInchesAnswer != null)
            heightInches = Integer.toString(Util.getValueOrDefault(heightInchesAnswer.getNumber()));

        return updateBMI(heightFeet, heightInches);
    }

    /**
     * Calculates BMI (as comment text) using the prepregnancy weight answer if it's set and the client is pregnant, otherwise the current weight
     * @param heightFeet The feet portion of the height
     * @param heightInches The inches portion of the height
     * @return The calculated BMI (empty string if it cannot be calculated, null if the BMI answer is unavailable)
     */
    private String updateBMI(String heightFeet, String heightInches)
    {
        try {

            String groupName = GroupUtil.getHealthGroupName();
            Answer weightAnswer = QuestionUtility.getAnswerForQuestionName("prepregnancyWeight", null, GroupUtil.getPregnancyGroupName());
            // The prepregnancy weight is used only when it is set and the client is currently
            // pregnant. In every other case the current weight from the Health group is used.
            if (weightAnswer == null || weightAnswer.getNumber() == null || !App.CurrentClient.getIsPregnant())
                weightAnswer = QuestionUtility.getAnswerForQuestionName("currentWeightHealth", null, groupName);

            Question bmiQuestion = QuestionUtility.getQuestionByName("bmiHealth", groupName);
            if (bmiQuestion == null)
                return null;

            Answer bmiAnswer = QuestionUtility.getOrCreateAnswerForQuestion(bmiQuestion, null);

            if (bmiAnswer == null) {
                LogUtil.logError(TAG, "updateBMI(): ERROR - bmiHealth Answer could not be found or created for group " + groupName + ", client " + App.CurrentClient.uniqueID);
                return null;
            }

            // Clear the old value and remove BMI answers from the pregnancy group
            bmiAnswer.setComment("");
            DataLayerHelper.deleteAnswersForQuestionName("bmi", GroupUtil.getPregnancyGroupName());

            // If weight and height are set, calculate the BMI
            if (weightAnswer != null && weightAnswer.getNumber() != null && !TextUtils.isEmpty(heightFeet)) {

                int weight = Util.getValueOrDefault(weightAnswer.getNumber());

                // Calculate height in inches
                double heightInInches = Double.parseDouble(heightFeet) * 12.0D;
                if (!TextUtils.isEmpty(heightInches))
                    heightInInches += Double.parseDouble(heightInches);

                // Body mass index in imperial units is pounds divided by inches squared, times
                // 703. For example, 150 lb at 5 ft 4 in gives 64 in, and 150 / 4096 * 703 = 25.74,
                // which is stored as "26".
                double bmi = (double) weight / (heightInInches * heightInInches) * 703.0;
                bmiAnswer.setComment(Integer.toString(JavaUtil.toIntExact(Math.round(bmi))));
            }

            return bmiAnswer.getComment();
        } catch (Exception ex) {
            // Any failure, including a height that does not parse, is rethrown as MEHRException
            // for the caller to handle.
            throw new MEHRException("an error occurred calculating bmi", ex);
        }
    }

    /**
     * Calculate estimated due date based on answers to these questions on this page:
     * Last Normal Period
     * Conception Date
     * Ultrasound
     * Ovulation Date
     * Custom
     */
    private void calculateEDD() {

        // Get references to all controls that could have an EDD answer
        DateTimeTextPicker lmpDatePicker = (DateTimeTextPicker) _helper.getControlForQuestionName("lmpDate", GroupUtil.getPregnancyGroupName());
        DateTimeTextPicker conceptionDatePicker = (DateTimeTextPicker) _helper.getControlForQuestionName("conceptionDate", GroupUtil.getPregnancyGroupName());
        DateTimeTextPicker ultrasound1Picker = (DateTimeTextPicker) _helper.getControlForQuestionName("ultrasound1Date", GroupUtil.getPregnancyGroupName());

        DateTimeTextPicker ultrasound2Picker = null, ovulationPicker = null;
        if (App.IsMaia || App.IsMHealthCare) {
            ultrasound2Picker = (DateTimeTextPicker) _helper.getControlForQuestionName("ultrasound2Date", GroupUtil.getPregnancyGroupName());
            ovulationPicker = (DateTimeTextPicker) _helper.getControlForQuestionName("ovulation date", GroupUtil.getPregnancyGroupName());
        }

        DateTimeTextPicker customEDDPicker = null;
        if (App.IsMaia || App.IsMLC || App.IsMHealthCare)
            customEDDPicker = (DateTimeTextPicker) _helper.getControlForQuestionName("customEDD", GroupUtil.getPregnancyGroupName());

        MWSpinner eddBasedOnSpinner = (MWSpinner) _helper.getControlForQuestionName("eddBasedOn", GroupUtil.getPregnancyGroupName());

        // Get reference to control that's supposed to display the EDD
        TextView eddControl = (TextView)_helper.getControlForQuestionName("edd", GroupUtil.getPregnancyGroupName());

        // Keys must equal the exact text of the "EDD based on" spinner values. A category with no
        // key, or whose picker is null for this app flavor, leaves eddDate null, so the EDD field
        // is cleared.
        HashMap<String, Object> dates = new HashMap<>();

        dates.put("Last Normal Period", lmpDatePicker);
        dates.put("Conception Date", conceptionDatePicker);
        MWClientType clientType = App.CurrentClient.getClientType();
        // The first ultrasound key depends on client type, so it matches the spinner label used
        // for that type.
        dates.put(clientType == MWClientType.MWClientTypeLactation
                                || clientType == MWClientType.MWClientTypeDoula
                                ? "Ultrasound" : "Ultrasound 1", ultrasound1Picker);

        if (App.IsMaia || App.IsMHealthCare) {
            dates.put("Ultrasound 2", ultrasound2Picker);
            dates.put("Ovulation Date", ovulationPicker);
        }

        if (customEDDPicker != null)
            dates.put("Custom", customEDDPicker);

        // Get the edd date based on what's selected on the "Estimated Due Date based on:" spinner
        Date eddDate = null;
        String category = UIHelper.getComboValue(eddBasedOnSpinner);
        if (!TextUtils.isEmpty(category)) {
            DateTimeTextPicker selectedPicker = (DateTimeTextPicker) dates.get(category);
            if (selectedPicker != null)
                eddDate = selectedPicker.getDateTime();
        }

        // Only these three categories are offsets from a start date. "Ultrasound", "Ultrasound
        // 1/2" and "Custom" pickers already hold the due date and are used as-is.
        if (!TextUtils.isEmpty(category) && eddDate != null && (category.equals("Last Normal Period") || category.equals("Conception Date") || category.equals("Ovulation Date"))) {
            // Add 40 weeks to the last normal period, 38 weeks to the conception or ovulation date
            int days = 7;
            if (category.equals("Last Normal Period"))
                days *= 40;
            else
                days *= 38;

            eddDate = DateTimeUtil.addDays(eddDate, days);
        }

        // With no category or no date entered, the EDD text is blanked rather than left stale.
        if (eddDate != null) {
            eddControl.setText(DateTimeUtil.toShortDateString(eddDate));
        } else {
            eddControl.setText("");
        }
    }
}
