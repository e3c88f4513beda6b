/*
 * Checks under Robolectric that UIHelper.reduceTextViewPadding shrinks each side of a 40-size
 * TextView's padding separately, rather than giving every side one shared value.
 */
package com.ixdaren.mobileehr.utilities;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UIHelperTest {

    @Test
    public void reducedPaddingKeepsEachSidesOwnShare() {
        TextView textView = new TextView(RuntimeEnvironment.getApplication());
        textView.setTextSize(40);
        textView.setPadding(16, 12, 8, 0);
        UIHelper.reduceTextViewPadding(textView);
        // Starting sides of 16, 12, 8 and 0 are expected to end at 4, 4, 2 and 0, so a side with
        // no padding stays at zero.
        assertEquals(4, textView.getPaddingLeft());
        assertEquals(4, textView.getPaddingTop());
        assertEquals(2, textView.getPaddingRight());
        assertEquals(0, textView.getPaddingBottom());
    }
}
