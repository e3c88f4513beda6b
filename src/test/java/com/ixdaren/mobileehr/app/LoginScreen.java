package com.ixdaren.mobileehr.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.host.Host;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Drives the login screen and its dialogs as a user would. */
final class LoginScreen {

    private LoginScreen() { }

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

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        Host.idle();
    }

    static List<EditText> editTexts(Dialog dialog) {
        List<EditText> found = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), found);
        return found;
    }

    private static void collect(View view, List<EditText> found) {
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
        }
    }
}
