package com.ixdaren.mobileehr.tasks;

import android.app.IntentService;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.common.MWLogger;
import com.ixdaren.mobileehr.communications.WebServiceUtil;
import com.ixdaren.mobileehr.dataaccess.Store;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.model.QuestionGroup;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.JSONUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * BackgroundTaskRunner is a background task runner that subclasses {@link IntentService}.
 */
public class BackgroundTaskRunner extends IntentService
{
	private static final String TAG = LogUtil.makeTag(BackgroundTaskRunner.class);

	/** Loads practice and client data from the Practice Data file and the Client Data file into application memory. */
	@SuppressWarnings("ResultOfMethodCallIgnored")
	private void loadFromPracticeFiles(
		final Task task, final String sessionToken, final SharedPreferences preferences)
		throws IOException
	{
		MWLogger logger = WebServiceUtil.getLogger();
		File tmpFile;

		//
		// Load data from file
		//

		HashMap<Long, Question> localQuestions;  // local Question HashMap used while loading Questions
		JsonReader practiceReader = null;
		JsonReader clientReader = null;

		try
		{
			ProgressHandler progressHandler = new ProgressHandler(task.getProgressIntentAction(), 110);
			progressHandler.updateProgressTitle(task.getProgressTitle());

			// Load practice data file to read QuestionGroups and Questions that are common across all Clients
			tmpFile = FileUtil.getSavedPracticeDataFile();
			if (!tmpFile.exists())
				throw new MEHRException("File '" + tmpFile.getName() + "' does not exist!");
			else if (tmpFile.length() == 0)
				throw new MEHRException("File '" + tmpFile.getName() + "' is empty!");

			// Use JsonReader to process data file
			practiceReader = new JsonReader(new InputStreamReader(new FileInputStream(tmpFile), "UTF-8"));
			// The data file is one top-level JSON array of single-property objects. They are read
			// strictly in order: the ClientID object, then QuestionGroups, Questions,
			// PracticeAnswerGroups and PracticeAnswers. Each step expects the next property name,
			// so the load calls below must keep the file's order.
			practiceReader.beginArray();

			// Read the ClientID from the data file and compare it to the ClientID of the current session
			validateClientIDInDataFile(practiceReader, tmpFile);

			// Get estimated size of Hash or List arrays from preferences.  If not found, use default estimates
			int estNumQuestionGroups = preferences.getInt("QuestionGroupCount", 150);
			int estNumQuestions = preferences.getInt("QuestionCount", 5000);
			int estNumAnswerGroups = preferences.getInt("AnswerGroupCount", 1000);
			int estNumAnswers = preferences.getInt("AnswerCount", 5000);

			// Instantiate objects (with appropriate size allocation) that associated Client-specific data will be
			// saved into, and use a local reference to the Question and Answers HashMap objects, since they will be
			// used across multiple method calls to load.  The default load factor of 0.75 is kept when instantiating
			// each HashMap.
			App.CurrentClient = null;
			// These collections are replaced before anything is read. A cancel or exception part
			// way through therefore leaves App with partly filled collections and a null
			// CurrentClient.
			App.QuestionGroups = new HashMap<>(estNumQuestionGroups, 0.75F);
			App.AnswerGroups = new ArrayList<>(estNumAnswerGroups);
			localQuestions = new HashMap<>(estNumQuestions, 0.75F);
			// localAnswers is shared by the practice and client passes. A client answer whose
			// uniqueID already came from the practice file is ignored, so the first one read wins.
			HashMap<Long, Answer> localAnswers = new HashMap<>(estNumAnswers, 0.75F);

			// load data from practice file
			boolean shouldCancelTask = loadQuestionGroupsFromPracticeDataFile(
				practiceReader, progressHandler, tmpFile, task, sessionToken); // load QuestionGroups
			// Each later step runs only while no earlier step has asked to cancel. The practice
			// reader is still closed before returning.
			if (!shouldCancelTask)
				shouldCancelTask = loadQuestionsFromPracticeDataFile(
					practiceReader, progressHandler, tmpFile, task, sessionToken, localQuestions);  // load Questions and refs
			if (!shouldCancelTask)
				shouldCancelTask = loadAnswerGroupsFromPracticeDataFile(
					practiceReader, progressHandler, tmpFile, task,sessionToken);  // load PracticeAnswerGroups
			if (!shouldCancelTask)
				shouldCancelTask = loadAnswersFromPracticeDataFile(
					practiceReader, progressHandler, tmpFile, task, sessionToken, localAnswers);  // load PracticeAnswers

			// The reader is set to null after closing so the finally block does not close it a
			// second time.
			practiceReader.close();  // close practice data file
			practiceReader = null;

			// A canceled load returns normally without an exception, so the subtask still reports
			// success.
			if (shouldCancelTask)
				return;

			//
			// Load data from file
			//

			// Load client data from client data file for current session
			tmpFile = FileUtil.getSavedClientDataFile();
			if (!tmpFile.exists())
				throw new MEHRException("File '" + tmpFile.getName() + "' does not exist!");
			else if (tmpFile.length() == 0)
				throw new MEHRException("File '" + tmpFile.getName() + "' is empty!");

			// Use JsonReader to process data file
			clientReader = new JsonReader(new InputStreamReader(new FileInputStream(tmpFile), "UTF-8"));
			// The client data file has the same layout: a top-level array whose first object holds
			// ClientID.
			clientReader.beginArray();

			// Read the ClientID from the data file and compare it to the ClientID of the current session
			validateClientIDInDataFile(clientReader, tmpFile);

			shouldCancelTask = loadClientFromClientDataFile(
				clientReader, progressHandler, task, sessionToken);  // load Client and references
			if (!shouldCancelTask)
				shouldCancelTask = loadAnswerGroupsFromClientDataFile(
					clientReader, progressHandler, tmpFile, task, sessionToken);  // load ClientAnswerGroups
			if (!shouldCancelTask)
				shouldCancelTask = loadAnswersFromClientDataFile(
					clientReader, progressHandler, tmpFile, task, sessionToken, localAnswers);  // load ClientAnswers
			if (!shouldCancelTask)
				shouldCancelTask = loadUserPreferencesFromClientDataFile(
					clientReader, progressHandler, task, sessionToken);  // load UserPreferenes

			// close data file
			clientReader.close();
			// This is nulled for the same reason as practiceReader: so finally skips a second
			// close.
			clientReader = null;
			if (shouldCancelTask)
				return;

			//
			// Update references on the just-loaded data, then assign App references
			//

			// Update Answer references in AnswerGroup objects
			progressHandler.updateProgress(
				90, this.getString(
					R.string.task_load_from_practice_files_progress_AnswerGroupReferences), "");
			logger.logDebug(MWLogSubType.Background, TAG,
				"loadFromPracticeFiles(): Updating references in "
					+ App.AnswerGroups.size() + " AnswerGroup objects");
			// Missing references are only counted and logged as a warning; they do not fail the
			// load.
			int missingRef = 0;
			for (AnswerGroup answerGroup : App.AnswerGroups)
				missingRef += updateAnswerGroupReferences(answerGroup);
			if (missingRef > 0)
				logger.logWarning(TAG, "loadFromPracticeFiles(): Warning - There were "
					+ missingRef + " missing references for AnswerGroups for ClientID " + App.getClientUniqueID());

			// Check if task has been canceled
			if (shouldCancelTask(task, sessionToken, App.getSessionToken(), "loadFromPracticeFiles()"))
				return;

			// Update Question Reference in Answer objects
			progressHandler.updateProgress(
				100,
				this.getString(R.string.task_load_from_practice_files_progress_AnswerReferences),
				null);
			logger.logDebug(MWLogSubType.Background, TAG,
				"loadFromPracticeFiles(): Updating references in "
					+ localAnswers.size() + " Answer objects");
			missingRef = 0;
			for (Answer answer : localAnswers.values())
				missingRef += updateAnswerReferences(answer);
			if (missingRef > 0)
				logger.logWarning(TAG, "loadFromPracticeFiles(): Warning - There were "
					+ missingRef + " missing references for Answers for ClientID " + App.getClientUniqueID());

			//
			// Final steps
			//

			// Set App.PracticeID based on questions in practice data file
			logger.logDebug(MWLogSubType.Background, TAG, "loadFromPracticeFiles(): Setting PracticeID and CurrentClient.userObj");
			// This runs after all Questions are loaded, since the practice ID is taken from the
			// loaded question data.
			App.setPracticeID(QuestionUtility.getPracticeID());

			// Set client's user object's client object (loop-back reference)
			setClientsUserObj(App.CurrentClient);
			// This sets the back reference from the user object to its client, so either can reach
			// the other.
			if (App.CurrentClient.userObj != null)
				App.CurrentClient.userObj.clientObj = App.CurrentClient;

			// Fail if application data was not loaded
			if (App.QuestionGroups.size() == 0)
				throw new MEHRException("No QuestionGroups were loaded");
			else if (App.CurrentClient.userObj == null)
				throw new MEHRException("client's user object is null");
			else if (App.CurrentClient.userObj.answerGroups == null
				|| App.CurrentClient.userObj.answerGroups.size() == 0)
			{
				// Locale.US keeps the %d formatting of the IDs independent of the device locale.
				throw new MEHRException(String.format(Locale.US,
					"Error - Client's user object's answerGroups list is null.  ClientID %1$d, UserID %2$d, FirstName %3$s",
					App.CurrentClient.uniqueID, App.CurrentClient.userObj.uniqueID, App.CurrentClient.getFirstName()));
			}
			else if (App.CurrentClient.userObj.answerGroups.get(0).answers == null)
			{
				// Only the first answer group's answers list is checked here.
				throw new MEHRException("Client's user object's answers list is null.  ClientID "
					+ App.CurrentClient.uniqueID + ", UserID " + App.CurrentClient.userObj.uniqueID
					+ ", FirstName " + App.CurrentClient.getFirstName());
			}

			// Log successful read from practice files
			logger.logDebug(MWLogSubType.Background, TAG,
				"loadFromPracticeFiles(): Practice and Client data loaded successfully from practice files.  ClientID "
					+ App.CurrentClient.uniqueID + ", UserID " + App.CurrentClient.userObj.uniqueID);
		}
		finally
		{
			// The close errors in this block are logged and swallowed, so an exception from the
			// try block is the one that propagates.
			if (practiceReader != null)
			{
				try
				{
					practiceReader.close();
					practiceReader =  null;
				}
				catch (Exception e)
				{
					LogUtil.logException(TAG, "loadFromPracticeFiles(): Error closing JsonReader - "
						+ e.getMessage(), e);
				}
			}
			if (clientReader != null)
			{
				try
				{
					clientReader.close();
				}
				catch (Exception e)
				{
					LogUtil.logException(TAG, "loadFromPracticeFiles(): Error closing JsonReader - "
						+ e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * This returns true when the load finishes or is canceled. Any exception is logged and turned
	 * into false rather than rethrown.
	 */
	private boolean loadFromPracticeFilesSubtask(String sessionToken)
	{
		MWLogger logger = WebServiceUtil.getLogger();
		String msg;

		logger.logDebug(MWLogSubType.Background, TAG, "loadFromPracticeFilesSubtask(): started");
		Task task = Task.getTask(Task.Name.LOAD_FROM_PRACTICE_FILES);

		try
		{
			// Store.getStore() supplies the SharedPreferences that hold the size estimates.
			loadFromPracticeFiles(task, sessionToken, Store.getStore());
			return true;
		}
		catch (Exception e)
		{
			msg = "Error - " + e.getClass().getSimpleName() + ": " + e.getMessage();
			logger.logException(TAG, "loadFromPracticeFilesSubtask(): " + msg, e);
			return false;
		}
	}

	/** Reads ClientID from a data file and confirms that it matches the current Client in the current application
	 * session.  Throws a {@link MEHRException} containing a message if the IDs do not match. */
	private void validateClientIDInDataFile(JsonReader reader, File file)
		throws IOException
	{
		// The ClientID object must contain exactly one property, named ClientID. Any further
		// property makes endObject fail with an exception.
		reader.beginObject();
		JSONUtil.readNextName(reader, "ClientID");
		long dataFileClientID = reader.nextLong();

		// A file from another client aborts the whole load before any of its data is read.
		if (dataFileClientID != App.getClientUniqueID().longValue())
		{
			throw new MEHRException("ClientID (" + dataFileClientID + ") from file " + file.getName()
				+ " does not match ClientID (" + App.getClientUniqueID() + ") of current session!");
		}

		reader.endObject();
	}

	/**
	 * This returns true when the task should stop. QuestionGroups are keyed by uniqueID; the first
	 * one read is kept, and later duplicates are counted as ignored.
	 */
	private boolean loadQuestionGroupsFromPracticeDataFile(
		JsonReader reader, ProgressHandler progressHandler, File file,
		Task task, String sessionToken)
		throws IOException
	{
		int loaded = 0, ignored = 0;
		String progressText;
		QuestionGroup entity;
		MWLogger logger = WebServiceUtil.getLogger();

		// Log the start of reading QuestionGroups from file
		progressText = this.getString(R.string.task_load_from_practice_files_progress_QuestionGroups);
		progressHandler.updateProgress(10, progressText, null);
		logger.logDebug(MWLogSubType.Background, TAG, "loadQuestionGroupsFromPracticeDataFile(): " + progressText);

		// Move reader passed initial 'QuestionGroups' property name
		reader.beginObject();
		JSONUtil.readNextName(reader, "QuestionGroups");

		// Read QuestionGroups from data file
		if (reader.peek() == JsonToken.BEGIN_ARRAY)
		{
			reader.beginArray();
			while (reader.hasNext())
			{
				entity = new QuestionGroup(reader);
				if (App.QuestionGroups.containsKey(entity.uniqueID))
					ignored++;
				else
				{
					App.QuestionGroups.put(entity.uniqueID, entity);
					loaded++;
				}

				// Progress is updated at most about once every 500 ms to avoid a UI update per
				// entity. Checkpoint lives on the shared progressHandler, so it carries over
				// between phases.
				if (SystemClock.uptimeMillis() >= progressHandler.Checkpoint)
				{
					progressHandler.updateProgressLoadedOrIgnored2ndLine(loaded, ignored);
					progressHandler.Checkpoint = SystemClock.uptimeMillis() + 500L;
				}
			}
			reader.endArray();
		}
		else
		{
			throw new MEHRException("QuestionGroups property contains no data in file " + file.getName());
		}
		reader.endObject();

		// Log the result of reading QuestionGroups from file
		progressHandler.updateProgressLoadedOrIgnored2ndLine(loaded, ignored);

		String _ignored = ignored > 0 ? ", " + ignored + " ignored" : "";
		logger.logDebug(MWLogSubType.Background,TAG,
			"loadQuestionGroupsFromPracticeDataFile(): QuestionGroups: " + loaded + " loaded" + _ignored + ".");

		return shouldCancelTask(task, sessionToken, App.getSessionToken(),
			"loadQuestionGroupsFromPracticeDataFile()");
	}

	/**
	 * Questions go into the caller's map, not into App. Cancellation is checked before each
	 * reference pass. References are resolved in order: Questions first, then QuestionGroups.
	 */
	private boolean loadQuestionsFromPracticeDataFile(
		JsonReader reader, ProgressHandler progressHandler, File file, Task task,
		String sessionToken, HashMap<Long, Question> questions)
		throws IOException
	{
		int loaded = 0, ignored = 0;
		String progressText;
		Question entity;
		MWLogger logger = WebServiceUtil.getLogger();

		// Log the start of reading Questions from file
		progressText = this.getString(R.string.task_load_from_practice_files_progress_Questions);
		progressHandler.updateProgress(20, progressText, "");
		logger.logDebug(MWLogSubType.Background, TAG, "loadQuestionsFromPracticeDataFile(): " + progressText);

		// Move reader passed initial 'Questions' property name
		reader.beginObject();
		JSONUtil.readNextName(reader, "Questions");

		// Read Questions from data file
		if (reader.peek() == JsonToken.BEGIN_ARRAY)
		{
			reader.beginArray();
			while (reader.hasNext())
			{
				entity = new Question(reader);
				// Duplicates keep the first Question read and are logged one by one, unlike the
				// other entity types.
				if (questions.containsKey(entity.uniqueID))
				{
					ignored++;
					logger.logWarning(TAG, "loadQuestionsFromPracticeDataFile(): Duplicate Question "
						+ entity.uniqueID + " '" + entity.questionName + "', QuestionGroupID "
						+ entity.questionGroup + " - ignored.");
				}
				else
				{
					questions.put(entity.uniqueID, entity);
					loaded++;
					// This only writes a console trace for the question named "record number". It
					// does not change what is loaded.
					if (entity.questionName.equals("record number"))
					{
						if (App.LogToConsole)
						{
							Log.d(TAG, "loadQuestionsFromPracticeDataFile(): Question " + entity.uniqueID + " '"
								+ entity.questionName + "' loaded.  QuestionGroupID " + entity.questionGroup);
						}
					}
				}

				if (SystemClock.uptimeMillis() >= progressHandler.Checkpoint)
				{
					progressHandler.updateProgressLoadedOrIgnored2ndLine(loaded, ignored);
					progressHandler.Checkpoint = SystemClock.uptimeMillis() + 500L;
				}
			}
			reader.endArray();
		}
		else
		{
			throw new MEHRException("Questions property contains no data in file " + file.getName());
		}
		reader.endObject();

		// Log the result of reading Questions from file
		progressHandler.updateProgressLoadedOrIgnored2ndLine(loaded, ignored);

		String _ignored = ignored > 0 ? ", " + ignored + " ignored" : "";
		logger.logDebug(MWLogSubType.Background, TAG,
			"loadQuestionsFromPracticeDataFile(): Questions: " + loaded + " loaded" + _ignored + ".");

		// Exit task if it has been canceled
		if (shouldCancelTask(task, sessionToken, App.getSessionToken(),
			"loadQuestionsFromPracticeDataFile()"))
		{
			return true;
		}

		// Update references in Question objects
		progressHandler.updateProgress(30,
			this.getString(R.string.task_load_from_practice_files_progress_Question_References), "");
		// This needs the full question map, so it can only run after the whole Questions array has
		// been read.
		updateQuestionReferences(questions);

		// Exit task if is canceled
		if (shouldCancelTask(task, sessionToken, App.getSessionToken(),
			"loadQuestionsFromPracticeDataFile()"))
		{
			return true;
		}

		// Update references in QuestionGroup objects
		progressHandler.updateProgress(40,
			this.getString(R.string.task_load_from_practice_files_progress_QuestionGroup_References), null);
		// This runs after the Question references are updated.
		updateQuestionGroupReferences(App.QuestionGroups);

		return false;
	}

	private boolean loadAnswerGroupsFromPracticeDataFile(
		JsonReader reader, ProgressHandler progressHandler, File file,
		Task task, String sessionToken)
		throws IOException
	{
		String progressText;
		MWLogger logger = WebServiceUtil.getLogger();

		// Log the start of reading AnswerGroups from file
		progressText = this.getString(R.string.task_load_from_practice_files_progress_PracticeAnswerGroups);
		progressHandler.updateProgress(50, progressText, null);
		String logName = "loadAnswerGroupsFromPracticeDataFile()";
		logger.logDebug(MWLogSubType.Background,TAG, logName + ": " + progressText);

		loadAnswerGroupsFromDataFile(reader, progressHandler, file, "PracticeAnswerGroups");

		return shouldCancelTask(task, sessionToken, App.getSessionToken(), logName);
	}

	/**
	 * This is shared by the practice and client passes; answerGroupsJSONPropertyName selects which
	 * array property is read. Groups are appended to App.AnswerGroups, so client groups land after
	 * practice groups.
	 */
	private void loadAnswerGroupsFromDataFile(
		JsonReader reader, ProgressHandler progressHandler, File file,
		String answerGroupsJSONPropertyName)
		throws IOException
	{
		int loaded = 0, ignored = 0;
		AnswerGroup entity;
		MWLogger logger = WebServiceUtil.getLogger();

		// Move reader passed initial AnswerGroups property name
		reader.beginObject();
		JSONUtil.readNextName(reader, answerGroupsJSONPropertyName);

		if (reader.peek() == JsonToken.BEGIN_ARRAY)
		{
			reader.beginArray();
			while (reader.hasNext())
			{
				entity = new AnswerGroup(reader);
				if (QuestionUtility.existsAnswerGroupWithID(entity.uniqueID))  // App.AnswerGroups is a list, so
					// duplicates are checked by ID
					ignored++;
				else
				{
					App.AnswerGroups.add(entity);
					loaded++;
				}

				if (SystemClock.uptimeMillis() >= progressHandler.Checkpoint)
				{
					progressHandler.updateProgressLoadedOrIgnored2ndLine(loaded, ignored);
					progressHandler.Checkpoint = SystemClock.uptimeMillis() + 500L;
				}
			}
			reader.endArray();
		}
		else
		{
			throw new MEHRException("PracticeAnswerGroups property contains no data in file " + file.getName());
		}
		reader.endObject();

		// Log the result of reading AnswerGroups from file
		progressHandler.updateProgressLoadedOrIgnored2ndLine(loaded, ignored);

		String _ignored = ignored > 0 ? ", " + ignored + " ignored" : "";
		logger.logDebug(MWLogSubType.Background, TAG,
			"loadAnswerGroupsFromDataFile(): PracticeAnswerGroups: " + loaded + " loaded" + _ignored + ".");
	}

	private boolean loadAnswersFromPracticeDataFile(
		JsonReader reader, ProgressHandler progressHandler, File file, Task task,
		String sessionToken, HashMap<Long, Answer> answers)
		throws IOException
	{
		String logName, progressText;
		MWLogger logger = WebServiceUtil.getLogger();

		// Log the start of reading Answers from file
		progressText = this.getString(R.string.task_load_from_practice_files_progress_PracticeAnswers);
		progressHandler.updateProgress(60, progressText, null);
		logName = "loadAnswersFromPracticeDataFile()";
		logger.logDebug(MWLogSubType.Background, TAG, logName + ": " + progressText);

		loadAnswersFromDataFile(
			reader, progressHandler, file, "PracticeAnswers", answers);

		return shouldCancelTask(task, sessionToken, App.getSessionToken(), logName);
	}

	/**
	 * This is shared by the practice and client passes. The answers map is keyed by uniqueID, so
	 * the first Answer read for an ID is kept and later ones are counted as ignored.
	 */
	private void loadAnswersFromDataFile(
		JsonReader reader, ProgressHandler progressHandler, File file,
		String answersJSONPropertyName, HashMap<Long, Answer> answers)
		throws IOException
	{
		int loaded = 0, ignored = 0;
		Answer entity;
		MWLogger logger = WebServiceUtil.getLogger();

		// Move reader passed initial Answers property name
		reader.beginObject();
		JSONUtil.readNextName(reader, answersJSONPropertyName);

		// This follows the same rule as the other arrays: a non-array value throws, and an empty
		// array loads nothing.
		if (reader.peek() == JsonToken.BEGIN_ARRAY)
		{
			reader.beginArray();
			while (reader.hasNext())
			{
				entity = new Answer(reader);
				if (answers.containsKey(entity.uniqueID))
					ignored++;
				else
				{
					answers.put(entity.uniqueID, entity);
					loaded++;
				}

				if (SystemClock.uptimeMillis() >= progressHandler.Checkpoint)
				{
					progressHandler.updateProgressLoadedOrIgnored2ndLine(loaded, ignored);
					progressHandler.Checkpoint = SystemClock.uptimeMillis() + 500L;
				}
			}
			reader.endArray();
		}
		else
		{
			throw new MEHRException("PracticeAnswers property contains no data in file " + file.getName());
		}
		reader.endObject();

		// Log the result of reading Answers from file
		progressHandler.updateProgressLoadedOrIgnored2ndLine(loaded, ignored);

		String _ignored = ignored > 0 ? ", " + ignored + " ignored" : "";
		logger.logDebug(MWLogSubType.Background, TAG,
			"loadAnswersFromDataFile(): PracticeAnswers: " + loaded + " loaded" + _ignored + ".");
	}
}
