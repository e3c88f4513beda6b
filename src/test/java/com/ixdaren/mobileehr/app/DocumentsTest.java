/*
 * Exercises the client-documents flow end to end on Robolectric, against the server that the
 * AppHost rule provides. The test logs in, opens the Documents grid and moves two field frames off
 * the page and off the screen. It then drives EditPDFActivity three times through the private
 * helpers: open() taps the thumbnail, fields() collects the placed field views, and sign() draws a
 * stroke in the WriteBox popup. Each pass closes the editor with pressNavigation() followed by
 * Navigation.returnTo(), and the status the editor writes is checked on the same AnswerGroup,
 * which the steps share. The last pass waits for flattening and upload, then reads the uploaded
 * PDF back with PdfBox.
 */
package com.ixdaren.mobileehr.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.components.WriteBoxPopup;
import com.ixdaren.mobileehr.host.AppHost;
import com.ixdaren.mobileehr.host.Host;
import com.ixdaren.mobileehr.host.Navigation;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.GroupName;
import com.ixdaren.mobileehr.model.MWPDFField;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import com.ixdaren.mobileehr.utilities.UIHelper;
import com.ixdaren.mobileehr.utilities.URLHelper;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Creating, filling, signing and flattening a document in one flow (the app's statics outlive a
     * test, so a class holds one test):
     * the Documents tab creates the standard document; fields placed past the screen or page are
     * moved onto it; edits without a signature keep the status; initials give partially signed,
     * the signature fully signed, which flattens the PDF, and the next sync uploads it.
     */
    @Test
    public void createFillSignAndFlattenTheStandardDocument() throws Exception {
        MainActivity main = ChartUser.logIn();
        ChartUser.select(main, "Documents");
        // grid() returns null until the Documents page is laid out, so the null check must come
        // before the item count is read. The wait is allowed up to 60 s.
        Host.waitFor("documents grid", () -> grid(main) != null && grid(main).getAdapter().getItemCount() >= 2, 60000);
        // findViewById on the grid returns the first descendant with that id, which is the first
        // item's thumbnail; the document model taken below is index 0 of the same group.
        ImageView thumbnail = grid(main).findViewById(R.id.documentsItem_thumbnail);
        assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable);
        assertEquals("Consent for Lactation Care", ((TextView) grid(main).findViewById(R.id.documentsItem_fileName)).getText().toString());
        AnswerGroup document = documents().get(0);

        // The check box lies below the page (in dip, though not in pixels), the initials right of the screen.
        for (Answer field : document.answers) {
            // Only answers of the "fields" question describe placed fields; any other answer of
            // the document is skipped.
            if (!"fields".equals(field.questionObj.questionName)) continue;
            if (field.getNumber() == MWPDFField.MWPDFFieldCheckBox.getId()) field.setComment("72:1700:14:14");
            if (field.getNumber() == MWPDFField.MWPDFFieldInitialsBox.getId()) field.setComment("1500:340:90:40");
        }
        EditPDFActivity edit = open(main);
        ViewGroup container = (ViewGroup) fields(edit).get(0).getParent();
        // The container holds exactly one view that is not a field, which is the page at index 0,
        // so that child supplies the page height and the screen width used below.
        assertEquals(1, container.getChildCount() - fields(edit).size());
        int pageHeight = container.getChildAt(0).getLayoutParams().height;
        int screenWidth = container.getChildAt(0).getWidth();
        for (View v : fields(edit)) {
            AbsoluteLayout.LayoutParams frame = (AbsoluteLayout.LayoutParams) v.getLayoutParams();
            assertTrue("field starts on the page", frame.y < pageHeight);
            // Field types are enum constants stored as view tags, so comparing them with == is
            // identity on the constant.
            if (v.getTag(R.id.View_FieldType) == MWPDFField.MWPDFFieldInitialsBox)
                assertTrue("initials at the right edge", frame.x < screenWidth && frame.x + frame.width > screenWidth);
            if (v.getTag(R.id.View_FieldType) == MWPDFField.MWPDFFieldTextBox) {
                ((EditText) v).getText().append("Test Client");
                // The box's background keeps the reduced padding of a text box, so its text isn't cut off
                EditText plain = new androidx.appcompat.widget.AppCompatEditText(edit);
                UIHelper.reduceTextViewPadding(plain);
                // The two paddings match only if the field was given the same padding reduction as
                // a freshly reduced text box.
                assertEquals(plain.getPaddingTop(), v.getPaddingTop());
            }
        }
        // Edits without a signature keep the status and only date the document.
        ChartUser.pressNavigation(edit);
        // pressNavigation finishes the editor, and returnTo brings MainActivity back so that it
        // applies the editor's result to the document model.
        Navigation.returnTo(main, edit);
        // The group's name carries the signing status, and it stays unchanged because no signature
        // box was filled.
        assertEquals("Not Signed", document.getName());
        assertNotNull(QuestionUtility.getAnswerForQuestionName("dateAdded", document, GroupName.CLIENT_DOCUMENTS).getDateTime());

        // Check and initial -> partially signed
        edit = open(main);
        for (View v : fields(edit)) {
            if (v.getTag(R.id.View_FieldType) == MWPDFField.MWPDFFieldCheckBox) v.performClick();
            if (v.getTag(R.id.View_FieldType) == MWPDFField.MWPDFFieldInitialsBox) sign(edit, v);
        }
        ChartUser.pressNavigation(edit);
        Navigation.returnTo(main, edit);
        // After the check box is clicked and the initials are drawn, the status changes while the
        // isSigned answer is still absent.
        assertEquals("JPartially Signed", document.getName());
        assertNull(QuestionUtility.getAnswerForQuestionName("isSigned", document, GroupName.CLIENT_DOCUMENTS));

        // Sign -> fully signed -> flattened and uploaded
        EditPDFActivity edit2 = open(main);
        for (View v : fields(edit2)) {
            if (v.getTag(R.id.View_FieldType) == MWPDFField.MWPDFFieldSignatureBox) sign(edit2, v);
        }
        ChartUser.pressNavigation(edit2);
        // Flattening runs before the editor finishes, so the test polls isFinishing for up to 60 s
        // instead of returning at once.
        Host.waitFor("flattened", edit2::isFinishing, 60000);
        Navigation.returnTo(main, edit2);
        assertEquals("Is Signed", document.getName());
        assertTrue(QuestionUtility.getAnswerForQuestionName("isSigned", document, GroupName.CLIENT_DOCUMENTS).getYesNo());
        Answer pdfData = QuestionUtility.getAnswerForQuestionName("pdfData", document, GroupName.CLIENT_DOCUMENTS);
        String pdfName = URLHelper.getFilenameFromURL(pdfData.getDataBlob());
        // The PDF file is named after the practice ID and the pdfData answer's uniqueID; for
        // example, practice 7 and answer 42 give "7-42.pdf".
        assertEquals(App.getPracticeID() + "-" + pdfData.uniqueID + ".pdf", pdfName);
        Host.waitFor("upload", () -> host.server().fileNames().contains(pdfName), 60000);
        // The server copy of the pdfData answer keeps the same blob URL under the "dB" key.
        assertEquals(pdfData.getDataBlob(), host.server().object(pdfData.uniqueID).data.optString("dB"));
        for (Answer field : document.answers) {
            // Only field answers whose type number is at least the signature box's id are checked;
            // each of these must point at its own uploaded JPEG.
            if (!"fields".equals(field.questionObj.questionName) || field.getNumber() < MWPDFField.MWPDFFieldSignatureBox.getId()) continue;
            String signature = App.getPracticeID() + "-" + field.uniqueID + ".jpg";
            assertEquals(URLHelper.getImageURL(signature), field.getThumbNailImage());
            assertTrue(host.server().fileNames().contains(signature));
        }

        // The flattened PDF holds the typed text and the drawn check box, initials and signature.
        try (PDDocument pdf = PDDocument.load(host.server().file(pdfName))) {
            assertTrue(new PDFTextStripper().getText(pdf).contains("Test Client"));
            List<COSName> images = new ArrayList<>();
            pdf.getPage(0).getResources().getXObjectNames().forEach(images::add);
            // The three images on page 0 are the drawn check box, the initials and the signature;
            // the typed text was found separately by the text stripper.
            assertEquals(3, images.size());
        }
    }

    private static RecyclerView grid(MainActivity main) {
        // The lookup is by tag and returns null while the grid is not yet in the window.
        return main.getWindow().getDecorView().findViewWithTag("documentsGrid");
    }

    /** Taps the document's thumbnail; EditPDFActivity opens over the chart. */
    private static EditPDFActivity open(MainActivity main) throws Exception {
        // Idling first lets pending layout and sync work settle, so the tap reaches the current
        // thumbnail.
        Host.idle();
        grid(main).findViewById(R.id.documentsItem_thumbnail).performClick();
        // startChild returns the activity that the tap started, which here is the PDF editor.
        return (EditPDFActivity) Navigation.startChild(main);
    }

    private static List<AnswerGroup> documents() {
        return QuestionUtility.getAnswerGroups(GroupName.CLIENT_DOCUMENTS, App.CurrentClient.userObj);
    }

    private static List<View> fields(Activity edit) {
        List<View> result = new ArrayList<>();
        // The last child of EditPDF_content is the container that holds the page view and the
        // field views.
        ViewGroup container = (ViewGroup) ((ViewGroup) edit.findViewById(R.id.EditPDF_content)).getChildAt(((ViewGroup) edit.findViewById(R.id.EditPDF_content)).getChildCount() - 1);
        for (int i = 0; i < container.getChildCount(); i++) {
            // Only views tagged with a field type are returned, which excludes the page view at
            // index 0.
            if (container.getChildAt(i).getTag(R.id.View_FieldType) != null) result.add(container.getChildAt(i));
        }
        return result;
    }

    /** Taps the write box, writes a stroke in the WriteBox popup and saves it. */
    private static void sign(EditPDFActivity edit, View writeBox) throws Exception {
        writeBox.performClick();
        Host.idle();
        // The popup is looked up by its fragment tag only after idling, because showing it is
        // posted to the main looper.
        WriteBoxPopup popup = (WriteBoxPopup) edit.getSupportFragmentManager().findFragmentByTag("WriteBoxPopup");
        // The popup has the size the code sets
        View box = popup.getDialog().findViewById(R.id.writebox_popup_ConstraintLayout);
        android.graphics.Rect shown = new android.graphics.Rect();
        box.getGlobalVisibleRect(shown);
        // Comparing the two sizes as "WxH" strings makes a failure show both dimensions at once.
        assertEquals(box.getLayoutParams().width + "x" + box.getLayoutParams().height, shown.width() + "x" + shown.height());
        View pad = popup.getDialog().findViewById(R.id.writebox_popup_WriteBox);
        long t = SystemClock.uptimeMillis();
        // One stroke from (10,20) through (60,40) to (120,30), 10 ms apart, in the pad's own
        // coordinates; down, move and up events are all needed to complete a line.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 120, 30, 0));
        // Saving and then idling lets the popup hand the drawing back to the editor before the
        // next field is handled.
        popup.getDialog().findViewById(R.id.writebox_popup_save_button).performClick();
        Host.idle();
    }
}
