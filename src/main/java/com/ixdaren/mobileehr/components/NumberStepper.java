/*
 * Provides a non-negative integer input with minus and plus buttons that stays within a minimum, a
 * maximum and a step amount. Three views are laid out in one ConstraintLayout chain with 2:1:1
 * weights. Clicks on the buttons only rewrite the text, so every change, whether typed or clicked,
 * passes through one TextWatcher. That watcher rejects out-of-range values, trims leading zeros
 * and reports accepted changes to the OnValueChangedListener. The read-only variant shows a
 * disabled TextView with no buttons. setMinimum and setMaximum keep the minimum no greater than
 * the maximum and pull the current text into range.
 */
package com.ixdaren.mobileehr.components;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.dto.SizeF;
import com.ixdaren.mobileehr.utilities.AllowedCharsInputFilter;
import com.ixdaren.mobileehr.utilities.ColorHelper;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.UIHelper;
import com.ixdaren.mobileehr.utilities.ViewIDGenerator;


public class NumberStepper extends ConstraintLayout {

    // region Private Instance Variables

    private final NumberStepper _self = this;
    /**
     * init reads this flag, so it must be set before init runs; only the boolean constructor sets
     * it, and the other constructors leave it false.
     */
    private boolean _isReadOnly;
    private TextView _textField;
    private ImageButton _minusButton;
    private ImageButton _plusButton;
    /**
     * Both bounds start at 0, so until setMaximum is called the only valid value is 0 and the plus
     * button changes nothing.
     */
    private int _min = 0;
    private int _max = 0;
    private int _stepAmount = 1;
    /**
     * Notified only from the text watcher, never directly by the buttons or setters.
     */
    private OnValueChangedListener _onValueChangedListener;

    // endregion


    // region Constructors

    private static final String TAG = LogUtil.makeTag(NumberStepper.class);

    public NumberStepper(@NonNull Context context) {
        super(context);
        init(context);
    }

    public NumberStepper(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NumberStepper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public NumberStepper(@NonNull Context context, boolean isReadOnly) {
        super(context);
        _isReadOnly = isReadOnly;
        init(context);
    }

    private void init(Context context) {

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (_isReadOnly) {
            _textField = new TextView(context);
            // Read-only mode uses a disabled plain TextView and creates no buttons, so
            // _minusButton and _plusButton stay null.
            _textField.setEnabled(false);
        } else {
            _textField = new EditText(context);
        }
        _textField.setId(ViewIDGenerator.generateViewId());
        _textField.setSingleLine();
        _textField.setTypeface(null, Typeface.BOLD);

        // Short screens get IME_ACTION_DONE alone, which allows the full-screen editor; other
        // screens also add IME_FLAG_NO_FULLSCREEN.
        int imeOption = UIHelper.isScreenShort(context) ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN;
        _textField.setImeOptions(imeOption);

        _textField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        UIHelper.reduceTextViewPadding(_textField);

        _textField.setBackgroundResource(R.drawable.segment_button_white);
        UIHelper.applyTextBoxBackgroundStyle(_textField);

        // Only digits pass this filter, so neither a decimal point nor a minus sign can be entered
        // despite the decimal input type.
        _textField.setFilters(new InputFilter[]{ new AllowedCharsInputFilter("0123456789")});

        // Sets "0" here, since _min is still 0 at this point; the watcher is not yet attached, so
        // this does not notify.
        _textField.setText(String.valueOf(_min));
        _textField.setGravity(Gravity.CENTER_HORIZONTAL);
        // A size of 0 leaves the real width and height to the constraint set.
        addView(_textField, 1, 0);

        if (!_isReadOnly) {
            _minusButton = new ImageButton(context);
            _plusButton = new ImageButton(context);

            _minusButton.setId(ViewIDGenerator.generateViewId());
            _plusButton.setId(ViewIDGenerator.generateViewId());

            _minusButton.setImageResource(R.drawable.ic_minus_black_24dp);
            _plusButton.setImageResource(R.drawable.ic_plus_black_24dp);

            _minusButton.setBackgroundResource(R.drawable.segment_radio_left);
            _plusButton.setBackgroundResource(R.drawable.segment_radio_right);

            _minusButton.setColorFilter(ColorHelper.getNormalButtonTextColor(), PorterDuff.Mode.SRC_IN);
            _plusButton.setColorFilter(ColorHelper.getNormalButtonTextColor(), PorterDuff.Mode.SRC_IN);
            UIHelper.applyUnselectedButtonBackgroundStyle(_minusButton);
            UIHelper.applyUnselectedButtonBackgroundStyle(_plusButton);
            addView(_minusButton, 0, 0);

            addView(_plusButton, 0, 0);

            // Each listener only sets new text, which then runs through the text watcher like
            // typed input.
            _minusButton.setOnClickListener(makeOnClickListenerThatDecrements(_textField));
            _plusButton.setOnClickListener(makeOnClickListenerThatIncrements(_textField));
        }

        addConstraints();

        // Attached last, so the setup text above does not reach the watcher.
        _textField.addTextChangedListener(makeTextWatcher());
    }

    /**
     * Sizes the field to fit the digits of _max plus padding, for example "100" when the maximum
     * is 100.
     */
    private void setMinWidthOfTextField() {
        float textSize = _textField.getTextSize();

        SizeF minWidth = UIHelper.getTextSize(String.valueOf(_max), textSize);

        int pixelWidth = UIHelper.dipToPixels(minWidth.width + _textField.getPaddingLeft() + _textField.getPaddingRight());

        _textField.setMinWidth(pixelWidth);
    }

    private void addConstraints() {
        // text field, then minus and plus buttons, chained horizontally with weights 2:1:1
        ConstraintSet c = new ConstraintSet();
        // Spread widths combined with the weights below split the width 2:1:1, for example 200 px
        // becomes 100, 50 and 50.
        c.constrainDefaultWidth(_textField.getId(), ConstraintSet.MATCH_CONSTRAINT_SPREAD);
        c.constrainDefaultHeight(_textField.getId(), ConstraintSet.MATCH_CONSTRAINT_WRAP);
        c.connect(_textField.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        c.connect(_textField.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        c.connect(_textField.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);

        if (_isReadOnly) {
            // With no buttons, the field spans the parent from left to right.
            c.connect(_textField.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
        } else {
            c.constrainDefaultHeight(_minusButton.getId(), ConstraintSet.MATCH_CONSTRAINT_SPREAD);
            c.constrainDefaultHeight(_plusButton.getId(), ConstraintSet.MATCH_CONSTRAINT_SPREAD);

            c.connect(_minusButton.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            c.connect(_minusButton.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            c.connect(_plusButton.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            c.connect(_plusButton.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);

            c.constrainDefaultWidth(_minusButton.getId(), ConstraintSet.MATCH_CONSTRAINT_SPREAD);
            c.constrainDefaultWidth(_plusButton.getId(), ConstraintSet.MATCH_CONSTRAINT_SPREAD);
            c.setHorizontalWeight(_textField.getId(), 2);
            c.setHorizontalWeight(_minusButton.getId(), 1);
            c.setHorizontalWeight(_plusButton.getId(), 1);
            // Each link is connected at both ends to form a chain, which the horizontal weights
            // need.
            c.connect(_textField.getId(), ConstraintSet.RIGHT, _minusButton.getId(), ConstraintSet.LEFT);
            c.connect(_minusButton.getId(), ConstraintSet.LEFT, _textField.getId(), ConstraintSet.RIGHT);
            c.connect(_plusButton.getId(), ConstraintSet.LEFT, _minusButton.getId(), ConstraintSet.RIGHT);
            c.connect(_minusButton.getId(), ConstraintSet.RIGHT, _plusButton.getId(), ConstraintSet.LEFT);
            c.connect(_plusButton.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
        }

        setConstraintSet(c);
    }

    // endregion


    // region TextWatcher

    private TextWatcher makeTextWatcher() {

        return new TextWatcher() {
            // Set from the pre-edit text on the first change and updated after each accepted
            // value; it is the value restored on a revert.
            Integer previousNumber = null;
            // Keeps its last parsed value when the text is emptied; empty text, like a number below
            // the minimum, is left as is.
            int number;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if(previousNumber == null)
                    previousNumber = Integer.parseInt(s.toString());
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                boolean isValid = true;
                // Empty text skips parsing and counts as valid, so number keeps its last value and
                // the listener is not called unless number differs from previousNumber.
                if (!TextUtils.isEmpty(s)) {
                    try {
                        // A number below the minimum is left as typed, as empty text is, since more
                        // digits can still bring it into range.
                        int typedNumber = Integer.parseInt(s.toString());
                        if (typedNumber < _min)
                            return;
                        number = typedNumber;
                        // only reject an out-of-range value if the previous value was in range
                        if (!isValid(number) && isValid(previousNumber)) {
                            isValid = false;
                        }
                    } catch (Exception ex) {
                        LogUtil.logError(TAG, "afterTextChanged(): Error parsing new text value to int - " + ex.getMessage() + " - " + ex.getClass().toString());

                        isValid = false;
                    }
                }

                if (isValid) {
                    // Replacing the text runs this watcher again on the trimmed text, and that
                    // nested pass reports the change, so this pass does not; for example "007"
                    // becomes "7".
                    if (hasLeadingZeros(s)) {
                        trimLeadingZeros(s);
                    } else {
                        if ((_onValueChangedListener != null) && (number != previousNumber)) {
                            _onValueChangedListener.onValueChange(_self, previousNumber, number);
                        }
                        previousNumber = number;
                    }
                } else {
                    revertToPreviousNumber(s);
                }
            }

            private boolean minMaxRangeIsValid() {
                return _min <= _max;
            }

            private boolean isValid(Integer value) {
                return (value >= _min) && (value <= _max);
            }

            private boolean hasLeadingZeros(@NonNull Editable s) {
                return (s.length() > 1) && (s.charAt(0) == '0');
            }

            private void trimLeadingZeros(@NonNull Editable s) {
                int i = 0;
                while ((s.charAt(i) == '0') && (i < s.length() - 1)) i++;

                CharSequence replacementText = s.subSequence(i, s.length());
                s.replace(0, s.length(), replacementText);
            }

            private void revertToPreviousNumber(@NonNull Editable s) {
                // The replacement runs this watcher again with the restored value.
                s.replace(0, s.length(), previousNumber.toString());
            }
        };
    }

    // endregion


    // region Click handlers

    private OnClickListener makeOnClickListenerThatDecrements(TextView textField) {
        return makeOnClickListenerThatAdjustsNumber(textField, false);
    }

    private OnClickListener makeOnClickListenerThatIncrements(TextView textField) {
        return makeOnClickListenerThatAdjustsNumber(textField, true);
    }

    private OnClickListener makeOnClickListenerThatAdjustsNumber(final TextView textField, final boolean shouldIncrement) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer currentValue = getCurrentValue();
                // Empty or unparseable text resets to the minimum instead of stepping.
                if (currentValue == null) {
                    textField.setText(String.valueOf(_min));
                } else {
                    // No clamping: with current 9, step 2 and maximum 10, the result 11 is out of
                    // range and the click does nothing.
                    Integer newValue = (shouldIncrement ? currentValue + _stepAmount : currentValue - _stepAmount);
                    // only apply the new value if it stays within range
                    if (newValue >= _min && newValue <= _max) {
                        textField.setText(String.valueOf(newValue));
                    }
                }
            }
        };
    }

    // endregion


    // region Public methods

    public Integer getCurrentValue() {
        // Returns null for empty text and logs the parse exception each time.
        try {
            return Integer.parseInt(_textField.getText().toString());
        } catch (Exception ex) {
            LogUtil.logException(TAG, "getCurrentValue(): Error converting value of EditText field to int - " + ex.getMessage(), ex);
            return null;
        }
    }

    public void setCurrentValue(int value) {
        // No range check here; the text watcher decides, reverting a value above the range when
        // the previous value was in range and leaving a value below the minimum as is.
        _textField.setText(String.valueOf(value));
    }

    public void setTextColor(int value) {
        _textField.setTextColor(value);
    }

    public void setTextSize(float size) {
        _textField.setTextSize(size);
        UIHelper.useBoldfaceIfApplicable(_textField, size);
    }

    public void setMinimum(int value) {
        // Raising the minimum above the maximum drags the maximum up too; for example max 5 then
        // setMinimum(8) gives min 8, max 8 and text "8".
        if (value < 0) throw new IllegalArgumentException("minimum cannot be less than 0");

        _min = value;
        if (_max < _min) _max = _min;
        Integer current = getCurrentValue();
        if (current == null || current < _min) _textField.setText(String.valueOf(_min));
    }

    public void setMaximum(int value) {
        if (value < 0) throw new IllegalArgumentException("maximum cannot be less than 0");

        _max = value;
        // Lowering the maximum below the minimum drags the minimum down, and text above the new
        // maximum or unparseable text is set to the maximum.
        if (_min > _max) _min = _max;
        Integer current = getCurrentValue();
        if (current == null || current > _max) _textField.setText(String.valueOf(_max));
    }

    public void setStepAmount(int value) {
        // A step below 1 is rejected, so each click changes the value by at least 1.
        if (value < 1) throw new IllegalArgumentException("stepAmount cannot be less than 1");

        _stepAmount = value;
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        _onValueChangedListener = listener;
    }

    @Override
    public void setBackgroundColor(@ColorInt int color) {
        if (App.LogToConsole) {
            Log.w(TAG, "setBackgroundColor(): Warning - Use of setBackgroundColor() overwrites the color state list set by init() so a disabled (read-only) textbox will no longer have a light gray background.");
        }

        // Only the text field's background changes, not the container or the buttons.
        _textField.setBackgroundColor(color);
    }

    // endregion


    // region Classes

    public interface OnValueChangedListener {
        /**
         * Called with the previous and the new accepted value after each accepted change that
         * alters the value.
         */
        void onValueChange(NumberStepper view, int oldValue, int newValue);
    }

    // endregion
}
