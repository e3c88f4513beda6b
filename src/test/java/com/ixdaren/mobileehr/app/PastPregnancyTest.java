/*
 * Drives the Past Pregnancies tab for a second test client through adding, editing and deleting a
 * pregnancy. After each step the test reads the GTPAL answer of the PregnancyDetails group, which
 * the app recomputes after a save. The helpers dialog(), choose() and button() find the dialog
 * fragments, spinners and buttons that the tab opens, and addLiveBirth() repeats the add flow with
 * a delivery date. Each step waits for the recomputed value and for loading or syncing to end
 * before the next step starts, because the page reloads in between.
 */
package com.ixdaren.mobileehr.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import com.ixdaren.mobileehr.dataaccess.ManagedObjectContext;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.components.MWSpinner;
import com.ixdaren.mobileehr.components.PregnancyView;
import com.ixdaren.mobileehr.host.AppHost;
import com.ixdaren.mobileehr.host.Host;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.utilities.QuestionUtility;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;


/** Past pregnancies: add, edit and delete one; the page reloads and GTPAL is recomputed. */
@RunWith(RobolectricTestRunner.class)
public class PastPregnancyTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void pastPregnancyIsAddedEditedAndDeletedWithGTPALRecomputed() throws Exception {
        // This client has a pregnancy chart, so the expected tab list differs from the default
        // client's.
        MainActivity main = ChartUser.logIn("mom@example.com", "Passw0rd2");
        assertEquals(Arrays.asList("Basic", "Pregnancy", "Past Pregnancies", "Health", "Documents", "Summary"), ChartUser.tabNames(main));
        ChartUser.select(main, "Past Pregnancies");

        // Add: one fetus, born alive
        button(main, main.getString(R.string.Add_Past_Pregnancy)).performClick();
        DialogFragment dialog = dialog(main, "PregnancyInstance DialogFragment");
        choose(dialog.getView().findViewWithTag("fetusOutcome"), "Live Birth");
        ((android.widget.EditText) dialog.getView().findViewWithTag("Live Birth.weeksGestation")).getText().append("39");
        dialog.getView().findViewById(R.id.pregnancy_instance_doneButton).performClick();
        // GTPAL is null until the first recompute, and the page may still be syncing, so both
        // conditions are polled.
        Host.waitFor("GTPAL", () -> gtpal() != null && !App.isLoadingOrSyncing());
        AnswerGroup pregnancy = QuestionUtility.getAnswerGroups("Pregnancy", null).get(0);
        // The test waits until the new group reaches the server before editing, so the later
        // changes apply to a synced pregnancy.
        Host.waitFor("pregnancy on the server", () -> host.server().object(pregnancy.uniqueID) != null);

        assertEquals("3/1/0/0/0 para 1", gtpal()); // G counts this pregnancy, the birth and a birth of 10+ weeks

        // Edit: twins, the second one miscarried
        List<PregnancyView> views = ChartUser.views(main.findViewById(R.id.main_content), PregnancyView.class);
        // The first image button inside the first pregnancy view opens that pregnancy for editing.
        ChartUser.views(views.get(0), android.widget.ImageButton.class).get(0).performClick();
        // The edit dialog is registered under a different tag from the add dialog.
        DialogFragment edit = dialog(main, "PregnancyInstance");
        choose(ChartUser.views(edit.getView(), MWSpinner.class).get(0), "Twins");
        // Choosing Twins adds a second fetus-outcome spinner asynchronously, so the test waits for
        // it.
        Host.waitFor("second fetus", () -> outcomes(edit).size() == 2);
        choose(outcomes(edit).get(1), "Miscarriage");
        dialog = edit;
        // The value before saving is kept so that the wait below can tell when the recompute has
        // happened.
        String before = gtpal();
        dialog.getView().findViewById(R.id.pregnancy_instance_doneButton).performClick();
        Host.waitFor("GTPAL after edit", () -> !before.equals(gtpal()) && !App.isLoadingOrSyncing());
        assertEquals("4/1/0/0/0 para 1", gtpal());

        // Delete
        views = ChartUser.views(main.findViewById(R.id.main_content), PregnancyView.class);
        ChartUser.views(views.get(0), android.widget.ImageButton.class).get(0).performClick();
        dialog = dialog(main, "PregnancyInstance");
        // The fetus groups are copied before the delete so that their IDs can still be checked
        // afterwards.
        List<AnswerGroup> fetuses = new java.util.ArrayList<>(pregnancy.answerGroups);
        dialog.getView().findViewById(R.id.pregnancy_instance_deleteButton).performClick();
        // The delete takes effect only after the DeletePopup's positive button is pressed.
        ChartUser.press(main, "DeletePopup DialogFragment", DialogInterface.BUTTON_POSITIVE);
        // With no past pregnancies left, GTPAL falls back to 1/0/0/0/0 para 0.
        Host.waitFor("GTPAL after delete", () -> "1/0/0/0/0 para 0".equals(gtpal()));
        assertEquals(0, QuestionUtility.getAnswerGroups("Pregnancy", null).size());
        // The delete cascades to the fetus groups; the next sync sends them
        assertTrue(ManagedObjectContext.hasDeleteTransactionObject(pregnancy.uniqueID));
        // Each fetus group of the deleted pregnancy must also be queued for deletion.
        for (AnswerGroup fetus : fetuses) assertTrue(ManagedObjectContext.hasDeleteTransactionObject(fetus.uniqueID));

        // Pregnancies are listed latest delivery first
        addLiveBirth(main, 2019);
        addLiveBirth(main, 2022);
        views = ChartUser.views(main.findViewById(R.id.main_content), PregnancyView.class);
        // addLiveBirth(main, 2022) picks June 1, 2022 (DatePicker months are zero-based, so 5 is
        // June), shown as "06/22"; the 2022 pregnancy must come first even though it was added
        // last.
        assertTrue(ChartUser.views(views.get(0), TextView.class).stream().anyMatch(t -> t.getText().toString().contains("delivered on 06/22")));
    }

    private static void addLiveBirth(MainActivity main, int year) throws Exception {
        // The count taken before the add lets the wait detect the new group.
        int count = QuestionUtility.getAnswerGroups("Pregnancy", null).size();
        button(main, main.getString(R.string.Add_Past_Pregnancy)).performClick();
        DialogFragment dialog = dialog(main, "PregnancyInstance DialogFragment");
        choose(dialog.getView().findViewWithTag("fetusOutcome"), "Live Birth");
        // The first image button inside the delivery-date view opens a DatePickerDialog.
        ChartUser.views(dialog.getView().findViewWithTag("Live Birth.date of delivery"), ImageButton.class).get(0).performClick();
        // The picker is read from the shadow's most recent dialog, because it is not a fragment.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, 5, 1);
        // Confirming and then idling writes the picked date into the pregnancy form before Done is
        // pressed.
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        dialog.getView().findViewById(R.id.pregnancy_instance_doneButton).performClick();
        Host.waitFor("pregnancy added", () -> QuestionUtility.getAnswerGroups("Pregnancy", null).size() == count + 1 && !App.isLoadingOrSyncing());
    }

    private static List<MWSpinner> outcomes(DialogFragment dialog) {
        List<MWSpinner> outcomes = ChartUser.views(dialog.getView(), MWSpinner.class);
        // Only spinners tagged "fetusOutcome" are kept, one per fetus, in layout order.
        outcomes.removeIf(spinner -> !"fetusOutcome".equals(spinner.getTag()));
        return outcomes;
    }

    private static String gtpal() {
        Answer answer = QuestionUtility.getAnswerForQuestionName("GTPAL", null, "PregnancyDetails");
        // A missing answer gives null, so callers can poll before the first recompute.
        return answer == null ? null : answer.getComment();
    }

    private static DialogFragment dialog(MainActivity main, String tag) throws Exception {
        // A fragment found by tag can still lack its view until onCreateView has run, so both
        // conditions are awaited.
        Host.waitFor(tag, () -> main.getSupportFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getView() != null);
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void choose(View spinner, String item) {
        MWSpinner combo = (MWSpinner) spinner;
        // Every item whose text matches is selected; if nothing matches, the selection stays
        // unchanged.
        for (int i = 0; i < combo.getCount(); i++) if (item.equals(String.valueOf(combo.getItemAtPosition(i)))) combo.setSelection(i);
        // Idling lets the selection listener update the dialog before the caller reads it.
        Host.idle();
    }

    private static Button button(MainActivity main, String text) {
        // contentEquals compares the text with the button's CharSequence, and the first match is
        // returned.
        for (Button b : ChartUser.views(main.findViewById(R.id.main_content), Button.class)) if (text.contentEquals(b.getText())) return b;
        // If no button has that text, the test fails with the text as the message.
        throw new AssertionError(text);
    }
}
