package com.ixdaren.mobileehr.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.signature.ObjectKey;
import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.HandlesDirtyState;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.WhiteToTransparentBitmapTransformation;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.dto.Frame;
import com.ixdaren.mobileehr.dto.Scribble;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.MWPDFField;
import com.ixdaren.mobileehr.model.Question;
import com.tom_roush.fontbox.util.BoundingBox;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;

@SuppressWarnings("WeakerAccess")
public final class PDFUtil {

    //region Fields
    private static final String TAG = LogUtil.makeTag(PDFUtil.class);
    //endregion Fields

    //region Public Methods

    /**
     * Locates the local PDF file of a document.  The filename is taken from the pdfData answer's data blob,
     * falling back to its combo selection.
     *
     * @param doc AnswerGroup of the PDF document
     * @return the existing, non-empty PDF file
     */
    public static File getPDFFileForDocument(AnswerGroup doc) {
        Answer pdfDataAnswer = QuestionUtility.getAnswerForQuestionName("pdfData", doc, doc.questionGroupObj.groupName);
        if (pdfDataAnswer == null) {
            throw new MEHRException("No pdfData Answer for " + doc.uniqueID + ", " + doc.getCategory());
        }
        String pdfUrl = pdfDataAnswer.getDataBlob();
        String pdfFilename = null;

        // try to get filename from the data blob
        if (!TextUtils.isEmpty(pdfUrl)) {
            // The blob is normalized before the filename is taken from it. The combo selection is
            // tried only when this yields no name.
            pdfUrl = URLHelper.fixPDFURLString(pdfUrl);
            pdfFilename = URLHelper.getFilenameFromURL(pdfUrl);
        }
        if (TextUtils.isEmpty(pdfFilename)) {
            // try to get filename from the combo selection
            pdfFilename = URLHelper.getFilenameFromURL(pdfDataAnswer.getComboSelection());
        }
        if (TextUtils.isEmpty(pdfFilename)) {
            throw new MEHRException("Could not locate filename of PDF " + doc.uniqueID + ", " + doc.getCategory());
        }
        File pdfFile = FileUtil.getFileByFilename(pdfFilename);
        if (!pdfFile.exists()) {
            throw new MEHRException("Could not locate file of PDF ID " + doc.uniqueID + ".  Category = " + doc.getCategory() + ", Path = " + pdfFile.getPath());
        }
        // A zero-length file is rejected before any caller tries to load it.
        if (pdfFile.length() == 0) {
            throw new MEHRException("PDF file " + pdfFile.getName() + " is empty.  Path = " + pdfFile.getPath());
        }

        return pdfFile;
    }

    /**
     * Flattens a PDF by rewriting it.  This should only be done after the PDF has been signed.
     * Check boxes, text, signatures, initials and scribbles are drawn into the PDF file.
     *
     * @param uniqueID - AnswerGroupID of PDF document
     */
    @SuppressWarnings("SameParameterValue")
    public static void flattenPDFViaRewrite(long uniqueID)
            throws IOException, JSONException, ExecutionException, InterruptedException {
        AnswerGroup document = QuestionUtility.getAnswerGroupByID(uniqueID);

        if (document == null) {
            throw new MEHRException("Document AnswerGroup not found for uniqueID " + uniqueID);
        }
        // Only a document whose name is exactly "Is Signed" is flattened. A null name or any other
        // name throws.
        if (document.getName() == null || !document.getName().equals("Is Signed")) {
            throw new MEHRException("PDF is not fully signed so it will not be flattened");
        }
        File pdfFile = getPDFFileForDocument(document);
        LogUtil.logInformation(TAG, "Flattening PDF " + pdfFile.getName() +
                ".  Length = " + pdfFile.length() + " bytes (" + (pdfFile.length() / 1000000.0F) + " MB)");

        // A leftover temp file from an earlier run is removed before saving over it.
        File tempPDFFile = getTempPDFFileFor(pdfFile);
        if (tempPDFFile.exists()) {
            FileUtil.deleteFile(tempPDFFile);
        }

        PDDocument pdfbox_doc = PDDocument.load(pdfFile);
        try {
        Question fieldsQuestion = QuestionUtility.getQuestionByName("fields", document.questionGroupObj.groupName);
        if (fieldsQuestion == null) {
            throw new MEHRException("fields Question does not exist");
        }

        String text = " ";
        PDType1Font font = PDType1Font.HELVETICA_BOLD;
        font.getStringWidth(text);
        BoundingBox fontBoundingBox = font.getBoundingBox();

        int pages = pdfbox_doc.getNumberOfPages();
        List<Scribble> pageScribbles = new ArrayList<>();
        // adjustedFontSize and adjustedFontHeight are set by each text box with a parsable y and
        // read when its text is drawn. A text box whose y fails to parse reuses the values from
        // the previous text box, or 12 and 0 if it is the first.
        float adjustedFontSize = 12.0F;
        float adjustedFontHeight = 0.0F;
        float previousPagesHeight = 0;
        for (int i = 0; i < pages; i++) {
            PDPage page = pdfbox_doc.getPage(i);
            PDRectangle pdRectangle = page.getMediaBox();
            float pageHeight = pdRectangle.getHeight();
            float pageWidth = pdRectangle.getWidth();
            float pageHeightDip = UIHelper.heightPointsToDip(pdRectangle.getHeight());
            float pageWidthDip = UIHelper.widthPointsToDip(pdRectangle.getWidth());

            // field coordinates are stored relative to a page width of 1024
            float fieldScaleFactor = pageWidth / 1024.0F;

            if (App.UseVerbosePDFLogging && App.LogToConsole) {
                Log.d(TAG, "flattenPDFViaRewrite(): fieldScaleFactor = " + fieldScaleFactor + " for page " + i +
                        ", MediaBox = " + pdRectangle.getWidth() + " x " + pdRectangle.getHeight() + " units (" + pageWidthDip + " x " + pageHeightDip + " dip)");
            }

            // Append mode keeps the page's existing content and draws over it. Compression is on,
            // and resetting the context wraps the existing content so any graphics state it leaves
            // behind does not shift or recolor what is drawn here.
            PDPageContentStream contentStream = new PDPageContentStream(pdfbox_doc, page, true, true, true);
            try {
            for (Answer fieldAnswer : document.answers) {
                // Only answers of the fields question are drawn, and all answers are scanned again
                // for each page.
                if (fieldAnswer.question == fieldsQuestion.uniqueID) {
                    MWPDFField fieldType = MWPDFField.fromId(Util.getValueOrDefault(fieldAnswer.getNumber()));
                    String commentStr = fieldAnswer.getComment() == null ? "" : fieldAnswer.getComment();
                    String[] commentParts = commentStr.split(":");
                    if (commentParts.length < 4) {
                        LogUtil.logError(TAG, "flattenPDFViaRewrite(): Error - Invalid frame for fields answer " + fieldAnswer.uniqueID);
                        continue;
                    }
                    Frame fieldFrame = new Frame();

                    // The comment holds x:y:width:height, optionally followed by more ':' parts.
                    // At least four parts are needed, and the fifth is read by
                    // shouldRightAlignText. A bad x or y is logged and the Frame's own value kept,
                    // while a bad width or height skips the field.
                    Float x = JavaUtil.tryParseFloat(commentParts[0]);
                    if (x == null) {
                        LogUtil.logError(TAG, "flattenPDFViaRewrite(): Error - Invalid X coordinate for fields answer " + fieldAnswer.uniqueID);
                    } else {
                        fieldFrame.x = x * fieldScaleFactor;
                    }

                    Float w = JavaUtil.tryParseFloat(commentParts[2]);
                    if (w == null) {
                        LogUtil.logError(TAG, "flattenPDFViaRewrite(): Error - Invalid width coordinate for fields answer " + fieldAnswer.uniqueID);
                        continue;
                    }
                    fieldFrame.width = w * fieldScaleFactor;

                    Float h = JavaUtil.tryParseFloat(commentParts[3]);
                    if (h == null) {
                        LogUtil.logError(TAG, "flattenPDFViaRewrite(): Error - Invalid height coordinate for fields answer " + fieldAnswer.uniqueID);
                        continue;
                    }
                    fieldFrame.height = h * fieldScaleFactor;

                    // y is parsed after width and height because a text box's y depends on the
                    // scaled frame size through the font size.
                    Float y = JavaUtil.tryParseFloat(commentParts[1]);
                    if (y == null) {
                        LogUtil.logError(TAG, "flattenPDFViaRewrite(): Error - Invalid Y coordinate for fields answer " + fieldAnswer.uniqueID);
                    } else {
                        if (fieldType == MWPDFField.MWPDFFieldTextBox) {
                            if (App.UseVerbosePDFLogging && App.LogToConsole) {
                                Log.d(TAG, "flattenPDFViaRewrite(): fieldFrame before setting y = " + fieldFrame);
                            }

                            // This is the same size table as createScaledTextBox, so on-screen and
                            // flattened text match. With a 612-point page (density about 0.598), a
                            // 100-unit wide field is 59.8 points, which is under 65, giving 17 ×
                            // 0.598 ≈ 10.2 points.
                            float adjustedFontSize_try = (fieldFrame.width < 65.0F ? 17.0F :
                                    fieldFrame.width < 130.0F ? 18.0F : 20.6F)
                                    * fieldScaleFactor;
                            // The font may fill at most 60% of the field height, so a 30-unit high
                            // field (17.9 points) caps it at 10.8. Below 6 points the size is
                            // pinned at 6, and fields shorter than 10 points are grown to 10.
                            adjustedFontSize = Math.min(adjustedFontSize_try, fieldFrame.height * 0.6f);
                            if (adjustedFontSize < 6.0F) {
                                if (fieldFrame.height < 10.0F) {
                                    if (App.LogToConsole) {
                                        Log.d(TAG, "flattenPDFViaRewrite(): adjusted fieldFrame.height from " + fieldFrame.height + " to 10.0");
                                    }
                                    fieldFrame.height = 10.0F;
                                }
                                adjustedFontSize = 6.0F;
                            }
                            if (App.UseVerbosePDFLogging && App.LogToConsole) {
                                Log.d(TAG, "flattenPDFViaRewrite(): font bounding box for adjustedFontSize " + adjustedFontSize + ", in points: " + (fontBoundingBox.getWidth() / 1000 * adjustedFontSize) + " x " + (fontBoundingBox.getHeight() / 1000 * adjustedFontSize));
                            }
                            // Bounding box units are thousandths of the font size. The text box y
                            // is moved by this height before scaling, and the same value is used
                            // as the line leading.
                            adjustedFontHeight = fontBoundingBox.getHeight() / 1000 * adjustedFontSize;
                            y += adjustedFontHeight;
                            if (App.UseVerbosePDFLogging && App.LogToConsole) {
                                if (adjustedFontSize != adjustedFontSize_try) {
                                    Log.d(TAG, "flattenPDFViaRewrite(): adjusted fontSize from " + adjustedFontSize_try + " to " + adjustedFontSize);
                                } else {
                                    Log.d(TAG, "flattenPDFViaRewrite(): adjustedFontSize = " + adjustedFontSize);
                                }
                            }
                        }
                        fieldFrame.y = y * fieldScaleFactor;
                    }

                    // Field y values run down through all pages stacked end to end. On a 792-point
                    // second page, a field at y 900 lands at 108. On the first page it stays 900
                    // and is skipped below.
                    fieldFrame.y -= previousPagesHeight;     // if further pages, adjust by the height of all previous pages
                    // Only on the last page, where no later page can take the overflow, a field
                    // running past the bottom is pulled up so its top half stays on the page. For
                    // example, pageHeight 792, height 40 and y 780 give 772.
                    if (i == pages - 1) {
                        if (fieldFrame.y + fieldFrame.height > pageHeight) {
                            // keep a field running past the bottom of the last page on the page
                            fieldFrame.y = Math.min(fieldFrame.y, pageHeight - fieldFrame.height / 2);
                        }
                    }

                    // skip fields that are off the current page
                    if (fieldFrame.y < 0 || fieldFrame.y > pageHeight) {
                        // Every field is tested on every page, and only the page whose range holds
                        // its y draws it. A field whose y failed to parse keeps the Frame's own y,
                        // shifted only by previousPagesHeight.
                        continue;
                    }
                    // x-coordinate is beyond the width of the current page
                    if (fieldFrame.x > pageWidth) {
                        // A field starting past the right edge is moved so its left half shows.
                        fieldFrame.x = pageWidth - fieldFrame.width / 2;
                    }
                    // if x is a negative value, indicating it is positioned off the left edge of the page.
                    if (fieldFrame.x < 0) {
                        fieldFrame.x = 0;
                    }

                    int bitmapWidth = UIHelper.widthPointsToPixels(fieldFrame.width * 1);
                    int bitmapHeight = UIHelper.heightPointsToPixels(fieldFrame.height * 1);
                    // Frame y is measured down from the top of the page, but PDF coordinates start
                    // at the bottom-left, so this is the field's bottom edge. For example,
                    // pageHeight 792, y 100 and height 20 give 672.
                    float adjustedY = pageHeight - fieldFrame.y - fieldFrame.height;
                    if (fieldType == MWPDFField.MWPDFFieldCheckBox) {
                        PDImageXObject pdImage = LosslessFactory.createFromImage(pdfbox_doc,
                                ImageUtil.decodeBitmapFromResource(Bool.isTrue(fieldAnswer.getYesNo()) ? R.drawable.checked :
                                        R.drawable.unchecked, bitmapWidth, bitmapHeight));

                        contentStream.drawImage(pdImage, fieldFrame.x, adjustedY, fieldFrame.width, fieldFrame.height);
                    } else if (fieldType == MWPDFField.MWPDFFieldTextBox && !TextUtils.isEmpty(fieldAnswer.getComboSelection())) {
                        boolean rightAlign = shouldRightAlignText(commentParts);

                        contentStream.beginText();

                        // set font and font size
                        contentStream.setNonStrokingColor(0, 0, 0);
                        contentStream.setFont(font, adjustedFontSize);

                        // set leading
                        contentStream.setLeading(adjustedFontHeight);

                        // gravity not available; right align instead
                        final float HORIZONTAL_PADDING = 2f;
                        final float VERTICAL_PADDING = 2f;
                        // This leaves 2 points of padding on each side. A field 4 points wide or
                        // less leaves no room, and splitTextIntoLines then throws, ending the
                        // whole flatten.
                        float maxWidth = fieldFrame.width - HORIZONTAL_PADDING - HORIZONTAL_PADDING;
                        List<String> lines = splitTextIntoLines(fieldAnswer.getComboSelection(), maxWidth, font, adjustedFontSize);

                        float textBlock_yOffset = 0;
                        float textBlock_xOffset = 0;
                        for (int j = 0; j < lines.size(); ++j) {
                            // The first line's baseline sits 2 points below the field's top edge
                            // in PDF coordinates.
                            if (j == 0) {
                                if (rightAlign) {
                                    float lineWidth = getStringWidth(lines.get(j), font, adjustedFontSize);
                                    // With maxWidth 96 and a 40-point line, the text starts 2 + 56
                                    // points into the field. A line wider than maxWidth starts at
                                    // the left padding instead.
                                    float leftX = lineWidth > maxWidth ? fieldFrame.x + HORIZONTAL_PADDING : fieldFrame.x + HORIZONTAL_PADDING + maxWidth - lineWidth;
                                    textBlock_yOffset = adjustedY + fieldFrame.height - VERTICAL_PADDING;
                                    contentStream.newLineAtOffset(leftX, textBlock_yOffset);
                                    textBlock_xOffset = leftX;
                                } else {
                                    textBlock_yOffset = adjustedY + fieldFrame.height - VERTICAL_PADDING;
                                    contentStream.newLineAtOffset(fieldFrame.x + HORIZONTAL_PADDING,
                                            textBlock_yOffset);
                                }
                            } else {
                                if (rightAlign) {
                                    float lineWidth = getStringWidth(lines.get(j), font, adjustedFontSize);
                                    float leftX = lineWidth > maxWidth ? fieldFrame.x + HORIZONTAL_PADDING : fieldFrame.x + HORIZONTAL_PADDING + maxWidth - lineWidth;
                                    textBlock_yOffset -= adjustedFontHeight;
                                    contentStream.newLineAtOffset(leftX - textBlock_xOffset, -adjustedFontHeight);
                                    textBlock_xOffset = leftX;
                                } else {
                                    // newLine moves down by the leading set above, which is
                                    // adjustedFontHeight.
                                    contentStream.newLine();
                                }
                            }
                            contentStream.showText(lines.get(j));
                        }

                        contentStream.endText();
                    } else if (fieldType == MWPDFField.MWPDFFieldSignatureBox || fieldType == MWPDFField.MWPDFFieldInitialsBox) {
                        String thumbnailFilename = URLHelper.getImageFilenameFromURL(fieldAnswer.getThumbNailImage());
                        if (!TextUtils.isEmpty(thumbnailFilename)) {
                            File signatureFile = FileUtil.getFileByFilename(thumbnailFilename);
                            // The lastModified signature changes Glide's cache key when the image
                            // file is rewritten, so a re-signed field does not reuse an old cached
                            // bitmap. Hardware bitmaps are disallowed because their pixels cannot
                            // be read for PDF encoding.
                            FutureTarget<Bitmap> futureTarget = Glide.with(App.AppContext)
                                    .asBitmap()
                                    .load(signatureFile)
                                    .signature(new ObjectKey(signatureFile.lastModified()))
                                    .disallowHardwareConfig()
                                    .transform(new WhiteToTransparentBitmapTransformation())
                                    .submit();
                            // get() blocks until Glide has decoded the file, so this method must
                            // run off the main thread. InterruptedException and ExecutionException
                            // from it propagate to the caller.
                            Bitmap signatureBitmap = futureTarget.get();

                            if (signatureBitmap != null) {
                                // LosslessFactory compresses the image losslessly
                                PDImageXObject pdImage = LosslessFactory.createFromImage(pdfbox_doc, signatureBitmap);
                                contentStream.drawImage(pdImage, fieldFrame.x, adjustedY, fieldFrame.width, fieldFrame.height);
                            }
                            // The bitmap is cleared only after createFromImage has used it,
                            // returning it to Glide.
                            Glide.with(App.AppContext).clear(futureTarget);
                        } else {
                            if (App.LogToConsole) {
                                Log.w(TAG, "flattenPDFViaRewrite(): Warning - thumbnailFilename is empty for AnswerID=" + fieldAnswer.uniqueID + ", fieldType=" + fieldType);
                            }
                        }
                    } else if (fieldType == MWPDFField.MWPDFFieldScribble) {
                        // Defer drawing the scribble until the end of the page so it will be on top and visible.
                        if (App.UseVerbosePDFLogging && App.LogToConsole) {
                            Log.d(TAG, "flattenPDFViaRewrite(): Preparing to display a scribble.  fieldFrame=" + fieldFrame);
                        }
                        String thumbnailFilename = URLHelper.getImageFilenameFromURL(fieldAnswer.getThumbNailImage());
                        if (!TextUtils.isEmpty(thumbnailFilename)) {
                            File scribbleFile = FileUtil.getFileByFilename(thumbnailFilename);
                            FutureTarget<Bitmap> futureTarget = Glide.with(App.AppContext)
                                    .asBitmap()
                                    .load(scribbleFile)
                                    .signature(new ObjectKey(scribbleFile.lastModified()))
                                    .disallowHardwareConfig()
                                    .transform(new WhiteToTransparentBitmapTransformation())
                                    .submit();
                            Bitmap scribbleBitmap = futureTarget.get();

                            if (scribbleBitmap != null) {
                                // LosslessFactory compresses the image losslessly
                                PDImageXObject pdImage = LosslessFactory.createFromImage(pdfbox_doc, scribbleBitmap);
                                // adjustedY is kept with the scribble because it is computed per
                                // field and not stored in the frame.
                                pageScribbles.add(new Scribble(pdImage, fieldFrame, adjustedY));
                            }
                            Glide.with(App.AppContext).clear(futureTarget);
                        } else {
                            if (App.LogToConsole) {
                                Log.w(TAG, "flattenPDFViaRewrite(): Warning - thumbnailFilename is empty for AnswerID=" + fieldAnswer.uniqueID + ", fieldType=" + fieldType);
                            }
                        }
                    }
                }
            }
            // draw scribbles at the end
            for (Scribble scribble : pageScribbles) {
                // Scribbles are drawn after every other field of this page so they sit on top.
                contentStream.drawImage(scribble.pdImageXObject, scribble.frame.x, scribble.adjustedY, scribble.frame.width, scribble.frame.height);
            }
            // The list is emptied per page so a scribble is not drawn again on the next page.
            pageScribbles.clear();
            } finally {
            // Each page's stream must be closed before the next page is opened and before the
            // document is saved.
            contentStream.close();
            }

            // This accumulates the offset subtracted from field y on later pages.
            previousPagesHeight += pageHeight;
        }

        // Save the newly created document
        pdfbox_doc.save(tempPDFFile);
        // The temp file in the cache dir is fully written before the original PDF or pdfData is
        // touched.
        } finally {
            pdfbox_doc.close();
        }

        // the final file is named after the pdfData answer
        Answer pdfDataAnswer = QuestionUtility.getAnswerForQuestionName("pdfData", document, null);
        if (pdfDataAnswer == null) {
            throw new MEHRException("pdfData Answer does not exist for " + document.uniqueID + ", " + document.getCategory());
        }
        File finalPDFFile = FileUtil.getFileByFilename(App.getPracticeID() + "-" + pdfDataAnswer.uniqueID + ".pdf");

        // When the source already has the final name, it is replaced in place. Otherwise any old
        // file of that name is deleted and the temp file renamed. A failed rename throws before
        // pdfData is changed, so it still points at the unflattened file.
        if (finalPDFFile.getName().equals(pdfFile.getName())) {
            FileUtil.replaceFile(finalPDFFile, tempPDFFile);
        } else {
            if (finalPDFFile.exists()) {
                LogUtil.logWarning(TAG, "flattenPDFViaRewrite(): WARNING - finalPDFFile " + finalPDFFile.getName() + " exists - deleting old version before renaming temp file to it");
                FileUtil.deleteFile(finalPDFFile);
            }
            if (!tempPDFFile.renameTo(finalPDFFile)) {
                throw new MEHRException("Error renaming temp PDF file " + tempPDFFile.getName() +
                        " to final PDF file " + finalPDFFile.getName());
            }
        }

        // point the pdfData answer at the flattened file
        pdfDataAnswer.setDataBlob(URLHelper.getPDFURL(finalPDFFile.getName()));
        // The data blob is changed only after the flattened file is in place. The changed flag
        // marks the answer so saveContext persists it.
        pdfDataAnswer.changed = true;
        DataLayerHelper.saveContext();

        // keep the local copy of the new_client data up to date
        if (App.isUnsubmittedNewClient()) {
            LogUtil.logInformation(TAG, "saving new_client data to local file");
            FileUtil.savePendingDataToFile();
        }

        if (App.LogToConsole) {
            float mbLength = finalPDFFile.length() / 1000000.0F;
            Log.d(TAG, "flattenPDFViaRewrite(): flattened PDF length = " + finalPDFFile.length() + " bytes (" + mbLength + " MB) , filename = " + finalPDFFile.getName());
        }
    }

    /**
     * When adding text onto a PDF, the font object needs help breaking the lines.
     * This method splits the text into lines that will fit within the text block when used with the given font.
     *
     * @param blockText     text to split; paragraphs are separated by '\n'
     * @param maxBlockWidth maximum line width in points
     * @param font          To find the width of the block, the font object is repeatedly passed the substring.
     * @param fontSize      font size in points
     * @return the lines of text
     * @throws IOException
     */
    private static List<String> splitTextIntoLines(String blockText, float maxBlockWidth, PDFont font, float fontSize) throws IOException {
        if (App.LogToConsole) {
            Log.d(TAG, "splitTextIntoLines(): start");
        }
        if (blockText == null) {
            throw new IllegalArgumentException("text param is null");
        }
        if (maxBlockWidth <= 0) {
            throw new IllegalArgumentException("maxWidth must be > 0");
        }
        if (font == null) {
            throw new IllegalArgumentException("font param is null");
        }
        if (fontSize <= 0) {
            throw new IllegalArgumentException("fontSize must be > 0");
        }

        // split drops trailing empty strings, so "ab\n\ncd\n\n" gives "ab", "", "cd". Blank lines
        // inside the text are kept and trailing ones are lost.
        String[] paragraphs = blockText.split("\n");
        List<String> allLines = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (String paragraph : paragraphs) {
            // An empty paragraph becomes a blank line in the output.
            if (paragraph.length() == 0) {
                allLines.add("");
            } else {
                for (int i = 0; i < paragraph.length(); ++i) {
                    char c = paragraph.charAt(i);

                    // Control characters below space, including tab and carriage return, are
                    // dropped rather than measured.
                    if (c < 32) {   // skip control characters
                        continue;
                    }

                    // Use '.' as a substitute character for characters the font cannot show.
                    if(!fontSupportsCharacter(font, c)) {
                        c = '.';
                    }

                    sb.append(c);
                    float size = getStringWidth(sb.toString(), font, fontSize);  // width in points at the given font size
                    // Wrapping is greedy by character, not by word: the character that overflows
                    // starts the next line. Each character re-measures the whole line, so cost
                    // grows with the square of the line length. A single character wider than
                    // maxBlockWidth produces an empty line and then sits alone on an overlong
                    // line.
                    if (size > maxBlockWidth) {
                        sb.deleteCharAt(sb.length() - 1);//eliminate last character
                        allLines.add(sb.toString());
                        sb.delete(0, sb.length());

                        sb.append(c);
                    }
                }   // end for i
                if (sb.length() > 0) {
                    allLines.add(sb.toString());
                    sb.delete(0, sb.length());
                }
            }
        }
        if (App.LogToConsole) {
            Log.d(TAG, "splitTextIntoLines(): end - line count = " + allLines.size());
        }
        return allLines;
    }

    /**
     * Text is right aligned when the fifth part of the field's comment mentions dollars.
     *
     * @param commentFields the field answer's comment split on ':'
     * @return whether the text should be right aligned
     */
    public static boolean shouldRightAlignText(String[] commentFields) {
        // At least five ':' parts are needed. "10:20:100:30:Amount $" is right aligned, while a
        // fifth part starting with "Dollars" and containing no "$" is not.
        return commentFields.length >= 5 &&
                (commentFields[4].contains(" Dollars") || commentFields[4].contains("$"));
    }

    private static boolean fontSupportsCharacter(PDFont font, char c) {
        boolean fontDoesSupportCharacter;
        try {
            // Measuring the single character is the support test, and any exception counts as
            // unsupported.
            font.getStringWidth(String.valueOf(c));
            fontDoesSupportCharacter = true;
        } catch (Exception e) {
            fontDoesSupportCharacter = false;
        }

        return fontDoesSupportCharacter;
    }

    /**
     * For example, a raw width of 500 at size 12 gives 6 points.
     */
    private static float getStringWidth(String text, PDFont font, float fontSize) throws IOException {
        // PDFont.getStringWidth() returns the width in 1/1000 of the font size.
        return (fontSize * font.getStringWidth(text)) / 1000f;
    }

    //endregion Public Methods

    //region WriteBoxes

    /**
     * @param fieldFrame
     * @param isChecked  Whether the answer's Yes/No value is true.
     * @return the added check box
     */
    @SuppressWarnings("SameParameterValue")
    public static View createCheckBox(ViewGroup rootView, Frame fieldFrame, Boolean isChecked, boolean suppressAutoPreselect, View.OnClickListener onClickListener, boolean setEditorActionListener) {
        Context context = rootView.getContext();
        CheckBox checkBox = new CheckBox(context);
        // The transparent button drawable hides the standard check mark, leaving the checkbox
        // background drawable to show the state.
        checkBox.setButtonDrawable(android.R.color.transparent);
        checkBox.setBackgroundResource(R.drawable.checkbox);
        UIHelper.setFrameInDip(fieldFrame, checkBox);
        checkBox.setChecked(Bool.isTrue(isChecked));
        // When suppressAutoPreselect is set, the box is disabled and the click listener is never
        // attached.
        if (suppressAutoPreselect) {
            checkBox.setEnabled(false);
        } else if (onClickListener != null) {
            checkBox.setOnClickListener(onClickListener);
        }
        if (setEditorActionListener) {
            checkBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                    if (App.LogToConsole) {
                        Log.d(TAG, "onEditorAction(): actionId = " + actionId + ", event.getKeyCode() = " + keyEvent.getKeyCode());
                    }

                    // Only Done or IME_NULL, which the Enter key sends, is handled. Other actions
                    // return false and get default handling.
                    if (actionId != EditorInfo.IME_ACTION_DONE &&
                            actionId != EditorInfo.IME_NULL) {
                        return false;
                    }

                    InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.toggleSoftInput(0, 0);

                    } else {
                        if (App.LogToConsole) {
                            Log.e(TAG, "onEditorAction(): Error - could not obtain an InputMethodManager for view " + view.toString());
                        }
                    }
                    return true; // consume the action
                }
            });
        }
        checkBox.setFocusable(false);

        rootView.addView(checkBox);

        // Set answer fields
        checkBox.setTag(R.id.View_FieldType, Bool.isTrue(isChecked) ? MWPDFField.MWPDFFieldCheckBoxChecked : MWPDFField.MWPDFFieldCheckBox);
        return checkBox;
    }

    /**
     * Creates a text box with a reasonable scaled font size for the current PDF/screen.
     *
     * @param rootView              dirty state handler of the text box
     * @param parent                view group on which to place the text box
     * @param fieldFrame            TextBox field frame
     * @param scaleFactor           Scales the preferred font size.
     * @param existingAnswer        answer whose text is shown
     * @param multiLine             Whether more than a single line can be entered into this textbox.
     * @param alignRight            Whether the text is aligned to the top right.
     * @param patientAnswerListener Listener for text changes, or null.
     * @param preventEditing        Whether edits to the text are rejected.
     * @return the text box
     */
    public static View createScaledTextBox(HandlesDirtyState rootView, ViewGroup parent, Frame fieldFrame, float scaleFactor, Answer existingAnswer, boolean hideMultiLineIndicator, boolean multiLine, boolean alignRight, TextWatcher patientAnswerListener, boolean preventEditing) {
        float desiredFontSize = 20.6f;
        // This is the same size table as the flattening code, here scaled by scaleFactor.
        if(fieldFrame.width < 65.0F) {
            desiredFontSize = 17.0F;
        } else if(fieldFrame.width < 130.0F) {
            desiredFontSize = 18.0F;
        }
        desiredFontSize *= scaleFactor;
        if (App.LogToConsole) {
            Log.d(TAG, "createScaledTextBox(): initial frame = " + fieldFrame + ", for text: " + existingAnswer.getComboSelection());
        }
        float height = fieldFrame.height;
        // For example, a desired size of 18 with height 25 gives min(18, 15) = 15. The 10-point
        // minimum raises only the local height passed to the text box, and fieldFrame is left
        // unchanged.
        float fontSize = Math.min(desiredFontSize, height * 0.6f);
        if (fontSize < 6.0F) {
            if(height < 10.0F) {
                height = 10.0F;
            }
            fontSize = 6.0F;
        }

        if (App.LogToConsole) {
            Log.d(TAG, "createScaledTextBox(): fontSize = " + fontSize + ", PREFERRED_FONT_SIZE = " + desiredFontSize +
                    ", MIN_FONT_SIZE = 6.0, MIN_HEIGHT = 10.0, height = " + height);
        }
        // room for two lines gets the multi-line flags
        int textBoxFlags = height > 2.0F * fontSize ? 3000 : 2000;

        // A height over twice the font size gets 3000: height 40 with font 15 gets 3000, while
        // height 25 gets 2000.
        TextView textBox = UIHelper.createTextBox(rootView, parent, fieldFrame.x, fieldFrame.y, fieldFrame.width, height, fontSize, null, false, null, textBoxFlags, null, false, multiLine, null, false);
        if(alignRight) {
            textBox.setGravity(Gravity.RIGHT | Gravity.TOP);
            if (App.LogToConsole) {
                Log.d(TAG, "createScaledTextBox(): gravity = " + textBox.getGravity() + ", isHorizontal? " + Gravity.isHorizontal(textBox.getGravity()) + ", isVertical? " + Gravity.isVertical(textBox.getGravity()));
            }
        }
        textBox.setText(existingAnswer.getComboSelection());
        textBox.setBackgroundResource(R.drawable.segment_white);
        Drawable background = textBox.getBackground();
        if(background != null) {
            background.setColorFilter(ColorHelper.getPDFTextBoxBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
        }

        if (patientAnswerListener != null) {
            textBox.addTextChangedListener(patientAnswerListener);
        }

        // The filter must be installed after setText, because TextView also runs input filters on
        // setText and this one would replace the new text with the old, empty text.
        if(preventEditing) {
            textBox.setFilters(makeInputFilterToPreventEditing());
        }

        textBox.setTag(R.id.View_FieldType, MWPDFField.MWPDFFieldTextBox);
        return textBox;
    }

    private static InputFilter[] makeInputFilterToPreventEditing() {
        // always keep the existing text
        return new InputFilter[]{
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        // Returning the replaced range of dest undoes every edit. An insert
                        // (dstart == dend) becomes empty, and a deletion puts back the removed
                        // text.
                        return dest.subSequence(dstart, dend);
                    }}};
    }

    /**
     * Create the colored box that will be tapped in order to invoke the flow for one of the MWPDFWriteTypes,
     * or an image button showing the existing thumbnail.
     *
     * @param rootView                  View group to add the box to
     * @param fieldType                 MW PDF field type parameter.
     * @param fieldFrame                points
     * @param thumbnailImage            image to show, or null for the colored box
     * @param buttonOnClickListener     ClickListener to be invoked when the colored box is tapped
     * @param associatedSentDocumentID  stored in the View_UniqueID tag
     * @return the added view
     */
    public static View createWriteBox(ViewGroup rootView, MWPDFField fieldType, Frame fieldFrame, Bitmap thumbnailImage, View.OnClickListener buttonOnClickListener, long associatedSentDocumentID) {
        View buttonView;
        Context context = rootView.getContext();

        if(thumbnailImage == null) {
            // fieldType.getId() must be 0 to 3 here, since any other id is outside this array.
            String[] fieldTypeNames = new String[]{"Check Box", "Text Box", "Signature", "Initials"};
            if (App.UseVerbosePDFLogging && App.LogToConsole) {
                Log.d(TAG, "createWriteBox(): WriteBox buttonType = " + fieldTypeNames[fieldType.getId()] + ", buttonFrame width = " + fieldFrame.width + ", height = " + fieldFrame.height);
            }
            Button button = new Button(context);
            buttonView = button;
            UIHelper.setFrameInDip(fieldFrame, buttonView);
            button.setText(fieldTypeNames[fieldType.getId()]);
            button.setTypeface(button.getTypeface(), Typeface.BOLD);
            // Text size is half the frame height, kept between 9 and 20. Height 30 gives 15, and
            // height 12 gives 9.
            button.setTextSize(Math.min(20, Math.max(9.0F, fieldFrame.height / 2)));
            button.setSingleLine();
            button.setBackgroundResource(R.drawable.segment_button_white);
            UIHelper.changeToSelectedAppearance(button);
            // shrink the padding so the text can show
            UIHelper.reduceViewVerticalPadding(buttonView);

            // The button is partly transparent so the PDF underneath stays visible.
            buttonView.setAlpha(0.6F);

            if (buttonOnClickListener != null) {
                buttonView.setOnClickListener(buttonOnClickListener);
            }
        } else {
            if (App.UseVerbosePDFLogging && App.LogToConsole) {
                Log.d(TAG, "createWriteBox(): buttonFrame width = " + fieldFrame.width + ", height = " + fieldFrame.height +
                        ", thumbnailImage size = " + UIHelper.pixelsToDip(thumbnailImage.getWidth()) + " x " + UIHelper.pixelsToDip(thumbnailImage.getHeight()) + " dip");
            }

            ImageButton imageButton = new ImageButton(context);
            buttonView = imageButton;
            UIHelper.setFrameInDip(fieldFrame, buttonView);

            // FIT_XY with no padding stretches the thumbnail to fill the field frame exactly.
            imageButton.setScaleType(ImageView.ScaleType.FIT_XY);
            imageButton.setPadding(0, 0, 0, 0);
            imageButton.setImageBitmap(thumbnailImage);
            imageButton.setBackground(null);
        }

        rootView.addView(buttonView);

        // Set answer fields
        buttonView.setTag(R.id.View_FieldType, fieldType);
        buttonView.setTag(R.id.View_UniqueID, associatedSentDocumentID);

        return buttonView;
    }

    /**
     * Creates a nearly transparent button that receives tap events.
     *
     * @param rootView                  View group to add the button to
     * @param fieldType                 stored in the View_FieldType tag
     * @param fieldFrame                points
     * @param buttonOnClickListener     ClickListener to be invoked when the area is tapped
     * @param associatedSentDocumentID  stored in the View_UniqueID tag
     * @return the added button
     */
    public static View createClickableArea(ViewGroup rootView, MWPDFField fieldType, Frame fieldFrame, View.OnClickListener buttonOnClickListener, long associatedSentDocumentID) {
        Context context = rootView.getContext();

        View buttonView;
        if (App.UseVerbosePDFLogging && App.LogToConsole) {
            Log.d(TAG, "createWriteBox(): WriteBox fieldType = clickable area" + ", buttonFrame width = " + fieldFrame.width + ", height = " + fieldFrame.height);
        }
        Button button = new Button(context);
        buttonView = button;
        UIHelper.setFrameInDip(fieldFrame, buttonView);

        button.setTypeface(button.getTypeface(), Typeface.BOLD);

        button.setBackgroundResource(R.drawable.segment_button_white);
        UIHelper.changeToSelectedAppearance(button);
        UIHelper.reduceViewVerticalPadding(buttonView);

        // The button is nearly invisible yet still enabled, so it still receives taps.
        buttonView.setAlpha(0.03F);

        if (buttonOnClickListener != null) {
            buttonView.setOnClickListener(buttonOnClickListener);
        }

        rootView.addView(buttonView);

        // Set answer fields
        buttonView.setTag(R.id.View_FieldType, fieldType);
        buttonView.setTag(R.id.View_UniqueID, associatedSentDocumentID);

        return buttonView;
    }

    /**
     * Overload that either creates a colored tap area only or creates a Button that displays an existing image file.
     *
     * @param rootView                  View group to add the box to
     * @param fieldType                 MW PDF field type parameter.
     * @param fieldFrame                points
     * @param imageFilename             image to show, or empty for the colored box
     * @param buttonOnClickListener     ClickListener to be invoked when the colored box is tapped
     * @param associatedSentDocumentID  stored in the View_UniqueID tag
     * @return the added view
     */
    public static View createWriteBox(ViewGroup rootView, MWPDFField fieldType, Frame fieldFrame, String imageFilename, View.OnClickListener buttonOnClickListener, long associatedSentDocumentID) {
        View buttonView;

        Context context = rootView.getContext();

        if (TextUtils.isEmpty(imageFilename)) {
            String[] fieldTypeNames = new String[]{"Check Box", "Text Box", "Signature", "Initials"};

            if (App.UseVerbosePDFLogging && App.LogToConsole) {
                Log.d(TAG, "createWriteBox(): WriteBox fieldType = " + fieldTypeNames[fieldType.getId()] + ", buttonFrame width = " + fieldFrame.width + ", height = " + fieldFrame.height);
            }
            Button button = new Button(context);
            buttonView = button;
            UIHelper.setFrameInDip(fieldFrame, buttonView);
            button.setText(fieldTypeNames[fieldType.getId()]);
            button.setTypeface(button.getTypeface(), Typeface.BOLD);
            button.setTextSize(Math.min(20, Math.max(9.0F, fieldFrame.height / 2)));
            button.setSingleLine();
            button.setBackgroundResource(R.drawable.segment_button_white);
            UIHelper.changeToSelectedAppearance(button);
            // shrink the padding so the text can show
            UIHelper.reduceViewVerticalPadding(buttonView);

            buttonView.setAlpha(0.6F);

            if (buttonOnClickListener != null) {
                buttonView.setOnClickListener(buttonOnClickListener);
            }
        } else {
            if (App.UseVerbosePDFLogging && App.LogToConsole) {
                Log.d(TAG, "createWriteBox(): buttonFrame width = " + fieldFrame.width + ", height = " + fieldFrame.height +
                        ", imageFilename=" + imageFilename);
            }

            ImageButton imageButton = new ImageButton(context);
            buttonView = imageButton;
            UIHelper.setFrameInDip(fieldFrame, buttonView);

            imageButton.setScaleType(ImageView.ScaleType.FIT_XY);
            imageButton.setPadding(0, 0, 0, 0);
            imageButton.setBackground(null);

            File imageFile = FileUtil.getFileByFilename(imageFilename);
            // Glide loads asynchronously, so the button is added and returned before the image
            // appears. The lastModified signature refreshes the cache entry when the file is
            // rewritten.
            Glide.with(rootView.getContext())
                    .asBitmap()
                    .load(imageFile)
                    .signature(new ObjectKey(imageFile.lastModified()))
                    .disallowHardwareConfig()
                    .transform(new WhiteToTransparentBitmapTransformation())
                    .into(imageButton);
        }

        rootView.addView(buttonView);

        // Set answer fields
        buttonView.setTag(R.id.View_FieldType, fieldType);
        buttonView.setTag(R.id.View_UniqueID, associatedSentDocumentID);

        return buttonView;
    }
    //endregion WriteBoxes

    //region Scribble

    /**
     * Create the image view for the scribble.
     *
     * @param rootView      View group to add the image view to
     * @param fieldFrame    points
     * @param imageFilename scribble image file
     * @return the added image view
     */
    public static View createScribble(ViewGroup rootView, Frame fieldFrame, String imageFilename) {
        Context context = rootView.getContext();
        View imageView;

        imageView = new ImageView(context);
        UIHelper.setFrameInDip(fieldFrame, imageView);

        File imageFile = FileUtil.getFileByFilename(imageFilename);
        Glide.with(rootView.getContext())
                .asBitmap()
                .load(imageFile)
                .disallowHardwareConfig()
                .transform(new WhiteToTransparentBitmapTransformation())
                .into((ImageView) imageView);

        rootView.addView(imageView);
        return imageView;
    }
    //endregion Scribble

    //region Private Methods
    private static File getTempPDFFileFor(File finalPDFFile) {
        // The temp copy lives in the app cache dir, named after the source with "-new" added
        // before the extension.
        String tempPDFFilename = FileUtil.appendToFilenameBeforeExtension(finalPDFFile.getName(), "-new");
        return new File(App.AppContext.getCacheDir(), tempPDFFilename);
    }
    //endregion Private Methods
}
