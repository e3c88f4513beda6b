package com.ixdaren.mobileehr.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.ixdaren.mobileehr.app.ChartUser.views;

import android.widget.EditText;

import com.ixdaren.mobileehr.components.MWSpinner;
import com.ixdaren.mobileehr.host.AppHost;
import com.ixdaren.mobileehr.host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.DatePickerDialog;
import org.robolectric.shadows.ShadowDialog;
import com.ixdaren.mobileehr.R;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import java.util.List;
import practiceserver.ServerState;
import com.ixdaren.mobileehr.components.NumberStepper;


/** Edit answers of each kind, save on tab switch and Next Step, required fields. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)  // controls are drawn to check their colours
public class ChartEditTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void editedAnswersAreSavedAndSyncedOnTabSwitchAndNextStep() throws Exception {
        MainActivity main = ChartUser.logIn("client@example.com", "Passw0rd1");
        long clientID = App.CurrentClient.uniqueID;
        ((EditText) ChartUser.control(main, "phone number", null)).getText().append("9");
        NumberStepper stepper = ChartUser.control(main, "children", null);
        views(stepper, android.widget.ImageButton.class).get(1).performClick();
        views(ChartUser.control(main, "concerns", null), android.widget.ToggleButton.class).get(1).performClick();
        ChartUser.select(main, "Health");
        Host.waitFor("Mom answers on the server", () -> answer(clientID, "Basic Lactation", "phone number", "cm") != null
                && answer(clientID, "Basic Lactation", "phone number", "cm").equals("555-01009"));
        assertEquals(1, host.server().answer(clientID, "Other Info Lactation", "children").data.getInt("n"));
        assertEquals("Supply", answer(clientID, "Other Info Lactation", "concerns", "cS"));

        // Health: a combo and a date (the EDD follows), then Next Step
        MWSpinner basedOn = ChartUser.control(main, "eddBasedOn", null);
        // The EDD follows the chosen basis: LMP + 280 days, conception + 266 days, a due date as is
        pickDate(main, "lmpDate", 2026, 5, 1);
        pickDate(main, "conceptionDate", 2026, 5, 1);
        assertEquals("2/22/27", edd(main, basedOn, "Conception Date"));
        assertEquals("", edd(main, basedOn, "Custom"));
        assertEquals("3/8/27", edd(main, basedOn, "Last Normal Period"));
        ((EditText) ChartUser.control(main, "heightInFeetHealth", null)).getText().append("5");
        main.findViewById(R.id.main_next_step_button).performClick();
        Host.waitFor("Baby A after Next Step", () -> "Baby A".equals(ChartUser.tab(main)._tabName) && !App.isLoadingOrSyncing());
        Host.waitFor("Health answers on the server", () -> "Last Normal Period".equals(answer(clientID, "Lactation Pregnancy Details", "eddBasedOn", "cS")));
        assertTrue(answer(clientID, "Lactation Pregnancy Details", "lmpDate", "dT").startsWith("/Date("));
        // The EDD is kept in the client record
        Host.waitFor("EDD on the server", () -> "3/8/27".equals(com.ixdaren.mobileehr.utilities.DateTimeUtil.toShortDateString(
                com.ixdaren.mobileehr.utilities.JSONUtil.convertDotNetJsonDateToDate(host.server().object(clientID).data.optString("estimatedDueDate", null)))));

        // A yes/no that saves and reloads the page at once; the reload applies the practice's
        // preferences that a sync brought (App.loadPracticePrefs)
        ChartUser.select(main, "Health");
        // A saved height cleared again, with a weight: no BMI, and the tab still saves
        ((EditText) ChartUser.control(main, "heightInFeetHealth", null)).getText().clear();
        ((EditText) ChartUser.control(main, "currentWeightHealth", null)).getText().append("150");
        assertTrue(App.IsUS && !App.HideFinancialInfo && !App.IsChatFeatureDisabledForPractice);
        setPracticeAnswer("country", "cm", "Canada");
        setPracticeAnswer("disable chat feature", "yN", 1);
        views(ChartUser.control(main, "multiples?", null), android.widget.Button.class).get(0).performClick();
        Host.waitFor("multiples on the server", () -> "1".equals(answer(clientID, "Lactation Health Details", "multiples?", "yN")));
        assertEquals("150", answer(clientID, "Lactation Health Details", "currentWeightHealth", "n"));
        Host.waitFor("practice preferences", () -> App.IsCanada);
        assertTrue(!App.IsUS && App.HideFinancialInfo && !App.HideState && App.IsChatFeatureDisabledForPractice && !App.isChatEnabled());
        // Each Yes/No shows its own answer, though "multiples?" tinted its segments after "are you pregnant?"
        List<android.widget.Button> pregnant = views(ChartUser.control(main, "are you pregnant?", null), android.widget.Button.class);
        assertEquals(main.getColor(R.color.unselectedButtonBackground), drawnBackground(pregnant.get(0)));
        assertEquals(main.getColor(R.color.selectedButtonBackground), drawnBackground(pregnant.get(1)));

        // A required field left empty: the popup shows and the tab switch is cancelled
        ChartUser.select(main, "Mom");
        ((EditText) ChartUser.control(main, "firstName", null)).getText().clear();
        ChartUser.select(main, "Health", "Mom");
        androidx.fragment.app.DialogFragment popup = (androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("RequiredFieldsPopup DialogFragment");
        popup.getDialog().findViewById(R.id.required_fields_popup_ok_button).performClick();
        Host.idle();
        assertEquals("Mom", ChartUser.tabNames(main).get(((TabLayout) main.findViewById(R.id.main_tabs)).getSelectedTabPosition()));
        // Continuing anyway saves the tab and completes the switch
        ChartUser.select(main, "Health", "Mom");
        popup = (androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("RequiredFieldsPopup DialogFragment");
        popup.getDialog().findViewById(R.id.required_fields_popup_ignore_button).performClick();
        Host.waitFor("Health after continuing", () -> "Health".equals(ChartUser.tab(main)._tabName) && !App.isLoadingOrSyncing());

        // After logging in again the EDD is shown from the client record
        ChartUser.pressNavigation(main);
        MainActivity again = ChartUser.logIn(ChartUser.waitForLogin(main), "client@example.com", "Passw0rd1");
        ChartUser.select(again, "Health");
        assertEquals("3/8/27", ((android.widget.TextView) ChartUser.control(again, "edd", null)).getText().toString());
    }

    /** Changes an answer of the practice's own group, as the practice does on its side. */
    private void setPracticeAnswer(String questionName, String key, Object value) throws Exception {
        ServerState.StoredObject practiceGroup = host.server().object(100);
        for (ServerState.StoredObject o : host.server().objects()) {
            if ("1".equals(o.objectName) && o.data.optLong("aG") == practiceGroup.uniqueID
                    && questionName.equals(host.server().object(o.data.getLong("qn")).data.optString("qN"))) {
                host.server().applyChange(1001, "1", 2, o.uniqueID, null, new JSONObject(o.data.toString()).put(key, value));
                return;
            }
        }
        throw new AssertionError(questionName);
    }

    private String answer(long clientID, String group, String question, String key) {
        ServerState.StoredObject a = host.server().answer(clientID, group, question);
        return a == null ? null : a.data.optString(key, null);
    }

    private static void pickDate(MainActivity main, String question, int year, int month, int day) {
        views(ChartUser.control(main, question, null), android.widget.ImageButton.class).get(0).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
    }

    /** The colour a view shows on screen left of its text, halfway down. */
    private static int drawnBackground(android.view.View view) {
        android.graphics.Bitmap drawn = Host.draw(view.getRootView());
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return drawn.getPixel(at[0] + view.getWidth() / 10, at[1] + view.getHeight() / 2);
    }

    private static String edd(MainActivity main, MWSpinner basedOn, String basis) {
        basedOn.setSelection(indexOf(basedOn, basis));
        Host.idle();
        return ((android.widget.TextView) ChartUser.control(main, "edd", null)).getText().toString();
    }

    private static int indexOf(MWSpinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) if (item.equals(String.valueOf(spinner.getItemAtPosition(i)))) return i;
        throw new AssertionError(item);
    }
}
