/*
 * Builds a grid of toggle buttons, one per comma-separated option, and manages the answer rows
 * shown under a pressed button. createMultiSelection lays out the button rows, or reuses them on
 * rebuild, and loadData groups the parent answer group's matching children by option name. The
 * click handler expands or collapses an option, and only one option is expanded at a time, tracked
 * in _expandedButton. Expanding grows the button's row, the container and the container's parent
 * by the same distance, and collapsing shrinks them back. "None" gets one answer group and no
 * detail rows, and expanding any button first deletes the existing "None" answer groups. The
 * rowWasAdded and rowWasDeleted callbacks keep the answer lists, the counts in button titles and
 * the dirty state in step.
 */
package com.ixdaren.mobileehr.components;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.HandlesDirtyState;
import com.ixdaren.mobileehr.common.HandlesError;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.SymptomHandler;
import com.ixdaren.mobileehr.dataaccess.ManagedObjectContext;
import com.ixdaren.mobileehr.dto.Frame;
import com.ixdaren.mobileehr.dto.IntRef;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.MWMultiButtonType;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.MultiSelectUtil;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import com.ixdaren.mobileehr.utilities.UIHelper;
import com.ixdaren.mobileehr.utilities.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MultiSelectDetail implements SymptomHandler
{
    private final String TAG = LogUtil.makeTag(getClass());
    /**
     * Height in dip of one unexpanded button row; buttons are drawn 3 dip shorter so rows keep a
     * small gap.
     */
    private final float ROW_VIEW_HEIGHT = 27.0f;
    private static final float ROW_VIEW_BOTTOM_MARGIN = 2;

    /**
     * True when the question's multi-button type is the simple symptom-details type; in that mode
     * an option with saved answers gets no extra blank row.
     */
    private final boolean _simpleMode;
    /**
     * Group name a child answer group must have to be picked up by loadData; also used to create
     * the "None" answer group.
     */
    private final String _childAnswerGroup;
    /**
     * Detail row views per option title, in display order; lists are created lazily by
     * getAnswerControls.
     */
    private final HashMap<String, List<SymptomDetailsView>> _answerControlsBySymptomName = new HashMap<>();
    /**
     * Every use checks both the reference and get() for null before marking the form dirty.
     */
    private final WeakReference<HandlesDirtyState> _dirtyStateHandler;
    private final Question _question;
    /**
     * Button per option title, plus the "add code" button when one exists; getSymptomNameForButton
     * searches it in reverse.
     */
    private final HashMap<String, MWToggleButton> _buttons = new HashMap<>();
    /**
     * Row layouts in display order; a rebuild reuses them by index and trims any extra at the end.
     */
    private final List<AbsoluteLayout> _buttonRows = new ArrayList<>();
    private final HandlesError _errorHandler;
    private final boolean _isReadOnly;

    private TextView titleLabel;
    private LinearLayout buttonsStack;

    /**
     * Set at the start of createMultiSelection and later used for row frames and new detail rows,
     * so detail rows need that call first.
     */
    private float _rowViewWidth;
    private MWToggleButton _expandedButton;
    private float _headerHeight;
    /**
     * Header height plus all button rows with nothing expanded; collapseSymptom restores the
     * container to this height.
     */
    private float _totalUnexpandedHeight;
    /**
     * Parent under which new child answer groups are created; loadData replaces it.
     */
    private AnswerGroup _ParentAnswerGroup;
    /**
     * Saved answer groups per option title, filled by loadData and updated by the row callbacks;
     * getAnswerGroups creates missing lists.
     */
    private final HashMap<String, List<AnswerGroup>> _answersBySymptomName = new HashMap<>();
    private ViewGroup _containerView;
    /**
     * Text such as "GroupName.QuestionName" used in log lines and error messages.
     */
    private String _description;

    public MultiSelectDetail(HandlesDirtyState dirtyStateHandler, HandlesError errorHandler, Question question, AnswerGroup answerGroup, boolean readonly) {
        this._ParentAnswerGroup = answerGroup;
        this._errorHandler = errorHandler;
        this._childAnswerGroup = question.childAnswerGroup;
        // Simple mode is chosen by comparing the question's multiButtonType, passed through
        // Util.getValueOrDefault, with the id of the simple symptom-details type.
        this._simpleMode = Util.getValueOrDefault(question.multiButtonType) ==
                MWMultiButtonType.MWMultiButtonTypeSymptomDetailsSimple.getId();
        this._question = question;
        this._dirtyStateHandler = new WeakReference<>(dirtyStateHandler);
        this._isReadOnly = readonly;
        this._description = question.questionGroupObj.groupName + "." + question.questionName;
    }

    /**
     * Creates a multi selection type of question.
     */
    public ViewGroup createMultiSelection(
            ViewGroup containerView,
            float x,
            float rowWidth,
            String optionData,
            String questionName,
            boolean isRebuild,
            Context context)
    {
        _rowViewWidth = rowWidth; // register before using in calculations below
        // Example: a 300 dip row with 3 buttons per row gives (300 - 2 * 7) / 3 = 95.33 dip per
        // button, leaving two 7 dip gaps.
        int buttonsPerRow = UIHelper.calculateButtonsPerRow(rowWidth);
        float buttonOffsetX = 7.0f;
        float buttonWidth = (rowWidth - (buttonsPerRow - 1) * buttonOffsetX) / buttonsPerRow;

        float buttonHeight = ROW_VIEW_HEIGHT - 3.0f;
        float buttonTop = 0;
        float buttonLeft;

        // Options are split on commas without trimming and then sorted, so button order follows
        // the comparator and not the input order. An empty string still yields one empty option.
        String[] optionArray = optionData.split(",");
        List<String> optionList = new ArrayList<>(Arrays.asList(optionArray));
        Collections.sort(optionList, MultiSelectUtil.getMultiSelectStringComparator());

        // get size for header label if present
        float labelHeight = 0;

        int buttonsRows;
        // With no question name there is no header; otherwise the header is the measured 14 pt
        // label height plus 8 dip padding.
        if (TextUtils.isEmpty(questionName)) {
            _headerHeight = 0;
        }
        else {
            labelHeight = UIHelper.getTextSize(questionName, 14.0f, rowWidth).height;
            _headerHeight = labelHeight + 8.0f;
        }
        int buttonCount = optionList.size();
        // A single option gets double width so longer text fits.
        if (buttonCount == 1) {
            buttonWidth += buttonWidth;
        }
        // Example: 7 options at 3 per row give ceil(7 / 3) = 3 rows, so the unexpanded height is
        // header + 3 * 27 dip.
        buttonsRows = (int)(Math.ceil(buttonCount / (double)buttonsPerRow));
        _totalUnexpandedHeight = _headerHeight +  buttonsRows * ROW_VIEW_HEIGHT;

        _containerView = containerView;
        UIHelper.setLayoutHeightInDip(containerView, _totalUnexpandedHeight);

        // A rebuild first saves the open detail rows and removes their views, then reuses the
        // existing stack, rows and buttons. A first build creates the vertical stack once, just
        // below the header.
        if (isRebuild) {
            saveData();
            clearAllAnswers();
        }
        else if (buttonsStack == null) {
            buttonsStack = new LinearLayout(context);
            buttonsStack.setTag("parentStackPanel");
            buttonsStack.setOrientation(LinearLayout.VERTICAL);
            _containerView.addView(buttonsStack);
            UIHelper.setFrameInDip(x,  _headerHeight, rowWidth, _totalUnexpandedHeight - _headerHeight, buttonsStack);
        }

        final float colWidthStatic = buttonWidth;
        if (!TextUtils.isEmpty(questionName)) {
            titleLabel = UIHelper.createLabel(questionName, new Frame(x + 3, 0, rowWidth, labelHeight), containerView, 14, null, titleLabel);
        }

        // Usable width for the columns, capped at the row width; with the numbers above, (95.33 +
        // 7) * 3 - 7 = 300.
        float colContentWidth = Math.min(rowWidth, ((colWidthStatic + buttonOffsetX) * buttonsPerRow) - (buttonOffsetX));
        // Leaves room for the "(n) " count prefix that setButtonTitleText adds to titles.
        float overFlowIndicatorWidth = UIHelper.getStringSize("(7)  ").width;

        // calculateColumnWidths may change both the row count and the buttons per row through
        // these references, and it returns one width per column index.
        IntRef buttonsRowsRef = new IntRef(buttonsRows);
        IntRef buttonsPerRowRef = new IntRef(buttonsPerRow);

        /* pre-process in order to note the max width of text for each button */
        float[] maxbuttonWidthForEachColumn =
                UIHelper.calculateColumnWidths(
                        buttonsRowsRef,
                        optionList,
                        colContentWidth,
                        buttonsPerRowRef,
                        overFlowIndicatorWidth);

        buttonsPerRow = buttonsPerRowRef.getInt();
        // When the row count changes, the container and the stack are resized so the new rows fit.
        if (buttonsRows != buttonsRowsRef.getInt())
        {
            buttonsRows = buttonsRowsRef.getInt();
            _totalUnexpandedHeight = _headerHeight + buttonsRows * ROW_VIEW_HEIGHT;
            UIHelper.setLayoutHeightInDip(_containerView, _totalUnexpandedHeight);
            UIHelper.setLayoutHeightInDip(buttonsStack, _totalUnexpandedHeight - _headerHeight);
        }

        for (int buttonRow = 0; buttonRow < buttonsRows; ++buttonRow)
        {
            AbsoluteLayout buttonsRowLayout = null;
            // On rebuild the row at the same index is reused. Otherwise a new row is made;
            // buttonTop stays 0 because the vertical stack places each row below the one before.
            if (isRebuild && _buttonRows.size() >= buttonRow + 1) {
                buttonsRowLayout = _buttonRows.get(buttonRow);
            }
            if (buttonsRowLayout == null)
            {
                buttonsRowLayout = new AbsoluteLayout(context);
                buttonsRowLayout.setTag("buttonsRow");
                UIHelper.setFrameInDip(0, buttonTop, _rowViewWidth, ROW_VIEW_HEIGHT, buttonsRowLayout);
                _buttonRows.add(buttonsRowLayout);
                buttonsStack.addView(buttonsRowLayout);
            }

            buttonLeft = 0;

            // Example: 7 options at 3 per row put row 2 at firstIndex 6 with min(3, 7 - 6) = 1
            // button.
            int firstIndex = (buttonRow * buttonsPerRow);
            int buttonsInRow = Math.min(buttonsPerRow, buttonCount - firstIndex);
            for (int index = 0; index < buttonsInRow; ++index)
            {
                String title = optionList.get(firstIndex + index);
                // assign autosized width
                float width = maxbuttonWidthForEachColumn[index];

                // if there is only 1 option button, make it wider to accommodate possible codes
                if (buttonCount == 1) {width = buttonWidth + 3;}

                MWToggleButton button = null;
                // On rebuild, a button is found again by its title, so option titles act as keys;
                // a title not seen before gets a new button.
                button = isRebuild ? _buttons.get(title) : null;

                if (button == null) {
                    button = new MWToggleButton(context);
                    button.setText(title);
                    button.setTextSize(13.0f);
                    button.setGravity(Gravity.CENTER);
                    button.setHorizontallyScrolling(true);
                    buttonsRowLayout.addView(button);
                }
                UIHelper.setFrameInDip(
                        buttonLeft,
                        buttonTop,
                        width,
                        buttonHeight,
                        button);

                // Listener and map entry are only added on the first build; a repeated title
                // replaces the earlier map entry.
                if(!isRebuild) {
                    button.setOnClickListener(multiSelectButton_OnClickListener());
                    _buttons.put(title, button);
                }

                // A lone option whose title contains "codes" gets a companion "add code" button,
                // 100 x 24 dip and 10 dip to its right, checked from the start.
                if(buttonCount == 1 && (title.contains("codes"))){
                    MWToggleButton addCodes = null;
                    addCodes =  isRebuild ? _buttons.get("add code") : null;
                    // On rebuild the companion is detached before being re-added below, so it is
                    // never added to the row twice.
                    if(isRebuild) {
                        buttonsRowLayout.removeView(addCodes);
                    }
                    if(addCodes == null){
                        addCodes = new MWToggleButton(context);
                        addCodes.setText("add code");
                        addCodes.setTextSize(13.0f);
                        addCodes.setHorizontallyScrolling(true);
                        addCodes.setChecked(true);
                    }
                    UIHelper.setFrameInDip(
                            buttonLeft + width + 10,
                            buttonTop,
                            100,
                            24,
                            addCodes);
                    buttonsRowLayout.addView(addCodes);

                    if(!isRebuild) {
                        addCodes.addOnCheckedChangeListener(addButton_OnCheckedChangeListener());
                        _buttons.put("add code", addCodes);
                    }
                }

                // Next button starts after this one's width plus the 7 dip gap.
                buttonLeft = buttonLeft + width +  buttonOffsetX;
            }
        }

        // Drops trailing rows left from a larger earlier layout; removing index buttonsRows each
        // time moves the next extra row into that slot until the count matches.
        if (isRebuild && _buttonRows.size() > buttonsRows) {
            while (_buttonRows.size() > buttonsRows) {
                AbsoluteLayout unusedRow = _buttonRows.get(buttonsRows);
                buttonsStack.removeView(unusedRow);
                _buttonRows.remove(unusedRow);
            }
        }

        return _containerView;
    }

    /**
     * Calls save on every detail row of every option; a rebuild calls this before the rows are
     * removed.
     */
    public void saveData()
    {
        Iterator<List<SymptomDetailsView>> iter = _answerControlsBySymptomName.values().iterator();
        while (iter.hasNext())
        {
            List<SymptomDetailsView> symptomsAnswerControls = iter.next();
            for (SymptomDetailsView row : symptomsAnswerControls) {row.save();}
        }
    }

    /**
     * Collapses the expanded option first so heights return to unexpanded before the detail views
     * are detached. Saved answer groups in _answersBySymptomName are left in place.
     */
    private void clearAllAnswers()
    {
        if (_expandedButton != null) {
            _expandedButton.setChecked(false);
            collapseSymptom(_expandedButton);
            _expandedButton = null;
        }

        // first remove all symptom answer controls views
        List<SymptomDetailsView> controlsToRemove;
        Iterator<List<SymptomDetailsView>> iter = _answerControlsBySymptomName.values().iterator();

        while (iter.hasNext())
        {
            controlsToRemove = iter.next();
            for (SymptomDetailsView symptomAnswerControls : controlsToRemove) {
                // Each detail row is detached from the button row it was added to, and every list
                // is emptied before the map is cleared.
                ViewGroup parent = (ViewGroup) symptomAnswerControls.getParent();
                parent.removeView(symptomAnswerControls);
            }
            controlsToRemove.clear();
        }
        _answerControlsBySymptomName.clear();
    }

    /**
     * Resets the button's row to one row height and hides that option's detail rows, which stay
     * attached. Then it restores the container and shrinks the container's parent by the height
     * removed. Example: a row at 27 + 60 dip gives delta 60, so a 500 dip parent becomes 440.
     */
    private void collapseSymptom(MWToggleButton button)
    {
        ViewGroup viewGroup = (ViewGroup) button.getParent();
        float newHeight = ROW_VIEW_HEIGHT;
        float delta = UIHelper.getLayoutHeightInDip(viewGroup) - newHeight;
        UIHelper.setLayoutHeightInDip(viewGroup, newHeight);

        String symptomName = getSymptomNameForButton(button);
        List<SymptomDetailsView> symptomsAnswerControls = getAnswerControls(symptomName);

        for (SymptomDetailsView symptomAnswerControls : symptomsAnswerControls) {
            symptomAnswerControls.setVisibility(View.GONE);
        }

        UIHelper.setLayoutHeightInDip(_containerView, _totalUnexpandedHeight);
        viewGroup = (ViewGroup) _containerView.getParent();
        UIHelper.setLayoutHeightInDip(viewGroup, UIHelper.getLayoutHeightInDip(viewGroup) - delta);
    }


    /**
     * Reverse lookup by identity over _buttons; returns null for a button not in the map.
     */
    private String getSymptomNameForButton(MWToggleButton button)
    {
        if (button == null) throw new IllegalArgumentException("button cannot be null");

        for (Map.Entry<String, MWToggleButton> entry: _buttons.entrySet()) {
            if (entry.getValue() == button) {
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * Creates an empty list on first use, so callers can add to the returned list and have the
     * change kept in the map.
     */
    private List<SymptomDetailsView> getAnswerControls(String symptomName) {

        if (!_answerControlsBySymptomName.containsKey(symptomName)) {
            _answerControlsBySymptomName.put(symptomName, new ArrayList<SymptomDetailsView>());
        }

        return _answerControlsBySymptomName.get(symptomName);
    }

    private View.OnClickListener multiSelectButton_OnClickListener()
    {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                try
                {
                    MWToggleButton button = (MWToggleButton)v;
                    String symptomName = getSymptomNameForButton(button);
                    // isChecked already reflects the toggle from this press, so checked means open
                    // and unchecked means close.
                    if (button.isChecked())
                    {
                        LogUtil.logInformation(TAG,"onClick(): User pressed symptom button '" + symptomName +
                                "' of '" + _description + "'.  Expanding symptom.");
                        // Returns false when the option has no detail rows yet. loadSymptoms then
                        // builds them from saved answers, and its blank row, added with expand
                        // set, expands the option.
                        boolean expanded = expandAnswerControls(button, symptomName);

                        // if no rows for this symptom exist yet, load them; in simple mode expand right away
                        if (!expanded)
                        {
                            loadSymptoms(symptomName, button);
                            // In simple mode with saved answers, loadSymptoms adds no row with
                            // expand set, so the option has to be expanded here.
                            if (_simpleMode && getAnswerGroups(symptomName).size() > 0) {
                                expandAnswerControls(button, symptomName);
                            }
                        }
                        UIHelper.scrollToView(v);
                    }
                    else
                    {
                        // Unchecking "None" deletes its answer group instead of collapsing, since
                        // "None" has no detail rows.
                        if (symptomName.equals("None")) {
                            LogUtil.logInformation(TAG,"onClick(): User pressed symptom button '" + symptomName +
                                    "' of '" + _description + "'.  Deleting symptom AnswerGroup.");
                            deleteNoneSelection();
                        }
                        else {
                            LogUtil.logInformation(TAG,"onClick(): User pressed symptom button '" + symptomName +
                                    "' of '" + _description + "'.  Collapsing symptom.");
                            collapseSymptom(button);
                        }
                        // Cleared in both branches so a later expansion does not try to collapse
                        // this button again.
                        _expandedButton = null;
                    }
                }
                catch (Exception ex)
                {
                    _errorHandler.handleError("an error while selecting the multi-select button of '" + _description + "'", ex, TAG, "onClick()");
                }
            }
        };
    }

    /**
     * Deletes every "None" answer group from the managed context and empties the list. Dirty state
     * is set only when something was actually deleted.
     */
    private void deleteNoneSelection()
    {
        boolean hasNoneSelection = false;

        List<AnswerGroup> symptomsAnswerGroups = getAnswerGroups("None");
        if (symptomsAnswerGroups.size() > 0) {
            hasNoneSelection = true;
            for (AnswerGroup answerGroup : symptomsAnswerGroups) {
                ManagedObjectContext.deleteAnswerGroup(answerGroup);
            }
            symptomsAnswerGroups.clear();
        }

        if (hasNoneSelection)
        {
            if (_dirtyStateHandler != null && _dirtyStateHandler.get() != null) {
                _dirtyStateHandler.get().setDirtyState(true);
            }
        }
    }

    /**
     * Only unchecks the "None" button; its answer groups were already deleted at the start of
     * expandAnswerControls.
     */
    private void clearNoneButton()
    {
        MWToggleButton noneButton = _buttons.get("None");
        if (noneButton != null) {
            noneButton.setChecked(false);
        }
    }

    private boolean expandAnswerControls(MWToggleButton button, String symptomName)
    {
        // Runs for every button, "None" included, so at most one fresh "None" answer group exists
        // after any expansion.
        deleteNoneSelection();

        if (_expandedButton != null)
        {
            if (App.LogToConsole) Log.d(TAG, "expandAnswerControls(): previous _expandedButton.setChecked(false)       (_expandedButton == button)? " + (_expandedButton == button));
            // The previous option is collapsed even when it is this same button; the checked state
            // is restored near the end.
            _expandedButton.setChecked(false);
            collapseSymptom(_expandedButton); // remove any other expanded rows as only one is allowed at a time.
        }

        _expandedButton = null;

        // "None" stays checked and counts as expanded. Because its list was just emptied above, a
        // new answer group named "None" is always created under the parent and the form is marked
        // dirty.
        if (symptomName.equals("None"))
        {
            _expandedButton = button;
            button.setChecked(true); // force it to stay down

            List<AnswerGroup> symptomsAnswerGroups = getAnswerGroups(symptomName);
            if (symptomsAnswerGroups.size() == 0) {
                AnswerGroup answerGroup = QuestionUtility.createAnswerGroup(_childAnswerGroup, _ParentAnswerGroup);
                answerGroup.setName("None");
                symptomsAnswerGroups.add(answerGroup);

                if (_dirtyStateHandler != null && _dirtyStateHandler.get() != null) {
                    _dirtyStateHandler.get().setDirtyState(true);
                }
            }

            return true;
        }
        else {
            // Any other option releases the "None" button.
            clearNoneButton();
        }

        List<SymptomDetailsView> controlsToExpand = getAnswerControls(symptomName);
        if (controlsToExpand.size() == 0) {
            return false;
        }
        // Total added height is each detail row's offset plus its content height, plus the bottom
        // margin. Example: rows 40 and 50 high with offsets 0 and 8 give 98 + 2 = 100 dip.
        float expansionDistance = 0;
        for (SymptomDetailsView symptomAnswerControls : controlsToExpand)
        {
            SymptomDetailsView answerControls = symptomAnswerControls;
            answerControls.setVisibility(View.VISIBLE);

            LinearLayout layout = (LinearLayout) answerControls.getChildAt(0);
            float requiredHeight = UIHelper.getLayoutHeightInDip(layout);
            // The row view is sized from its first child layout, the same measure used when the
            // row was placed.
            UIHelper.setLayoutHeightInDip(answerControls, requiredHeight);
            expansionDistance += answerControls.yOffset + requiredHeight;
        }

        expansionDistance += ROW_VIEW_BOTTOM_MARGIN;
        ViewGroup viewGroup = (ViewGroup) button.getParent();
        float newHeight = ROW_VIEW_HEIGHT + expansionDistance;
        // The button's row becomes one row height plus the expansion; the container and the
        // container's parent then grow by the same amount, so collapseSymptom can undo it.
        UIHelper.setLayoutHeightInDip(viewGroup, newHeight);

        newHeight = UIHelper.getLayoutHeightInDip(_containerView) + expansionDistance;
        UIHelper.setLayoutHeightInDip(_containerView, newHeight);
        UIHelper.setLayoutYinDip(buttonsStack, _headerHeight);
        // The stack height is derived from the unexpanded size rather than its current size, so a
        // previous expansion is not counted twice.
        UIHelper.setLayoutHeightInDip(buttonsStack, (_totalUnexpandedHeight - _headerHeight) + expansionDistance);

        viewGroup = (ViewGroup) _containerView.getParent();
        newHeight = UIHelper.getLayoutHeightInDip(viewGroup) + expansionDistance;
        UIHelper.setLayoutHeightInDip(viewGroup, newHeight);

        _expandedButton = button;
        // Rechecks the button if collapsing the previous expansion unchecked it.
        if (!button.isChecked()) {
            if (App.LogToConsole) Log.d(TAG, "expandAnswerControls(): _expandedButton.setChecked(true)");
            _expandedButton.setChecked(true);
        }

        return true;
    }

    /**
     * "None" has no detail rows. Each saved answer group gets a filled row added without
     * expanding, then a blank row with expand set, unless simple mode already has an answer.
     */
    private void loadSymptoms(String symptomName, MWToggleButton button)
    {
        if (symptomName.equals("None")) {
            return;
        }
        List<AnswerGroup> symptomsAnswerGroups = getAnswerGroups(symptomName);
        if (symptomsAnswerGroups.size() > 0) {
            for (AnswerGroup answerGroup : symptomsAnswerGroups)
            {
                SymptomDetailsView row = addNewSymptomAnswerRow(button, symptomName, false);
                row.loadData(answerGroup);
            }
        }

        // in simple mode, only one row per symptom is shown
        if (!_simpleMode || symptomsAnswerGroups.size() == 0)
        {
            addNewSymptomAnswerRow(button, symptomName, true);
        }
    }

    /**
     * Creates an empty list on first use so callers can add to it in place.
     */
    private List<AnswerGroup> getAnswerGroups(String symptomName) {
        if (!_answersBySymptomName.containsKey(symptomName)) {
            _answersBySymptomName.put(symptomName, new ArrayList<AnswerGroup>());
        }
        return _answersBySymptomName.get(symptomName);
    }

    /**
     * Adds a detail row under the button inside the same row layout and appends it to the option's
     * control list, expanding the option when asked. Rows after the first get an 8 dip offset
     * above them.
     */
    private SymptomDetailsView addNewSymptomAnswerRow(MWToggleButton button, String symptomName, boolean expand)
    {
        List<SymptomDetailsView> answerControls = getAnswerControls(symptomName);

        SymptomDetailsView row = new SymptomDetailsView(this, button, symptomName, _dirtyStateHandler, _question, _ParentAnswerGroup, _errorHandler, _rowViewWidth, _isReadOnly);
        row.yOffset = (answerControls.size() > 0) ? 8 : 0;

        ViewGroup viewGroup = (ViewGroup)button.getParent();
        viewGroup.addView(row);

        LinearLayout layout = (LinearLayout)row.getChildAt(0);
        float requiredHeight = UIHelper.getLayoutHeightInDip(layout);

        // adjust offset to leave space below multi-select buttons
        float bottomOffset = ROW_VIEW_HEIGHT + ROW_VIEW_BOTTOM_MARGIN;

        float rowY = 0;
        // Each new row is placed below all earlier rows. Example: a first row 40 high sits at 29;
        // the second sits at 29 + 8 + (0 + 40) = 77.
        for (SymptomDetailsView previousRow : answerControls)
        {
            layout = (LinearLayout)(previousRow.getChildAt(0));
            float height = UIHelper.getLayoutHeightInDip(layout);
            rowY += previousRow.yOffset + height;
        }
        UIHelper.setFrameInDip(0, bottomOffset + row.yOffset + rowY, _rowViewWidth, requiredHeight, row);

        answerControls.add(row);

        if (expand) {
            expandAnswerControls(button, symptomName);
        }
        return row;
    }

    /**
     * Keeps the "add code" button checked whenever its checked state changes.
     */
    private CompoundButton.OnCheckedChangeListener addButton_OnCheckedChangeListener()
    {
        return new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                try
                {
                    MWToggleButton button = (MWToggleButton) buttonView;
                    if (App.LogToConsole) Log.d(TAG, "onCheckedChanged(): isChecked=" + isChecked + ", button.isChecked()=" + button.isChecked());

                    if (App.LogToConsole) Log.d(TAG, "onCheckedChanged(): button.setChecked(true)");
                    button.setChecked(true);
                    for(String title: _buttons.keySet()){
                        if(title.contains("codes")){
                            if(title.contains("procedure")){
                                return;
                            }
                            else if(title.contains("diagnoses")){
                                return;
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    _errorHandler.handleError("an error handling onCheckedChanged()", ex, TAG, "onCheckedChanged()");
                }
            }
        };
    }


    /**
     * Example: 2 answers for "Cough" give "(2) Cough"; zero gives the bare title. Locale.US keeps
     * the count in ASCII digits.
     */
    private void setButtonTitleText(int answerCount, String symptomName, MWToggleButton button)
    {
        if(answerCount > 0){
            String format = "(%d) %s";
            button.setText(String.format(Locale.US, format, answerCount, symptomName));
        }
        else {
            button.setText(symptomName);
        }
    }

    /**
     * Called when a detail row saves a new answer group. The group is appended, the count in the
     * title is updated and the form is marked dirty. Outside simple mode a fresh blank row is
     * appended and the option re-expanded.
     */
    @Override
    public void rowWasAdded(MWToggleButton button, AnswerGroup answerGroup, String symptomName)
    {
        if (_dirtyStateHandler != null && _dirtyStateHandler.get() != null) {
            _dirtyStateHandler.get().setDirtyState(true);
        }
        List<AnswerGroup> answers = getAnswerGroups(symptomName);
        answers.add(answerGroup);

        setButtonTitleText(answers.size(), symptomName, button);
        if (!_simpleMode) {
            addNewSymptomAnswerRow(button, symptomName, true);
        }
    }

    /**
     * Called when a detail row's answer group is removed. The answer list and title are updated,
     * then every detail row of the option is saved and detached. The expanded option is collapsed
     * and loadSymptoms rebuilds the rows from the remaining answers.
     */
    @Override
    public void rowWasDeleted(MWToggleButton button, AnswerGroup answerGroup, String symptomName)
    {
        if (_dirtyStateHandler != null && _dirtyStateHandler.get() != null) {
            _dirtyStateHandler.get().setDirtyState(true);
        }
        List<AnswerGroup> answers = getAnswerGroups(symptomName);
        answers.remove(answerGroup);

        setButtonTitleText(answers.size(), symptomName, button);

        List<SymptomDetailsView> controlsToRemove = getAnswerControls(symptomName);
        for (SymptomDetailsView symptomAnswerControls : controlsToRemove)
        {
            // Saving before detaching keeps edits made in the other rows of this option.
            symptomAnswerControls.save();
            ViewGroup vg = (ViewGroup)symptomAnswerControls.getParent();
            vg.removeView(symptomAnswerControls);
        }
        controlsToRemove.clear();
        collapseSymptom(_expandedButton);
        _expandedButton = null;
        loadSymptoms(symptomName, button);
    }

    /**
     * Resets everything for a new parent: detail views and saved answers are cleared and every
     * title, "add code" included, loses its count. Then the parent's child groups whose group name
     * matches _childAnswerGroup are grouped by their name.
     */
    public void loadData(AnswerGroup parentAnswerGroup)
    {
        clearAllAnswers();
        _answersBySymptomName.clear();

        // reset all button titles
        for (String name : _buttons.keySet()) {
             setButtonTitleText(0, name, _buttons.get(name));
        }

        _ParentAnswerGroup = parentAnswerGroup;

        for (AnswerGroup aG : parentAnswerGroup.answerGroups) {
            if (aG.questionGroupObj.groupName.equals(_childAnswerGroup)) {
                List<AnswerGroup> symptomAnswerGroups = getAnswerGroups(aG.getName());
                symptomAnswerGroups.add(aG);
            }
        }

        // Names with no matching button are logged and skipped. "None" only checks its button, and
        // other options show their answer count.
        for (String symptomName : _answersBySymptomName.keySet())
        {
            MWToggleButton button = _buttons.get(symptomName);
            if (button == null)
            {
                if (App.LogToConsole) Log.w(TAG, "loadData(): WARNING - button does not exist for symptomName '" + symptomName + "' - ignored");
                continue;
            }

            if (!symptomName.equals("None"))
            {
                List<AnswerGroup> answerGroups = _answersBySymptomName.get(symptomName);
                if (answerGroups == null) throw new MEHRException("_answersBySymptomName has no AnswerGroups for symptomName='" + symptomName + "'");
                setButtonTitleText(answerGroups.size(), symptomName, button);
            }
            else
            {
                button.setChecked(true);
            }
        }
    }

}
