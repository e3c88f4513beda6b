package com.ixdaren.mobileehr.components;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.common.HandlesDirtyState;
import com.ixdaren.mobileehr.common.HandlesError;
import com.ixdaren.mobileehr.common.HandlesFetusActions;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.dataaccess.ManagedObjectContext;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.utilities.ColorHelper;
import com.ixdaren.mobileehr.utilities.DeviceUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.QuestionHelper;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import com.ixdaren.mobileehr.utilities.UIHelper;
import com.ixdaren.mobileehr.utilities.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * One fetus of a past pregnancy in the pregnancy form: a header with the fetus number and an
 * outcome combo, and below it the questions of the chosen outcome's group. The fetus is an
 * AnswerGroup of that outcome group ("Live Birth", "Still Birth", "Miscarriage" or "Abortion")
 * under the pregnancy; choosing another outcome replaces it with a new one and tells the form.
 */
public class FetusView extends QuestionsView {

    private static final String TAG = LogUtil.makeTag(FetusView.class);
    private static final String[] OUTCOME_GROUP_NAMES = {"Live Birth", "Still Birth", "Miscarriage", "Abortion"};

    /**
     * The fetus's outcome AnswerGroup, or null while no outcome is chosen.
     */
    public AnswerGroup Fetus;
    public AnswerGroup Pregnancy;
    /**
     * 1-based.
     */
    public int FetusNumber;

    private final HandlesDirtyState _dirtyStateHandler;
    private final HandlesError _errorHandler;
    private final HandlesFetusActions _fetusActionsHandler;
    private final TextView _titleLabel;
    private final MWSpinner _outcomeCombo;
    private final FrameLayout _questionsContainer;
    /**
     * Placeholder first, then the outcome groups the practice has.
     */
    private final List<String> _outcomeItems = new ArrayList<>();

    public FetusView(HandlesDirtyState dirtyStateHandler, HandlesError errorHandler,
                     HandlesFetusActions fetusActionsHandler, Context context) {
        super(context);
        _dirtyStateHandler = dirtyStateHandler;
        _errorHandler = errorHandler;
        _fetusActionsHandler = fetusActionsHandler;
        _helper = new QuestionHelper(this, errorHandler);

        setOrientation(VERTICAL);
        int sidePadding = UIHelper.dipToPixels(UIHelper.getActivityHorizontalMarginInDip());
        setPadding(sidePadding, 0, sidePadding, UIHelper.dipToPixels(8));

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setTag("fetusHeader");
        header.setBackgroundColor(ColorHelper.getLightGrayColor());
        int headerPadding = UIHelper.dipToPixels(4);
        header.setPadding(headerPadding, headerPadding, headerPadding, headerPadding);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        _titleLabel = new TextView(context);
        _titleLabel.setTextSize(16);
        _titleLabel.setTypeface(Typeface.DEFAULT_BOLD);
        _titleLabel.setTextColor(ColorHelper.getHeading1Color());
        LayoutParams titleParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        header.addView(_titleLabel, titleParams);

        // Only outcomes whose question group the practice has can be chosen.
        _outcomeItems.add(context.getString(R.string.PleaseSelect));
        for (String groupName : OUTCOME_GROUP_NAMES) {
            if (QuestionUtility.getQuestionGroup(groupName) != null)
                _outcomeItems.add(groupName);
        }
        _outcomeCombo = new MWSpinner(context);
        _outcomeCombo.setTag("fetusOutcome");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.mwspinner_selected_item, _outcomeItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _outcomeCombo.setAdapter(adapter);
        header.addView(_outcomeCombo, new LayoutParams(UIHelper.dipToPixels(150), UIHelper.dipToPixels(32)));

        _questionsContainer = new FrameLayout(context);
        _questionsContainer.setTag("fetusQuestions");
        _questionsContainer.setBackgroundColor(ColorHelper.getLightPinkBackgroundColor());
        addView(_questionsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows Fetus, FetusNumber and the Fetus's answers; called once the public fields are set.
     */
    public void loadData() {
        LogUtil.logInformation(MWLogSubType.Tab, TAG, "loadData(): fetus number=" + FetusNumber + ", fetus=" + (Fetus == null ? "(none)" : Fetus.uniqueID));
        _titleLabel.setText(String.format("%s Fetus", Util.getNumberString(FetusNumber)));

        int position = Fetus == null ? 0 : _outcomeItems.indexOf(Fetus.questionGroupObj.groupName);
        if (position < 0) {
            LogUtil.logWarning(TAG, "loadData(): Warning - fetus group '" + Fetus.questionGroupObj.groupName + "' is not an outcome group");
            position = 0;
        }
        _outcomeCombo.setRawSelection(position);
        showOutcomeQuestions();

        // Attached after the stored outcome is shown, so only the user's choices reach it.
        _outcomeCombo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    outcomeSelected(position == 0 ? null : _outcomeItems.get(position));
                } catch (Exception ex) {
                    _errorHandler.handleError("Error changing the outcome of fetus " + FetusNumber, ex, TAG, "onItemSelected()");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    public void save() {
        if (Fetus == null)
            return;
        LogUtil.logInformation(MWLogSubType.Save, TAG, "save(): fetus number=" + FetusNumber + ", fetus=" + Fetus.uniqueID);
        _helper.saveQuestionGroupData(Fetus.questionGroupObj.groupName, Fetus, null);
    }

    /**
     * Writes the answers into the model like save(); the form writes the context afterwards.
     */
    public void saveLocally() {
        save();
    }

    private void outcomeSelected(String outcome) {
        String currentOutcome = Fetus == null ? null : Fetus.questionGroupObj.groupName;
        if (outcome == null ? currentOutcome == null : outcome.equals(currentOutcome))
            return;

        LogUtil.logInformation(TAG, "outcomeSelected(): User changed the outcome of fetus " + FetusNumber + " from '" + currentOutcome + "' to '" + outcome + "'");

        // A fetus is one AnswerGroup of its outcome's group, so another outcome needs another
        // group.
        if (Fetus != null) {
            ManagedObjectContext.deleteAnswerGroup(Fetus);
            Fetus = null;
        }
        if (outcome != null)
            Fetus = QuestionUtility.createAnswerGroup(outcome, Pregnancy);

        showOutcomeQuestions();
        _dirtyStateHandler.setDirtyState(true);
        _fetusActionsHandler.outcomeChanged();
    }

    private void showOutcomeQuestions() {
        _questionsContainer.removeAllViews();
        _helper = new QuestionHelper(this, _errorHandler);
        if (Fetus == null)
            return;

        String groupName = Fetus.questionGroupObj.groupName;
        // The same width the form gives its complications panel.
        float width = DeviceUtil.getAppScreenWidthInDip(getContext()) - 2 * UIHelper.getActivityHorizontalMarginInDip() - 8;
        _loading = true;
        try {
            // The outcome combo already names the group, so its title is left out.
            ViewGroup questionsView = _helper.createQuestionGroupView(groupName, width, Fetus, false, true, null, getContext());
            if (questionsView == null) {
                LogUtil.logError(TAG, "showOutcomeQuestions(): Error - no questions for group '" + groupName + "'");
                return;
            }
            _questionsContainer.addView(questionsView);
            _helper.loadQuestionGroupData(groupName, Fetus, null);
        } finally {
            _loading = false;
        }
        requestLayout();
    }

    @Override
    void questionsRearranged() {
        requestLayout();
    }

    // region HandlesDirtyState - the outcome's controls report here

    @Override
    public void setDirtyState(boolean dirtyState) {
        if (_loading)
            return;
        _dirtyStateHandler.setDirtyState(dirtyState);
    }

    @Override
    public void questionButtonWasPressed(View view, Question question) {
        _dirtyStateHandler.questionButtonWasPressed(view, question);
    }

    // The other events are handled in QuestionsView rather than passed on; the form would also
    // read any combo value it is given as a fetus count.

    // endregion
}
