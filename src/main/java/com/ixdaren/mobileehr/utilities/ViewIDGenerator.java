package com.ixdaren.mobileehr.utilities;

import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids for views created in code. From API 17 the framework's own generator is used, so the ids
 * never clash with ids it hands out elsewhere; before that, the same algorithm runs here.
 */
public final class ViewIDGenerator {
    private static final AtomicInteger _nextGeneratedId = new AtomicInteger(1);

    public static int generateViewId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            return View.generateViewId();
        for (;;) {
            final int result = _nextGeneratedId.get();
            // aapt ids have a non-zero high byte (0x7f......), so generated ids stay below
            // 0x00FFFFFF and wrap back to 1.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF)
                newValue = 1;
            if (_nextGeneratedId.compareAndSet(result, newValue))
                return result;
        }
    }
}
