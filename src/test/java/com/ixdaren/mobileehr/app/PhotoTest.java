/*
 * Covers answer photos, the client photo and an attached document on the chart, through the photo
 * options popup. choose() taps a question's button, which is found by the question's uniqueID tag,
 * and picks an option. It returns the list of offered options so the test can assert which ones
 * each state allows. takePhoto() answers the camera intent through Camera after Camera.install(),
 * and delete() confirms a removal and waits until the server no longer has the object. Uploads and
 * deletes reach the server asynchronously, so each is polled with Host.waitFor.
 */
package com.ixdaren.mobileehr.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.components.Popup;
import com.ixdaren.mobileehr.host.AppHost;
import com.ixdaren.mobileehr.host.Camera;
import com.ixdaren.mobileehr.host.Host;
import com.ixdaren.mobileehr.host.Navigation;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.GroupName;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.utilities.FileUtil;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import com.ixdaren.mobileehr.utilities.URLHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    @Rule
    public final AppHost host = new AppHost();

    /** Taking, viewing and deleting photos in one flow (the app's statics outlive a test, so a class holds one test). */
    @Test
    public void takeViewAndDeleteAPhotoThenTakeTheClientPhoto() throws Exception {
        // Camera is installed before login so that the camera intent started later has something
        // to answer it.
        Camera.install();
        MainActivity main = ChartUser.logIn();
        Question question = QuestionUtility.getQuestionByName("insurance card", GroupName.OTHER_INFO_LACTATION);

        // Button -> Take Photo -> camera -> saved, shown, uploaded, served back
        assertEquals(List.of("Take Photo", "Cancel"), choose(main, question, "Take Photo"));
        // A landscape 1600×1200 image is returned for the insurance card.
        takePhoto(main, 1600, 1200);
        Answer answer = QuestionUtility.getAnswerForQuestion(question, null);
        // The saved image is named after the practice and the answer; for example, practice 7 and
        // answer 42 give "7-42.png".
        String filename = App.getPracticeID() + "-" + answer.uniqueID + ".png";
        assertEquals(URLHelper.getImageURL(filename), answer.getThumbNailImage());
        Host.waitFor("photo uploaded", () -> host.server().fileNames().contains(filename), 60000);
        // The server copy of the answer keeps the same URL under the "tI" key.
        assertEquals(answer.getThumbNailImage(), host.server().object(answer.uniqueID).data.optString("tI"));
        try (InputStream in = new URL(answer.getThumbNailImage()).openStream()) {
            // The bytes served from the answer's URL must equal the local file of that name.
            assertArrayEquals(Files.readAllBytes(FileUtil.getFileByFilename(filename).toPath()), in.readAllBytes());
        }
        // The thumbnail is loaded asynchronously, so the test waits until the button shows a
        // bitmap.
        Host.waitFor("thumbnail in the chart", () -> photoButton(main, question).getDrawable() instanceof BitmapDrawable);

        // View Photo
        assertEquals(List.of("View Photo", "Delete Photo", "Cancel"), choose(main, question, "View Photo"));
        // View Photo opens ViewPhotoActivity, which must show the image as a bitmap.
        ViewPhotoActivity view = (ViewPhotoActivity) Navigation.startChild(main);
        assertTrue(((ImageView) view.findViewById(R.id.ViewPhoto_imageView)).getDrawable() instanceof BitmapDrawable);
        ChartUser.pressNavigation(view);
        Navigation.returnTo(main, view);

        // Delete Photo, confirmed; the next save syncs the delete
        delete(main, question, "Delete Photo", answer.uniqueID);

        // The client photo: named after the client, stored on Clients, retaken but never deleted
        ChartUser.select(main, "Mom");
        // Taking a client photo stores it on the client, named after the client's uniqueID rather
        // than an answer's.
        Question clientPhoto = QuestionUtility.getQuestionByName("clientPhoto", GroupName.OTHER_INFO_LACTATION);
        // The button is only found once the Mom tab is in the window; until then the lookup
        // returns null.
        Host.waitFor("Mom tab", () -> photoButton(main, clientPhoto) != null);
        choose(main, clientPhoto, "Take Photo");
        // A portrait 1200×1600 image is used here.
        takePhoto(main, 1200, 1600);
        String clientFilename = App.getPracticeID() + "-" + App.CurrentClient.uniqueID + ".png";
        assertEquals(URLHelper.getImageURL(clientFilename), App.CurrentClient.getClientPhoto());
        Host.waitFor("client photo uploaded", () -> host.server().fileNames().contains(clientFilename), 60000);
        // The server copy of the client holds the URL under "clientPhoto".
        assertEquals(App.CurrentClient.getClientPhoto(), host.server().object(App.CurrentClient.uniqueID).data.optString("clientPhoto"));
        // Even with a photo present, the client photo offers only Take Photo and Cancel, and
        // Cancel closes the popup.
        assertEquals(List.of("Take Photo", "Cancel"), choose(main, clientPhoto, "Cancel"));

        // A document attached to a question: View Document opens it, Remove Document deletes the answer
        Question letter = QuestionUtility.getQuestionByName("referral letter", GroupName.OTHER_INFO_LACTATION);
        // The answer's ID is read before removal, so the server can be checked afterwards.
        Answer letterAnswer = QuestionUtility.getAnswerForQuestion(letter, null);
        assertEquals(List.of("View Document", "Remove Document", "Cancel"), choose(main, letter, "View Document"));
        EditPDFActivity document = (EditPDFActivity) Navigation.startChild(main);
        ViewGroup content = document.findViewById(R.id.EditPDF_content);
        // The last child of the editor content holds the pages, and its first child is an
        // ImageView.
        assertTrue(((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0) instanceof ImageView);
        ChartUser.pressNavigation(document);
        Navigation.returnTo(main, document);
        delete(main, letter, "Remove Document", letterAnswer.uniqueID);
    }

    /** Picks the delete option and confirms: the answer goes, and the next save deletes it on the server. */
    private void delete(MainActivity main, Question question, String option, long answerID) throws Exception {
        choose(main, question, option);
        // The removal takes effect only after the DeleteConfirmPopup's positive button is pressed.
        ChartUser.press(main, "DeleteConfirmPopup DialogFragment", AlertDialog.BUTTON_POSITIVE);
        assertNull(QuestionUtility.getAnswerForQuestion(question, null));
        // Switching to Health triggers the save that syncs the delete.
        ChartUser.select(main, "Health");
        // The object is gone when the server returns null for its ID, which is polled for up to 60
        // s.
        Host.waitFor("delete on the server", () -> host.server().object(answerID) == null, 60000);
    }

    private static ImageButton photoButton(MainActivity main, Question question) {
        // Photo buttons are tagged with their question's uniqueID; the lookup returns null while
        // that tab is not shown.
        return main.getWindow().getDecorView().findViewWithTag(question.uniqueID);
    }

    /** Taps the question's photo button and picks an option of the popup; returns the options. */
    private static List<String> choose(FragmentActivity activity, Question question, String option) {
        photoButton((MainActivity) activity, question).performClick();
        Host.idle();
        // The options list comes from the AlertDialog behind the PhotoOptionsPopup fragment.
        AlertDialog dialog = (AlertDialog) ((Popup) activity.getSupportFragmentManager().findFragmentByTag("PhotoOptionsPopup DialogFragment")).getDialog();
        List<String> options = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) options.add(dialog.getListView().getAdapter().getItem(i).toString());
        // The option is clicked by its index in the offered list.
        shadowOf(dialog).clickOnItem(options.indexOf(option));
        Host.idle();
        return options;
    }

    /** TakePhotoActivity's button, the camera app's answer, and back to the chart. */
    private static void takePhoto(MainActivity main, int width, int height) throws Exception {
        TakePhotoActivity take = (TakePhotoActivity) Navigation.startChild(main);
        // The button starts the camera intent, which Camera answers with an image of the given
        // size.
        take.findViewById(R.id.TakePhoto_button).performClick();
        Camera.answer(take, width, height);
        Host.idle();
        // After the camera's answer the activity must be finishing, before the chart resumes.
        assertTrue(take.isFinishing());
        Navigation.returnTo(main, take);
    }
}
