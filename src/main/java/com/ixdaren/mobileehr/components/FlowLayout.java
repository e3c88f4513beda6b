package com.ixdaren.mobileehr.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right in the order added, each at the size its LayoutParams ask
 * for, and starts a new row when the next child would not fit the width. Children in a row are
 * centered vertically; the height wraps the rows.
 */
public class FlowLayout extends ViewGroup {

    public FlowLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int contentRight = maxWidth == Integer.MAX_VALUE ? Integer.MAX_VALUE : maxWidth - getPaddingRight();

        int x = getPaddingLeft();
        int rowTop = getPaddingTop();
        int rowHeight = 0;
        int widestRow = 0;
        int childState = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;

            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            childState = combineMeasuredStates(childState, child.getMeasuredState());
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = lp.leftMargin + child.getMeasuredWidth() + lp.rightMargin;
            int childHeight = lp.topMargin + child.getMeasuredHeight() + lp.bottomMargin;

            // A child wider than the row still gets a row of its own.
            if (x > getPaddingLeft() && x + childWidth > contentRight) {
                rowTop += rowHeight;
                x = getPaddingLeft();
                rowHeight = 0;
            }
            x += childWidth;
            rowHeight = Math.max(rowHeight, childHeight);
            widestRow = Math.max(widestRow, x);
        }

        int width = widestRow + getPaddingRight();
        int height = rowTop + rowHeight + getPaddingBottom();
        setMeasuredDimension(
                resolveSizeAndState(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec, childState),
                resolveSizeAndState(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec,
                        childState << MEASURED_HEIGHT_STATE_SHIFT));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int contentRight = (right - left) - getPaddingRight();
        int rowStart = 0;
        int rowTop = getPaddingTop();

        // Rows are found first and then placed, so each child can be centered in its row.
        while (rowStart < getChildCount()) {
            int x = getPaddingLeft();
            int rowHeight = 0;
            int rowEnd = rowStart;
            for (; rowEnd < getChildCount(); rowEnd++) {
                View child = getChildAt(rowEnd);
                if (child.getVisibility() == GONE)
                    continue;
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                int childWidth = lp.leftMargin + child.getMeasuredWidth() + lp.rightMargin;
                if (x > getPaddingLeft() && x + childWidth > contentRight)
                    break;
                x += childWidth;
                rowHeight = Math.max(rowHeight, lp.topMargin + child.getMeasuredHeight() + lp.bottomMargin);
            }

            x = getPaddingLeft();
            for (int i = rowStart; i < rowEnd; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE)
                    continue;
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                int childHeight = lp.topMargin + child.getMeasuredHeight() + lp.bottomMargin;
                int childLeft = x + lp.leftMargin;
                int childTop = rowTop + (rowHeight - childHeight) / 2 + lp.topMargin;
                child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
                x += lp.leftMargin + child.getMeasuredWidth() + lp.rightMargin;
            }

            rowTop += rowHeight;
            rowStart = rowEnd;
        }
    }

    // Plain MarginLayoutParams: UIHelper sizes children through the generic LayoutParams branch,
    // which it takes only for params that are neither LinearLayout's nor AbsoluteLayout's.

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        if (p instanceof MarginLayoutParams)
            return new MarginLayoutParams((MarginLayoutParams) p);
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }
}
