/*
 * A dialog fragment shows a drawing box for either a signature or initials, sizes itself to the
 * screen, and passes the drawn bitmap to the hosting activity when Save is pressed. newInstance
 * stores the two flags in the argument bundle, and onAttach casts the activity to both callback
 * interfaces. onCreateView reads the flags, inflates the layout, then sets the size, title, X line
 * and buttons in turn; onStart then copies the computed size onto the dialog window. Save, Cancel
 * and cancelling the dialog all end in dismiss. onDismiss notifies the registered listeners and
 * then clears the activity references that save and handleError rely on.
 */
package com.ixdaren.mobileehr.components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.HandlesError;
import com.ixdaren.mobileehr.common.HandlesWriteBoxPopupResult;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.utilities.DeviceUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.UIHelper;

import java.util.ArrayList;

public class WriteBoxPopup extends DialogFragment implements HandlesError {

    private static final String TAG = LogUtil.makeTag(WriteBoxPopup.class);
    private final String _hashCode = LogUtil.makeHashCode(this);

    /**
     * Bundle keys written by newInstance and read back by loadArguments; both sides must use these
     * same constants.
     */
    private static class Argument {
        static final String IS_INITIALS = "isInitials";
        static final String SAVE_SIGNATURE_DATE = "saveSignatureDate";
    }

    private ConstraintLayout _constraintLayout;
    private WriteBox _writeBox;

    private boolean _isInitials;
    private boolean _saveSignatureDate;

    private HandlesError _parentErrorHandler;
    private HandlesWriteBoxPopupResult _writeBoxPopupResultHandler;

    private ArrayList<DialogInterface.OnDismissListener> _onDismissListeners;

    /**
     * Flags travel in the arguments bundle rather than in fields, because the framework re-creates
     * fragments through the no-argument constructor and restores only the arguments.
     */
    public static WriteBoxPopup newInstance(boolean isInitials, boolean saveSignatureDate) {

        if(App.LogToConsole) Log.d(TAG, "newInstance()");

        WriteBoxPopup writeBoxPopup = new WriteBoxPopup();

        Bundle args = new Bundle();
        args.putBoolean(Argument.IS_INITIALS, isInitials);
        args.putBoolean(Argument.SAVE_SIGNATURE_DATE, saveSignatureDate);
        writeBoxPopup.setArguments(args);

        return writeBoxPopup;
    }

    @Override
    public void onAttach(Context context) {

        if(App.LogToConsole) Log.d(TAG, _hashCode + "onAttach()");

        super.onAttach(context);

        FragmentActivity activity = getActivity();

        // Fails fast at attach time when the host lacks a callback interface, and names the
        // activity in the message. A null activity casts without error and leaves the handler
        // null.
        try {
            _parentErrorHandler = (HandlesError)activity;
        }
        catch(ClassCastException e) {
            throw new ClassCastException((activity != null ? activity.toString() : "Activity") + " must implement HandlesError interface");
        }

        try {
            _writeBoxPopupResultHandler = (HandlesWriteBoxPopupResult)activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException((activity != null ? activity.toString() : "Activity") + " must implement HandlesWriteBoxPopupResult interface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        if(App.LogToConsole) Log.d(TAG, _hashCode + "onCreate()");

        super.onCreate(savedInstanceState);
        // The title bar is removed because the layout shows its own title TextView, set in
        // initTitle.
        setStyle(STYLE_NO_TITLE, R.style.CustomPopupStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if(App.LogToConsole) Log.d(TAG, _hashCode + "onCreateView()");

        try {

            // The flags must be loaded first, because every init method below and the date-stamp
            // setting branch on _isInitials.
            loadArguments();

            View view = inflater.inflate(R.layout.fragment_writebox_popup, container, false);

            _constraintLayout = view.findViewById(R.id.writebox_popup_ConstraintLayout);
            _writeBox = _constraintLayout.findViewById(R.id.writebox_popup_WriteBox);

            if (_writeBox == null) {
                throw new MEHRException("WriteBox not found in layout");
            }

            initConstraintLayout();
            initTitle();
            initXLine();
            initButtons();
            // Only full signatures get the signed-on date. For example, isInitials=false with
            // saveSignatureDate=true gives true, while initials always give false whatever
            // saveSignatureDate holds.
            _writeBox.setAddSignedOnDate(!_isInitials && _saveSignatureDate);

            return view;

        } catch (Exception e) {
            // handleError forwards to the activity handler set in onAttach and also shows a toast.
            handleError("Error creating writebox popup.", e, TAG, "onCreateView()");

            // Dismissal is posted to the current thread's looper, so it runs after onCreateView
            // has returned rather than in the middle of view creation. The null view returned
            // below is what the dialog holds until then.
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(App.LogToConsole) Log.d(TAG, _hashCode + "calling dismiss() due to exception during onCreateView()");
                    dismiss();
                }
            });

            return null;
        }
    }

    private void loadArguments() {

        if(getArguments() == null) {
            throw new RuntimeException("getArguments() returned null");
        }

        _isInitials = getArguments().getBoolean(Argument.IS_INITIALS);
        _saveSignatureDate = getArguments().getBoolean(Argument.SAVE_SIGNATURE_DATE);

        if(App.LogToConsole) Log.d(TAG, _hashCode + "loadArguments(): isInitials=" + _isInitials);
    }

    private void initConstraintLayout() {

        // All sizes are in dip. Each default is clamped to the screen: on a 600 dip wide screen a
        // signature popup gets min(700, 600) = 600 dip, while initials keep 200 dip; height is
        // min(300, screen height).
        float screenWidth = DeviceUtil.getAppScreenWidthInDip(getContext());
        float screenHeight = DeviceUtil.getAppScreenHeightInDip(getContext());

        //By default, initials box is smaller
        float defaultPopupWidth = 700;
        if (_isInitials) {
            defaultPopupWidth = 200;
        }

        float defaultPopupHeight = 300;

        float newPopupWidth = Math.min(defaultPopupWidth, screenWidth);
        float newPopupHeight = Math.min(defaultPopupHeight, screenHeight);
        // These layout params are read back in onStart to size the dialog window, so this must run
        // during onCreateView.
        UIHelper.setLayoutWidthInDip(_constraintLayout, newPopupWidth);
        UIHelper.setLayoutHeightInDip(_constraintLayout, newPopupHeight);
    }

    private void initTitle() {

        TextView textViewTitle = _constraintLayout.findViewById(R.id.writebox_popup_title);
        textViewTitle.setText(getString(_isInitials ? R.string.Initials : R.string.Signature));
    }

    private void initXLine() {

        TextView textViewXLine = _constraintLayout.findViewById(R.id.writebox_popup_X_line);

        String xForInitials = "X:_______________________________________________________";
        String xForSignature = "X:________________________________________________________________________________________";

        // The signature line is longer to match the wider popup.
        textViewXLine.setText(_isInitials ? xForInitials : xForSignature);
    }

    private void initButtons() {

        final Button saveButton = _constraintLayout.findViewById(R.id.writebox_popup_save_button);
        UIHelper.changeToSelectedAppearance(saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // save runs before close because dismissing triggers onDismiss, which nulls the
                // result handler that save calls.
                save();
                close();
            }
        });

        // Cancel only dismisses, so the host receives no callback.
        final Button cancelButton = _constraintLayout.findViewById(R.id.writebox_popup_cancel_button);
        UIHelper.changeToSelectedAppearance(cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        if(App.LogToConsole) Log.d(TAG, _hashCode + "onActivityCreated()");

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {

        if(App.LogToConsole) Log.d(TAG, _hashCode + "onViewStateRestored()");

        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onStart() {

        if(App.LogToConsole) Log.d(TAG, _hashCode + "onStart()");

        super.onStart();
        final Dialog dialog = getDialog();
        if(dialog != null) {
            Window window = dialog.getWindow();
            // _constraintLayout stays null when onCreateView failed, and the window is then left
            // at its default size.
            if(window != null && _constraintLayout != null) {
                //define dialog layout parameters
                window.setLayout(_constraintLayout.getLayoutParams().width, _constraintLayout.getLayoutParams().height);
            }
        }
    }

    @Override
    public void onResume() {

        if(App.LogToConsole) Log.d(TAG, _hashCode + "onResume(): _writeBoxPopupResultHandler = " + (_writeBoxPopupResultHandler == null ? "(null)" : _writeBoxPopupResultHandler.hashCode()));

        super.onResume();
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        if(App.LogToConsole) Log.d(TAG, _hashCode + "onCancel()");

        super.onCancel(dialog);
        // Back-press or outside-touch cancellation takes the same path as the Cancel button:
        // dismiss with no result.
        close();
    }

    @Override
    public void onPause() {

        if(App.LogToConsole) Log.d(TAG, _hashCode + "onPause()");

        super.onPause();
    }

    @Override
    public void onStop() {

        if(App.LogToConsole) Log.d(TAG, _hashCode + "onStop()");

        super.onStop();
    }

    @Override
    public void onDestroyView() {

        if(App.LogToConsole) Log.d(TAG, _hashCode + "onDestroyView()");

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        if(App.LogToConsole) Log.d(TAG, _hashCode + "onSaveInstanceState()");

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {

        if(App.LogToConsole) Log.d(TAG, _hashCode + "onDestroy()");

        super.onDestroy();
    }

    @Override
    public void onDetach() {

        if(App.LogToConsole) Log.d(TAG, _hashCode + "onDetach()");

        super.onDetach();
    }

    private void save() {

        if(App.LogToConsole) Log.d(TAG, _hashCode + "save()");

        // An empty box produces no callback even though the popup still closes, so the host cannot
        // tell Save on an empty box from Cancel.
        if(_writeBox.hasDrawing()) {
            final Bitmap newScript = _writeBox.getBitmapOfDrawing();

            _writeBoxPopupResultHandler.savePressed(newScript);
        }
    }

    private void close() {

        if(App.LogToConsole) Log.d(TAG, _hashCode + "close()");

        dismiss();
    }

    /**
     * The list is created lazily and duplicates are kept, so a listener added twice is called
     * twice. Because onDismiss sets the list to null, a listener added after dismissal lands in a
     * fresh list.
     */
    public void addOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {

        if(_onDismissListeners == null) {
            _onDismissListeners = new ArrayList<>();
        }

        _onDismissListeners.add(onDismissListener);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {

        // Listeners are called in the order they were added, after the framework's own dismiss
        // handling.
        super.onDismiss(dialog);

        if(_onDismissListeners != null) {
            for (DialogInterface.OnDismissListener listener : _onDismissListeners) {
                listener.onDismiss(dialog);
            }
        }

        //release references
        _parentErrorHandler = null;
        // Dropping these references stops the dialog from holding the activity. Any later save or
        // handleError call would therefore hit a null reference.
        _writeBoxPopupResultHandler = null;
        _onDismissListeners = null;
    }

    @Override
    public void handleError(String msgBase, Exception e, String tag, String method) {

        // This works only between onAttach and onDismiss, while _parentErrorHandler is set; the
        // toast shows only the base message, not the exception.
        _parentErrorHandler.handleError(msgBase, e, tag, method);

        Toast.makeText(
                getContext(),
                msgBase,
                Toast.LENGTH_LONG).show();

    }

    /**
     * Only handleError is supported; callers of this popup's HandlesError must not use showWarning
     * or clearError, which throw.
     */
    @Override
    public void showWarning(String msg) {
        throw new MEHRException("method not implemented");
    }

    @Override
    public void clearError() {
        throw new MEHRException("method not implemented");
    }
 }
