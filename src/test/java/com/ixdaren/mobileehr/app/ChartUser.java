package com.ixdaren.mobileehr.app;

import android.app.Activity;
import android.widget.EditText;

import com.google.android.material.tabs.TabLayout;
import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.host.Host;

import java.util.ArrayList;
import java.util.List;

/** Drives the chart screens as a user does: logs in through LoginActivity and picks tabs. */
final class ChartUser {

    private ChartUser() { }

    /** Logs in from a fresh LoginActivity (empty email/password = new client) and waits for the loaded chart. */
    static MainActivity logIn(String email, String password) throws Exception {
        return logIn(Host.launch(), email, password);
    }

    static MainActivity logIn(Activity login, String email, String password) throws Exception {
        ((EditText) login.findViewById(R.id.practiceName)).setText("Demo Practice");
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_on_button).performClick();
        return waitForMain(login);
    }

    /** Waits for the MainActivity the given activity starts, and for its chart. */
    static MainActivity waitForMain(Activity from) throws Exception {
        final Activity[] main = new Activity[1];
        Host.waitFor("MainActivity", () -> (main[0] = main[0] != null ? main[0] : next(from)) instanceof MainActivity, 60000);
        MainActivity activity = (MainActivity) main[0];
        Host.waitFor("chart", () -> tab(activity) != null && !App.isLoadingOrSyncing(), 60000);
        return activity;
    }

    /** Presses the toolbar's logout button. */
    static void pressLogout(MainActivity main) {
        androidx.appcompat.widget.Toolbar toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            android.view.View child = toolbar.getChildAt(i);
            if (child instanceof android.widget.ImageButton && toolbar.getNavigationContentDescription().equals(child.getContentDescription())) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no logout button");
    }

    /** Waits for the LoginActivity the given activity starts. */
    static Activity waitForLogin(Activity from) throws Exception {
        final Activity[] login = new Activity[1];
        Host.waitFor("LoginActivity", () -> (login[0] = login[0] != null ? login[0] : next(from)) instanceof LoginActivity);
        return login[0];
    }

    /**
     * Launches the activity that from started, if any, in a device's order: from pauses, the next
     * one starts, from stops (and is destroyed when finishing).
     */
    private static Activity next(Activity from) {
        try {
            android.content.Intent intent = org.robolectric.Shadows.shadowOf(from).peekNextStartedActivity();
            if (intent == null) return null;
            if (intent.getComponent() == null) { // the system's permission dialog
                org.robolectric.Shadows.shadowOf(from).getNextStartedActivity();
                return null;
            }
            android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
            if (!from.isDestroyed()) instrumentation.callActivityOnPause(from);
            Activity next = Host.launchNextStarted(from);
            if (!from.isDestroyed()) {
                instrumentation.callActivityOnStop(from);
                if (from.isFinishing()) instrumentation.callActivityOnDestroy(from);
            }
            return next;
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    static List<String> tabNames(MainActivity main) {
        TabLayout tabs = main.findViewById(R.id.main_tabs);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) names.add(String.valueOf(tabs.getTabAt(i).getText()));
        return names;
    }

    /** The loaded tab's fragment, or null. */
    static TabFragmentBase tab(MainActivity main) {
        Host.idle();
        return (TabFragmentBase) main.getSupportFragmentManager().findFragmentByTag("tab fragment");
    }

    /** Selects a tab as a user's tap does and waits until the selected tab's fragment is showing and idle. */
    static TabFragmentBase select(MainActivity main, String tabName) throws Exception {
        return select(main, tabName, tabName);
    }

    /** Selects a tab and waits until the tab expected to show then is showing and idle. */
    static TabFragmentBase select(MainActivity main, String tabName, String expected) throws Exception {
        TabLayout tabs = main.findViewById(R.id.main_tabs);
        tabs.getTabAt(tabNames(main).indexOf(tabName)).select();
        Host.waitFor("tab " + expected, () -> { TabFragmentBase t = tab(main); return t != null && expected.equals(t._tabName) && !App.isLoadingOrSyncing(); });
        return tab(main);
    }

    static <T> T control(MainActivity main, String questionName, String groupName) {
        @SuppressWarnings("unchecked")
        T control = (T) tab(main)._helper.getControlForQuestionName(questionName, groupName);
        return control;
    }
}
