/*
 * Builds a fixed-position layout for one pregnancy. It stacks a header block for each fetus answer
 * group top-down, then the pregnancy details answer view, and places a pregnancy header with its
 * ordinal and fetus-count wording at the top. A caller constructs the view, sets the public
 * Pregnancy and PregnancyNumber fields, then calls loadData, which adds every child view and
 * recomputes this view's height. Confirm mode hides the edit button, makes headers transparent and
 * tightens spacing. In normal mode the edit button opens a PregnancyInstance dialog for the same
 * pregnancy.
 */
package com.ixdaren.mobileehr.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.common.HandlesError;
import com.ixdaren.mobileehr.dto.Frame;
import com.ixdaren.mobileehr.dto.SizeF;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.utilities.ColorHelper;
import com.ixdaren.mobileehr.utilities.DateTimeUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.PregnancyUtil;
import com.ixdaren.mobileehr.utilities.QuestionHelper;
import com.ixdaren.mobileehr.utilities.QuestionUtility;
import com.ixdaren.mobileehr.utilities.UIHelper;
import com.ixdaren.mobileehr.utilities.Util;

import java.util.Locale;

/**
 * 
 * this class shows a single pregnancy with its fetuses and pregnancy details
 *
 */
public class PregnancyView extends AbsoluteLayout {
	private final String TAG = LogUtil.makeTag(getClass());

	//prefix properties with underscore
	private HandlesError _errorHandler = null;
	/**
	 * Confirm mode also decides the fetus label indent (8 or 22 dip), the header font size, the
	 * divider colour and whether loadData takes back its trailing padding.
	 */
	private boolean _confirmMode = false; //if not in confirm mode, the header has an edit button on it
	/**
	 * Height in dip of the pregnancy header; its divider is drawn in the last 2 dip, from 35 to
	 * 37.
	 */
	private static final float HEADER_HEIGHT = 37;
	private QuestionHelper _questionHelper = null;
	
	/**
	 * Must be set before loadData, which walks its answerGroups; its uniqueID is passed to the
	 * edit dialog.
	 */
	public AnswerGroup Pregnancy;
	/**
	 * Shown as an ordinal in the header and passed to the edit dialog.
	 */
	public int PregnancyNumber;

	public PregnancyView(float width, float height, boolean confirmMode, HandlesError errorHandler, Context context) {
		super(context);
		_questionHelper = new QuestionHelper(null, errorHandler);
		_errorHandler = errorHandler;
		_confirmMode = confirmMode;

		// initialize layout
		UIHelper.setLayoutWidthInDip(this, width);
		// This height is provisional, since loadData overwrites it with the measured content
		// height.
		UIHelper.setLayoutHeightInDip(this, height);
		setBackgroundResource(R.drawable.segment_white);
		setPadding(0, 0, 0, 0);
	}

	/**
	 * Fetus blocks start at 47 dip, below the 37-dip header. Every group not named
	 * "PregnancyDetails" counts as a fetus, and loadFetus returns the height it used, which
	 * advances vertical. The header is built after the loop because it needs the final fetus
	 * count.
	 */
	public void loadData() {
		float vertical = 47;
		
		int fetusCount = 0;
		AnswerGroup pregnancyDetailsAnswerGroup = null;
		for (AnswerGroup ag : Pregnancy.answerGroups) {
			if (ag.questionGroupObj.groupName.equals("PregnancyDetails")) {
				pregnancyDetailsAnswerGroup = ag;
			} else {
				fetusCount++;
				vertical += loadFetus(ag, vertical, fetusCount);
			}
		}
		// With no fetus groups the header is still given 1, so it reads "Single".
		loadPregnancyHeader(fetusCount == 0 ? 1 : fetusCount);
		
		vertical += 7; // pregView padding

		if (pregnancyDetailsAnswerGroup != null) {
			AbsoluteLayout complicationView = new AbsoluteLayout(getContext());
			complicationView.setTag("complicationView");
			this.addView(complicationView);
			// The details view is inset 8 dip on each side, and 100 is only its initial height;
			// the height it has after createAnswerView is read back to advance vertical.
			float complicationViewWidth = UIHelper.getLayoutWidthInDip(this) - 8 - 8; 
			UIHelper.setFrameInDip(8, vertical, complicationViewWidth, 100, complicationView);
			_questionHelper.createAnswerView(pregnancyDetailsAnswerGroup, UIHelper.getLayoutWidthInDip(complicationView), 0, complicationView);
		
			vertical += UIHelper.getLayoutHeightInDip(complicationView);
			vertical += 9; // padding of answerview
		}

		// In confirm mode the 7-dip padding added earlier is removed again. For example, one fetus
		// block of 40 dip and no details gives 47 + 40 + 7 = 94, or 87 in confirm mode.
		UIHelper.setLayoutHeightInDip(this, _confirmMode ? vertical - 7 : vertical);
	}

	/**
	 * Returns the height this fetus occupies, measured down from vertical. The caller adds it to
	 * place the next block.
	 */
	private float loadFetus(AnswerGroup fetus, final float vertical, int fetusNumber) { 
		float frameWidth = UIHelper.getLayoutWidthInDip(this) - 8;
		float headerTop = 0;
		float pad = 8;
		if (!_confirmMode) {
			pad = 22;
		}
		
		AbsoluteLayout fetusHeader = new AbsoluteLayout(getContext());
		fetusHeader.setTag("fetusHeader");
		this.addView(fetusHeader);

		UIHelper.setFrameInDip(new Frame(0, vertical, frameWidth, 30), fetusHeader);

		if (_confirmMode) {
			fetusHeader.setBackgroundColor(0); //set transparent
		}
		
		String fetusTitle = String.format("%s Fetus :", Util.getNumberString(fetusNumber));
		SizeF size = UIHelper.getTextSize(fetusTitle, 15f);
		// The title sits at the left indent. labelLeft puts the description 2 dip right of it, and
		// headerTop moves below the title plus a 2-dip gap.
		UIHelper.createLabel(fetusTitle, new Frame(pad, headerTop, size.width, size.height), fetusHeader, 15f, ColorHelper.getHeading1Color());
		float labelLeft = pad + size.width + 2;
		headerTop += size.height + 2;
		
		String label = "";

		Answer dueDateAnswer = QuestionUtility.getAnswerForQuestionName("date of delivery", fetus, null);
		String deliveryDate = "";
		if (dueDateAnswer != null && dueDateAnswer.getDateTime() != null) {
			// The delivery date is shown as month/two-digit year, or left empty when no date
			// answer exists.
			deliveryDate = DateTimeUtil.toFormattedDateString(dueDateAnswer.getDateTime(), "MM/yy");
		}
		
		Answer weeksAnswer = QuestionUtility.getAnswerForQuestionName("weeksGestation", fetus, null);
		Answer daysAnswer = QuestionUtility.getAnswerForQuestionName("daysGestation", fetus, null);
		
		String weeks = "";
		if (weeksAnswer != null && weeksAnswer.getNumber() != null) {
			weeks = String.format(Locale.US, "%d weeks", Util.getValueOrDefault(weeksAnswer.getNumber()));
		}
		
		// Days are appended only when both answers exist and days is above zero. For example,
		// weeks 32 and days 3 give "32.3 weeks", while days 0 keeps "32 weeks".
		if (weeksAnswer != null && weeksAnswer.getNumber() != null 
				&& daysAnswer != null && daysAnswer.getNumber() != null
				&& Util.getValueOrDefault(daysAnswer.getNumber()) > 0) { 
			weeks = String.format(Locale.US, "%d.%d weeks", Util.getValueOrDefault(weeksAnswer.getNumber()), Util.getValueOrDefault(daysAnswer.getNumber()));
		}
		
		// Live and still births also get an answer view below the header. Every other group gets
		// only a one-line description, worded "aborted" for "Abortion" and "miscarried" otherwise.
		if (fetus.questionGroupObj.groupName.equals("Live Birth") || fetus.questionGroupObj.groupName.equals("Still Birth")) {
			String type = fetus.questionGroupObj.groupName.equals("Live Birth") ? "live" : "still";
			label = String.format("%s birth delivered on %s at %s pregnant", type, deliveryDate, weeks);
			
			// The text is measured against the width left of the title so it wraps. If it is
			// taller than the title, the header grows by the difference.
			SizeF labelSize = UIHelper.getTextSize(label, 14, frameWidth - labelLeft);
			UIHelper.createLabel(label, new Frame(labelLeft, 0, labelSize.width, labelSize.height), fetusHeader, 14f, ColorHelper.getEditTextColor());
			if (labelSize.height > size.height) {
				headerTop += labelSize.height - size.height;
			}
			UIHelper.setLayoutHeightInDip(fetusHeader, headerTop);

			AbsoluteLayout fetusView = new AbsoluteLayout(getContext());
			fetusView.setTag("fetusView");
			// The answer view is indented 13 dip past the label indent and keeps 16 dip clear on
			// the right. It is placed directly under this fetus's header.
			float fetusViewWidth = frameWidth - (pad + 13) - 16;
			UIHelper.setFrameInDip(new Frame(pad + 13, vertical + headerTop, fetusViewWidth, 30), fetusView);
			this.addView(fetusView);
			fetusView.setBackgroundColor(ColorHelper.getLightPinkBackgroundColor());
			_questionHelper.createAnswerView(fetus, fetusViewWidth, 4, fetusView);
			
			// A height of 5 dip or less means nothing was rendered, so the empty view is dropped.
			// Otherwise its height plus a 6-dip gap is added to the returned height.
			if (UIHelper.getLayoutHeightInDip(fetusView) > 5) {
				headerTop += UIHelper.getLayoutHeightInDip(fetusView) + 6;
			} else {
				UIHelper.removeFromParent(fetusView);
			}

		} else { //miscarriage or abortion
			Answer commentAnswer = QuestionUtility.getAnswerForQuestionName("comments", fetus, null);
			
			String comments = "";
			if (commentAnswer != null && !TextUtils.isEmpty(commentAnswer.getComment())) {
				// The leading spaces set the comment apart from the rest of the description line.
				comments = String.format("      comment : %s", commentAnswer.getComment());
			}
			String abortion = "miscarried";
			if (fetus.questionGroupObj.groupName.equals("Abortion")) { abortion = "aborted"; }
			label = String.format("%s on %s at %s pregnant %s", abortion, deliveryDate, weeks, comments);
			
			SizeF labelSize = UIHelper.getTextSize(label, 14, frameWidth - labelLeft);
			UIHelper.createLabel(label, new Frame(labelLeft, 0, labelSize.width, labelSize.height), fetusHeader, 14f, ColorHelper.getEditTextColor());
			if (labelSize.height > size.height) {
				headerTop += labelSize.height - size.height;
			}
			UIHelper.setLayoutHeightInDip(fetusHeader, headerTop);
		}
		
		return headerTop;
	}

	private void loadPregnancyHeader(int fetusCount) {
		AbsoluteLayout pregnancyHeader = new AbsoluteLayout(getContext());
		pregnancyHeader.setTag("pregnancyHeader");
		this.addView(pregnancyHeader);
		if (_confirmMode) {
			pregnancyHeader.setBackgroundColor(0); //set transparent
		} else {
			pregnancyHeader.setBackgroundColor(ColorHelper.getLightGrayColor());
		}

		float top = _confirmMode ? 8 : 7;
		float fontSize = _confirmMode ? 15 : 17;
		
		// The ordinal label is 120 dip wide, with the fetus-count labels at fixed x offsets 138
		// and 202.
		UIHelper.createLabel(null, new Frame(8, top, 120, 21), pregnancyHeader, fontSize, ColorHelper.getHeadingColor()).setText(String.format("%s Pregnancy", Util.getNumberString(this.PregnancyNumber)));
		UIHelper.createLabel("Fetuses:", new Frame(138, 8, 60, 21), pregnancyHeader, 15, ColorHelper.getHeadingColor());
		// The count maps to a word: 1 is Single, 2 is Twins, 3 is Triplets and 4 is Quadruplets.
		// Five or more is shown as the number, e.g. "5".
		int ind = fetusCount > 0 ? fetusCount -1 : 0;
		UIHelper.createLabel(null, new Frame(202, 8, 116, 21), pregnancyHeader, 15, Color.DKGRAY).setText(ind < 4 ? new String[]{"Single","Twins","Triplets","Quadruplets"}[ind] : String.valueOf(fetusCount));
		
		float frameWidth = UIHelper.getLayoutWidthInDip(this);
		if (!_confirmMode) {
			ImageButton btnEdit = new ImageButton(this.getContext());
			btnEdit.setImageResource(R.drawable.ic_mode_edit_black_24dp);
			// Filtering the default button background with a fully transparent colour in SRC_IN
			// mode hides it, leaving only the tinted icon.
			btnEdit.getBackground().setColorFilter(0x00000000, PorterDuff.Mode.SRC_IN);
			btnEdit.setColorFilter(ColorHelper.getNormalButtonTextColor());
			pregnancyHeader.addView(btnEdit);
			// The 32-dip button sits 2 dip from the top, and its left edge is at width minus 36
			// dip.
			UIHelper.setFrameInDip(new Frame(frameWidth - 24 - 4 - 8, 2, 32, 32), btnEdit);
			int pad = UIHelper.dipToPixels(4);
			btnEdit.setPadding(pad, pad, pad, pad);
			btnEdit.setOnClickListener(editPregnancy_OnClickListener());
		}
		
		// In confirm mode the divider is inset 2 dip at each end.
		float lineWidth = _confirmMode ? 2 : 0;
		View divider = UIHelper.createDivider(new Frame(lineWidth, HEADER_HEIGHT - 2, frameWidth - (lineWidth * 2), 2), pregnancyHeader, null);
		if (_confirmMode) {
			divider.setBackgroundColor(ColorHelper.getLightPinkBackgroundColor());
		} else {
			divider.setBackgroundColor(ColorHelper.getLightGrayColor());
		}
		UIHelper.setLayoutWidthInDip(pregnancyHeader, UIHelper.getLayoutWidthInDip(this));
		UIHelper.setLayoutHeightInDip(pregnancyHeader, HEADER_HEIGHT);
	}

	private PregnancyView(Context context) {
		super(context);
	}

	/**
	 * Exceptions from editing are reported through the error handler instead of escaping the click
	 * callback.
	 */
	private View.OnClickListener editPregnancy_OnClickListener() {
		return new View.OnClickListener() {
			public void onClick(View v) {
				try {
					editPregnancy();
				} catch (Exception ex) {
					_errorHandler.handleError("Error handling edit pregnancy request", ex, TAG, "onClick()");
				}
			}
		};
	}

	private void editPregnancy() {
		LogUtil.logInformation(TAG, "edit pregnancy pressed");
		PregnancyInstance dialog = PregnancyInstance.newInstance(Pregnancy.uniqueID, PregnancyNumber, false);
		dialog.addOnDismissListener(PregnancyUtil.pregnancyInstance_OnDismissListener(_errorHandler));
		// The cast requires this view to have been created with an AppCompatActivity context.
		dialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "PregnancyInstance");
	}
}
