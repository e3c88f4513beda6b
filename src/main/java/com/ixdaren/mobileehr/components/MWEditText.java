package com.ixdaren.mobileehr.components;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixdaren.mobileehr.common.HandlesDirtyState;
import com.ixdaren.mobileehr.utilities.LogUtil;

import java.lang.ref.WeakReference;

/**
 * An editable text box that marks its form dirty when the user changes the text: typing, an IME
 * commit, a paste or any other edit of the Editable. Text put in with setText() is the code's
 * (loading an answer, filling a PDF field) and does not mark the form dirty.
 */
public class MWEditText extends AppCompatEditText {

    private static final String TAG = LogUtil.makeTag(MWEditText.class);

    /**
     * Held weakly, like UIHelper's handler; nothing is reported once it is gone.
     */
    private WeakReference<HandlesDirtyState> _dirtyStateHandler = new WeakReference<>(null);
    /**
     * Set while setText() runs; TextView calls setText() from its own constructor, before this
     * field's initializer, which is why it must default to false.
     */
    private boolean _isSettingText;

    public MWEditText(Context context) {
        super(context);
        init();
    }

    public MWEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MWEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public MWEditText(Context context, HandlesDirtyState dirtyStateHandler) {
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

    @Override
    public void setText(CharSequence text, BufferType type) {
        _isSettingText = true;
        try {
            super.setText(text, type);
        } finally {
            _isSettingText = false;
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
