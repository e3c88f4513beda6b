package com.ixdaren.mobileehr.tasks;

import android.app.IntentService;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWFileType;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.common.MWLogger;
import com.ixdaren.mobileehr.communications.WebServiceUtil;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.dataaccess.ManagedObjectContext;
import com.ixdaren.mobileehr.dto.TransactionEntry;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Clients;
import com.ixdaren.mobileehr.model.MWClientType;
import com.ixdaren.mobileehr.model.realm.MLog;
import com.ixdaren.mobileehr.utilities.Bool;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.JSONUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.URLHelper;

import io.realm.Realm;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"SpellCheckingInspection"})
public class BackgroundTaskRunner extends IntentService {

	/*========================================
	 * Statics
	 *========================================*/

	private final static String TAG = LogUtil.makeTag(BackgroundTaskRunner.class);


	/*========================================
	 * Enums
	 *========================================*/

	private enum FileCategory { CLIENT_FILES, DOCUMENT_TEMPLATES }

	/*========================================
	 * Load from Practice Files
	 *=======================================*/

	private boolean loadClientFromClientDataFile(JsonReader reader, ProgressHandler progressHandler, Task task, String clientIDTextOfCurrentClient) throws IOException {
		// Read Client

		String message = getString(R.string.task_load_from_practice_files_progress_Client);
		// The progress values 65, 70, 80 and 88 follow the order in which these sections are read
		// and should stay increasing.
		progressHandler.updateProgress(65, message, null);
		WebServiceUtil.getLogger().logDebug(MWLogSubType.Background, TAG, "loadClientFromClientDataFile(): " + message);

		reader.beginObject();
		// The object's first name must be "Client" before the client is constructed from the
		// reader.
		JSONUtil.readNextName(reader, "Client");
		App.CurrentClient = new Clients(reader);
		reader.endObject();

		// A true result means the caller should stop the task.
		boolean cancelTaskIfError = shouldCancelTask(task, clientIDTextOfCurrentClient, App.getSessionToken(), "loadClientFromClientDataFile()");
		return cancelTaskIfError;
	}

	private boolean loadAnswerGroupsFromClientDataFile(JsonReader reader, ProgressHandler progressHandler, File file, Task task, String clientIDTextOfCurrentClient) throws IOException {
		// Read ClientAnswerGroups

		String message = getString(R.string.task_load_from_practice_files_progress_ClientAnswerGroups);
		progressHandler.updateProgress(70, message, null);
		WebServiceUtil.getLogger().logDebug(MWLogSubType.Background, TAG, "loadAnswerGroupsFromClientDataFile(): " + message);

		loadAnswerGroupsFromDataFile(reader, progressHandler, file, "ClientAnswerGroups");

		boolean cancelTaskIfError = shouldCancelTask(task, clientIDTextOfCurrentClient, App.getSessionToken(), "loadAnswerGroupsFromClientDataFile()");
		return cancelTaskIfError;
	}

	private boolean loadAnswersFromClientDataFile(JsonReader reader, ProgressHandler progressHandler, File file, Task task, String clientIDTextOfCurrentClient, HashMap<Long, Answer> answerGroupMap) throws IOException {
		// Read ClientAnswers

		String message = getString(R.string.task_load_from_practice_files_progress_ClientAnswers);
		progressHandler.updateProgress(80, message, null);
		WebServiceUtil.getLogger().logDebug(MWLogSubType.Background, TAG, "loadAnswersFromClientDataFile(): " + message);

		loadAnswersFromDataFile(reader, progressHandler, file, "ClientAnswers", answerGroupMap);

		boolean cancelTaskIfError = shouldCancelTask(task, clientIDTextOfCurrentClient, App.getSessionToken(), "loadAnswersFromClientDataFile()");
		return cancelTaskIfError;
	}

	private boolean loadUserPreferencesFromClientDataFile(JsonReader reader, ProgressHandler progressHandler, Task task, String clientIDTextOfCurrentClient) throws IOException {
		// Read userPreferences

		String message = getString(R.string.task_load_from_practice_files_progress_UserPreferences);
		progressHandler.updateProgress(88, message, null);
		WebServiceUtil.getLogger().logDebug(MWLogSubType.Background, TAG, "loadUserPreferencesFromClientDataFile(): " + message);

		// Preferences arrive as a series of single-name objects, and the loop ends at the first
		// token that is not an object. An object with more than one name would make endObject
		// throw.
		while (reader.peek() == JsonToken.BEGIN_OBJECT) {
			reader.beginObject();
			if (reader.peek() == JsonToken.END_OBJECT) {
				LogUtil.logError(TAG, "loadUserPreferencesFromClientDataFile(): Error - empty user preference object in client data file");
				reader.endObject();
				// No values specified in pref; should probably never happen
				continue;
			}

			// Pref found with a value specified
			String prefName = reader.nextName();

			if (prefName.equals("CurrentTabName") || prefName.equals("NextLoginActivity") || prefName.equals("ChatNotificationSoundID")) {
				// The value is read only to advance the reader; it is not stored.
				reader.nextString();
			} else {
				LogUtil.logWarning(TAG, "loadUserPreferencesFromClientDataFile(): Warning - Found unexpected user preference named '" + prefName + "' in client data file - ignored");
				// Unknown preferences are skipped so the rest of the file can still be read.
				reader.skipValue();
			}
			reader.endObject();
		}

		boolean cancelTaskIfError = shouldCancelTask(task, clientIDTextOfCurrentClient, App.getSessionToken(), "loadUserPreferencesFromClientDataFile()");
		return cancelTaskIfError;
	}

	private void loadAppState() {
		App.CurrentTabName = DataLayerHelper.getCurrentTabName();

		String nextLoginActivity = DataLayerHelper.getNextLoginActivity();
		if (nextLoginActivity != null) {
			// The chat action is set only when chat is enabled. Otherwise ActionAfterLogin keeps
			// its current value.
			if (nextLoginActivity.equals("ChatActivity") && App.isChatEnabled()) {
				App.ActionAfterLogin = App.AfterLoginAction.GOTO_CHAT_ACTIVITY;
			}
		}

	}


	/*========================================
	 * Load or Create New Client
	 *========================================*/

	private void loadOrCreateNewClient(Task task, String clientIDText) throws IOException, JSONException {
		MWLogger logger = WebServiceUtil.getLogger();

		MWClientType requestedClientType = MWClientType.MWClientTypeUnspecified;
		String requestedIncomingClientsGroupName;
		// Checked in this order, so IsMLC takes priority. IsMHealthCare and the fallback keep the
		// unspecified client type and differ only in group name.
		if (App.IsMLC) {
			requestedClientType = MWClientType.MWClientTypeLactation;
			requestedIncomingClientsGroupName = "Basic Lactation";
		} else if (App.IsMDoula) {
			requestedClientType = MWClientType.MWClientTypeDoula;
			requestedIncomingClientsGroupName = "Basic Doula";
		} else if (App.IsMHealthCare) {
			requestedIncomingClientsGroupName = "Basic Healthcare";
		} else {
			requestedIncomingClientsGroupName = "Basic Information";
		}

		ProgressHandler progressHandler = new ProgressHandler(task.getProgressIntentAction(), 1);
		progressHandler.updateProgress(0, "", "");

		// Do we have new client data stored on the device? ...
		if (FileUtil.getNewClientPendingDataFile().exists()) {
			//  ... yes, try loading new client data from file

			if (!loadNewClientDataFromFile(progressHandler)) {
				// Failed to load new client data from file - upload errors so we can analyze later
				uploadMLogsAfterTaskError(task, clientIDText);
			}
		}

		// Checked before creating a client, so a cancelled task creates nothing.
		if (shouldCancelTask(task, clientIDText, App.getSessionToken(), "loadOrCreateNewClient()")) {
			return;
		}

		// Null here either because no pending file existed or because loading it failed.
		if (App.CurrentClient == null) {
			// Create new client of requested Client Type
			logger.logDebug(MWLogSubType.Background, TAG, "loadOrCreateNewClient(): Creating new client of type " + requestedClientType + ", group '" + requestedIncomingClientsGroupName + "'");
			progressHandler.updateProgressTitle(getString(R.string.progress_creating_new_client));
			App.CurrentClient = DataLayerHelper.createNewClient(requestedClientType, requestedIncomingClientsGroupName);

			// Persists the new client so that later runs load it from the pending data file.
			FileUtil.savePendingDataToFile();
		}

		// Runs whether the client was loaded from file or just created.
		DataLayerHelper.clearChangeFlags();
	}

	private boolean loadOrCreateNewClientSubtask(String clientIDText) {
		Task task = Task.getTask(Task.Name.LOAD_OR_CREATE_NEW_CLIENT);
		MWLogger logger = WebServiceUtil.getLogger();
		try {
			loadOrCreateNewClient(task, clientIDText);
		} catch (Exception e) {
			// Error loading or creating new client
			logger.logException(TAG, "loadOrCreateNewClientSubtask(): Error - " + e.getMessage(), e);
			// Every exception, including MEHRException, is reported as false rather than rethrown.
			return false;
		}
		return true;
	}

	private boolean loadNewClientDataFromFile(ProgressHandler progressHandler) throws IOException, JSONException {
		MWLogger logger = WebServiceUtil.getLogger();

		logger.logDebug(MWLogSubType.Background, TAG, "loadNewClientDataFromFile(): Loading new client data from storage");
		progressHandler.updateProgressTitle(getString(R.string.progress_loading_new_client_data));

		File file = FileUtil.getNewClientPendingDataFile();
		logger.logDebug(MWLogSubType.Background, TAG, "loadNewClientDataFromFile(): Loading data from " + file.getName() + " file at " + file.getPath());

		if (!file.exists()) {
			// New client data file does not exist
			logger.logWarning(TAG, "Warning - " + file.getName() + " file does not exist - no data loaded");
			return false;
		}

		// New client data file exists ...

		if (file.length() == 0) {
			// File exists but is empty
			logger.logWarning(TAG, "Warning - " + file.getName() + " file is empty - no data loaded!  path=" + file.getPath() + ", lastModified=" + new Date(file.lastModified()) + ", length=" + file.length());
			return false;
		}

		// File exists and is not empty - load data
		String stringFromFile = FileUtil.getStringFromFile(file);
		// A parse error here propagates to the caller, so the corrupt-file delete below is not
		// reached.
		JSONObject jsonObject = new JSONObject(stringFromFile);
		boolean success = loadNewClientAndAnswerGroupDataFromJSON(jsonObject, progressHandler);
		// Transactions and logs are loaded only when the client and answer groups loaded.
		if (success) {
			success = loadTransactionsAndLogsFromJSON(jsonObject, progressHandler);
		}
		// Deletes the pending file after a failed load so the same data is not loaded again. A
		// failed delete is only logged, and the result stays false.
		if (!success) {
			// Loading failed - blow away corrupt data file ...
			logger.logError(TAG, "loadNewClientDataFromFile()ERROR - Failed to load new client data from file " + file.getName());
			try {
				FileUtil.deleteNewClientPendingDataFile();
			} catch (Exception e) {
				logger.logException(TAG, "ERROR - Failed to delete corrupt new client data file.", e);
			}
		}

		return success;
	}

	private boolean loadNewClientAndAnswerGroupDataFromJSON(JSONObject jsonObject, ProgressHandler handler) {
		MWLogger logger = WebServiceUtil.getLogger();
		int answerGroupsLoaded = 0;
		int answersLoaded = 0;
		int totalObjectsLoaded = 1; // Start at 1 to count the client data

		try {
			JSONObject o = jsonObject.optJSONObject("Client");
			if (o == null) {
				// JSON data file does not contain a Client ...
				LogUtil.logWarning(TAG, "Warning - JSON data does not contain a client - no data loaded");
				return false;
			}

			handler.Checkpoint = SystemClock.uptimeMillis();
			App.CurrentClient = new Clients(o);

			// Load AnswerGroups and Answers ...
			JSONArray jsonAnswerGroups = jsonObject.optJSONArray("ClientAnswerGroups");
			if (jsonAnswerGroups != null) {

				// Unlike the optional lookups around it, this throws if ClientAnswerGroups is
				// present but ClientAnswers is missing, and the catch below then fails the whole
				// load.
				JSONArray jsonAnswers = jsonObject.getJSONArray("ClientAnswers");
				// Adds groups plus answers to the existing maximum, and the client is already
				// counted by totalObjectsLoaded starting at 1. For example, 3 groups and 10
				// answers leave totalObjectsLoaded at 14 after both loops.
				handler.ProgressMax += jsonAnswerGroups.length() + jsonAnswers.length();

				// Create the AnswerGroups ...
				for (int i = 0; i < jsonAnswerGroups.length(); ++i) {
					o = jsonAnswerGroups.getJSONObject(i);

					AnswerGroup answerGroup = new AnswerGroup(o);
					App.AnswerGroups.add(answerGroup);
					answerGroupsLoaded++;
					totalObjectsLoaded++;

					// Limits progress updates to one per 500 ms. Checkpoint was set to the current
					// time before the loops, so the first object always triggers an update.
					if (SystemClock.uptimeMillis() >= handler.Checkpoint) {
						handler.Checkpoint = SystemClock.uptimeMillis() + 500L;
						handler.updateProgressLoadedOrIgnored(totalObjectsLoaded, 0);
					}
				}
				ArrayList<Answer> answerList = new ArrayList<>(App.AnswerGroups.size());

				// Create the Answers ...
				for (int i = 0; i < jsonAnswers.length(); ++i) {
					o = jsonAnswers.getJSONObject(i);

					Answer answer = new Answer(o);
					answerList.add(answer);
					answersLoaded++;
					totalObjectsLoaded++;

					if (SystemClock.uptimeMillis() >= handler.Checkpoint) {
						handler.Checkpoint = SystemClock.uptimeMillis() + 500L;
						handler.updateProgressLoadedOrIgnored(totalObjectsLoaded, 0);
					}
				}
				// Final update after the loops, because throttling may have skipped the last
				// counts.
				handler.updateProgressLoadedOrIgnored(totalObjectsLoaded, 0);

				// Update references ...

				handler.updateProgressTitle("Updating client data references");
				// References are resolved only after every group and answer exists, so a lookup
				// does not depend on the order of objects in the file.
				for (AnswerGroup ag : App.AnswerGroups) {
					updateAnswerGroupReferences(ag);
				}
				for (Answer ans : answerList) {
					updateAnswerReferences(ans);
				}

			}

			String tabName = jsonObject.optString("CurrentTabName");
			if (!TextUtils.isEmpty(tabName)) {
				App.CurrentTabName = tabName;
			}

			setClientsUserObj(App.CurrentClient);
			if (App.CurrentClient.userObj != null) {
				App.CurrentClient.userObj.clientObj = App.CurrentClient;
			}

			// Make sure the answer groups for the client's user object loaded properly
			int groupsNotUpdated = updateAnswerGroupReferences(App.CurrentClient.userObj);
			// Any unresolved group reference on the user object fails the load, even if other data
			// loaded.
			if (groupsNotUpdated > 0) {
				throw new MEHRException("missing AnswerGroup references for userID " + App.CurrentClient.user);
			}

			if (App.CurrentClient == null) {
				throw new MEHRException("CurrentClient is null");
			}
			if (App.CurrentClient.userObj == null) {
				throw new MEHRException("client's user object is null");
			}
			if (App.CurrentClient.userObj.answerGroups == null || App.CurrentClient.userObj.answerGroups.size() == 0) {
				String message = String.format(Locale.US, "Error - client's user object's answerGroups list is null.  ClientID %1$d, UserID %2$d, FirstName %3$s, Totals: %4$d objects, %5$d AnswerGroups, %6$d Answers", App.CurrentClient.uniqueID, App.CurrentClient.userObj.uniqueID, App.CurrentClient.getFirstName(), totalObjectsLoaded, answerGroupsLoaded, answersLoaded);
				throw new MEHRException(message);
			}
			// Indexing element 0 relies on the check above, which has already rejected a null or
			// empty answerGroups list.
			if (App.CurrentClient.userObj.answerGroups.get(0).answers == null) {
				throw new MEHRException("client's user object's answers list is null.  ClientID " + App.CurrentClient.uniqueID + ", UserID " + App.CurrentClient.userObj.uniqueID + ", FirstName " + App.CurrentClient.getFirstName() + ", Totals: " + totalObjectsLoaded + " objects, " + answerGroupsLoaded + " AnswerGroups, " + answersLoaded + " Answers, ");
			}

			logger.logDebug(MWLogSubType.Background, TAG, "loadNewClientAndAnswerGroupDataFromJSON(): Client data loaded successfully.  ClientID " + App.CurrentClient.uniqueID + ", UserID " + App.CurrentClient.userObj.uniqueID + " (" + App.CurrentClient.userObj.answerGroups.size() + " AnswerGroups, " + App.CurrentClient.userObj.answers.size() + " Answers), Totals: " + totalObjectsLoaded + " objects, " + answerGroupsLoaded + " AnswerGroups, " + answersLoaded + " Answers");
			return true;

		} catch (Exception e) {
			logger.logException(TAG, "ERROR - Failed to load Client and AnswerGroup data from JSON.", e);

			// Loading failed - clear loaded data ...
			App.CurrentClient = null;
			try {
				// Walks backwards so that removing by index never shifts an entry that has not
				// been visited yet. Only groups with no question group, the "Users" group, and
				// client-level groups are removed; all other groups in App.AnswerGroups are kept.
				for (int i = App.AnswerGroups.size() - 1; i >= 0; --i) {
					AnswerGroup answerGroup = App.AnswerGroups.get(i);
					if (answerGroup.questionGroupObj == null
							|| answerGroup.questionGroupObj.groupName.equals("Users")
							|| Bool.isTrue(answerGroup.questionGroupObj.isClientLevel)) {
						App.AnswerGroups.remove(i);
					}
				}
			} catch (Exception e1) {
				logger.logException(TAG, "ERROR removing client AnswerGroups", e1);
			}
		}

		return false;
	}

	private boolean loadTransactionsAndLogsFromJSON(JSONObject jsonObject, ProgressHandler handler) {
		MWLogger logger = WebServiceUtil.getLogger();
		try {
			handler.updateProgressTitle(getString(R.string.progress_loading_new_client_transactions_and_logs));
			handler.Checkpoint = SystemClock.uptimeMillis();

			JSONArray jsonTransactions = jsonObject.optJSONArray("transactions");
			JSONArray jsonMLogs = jsonObject.optJSONArray("MLogs");
			// Replaces rather than adds to the maximum, so this phase counts from 0 over
			// transactions and logs together. For example, 5 transactions and 20 logs give a
			// maximum of 25.
			handler.ProgressMax = ((jsonTransactions == null) ? 0 : jsonTransactions.length()) + ((jsonMLogs == null) ? 0 : jsonMLogs.length());

			int i;
			int recordNumber = 0;

			// Transactions
			if (jsonTransactions != null) {
				for (i = 0; i < jsonTransactions.length(); ++i) {
					TransactionEntry transactionEntry = new TransactionEntry(jsonTransactions.getJSONObject(i));
					ManagedObjectContext.addTransactionObject(transactionEntry);
					recordNumber++;

					if (SystemClock.uptimeMillis() >= handler.Checkpoint) {
						handler.Checkpoint = SystemClock.uptimeMillis() + 500L;
						handler.updateProgressLoadedOrIgnored(recordNumber, 0);
					}
				}
			}

			// MLogs
			if (jsonMLogs != null) {
				// The Realm instance is closed in the finally block even if parsing or the insert
				// throws.
				Realm realm = Realm.getDefaultInstance();
				try {
					final List<MLog> mLogs = new ArrayList<>(jsonMLogs.length());
					// All logs are parsed before anything is written, so a bad entry stops the
					// insert. Transactions added above stay in ManagedObjectContext even when this
					// part fails.
					for (i = 0; i < jsonMLogs.length(); i++) {
						MLog mLog = new MLog(jsonMLogs.getJSONObject(i));
						mLogs.add(mLog);
						recordNumber++;

						if (SystemClock.uptimeMillis() >= handler.Checkpoint) {
							handler.Checkpoint = SystemClock.uptimeMillis() + 500L;
							handler.updateProgressLoadedOrIgnored(recordNumber, 0);
						}
					}
					// Writes all parsed logs in a single transaction. mLogs is final so the
					// anonymous Transaction can use it.
					realm.executeTransaction(new Realm.Transaction() {
						@Override
						public void execute(Realm realm) {
							realm.insert(mLogs);
						}
					});
				} finally {
					realm.close();
				}
			}

			handler.updateProgressLoadedOrIgnored(recordNumber, 0);
			return true;
		} catch (Exception e) {
			logger.logException(TAG, "loadTransactionsAndLogsFromJSON(): ERROR - Failed to load transactions and logs from JSON.  " + e.getMessage(), e);
		}
		return false;
	}


	/*========================================
	 * Client & Document Files
	 *========================================*/

	private boolean getClientFilesSubtask(String clientIDText) {
		Task task = Task.getTask(Task.Name.GET_CLIENT_FILES);
		return getFilesFromServerForSubtask(task, clientIDText, FileCategory.CLIENT_FILES);
	}

	private boolean getDocumentTemplateFilesSubtask(String clientIDText) {
		Task task = Task.getTask(Task.Name.GET_DOCUMENT_TEMPLATE_FILES);
		return getFilesFromServerForSubtask(task, clientIDText, FileCategory.DOCUMENT_TEMPLATES);
	}

	private boolean getFilesFromServerForSubtask(Task task, String clientIDText, FileCategory fileCategory) {
		MWLogger logger = WebServiceUtil.getLogger();
		try {
			logger.logDebug(MWLogSubType.Background, TAG, "getFilesFromServerForSubtask(): fileCategory = " + fileCategory.name());

			getFilesFromServerImpl(task, clientIDText, fileCategory);
		} catch (Exception e) {
			// Error getting files from server
			logger.logException(TAG, "getFilesFromServerForSubtask(): Error getting " + fileCategory + " from server - " + e.getMessage(), e);
			return false;
		}
		return true;
	}

	private void getFilesFromServerImpl(Task task, String clientIDText, FileCategory fileCategory) {
		MWLogger logger = WebServiceUtil.getLogger();

		boolean success = true;
		boolean wasCancelled = false;
		int filesRetrieved = 0;
		int filesFailed = 0;

		ProgressHandler progressHandler = new ProgressHandler(task.getProgressIntentAction(), 0);

		for (AnswerGroup answerGroup : App.AnswerGroups) {
			if (fileCategory == FileCategory.CLIENT_FILES) {
				// Skip answer group if it is not client level
				if (Bool.isNullOrFalse(answerGroup.questionGroupObj.isClientLevel)) {
					continue;
				}
			} else if (fileCategory == FileCategory.DOCUMENT_TEMPLATES) {
				// Skip answer group if it is not the Standard Documents answer group
				if (!answerGroup.questionGroupObj.groupName.equals("Document Templates") ||
					answerGroup.getName() == null ||
					!answerGroup.getName().equals("Standard Documents"))
				{
					continue;
				}
			} else {
				throw new MEHRException("Unsupported FileCategory '" + fileCategory.name() + "'");
			}

			// Iterate over Answers looking for stored files to retrieve from the server
			for (Answer answer : answerGroup.answers) {

				// Make sure answer has linked question
				if (answer.questionObj == null) {
					String groupName = "";
					if (answerGroup.questionGroupObj != null) {
						groupName = ", GroupName='" + answerGroup.questionGroupObj.groupName + "'";
					}
					logger.logError(TAG, "getFilesFromServerImpl(): Error - questionObj is null for AnswerID=" + answer.uniqueID + ", AnswerGroupID=" + answerGroup.uniqueID + groupName);
					continue;
				}

				Boolean result = success;
				if (result) {
					if (Bool.isTrue(answer.questionObj.hasPhoto) || answerHasThumbnailImage(answer)) {
						result = getImageFileForAnswer(answer, clientIDText, progressHandler);
					} else if (answer.questionObj.questionName.equals("pdfData") && Bool.isTrue(answer.questionObj.hasDataBlob)) {
						result = getPDFForAnswer(answer, clientIDText, progressHandler);
					} else {
						// Other answer types...
						// Do nothing
						continue;
					}
					// A null result means the answer had nothing to retrieve, so it is counted as
					// neither retrieved nor failed.
					if (result == null) {
						// No result for this answer - skip it
						continue;
					}
				}

				// The detail text includes the failure count only once at least one file has
				// failed.
				if (result) {
					filesRetrieved++;
				} else {
					filesFailed++;
				}

				if (filesFailed > 0) {
					progressHandler.updateProgressDetail(String.format(App.AppContext.getString(R.string.progress_files_retrieved_or_failed), filesRetrieved, filesFailed));
				} else {
					progressHandler.updateProgressDetail(String.format(App.AppContext.getString(R.string.progress_files_retrieved), filesRetrieved));
				}

				// Has user cancelled the task?
				wasCancelled = shouldCancelTask(task, clientIDText, App.getSessionToken(), "getFilesFromServerImpl()");
				if (wasCancelled) {
					break;
				}
			}

			if (wasCancelled) {
				// Cancelled - don't process other answer groups
				break;
			}
		}

		// Check once more for cancellation if not already cancelled
		if (!wasCancelled) {
			// Covers the case where no file was counted and the loop never checked for
			// cancellation.
			wasCancelled = shouldCancelTask(task, clientIDText, App.getSessionToken(), "getFilesFromServerImpl()");
		}

		if (wasCancelled) {
			// A cancelled retrieval removes practice data instead of logging totals.
			DataLayerHelper.deletePracticeData();
			return;
		}

		String failedText = "";
		if (filesFailed > 0) {
			failedText = ", " + filesFailed + " failed";
		}
		logger.logDebug(MWLogSubType.Background, TAG, "getFilesFromServerImpl(): " + filesRetrieved + " files retrieved from server" + failedText + ".");
	}

	private boolean answerHasThumbnailImage(Answer answer) {
		// An answer counts as having a thumbnail only when its thumbnail URL yields a non-empty
		// filename.
		String imageFilenameOnServerFromURL = URLHelper.getImageFilenameFromURL(answer.getThumbNailImage());
		return !TextUtils.isEmpty(imageFilenameOnServerFromURL);
	}

	private Boolean getImageFileForAnswer(Answer answer, String clientIDText, ProgressHandler progressHandler) {
		return getFileForAnswer(answer, MWFileType.IMAGE, clientIDText, progressHandler);
	}

}
