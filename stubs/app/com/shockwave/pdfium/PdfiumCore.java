/*
 * Stand-in for pdfium-android's PdfiumCore (com.shockwave.pdfium), the native pdfium PDF
 * renderer, whose library only loads on Android. Page count and page sizes come from the PDF
 * itself through pdfbox-android (PDDocument.load); pages are rendered with pdfbox-android's
 * PDFRenderer where that works, and otherwise left as a plain white page of the right size.
 * Only the members this app calls are here.
 */
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.ImageType;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.IOException;

public class PdfiumCore {

    private static final String TAG = PdfiumCore.class.getSimpleName();

    /**
     * The screen density, which pdfium uses to turn page points into pixels.
     */
    private final int _densityDpi;

    public PdfiumCore(Context context) {
        _densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        // pdfbox-android reads its fonts and glyph lists from the app's assets.
        if (!PDFBoxResourceLoader.isReady())
            PDFBoxResourceLoader.init(context.getApplicationContext());
    }

    public PdfDocument newDocument(byte[] data) throws IOException {
        return new PdfDocument(PDDocument.load(data));
    }

    public int getPageCount(PdfDocument doc) {
        return doc.pdDocument.getNumberOfPages();
    }

    public long openPage(PdfDocument doc, int pageIndex) {
        checkPageIndex(doc, pageIndex);
        doc.openedPages.add(pageIndex);
        return pageIndex;
    }

    /**
     * Opens the pages fromIndex to toIndex, both included.
     */
    public long[] openPage(PdfDocument doc, int fromIndex, int toIndex) {
        long[] pages = new long[Math.max(0, toIndex - fromIndex + 1)];
        for (int index = fromIndex; index <= toIndex; index++) {
            pages[index - fromIndex] = openPage(doc, index);
        }
        return pages;
    }

    /**
     * The width of an opened page in points (1/72 inch), as displayed (rotation applied); 0 for a
     * page that is not open.
     */
    public int getPageWidthPoint(PdfDocument doc, int index) {
        return doc.openedPages.contains(index) ? (int) getDisplayedSize(doc, index)[0] : 0;
    }

    public int getPageHeightPoint(PdfDocument doc, int index) {
        return doc.openedPages.contains(index) ? (int) getDisplayedSize(doc, index)[1] : 0;
    }

    /**
     * The width of an opened page in pixels at the screen's density; 0 for a page that is not
     * open.
     */
    public int getPageWidth(PdfDocument doc, int index) {
        return doc.openedPages.contains(index) ? (int) (getDisplayedSize(doc, index)[0] * _densityDpi / 72) : 0;
    }

    public int getPageHeight(PdfDocument doc, int index) {
        return doc.openedPages.contains(index) ? (int) (getDisplayedSize(doc, index)[1] * _densityDpi / 72) : 0;
    }

    /**
     * Draws the page into the bitmap's rectangle (startX, startY, drawSizeX x drawSizeY), on a
     * white background, as pdfium does.
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex,
                                 int startX, int startY, int drawSizeX, int drawSizeY) {
        Rect target = new Rect(startX, startY, startX + drawSizeX, startY + drawSizeY);
        Canvas canvas = new Canvas(bitmap);
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        canvas.drawRect(target, white);

        if (!doc.openedPages.contains(pageIndex)) {
            Log.w(TAG, "renderPageBitmap(): page " + pageIndex + " is not open - left blank");
            return;
        }

        try {
            float pageWidth = getDisplayedSize(doc, pageIndex)[0];
            float scale = pageWidth > 0 ? drawSizeX / pageWidth : 1;
            Bitmap page = new PDFRenderer(doc.pdDocument).renderImage(pageIndex, scale, ImageType.RGB);
            canvas.drawBitmap(page, null, target, new Paint(Paint.FILTER_BITMAP_FLAG));
            page.recycle();
        } catch (Throwable t) {
            // Where pdfbox-android cannot render (e.g. missing graphics support), the page stays
            // a white page of the right size.
            Log.w(TAG, "renderPageBitmap(): page " + pageIndex + " could not be rendered - left blank: " + t);
        }
    }

    public void closeDocument(PdfDocument doc) {
        try {
            doc.pdDocument.close();
        } catch (IOException e) {
            Log.w(TAG, "closeDocument(): " + e);
        }
        doc.openedPages.clear();
    }

    private static void checkPageIndex(PdfDocument doc, int pageIndex) {
        if (pageIndex < 0 || pageIndex >= doc.pdDocument.getNumberOfPages())
            throw new IndexOutOfBoundsException("page " + pageIndex + " of " + doc.pdDocument.getNumberOfPages());
    }

    /**
     * The crop box's width and height in points, swapped for a page turned by 90 or 270 degrees.
     */
    private static float[] getDisplayedSize(PdfDocument doc, int index) {
        PDPage page = doc.pdDocument.getPage(index);
        PDRectangle box = page.getCropBox();
        int rotation = ((page.getRotation() % 360) + 360) % 360;
        if (rotation == 90 || rotation == 270)
            return new float[]{box.getHeight(), box.getWidth()};
        return new float[]{box.getWidth(), box.getHeight()};
    }
}
