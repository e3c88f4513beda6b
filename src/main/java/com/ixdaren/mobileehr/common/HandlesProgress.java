package com.ixdaren.mobileehr.common;

/**
 * Implemented by the activity that shows the progress view during loads and syncs.
 */
public interface HandlesProgress {

    void showProgressView(String progressTitle);

    void hideProgressView();

    void resetProgress(String progressTitle);
}
