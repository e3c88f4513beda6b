package com.ixdaren.mobileehr.utilities;

import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.dataaccess.ManagedObjectContext;
import com.ixdaren.mobileehr.model.Answer;

/**
 * Deletes made from the UI. The caller saves the context afterwards, which turns the queued delete
 * into a transaction for the server.
 */
public final class ManagedObjectUtil {
    private static final String TAG = LogUtil.makeTag(ManagedObjectUtil.class);

    /**
     * Takes the answer out of its group, so lookups no longer find it, and queues its delete.
     */
    public static void deleteAnswer(Answer answer) {
        if (answer == null) {
            LogUtil.logWarning(TAG, "deleteAnswer(): answer is null - nothing deleted");
            return;
        }
        LogUtil.logInformation(MWLogSubType.Save, TAG, "deleteAnswer(): deleting answer " + answer.uniqueID);

        if (answer.answerGroupObj != null && answer.answerGroupObj.answers != null) {
            answer.answerGroupObj.answers.remove(answer);
        }
        answer.deleted = true;

        // Removed from its group, the answer is no longer seen by saveContext's flag scan, so the
        // delete is queued here. An answer added since the last save never reached the server,
        // and an unsubmitted client's data is saved whole to its pending file instead.
        if (!answer.added && App.isExistingClient()) {
            ManagedObjectContext.addDeletedObject(answer);
        }
    }
}
