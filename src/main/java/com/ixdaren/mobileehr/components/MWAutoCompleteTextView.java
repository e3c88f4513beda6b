package com.ixdaren.mobileehr.components;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.ixdaren.mobileehr.common.HandlesDirtyState;
import com.ixdaren.mobileehr.utilities.LogUtil;

import java.lang.ref.WeakReference;

/**
 * A text box with a list to pick from (e.g. payer names). The whole list drops down when the box
 * gets focus or is tapped, even while it is empty. Typing or picking an item marks the form
 * dirty; text put in with setText() does not.
 */
public class MWAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    private static final String TAG = LogUtil.makeTag(MWAutoCompleteTextView.class);

    private WeakReference<HandlesDirtyState> _dirtyStateHandler = new WeakReference<>(null);
    /**
     * Set while setText() runs; must default to false because TextView's constructor calls
     * setText() before field initializers run.
     */
    private boolean _isSettingText;

    public MWAutoCompleteTextView(Context context) {
        super(context);
        init();
    }

    public MWAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MWAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public MWAutoCompleteTextView(Context context, HandlesDirtyState dirtyStateHandler) {
        super(context);
        _dirtyStateHandler = new WeakReference<>(dirtyStateHandler);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            private String _textBefore;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                _textBefore = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if (_isSettingText || s.toString().equals(_textBefore))
                    return;
                markDirty();
            }
        });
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
        _isSettingText = true;
        try {
            super.setText(text, type);
        } finally {
            _isSettingText = false;
        }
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
            markDirty();
        }
    }

    private void markDirty() {
        try {
            HandlesDirtyState dirtyStateHandler = _dirtyStateHandler.get();
            if (dirtyStateHandler != null)
                dirtyStateHandler.setDirtyState(true);
        } catch (Exception ex) {
            LogUtil.logException(TAG, "markDirty(): Error marking form dirty for '" + getTag() + "' - " + ex.getMessage(), ex);
        }
    }
}
