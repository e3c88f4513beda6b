/*
 * Reports the progress of a long-running task by sending local broadcasts that carry one fixed
 * intent action. Each update is an Intent with extras for the value, the maximum, one or two
 * detail lines, a title or an error, and receivers registered for that action render it. The typed
 * helpers format a string resource with their counts and then hand off to updateProgress or to a
 * detail-only sender. The one piece of state shared between calls is ProgressMax, which can grow
 * as updates arrive.
 */
package com.ixdaren.mobileehr.tasks;

import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.utilities.LogUtil;

import org.jetbrains.annotations.NotNull;

public class ProgressHandler {
    private final String TAG = LogUtil.makeTag(this.getClass());
    /**
     * The action every broadcast from this handler uses, so a receiver that filters on it gets
     * only this task's updates.
     */
    private final String mProgressIntentAction;
    /**
     * The ceiling sent with each value update. updateProgress raises it whenever a value goes past
     * it, so it only grows.
     */
    public int ProgressMax;
    public long Start;
    public long Checkpoint;
    public final int CheckpointStep = 500;

    public ProgressHandler(@NotNull String progressIntentAction, int progressMax) {
        mProgressIntentAction = progressIntentAction;
        ProgressMax = progressMax;
    }

    /**
     * Builds a "received so far, and at what rate" line from a byte count and a start time taken
     * with SystemClock.uptimeMillis. Mixing clocks would give a wrong elapsed time.
     */
    public void updateProgressMBPerSecond(int TotalReceived, final long starttimevalue, boolean firstLine) {
        Log.d(TAG, "updateProgressMBPerSecond(): totalBytes = " + TotalReceived);
        String megabytes = App.AppContext.getString(R.string.progress_mb_received_per);
        final long endtime = SystemClock.uptimeMillis();
        // Elapsed seconds as a float. If no time has passed, the float division later gives
        // infinity instead of throwing.
        final float runningtime = ((float) (endtime - starttimevalue)) / 1000; // get seconds and turn into float
        float bytes = ((float) TotalReceived) / 1000000; // get mb
        // For example, 2,500,000 bytes after 2000 ms gives 2.5 MB and a rate of 1.25 MB per
        // second. MB here means 1,000,000 bytes.
        String flmb = String.format(megabytes, bytes, bytes / runningtime);
        // The caller chooses which detail line shows the rate. Either way, the byte count is sent
        // as the progress value.
        if (firstLine) {
            updateProgress(TotalReceived, flmb, null);
        } else {
            updateProgress(TotalReceived, null, flmb);
        }
    }

    public void updateProgress(int progressValue, String progressDetail, String progressDetail2ndLine) {
        // Raising the maximum keeps the reported value from going past it. Every later broadcast
        // carries the raised maximum.
        if (progressValue > ProgressMax) ProgressMax = progressValue;
        Intent mIntent = new Intent(mProgressIntentAction);
        mIntent.putExtra("com.ixdaren.mobileehr.IntentExtra.PROGRESS_VALUE", progressValue);
        mIntent.putExtra("com.ixdaren.mobileehr.IntentExtra.PROGRESS_MAX", ProgressMax);
        // Null detail lines are left out of the intent rather than put in as null, so a receiver
        // can tell "not given" from an empty line.
        if (progressDetail != null)
            mIntent.putExtra("com.ixdaren.mobileehr.IntentExtra.PROGRESS_DETAIL", progressDetail);
        if (progressDetail2ndLine != null)
            mIntent.putExtra("com.ixdaren.mobileehr.IntentExtra.PROGRESS_DETAIL_2ND_LINE", progressDetail2ndLine);
        // Goes through LocalBroadcastManager, so only receivers inside this app process see the
        // update.
        sendBroadcast(mIntent);
    }

    private void sendBroadcast(Intent mIntent) {
        LocalBroadcastManager.getInstance(App.AppContext).sendBroadcast(mIntent);
    }

    /**
     * A title-only broadcast with no value or maximum extras, so it does not change ProgressMax.
     */
    void updateProgressTitle(String progressTitle) {
        Intent mIntent = new Intent(mProgressIntentAction);
        mIntent.putExtra("com.ixdaren.mobileehr.IntentExtra.PROGRESS_TITLE", progressTitle);
        LocalBroadcastManager.getInstance(App.AppContext).sendBroadcast(mIntent);
    }

    /**
     * Sends count as the progress value. The same count and progress fill the first detail line.
     */
    void updateProgressLoadedOrIgnored(int count, int progress) {
        updateProgress(count, String.format(
                App.AppContext.getString(R.string.progress_records_loaded_or_ignored), count, progress
        ), null);
    }

    /**
     * Sends only the second detail line, with no value or maximum. Compare the three-argument
     * overload below, which also moves the bar to total.
     */
    void updateProgressLoadedOrIgnored2ndLine(int count, int progress) {
        updateProgressDetail2ndLine(String.format(
                App.AppContext.getString(R.string.progress_records_loaded_or_ignored), count, progress
        ));
    }

    void updateProgressLoadedOrIgnored2ndLine(int total, int count, int progress) {
        updateProgress(total, null, String.format(
                App.AppContext.getString(R.string.progress_records_loaded_or_ignored), count, progress
        ));
    }

    void updateProgressDeleteTransactions(int count, int skipped) {
        updateProgress(count, String.format(
                App.AppContext.getString(R.string.progress_delete_transactions_processed_or_skipped), count, skipped
        ), null);
    }

    /**
     * Unlike the delete and update variants, the resource here gets three arguments: total, count
     * and skipped. The progress value is total, not count.
     */
    void updateProgressInsertTransactions(int total, int count, int skipped) {
        updateProgress(total, String.format(
                App.AppContext.getString(R.string.progress_insert_transactions_processed_or_skipped), total, count, skipped
        ), null);
    }

    void updateProgressUpdateTransactions(int count, int skipped) {
        updateProgress(count, String.format(
                App.AppContext.getString(R.string.progress_update_transactions_processed_or_skipped), count, skipped
        ), null);
    }

    /**
     * A detail-only update that leaves the value, the maximum and the second line out of the
     * intent.
     */
    public void updateProgressDetail(String progressDetail) {
        Intent mIntent = new Intent(mProgressIntentAction);
        mIntent.putExtra("com.ixdaren.mobileehr.IntentExtra.PROGRESS_DETAIL", progressDetail);
        sendBroadcast(mIntent);
    }

    public void updateProgressDetail2ndLine(String progressDetail2ndLine) {
        Intent mIntent = new Intent(mProgressIntentAction);
        mIntent.putExtra("com.ixdaren.mobileehr.IntentExtra.PROGRESS_DETAIL_2ND_LINE", progressDetail2ndLine);
        sendBroadcast(mIntent);
    }

    /**
     * Sends the error text on the same action as normal progress, so the same receiver handles
     * failures.
     */
    public void updateProgressError(String progressErrorText) {
        Intent mIntent = new Intent(mProgressIntentAction);
        mIntent.putExtra("com.ixdaren.mobileehr.IntentExtra.PROGRESS_ERROR", progressErrorText);
        sendBroadcast(mIntent);
    }
}
