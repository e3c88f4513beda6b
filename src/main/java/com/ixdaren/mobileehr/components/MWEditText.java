package com.ixdaren.mobileehr.components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixdaren.mobileehr.common.HandlesDirtyState;
import com.ixdaren.mobileehr.utilities.LogUtil;

/**
 * An editable text box that marks its form dirty when the user changes the text: typing, an IME
 * commit, a paste or any other edit of the Editable. Text put in with setText() is the code's
 * (loading an answer, filling a PDF field) and does not mark the form dirty.
 */
public class MWEditText extends AppCompatEditText {

    private static final String TAG = LogUtil.makeTag(MWEditText.class);

    /**
     * Null while TextView's constructor runs, which already calls setText().
     */
    private DirtyStateWatcher _dirtyStateWatcher;

    public MWEditText(Context context) {
        super(context);
        _dirtyStateWatcher = new DirtyStateWatcher(this, TAG, null);
    }

    public MWEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        _dirtyStateWatcher = new DirtyStateWatcher(this, TAG, null);
    }

    public MWEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _dirtyStateWatcher = new DirtyStateWatcher(this, TAG, null);
    }

    public MWEditText(Context context, HandlesDirtyState dirtyStateHandler) {
        super(context);
        _dirtyStateWatcher = new DirtyStateWatcher(this, TAG, dirtyStateHandler);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (_dirtyStateWatcher == null)
            super.setText(text, type);
        else
            _dirtyStateWatcher.setTextQuietly(() -> super.setText(text, type));
    }
}
