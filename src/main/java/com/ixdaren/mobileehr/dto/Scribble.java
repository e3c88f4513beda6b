package com.ixdaren.mobileehr.dto;

import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * A scribble image waiting to be drawn on a PDF page. adjustedY is the page-relative y computed
 * for this field, since the frame's y is measured on the whole document.
 */
public class Scribble {

    public PDImageXObject pdImageXObject;
    public Frame frame;
    public float adjustedY;

    public Scribble(PDImageXObject pdImageXObject, Frame frame, float adjustedY) {
        this.pdImageXObject = pdImageXObject;
        this.frame = frame;
        this.adjustedY = adjustedY;
    }
}
