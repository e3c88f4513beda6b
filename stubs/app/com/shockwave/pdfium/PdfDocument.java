/*
 * Stand-in for pdfium-android's PdfDocument (com.shockwave.pdfium). The real one wraps a document
 * opened by the native pdfium renderer, which cannot run here; this one wraps the same PDF parsed
 * by pdfbox-android. See PdfiumCore.
 */
package com.shockwave.pdfium;

import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.util.HashSet;
import java.util.Set;

/**
 * A PDF opened by PdfiumCore.newDocument(). Apps only pass it back to PdfiumCore.
 */
public class PdfDocument {

    final PDDocument pdDocument;
    /**
     * Pages opened with PdfiumCore.openPage(); as with pdfium, only these report a size and
     * render.
     */
    final Set<Integer> openedPages = new HashSet<>();

    PdfDocument(PDDocument pdDocument) {
        this.pdDocument = pdDocument;
    }
}
