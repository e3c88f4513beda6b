package com.ixdaren.mobileehr.model;

/**
 * Kind of multi-button question, stored as Question.multiButtonType. 0 means none and 1 a plain
 * multi-select whose answer is a comma list; higher ids are symptom lists with detail rows.
 */
public enum MWMultiButtonType
{
    // A symptom list whose symptoms each get a single detail row.
    MWMultiButtonTypeSymptomDetailsSimple(3),
    ;

    private final int _id;

    MWMultiButtonType(int id) {
        _id = id;
    }

    public int getId()
    {
        return _id;
    }
}
