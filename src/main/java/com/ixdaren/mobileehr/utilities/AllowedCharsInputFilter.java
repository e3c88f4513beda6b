/*
 * An InputFilter that drops every typed or pasted character not found in a given set. It copies
 * the text only when it has to remove something, and it keeps spans when the source is spannable.
 */
package com.ixdaren.mobileehr.utilities;

import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import org.jetbrains.annotations.NotNull;

import java.security.InvalidParameterException;

public class AllowedCharsInputFilter implements InputFilter {
    /**
     * Each character is checked with a linear scan over this sequence, so the cost grows with the
     * size of the set.
     */
    private CharSequence _allowedChars;

    public AllowedCharsInputFilter(@NotNull CharSequence allowedChars) {
        if (allowedChars == null)
            throw new InvalidParameterException("allowedChars parameter cannot be null");

        _allowedChars = allowedChars;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuffer sbbuf = null;
        int modded = 0;

        for (int i = start; i < end; i++) {
            if (isAllowed(source.charAt(i))) {
                modded++;
            } else if (sbbuf == null){
                sbbuf = new StringBuffer(source.subSequence(start, end));
                // The buffer is created at the first rejected character. Every earlier character
                // was kept, so i - start is that character's place in the copy.
                modded = i - start;
                sbbuf.deleteCharAt(modded);
            } else {
                sbbuf.deleteCharAt(modded);
            }
        }

        // If any characters were removed, source is replaced with the filtered text
        if (sbbuf != null) {
            if (source instanceof Spannable) {
                SpannableString sp = new SpannableString(sbbuf);
                // Copies spans over the source range from start that is as long as the filtered
                // text onto the new SpannableString.
                TextUtils.copySpansFrom((Spanned) source, start, start + sbbuf.length(), null, sp, 0);
                return sp;
            } else
                return sbbuf;
        }

        // Returning null tells the framework to accept the original input as it is. This is the
        // case when every character is allowed.
        return null;
    }

    private boolean isAllowed(char c) {
        for (int i = 0; i < _allowedChars.length(); i++)
            if (c == _allowedChars.charAt(i)) return true;

        return false;
    }
}
