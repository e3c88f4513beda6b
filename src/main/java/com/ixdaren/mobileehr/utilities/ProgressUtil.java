/*
 * Applies one progress broadcast intent to a ProgressAnimator, turning its extras into title, bar
 * and detail updates. Any exception goes to the error handler.
 */
package com.ixdaren.mobileehr.utilities;

import android.content.Intent;

import com.ixdaren.mobileehr.common.HandlesError;

public final class ProgressUtil {

    private static final String TAG = LogUtil.makeTag(ProgressUtil.class);

    public static final String PROGRESS_SUFFIX = "_progress".toLowerCase();

    public static void handleProgressUpdate(Intent intent, ProgressAnimator progressAnimator,
                                            HandlesError errorHandler, String tag) {
        try {
            String title = intent.getStringExtra("com.ixdaren.mobileehr.IntentExtra.PROGRESS_TITLE");
            // An intent that carries a title only updates the title; its other extras are ignored.
            if (title != null) {
                progressAnimator.updateProgressTitle(title);
            } else {
                int progressValue = intent.getIntExtra("com.ixdaren.mobileehr.IntentExtra.PROGRESS_VALUE", -1);
                // Without a max extra, the max defaults to the value, so a value of 5 alone sets
                // max 5 and shows a full bar. A missing value (-1) skips the bar update.
                int progressMax = intent.getIntExtra("com.ixdaren.mobileehr.IntentExtra.PROGRESS_MAX", progressValue);
                String detail1stLine = intent.getStringExtra("com.ixdaren.mobileehr.IntentExtra.PROGRESS_DETAIL");
                String detail2ndLine = intent.getStringExtra("com.ixdaren.mobileehr.IntentExtra.PROGRESS_DETAIL_2ND_LINE");
                String detailError = intent.getStringExtra("com.ixdaren.mobileehr.IntentExtra.PROGRESS_ERROR");

                if (progressValue >= 0)
                    progressAnimator.updateProgress(progressValue, progressMax);
                if (detail1stLine != null) progressAnimator.updateProgressDetail(detail1stLine);
                if (detail2ndLine != null) progressAnimator.updateProgressDetail2ndLine(detail2ndLine);
                // The error is applied after the second line and writes to the same view, so it
                // wins when both are present.
                if (detailError != null) progressAnimator.updateProgressError(detailError);
            }
        } catch (Exception ex) {
            errorHandler.handleError("Error displaying progress update", ex, TAG, "handleProgressUpdate()");
        }
    }

}
