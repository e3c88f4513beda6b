/*
 * Looks up questionnaire definitions (QuestionGroup, Question) and creates, finds and formats the
 * filled-in data (AnswerGroup, Answer) held in the shared static state App.QuestionGroups,
 * App.AnswerGroups and App.CurrentClient. Lookups scan those collections linearly by name, ID or
 * object identity. Creation methods register each new object both in App.AnswerGroups or its
 * group's answers list and in the parent's child list, so later lookups see it. Client-level
 * question groups with no given parent default to the current client's userObj in both the lookup
 * and create paths, which keeps the two consistent. Display helpers turn an Answer into text
 * according to its Question's input flags, reading values reflectively from the current client
 * when the question names a saveToLocation.
 */
package com.ixdaren.mobileehr.utilities;

import android.text.TextUtils;
import android.util.Log;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.model.Answer;
import com.ixdaren.mobileehr.model.AnswerGroup;
import com.ixdaren.mobileehr.model.Clients;
import com.ixdaren.mobileehr.model.Question;
import com.ixdaren.mobileehr.model.QuestionGroup;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public final class QuestionUtility {
	private static final String TAG = LogUtil.makeTag(QuestionUtility.class);

	/**
	 * Compares names exactly and case-sensitively against every loaded group, returning the first
	 * hit in the map's iteration order. An empty or null name, or an unloaded App.QuestionGroups,
	 * logs a warning and returns null rather than throwing.
	 */
	public static QuestionGroup getQuestionGroup(String groupName) {

		if (TextUtils.isEmpty(groupName)) {
			LogUtil.logWarning(TAG, "getQuestionGroup(): WARNING - groupName param is null - call ignored");
			return null;
		}

		if (App.QuestionGroups == null) {
			LogUtil.logWarning(TAG, "getQuestionGroup(): Warning - App.QuestionGroups is not initialized - call ignored");
			return null;
		}

		for (QuestionGroup group : App.QuestionGroups.values()) {
			if (group.groupName.equals(groupName)) {
				return group;
			}
		}

		return null;
	}

	/**
	 * Direct map lookup keyed by the group's unique ID; App.QuestionGroups must already be loaded
	 * here, since this path has no null check of its own.
	 */
	public static QuestionGroup getQuestionGroupByID(Long uniqueID) {
		return App.QuestionGroups.get(uniqueID);
	}

	public static Question getQuestionByName(String question, String questionGroupName) {
		if (App.QuestionGroups == null) {
			LogUtil.logWarning(TAG, "getQuestionByName(): Warning - App.QuestionGroups is not initialized - call ignored");
			return null;
		}

		// fill list with either the singled out group or all of them
		QuestionGroup qGroup = getQuestionGroup(questionGroupName);
		// When the group name is empty or unknown, qGroup is null and the search widens to every
		// loaded group, so a question can still be found by name alone.
		Collection<QuestionGroup> questionGroups;
		if (qGroup != null) {
			questionGroups = new ArrayList<QuestionGroup>();
			questionGroups.add(qGroup);
		} else {
			questionGroups = App.QuestionGroups.values();
		}

		Question primaryQuestion = null;
		// A deleted match is only remembered, and a later deleted match overwrites an earlier one,
		// so when only deleted questions match, the last one seen is returned.
		for (QuestionGroup group : questionGroups) {
			for (Question q : group.questions) {
				if (q.questionName.equals(question)) {
					if (q.style != null && q.style.equals("deleted")) {
						// a deleted question is only returned if no other question matches
						primaryQuestion = q;
						continue;
					}
					return q;
				}
			}
		}

		return primaryQuestion;
	}

	/**
	 * Same deleted-question fallback as getQuestionByName, but keyed on uniqueID across all
	 * groups. questionID is unboxed for the comparison, so it must be non-null, and
	 * App.QuestionGroups must be loaded.
	 */
	public static Question getQuestionByID(Long questionID) {
		Question primaryQuestion = null;

		for (QuestionGroup group : App.QuestionGroups.values()) {
			for (Question q : group.questions) {
				if (q.uniqueID == questionID.longValue()) {
					if (q.style != null && q.style.equals("deleted")) {
						// a deleted question is only returned if no other question matches
						primaryQuestion = q;
						continue;
					}
					return q;
				}
			}
		}

		return primaryQuestion;
	}

	/**
	 * Builds a new AnswerGroup for the named question group, links it to its parent through both
	 * the object and ID fields, and registers it in App.AnswerGroups. An unknown group name throws
	 * MEHRException. No check is made for an existing group, so callers that want reuse should go
	 * through getOrCreateAnswerGroup.
	 */
	public static AnswerGroup createAnswerGroup(String groupName, AnswerGroup parentAnswerGroup) {
		if (App.LogToConsole) {
			Log.d(TAG, "createAnswerGroup(): groupName=" + groupName + ", parentAnswerGroup=" + (parentAnswerGroup == null ? "(null)" : parentAnswerGroup.uniqueID));
		}

		QuestionGroup questionGroup = getQuestionGroup(groupName);
		if (questionGroup == null) {
			return throwExceptionForMissingQuestionGroup(groupName, "createAnswerGroup()");
		}

		if (parentAnswerGroup == null) {
			// Using the client's user group as the default parent matches what getAnswerGroups
			// searches under, so the new group is found by later lookups made with a null parent.
			if (questionGroup.isClientLevel != null && questionGroup.isClientLevel && App.CurrentClient != null) {
				// use the user as the parent
				parentAnswerGroup = App.CurrentClient.userObj;
			}
		}

		// create and initialize an AnswerGroup for this QuestionGroup and parent AnswerGroup
		AnswerGroup answerGroup = new AnswerGroup();
		answerGroup.added = true;
		answerGroup.uniqueID = DataLayerHelper.generateUniqueID();
		answerGroup.createdDate = new Date();
		answerGroup.setActive(true);
		// Both the object link and its uniqueID are stored; the object serves in-memory navigation
		// and the ID mirrors it.
		answerGroup.questionGroupObj = questionGroup;
		answerGroup.questionGroup = answerGroup.questionGroupObj.uniqueID;
		if (parentAnswerGroup != null) {
			answerGroup.parentAnswerGroupObj = parentAnswerGroup;
			answerGroup.parentAnswerGroup = answerGroup.parentAnswerGroupObj.uniqueID;
		}

		// Lists start empty rather than null so createNewAnswer can add answers and
		// getAnswerGroups can iterate children without extra checks.
		answerGroup.answers = new ArrayList<Answer>();
		answerGroup.answerGroups = new ArrayList<AnswerGroup>();
		App.AnswerGroups.add(answerGroup);
		if (parentAnswerGroup != null) {
			// A parent loaded with a null child list gets one here, before the new group is
			// appended.
			if (parentAnswerGroup.answerGroups == null) {
				parentAnswerGroup.answerGroups = new ArrayList<AnswerGroup>();
			}
			parentAnswerGroup.answerGroups.add(answerGroup);
		}

		// clientID must be set before the header answers below are created, because
		// createNewAnswer copies the group's clientID into each answer. With no current client and
		// no parent clientID, it stays unset.
		if (App.CurrentClient != null) {
			answerGroup.clientID = App.CurrentClient.uniqueID;
		} else if (parentAnswerGroup != null && parentAnswerGroup.clientID != null) {
			answerGroup.clientID = parentAnswerGroup.clientID;
		}

		if (answerGroup.questionGroupObj.viewModeStyle != null && answerGroup.questionGroupObj.viewModeStyle.equals("FullBleedColoredHeader")) {
			// create Answers for the section header questions so that they appear in this style when viewed
			for (Question q : answerGroup.questionGroupObj.questions) {
				// Only label questions qualify, and only when their text contains the section
				// marker or their style names foreign questions.
				if (q.isLabel != null && q.isLabel && q.text.contains("section:")) {
					Answer header1 = createAnswerForQuestionName(q.questionName, answerGroup);
					// substring(8) drops the first 8 characters, the length of "section:", so
					// "section:Vitals" becomes the comment "Vitals".
					header1.setComment(q.text.substring(8));
				} else if (q.isLabel != null && q.isLabel && q.style != null && q.style.contains("foreignQuestions:")) {
					Answer header1 = createAnswerForQuestionName(q.questionName, answerGroup);
					header1.setComment(q.questionName);
				}
			}
		}

		if(App.CurrentClient != null && App.CurrentClient.userObj != null) {
			answerGroup.createdBy = App.CurrentClient.userObj.uniqueID;
		}

		return answerGroup;
	}

	/**
	 * Builds a diagnostic message with the group count and the first group's name, logs it when
	 * console logging is on, then throws. It never returns normally; the AnswerGroup return type
	 * only lets callers write "return throwExceptionFor...". For example, with 3 groups the
	 * message ends "QuestionGroup count=3, 1st group='...'"; with 0 groups the first-group part is
	 * omitted. App.QuestionGroups must be non-null.
	 */
	private static AnswerGroup throwExceptionForMissingQuestionGroup(String groupName, String callingMethodName) {
		int count = App.QuestionGroups.size();
		String msg = "Error - Unable to find question group '" + groupName + "' - QuestionGroup count=" + count
				+ (count > 0 ? ", 1st group='" + App.QuestionGroups.values().iterator().next().groupName + "'" : "");
		if (App.LogToConsole) {
			Log.e(TAG, callingMethodName + ": " + msg);
		}
		throw new MEHRException(msg);
	}

	/**
	 * The question is looked up within the answer group's own question group, or across all groups
	 * if that name is unknown. No match throws MEHRException. answerGroup and its questionGroupObj
	 * must be non-null.
	 */
	public static Answer createAnswerForQuestionName(String questionName, AnswerGroup answerGroup) {
		Question question = QuestionUtility.getQuestionByName(questionName, answerGroup.questionGroupObj.groupName);
		if (question == null) {
			String msg = "Error - question parameter is null";
			if (App.LogToConsole) {
				Log.e(TAG, "createAnswerForQuestionName(): " + msg);
			}
			throw new MEHRException(msg);
		}

		return createNewAnswer(question, answerGroup);
	}

	/**
	 * Always attaches a fresh Answer without looking for an existing one, so calling it twice for
	 * one question leaves two answers, and getAnswerForQuestion will return the first. Use
	 * getOrCreateAnswerForQuestion to avoid duplicates.
	 */
	public static Answer createNewAnswer(Question question, AnswerGroup answerGroup) {
		if (App.LogToConsole) {
			Log.d(TAG, "createNewAnswer(): question=" + (question == null ? "(null)" : question.questionName) + ", answerGroup=" + (
					answerGroup == null ? "(null)" : (answerGroup.uniqueID + " of group " + answerGroup.questionGroupObj.groupName)));
		}

		if (question == null) {
			String msg = "question parameter is null";
			if (App.LogToConsole) {
				Log.e(TAG, "createNewAnswer(): Error - " + msg);
			}
			throw new MEHRException(msg);
		}

		if (answerGroup == null) {
			String msg = "answerGroup parameter is null";
			if (App.LogToConsole) {
				Log.e(TAG, "createNewAnswer(): Error - " + msg);
			}
			throw new MEHRException(msg);
		}

		Answer answer = new Answer();
		answer.added = true;
		answer.uniqueID = DataLayerHelper.generateUniqueID();
		answer.setCreatedDate(new Date());
		// The last-updated time starts equal to the creation time.
		answer.setLastUpdated(answer.getCreatedDate());
		answer.answerGroupObj = answerGroup;
		answer.answerGroup = answer.answerGroupObj.uniqueID;
		answer.questionObj = question;
		answer.question = answer.questionObj.uniqueID;
		answer.clientID = answerGroup.clientID;

		// The group's answers list must be non-null; createAnswerGroup initialises it.
		answerGroup.answers.add(answer);

		return answer;
	}

	/**
	 * Chooses the group to search. With an answer group and an empty default name, it uses that
	 * group's own question group; otherwise it uses the default name. With a null answer group and
	 * an empty default, getQuestionGroup returns null and every group is searched. A null
	 * answerGroup is then resolved by getAnswerForQuestion to a default group.
	 */
	public static Answer getAnswerForQuestionName(String questionName, AnswerGroup answerGroup, String defaultAnswerGroupQuestionGroupName) {
		Question question = QuestionUtility.getQuestionByName(questionName, (answerGroup != null && TextUtils.isEmpty(defaultAnswerGroupQuestionGroupName)) ?
				answerGroup.questionGroupObj.groupName : defaultAnswerGroupQuestionGroupName);
		if (question == null) {
			return null;
		}

		return getAnswerForQuestion(question, answerGroup);
	}

	/**
	 * Scans every answer of every loaded answer group. Answers lacking a questionObj are logged
	 * and skipped. Returns an empty list, not null, when nothing matches.
	 */
	public static List<Answer> getAnswersForQuestionName(String questionName) {
		List<Answer> matchingAnswers = new ArrayList<Answer>();

		for (AnswerGroup group : App.AnswerGroups) {
			for (Answer a : group.answers) {
				if (a.questionObj == null) {
					LogUtil.logWarning(TAG, "getAnswersForQuestionName(): Warning - questionObj is null for answer " + a.uniqueID);
				} else if (a.questionObj.questionName.equals(questionName)) {
					matchingAnswers.add(a);
				}
			}
		}

		return matchingAnswers;
	}

	/**
	 * Matching uses identity (==) on questionObj, so the answer must reference the same Question
	 * instance held in App.QuestionGroups, not an equal copy.
	 */
	public static Answer getAnswerForQuestion(Question question, AnswerGroup answerGroup) {
		if (question == null) {
			return null;
		}

		if (answerGroup == null) {
			// get the 1st one
			answerGroup = getAnswerGroup(question.questionGroupObj.groupName, null);
			if (answerGroup == null) {
				return null;
			}
		}

		for (Answer a: answerGroup.answers) {
			if (a.questionObj == question) {
				return a;
			}
		}

		return null;
	}

	/**
	 * Linear scan over every answer in every loaded group; the first answer with the ID wins.
	 */
	public static Answer getAnswerByID(long answerID) {
		for (AnswerGroup group : App.AnswerGroups) {
			for (Answer a: group.answers) {
				if (a.uniqueID == answerID) {
					return a;
				}
			}
		}

		return null;
	}

	/**
	 * Same ID match restricted to the given list, which must be non-null.
	 */
	public static Answer getAnswerFromListByID(List<Answer> answers, long answerID) {
		for (Answer a : answers) {
			if (a.uniqueID == answerID) {
				return a;
			}
		}
		return null;
	}

	/**
	 * Returns the first group found by getAnswerGroups. If none is found and the parent has
	 * children, it matches those children on group name alone, without the parent-link checks
	 * getAnswerGroups applies.
	 */
	public static AnswerGroup getAnswerGroup(String questionGroupName, AnswerGroup parentAnswerGroup) {
		List<AnswerGroup> list = getAnswerGroups(questionGroupName, parentAnswerGroup);
		if ((list == null || list.size() == 0) && parentAnswerGroup != null && parentAnswerGroup.answerGroups != null) {
			// fall back to searching the parent's child answer groups directly
			for (AnswerGroup group : parentAnswerGroup.answerGroups) {
				if (group.questionGroupObj.groupName.equals(questionGroupName)) {
					return group;
				}
			}
		}
		if (list != null && list.size() > 0) {
			// Several matches are logged as a warning, except for the "Pregnancy" group, and the
			// first is used.
			if (list.size() > 1 && !questionGroupName.equals("Pregnancy") && App.LogToConsole) {
				Log.w(TAG, "getAnswerGroup(): WARNING - Found " + list.size() + " AnswerGroups for group '" + questionGroupName + "'.  Using first one, AnswerGroupID " +
						list.get(0).uniqueID);
			}
			return list.get(0);
		}

		return null;
	}

	/**
	 * Linear scan of all loaded answer groups by unique ID.
	 */
	public static AnswerGroup getAnswerGroupByID(long answerGroupID) {
		for (AnswerGroup group : App.AnswerGroups) {
			if (group.uniqueID == answerGroupID) {
				return group;
			}
		}

		return null;
	}

	/**
	 * Matches on the stored ID fields rather than object links. Root groups with a null
	 * parentAnswerGroup never match, and group.questionGroup is unboxed, so it must be non-null.
	 */
	public static AnswerGroup getAnswerGroupForQuestionGroupID(long questionGroupID, long parentAnswerGroupID) {
		for (AnswerGroup group : App.AnswerGroups) {
			if (group.questionGroup.longValue() == questionGroupID && group.parentAnswerGroup != null && group.parentAnswerGroup.longValue() == parentAnswerGroupID) {
				return group;
			}
		}

		return null;
	}

	/**
	 * Returns the first group of the named question group whose parent is the given object (by
	 * identity; null selects root groups) and in which the named question's answer has exactly the
	 * given combo value. Each answer scanned must have a questionObj.
	 */
	public static AnswerGroup getAnswerGroupWithComboSelectionAnswerValue(String questionGroupName, AnswerGroup parentAnswerGroup, String questionName, String answerComboSelectionValue) {
		for (AnswerGroup group : App.AnswerGroups) {
			if (group.questionGroupObj.groupName.equals(questionGroupName) && group.parentAnswerGroupObj == parentAnswerGroup) {
				for (Answer a : group.answers) {
					if (a.questionObj.questionName.equals(questionName) && a.getComboSelection() != null && a.getComboSelection().equals(answerComboSelectionValue)) {
						return group;
					}
				}
			}
		}

		return null;
	}

	public static List<AnswerGroup> sortAnswerGroupsConvertToDate(List<AnswerGroup> theAnswerGroups, String questionName, boolean sortDescending) {
		return theAnswerGroups;
	}

	public static boolean existsAnswerGroupWithID(long answerGroupID) {
		return getAnswerGroupByID(answerGroupID) != null;
	}

	/**
	 * An empty name returns null; an unknown name also ends in null through the overload's null
	 * check.
	 */
	public static List<AnswerGroup> getAnswerGroups(String questionGroupName, AnswerGroup parentAnswerGroup) {
		if (TextUtils.isEmpty(questionGroupName)) {
			return null;
		}

		QuestionGroup qGroup = getQuestionGroup(questionGroupName);
		return getAnswerGroups(qGroup, parentAnswerGroup);
	}

	/**
	 * Picks matches in one of three ways. If the group has a parent question group, the given
	 * parent is ignored and groups whose grandparent is the first answer group of that parent
	 * question group are taken. If a parent is known (given or the client user), the parent's
	 * subtree is walked. Otherwise root groups are taken. Returns a new, possibly empty list; null
	 * only for a null qGroup.
	 */
	public static List<AnswerGroup> getAnswerGroups(QuestionGroup qGroup, AnswerGroup initialParentAnswerGroup) {
		if (qGroup == null) {
			return null;
		}

		AnswerGroup parentAnswerGroup = initialParentAnswerGroup;

		if (parentAnswerGroup == null) {
			if (Bool.isTrue(qGroup.isClientLevel) && App.CurrentClient != null) {
				// use the user as the parent
				parentAnswerGroup = App.CurrentClient.userObj;
			}
		}

		List<AnswerGroup> groups = new ArrayList<AnswerGroup>();
		if (qGroup.parentQuestionGroup != null) {
			// match against the answer group of the parent question group, one level above each group's parent
			AnswerGroup parentGroup2 = getAnswerGroup(qGroup.parentQuestionGroupObj.groupName, null);
			for (AnswerGroup group : App.AnswerGroups) {
				// The grandparent test is by identity. When parentGroup2 is null, this selects
				// groups whose parent is itself a root group.
				if (group.questionGroupObj.groupName.equals(qGroup.groupName) && group.parentAnswerGroupObj != null && group.parentAnswerGroupObj.parentAnswerGroupObj == parentGroup2) {
					groups.add(group);
				}
			}
		} else if (parentAnswerGroup != null) {
			// parentAnswerGroup.answerGroups must be non-null here, which createAnswerGroup
			// ensures for groups it creates.
			for (AnswerGroup group : parentAnswerGroup.answerGroups) {
				if (group.questionGroupObj.groupName.equals(qGroup.groupName) && group.parentAnswerGroupObj == parentAnswerGroup) {
					groups.add(group);
				}

				// Recursing with the child as parent collects matches at any depth. Matches under
				// each child follow that child's own check in the result order. For example, with
				// User then Visit then Vitals, getAnswerGroups("Vitals", User) skips Visit itself
				// and finds Vitals by recursing into Visit.
				if (group.answerGroups != null && group.answerGroups.size() > 0) {
					List<AnswerGroup> childGroups = getAnswerGroups(qGroup.groupName, group);
					if (childGroups != null) {
						groups.addAll(childGroups);
					}
				}
			}
		} else {
			for (AnswerGroup group : App.AnswerGroups) {
				if (group.questionGroupObj.groupName.equals(qGroup.groupName) && group.parentAnswerGroupObj == null) {
					groups.add(group);
				}
			}
		}

		return groups;
	}

	/**
	 * Gets the first AnswerGroup instance with the given groupName that exists under the given parent AnswerGroup, and if none exists then creates and adds a new
	 * AnswerGroup and returns it.
	 *
	 * @param questionGroupName   - The group name of the AnswerGroup to get or create.
	 * @param parentAnswerGroup - The AnswerGroup that is the parent, if any, of the AnswerGroup to get or create.
	 * @return The AnswerGroup.
	 * @throws MEHRException Thrown if the group's QuestionGroup is not found in App.QuestionGroups.
	 */
	public static AnswerGroup getOrCreateAnswerGroup(String questionGroupName, AnswerGroup parentAnswerGroup) {
		QuestionGroup qGroup = getQuestionGroup(questionGroupName);
		if (qGroup == null) {
			return throwExceptionForMissingQuestionGroup(questionGroupName, "getOrCreateAnswerGroup()");
		}

		// The client-level default parent is resolved here so that the search and the creation
		// below use the same parent.
		AnswerGroup answerGroup = parentAnswerGroup;
		if (answerGroup == null) {
			if (qGroup.isClientLevel != null && qGroup.isClientLevel && App.CurrentClient != null) {
				// use the user as the parent
				answerGroup = App.CurrentClient.userObj;
			}
		}

		// The search can return a match from deeper descendants or from the name-only fallback in
		// getAnswerGroup, not only a direct child.
		AnswerGroup group = getAnswerGroup(questionGroupName, answerGroup);
		if (group == null) {
			// a previous AnswerGroup was not found so create it
			return createAnswerGroup(questionGroupName, answerGroup);
		}

		return group;
	}

	/**
	 * Required questions get a trailing marker, so "Weight" becomes "Weight *".
	 */
	public static String getQuestionText(Question question) {
		if (Bool.isTrue(question.isRequired)) {
			return String.format("%s *", question.text);
		} else {
			return question.text;
		}
	}

	/**
	 * Starts from the answer's comment and replaces it by the first matching source: a
	 * saveToLocation value read live from the current client, yes/no text, a double, an integer, a
	 * date, or a combo selection. The question text's "~" suffix, section labels and the
	 * empty-label placeholder are applied afterwards.
	 */
	public static String getTextForQuestion(Answer answer) {
		String text = answer.getComment();
		Question q = answer.questionObj;

		if (!TextUtils.isEmpty(q.saveToLocation)) {
			Object obj = QuestionUtility.getObjectAtLocation(q.saveToLocation);
			if (obj == null) {
				text = null;
			} else if (Bool.isTrue(q.hasYesNo)) {
				// The cast needs the client getter to return a Boolean; any other type throws
				// ClassCastException.
				text = QuestionUtility.getYesNoText(q, (boolean)obj);
			} else if (Bool.isTrue(q.numberResponse) || Bool.isTrue(q.numberStepper)) {
				text = obj.toString();
			} else if (Bool.isTrue(q.hasDateTime)) {
				text = DateTimeUtil.toShortDateString((Date)obj);
			} else {
				text = obj.toString();
			}
		} else if (q.hasYesNo != null && (Bool.isTrue(q.hasYesNo) || Bool.isTrue(q.isLabel))) {
			text = QuestionUtility.getYesNoText(q, Util.getValueOrDefault(answer.getYesNo()));
			if (Bool.isTrue(q.hasCommentBox) && !TextUtils.isEmpty(answer.getComment())) {
				text = String.format("%s - %s", text, answer.getComment());
			}
		} else if (answer.getDoubleNumber() != null) {
			text = JavaUtil.formatDoubleAsString(answer.getDoubleNumber());
		} else if (answer.getNumber() != null) {
			text = answer.getNumber().toString();
		} else if (answer.getDateTime() != null) {
			if (DateTimeUtil.datePartMatchesEpoch(answer.getDateTime())) {
				// a date part matching the epoch marks an unknown date - display 'Unknown'
				text = "Unknown";
			} else {
				text = DateTimeUtil.toShortDateString(answer.getDateTime());
			}
		} else if (!TextUtils.isEmpty(answer.getComboSelection())) {
			text = answer.getComboSelection();
			// With multiButtonType 1, "a,b,c" is shown as "a, b, c".
			if (Util.getValueOrDefault(q.multiButtonType) == 1) {
				// the value is a comma delimited list of selected values so reformat it with more space between the values
				text = text.replace(",", ", ");
			}
		}

		if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(q.text) && q.text.contains("~")) {
			// the question text contains a "~" character for which the following one or more characters will be appended to the text whenever it's displayed.
			String[] parts = q.text.split("~");
			// Only the text between the first and second "~" is used. "Cost~$" turns "25" into
			// "$25", and "Weight~ lbs" turns "150" into "150 lbs".
			if (parts[1].equals("$")) {
				// this is a dollar amount currency symbol that normally goes at the beginning
				text = "$" + text;
			} else {
				// this is not a currency symbol - just append it at the end of the text
				text += parts[1];
			}
		}

		// Section labels show their section name instead of any answer value, so "section:History"
		// displays "History".
		if (Bool.isTrue(q.isLabel) && !TextUtils.isEmpty(q.text) && q.text.contains("section:")) {
			text = q.text.substring("section:".length());
		}

		if (Bool.isTrue(q.isLabel) && TextUtils.isEmpty(text)) {
			// show a placeholder for labels with empty text
			text = "-";
		}

		return text;
	}

	/**
	 * Only "Clients.<field>" locations are handled; any other prefix returns null.
	 * "Clients.firstName" builds the getter name getFirstName and invokes it on App.CurrentClient.
	 * A missing method or a failing call is rethrown as MEHRException with the cause attached.
	 */
	public static Object getObjectAtLocation(String saveToLocation) {
		/* use the associated object to get the value */
		String[] tokens = saveToLocation.split("[.]");

		Object obj = null;
		if (tokens[0].equals("Clients")) {
			Clients client = App.CurrentClient;
			if (TextUtils.isEmpty(tokens[1])) {
				throw new MEHRException("Invalid saveToLocation: " + saveToLocation);
			}
			// uppercase the first character of the field name
			String getterMethodName = "get" + tokens[1].substring(0, 1).toUpperCase() + (tokens[1].length() > 1 ? tokens[1].substring(1) : "");

			Method m;
			try {
				// getMethod finds only public methods, inherited ones included.
				m = client.getClass().getMethod(getterMethodName);
			} catch (NoSuchMethodException e) {
				throw new MEHRException("Clients class has no public method named " + getterMethodName, e);
			}

			try {
				obj = m.invoke(client);
			} catch (Exception e) {
				throw new MEHRException("Error calling Clients method " + getterMethodName, e);
			}
		}

		return obj;
	}

	/**
	 * Mirrors getObjectAtLocation with a "set" prefix, so "Clients.firstName" calls setFirstName
	 * on the current client, which must be non-null. Other prefixes are silently ignored.
	 */
	public static void setObjectAtLocation(String saveToLocation, Object value) {
		/* use the associated object to set the value */
		if (App.CurrentClient == null) {
			throw new MEHRException("setObjectAtLocation() failed - App.CurrentClient is null");
		}
		String[] parts = saveToLocation.split("[.]");

		if (parts[0].equals("Clients")) {
			if (TextUtils.isEmpty(parts[1])) {
				throw new MEHRException("Invalid saveToLocation: " + saveToLocation);
			}

			// uppercase the first character of the field name
			String setterMethodName = "set" + parts[1].substring(0, 1).toUpperCase() + (parts[1].length() > 1 ? parts[1].substring(1) : "");

			Method m;
			// A null value carries no runtime type, so the setter is found by name alone through
			// JavaUtil.
			if (value == null) {
				m = JavaUtil.getMethodByName(setterMethodName, App.CurrentClient.getClass());
			} else {
				try {
					// getMethod needs an exact parameter type match with the value's runtime
					// class, so an Integer value does not find a setter declared with an int
					// parameter, and MEHRException is thrown.
					m = App.CurrentClient.getClass().getMethod(setterMethodName, value.getClass());
				} catch (NoSuchMethodException e) {
					throw new MEHRException("Clients class has no public method named " + setterMethodName + " with param type " +
							value.getClass().getSimpleName(), e);
				}
			}

			try {
				m.invoke(App.CurrentClient, value);
			} catch (Exception e) {
				throw new MEHRException("Error calling Clients method " + setterMethodName, e);
			}
		}
	}

	private static String getYesNoText(Question question, boolean yes) {
		String text;
		if (!TextUtils.isEmpty(question.segmentedControlValues)) {
			// the first value stands for yes, the second for no
			String[] values = question.segmentedControlValues.split(",");
			// For example, "Positive,Negative" shows "Positive" for yes and "Negative" for no.
			text = yes ? values[0] : values[1];
		} else {
			text = yes ? "Yes" : "No";
		}
		return text;
	}

	/**
	 * A question hidden in view mode counts as empty unless the group has secondary questions and
	 * the question is not a child print question. For instance, a hidden question in a group
	 * without secondary questions is empty whatever its value. Otherwise the full content checks
	 * decide.
	 */
	public static boolean isAnswerEmpty(Answer answer, QuestionGroup questionGroup) {
		if (answer == null) {
			return true;
		}

		Question q = answer.questionObj;

		boolean viewModeFullSecondaryQuestions = questionGroup != null && questionGroup.secondaryQuestions != null && questionGroup.secondaryQuestions.size() > 0;
		if (Bool.isTrue(q.hideInViewMode) && (!viewModeFullSecondaryQuestions || q.parentPrintQuestionObj != null)) {
			return true;
		}

		return isAnswerEmptyFull(answer);
	}

	/**
	 * Checks run in order and the first matching input type decides. saveToLocation questions
	 * count as filled without reading the stored value. A question with none of the listed flags
	 * counts as non-empty.
	 */
	private static boolean isAnswerEmptyFull(Answer answer) {
		if (answer == null) {
			return true;
		}

		Question q = answer.questionObj;

		if (Bool.isTrue(q.isButton) || (Bool.isTrue(q.isLabel) && TextUtils.isEmpty(q.text))) {
			// buttons and labels without text have nothing to show
			return true;
		} else if (!TextUtils.isEmpty(q.saveToLocation)) {
			// the value is stored in an object property rather than in the answer
			return false;
		} else if (Bool.isTrue(q.hasPhoto) && answer.getThumbNailImage() == null) {
			return true;
		} else if (Bool.isTrue(q.hasTextBox) && answer.getNumber() == null && answer.getDoubleNumber() == null && answer.getDateTime() == null &&
				TextUtils.isEmpty(answer.getComment())) {
			return true;
		} else if (Bool.isTrue(q.hasCombo) && (TextUtils.isEmpty(answer.getComboSelection()) || isDefaultComboSelectionValue(answer.getComboSelection()))) {
			return true;
		} else if (Bool.isTrue(q.hasDateTime) && answer.getDateTime() == null) {
			return true;
		} else if (Bool.isTrue(q.hasYesNo) && answer.getYesNo() == null) {
			return true;
		} else if (Util.getValueOrDefault(q.multiButtonType) > 0 && TextUtils.isEmpty(answer.getComboSelection())) {
			return true;
		}

		return false;
	}

	/**
	 * Combo placeholders are compared against localized resource strings, so App.AppContext must
	 * be set. A null selection is not treated as a placeholder.
	 */
	public static boolean isDefaultComboSelectionValue(String comboSelection) {
		return comboSelection != null && (comboSelection.equals(App.AppContext.getString(R.string.PleaseSelect)) || comboSelection.equals(App.AppContext
				.getString(R.string.ChooseStatus)) || comboSelection.equals(App.AppContext.getString(R.string.ChooseAbnormalFlags)));
	}

	/**
	 * Child print answers take precedence over the answer itself. For a yes/no question with
	 * showYesNoText, they get a prefix, for example "Yes - 120/80". When no child has text, the
	 * simple answer is used.
	 */
	public static String getViewOnlyAnswer(Answer answer, AnswerGroup answerGroup, Question question, boolean showYesNoText) {
		String hierarchicalAnswer = getChildAnswers(question, answerGroup);

		String text;

		if (TextUtils.isEmpty(hierarchicalAnswer)) {
			text = QuestionUtility.getSimpleAnswer(answer);
		} else if (Bool.isTrue(question.hasYesNo) && showYesNoText) {
			text = String.format("%s - %s", QuestionUtility.getYesNoText(question, Bool.isTrue(answer.getYesNo())), hierarchicalAnswer);
		} else {
			text = hierarchicalAnswer;
		}

		return text;
	}

	/**
	 * Returns null without print questions and an empty string when no child has text. The shared
	 * printQuestions list is sorted in place on each call. Non-empty child answers are joined with
	 * printQuestionDivider, so "120" and "80" with "/" give "120/80".
	 */
	private static String getChildAnswers(Question question, AnswerGroup answerGroup) {
		if (question.printQuestions == null || question.printQuestions.size() == 0) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		Collections.sort(question.printQuestions);
		for (Question childQ : question.printQuestions) {
			Answer a = getAnswerForQuestion(childQ, answerGroup);
			if (!isAnswerEmptyFull(a)) {
				String childA = QuestionUtility.getSimpleAnswer(a);
				if (!TextUtils.isEmpty(childA)) {
					if (sb.length() > 0) {
						sb.append(question.printQuestionDivider);
					}
					sb.append(childA);
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Only questions with one of the listed input flags produce text; any other question yields
	 * null.
	 */
	public static String getSimpleAnswer(Answer answer) {
		String text = null;
		Question q = answer.questionObj;

		if (Bool.isTrue(q.isLabel) || Bool.isTrue(q.hasTextBox) || Bool.isTrue(q.numberStepper) || Bool.isTrue(q.hasDateTime) || Bool.isTrue(q.hasCombo) ||
				Bool.isTrue(q.hasYesNo) || Util.getValueOrDefault(q.multiButtonType) > 0) {
			if (Bool.isTrue(q.isLabel)) {
				text = answer.questionObj.text;

				// Labels longer than one character without the section marker go through the
				// regular answer text; section labels are stripped of their marker instead.
				if (Bool.isTrue(q.isLabel) && answer.questionObj.text != null &&
						answer.questionObj.text.length() > 1 && ! answer.questionObj.text.contains("section:")) {
					// render the label through the regular answer text
					text = QuestionUtility.getTextForQuestion(answer);
				} else {
					if (text != null && text.contains("section:")) {
						// strip the section marker
						text = text.substring("section:".length());
					}
				}
			} else {
				text = QuestionUtility.getTextForQuestion(answer);
			}

			if (!TextUtils.isEmpty(text)) {
				// Only the first "[" and first "]" are considered, and at least two characters
				// must lie between them. So "BP ok [note]" becomes "BP ok [private comments]",
				// while "[a]" is left unchanged.
				int start = text.indexOf("[");
				int end = text.indexOf("]");
				if (start >= 0 && end >= 0 && end - start > ("[" + "]").length()) {
					text = String.format("%s[private comments]%s", (start > 0) ? text.substring(0, start) : "", (end < text.length() - 1) ? text.substring(end + 1) : "");
				}
			}
		}

		return text;
	}

	/**
	 * Returns the existing answer or creates one. A null question returns null. An unknown group
	 * logs an error and returns null instead of throwing.
	 */
	public static Answer getOrCreateAnswerForQuestion(Question question, AnswerGroup answerGroup) {
		if (App.LogToConsole) {
			Log.d(TAG, "getOrCreateAnswerForQuestion(): question=" + (question == null ? "(null)" : question.questionName) + ", answerGroup=" + (
					answerGroup == null ? "(null)" : (answerGroup.uniqueID + " of group " + answerGroup.questionGroupObj.groupName)));
		}
		if (question == null) {
			return null;
		}

		if (answerGroup == null) {
			QuestionGroup qGroup = getQuestionGroup(question.questionGroupObj.groupName);
			if (qGroup == null) {
				LogUtil.logError(TAG, "getOrCreateAnswerForQuestion(): Error - QuestionGroup '" + question.questionGroupObj.groupName + "' does not exist - no Answer created");
				return null;
			}

			AnswerGroup parentGroup = null;
			// The parent is resolved with the same client-level rule as createAnswerGroup, so the
			// search and the creation agree.
			if (Bool.isTrue(qGroup.isClientLevel) && App.CurrentClient != null) {
				parentGroup = App.CurrentClient.userObj;
			}

			answerGroup = getAnswerGroup(question.questionGroupObj.groupName, parentGroup);
			if (answerGroup == null) {
				// a previous AnswerGroup was not found so create it
				answerGroup = createAnswerGroup(question.questionGroupObj.groupName, parentGroup);
				// A group just created has no answers yet, so the new answer is made directly
				// without searching.
				return QuestionUtility.createNewAnswer(question, answerGroup);
			}
		}

		Answer a = getAnswerForQuestion(question, answerGroup);
		if (a != null) {
			return a;
		}

		// an Answer was not found so create it
		return QuestionUtility.createNewAnswer(question, answerGroup);
	}

	/**
	 * Falls back from the display text to the watermark to the internal question name.
	 */
	public static String getQuestionDescription(Question question) {
		if (!TextUtils.isEmpty(question.text)) {
			return question.text;
		}
		if (!TextUtils.isEmpty(question.waterMark)) {
			return question.waterMark;
		}
		return question.questionName;
	}

	public static String getImageURLForAnswer(Answer answer) {
		Question question = answer.questionObj;
		String url;
		// A question with a saveToLocation gets its URL from the client property, with a null
		// value giving an empty string; otherwise the answer's thumbnail is used.
		if (TextUtils.isEmpty(question.saveToLocation)) {
			url = answer.getThumbNailImage();
		} else {
			Object obj = QuestionUtility.getObjectAtLocation(question.saveToLocation);
			url = (obj == null ? "" : obj.toString());
		}
		return url;
	}

	/**
	 * When the given group is missing or belongs to another question group, the group is looked up
	 * by question group ID under the current client's user. App.CurrentClient and its userObj must
	 * be set on that path. The warning also covers an unknown group name.
	 */
	public static boolean isSignedOff(AnswerGroup answerGroup, String questionGroupName) {
		if (answerGroup == null || !answerGroup.questionGroupObj.groupName.equals(questionGroupName)) {
			// the answerGroup passed in does not represent the question group passed in so get it
			QuestionGroup qGroup = getQuestionGroup(questionGroupName);
			if (qGroup == null) {
				LogUtil.logWarning(TAG, "isSignedOff(): Warning - App.QuestionGroups is not initialized - call ignored");
				return false;
			}

			answerGroup = QuestionUtility.getAnswerGroupForQuestionGroupID(qGroup.uniqueID, App.CurrentClient.userObj.uniqueID);
		}

		return isSignedOff(answerGroup);
	}

	/**
	 * Sign-off needs the "signed off" answer in this group to be yes and to carry a date; a yes
	 * without a date counts as not signed off.
	 */
	public static boolean isSignedOff(AnswerGroup answerGroup) {
		if (answerGroup != null) {
			// get the "signed off" boolean Answer
			Answer signedOffAnswer = getAnswerForQuestionName("signed off", answerGroup, answerGroup.questionGroupObj.groupName);
			if (signedOffAnswer != null && Bool.isTrue(signedOffAnswer.getYesNo()) && signedOffAnswer.getDateTime() != null) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Both the question name and its group name must match exactly.
	 */
	public static boolean isEmailAttachment(Answer answer) {
		return answer.questionObj.questionName.equals("body") && answer.questionObj.questionGroupObj.groupName.equals("Message Attachments");
	}

	/**
	 * Collects root-level "Users" groups that have no client object attached.
	 */
	public static List<AnswerGroup> getAllPracticeUsers() {
		List<AnswerGroup> practiceUsers = new ArrayList<AnswerGroup>();

		for (AnswerGroup ag : App.AnswerGroups) {
			if (ag.questionGroupObj.groupName.equals("Users") && ag.parentAnswerGroupObj == null && ag.clientObj == null) {
				practiceUsers.add(ag);
			}
		}

		return practiceUsers;
	}

	/**
	 * Reads the "practice ID" answer from the default "Practice" group. A missing question, group
	 * or answer all lead to MEHRException. The returned number itself may still be null.
	 */
	public static Integer getPracticeID() {
		Answer practiceIDAnswer = getAnswerForQuestion(getQuestionByName("practice ID", "Practice"), getAnswerGroup("Practice", null));
		if (practiceIDAnswer == null) {
			throw new MEHRException("Practice ID not loaded.");
		}

		return practiceIDAnswer.getNumber();
	}

	/**
	 * Returns a copy of the given pregnancy AnswerGroups sorted by the date answer of the given question.  Pregnancies without child answer groups
	 * other than "PregnancyDetails", and pregnancies without a date, are placed according to the sort direction.
	 *
	 * @param pregnancies A List of AnswerGroups containing pregnancy details.
	 * @param questionName    The name of date question to sort on.
	 * @param sortDescending  Indicates if the results are sorted descending.
	 * @return A sorted copy of the pregnancies list.
	 */
	public static List<AnswerGroup> sortPregnancyAnswerGroups(List<AnswerGroup> pregnancies, String questionName, final boolean sortDescending) {
		// Sorting a copy leaves the caller's list in its original order.
		List<AnswerGroup> sortedPregnancies = new ArrayList<>(pregnancies);

		int descending;
		int ascending;

		// These are the results returned when only one side lacks data. With sortDescending,
		// returning 1 for the first argument places it after the second, so undated pregnancies go
		// last; in ascending order they go first.
		if (sortDescending) {
			descending = 1;
			ascending = -1;
		} else {
			descending = -1;
			ascending = 1;
		}

		Collections.sort(sortedPregnancies, new Comparator<AnswerGroup>() {
			public int compare(AnswerGroup o1, AnswerGroup o2) {
				boolean detailsGroup1 = !(o1.answerGroups != null && o1.containsChildAnswerGroupsOtherThan("PregnancyDetails"));
				boolean detailsGroup2 = !(o2.answerGroups != null && o2.containsChildAnswerGroupsOtherThan("PregnancyDetails"));
				// groups with only "PregnancyDetails" children have no dated child answer group
				if (detailsGroup1 && detailsGroup2) {
					return 0;
				}
				else if (detailsGroup1){
					return descending;
				} else if (detailsGroup2) {
					return ascending;
				} else {
					// compare the dates found in the first dated child answer group of each pregnancy
					AnswerGroup date1 = o1.answerGroups.get(0);

					if (date1.questionGroupObj.groupName.equals("PregnancyDetails")) {
						// skip over the details group
						date1 = o1.answerGroups.get(1);
					}

					// A null default name makes the lookup use the child group's own question
					// group.
					Answer answer1 = getAnswerForQuestionName(questionName, date1, null);
					Date answerDate1 = null;

					if (answer1 != null && answer1.getDateTime() != null){
						answerDate1 = answer1.getDateTime();
					}

					AnswerGroup date2 = o2.answerGroups.get(0);

					if (date2.questionGroupObj.groupName.equals("PregnancyDetails")) {
						// skip over the details group
						date2 = o2.answerGroups.get(1);
					}

					Answer answer2 = getAnswerForQuestionName(questionName, date2, null);
					Date answerDate2 = null;

					if (answer2 != null && answer2.getDateTime() != null) {
						answerDate2 = answer2.getDateTime();
					}

					if (answerDate1 == null && answerDate2 == null) {
						return 0;
					} else if (answerDate1 == null) {
						return descending;
					} else if (answerDate2 == null) {
						return ascending;
					}

					// Equal dates return 0. In descending order a pregnancy dated 2 March sorts
					// before one dated 1 March.
					if (sortDescending) {
						return answerDate2.compareTo(answerDate1);
					} else {
						return answerDate1.compareTo(answerDate2);
					}
				}
			}
		});

		return sortedPregnancies;
	}

	/**
	 * Collects every answer across all loaded groups whose flag is true.
	 */
	public static List<Answer> getFlaggedAnswers() {
		List<Answer> flaggedAnswers = new ArrayList<>();

		for (AnswerGroup answerGroup : App.AnswerGroups) {
			for (Answer a : answerGroup.answers) {
				if (Bool.isTrue(a.getFlag())) {
					flaggedAnswers.add(a);
				}
			}
		}

		return flaggedAnswers;
	}

	/**
	 * Uses the group's secondary questions, which must be non-null, with no parent, so each answer
	 * comes from the default answer group of its question's group.
	 */
	public static List<Answer> getAnswersForQuestionGroup(QuestionGroup questionGroup) {
		return getAnswersForQuestions(questionGroup.secondaryQuestions, null);
	}

	/**
	 * Questions with no answer are skipped, so the result may be shorter than the input; the order
	 * follows the questions list.
	 */
	public static List<Answer> getAnswersForQuestions(List<Question> questions, AnswerGroup parentAnswerGroup) {
		List<Answer> answers = new ArrayList<>();

		for (Question q : questions) {
			Answer a = getAnswerForQuestion(q, parentAnswerGroup);
			if (a != null) {
				answers.add(a);
			}
		}

		return answers;
	}
}
