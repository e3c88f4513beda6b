/*
 * Builds the past-pregnancies section of a form and keeps two derived summary answers in step with
 * the stored pregnancy records. loadPastPregnancies appends a header, a yes/no control, one view
 * per stored pregnancy (via loadPregnancyViews) and an add button, then sizes the parent to the
 * summed heights. The add button creates a pregnancy record and opens a PregnancyInstance dialog
 * for it. Dismissing that dialog sets the shared UpdateGTPAL flag and broadcasts a page reload, so
 * the next loadPregnancyViews pass recomputes the GTPAL and VBAC answers and clears the flag.
 * calculateWeeksGestation separately derives a weeks.days figure from the current client's
 * estimated due date.
 */
package com.ixdaren.mobileehr.utilities;

import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.HandlesDirtyState;
import com.ixdaren.mobileehr.common.HandlesError;
import com.ixdaren.mobileehr.communications.Broadcaster;
import com.ixdaren.mobileehr.components.PregnancyInstance;
import com.ixdaren.mobileehr.components.PregnancyView;
import com.ixdaren.mobileehr.components.SegmentedControl;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.dto.FloatRef;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.model.QuestionGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class PregnancyUtil {

    private static final String TAG = LogUtil.makeTag(PregnancyUtil.class);
    /**
     * Shared by every caller. Only the dialog dismiss listener sets it to true, and
     * loadPregnancyViews reads and resets it, so the summary answers are rewritten once per
     * dismissal rather than on every load.
     */
    public static boolean UpdateGTPAL = false;

    /**
     * Adds a view per pregnancy record to the parent and adds each view's height plus a 10 dip
     * bottom margin to totalHeight. While walking each pregnancy's outcome groups it also tallies
     * the counts for the GTPAL summary.
     */
    static void loadPregnancyViews(ViewGroup pregnanciesParentView, FloatRef totalHeight, boolean isReadOnly,
                                   HandlesError errorHandler) {

        // load each pregnancy view on the page
        List<AnswerGroup> pregnancies = QuestionUtility.sortPregnancyAnswerGroups(QuestionUtility.getAnswerGroups("Pregnancy", null), "date of delivery", true);


        // A "yes" to the current-pregnancy question counts toward g before any past pregnancy is
        // looked at.
        Answer answer = QuestionUtility.getAnswerForQuestionName("are you pregnant?", null, GroupUtil.getPregnancyGroupName());
        // g counts outcome groups plus extra credits. t, p, a and paraCount count pregnancies, at
        // most once each per pregnancy. l counts living children from live births.
        int g = 0, t = 0, p = 0, l = 0, a = 0, paraCount = 0;
        if (answer != null && Bool.isTrue(answer.getYesNo()))
            g++;

        int pregnancyCount = 1;
        List<ViewGroup> pregnancyViews = new ArrayList<>();
        for (AnswerGroup pregnancy : pregnancies) {

            // These are per-pregnancy flags, so a pregnancy with several outcome groups adds at
            // most one to each of t, p, a, paraCount and the babyBorn share of g.
            boolean termPreg = false;
            boolean pretermPreg = false;
            boolean lost = false;
            boolean babyBorn = false;
            boolean currentWeeks20Gestation = false;

            // Only the four outcome group types are tallied; any other child group is ignored.
            for (AnswerGroup group : pregnancy.answerGroups) {
                if (group.questionGroupObj.groupName.equals("Live Birth") ||
                        group.questionGroupObj.groupName.equals("Still Birth") ||
                        group.questionGroupObj.groupName.equals("Abortion") ||
                        group.questionGroupObj.groupName.equals("Miscarriage")) {
                    Answer weeksGestation = QuestionUtility.getAnswerForQuestionName("weeksGestation", group, null);
                    // A gestation of 10 weeks or more marks the pregnancy for one extra g at the
                    // end. For example, a single live birth at 39 weeks with the child living adds
                    // 2 to g and 1 each to p, l and paraCount.
                    if (weeksGestation != null && Util.getValueOrDefault(weeksGestation.getNumber()) >= 10) {
                        babyBorn = true;
                    }
                    // Each outcome group adds one to g whatever its gestation, even when the
                    // weeksGestation answer is missing.
                    g++;
                    if (group.questionGroupObj.groupName.equals("Live Birth")) {
                        Answer livingAnswer = QuestionUtility.getAnswerForQuestionName("child still living?", group, null);
                        if (livingAnswer != null && Util.getValueOrDefault(livingAnswer.getYesNo()))
                            l++;
                    }
                    if (weeksGestation != null && Util.getValueOrDefault(weeksGestation.getNumber()) >= 20) {
                        currentWeeks20Gestation = true;
                    }
                    // Gestation is split by threshold: 37 weeks or more is term, 20 to 36 is
                    // preterm and under 20 is a loss. A missing weeksGestation answer sets none of
                    // these.
                    if (weeksGestation != null && Util.getValueOrDefault(weeksGestation.getNumber()) >= 37) {
                        termPreg = true;
                    }
                    else if (weeksGestation != null && Util.getValueOrDefault(weeksGestation.getNumber()) >= 20) {
                        pretermPreg = true;
                    }
                    else if (weeksGestation != null && Util.getValueOrDefault(weeksGestation.getNumber()) < 20) {
                        if (group.questionGroupObj.groupName.equals("Miscarriage")) {
                            Answer ectopicAnswer = QuestionUtility.getAnswerForQuestionName("was ectopic?", group, null);
                            // An ectopic miscarriage under 20 weeks skips to the next group
                            // without setting lost, so it counts in g but not in a. A non-ectopic
                            // miscarriage at 8 weeks adds 1 to g and 1 to a.
                            if (ectopicAnswer != null && Util.getValueOrDefault(ectopicAnswer.getYesNo())) continue;
                        }
                        lost = true;
                    }

                }
            }

            if(pretermPreg) t++;
            if(termPreg) p++;
            if(lost) a++;
            if(babyBorn) g++;
            if(currentWeeks20Gestation) paraCount++;

            // pregnancyCount numbers the views from 1 in the sorted order; it is passed before it
            // is incremented.
            ViewGroup pregnancyView = loadPregnancy(pregnancy, pregnanciesParentView, pregnancyCount++, isReadOnly,
                    errorHandler);
            pregnancyViews.add(pregnancyView);
            UIHelper.setLayoutMarginBottomInDip(pregnancyView, 10);
            // The height is read after loadPregnancy returns, so it is the height the view has
            // once loadData has run.
            totalHeight.setFloat(totalHeight.getFloat() + UIHelper.getLayoutHeightInDip(pregnancyView) + 10);
        }
        // The summary answers are rewritten only on the load that follows a dialog dismissal. The
        // flag is then reset so later reloads leave those answers alone.
        if (UpdateGTPAL) {
            updateGTPAL(g, p, t, a, l, paraCount);
            updateVBACField();
            UpdateGTPAL = false;
        }
    }

    /**
     * Creates a PregnancyView as wide as the parent with an initial height of 100 dip and binds
     * the record and its 1-based number to it. The view is attached to the parent first, and only
     * then is loadData called.
     */
    private static ViewGroup loadPregnancy(AnswerGroup pregnancy, ViewGroup pregnanciesParentView, int pregnancyCount,
                                           boolean isReadOnly, HandlesError errorHandler) {

        final float LAYOUT_WIDTH_IN_DIP = UIHelper.getLayoutWidthInDip(pregnanciesParentView);
        final float LAYOUT_HEIGHT_IN_DIP = 100.0F;

        PregnancyView pregnancyView = new PregnancyView(LAYOUT_WIDTH_IN_DIP, LAYOUT_HEIGHT_IN_DIP, isReadOnly,
                errorHandler, pregnanciesParentView.getContext());
        pregnancyView.Pregnancy = pregnancy;
        pregnancyView.PregnancyNumber = pregnancyCount;

        pregnanciesParentView.addView(pregnancyView);
        pregnancyView.loadData();

        return pregnancyView;
    }

    /**
     * The returned listener is attached to each PregnancyInstance dialog opened by the add button.
     * Setting UpdateGTPAL before the reload broadcast is what makes the reloaded page recompute
     * GTPAL and VBAC. Exceptions go to errorHandler instead of leaving the dismiss callback.
     */
    public static DialogInterface.OnDismissListener pregnancyInstance_OnDismissListener(HandlesError errorHandler) {
        return new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    LogUtil.logInformation(TAG, "onDismiss(): Pregnancy Closed");
                    UpdateGTPAL = true;
                    Broadcaster.sendReloadPageBroadcast();
                } catch (Exception ex) {
                    errorHandler.handleError("Error dismissing PregnancyInstance dialog window", ex, TAG, "onDismiss()");
                }
            }
        };
    }

    /**
     * Writes the counts into the GTPAL answer's comment as "g/p/t/a/l para paraCount". For example, 3
     * pregnancies with 1 term, 1 preterm, 1 lost and 2 living give "3/1/1/1/2 para 2" when g is 3.
     * The comment is set only when the text changes.
     */
    private static void updateGTPAL(int g, int p, int t, int a, int l, int paraCount) {
        // set gtpal value
        String groupName = GroupUtil.getPregnancyGroupName();
        // If the GTPAL question or answer is missing, the client id is logged and the method
        // returns without writing anything.
        Question question = QuestionUtility.getQuestionByName("GTPAL", groupName);
        if (question == null) {
            LogUtil.logError(TAG, "updateGTPAL(): ERROR - Question 'GTPAL" +
                    "' does not exist for group '" + groupName + "', client " + App.CurrentClient.uniqueID);
            return;
        }
        Answer answer = QuestionUtility.getOrCreateAnswerForQuestion(question, null);
        if (answer == null) {
            LogUtil.logError(TAG, "updateGTPAL(): ERROR - Failed to find or create GTPAL"
                    + " Answer for client " + App.CurrentClient.uniqueID);
            return;
        }

        String oldValue = answer.getComment();
        String gtpal = String.format(Locale.US, "%d/%d/%d/%d/%d para %d", g, p, t, a, l, paraCount);
        // A null old comment never equals the formatted text, so the first run always writes it.
        if (!gtpal.equals(oldValue)) {
            answer.setComment(gtpal);
            LogUtil.logInformation(TAG, String.format("GTPAL %s", gtpal));
        }
    }


    /**
     * Sets the VBAC answer comment to "Yes" when any live or still birth delivery type contains
     * "Cesarean", and to "No" otherwise. It writes only when that text differs from the stored
     * comment. A missing question or answer is logged and skipped, as in updateGTPAL.
     */
    private static void updateVBACField() {

        // set vbac answer
        String groupName = GroupUtil.getPregnancyGroupName();
        Question question = QuestionUtility.getQuestionByName("VBAC", groupName);
        if (question == null) {
            LogUtil.logError(TAG, "updateVBACField(): ERROR - Question 'VBAC" +
                    "' does not exist for group '" + groupName + "', client " + App.CurrentClient.uniqueID);
            return;
        }
        Answer answer = QuestionUtility.getOrCreateAnswerForQuestion(question, null);
        if (answer == null) {
            LogUtil.logError(TAG, "updateVBACField(): ERROR - Failed to find or create VBAC"
                    + " Answer for client " + App.CurrentClient.uniqueID);
            return;
        }

        String oldValue = answer.getComment();
        // The check is a substring search over the joined selections, so one matching entry among
        // several is enough. With no matching answers the result is "No".
        String vbac = getDeliveryAnswers().contains("Cesarean") ? "Yes" : "No";
        if (!vbac.equals(oldValue)) {
            answer.setComment(vbac);
        }

    }

    /**
     * Collects the combo selection of every "delivery type" answer whose question belongs to a
     * Live Birth or Still Birth group and skips answers from other groups. The selections are
     * joined with commas and passed through JavaUtil.trim with ",".
     */
    private static String getDeliveryAnswers() {
        List<Answer> result = QuestionUtility.getAnswersForQuestionName("delivery type");

        StringBuilder delivery = new StringBuilder();

        for (Answer answer : result) {
            String groupName = answer.questionObj.questionGroupObj.groupName;
            if (groupName.equals("Live Birth") || groupName.equals("Still Birth"))
                delivery.append(answer.getComboSelection()).append(",");
        }
        return JavaUtil.trim(delivery.toString(), ",");
    }


    /**
     * Builds the section by appending to the parent in this order: header, yes/no control,
     * pregnancy views, add button. It then sets the parent's height to the sum of their heights.
     */
    public static void loadPastPregnancies(ViewGroup pregnanciesParentView, FragmentActivity activity,
                                           HandlesDirtyState dirtyStateHandler, HandlesError errorHandler) {
        QuestionHelper helper = new QuestionHelper(dirtyStateHandler, errorHandler);

        final QuestionGroup group = QuestionUtility.getQuestionGroup("PregnanciesHeader");
        float parentWidthInDip = UIHelper.getLayoutWidthInDip(pregnanciesParentView);

        /*
         * Create the header text components "Past Pregnancies"
         */
        AbsoluteLayout homeAnswerView = new AbsoluteLayout(activity);
        homeAnswerView.setTag("pregnanciesHeaderView");
        FloatRef yPosition = new FloatRef(0.0f);
        boolean useMaximumWidth = false;
        // The header starts at the parent's width and 200 dip tall; its height is read back when
        // the parent is sized.
        pregnanciesParentView.addView(homeAnswerView, UIHelper.dipToPixels(parentWidthInDip), UIHelper.dipToPixels(200));
        helper.createAnswerView(null, parentWidthInDip, yPosition.getFloat(), //questionView, layoutWidth, Top,
                false, true, group, // useQuestionMaximumWidth, renderAsText, questionGroup,
                null, useMaximumWidth, homeAnswerView); // answer, useMaximumWidth, layoutView

        /*
         * Yes No combo "Have you had past pregnancies?"
         */
        float segmentedControlWidth = 130, segmentedControlHeight = 32, segmentedControlTextSize = 14;
        boolean hideErrorView = false;
        UIHelper uiHelper = new UIHelper(dirtyStateHandler);

        Question question = QuestionUtility.getQuestionByName("Have you had past pregnancies?", "PregnanciesHeader");
        SegmentedControl segmentedControl = uiHelper.createSegmentedControl(pregnanciesParentView, // containerLayout,
                0, 0, // x, y,
                segmentedControlWidth, segmentedControlHeight, // width, height,
                segmentedControlTextSize, hideErrorView, question, // textSize, hideErrorView, question,
                null, activity); // listener, context

        // attach listener to handle button presses
        segmentedControl.addOnClickListener(yesNoPressed_OnClickListener(activity, errorHandler));
        float segmentedControlBottomMarginHeight = 12;
        UIHelper.setLayoutMarginBottomInDip(segmentedControl, segmentedControlBottomMarginHeight);

        // The stored answer is only read here, so the control shows the saved yes or no. With no
        // answer group or a null value, the control is not set from storage.
        AnswerGroup answerGroup = QuestionUtility.getAnswerGroup("PregnanciesHeader", null);
        if (answerGroup != null) {
            Answer answerForQuestionName = QuestionUtility.getAnswerForQuestionName("Have you had past pregnancies?",
                    answerGroup, "PregnanciesHeader");
            if (answerForQuestionName != null && answerForQuestionName.getYesNo() != null) {
                segmentedControl.setValue(answerForQuestionName.getYesNo());
                segmentedControl.invalidate();
            }
        }


        /*
         * create all of the pregnancy views
         */
        FloatRef totalHeight = new FloatRef(0.0f);
        boolean isReadOnly = false;
        // totalHeight starts at zero, so after this call it holds only the pregnancy views'
        // heights plus their margins.
        PregnancyUtil.loadPregnancyViews(pregnanciesParentView, totalHeight, isReadOnly, errorHandler);

        /*
         * Add Past Pregnancy button
         */
        float x = 0f, y = 0f; // append to end
        // WRAP_CONTENT is passed to UIHelper.createButton as a float width. The height of 32 is
        // also used in the parent height sum below.
        float buttonWidth = ViewGroup.LayoutParams.WRAP_CONTENT, buttonHeight = 32;
        Button addPregnancyButton = UIHelper.createButton(activity.getString(R.string.Add_Past_Pregnancy), x, y, buttonWidth, buttonHeight,
                addPregnancyButton_OnClickListener(activity, errorHandler), null, activity);
        UIHelper.changeToSelectedAppearance(addPregnancyButton);
        pregnanciesParentView.addView(addPregnancyButton);
        int p = UIHelper.dipToPixels(24);
        addPregnancyButton.setPadding(p, 0, p, 0);
        float addPregButtonBottomMarginHeight = 2;
        UIHelper.setLayoutMarginBottomInDip(addPregnancyButton, addPregButtonBottomMarginHeight);

        // set the height of the parent view to fit its contents
        totalHeight.setFloat(totalHeight.getFloat() + UIHelper.getLayoutHeightInDip(homeAnswerView) +
                segmentedControlHeight + segmentedControlBottomMarginHeight + buttonHeight + addPregButtonBottomMarginHeight);
        // Worked example: two pregnancy views of 100 dip and a 200 dip header give 220 + 200 + 32
        // + 12 + 32 + 2 = 498 dip. The fixed numbers are the control and button heights and
        // margins set above, not measured sizes.
        UIHelper.setLayoutHeightInDip(pregnanciesParentView, totalHeight.getFloat());
    }

    /**
     * The returned listener saves the yes/no answer on each segment press. The clicked view is a
     * segment, so its parent is cast to the SegmentedControl.
     */
    private static View.OnClickListener yesNoPressed_OnClickListener(FragmentActivity activity, HandlesError errorHandler) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    LogUtil.logInformation(TAG, "yesNo button pressed");

                    SegmentedControl segmentedControl = (SegmentedControl) view.getParent();

                    // find the existing answer to the past pregnancies question, if any
                    Answer answer = null;
                    // getOrCreate is used so that a group exists to hold a new answer on the first
                    // press.
                    AnswerGroup answerGroup = QuestionUtility.getOrCreateAnswerGroup("PregnanciesHeader", null);
                    if (answerGroup != null)
                        answer = QuestionUtility.getAnswerForQuestionName("Have you had past pregnancies?",
                                answerGroup, "PregnanciesHeader");

                    // A non-null value creates the answer if needed and stores it, and a "yes"
                    // also shows a notice pointing to the add button. A null value deletes any
                    // stored answer instead.
                    if (segmentedControl.getValue() != null) {
                        boolean isPregnancy = segmentedControl.getValue();
                        if (answer == null) {
                            answer = QuestionUtility.createAnswerForQuestionName("Have you had past pregnancies?", answerGroup);
                        }
                        answer.setYesNo(isPregnancy);
                        if (isPregnancy) {
                            String suggestionText = "Please press \"" + activity.getString(R.string.Add_Past_Pregnancy) + "\" below to add Miscarriages, Abortions, Live or Still Births";
                            PopupManager.initializeNoticePopup(suggestionText);
                            PopupManager.show(activity);
                        }

                    } else if (answer != null) {
                        ManagedObjectUtil.deleteAnswer(answer);
                    }
                    // The context is saved after every handled press, including a deletion.
                    DataLayerHelper.saveContext();
                } catch (Exception ex) {
                    errorHandler.handleError("Error handling yesNo button press", ex, TAG, "onClick()");
                }
            }
        };
    }

    /**
     * The returned listener creates a new pregnancy record first. It then opens a
     * PregnancyInstance dialog for that record in one fragment transaction, replacing any dialog
     * still registered under the same tag.
     */
    private static View.OnClickListener addPregnancyButton_OnClickListener(FragmentActivity activity,
                                                                           HandlesError errorHandler) {
        return new View.OnClickListener() {
            private final static String PREGNANCY_INSTANCE_TAG = "PregnancyInstance DialogFragment";

            @Override
            public void onClick(View v) {
                try {
                    LogUtil.logInformation(TAG, "add pregnancy pressed");
                    AnswerGroup pregnancy = createNewPregnancy();


                    List<AnswerGroup> pregnancies = QuestionUtility.getAnswerGroups("Pregnancy", null);
                    // The count is taken after the new record is created and is passed as the
                    // dialog's pregnancy number. A null list falls back to 1.
                    int pregnancyCount = (pregnancies == null) ? 1 : pregnancies.size();

                    PregnancyInstance dialog = PregnancyInstance.newInstance(pregnancy.uniqueID, pregnancyCount, true);
                    FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
                    FragmentManager fm = activity.getSupportFragmentManager();
                    // Removing an earlier dialog with the same tag in this transaction keeps two
                    // PregnancyInstance dialogs from stacking.
                    DialogFragment prevDialogFragment = (DialogFragment) fm.findFragmentByTag(PREGNANCY_INSTANCE_TAG);
                    if (prevDialogFragment != null) {
                        fragmentTransaction.remove(prevDialogFragment);
                        if (App.LogToConsole)
                            Log.d(TAG, "onClick(): removing old PregnancyInstance DialogFragment");
                    }
                    // The transaction goes on the back stack, so back navigation reverses it.
                    // DialogFragment.show with this transaction commits it.
                    fragmentTransaction.addToBackStack(null);

                    // The dismiss listener is added before show, so closing the dialog sets
                    // UpdateGTPAL and reloads the page.
                    dialog.addOnDismissListener(pregnancyInstance_OnDismissListener(errorHandler));
                    dialog.show(fragmentTransaction, PREGNANCY_INSTANCE_TAG);

                } catch (Exception ex) {
                    errorHandler.handleError("Error handling add pregnancy request", ex, TAG, "onClick()");
                }
            }
        };
    }

    private static AnswerGroup createNewPregnancy() {
        return QuestionUtility.createAnswerGroup("Pregnancy", null);
    }


    /**
     * Returns gestational age as weeks plus days over ten, measured from 40 weeks before the
     * client's estimated due date to currentDate. Without a due date it returns 0.
     */
    public static double calculateWeeksGestation(Date currentDate) {
        Date estimatedDueDate = App.CurrentClient.getEstimatedDueDate();
        if (estimatedDueDate == null)
            return 0;
        // The time of day is dropped. The date is then shifted by the difference between the two
        // dates' UTC offsets (daylight saving included), so a date across a DST change is not an
        // hour off from the due date's offset.
        currentDate = DateTimeUtil.truncateTime(currentDate);
        {
            int offset = DateTimeUtil.offsetFromUTCIncludingDaylightSavingTimeOffset(currentDate) -
                    DateTimeUtil.offsetFromUTCIncludingDaylightSavingTimeOffset(estimatedDueDate);
            if (offset != 0)
                currentDate = DateTimeUtil.addMilliseconds(currentDate, offset);
        }

        long timeDifference = DateTimeUtil.timeDifference(DateTimeUtil.addWeeks(estimatedDueDate, -40), currentDate);
        long millisPerWeek = (1000 * 60 * 60 * 24 * 7);
        // Long division already truncates, so floor works on a whole number. For a non-negative
        // difference the leftover whole days run from 0 to 6.
        int numberOfWeeks = (int) Math.floor(timeDifference / millisPerWeek);
        int numberOfDays = Math.round((timeDifference - (numberOfWeeks * millisPerWeek)) / (1000 * 60 * 60 * 24));

        // The days go after the decimal point as tenths: 74 days (10 weeks and 4 days) returns
        // 10.4, not 10.57.
        return (double) numberOfWeeks + (((double) numberOfDays) / 10.0D);
    }
}
