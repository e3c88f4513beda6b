/*
 * Turns question-group definitions into editable Android forms and into read-only answer listings.
 * Each built group becomes a GroupForm, keyed by group name, that holds one QuestionRow per
 * question that got a control. Three maps link group names, views and Question objects to these
 * rows, so that event handlers, dependent-question conditions and lookups by name can find them.
 * The expected order of calls is: create the groups, load their answers, then normalize, validate
 * and save. rearrange() runs after building and after loading, and again whenever a yes/no answer
 * with dependents changes. Every public method that sets _loading saves the old value and restores
 * it in a finally block, so nested calls leave it set until the outermost call ends.
 */
package com.ixdaren.mobileehr.utilities;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.app.TabFragmentBase;
import com.ixdaren.mobileehr.common.HandlesDirtyState;
import com.ixdaren.mobileehr.common.HandlesError;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.communications.Broadcaster;
import com.ixdaren.mobileehr.components.DateTimeTextPicker;
import com.ixdaren.mobileehr.components.MWAutoCompleteTextView;
import com.ixdaren.mobileehr.components.MWSpinner;
import com.ixdaren.mobileehr.components.MultiSelectDetail;
import com.ixdaren.mobileehr.components.MultiSelectHelper;
import com.ixdaren.mobileehr.components.NumberStepper;
import com.ixdaren.mobileehr.components.RequiredFieldsPopup;
import com.ixdaren.mobileehr.components.SegmentedControl;
import com.ixdaren.mobileehr.dto.Frame;
import com.ixdaren.mobileehr.dto.SizeF;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Clients;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.model.QuestionGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the form of question groups from their Question definitions, one row per question in a
 * vertical LinearLayout, so a row that grows (a multi-select detail being expanded) pushes the
 * rows below it down. It loads answers into the controls, saves them back, validates them, and
 * shows or hides the questions that depend on another question's answer. It also renders saved
 * answers as read-only labels (Summary tab, pregnancy views).
 * <p>
 * A question's value lives in its Answer, or in the current client when the question has a
 * saveToLocation ("Clients.firstName"). While controls are being created or loaded, isLoading()
 * is true so the handlers ignore the events that setting values causes.
 */
public class QuestionHelper {

    private static final String TAG = LogUtil.makeTag(QuestionHelper.class);

    /**
     * Sizes are in dip.
     */
    private static final float LABEL_TEXT_SIZE = 14;
    private static final float SECTION_TEXT_SIZE = 16;
    private static final float GROUP_TITLE_TEXT_SIZE = 17;
    private static final float CONTROL_TEXT_SIZE = 15;
    /**
     * Height of every single-line control (combo, picker, stepper, auto-complete, one-row text
     * box, button) and of a text box with one row.
     */
    private static final float CONTROL_HEIGHT = 36;
    /**
     * Per-row height for multi-row text boxes and the comment box. A box of rowCount rows is
     * rowCount * 20 + 12 dip tall, so 3 rows give 72 dip and the two-row comment box gets 52 dip.
     */
    private static final float TEXT_LINE_HEIGHT = 20;
    /**
     * Space between a question's label and its control, and between a control and its comment box.
     */
    private static final float LABEL_GAP = 2;
    /**
     * Bottom margin below the group title and below every visible row whose content has a height
     * above zero.
     */
    private static final float QUESTION_SPACING = 10;
    /**
     * Margin added below each group in createGroups and below each answer panel in
     * createAnswerViews, where it is also counted in the returned height.
     */
    private static final float GROUP_SPACING = 16;
    /**
     * The yes/no segmented control has this fixed width whatever the label length; the next two
     * values are its height and text size.
     */
    private static final float YES_NO_WIDTH = 130;
    private static final float YES_NO_HEIGHT = 32;
    private static final float YES_NO_TEXT_SIZE = 14;
    /**
     * Date pickers are 170 dip wide, or 220 dip when the question's style is "showTime". Both
     * widths are capped at the form width.
     */
    private static final float DATE_WIDTH = 170;
    private static final float DATE_TIME_WIDTH = 220;
    private static final float STEPPER_WIDTH = 130;
    private static final float NUMBER_WIDTH = 120;
    private static final float MIN_COMBO_WIDTH = 160;
    /**
     * Edge of the square photo button, and the target size in pixels when the thumbnail bitmap is
     * decoded for it.
     */
    private static final float PHOTO_SIZE = 64;
    /**
     * Used when a spacer question has no positive height of its own.
     */
    private static final float SPACER_HEIGHT = 10;
    private static final float ANSWER_NAME_TEXT_SIZE = 13;
    private static final float ANSWER_VALUE_TEXT_SIZE = 14;
    /**
     * Edge of the square image that stands in for the answer text of a photo question in the
     * read-only views.
     */
    private static final float ANSWER_PHOTO_SIZE = 60;
    /**
     * The share of the width that the question text takes in a read-only answer row.
     */
    private static final float DEFAULT_QUESTION_WIDTH_PERCENT = 45;
    /**
     * Used when a question sets no maximum; a LengthFilter of 0 would block all input.
     */
    private static final int DEFAULT_MAX_CHARACTERS = 2000;
    /**
     * Used both when the popup is shown and when it is looked up again after the activity is
     * recreated, so the two uses must stay identical.
     */
    private static final String REQUIRED_FIELDS_POPUP_TAG = "RequiredFieldsPopup DialogFragment";
    /**
     * Marker inside a question's text that turns a label into a section heading. It is stripped
     * from the shown text in edit and view mode.
     */
    private static final String SECTION_PREFIX = "section:";
    /**
     * Hint shown in the two-row comment box that some kinds of question get below their control.
     */
    private static final String COMMENT_HINT = "Comments";

    /**
     * The control a question gets, chosen from its flags by getKind().
     */
    private enum Kind {
        /**
         * getKind() tests the question's flags in a fixed order, so the order of these constants
         * has no effect on which one a question gets.
         */
        LABEL, SPACER, BUTTON, PHOTO, MULTI_SELECT, MULTI_SELECT_DETAIL, YES_NO, COMBO, AUTO_COMPLETE,
        DATE, TIME, STEPPER, TEXT
    }

    /**
     * One question group's form. answerGroup is what the caller passed: the group's own
     * AnswerGroup or its parent (App.CurrentClient.userObj for the chart tabs).
     */
    private static class GroupForm {
        /**
         * Key under which the form sits in _groupForms, and the name matched against
         * questionGroupObj.groupName when the data AnswerGroup is searched for.
         */
        String groupName;
        QuestionGroup questionGroup;
        AnswerGroup answerGroup;
        /**
         * When non-null, only an AnswerGroup with this name counts as the group's data, and the
         * wider QuestionUtility search is skipped. Loading or saving with a null name keeps the
         * earlier one.
         */
        String answerGroupName;
        boolean isReadOnly;
        boolean hideTitle;
        /**
         * Width the rows and controls were created with. A later rearrange with a different width
         * changes only the group view's width.
         */
        float widthInDip;
        /**
         * Vertical container holding the optional title view first and then each row view in
         * sorted question order.
         */
        LinearLayout view;
        /**
         * Only questions that passed isShownInEditMode, got a Kind and were built without an
         * exception, in sortOrder order.
         */
        final List<QuestionRow> rows = new ArrayList<>();
    }

    private static class QuestionRow {
        final GroupForm form;
        final Question question;
        final Kind kind;
        /**
         * The form's read-only flag or the question's own read-only rule. Read-only rows are
         * skipped by saving, normalizing and validation.
         */
        boolean isReadOnly;
        /**
         * Controls sit in it at absolute dip positions. It is added with height 0 and gets its
         * real height from sizeRow() during rearrange.
         */
        AbsoluteLayout rowView;
        TextView label;
        /**
         * What getControlForQuestionName returns: the label for labels, the container for
         * multi-selects, otherwise the input control.
         */
        View control;
        /**
         * Exists only for yes/no, combo, date, time, stepper and auto-complete questions that have
         * hasCommentBox. Its text is stored in the answer's comment.
         */
        TextView commentBox;
        /**
         * Set only for MULTI_SELECT rows; the next field is set only for MULTI_SELECT_DETAIL rows.
         */
        MultiSelectHelper multiSelectHelper;
        MultiSelectDetail multiSelectDetail;
        /**
         * A stepper always shows a number, so an untouched one is told apart by this.
         */
        Integer loadedNumber;

        QuestionRow(GroupForm form, Question question, Kind kind) {
            this.form = form;
            this.question = question;
            this.kind = kind;
        }
    }

    /**
     * Held weakly like UIHelper does; null for read-only views (PregnancyView).
     */
    private final WeakReference<HandlesDirtyState> _dirtyStateHandler;
    /**
     * Receives exceptions from click and dismiss handlers. Errors during building, loading and
     * condition checks are only logged.
     */
    private final HandlesError _errorHandler;
    /**
     * Creates the combos, pickers, steppers, segmented controls, auto-complete boxes and photo
     * buttons. Labels and text boxes use UIHelper's static methods.
     */
    private final UIHelper _uiHelper;
    /**
     * Created on first use, since most forms have no photo question.
     */
    private PhotoHandler _photoHandler;
    /**
     * A LinkedHashMap, so loading, saving and validation walk the groups in the order they were
     * built. A group built again is removed and put back, so it moves to the end.
     */
    private final Map<String, GroupForm> _groupForms = new LinkedHashMap<>();
    /**
     * Maps each row view, each input control and each comment box to its row, so
     * getQuestionForControl can stop at the first registered ancestor.
     */
    private final Map<View, QuestionRow> _rowsByView = new HashMap<>();
    /**
     * Keyed by object identity. A condition finds its parent's row only when parentQuestionObj is
     * the very Question instance the form was built from.
     */
    private final Map<Question, QuestionRow> _rowsByQuestion = new IdentityHashMap<>();
    /**
     * Context used to find the activity for the required-fields popup. createTabViewGroup always
     * replaces it, while createQuestionGroupView sets it only when it is still null.
     */
    private Context _context;
    /**
     * Listeners return early while this is true, so values set by load or normalize code are not
     * taken as user input.
     */
    private boolean _loading = false;
    /**
     * Set when the user chose to continue despite missing required fields; it lasts as long as
     * this helper, i.e. until the tab is built again.
     */
    private boolean _ignoreRequiredFields = false;

    public QuestionHelper(HandlesDirtyState dirtyStateHandler, HandlesError errorHandler) {
        // The handler is held weakly here, so each listener fetches it with get() at event time
        // and copes with null.
        _dirtyStateHandler = new WeakReference<>(dirtyStateHandler);
        _errorHandler = errorHandler;
        _uiHelper = new UIHelper(dirtyStateHandler);
    }

    // region Lookups

    /**
     * True while controls are created or filled in, when their change events are not the user's.
     */
    public boolean isLoading() {
        return _loading;
    }

    /**
     * The control of a question, or null. With an unknown or null group name every group is
     * searched.
     */
    public View getControlForQuestionName(String questionName, String groupName) {
        // Returned early because findRowByName calls equals on the name.
        if (questionName == null)
            return null;

        // A group name that is not in the map falls through to the search of all groups, the same
        // as a null name.
        GroupForm form = groupName == null ? null : _groupForms.get(groupName);
        if (form != null) {
            QuestionRow row = findRowByName(form, questionName);
            return row == null ? null : row.control;
        }

        // Groups are searched in build order, so when two groups share a question name, the first
        // built wins.
        for (GroupForm anyForm : _groupForms.values()) {
            QuestionRow row = findRowByName(anyForm, questionName);
            if (row != null)
                return row.control;
        }
        return null;
    }

    /**
     * The question a view belongs to. Views inside a control (a segment, a multi-select button,
     * the text box of a picker) are resolved through their parents.
     */
    public Question getQuestionForControl(View control) {
        View view = control;
        while (view != null) {
            // Row views, controls and comment boxes are all registered, so a tap on a comment box
            // also resolves to its question.
            QuestionRow row = _rowsByView.get(view);
            if (row != null)
                return row.question;
            // At the top of the hierarchy the parent is not a View, which ends the walk with null.
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        return null;
    }

    private static QuestionRow findRowByName(GroupForm form, String questionName) {
        // A linear scan of the form's rows. Questions without a row (hidden in edit mode,
        // data-only or failed) are never found.
        for (QuestionRow row : form.rows) {
            if (questionName.equals(row.question.questionName))
                return row;
        }
        return null;
    }

    // endregion

    // region Creating the form

    /**
     * The tab's content panel: a vertical LinearLayout as wide as the tab, whose children
     * (question groups, past pregnancies) stack down the page.
     */
    public ViewGroup createTabViewGroup(Context context, float widthInDip) {
        // Unlike createQuestionGroupView, this always replaces the stored context.
        _context = context;
        LinearLayout tabViewGroup = new LinearLayout(context);
        tabViewGroup.setOrientation(LinearLayout.VERTICAL);
        tabViewGroup.setTag("tabViewGroup");
        // The width is given in pixels, not MATCH_PARENT, because callers read it back in dip.
        tabViewGroup.setLayoutParams(new ViewGroup.MarginLayoutParams(UIHelper.dipToPixels(widthInDip),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return tabViewGroup;
    }

    /**
     * Adds one form per group name to parentView. Groups the practice has not defined are left
     * out.
     */
    public void createGroups(List<String> groupNames, ViewGroup parentView, boolean isReadOnly, boolean hideGroupTitles,
                             AnswerGroup parentAnswerGroup, float widthInDip, String answerGroupName) {
        // The outer value is kept so that a caller already loading stays in that state after this
        // returns.
        boolean wasLoading = _loading;
        _loading = true;
        try {
            for (String groupName : groupNames) {
                // Each form is built with the parent view's context, and a read-only or title-less
                // request applies to every group in the list.
                ViewGroup groupView = createQuestionGroupView(groupName, widthInDip, parentAnswerGroup, isReadOnly,
                        hideGroupTitles, answerGroupName, parentView.getContext());
                if (groupView == null)
                    continue;

                parentView.addView(groupView);
                // Checked because the kind of layout params a child has after addView depends on
                // the parent's type.
                if (groupView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
                    UIHelper.setLayoutMarginBottomInDip(groupView, GROUP_SPACING);
            }
        } finally {
            _loading = wasLoading;
        }
    }

    /**
     * Builds the form of one group and returns it without a parent. answerGroup is the group's
     * AnswerGroup or its parent; answerGroupName, when given, picks the child AnswerGroup with
     * that name. Returns null when the group does not exist.
     */
    public ViewGroup createQuestionGroupView(String groupName, float widthInDip, AnswerGroup answerGroup,
                                             boolean isReadOnly, boolean hideGroupTitle, String answerGroupName,
                                             Context context) {
        // The definition is looked up before _loading is touched, so an unknown group returns
        // without side effects.
        QuestionGroup questionGroup = QuestionUtility.getQuestionGroup(groupName);
        if (questionGroup == null) {
            LogUtil.logWarning(TAG, "createQuestionGroupView(): Warning - QuestionGroup '" + groupName + "' does not exist - no form created");
            return null;
        }

        boolean wasLoading = _loading;
        _loading = true;
        try {
            if (_context == null)
                _context = context;

            // A group built again replaces its earlier form.
            GroupForm oldForm = _groupForms.remove(groupName);
            // Only the lookup maps are cleared. The old form's view stays wherever the caller
            // added it.
            if (oldForm != null)
                forgetRows(oldForm);

            GroupForm form = new GroupForm();
            form.groupName = groupName;
            form.questionGroup = questionGroup;
            form.answerGroup = answerGroup;
            form.answerGroupName = answerGroupName;
            form.isReadOnly = isReadOnly;
            form.hideTitle = hideGroupTitle;
            form.widthInDip = widthInDip;

            form.view = new LinearLayout(context);
            form.view.setOrientation(LinearLayout.VERTICAL);
            form.view.setTag("questionGroup." + groupName);
            form.view.setLayoutParams(new ViewGroup.MarginLayoutParams(UIHelper.dipToPixels(widthInDip),
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // Added first so that it is the top child, above every question row.
            addGroupTitle(form, context);

            // Questions hidden in edit mode get no row. A condition that depends on one of them
            // therefore falls back to its saved answer in isConditionMet.
            for (Question question : getSortedQuestions(questionGroup)) {
                if (!isShownInEditMode(question))
                    continue;
                try {
                    QuestionRow row = createQuestionRow(form, question, context);
                    if (row != null) {
                        form.rows.add(row);
                        // Registered only after the row was built, so conditions never see a row
                        // whose control is missing.
                        _rowsByQuestion.put(question, row);
                    }
                } catch (Exception ex) {
                    // One bad definition leaves its question out rather than the whole tab.
                    LogUtil.logException(TAG, "createQuestionGroupView(): Error creating control for question '"
                            + question.questionName + "' of group '" + groupName + "' - " + ex.getMessage(), ex);
                }
            }

            // Put into the map before rearrange(), because conditions are resolved through
            // _rowsByQuestion, which is already filled, and later lookups need the form.
            _groupForms.put(groupName, form);
            // Required before the view is shown: every row view was added with height 0 and gets
            // its visibility and height here.
            rearrange(form);

            LogUtil.logDebug(MWLogSubType.Layout, TAG, "createQuestionGroupView(): group '" + groupName + "' has "
                    + form.rows.size() + " questions");
            return form.view;
        } finally {
            _loading = wasLoading;
        }
    }

    /**
     * Lays out an existing form again (visibility of dependent questions, row heights) and returns
     * it; builds it when it does not exist yet.
     */
    public ViewGroup rearrangeQuestionGroupView(String groupName, float widthInDip, AnswerGroup answerGroup, Context context) {
        GroupForm form = _groupForms.get(groupName);
        // A form built here is editable, shows its title and has no answerGroupName, whatever was
        // used originally.
        if (form == null)
            return createQuestionGroupView(groupName, widthInDip, answerGroup, false, false, null, context);

        form.answerGroup = answerGroup;
        // Only the group view is resized. Rows and controls keep the positions and widths they
        // were created with.
        if (form.widthInDip != widthInDip) {
            form.widthInDip = widthInDip;
            UIHelper.setLayoutWidthInDip(form.view, widthInDip);
        }
        rearrange(form);
        return form.view;
    }

    /**
     * Shows the questions whose conditions are met and hides the others.
     */
    public void triggerRearrange() {
        // Every group is re-evaluated because a condition may name a parent question on another
        // group of the same tab.
        for (GroupForm form : _groupForms.values())
            rearrange(form);
    }

    private void addGroupTitle(GroupForm form, Context context) {
        // The edit-mode title is preferred; the plain title is used when it is empty.
        String title = !TextUtils.isEmpty(form.questionGroup.titleTextInEditMode)
                ? form.questionGroup.titleTextInEditMode : form.questionGroup.titleText;
        if (form.hideTitle || TextUtils.isEmpty(title))
            return;

        AbsoluteLayout titleView = new AbsoluteLayout(context);
        titleView.setTag("questionGroup." + form.groupName + " title");
        // The title is measured wrapped to the form width, and the title view gets exactly that
        // height so long titles take several lines.
        SizeF size = UIHelper.getTextSize(title, GROUP_TITLE_TEXT_SIZE, form.widthInDip);
        UIHelper.createLabel(title, new Frame(0, 0, form.widthInDip, size.height), titleView,
                GROUP_TITLE_TEXT_SIZE, ColorHelper.getHeading1Color());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(UIHelper.dipToPixels(form.widthInDip),
                UIHelper.dipToPixels(size.height));
        lp.bottomMargin = UIHelper.dipToPixels(QUESTION_SPACING);
        form.view.addView(titleView, lp);
    }

    private QuestionRow createQuestionRow(final GroupForm form, final Question question, Context context) {
        // Data-only questions return null here, so they get neither a row view nor map entries.
        Kind kind = getKind(question);
        if (kind == null)
            return null;

        final QuestionRow row = new QuestionRow(form, question, kind);
        row.isReadOnly = form.isReadOnly || isQuestionReadOnly(question);

        row.rowView = new AbsoluteLayout(context);
        row.rowView.setTag(getControlTag(question) + " row");
        // Added with height 0, so the row stays invisible until sizeRow() measures its content
        // during rearrange.
        form.view.addView(row.rowView, new LinearLayout.LayoutParams(UIHelper.dipToPixels(form.widthInDip), 0));

        // May be null once the handler is collected; it is passed on as is to the controls built
        // below.
        HandlesDirtyState dirtyStateHandler = _dirtyStateHandler.get();
        float width = form.widthInDip;
        String labelText = getEditLabelText(question);
        // Tracks the bottom of the row content so far, so that an optional comment box is placed
        // under the control.
        float y = 0;

        switch (kind) {
            case LABEL: {
                // Detected on the raw text because getEditLabelText removes the marker.
                boolean isSection = question.text != null && question.text.contains(SECTION_PREFIX);
                float textSize = isSection ? SECTION_TEXT_SIZE : getLabelTextSize(question);
                SizeF size = UIHelper.getTextSize(labelText, textSize, width);
                row.label = UIHelper.createLabel(labelText, new Frame(0, 0, width, size.height), row.rowView, textSize,
                        isSection ? ColorHelper.getHeading1Color() : ColorHelper.getLabelTitleColor());
                row.control = row.label;
                break;
            }

            case SPACER: {
                View spacer = new View(context);
                row.rowView.addView(spacer);
                // For example, a height of 25 gives a 25 dip spacer, while null or 0 gives 10 dip.
                float height = Util.getValueOrDefault(question.height) > 0 ? question.height : SPACER_HEIGHT;
                UIHelper.setFrameInDip(0, 0, width, height, spacer);
                row.control = spacer;
                break;
            }

            case BUTTON: {
                String text = TextUtils.isEmpty(labelText) ? question.questionName : labelText;
                // The button fits its text measured at size 16 plus 48 dip, capped at the form
                // width. For example, text 100 dip wide gives a 148 dip button.
                float buttonWidth = Math.min(width, UIHelper.getTextSize(text, 16).width + 48);
                Button button = UIHelper.createButton(text, 0, 0, buttonWidth, CONTROL_HEIGHT,
                        questionButton_OnClickListener(question), null, context);
                row.rowView.addView(button);
                UIHelper.changeToSelectedAppearance(button);
                // A read-only button is still shown but cannot be pressed.
                button.setEnabled(!row.isReadOnly);
                row.control = button;
                break;
            }

            case PHOTO: {
                y = addQuestionLabel(row, labelText, width);
                // The photo button goes under the label at a fixed 64 by 64 dip. y is not advanced
                // because photo rows get no comment box.
                row.control = _uiHelper.createPhotoButton(row.rowView, new Frame(0, y, PHOTO_SIZE, PHOTO_SIZE),
                        photoButton_OnClickListener(row), null, question);
                break;
            }

            case MULTI_SELECT: {
                row.multiSelectHelper = new MultiSelectHelper(dirtyStateHandler, _errorHandler);
                // No separate label is added here. The multi-select is placed at the row's top
                // left and takes the question itself.
                row.control = row.multiSelectHelper.createMultiSelection(row.rowView, 0, 0, width, question,
                        false, true, row.isReadOnly, context);
                break;
            }

            case MULTI_SELECT_DETAIL: {
                // MultiSelectDetail sizes this container and, when a symptom expands, the row
                // around it.
                AbsoluteLayout container = new AbsoluteLayout(context);
                container.setTag(getControlTag(question));
                row.rowView.addView(container);
                // Starts 0 dip tall. The multi-select detail grows it as it lays out its options.
                UIHelper.setFrameInDip(0, 0, width, 0, container);
                // The data AnswerGroup may still be null at this point. loadRow() later hands the
                // detail a parent that is created when needed.
                row.multiSelectDetail = new MultiSelectDetail(dirtyStateHandler, _errorHandler, question,
                        findDataAnswerGroup(form.groupName, form.answerGroup, form.answerGroupName), row.isReadOnly);
                row.multiSelectDetail.createMultiSelection(container, 0, width, question.comboOptions,
                        getEditLabelText(question), false, context);
                row.control = container;
                break;
            }

            case YES_NO: {
                y = addQuestionLabel(row, labelText, width);
                SegmentedControl segmentedControl = _uiHelper.createSegmentedControl(row.rowView, 0, y,
                        YES_NO_WIDTH, YES_NO_HEIGHT, YES_NO_TEXT_SIZE, row.isReadOnly, question, null, context);
                // Added after UIHelper's listener, so the form is already dirty when the handler
                // hears about the press.
                segmentedControl.addOnClickListener(yesNo_OnClickListener(row, segmentedControl));
                row.control = segmentedControl;
                // Advanced past the control so that a comment box starts below it.
                y += YES_NO_HEIGHT;
                break;
            }

            case COMBO: {
                y = addQuestionLabel(row, labelText, width);
                String items = getComboItems(question);
                // Measured from the final item list, so the added placeholder text also counts
                // toward the width.
                float comboWidth = getComboWidth(items, width, question);
                row.control = _uiHelper.createCombo(row.rowView, 0, y, comboWidth, CONTROL_HEIGHT, items, question,
                        row.isReadOnly, null);
                y += CONTROL_HEIGHT;
                break;
            }

            case AUTO_COMPLETE: {
                y = addQuestionLabel(row, labelText, width);
                // The wider of App.PayerDropdownPreferredWidth and the form width, compared in
                // pixels, so the payer list can be wider than the box.
                int dropDownWidth = Math.max(App.PayerDropdownPreferredWidth, UIHelper.dipToPixels(width));
                // The payer list is passed as a new ArrayList built from App.Payers rather than as
                // App.Payers itself.
                row.control = _uiHelper.createAutoCompleteTextView(row.rowView, dirtyStateHandler, 0, y, width,
                        CONTROL_HEIGHT, CONTROL_TEXT_SIZE, new ArrayList<>(App.Payers), question, row.isReadOnly,
                        true, dropDownWidth, null);
                y += CONTROL_HEIGHT;
                break;
            }

            case DATE:
            case TIME: {
                y = addQuestionLabel(row, labelText, width);
                DateTimeTextPicker picker;
                // Time-only fields use the plain date width of 170 dip, capped at the form width.
                if (kind == Kind.TIME) {
                    picker = _uiHelper.createTimeField(row.rowView, 0, y, Math.min(width, DATE_WIDTH), CONTROL_HEIGHT,
                            CONTROL_TEXT_SIZE, row.isReadOnly, question, null, context, question.waterMark);
                } else {
                    boolean showTime = "showTime".equals(question.style);
                    picker = _uiHelper.createDateField(row.rowView, 0, y,
                            Math.min(width, showTime ? DATE_TIME_WIDTH : DATE_WIDTH), CONTROL_HEIGHT, CONTROL_TEXT_SIZE,
                            row.isReadOnly, getDefinitionWithStyle(question), null, context);
                }
                // Retagged as "group.question" so that pickers carry the same kind of tag as the
                // other controls of the form.
                picker.setTag(getControlTag(question));
                // The watermark is set as a hint afterwards, so a date field shows it even though
                // only the time field receives it as an argument.
                if (!TextUtils.isEmpty(question.waterMark))
                    picker.setHint(question.waterMark);
                row.control = picker;
                y += CONTROL_HEIGHT;
                break;
            }

            case STEPPER: {
                y = addQuestionLabel(row, labelText, width);
                // UIHelper passes its boolean on to the stepper as its read-only flag.
                NumberStepper stepper = _uiHelper.createStepper(row.rowView, 0, y, Math.min(width, STEPPER_WIDTH),
                        CONTROL_HEIGHT, CONTROL_TEXT_SIZE, question.stepperMin, question.stepperMax, question.stepperStep,
                        question.stepperCurrent, row.isReadOnly, null, question.questionName);
                // The tag follows the same "group.question" scheme used by the text boxes and
                // pickers.
                stepper.setTag(getControlTag(question));
                row.control = stepper;
                y += CONTROL_HEIGHT;
                break;
            }

            case TEXT: {
                y = addQuestionLabel(row, labelText, width);
                // Number answers get a box only 120 dip wide, capped at the form width.
                boolean isNumber = Bool.isTrue(question.numberResponse);
                int rowCount = Math.max(1, Util.getValueOrDefault(question.textRowCount));
                // For example, textRowCount 3 gives 3 * 20 + 12 = 72 dip. A null, 0 or 1 row count
                // gives the 36 dip single-line height.
                float boxHeight = rowCount <= 1 ? CONTROL_HEIGHT : rowCount * TEXT_LINE_HEIGHT + 12;
                TextView textBox = UIHelper.createTextBox(dirtyStateHandler, row.rowView, 0, y,
                        isNumber ? Math.min(width, NUMBER_WIDTH) : width, boxHeight, CONTROL_TEXT_SIZE,
                        question.waterMark, isNumber, getInputType(question, rowCount), getMaxCharacters(question),
                        question.allowedCharacters, row.isReadOnly, true, null, rowCount <= 1);
                // Tagged "group.question", which is also the prefix of the row's and comment box's
                // tags.
                textBox.setTag(getControlTag(question));
                row.control = textBox;
                y += boxHeight;
                break;
            }
        }

        // TEXT rows are excluded because a question whose only flag is hasCommentBox becomes a
        // TEXT row, so its box already is the comment.
        if (Bool.isTrue(question.hasCommentBox) && (kind == Kind.YES_NO || kind == Kind.COMBO || kind == Kind.DATE
                || kind == Kind.TIME || kind == Kind.STEPPER || kind == Kind.AUTO_COMPLETE)) {
            y += LABEL_GAP;
            // Placed 2 dip under the control at the full form width and 52 dip tall. It is not
            // counted in y, and its height enters the row only through sizeRow's measurement.
            row.commentBox = UIHelper.createTextBox(dirtyStateHandler, row.rowView, 0, y, width,
                    2 * TEXT_LINE_HEIGHT + 12, CONTROL_TEXT_SIZE, COMMENT_HINT, false,
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                    DEFAULT_MAX_CHARACTERS, null, row.isReadOnly, true, null, false);
            row.commentBox.setTag(getControlTag(question) + " comment");
            // Registered so that a tap in the comment box resolves to the row's question.
            _rowsByView.put(row.commentBox, row);
        }

        _rowsByView.put(row.rowView, row);
        // Every built kind sets a control, but the check keeps a null key out of the map.
        if (row.control != null)
            _rowsByView.put(row.control, row);
        return row;
    }

    /**
     * Adds the question's text above its control and returns where the control goes.
     */
    private float addQuestionLabel(QuestionRow row, String labelText, float width) {
        // With no label text, the control starts at the top of the row.
        if (TextUtils.isEmpty(labelText))
            return 0;
        float textSize = getLabelTextSize(row.question);
        SizeF size = UIHelper.getTextSize(labelText, textSize, width);
        row.label = UIHelper.createLabel(labelText, new Frame(0, 0, width, size.height), row.rowView, textSize,
                ColorHelper.getLabelTitleColor());
        // For example, a label measured 20 dip tall puts the control at 22 dip.
        return size.height + LABEL_GAP;
    }

    private void forgetRows(GroupForm form) {
        // Removes every key createQuestionRow registered for each row, so old views and Question
        // objects no longer resolve to discarded rows.
        for (QuestionRow row : form.rows) {
            _rowsByQuestion.remove(row.question);
            _rowsByView.remove(row.rowView);
            if (row.control != null)
                _rowsByView.remove(row.control);
            if (row.commentBox != null)
                _rowsByView.remove(row.commentBox);
        }
    }

    private static Kind getKind(Question question) {
        // The first matching flag wins. For example, a question with both hasYesNo and hasCombo
        // becomes YES_NO, and a label that also has a photo becomes LABEL.
        if (Bool.isTrue(question.isSpacer))
            return Kind.SPACER;
        if (Bool.isTrue(question.isLabel))
            return Kind.LABEL;
        if (Bool.isTrue(question.isButton))
            return Kind.BUTTON;
        if (Bool.isTrue(question.hasPhoto))
            return Kind.PHOTO;
        // A multi-select needs both a positive multiButtonType and options. Without options, the
        // question falls through to the other flags.
        if (Util.getValueOrDefault(question.multiButtonType) > 0 && !TextUtils.isEmpty(question.comboOptions)) {
            // Symptom-style multi-selects keep a child AnswerGroup per selected option.
            boolean hasDetails = !TextUtils.isEmpty(question.childAnswerGroup)
                    && QuestionUtility.getQuestionGroup(question.childAnswerGroup) != null;
            return hasDetails ? Kind.MULTI_SELECT_DETAIL : Kind.MULTI_SELECT;
        }
        if (Bool.isTrue(question.hasYesNo))
            return Kind.YES_NO;
        if (Bool.isTrue(question.hasCombo))
            return isPayerQuestion(question) && !App.Payers.isEmpty() ? Kind.AUTO_COMPLETE : Kind.COMBO;
        if (Bool.isTrue(question.hasDateTime))
            return isTimeOnly(question) ? Kind.TIME : Kind.DATE;
        if (Bool.isTrue(question.numberStepper))
            return Kind.STEPPER;
        // A numberResponse or hasCommentBox flag alone also yields a text box.
        if (Bool.isTrue(question.hasTextBox) || Bool.isTrue(question.numberResponse) || Bool.isTrue(question.hasCommentBox))
            return Kind.TEXT;
        // Data-only questions (PDF data, field lists) have no control.
        return null;
    }

    /**
     * Questions the client never sees on a form.
     */
    private static boolean isShownInEditMode(Question question) {
        // Boolean.FALSE.equals keeps a null flag from hiding the question; only an explicit false
        // does.
        if (Boolean.FALSE.equals(question.active))
            return false;
        if ("deleted".equals(question.style))
            return false;
        // Grid detail questions get no row of their own on the form.
        if (Bool.isTrue(question.hideInEditMode) || Bool.isTrue(question.isGridDetailQuestion))
            return false;
        // As with active, only an explicit false hides the question.
        if (Boolean.FALSE.equals(question.visibleToClient))
            return false;
        // For example the portal password, which is set only when a new client signs up.
        return !(Bool.isTrue(question.onlyNewMode) && !App.isNewClient());
    }

    private static boolean isQuestionReadOnly(Question question) {
        // A null editableByClient leaves the question editable; only an explicit false makes it
        // read-only.
        return Bool.isTrue(question.isReadOnly) || Boolean.FALSE.equals(question.editableByClient);
    }

    private static boolean isPayerQuestion(Question question) {
        // A case-sensitive match on the question name, used only to choose the payer
        // auto-complete.
        return question.questionName != null && question.questionName.contains("insurance type");
    }

    private static boolean isTimeOnly(Question question) {
        // Both style names are compared ignoring case, so "TIME" also gives a time-only picker.
        return question.style != null && (question.style.equalsIgnoreCase("time") || question.style.equalsIgnoreCase("timeOnly"));
    }

    private static boolean isPasswordQuestion(Question question) {
        // A case-insensitive match, so any question named with "Password" gets a password input
        // type and keeps its spaces when normalized.
        return question.questionName != null && question.questionName.toLowerCase().contains("password");
    }

    /**
     * UIHelper.createDateField reads the style without a null check, so a question without one
     * is passed as a copy with an empty style.
     */
    private static Question getDefinitionWithStyle(Question question) {
        if (question.style != null)
            return question;
        // Only the copy gets the empty style. The shared definition keeps its null, which other
        // code such as getKind's time check tests.
        Question copy = (Question) question.createDeepCopy(question);
        copy.style = "";
        return copy;
    }

    /**
     * The question text shown on the form: the part before a "~" suffix, without a section
     * marker, with " *" for required questions.
     */
    private static String getEditLabelText(Question question) {
        String text = question.text == null ? "" : question.text;
        // For example, a required question with text "section:Vitals~x" is shown as "Vitals *".
        // The "~x" suffix is cut first, then the marker is removed and the text trimmed.
        int suffixIndex = text.indexOf('~');
        if (suffixIndex >= 0)
            text = text.substring(0, suffixIndex);
        text = text.replace(SECTION_PREFIX, "").trim();
        // An empty text gets no star, so a required question without text shows no label at all.
        if (Bool.isTrue(question.isRequired) && text.length() > 0)
            text = text + " *";
        return text;
    }

    private static float getLabelTextSize(Question question) {
        int fontSize = Util.getValueOrDefault(question.fontSize);
        // A fontSize of 0 or null falls back to 14.
        return fontSize > 0 ? fontSize : LABEL_TEXT_SIZE;
    }

    private static String getControlTag(Question question) {
        // A question without a group gives a tag such as ".weight".
        return (question.questionGroupObj == null ? "" : question.questionGroupObj.groupName) + "." + question.questionName;
    }

    private static Integer getInputType(Question question, int rowCount) {
        // Password questions override any input type UIHelper would choose.
        if (isPasswordQuestion(question))
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        Integer inputType = UIHelper.getInputTypeForQuestion(question);
        // Multi-row boxes with no input type from UIHelper default to multi-line sentence text.
        // Single-row boxes may be left with null.
        if (inputType == null && rowCount > 1)
            inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        return inputType;
    }

    private static int getMaxCharacters(Question question) {
        int maxCharacters = Util.getValueOrDefault(question.maxCharacters);
        // For example, a maxCharacters of 0 or null allows 2000 characters.
        return maxCharacters > 0 ? maxCharacters : DEFAULT_MAX_CHARACTERS;
    }

    /**
     * The combo's items with a "Please Select" entry first, so an unanswered combo does not look
     * (and save) as if its first option had been chosen.
     */
    private static String getComboItems(Question question) {
        String options = question.comboOptions == null ? "" : question.comboOptions;
        // When any option already is a placeholder, the options are used unchanged, so no second
        // placeholder is added.
        for (String option : options.split(",")) {
            if (isPlaceholder(option))
                return options;
        }
        String placeholder = App.AppContext.getString(R.string.PleaseSelect);
        // For example, options "Red,Blue" become the PleaseSelect string, a comma and "Red,Blue".
        // Empty options give a list with just the placeholder.
        return options.isEmpty() ? placeholder : placeholder + "," + options;
    }

    private static boolean isPlaceholder(String comboValue) {
        if (comboValue == null)
            return false;
        // Compared after trimming and lower-casing, so " Please Select " counts. QuestionUtility's
        // own default values are checked on the trimmed original case.
        String value = comboValue.trim().toLowerCase();
        return value.equals("select") || value.equals("please select") || QuestionUtility.isDefaultComboSelectionValue(comboValue.trim());
    }

    private static float getComboWidth(String items, float availableWidth, Question question) {
        float widest = 0;
        // The widest item is measured at the control text size.
        for (String item : items.split(","))
            widest = Math.max(widest, UIHelper.getTextSize(item, CONTROL_TEXT_SIZE).width);
        // Room for the drop-down arrow and the padding.
        float width = Math.max(MIN_COMBO_WIDTH, widest + 60);
        // For example, a widest item of 80 dip gives max(160, 140) = 160, and one of 150 dip gives
        // 210. A question width of 250 overrides both, and the form width caps the result.
        if (Util.getValueOrDefault(question.width) > width)
            width = question.width;
        return Math.min(availableWidth, width);
    }

    private static List<Question> getSortedQuestions(QuestionGroup questionGroup) {
        // Sorted on a copy, so the group's own list keeps its order.
        List<Question> questions = new ArrayList<>(questionGroup.questions);
        // Question.compareTo needs a sortOrder on both sides; questions without one go last.
        Collections.sort(questions, new Comparator<Question>() {
            @Override
            public int compare(Question lhs, Question rhs) {
                // Missing values map to Integer.MAX_VALUE, and the explicit comparison avoids
                // subtraction overflow with such large values.
                int left = lhs.sortOrder == null ? Integer.MAX_VALUE : lhs.sortOrder;
                int right = rhs.sortOrder == null ? Integer.MAX_VALUE : rhs.sortOrder;
                return left < right ? -1 : (left == right ? 0 : 1);
            }
        });
        return questions;
    }

    // endregion

    // region Event listeners

    private View.OnClickListener yesNo_OnClickListener(final QuestionRow row, final SegmentedControl segmentedControl) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Checked first, so a value set during loading neither reaches the handler nor
                    // triggers a rearrange.
                    if (_loading)
                        return;
                    HandlesDirtyState dirtyStateHandler = _dirtyStateHandler.get();
                    // A false answer means the handler took care of the press (for example by
                    // saving and reloading the page).
                    if (dirtyStateHandler != null && !dirtyStateHandler.yesNoPressed(view))
                        return;

                    // The forms are re-laid out only when some question depends on this one, and
                    // then every group is re-laid out.
                    if (hasDependentQuestions(row.question))
                        triggerRearrange();

                    // Called after rearrange, so the handler sees the dependent questions already
                    // shown or hidden.
                    if (dirtyStateHandler != null)
                        dirtyStateHandler.yesNoPressedCompleted(segmentedControl);
                } catch (Exception ex) {
                    // The error is passed to the error handler instead of leaving the click
                    // handler.
                    _errorHandler.handleError("Error handling the answer to '" + row.question.text + "'", ex, TAG, "onClick()");
                }
            }
        };
    }

    private View.OnClickListener questionButton_OnClickListener(final Question question) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    LogUtil.logInformation(TAG, "onClick(): User pressed button '" + getControlTag(question) + "'");
                    HandlesDirtyState dirtyStateHandler = _dirtyStateHandler.get();
                    // A press during loading is only logged and not forwarded.
                    if (dirtyStateHandler != null && !_loading)
                        dirtyStateHandler.questionButtonWasPressed(view, question);
                } catch (Exception ex) {
                    _errorHandler.handleError("Error handling the '" + question.text + "' button", ex, TAG, "onClick()");
                }
            }
        };
    }

    private View.OnClickListener photoButton_OnClickListener(final QuestionRow row) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    GroupForm form = row.form;
                    // The AnswerGroup is looked up at click time, so a group created by an earlier
                    // save is found. It may still be null here.
                    AnswerGroup photoAnswerGroup = findDataAnswerGroup(form.groupName, form.answerGroup, form.answerGroupName);
                    getPhotoHandler().photoTouched((ImageButton) view, row.question, photoAnswerGroup, row.isReadOnly);
                } catch (Exception ex) {
                    _errorHandler.handleError("Error handling the '" + row.question.text + "' photo", ex, TAG, "onClick()");
                }
            }
        };
    }

    private PhotoHandler getPhotoHandler() {
        // Created on first use with whatever handler the weak reference holds at that moment, and
        // kept afterwards.
        if (_photoHandler == null)
            _photoHandler = new PhotoHandler(_dirtyStateHandler.get(), _errorHandler);
        return _photoHandler;
    }

    /**
     * Popups are recreated with the activity, but their listeners are not; this attaches new
     * ones to a photo or required-fields popup that is still showing.
     */
    public void addOnDismissListenerIfPopupShowing(FragmentActivity fragmentActivity) {
        if (fragmentActivity == null)
            return;
        // Creates the PhotoHandler if it does not exist yet, so the photo popup check runs even on
        // forms without photo questions.
        getPhotoHandler().addOnDismissListenerIfPopupIsShowing(fragmentActivity);

        try {
            // A fragment of another type under this tag makes the cast throw, which ends up in the
            // error handler below.
            RequiredFieldsPopup popup = (RequiredFieldsPopup) fragmentActivity.getSupportFragmentManager()
                    .findFragmentByTag(REQUIRED_FIELDS_POPUP_TAG);
            if (popup != null)
                popup.addOnDismissListener(requiredFieldsPopup_OnDismissListener(popup));
        } catch (Exception ex) {
            _errorHandler.handleError("Error preparing the required fields popup", ex, TAG, "addOnDismissListenerIfPopupShowing()");
        }
    }

    // endregion

    // region Dependent questions

    private static boolean hasDependentQuestions(Question question) {
        // True when either list of dependent questions is non-empty.
        return question.childQuestions.size() > 0 || question.childQuestions2.size() > 0;
    }

    private void rearrange(GroupForm form) {
        for (QuestionRow row : form.rows) {
            boolean visible;
            try {
                // A new visiting set per row, so cycle detection only follows the chain of
                // conditions that starts at this row.
                visible = isRowVisible(row, new HashSet<QuestionRow>());
            } catch (Exception ex) {
                LogUtil.logException(TAG, "rearrange(): Error evaluating the condition of '" + getControlTag(row.question)
                        + "' - " + ex.getMessage(), ex);
                // A row whose condition cannot be evaluated is shown rather than hidden, so its
                // control stays reachable.
                visible = true;
            }
            // GONE rows take no space in the vertical LinearLayout, so the rows below move up.
            // Hidden rows are not resized.
            row.rowView.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible)
                sizeRow(row);
        }
        // Requested once after all rows are updated, so the group lays out again with the new
        // heights.
        form.view.requestLayout();
    }

    /**
     * A row is as tall as its content, which may have grown (an expanded multi-select detail).
     */
    private static void sizeRow(QuestionRow row) {
        float height = getContentHeightInDip(row.rowView);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) row.rowView.getLayoutParams();
        // The row's height is set in pixels from the measured content height in dip.
        lp.height = UIHelper.dipToPixels(height);
        // A row with no content gets no margin either, so it leaves no gap in the form.
        lp.bottomMargin = height > 0 ? UIHelper.dipToPixels(QUESTION_SPACING) : 0;
        row.rowView.setLayoutParams(lp);
    }

    private static float getContentHeightInDip(ViewGroup layout) {
        int bottom = 0;
        // The row's height is the lowest bottom edge among its visible children.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (child.getVisibility() == View.GONE || lp == null)
                continue;
            // AbsoluteLayout offsets are in pixels; children with other layout params are counted
            // from the top.
            int top = lp instanceof AbsoluteLayout.LayoutParams ? ((AbsoluteLayout.LayoutParams) lp).y : 0;
            int height = lp.height;
            // WRAP_CONTENT and MATCH_PARENT heights are negative, so such children are measured
            // without limits instead. For example, a child at y 22 dip measuring 36 dip gives a
            // bottom of 58 dip.
            if (height < 0) {
                child.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                height = child.getMeasuredHeight();
            }
            bottom = Math.max(bottom, top + height);
        }
        // Converted back to dip because sizeRow works in dip.
        return UIHelper.pixelsToDip(bottom);
    }

    /**
     * Both parent conditions must hold, and a question whose parent is hidden is hidden too.
     */
    private boolean isRowVisible(QuestionRow row, Set<QuestionRow> visiting) {
        // A cycle in the conditions hides the questions in it instead of looping.
        if (!visiting.add(row))
            return false;
        // The row is removed again in the finally block, so a parent reached along two different
        // chains is not mistaken for a cycle.
        try {
            Question question = row.question;
            // The second condition is evaluated only when the first holds.
            return isConditionMet(question.parentQuestionObj, question.parentQuestionAnswer, visiting)
                    && isConditionMet(question.parentQuestion2Obj, question.parentQuestion2Answer, visiting);
        } finally {
            visiting.remove(row);
        }
    }

    private boolean isConditionMet(Question parent, String requiredAnswer, Set<QuestionRow> visiting) {
        // A question without this parent has no condition to meet.
        if (parent == null)
            return true;

        // The parent row is found by object identity, so it must be the instance the form was
        // built from.
        QuestionRow parentRow = _rowsByQuestion.get(parent);
        List<String> values;
        if (parentRow != null) {
            // A hidden parent hides its dependants whatever value its control still holds.
            if (!isRowVisible(parentRow, visiting))
                return false;
            // A parent shown on this page decides by its unsaved control value.
            values = getCurrentValues(parentRow);
        } else {
            // The parent is on another tab or not shown: its saved answer decides.
            values = getSavedValues(parent);
        }

        // With no answer given, a yes/no parent must be "yes" and any other parent just answered.
        if (TextUtils.isEmpty(requiredAnswer) && Bool.isTrue(parent.hasYesNo))
            requiredAnswer = "true";
        // For example, a yes/no parent with no required answer needs "true", which a Yes press
        // yields, while an unanswered parent fails.
        return matchesRequiredAnswer(values, requiredAnswer);
    }

    /**
     * The required answer may list several values separated by "," or "|"; any one matches.
     */
    private static boolean matchesRequiredAnswer(List<String> values, String requiredAnswer) {
        // An unanswered parent never matches, not even "*".
        if (values.isEmpty())
            return false;
        // An empty required answer or "*" accepts any answer at all.
        if (TextUtils.isEmpty(requiredAnswer) || requiredAnswer.trim().equals("*"))
            return true;
        // For example, "Yes|Maybe" against the values true, yes and 1 matches on "yes", because
        // the comparison ignores case.
        for (String token : requiredAnswer.split("[,|]")) {
            String required = token.trim();
            if (required.isEmpty())
                continue;
            for (String value : values) {
                if (value.trim().equalsIgnoreCase(required))
                    return true;
            }
        }
        return false;
    }

    /**
     * The control's value in the forms a condition may be written in ("Yes", "true", "1" for a
     * yes; each selected option of a multi-select). Empty when unanswered.
     */
    private static List<String> getCurrentValues(QuestionRow row) {
        List<String> values = new ArrayList<>();
        switch (row.kind) {
            case YES_NO:
                // Adds every spelling from addYesNoValues, so conditions may be written as Yes,
                // true or 1.
                addYesNoValues(values, ((SegmentedControl) row.control).getValue(), row.question);
                break;
            case COMBO:
                // A combo left on its placeholder adds nothing and so counts as unanswered.
                addIfNotEmpty(values, getComboSelection(row));
                break;
            case MULTI_SELECT:
                // Each selected option is added separately, so a condition on one option matches
                // when that option is among several selected.
                addSelections(values, row.multiSelectHelper.getSelections());
                break;
            case TEXT:
            case AUTO_COMPLETE:
                addIfNotEmpty(values, ((TextView) row.control).getText().toString().trim());
                break;
            case DATE:
            case TIME:
                Date date = ((DateTimeTextPicker) row.control).getDateTime();
                if (date != null)
                    values.add(DateTimeUtil.toShortDateString(date));
                break;
            case STEPPER:
                Integer number = ((NumberStepper) row.control).getCurrentValue();
                if (number != null)
                    values.add(number.toString());
                break;
            // Labels, spacers, buttons, photos and detail multi-selects give no value, so
            // questions that depend on them on this page stay hidden.
            default:
                break;
        }
        return values;
    }

    private static List<String> getSavedValues(Question question) {
        List<String> values = new ArrayList<>();
        try {
            // A saveToLocation takes precedence, and then only the client's value is read and no
            // Answer is consulted.
            if (!TextUtils.isEmpty(question.saveToLocation)) {
                Object value = QuestionUtility.getObjectAtLocation(question.saveToLocation);
                if (value instanceof Boolean)
                    addYesNoValues(values, (Boolean) value, question);
                else if (value instanceof Date)
                    values.add(DateTimeUtil.toShortDateString((Date) value));
                else if (value != null)
                    addIfNotEmpty(values, value.toString());
                return values;
            }

            Answer answer = QuestionUtility.getAnswerForQuestion(question, null);
            if (answer == null)
                return values;
            // Every part the answer holds is added, so a condition may match its yes/no,
            // selections, comment text, number or date.
            if (answer.getYesNo() != null)
                addYesNoValues(values, answer.getYesNo(), question);
            addSelections(values, answer.getComboSelection());
            addIfNotEmpty(values, answer.getComment());
            if (answer.getNumber() != null)
                values.add(answer.getNumber().toString());
            if (answer.getDoubleNumber() != null)
                values.add(JavaUtil.formatDoubleAsString(answer.getDoubleNumber()));
            if (answer.getDateTime() != null)
                values.add(DateTimeUtil.toShortDateString(answer.getDateTime()));
        } catch (Exception ex) {
            // On an exception the values gathered so far are returned and the condition is judged
            // on them.
            LogUtil.logException(TAG, "getSavedValues(): Error reading the answer of '" + question.questionName + "' - " + ex.getMessage(), ex);
        }
        return values;
    }

    private static void addYesNoValues(List<String> values, Boolean yesNo, Question question) {
        if (yesNo == null)
            return;
        // For example, yes with segmentedControlValues "Male,Female" gives true, yes, 1 and Male,
        // while no gives false, no, 0 and Female.
        values.add(yesNo ? "true" : "false");
        values.add(yesNo ? "yes" : "no");
        values.add(yesNo ? "1" : "0");
        if (!TextUtils.isEmpty(question.segmentedControlValues)) {
            String[] segmentValues = question.segmentedControlValues.split(",");
            // The first segment value stands for yes and the second for no. A missing entry adds
            // nothing.
            int index = yesNo ? 0 : 1;
            if (segmentValues.length > index)
                values.add(segmentValues[index].trim());
        }
    }

    private static void addSelections(List<String> values, String selections) {
        if (TextUtils.isEmpty(selections))
            return;
        // Split on commas and trimmed, so "A, B" yields A and B.
        for (String selection : selections.split(","))
            addIfNotEmpty(values, selection.trim());
    }

    private static void addIfNotEmpty(List<String> values, String value) {
        if (!TextUtils.isEmpty(value))
            values.add(value);
    }

    // endregion

    // region Loading answers

    public void loadQuestionGroupsData(AnswerGroup parentAnswerGroup) {
        // Each form reloads with its own stored answerGroupName, while all share the given parent.
        for (GroupForm form : new ArrayList<>(_groupForms.values()))
            loadQuestionGroupData(form.groupName, parentAnswerGroup, form.answerGroupName);
    }

    /**
     * Fills one group's controls from its answers. answerGroup is the group's AnswerGroup or its
     * parent; answerGroupName, when given, picks the named child.
     */
    public void loadQuestionGroupData(String groupName, AnswerGroup answerGroup, String answerGroupName) {
        GroupForm form = _groupForms.get(groupName);
        if (form == null) {
            LogUtil.logWarning(TAG, "loadQuestionGroupData(): Warning - no form for group '" + groupName + "' - nothing loaded");
            return;
        }
        // Stored for later saves and photo clicks, which look the data group up again from it.
        form.answerGroup = answerGroup;
        // A null name keeps the name the form had, so reloading a named child form without a name
        // does not widen the lookup.
        if (answerGroupName != null)
            form.answerGroupName = answerGroupName;

        // Null when no data exists yet. Every control then gets its default, except location
        // questions, which read the client.
        AnswerGroup dataGroup = findDataAnswerGroup(groupName, answerGroup, form.answerGroupName);

        boolean wasLoading = _loading;
        _loading = true;
        try {
            for (QuestionRow row : form.rows) {
                try {
                    // Each row is loaded in its own try, so one bad answer leaves the other
                    // controls filled.
                    loadRow(row, dataGroup);
                } catch (Exception ex) {
                    LogUtil.logException(TAG, "loadQuestionGroupData(): Error loading the answer of '"
                            + getControlTag(row.question) + "' - " + ex.getMessage(), ex);
                }
            }
            // Run after all rows are loaded, so conditions see the loaded values and not the
            // previous page's.
            rearrange(form);
        } finally {
            _loading = wasLoading;
        }
    }

    private void loadRow(QuestionRow row, AnswerGroup dataGroup) {
        Question question = row.question;
        // Without a data group, no answer is looked up.
        Answer answer = dataGroup == null ? null : QuestionUtility.getAnswerForQuestion(question, dataGroup);
        boolean hasLocation = !TextUtils.isEmpty(question.saveToLocation);
        // Without a current client, location questions load as empty.
        Object locationValue = hasLocation && App.CurrentClient != null
                ? QuestionUtility.getObjectAtLocation(question.saveToLocation) : null;

        switch (row.kind) {
            case TEXT:
                ((TextView) row.control).setText(hasLocation ? toText(locationValue) : getAnswerText(answer));
                break;

            case AUTO_COMPLETE: {
                String text = hasLocation ? toText(locationValue) : (answer == null ? null : answer.getComboSelection());
                // The false keeps the payer list from dropping down while loading.
                ((MWAutoCompleteTextView) row.control).setText(text == null ? "" : text, false);
                break;
            }

            case YES_NO: {
                SegmentedControl segmentedControl = (SegmentedControl) row.control;
                // A location value that is not a Boolean clears the control rather than keeping an
                // earlier choice.
                if (hasLocation)
                    segmentedControl.setValue(locationValue instanceof Boolean ? (Boolean) locationValue : null);
                else if (answer != null)
                    segmentedControl.setValue(answer.getYesNo());
                else
                    // Read here as yes/no/true/false/1/0; Bool only knows "true" and "1".
                    segmentedControl.setValue(TextUtils.isEmpty(question.defaultValue) ? null : toBoolean(question.defaultValue));
                break;
            }

            case COMBO: {
                MWSpinner spinner = (MWSpinner) row.control;
                String value = hasLocation ? toText(locationValue) : (answer == null ? null : answer.getComboSelection());
                // An empty saved value selects the default instead, so a combo never keeps the
                // previous client's selection.
                if (!TextUtils.isEmpty(value))
                    UIHelper.setComboValue(spinner, value);
                else
                    selectComboDefault(spinner, question);
                break;
            }

            case DATE:
            case TIME: {
                DateTimeTextPicker picker = (DateTimeTextPicker) row.control;
                Date date = hasLocation ? (locationValue instanceof Date ? (Date) locationValue : null)
                        : (answer == null ? null : answer.getDateTime());
                // When there is no answer and no location, the picker is left as created, with any
                // default it was built with.
                if (date != null)
                    picker.setDateTime(date);
                else if (answer != null || hasLocation)
                    picker.getText().clear();
                break;
            }

            case STEPPER: {
                NumberStepper stepper = (NumberStepper) row.control;
                Integer number = hasLocation ? (locationValue instanceof Integer ? (Integer) locationValue : null)
                        : (answer == null ? null : answer.getNumber());
                if (number != null)
                    stepper.setCurrentValue(number);
                // Recorded after loading, including the initial stepperCurrent when nothing was
                // saved. For example, an untouched stepper starting at 0 gives loadedNumber 0, and
                // saveRow then skips it.
                row.loadedNumber = stepper.getCurrentValue();
                break;
            }

            case MULTI_SELECT:
                // Location values are read as text, so a client field holding selections must be a
                // comma-separated string.
                row.multiSelectHelper.setSelections(hasLocation ? toText(locationValue)
                        : (answer == null ? null : answer.getComboSelection()));
                break;

            case MULTI_SELECT_DETAIL: {
                // The symptoms are child AnswerGroups, so the parent must exist to hold new ones.
                AnswerGroup parent = dataGroup != null ? dataGroup : getOrCreateDataAnswerGroup(row.form);
                row.multiSelectDetail.loadData(parent);
                break;
            }

            case PHOTO:
                // A saveToLocation photo reads its image URL from the client field.
                loadPhoto(row, hasLocation ? toText(locationValue) : (answer == null ? null : answer.getThumbNailImage()));
                break;

            default:
                break;
        }

        if (row.commentBox != null)
            row.commentBox.setText(answer == null || answer.getComment() == null ? "" : answer.getComment());
    }

    private static String getAnswerText(Answer answer) {
        if (answer == null)
            return "";
        // The comment wins over the other parts, so a number answer that also carries a comment
        // shows the comment.
        if (!TextUtils.isEmpty(answer.getComment()))
            return answer.getComment();
        if (answer.getNumber() != null)
            return answer.getNumber().toString();
        if (answer.getDoubleNumber() != null)
            return JavaUtil.formatDoubleAsString(answer.getDoubleNumber());
        if (answer.getDateTime() != null)
            return DateTimeUtil.toShortDateString(answer.getDateTime());
        return "";
    }

    private static String toText(Object value) {
        if (value == null)
            return "";
        if (value instanceof Date)
            return DateTimeUtil.toShortDateString((Date) value);
        // Everything that is not a date is shown with toString(), for example an Integer 3 as "3".
        return value.toString();
    }

    private static void selectComboDefault(MWSpinner spinner, Question question) {
        if (spinner.getAdapter() == null)
            return;
        int position = 0;
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // The default must equal an item exactly, case included. A null or unmatched default
            // selects position 0, the placeholder when getComboItems prepended one.
            if (spinner.getAdapter().getItem(i).equals(question.defaultValue)) {
                position = i;
                break;
            }
        }
        spinner.setRawSelection(position);
    }

    private void loadPhoto(QuestionRow row, String imageURL) {
        ImageButton button = (ImageButton) row.control;
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(imageURL)) {
            // Only a file already saved on the device is shown. The URL is not downloaded here.
            String filename = URLHelper.getImageFilenameFromURL(imageURL);
            // Only a downloaded image can be shown; otherwise the "choose" image stays.
            if (!TextUtils.isEmpty(filename) && FileUtil.getFileByFilename(filename).exists())
                bitmap = ImageUtil.getBitmapFromFile(filename, UIHelper.dipToPixels(PHOTO_SIZE), UIHelper.dipToPixels(PHOTO_SIZE));
        }

        if (bitmap != null) {
            button.setImageBitmap(bitmap);
            // A real photo is cropped to fill the square, while the choose image is stretched to
            // fit it.
            button.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            button.setImageResource(UIHelper.getChooseDocumentDrawable(row.question));
            button.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }

    /**
     * The AnswerGroup that holds a group's answers, or null when none exists yet. answerGroup is
     * that AnswerGroup itself or its parent.
     */
    private static AnswerGroup findDataAnswerGroup(String groupName, AnswerGroup answerGroup, String answerGroupName) {
        // First choice: the given group itself, when it belongs to this question group and, if a
        // name is asked for, has that name.
        if (answerGroup != null && answerGroup.questionGroupObj != null
                && groupName.equals(answerGroup.questionGroupObj.groupName)
                && (answerGroupName == null || answerGroupName.equals(answerGroup.getName())))
            return answerGroup;

        if (answerGroup != null && answerGroup.answerGroups != null) {
            // Second choice: the first direct child that matches on group and, if a name is asked
            // for, on name.
            for (AnswerGroup child : answerGroup.answerGroups) {
                if (child.questionGroupObj != null && groupName.equals(child.questionGroupObj.groupName)
                        && (answerGroupName == null || answerGroupName.equals(child.getName())))
                    return child;
            }
        }

        // Below any other parent (a pregnancy, a fetus) only its own children count: a wider search
        // could return another pregnancy's group.
        if (answerGroupName != null || (answerGroup != null && App.CurrentClient != null && answerGroup != App.CurrentClient.userObj))
            return null;
        try {
            // Lookup errors are logged and treated as no data yet.
            return QuestionUtility.getAnswerGroup(groupName, answerGroup);
        } catch (Exception ex) {
            LogUtil.logException(TAG, "findDataAnswerGroup(): Error looking up the AnswerGroup of '" + groupName + "' - " + ex.getMessage(), ex);
            return null;
        }
    }

    private static AnswerGroup getOrCreateDataAnswerGroup(GroupForm form) {
        // Called only where data must exist, so once this returns the group has a data
        // AnswerGroup.
        AnswerGroup dataGroup = findDataAnswerGroup(form.groupName, form.answerGroup, form.answerGroupName);
        if (dataGroup != null)
            return dataGroup;

        // Here answerGroup is not the group itself, so it is the parent to create it under.
        if (form.answerGroup != null)
            dataGroup = QuestionUtility.createAnswerGroup(form.groupName, form.answerGroup);
        else
            dataGroup = QuestionUtility.getOrCreateAnswerGroup(form.groupName, null);
        if (form.answerGroupName != null)
            dataGroup.setName(form.answerGroupName);
        LogUtil.logInformation(MWLogSubType.Save, TAG, "getOrCreateDataAnswerGroup(): created AnswerGroup "
                + dataGroup.uniqueID + " for group '" + form.groupName + "'");
        return dataGroup;
    }

    // endregion

    // region Saving answers

    public void saveQuestionGroupsData(AnswerGroup parentAnswerGroup) {
        // Each form saves with its own answerGroupName under the one parent given.
        for (GroupForm form : new ArrayList<>(_groupForms.values()))
            saveQuestionGroupData(form.groupName, parentAnswerGroup, form.answerGroupName);
    }

    /**
     * Writes one group's controls back to its answers (or to the client for questions with a
     * saveToLocation). Answers and the AnswerGroup are created only for values that were entered.
     * Hidden questions keep their answers as they were.
     */
    public void saveQuestionGroupData(String groupName, AnswerGroup answerGroup, String answerGroupName) {
        GroupForm form = _groupForms.get(groupName);
        if (form == null) {
            LogUtil.logWarning(TAG, "saveQuestionGroupData(): Warning - no form for group '" + groupName + "' - nothing saved");
            return;
        }
        // The AnswerGroup is stored before saving, so answers created during the save go under the
        // parent given now.
        form.answerGroup = answerGroup;
        if (answerGroupName != null)
            form.answerGroupName = answerGroupName;

        LogUtil.logInformation(MWLogSubType.Save, TAG, "saveQuestionGroupData(): saving group '" + groupName + "'");
        for (QuestionRow row : form.rows) {
            // Rows hidden by their conditions at the last rearrange are skipped. The same applies
            // to rows hidden by other code.
            if (row.rowView.getVisibility() != View.VISIBLE)
                continue;
            saveRow(row);
        }
    }

    private void saveRow(QuestionRow row) {
        Question question = row.question;
        boolean hasLocation = !TextUtils.isEmpty(question.saveToLocation);

        switch (row.kind) {
            case TEXT: {
                // Read-only boxes show values the code keeps (BMI, EDD); only those stored in the
                // client are written back.
                if (row.isReadOnly && !hasLocation)
                    break;
                // Saved untrimmed; normalizeQuestionGroupsData is what trims it beforehand.
                String text = ((TextView) row.control).getText().toString();
                if (hasLocation)
                    saveToLocation(question, text);
                else
                    saveTextAnswer(row, text);
                break;
            }

            case AUTO_COMPLETE:
            case COMBO: {
                if (row.isReadOnly)
                    break;
                // A combo on its placeholder or an empty auto-complete saves null, which creates
                // no answer but clears an existing one.
                String value = row.kind == Kind.COMBO ? getComboSelection(row)
                        : ((TextView) row.control).getText().toString().trim();
                saveValue(row, hasLocation, TextUtils.isEmpty(value) ? null : value, Answer::setComboSelection);
                break;
            }

            case YES_NO:
                if (!row.isReadOnly)
                    saveValue(row, hasLocation, ((SegmentedControl) row.control).getValue(), Answer::setYesNo);
                break;

            case DATE:
            case TIME:
                if (!row.isReadOnly)
                    saveValue(row, hasLocation, ((DateTimeTextPicker) row.control).getDateTime(), Answer::setDateTime);
                break;

            case STEPPER: {
                if (row.isReadOnly)
                    break;
                // Read with getAnswer(false) first, so no answer is created just to compare.
                Integer value = ((NumberStepper) row.control).getCurrentValue();
                Answer answer = getAnswer(row, false);
                // An untouched stepper of an unanswered question is not an answer.
                if (answer == null && (value == null || value.equals(row.loadedNumber)))
                    break;
                if (hasLocation) {
                    saveToLocation(question, value);
                } else {
                    if (answer == null)
                        answer = getAnswer(row, true);
                    // Only the number is written; a comment or date already on the answer stays.
                    answer.setNumber(value);
                }
                break;
            }

            case MULTI_SELECT:
                if (!row.isReadOnly)
                    saveValue(row, hasLocation, row.multiSelectHelper.getSelections(), Answer::setComboSelection);
                break;

            case MULTI_SELECT_DETAIL:
                if (!row.isReadOnly)
                    row.multiSelectDetail.saveData();
                break;

            default:
                break;
        }

        if (row.commentBox != null && !row.isReadOnly) {
            String comment = row.commentBox.getText().toString().trim();
            // A non-empty comment creates the answer when needed. An empty one only clears the
            // comment of an existing answer.
            Answer answer = getAnswer(row, !comment.isEmpty());
            if (answer != null)
                answer.setComment(comment.isEmpty() ? null : comment);
        }
    }

    /**
     * One of Answer's setters, for saveValue().
     */
    private interface AnswerSetter<T> {
        void set(Answer answer, T value);
    }

    /**
     * Writes a control's value to the client when the question has a saveToLocation, otherwise to
     * its answer, which is created only for a value.
     */
    private <T> void saveValue(QuestionRow row, boolean hasLocation, T value, AnswerSetter<T> setter) {
        if (hasLocation) {
            // The value goes to the client even when null, which clears the field after
            // conversion.
            saveToLocation(row.question, value);
            return;
        }
        // A null value creates no answer, but an existing one gets the null, so clearing a control
        // clears its answer.
        Answer answer = getAnswer(row, value != null);
        if (answer != null)
            setter.set(answer, value);
    }

    private void saveTextAnswer(QuestionRow row, String text) {
        // Whitespace-only text counts as empty, so no answer is created for it.
        boolean isEmpty = TextUtils.isEmpty(text.trim());
        Answer answer = getAnswer(row, !isEmpty);
        if (answer == null)
            return;

        if (isEmpty) {
            // Clearing the box removes the text and number parts only; a date or yes/no on the
            // answer stays.
            answer.setComment(null);
            answer.setNumber(null);
            answer.setDoubleNumber(null);
            return;
        }

        if (Bool.isTrue(row.question.numberResponse)) {
            String number = text.trim();
            // For example, "42" is stored as number 42 with the decimal and comment cleared.
            Integer intValue = JavaUtil.tryParseInt(number);
            if (intValue != null) {
                answer.setNumber(intValue);
                answer.setDoubleNumber(null);
                answer.setComment(null);
                return;
            }
            // Text that is not a whole number but that Double.valueOf accepts, such as "4.5", is
            // stored as the decimal number.
            Double doubleValue = tryParseDouble(number);
            if (doubleValue != null) {
                answer.setDoubleNumber(doubleValue);
                answer.setNumber(null);
                answer.setComment(null);
                return;
            }
        } else if (answer.getDateTime() != null && TextUtils.isEmpty(answer.getComment())) {
            // A text box that shows a date answer keeps it a date.
            Date date = parseDate(text.trim());
            if (date != null) {
                answer.setDateTime(date);
                return;
            }
        }
        // Non-number text, or number text that parses as neither kind, ends up in the comment
        // untrimmed.
        answer.setComment(text);
    }

    /**
     * The question's answer in its group's AnswerGroup. With create set, a missing answer (and
     * AnswerGroup) is created; otherwise null is returned for it.
     */
    private Answer getAnswer(QuestionRow row, boolean create) {
        GroupForm form = row.form;
        // The data group is looked up again on each call, so one created earlier in the same save
        // is found by direct-child match.
        AnswerGroup dataGroup = findDataAnswerGroup(form.groupName, form.answerGroup, form.answerGroupName);
        Answer answer = dataGroup == null ? null : QuestionUtility.getAnswerForQuestion(row.question, dataGroup);
        if (answer != null || !create)
            return answer;

        // The AnswerGroup is created only when an answer is about to be created in it.
        if (dataGroup == null)
            dataGroup = getOrCreateDataAnswerGroup(form);
        return QuestionUtility.createNewAnswer(row.question, dataGroup);
    }

    /**
     * Writes a value to the client field named by the question's saveToLocation, converted to
     * the field's type.
     */
    private static void saveToLocation(Question question, Object value) {
        // Without a current client the value is dropped without a log entry.
        if (App.CurrentClient == null)
            return;
        // The field's type comes from the Clients getter the location names, so a location with no
        // such getter saves nothing.
        Class<?> type = getLocationType(question.saveToLocation);
        if (type == null) {
            LogUtil.logWarning(TAG, "saveToLocation(): Warning - unsupported saveToLocation '" + question.saveToLocation
                    + "' of question '" + question.questionName + "' - value not saved");
            return;
        }

        Object converted;
        // A blank string stores null, clearing the field.
        if (value instanceof String && TextUtils.isEmpty(((String) value).trim())) {
            converted = null;
        } else if (value == null || type.isInstance(value)) {
            converted = value;
        } else if (type == Date.class) {
            // For example, a Date field given "x" parses through parseDate, and text that does not
            // parse becomes null and is refused below.
            converted = parseDate(value.toString().trim());
        } else if (type == Boolean.class || type == boolean.class) {
            // A Boolean field accepts yes/no, true/false and 1/0 in any case; other text becomes
            // null.
            converted = value instanceof Boolean ? value : toBoolean(value.toString());
        } else if (type == Integer.class || type == int.class) {
            // An Integer field given "12" stores 12. Any other type not matched here converts to
            // null.
            converted = JavaUtil.tryParseInt(value.toString().trim());
        } else if (type == String.class) {
            converted = value.toString();
        } else {
            converted = null;
        }

        // A value that could not be converted is not written, so the client keeps its old value.
        // Null and blank input still clear the field.
        if (converted == null && value != null && !(value instanceof String && ((String) value).trim().isEmpty())) {
            LogUtil.logWarning(TAG, "saveToLocation(): Warning - '" + value + "' cannot be stored in " + question.saveToLocation);
            return;
        }

        Object current = QuestionUtility.getObjectAtLocation(question.saveToLocation);
        // An equal value is not written again.
        if (current == null ? converted == null : current.equals(converted))
            return;
        QuestionUtility.setObjectAtLocation(question.saveToLocation, converted);
    }

    private static Class<?> getLocationType(String saveToLocation) {
        String[] parts = saveToLocation.split("[.]");
        if (parts.length < 2 || !parts[0].equals("Clients") || TextUtils.isEmpty(parts[1]))
            return null;
        // For example, "Clients.firstName" gives getFirstName. Parts after the second are ignored,
        // and any prefix other than "Clients" is refused.
        String getterName = "get" + parts[1].substring(0, 1).toUpperCase() + parts[1].substring(1);
        try {
            // getMethod finds only public getters, including inherited ones. Primitive return
            // types such as int.class are handled by saveToLocation.
            Method getter = Clients.class.getMethod(getterName);
            return getter.getReturnType();
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static Boolean toBoolean(String value) {
        // Expects a non-null value; callers pass control text or a checked default.
        String text = value.trim().toLowerCase();
        if (text.equals("yes") || text.equals("true") || text.equals("1"))
            return Boolean.TRUE;
        if (text.equals("no") || text.equals("false") || text.equals("0"))
            return Boolean.FALSE;
        // Any other text, such as "maybe", gives null, which leaves the control unanswered.
        return null;
    }

    private static Date parseDate(String text) {
        if (TextUtils.isEmpty(text))
            return null;
        try {
            // The format DateTimeUtil.toShortDateString writes.
            return android.text.format.DateFormat.getDateFormat(App.AppContext).parse(text);
        } catch (ParseException e) {
            LogUtil.logWarning(TAG, "parseDate(): Warning - '" + text + "' is not a date");
            return null;
        }
    }

    private static Double tryParseDouble(String text) {
        try {
            // Also accepts forms such as "1e3", which becomes 1000.0.
            return Double.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String getComboSelection(QuestionRow row) {
        String value = UIHelper.getComboValue((MWSpinner) row.control);
        // An empty value and the placeholder both mean no selection.
        return TextUtils.isEmpty(value) || isPlaceholder(value) ? null : value;
    }

    // endregion

    // region Normalizing and validating

    /**
     * Tidies the typed values before they are validated and saved: surrounding spaces are removed
     * (except from passwords) and numbers lose leading zeros and a trailing decimal point.
     */
    public void normalizeQuestionGroupsData() {
        boolean wasLoading = _loading;
        // Set so that the text changes below are not taken as user edits by the listeners.
        _loading = true;
        try {
            for (GroupForm form : _groupForms.values()) {
                for (QuestionRow row : form.rows) {
                    // Only editable text and auto-complete boxes are touched; combos, pickers and
                    // steppers hold no free text.
                    if (row.isReadOnly || (row.kind != Kind.TEXT && row.kind != Kind.AUTO_COMPLETE))
                        continue;
                    TextView textView = (TextView) row.control;
                    String text = textView.getText().toString();
                    String normalized = normalizeText(row.question, text);
                    // The text is replaced only when it changed, so a box's text is left as it is
                    // when nothing needs tidying.
                    if (!normalized.equals(text))
                        textView.setText(normalized);
                }
            }
        } finally {
            _loading = wasLoading;
        }
    }

    private static String normalizeText(Question question, String text) {
        // Passwords keep their spaces, which may be part of the password.
        if (isPasswordQuestion(question))
            return text;
        String normalized = text.trim();
        if (Bool.isTrue(question.numberResponse) && normalized.length() > 0) {
            // For example, " 007 " becomes "7", "12." becomes "12", "00.5" becomes "0.5" and "000"
            // becomes "0". A leading "-" stops the zero stripping.
            if (normalized.endsWith("."))
                normalized = normalized.substring(0, normalized.length() - 1);
            while (normalized.length() > 1 && normalized.charAt(0) == '0' && normalized.charAt(1) != '.')
                normalized = normalized.substring(1);
        }
        return normalized;
    }

    /**
     * False when a shown required question is unanswered or a confirmation does not match; the
     * user is then told which, and may go back or continue anyway.
     */
    public boolean isQuestionGroupsDataValid() {
        // After the user chose to continue, every check is skipped, including the confirmation
        // matches.
        if (_ignoreRequiredFields)
            return true;

        List<String> problems = new ArrayList<>();
        for (GroupForm form : _groupForms.values()) {
            for (QuestionRow row : form.rows) {
                // Hidden and read-only rows are never reported, whatever their flags.
                if (row.rowView.getVisibility() != View.VISIBLE || row.isReadOnly)
                    continue;
                Question question = row.question;
                if (Bool.isTrue(question.isRequired) && isRowEmpty(row))
                    problems.add(describe(question));

                // Only text rows are compared, against a text row with the named question in the
                // same form. The comparison is exact, so case and spaces count.
                if (!TextUtils.isEmpty(question.confirmQuestionName) && row.kind == Kind.TEXT) {
                    QuestionRow confirmedRow = findRowByName(form, question.confirmQuestionName);
                    if (confirmedRow != null && confirmedRow.kind == Kind.TEXT
                            && !getText(row).equals(getText(confirmedRow)))
                        problems.add(describe(question) + " does not match " + describe(confirmedRow.question));
                }
            }
        }

        if (problems.isEmpty())
            return true;

        StringBuilder content = new StringBuilder("Please complete the following:\n");
        for (String problem : problems)
            content.append("\n\u2022 ").append(problem);
        LogUtil.logInformation(TAG, "isQuestionGroupsDataValid(): " + problems.size() + " required fields missing or invalid: " + problems);

        // False while the popup is shown, so the caller stops saving. The popup's dismiss listener
        // then resumes or ends the save.
        return !showRequiredFieldsPopup(content.toString());
    }

    private boolean isRowEmpty(QuestionRow row) {
        switch (row.kind) {
            case TEXT:
            case AUTO_COMPLETE:
                // Whitespace alone counts as empty.
                return getText(row).trim().isEmpty();
            case YES_NO:
                return ((SegmentedControl) row.control).getValue() == null;
            case COMBO:
                // A combo on its placeholder counts as unanswered.
                return getComboSelection(row) == null;
            case DATE:
            case TIME:
                return ((DateTimeTextPicker) row.control).getDateTime() == null;
            case STEPPER:
                return ((NumberStepper) row.control).getCurrentValue() == null;
            case MULTI_SELECT:
                return row.multiSelectHelper.getSelections() == null;
            case PHOTO: {
                // Looked up without creating anything, so validation never adds answers.
                Answer answer = getAnswer(row, false);
                if (!TextUtils.isEmpty(row.question.saveToLocation))
                    return TextUtils.isEmpty(toText(QuestionUtility.getObjectAtLocation(row.question.saveToLocation)));
                // A photo counts as answered with either a thumbnail or a comment.
                return answer == null || (TextUtils.isEmpty(answer.getThumbNailImage()) && TextUtils.isEmpty(answer.getComment()));
            }
            default:
                // Labels, spacers, buttons and detail multi-selects never count as empty, so
                // isRequired has no effect on them.
                return false;
        }
    }

    private static String getText(QuestionRow row) {
        return ((TextView) row.control).getText().toString();
    }

    private static String describe(Question question) {
        String text = getEditLabelText(question);
        // The " *" added by getEditLabelText is removed, so the list shows plain question text.
        if (text.endsWith(" *"))
            text = text.substring(0, text.length() - 2);
        // A question without label text falls back to QuestionUtility's description.
        return text.isEmpty() ? QuestionUtility.getQuestionDescription(question) : text;
    }

    /**
     * Returns false when no popup could be shown (no activity, or its state is already saved);
     * the data is then treated as valid so the save is not lost.
     */
    private boolean showRequiredFieldsPopup(String content) {
        // The stored context may be wrapped, so the ContextWrapper chain is walked to find the
        // activity.
        FragmentActivity activity = findFragmentActivity(_context);
        if (activity == null) {
            LogUtil.logWarning(TAG, "showRequiredFieldsPopup(): Warning - no activity to show the popup in - data accepted as is");
            return false;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Showing a DialogFragment after the activity saved its state would throw, so the data is
        // accepted instead.
        if (fragmentManager.isStateSaved()) {
            LogUtil.logWarning(TAG, "showRequiredFieldsPopup(): Warning - activity state already saved - data accepted as is");
            return false;
        }

        RequiredFieldsPopup popup = RequiredFieldsPopup.newInstance(content);
        // Attached before showing. After a recreation, addOnDismissListenerIfPopupShowing attaches
        // a new one.
        popup.addOnDismissListener(requiredFieldsPopup_OnDismissListener(popup));
        popup.show(fragmentManager, REQUIRED_FIELDS_POPUP_TAG);
        return true;
    }

    /**
     * The save that found the problems stopped without its after-save broadcast. Continuing
     * anyway runs the save again; going back ends it, cancelling a pending tab switch.
     */
    private DialogInterface.OnDismissListener requiredFieldsPopup_OnDismissListener(final RequiredFieldsPopup popup) {
        return new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    // DialogResult true means the user chose to continue.
                    if (popup.DialogResult) {
                        LogUtil.logInformation(TAG, "onDismiss(): User chose to continue without the required fields");
                        // Kept for this helper's lifetime, so later validations pass too.
                        _ignoreRequiredFields = true;
                        // A pending tab switch that was to be cancelled now goes ahead after the
                        // save.
                        if (App.ActionAfterSave == App.AfterSaveAction.CANCEL_TAB_SWITCH)
                            App.ActionAfterSave = App.AfterSaveAction.LOAD_TAB;

                        HandlesDirtyState dirtyStateHandler = _dirtyStateHandler.get();
                        // A tab saves again, which now passes validation. Any other handler gets
                        // the after-save broadcast directly.
                        if (dirtyStateHandler instanceof TabFragmentBase)
                            ((TabFragmentBase) dirtyStateHandler).save();
                        else
                            Broadcaster.sendPerformActionAfterSaveBroadcast();
                    } else {
                        LogUtil.logInformation(TAG, "onDismiss(): User went back to fill in the required fields");
                        // Only a tab switch is undone; any other pending action is dropped, so the
                        // user stays on the page.
                        if (App.ActionAfterSave != App.AfterSaveAction.CANCEL_TAB_SWITCH)
                            App.ActionAfterSave = App.AfterSaveAction.NOTHING;
                        // Going back still sends the broadcast, so a cancelled tab switch is
                        // undone and other actions do nothing.
                        Broadcaster.sendPerformActionAfterSaveBroadcast();
                    }
                } catch (Exception ex) {
                    _errorHandler.handleError("Error handling the required fields popup", ex, TAG, "onDismiss()");
                }
            }
        };
    }

    private static FragmentActivity findFragmentActivity(Context context) {
        Context current = context;
        while (current != null) {
            if (current instanceof FragmentActivity)
                return (FragmentActivity) current;
            // Unwrapped through getBaseContext until an activity is found. A context that is no
            // wrapper ends the walk with null.
            current = current instanceof ContextWrapper ? ((ContextWrapper) current).getBaseContext() : null;
        }
        return null;
    }

    // endregion

    // region Read-only answer views

    /**
     * Adds, for each group, a titled panel listing its answered questions to parentView and
     * returns the height they take in dip. questionWidthPercent is the share of the width given
     * to the question text.
     */
    public float createAnswerViews(List<String> groupNames, ViewGroup parentView, AnswerGroup parentAnswerGroup,
                                   float questionWidthPercent) {
        // A parent not yet laid out has no width, so the screen width minus the activity's side
        // margins is used instead.
        float widthInDip = UIHelper.getLayoutWidthInDip(parentView);
        if (widthInDip <= 0)
            widthInDip = DeviceUtil.getAppScreenWidthInDip(parentView.getContext()) - 2 * UIHelper.getActivityHorizontalMarginInDip();

        float totalHeight = 0;
        for (String groupName : groupNames) {
            QuestionGroup questionGroup = QuestionUtility.getQuestionGroup(groupName);
            if (questionGroup == null)
                continue;

            // One panel per matching AnswerGroup, so a group with several child AnswerGroups is
            // listed several times, each with its own title.
            for (AnswerGroup answerGroup : findAnswerGroupsForView(groupName, parentAnswerGroup)) {
                AbsoluteLayout groupLayout = new AbsoluteLayout(parentView.getContext());
                groupLayout.setTag("answers." + groupName);
                parentView.addView(groupLayout);
                UIHelper.setLayoutWidthInDip(groupLayout, widthInDip);

                // With no answer, this draws only the group's title and returns its bottom as the
                // start of the rows.
                float top = createAnswerView(null, widthInDip, 0, false, true, questionGroup, null, false, groupLayout);
                float bottom = createAnswerRows(answerGroup, widthInDip, top, groupLayout, questionWidthPercent);
                // A group with no listed answers is removed together with its title and adds
                // nothing to the height.
                if (bottom <= top) {
                    // Nothing answered in this group.
                    parentView.removeView(groupLayout);
                    continue;
                }

                UIHelper.setLayoutHeightInDip(groupLayout, bottom);
                totalHeight += bottom;
                // The spacing is counted only when it could be set as a margin.
                if (groupLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    UIHelper.setLayoutMarginBottomInDip(groupLayout, GROUP_SPACING);
                    totalHeight += GROUP_SPACING;
                }
            }
        }
        return totalHeight;
    }

    /**
     * Lists the answered questions of one AnswerGroup in layoutView from top down, sets the
     * layout's height to the bottom of the list and returns it.
     */
    public float createAnswerView(AnswerGroup answerGroup, float widthInDip, float top, ViewGroup layoutView) {
        // Uses the default split of 45 percent for the question text.
        float bottom = createAnswerRows(answerGroup, widthInDip, top, layoutView, DEFAULT_QUESTION_WIDTH_PERCENT);
        UIHelper.setLayoutHeightInDip(layoutView, bottom);
        return bottom;
    }

    /**
     * One read-only row at top: the question text and its answer side by side (or stacked when
     * a maximum width is asked for). Without an answer it shows the question group's title. The
     * question label is questionView when given. Sets layoutView's height to the row's bottom and
     * returns it.
     */
    public float createAnswerView(TextView questionView, float layoutWidth, float top, boolean useQuestionMaximumWidth,
                                  boolean renderAsText, QuestionGroup questionGroup, Answer answer,
                                  boolean useMaximumWidth, ViewGroup layoutView) {
        // Uses the default question width of 45 percent.
        return createAnswerRow(questionView, layoutWidth, top, useQuestionMaximumWidth, renderAsText, questionGroup,
                answer, useMaximumWidth, layoutView, DEFAULT_QUESTION_WIDTH_PERCENT);
    }

    private float createAnswerRows(AnswerGroup answerGroup, float widthInDip, float top, ViewGroup layoutView,
                                   float questionWidthPercent) {
        float y = top;
        // Without a question group definition nothing is drawn and the top is returned unchanged.
        QuestionGroup questionGroup = answerGroup.questionGroupObj;
        if (questionGroup == null)
            return y;

        // Listed in the same sortOrder order as the edit form.
        for (Question question : getSortedQuestions(questionGroup)) {
            // Print questions appear inside their parent's answer.
            if (question.parentPrintQuestionObj != null || Boolean.FALSE.equals(question.visibleToClient))
                continue;
            try {
                Answer answer = QuestionUtility.getAnswerForQuestion(question, answerGroup);
                // Only questions without a stored Answer whose value lives in the client get a
                // detached Answer.
                if (answer == null && !TextUtils.isEmpty(question.saveToLocation) && App.CurrentClient != null) {
                    // The value lives in the client, so there is no Answer; a detached one lets the
                    // usual formatting read it from there.
                    answer = new Answer();
                    // The detached Answer is not added to the AnswerGroup; it only carries the
                    // links the formatting code reads.
                    answer.questionObj = question;
                    answer.answerGroupObj = answerGroup;
                    if (TextUtils.isEmpty(QuestionUtility.getTextForQuestion(answer)))
                        continue;
                }
                // Answers QuestionUtility judges empty are left out.
                if (QuestionUtility.isAnswerEmpty(answer, questionGroup))
                    continue;
                // A photo shows as its image; one not downloaded here is left out.
                boolean isPhoto = Bool.isTrue(question.hasPhoto);
                if (isPhoto && getAnswerPhoto(answer) == null)
                    continue;
                // Photos are drawn as images, everything else as text.
                y = createAnswerRow(null, widthInDip, y, false, !isPhoto, questionGroup, answer, false, layoutView,
                        questionWidthPercent);
            } catch (Exception ex) {
                LogUtil.logException(TAG, "createAnswerRows(): Error showing the answer of '" + question.questionName
                        + "' - " + ex.getMessage(), ex);
            }
        }
        return y;
    }

    private float createAnswerRow(TextView questionView, float layoutWidth, float top, boolean useQuestionMaximumWidth,
                                  boolean renderAsText, QuestionGroup questionGroup, Answer answer,
                                  boolean useMaximumWidth, ViewGroup layoutView, float questionWidthPercent) {
        if (answer == null) {
            // The group title falls back to its name. Without either, nothing is drawn and top is
            // returned.
            String title = questionGroup == null ? null
                    : (!TextUtils.isEmpty(questionGroup.titleText) ? questionGroup.titleText : questionGroup.groupName);
            if (TextUtils.isEmpty(title))
                return top;
            SizeF size = UIHelper.getTextSize(title, SECTION_TEXT_SIZE, layoutWidth);
            UIHelper.createLabel(title, new Frame(0, top, layoutWidth, size.height), layoutView, SECTION_TEXT_SIZE,
                    ColorHelper.getHeading1Color(), questionView);
            // For example, a title 20 dip tall at top 0 ends at 24 dip.
            float bottom = top + size.height + 4;
            UIHelper.setLayoutHeightInDip(layoutView, bottom);
            return bottom;
        }

        Question question = answer.questionObj;
        // The formatted text covers every answer type, including values read from the client.
        String answerText = QuestionUtility.getViewOnlyAnswer(answer, answer.answerGroupObj, question, true);

        // A section label is a heading across the whole width.
        if (Bool.isTrue(question.isLabel) && question.text != null && question.text.contains(SECTION_PREFIX)) {
            // Falls back to the question text without the marker; the "~" suffix is not cut here.
            String heading = TextUtils.isEmpty(answerText) ? question.text.replace(SECTION_PREFIX, "") : answerText;
            SizeF size = UIHelper.getTextSize(heading, SECTION_TEXT_SIZE, layoutWidth);
            UIHelper.createLabel(heading, new Frame(0, top + 4, layoutWidth, size.height), layoutView, SECTION_TEXT_SIZE,
                    ColorHelper.getHeadingColor(), questionView);
            // For example, a heading 20 dip tall at top 100 ends at 128 dip.
            float bottom = top + 4 + size.height + 4;
            UIHelper.setLayoutHeightInDip(layoutView, bottom);
            return bottom;
        }

        boolean stacked = useQuestionMaximumWidth || useMaximumWidth;
        // For example, a width of 400 at 45 percent gives the question 180 dip and puts the answer
        // at 188 with 212 dip. Stacked rows put the answer at 0 with the full width.
        float questionWidth = stacked ? layoutWidth : layoutWidth * questionWidthPercent / 100f;
        float answerX = stacked ? 0 : questionWidth + 8;
        float answerWidth = layoutWidth - answerX;

        String questionText = getViewLabelText(question);
        SizeF questionSize = UIHelper.getTextSize(questionText, ANSWER_NAME_TEXT_SIZE, questionWidth);
        UIHelper.createLabel(questionText, new Frame(0, top, questionWidth, questionSize.height), layoutView,
                ANSWER_NAME_TEXT_SIZE, ColorHelper.getTextNameColor(), questionView);

        // Stacked answers start 2 dip under the question text.
        float answerTop = stacked ? top + questionSize.height + 2 : top;
        float answerBottom;
        // A photo question whose image is missing falls back to its answer text.
        Bitmap photo = renderAsText || !Bool.isTrue(question.hasPhoto) ? null : getAnswerPhoto(answer);
        if (photo != null) {
            ImageView imageView = new ImageView(layoutView.getContext());
            imageView.setImageBitmap(photo);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            layoutView.addView(imageView);
            UIHelper.setFrameInDip(answerX, answerTop, ANSWER_PHOTO_SIZE, ANSWER_PHOTO_SIZE, imageView);
            answerBottom = answerTop + ANSWER_PHOTO_SIZE;
        } else {
            String text = answerText == null ? "" : answerText;
            SizeF answerSize = UIHelper.getTextSize(text, ANSWER_VALUE_TEXT_SIZE, answerWidth);
            TextView answerLabel = UIHelper.createLabel(text, new Frame(answerX, answerTop, answerWidth, answerSize.height),
                    layoutView, ANSWER_VALUE_TEXT_SIZE, ColorHelper.getTextValueColor());
            // Reset to the default typeface, which UIHelper's label may not use.
            answerLabel.setTypeface(Typeface.DEFAULT);
            answerBottom = answerTop + answerSize.height;
        }

        // For example, question text 40 dip tall beside an answer 20 dip tall ends the row at top
        // + 44.
        float bottom = Math.max(top + questionSize.height, answerBottom) + 4;
        UIHelper.setLayoutHeightInDip(layoutView, bottom);
        return bottom;
    }

    private static String getViewLabelText(Question question) {
        // The view-mode text is preferred. A question without any text shows its name, and no
        // required star is added.
        String text = !TextUtils.isEmpty(question.textInViewMode) ? question.textInViewMode : question.text;
        if (TextUtils.isEmpty(text))
            return question.questionName;
        int suffixIndex = text.indexOf('~');
        if (suffixIndex >= 0)
            text = text.substring(0, suffixIndex);
        return text.trim();
    }

    private static Bitmap getAnswerPhoto(Answer answer) {
        String url = QuestionUtility.getImageURLForAnswer(answer);
        String filename = TextUtils.isEmpty(url) ? null : URLHelper.getImageFilenameFromURL(url);
        // Only an image already saved on the device is used.
        if (TextUtils.isEmpty(filename) || !FileUtil.getFileByFilename(filename).exists())
            return null;
        // Decoded at the view's size in pixels.
        return ImageUtil.getBitmapFromFile(filename, UIHelper.dipToPixels(ANSWER_PHOTO_SIZE), UIHelper.dipToPixels(ANSWER_PHOTO_SIZE));
    }

    private static List<AnswerGroup> findAnswerGroupsForView(String groupName, AnswerGroup parentAnswerGroup) {
        List<AnswerGroup> answerGroups = new ArrayList<>();
        if (parentAnswerGroup != null && parentAnswerGroup.answerGroups != null) {
            // All matching direct children are collected, not only the first.
            for (AnswerGroup child : parentAnswerGroup.answerGroups) {
                if (child.questionGroupObj != null && groupName.equals(child.questionGroupObj.groupName))
                    answerGroups.add(child);
            }
        }
        // The general lookup is used only when the parent has no matching child, and it yields at
        // most one group.
        if (answerGroups.isEmpty()) {
            try {
                AnswerGroup answerGroup = QuestionUtility.getAnswerGroup(groupName, parentAnswerGroup);
                if (answerGroup != null)
                    answerGroups.add(answerGroup);
            } catch (Exception ex) {
                // A lookup error is logged and the group is left out of the view.
                LogUtil.logException(TAG, "findAnswerGroupsForView(): Error looking up the AnswerGroups of '" + groupName + "' - " + ex.getMessage(), ex);
            }
        }
        return answerGroups;
    }

    // endregion
}
