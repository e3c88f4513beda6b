package com.ixdaren.mobileehr.components;

import android.content.Context;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatToggleButton;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.UIHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * An option button of a multi-select that stays down while checked. It keeps the label set with
 * setText() in both states, shows the selected look while checked, and runs every listener added
 * with addOnCheckedChangeListener() on each change of state, whether the user or the code made it.
 */
public class MWToggleButton extends AppCompatToggleButton {

    private static final String TAG = LogUtil.makeTag(MWToggleButton.class);

    /**
     * Created lazily: ToggleButton's constructor calls setChecked() before field initializers
     * run.
     */
    private List<CompoundButton.OnCheckedChangeListener> _onCheckedChangeListeners;

    public MWToggleButton(Context context) {
        super(context);
        init();
    }

    private void init() {
        // With no on/off texts, ToggleButton leaves the label alone when the state changes.
        setTextOn(null);
        setTextOff(null);
        setAllCaps(false);
        setMinWidth(0);
        setMinimumWidth(0);
        setMinHeight(0);
        setMinimumHeight(0);
        setPadding(0, 0, 0, 0);
        setBackgroundResource(R.drawable.segment_button);

        // The single CompoundButton listener fans out to the added listeners; CompoundButton's
        // own guard keeps a listener's setChecked() from re-running the listeners.
        super.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (_onCheckedChangeListeners != null) {
                    for (OnCheckedChangeListener listener : new ArrayList<>(_onCheckedChangeListeners)) {
                        try {
                            listener.onCheckedChanged(buttonView, isChecked);
                        } catch (Exception ex) {
                            LogUtil.logException(TAG, "onCheckedChanged(): Error in listener for '" + getText() + "' - " + ex.getMessage(), ex);
                        }
                    }
                }
                // Read back after the listeners: one may have set the state again (e.g. the
                // "add code" button forces itself back on), which CompoundButton does not
                // broadcast a second time.
                showCheckedState();
            }
        });
        showCheckedState();
    }

    private void showCheckedState() {
        if (isChecked())
            UIHelper.changeToSelectedAppearance(this);
        else
            UIHelper.changeToUnselectedAppearance(this);
    }

    public void addOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        if (listener == null)
            return;
        if (_onCheckedChangeListeners == null)
            _onCheckedChangeListeners = new ArrayList<>();
        _onCheckedChangeListeners.add(listener);
    }
}
