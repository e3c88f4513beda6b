package com.ixdaren.mobileehr.model;

/**
 * Kind of input field on a document, stored in the number of the field's answer. The ids of the
 * first four also index the button labels of an empty write box (PDFUtil.createWriteBox), so they
 * must stay 0 to 3.
 */
public enum MWPDFField
{
    MWPDFFieldCheckBox(0),
    MWPDFFieldTextBox(1),
    MWPDFFieldSignatureBox(2),
    MWPDFFieldInitialsBox(3),
    // Only used as a view tag for a check box shown ticked; never stored.
    MWPDFFieldCheckBoxChecked(4),
    MWPDFFieldClickableArea(5),
    MWPDFFieldScribble(6),
    ;

    private final int _id;

    MWPDFField(int id) {
        _id = id;
    }

    public int getId()
    {
        return _id;
    }

    // Returns the field kind with the given id, or null if none matches
    public static MWPDFField fromId(int id)
    {
        for (MWPDFField field : values()) {
            if (field.getId() == id) {
                return field;
            }
        }

        return null;
    }
}
