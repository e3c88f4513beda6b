/*
 * Shows a validation message in a dialog fragment. The message is passed through newInstance and
 * kept in the fragment arguments. OK cancels the dialog, Ignore sets DialogResult to true and
 * dismisses it, and every listener added through addOnDismissListener runs after dismissal so it
 * can read DialogResult. The host activity must implement HandlesError, or attaching fails.
 */
package com.ixdaren.mobileehr.components;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.HandlesError;
import com.ixdaren.mobileehr.utilities.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * this dialog fragment is used to present input validations to the user
 */
public class RequiredFieldsPopup extends DialogFragment {
	private final String TAG = LogUtil.makeTag(getClass());

	//prefix properties with underscore
	private HandlesError _errorHandler = null;
	private List<DialogInterface.OnDismissListener> _onDismissListeners;

	/**
	 * This is reset to false each time the view is created, and only the Ignore button sets it.
	 */
	public boolean DialogResult; //returns whether ignore button was clicked
	
	/**
	 * The content goes into the arguments bundle, so it is still available when the fragment is
	 * recreated.
	 */
	public static RequiredFieldsPopup newInstance(String content) {
		RequiredFieldsPopup rfp = new RequiredFieldsPopup();
		// supply content as an argument
		Bundle args = new Bundle();
		args.putString(Argument.CONTENT, content);
		rfp.setArguments(args);
		return rfp;
	}

	@Override
	public void onAttach(Context context) {
		if (App.LogToConsole) { Log.d(TAG, "onAttach()"); }
		super.onAttach(context);

		FragmentActivity activity = getActivity();
		try {
			_errorHandler = ((HandlesError) activity);
		} catch (ClassCastException ex) {
			// A host that does not implement HandlesError fails at attach with a message naming
			// the activity.
			throw new ClassCastException(
					(activity == null ? "Activity" : activity.toString()) + " must implement HandlesError interface");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (App.LogToConsole) { Log.d(TAG, "onCreate()"); }
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (App.LogToConsole) { Log.d(TAG, "onCreateView()"); }

		View result = null;

		try {
			// Missing arguments are caught below and reported, and onCreateView then returns null.
			if (getArguments() == null) {
				throw new RuntimeException("getArguments() returned null");
			}
			DialogResult = false;

			CoordinatorLayout rootView = (CoordinatorLayout) inflater.inflate(R.layout.fragment_required_fields_popup,
					container, false);

			String content = getArguments().getString(Argument.CONTENT, "");
			TextView rfp_content = (TextView)rootView.findViewById(R.id.required_fields_popup_content);
			rfp_content.setText(content);
			
			Button ok_btn = (Button) rootView.findViewById(R.id.required_fields_popup_ok_button);
			ok_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancelling leaves DialogResult false; a cancelled dialog is also dismissed,
					// so the registered listeners still run.
					getDialog().cancel();
				}
			});
			
			Button ignore_btn = (Button) rootView.findViewById(R.id.required_fields_popup_ignore_button);
			ignore_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag is set before dismiss so the dismiss listeners see true.
					DialogResult = true;
					dismiss();
				}
			});
			
			result = rootView;
		} catch (Exception e) {
			_errorHandler.handleError("Error creating pregnancy view.", e, TAG, "onCreateView()");
		}

		return result;
	}

	/**
	 * The list is created on first use. Listeners run in the order they were added, and adding the
	 * same one twice runs it twice.
	 */
	public void addOnDismissListener(DialogInterface.OnDismissListener listener) {
		if (_onDismissListeners == null) {
			_onDismissListeners = new ArrayList<>();
		}
		_onDismissListeners.add(listener);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The base dismissal runs first, then each registered listener gets the same dialog.
		super.onDismiss(dialog);
		if (_onDismissListeners != null) {
			for (DialogInterface.OnDismissListener listener : _onDismissListeners) {
				listener.onDismiss(dialog);
			}
		}
	}

	/**
	 * Holds the argument bundle key shared by newInstance and onCreateView.
	 */
	private class Argument {
		final static String CONTENT = "content";
	}
}
