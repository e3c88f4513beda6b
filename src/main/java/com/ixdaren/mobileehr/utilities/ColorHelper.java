/*
 * Turns the app's named color resources into packed ARGB ints through one lookup. That lookup uses
 * the application context, so every color resolves against the application's theme and
 * configuration, not an activity's. Each getter maps a meaning in the interface to one resource.
 * Some meanings share a resource, so the colors for warnings and undelivered chats stay tied to
 * the same brick red. No value is cached, so each call resolves the resource again.
 */
package com.ixdaren.mobileehr.utilities;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;

/**
 * Several getters here return the same color by design, for example the brick red ones. The
 * suppression silences the lint warning about getters that always return the same value.
 */
@SuppressWarnings("SameReturnValue")
public class ColorHelper {
    /**
     * Every getter goes through here. ContextCompat.getColor uses the context's theme on API 23
     * and later, so colors that depend on the theme follow the application theme.
     */
    public static @ColorInt int getColor(@ColorRes int colorRes) {
        return ContextCompat.getColor(App.AppContext, colorRes);
    }
    public static @ColorInt int getAccentColor() { return getColor(R.color.accent); }
    /**
     * Uses the same resource as getComplicationsBackgroundColor, so changing that resource
     * recolors both the alternate rows and the complications background.
     */
    public static @ColorInt int getAlternateRowBackground() { return getColor(R.color.complicationsBackground); }
    public static @ColorInt int getBrickRed() { return getColor(R.color.brickRed); }
    public static @ColorInt int getChatAnnotationTextColor() { return getColor(R.color.chatAnnotationText); }
    /**
     * Goes through getBrickRed instead of its own resource, so chat warning text changes only if
     * brick red changes.
     */
    public static @ColorInt int getChatAnnotationWarningTextColor() { return getBrickRed(); }
    public static @ColorInt int getComboColor() { return getColor(R.color.comboColor); }
    public static @ColorInt int getComplicationsBackgroundColor() { return getColor(R.color.complicationsBackground); }
    public static @ColorInt int getDocumentLabelBackgroundColor() { return getColor(R.color.documentItemLabelBackground); }
    public static @ColorInt int getEditTextBackgroundColor() { return getColor(R.color.editTextBackground); }
    public static @ColorInt int getReadOnlyTextBackgroundColor() { return getColor(R.color.readOnlyTextBackground); }
    public static @ColorInt int getEditTextColor() { return getColor(R.color.editText); }
    public static @ColorInt int getErrorTextColor() { return getColor(R.color.errorText); }
    public static @ColorInt int getHintTextColor() { return getColor(R.color.hintTextColor); }
    public static @ColorInt int getDeleteButtonColor() { return getColor(R.color.deleteButton); }
    public static @ColorInt int getDividerColor() { return getColor(R.color.divider); }
    public static @ColorInt int getHeadingColor() { return getColor(R.color.heading); }
    public static @ColorInt int getHeading1Color() { return getColor(R.color.heading1); }
    public static @ColorInt int getLabelTitleColor() { return getColor(R.color.labelTitle); }
    public static @ColorInt int getLabelTitleColor2() { return getColor(R.color.labelTitle2); }
    public static @ColorInt int getLayoutBackground() { return getColor(R.color.layoutBackground); }
    public static @ColorInt int getLayoutSolidBackground() { return getColor(R.color.layoutSolidBackground); }
    public static @ColorInt int getLightBurgundyColor() { return getColor(R.color.lightBurgundy); }
    public static @ColorInt int getLightPinkBackgroundColor() { return getColor(R.color.lightPinkBackground); }
    public static @ColorInt int getLightPurpleBackgroundColor() { return getColor(R.color.lightPurpleBackground); }
    public static @ColorInt int getLightGrayColor() { return getColor(R.color.lightGray); }
    public static @ColorInt int getLoginPanelBackgroundColor() { return getColor(R.color.loginPanelBackground); }
    /**
     * The unselected button colors, with the normal text and background plus a separate background
     * for the disabled state, mirror the selected set further down.
     */
    public static @ColorInt int getNormalButtonTextColor() { return getColor(R.color.unselectedButtonText); }
    public static @ColorInt int getNormalButtonBackgroundColor() { return getColor(R.color.unselectedButtonBackground); }
    public static @ColorInt int getNormalButtonBackgroundColorDisabled() { return getColor(R.color.unselectedButtonBackgroundDisabled); }
    public static @ColorInt int getPDFTextBoxBackgroundColor() { return getColor(R.color.PDFTextBoxBackground); }
    public static @ColorInt int getPrimaryColor() { return getColor(R.color.primary); }
    public static @ColorInt int getProgressPanelBackgroundColor() { return getColor(R.color.progressPanelBackground); }
    public static @ColorInt int getProgressPanelTextColor() { return getColor(R.color.progressPanelText); }
    public static @ColorInt int getReceivedChatBackgroundColor() { return getColor(R.color.receivedChatBackground); }
    public static @ColorInt int getReceivedChatTextColor() { return getColor(R.color.receivedChatText); }
    /**
     * The selected counterpart of getNormalButtonBackgroundColor. Callers toggling a button
     * between states pick from these two sets.
     */
    public static @ColorInt int getSelectedButtonBackgroundColor() { return getColor(R.color.selectedButtonBackground); }
    public static @ColorInt int getSelectedButtonBackgroundColorDisabled() { return getColor(R.color.selectedButtonBackgroundDisabled); }
    public static @ColorInt int getSelectedButtonTextColor() { return getColor(R.color.selectedButtonText); }
    public static @ColorInt int getSentChatBackgroundColor() { return getColor(R.color.sentChatBackground); }
    public static @ColorInt int getSentChatTextColor() { return getColor(R.color.sentChatText); }
    /**
     * Undelivered sent chats reuse brick red, the same color as chat warning text, instead of a
     * variant of the sent chat background.
     */
    public static @ColorInt int getSentChatUndeliveredBackgroundColor() { return getBrickRed(); }
    public static @ColorInt int getTextNameColor() { return getColor(R.color.textName); }
    public static @ColorInt int getTextValueColor() { return getColor(R.color.textValue); }
    public static @ColorInt int getTitleTextColor() { return getColor(R.color.titleText); }
    public static @ColorInt int getSubHeadingBackgroundColor() { return getColor(R.color.subHeadingBackground); }
    /**
     * The write box colors use snake_case resource names, unlike the camelCase names elsewhere in
     * this class.
     */
    public static @ColorInt int getWriteBoxDrawingColor() { return getColor(R.color.writebox_drawing_color); }
    public static @ColorInt int getWriteBoxTextColor() { return getColor(R.color.writebox_text_color); }
}
