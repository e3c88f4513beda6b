/*
 * Holds one question definition as a set of nullable public fields and converts it between several
 * JSON shapes. Those shapes are a streamed object read with Android's JsonReader, a JSON string
 * with full property names, a transaction entry whose payload uses full or abbreviated names, and
 * a partial update in abbreviated names. toJSONObject writes the full-name form that the String
 * and JsonReader constructors read back, so all three must cover the same keys. Only scalar values
 * and the Long ids of related questions and groups are parsed or written; the object references
 * and child lists are left for callers to assign. createDeepCopy builds a separate instance that
 * shares related objects, and compareTo orders questions by sortOrder.
 */
package com.ixdaren.mobileehr.model;

import android.util.JsonReader;

import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.dto.TransactionEntry;
import com.ixdaren.mobileehr.utilities.DateTimeUtil;
import com.ixdaren.mobileehr.utilities.JSONUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every data field is a nullable wrapper or reference. A key missing from the input leaves its
 * field null, which is distinct from false or zero, and a null field keeps its key out of the JSON
 * written by toJSONObject.
 */
public class Question extends ManagedObject implements Comparable<Question> {

    /**
     * Built per instance from the runtime class, so a subclass logs under its own tag. Field
     * initializers run before constructor bodies, so the tag is ready when the JsonReader
     * constructor logs an unexpected name.
     */
    private final String TAG = LogUtil.makeTag(this.getClass());

	/**
	 * Leaves every data field null except the three lists that init creates. createDeepCopy starts
	 * from this constructor and then overwrites each field.
	 */
	public Question() {
		init();
	}

	/**
	 * Reads one JSON object from a reader positioned at its opening brace and leaves the reader
	 * just past the closing brace, so a caller can call it repeatedly while walking an array of
	 * questions. Keys use the full property names that toJSONObject writes, and any key not
	 * present keeps its field null. A JSON null where a string or number is expected makes the
	 * reader throw, and that surfaces as MEHRException.
	 */
	public Question(JsonReader jsonReaderData) {
		try {
			init();

			// beginObject consumes the opening brace. If the next token is not an object the
			// reader throws, and the catch below wraps the error.
			jsonReaderData.beginObject();

			// Each pass reads one name and must consume exactly one value, either through a
			// matching next* call or through skipValue. Otherwise the next nextName call would
			// find a value where it expects a name, and it would fail.
			while (jsonReaderData.hasNext()) {
				String jsonName = jsonReaderData.nextName();
				// Key order in the input does not matter because each name is matched on its own,
				// and a repeated key overwrites the earlier value. Booleans arrive as integers and
				// go through JSONUtil.intToBoolean, and dates arrive as strings for
				// JSONUtil.convertDotNetJsonDateToDate. The short fields are narrowed with a cast
				// that keeps the low 16 bits, so 70000 would become 4464.
				if (jsonName.equals("uniqueID"))
					this.uniqueID = jsonReaderData.nextLong();
				else if (jsonName.equals("active"))
					this.active = JSONUtil.intToBoolean(jsonReaderData.nextInt());
				else if (jsonName.equals("allowedCharacters"))
					this.allowedCharacters = jsonReaderData.nextString();
				else if (jsonName.equals("canDelete"))
					this.canDelete = JSONUtil.intToBoolean(jsonReaderData.nextInt());
				else if (jsonName.equals("causesCommit"))
					this.causesCommit = JSONUtil.intToBoolean(jsonReaderData.nextInt());
				else if (jsonName.equals("childAnswerGroup"))
					this.childAnswerGroup = jsonReaderData.nextString();
				else if (jsonName.equals("columns"))
					this.columns = (short) jsonReaderData.nextInt();
				else if (jsonName.equals("comboOptions"))
					this.comboOptions = jsonReaderData.nextString();
				else if (jsonName.equals("confirmQuestionName"))
					this.confirmQuestionName = jsonReaderData.nextString();
				else if (jsonName.equals("createdDate"))
					this.createdDate = JSONUtil.convertDotNetJsonDateToDate(jsonReaderData.nextString());
				else if (jsonName.equals("defaultValue"))
					this.defaultValue = jsonReaderData.nextString();
				else if (jsonName.equals("editableByClient"))
					this.editableByClient = JSONUtil.intToBoolean(jsonReaderData.nextInt());
				else if (jsonName.equals("fontSize"))
					this.fontSize = (short) jsonReaderData.nextInt();
				else if (jsonName.equals("hasCombo"))
					this.hasCombo = JSONUtil.intToBoolean(jsonReaderData.nextInt());
				else if (jsonName.equals("hasCommentBox"))
					this.hasCommentBox = JSONUtil.intToBoolean(jsonReaderData.nextInt());
				else if (jsonName.equals("hasDateTime"))
					this.hasDateTime = JSONUtil.intToBoolean(jsonReaderData.nextInt());
				else if (jsonName.equals("hasPhoto"))
					this.hasPhoto = JSONUtil.intToBoolean(jsonReaderData.nextInt());
				else if (jsonName.equals("hasTextBox"))
					this.hasTextBox = JSONUtil.intToBoolean(jsonReaderData.nextInt());
				else if (jsonName.equals("hasYesNo"))
					this.hasYesNo = JSONUtil.intToBoolean(jsonReaderData.nextInt());
				else if (jsonName.equals("height"))
					this.height = jsonReaderData.nextInt();
				else if (jsonName.equals("hideInEditMode"))
					this.hideInEditMode = JSONUtil.intToBoolean(jsonReaderData.nextInt());
				else if (jsonName.equals("hideInViewMode"))
					this.hideInViewMode = JSONUtil.intToBoolean(jsonReaderData.nextInt());
				else if (jsonName.equals("imageName"))
					this.imageName = jsonReaderData.nextString();
				else if (jsonName.equals("isButton"))
					this.isButton = JSONUtil.intToBoolean(jsonReaderData.nextInt());
				else if (jsonName.equals("isFirstResponder"))
					this.isFirstResponder = JSONUtil.intToBoolean(jsonReaderData.nextInt());
				else if (jsonName.equals("isGridDetailQuestion"))
					this.isGridDetailQuestion = JSONUtil.intToBoolean(jsonReaderData.nextInt());
				else if (jsonName.equals("isLabel"))
					this.isLabel = JSONUtil.intToBoolean(jsonReaderData.nextInt());
				else if (jsonName.equals("isReadOnly"))
					this.isReadOnly = JSONUtil.intToBoolean(jsonReaderData.nextInt());
				else if (jsonName.equals("isRequired"))
					this.isRequired = JSONUtil.intToBoolean(jsonReaderData.nextInt());
				else if (jsonName.equals("isSpacer"))
					this.isSpacer = JSONUtil.intToBoolean(jsonReaderData.nextInt());
				else if (jsonName.equals("labelWidthInEditMode"))
					this.labelWidthInEditMode = jsonReaderData.nextInt();
				else if (jsonName.equals("lastUpdated"))
					this.lastUpdated = JSONUtil.convertDotNetJsonDateToDate(jsonReaderData.nextString());
				else if (jsonName.equals("maxCharacters"))
					this.maxCharacters = jsonReaderData.nextInt();
				else if (jsonName.equals("multiButtonType"))
					this.multiButtonType = (short) jsonReaderData.nextInt();
				else if (jsonName.equals("numberResponse"))
					this.numberResponse = JSONUtil.intToBoolean(jsonReaderData.nextInt());
				else if (jsonName.equals("numberStepper"))
					this.numberStepper = JSONUtil.intToBoolean(jsonReaderData.nextInt());
				else if (jsonName.equals("onlyNewMode"))
					this.onlyNewMode = JSONUtil.intToBoolean(jsonReaderData.nextInt());
				else if (jsonName.equals("parentQuestionAnswer"))
					this.parentQuestionAnswer = jsonReaderData.nextString();
				else if (jsonName.equals("parentQuestion2Answer"))
					this.parentQuestion2Answer = jsonReaderData.nextString();
				else if (jsonName.equals("printQuestionDivider"))
					this.printQuestionDivider = jsonReaderData.nextString();
				else if (jsonName.equals("putOnNewLine"))
					this.putOnNewLine = JSONUtil.intToBoolean(jsonReaderData.nextInt());
				else if (jsonName.equals("questionName"))
					this.questionName = jsonReaderData.nextString();
				else if (jsonName.equals("rightJustified"))
					this.rightJustified = JSONUtil.intToBoolean(jsonReaderData.nextInt());
				else if (jsonName.equals("saveToLocation"))
					this.saveToLocation = jsonReaderData.nextString();
				else if (jsonName.equals("segmentedControlValues"))
					this.segmentedControlValues = jsonReaderData.nextString();
				else if (jsonName.equals("showNumberKeyboard"))
					this.showNumberKeyboard = JSONUtil.intToBoolean(jsonReaderData.nextInt());
				else if (jsonName.equals("sortOrder"))
					this.sortOrder = jsonReaderData.nextInt();
				else if (jsonName.equals("stepperCurrent"))
					this.stepperCurrent = jsonReaderData.nextInt();
				else if (jsonName.equals("stepperMax"))
					this.stepperMax = jsonReaderData.nextInt();
				else if (jsonName.equals("stepperMin"))
					this.stepperMin = jsonReaderData.nextInt();
				else if (jsonName.equals("stepperStep"))
					this.stepperStep = jsonReaderData.nextInt();
				else if (jsonName.equals("style"))
					this.style = jsonReaderData.nextString();
				else if (jsonName.equals("text"))
					this.text = jsonReaderData.nextString();
				else if (jsonName.equals("textInViewMode"))
					this.textInViewMode = jsonReaderData.nextString();
				else if (jsonName.equals("textRowCount"))
					this.textRowCount = jsonReaderData.nextInt();
				else if (jsonName.equals("viewModeParentAnswer"))
					this.viewModeParentAnswer = jsonReaderData.nextString();
				else if (jsonName.equals("viewModeWidth"))
					this.viewModeWidth = jsonReaderData.nextInt();
				else if (jsonName.equals("visibleToClient"))
					this.visibleToClient = JSONUtil.intToBoolean(jsonReaderData.nextInt());
				else if (jsonName.equals("waterMark"))
					this.waterMark = jsonReaderData.nextString();
				else if (jsonName.equals("width"))
					this.width = jsonReaderData.nextInt();
				else if (jsonName.equals("hasDataBlob"))
					this.hasDataBlob = JSONUtil.intToBoolean(jsonReaderData.nextInt());
				else if (jsonName.equals("parentPrintQuestion"))
					this.parentPrintQuestion = jsonReaderData.nextLong();
				else if (jsonName.equals("parentQuestion"))
					this.parentQuestion = jsonReaderData.nextLong();
				else if (jsonName.equals("parentQuestion2"))
					this.parentQuestion2 = jsonReaderData.nextLong();
				else if (jsonName.equals("questionGroup"))
					this.questionGroup = jsonReaderData.nextLong();
				else if (jsonName.equals("secondaryQuestionGroup"))
					this.secondaryQuestionGroup = jsonReaderData.nextLong();
				else {
					// Unknown names are logged rather than treated as fatal, so input with extra
					// properties still loads. uniqueIDText only reflects a uniqueID read earlier
					// in this same object, so the message can lack the id when that key comes
					// later.
					LogUtil.logWarning(TAG, "Question(JsonReader): Warning - Unexpected JSONName encountered while constructing Question " + uniqueIDText() + " - value ignored");
					// skipValue consumes the whole value, including a nested object or array,
					// which keeps the reader aligned on the next name.
					jsonReaderData.skipValue();
				}
			}
			// endObject consumes the closing brace; without it the caller's reader would still be
			// inside this object.
			jsonReaderData.endObject();
		}
		catch (Exception ex) {
			// Every failure is rethrown as MEHRException with the original as its cause, so
			// callers handle one unchecked type. That covers an IOException from the reader, a
			// wrong token type, or anything thrown by the JSONUtil helpers.
			throw new MEHRException("Error constructing Question from JsonReader data " + uniqueIDText(), ex);
		}
	}

	/**
	 * Builds a question from a transaction entry. The id and both dates come from the entry
	 * itself, and every other field comes from the JSON text in its data. The payload may use
	 * abbreviated or full property names, and the two branches below read the same fields under
	 * those two spellings. Unlike the JsonReader constructor, parse and type errors escape here as
	 * JSONException.
	 */
	public Question(TransactionEntry transactionEntry) throws JSONException {
		init();

		// Throws JSONException when data is not a single JSON object.
		JSONObject jsonObject = new JSONObject(transactionEntry.data);

        // The form is chosen only by whether the abbreviated name key qN is present. A payload
        // with qN is read entirely by abbreviated keys. Any payload without it falls to the
        // full-name branch, even one written in abbreviated form, and most of its fields would
        // then stay null.
        if (jsonObject.has("qN")) {
            // uniqueID comes from the entry, and neither branch reads an id key from the payload.
            this.uniqueID = transactionEntry.uniqueID;
            // Each has() guard yields null for an absent key. Because one arm of the conditional
            // is null, the other arm is boxed and null is stored rather than unboxed. A present
            // key whose value is not numeric makes getInt throw JSONException.
            this.active = jsonObject.has("at") ? JSONUtil.intToBoolean(jsonObject.getInt("at")) : null;
            // optString with a null fallback stores null for a missing key, matching what the
            // has() guards do for the numeric fields.
            this.allowedCharacters = jsonObject.optString("aChrs", null);
            // canDelete is spelled out in full in both payload forms.
            this.canDelete = jsonObject.has("canDelete") ? JSONUtil.intToBoolean(jsonObject.getInt("canDelete")) : null;
            this.causesCommit = jsonObject.has("cC") ? JSONUtil.intToBoolean(jsonObject.getInt("cC")) : null;
            this.childAnswerGroup = jsonObject.optString("cAG", null);
            // The cast narrows to short before boxing, so values outside -32768 to 32767 wrap
            // instead of failing.
            this.columns = jsonObject.has("col") ? (short) jsonObject.getInt("col") : null;
            this.comboOptions = jsonObject.optString("cOs", null);
            this.confirmQuestionName = jsonObject.optString("cQN", null);
            // Dates come from the entry rather than the payload, so neither branch reads a date
            // key.
            this.createdDate = transactionEntry.createdDate;
            this.defaultValue = jsonObject.optString("dV", null);
            this.editableByClient = jsonObject.has("eBC") ? JSONUtil.intToBoolean(jsonObject.getInt("eBC")) : null;
            this.fontSize = jsonObject.has("fS") ? (short) jsonObject.getInt("fS") : null;
            this.hasCombo = jsonObject.has("hCbo") ? JSONUtil.intToBoolean(jsonObject.getInt("hCbo")) : null;
            this.hasCommentBox = jsonObject.has("hCBx") ? JSONUtil.intToBoolean(jsonObject.getInt("hCBx")) : null;
            this.hasDateTime = jsonObject.has("hDT") ? JSONUtil.intToBoolean(jsonObject.getInt("hDT")) : null;
            this.hasPhoto = jsonObject.has("hPh") ? JSONUtil.intToBoolean(jsonObject.getInt("hPh")) : null;
            this.hasTextBox = jsonObject.has("hT") ? JSONUtil.intToBoolean(jsonObject.getInt("hT")) : null;
            this.hasYesNo = jsonObject.has("hYN") ? JSONUtil.intToBoolean(jsonObject.getInt("hYN")) : null;
            // getInt truncates a fractional JSON number, so a width or height of 12.9 would be
            // stored as 12.
            this.height = jsonObject.has("ht") ? jsonObject.getInt("ht") : null;
            this.hideInEditMode = jsonObject.has("hEM") ? JSONUtil.intToBoolean(jsonObject.getInt("hEM")) : null;
            this.hideInViewMode = jsonObject.has("hVM") ? JSONUtil.intToBoolean(jsonObject.getInt("hVM")) : null;
            this.imageName = jsonObject.optString("imN", null);
            this.isButton = jsonObject.has("isB") ? JSONUtil.intToBoolean(jsonObject.getInt("isB")) : null;
            this.isFirstResponder = jsonObject.has("isFR") ? JSONUtil.intToBoolean(jsonObject.getInt("isFR")) : null;
            this.isGridDetailQuestion = jsonObject.has("isGDQ") ? JSONUtil.intToBoolean(jsonObject.getInt("isGDQ")) : null;
            this.isLabel = jsonObject.has("isL") ? JSONUtil.intToBoolean(jsonObject.getInt("isL")) : null;
            this.isReadOnly = jsonObject.has("isRO") ? JSONUtil.intToBoolean(jsonObject.getInt("isRO")) : null;
            this.isRequired = jsonObject.has("isR") ? JSONUtil.intToBoolean(jsonObject.getInt("isR")) : null;
            this.isSpacer = jsonObject.has("isS") ? JSONUtil.intToBoolean(jsonObject.getInt("isS")) : null;
            this.labelWidthInEditMode = jsonObject.has("lWEM") ? jsonObject.getInt("lWEM") : null;
            this.lastUpdated = transactionEntry.lastUpdated;
            this.maxCharacters = jsonObject.has("maxC") ? jsonObject.getInt("maxC") : null;
            this.multiButtonType = jsonObject.has("multiT") ? (short) jsonObject.getInt("multiT") : null;
            this.numberResponse = jsonObject.has("nR") ? JSONUtil.intToBoolean(jsonObject.getInt("nR")) : null;
            this.numberStepper = jsonObject.has("nS") ? JSONUtil.intToBoolean(jsonObject.getInt("nS")) : null;
            this.onlyNewMode = jsonObject.has("oNM") ? JSONUtil.intToBoolean(jsonObject.getInt("oNM")) : null;
            this.parentQuestionAnswer = jsonObject.optString("pQA", null);
            this.parentQuestion2Answer = jsonObject.optString("pQ2A", null);
            this.printQuestionDivider = jsonObject.optString("pQD", null);
            this.putOnNewLine = jsonObject.has("pNL") ? JSONUtil.intToBoolean(jsonObject.getInt("pNL")) : null;
            // qN is the key that selected this branch, so questionName is set whenever this branch
            // runs.
            this.questionName = jsonObject.optString("qN", null);
            this.rightJustified = jsonObject.has("rJ") ? JSONUtil.intToBoolean(jsonObject.getInt("rJ")) : null;
            this.saveToLocation = jsonObject.optString("sTL", null);
            this.segmentedControlValues = jsonObject.optString("sCVs", null);
            this.showNumberKeyboard = jsonObject.has("sNK") ? JSONUtil.intToBoolean(jsonObject.getInt("sNK")) : null;
            this.sortOrder = jsonObject.has("sO") ? jsonObject.getInt("sO") : null;
            this.stepperCurrent = jsonObject.has("sCur") ? jsonObject.getInt("sCur") : null;
            this.stepperMax = jsonObject.has("sMax") ? jsonObject.getInt("sMax") : null;
            this.stepperMin = jsonObject.has("sMin") ? jsonObject.getInt("sMin") : null;
            this.stepperStep = jsonObject.has("sStp") ? jsonObject.getInt("sStp") : null;
            this.style = jsonObject.optString("st", null);
            this.text = jsonObject.optString("t", null);
            this.textInViewMode = jsonObject.optString("tVM", null);
            this.textRowCount = jsonObject.has("tRC") ? jsonObject.getInt("tRC") : null;
            this.viewModeParentAnswer = jsonObject.optString("vMPA", null);
            this.viewModeWidth = jsonObject.has("vMW") ? jsonObject.getInt("vMW") : null;
            this.visibleToClient = jsonObject.has("vTC") ? JSONUtil.intToBoolean(jsonObject.getInt("vTC")) : null;
            this.waterMark = jsonObject.optString("wM", null);
            this.width = jsonObject.has("w") ? jsonObject.getInt("w") : null;
            this.hasDataBlob = jsonObject.has("hDB") ? JSONUtil.intToBoolean(jsonObject.getInt("hDB")) : null;
            // Related questions and groups are stored only as Long ids; the matching object
            // references stay null here.
            this.parentPrintQuestion = jsonObject.has("pPQ") ? jsonObject.getLong("pPQ") : null;
            this.parentQuestion = jsonObject.has("pQ") ? jsonObject.getLong("pQ") : null;
            this.parentQuestion2 = jsonObject.has("pQ2") ? jsonObject.getLong("pQ2") : null;
            this.questionGroup = jsonObject.has("qG") ? jsonObject.getLong("qG") : null;
            this.secondaryQuestionGroup = jsonObject.has("sQG") ? jsonObject.getLong("sQG") : null;
        }
        else {
            // Full-name branch. Its keys are the ones toJSONObject writes, and that output has no
            // qN key, so a payload produced by toJSON lands here. The id and dates still come from
            // the entry, not from the payload.
            this.uniqueID = transactionEntry.uniqueID;
            this.active = jsonObject.has("active") ? JSONUtil.intToBoolean(jsonObject.getInt("active")) : null;
            this.allowedCharacters = jsonObject.optString("allowedCharacters", null);
            this.canDelete = jsonObject.has("canDelete") ? JSONUtil.intToBoolean(jsonObject.getInt("canDelete")) : null;
            this.causesCommit = jsonObject.has("causesCommit") ? JSONUtil.intToBoolean(jsonObject.getInt("causesCommit")) : null;
            this.childAnswerGroup = jsonObject.optString("childAnswerGroup", null);
            this.columns = jsonObject.has("columns") ? (short) jsonObject.getInt("columns") : null;
            this.comboOptions = jsonObject.optString("comboOptions", null);
            this.confirmQuestionName = jsonObject.optString("confirmQuestionName", null);
            this.createdDate = transactionEntry.createdDate;
            this.defaultValue = jsonObject.optString("defaultValue", null);
            this.editableByClient = jsonObject.has("editableByClient") ? JSONUtil.intToBoolean(jsonObject.getInt("editableByClient")) : null;
            this.fontSize = jsonObject.has("fontSize") ? (short) jsonObject.getInt("fontSize") : null;
            this.hasCombo = jsonObject.has("hasCombo") ? JSONUtil.intToBoolean(jsonObject.getInt("hasCombo")) : null;
            this.hasCommentBox = jsonObject.has("hasCommentBox") ? JSONUtil.intToBoolean(jsonObject.getInt("hasCommentBox")) : null;
            this.hasDateTime = jsonObject.has("hasDateTime") ? JSONUtil.intToBoolean(jsonObject.getInt("hasDateTime")) : null;
            this.hasPhoto = jsonObject.has("hasPhoto") ? JSONUtil.intToBoolean(jsonObject.getInt("hasPhoto")) : null;
            this.hasTextBox = jsonObject.has("hasTextBox") ? JSONUtil.intToBoolean(jsonObject.getInt("hasTextBox")) : null;
            this.hasYesNo = jsonObject.has("hasYesNo") ? JSONUtil.intToBoolean(jsonObject.getInt("hasYesNo")) : null;
            this.height = jsonObject.has("height") ? jsonObject.getInt("height") : null;
            this.hideInEditMode = jsonObject.has("hideInEditMode") ? JSONUtil.intToBoolean(jsonObject.getInt("hideInEditMode")) : null;
            this.hideInViewMode = jsonObject.has("hideInViewMode") ? JSONUtil.intToBoolean(jsonObject.getInt("hideInViewMode")) : null;
            this.imageName = jsonObject.optString("imageName", null);
            this.isButton = jsonObject.has("isButton") ? JSONUtil.intToBoolean(jsonObject.getInt("isButton")) : null;
            this.isFirstResponder = jsonObject.has("isFirstResponder") ? JSONUtil.intToBoolean(jsonObject.getInt("isFirstResponder")) : null;
            this.isGridDetailQuestion = jsonObject.has("isGridDetailQuestion") ? JSONUtil.intToBoolean(jsonObject.getInt("isGridDetailQuestion")) : null;
            this.isLabel = jsonObject.has("isLabel") ? JSONUtil.intToBoolean(jsonObject.getInt("isLabel")) : null;
            this.isReadOnly = jsonObject.has("isReadOnly") ? JSONUtil.intToBoolean(jsonObject.getInt("isReadOnly")) : null;
            this.isRequired = jsonObject.has("isRequired") ? JSONUtil.intToBoolean(jsonObject.getInt("isRequired")) : null;
            this.isSpacer = jsonObject.has("isSpacer") ? JSONUtil.intToBoolean(jsonObject.getInt("isSpacer")) : null;
            this.labelWidthInEditMode = jsonObject.has("labelWidthInEditMode") ? jsonObject.getInt("labelWidthInEditMode") : null;
            this.lastUpdated = transactionEntry.lastUpdated;
            this.maxCharacters = jsonObject.has("maxCharacters") ? jsonObject.getInt("maxCharacters") : null;
            this.multiButtonType = jsonObject.has("multiButtonType") ? (short) jsonObject.getInt("multiButtonType") : null;
            this.numberResponse = jsonObject.has("numberResponse") ? JSONUtil.intToBoolean(jsonObject.getInt("numberResponse")) : null;
            this.numberStepper = jsonObject.has("numberStepper") ? JSONUtil.intToBoolean(jsonObject.getInt("numberStepper")) : null;
            this.onlyNewMode = jsonObject.has("onlyNewMode") ? JSONUtil.intToBoolean(jsonObject.getInt("onlyNewMode")) : null;
            this.parentQuestionAnswer = jsonObject.optString("parentQuestionAnswer", null);
            this.parentQuestion2Answer = jsonObject.optString("parentQuestion2Answer", null);
            this.printQuestionDivider = jsonObject.optString("printQuestionDivider", null);
            this.putOnNewLine = jsonObject.has("putOnNewLine") ? JSONUtil.intToBoolean(jsonObject.getInt("putOnNewLine")) : null;
            this.questionName = jsonObject.optString("questionName", null);
            this.rightJustified = jsonObject.has("rightJustified") ? JSONUtil.intToBoolean(jsonObject.getInt("rightJustified")) : null;
            this.saveToLocation = jsonObject.optString("saveToLocation", null);
            this.segmentedControlValues = jsonObject.optString("segmentedControlValues", null);
            this.showNumberKeyboard = jsonObject.has("showNumberKeyboard") ? JSONUtil.intToBoolean(jsonObject.getInt("showNumberKeyboard")) : null;
            this.sortOrder = jsonObject.has("sortOrder") ? jsonObject.getInt("sortOrder") : null;
            this.stepperCurrent = jsonObject.has("stepperCurrent") ? jsonObject.getInt("stepperCurrent") : null;
            this.stepperMax = jsonObject.has("stepperMax") ? jsonObject.getInt("stepperMax") : null;
            this.stepperMin = jsonObject.has("stepperMin") ? jsonObject.getInt("stepperMin") : null;
            this.stepperStep = jsonObject.has("stepperStep") ? jsonObject.getInt("stepperStep") : null;
            this.style = jsonObject.optString("style", null);
            this.text = jsonObject.optString("text", null);
            this.textInViewMode = jsonObject.optString("textInViewMode", null);
            this.textRowCount = jsonObject.has("textRowCount") ? jsonObject.getInt("textRowCount") : null;
            this.viewModeParentAnswer = jsonObject.optString("viewModeParentAnswer", null);
            this.viewModeWidth = jsonObject.has("viewModeWidth") ? jsonObject.getInt("viewModeWidth") : null;
            this.visibleToClient = jsonObject.has("visibleToClient") ? JSONUtil.intToBoolean(jsonObject.getInt("visibleToClient")) : null;
            this.waterMark = jsonObject.optString("waterMark", null);
            this.width = jsonObject.has("width") ? jsonObject.getInt("width") : null;
            this.hasDataBlob = jsonObject.has("hasDataBlob") ? JSONUtil.intToBoolean(jsonObject.getInt("hasDataBlob")) : null;
            this.parentPrintQuestion = jsonObject.has("parentPrintQuestion") ? jsonObject.getLong("parentPrintQuestion") : null;
            this.parentQuestion = jsonObject.has("parentQuestion") ? jsonObject.getLong("parentQuestion") : null;
            this.parentQuestion2 = jsonObject.has("parentQuestion2") ? jsonObject.getLong("parentQuestion2") : null;
            this.questionGroup = jsonObject.has("questionGroup") ? jsonObject.getLong("questionGroup") : null;
            this.secondaryQuestionGroup = jsonObject.has("secondaryQuestionGroup") ? jsonObject.getLong("secondaryQuestionGroup") : null;
        }
	}

	/**
	 * Parses the full-name JSON that toJSON produces, reading back the keys that toJSONObject
	 * writes. The object references and child lists are not part of that JSON, so after a round
	 * trip they are null or empty.
	 */
	public Question(String jsonData) throws JSONException {
        init();

		JSONObject jsonObject = new JSONObject(jsonData);

		// uniqueID is the one required key: getLong throws JSONException when it is missing. Every
		// other key may be absent, which leaves its field null.
		this.uniqueID = jsonObject.getLong("uniqueID");
		this.active = jsonObject.has("active") ? JSONUtil.intToBoolean(jsonObject.getInt("active")) : null;
        this.allowedCharacters = jsonObject.optString("allowedCharacters", null);
		this.canDelete = jsonObject.has("canDelete") ? JSONUtil.intToBoolean(jsonObject.getInt("canDelete")) : null;
		this.causesCommit = jsonObject.has("causesCommit") ? JSONUtil.intToBoolean(jsonObject.getInt("causesCommit")) : null;
        this.childAnswerGroup = jsonObject.optString("childAnswerGroup", null);
        this.columns = jsonObject.has("columns") ? (short)jsonObject.getInt("columns") : null;
		this.comboOptions = jsonObject.optString("comboOptions", null);
		this.confirmQuestionName = jsonObject.optString("confirmQuestionName", null);
        // When the key is absent, null is passed to the converter. Unlike the TransactionEntry
        // constructor, this constructor takes dates from the JSON itself.
        this.createdDate = JSONUtil.convertDotNetJsonDateToDate(jsonObject.optString("createdDate", null));
        this.defaultValue = jsonObject.optString("defaultValue", null);
		this.editableByClient = jsonObject.has("editableByClient") ? JSONUtil.intToBoolean(jsonObject.getInt("editableByClient")) : null;
		this.fontSize = jsonObject.has("fontSize") ? (short) jsonObject.getInt("fontSize") : null;
		this.hasCombo = jsonObject.has("hasCombo") ? JSONUtil.intToBoolean(jsonObject.getInt("hasCombo")) : null;
		this.hasCommentBox = jsonObject.has("hasCommentBox") ? JSONUtil.intToBoolean(jsonObject.getInt("hasCommentBox")) : null;
		this.hasDateTime = jsonObject.has("hasDateTime") ? JSONUtil.intToBoolean(jsonObject.getInt("hasDateTime")) : null;
		this.hasPhoto = jsonObject.has("hasPhoto") ? JSONUtil.intToBoolean(jsonObject.getInt("hasPhoto")) : null;
		this.hasTextBox = jsonObject.has("hasTextBox") ? JSONUtil.intToBoolean(jsonObject.getInt("hasTextBox")) : null;
		this.hasYesNo = jsonObject.has("hasYesNo") ? JSONUtil.intToBoolean(jsonObject.getInt("hasYesNo")) : null;
		this.height = jsonObject.has("height") ? jsonObject.getInt("height") : null;
		this.hideInEditMode = jsonObject.has("hideInEditMode") ? JSONUtil.intToBoolean(jsonObject.getInt("hideInEditMode")) : null;
		this.hideInViewMode = jsonObject.has("hideInViewMode") ? JSONUtil.intToBoolean(jsonObject.getInt("hideInViewMode")) : null;
        this.imageName = jsonObject.optString("imageName", null);
		this.isButton = jsonObject.has("isButton") ? JSONUtil.intToBoolean(jsonObject.getInt("isButton")) : null;
		this.isFirstResponder = jsonObject.has("isFirstResponder") ? JSONUtil.intToBoolean(jsonObject.getInt("isFirstResponder")) : null;
		this.isGridDetailQuestion = jsonObject.has("isGridDetailQuestion") ? JSONUtil.intToBoolean(jsonObject.getInt("isGridDetailQuestion")) : null;
		this.isLabel = jsonObject.has("isLabel") ? JSONUtil.intToBoolean(jsonObject.getInt("isLabel")) : null;
		this.isReadOnly = jsonObject.has("isReadOnly") ? JSONUtil.intToBoolean(jsonObject.getInt("isReadOnly")) : null;
		this.isRequired = jsonObject.has("isRequired") ? JSONUtil.intToBoolean(jsonObject.getInt("isRequired")) : null;
		this.isSpacer = jsonObject.has("isSpacer") ? JSONUtil.intToBoolean(jsonObject.getInt("isSpacer")) : null;
		this.labelWidthInEditMode = jsonObject.has("labelWidthInEditMode") ? jsonObject.getInt("labelWidthInEditMode") : null;
        this.lastUpdated = JSONUtil.convertDotNetJsonDateToDate(jsonObject.optString("lastUpdated", null));
        this.maxCharacters = jsonObject.has("maxCharacters") ? jsonObject.getInt("maxCharacters") : null;
		this.multiButtonType = jsonObject.has("multiButtonType") ? (short) jsonObject.getInt("multiButtonType") : null;
		this.numberResponse = jsonObject.has("numberResponse") ? JSONUtil.intToBoolean(jsonObject.getInt("numberResponse")) : null;
		this.numberStepper = jsonObject.has("numberStepper") ? JSONUtil.intToBoolean(jsonObject.getInt("numberStepper")) : null;
		this.onlyNewMode = jsonObject.has("onlyNewMode") ? JSONUtil.intToBoolean(jsonObject.getInt("onlyNewMode")) : null;
		this.parentQuestionAnswer = jsonObject.optString("parentQuestionAnswer", null);
		this.parentQuestion2Answer = jsonObject.optString("parentQuestion2Answer", null);
		this.printQuestionDivider = jsonObject.optString("printQuestionDivider", null);
		this.putOnNewLine = jsonObject.has("putOnNewLine") ? JSONUtil.intToBoolean(jsonObject.getInt("putOnNewLine")) : null;
        this.questionName = jsonObject.optString("questionName", null);
        this.rightJustified = jsonObject.has("rightJustified") ? JSONUtil.intToBoolean(jsonObject.getInt("rightJustified")) : null;
		this.saveToLocation = jsonObject.optString("saveToLocation", null);
		this.segmentedControlValues = jsonObject.optString("segmentedControlValues", null);
		this.showNumberKeyboard = jsonObject.has("showNumberKeyboard") ? JSONUtil.intToBoolean(jsonObject.getInt("showNumberKeyboard")) : null;
		this.sortOrder = jsonObject.has("sortOrder") ? jsonObject.getInt("sortOrder") : null;
		this.stepperCurrent = jsonObject.has("stepperCurrent") ? jsonObject.getInt("stepperCurrent") : null;
		this.stepperMax = jsonObject.has("stepperMax") ? jsonObject.getInt("stepperMax") : null;
		this.stepperMin = jsonObject.has("stepperMin") ? jsonObject.getInt("stepperMin") : null;
		this.stepperStep = jsonObject.has("stepperStep") ? jsonObject.getInt("stepperStep") : null;
		this.style = jsonObject.optString("style", null);
		this.text = jsonObject.optString("text", null);
		this.textInViewMode = jsonObject.optString("textInViewMode", null);
		this.textRowCount = jsonObject.has("textRowCount") ? jsonObject.getInt("textRowCount") : null;
		this.viewModeParentAnswer = jsonObject.optString("viewModeParentAnswer", null);
		this.viewModeWidth = jsonObject.has("viewModeWidth") ? jsonObject.getInt("viewModeWidth") : null;
		this.visibleToClient = jsonObject.has("visibleToClient") ? JSONUtil.intToBoolean(jsonObject.getInt("visibleToClient")) : null;
		this.waterMark = jsonObject.optString("waterMark", null);
		this.width = jsonObject.has("width") ? jsonObject.getInt("width") : null;
		this.hasDataBlob = jsonObject.has("hasDataBlob") ? JSONUtil.intToBoolean(jsonObject.getInt("hasDataBlob")) : null;
		// Ids are read with getLong, so values beyond the int range are kept intact.
		this.parentPrintQuestion = jsonObject.has("parentPrintQuestion") ? jsonObject.getLong("parentPrintQuestion") : null;
        this.parentQuestion = jsonObject.has("parentQuestion") ? jsonObject.getLong("parentQuestion") : null;
        this.parentQuestion2 = jsonObject.has("parentQuestion2") ? jsonObject.getLong("parentQuestion2") : null;
		this.questionGroup = jsonObject.has("questionGroup") ? jsonObject.getLong("questionGroup") : null;
		this.secondaryQuestionGroup = jsonObject.has("secondaryQuestionGroup") ? jsonObject.getLong("secondaryQuestionGroup") : null;
	}

	/**
	 * Gives each instance its own empty lists so code can add children without null checks. Every
	 * constructor calls this first, and createDeepCopy then replaces the lists with copies of the
	 * source's lists.
	 */
	private void init() {
        childQuestions = new ArrayList<>();
        childQuestions2 = new ArrayList<>();
        printQuestions = new ArrayList<>();
	}

    /**
     * Orders questions by sortOrder alone, ascending: a sortOrder of 3 against 7 gives a negative
     * result, so 3 sorts first. Both questions must have a non-null sortOrder, because the Integer
     * comparison dereferences both values. Equal values compare as 0, and a stable sort such as
     * Collections.sort keeps such questions in their input order.
     */
    @Override
    public int compareTo(Question another) {
        return this.sortOrder.compareTo(another.sortOrder);
    }

    /**
     * Builds a new Question from objectToCopy and never reads the receiver's own fields, so any
     * Question instance can act as the factory. Strings and wrapper values are shared as they are,
     * which is enough because they cannot be changed in place.
     */
    @Override
    public ManagedObject createDeepCopy(ManagedObject objectToCopy) {
        // Null is rejected before the class check. That check would also be false for null, but it
        // would report the wrong reason.
        if (objectToCopy == null)
            throw new IllegalArgumentException("objectToCopy is null");
        // isInstance accepts this class and any subclass, but the copy built below is always a
        // plain Question, so state belonging to a subclass is not carried over.
        if (!this.getClass().isInstance(objectToCopy))
            throw new IllegalArgumentException("objectToCopy must be of class " + this.getClass().getSimpleName());

        Question source = (Question)objectToCopy;

        // new Question() runs init, so the lists exist before they are replaced below.
        Question copy = new Question();
		// uniqueID is copied as well, so the copy carries the same identity as the source.
		copy.uniqueID = source.uniqueID;
		copy.active = source.active;
		copy.allowedCharacters = source.allowedCharacters;
		copy.canDelete = source.canDelete;
		copy.causesCommit = source.causesCommit;
		copy.childAnswerGroup = source.childAnswerGroup;
		copy.columns = source.columns;
		copy.comboOptions = source.comboOptions;
		copy.confirmQuestionName = source.confirmQuestionName;
		// Unlike the other fields, the two Date values pass through DateTimeUtil.newDateOrNull
		// instead of being assigned directly, since a Date object can be changed in place.
		copy.createdDate = DateTimeUtil.newDateOrNull(source.createdDate);
		copy.defaultValue = source.defaultValue;
		copy.editableByClient = source.editableByClient;
		copy.fontSize = source.fontSize;
		copy.hasCombo = source.hasCombo;
		copy.hasCommentBox = source.hasCommentBox;
		copy.hasDateTime = source.hasDateTime;
		copy.hasPhoto = source.hasPhoto;
		copy.hasTextBox = source.hasTextBox;
		copy.hasYesNo = source.hasYesNo;
		copy.height = source.height;
		copy.hideInEditMode = source.hideInEditMode;
		copy.hideInViewMode = source.hideInViewMode;
		copy.imageName = source.imageName;
		copy.isButton = source.isButton;
		copy.isFirstResponder = source.isFirstResponder;
		copy.isGridDetailQuestion = source.isGridDetailQuestion;
		copy.isLabel = source.isLabel;
		copy.isReadOnly = source.isReadOnly;
		copy.isRequired = source.isRequired;
		copy.isSpacer = source.isSpacer;
		copy.labelWidthInEditMode = source.labelWidthInEditMode;
		copy.lastUpdated = DateTimeUtil.newDateOrNull(source.lastUpdated);
		copy.maxCharacters = source.maxCharacters;
		copy.multiButtonType = source.multiButtonType;
		copy.numberResponse = source.numberResponse;
		copy.numberStepper = source.numberStepper;
		copy.onlyNewMode = source.onlyNewMode;
		copy.parentQuestionAnswer = source.parentQuestionAnswer;
		copy.parentQuestion2Answer = source.parentQuestion2Answer;
        copy.printQuestionDivider = source.printQuestionDivider;
		copy.putOnNewLine = source.putOnNewLine;
		copy.questionName = source.questionName;
		copy.rightJustified = source.rightJustified;
		copy.saveToLocation = source.saveToLocation;
		copy.segmentedControlValues = source.segmentedControlValues;
		copy.showNumberKeyboard = source.showNumberKeyboard;
		copy.sortOrder = source.sortOrder;
		copy.stepperCurrent = source.stepperCurrent;
		copy.stepperMax = source.stepperMax;
		copy.stepperMin = source.stepperMin;
		copy.stepperStep = source.stepperStep;
        copy.style = source.style;
		copy.text = source.text;
		copy.textInViewMode = source.textInViewMode;
		copy.textRowCount = source.textRowCount;
		copy.viewModeParentAnswer = source.viewModeParentAnswer;
		copy.viewModeWidth = source.viewModeWidth;
		copy.visibleToClient = source.visibleToClient;
		copy.waterMark = source.waterMark;
		copy.width = source.width;
		copy.hasDataBlob = source.hasDataBlob;
        copy.childQuestions = new ArrayList<>(source.childQuestions);   //copy old List to new List backed by same elements (shallow copy)
        // Same shallow copy as childQuestions. Adding to or removing from the copy's list leaves
        // the source's list unchanged, but the Question elements are shared.
        copy.childQuestions2 = new ArrayList<>(source.childQuestions2);
		copy.parentPrintQuestion = source.parentPrintQuestion;
		// Object references are shared rather than copied, so the copy points at the same parent
		// questions and groups as the source. Changes made through those objects are visible from
		// both.
		copy.parentPrintQuestionObj = source.parentPrintQuestionObj;
		copy.parentQuestion = source.parentQuestion;
		copy.parentQuestionObj = source.parentQuestionObj;
        copy.parentQuestion2 = source.parentQuestion2;
        copy.parentQuestion2Obj = source.parentQuestion2Obj;
        copy.printQuestions = new ArrayList<>(source.printQuestions);    //copy old List to new List backed by same elements (shallow copy)
		copy.questionGroup = source.questionGroup;
		copy.questionGroupObj = source.questionGroupObj;
		copy.secondaryQuestionGroup = source.secondaryQuestionGroup;
		copy.secondaryQuestionGroupObj = source.secondaryQuestionGroupObj;

        return copy;
    }

	/**
	 * Compact string form of toJSONObject, using the full property names that the String
	 * constructor reads.
	 */
	public String toJSON() throws JSONException {
		return toJSONObject().toString();
	}

	/**
	 * Writes full property names, not the abbreviated ones used by updateFromJSONString and by the
	 * qN branch of the TransactionEntry constructor. Booleans go through JSONUtil.BooleanToInteger
	 * and dates through JSONUtil.convertDateToDotNetDate, matching the conversions the readers
	 * apply. Object references and child lists are never written, only the Long ids.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject jsonObject = new JSONObject();

		//Optional fields with a null value are not added to the JSON

		jsonObject.put("uniqueID", this.uniqueID);

		// Each optional field uses this same guard. A new field needs an entry here, in all three
		// constructors, in createDeepCopy and in updateFromJSONString, or it is silently lost on
		// one of those paths.
		if (this.active != null)
			jsonObject.put("active", JSONUtil.BooleanToInteger(this.active));

		if (this.allowedCharacters != null)
			jsonObject.put("allowedCharacters", this.allowedCharacters);

		if (this.canDelete != null)
			jsonObject.put("canDelete", JSONUtil.BooleanToInteger(this.canDelete));

		if (this.causesCommit != null)
			jsonObject.put("causesCommit", JSONUtil.BooleanToInteger(this.causesCommit));

		if (this.childAnswerGroup != null)
			jsonObject.put("childAnswerGroup", this.childAnswerGroup);

		// Short values are added as boxed numbers and are read back with getInt followed by a
		// cast.
		if (this.columns != null)
			jsonObject.put("columns", this.columns);

		if (this.comboOptions != null)
			jsonObject.put("comboOptions", this.comboOptions);

		if (this.confirmQuestionName != null)
			jsonObject.put("confirmQuestionName", this.confirmQuestionName);

		// convertDateToDotNetDate is the counterpart of the converter the String and JsonReader
		// constructors apply to this key.
		if (this.createdDate != null)
			jsonObject.put("createdDate", JSONUtil.convertDateToDotNetDate(this.createdDate));

		if (this.defaultValue != null)
			jsonObject.put("defaultValue", this.defaultValue);

		if (this.editableByClient != null)
			jsonObject.put("editableByClient", JSONUtil.BooleanToInteger(this.editableByClient));

		if (this.fontSize != null)
			jsonObject.put("fontSize", this.fontSize);

		if (this.hasCombo != null)
			jsonObject.put("hasCombo", JSONUtil.BooleanToInteger(this.hasCombo));

		if (this.hasCommentBox != null)
			jsonObject.put("hasCommentBox", JSONUtil.BooleanToInteger(this.hasCommentBox));

		if (this.hasDateTime != null)
			jsonObject.put("hasDateTime", JSONUtil.BooleanToInteger(this.hasDateTime));

		if (this.hasPhoto != null)
			jsonObject.put("hasPhoto", JSONUtil.BooleanToInteger(this.hasPhoto));

		if (this.hasTextBox != null)
			jsonObject.put("hasTextBox", JSONUtil.BooleanToInteger(this.hasTextBox));

		if (this.hasYesNo != null)
			jsonObject.put("hasYesNo", JSONUtil.BooleanToInteger(this.hasYesNo));

		if (this.height != null)
			jsonObject.put("height", this.height);

		if (this.hideInEditMode != null)
			jsonObject.put("hideInEditMode", JSONUtil.BooleanToInteger(this.hideInEditMode));

		if (this.hideInViewMode != null)
			jsonObject.put("hideInViewMode", JSONUtil.BooleanToInteger(this.hideInViewMode));

		if (this.imageName != null)
			jsonObject.put("imageName", this.imageName);

		if (this.isButton != null)
			jsonObject.put("isButton", JSONUtil.BooleanToInteger(this.isButton));

		if (this.isFirstResponder != null)
			jsonObject.put("isFirstResponder", JSONUtil.BooleanToInteger(this.isFirstResponder));

		if (this.isGridDetailQuestion != null)
			jsonObject.put("isGridDetailQuestion", JSONUtil.BooleanToInteger(this.isGridDetailQuestion));

		if (this.isLabel != null)
			jsonObject.put("isLabel", JSONUtil.BooleanToInteger(this.isLabel));

		if (this.isReadOnly != null)
			jsonObject.put("isReadOnly", JSONUtil.BooleanToInteger(this.isReadOnly));

		if (this.isRequired != null)
			jsonObject.put("isRequired", JSONUtil.BooleanToInteger(this.isRequired));

		if (this.isSpacer != null)
			jsonObject.put("isSpacer", JSONUtil.BooleanToInteger(this.isSpacer));

		if (this.labelWidthInEditMode != null)
			jsonObject.put("labelWidthInEditMode", this.labelWidthInEditMode);

		if (this.lastUpdated != null)
			jsonObject.put("lastUpdated", JSONUtil.convertDateToDotNetDate(this.lastUpdated));

		if (this.maxCharacters != null)
			jsonObject.put("maxCharacters", this.maxCharacters);

		if (this.multiButtonType != null)
			jsonObject.put("multiButtonType", this.multiButtonType);

		if (this.numberResponse != null)
			jsonObject.put("numberResponse", JSONUtil.BooleanToInteger(this.numberResponse));

		if (this.numberStepper != null)
			jsonObject.put("numberStepper", JSONUtil.BooleanToInteger(this.numberStepper));

		if (this.onlyNewMode != null)
			jsonObject.put("onlyNewMode", JSONUtil.BooleanToInteger(this.onlyNewMode));

		if (this.parentQuestionAnswer != null)
			jsonObject.put("parentQuestionAnswer", this.parentQuestionAnswer);

		if (this.parentQuestion2Answer != null)
			jsonObject.put("parentQuestion2Answer", this.parentQuestion2Answer);

        if (this.printQuestionDivider != null)
            jsonObject.put("printQuestionDivider", this.printQuestionDivider);

		if (this.putOnNewLine != null)
			jsonObject.put("putOnNewLine", JSONUtil.BooleanToInteger(this.putOnNewLine));

		if (this.questionName != null)
			jsonObject.put("questionName", this.questionName);

		if (this.rightJustified != null)
			jsonObject.put("rightJustified", JSONUtil.BooleanToInteger(this.rightJustified));

		if (this.saveToLocation != null)
			jsonObject.put("saveToLocation", this.saveToLocation);

		if (this.segmentedControlValues != null)
			jsonObject.put("segmentedControlValues", this.segmentedControlValues);

		if (this.showNumberKeyboard != null)
			jsonObject.put("showNumberKeyboard", JSONUtil.BooleanToInteger(this.showNumberKeyboard));

		// compareTo depends on this key; a question written without it comes back with a null
		// sortOrder and cannot be sorted.
		if (this.sortOrder != null)
			jsonObject.put("sortOrder", this.sortOrder);

		if (this.stepperCurrent != null)
			jsonObject.put("stepperCurrent", this.stepperCurrent);

		if (this.stepperMax != null)
			jsonObject.put("stepperMax", this.stepperMax);

		if (this.stepperMin != null)
			jsonObject.put("stepperMin", this.stepperMin);

		if (this.stepperStep != null)
			jsonObject.put("stepperStep", this.stepperStep);

		if (this.style != null)
			jsonObject.put("style", this.style);

		if (this.text != null)
			jsonObject.put("text", this.text);

		if (this.textInViewMode != null)
			jsonObject.put("textInViewMode", this.textInViewMode);

		if (this.textRowCount != null)
			jsonObject.put("textRowCount", this.textRowCount);

		if (this.viewModeParentAnswer != null)
			jsonObject.put("viewModeParentAnswer", this.viewModeParentAnswer);

		if (this.viewModeWidth != null)
			jsonObject.put("viewModeWidth", this.viewModeWidth);

		if (this.visibleToClient != null)
			jsonObject.put("visibleToClient", JSONUtil.BooleanToInteger(this.visibleToClient));

		if (this.waterMark != null)
			jsonObject.put("waterMark", this.waterMark);

		if (this.width != null)
			jsonObject.put("width", this.width);

		if (this.hasDataBlob != null)
			jsonObject.put("hasDataBlob", JSONUtil.BooleanToInteger(this.hasDataBlob));

		// Relations are written as ids only, and the matching object fields never appear in the
		// JSON.
		if (this.parentPrintQuestion != null)
			jsonObject.put("parentPrintQuestion", this.parentPrintQuestion);

		if (this.parentQuestion != null)
			jsonObject.put("parentQuestion", this.parentQuestion);

        if (this.parentQuestion2 != null)
            jsonObject.put("parentQuestion2", this.parentQuestion2);

		if (this.questionGroup != null)
			jsonObject.put("questionGroup", this.questionGroup);

		if (this.secondaryQuestionGroup != null)
			jsonObject.put("secondaryQuestionGroup", this.secondaryQuestionGroup);

		return jsonObject;
	}

	/**
	 * Applies a partial update in place using abbreviated keys. Keys absent from the JSON keep
	 * their current value, so a field cannot be cleared to null by leaving it out, and uniqueID is
	 * never changed. If a present key has the wrong type, the getter throws JSONException after
	 * earlier keys have already been applied, which leaves the object partly updated.
	 */
	public void updateFromJSONString(String jsonData) throws JSONException {
		JSONObject jsonObject = new JSONObject(jsonData);

		// The date keys cD and lU are read up front with a null fallback, and each date is
		// replaced only when its key is present. The TransactionEntry constructor has no such keys
		// and takes its dates from the entry instead.
		String optCreatedDate = jsonObject.optString("cD", null);
		String optLastUpdated = jsonObject.optString("lU", null);

		//Uses the abbreviated property names; only properties present in the JSON are applied

		if (jsonObject.has("at"))
			this.active = JSONUtil.intToBoolean(jsonObject.getInt("at"));
		if (jsonObject.has("aChrs"))
			this.allowedCharacters = jsonObject.getString("aChrs");
		if (jsonObject.has("canDelete"))
			this.canDelete = JSONUtil.intToBoolean(jsonObject.getInt("canDelete"));
		if (jsonObject.has("cC"))
			this.causesCommit = JSONUtil.intToBoolean(jsonObject.getInt("cC"));
		if (jsonObject.has("cAG"))
			this.childAnswerGroup = jsonObject.getString("cAG");
		// col is narrowed to short the same way as in the constructors, so out-of-range values
		// wrap.
		if (jsonObject.has("col"))
			this.columns = (short)jsonObject.getInt("col");
		if (jsonObject.has("cOs"))
			this.comboOptions = jsonObject.getString("cOs");
		if (jsonObject.has("cQN"))
			this.confirmQuestionName = jsonObject.getString("cQN");
		// A present cD key replaces createdDate with whatever the converter returns for it.
		if (optCreatedDate != null)
			this.createdDate = JSONUtil.convertDotNetJsonDateToDate(optCreatedDate);
		if (jsonObject.has("dV"))
			this.defaultValue = jsonObject.getString("dV");
		if (jsonObject.has("eBC"))
			this.editableByClient = JSONUtil.intToBoolean(jsonObject.getInt("eBC"));
		if (jsonObject.has("fS"))
			this.fontSize = (short) jsonObject.getInt("fS");
		if (jsonObject.has("hCbo"))
			this.hasCombo = JSONUtil.intToBoolean(jsonObject.getInt("hCbo"));
		if (jsonObject.has("hCBx"))
			this.hasCommentBox = JSONUtil.intToBoolean(jsonObject.getInt("hCBx"));
		if (jsonObject.has("hDT"))
			this.hasDateTime = JSONUtil.intToBoolean(jsonObject.getInt("hDT"));
		if (jsonObject.has("hPh"))
			this.hasPhoto = JSONUtil.intToBoolean(jsonObject.getInt("hPh"));
		if (jsonObject.has("hT"))
			this.hasTextBox = JSONUtil.intToBoolean(jsonObject.getInt("hT"));
		if (jsonObject.has("hYN"))
			this.hasYesNo = JSONUtil.intToBoolean(jsonObject.getInt("hYN"));
		if (jsonObject.has("ht"))
			this.height = jsonObject.getInt("ht");
		if (jsonObject.has("hEM"))
			this.hideInEditMode = JSONUtil.intToBoolean(jsonObject.getInt("hEM"));
		if (jsonObject.has("hVM"))
			this.hideInViewMode = JSONUtil.intToBoolean(jsonObject.getInt("hVM"));
		if (jsonObject.has("imN"))
			this.imageName = jsonObject.getString("imN");
		if (jsonObject.has("isB"))
			this.isButton = JSONUtil.intToBoolean(jsonObject.getInt("isB"));
		if (jsonObject.has("isFR"))
			this.isFirstResponder = JSONUtil.intToBoolean(jsonObject.getInt("isFR"));
		if (jsonObject.has("isGDQ"))
			this.isGridDetailQuestion = JSONUtil.intToBoolean(jsonObject.getInt("isGDQ"));
		if (jsonObject.has("isL"))
			this.isLabel = JSONUtil.intToBoolean(jsonObject.getInt("isL"));
		if (jsonObject.has("isRO"))
			this.isReadOnly = JSONUtil.intToBoolean(jsonObject.getInt("isRO"));
		if (jsonObject.has("isR"))
			this.isRequired = JSONUtil.intToBoolean(jsonObject.getInt("isR"));
		if (jsonObject.has("isS"))
			this.isSpacer = JSONUtil.intToBoolean(jsonObject.getInt("isS"));
		if (jsonObject.has("lWEM"))
			this.labelWidthInEditMode = jsonObject.getInt("lWEM");
		if (optLastUpdated != null)
			this.lastUpdated = JSONUtil.convertDotNetJsonDateToDate(optLastUpdated);
		if (jsonObject.has("maxC"))
			this.maxCharacters = jsonObject.getInt("maxC");
		if (jsonObject.has("multiT"))
			this.multiButtonType = (short) jsonObject.getInt("multiT");
		if (jsonObject.has("nR"))
			this.numberResponse = JSONUtil.intToBoolean(jsonObject.getInt("nR"));
		if (jsonObject.has("nS"))
			this.numberStepper = JSONUtil.intToBoolean(jsonObject.getInt("nS"));
		if (jsonObject.has("oNM"))
			this.onlyNewMode = JSONUtil.intToBoolean(jsonObject.getInt("oNM"));
		if (jsonObject.has("pQA"))
			this.parentQuestionAnswer = jsonObject.getString("pQA");
		if (jsonObject.has("pQ2A"))
			this.parentQuestion2Answer = jsonObject.getString("pQ2A");
		if (jsonObject.has("pQD"))
			this.printQuestionDivider = jsonObject.getString("pQD");
		if (jsonObject.has("pNL"))
			this.putOnNewLine = JSONUtil.intToBoolean(jsonObject.getInt("pNL"));
		// Read with optString instead of getString like the other string keys; the has() guard
		// still limits the assignment to keys that are present.
		if (jsonObject.has("qN"))
			this.questionName = jsonObject.optString("qN");
		if (jsonObject.has("rJ"))
			this.rightJustified = JSONUtil.intToBoolean(jsonObject.getInt("rJ"));
		if (jsonObject.has("sTL"))
			this.saveToLocation = jsonObject.getString("sTL");
		if (jsonObject.has("sCVs"))
			this.segmentedControlValues = jsonObject.getString("sCVs");
		if (jsonObject.has("sNK"))
			this.showNumberKeyboard = JSONUtil.intToBoolean(jsonObject.getInt("sNK"));
		// Changing sortOrder changes where this question falls under compareTo, so a list already
		// sorted by it may need sorting again.
		if (jsonObject.has("sO"))
			this.sortOrder = jsonObject.getInt("sO");
		if (jsonObject.has("sCur"))
			this.stepperCurrent = jsonObject.getInt("sCur");
		if (jsonObject.has("sMax"))
			this.stepperMax = jsonObject.getInt("sMax");
		if (jsonObject.has("sMin"))
			this.stepperMin = jsonObject.getInt("sMin");
		if (jsonObject.has("sStp"))
			this.stepperStep = jsonObject.getInt("sStp");
		if (jsonObject.has("st"))
			this.style = jsonObject.getString("st");
		if (jsonObject.has("t"))
			this.text = jsonObject.getString("t");
		if (jsonObject.has("tVM"))
			this.textInViewMode = jsonObject.optString("tVM");
		if (jsonObject.has("tRC"))
			this.textRowCount = jsonObject.getInt("tRC");
		if (jsonObject.has("vMPA"))
			this.viewModeParentAnswer = jsonObject.getString("vMPA");
		if (jsonObject.has("vMW"))
			this.viewModeWidth = jsonObject.getInt("vMW");
		if (jsonObject.has("vTC"))
			this.visibleToClient = JSONUtil.intToBoolean(jsonObject.getInt("vTC"));
		if (jsonObject.has("wM"))
			this.waterMark = jsonObject.getString("wM");
		if (jsonObject.has("w"))
			this.width = jsonObject.getInt("w");
		if (jsonObject.has("hDB"))
			this.hasDataBlob = JSONUtil.intToBoolean(jsonObject.getInt("hDB"));
		// Only the ids change here. The parent question and group object fields keep their old
		// references, so they can point at a different question or group than the updated id until
		// they are reassigned.
		if (jsonObject.has("pPQ"))
			this.parentPrintQuestion = jsonObject.getLong("pPQ");
		if (jsonObject.has("pQ"))
			this.parentQuestion = jsonObject.getLong("pQ");
		if (jsonObject.has("pQ2"))
			this.parentQuestion2 = jsonObject.getLong("pQ2");
		if (jsonObject.has("qG"))
			this.questionGroup = jsonObject.getLong("qG");
		if (jsonObject.has("sQG"))
			this.secondaryQuestionGroup = jsonObject.getLong("sQG");
	}

	/**
	 * Data fields. Null means the value was not supplied and is left out by toJSONObject, and
	 * Boolean fields are carried as integers in every JSON form.
	 */
	public Boolean active;
	public String allowedCharacters;
	public Boolean canDelete;
	public Boolean causesCommit;
	public String childAnswerGroup;
	public Short columns;
	public String comboOptions;
	public String confirmQuestionName;
	/**
	 * Set from the JSON by the String and JsonReader constructors and by updateFromJSONString, but
	 * taken from the entry itself by the TransactionEntry constructor.
	 */
	public Date createdDate;
	public String defaultValue;
	public Boolean editableByClient;
	public Short fontSize;
	public Boolean hasCombo;
	public Boolean hasCommentBox;
	public Boolean hasDateTime;
	public Boolean hasPhoto;
	public Boolean hasTextBox;
	public Boolean hasYesNo;
	public Integer height;
	public Boolean hideInEditMode;
	public Boolean hideInViewMode;
	public String imageName;
	public Boolean isButton;
	public Boolean isFirstResponder;
	public Boolean isGridDetailQuestion;
	public Boolean isLabel;
	public Boolean isReadOnly;
	public Boolean isRequired;
	public Boolean isSpacer;
	public Integer labelWidthInEditMode;
	public Date lastUpdated;
	public Integer maxCharacters;
	public Short multiButtonType;
	public Boolean numberResponse;
	public Boolean numberStepper;
	public Boolean onlyNewMode;
	public String parentQuestionAnswer;
    public String parentQuestion2Answer;
    public String printQuestionDivider;
	public Boolean putOnNewLine;
	public String questionName;
	public Boolean rightJustified;
	public String saveToLocation;
	public String segmentedControlValues;
	public Boolean showNumberKeyboard;
	/**
	 * This is the only key compareTo uses, and it must be non-null on both sides before sorting.
	 */
	public Integer sortOrder;
	public Integer stepperCurrent;
	public Integer stepperMax;
	public Integer stepperMin;
	public Integer stepperStep;
    public String style;
	public String text;
	public String textInViewMode;
	public Integer textRowCount;
	public String viewModeParentAnswer;
	public Integer viewModeWidth;
	public Boolean visibleToClient;
	public String waterMark;
	public Integer width;
	public Boolean hasDataBlob;

	/**
	 * Created empty by init, and no method of this class adds to them; createDeepCopy gives the
	 * copy new lists holding the same elements.
	 */
	public ArrayList<Question> printQuestions;
    public ArrayList<Question> childQuestions;
    public ArrayList<Question> childQuestions2;

	/**
	 * Each relation pairs a Long id, which is read from and written to JSON, with an object
	 * reference that none of the parsers or writers here sets. Only createDeepCopy copies the
	 * reference.
	 */
	public Long parentPrintQuestion;
	public Question parentPrintQuestionObj;

	public Long parentQuestion;
	public Question parentQuestionObj;

    public Long parentQuestion2;
    public Question parentQuestion2Obj;

	/**
	 * questionGroup and secondaryQuestionGroup follow the same pairing of id and object, with
	 * QuestionGroup as the object type.
	 */
	public Long questionGroup;
	public QuestionGroup questionGroupObj;

	public Long secondaryQuestionGroup;
	public QuestionGroup secondaryQuestionGroupObj;

}
