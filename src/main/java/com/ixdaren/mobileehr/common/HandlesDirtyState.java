package com.ixdaren.mobileehr.common;

import android.view.View;

import com.ixdaren.mobileehr.components.DateTimeTextPicker;
import com.ixdaren.mobileehr.components.SegmentedControl;
import com.ixdaren.mobileehr.model.Question;

/**
 * Implemented by the screens that hold question controls. The controls report edits here, so the
 * screen knows it has unsaved changes and can react to values that affect other questions.
 */
public interface HandlesDirtyState {

    void setDirtyState(boolean dirtyState);

    /**
     * Returns false to reject the step.
     */
    boolean stepperPressed(View view);

    void setSelection(String value, View view);

    /**
     * Returns false to reject the press.
     */
    boolean yesNoPressed(View view);

    boolean yesNoPressedCompleted(SegmentedControl control);

    void questionButtonWasPressed(View view, Question question);

    void dateChanged(DateTimeTextPicker picker);
}
