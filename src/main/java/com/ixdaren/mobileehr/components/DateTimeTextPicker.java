/*
 * A date or time input made of a bold EditText for typing and an ImageButton that opens a platform
 * date or time picker, laid out side by side with a ConstraintSet. The Type given at construction
 * decides the keyboard input type, the button icon, which dialog the button opens and which locale
 * format is used to parse and format the text. Every text change, whether typed or written by a
 * dialog through setDateTime, passes through one TextWatcher. That watcher keeps the last
 * successfully parsed Date as the control's value and tells an optional dirty-state handler when
 * it changes. setDateTime silences the watcher's user-entry log for the single change it causes.
 */
package com.ixdaren.mobileehr.components;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TimePicker;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.HandlesDirtyState;
import com.ixdaren.mobileehr.utilities.ColorHelper;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.UIHelper;
import com.ixdaren.mobileehr.utilities.ViewIDGenerator;

import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeTextPicker extends ConstraintLayout {

    //#region fields
    private final String TAG = LogUtil.makeTag(getClass());
    /**
     * Lets the anonymous TextWatcher pass this control to dateChanged without qualifying the outer
     * instance.
     */
    private final DateTimeTextPicker _self = this;
    private EditText _editText;
    private ImageButton _button;
    /**
     * The three standard constructors leave this default, so a control inflated from XML is always
     * a date picker; only the four-argument constructor replaces it.
     */
    private Type _type = Type.DATE_ONLY;
    /**
     * Held weakly, and may be null; in either case text changes still update the value but notify
     * no one.
     */
    private WeakReference<HandlesDirtyState> _dirtyStateHandler = null;
    /**
     * The value getDateTime returns. It changes only when the text parses or is emptied, so while
     * the user is mid-way through typing it keeps the previous valid date.
     */
    private Date _lastValidValue = null;
    /**
     * Cleared by setDateTime just before it writes the text, and reset to true in the watcher's
     * finally block, so exactly one watcher run skips the user-entry log.
     */
    private boolean _shouldLogFromAfterTextChanged = true;

    public enum Type {
        DATE_ONLY,
        TIME_ONLY,
        DATE_TIME
    }
    //#endregion

    //#region constructors
    public DateTimeTextPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DateTimeTextPicker(Context context) {
        super(context);
        init(context);
    }

    public DateTimeTextPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public DateTimeTextPicker(Context context, Type type, WeakReference<HandlesDirtyState> dirtyStateHandler) {
        super(context);
        // Both fields must be assigned before init, which reads _type to pick the input type and
        // dialog. The handler is only read later, by the watcher.
        _type = type;
        _dirtyStateHandler = dirtyStateHandler;
        init(context);
    }
    //#endregion

    //#region private init methods
    private void init(Context context) {
        _editText = new EditText(context);
        _editText.setId(ViewIDGenerator.generateViewId());
        _editText.setTypeface(null, Typeface.BOLD);
        _editText.setImeOptions(UIHelper.isScreenShort(context) ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN);

        _editText.setBackgroundResource(R.drawable.segment_button_white);

        UIHelper.applyTextBoxBackgroundStyle(_editText);
        UIHelper.reduceTextViewPadding(_editText);

        // A zero width and height let the ConstraintSet below size the text box instead of fixed
        // layout params.
        addView(_editText, 0, 0);

        _button = new ImageButton(context);
        _button.setId(ViewIDGenerator.generateViewId());
        // A fully transparent colour in SRC_IN mode hides the button's default background while
        // keeping its touch area.
        _button.getBackground().setColorFilter(0x00000000, PorterDuff.Mode.SRC_IN);

        addView(_button, 0, 0);

        // This must come after both children exist, because it sets the text box's input type and
        // the button's icon and click listener.
        initForInputType(_type);

        _button.setColorFilter(ColorHelper.getSelectedButtonBackgroundColor());

        UIHelper.reduceImageButtonPadding(_button);

        // The watcher is attached after the input type is set, so nothing typed or set before this
        // point reaches the dirty-state handler.
        _editText.addTextChangedListener(makeTextChangedListener());

        // The constraints refer to the generated view ids, which is why each child got an id
        // before being added.
        ConstraintSet set = new ConstraintSet();

        // The text box stretches to fill the space, the button wraps its content
        set.constrainDefaultWidth(_editText.getId(), ConstraintSet.MATCH_CONSTRAINT);
        set.constrainDefaultWidth(_button.getId(), ConstraintSet.MATCH_CONSTRAINT_WRAP);

        // Text box sits between the left edge and the button, the button sits at the right edge
        set.connect(_editText.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
        set.connect(_editText.getId(), ConstraintSet.RIGHT, _button.getId(), ConstraintSet.LEFT);

        set.connect(_button.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);

        // Both views are connected to the top and bottom of the parent
        set.constrainDefaultHeight(_editText.getId(), ConstraintSet.MATCH_CONSTRAINT_WRAP);
        // The button stretches to the full parent height, and that height is set by the text box's
        // wrapped content.
        set.constrainDefaultHeight(_button.getId(), ConstraintSet.MATCH_CONSTRAINT);

        set.connect(_editText.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        set.connect(_editText.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);

        set.connect(_button.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
        set.connect(_button.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);

        setConstraintSet(set);
    }

    private void initForInputType(Type type) {
        _type = type;

        // A null type matches none of the branches and ends in the exception.
        if (_type == Type.DATE_ONLY) {
            initForInputType(EditorInfo.TYPE_CLASS_DATETIME | EditorInfo.TYPE_DATETIME_VARIATION_DATE);
        } else if (_type == Type.TIME_ONLY) {
            initForInputType(EditorInfo.TYPE_CLASS_DATETIME | EditorInfo.TYPE_DATETIME_VARIATION_TIME);
        } else if (_type == Type.DATE_TIME) {
            initForInputType(EditorInfo.TYPE_CLASS_DATETIME);
        } else {
            throw new InvalidParameterException("unexpected value in type parameter");
        }
    }

    private void initForInputType(int inputType) {
        // Rejects any value that lacks the datetime class bits. For example, a plain text input
        // type fails this mask test.
        if ((inputType & EditorInfo.TYPE_CLASS_DATETIME) != EditorInfo.TYPE_CLASS_DATETIME) {
            throw new InvalidParameterException("inputType parameter must include EditorInfo.TYPE_CLASS_DATETIME");
        }

        _editText.setInputType(inputType);

        // Only TIME_ONLY gets the time dialog; DATE_TIME shares the date dialog and icon with
        // DATE_ONLY, so its button never picks a time of day.
        if (_type == Type.TIME_ONLY) {
            _button.setImageResource(R.drawable.ic_watch_black_24dp);
            initTimePickerDialog();
        } else {
            _button.setImageResource(R.drawable.ic_clock_black_24dp);
            initDatePickerDialog();
        }
    }

    private void initDatePickerDialog() {
        // One calendar shared by the listener and the click handler. It starts at the current
        // moment and keeps the last picked or parsed date between clicks.
        final Calendar calendar = Calendar.getInstance();

        final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                // Only year, month and day change (month is zero-based, as DatePicker supplies
                // it); the time-of-day fields stay as the calendar last held them.
                calendar.set(year, month, day);
                // setDateTime writes the text, and the watcher runs synchronously on that write,
                // so the getDateTime call in the log below already sees the new value.
                setDateTime(calendar.getTime());

                LogUtil.logInformation(TAG, "onDateSet(): User selected date from DatePickerDialog for '" + getTag() + "'.  DateTime='" + getDateTime() + "', Date button now displays '" + _editText.getText().toString() + "'");
            }
        };

        _button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.logInformation(TAG, "User pressed date button for '" + getTag() + "'");

                String text = _editText.getText().toString();

                // The dialog opens on the date currently in the text. If the text is empty or
                // unparseable, the calendar's previous value is used.
                if (!TextUtils.isEmpty(text)) {
                    try {
                        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getContext());
                        Date date = dateFormat.parse(text);
                        calendar.setTime(date);
                    } catch (ParseException ex) {
                        // do nothing, just use default
                    }
                }

                new DatePickerDialog(getContext(), dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
    }

    private void initTimePickerDialog() {
        final Calendar calendar = Calendar.getInstance();

        final TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                // Only hour and minute are replaced; the date part is whatever the calendar last
                // held, from its creation or from parsing the text.
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                setDateTime(calendar.getTime());

                LogUtil.logInformation(TAG, "onTimeSet(): User selected time from TimePickerDialog for '" + getTag() + "'.  DateTime='" + getDateTime() + "', Time button now displays '" + _editText.getText().toString() + "'");
            }
        };

        _button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.logInformation(TAG, "User pressed time button for '" + getTag() + "'");

                String text = _editText.getText().toString();

                if (!TextUtils.isEmpty(text)) {
                    try {
                        java.text.DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(getContext());
                        Date date = dateFormat.parse(text);
                        calendar.setTime(date);
                    } catch (ParseException ex) {
                        // do nothing, just use default
                    }
                }

                // The dialog follows the device's 12- or 24-hour setting, so its output matches
                // the format the text is later parsed with.
                new TimePickerDialog(getContext(), timeSetListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(getContext())).show();
            }
        });
    }

    private TextWatcher makeTextChangedListener() {
        return new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            // Empty text counts as a valid null value. Otherwise TIME_ONLY parses with the locale
            // time format, and both other types parse with the date format, so DATE_TIME text
            // never carries a time of day. A four-digit year written by setDateTime still parses
            // with the shorter pattern, because SimpleDateFormat applies its two-digit-year rule
            // only to exactly two digits.
            public void afterTextChanged(Editable s) {
                try {
                    String value = s.toString();

                    Date dateTime = null;
                    boolean wasParsed = true;

                    if (TextUtils.isEmpty(value)) {
                        dateTime = null;
                    } else {
                        try {
                            java.text.DateFormat dateFormat = null;

                            if (_type == Type.TIME_ONLY) {
                                dateFormat = android.text.format.DateFormat.getTimeFormat(getContext());
                            } else {
                                dateFormat = android.text.format.DateFormat.getDateFormat(getContext());
                            }

                            dateTime = dateFormat.parse(value);

                        } catch (ParseException ex) {
                            // ignore text that cannot currently be parsed to a date, as the user may still be typing it
                            wasParsed = false;
                        }
                    }

                    // trigger the dirty-state handler only when the text holds a valid value (or is empty)
                    //   that differs from the last valid value
                    if (wasParsed && ((_lastValidValue == null && dateTime != null) || (_lastValidValue != null && !_lastValidValue.equals(dateTime)))) {
                        _lastValidValue = dateTime;

                        if (_shouldLogFromAfterTextChanged) {
                            String text = "";

                            if (dateTime != null) {
                                text = " which was parsed to " + java.text.DateFormat.getDateTimeInstance().format(dateTime);
                            }

                            LogUtil.logInformation(TAG, "User entered '" + value + "'" + text + " for '" + getTag() + "'");
                        }

                        // The referent may already have been collected, in which case the change
                        // is stored but not reported.
                        final HandlesDirtyState dirtyStateHandler = _dirtyStateHandler == null ? null : _dirtyStateHandler.get();

                        if (dirtyStateHandler != null) {
                            dirtyStateHandler.setDirtyState(true);

                            // TIME_ONLY controls only mark the form dirty; dateChanged fires for
                            // the two date types.
                            if (_type == Type.DATE_ONLY || _type == Type.DATE_TIME) {
                                dirtyStateHandler.dateChanged(_self);
                            }
                        }
                    }

                } catch (Exception ex) {
                    LogUtil.logException(TAG, "afterTextChanged(): ERROR handling text change for " + getTag() + " - " + ex.getMessage(), ex);
                } finally {
                    // Runs on every watcher call, even when nothing changed or an exception
                    // occurred, so setDateTime's suppression never outlives its own setText.
                    _shouldLogFromAfterTextChanged = true;
                }
            }
        };
    }
    //#endregion

    //#region public methods
    public void setTextGravity(int gravity) {
        _editText.setGravity(gravity);
    }

    public void setTextSize(float size) {
        _editText.setTextSize(size);
        // The boldface decision is made from the same size that was just applied.
        UIHelper.useBoldfaceIfApplicable(_editText, size);
    }

    public void setTextColor(int color) {
        _editText.setTextColor(color);
    }

    public void setHint(String hint) {
        _editText.setHint(hint);
    }

    /**
     * The raw text can differ from getDateTime while the user's input does not parse.
     */
    public Editable getText() { return _editText.getText(); }

    public Date getDateTime() {
        // Null when the text is empty or no valid value has been entered yet. For TIME_ONLY, the
        // date part comes from parsing time-only text.
        return _lastValidValue;
    }

    public void setDateTime(Date dateTime) {
        SimpleDateFormat dateFormat = null;

        // The casts assume the platform returns SimpleDateFormat instances, which
        // extendDateFormatToUseFourDigitYear needs for toPattern and applyPattern.
        if (_type == Type.TIME_ONLY) {
            dateFormat = (SimpleDateFormat) android.text.format.DateFormat.getTimeFormat(getContext());
        } else {
            dateFormat = (SimpleDateFormat) android.text.format.DateFormat.getDateFormat(getContext());
            extendDateFormatToUseFourDigitYear(dateFormat);
        }

        // Cleared immediately before setText, whose synchronous watcher run skips the user-entry
        // log but still updates the value and notifies the dirty-state handler when the value
        // changes.
        _shouldLogFromAfterTextChanged = false;

        // For DATE_TIME only the date is written, so after the watcher parses the text the stored
        // value is midnight of that day, not the time passed in.
        _editText.setText(dateFormat.format(dateTime));
    }

    /**
     * Worked case: "M/d/yy" contains "yy" and becomes "M/d/yyyy"; "d.M.y" has a single y and
     * becomes "d.M.yyyy". A pattern that already has "yyyy", or that has no y at all, is left
     * unchanged.
     */
    private void extendDateFormatToUseFourDigitYear(SimpleDateFormat dateFormat) {
        String pattern = dateFormat.toPattern();

        if (!pattern.contains("yyyy") && pattern.contains("y")) {
            if (pattern.contains("yy")) {
                pattern = pattern.replaceFirst("yy", "yyyy");
            } else {
                pattern = pattern.replaceFirst("y", "yyyy");
            }

            dateFormat.applyPattern(pattern);
        }
    }
    //#endregion

    //#region overridden methods
    @Override
    public void setBackgroundColor(int color) {
        // The colour goes to the text box only; super is not called, so the layout's own
        // background is untouched.
        if (App.LogToConsole) { Log.w(TAG, "setBackgroundColor(): Warning - Use of setBackgroundColor() overwrites the color state list set by init() so a disabled (read-only) textbox will no longer have a light gray background."); }

        _editText.setBackgroundColor(color);
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        if (App.LogToConsole) { Log.d(TAG, "requestFocus(): this.isInTouchMode()=" + this.isInTouchMode() + ", _editText.isInTouchMode()=" + _editText.isInTouchMode() + ", _editText.isFocusable()=" + _editText.isFocusable() + ", _editText.isFocusableInTouchMode()=" + _editText.isFocusableInTouchMode()); }

        // Focus is handed to the text box, so focus moves and keyboard requests land on the
        // editable child instead of the layout.
        return _editText.requestFocus(direction, previouslyFocusedRect);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The children's enabled state is not derived from the parent, so each one is set
        // explicitly to block both typing and the picker button.
        super.setEnabled(enabled);

        _editText.setEnabled(enabled);
        _button.setEnabled(enabled);
    }
    //#endregion

    //#region debug methods
    public void logDimensions() {
        // Only logs when console logging is on. Sizes read before the first layout pass are zero.
        if (App.LogToConsole) {
            Log.d(TAG, "logDimensions():" +
                    " _editText.getWidth()=" + _editText.getWidth() +
                    ", getMinWidth()=" + _editText.getMinWidth() +
                    ", getMinimumWidth()=" + _editText.getMinimumWidth() +
                    ", getMeasuredWidth()=" + _editText.getMeasuredWidth() +
                    ", getLineCount()=" + _editText.getLineCount()
            );

            Log.d(TAG, "logDimensions():" +
                    " _editText.getHeight()=" + _editText.getHeight() +
                    ", getMinHeight()=" + _editText.getMinHeight() +
                    ", getMinimumHeight()=" + _editText.getMinimumHeight() +
                    ", getMeasuredHeightInDip()=" + _editText.getMeasuredHeight() +
                    ", getLineHeight()=" + _editText.getLineHeight()
            );

            Log.d(TAG, "logDimensions():" +
                    " _button.getWidth()=" + _button.getWidth() +
                    ", getMinimumWidth()=" + _button.getMinimumWidth() +
                    ", getMeasuredWidth()=" + _button.getMeasuredWidth()
            );

            Log.d(TAG, "logDimensions():" +
                    " _button.getHeight()=" + _button.getHeight() +
                    ", getMinimumHeight()=" + _button.getMinimumHeight() +
                    ", getMeasuredHeightInDip()=" + _button.getMeasuredHeight()
            );

            Log.d(TAG, "logDimensions():" +
                    " getWidth()=" + getWidth() +
                    ", getMinWidth()=" + getMinWidth() +
                    ", getMinimumWidth()=" + getMinimumWidth() +
                    ", getMeasuredWidth()=" + getMeasuredWidth() +
                    ", getPaddingLeft()=" + getPaddingLeft() +
                    ", getPaddingRight()=" + getPaddingRight()
            );

            Log.d(TAG, "logDimensions():" +
                    " getHeight()=" + getHeight() +
                    ", getMinHeight()=" + getMinHeight() +
                    ", getMinimumHeight()=" + getMinimumHeight() +
                    ", getMeasuredHeightInDip()=" + getMeasuredHeight()
            );
        }
    }
    //#endregion
}
