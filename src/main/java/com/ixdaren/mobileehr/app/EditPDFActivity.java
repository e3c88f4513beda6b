/*
 * Shows a stored PDF document so it can be filled in and signed. It looks up the document's
 * AnswerGroup by an ID passed in the Intent, draws each page with Pdfium into bitmaps stacked in
 * an AbsoluteLayout, and overlays controls built from the group's "fields" answers. Check boxes,
 * text boxes and signature boxes write straight into their Answers and set a dirty flag. The close
 * button saves and derives a new signing status. When the status becomes "Is Signed", it tears
 * down the views and starts a background FLATTEN_PDF task, then closes when that task's completion
 * broadcast arrives.
 */
package com.ixdaren.mobileehr.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.common.HandlesDirtyState;
import com.ixdaren.mobileehr.common.HandlesError;
import com.ixdaren.mobileehr.common.HandlesWriteBoxPopupResult;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.components.ChatIconDrawable;
import com.ixdaren.mobileehr.components.DateTimeTextPicker;
import com.ixdaren.mobileehr.components.SegmentedControl;
import com.ixdaren.mobileehr.components.TextDrawable;
import com.ixdaren.mobileehr.components.WriteBoxPopup;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.dto.Frame;
import com.ixdaren.mobileehr.dto.PDFField;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.MWPDFField;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.tasks.BackgroundTaskRunner;
import com.ixdaren.mobileehr.tasks.Task;
import com.ixdaren.mobileehr.utilities.ActivityUtil;
import com.ixdaren.mobileehr.utilities.AutoPopulateCustomFields;
import com.ixdaren.mobileehr.utilities.ChatUtil;
import com.ixdaren.mobileehr.utilities.ColorHelper;
import com.ixdaren.mobileehr.utilities.DeviceUtil;
import com.ixdaren.mobileehr.utilities.DocumentUtil;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.JavaUtil;
import com.ixdaren.mobileehr.utilities.LeakUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.PDFUtil;
import com.ixdaren.mobileehr.utilities.PopupManager;
import com.ixdaren.mobileehr.utilities.ProgressAnimator;
import com.ixdaren.mobileehr.utilities.ProgressUtil;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import com.ixdaren.mobileehr.utilities.SessionUtil;
import com.ixdaren.mobileehr.utilities.UIHelper;
import com.ixdaren.mobileehr.utilities.URLHelper;
import com.ixdaren.mobileehr.utilities.Util;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The activity handles its own errors, dirty state and WriteBoxPopup results. Its view state is
 * built in onCreate and displayPDF, and torn down by flattenPDF or onDestroy.
 */
@SuppressWarnings({"TryFinallyCanBeTryWithResources", "unused"})
public class EditPDFActivity extends AppCompatActivity
        implements HandlesError, HandlesDirtyState, HandlesWriteBoxPopupResult {

    private final String TAG = LogUtil.makeTag(getClass());
    private final String _hashCode = LogUtil.makeHashCode(this);
    // Anonymous listeners and receivers below use these two references to reach this instance, as
    // the activity or as the error handler.
    private final AppCompatActivity _thisActivity = this;
    private final HandlesError _errorHandler = this;

    // Opened at the start of onCreate and closed in onDestroy; initToolbar also hands it to the
    // chat icon.
    private Realm _realm;
    // Stays null when the Intent has no ID or the ID does not resolve, and onCreate then skips
    // displayPDF entirely.
    private AnswerGroup _documentAnswerGroup = null;
    private File _pdfFile;
    private int _screenWidthInPixels;
    private float _screenWidthInDip;
    // Set by check box changes, signature saves and auto-population, and cleared only by a
    // successful save(). While it is true, the close button keeps the screen open.
    private boolean _isDirty;
    private LinearLayout _contentViewGroup = null;
    // Holds the page ImageViews and every overlay control, each placed by absolute Y offset. The
    // page views come first, so controls draw on top of them.
    private AbsoluteLayout _viewContainer;
    private boolean _isShortScreen;
    // True for "Is Signed" and "JPartially Signed". Check boxes and text boxes are then created
    // locked, and displayInputFields unlocks only those below _bottomSignature.
    private boolean _isLockedDown;
    private boolean _isCMSSuperBill;
    // Copied from the AnswerGroup's name, or "" when the name is null. The code compares it with
    // "Is Signed", "Attached", "JPartially Signed" and "Document", and save() overwrites it.
    private String _documentStatus;
    private boolean _saveSignatureDates;
    private String _documentDisplayName = null;
    // False for signed or attached documents. In that case displayPDF draws the pages but builds
    // no overlay controls, and closing does not save.
    private boolean _inEditMode;
    // These two lists are filled only while locked down. They exist so the unlock pass can compare
    // each control's Y with _bottomSignature.
    private List<EditText> _textBoxList;
    private List<CheckBox> _checkBoxList;
    // Lowest signature box that already has an image, tracked only while locked down; null means
    // nothing limits unlocking.
    private View _bottomSignature;
    // Scribbles are kept so they can be raised above other fields. _glideViews lists every view
    // loaded by Glide, so its requests can be cleared on close or flatten.
    private List<ImageView> _scribbles;
    private List<View> _glideViews;

    private BroadcastReceiver _broadcastReceiver = null;

    private ProgressAnimator _progressAnimator = null;
    // Each overlay control is mapped to the Answer it edits. savePressed replaces the key when it
    // rebuilds a write box, and save() scans the values to count signatures.
    private HashMap<View, Answer> _controlAnswerLookup;
    // Holds only text boxes that carry an auto-populate question ID. Values below 10000 are
    // treated as custom IDs rather than Question IDs.
    private HashMap<View, Long> _controlQuestionLookup;
    private HashMap<View, String> _controlURLLookup;
    // Caches the client's AnswerGroup per question group name. It is filled by autoPopulateFields
    // and read by populateAnswers.
    private HashMap<String, AnswerGroup> _answerGroupsForQuestions;
    private ChatIconDrawable _chatIcon;
    // Records the write box that opened WriteBoxPopup, so savePressed knows which Answer the
    // bitmap belongs to. It survives recreation as the control's unique ID tag.
    private View _lastButtonPressed;

    // Bundle key for the unique ID of _lastButtonPressed, written in onSaveInstanceState and read
    // in onRestoreInstanceState.
    private static final String LAST_BUTTON_PRESSED = "keyForLastButtonPressed";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception in the setup below is logged and shown in the error view; onCreate never
        // rethrows.
        super.onCreate(savedInstanceState);
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onCreate()");
        try {
            _realm = Realm.getDefaultInstance();

            setContentView(R.layout.activity_edit_pdf);

            // Screen width is read before displayPDF runs, because page scaling and field clamping
            // both depend on it.
            _screenWidthInPixels = DeviceUtil.getAppScreenWidthInPixels(this);
            _screenWidthInDip = UIHelper.pixelsToDip(_screenWidthInPixels);
            _isShortScreen = UIHelper.isScreenShort(this);

            // This call must run before getSaveSignatureDatesValue and displayPDF, since both read
            // _documentAnswerGroup.
            getDataPassedFromParentActivity();

            // Read once here and passed to every WriteBoxPopup this screen opens.
            _saveSignatureDates = getSaveSignatureDatesValue();

            initToolbar();

            // The ProgressAnimator must exist before onResume, which may show it for a flatten
            // task that is still running.
            initProgressView();

            // An invalid session sends the user to login and skips loading. A null AnswerGroup
            // also skips loading, because getDataPassedFromParentActivity has already shown the
            // error.
            if (!SessionUtil.isValidSession()) {
                App.gotoLoginActivity(this);
            } else if (_documentAnswerGroup != null) {
                displayNoticeIfApplicable();
                // Display the document provided by the activity that started this activity
                _documentStatus = _documentAnswerGroup.getName() == null ? "" : _documentAnswerGroup.getName();
                _documentDisplayName = getDocumentDisplayName();
                // _documentStatus is already set at this point, so the string equality checks in
                // displayPDF never see null.
                displayPDF();
            }

        } catch (Exception e) {
            LogUtil.logException(TAG, _hashCode + "onCreate(): Error - " + e.getMessage(), e);
            displayError("An error occurred viewing this PDF : " + e.getMessage());
        }
    }

    // Reads the document's AnswerGroup ID from the Intent, where -1 means absent. A missing or
    // unknown ID shows an error and leaves _documentAnswerGroup null.
    private void getDataPassedFromParentActivity() {
        // Get the AnswerGroupID for the PDF document
        final String KEY_DOCUMENT_ANSWER_GROUP_ID = "com.ixdaren.mobileehr.IntentExtra.AnswerGroupID";

        long documentAnswerGroupID = getIntent().getLongExtra(KEY_DOCUMENT_ANSWER_GROUP_ID, -1);
        if (documentAnswerGroupID == -1) {
            LogUtil.logError(TAG, "Error in getDataPassedFromParentActivity() - no AnswerGroupID passed in Intent");
            displayError("An error occurred loading this document.  DocumentID missing.");
        } else {
            _documentAnswerGroup = QuestionUtility.getAnswerGroupByID(documentAnswerGroupID);
            if (_documentAnswerGroup == null) {
                LogUtil.logError(TAG, "Error in getDataPassedFromParentActivity() - no AnswerGroup found for document AnswerGroupID " +
                    documentAnswerGroupID);
                displayError("An error occurred loading this document.  DocumentID " + documentAnswerGroupID + " could not be located.");
            }
        }
    }

    // Returns the comment of the group's "fileName" answer. It returns "No Name" when that answer
    // or its comment is null, and null when there is no group. The result is used only in log
    // messages.
    private String getDocumentDisplayName() {
        if (_documentAnswerGroup == null)
            return null;

        Answer fileNameAnswer = QuestionUtility.getAnswerForQuestionName("fileName", _documentAnswerGroup, _documentAnswerGroup.questionGroupObj.groupName);
        return fileNameAnswer != null && fileNameAnswer.getComment() != null ? fileNameAnswer.getComment() : "No Name";
    }

    // Defaults to true when the "save signature dates" answer is missing or has no Yes/No value.
    // The result is passed to WriteBoxPopup.newInstance.
    private boolean getSaveSignatureDatesValue() {
        // Get the value for the "save signature dates" Answer
        Answer saveSignatureDates = QuestionUtility.getAnswerForQuestionName("save signature dates", _documentAnswerGroup, null);
        return saveSignatureDates != null && saveSignatureDates.getYesNo() != null ? saveSignatureDates.getYesNo() : true;
    }

    // Errors accumulate: the first one sets the text and each later one is appended on a new line,
    // until clearError empties the view.
    private void displayError(String errorMessage) {
        TextView errorTextView = findViewById(R.id.EditPDF_error_view);

        if (TextUtils.isEmpty(errorTextView.getText()))
            errorTextView.setText(errorMessage);
        else
            errorTextView.append("\n" + errorMessage);

        errorTextView.setVisibility(View.VISIBLE);

        scrollToTop();
    }

    // The scroll is posted to the current thread's queue rather than done inline. It therefore
    // runs after work already queued, such as the layout pass caused by the error view becoming
    // visible.
    private void scrollToTop() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    NestedScrollView scrollView = findViewById(R.id.EditPDF_scrollView);
                    scrollView.scrollTo(0, 0);
                    if (App.LogToConsole) Log.d(TAG, _hashCode + "scrollToTop(): scrollView.isFillViewPort()=" + scrollView.isFillViewport());
                } catch (Exception e) {
                    LogUtil.logException(TAG, _hashCode + "scrollToTop(): ERROR - " + e.getMessage(), e);
                }
            }
        });
    }

    // The chat icon is built only when chat is enabled. onCreateOptionsMenu reuses this same
    // drawable for its menu item.
    private void initToolbar()
    {
        UIHelper.useToolbarAsActionBar(this);
        UIHelper.setToolbarTitle(this);
        addNavButtonToToolbar((Toolbar)findViewById(R.id.toolbar));
        if (App.isChatEnabled())
            _chatIcon = ChatUtil.initChatIcon(getResources(), _realm);
    }

    private void addNavButtonToToolbar(final Toolbar toolbar)
    {
        // The navigation icon is the text of the Close string drawn as a drawable, and it doubles
        // as the only way the screen saves.
        toolbar.setNavigationIcon(new TextDrawable(getResources(), getString(R.string.action_Close)));
        toolbar.setNavigationContentDescription(R.string.action_Close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.logInformation(TAG, _hashCode + "onClick(): " + toolbar.getNavigationContentDescription() + " button pressed.");

                try {
                    // In edit mode, save() runs first. If the flag is still dirty, the save
                    // failed, so the method returns and the user can retry.
                    if (_inEditMode) {
                        save();
                        // Unsaved changes keep the screen open so the user can try again
                        if (_isDirty)
                            return;
                        // The input fields may not exist if displaying the PDF failed
                        if (_glideViews != null)
                            for (View glideView : _glideViews)
                                Glide.with(_viewContainer.getContext()).clear(glideView);
                        // This reads the status that save() just derived. Reaching "Is Signed"
                        // starts flattening, and the screen then closes later from the completion
                        // broadcast rather than here.
                        if (_documentStatus.equals("Is Signed"))
                            flattenPDF();
                        else
                            ActivityUtil.close(_thisActivity);
                    } else
                        ActivityUtil.close(_thisActivity);
                } catch (Exception e) {
                    LogUtil.logException(TAG, _hashCode + "onClick(): Error handling " +
                            toolbar.getNavigationContentDescription() + " button press - " + e.getMessage(), e);
                }
            }
        });
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onCreateOptionsMenu(): isFinishing() = " + isFinishing());
            // Returns false while the activity is finishing, so no menu is shown; this happens
            // after the chat redirect calls finish().
            if (isFinishing())
                return false;
            super.onCreateOptionsMenu(menu);
            if (App.isChatEnabled()) {
                MenuItem chatMenuItem = menu.add(R.string.action_chat);
                chatMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                chatMenuItem.setIcon(_chatIcon);
            }
            return true;
        } catch (Exception e) {
            LogUtil.logException(TAG, _hashCode + "onCreateOptionsMenu(): ERROR - " + e.getMessage(), e);
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        try {
            LogUtil.logInformation(TAG, _hashCode + "onOptionsItemSelected(): item title=" + menuItem.getTitle() + ", Id=" + menuItem.getItemId());

            // The chat item is created without an ID, so it is recognised by its title text. Chat
            // opens and this screen finishes.
            if (menuItem.getTitle().toString().equals(getString(R.string.action_chat))) {
                App.gotoChatActivity(this);
                finish();
            }
            return super.onOptionsItemSelected(menuItem);
        } catch (Exception e) {
            LogUtil.logException(TAG, _hashCode + "onOptionsItemSelected(): ERROR - " + e.getMessage(), e);
            return false;
        }
    }

    // ProgressAnimator swaps between the scroll view and the progress layout. The panel is tinted
    // and pushed down by the toolbar height plus 8 dp so it does not sit under the toolbar.
    private void initProgressView() {
        View contentView = findViewById(R.id.EditPDF_scrollView);
        View progressView = findViewById(R.id.progress_layout);
        _progressAnimator = new ProgressAnimator(this, contentView, progressView);

        progressView.getBackground().setColorFilter(ColorHelper.getProgressPanelBackgroundColor(), PorterDuff.Mode.SRC_IN);

        // Position the progress view below the toolbar
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)progressView.getLayoutParams();
        layoutParams.topMargin = toolbar.getLayoutParams().height + UIHelper.dipToPixels(8);
    }

    private void displayNoticeIfApplicable()
    {
        // The notice appears only in portrait on a narrow screen; landscape or a wide screen
        // returns early.
        if (DeviceUtil.isLandscape() || !UIHelper.isScreenNarrow(this))
            return;

        TextView notice = findViewById(R.id.EditPDF_notice_view);
        if (notice != null)
            notice.setVisibility(View.VISIBLE);
        else
            LogUtil.logError(TAG, _hashCode + "displayNoticeIfApplicable(): Error - notice view could not be located");
    }

    // Builds the whole screen. It gets the PDF file and a fresh view container and lookups, sets
    // edit mode from the status, and draws the pages. Only if the pages render and the document is
    // editable does it overlay the input fields, which need the page views to be laid out in order
    // to measure them.
    private void displayPDF() {
        try {
            LogUtil.logInformation(TAG, _hashCode + "displayPDF(): Document AnswerGroupID=" + _documentAnswerGroup.uniqueID + ", status=" + _documentStatus + ", name='" + _documentDisplayName + "'");

            // Get the PDF file to read
            _pdfFile = PDFUtil.getPDFFileForDocument(_documentAnswerGroup);

            // Initialize the view container and the control lookups
            _viewContainer = initViewContainer();
            // Fresh lookups are created on every call; they are filled only by displayInputFields
            // and savePressed.
            _controlAnswerLookup = new HashMap<>();
            _controlQuestionLookup = new HashMap<>();
            _controlURLLookup = new HashMap<>();
            _answerGroupsForQuestions = new HashMap<>();

            // Document can be edited unless it is signed or attached
            _inEditMode = !(_documentStatus.equals("Is Signed") || _documentStatus.equals("Attached"));

            // CMS SuperBills are in a special category
            _isCMSSuperBill = DocumentUtil.isCMSSuperBill(_documentAnswerGroup);

            // Display the pages of the PDF
            if (displayPDFPagesViaPdfium(_pdfFile)) {
                // Dynamic content is added later, to ensure view heights are known
                if (_inEditMode)
                    displayInputFields();
            }

            LogUtil.logDebug(MWLogSubType.PDF, TAG, _hashCode + "displayPDF(): End of displayPDF()");
            LogUtil.logMemory(TAG, _hashCode + "displayPDF()");
        } catch (Exception e) {
            handleError("Error displaying PDF", e, TAG, "displayPDF()");
        }
    }

    // A new AbsoluteLayout is appended to EditPDF_content on every call. flattenPDF later removes
    // this same instance from the parent.
    private AbsoluteLayout initViewContainer() {
        // Add the pdf pages view container
        AbsoluteLayout viewContainer = new AbsoluteLayout(this);
        _contentViewGroup = findViewById(R.id.EditPDF_content);
        _contentViewGroup.addView(viewContainer);
        return viewContainer;
    }

    // Renders every page to a fixed-width bitmap, then scales it to the screen width and stacks
    // the pages. It returns false after showing an error when anything fails, which stops
    // displayPDF from adding input fields.
    private boolean displayPDFPagesViaPdfium(File pdfFile)
    {
        LogUtil.logInformation(MWLogSubType.PDF, TAG, _hashCode + "displayPDFPagesViaPdfium()");
        PdfiumCore pdfium = null;
        PdfDocument pdfDocument = null;
        try {
            LogUtil.logMemory(TAG, _hashCode + "displayPDFPagesViaPdfium()");
            pdfium = new PdfiumCore(this);
            // The entire file is read into memory and handed to Pdfium as a byte array.
            pdfDocument = pdfium.newDocument(FileUtil.getBytesFromFile(pdfFile));
            // Bitmaps are always rendered 1224 px wide whatever the screen width; the ImageView
            // scales them afterwards.
            final int PAGE_WIDTH = 1224;
            int numberOfPages = pdfium.getPageCount(pdfDocument);
            // Opens every page, indices 0 through count minus 1, in one call before the loop reads
            // page sizes and renders them.
            pdfium.openPage(pdfDocument, 0, numberOfPages - 1);
            int previousPageOffset = 0;
            for (int pageNumber = 0; pageNumber < numberOfPages; pageNumber++) {
                int width = pdfium.getPageWidthPoint(pdfDocument, pageNumber);
                int height = pdfium.getPageHeightPoint(pdfDocument, pageNumber);
                float aspectRatio = (float) width / height;
                LogUtil.logInformation(MWLogSubType.PDF, TAG, _hashCode + "displayPDFPagesViaPdfium(): PDF page " + pageNumber + " size = " +
                        width + " x " + height + " pt, " +
                        pdfium.getPageWidth(pdfDocument, pageNumber) + " x " +
                        pdfium.getPageHeight(pdfDocument, pageNumber) + ", aspect ratio = " +
                        aspectRatio);
                // Height keeps the page's proportions. For example, a 612 x 792 pt page gives a
                // ratio of 0.7727 and 1224 / 0.7727 = 1584 px.
                int bitmapHeight = (int) (PAGE_WIDTH / aspectRatio);
                // RGB_565 stores 2 bytes per pixel with no alpha. A 1224 x 1584 page therefore
                // takes about 3.9 MB, half of what ARGB_8888 would need.
                Bitmap bitmap = Bitmap.createBitmap(PAGE_WIDTH, bitmapHeight, Bitmap.Config.RGB_565);
                if (App.UseVerbosePDFLogging && App.LogToConsole) Log.d(TAG, _hashCode + "displayPDFPagesViaPdfium(): PDF page " + pageNumber + " bitmap: " +
                        bitmap.getWidth() + " x " + bitmap.getHeight() + " px");
                pdfium.renderPageBitmap(pdfDocument, bitmap, pageNumber, 0, 0, PAGE_WIDTH, bitmapHeight);
                // Scales a page to fill the screen width. For example, a 1080 px screen gives 1080
                // / 1224 = 0.882, so a 1584 px page becomes 1397 px tall.
                float pageScaleFactor = (float) _screenWidthInPixels / bitmap.getWidth();
                if (App.UseVerbosePDFLogging && App.LogToConsole) Log.d(TAG, _hashCode + "displayPDFPagesViaPdfium(): pageScaleFactor = " +
                        pageScaleFactor + "  (screenWidth " +
                        _screenWidthInPixels + " px / bitmap width " +
                        bitmap.getWidth() + " px)");
                ImageView pageView = new ImageView(this);
                _viewContainer.addView(pageView);
                // Each page starts where the previous one ended, so its Y equals the sum of all
                // earlier scaled heights.
                UIHelper.setLayoutYinPixels(pageView, previousPageOffset);
                UIHelper.setLayoutWidthInDip(pageView, AbsoluteLayout.LayoutParams.MATCH_PARENT);
                int scaledPageHeight = (int) (bitmap.getHeight() * pageScaleFactor);
                UIHelper.setLayoutHeightInPixels(pageView, scaledPageHeight);
                // FIT_XY stretches the bitmap to exactly the scaled width and height computed
                // above.
                pageView.setScaleType(ImageView.ScaleType.FIT_XY);
                pageView.setImageBitmap(bitmap);
                previousPageOffset += scaledPageHeight;
            }

            LogUtil.logDebug(MWLogSubType.PDF, TAG, _hashCode + "displayPDFPagesViaPdfium(): Before pdfium.closeDocument(pdfDocument)");
            LogUtil.logMemory(TAG, _hashCode + "displayPDFPagesViaPdfium()");
            pdfium.closeDocument(pdfDocument);
            // The reference is nulled after closing, so an exception in the following log calls
            // does not close the document a second time in the catch.
            pdfDocument = null;
            LogUtil.logDebug(MWLogSubType.PDF, TAG, _hashCode + "displayPDFPagesViaPdfium(): After pdfium.closeDocument(pdfDocument)");
            LogUtil.logMemory(TAG, _hashCode + "displayPDFPagesViaPdfium()");

            return true;
        } catch (Exception e) {
            LogUtil.logException(TAG, _hashCode + "displayPDFPagesViaPdfium(): Error displaying PDF pages", e);
            if (pdfDocument != null)
                pdfium.closeDocument(pdfDocument);
            displayError("Error displaying PDF pages : " + e.getMessage());
            // On failure, any pages already added stay in the container, but no fields are
            // overlaid.
            return false;
        }
    }

    // Parses each "fields" answer's colon-separated rectangle, scales it to screen dips, and
    // clamps it into the visible area. It then creates one control per field type, top to bottom.
    // Next it unlocks fields below the lowest signature and fills auto-populated text boxes. Any
    // thrown exception stops the rest of the process and shows one error.
    private void displayInputFields() {
        try {
            // Display the input fields on top of the PDF pages
            _viewContainer.measure(0, 0);
            LogUtil.logInformation(MWLogSubType.PDF, TAG, _hashCode + "displayInputFields(): _viewContainer measured width = " +
                    _viewContainer.getMeasuredWidth() + ", measured height = " +
                    _viewContainer.getMeasuredHeight());
            if (_viewContainer.getMeasuredHeight() == 0)
                LogUtil.logError(TAG, _hashCode + "displayInputFields(): ERROR - _viewContainer.getMeasuredHeight() is 0");

            // Get the AnswerGroup for the document
            AnswerGroup documentAnswerGroup = _documentAnswerGroup;

            // Get the Question Object for the fields
            final String questionFieldsName = "fields";
            // The "fields" question is looked up in the document's own question group; if it is
            // missing, no field can be identified.
            Question questionFields = QuestionUtility.getQuestionByName(questionFieldsName, documentAnswerGroup.questionGroupObj.groupName);
            if (questionFields == null)
                throw new MEHRException("fields Question does not exist");

            // Get the scale factor for the current screen
            float screenWidthInDip = UIHelper.pixelsToDip(_screenWidthInPixels);
            final float PDF_PAGE_WIDTH = 1024;
            // PDF field coordinates are scaled by screen width in dips over 1024. For example, a
            // 512 dp screen gives 0.5, so an X of 231.25 becomes 115.6 dp.
            float fieldScaleFactor = screenWidthInDip / PDF_PAGE_WIDTH;
            if (App.UseVerbosePDFLogging && App.LogToConsole) Log.d(TAG, _hashCode + "displayInputFields(): fieldScaleFactor = " +
                    fieldScaleFactor + " for screenWidthInDip " +
                    screenWidthInDip);

            // Check if the document has been signed or partially signed
            _isLockedDown = _documentStatus.equals("Is Signed") || _documentStatus.equals("JPartially Signed");

            // Prepare a List to store input fields
            _textBoxList = new ArrayList<>();
            // All lists are rebuilt here; the locked-down lists stay empty unless the status locks
            // the document.
            _checkBoxList = new ArrayList<>();
            _bottomSignature = null;
            _scribbles = new ArrayList<>();
            _glideViews = new ArrayList<>();

            // Display the input fields
            List<PDFField> orderedFields = new ArrayList<>();
            // Only answers that belong to the "fields" question describe overlay fields; all other
            // answers in the group are ignored here.
            for (Answer fieldAnswer: documentAnswerGroup.answers) {
                if (fieldAnswer.question == questionFields.uniqueID) {
                    PDFField pdfField = new PDFField(fieldAnswer);
                    String commentToParse = fieldAnswer.getComment() != null ? fieldAnswer.getComment() : "";
                    // Get the rectangle values from the comment field (e.g. "231.25:970.50:154.25:18.75:72580")
                    String[] rectFromComment = commentToParse.split(":");
                    // The raw parts are kept because shouldRightAlignText decides alignment from
                    // them.
                    pdfField.rectValues = rectFromComment;
                    Float x = JavaUtil.tryParseFloat(rectFromComment[0]);
                    // An unparseable X or Y only reports an error, and the field is still placed
                    // with that frame coordinate left unset. An unparseable width or height
                    // reports an error and drops the field through continue.
                    if (x == null)
                        handleError("Error - Invalid X coordinate for fields answer " + fieldAnswer.uniqueID, null, TAG, "displayInputFields()");
                    else
                        pdfField.frame.x = x * fieldScaleFactor;
                    Float y = JavaUtil.tryParseFloat(rectFromComment[1]);
                    if (y == null)
                        handleError("Error - Invalid Y coordinate for fields answer " + fieldAnswer.uniqueID, null, TAG, "displayInputFields()");
                    else
                        pdfField.frame.y = y * fieldScaleFactor;
                    Float width = JavaUtil.tryParseFloat(rectFromComment[2]);
                    if (width == null) {
                        handleError("Error - Invalid width coordinate for fields answer " + fieldAnswer.uniqueID, null, TAG, "displayInputFields()");
                        continue;
                    } else
                        pdfField.frame.width = width * fieldScaleFactor;
                    Float height = JavaUtil.tryParseFloat(rectFromComment[3]);
                    if (height == null) {
                        handleError("Error - Invalid height coordinate for fields answer " + fieldAnswer.uniqueID, null, TAG, "displayInputFields()");
                        continue;
                    } else
                        pdfField.frame.height = height * fieldScaleFactor;
                    if (App.UseVerbosePDFLogging && App.LogToConsole) Log.d(TAG, _hashCode + "displayInputFields(): field.frame original height = " + height + ", scaled height = " + pdfField.frame.height);
                    // A field starting past the right edge is moved so it straddles the edge. For
                    // example, with a 512 dp screen and a 100 dp width, x = 600 becomes 462.
                    if (pdfField.frame.x > _screenWidthInDip)
                        pdfField.frame.x = _screenWidthInDip - pdfField.frame.width / 2;
                    // The bottom is clamped the same way against the measured page height
                    // converted to dips, so the field ends up half above the bottom edge.
                    if (pdfField.frame.y + pdfField.frame.height > UIHelper.pixelsToDip(_viewContainer.getMeasuredHeight()))
                        pdfField.frame.y = UIHelper.pixelsToDip(_viewContainer.getMeasuredHeight()) - pdfField.frame.height / 2;

                    // If present, the fifth element in rectFromComment is the uniqueID for a Question in the QuestionGroup
                    if (rectFromComment.length >= 5)
                        pdfField.autoPopulateFromQuestionID = JavaUtil.tryParseLong(rectFromComment[4]);

                    // If present, the sixth element in rectFromComment is a clickable URL
                    if (rectFromComment.length >= 6)
                        pdfField.clickableURL = rectFromComment[5];

                    orderedFields.add(pdfField);
                }
            }

            // Display the input fields from top to bottom
            Collections.sort(orderedFields);
            // Controls are added to the container in sorted order, so a later field draws over an
            // earlier one where they overlap.
            for (PDFField pdfField : orderedFields) {
                View control = null;
                // The field type comes from the answer's number, passed through getValueOrDefault
                // so a null number does not fail. A number matching no branch below creates no
                // control.
                MWPDFField fieldType = MWPDFField.fromId(Util.getValueOrDefault(pdfField.answer.getNumber()));

                if (fieldType == MWPDFField.MWPDFFieldCheckBox) {
                    // The check box starts from the answer's Yes/No value and is created locked
                    // while locked down. Only locked boxes go into _checkBoxList for the unlock
                    // pass.
                    control = PDFUtil.createCheckBox(_viewContainer, pdfField.frame, pdfField.answer.getYesNo(), _isLockedDown,
                            makeOnClickListenerForCheckBox(), true);
                    if (_isLockedDown)
                        _checkBoxList.add((CheckBox)control);
                } else if (fieldType == MWPDFField.MWPDFFieldTextBox) {
                    boolean rightAlignText = PDFUtil.shouldRightAlignText(pdfField.rectValues);
                    // The TextWatcher passed here copies each edit into the same Answer.
                    control = PDFUtil.createScaledTextBox(this, _viewContainer, pdfField.frame, fieldScaleFactor,
                            pdfField.answer, _isCMSSuperBill, _isShortScreen,
                            rightAlignText, makeTextWatcherForTextBox(pdfField.answer), _isLockedDown);
                    ((TextView)control).setTypeface(Typeface.DEFAULT_BOLD);
                    if (_isLockedDown)
                        _textBoxList.add((EditText)control);

                    // Auto-populated text boxes show a hint for their source and are registered
                    // for autoPopulateFields.
                    if (pdfField.autoPopulateFromQuestionID != null) {
                        String hint = AutoPopulateCustomFields.getHintTextForQuestionID(pdfField.autoPopulateFromQuestionID);
                        ((TextView)control).setHint(hint);
                        // Update the question lookup to use control as a key for future population of controls
                        _controlQuestionLookup.put(control, pdfField.autoPopulateFromQuestionID);
                    }
                } else if (fieldType == MWPDFField.MWPDFFieldSignatureBox || fieldType == MWPDFField.MWPDFFieldInitialsBox) {
                    // An empty filename means the box is not yet signed. updateBottomSignature and
                    // save() both rely on that emptiness test.
                    String signatureURI = URLHelper.getImageFilenameFromURL(pdfField.answer.getThumbNailImage());
                    control = PDFUtil.createWriteBox(_viewContainer, fieldType, pdfField.frame,
                            signatureURI, makeOnClickListenerForWriteBox(), pdfField.answer.uniqueID);
                    updateBottomSignature(fieldType, signatureURI, control);
                    _glideViews.add(control); // Used to clear Glide and free memory
                } else if (fieldType == MWPDFField.MWPDFFieldClickableArea) {
                    control = PDFUtil.createClickableArea(_viewContainer, fieldType, pdfField.frame,
                            makeOnClickListenerForClickableArea(), pdfField.answer.uniqueID);
                    // The URL from the sixth rectangle part is looked up by clickableAreaTouched
                    // when the area is tapped.
                    _controlURLLookup.put(control, pdfField.clickableURL);
                } else if (fieldType == MWPDFField.MWPDFFieldScribble) {
                    if (App.LogToConsole) Log.d(TAG, _hashCode + "displayInputFields(): Preparing to display a scribble.  field.frame=" + pdfField.frame);
                    String signatureURI = URLHelper.getImageFilenameFromURL(pdfField.answer.getThumbNailImage());
                    if (App.LogToConsole) Log.d(TAG, _hashCode + "displayInputFields(): thumbnailFilename=" + signatureURI);
                    // Scribbles get no click listener, so they only display their stored image.
                    control = PDFUtil.createScribble(_viewContainer, pdfField.frame, signatureURI);
                    // Track all scribbles so that they can be brought to front later
                    _scribbles.add((ImageView) control);
                    // Scribbles use Glide to load images and need to be cleared to free memory
                    _glideViews.add(control); // Used to clear Glide and free memory
                }

                // Update the lookup to include the current field and control
                _controlAnswerLookup.put(control, pdfField.answer);
            }

            // Keep the scribbles on top of the other fields
            UIHelper.bringViewsToFront(_scribbles);

            // Unlock the fields below the lowest signature
            if (_isLockedDown) {
                // A field is unlocked only if its Y is strictly greater than the lowest signed
                // box's Y. For example, with a signature at 1200 px, a box at 1250 opens and one
                // at 800 stays locked. With no signed box, everything opens.
                for (EditText textBox: _textBoxList) {
                    if (_bottomSignature == null || UIHelper.getLayoutYInPixels(textBox) > UIHelper.getLayoutYInPixels(_bottomSignature)) {
                        // Remove the input filters
                        textBox.setFilters(new InputFilter[] {});
                    }
                }
                for (CheckBox checkBox: _checkBoxList) {
                    if (_bottomSignature == null || UIHelper.getLayoutYInPixels(checkBox) > UIHelper.getLayoutYInPixels(_bottomSignature)) {
                        // Enable and set an onClick listener on each control
                        checkBox.setEnabled(true);
                        // Locked check boxes were created without a working listener here, so
                        // unlocking has to both enable them and attach one.
                        checkBox.setOnClickListener(makeOnClickListenerForCheckBox());
                    }
                }
            }

            // Automatically populate fields
            autoPopulateFields();
        } catch (Exception e) {
            LogUtil.logException(TAG, _hashCode + "displayInputFields(): Error displaying PDF input fields", e);
            displayError("Error displaying PDF input fields : " + e.getMessage());
        }
    }

    private View.OnClickListener makeOnClickListenerForCheckBox() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBoxTouched(v);
            }
        };
    }

    // Mirrors the checked state into the Answer's Yes/No value. It swaps the field-type tag
    // between the checked and unchecked variants, then marks the document dirty.
    private void checkBoxTouched(final View v) {
        try {
            if (App.LogToConsole) Log.d(TAG, _hashCode + "checkBoxTouched()");
            CheckBox checkBox = (CheckBox)v;
            Answer answer = _controlAnswerLookup.get(checkBox);
            if (answer == null)
                throw new MEHRException("_controlAnswerLookup does not contain an Answer for checkBox=" + checkBox);
            // Select the answer for this FieldBox control
            if (checkBox.isChecked()) {
                answer.setYesNo(true);
                checkBox.setTag(R.id.View_FieldType, MWPDFField.MWPDFFieldCheckBoxChecked);
            } else {
                answer.setYesNo(false);
                checkBox.setTag(R.id.View_FieldType, MWPDFField.MWPDFFieldCheckBox);
            }
            // Mark the document as changed
            setDirtyState(true);
        } catch (Exception e) {
            LogUtil.logException(TAG, _hashCode + "checkBoxTouched(): Error - " + e.getMessage(), e);
            displayError("Error handling CheckBox change : " + e.getMessage());
        }
    }

    // Only afterTextChanged acts: it stores the full current text, or null, in the Answer's combo
    // selection.
    private TextWatcher makeTextWatcherForTextBox(final Answer answer) {

        return new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing for now
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing for now
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Update the answer with the current text
                    String text = s == null ? null : s.toString();
                    answer.setComboSelection(text);
                } catch (Exception e) {
                    LogUtil.logException(TAG, _hashCode + "afterTextChanged(): ERROR - " + e.getMessage(), e);
                }
            }
        };
    }

    // Runs only while locked down, and only for signature boxes, not initials, that already have
    // an image. It keeps whichever such box has the greatest Y, which is the lowest on screen.
    private void updateBottomSignature(MWPDFField fieldType, String signatureURI, View control) {
        // Track the lowest signed signature box
        if (_isLockedDown && fieldType == MWPDFField.MWPDFFieldSignatureBox && !TextUtils.isEmpty(signatureURI))
            if (_bottomSignature == null || UIHelper.getLayoutYInPixels(_bottomSignature) < UIHelper.getLayoutYInPixels(control))
                _bottomSignature = control;
    }

    private View.OnClickListener makeOnClickListenerForWriteBox() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeBoxTouched(v);
            }
        };
    }

    // The pressed box is remembered before the popup opens, because the popup reports its bitmap
    // later through savePressed without naming the box.
    private void writeBoxTouched(final View v) {
        try {
            if (App.LogToConsole) Log.d(TAG, _hashCode + "writeBoxTouched()");

            // Remember the write box that was pressed
            _lastButtonPressed = v;

            // Show the popup for initials or for a signature
            boolean isInitialsField = v.getTag(R.id.View_FieldType) == MWPDFField.MWPDFFieldInitialsBox;
            // The popup's mode comes from the field-type tag on the pressed view; enum constants
            // can be compared by identity.
            WriteBoxPopup writeBoxPopup = WriteBoxPopup.newInstance(isInitialsField, _saveSignatureDates);
            writeBoxPopup.addOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    LogUtil.logInformation(TAG, _hashCode + " WriteBoxPopup was dismissed.");
                }
            });
            FragmentManager fm = getSupportFragmentManager();
            LogUtil.logInformation(TAG, _hashCode + "writeBoxTouched(): Displaying WriteBoxPopup for " +
                    (isInitialsField ? "Initials" : "Signature") + " field.");
            writeBoxPopup.show(fm, "WriteBoxPopup");
        } catch (Exception e) {
            LogUtil.logException(TAG, _hashCode + "writeBoxTouched(): Error - " + e.getMessage(), e);
            displayError("Error displaying Signature or Initials write box");
        }
    }

    private View.OnClickListener makeOnClickListenerForClickableArea() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickableAreaTouched(v);
            }
        };
    }

    private void clickableAreaTouched(final View v) {
        try {
            if (App.LogToConsole) Log.d(TAG, _hashCode + "clickableAreaTouched()");

            // Open the URL
            String clickableURL = _controlURLLookup.get(v);
            String url = (!clickableURL.startsWith("http://") && !clickableURL.startsWith("https://")) ?
                    "http://" + clickableURL : clickableURL;
            Intent openURLIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(openURLIntent);
        } catch (Exception e) {
            LogUtil.logException(TAG, _hashCode + "clickableAreaTouched(): Error - " + e.getMessage(), e);
            displayError("Error displaying Signature or Initials write box");
        }
    }

    // First of two passes over auto-populated text boxes. For each real question ID, 10000 or
    // above, it finds the question's group and caches the current client's AnswerGroup for it. It
    // skips unknown questions, groups already cached and grid groups, and then populateAnswers
    // fills the controls.
    private void autoPopulateFields() {
        try {
            // Check if we have any mappings to auto-populate
            if (_controlQuestionLookup == null || _controlQuestionLookup.keySet().size() < 1)
                return;

            // Group controls by QuestionGroup so we can get the AnswerGroup for each control
            for (View control : _controlQuestionLookup.keySet()) {
                Long questionID = _controlQuestionLookup.get(control);
                // IDs below 10000 need no AnswerGroup, because populateAnswers resolves them
                // through AutoPopulateCustomFields.
                if (questionID == null || questionID < 10000L) {
                    LogUtil.logDebug(MWLogSubType.PDF, TAG, "autoPopulateFields(): Custom question.  questionID=" + questionID);
                    continue;
                }

                Question question = QuestionUtility.getQuestionByID(questionID);
                if (question == null) {
                    LogUtil.logWarning(TAG, "autoPopulateFields(): Warning - Question not found for questionID=" + questionID);
                    continue;
                }

                // Check if we have cached an AnswerGroup for this question
                String questionGroupName = question.questionGroupObj.groupName;
                boolean isAnswerGroupCached = _answerGroupsForQuestions.containsKey(questionGroupName);
                LogUtil.logDebug(MWLogSubType.PDF, TAG, "autoPopulateFields(): questionName='" + question.questionName +
                        "', groupName='" + questionGroupName +
                        "', _answerGroupsForQuestions.containsKey(groupName)=" + isAnswerGroupCached);
                if (isAnswerGroupCached)
                    continue;

                // GridView QuestionGroups are skipped
                if (question.questionGroupObj.gridSpaceBetweenControls != null) {
                    LogUtil.logDebug(MWLogSubType.PDF, TAG, "autoPopulateFields(): Skipped because its for a GridView QuestionGroup.  gridSpaceBetweenControls=" + question.questionGroupObj.gridSpaceBetweenControls);
                    continue;
                }

                // Find the AnswerGroup for the client
                AnswerGroup answerGroup = QuestionUtility.getAnswerGroup(questionGroupName, App.CurrentClient.userObj);
                // A group with no client AnswerGroup is left out of the cache, and populateAnswers
                // then skips its controls.
                if (answerGroup != null)
                    _answerGroupsForQuestions.put(questionGroupName, answerGroup);
                else
                    LogUtil.logWarning(TAG, "autoPopulateFields(): Warning - AnswerGroup not found for groupName='" + questionGroupName + "'");
            }

            populateAnswers();

        } catch (Exception e) {
            LogUtil.logException(TAG, _hashCode + "autoPopulateFields(): Error auto-populating PDF input fields", e);
            displayError("Error auto-populating PDF input fields : " + e.getMessage());
        }
    }

    // Second pass. It resolves text for each auto-populated control, from the custom mapping or
    // from the cached AnswerGroup. It writes the text only into empty controls and marks the
    // document dirty for each one it fills.
    private void populateAnswers() {
        try {
            for (View control: _controlQuestionLookup.keySet()) {
                Long questionID = _controlQuestionLookup.get(control);
                if (questionID == null)
                    throw new MEHRException("questionID is null for control in _controlQuestionLookup.  control=" + control);
                LogUtil.logDebug(MWLogSubType.PDF, TAG, "populateAnswers(): questionID=" + questionID);

                String answerText;
                // Custom IDs bypass the Question lookup and the cache entirely.
                if (questionID < 10000L)
                    // Get from custom mapping
                    answerText = AutoPopulateCustomFields.getTextForCustomID(questionID);
                else {

                    Question question = QuestionUtility.getQuestionByID(questionID);
                    if (question == null) {
                        LogUtil.logError(TAG, "populateAnswers(): Error - Field connection broken.  Question not found for questionID=" + questionID);
                        continue;
                    }

                    // Check if an AnswerGroup has already been cached for this question, if so, populate the answer
                    String questionGroupName = question.questionGroupObj.groupName;
                    // No cache entry means autoPopulateFields skipped this group, for example
                    // because it is a grid group or has no AnswerGroup.
                    if (!_answerGroupsForQuestions.containsKey(questionGroupName)) {
                        LogUtil.logDebug(MWLogSubType.PDF, TAG, "populateAnswers(): Skipped because groupName='" + questionGroupName + "' not found in _answerGroupsForQuestion.");
                        continue;
                    }

                    Answer answer = QuestionUtility.getAnswerForQuestion(question, _answerGroupsForQuestions.get(questionGroupName));
                    if (answer != null)
                        answerText = QuestionUtility.getSimpleAnswer(answer);
                     else
                        answerText = null;

                    if (answer != null && TextUtils.isEmpty(answerText))
                        LogUtil.logDebug(MWLogSubType.PDF, TAG, "populateAnswers(): Answer found but answerText is empty.  answerText=" + answerText);
                    else if (answer == null)
                        LogUtil.logDebug(MWLogSubType.PDF, TAG, "populateAnswers(): Answer not found for questionName='" + question.questionName + "'");
                }

                // Do not overwrite existing contents
                if (((TextView)control).getText().length() > 0)
                    continue;

                ((TextView)control).setText(answerText);

                // Because filling marks the document dirty, opening an editable document with
                // empty auto-populated fields makes the close button save.
                setDirtyState(true);
            }
        } catch (Exception e) {
            LogUtil.logException(TAG, _hashCode + "populateAnswers(): Error auto-populating PDF input field answers", e);
            displayError("Error auto-populating PDF input field answers : " + e.getMessage());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onNewIntent()");
        super.onNewIntent(intent);
    }

    @Override
    protected void onRestart() {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onRestart()");
        super.onRestart();
    }

    @Override
    protected void onStart() {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onStart()");
        super.onStart();
    }

    // Controls are rebuilt in onCreate, so the old View cannot be kept. The saved unique ID is
    // matched against each lookup Answer's uniqueID to find the new control, and a later
    // WriteBoxPopup result then reaches the right box.
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onRestoreInstanceState()");
        try {
            super.onRestoreInstanceState(savedInstanceState);
            Long uniqueIDOfButtonPressed = (Long)savedInstanceState.getSerializable(LAST_BUTTON_PRESSED);
            if (uniqueIDOfButtonPressed != null)
                // Find the control associated with the _lastButtonPressed Answer
                for (View control : _controlAnswerLookup.keySet()) {
                    Answer answer = _controlAnswerLookup.get(control);
                    if (answer == null)
                        throw new MEHRException("_controlAnswerLookup doesn't contain an Answer for control=" + control);
                    if (answer.uniqueID == uniqueIDOfButtonPressed) {
                        _lastButtonPressed = control;
                        break;
                    }
                }
        } catch (Exception e) {
            LogUtil.logException(TAG, _hashCode + "onRestoreInstanceState(): ERROR - " + e.getMessage(), e);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onPostCreate()");
        super.onPostCreate(savedInstanceState);
    }

    // The receiver is registered on every resume and removed on every pause, so broadcasts are
    // handled only while the screen is visible.
    @Override
    protected void onResume() {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onResume()");
        super.onResume();

        if (isFinishing()) return;

        // Request a chat sync
        ChatUtil.chatSyncNeeded();

        // Register to receive notification when the flatten PDF task completes or progress is received
        registerBroadcastReceiversForTasks();

        // Shows the progress panel again if a flatten task for this session is still running, for
        // example after the activity was recreated mid-task.
        if (Task.isRunning(Task.Name.FLATTEN_PDF, App.getSessionToken()))
            _progressAnimator.showProgress(true);
    }

    @Override
    protected void onPostResume() {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onPostResume()");
        super.onPostResume();
    }

    @Override
    protected void onResumeFragments() {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onResumeFragments()");
        super.onResumeFragments();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onAttachFragment()");
        super.onAttachFragment(fragment);
    }

    @Override
    protected void onPause() {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onPause()");
        try {
            super.onPause();

            // Unregister to stop receiving notifications when task completes or progress is received
            unregisterBroadcastReceivers();
        } catch (Exception e) {
            LogUtil.logException(TAG, _hashCode + "onPause(): ERROR - " + e.getMessage(), e);
        }
    }

    // Saves the unique ID tag of the pressed write box instead of the View itself, so
    // onRestoreInstanceState can find the matching new control.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onSaveInstanceState()");
        try {
            super.onSaveInstanceState(outState);
            if (_lastButtonPressed != null) {
                Long uniqueIDOfTagStoredInControl = (Long)_lastButtonPressed.getTag(R.id.View_UniqueID);
                if (uniqueIDOfTagStoredInControl != null)
                    outState.putSerializable(LAST_BUTTON_PRESSED, uniqueIDOfTagStoredInControl);  // Stores the unique ID rather than the View
            }
        } catch (Exception e) {
            LogUtil.logException(TAG, _hashCode + "onSaveInstanceState(): ERROR - " + e.getMessage(), e);
        }
    }

    @Override
    protected void onStop() {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onStop()");
        super.onStop();
    }

    // Releases the chat badge listener and the Realm opened in onCreate, and drops the container
    // and input-method references to the views.
    @Override
    protected void onDestroy() {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onDestroy()");
        try {
            super.onDestroy();

            if (App.LogToConsole) Log.d(TAG, _hashCode + "onDestroy(): clearing listeners, closing realm, ..etc.");

            if (_chatIcon != null)
                _chatIcon.clearBadgeChangeListener();
            if (_realm != null)
                _realm.close();

            _viewContainer = null;
            LeakUtil.clearViewsInInputMethodManagerOfContext(this);
        } catch (Exception e) {
            LogUtil.logException(TAG, _hashCode + "onDestroy(): ERROR - " + e.getMessage(), e);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        LogUtil.logInformation(MWLogSubType.Activity, TAG, _hashCode + "onDetachedFromWindow()");
        super.onDetachedFromWindow();

        if (App.LogToConsole) Log.d(TAG, _hashCode + "onDetachedFromWindow(): focused view = " + getCurrentFocus());
        LeakUtil.clearViewsInInputMethodManagerOfContext(this);
        LeakUtil.clearViewsInInputMethodManagerOfInstanceField(this);
    }

    // A single receiver serves both flatten actions; the action suffix decides whether an intent
    // is a progress update or a completion.
    private void registerBroadcastReceiversForTasks() {
        LogUtil.logInformation(MWLogSubType.Broadcast, TAG, _hashCode + "registerBroadcastReceiversForTasks()");

        // Create a new BroadcastReceiver that handles progress updates and task completions
        _broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (App.LogToConsole) Log.d(TAG, _hashCode + "onReceive(): intent action=" + intent.getAction());
                try {
                    // Raise exception, intent action must not be null
                    if (intent.getAction() == null)
                        throw new MEHRException("Invalid intent action - null");
                    // Takes the last characters of the action, as many as the suffix has,
                    // lowercases them and compares them with PROGRESS_SUFFIX. An action shorter
                    // than the suffix throws and is reported through handleError.
                    String lastSuffix = intent.getAction().substring(intent.getAction().length() - ProgressUtil.PROGRESS_SUFFIX.length()).toLowerCase();
                    if (lastSuffix.equals(ProgressUtil.PROGRESS_SUFFIX))
                        ProgressUtil.handleProgressUpdate(intent, _progressAnimator, _errorHandler, _hashCode);
                    else
                        handleTaskCompletion(intent);
                } catch (Exception e) {
                    handleError("Error handling a broadcast received from a task", e, TAG, "onReceive()");
                }
            }
        };

        // Register the receiver to get notification that the Flatten PDF task has completed or progress has been updated
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(_broadcastReceiver, new IntentFilter("com.ixdaren.mobileehr.intentAction.FLATTEN_PDF_PROGRESS"));
        broadcastManager.registerReceiver(_broadcastReceiver, new IntentFilter("com.ixdaren.mobileehr.intentAction.FLATTEN_PDF_COMPLETED"));
    }

    // Ignores broadcasts from another session's task. On success it closes, but only for the
    // FLATTEN_PDF_COMPLETED action. On failure it shows the task's error text, or its default, in
    // a popup that closes the screen when dismissed.
    private void handleTaskCompletion(Intent intent) {
        try {
            // Parse data from intent
            boolean taskSucceeded = intent.getBooleanExtra("com.ixdaren.mobileehr.IntentExtra.TASK_SUCCEEDED", false);
            String taskSessionToken = intent.getStringExtra("com.ixdaren.mobileehr.IntentExtra.SESSION_TOKEN");

            LogUtil.logInformation(MWLogSubType.Broadcast, TAG, _hashCode + "handleTaskCompletion(): Received broadcast with Action=" + intent.getAction() +
                ", taskSucceeded=" + taskSucceeded + ", taskSessionToken=" + taskSessionToken);

            // Raise exception, intent action must not be null
            if (intent.getAction() == null)
                throw new MEHRException("Invalid intent action - null");

            String currentSessionToken = App.getSessionToken();
            // The token check keeps a result from an earlier login session from closing or
            // erroring this screen.
            if (!taskSessionToken.equals(currentSessionToken)) {
                LogUtil.logWarning(TAG, _hashCode + "handleTaskCompletion(): Warning - taskSessionToken does not match current session - ignoring broadcast" +
                        " - taskSessionToken=" + taskSessionToken + ", currentSessionToken=" + currentSessionToken);
                return;
            } else if (taskSucceeded) {
                // Close only for the flatten PDF completed action
                if (intent.getAction().equals("com.ixdaren.mobileehr.intentAction.FLATTEN_PDF_COMPLETED")) {
                    ActivityUtil.close(this);
                } else
                    LogUtil.logWarning(TAG, _hashCode + "handleTaskCompletion(): Warning - Received unexpected broadcast for action '" +
                            intent.getAction() + "' from " + intent.getComponent() + " - ignoring broadcast.");
            } else {
                // Get the Task for this broadcast
                Task task = Task.getTaskForAction(intent.getAction());

                // Display details (if present) for the error that occurred
                String errorText = intent.getStringExtra("com.ixdaren.mobileehr.IntentExtra.ERROR_TEXT");
                // The error text from the Intent takes priority; the task's default text is used
                // only when the extra is absent.
                String messageText = errorText != null ? errorText : task.getDefaultErrorText();

                // The screen closes only after the user dismisses the error popup.
                PopupManager.initializeErrorPopup(messageText);
                PopupManager.addOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ActivityUtil.close(_thisActivity);
                    }
                });
                PopupManager.show(this);
            }
        } catch (Exception e) {
            handleError("Error handling task completion for " + intent.getAction(), e, TAG, "handleTaskCompletion()");
        }
    }

    // Pairs with registerBroadcastReceiversForTasks on each pause; the field is nulled so the next
    // resume creates a fresh receiver.
    private void unregisterBroadcastReceivers() {
        LogUtil.logInformation(MWLogSubType.Broadcast, TAG, _hashCode + "unregisterBroadcastReceivers()");
        // Unregister the receiver so we do not receive the notification when the activity is not being displayed
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_broadcastReceiver);
        // Dereferencing the BroadcastReceiver so that it can be garbage collected
        _broadcastReceiver = null;
    }

    // Does nothing unless dirty. It counts signature and initials fields and how many have images,
    // and derives the status from those counts unless the status is "Document". It then stamps
    // dateAdded, persists the context, and clears the dirty flag. An exception leaves the flag
    // set, so the close button stays on screen.
    private void save() {
        try {
            LogUtil.logInformation(MWLogSubType.Save, TAG, _hashCode + "save()");

            if (_isDirty) {
                // Save the name of the activity to show after the next login
                DataLayerHelper.saveNextLoginActivity("MainActivity");

                // The status starts as the current value, so a document with no signed boxes keeps
                // its old status.
                String updatedStatus = _documentStatus;
                int numberOfSignatureFields = 0;
                int numberOfSignedSignatureFields = 0;
                // Initials boxes count as signature fields too, unlike updateBottomSignature,
                // which considers signature boxes only.
                for (View control : _controlAnswerLookup.keySet()) {
                    Answer answer = _controlAnswerLookup.get(control);
                    if (answer == null) {
                        LogUtil.logError(TAG, _hashCode + "save(): Error - Answer is null for control - skipped - control=" + control);
                        continue;
                    }
                    MWPDFField fieldType = MWPDFField.fromId(Util.getValueOrDefault(answer.getNumber()));
                    if (fieldType == MWPDFField.MWPDFFieldInitialsBox || fieldType == MWPDFField.MWPDFFieldSignatureBox) {
                        numberOfSignatureFields++;
                        if (!TextUtils.isEmpty(answer.getThumbNailImage()))
                            numberOfSignedSignatureFields++;
                    }
                }
                // For example, 3 of 3 boxes signed gives "Is Signed", 2 of 3 gives "JPartially
                // Signed", and 0 of 0 leaves the status unchanged.
                if (!_documentStatus.equals("Document")) {
                    // Does the PDF have any signature or initials fields?
                    if (numberOfSignatureFields > 0 && numberOfSignatureFields == numberOfSignedSignatureFields)
                        updatedStatus = "Is Signed";
                    else if (numberOfSignedSignatureFields > 0)
                        updatedStatus = "JPartially Signed";

                    if (updatedStatus.equals("Is Signed")) {
                        // Set the isSigned Yes/No Answer
                        Answer answer = QuestionUtility.createAnswerForQuestionName("isSigned", _documentAnswerGroup);
                        answer.setYesNo(true);
                    }

                    // Set the date added Answer
                    String questionName = "dateAdded";
                    Question dateAddedQuestion = QuestionUtility.getQuestionByName(questionName, _documentAnswerGroup.questionGroupObj.groupName);

                    // dateAdded is refreshed on every save of a non-"Document" status, whether or
                    // not that status changed.
                    Answer dateAddedAnswer = QuestionUtility.getOrCreateAnswerForQuestion(dateAddedQuestion, _documentAnswerGroup);
                    if (dateAddedAnswer == null)
                        LogUtil.logError(TAG, _hashCode + "save(): Error - dateAddedAnswer returned by getOrCreateAnswerForQuestion() is null");
                    else
                        dateAddedAnswer.setDateTime(new Date());

                    // Save changes made to the status
                    _documentStatus = updatedStatus;
                    // The status lives in the AnswerGroup's name, which is where onCreate reads it
                    // back on the next visit.
                    _documentAnswerGroup.setName(updatedStatus);
                }

                LogUtil.logInformation(TAG, _hashCode + "save(): saving PDF document " + _documentAnswerGroup.uniqueID + ", status=" + _documentStatus + ", name='" + _documentDisplayName + "'");
                // Control handlers have already changed the Answers in memory; this call persists
                // them together with the status.
                DataLayerHelper.saveContext();

                // For a new client not yet submitted, the pending data is also written to a local
                // file.
                if (App.isUnsubmittedNewClient()) {
                    LogUtil.logInformation(MWLogSubType.Save, TAG, _hashCode + "save(): saving unsubmitted client data to local file");
                    FileUtil.savePendingDataToFile();
                }

                setDirtyState(false);
                LogUtil.logInformation(TAG, _hashCode + "save(): saving complete");
            }
        } catch (Exception e) {
            LogUtil.logException(TAG, _hashCode + "save(): Error saving changes to PDF document " + _documentAnswerGroup.uniqueID, e);
            displayError("Error saving changes to this document : " + e.getMessage());
        }
    }

    // Runs only from the close button after save() has produced "Is Signed". It frees every page
    // view, control and lookup, shows progress, and submits the flatten task for this AnswerGroup.
    // The screen closes when the completion broadcast arrives.
    private void flattenPDF() {
        try {
            LogUtil.logInformation(TAG, _hashCode + "flattenPDF(), Document AnswerGroupID=" + _documentAnswerGroup.uniqueID + ", status=" + _documentStatus + ", name='" + _documentDisplayName + "'");

            // Clear UI elements from memory before flattening PDF in background thread
            _scribbles.clear();
            _scribbles = null;
            _glideViews.clear();
            _glideViews = null;
            _pdfFile = null;
            _viewContainer.removeAllViews();
            // Removing the container also lets the page bitmaps it held be released before the
            // background task starts.
            _contentViewGroup.removeView(_viewContainer);
            _viewContainer = null;
            _controlAnswerLookup.clear();
            _controlAnswerLookup = null;
            _lastButtonPressed = null;
            _bottomSignature = null;
            _checkBoxList.clear();
            _checkBoxList = null;
            _textBoxList.clear();
            _textBoxList = null;

            // The same task object provides the progress title here and is then submitted to run
            // in the background.
            Task flattenPDFTask = Task.getTask(Task.Name.FLATTEN_PDF);

            // Clear progress values on the progress indicator
            LogUtil.logInformation(MWLogSubType.PDF, TAG, _hashCode + "flattenPDF(): showing progress bar");
            _progressAnimator.showProgress(true);
            _progressAnimator.resetProgress(flattenPDFTask.getProgressTitle());

            // Pass the document AnswerGroupID as the task object
            BackgroundTaskRunner.submitTask(flattenPDFTask, Long.valueOf(_documentAnswerGroup.uniqueID));
        } catch (Exception e) {
            handleError("Error flattening PDF", e, TAG, "flattenPDF()");
        }
    }

    // Shows the message, plus the exception's class and message when there is one, in the error
    // view. It logs as an exception when one is given and as an error otherwise.
    @Override
    public void handleError(String message, Exception e, String callingClassTag, String callingMethodName) {
        // Log the full exception
        String formattedMessage = message + (e != null ? "\n" + e.getClass().getSimpleName() + ": " + e.getMessage() : "");
        if (e == null)
            LogUtil.logError(callingClassTag, _hashCode + callingMethodName + ": " + formattedMessage);
        else
            LogUtil.logException(callingClassTag, _hashCode + callingMethodName + ": " + formattedMessage, e);
        displayError(formattedMessage);
    }

    // Warnings use the same error view as errors.
    @Override
    public void showWarning(String message) {
        displayError(message);
    }

    // Empties and hides the error view, so the next displayError starts from fresh text.
    @Override
    public void clearError() {
        TextView errorTextView = findViewById(R.id.EditPDF_error_view);
        errorTextView.setText("");
        errorTextView.setVisibility(View.GONE);
    }

    // Only an actual change is logged and stored, so repeated calls with the same value have no
    // effect.
    @Override
    public void setDirtyState(boolean dirtyState) {
        if (dirtyState != _isDirty) {
            LogUtil.logInformation(TAG, _hashCode + "setDirtyState(): dirtyState=" + dirtyState);
            _isDirty = dirtyState;
        }
    }

    // The yes/no, stepper, selection, question and date callbacks from the shared interfaces have
    // no use on this screen and do nothing.
    @Override
    public boolean stepperPressed(View stepperButton) {
        // Do nothing for now
        return false;
    }

    @Override
    public boolean yesNoPressed(View yesNoButton) {
        // Do nothing for now
        return false;
    }

    @Override
    public boolean yesNoPressedCompleted(SegmentedControl segmentedControl) {
        // Do nothing for now
        return false;
    }

    @Override
    public void setSelection(String selection, View selectedItem) {
        // Do nothing for now
    }

    @Override
    public void questionButtonWasPressed(View button, Question associatedQuestion) {
        // Do nothing for now
    }

    @Override
    public void dateChanged(DateTimeTextPicker dateTextPicker) {
        // Do nothing for now
    }

    // Called by WriteBoxPopup with the drawn image. It writes the image to a file, replaces the
    // pressed box with a new write box at the same frame showing that file, and points the
    // Answer's thumbnail at the image URL. It then moves the lookup and Glide tracking to the new
    // view and marks the document dirty.
    @Override
    public void savePressed(Bitmap bitmap) {
        if (_lastButtonPressed == null) {
            LogUtil.logError(TAG, _hashCode + "savePressed(): Error - _lastButtonPressed was null when savePressed() was called from WriteBoxPopup");
            return;
        }
        if (bitmap == null) {
            LogUtil.logError(TAG, _hashCode + "savePressed(): Error - bitmap from WriteBoxPopup is null");
            return;
        }
        try {
            LogUtil.logInformation(TAG, _hashCode + "savePressed()");

            Answer answer = _controlAnswerLookup.get(_lastButtonPressed);
            if (answer == null) {
                LogUtil.logError(TAG, _hashCode + "savePressed(): Error - answer is null in _controlAnswerLookup for _lastButtonPressed=" + _lastButtonPressed);
                return;
            }

            // Save the bitmap to a file
            String imageFilename = App.getPracticeID() + "-" + answer.uniqueID + ".jpg";
            // The filename is practice ID, a dash, then the Answer's uniqueID plus ".jpg", so
            // signing the same box again overwrites the same file.
            FileUtil.saveBitmapToFile(bitmap, FileUtil.getFileByFilename(imageFilename));

            // The new box reuses the old box's frame in dips and its field-type tag, so it appears
            // in exactly the same place with the same kind.
            Frame relativeFrame = UIHelper.getFrameInDip(_lastButtonPressed);
            MWPDFField fieldType = (MWPDFField)_lastButtonPressed.getTag(R.id.View_FieldType);

            // Create a new write box at the same position as _lastButtonPressed
            View control = PDFUtil.createWriteBox(_viewContainer, fieldType, relativeFrame, imageFilename, makeOnClickListenerForWriteBox(), answer.uniqueID);
            // A new signature can become the lowest signed box, which affects later unlock checks
            // only.
            updateBottomSignature(fieldType, imageFilename, control);
            control.setOnClickListener(makeOnClickListenerForWriteBox());

            // Select the answer for this button control
            answer.setThumbNailImage(URLHelper.getImageURL(imageFilename));
            // The changed flag is set next to the new thumbnail URL on the Answer.
            answer.changed = true;

            // Store the answer for the new control in the lookup and remove _lastButtonPressed from the lookup
            _controlAnswerLookup.remove(_lastButtonPressed);
            // The Answer moves to the new control's key, so save() and onSaveInstanceState see the
            // replacement box, not the removed one.
            _controlAnswerLookup.put(control, answer);

            // Remove _lastButtonPressed
            _viewContainer.removeView(_lastButtonPressed);

            // Clear Glide from the old button
            Glide.with(_viewContainer.getContext()).clear(_lastButtonPressed);
            // Glide is cleared on the old view first, then tracking switches to the new one, so
            // the close button clears the live view.
            _glideViews.remove(_lastButtonPressed);
            _glideViews.add(control);

            // Mark the document as changed
            setDirtyState(true);
            // Cleared so a stray second result from the popup hits the null check at the top
            // instead of a removed view.
            _lastButtonPressed = null; // No longer points to anything
        } catch (Exception e) {
            // The field type is read again only to word the error as Initials or Signature.
            boolean isInitialsField = _lastButtonPressed != null && _lastButtonPressed.getTag(R.id.View_FieldType) == MWPDFField.MWPDFFieldInitialsBox;
            handleError("Error saving " + (isInitialsField ? "Initials" : "Signature"), e, TAG, "savePressed()");
        }
    }
}
