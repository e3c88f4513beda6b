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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.components.WriteBoxPopup;
import com.ixdaren.mobileehr.host.Host;
import com.ixdaren.mobileehr.host.Navigation;
import com.ixdaren.mobileehr.host.WorkerThread;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.GroupName;
import com.ixdaren.mobileehr.model.MWPDFField;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import com.ixdaren.mobileehr.utilities.URLHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import java.util.ArrayList;
import java.util.List;

import practiceserver.PracticeServer;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    private PracticeServer _server;

    @Before
    public void setUp() {
        ShadowLog.stream = System.out;
        _server = Host.startServer();
        Host.setupFirebase();
    }

    @After
    public void tearDown() {
        _server.stop();
    }

    /** Logs in through LoginActivity as a client would and returns the loaded MainActivity. */
    static MainActivity logIn() throws Exception {
        Activity login = Host.launch();
        Host.waitFor("practice name", () -> ((EditText) login.findViewById(R.id.practiceName)).getText().length() > 0);
        ((EditText) login.findViewById(R.id.email)).setText("client@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("Passw0rd1");
        login.findViewById(R.id.sign_on_button).performClick();
        final Activity[] main = new Activity[1];
        Host.waitFor("MainActivity", () -> {
            try { main[0] = main[0] != null ? main[0] : Host.launchNextStarted(login); } catch (Exception e) { throw new RuntimeException(e); }
            return main[0] != null;
        }, 60000);
        TabLayout tabs = main[0].findViewById(R.id.main_tabs);
        Host.waitFor("chart loaded", () -> App.CurrentClient != null && tabs.getTabCount() > 0, 60000);
        return (MainActivity) main[0];
    }

    static void selectTab(MainActivity main, String name) {
        TabLayout tabs = main.findViewById(R.id.main_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (name.contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        }
    }

    @Test
    public void documentsTabCreatesTheStandardDocuments() throws Exception {
        MainActivity main = logIn();
        selectTab(main, "Documents");
        Host.waitFor("documents grid", () -> {
            RecyclerView grid = main.getWindow().getDecorView().findViewWithTag("documentsGrid");
            return grid != null && grid.getAdapter() != null && grid.getAdapter().getItemCount() >= 2;
        }, 60000);
        RecyclerView grid = main.getWindow().getDecorView().findViewWithTag("documentsGrid");
        Host.idle();
        ImageView thumbnail = grid.findViewById(R.id.documentsItem_thumbnail);
        assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable);
        assertEquals("Consent for Lactation Care", ((TextView) grid.findViewById(R.id.documentsItem_fileName)).getText().toString());

        // J16: open, fill in, initial -> partially signed
        thumbnail.performClick();
        EditPDFActivity edit = (EditPDFActivity) Navigation.startChild(main);
        List<View> fields = fields(edit);
        for (View v : fields) {
            Object type = v.getTag(R.id.View_FieldType);
            if (type == MWPDFField.MWPDFFieldTextBox) ((EditText) v).getText().append("Test Client");
            else if (type == MWPDFField.MWPDFFieldCheckBox) v.performClick();
            else if (type == MWPDFField.MWPDFFieldInitialsBox) sign(edit, v);
        }
        close(edit);
        Navigation.returnTo(main, edit);
        AnswerGroup document = documents().get(0);
        assertEquals("JPartially Signed", document.getName());

        // reopen, sign -> fully signed -> flattened and uploaded
        grid = main.getWindow().getDecorView().findViewWithTag("documentsGrid");
        Host.idle();
        grid.findViewById(R.id.documentsItem_thumbnail).performClick();
        EditPDFActivity edit2 = (EditPDFActivity) Navigation.startChild(main);
        for (View v : fields(edit2)) {
            if (v.getTag(R.id.View_FieldType) == MWPDFField.MWPDFFieldSignatureBox) sign(edit2, v);
        }
        close(edit2);
        Thread flatten = WorkerThread.runStartedServices();
        Host.waitFor("flattened", () -> !flatten.isAlive() && edit2.isFinishing(), 60000);
        Navigation.returnTo(main, edit2);
        assertEquals("Is Signed", document.getName());
        Answer pdfData = QuestionUtility.getAnswerForQuestionName("pdfData", document, GroupName.CLIENT_DOCUMENTS);
        String pdfName = URLHelper.getFilenameFromURL(pdfData.getDataBlob());
        Host.waitFor("upload", () -> _server.fileNames().contains(pdfName), 60000);
        assertEquals(pdfData.getDataBlob(), _server.object(pdfData.uniqueID).data.optString("dB"));

        // The flattened PDF holds the typed text and the drawn check box, initials and signature.
        try (PDDocument pdf = PDDocument.load(_server.file(pdfName))) {
            assertTrue(new PDFTextStripper().getText(pdf).contains("Test Client"));
            int images = 0;
            for (COSName name : pdf.getPage(0).getResources().getXObjectNames()) images++;
            assertEquals(3, images);
        }
    }

    @Test
    public void fieldsPastTheScreenOrPageAreMovedOntoItAndUnsignedEditsKeepTheStatus() throws Exception {
        MainActivity main = logIn();
        selectTab(main, "Documents");
        Host.waitFor("documents", () -> documents() != null && !documents().isEmpty(), 60000);
        AnswerGroup document = documents().get(0);
        // The check box lies below the page (in dip, though not in pixels), the initials right of the screen.
        for (Answer field : document.answers) {
            if (!"fields".equals(field.questionObj.questionName)) continue;
            if (field.getNumber() == MWPDFField.MWPDFFieldCheckBox.getId()) field.setComment("72:1700:14:14");
            if (field.getNumber() == MWPDFField.MWPDFFieldInitialsBox.getId()) field.setComment("1500:340:90:40");
        }
        Host.idle();
        RecyclerView grid = main.getWindow().getDecorView().findViewWithTag("documentsGrid");
        grid.findViewById(R.id.documentsItem_thumbnail).performClick();
        EditPDFActivity edit = (EditPDFActivity) Navigation.startChild(main);

        ViewGroup container = (ViewGroup) fields(edit).get(0).getParent();
        int pageHeight = container.getChildAt(0).getLayoutParams().height;
        int screenWidth = container.getChildAt(0).getWidth();
        for (View v : fields(edit)) {
            AbsoluteLayout.LayoutParams frame = (AbsoluteLayout.LayoutParams) v.getLayoutParams();
            assertTrue("field starts on the page", frame.y < pageHeight);
            if (v.getTag(R.id.View_FieldType) == MWPDFField.MWPDFFieldInitialsBox)
                assertTrue("initials at the right edge", frame.x < screenWidth && frame.x + frame.width > screenWidth);
            if (v.getTag(R.id.View_FieldType) == MWPDFField.MWPDFFieldTextBox) ((EditText) v).getText().append("x");
        }

        // Edits without a signature keep the status and only date the document.
        close(edit);
        Navigation.returnTo(main, edit);
        assertEquals("Not Signed", document.getName());
        assertNotNull(QuestionUtility.getAnswerForQuestionName("dateAdded", document, GroupName.CLIENT_DOCUMENTS).getDateTime());
        assertNull(QuestionUtility.getAnswerForQuestionName("isSigned", document, GroupName.CLIENT_DOCUMENTS));
    }

    static List<AnswerGroup> documents() {
        return QuestionUtility.getAnswerGroups(GroupName.CLIENT_DOCUMENTS, App.CurrentClient.userObj);
    }

    static List<View> fields(Activity edit) {
        List<View> result = new ArrayList<>();
        ViewGroup container = (ViewGroup) ((ViewGroup) edit.findViewById(R.id.EditPDF_content)).getChildAt(((ViewGroup) edit.findViewById(R.id.EditPDF_content)).getChildCount() - 1);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i).getTag(R.id.View_FieldType) != null) result.add(container.getChildAt(i));
        }
        return result;
    }

    /** Taps the write box, writes a stroke in the WriteBox popup and saves it. */
    static void sign(EditPDFActivity edit, View writeBox) throws Exception {
        writeBox.performClick();
        Host.idle();
        WriteBoxPopup popup = (WriteBoxPopup) edit.getSupportFragmentManager().findFragmentByTag("WriteBoxPopup");
        View pad = popup.getDialog().findViewById(R.id.writebox_popup_WriteBox);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 120, 30, 0));
        popup.getDialog().findViewById(R.id.writebox_popup_save_button).performClick();
        Host.idle();
    }

    /** Presses the toolbar's Close button. */
    static void close(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && "Close".contentEquals(child.getContentDescription())) child.performClick();
        }
    }
}
