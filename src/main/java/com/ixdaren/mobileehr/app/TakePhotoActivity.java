/*
 * Lets the user capture a photo for one question's answer by handing off to an external camera
 * app, then stores a thumbnail-sized PNG of it. onCreate resolves the Question and AnswerGroup
 * from intent extras, shows any image already on the answer, and wires the button.
 * takePicturePressed deletes the shared temp photo file from FileUtil and launches the camera with
 * a FileProvider URI for it. onActivityResult reads that same temp file back, saves a PNG named
 * from the practice ID and a unique ID, and writes its URL to the question's saveToLocation or
 * onto the Answer. It then saves the data layer and closes. The Realm opened in onCreate is closed
 * in onDestroy.
 */
package com.ixdaren.mobileehr.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.components.ChatIconDrawable;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.utilities.ActivityUtil;
import com.ixdaren.mobileehr.utilities.ChatUtil;
import com.ixdaren.mobileehr.utilities.DeviceUtil;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.ImageUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.PopupManager;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import com.ixdaren.mobileehr.utilities.SessionUtil;
import com.ixdaren.mobileehr.utilities.UIHelper;
import com.ixdaren.mobileehr.utilities.URLHelper;

import io.realm.Realm;

import java.io.File;

/**
 * Page for creating a photo from the camera on the current device.
 */
public class TakePhotoActivity extends AppCompatActivity {
	private final String TAG = LogUtil.makeTag(getClass());
	/**
	 * Lets anonymous listeners, such as the dismiss listener in onResume, refer to this activity.
	 */
	private final AppCompatActivity _thisActivity = this;
	private ChatIconDrawable _chatIcon;

	/**
	 * Opened in onCreate, used to build the chat icon, and closed in onDestroy.
	 */
	private Realm	_realm;
	/**
	 * True when the question is named "clientPhoto". It turns on the bottom text and is passed to
	 * transformImageIfNeeded when the capture is processed.
	 */
	private boolean _isClientPhoto;
	private Question _question;
	private AnswerGroup _answerGroup;

	/**
	 * Request code checked in onActivityResult to pick out results of the camera intent launched
	 * in takePicturePressed.
	 */
	private static final int REQUEST_IMAGE_CAPTURE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.logInformation(MWLogSubType.Activity, TAG, "onCreate()");
		try
		{
			_realm		 = Realm.getDefaultInstance();
			LogUtil.logAppState(TAG, "onCreate()", this);

			setContentView(R.layout.activity_take_photo);
			// On an invalid session the user is sent to login and none of the init steps run, so
			// _question and _answerGroup stay null.
			if (!SessionUtil.isValidSession())
				App.gotoLoginActivity(this);
			else
			{
				// Must come first, because initImageView and the clientPhoto check below read
				// _question and _answerGroup.
				getDataPassedFromParentActivity();

				initBackground();
				initToolbar();
				initImageView();
				initTakePictureButton();
				_isClientPhoto = _question.questionName.equals("clientPhoto");
				if (_isClientPhoto)
				{
					showBottomText();
				}
			}
		}
		catch (Exception ex)
		{
			// A setup failure is only logged; the activity stays open with whatever was
			// initialized before it.
			LogUtil.logException(TAG, "onCreate(): Error - " + ex.getMessage(),ex);
		}
	}

	/**
	 * An AnswerGroupID of -1 is the default when the extra is absent; in that case the group is
	 * looked up by group name instead of by ID.
	 */
	private void getDataPassedFromParentActivity()
	{
		Intent intent = getIntent();
		String groupName = intent.getStringExtra("com.ixdaren.mobileehr.IntentExtra.GroupName");
		_question = QuestionUtility.getQuestionByName(intent.getStringExtra("com.ixdaren.mobileehr.IntentExtra.QuestionName"), groupName);
		long answerGroupID = intent.getLongExtra("com.ixdaren.mobileehr.IntentExtra.AnswerGroupID", -1);
		if (answerGroupID != -1)
			_answerGroup = QuestionUtility.getAnswerGroupByID(answerGroupID);
		else
			_answerGroup = QuestionUtility.getAnswerGroup(groupName, null);
	}

	private void initBackground()
	{
		UIHelper.resizeViewToScreenSize(R.id.TakePhoto_background_imageView, this, false);
		UIHelper.loadScaledDownBackgroundImage(this, R.id.TakePhoto_background_imageView, R.drawable.takePhotoBackground);
	}

	private void initToolbar()
	{
		UIHelper.useToolbarAsActionBar(this);
		UIHelper.setToolbarTitle(this);
		Toolbar toolbar = findViewById(R.id.toolbar);
		ActivityUtil.addHomeNavButtonToToolbar(toolbar, this);

		if (App.isChatEnabled())
		{
			_chatIcon = ChatUtil.initChatIcon(getResources(), _realm); 
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try
		{
			LogUtil.logInformation(MWLogSubType.Activity, TAG, "onCreateOptionsMenu(): isFinishing() = " + isFinishing());
			// A finishing activity gets no menu.
			if(isFinishing()){
				return false;
			}
			super.onCreateOptionsMenu(menu);

			if (App.isChatEnabled())
			{
				// Added without an item ID, so onOptionsItemSelected recognizes it by its title.
				MenuItem chat = menu.add(R.string.action_chat);
				chat.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				chat.setIcon(_chatIcon);
			}

			return true;
		}
		catch (Exception ex)
		{
			LogUtil.logException(TAG, "onCreateOptionsMenu(): ERROR - " + ex.getMessage(), ex);
			return false;
		}
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		try
		{
			LogUtil.logInformation(TAG, "onOptionsItemSelected(): item title=" + item.getTitle() + ", Id=" + item.getItemId());
			if (item.getTitle().toString().equals(getString(R.string.action_chat)))
			{
				App.gotoChatActivity(this);
				// finish() removes this page, so it is not returned to from the chat screen.
				finish();
			}

			return super.onOptionsItemSelected(item);
		}
		catch (Exception ex)
		{
			LogUtil.logException(TAG, "onOptionsItemSelected(): ERROR - " + ex.getMessage(), ex);
			return false;
		}
	}

	private void initImageView()
	{
		ImageView imageView = findViewById(R.id.TakePhoto_imageView);
		// Must run before the bitmap is decoded, because the decode below uses the possibly
		// reduced layout width and height.
		reduceImageViewSizeIfNeeded(imageView);

		Answer answer = QuestionUtility.getAnswerForQuestion(_question, _answerGroup);
		// With no answer, or an answer with no image URL, the view is left empty.
		if (answer == null)
			return;

		String imageURL = QuestionUtility.getImageURLForAnswer(answer);
		if (TextUtils.isEmpty(imageURL))
			return;

		String filename = URLHelper.getFilenameFromURL(imageURL);	// what if optimized version was requested?
		ViewGroup.LayoutParams params = imageView.getLayoutParams();

		// Decodes at the ImageView's layout size rather than at the file's full size.
		Bitmap bitmap = ImageUtil.getBitmapFromFile(filename, params.width, params.height);
		imageView.setImageBitmap(bitmap);
	}

	private void reduceImageViewSizeIfNeeded(ImageView imageView)
	{
		// limit the ImageView size when screen height is less than 420.
		float deviceHeightDip			= DeviceUtil.getAppScreenHeightInDip(this);
		// Screens shorter than 420 dip shrink the view to 65%. For example, a 400 dip screen turns
		// a 300x300 view into 195x195.
		float maxDeviceHeightForReduce	= 420;
		if (deviceHeightDip < maxDeviceHeightForReduce)
		{
			ViewGroup.LayoutParams params = imageView.getLayoutParams();
			if (params != null)
			{
				// The compound assignment casts the float product back to int, which truncates:
				// 301 * 0.65 = 195.65 becomes 195.
				params.width  *= 0.65f;
				params.height *= 0.65f;
			}
			else
			{
				LogUtil.logWarning(TAG, "reduceImageViewSizeIfNeeded: Warning - layoutParams are null for ImageView in TakePhotoActivity");
			}
		}
	}


	/**
	 *  Wire up the click handler for the TakePicture button.
	 */
	private void initTakePictureButton()
	{
		Button button = findViewById(R.id.TakePhoto_button);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				takePicturePressed();
			}

		});
	}

	/**
	 *  display additional text under the "Take Photo" button when asking for the Client's photo. 
	 */
	private void showBottomText()
	{
		TextView textView = findViewById(R.id.TakePhoto_bottom_textView);
		// Only ever made visible here; nothing in this class hides it again.
		textView.setVisibility(View.VISIBLE);
	}

	@Override protected void onStart() {
		LogUtil.logInformation(MWLogSubType.Activity, TAG, "onStart()");
		super.onStart();
	}

	@Override protected void onRestart() {
		LogUtil.logInformation(MWLogSubType.Activity, TAG, "onRestart()");
		super.onRestart();
	}

	@Override protected void onResume() {
		LogUtil.logInformation(MWLogSubType.Activity, TAG, "onResume()");
		try
		{
			super.onResume();
			if (isFinishing())
				return;

			ChatUtil.chatSyncNeeded();
			
			// Without a camera, a popup is shown whose dismissal closes the activity, so the user
			// cannot go on.
			if (!DeviceUtil.hasCamera())
			{
				PopupManager.initialize("", getString(R.string.takePhoto_device_has_no_camera), null, getString(R.string.OK));
				PopupManager.addOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override public void onDismiss(DialogInterface dialog) {
						ActivityUtil.close(_thisActivity);
					}
				});
				PopupManager.show(_thisActivity);
			}
		}
		catch (Exception ex)
		{
			LogUtil.logException(TAG, "onResume(): ERROR - " + ex.getMessage(), ex);
		}
	}

	@Override protected void onPause() {
		LogUtil.logInformation(MWLogSubType.Activity, TAG, "onPause()");
		super.onPause();
	}

	@Override protected void onStop() {
		LogUtil.logInformation(MWLogSubType.Activity, TAG, "onStop()");
		super.onStop();
	}

	@Override protected void onDestroy() {
		LogUtil.logInformation(MWLogSubType.Activity, TAG, "onDestroy()");
		try
		{
			super.onDestroy();
			
			// Releases the chat icon's badge listener and the Realm opened in onCreate.
			if (_chatIcon != null)
				_chatIcon.clearBadgeChangeListener();

			if (_realm != null)
				_realm.close();
		}
		catch (Exception ex)
		{
			LogUtil.logException(TAG, "onDestroy(): ERROR - " + ex.getMessage(), ex);
		}
	}

	/**
	 * Launches the Camera app to take a photo.
	 */
	private void takePicturePressed()
	{
		LogUtil.logInformation(TAG, "takePicturePressed()");

		try {
			// clear the prior image (if any).
			ImageView imageView = (ImageView) findViewById(R.id.TakePhoto_imageView);
			if (imageView != null)
				imageView.setImageBitmap(null);

			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			// A null result means no installed app handles ACTION_IMAGE_CAPTURE, and starting the
			// intent would fail, so an error is shown instead.
			if (takePictureIntent.resolveActivity(getPackageManager()) == null)
			{
				LogUtil.logInformation(TAG, "takePicturePressed(): No camera app found - picture not taken.");
				displayError("No camera app found - picture not taken.");
				return;	// no camera app found - picture not taken.
			}

			// Deleting the old temp file means the exists and length checks in onActivityResult
			// reflect only this capture.
			File photoFile = FileUtil.getTempPhotoFile();
			if (photoFile.exists())
			{
				FileUtil.deleteFile(photoFile);
			}

			if (App.LogToConsole)
			{
				Log.d(TAG, "takePicturePressed(): tempPhotoFile.getAbsolutePath() =" + photoFile.getAbsolutePath());
				Log.d(TAG, "takePicturePressed(): tempPhotoFile.getCanonicalPath()=" + photoFile.getCanonicalPath());
			}
			// The camera app receives a content URI under the FileProvider authority from
			// resources, not a raw file path.
			Uri photoUri = FileProvider.getUriForFile(this, getString(R.string.fileprovider_authorities), photoFile);
			if (App.LogToConsole)
			{
				Log.d(TAG, "takePicturePressed(): photoUri = " + photoUri.toString() + ", path=" + photoUri.getPath());
			}

			// EXTRA_OUTPUT makes the camera app write the full image to this URI. The result
			// intent's data is therefore never read.
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
		} catch (Exception ex) {
			// Any failure, including the IOException getCanonicalPath can throw, is logged and
			// shown in the error view.
			LogUtil.logException(TAG, "Error occurred attempting to take a picture.", ex);
			displayError("Error occurred attempting to take a picture.  " + ex.getMessage());
		}
	}

	/**
	 * Shows the given error message in the error view.
	 */
	private void displayError(String message)
	{
		// If the layout has no error view, the message is silently dropped.
		TextView textView = findViewById(R.id.TakePhoto_error_view);
		if (textView != null)
		{
			textView.setText(message);
			textView.setVisibility(View.VISIBLE);
		}
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		LogUtil.logInformation(MWLogSubType.Activity, TAG, "onActivityResult()");

		try
		{
			super.onActivityResult(requestCode, resultCode, data);

			// Results for any other request code are ignored.
			if (requestCode == REQUEST_IMAGE_CAPTURE)
			{
				if (resultCode == RESULT_OK)
				{
					File photoFile = FileUtil.getTempPhotoFile();
					// A RESULT_OK alone is not trusted; the temp file must also exist and be
					// non-empty.
					if (!photoFile.exists())
					{
						LogUtil.logError(TAG, "onActivityResult(): Error - Camera app reported successful image capture, but photo file does not exist at " + photoFile.getAbsolutePath());
						displayError("Error - Camera app reported successful image capture, but photo file does not exist");

					}
					else if (photoFile.length() == 0)
					{
						LogUtil.logError(TAG, "onActivityResult(): Error - Photo file from camera app is empty - " + photoFile.getAbsolutePath());
						displayError("Error - Photo file from camera app is empty");
					}
					else
					{
						// The image is decoded scaled to the thumbnail dimensions, converted to
						// PNG, then transformed, with the client-photo flag deciding which
						// transform applies.
						int maxWidth  =  (int) UIHelper.getDimension(R.dimen.thumbnail_width);
						int maxHeight = (int) UIHelper.getDimension(R.dimen.thumbnail_height);
						Bitmap bitmap = ImageUtil.decodeBitmapFromFile(photoFile, maxWidth, maxHeight);
						bitmap = ImageUtil.convertBitmapToPNG(bitmap);
						bitmap = ImageUtil.transformImageIfNeeded(bitmap, photoFile, _isClientPhoto);

						Answer answer = QuestionUtility.getOrCreateAnswerForQuestion(_question, _answerGroup);
						// Thrown inside the try, so it ends up in the catch below and is shown to
						// the user as an error.
						if (answer == null)
							throw new MEHRException("Answer is null for question '" + _question.questionName + "', AnswerGroup " + _answerGroup.uniqueID);

						// By default the filename uses the answer's ID. A saveToLocation starting
						// with "Clients." uses the current client's ID instead; for example,
						// practice 12 and client 345 give "12-345.png".
						long uniqueID = answer.uniqueID;
						boolean saveToLocation = !TextUtils.isEmpty(_question.saveToLocation);
						if (saveToLocation)
						{
							if (_question.saveToLocation.startsWith("Clients."))
							{
								uniqueID  = App.CurrentClient.uniqueID;
							}
							else
								LogUtil.logWarning(TAG, "onActivityResult(): WARNING - Unexpected saveToLocation '" + _question.saveToLocation + "' for photo.  Using uniqueID from Answer in filename.");
						}

						// generate a new filename.
						String filename = App.getPracticeID() + "-" + uniqueID + ".png";
						// The name depends only on the practice and the unique ID, so
						// photographing the same answer or client again reuses the same filename.
						File savedFile = FileUtil.getFileByFilename(filename);
						FileUtil.saveBitmapToFile(bitmap, savedFile);

						// don't store the local file path, but store a path that can be stored to the DB.
						String imageURL = URLHelper.getImageURL(filename);

						if (saveToLocation)
						{
							// clear the location first, then store the new image URL there.
							QuestionUtility.setObjectAtLocation(_question.saveToLocation, "");
							QuestionUtility.setObjectAtLocation(_question.saveToLocation, imageURL);
						}
						else
						{
							// Without a saveToLocation, the URL is stored on the answer itself and
							// the answer is flagged as changed.
							answer.setThumbNailImage(imageURL);
							answer.changed = true;
						}
						// Runs for both branches, after the URL has been stored.
						DataLayerHelper.saveContext();

						// if the client data is (still) not synced to the server, then save it locally
						if (App.isUnsubmittedNewClient())
						{
							LogUtil.logInformation(TAG, "saving unsubmitted_client data to local file");
							FileUtil.savePendingDataToFile();
						}

						// Closes only on success. Every error path leaves the page open with its
						// error text, so the user can try again.
						ActivityUtil.close(this);
					}
				}
				else
				{
					// A non-OK result, such as a cancelled capture, is only logged; nothing is
					// shown to the user.
					LogUtil.logError(TAG, "onActivityResult(): Error capturing image via Camera app - Result Code = " + resultCode);
					File photoFile = FileUtil.getTempPhotoFile();
					if (App.LogToConsole)
					{
						Log.d(TAG, "onActivityResult(): tempPhotoFile.exists()=" + photoFile.exists() + ", .length()=" + photoFile.length());
					}
				}
			}
		}
		catch (Exception ex)
		{
			LogUtil.logException(TAG,"Error occurred in onActivityResult() for requestCode=" + requestCode + ", resultCode=" + resultCode, ex);
			// Errors from decoding, saving or the missing-answer exception all land here.
			displayError("Error processing the picture - " + ex.getMessage());
		}
	}
}
