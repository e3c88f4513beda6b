package com.ixdaren.mobileehr.common;

import com.ixdaren.mobileehr.components.Popup;

/**
 * Implemented by an activity whose popups lose their listeners when the activity is recreated;
 * a restored popup asks the activity to attach them again.
 */
public interface HandlesPopupListeners {

    void addMissingPopupListeners(Popup popup);
}
