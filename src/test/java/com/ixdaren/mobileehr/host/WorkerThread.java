package com.ixdaren.mobileehr.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;

import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the IntentServices the app has started, in order, on a worker thread, as IntentService does
 * on a device; for work that must not run on the main thread (e.g. Glide's blocking get()). The
 * caller keeps idling the main looper (Host.waitFor) until the returned thread ends.
 */
public final class WorkerThread {

    private WorkerThread() { }

    @SuppressWarnings("unchecked")
    public static Thread runStartedServices() throws Exception {
        List<Runnable> work = new ArrayList<>();
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        Intent intent;
        while ((intent = shadowOf(Host.app()).getNextStartedService()) != null) {
            Class<? extends IntentService> cls = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            IntentService service = Robolectric.buildService(cls, intent).create().get();
            Intent started = intent;
            work.add(() -> {
                try {
                    onHandleIntent.invoke(service, started);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        }
        Thread thread = new Thread(() -> work.forEach(Runnable::run), "IntentService worker");
        thread.start();
        return thread;
    }
}
