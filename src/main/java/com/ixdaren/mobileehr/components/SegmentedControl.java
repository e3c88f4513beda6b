package com.ixdaren.mobileehr.components;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.UIHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A two-segment Yes/No control. The segments are its direct children, so a click listener can
 * reach the control through the clicked segment's getParent(). The value is true for the first
 * segment, false for the second and null when neither is selected.
 */
public class SegmentedControl extends LinearLayout {

    private static final String TAG = LogUtil.makeTag(SegmentedControl.class);

    private Button _firstSegment;
    private Button _secondSegment;
    private Boolean _value = null;
    /**
     * Run in the order they were added, each with the segment that was clicked. The value is
     * already updated when they run.
     */
    private final List<OnClickListener> _onClickListeners = new ArrayList<>();

    public SegmentedControl(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);

        _firstSegment = makeSegment(context, context.getString(R.string.Yes), R.drawable.segment_radio_left);
        _secondSegment = makeSegment(context, context.getString(R.string.No), R.drawable.segment_radio_right);

        // Zero widths with equal weights split the width the parent imposes between the segments.
        addView(_firstSegment, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        addView(_secondSegment, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

        showValue();
    }

    private Button makeSegment(Context context, String text, int backgroundResource) {
        Button segment = new Button(context);
        segment.setText(text);
        segment.setAllCaps(false);
        segment.setGravity(Gravity.CENTER);
        segment.setSingleLine();
        // The default button minimums (about 88 x 48 dip) would not fit the small frames these
        // controls get, e.g. 130 x 32 dip.
        segment.setMinWidth(0);
        segment.setMinimumWidth(0);
        segment.setMinHeight(0);
        segment.setMinimumHeight(0);
        segment.setPadding(0, 0, 0, 0);
        segment.setBackgroundResource(backgroundResource);
        segment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                segmentClicked(view);
            }
        });
        return segment;
    }

    private void segmentClicked(View segment) {
        Boolean segmentValue = (segment == _firstSegment);
        // Pressing the selected segment again clears the selection.
        if (segmentValue.equals(_value))
            _value = null;
        else
            _value = segmentValue;
        showValue();

        LogUtil.logInformation(TAG, "segmentClicked(): User pressed '" + ((Button) segment).getText()
                + "' of '" + getTag() + "' - value is now " + _value);

        // A copy, so a listener that adds another listener does not disturb the loop.
        for (OnClickListener listener : new ArrayList<>(_onClickListeners)) {
            listener.onClick(segment);
        }
    }

    private void showValue() {
        if (Boolean.TRUE.equals(_value))
            UIHelper.changeToSelectedAppearance(_firstSegment);
        else
            UIHelper.changeToUnselectedAppearance(_firstSegment);

        if (Boolean.FALSE.equals(_value))
            UIHelper.changeToSelectedAppearance(_secondSegment);
        else
            UIHelper.changeToUnselectedAppearance(_secondSegment);
    }

    public void addOnClickListener(OnClickListener listener) {
        if (listener != null)
            _onClickListeners.add(listener);
    }

    public void setTextValues(String first, String second) {
        _firstSegment.setText(first == null ? "" : first.trim());
        _secondSegment.setText(second == null ? "" : second.trim());
    }

    public void setTextSize(float size) {
        _firstSegment.setTextSize(size);
        _secondSegment.setTextSize(size);
        UIHelper.useBoldfaceIfApplicable(_firstSegment, size);
        UIHelper.useBoldfaceIfApplicable(_secondSegment, size);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        _firstSegment.setEnabled(enabled);
        _secondSegment.setEnabled(enabled);
    }

    /**
     * Setting the value does not run the click listeners.
     */
    public void setValue(Boolean value) {
        _value = value;
        showValue();
    }

    public Boolean getValue() {
        return _value;
    }
}
