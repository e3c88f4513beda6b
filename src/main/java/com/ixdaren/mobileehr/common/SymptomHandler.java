package com.ixdaren.mobileehr.common;

import com.ixdaren.mobileehr.components.MWToggleButton;
import com.ixdaren.mobileehr.model.AnswerGroup;

/**
 * Implemented by the multi-select control that owns symptom detail rows; a row reports here when
 * it is added or deleted so the owner can keep its buttons and answer groups in step.
 */
public interface SymptomHandler {

    void rowWasAdded(MWToggleButton button, AnswerGroup answerGroup, String symptomName);

    void rowWasDeleted(MWToggleButton button, AnswerGroup answerGroup, String symptomName);
}
