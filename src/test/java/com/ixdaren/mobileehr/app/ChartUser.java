package com.ixdaren.mobileehr.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.tabs.TabLayout;
import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.host.Host;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Drives the app as a user does: the login screen and its dialogs, the chart's tabs, popups and toolbar. */
public final class ChartUser {

    private ChartUser() { }

    /** Logs in as the seed's client from a fresh LoginActivity and waits for the loaded chart. */
    public static MainActivity logIn() throws Exception {
        return logIn("client@example.com", "Passw0rd1");
    }

    /** Logs in from a fresh LoginActivity (empty email/password = new client) and waits for the loaded chart. */
    public static MainActivity logIn(String email, String password) throws Exception {
        return logIn(Host.launch(), email, password);
    }

    static MainActivity logIn(Activity login, String email, String password) throws Exception {
        signOn(login, "Demo Practice", email, password);
        return waitForMain(login);
    }

    static void signOn(Activity login, String practiceName, String email, String password) {
        ((EditText) login.findViewById(R.id.practiceName)).setText(practiceName);
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_on_button).performClick();
    }

    /** Waits until the activity starts another one and returns that intent. */
    static Intent waitForStarted(Activity from) throws Exception {
        final Intent[] started = new Intent[1];
        Host.waitFor("an activity started", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null, 60000);
        return started[0];
    }

    static void waitForError(TextView field) throws Exception {
        Host.waitFor("an error on " + field.getResources().getResourceEntryName(field.getId()), () -> field.getError() != null);
    }

    /** Waits for a showing dialog whose title or message contains text. */
    static AlertDialog waitForDialog(String text) throws Exception {
        final AlertDialog[] found = new AlertDialog[1];
        Host.waitFor("dialog '" + text + "'", () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) continue;
                ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
                if (String.valueOf(shadow.getTitle()).contains(text) || String.valueOf(shadow.getMessage()).contains(text)) {
                    found[0] = (AlertDialog) dialog;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Presses a button of the latest popup. */
    static void press(int which) {
        press(ShadowDialog.getLatestDialog(), which);
    }

    /** Presses a button of the popup shown under the given fragment tag. */
    static void press(MainActivity main, String tag, int which) throws Exception {
        Host.waitFor(tag, () -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        press(((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog(), which);
    }

    static void press(Dialog dialog, int which) {
        if (dialog instanceof androidx.appcompat.app.AlertDialog) ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        else ((AlertDialog) dialog).getButton(which).performClick();
        Host.idle();
    }

    /** The views of a class under root, root included, in layout order. */
    static <T extends View> List<T> views(View root, Class<T> cls) {
        List<T> found = new ArrayList<>();
        if (cls.isInstance(root)) found.add(cls.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(views(group.getChildAt(i), cls));
        }
        return found;
    }

    static List<EditText> editTexts(Dialog dialog) {
        return views(dialog.getWindow().getDecorView(), EditText.class);
    }

    /** Waits for the MainActivity the given activity starts, and for its chart. */
    static MainActivity waitForMain(Activity from) throws Exception {
        final Activity[] main = new Activity[1];
        Host.waitFor("MainActivity", () -> (main[0] = main[0] != null ? main[0] : next(from)) instanceof MainActivity, 60000);
        MainActivity activity = (MainActivity) main[0];
        Host.waitFor("chart", () -> tab(activity) != null && !App.isLoadingOrSyncing(), 60000);
        return activity;
    }

    /** Presses the toolbar's navigation button: Logout on the chart, Close on the screens over it. */
    static void pressNavigation(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (ImageButton button : views(toolbar, ImageButton.class)) {
            if (toolbar.getNavigationContentDescription().equals(button.getContentDescription())) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("no navigation button");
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
            Intent intent = shadowOf(from).peekNextStartedActivity();
            if (intent == null) return null;
            if (intent.getComponent() == null) { // the system's permission dialog
                shadowOf(from).getNextStartedActivity();
                return null;
            }
            Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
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
