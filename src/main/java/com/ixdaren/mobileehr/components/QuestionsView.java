package com.ixdaren.mobileehr.components;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.ixdaren.mobileehr.common.HandlesDirtyState;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.utilities.QuestionHelper;

/**
 * A view inside a form with question controls of its own, in its own QuestionHelper (FetusView,
 * SymptomDetailsView). The controls report here, and their events are handled here rather than
 * passed on: the form's handler looks controls up in its own QuestionHelper. An answer that decides
 * whether other questions show rearranges them, and questionsRearranged() fits the view to them.
 */
abstract class QuestionsView extends LinearLayout implements HandlesDirtyState {

    QuestionHelper _helper;
    /**
     * Set while controls are built or filled: values they set then are not user edits.
     */
    boolean _loading;

    QuestionsView(Context context) {
        super(context);
    }

    abstract void questionsRearranged();

    private boolean isLoading() {
        return _loading || _helper.isLoading();
    }

    private void rearrangeIfNeeded(View sender) {
        Question question = _helper.getQuestionForControl(sender);
        if (question != null && (question.childQuestions.size() > 0 || question.childQuestions2.size() > 0)) {
            _helper.triggerRearrange();
            questionsRearranged();
        }
    }

    @Override
    public boolean stepperPressed(View view) {
        if (isLoading())
            return false;
        rearrangeIfNeeded(view);
        return true;
    }

    @Override
    public void setSelection(String value, View view) {
        if (!isLoading())
            rearrangeIfNeeded(view);
    }

    @Override
    public boolean yesNoPressed(View view) {
        return !isLoading();
    }

    @Override
    public boolean yesNoPressedCompleted(SegmentedControl control) {
        // The QuestionHelper has already rearranged for a yes/no answer.
        questionsRearranged();
        return true;
    }

    @Override
    public void dateChanged(DateTimeTextPicker picker) {
        if (!isLoading())
            rearrangeIfNeeded(picker);
    }
}
