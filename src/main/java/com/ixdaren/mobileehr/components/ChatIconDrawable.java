package com.ixdaren.mobileehr.components;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.model.realm.ChatMessage;
import com.ixdaren.mobileehr.utilities.LogUtil;

import java.util.Locale;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

/**
 * The toolbar's chat icon: a white speech bubble with a red badge giving the number of unread
 * messages received. The count follows the Realm results it is given until
 * clearBadgeChangeListener() is called, which must happen before that Realm is closed.
 */
public class ChatIconDrawable extends Drawable {

    private static final String TAG = LogUtil.makeTag(ChatIconDrawable.class);
    private static final float ICON_SIZE_IN_DIP = 24;

    /**
     * Only used to tell the icons apart in the log.
     */
    private final String _contentDescription;
    private final int _size;
    private final Paint _bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _badgeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int _unreadCount = 0;

    private RealmResults<ChatMessage> _unreadReceived;
    private RealmChangeListener<RealmResults<ChatMessage>> _badgeChangeListener;

    public ChatIconDrawable(Resources resources, String contentDescription) {
        _contentDescription = contentDescription == null ? "" : contentDescription;
        _size = (int) (ICON_SIZE_IN_DIP * resources.getDisplayMetrics().density + 0.5f);

        _bubblePaint.setColor(Color.WHITE);
        _bubblePaint.setStyle(Paint.Style.FILL);
        _badgePaint.setColor(Color.RED);
        _badgePaint.setStyle(Paint.Style.FILL);
        _badgeTextPaint.setColor(Color.WHITE);
        _badgeTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        _badgeTextPaint.setTextAlign(Paint.Align.CENTER);
        _badgeTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 9,
                resources.getDisplayMetrics()));
    }

    /**
     * Follows the given results (received messages with no read date); the count is updated on
     * every change, including when an asynchronous query first delivers its rows.
     */
    public void initBadgeChangeListener(RealmResults<ChatMessage> unreadReceived) {
        clearBadgeChangeListener();

        _unreadReceived = unreadReceived;
        _badgeChangeListener = new RealmChangeListener<RealmResults<ChatMessage>>() {
            @Override
            public void onChange(RealmResults<ChatMessage> results) {
                setUnreadCount(results.size());
            }
        };
        _unreadReceived.addChangeListener(_badgeChangeListener);
        // Already-loaded results deliver no first change, so the count is read now too.
        setUnreadCount(_unreadReceived.size());
    }

    public void clearBadgeChangeListener() {
        if (_unreadReceived != null && _badgeChangeListener != null) {
            _unreadReceived.removeChangeListener(_badgeChangeListener);
        }
        _unreadReceived = null;
        _badgeChangeListener = null;
    }

    private void setUnreadCount(int count) {
        if (count == _unreadCount)
            return;
        LogUtil.logInformation(MWLogSubType.Chat, TAG, _contentDescription + "setUnreadCount(): unread received messages " + _unreadCount + " -> " + count);
        _unreadCount = count;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float unit = Math.min(bounds.width(), bounds.height()) / ICON_SIZE_IN_DIP;
        float left = bounds.left;
        float top = bounds.top;

        // Bubble: a rounded rectangle with a tail at its lower left, inside a 24-unit square.
        RectF body = new RectF(left + 2 * unit, top + 4 * unit, left + 20 * unit, top + 17 * unit);
        canvas.drawRoundRect(body, 3 * unit, 3 * unit, _bubblePaint);
        Path tail = new Path();
        tail.moveTo(left + 5 * unit, top + 16 * unit);
        tail.lineTo(left + 4 * unit, top + 22 * unit);
        tail.lineTo(left + 11 * unit, top + 16 * unit);
        tail.close();
        canvas.drawPath(tail, _bubblePaint);

        if (_unreadCount > 0) {
            float radius = 6 * unit;
            float cx = left + 18 * unit;
            float cy = top + 6 * unit;
            canvas.drawCircle(cx, cy, radius, _badgePaint);
            String text = _unreadCount > 99 ? "99+" : String.format(Locale.US, "%d", _unreadCount);
            Paint.FontMetrics metrics = _badgeTextPaint.getFontMetrics();
            canvas.drawText(text, cx, cy - (metrics.ascent + metrics.descent) / 2, _badgeTextPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return _size;
    }

    @Override
    public int getIntrinsicHeight() {
        return _size;
    }

    @Override
    public void setAlpha(int alpha) {
        _bubblePaint.setAlpha(alpha);
        _badgePaint.setAlpha(alpha);
        _badgeTextPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        _bubblePaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
