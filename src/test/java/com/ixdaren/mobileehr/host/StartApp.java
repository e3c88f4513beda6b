package com.ixdaren.mobileehr.host;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: the stand-in practice server comes up, Robolectric creates MobileEHRApp from the
 * manifest, FirebaseInitProvider is set up, the launcher activity opens with its MAIN/LAUNCHER
 * intent, the services the app starts run, and a screenshot of the first screen is written.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void start() throws Exception {
        Activity activity = Host.launch();
        Host.runStartedServices();
        Host.idle();
        File screen = Host.screenshot(activity, "start");
        System.out.println("The app is started: " + activity.getClass().getSimpleName() + " is showing; screenshot: " + screen);
    }
}
