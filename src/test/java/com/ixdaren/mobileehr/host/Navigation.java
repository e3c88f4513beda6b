package com.ixdaren.mobileehr.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Constructor;

/**
 * The system's part when an activity starts a child over itself and when the child goes back to
 * it: Robolectric builds each activity on its own, so the parent's pause/stop and its
 * onNewIntent/restart/resume (a singleTop parent reached by navigating up with CLEAR_TOP) are done here.
 */
public final class Navigation {

    private Navigation() { }

    /** Launches the activity the parent started last; the parent pauses and stops as on a device. */
    public static Activity startChild(Activity parent) throws Exception {
        Intent intent = shadowOf(parent).getNextStartedActivity();
        if (intent == null) return null;
        ActivityController<Activity> controller = controllerOf(parent);
        controller.pause();
        Activity child = Host.launch(intent);
        controller.stop();
        return child;
    }

    /** The finished child goes away and the parent gets the up intent, restarts and resumes. */
    public static void returnTo(Activity parent, Activity child) throws Exception {
        Intent upIntent = shadowOf(child).getNextStartedActivity();
        controllerOf(child).pause().stop().destroy();
        controllerOf(parent).newIntent(upIntent != null ? upIntent : parent.getIntent()).restart().resume();
        Host.idle();
    }

    /** Robolectric's lifecycle driver for an activity that is already created. */
    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> controllerOf(Activity activity) throws Exception {
        Constructor<ActivityController> constructor = ActivityController.class.getDeclaredConstructor(Activity.class, Intent.class);
        constructor.setAccessible(true);
        return constructor.newInstance(activity, activity.getIntent());
    }
}
