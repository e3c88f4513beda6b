package com.ixdaren.mobileehr.components;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.ixdaren.mobileehr.common.HandlesDirtyState;
import com.ixdaren.mobileehr.utilities.LogUtil;

/**
 * A text box with a list to pick from (e.g. payer names). The whole list drops down when the box
 * gets focus or is tapped, even while it is empty. Typing or picking an item marks the form
 * dirty; text put in with setText() does not.
 */
public class MWAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    private static final String TAG = LogUtil.makeTag(MWAutoCompleteTextView.class);

    /**
     * Null while TextView's constructor runs, which already calls setText().
     */
    private DirtyStateWatcher _dirtyStateWatcher;

    public MWAutoCompleteTextView(Context context) {
        super(context);
        _dirtyStateWatcher = new DirtyStateWatcher(this, TAG, null);
    }

    public MWAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _dirtyStateWatcher = new DirtyStateWatcher(this, TAG, null);
    }

    public MWAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _dirtyStateWatcher = new DirtyStateWatcher(this, TAG, null);
    }

    public MWAutoCompleteTextView(Context context, HandlesDirtyState dirtyStateHandler) {
        super(context);
        _dirtyStateWatcher = new DirtyStateWatcher(this, TAG, dirtyStateHandler);
    }

    /**
     * setThreshold(0) counts as 1 in AutoCompleteTextView, so an empty box would never show the
     * list; here any text, empty included, is enough to filter.
     */
    @Override
    public boolean enoughToFilter() {
        return getAdapter() != null;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused)
            showFullList();
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (hasFocus() && !isPopupShowing())
            showFullList();
        return handled;
    }

    private void showFullList() {
        // The filter publishes its results asynchronously; the drop-down opens when they arrive.
        if (isEnabled() && getAdapter() != null && getWindowToken() != null)
            performFiltering(getText(), 0);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (_dirtyStateWatcher == null)
            super.setText(text, type);
        else
            _dirtyStateWatcher.setTextQuietly(() -> super.setText(text, type));
    }

    /**
     * Called when the user picks an item from the list. It writes the item through setText(),
     * so the change is reported here.
     */
    @Override
    protected void replaceText(CharSequence text) {
        String textBefore = getText() == null ? "" : getText().toString();
        super.replaceText(text);
        if (!textBefore.equals(String.valueOf(text))) {
            LogUtil.logInformation(TAG, "replaceText(): User picked '" + text + "' for '" + getTag() + "'");
            _dirtyStateWatcher.markDirty();
        }
    }
}
