/*
 * Checks that a date with its time cleared survives formatting as short date text and parsing
 * back.
 */
package com.ixdaren.mobileehr.utilities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DateTimeUtilTest {

    @Test
    public void shortDateTextParsesBack() throws Exception {
        // The time is cleared first because short date text carries only the day.
        Date today = DateTimeUtil.truncateTime(new Date());
        assertEquals(today, DateTimeUtil.parse(DateTimeUtil.toShortDateString(today)));
    }
}
