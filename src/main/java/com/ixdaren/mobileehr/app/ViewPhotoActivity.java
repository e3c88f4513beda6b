/*
 * Shows a stored photo, loaded from the filename passed in the intent, and, unless opened
 * read-only, offers a menu action to replace it. It resolves the question and answer group from
 * the same intent extras TakePhotoActivity reads. That lets "take new photo" hand them to
 * App.gotoTakePhotoActivity before this page finishes. A Realm opened in onCreate backs the chat
 * icon and is closed in onDestroy.
 */
package com.ixdaren.mobileehr.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.components.ChatIconDrawable;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.utilities.ActivityUtil;
import com.ixdaren.mobileehr.utilities.ChatUtil;
import com.ixdaren.mobileehr.utilities.ImageUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import com.ixdaren.mobileehr.utilities.SessionUtil;
import com.ixdaren.mobileehr.utilities.UIHelper;

import io.realm.Realm;

public class ViewPhotoActivity extends AppCompatActivity {
	private final String TAG = LogUtil.makeTag(getClass());
	private ChatIconDrawable _chatIcon;
	private Realm   _realm;

	// Passed into activity:
	private String      _filename;
	private Question    _question;
	/**
	 * When true, the take-new-photo menu item is not added. It defaults to false when the extra is
	 * absent.
	 */
	private boolean     _isReadOnly;
	/**
	 * Passed on unchanged to TakePhotoActivity when a new photo is requested.
	 */
	private AnswerGroup _photoAnswerGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.logInformation(MWLogSubType.Activity, TAG, "onCreate()");
		try
		{
			_realm		 = Realm.getDefaultInstance();

			setContentView(R.layout.activity_view_photo);

			// Must run before initImageView, which reads _filename, and before the menu is built,
			// which reads _isReadOnly.
			getDataPassedFromParentActivity();
			initToolbar();
			initImageView();

			if (!SessionUtil.isValidSession())
				App.gotoLoginActivity(this);
		}
		catch (Exception ex)
		{
			// Setup failures are only logged; the page stays open.
			LogUtil.logException(TAG, "onCreate(): Error - " + ex.getMessage(),ex);
		}
	}

	private void getDataPassedFromParentActivity()
	{
		Intent intent = getIntent();
		_filename = intent.getStringExtra("com.ixdaren.mobileehr.IntentExtra.Filename");
		_isReadOnly = intent.getBooleanExtra("com.ixdaren.mobileehr.IntentExtra.IsReadOnly", false);

		String groupName = intent.getStringExtra("com.ixdaren.mobileehr.IntentExtra.GroupName");
		_question = QuestionUtility.getQuestionByName(intent.getStringExtra("com.ixdaren.mobileehr.IntentExtra.QuestionName"), groupName);
		// -1 is the default when no ID is passed, and it selects the lookup by group name.
		long answerGroupID = intent.getLongExtra("com.ixdaren.mobileehr.IntentExtra.AnswerGroupID", -1);
		if (answerGroupID != -1)
			_photoAnswerGroup = QuestionUtility.getAnswerGroupByID(answerGroupID);
		else
			_photoAnswerGroup = QuestionUtility.getAnswerGroup(groupName, null);
	}

	private void initToolbar()
	{
		UIHelper.useToolbarAsActionBar(this);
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
			if(isFinishing()){
				return false;
			}
			super.onCreateOptionsMenu(menu);

			if (!_isReadOnly)
			{
				// Added without an item ID, so it is matched by title in onOptionsItemSelected.
				menu.add(R.string.action_Take_New_Photo).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}

			if (App.isChatEnabled())
			{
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
			LogUtil.logInformation(TAG, "onOptionsItemSelected(): " + item.getTitle() + " was pressed, Id=" + item.getItemId());
			// Menu items are told apart by title because neither was given an ID.
			if (item.getTitle().toString().equals(getString(R.string.action_Take_New_Photo)))
			{
				App.gotoTakePhotoActivity(this, _question, _photoAnswerGroup);
				// finish() removes this viewer, so returning from TakePhotoActivity does not land
				// on the old image.
				finish();
			}
			else if (item.getTitle().toString().equals(getString(R.string.action_chat)))
			{
				App.gotoChatActivity(this);
				finish();
			}

			// Handled items still fall through to the superclass, whose result is returned.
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
		ImageView imageView = findViewById(R.id.ViewPhoto_imageView);
		// Decoded with no size limits, unlike TakePhotoActivity, which scales to the view's layout
		// size.
		imageView.setImageBitmap(ImageUtil.getBitmapFromFile(_filename));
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
			// A finishing activity skips the chat sync call.
			if (isFinishing())
				return;

			ChatUtil.chatSyncNeeded();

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
			
			// Releases the chat icon's badge listener and the Realm opened in onCreate; each is
			// null-checked because either may never have been created.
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
}
