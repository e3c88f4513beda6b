/*
 * Builds a grid of toggle buttons from a question's comma-separated options inside an absolutely
 * positioned container, and tracks each button by its option text. createMultiSelection builds the
 * title, the row layouts and the buttons, or reuses those from an earlier call, and then attaches
 * the container to the given parent. setSelections and getSelections read and write the checked
 * buttons as a comma-separated string. Each button's check change goes to the dirty-state handler,
 * which is held weakly. createMultiSelection must run before the visibility methods, because
 * _containerView is null until then.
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
import com.ixdaren.mobileehr.dto.Frame;
import com.ixdaren.mobileehr.dto.SizeF;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.MultiSelectUtil;
import com.ixdaren.mobileehr.utilities.UIHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MultiSelectHelper {

    /**
     * Created on the first createMultiSelection call and kept for later calls; it holds the title
     * label and the stack panel.
     */
    private AbsoluteLayout _containerView;
    /**
     * Vertical panel that stacks the row layouts below the title; its frame is set only when it is
     * created, so later calls with another width or title height do not resize it.
     */
    private LinearLayout _parentStackPanel;
    private TextView _titleLabel;

    private final String TAG = LogUtil.makeTag(getClass());

    /**
     * Group name and question name joined by a dot; used only in the click log message.
     */
    private String _description;

    /**
     * Keyed by option text, so duplicate options share one key: in a non-reuse pass the later
     * button replaces the earlier one in the map, while both stay in their rows.
     */
    private final HashMap<String, MWToggleButton> _buttons = new HashMap<>();
    /**
     * Rows in display order; a reuse pass matches them by index and trims the surplus from the
     * end.
     */
    private final List<AbsoluteLayout> _buttonRows = new ArrayList<>();

    private final HandlesError _errorHandler;
    /**
     * When the handler has been collected, the check listener skips both the dirty flag and the
     * selection callback.
     */
    private final WeakReference<HandlesDirtyState> _dirtyStateHandler;


    public MultiSelectHelper(HandlesDirtyState dirtyStateHandler, HandlesError errorHandler) {
        _errorHandler = errorHandler;
        _dirtyStateHandler = new WeakReference<>(dirtyStateHandler);
    }



    /**
     * Throws if called before createMultiSelection, because _containerView is still null.
     */
    public boolean isVisible() { return _containerView.getVisibility() == View.VISIBLE; }

    public void showControl() { _containerView.setVisibility(View.VISIBLE); }

    /**
     * INVISIBLE keeps the container's space in the layout, unlike GONE.
     */
    public void hideControl() { _containerView.setVisibility(View.INVISIBLE); }


    /**
     * Unknown names return false; the inner check tells a missing key apart from a key mapped to
     * null, for the log message.
     */
    public boolean isSelected(String name) {

        MWToggleButton button = _buttons.get(name);

        if (button == null) {

            if (!_buttons.containsKey(name)) {
                LogUtil.logError(TAG, "isSelected(): Error - _buttons does not contain selection='" + name + "'");
            } else {
                LogUtil.logError(TAG, "isSelected(): Error - _buttons returned null for the value of selection='" + name + "'");
            }

            return false;
        } else {
            return button.isChecked();
        }
    }


    /**
     * With reuse true, an earlier call with reuse false must have run. Only that call creates the
     * stack panel; a reuse call registers in _buttons and attaches listeners only for buttons it
     * newly creates. Reused rows are matched by index and reused buttons by name.
     */
    public ViewGroup createMultiSelection(ViewGroup parentComponent, float x, float y, float width, Question question, boolean reuse, boolean orderAlphabetically, boolean disableControl, Context context)
    {

        if (question == null) {
            throw new IllegalArgumentException("question param cannot be null");
        }

        String title = question.text;

        if (App.LogToConsole) {
            Log.d(TAG, "createMultiSelection(): title=" + title);
        }

        // Requires question.questionGroupObj to be non-null.
        _description = question.questionGroupObj.groupName + "." + question.questionName;

        String items = question.comboOptions;

        final float buttonHeight = 24;
        final float buttonGapX = 7;
        final float buttonGapY = 3;

        float titleHeight = 0;
        // This start value is always replaced by one of the two title branches below.
        float yOffset = (buttonHeight + buttonGapY);
        int numOfColumns = UIHelper.calculateButtonsPerRow(width);
        float numOfColumnsDouble = numOfColumns;
        // Subtracts the gaps between columns before dividing, for example width 300 with 3 columns
        // gives 300 - 14 = 286 and buttonWidth about 95.33.
        float widthForButtons = width - ((numOfColumns - 1) * buttonGapX);
        float buttonWidth = widthForButtons / numOfColumnsDouble;

        // comboOptions must be non-null; tokens are not trimmed, so "b" and " b" are different
        // buttons.
        String[] itemTokens = items.split(",");
        List<String> tokens = new ArrayList<>(Arrays.asList(itemTokens));
        if (orderAlphabetically) {
            Collections.sort(tokens, MultiSelectUtil.getMultiSelectStringComparator());
        }
        int numOfItems = tokens.size();

        // Worked example: 7 items in 3 columns give ceil(2.33) = 3 rows and 3 * 27 = 81 units of
        // button height.
        int numOfRequiredRows = (int)Math.ceil(numOfItems / (double)numOfColumns);
        float buttonControlsHeight = numOfRequiredRows * (buttonHeight + buttonGapY);

        if (TextUtils.isEmpty(title)) {
            titleHeight = 0;
            yOffset = 10;
        } else {
            // Measured at the label's font size of 14 and at width minus 3, matching the label's
            // 3-unit left inset.
            SizeF titleSize = UIHelper.getTextSize(title, 14, width - 3);

            titleHeight = titleSize.height;

            // leave a small gap between the title and the buttons
            yOffset = titleHeight + 8;
        }

        // Worked example: a title 17 high gives yOffset 25, so with 81 for the buttons the
        // container is 106 high.
        float heightOfContainer = buttonControlsHeight + yOffset;

        if (_containerView == null) {
            _containerView = new AbsoluteLayout(context);
            _containerView.setTag(this.getClass().getSimpleName() + " containerView");
        }
        UIHelper.setFrameInDip(x, y, width, heightOfContainer, _containerView);

        if (!reuse) {
            if (_parentStackPanel == null) {
                _parentStackPanel = new LinearLayout(context);
                _parentStackPanel.setOrientation(LinearLayout.VERTICAL);
                _containerView.addView(_parentStackPanel);
                UIHelper.setFrameInDip(0, yOffset, width, heightOfContainer - yOffset, _parentStackPanel);
            }
        }

        if (!TextUtils.isEmpty(title)) {
            // The earlier label is passed back in; when a later call has an empty title, the
            // earlier label is left untouched.
            _titleLabel = UIHelper.createLabel(title, new Frame(3, 0, width - 3, titleHeight), _containerView, 14, null, _titleLabel);
        }

        //Populate control using layout rules
        float xPosition = 0;

        //Calculate column widths for this multi-selection based on names of buttons
        float[] columnWidths = UIHelper.calculateColumnWidths(numOfRequiredRows, tokens, Math.min(width, ((buttonWidth + buttonGapX) * numOfColumnsDouble) - buttonGapX), numOfColumns, 0);

        for(int i = 0; i < numOfRequiredRows; i++)
        {
            AbsoluteLayout rowControl = null;
            if (reuse)
            {
                // A reuse pass takes the existing row at the same index, and creates a row only
                // past the end of the list.
                if (_buttonRows.size() >= (i + 1))
                    rowControl = _buttonRows.get(i);
            }

            if (rowControl == null)
            {
                rowControl = new AbsoluteLayout(context);
                rowControl.setTag("buttonsRow");

                UIHelper.setFrameInDip(0,0, width, buttonHeight + buttonGapY, rowControl);

                _buttonRows.add(rowControl);
                _parentStackPanel.addView(rowControl);
            }

            xPosition = 0;
            // Only the last row can be partial: 7 items in 3 columns give min(3, 7 - 6) = 1 button
            // on row 2.
            int endCount = Math.min(numOfColumns, (numOfItems - (i * numOfColumns)));

            AbsoluteLayout finalRowControl = rowControl;
            for (int j = 0; j < endCount; j++)
            {
                int itemIndex = (i * numOfColumns) + j;
                String buttonName = tokens.get(itemIndex);

                float curButtonWidth = columnWidths[j];

                MWToggleButton button = null;

                if (reuse)
                    button = _buttons.get(buttonName);

                if (button == null)
                {
                    button = new MWToggleButton(context);
                    button.setTag(MultiSelectHelper.class.toString());
                    button.setText(buttonName);
                    button.setTextSize(13);
                    button.setGravity(Gravity.CENTER);
                    button.setHorizontallyScrolling(true);

                    if (disableControl)
                        button.setEnabled(false);

                    finalRowControl.addView(button);
                }
                else if (button.getParent() != finalRowControl)
                {
                    ((ViewGroup) button.getParent()).removeView(button);
                    finalRowControl.addView(button);
                }

                UIHelper.setFrameInDip(xPosition, 0, curButtonWidth, buttonHeight, button);

                // A non-reuse pass registers every button in _buttons and attaches listeners; a
                // reuse pass does so only for buttons it has just created.
                if (!reuse || _buttons.get(buttonName) != button) {
                    button.setOnClickListener(this.multiSelectButton_OnClickListener());
                    button.addOnCheckedChangeListener(this.multiSelectButton_OnCheckedListener());
                    _buttons.put(buttonName, button);
                }

                xPosition += (curButtonWidth + buttonGapX);
            }
        }

        if (!reuse || _containerView.getParent() == null || _containerView.getParent() != parentComponent) { // (re)attach the container unless it is reused under the same parent
            if (_containerView.getParent() != null) { // if container has a parent
                ViewGroup parent = (ViewGroup) _containerView.getParent();
                parent.removeView(_containerView);
            }
            parentComponent.addView(_containerView);
        }

        // Buttons whose names are no longer options leave _buttons and their rows.
        if (reuse) {
            for (Iterator<String> it = _buttons.keySet().iterator(); it.hasNext(); ) {
                String buttonName = it.next();
                // Removing through the iterator keeps the key-set iteration valid while entries
                // are dropped; the button also leaves its row.
                if (!tokens.contains(buttonName)) {
                    MWToggleButton button = _buttons.get(buttonName);
                    ((ViewGroup) button.getParent()).removeView(button);
                    it.remove();
                }
            }
        }

        // Each pass removes the row at index numOfRequiredRows until only the needed rows remain,
        // for example 4 rows trimmed to 3.
        if ((reuse) && _buttonRows.size() > numOfRequiredRows) {
            while (_buttonRows.size() > numOfRequiredRows)
            {
                AbsoluteLayout l = _buttonRows.get(numOfRequiredRows);
                _parentStackPanel.removeView(l);
                _buttonRows.remove(l);
            }
        }

        // The same frame is applied again after the container has been attached to its parent.
        UIHelper.setFrameInDip(x, y, width, heightOfContainer, _containerView);

        return _containerView;
    }


    private View.OnClickListener multiSelectButton_OnClickListener()
    {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Finds the option name by an identity scan over _buttons; k stays null if the
                // button is no longer registered.
                MWToggleButton button = (MWToggleButton) v;
                String k = null;
                for (String key : _buttons.keySet()) {
                    if (_buttons.get(key) == button) {
                        k = key;
                        break;
                    }
                }
                LogUtil.logInformation(TAG, "onClick(): User " + (button.isChecked() ? "selected" : "un-selected") + " '" + k + "' of '" + _description + "'");
            }
        };
    }


    /**
     * Any exception from the handler goes to _errorHandler instead of escaping the check-change
     * callback.
     */
    private CompoundButton.OnCheckedChangeListener multiSelectButton_OnCheckedListener()
    {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    MWToggleButton button = (MWToggleButton)buttonView;
                    HandlesDirtyState handler = _dirtyStateHandler.get();
                    if (handler != null)
                    {
                        // Marks the form dirty before passing on the option name and button.
                        handler.setDirtyState(true);
                        String k = null;
                        for (String key : _buttons.keySet()) {
                            if (_buttons.get(key) == button) {
                                k = key;
                                break;
                            }
                        }
                        handler.setSelection(k, button);
                    }
                } catch (Exception ex) {
                    _errorHandler.handleError("an error while selecting multi-select helper button", ex, TAG, "onCheckedChanged()");
                }
            }
        };
    }


    /**
     * Unchecks every button first, so afterwards only the listed options are checked; unknown
     * names are reported through the error handler while the rest are still applied, for example
     * "a,x" checks a and reports x.
     */
    public void setSelections(String selections) {

        for (MWToggleButton button : _buttons.values()) {
            button.setChecked(false);
        }

        if (TextUtils.isEmpty(selections)) {
            return;
        }

        String[] itemTokens = selections.split(",");
        for (String token : itemTokens) {
            MWToggleButton button = _buttons.get(token);
            if (button == null) {
                _errorHandler.handleError("Item '" + token + "' does not exist.  Perhaps it was renamed?  Please review your selected items.", null, TAG, "setSelections()");
            } else {
                button.setChecked(true);
            }
        }
    }


    /**
     * Order follows HashMap iteration, not display order, and the result is null rather than empty
     * when nothing is checked; with a and c checked it gives "a,c" or "c,a".
     */
    public String getSelections() {
        StringBuilder sb = new StringBuilder();
        for (String key : _buttons.keySet()) {
            MWToggleButton button = _buttons.get(key);
            if ((button != null) && button.isChecked()) {
                sb.append(key);
                sb.append(",");
            }
        }

        if (sb.length() > 0) {
            // Drops the trailing comma left by the loop.
            return sb.toString().substring(0, sb.length() - 1);
        } else {
            return null;
        }
    }
}
