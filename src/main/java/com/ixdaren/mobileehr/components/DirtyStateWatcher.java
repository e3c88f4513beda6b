package com.ixdaren.mobileehr.components;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.ixdaren.mobileehr.common.HandlesDirtyState;
import com.ixdaren.mobileehr.utilities.LogUtil;

import java.lang.ref.WeakReference;

/**
 * Marks the form of an MWEditText or MWAutoCompleteTextView dirty when the user changes its text.
 * Text the code puts in through setTextQuietly() does not count.
 */
final class DirtyStateWatcher implements TextWatcher {

    private final TextView _textView;
    private final String _tag;
    /**
     * Held weakly, like UIHelper's handler; nothing is reported once it is gone.
     */
    private final WeakReference<HandlesDirtyState> _dirtyStateHandler;
    private boolean _isSettingText;
    private String _textBefore;

    DirtyStateWatcher(TextView textView, String tag, HandlesDirtyState dirtyStateHandler) {
        _textView = textView;
        _tag = tag;
        _dirtyStateHandler = new WeakReference<>(dirtyStateHandler);
        textView.addTextChangedListener(this);
    }

    /**
     * Runs the text view's setText(), whose change is the code's.
     */
    void setTextQuietly(Runnable setText) {
        _isSettingText = true;
        try {
            setText.run();
        } finally {
            _isSettingText = false;
        }
    }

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

    void markDirty() {
        try {
            HandlesDirtyState dirtyStateHandler = _dirtyStateHandler.get();
            if (dirtyStateHandler != null)
                dirtyStateHandler.setDirtyState(true);
        } catch (Exception ex) {
            LogUtil.logException(_tag, "markDirty(): Error marking form dirty for '" + _textView.getTag() + "' - " + ex.getMessage(), ex);
        }
    }
}
