/*
 * Drives what happens when a question's photo or document thumbnail is tapped. photoTouched builds
 * an options popup from the answer's state (document comment, client photo, thumbnail) and the
 * read-only and signed-off flags. Its dismiss listener routes the chosen label to taking or
 * viewing a photo, opening a document, or a second confirm popup whose own listener deletes the
 * answer, resets the thumbnail and marks the screen dirty. Both popups are kept in fields and
 * carry entity IDs in a Bundle, so after the activity is recreated
 * addOnDismissListenerIfPopupIsShowing can find the shown popup by tag, reload the objects and
 * reattach the matching listener.
 */
package com.ixdaren.mobileehr.utilities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.app.ViewPhotoActivity;
import com.ixdaren.mobileehr.common.HandlesDirtyState;
import com.ixdaren.mobileehr.common.HandlesError;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.components.Popup;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Question;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class PhotoHandler {
	private final String TAG = LogUtil.makeTag(getClass());

	/**
	 * The options popup last shown or found by tag; its listener reads DialogSelectedItem from
	 * this field, so the field must hold the instance the listener was added to.
	 */
	private Popup _photoOptionsPopup;
	/**
	 * Used both to show the popup and to find it again with findFragmentByTag, so both uses must
	 * share this value.
	 */
	private final String PHOTO_OPTIONS_POPUP_TAG = "PhotoOptionsPopup DialogFragment";
	private Popup _deleteConfirmPopup;
	private final String DELETE_CONFIRM_POPUP_TAG = "DeleteConfirmPopup DialogFragment";

	/**
	 * Held weakly so this handler does not keep the dirty-state owner alive; it is checked for
	 * null before use when a delete completes.
	 */
	private final WeakReference<HandlesDirtyState> _dirtyStateHandler;
	private final HandlesError _errorHandler;

	/**
	 * Bundle keys stored on each popup so the restore path can rebuild the listener's arguments
	 * from IDs alone.
	 */
	private static class EXTRA {
		static final String QuestionID = "QuestionID";
		static final String PhotoAnswerGroupID = "PhotoAnswerGroupID";
		static final String PhotoAnswerID = "PhotoAnswerID";
		static final String IsReadOnlyTab = "IsReadOnlyTab";
	}

	/**
	 * Resolved once per handler; selected labels are matched with equals against this and the
	 * other string resources, so options and comparisons must use the same strings.
	 */
	private final String CANCEL_ACTION = App.AppContext.getString(R.string.Cancel);

	public PhotoHandler(HandlesDirtyState dirtyStateHandler, HandlesError errorHandler) {
		_dirtyStateHandler = new WeakReference<>(dirtyStateHandler);
		_errorHandler = errorHandler;
	}

	// region photoTouched() and methods called by it

	void photoTouched(final ImageButton thumbnailButton,
	                  final Question question,
	                  AnswerGroup photoAnswerGroup,
	                  boolean isReadOnlyTab) {

		// Any exception, including the null-question check, is caught below and reported through
		// the error handler instead of propagating to the click caller.
		try {
			if (App.LogToConsole)
				Log.d(TAG, "photoTouched()");

			_errorHandler.clearError();

			if (question == null) {
				throw new IllegalArgumentException("question cannot be null");
			}

			// if the photoAnswerGroup wasn't passed in, find it and pass it to the methods it is used in
			final AnswerGroup photoAnswerGroup1 = photoAnswerGroup != null ? photoAnswerGroup
					: QuestionUtility.getAnswerGroup(question.questionGroupObj.groupName, null);

			// get Activity that contains the thumbnailButton - it will be used later for certain methods
			final FragmentActivity activity = (FragmentActivity) thumbnailButton.getContext();

			// find the photo answer
			final Answer photoAnswer = QuestionUtility.getAnswerForQuestion(question, photoAnswerGroup1);     // will be null if the answer was not added

			// Signed-off status is only known through an existing answer; with no answer the photo
			// counts as not signed off.
			boolean isSignedOff = photoAnswer != null && QuestionUtility.isSignedOff(photoAnswer.answerGroupObj);

			// At most two options are added before Cancel, hence capacity 3.
			final ArrayList<String> photoOptions = new ArrayList<>(3);

			// A non-empty comment marks the answer as a document: View is always offered, and
			// Remove only when the form is neither signed off nor read-only.
			if (photoAnswer != null && !TextUtils.isEmpty(photoAnswer.getComment())) {
				photoOptions.add(App.AppContext.getString(R.string.View_Document));
				if (!isSignedOff && !isReadOnlyTab) {
					photoOptions.add(App.AppContext.getString(R.string.Remove_Document));
				}
			} else if (photoAnswer != null && photoAnswer.questionObj.questionName.equals("clientPhoto")
					&& !TextUtils.isEmpty(App.CurrentClient.getClientPhoto())) {
				// When the client already has a photo, a read-only tab can only view it, while an
				// editable one can only retake it; no delete option is offered here.
				if (isReadOnlyTab) {
					photoOptions.add(App.AppContext.getString(R.string.View_Photo));
				} else {
					photoOptions.add(App.AppContext.getString(R.string.Take_Photo));
				}
			} else if (photoAnswer != null && !TextUtils.isEmpty(photoAnswer.getThumbNailImage())) {
				photoOptions.add(App.AppContext.getString(R.string.View_Photo));
				// Signed-off counts as read-only from here on, so the flag stored in the extras
				// and captured by the listener opens the viewer read-only.
				if (isSignedOff || isReadOnlyTab) {
					isReadOnlyTab = true;
				} else {
					photoOptions.add(App.AppContext.getString(R.string.Delete_Photo));
				}
			} else if (!isSignedOff && !isReadOnlyTab) {
				// With no photo yet, Take Photo is the only option, and only on an editable,
				// unsigned form.
				photoOptions.add(App.AppContext.getString(R.string.Take_Photo));
			}

			// Nothing to offer, e.g. a signed-off form with no photo, so no popup is shown at all.
			if (photoOptions.size() == 0) {
				return;
			}

			photoOptions.add(CANCEL_ACTION);

			String title = App.AppContext.getString(R.string.Photo_Options);

			// Only IDs are saved; group and answer keys are omitted when those are null, and the
			// restore path then leaves them null too.
			final Bundle extras = new Bundle();
			extras.putLong(EXTRA.QuestionID, question.uniqueID);
			if (photoAnswerGroup1 != null)
				extras.putLong(EXTRA.PhotoAnswerGroupID, photoAnswerGroup1.uniqueID);
			if (photoAnswer != null)
				extras.putLong(EXTRA.PhotoAnswerID, photoAnswer.uniqueID);
			extras.putBoolean(EXTRA.IsReadOnlyTab, isReadOnlyTab);

			_photoOptionsPopup = Popup.newInstance(title, photoOptions, extras);

			// This listener captures the live objects; the extras are only needed if the popup
			// outlives this handler.
			_photoOptionsPopup.addOnDismissListener(photoOptionsPopup_OnDismissListener(question, photoAnswerGroup1, photoAnswer, isReadOnlyTab, activity, thumbnailButton));

			FragmentManager fragmentManager = activity.getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			// A stale popup under the same tag is removed in the same transaction that shows the
			// new one, so two option popups never stack.
			DialogFragment dialogFragment = (DialogFragment) fragmentManager.findFragmentByTag(PHOTO_OPTIONS_POPUP_TAG);
			if (dialogFragment != null) {
				ft.remove(dialogFragment);
				if (App.LogToConsole)
					Log.w(TAG, "photoTouched(): Warning - removing old " + PHOTO_OPTIONS_POPUP_TAG);
			}
			// show(ft, tag) adds the dialog to this transaction and commits it, so the removal and
			// the show land on the back stack as one entry.
			ft.addToBackStack(null);

			LogUtil.logInformation(TAG, "photoTouched(): Displaying popup, title='" + title + "', names=" + photoOptions);
			_photoOptionsPopup.show(ft, PHOTO_OPTIONS_POPUP_TAG);
		} catch (Exception ex) {
			_errorHandler.handleError("an error occurred handling photo touched event", ex, TAG, "photoTouched()");
		}
	}

	/**
	 * Shared by photoTouched and the restore path, so both dispatch a selection the same way.
	 */
	private DialogInterface.OnDismissListener photoOptionsPopup_OnDismissListener(
			final Question question,
			final AnswerGroup photoAnswerGroup1,
			final Answer photoAnswer,
			final boolean isReadOnlyTab,
			final FragmentActivity activity,
			final ImageButton thumbnailButton) {

		return new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// A dismissal with no selected item, such as back or a touch outside, is handled
				// as Cancel.
				String photoAction = CANCEL_ACTION;
				if (_photoOptionsPopup.DialogSelectedItem != null) {
					photoAction = _photoOptionsPopup.DialogSelectedItem;
				}
				handlePhotoAction(photoAction, question, photoAnswerGroup1, photoAnswer, isReadOnlyTab, activity, thumbnailButton);
			}
		};
	}

	private void handlePhotoAction(
			final String photoAction,
			final Question question,
			final AnswerGroup photoAnswerGroup1,
			final Answer photoAnswer,
			boolean isReadOnlyTab,
			final FragmentActivity activity,
			final ImageButton thumbnailButton) {

		try {

			if (photoAction == null) {
				LogUtil.logError(TAG, "handlePhotoAction(): Error - action is null");
				return;
			}

			if (App.LogToConsole)
				Log.d(TAG, "handlePhotoAction(): action=" + photoAction);

			// Pending changes are saved before any branch runs, including Cancel.
			DataLayerHelper.saveContext();
			// Dispatch is by the visible label, so each branch must match the string resource used
			// when the option list was built.
			if (photoAction.equals(App.AppContext.getString(R.string.Take_Photo))) {
				LogUtil.logInformation(TAG, "take photo pressed");
				_errorHandler.clearError();
				App.gotoTakePhotoActivity(activity, question, photoAnswerGroup1);
			} else if (photoAction.equals(App.AppContext.getString(R.string.View_Photo))) {
				LogUtil.logInformation(TAG, "view photo pressed");
				gotoViewPhotoActivity(question, photoAnswerGroup1, isReadOnlyTab, activity);
			} else if (photoAction.equals(App.AppContext.getString(R.string.Delete_Photo))) {
				LogUtil.logInformation(TAG, "delete photo pressed");
				// photoAnswer is non-null here because Delete Photo is only offered when an answer
				// with a thumbnail exists.
				showDeleteConfirmPopup("Delete \"" + question.text + "\" photo?",
						App.AppContext.getString(R.string.Delete_Photo),
						question, photoAnswer, thumbnailButton, activity);
			} else if (photoAction.equals(App.AppContext.getString(R.string.Remove_Document))) {
				LogUtil.logInformation(TAG, "remove document pressed");
				// The client photo question gets a fixed display name instead of its question
				// text.
				showDeleteConfirmPopup("Delete \"" + (question.questionName.equals("clientPhoto") ? "Client Photo" : question.text) + "\" document?",
						App.AppContext.getString(R.string.Delete_Document),
						question, photoAnswer, thumbnailButton, activity);
			} else if (photoAction.equals(App.AppContext.getString(R.string.View_Document))) {
				LogUtil.logInformation(TAG, "view document pressed");
				showDocument(photoAnswerGroup1, photoAnswer, activity);
			} else if (photoAction.equals(CANCEL_ACTION)) {
				LogUtil.logInformation(TAG, "cancel pressed");
			}

		} catch (Exception ex) {
			_errorHandler.handleError("an error occurred processing alert dialog", ex, TAG, "handlePhotoAction()");
		}
	}

	/**
	 * Shows popup confirming the delete action.  If user confirms, photo or document is deleted
	 *
	 * @param message            Message to display on popup
	 * @param photoButtonCaption Text to display on positive button
	 * @param photoAnswer        Photo to delete if user confirms
	 */
	private void showDeleteConfirmPopup(final String message, final String photoButtonCaption, final Question question, final Answer photoAnswer, final ImageButton thumbnailButton, final FragmentActivity activity) {

		// photoAnswer must be non-null because its ID is read at once; both callers reach this
		// only through options that require an answer.
		final Bundle extras = new Bundle();
		extras.putLong(EXTRA.QuestionID, question.uniqueID);
		extras.putLong(EXTRA.PhotoAnswerID, photoAnswer.uniqueID);

		// No title; the negative button is always Cancel and the positive button carries the given
		// caption.
		_deleteConfirmPopup = Popup.newInstance(null, message, App.AppContext.getString(R.string.Cancel), photoButtonCaption, extras);

		_deleteConfirmPopup.addOnDismissListener(deleteConfirmPopup_OnDismissListener(question, photoAnswer, thumbnailButton));

		LogUtil.logInformation(TAG, "showDeleteConfirmPopup(): Displaying delete confirm popup with message='" + message + "'");
		// Unlike the options popup, this one is shown straight through the manager, with no
		// stale-tag removal and no back-stack entry.
		_deleteConfirmPopup.show(activity.getSupportFragmentManager(), DELETE_CONFIRM_POPUP_TAG);
	}

	private DialogInterface.OnDismissListener deleteConfirmPopup_OnDismissListener(
			final Question question,
			final Answer photoAnswer,
			final ImageButton thumbnailButton) {

		return new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// itemType only changes log and error wording; any question not named "document"
				// is reported as a photo.
				final String itemType = question != null && question.questionName.equals("document") ? "document" : "photo";

				try {
					// Only the positive button deletes; every other way of dismissing is logged as
					// a cancel.
					if (_deleteConfirmPopup.isResponsePositive()) {
						LogUtil.logInformation(TAG, "onDismiss(): delete " + itemType + " confirmed by user");
						// Pending edits are saved before the delete, and the delete is saved again
						// after it, so each step is committed on its own.
						DataLayerHelper.saveContext();
						if (photoAnswer == null) {
							LogUtil.logError(TAG, "onDismiss(): Error - photoAnswer is null - nothing to delete");
						} else {
							// A client photo is also cleared on the client, so a later tap stops
							// taking the client-photo branch of the option list.
							if (photoAnswer.questionObj.questionName.equals("clientPhoto")
									&& !TextUtils.isEmpty(App.CurrentClient.getClientPhoto())) {
								App.CurrentClient.setClientPhoto(null);
							}
							LogUtil.logInformation(TAG, String.format(Locale.US, "deleting %s %s %s", itemType, photoAnswer.questionObj.questionName, photoAnswer.uniqueID));
							ManagedObjectUtil.deleteAnswer(photoAnswer);
							DataLayerHelper.saveContext();
						}

						// The thumbnail is reset to the choose-document drawable even when there
						// was no answer to delete.
						thumbnailButton.setImageResource(UIHelper.getChooseDocumentDrawable(question));
						thumbnailButton.setScaleType(ImageView.ScaleType.FIT_XY);

						HandlesDirtyState dirtyStateHandler = _dirtyStateHandler.get();
						if (dirtyStateHandler != null) {
							dirtyStateHandler.setDirtyState(true);
						}
					} else {
						LogUtil.logInformation(TAG, "onDismiss(): delete " + itemType + " canceled by user");
					}
				} catch (Exception ex) {
					_errorHandler.handleError("an error occurred processing delete " + itemType + " dialog", ex, TAG, "onDismiss()");
				}
			}
		};
	}

	/**
	 * The answer is looked up again from the question and group rather than passed in, then its
	 * image URL is normalised and reduced to a filename for the viewer.
	 */
	private void gotoViewPhotoActivity(Question question, AnswerGroup photoAnswerGroup, boolean isReadOnlyTab, FragmentActivity activity) {
		if (App.LogToConsole)
			Log.d(TAG, "gotoViewPhotoActivity()");

		DataLayerHelper.saveNextLoginActivity("MainActivity");

		Answer photoAnswer = QuestionUtility.getAnswerForQuestion(question, photoAnswerGroup);
		String imageUrl = QuestionUtility.getImageURLForAnswer(photoAnswer);
		String fileUrl = URLHelper.fixImageURL(imageUrl);
		String filename = URLHelper.getFilenameFromURL(fileUrl);

		Intent intent = new Intent(activity, ViewPhotoActivity.class);
		intent.putExtra("com.ixdaren.mobileehr.IntentExtra.Filename", filename);
		intent.putExtra("com.ixdaren.mobileehr.IntentExtra.IsReadOnly", isReadOnlyTab);
		intent.putExtra("com.ixdaren.mobileehr.IntentExtra.GroupName", question.questionGroupObj.groupName);
		intent.putExtra("com.ixdaren.mobileehr.IntentExtra.QuestionName", question.questionName);
		// The group ID extra is omitted when no group is known, so the viewer gets only the group
		// and question names.
		if (photoAnswerGroup != null) {
			intent.putExtra("com.ixdaren.mobileehr.IntentExtra.AnswerGroupID", photoAnswerGroup.uniqueID);
		}
		activity.startActivity(intent);
	}

	/**
	 * If the group has no "pdfData" answer, the photo answer's comment is parsed as another answer
	 * group's ID and that group is opened instead; e.g. a comment of "42" opens group 42. A
	 * comment that does not parse keeps the original group.
	 */
	private void showDocument(AnswerGroup photoAnswerGroup, Answer photoAnswer, FragmentActivity activity) {
		if (photoAnswerGroup == null)
			throw new IllegalArgumentException("photoAnswerGroup is null");

		// photoAnswer is dereferenced here; it is non-null because View Document is only offered
		// for an answer with a comment.
		LogUtil.logInformation(TAG, "showDocument(): " + photoAnswerGroup.uniqueID + ", " + photoAnswer.questionObj.questionName + ", " + photoAnswer.uniqueID);
		Answer pdfData = QuestionUtility.getAnswerForQuestionName("pdfData", photoAnswerGroup, photoAnswerGroup.questionGroupObj.groupName);
		if (pdfData == null && !TextUtils.isEmpty(photoAnswer.getComment())) {
			Long photoAnswerGroupID = JavaUtil.tryParseLong(photoAnswer.getComment());
			if (photoAnswerGroupID != null) {
				photoAnswerGroup = QuestionUtility.getAnswerGroupByID(photoAnswerGroupID);
			}
		}
		_errorHandler.clearError();
		App.gotoEditPDFActivity(activity, photoAnswerGroup);
	}
	// endregion

	// region addOnDismissListenerIfPopupIsShowing() and methods called by it

	void addOnDismissListenerIfPopupIsShowing(FragmentActivity fragmentActivity) {
		// Meant to be called after the activity is recreated, when a popup shown earlier may still
		// be on screen without a working listener.
		try {
			// Restores only when this handler holds neither popup, as with a fresh instance;
			// otherwise it just logs a warning.
			if (_photoOptionsPopup == null && _deleteConfirmPopup == null) {
				FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
				_photoOptionsPopup = (Popup) fragmentManager.findFragmentByTag(PHOTO_OPTIONS_POPUP_TAG);
				_deleteConfirmPopup = (Popup) fragmentManager.findFragmentByTag(DELETE_CONFIRM_POPUP_TAG);
				if (_photoOptionsPopup == null && _deleteConfirmPopup == null) {
					return;
				}

				// Only one listener is reattached; when both popups are found, the options popup
				// wins and the confirm popup is left without one.
				if (_photoOptionsPopup != null) {
					addOnDismissListenerToPhotoOptionsPopup(fragmentActivity);
				} else {
					addOnDismissListenerToDeleteConfirmPopup(fragmentActivity);
				}
			} else {
				LogUtil.logWarning(TAG, "addOnDismissListenerIfPopupIsShowing(): Warning - Call not expected when _photoOptionsPopup and/or _deleteConfirmPopup is not null");
			}
		} catch (Exception ex) {
			_errorHandler.handleError("Error preparing PhotoHandler popup - " + ex.getMessage(), ex, TAG, "addOnDismissListenerIfPopupIsShowing()");
		}
	}

	/**
	 * Old listeners are cleared first so listeners capturing the previous activity and button do
	 * not also run on dismissal.
	 */
	private void addOnDismissListenerToPhotoOptionsPopup(FragmentActivity fragmentActivity) {
		_photoOptionsPopup.clearOnDismissListeners();

		Bundle extras = _photoOptionsPopup.getExtras();
		Question question = null;
		ImageButton thumbnailButton = null;
		AnswerGroup photoAnswerGroup1 = null;
		Answer photoAnswer = null;
		boolean isReadOnlyTab = false;
		// Missing extras leave the defaults: null objects and an editable tab.
		if (extras != null) {
			if (extras.containsKey(EXTRA.QuestionID)) {
				long questionID = extras.getLong(EXTRA.QuestionID);
				question = QuestionUtility.getQuestionByID(questionID);
				// get the thumbnailButton
				View decorView = fragmentActivity.getWindow().peekDecorView();
				if (decorView != null) {
					// The button is located by a view tag equal to the question ID, so thumbnail
					// buttons must be tagged with their question's ID as a Long.
					thumbnailButton = decorView.findViewWithTag(questionID);
				} else {
					// The exception reaches the caller's catch block and is reported through the
					// error handler.
					throw new MEHRException("Could not find thumbnailButton - DecorView is null");
				}
			}
			if (extras.containsKey(EXTRA.PhotoAnswerGroupID)) {
				photoAnswerGroup1 = QuestionUtility.getAnswerGroupByID(extras.getLong(EXTRA.PhotoAnswerGroupID));
			}
			if (extras.containsKey(EXTRA.PhotoAnswerID))
				photoAnswer = QuestionUtility.getAnswerByID(extras.getLong(EXTRA.PhotoAnswerID));
			if (extras.containsKey(EXTRA.IsReadOnlyTab))
				isReadOnlyTab = extras.getBoolean(EXTRA.IsReadOnlyTab);
		}
		if (App.LogToConsole)
			Log.d(TAG, "addOnDismissListenerToPhotoOptionsPopup(): Adding OnDismissListener to " + _photoOptionsPopup);

		_photoOptionsPopup.addOnDismissListener(photoOptionsPopup_OnDismissListener(question, photoAnswerGroup1, photoAnswer, isReadOnlyTab, fragmentActivity, thumbnailButton));
	}

	/**
	 * Rebuilds the confirm popup's listener from its extras, which carry only the question and
	 * answer IDs.
	 */
	private void addOnDismissListenerToDeleteConfirmPopup(FragmentActivity fragmentActivity) {
		_deleteConfirmPopup.clearOnDismissListeners();

		ImageButton thumbnailButton = null;
		Question question = null;
		Answer photoAnswer = null;
		Bundle extras = _deleteConfirmPopup.getExtras();
		if (extras != null) {
			if (extras.containsKey(EXTRA.QuestionID)) {
				long questionID = extras.getLong(EXTRA.QuestionID);
				question = QuestionUtility.getQuestionByID(questionID);
				// get the thumbnailButton
				View decorView = fragmentActivity.getWindow().peekDecorView();
				if (decorView != null) {
					thumbnailButton = decorView.findViewWithTag(questionID);
				} else {
					throw new MEHRException("Could not find thumbnailButton - DecorView is null");
				}
			}
			if (extras.containsKey(EXTRA.PhotoAnswerID))
				photoAnswer = QuestionUtility.getAnswerByID(extras.getLong(EXTRA.PhotoAnswerID));
		}

		if (App.LogToConsole)
			Log.d(TAG, "addOnDismissListenerToDeleteConfirmPopup(): Adding OnDismissListener to " + _deleteConfirmPopup);

		_deleteConfirmPopup.addOnDismissListener(deleteConfirmPopup_OnDismissListener(question, photoAnswer, thumbnailButton));
	}

	// endregion

}
