package com.ixdaren.mobileehr.common;

import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.communications.WebServiceUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records a crash before the process dies: the exception is logged and, once the app is set up,
 * the log buffer and stack trace are e-mailed to support. The handler that was installed before
 * this one then runs, so the process still ends as it would have.
 */
public class MWUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = LogUtil.makeTag(MWUncaughtExceptionHandler.class);

    // The report is a blocking web call; the dying thread waits for it at most this long.
    private static final long REPORT_WAIT_MS = 15000;

    // A crash inside the report itself must not start another report.
    private static final AtomicBoolean _reporting = new AtomicBoolean(false);

    private final Thread.UncaughtExceptionHandler _previousHandler;

    /**
     * Runs before Realm and App.AppContext are set up, so it only captures the current default
     * handler. When the application is created again in the same process (as a test host does),
     * the handler found is one of ours; its predecessor is taken instead, so a crash is reported
     * once.
     */
    public MWUncaughtExceptionHandler() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current instanceof MWUncaughtExceptionHandler)
            current = ((MWUncaughtExceptionHandler) current)._previousHandler;
        _previousHandler = current;
    }

    @Override
    public void uncaughtException(Thread thread, final Throwable throwable) {
        if (_reporting.compareAndSet(false, true)) {
            try {
                LogUtil.logException(TAG, "uncaughtException(): Uncaught exception in thread '" +
                        (thread == null ? "(null)" : thread.getName()) + "' - " + throwable, throwable);
                if (App.AppContext != null)
                    sendReport(throwable);
            } catch (Throwable reportFailure) {
                // Nothing more can be done; the original exception still goes to the previous
                // handler below.
            } finally {
                _reporting.set(false);
            }
        }

        if (_previousHandler != null) {
            _previousHandler.uncaughtException(thread, throwable);
        } else {
            // Same output the JVM gives when no handler is installed.
            System.err.print("Exception in thread \"" + (thread == null ? "" : thread.getName()) + "\" ");
            throwable.printStackTrace(System.err);
        }
    }

    /**
     * The crashing thread may be the main thread, where network calls are not allowed, so the
     * e-mail is sent from a new thread and awaited for a bounded time.
     */
    private void sendReport(final Throwable throwable) throws InterruptedException {
        Thread reportThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Anything escaping here would reach this handler again and could end the
                // process before the original crash is handed on.
                try {
                    String logBuffer;
                    try {
                        logBuffer = WebServiceUtil.getLogger().getLogBuffer().toString();
                    } catch (Exception ex) {
                        logBuffer = "";
                    }
                    WebServiceUtil.sendCriticalExceptionEmail(logBuffer, throwable);
                } catch (Throwable ignored) {
                }
            }
        }, "MWUncaughtExceptionReport");
        reportThread.start();
        reportThread.join(REPORT_WAIT_MS);
    }
}
