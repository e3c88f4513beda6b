package com.ixdaren.mobileehr.common;

import android.graphics.Bitmap;

/**
 * Implemented by the activity that opens the signature/initials popup and receives its drawing.
 */
public interface HandlesWriteBoxPopupResult {

    void savePressed(Bitmap bitmap);
}
