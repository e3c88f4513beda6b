package com.ixdaren.mobileehr.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.ixdaren.mobileehr.utilities.UIHelper;

/**
 * A chat message drawn in a speech bubble. The bubble has a hook (tail) at its lower left for a
 * received message or at its lower right for a sent one; the text is padded so it stays inside
 * the bubble and clear of the hook.
 */
public class ChatBubbleTextView extends AppCompatTextView {

    private static final float HOOK_WIDTH_IN_DIP = 8;
    private static final float HOOK_HEIGHT_IN_DIP = 10;
    private static final float CORNER_RADIUS_IN_DIP = 12;

    private final Paint _bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path _bubblePath = new Path();
    private final RectF _bodyRect = new RectF();
    // A sent message (right hook) unless told otherwise.
    private boolean _displayLeftHook = false;
    private boolean _displayRightHook = true;
    /**
     * The padding the view was given, to which the hook's width is added on the hooked side.
     */
    private int _basePaddingLeft;
    private int _basePaddingRight;
    private int _hookWidth;
    private int _hookHeight;
    private int _cornerRadius;

    public ChatBubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        _hookWidth = (int) (HOOK_WIDTH_IN_DIP * density + 0.5f);
        _hookHeight = (int) (HOOK_HEIGHT_IN_DIP * density + 0.5f);
        _cornerRadius = (int) (CORNER_RADIUS_IN_DIP * density + 0.5f);

        _bubblePaint.setStyle(Paint.Style.FILL);
        _bubblePaint.setColor(Color.LTGRAY);

        // Without padding from the layout, the text gets a little room inside the bubble.
        int minPadding = UIHelper.dipToPixels(8);
        _basePaddingLeft = Math.max(getPaddingLeft(), minPadding);
        _basePaddingRight = Math.max(getPaddingRight(), minPadding);
        setPadding(_basePaddingLeft, Math.max(getPaddingTop(), minPadding / 2),
                _basePaddingRight, Math.max(getPaddingBottom(), minPadding / 2));
        applyHookPadding();
    }

    public void setDisplayLeftHook(boolean displayLeftHook) {
        _displayLeftHook = displayLeftHook;
        applyHookPadding();
    }

    public void setDisplayRightHook(boolean displayRightHook) {
        _displayRightHook = displayRightHook;
        applyHookPadding();
    }

    public void setBubbleColor(int color) {
        _bubblePaint.setColor(color);
        invalidate();
    }

    private void applyHookPadding() {
        setPadding(_basePaddingLeft + (_displayLeftHook ? _hookWidth : 0), getPaddingTop(),
                _basePaddingRight + (_displayRightHook ? _hookWidth : 0), getPaddingBottom());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        _bodyRect.set(_displayLeftHook ? _hookWidth : 0, 0,
                width - (_displayRightHook ? _hookWidth : 0), height);

        _bubblePath.reset();
        _bubblePath.addRoundRect(_bodyRect, _cornerRadius, _cornerRadius, Path.Direction.CW);
        // Each hook runs from the bubble's bottom corner out to the view's edge.
        float hookTop = Math.max(0, height - _hookHeight);
        if (_displayLeftHook) {
            _bubblePath.moveTo(_bodyRect.left + _cornerRadius, hookTop);
            _bubblePath.lineTo(0, height);
            _bubblePath.lineTo(_bodyRect.left + _cornerRadius, height);
            _bubblePath.close();
        }
        if (_displayRightHook) {
            _bubblePath.moveTo(_bodyRect.right - _cornerRadius, hookTop);
            _bubblePath.lineTo(width, height);
            _bubblePath.lineTo(_bodyRect.right - _cornerRadius, height);
            _bubblePath.close();
        }
        canvas.drawPath(_bubblePath, _bubblePaint);

        super.onDraw(canvas);
    }
}
