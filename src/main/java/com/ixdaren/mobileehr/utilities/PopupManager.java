/*
 * Holds a single app-wide Popup in a static field that every method reads or replaces. An
 * initialize overload or use() sets the current popup, and show then displays it under a fixed
 * tag. Each later initialize discards the previous popup. Every method except dismiss and
 * isShowing dereferences the field without a null check, so initialize or use must run first.
 * addOnDismissListenerForFullRefresh attaches a listener that deletes the saved data files and
 * resubmits the load-data task.
 */
package com.ixdaren.mobileehr.utilities;

import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.HandlesError;
import com.ixdaren.mobileehr.common.HandlesProgress;
import com.ixdaren.mobileehr.components.Popup;
import com.ixdaren.mobileehr.tasks.BackgroundTaskRunner;
import com.ixdaren.mobileehr.tasks.Task;

import java.util.ArrayList;

public final class PopupManager {
	private static final String TAG = LogUtil.makeTag(PopupManager.class);

	private static final String POPUP_TAG = "Popup";

	/**
	 * Null until initialize or use runs, and shared by every caller in the process.
	 */
	private static Popup _popup = null;

	public static void initializeErrorPopup(String message) {
		// Error and notice popups pass a null negative button, so they show only OK.
		initialize(App.AppContext.getString(R.string.Error), message, null, App.AppContext.getString(R.string.OK));
	}

	public static void initializeNoticePopup(String message) {
		initialize(App.AppContext.getString(R.string.Notice), message, null, App.AppContext.getString(R.string.OK));
	}

	public static void initialize(String title, String message, String negativeButtonText, String positiveButtonText) {
		_popup = Popup.newInstance(title, message, negativeButtonText, positiveButtonText);
	}

	public static void initialize(String title, ArrayList<String> items) {
		_popup = Popup.newInstance(title, items);
	}

	public static void initialize(String title, Cursor cursor, int nameColumnIndex, String negativeButtonText, String positiveButtonText, String neutralButtonText, DialogInterface.OnClickListener onClickListener) {
		// This overload builds its items from the given cursor column rather than from a list.
		_popup = Popup.newInstance(title, nameColumnIndex, negativeButtonText, positiveButtonText, neutralButtonText);
		_popup.setCursor(cursor);
		_popup.setOnClickListener(onClickListener);
	}

	public static void initialize(String title, ArrayList<String> items, int checkedItemIndex, String negativeButtonText, String positiveButtonText, DialogInterface.OnClickListener onClickListener) {
		_popup = Popup.newInstance(title, items, checkedItemIndex, negativeButtonText, positiveButtonText);
		_popup.setOnClickListener(onClickListener);
	}

	public static void initialize(String title, ArrayList<String> names, boolean[] checkedValues, String negativeButtonText, String positiveButtonText, DialogInterface.OnMultiChoiceClickListener onMultiChoiceClickListener) {
		_popup = Popup.newInstance(title, names, checkedValues, negativeButtonText, positiveButtonText);
		_popup.setOnMultiChoiceClickListener(onMultiChoiceClickListener);
	}

	public static boolean isInitialized(Popup popup) {
		// Reference equality; it is also true when both are null, before anything is initialized.
		return popup == _popup;
	}

	public static void use(Popup popup) {
		_popup = popup;
	}

	public static void addOnDismissListenerForFullRefresh(final HandlesProgress progressHandler, final HandlesError errorHandler) {

		// The listener runs on any dismissal, whichever button was pressed.
		DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// delete local copy of data
				FileUtil.deleteSavedPracticeDataFile();
				FileUtil.deleteSavedClientDataFile();

				// The load-data status is reset first so the task can be submitted again in this
				// session.
				Task.clearStatusIfCompletedThisSession(Task.Name.LOAD_DATA);

				Task loadDataTask = Task.getTask(Task.Name.LOAD_DATA);

				// Progress is shown and old errors are cleared before the task is submitted.
				progressHandler.showProgressView(loadDataTask.getProgressTitle());
				errorHandler.clearError();

				BackgroundTaskRunner.submitTask(loadDataTask);
			}
		};

		_popup.addOnDismissListener(onDismissListener);
	}

	public static void show(FragmentActivity fragmentActivity) {
		String message = _popup.getMessage();
		// Items appear in the log line only when non-null; empty message and button texts are left
		// out.
		String items = _popup.getItems();
		String negativeButtonText = _popup.getNegativeButtonText();
		String positiveButtonText = _popup.getPositiveButtonText();
		LogUtil.logInformation(TAG, "Displaying popup, title='" + _popup.getTitle() + "'"
				+ (!TextUtils.isEmpty(message) ? ", message='" + message + "'" : "")
				+ (items != null ? ", items=" + items : "")
				+ (!TextUtils.isEmpty(negativeButtonText) ? ", negative button='" + negativeButtonText + "'" : "")
				+ (!TextUtils.isEmpty(positiveButtonText) ? ", positive button='" + positiveButtonText + "'" : ""));
		// Every popup uses one tag, so the fragment manager only tells them apart by instance.
		_popup.show(fragmentActivity.getSupportFragmentManager(), POPUP_TAG);
	}

	public static void addOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
		_popup.addOnDismissListener(onDismissListener);
	}

	public static String getDialogSelectedItem() {
		return _popup.DialogSelectedItem;
	}

	public static boolean isResponsePositive() {
		return _popup.isResponsePositive();
	}

	public static boolean isResponseNegative() {
		return _popup.isResponseNegative();
	}

	public static void setMessage(String newMessage) {
		_popup.setMessage(newMessage);
	}

	public static void dismiss() {
		// Safe to call before any popup is initialized.
		if (_popup != null) {
			_popup.dismiss();
		}
	}

	public static boolean isShowing() {
		return _popup != null && _popup.isShowing();
	}
}
