package com.ixdaren.mobileehr.components;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * A combo box that reports only selections that change it from the state the code last gave it.
 * Selections made through setRawSelection(), the first item an adapter selects, and the
 * selection callback Spinner posts on layout for either of them, never reach the
 * OnItemSelectedListener, so loading values does not look like a user's choice.
 */
public class MWSpinner extends AppCompatSpinner {

    /**
     * The position the listener is known to have seen or that the code chose; a callback for it
     * is not a change.
     */
    private int _knownPosition = INVALID_POSITION;

    public MWSpinner(Context context) {
        super(context);
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        super.setAdapter(adapter);
        // A new adapter selects its first item by itself.
        _knownPosition = getSelectedItemPosition();
    }

    /**
     * Selects the item at once (getSelectedItem() returns it right away) without telling the
     * OnItemSelectedListener.
     */
    public void setRawSelection(int position) {
        _knownPosition = position;
        // Unlike setSelection(int), this form applies the selection immediately instead of on the
        // next layout.
        setSelection(position, false);
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        if (listener == null) {
            super.setOnItemSelectedListener(null);
            return;
        }

        super.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == _knownPosition)
                    return;
                _knownPosition = position;
                listener.onItemSelected(parent, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                _knownPosition = INVALID_POSITION;
                listener.onNothingSelected(parent);
            }
        });
    }
}
