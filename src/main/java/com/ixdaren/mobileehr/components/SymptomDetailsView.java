package com.ixdaren.mobileehr.components;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.common.HandlesDirtyState;
import com.ixdaren.mobileehr.common.HandlesError;
import com.ixdaren.mobileehr.common.SymptomHandler;
import com.ixdaren.mobileehr.dataaccess.ManagedObjectContext;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.utilities.ColorHelper;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.QuestionHelper;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import com.ixdaren.mobileehr.utilities.UIHelper;

import java.lang.ref.WeakReference;

/**
 * One row of details under a checked multi-select symptom button: the controls of the question's
 * child group (question.childAnswerGroup) for one AnswerGroup named after the symptom, and a
 * Delete button. A blank row has no AnswerGroup; it creates one, named after the symptom, when the
 * user first enters something, and reports it through rowWasAdded(). Delete removes the
 * AnswerGroup and reports rowWasDeleted().
 *
 * Child 0 is the row's LinearLayout, whose LayoutParams carry the row's height in pixels, which
 * MultiSelectDetail reads to stack and expand the rows.
 */
public class SymptomDetailsView extends QuestionsView {

    private static final String TAG = LogUtil.makeTag(SymptomDetailsView.class);
    private static final float DELETE_BUTTON_WIDTH = 64;
    private static final float DELETE_BUTTON_HEIGHT = 27;
    private static final float DELETE_BUTTON_MARGIN = 4;

    /**
     * The gap in dip above this row, set by MultiSelectDetail: 0 for the first row of a symptom,
     * 8 for the others.
     */
    float yOffset = 0;

    private final SymptomHandler _handler;
    private final MWToggleButton _button;
    private final String _symptomName;
    private final WeakReference<HandlesDirtyState> _dirtyStateHandler;
    private final AnswerGroup _parentAnswerGroup;
    private final HandlesError _errorHandler;
    private final boolean _isReadOnly;
    private final String _groupName;
    private final String _description;
    private final LinearLayout _rowLayout;
    private final Button _deleteButton;
    private final float _groupWidth;
    private ViewGroup _questionGroupView;
    private AnswerGroup _answerGroup;

    public SymptomDetailsView(SymptomHandler handler, MWToggleButton button, String symptomName,
                              WeakReference<HandlesDirtyState> dirtyStateHandler, Question question,
                              AnswerGroup parentAnswerGroup, HandlesError errorHandler,
                              float rowViewWidth, boolean isReadOnly) {
        super(button.getContext());
        _handler = handler;
        _button = button;
        _symptomName = symptomName;
        _dirtyStateHandler = dirtyStateHandler;
        _parentAnswerGroup = parentAnswerGroup;
        _errorHandler = errorHandler;
        _isReadOnly = isReadOnly;
        _groupName = question.childAnswerGroup;
        _description = question.questionGroupObj.groupName + "." + question.questionName + " '" + symptomName + "'";
        _helper = new QuestionHelper(this, errorHandler);

        Context context = button.getContext();
        setOrientation(VERTICAL);

        _rowLayout = new LinearLayout(context);
        _rowLayout.setOrientation(HORIZONTAL);
        _rowLayout.setTag("symptomDetailsRow");
        _rowLayout.setBackgroundColor(ColorHelper.getAlternateRowBackground());

        _deleteButton = new Button(context);
        _deleteButton.setText("Delete");
        _deleteButton.setAllCaps(false);
        _deleteButton.setTextSize(13);
        _deleteButton.setGravity(Gravity.CENTER);
        _deleteButton.setMinWidth(0);
        _deleteButton.setMinimumWidth(0);
        _deleteButton.setMinHeight(0);
        _deleteButton.setMinimumHeight(0);
        _deleteButton.setPadding(0, 0, 0, 0);
        _deleteButton.setBackgroundResource(R.drawable.segment_button);
        _deleteButton.getBackground().setColorFilter(ColorHelper.getDeleteButtonColor(), PorterDuff.Mode.SRC_ATOP);
        _deleteButton.setTextColor(ColorHelper.getSelectedButtonTextColor());
        _deleteButton.setOnClickListener(deleteButton_OnClickListener());
        // Shown once the row has an AnswerGroup; invisible rather than gone, so the controls
        // keep their width.
        _deleteButton.setVisibility(INVISIBLE);

        _groupWidth = rowViewWidth - DELETE_BUTTON_WIDTH - 2 * DELETE_BUTTON_MARGIN;
        _loading = true;
        try {
            // A blank row has no AnswerGroup yet. The group title is left out: the symptom button
            // above the row names it.
            _questionGroupView = _helper.createQuestionGroupView(_groupName, _groupWidth, null, isReadOnly, true, null, context);
            if (_questionGroupView != null)
                _rowLayout.addView(_questionGroupView, new LayoutParams(UIHelper.dipToPixels(_groupWidth), LayoutParams.WRAP_CONTENT));
            else
                LogUtil.logError(TAG, "SymptomDetailsView(): Error - no questions for group '" + _groupName + "' of " + _description);
        } finally {
            _loading = false;
        }

        LayoutParams deleteParams = new LayoutParams(UIHelper.dipToPixels(DELETE_BUTTON_WIDTH), UIHelper.dipToPixels(DELETE_BUTTON_HEIGHT));
        int margin = UIHelper.dipToPixels(DELETE_BUTTON_MARGIN);
        deleteParams.setMargins(margin, margin, margin, margin);
        _rowLayout.addView(_deleteButton, deleteParams);

        addView(_rowLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        updateRowHeight();
    }

    /**
     * Shows the given AnswerGroup's answers in the row.
     */
    public void loadData(AnswerGroup answerGroup) {
        _answerGroup = answerGroup;
        _loading = true;
        try {
            _helper.loadQuestionGroupData(_groupName, answerGroup, null);
        } finally {
            _loading = false;
        }
        updateRowHeight();
        showDeleteButton();
    }

    /**
     * Writes the row's controls into its AnswerGroup; a blank row has nothing to save.
     */
    public void save() {
        if (_answerGroup == null)
            return;
        _helper.saveQuestionGroupData(_groupName, _answerGroup, null);
    }

    private void showDeleteButton() {
        _deleteButton.setVisibility(_answerGroup != null && !_isReadOnly ? VISIBLE : INVISIBLE);
    }

    /**
     * Sets the row LinearLayout's height, in pixels, to that of its tallest child.
     */
    private void updateRowHeight() {
        float groupHeight = 0;
        if (_questionGroupView != null) {
            // Measured at the width it is laid out at, so wrapped labels count.
            _questionGroupView.measure(MeasureSpec.makeMeasureSpec(UIHelper.dipToPixels(_groupWidth), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            groupHeight = UIHelper.pixelsToDip(_questionGroupView.getMeasuredHeight());
        }
        float rowHeight = Math.max(groupHeight, DELETE_BUTTON_HEIGHT + 2 * DELETE_BUTTON_MARGIN);

        _rowLayout.getLayoutParams().height = UIHelper.dipToPixels(rowHeight);
        _rowLayout.requestLayout();
        // Once placed in its button row the view itself is sized to the row as well.
        if (getLayoutParams() != null && getLayoutParams().height >= 0 && getVisibility() == VISIBLE)
            UIHelper.setLayoutHeightInDip(this, rowHeight);
    }

    private OnClickListener deleteButton_OnClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (_answerGroup == null)
                        return;
                    LogUtil.logInformation(TAG, "onClick(): User pressed Delete for a row of " + _description);
                    AnswerGroup deletedAnswerGroup = _answerGroup;
                    // Cleared first: the handler saves every row, this one included, before it
                    // removes them.
                    _answerGroup = null;
                    ManagedObjectContext.deleteAnswerGroup(deletedAnswerGroup);
                    _handler.rowWasDeleted(_button, deletedAnswerGroup, _symptomName);
                } catch (Exception ex) {
                    _errorHandler.handleError("an error deleting a row of " + _description, ex, TAG, "onClick()");
                }
            }
        };
    }

    @Override
    void questionsRearranged() {
        updateRowHeight();
    }

    // region HandlesDirtyState - the row's own controls report here

    @Override
    public void setDirtyState(boolean dirtyState) {
        if (_loading || _helper.isLoading())
            return;

        try {
            if (dirtyState && _answerGroup == null) {
                // The first entry in a blank row gives the symptom a new AnswerGroup.
                _answerGroup = QuestionUtility.createAnswerGroup(_groupName, _parentAnswerGroup);
                _answerGroup.setName(_symptomName);
                LogUtil.logInformation(TAG, "setDirtyState(): Created AnswerGroup " + _answerGroup.uniqueID + " for a row of " + _description);
                save();
                showDeleteButton();
                // The handler marks the form dirty and adds the next blank row.
                _handler.rowWasAdded(_button, _answerGroup, _symptomName);
                return;
            }

            HandlesDirtyState dirtyStateHandler = _dirtyStateHandler == null ? null : _dirtyStateHandler.get();
            if (dirtyStateHandler != null)
                dirtyStateHandler.setDirtyState(dirtyState);
        } catch (Exception ex) {
            _errorHandler.handleError("an error recording a change to a row of " + _description, ex, TAG, "setDirtyState()");
        }
    }

    @Override
    public void questionButtonWasPressed(View view, Question question) {
        HandlesDirtyState dirtyStateHandler = _dirtyStateHandler == null ? null : _dirtyStateHandler.get();
        if (dirtyStateHandler != null)
            dirtyStateHandler.questionButtonWasPressed(view, question);
    }

    // The other events are handled in QuestionsView rather than passed on.

    // endregion
}
