/*
 * Models a question group record whose scalar fields are nullable boxed values, so that an absent
 * value stays distinct from false or zero; the child-group and question lists always start empty.
 * An instance can be built from a streamed JsonReader, from a TransactionEntry whose data uses
 * either short keys (such as gN) or full keys, or from a full-key JSON string, and
 * updateFromJSONString later overlays only the short keys it finds. toJSONObject writes full keys
 * only and skips null fields, and toJSON and the inherited toJSONForDataProperty build on it.
 * Booleans travel as integers and dates in the JSONUtil DotNet form in both directions. None of
 * the parsing paths fill the parent object or the three lists.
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

public class QuestionGroup extends ManagedObject
{
    /**
     * Each scalar field starts as null, meaning "not supplied"; toJSONObject omits the key for any
     * field that is still null.
     */
    public Boolean active = null;
    public Date createdDate = null;
    public String editModeStyle = null;
    public Boolean gridModeHasDetails = null;
    public Integer gridModeHeaderHeight = null;
    public Integer gridModeRowHeight = null;
    public Integer gridSpaceBetweenControls = null;
    public String groupName = null;
    public Boolean hideInViewMode = null;
    public Date lastUpdated = null;
    public Integer spaceBetweenControls = null;
    public String titleText = null;
    public String titleTextInEditMode = null;
    public String viewModeStyle = null;
    public Boolean isClientLevel = null;
    /**
     * Holds the parent's id as parsed; parentQuestionGroupObj is a separate object reference that
     * no method here resolves from this id.
     */
    public Long parentQuestionGroup = null;
    public QuestionGroup parentQuestionGroupObj = null;
    /**
     * init replaces these lists with empty ArrayLists in every constructor, so they are non-null
     * after construction unless reassigned.
     */
    public ArrayList<QuestionGroup> childQuestionGroups = null;
    public ArrayList<Question> questions = null;
    public ArrayList<Question> secondaryQuestions = null;

    /**
     * Built per instance from the runtime class, so a subclass logs under its own tag.
     */
    private final String TAG = LogUtil.makeTag(getClass());


    /**
     * Produces an empty group with only the lists initialized; createDeepCopy starts from this and
     * then assigns every field.
     */
    public QuestionGroup()
    {
        init();
    }


    /**
     * Reads one JSON object from the stream using full key names; unknown keys are logged and
     * skipped, so the keys after them still parse.
     */
    public QuestionGroup( JsonReader jsonReader )
    {
        // Any failure, including a type mismatch or an I/O error from the reader, is wrapped in
        // MEHRException, whose message includes the uniqueID only if that key had already been
        // read.
        try {
            init();
            jsonReader.beginObject();

            // Each matched branch reads exactly one value and then continues, so the warning and
            // skipValue at the bottom run only for names that no branch handled.
            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();

                if (name.equals(JSONName.uniqueID)) {
                    uniqueID = jsonReader.nextLong();
                    continue;
                }
                if (name.equals("active")) {
                    // Flags arrive as integers and pass through JSONUtil.intToBoolean; a JSON true
                    // or false literal here fails nextInt and aborts the whole object through the
                    // catch below.
                    active = JSONUtil.intToBoolean(jsonReader.nextInt());
                    continue;
                }
                if (name.equals("createdDate")) {
                    // Dates arrive as strings in the DotNet JSON form that
                    // JSONUtil.convertDotNetJsonDateToDate parses.
                    createdDate = JSONUtil.convertDotNetJsonDateToDate(jsonReader.nextString());
                    continue;
                }
                if (name.equals("editModeStyle")) {
                    editModeStyle = jsonReader.nextString();
                    continue;
                }
                if (name.equals("gridModeHasDetails")) {
                    gridModeHasDetails = JSONUtil.intToBoolean(jsonReader.nextInt());
                    continue;
                }
                if (name.equals("gridModeHeaderHeight")) {
                    gridModeHeaderHeight = jsonReader.nextInt();
                    continue;
                }
                if (name.equals("gridModeRowHeight")) {
                    gridModeRowHeight = jsonReader.nextInt();
                    continue;
                }
                if (name.equals("gridSpaceBetweenControls")) {
                    gridSpaceBetweenControls = jsonReader.nextInt();
                    continue;
                }
                if (name.equals("groupName")) {
                    groupName = jsonReader.nextString();
                    continue;
                }
                if (name.equals("hideInViewMode")) {
                    hideInViewMode = JSONUtil.intToBoolean(jsonReader.nextInt());
                    continue;
                }
                if (name.equals("lastUpdated")) {
                    lastUpdated = JSONUtil.convertDotNetJsonDateToDate(jsonReader.nextString());
                    continue;
                }
                if (name.equals("spaceBetweenControls")) {
                    spaceBetweenControls = jsonReader.nextInt();
                    continue;
                }
                if (name.equals("titleText")) {
                    titleText = jsonReader.nextString();
                    continue;
                }
                if (name.equals("titleTextInEditMode")) {
                    titleTextInEditMode = jsonReader.nextString();
                    continue;
                }
                if (name.equals("viewModeStyle")) {
                    viewModeStyle = jsonReader.nextString();
                    continue;
                }
                if (name.equals("isClientLevel")) {
                    isClientLevel = JSONUtil.intToBoolean(jsonReader.nextInt());
                    continue;
                }
                if (name.equals("parentQuestionGroup")) {
                    parentQuestionGroup = jsonReader.nextLong();
                    continue;
                }

                // uniqueIDText only knows an id that was read earlier in this object, so the
                // warning says "uniqueID unknown" when the uniqueID key comes after the unexpected
                // one.
                LogUtil.logWarning(TAG, "QuestionGroup(JsonReader): Warning - Unexpected JSONName encountered while constructing QuestionGroup " +
                        uniqueIDText() + " - value ignored");
                // skipValue discards the whole unknown value, including any nested arrays or
                // objects, and leaves the reader at the next name.
                jsonReader.skipValue();
            }
            // Consuming the closing brace leaves the caller's reader positioned after this object,
            // ready for the next element.
            jsonReader.endObject();
        } catch (Exception e) {
            throw new MEHRException("Error constructing QuestionGroup from JsonReader data " + uniqueIDText(), e);
        }
    }


    /**
     * The id and both dates come from the TransactionEntry's own fields, and the entry's data
     * string supplies everything else; data that is not valid JSON throws JSONException.
     */
    public QuestionGroup( TransactionEntry trans ) throws JSONException {
        init();
        JSONObject json = new JSONObject(trans.data);

        // if QuestionGroup is abbreviated
        if (json.has("gN")) {
            // The short-key branch is chosen only when gN is present; data such as
            // {"at":1,"gMHH":40} without gN goes to the full-key branch, which finds none of its
            // keys and leaves those fields null.
            uniqueID = trans.uniqueID;

            // has guards each getInt because getInt throws JSONException for a missing key; a key
            // that is present but holds a non-numeric value still throws.
            active = (json.has("at") ? JSONUtil.intToBoolean(json.getInt("at")) : null);
            // Dates are taken from the entry, not from the data, so any date keys inside data are
            // ignored on this path.
            createdDate = trans.createdDate;
            editModeStyle = json.optString("eMS", null);
            gridModeHasDetails = (json.has("gMHD") ? JSONUtil.intToBoolean(json.getInt("gMHD")) : null);
            gridModeHeaderHeight = (json.has("gMHH") ? json.getInt("gMHH") : null);
            gridModeRowHeight = (json.has("gMRH") ? json.getInt("gMRH") : null);
            gridSpaceBetweenControls = (json.has("gSBC") ? json.getInt("gSBC") : null);
            groupName = json.optString("gN", null);
            hideInViewMode = (json.has("hVM") ? JSONUtil.intToBoolean(json.getInt("hVM")) : null);
            lastUpdated = trans.lastUpdated;
            spaceBetweenControls = (json.has("sBC") ? json.getInt("sBC") : null);
            titleText = json.optString("tTxt", null);
            titleTextInEditMode = json.optString("tTEM", null);
            viewModeStyle = json.optString("vMS", null);
            isClientLevel = (json.has("isCL") ? JSONUtil.intToBoolean(json.getInt("isCL")) : null);
            // pQG supplies only the parent id; parentQuestionGroupObj stays null.
            parentQuestionGroup = (json.has("pQG") ? json.getLong("pQG") : null);

        } else {
            // The full-key branch follows the same rule that an absent key leaves the field null,
            // and it uses the same key names that toJSONObject writes.
            uniqueID = trans.uniqueID;

            active = (json.has("active") ? JSONUtil.intToBoolean(json.getInt("active")) : null);
            createdDate = trans.createdDate;
            editModeStyle = json.optString("editModeStyle", null);
            gridModeHasDetails = (json.has("gridModeHasDetails") ? JSONUtil.intToBoolean(json.getInt("gridModeHasDetails")) : null);
            gridModeHeaderHeight = (json.has("gridModeHeaderHeight") ? json.getInt("gridModeHeaderHeight") : null);
            gridModeRowHeight = (json.has("gridModeRowHeight") ? json.getInt("gridModeRowHeight") : null);
            gridSpaceBetweenControls = (json.has("gridSpaceBetweenControls") ? json.getInt("gridSpaceBetweenControls") : null);
            groupName = json.optString("groupName", null);
            hideInViewMode = (json.has("hideInViewMode") ? JSONUtil.intToBoolean(json.getInt("hideInViewMode")) : null);
            lastUpdated = trans.lastUpdated;
            spaceBetweenControls = (json.has("spaceBetweenControls") ? json.getInt("spaceBetweenControls") : null);
            titleText = json.optString("titleText", null);
            titleTextInEditMode = json.optString("titleTextInEditMode", null);
            viewModeStyle = json.optString("viewModeStyle", null);
            isClientLevel = (json.has("isClientLevel") ? JSONUtil.intToBoolean(json.getInt("isClientLevel")) : null);
            parentQuestionGroup = (json.has("parentQuestionGroup") ? json.getLong("parentQuestionGroup") : null);
        }
    }


    /**
     * Parses a full-key JSON string like the one toJSON produces; unlike the TransactionEntry
     * path, uniqueID is required, because getLong throws JSONException when it is missing.
     */
    public QuestionGroup( String o ) throws JSONException {
        init();

        JSONObject json = new JSONObject(o);

            uniqueID = json.getLong(JSONName.uniqueID);

            active = (json.has("active") ? JSONUtil.intToBoolean(json.getInt("active")) : null);
            // Dates are read from the createdDate and lastUpdated keys in the same DotNet form
            // that toJSONObject writes.
            createdDate = JSONUtil.convertDotNetJsonDateToDate(json.optString("createdDate", null));
            editModeStyle = json.optString("editModeStyle", null);
            gridModeHasDetails = (json.has("gridModeHasDetails") ? JSONUtil.intToBoolean(json.getInt("gridModeHasDetails")) : null);
            gridModeHeaderHeight = (json.has("gridModeHeaderHeight") ? json.getInt("gridModeHeaderHeight") : null);
            gridModeRowHeight = (json.has("gridModeRowHeight") ? json.getInt("gridModeRowHeight") : null);
            gridSpaceBetweenControls = (json.has("gridSpaceBetweenControls") ? json.getInt("gridSpaceBetweenControls") : null);
            groupName = json.optString("groupName", null);
            hideInViewMode = (json.has("hideInViewMode") ? JSONUtil.intToBoolean(json.getInt("hideInViewMode")) : null);
            lastUpdated = JSONUtil.convertDotNetJsonDateToDate(json.optString("lastUpdated", null));
            spaceBetweenControls = (json.has("spaceBetweenControls") ? json.getInt("spaceBetweenControls") : null);
            titleText = json.optString("titleText", null);
            titleTextInEditMode = json.optString("titleTextInEditMode", null);
            viewModeStyle = json.optString("viewModeStyle", null);
            isClientLevel = (json.has("isClientLevel") ? JSONUtil.intToBoolean(json.getInt("isClientLevel")) : null);
            parentQuestionGroup = (json.has("parentQuestionGroup") ? json.getLong("parentQuestionGroup") : null);
    }


        /**
         * Gives each list a fresh empty ArrayList; every constructor calls this first, so code can
         * add to the lists without null checks.
         */
        private void init() {
        childQuestionGroups = new ArrayList<>();
        questions = new ArrayList<>();
        secondaryQuestions = new ArrayList<>();
        }


    /**
     * Return a deep copy of this object.
     * 
     * @param objToCopy
     * @return
     *         An object copy of this object
     */
    @Override
    public ManagedObject createDeepCopy( ManagedObject objToCopy ) {
        // Copies the argument, not the receiver; the receiver only supplies the class that the
        // argument must match.
        ManagedObject objCopy = null;
        QuestionGroup typedOriginal = null;
        
        // Rejects null and any object that is not an instance of the receiver's runtime class;
        // with a plain QuestionGroup receiver, any QuestionGroup or subclass passes.
        if (objToCopy == null) throw new java.lang.IllegalArgumentException("objectToCopy is null");
        if (!(getClass().isInstance(objToCopy))) throw new java.lang.IllegalArgumentException("objectToCopy must be of class " + getClass().getSimpleName());
        typedOriginal = (QuestionGroup)objToCopy;
        // The copy is always a plain QuestionGroup. The dates go through
        // DateTimeUtil.newDateOrNull and the three lists are new ArrayLists, but the list
        // elements, the strings, the boxed values and parentQuestionGroupObj are shared with the
        // original.
        objCopy = new QuestionGroup();
        
        ((QuestionGroup)objCopy).uniqueID = typedOriginal.uniqueID;
        ((QuestionGroup)objCopy).active = typedOriginal.active;
        ((QuestionGroup)objCopy).createdDate = DateTimeUtil.newDateOrNull(typedOriginal.createdDate);
        ((QuestionGroup)objCopy).editModeStyle = typedOriginal.editModeStyle;
        ((QuestionGroup)objCopy).gridModeHasDetails = typedOriginal.gridModeHasDetails;
        ((QuestionGroup)objCopy).gridModeHeaderHeight = typedOriginal.gridModeHeaderHeight;
        ((QuestionGroup)objCopy).gridModeRowHeight = typedOriginal.gridModeRowHeight;
        ((QuestionGroup)objCopy).gridSpaceBetweenControls = typedOriginal.gridSpaceBetweenControls;
        ((QuestionGroup)objCopy).groupName = typedOriginal.groupName;
        ((QuestionGroup)objCopy).hideInViewMode = typedOriginal.hideInViewMode;
        ((QuestionGroup)objCopy).lastUpdated = DateTimeUtil.newDateOrNull(typedOriginal.lastUpdated);
        ((QuestionGroup)objCopy).spaceBetweenControls = typedOriginal.spaceBetweenControls;
        ((QuestionGroup)objCopy).titleText = typedOriginal.titleText;
        ((QuestionGroup)objCopy).titleTextInEditMode = typedOriginal.titleTextInEditMode;
        ((QuestionGroup)objCopy).viewModeStyle = typedOriginal.viewModeStyle;
        ((QuestionGroup)objCopy).isClientLevel = typedOriginal.isClientLevel;
        ((QuestionGroup)objCopy).parentQuestionGroup = typedOriginal.parentQuestionGroup;
        ((QuestionGroup)objCopy).parentQuestionGroupObj = typedOriginal.parentQuestionGroupObj;
        ((QuestionGroup)objCopy).childQuestionGroups = new ArrayList<>(typedOriginal.childQuestionGroups);
        ((QuestionGroup)objCopy).questions = new ArrayList<>(typedOriginal.questions);
        ((QuestionGroup)objCopy).secondaryQuestions = new ArrayList<>(typedOriginal.secondaryQuestions);
        
      return objCopy;  
    }


    /**
     * Serializes the full-key form built by toJSONObject; the String constructor accepts this
     * output.
     */
    @Override
    public String toJSON() throws JSONException {

        JSONObject json = this.toJSONObject();
        return json.toString();
    }


    @Override
    public JSONObject toJSONObject() throws JSONException {

        // Writes only full key names, never the short ones. The lists and parentQuestionGroupObj
        // are never written; a group with only uniqueID 5 and groupName set yields exactly those
        // two keys.
        JSONObject json = new JSONObject();

        // uniqueID is a primitive long, so it is always emitted, as 0 if it was never set.
        json.put(JSONName.uniqueID, uniqueID);
        // Booleans go out as integers through JSONUtil.BooleanToInteger, the form the constructors
        // read back with intToBoolean.
        if (active != null) { json.put("active", JSONUtil.BooleanToInteger(active)); }
        if (createdDate != null) { json.put("createdDate", JSONUtil.convertDateToDotNetDate(createdDate)); }
        if (editModeStyle != null) { json.put("editModeStyle", editModeStyle); }
        if (gridModeHasDetails != null) { json.put("gridModeHasDetails", JSONUtil.BooleanToInteger(gridModeHasDetails)); }
        if (gridModeHeaderHeight != null) { json.put("gridModeHeaderHeight", gridModeHeaderHeight); }
        if (gridModeRowHeight != null) { json.put("gridModeRowHeight", gridModeRowHeight); }
        if (gridSpaceBetweenControls != null) { json.put("gridSpaceBetweenControls", gridSpaceBetweenControls); }
        if (groupName != null) { json.put("groupName", groupName); }
        if (hideInViewMode != null) { json.put("hideInViewMode", JSONUtil.BooleanToInteger(hideInViewMode)); }
        if (lastUpdated != null) { json.put("lastUpdated", JSONUtil.convertDateToDotNetDate(lastUpdated)); }
        if (spaceBetweenControls != null) { json.put("spaceBetweenControls", spaceBetweenControls); }
        if (titleText != null) { json.put("titleText", titleText); }
        if (titleTextInEditMode != null) { json.put("titleTextInEditMode", titleTextInEditMode); }
        if (viewModeStyle != null) { json.put("viewModeStyle", viewModeStyle); }
        if (isClientLevel != null) { json.put("isClientLevel", JSONUtil.BooleanToInteger(isClientLevel)); }
        if (parentQuestionGroup != null) { json.put("parentQuestionGroup", parentQuestionGroup); }

        return json;
    }


    // Applies the abbreviated keys present in the given JSON to this object
    public void updateFromJSONString(String o) throws JSONException {
        // Unlike the TransactionEntry path, this reads the dates from cD and lU and never changes
        // uniqueID; an absent key keeps the current value, so fields can be set but never cleared.
        JSONObject json = new JSONObject(o);
        // A null fallback means a date is overwritten only when cD or lU is present.
        String strCreatedDate = json.optString("cD", (String)null);
        String strLastUpdated = json.optString("lU", (String)null);

        if (json.has("at")) { this.active = JSONUtil.intToBoolean(json.getInt("at")); }
        if (strCreatedDate != null) { this.createdDate = JSONUtil.convertDotNetJsonDateToDate(strCreatedDate); }
        if (json.has("eMS")) { this.editModeStyle = json.getString("eMS"); }
        if (json.has("gMHD")) { this.gridModeHasDetails = JSONUtil.intToBoolean(json.getInt("gMHD")); }
        if (json.has("gMHH")) { this.gridModeHeaderHeight = json.getInt("gMHH"); }
        if (json.has("gMRH")) { this.gridModeRowHeight = json.getInt("gMRH"); }
        if (json.has("gSBC")) { this.gridSpaceBetweenControls = json.getInt("gSBC"); }
        // Once has confirms a key, its value always overwrites the field; for example
        // {"gN":"Intake"} replaces groupName and leaves titleText untouched.
        if (json.has("gN")) { this.groupName = json.getString("gN"); }
        if (json.has("hVM")) { this.hideInViewMode = JSONUtil.intToBoolean(json.getInt("hVM")); }
        if (strLastUpdated != null) { this.lastUpdated = JSONUtil.convertDotNetJsonDateToDate(strLastUpdated); }
        if (json.has("sBC")) { this.spaceBetweenControls = json.getInt("sBC"); }
        if (json.has("tTxt")) { this.titleText = json.getString("tTxt"); }
        if (json.has("tTEM")) { this.titleTextInEditMode = json.getString("tTEM"); }
        if (json.has("vMS")) { this.viewModeStyle = json.getString("vMS"); }
        if (json.has("isCL")) { this.isClientLevel = JSONUtil.intToBoolean(json.getInt("isCL")); }
        // Only the id changes; parentQuestionGroupObj is not updated to match it.
        if (json.has("pQG")) { this.parentQuestionGroup = json.getLong("pQG"); }
    }
}
