package com.ixdaren.mobileehr.tasks;

import android.app.IntentService;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.JsonReader;
import android.util.JsonToken;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.common.MWLogger;
import com.ixdaren.mobileehr.communications.WebServiceUtil;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.dataaccess.Store;
import com.ixdaren.mobileehr.dto.BoolRef;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Clients;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.JSONUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONException;

public class BackgroundTaskRunner extends IntentService
{
    private static final String TAG = LogUtil.makeTag(BackgroundTaskRunner.class);

    /**
     * Reads the decoded download, finds the "<operation>Result" property, parses its array of
     * entries, makes the last parsed Client current and checks it has a user object with answer
     * groups. Throws MEHRException when that property is not an array or the checks fail.
     */
    private void loadClientDataImpl(Task task, String taskCode, SharedPreferences store)
            throws IOException, JSONException
    {
        MWLogger lLog = WebServiceUtil.getLogger();
        List<Answer> answers = null;
        List<Clients> clients = null;
        List<AnswerGroup> answerGroups = null;
        File tempFile = null;
        JsonReader reader = null;

        try {
            answers = new ArrayList<>();
            clients = new ArrayList<>();
            // Cleared up front, so a load that throws or is cancelled leaves no client from an
            // earlier load current.
            App.CurrentClient = null;

            // 1900 is only an initial estimate for progress; the actual object count is saved in the store after loading.
            int objCount = store.getInt("ClientDataObjectCount", 1900);
            String actionName = task.getProgressIntentAction();
            ProgressHandler progress = new ProgressHandler(actionName, objCount);

            File downloadFile = FileUtil.getFileForTask(task);
            lLog.logDebug(MWLogSubType.Background, TAG, "loadClientDataImpl(): Loading data from " + downloadFile.getName() + " file, length = " + downloadFile.length() + " bytes, path = " + downloadFile.getPath());

            File tempDir = App.AppContext.getCacheDir();
            // The temporary copy goes in the cache directory under the download's file name.
            tempFile = new File(tempDir, downloadFile.getName());

            // Start from a fresh temporary file.
            FileUtil.deleteTempFile(tempFile);

            FileUtil.decodeAndDecompressResultData(downloadFile, tempFile, task.getServiceOperation() + "Result", progress,true);

            FileInputStream in = new FileInputStream(tempFile);
            InputStreamReader decoder = new InputStreamReader(in, "UTF-8");
            reader = new JsonReader(decoder);
            reader.beginObject();
            String name = reader.nextName();
            String expectedPropName = task.getServiceOperation() + "Result";

            // Skips leading properties until the result property. If it never appears, nextName()
            // throws IllegalStateException when the object ends.
            while (!name.equals(expectedPropName)) {
                // Skip the previous property we are not interested in.
                lLog.logDebug(MWLogSubType.Background, TAG, "loadClientDataImpl(): Skipping property '" + name + "', looking for property '" + expectedPropName + "'");
                reader.skipValue();
                name = reader.nextName();
            }
            // Snapshot of the global list size. The difference after parsing is the number of
            // groups this load added to App.AnswerGroups.
            int answerGroupObjectCount = App.AnswerGroups.size();
            answerGroups = new ArrayList<>();
            BoolRef alreadyExists = new BoolRef(false);
            int alreadyExistsCount = 0;
            int ignoredObjectCount = 0;
            progress.Checkpoint = SystemClock.uptimeMillis();

            if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                reader.beginArray();
                objCount = 0;

                while (reader.hasNext()) {
                    objCount++;

                    // A true return means the entry was ignored. objCount is stepped back so it
                    // counts only accepted entries. For example, 10 entries with 3 ignored give
                    // objCount 7 and ignoredObjectCount 3.
                    if (parseTransactionEntry(JSONUtil.readTransactionEntry(reader, objCount), null, null, answerGroups, answers, clients, alreadyExists)) {
                        ignoredObjectCount++;
                        objCount--;
                    }

                    // The call sets alreadyExists for every entry, so this reflects only the
                    // current one.
                    if (alreadyExists.getBool()) {
                        alreadyExistsCount++;
                    }

                    // Throttles progress broadcasts to at most one every 500 ms.
                    if (SystemClock.uptimeMillis() >= progress.Checkpoint) {
                        progress.Checkpoint = SystemClock.uptimeMillis() + 500;
                        progress.updateProgressLoadedOrIgnored(objCount, ignoredObjectCount);
                    }
               }

                reader.endArray();
                // Checked only after the whole array is read. Returning here skips saving the
                // count and all client setup, so CurrentClient stays null.
                if (shouldCancelTask(task, taskCode, App.getSessionToken(), "loadClientDataImpl()")) {
                    return;
                }
                progress.updateProgressLoadedOrIgnored(objCount, ignoredObjectCount);
                // Stores the accepted count as the progress estimate for the next load. commit()
                // writes synchronously.
                store.edit().putInt("ClientDataObjectCount", objCount).commit();
            }
            else {
                // Reached when the result property holds null, an object or a scalar instead of an
                // array.
                throw new MEHRException(name + " property contains no data in file " + tempFile.getName());
            }

            answerGroupObjectCount = App.AnswerGroups.size() - answerGroupObjectCount;
            int objectsParsed = answerGroupObjectCount + answers.size() + clients.size();
            String alreadyExistsDetail = ignoredObjectCount > 0 ? ", ignored " + ignoredObjectCount + " of which " + alreadyExistsCount + " already existed" : "";
            lLog.logDebug(MWLogSubType.Background, TAG, "loadClientDataImpl(): Found " + objCount + " objects" + alreadyExistsDetail + ", parsed " + objectsParsed);
            lLog.logDebug(MWLogSubType.Background, TAG, "loadClientDataImpl():   " + answerGroupObjectCount + " AnswerGroups, " + answers.size() + " Answers, and " + clients.size() + " Clients parsed.");

            if (clients.size() > 0) {
                // When several Client objects arrive, the last one parsed wins.
                App.CurrentClient = clients.get(clients.size() - 1);

                if (clients.size() > 1) {
                    lLog.logWarning(TAG, "loadClientDataImpl(): Warning - found more than one Client object - using " + App.CurrentClient.uniqueID);
                }
            }
            if (App.CurrentClient != null) {
                setClientsUserObj(App.CurrentClient);
            }
            progress.updateProgressDetail("");
            progress.updateProgressTitle("Updating client data references");

            // Runs after the current client and its user object are set.
            for (AnswerGroup ag : answerGroups) {
                updateAnswerGroupReferences(ag);
            }

            for (Answer a : answers) {
                updateAnswerReferences(a);
            }

            String summary;

            // Success requires a current client, its user object, at least one answer group, and
            // non-null answers on the first group.
            if (App.CurrentClient == null) {
                throw new MEHRException("CurrentClient is null");
            }
            else if (App.CurrentClient.userObj == null) {
                throw new MEHRException("client's user object is null");
            }
            else if (App.CurrentClient.userObj.answerGroups == null || App.CurrentClient.userObj.answerGroups.size() == 0) {
                summary = String.format(Locale.US, "Error - client's user object's answerGroups is null.  ClientID %1$d, UserID %2$d, FirstName %3$s, Totals: %4$d objects, %5$d AnswerGroups, %6$d Answers, %7$d Client(s)",
                        App.CurrentClient.uniqueID, App.CurrentClient.userObj.uniqueID, App.CurrentClient.getFirstName(),
                        objCount, answerGroupObjectCount, answers.size(), clients.size());
                throw new MEHRException(summary);
            }
            else if (App.CurrentClient.userObj.answerGroups.get(0).answers == null) {
                summary = "client's user object's answers is null.  ClientID " + App.CurrentClient.uniqueID + ", UserID " + App.CurrentClient.userObj.uniqueID +
                        ", FirstName " + App.CurrentClient.getFirstName() + ", Totals: " + objCount + " objects, " + answerGroupObjectCount +
                        " AnswerGroups, " + answers.size() + " Answers, " + clients.size() + " Client(s)";
                throw new MEHRException(summary);
            }
            else {
                summary = "Client data loaded successfully.  ClientID " + App.CurrentClient.uniqueID + ", UserID " + App.CurrentClient.userObj.uniqueID +
                        " (" + App.CurrentClient.userObj.answerGroups.size() + " AnswerGroups, " + App.CurrentClient.userObj.answers.size() +
                        " Answers), Totals: " + objCount + " objects, " + answerGroupObjectCount + " AnswerGroups, " + answers.size() +
                        " Answers, " + clients.size() + " Client(s)";
                lLog.logDebug(MWLogSubType.Background, TAG, "loadClientDataImpl(): " + summary);
                // Reached only on the success path.
                DataLayerHelper.clearChangeFlags();
            }
        }
        finally {
            // Closing the JsonReader also closes the wrapped InputStreamReader and
            // FileInputStream. A close failure is logged rather than thrown, so it cannot replace
            // an exception already in flight.
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (Exception e) {
                    lLog.logException(TAG, "loadClientDataImpl(): Error closing JsonReader - " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Requires client.user to be non-null. If no group matches, userObj is left as it was.
     */
    private void setClientsUserObj(Clients client) {
        // The client's user object is the AnswerGroup whose ID matches the client's user ID.
        for (AnswerGroup ag : App.AnswerGroups) {
            if (ag.uniqueID == client.user.longValue()) {
                client.userObj = ag;
                break;
            }
        }
    }

    private boolean savePracticeData(Task task, SharedPreferences store) {
        String actionName = task.getProgressIntentAction();
        ProgressHandler progress = new ProgressHandler(actionName, 100);
        progress.updateProgressTitle(task.getProgressTitle());

        // Progress is pushed to 100 only when the save reports success.
        boolean success = DataLayerHelper.savePracticeDataToFile(task, store, progress);

        if (success) {
            progress.updateProgress(100, "", "");
        }

        return success;
    }

    /**
     * Never throws. Any exception is logged and reported as false.
     */
    private boolean savePracticeDataSubtask()
    {
        MWLogger lLog = WebServiceUtil.getLogger();
        lLog.logDebug(MWLogSubType.Background, TAG, "savePracticeDataSubtask()");
        boolean success = false;
        Task task = Task.getTask(Task.Name.SAVE_PRACTICE_DATA);

        try {
            success = savePracticeData(task, Store.getStore());
        }
        catch (Exception e) {
            lLog.logException(TAG, "savePracticeDataSubtask(): Error - " + e.getMessage(), e);
        }
        return success;
    }

    private boolean saveClientData(Task task, SharedPreferences store) {
        String actionName = task.getProgressIntentAction();
        ProgressHandler progress = new ProgressHandler(actionName, 100);
        progress.updateProgressTitle(task.getProgressTitle());
        boolean success = false;

        success = DataLayerHelper.saveClientDataToFile(task, store, progress);

        if (success) {
            progress.updateProgress(100, "", "");
        }

        return success;
    }

    /**
     * Never throws. Any exception is logged and reported as false.
     */
    private boolean saveClientDataSubtask()
    {
        MWLogger lLog = WebServiceUtil.getLogger();
        lLog.logDebug(MWLogSubType.Background, TAG, "saveClientDataSubtask()");
        boolean success = false;
        Task task = Task.getTask(Task.Name.SAVE_CLIENT_DATA);

        try {
            success = saveClientData(task, Store.getStore());
        }
        catch (Exception e) {
            lLog.logException(TAG, "saveClientDataSubtask(): Error - " + e.getMessage(), e);
        }
        return success;
    }
}
