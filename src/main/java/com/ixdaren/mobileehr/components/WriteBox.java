package com.ixdaren.mobileehr.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixdaren.mobileehr.utilities.ColorHelper;
import com.ixdaren.mobileehr.utilities.DateTimeUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.UIHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The pad a signature or initials are written on with a finger. It records each stroke and gives
 * the drawing as a bitmap on a white background. With setAddSignedOnDate(true) a "Signed on"
 * line with the date of signing is drawn at the bottom of the pad and of the bitmap.
 */
public class WriteBox extends View {

    private static final String TAG = LogUtil.makeTag(WriteBox.class);
    private static final float STROKE_WIDTH_IN_DIP = 3;
    private static final float DATE_TEXT_SIZE_IN_DIP = 14;
    /**
     * Moves shorter than this are dropped so that a resting finger does not thicken the line.
     */
    private static final float TOUCH_TOLERANCE_IN_PIXELS = 2;

    private final List<Path> _strokes = new ArrayList<>();
    private Path _currentStroke;
    private float _lastX;
    private float _lastY;
    private final Paint _strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _datePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean _addSignedOnDate = false;
    /**
     * The date shown is the time of the first stroke, i.e. when the signing began.
     */
    private Date _signedOnDate;

    public WriteBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        _strokePaint.setColor(ColorHelper.getWriteBoxDrawingColor());
        _strokePaint.setStyle(Paint.Style.STROKE);
        _strokePaint.setStrokeJoin(Paint.Join.ROUND);
        _strokePaint.setStrokeCap(Paint.Cap.ROUND);
        _strokePaint.setStrokeWidth(UIHelper.dipToPixels(STROKE_WIDTH_IN_DIP));

        _datePaint.setColor(ColorHelper.getWriteBoxTextColor());
        _datePaint.setTextSize(UIHelper.dipToPixels(DATE_TEXT_SIZE_IN_DIP));
    }

    public void setAddSignedOnDate(boolean addSignedOnDate) {
        _addSignedOnDate = addSignedOnDate;
        invalidate();
    }

    public boolean hasDrawing() {
        return !_strokes.isEmpty();
    }

    /**
     * The whole pad, strokes and any signed-on line, on white; the size of the view.
     */
    public Bitmap getBitmapOfDrawing() {
        int width = Math.max(1, getWidth());
        int height = Math.max(1, getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        drawContent(canvas);
        LogUtil.logInformation(TAG, "getBitmapOfDrawing(): " + _strokes.size() + " strokes, bitmap " + width + " x " + height + " px");
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawContent(canvas);
    }

    private void drawContent(Canvas canvas) {
        for (Path stroke : _strokes) {
            canvas.drawPath(stroke, _strokePaint);
        }

        if (_addSignedOnDate && _signedOnDate != null) {
            String text = "Signed on " + DateTimeUtil.toShortDateTimeString(_signedOnDate);
            float margin = UIHelper.dipToPixels(6);
            canvas.drawText(text, margin, getHeight() - margin - _datePaint.descent(), _datePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;

        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking the gesture while the user writes.
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                if (_signedOnDate == null)
                    _signedOnDate = new Date();
                _currentStroke = new Path();
                _currentStroke.moveTo(x, y);
                // A tap leaves a dot.
                _currentStroke.lineTo(x + 0.1f, y + 0.1f);
                _strokes.add(_currentStroke);
                _lastX = x;
                _lastY = y;
                invalidate();
                return true;

            case MotionEvent.ACTION_MOVE:
                if (_currentStroke == null)
                    return false;
                // Batched points in between are kept, so fast strokes stay smooth.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addPoint(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addPoint(x, y);
                invalidate();
                return true;

            case MotionEvent.ACTION_UP:
                if (_currentStroke == null)
                    return false;
                _currentStroke.lineTo(x, y);
                _currentStroke = null;
                invalidate();
                performClick();
                return true;

            case MotionEvent.ACTION_CANCEL:
                _currentStroke = null;
                return true;

            default:
                return false;
        }
    }

    private void addPoint(float x, float y) {
        if (Math.abs(x - _lastX) < TOUCH_TOLERANCE_IN_PIXELS && Math.abs(y - _lastY) < TOUCH_TOLERANCE_IN_PIXELS)
            return;
        // A curve through the midpoints of successive points smooths the line.
        _currentStroke.quadTo(_lastX, _lastY, (x + _lastX) / 2, (y + _lastY) / 2);
        _lastX = x;
        _lastY = y;
    }
}
