package com.ixdaren.mobileehr.dto;

import com.ixdaren.mobileehr.model.Answer;

/**
 * One input field of a document, read from its "fields" answer. Fields sort from top to bottom,
 * and left to right on the same line, which is the order they are shown in.
 */
public class PDFField implements Comparable<PDFField> {

    public Answer answer;
    public Frame frame;
    public String[] rectValues;
    public Long autoPopulateFromQuestionID;
    public String clickableURL;

    public PDFField(Answer answer) {
        this.answer = answer;
        this.frame = new Frame();
    }

    @Override
    public int compareTo(PDFField other) {
        int result = Float.compare(frame.y, other.frame.y);
        if (result == 0)
            result = Float.compare(frame.x, other.frame.x);
        return result;
    }
}
