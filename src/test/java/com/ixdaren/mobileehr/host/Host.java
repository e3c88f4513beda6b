package com.ixdaren.mobileehr.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * The host's part that a device would do and Robolectric does not (AppHost starts the server and
 * Firebase): launching activities the app starts, running the services it starts, and
 * screenshots. It holds no app logic.
 */
public final class Host {

    private Host() { }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches the activity of the manifest's MAIN/LAUNCHER filter with that intent. */
    public static Activity launch() throws ClassNotFoundException {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return launch(intent);
    }

    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Launches the activity that the given activity (or the application) started last, if any. */
    public static Activity launchNextStarted(Activity from) throws ClassNotFoundException {
        Intent intent = from != null ? shadowOf(from).getNextStartedActivity() : shadowOf(app()).getNextStartedActivity();
        return intent == null ? null : launch(intent);
    }

    /**
     * Runs each service the app has started, as the system would: an IntentService's work on a
     * worker thread while the main looper keeps running, other services on the main thread.
     * Returns how many ran.
     */
    @SuppressWarnings("unchecked")
    public static int runStartedServices() throws Exception {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
            Service service = controller.get();
            if (service instanceof IntentService) {
                Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                Intent started = intent;
                Exception[] failure = new Exception[1];
                Thread worker = new Thread(() -> {
                    try {
                        onHandleIntent.invoke(service, started);
                    } catch (Exception e) {
                        failure[0] = e;
                    }
                }, "IntentService worker");
                worker.start();
                while (worker.isAlive()) {
                    idle();
                    worker.join(10);
                }
                if (failure[0] != null) throw failure[0];
            } else {
                controller.startCommand(0, 1);
            }
            controller.destroy();
            count++;
        }
        return count;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's threads, main looper and started services run until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            runStartedServices();
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) throws Exception {
        waitFor(what, condition, 30000);
    }

    /** What a window's root view draws, as the screen would show it. */
    public static Bitmap draw(View root) {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Writes a PNG of the activity's window to target/screens/<name>.png and returns the file. */
    public static File screenshot(Activity activity, String name) throws Exception {
        idle();
        Bitmap bitmap = draw(activity.getWindow().getDecorView());
        File dir = new File(System.getProperty("user.dir"), "target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
