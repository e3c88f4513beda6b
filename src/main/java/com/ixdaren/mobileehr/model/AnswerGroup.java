/*
 * AnswerGroup holds one group of answers: its name, category, active flag and creation date, plus
 * the IDs linking it to a client, a creator, a parent group and a question group, with resolved
 * object references and child lists beside them. It can be built from a streaming JsonReader, from
 * a JSON string or object with full key names, or from a TransactionEntry whose data uses either
 * short keys or full keys. It writes itself out as a full-key JSON object or as a compact
 * short-key data property, and updateFromJSONString applies short-key partial updates in place.
 * The active, name and category setters store a value and raise changed only when the value
 * differs.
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

public class AnswerGroup extends ManagedObject {

	private final String TAG = LogUtil.makeTag(getClass());
	
	public boolean isNew = false;
	/**
	 * Boxed so that null means "not supplied"; both serializers then omit the key rather than
	 * writing false.
	 */
	private Boolean active = null;
	public Date createdDate = null;
	private String name = null;
	private String category = null;
	/**
	 * The constructors here leave both lists empty; createDeepCopy copies them shallowly.
	 */
	public ArrayList<AnswerGroup> answerGroups = new ArrayList<AnswerGroup>();
	public ArrayList<Answer> answers = new ArrayList<Answer>();
	public Clients clientObj = null;
	public Long createdBy = null;
	public Long parentAnswerGroup = null;
	public Long questionGroup = null;
	public AnswerGroup createdByObj = null;
	public AnswerGroup parentAnswerGroupObj = null;
	public QuestionGroup questionGroupObj = null;
	public Long clientID = null;
	/**
	 * Raised by the three setters; added and deleted are only copied here, never set.
	 */
	public boolean changed = false;
	public boolean added = false;
	public boolean deleted = false;

	public AnswerGroup() {
		
	}
	
	/**
	 * Keys may arrive in any order; "client" is skipped silently, and any other unknown key is
	 * logged and skipped. Any failure, including a type mismatch, is rethrown as MEHRException.
	 */
	public AnswerGroup(JsonReader reader) {
		try {
			reader.beginObject();
			while(reader.hasNext()) {
				String n = reader.nextName();
				if (n.equals("uniqueID")) {
					uniqueID = reader.nextLong();
				} else if (n.equals("isNew")) {
					isNew = JSONUtil.intToBoolean(reader.nextInt());
				} else if (n.equals("active")) {
					active = JSONUtil.intToBoolean(reader.nextInt());
				} else if (n.equals("createdDate")) {
					createdDate = JSONUtil.convertDotNetJsonDateToDate(reader.nextString());
				} else if (n.equals("name")) {
					name = reader.nextString();
				} else if (n.equals("category")) {
					category = reader.nextString();
				} else if (n.equals("createdBy")) {
					createdBy = reader.nextLong();
				} else if (n.equals("clientID")) {
					clientID = reader.nextLong();
				} else if (n.equals("parentAnswerGroup")) {
					parentAnswerGroup = reader.nextLong();
				} else if (n.equals("questionGroup")) {
					questionGroup = reader.nextLong();
				} else if (n.equals("client")) {
					reader.skipValue();
				} else {
					// uniqueIDText reflects the uniqueID only if "uniqueID" was read before this
					// key.
					LogUtil.logWarning(TAG, "AnswerGroup(JsonReader): Warning - Unexpected JSONName encountered while constructing AnswerGroup " + uniqueIDText() + " - value ignored");
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (Exception e) {
			throw new MEHRException("Error constructing AnswerGroup from JsonReader data " + this.uniqueIDText(), e);
		}
	}
	
	public AnswerGroup(String jsonString) throws JSONException {
		initFromJSONObject(new JSONObject(jsonString));
	}

	public AnswerGroup(JSONObject jsonObj) throws JSONException {
		initFromJSONObject(jsonObj);	
	}
	
	/**
	 * clientID and createdDate are taken from the entry itself in the short-key form, while the
	 * record form reads clientID from the data; createdDate always comes from te.
	 */
	public AnswerGroup(TransactionEntry te) throws JSONException {
		JSONObject jsonObj = new JSONObject(te.data);
		// Any one of these five short keys selects the transaction form. For example,
		// {"nm":"Vitals"} sets name to "Vitals", while {"name":"Vitals"} takes the record branch.
		// Data holding only "isNew" or "createdBy" falls to the record branch, which reads those
		// same keys.
		if (jsonObj.has("qG") || jsonObj.has("at") || jsonObj.has("pAG") || jsonObj.has("nm") || jsonObj.has("cat")) {
			// Treat data as actual transaction entry since at least one of the TX params is supplied
			uniqueID = te.uniqueID;
			clientID = te.clientID;
			isNew = JSONUtil.intToBool(jsonObj.optInt("isNew", 0));
			active = jsonObj.has("at") ? JSONUtil.intToBoolean(jsonObj.getInt("at")) : null;
			createdDate = te.createdDate;
			// optString with a null fallback leaves the field null when the key is absent.
			name = jsonObj.optString("nm", null);
			category = jsonObj.optString("cat", null);
			createdBy = jsonObj.has("createdBy") ? jsonObj.getLong("createdBy") : null;
			parentAnswerGroup = jsonObj.has("pAG") ? jsonObj.getLong("pAG") : null;
			questionGroup = jsonObj.has("qG") ? jsonObj.getLong("qG") : null;
		} else {
			// Treat data as an actual record
			uniqueID = te.uniqueID;
			clientID = jsonObj.has("clientID") ? jsonObj.getLong("clientID") : null;
			isNew = JSONUtil.intToBool(jsonObj.optInt("isNew", 0));
			active = jsonObj.has("active") ? JSONUtil.intToBoolean(jsonObj.getInt("active")) : null;
			createdDate = te.createdDate;
			name = jsonObj.optString("name", null);
			category = jsonObj.optString("category", null);
			createdBy = jsonObj.has("createdBy") ? jsonObj.getLong("createdBy") : null;
			parentAnswerGroup = jsonObj.has("parentAnswerGroup") ? jsonObj.getLong("parentAnswerGroup") : null;
			questionGroup = jsonObj.has("questionGroup") ? jsonObj.getLong("questionGroup") : null;
		}
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		// Covers null to TRUE and TRUE to null; calling with null when the field is already null
		// leaves changed untouched.
		if ((this.active == null && active != null) || (this.active != null && this.active != active)) {
			changed = true;
			this.active = active;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// A non-null name set to null counts as a change because equals(null) is false.
		if ((this.name == null && name != null) || (this.name != null && !this.name.equals(name))) {
			changed = true;
			this.name = name;
		}
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		if ((this.category == null && category != null) || (this.category != null && !this.category.equals(category))) {
			changed = true;
			this.category = category;
		}
	}

	private void initFromJSONObject(JSONObject jsonObj) throws JSONException {
		// getLong throws JSONException when "uniqueID" is absent, so it is the only required key;
		// every other key is optional.
		uniqueID = jsonObj.getLong("uniqueID");
		isNew = JSONUtil.intToBool(jsonObj.optInt("isNew", 0));
		active = jsonObj.has("active") ? JSONUtil.intToBoolean(jsonObj.getInt("active")) : null;
		createdDate = JSONUtil.convertDotNetJsonDateToDate(jsonObj.optString("createdDate", null));
		name = jsonObj.optString("name", null);
		category = jsonObj.optString("category", null);
		createdBy = jsonObj.has("createdBy") ? jsonObj.getLong("createdBy") : null;
		clientID = jsonObj.has("clientID") ? jsonObj.getLong("clientID") : null;
		parentAnswerGroup = jsonObj.has("parentAnswerGroup") ? jsonObj.getLong("parentAnswerGroup") : null;
		questionGroup = jsonObj.has("questionGroup") ? jsonObj.getLong("questionGroup") : null;
	}

	/**
	 * Returns false for an empty list. Every child must have questionGroupObj resolved, or the
	 * dereference throws.
	 */
	public boolean containsChildAnswerGroupsOtherThan(String groupName) {
		boolean result = false;
		for (AnswerGroup child : answerGroups) {
			if (!child.questionGroupObj.groupName.equals(groupName)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	@Override
	public ManagedObject createDeepCopy(ManagedObject objectToCopy) {
		if (objectToCopy == null) throw new IllegalArgumentException("objectToCopy is null");
		// isInstance accepts subclasses, but the result is always a plain AnswerGroup.
		if (!(this.getClass().isInstance(objectToCopy))) throw new IllegalArgumentException("objectToCopy must be of class " + this.getClass().getSimpleName());
		AnswerGroup original = (AnswerGroup)objectToCopy;
		AnswerGroup val = new AnswerGroup();
		val.uniqueID = original.uniqueID;
		val.isNew = original.isNew;
		val.active = original.active;
		val.createdDate = DateTimeUtil.newDateOrNull(original.createdDate); 
		val.name = original.name;
		val.category = original.category;
		// The new lists can be changed without touching the original's lists, but their elements
		// and all *Obj references are shared with the original.
		val.answerGroups = new ArrayList<AnswerGroup>(original.answerGroups);
		val.answers = new ArrayList<Answer>(original.answers);
		val.clientObj = original.clientObj;
		val.createdBy= original.createdBy;
		val.clientID = original.clientID;
		val.createdByObj = original.createdByObj;
		val.parentAnswerGroup = original.parentAnswerGroup;
		val.parentAnswerGroupObj = original.parentAnswerGroupObj;
		val.questionGroup = original.questionGroup;
		val.questionGroupObj = original.questionGroupObj;
		val.changed = original.changed;
		val.added = original.added;
		val.deleted = original.deleted;
		return val;		
	}
	
	@Override
	public String toJSON() throws JSONException {
		return toJSONObject().toString();
	}
	
	@Override
	public JSONObject toJSONObject() throws JSONException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("uniqueID", uniqueID);
		jsonObj.put("isNew", JSONUtil.booleanToInt(isNew));
		if (active != null) {
			jsonObj.put("active", JSONUtil.BooleanToInteger(active));
		}
		if (createdDate != null) {
			jsonObj.put("createdDate", JSONUtil.convertDateToDotNetDate(createdDate));
		}
		if (name != null) {
			jsonObj.put("name", name);
		}
		if (category != null) {
			jsonObj.put("category", category);
		}
		// The client ID comes from clientObj, not from clientID. A group with only clientID set
		// and no clientObj emits no "clientID" key.
		if (clientObj != null) {
			jsonObj.put("clientID", clientObj.uniqueID);
		}
		if (createdBy != null) {
			jsonObj.put("createdBy", createdBy);
		}
		if (parentAnswerGroup != null) {
			jsonObj.put("parentAnswerGroup", parentAnswerGroup);
		}
		if (questionGroup != null) {
			jsonObj.put("questionGroup", questionGroup);
		}
		return jsonObj;
	}
	
	@Override
	public String toJSONForDataProperty() throws JSONException {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("isNew", JSONUtil.booleanToInt(isNew));
		if (active != null) {
			jsonObj.put("at", JSONUtil.BooleanToInteger(active));
		}
		if (name != null) {
			jsonObj.put("nm", name);
		}
		if (category != null) {
			jsonObj.put("cat", category);
		}
		if (clientObj != null) {
			jsonObj.put("ct", clientObj.uniqueID);
		}
		if (createdBy != null) {
			jsonObj.put("createdBy", createdBy);
		}
		if (parentAnswerGroup != null) {
			jsonObj.put("pAG", parentAnswerGroup);
		}
		if (questionGroup != null) {
			jsonObj.put("qG", questionGroup);
		}
		return jsonObj.toString();
	}
	
	/**
	 * Only keys present overwrite fields; absent keys leave values as they are. Assignments bypass
	 * the setters, so changed is not raised. For example, {"nm":"A","isNew":1} sets name to "A"
	 * and isNew to true and keeps everything else.
	 */
	public void updateFromJSONString(String jsonString) throws JSONException {
		JSONObject jsonObj = new JSONObject(jsonString);
		// -1 marks an absent "isNew", since optInt cannot otherwise tell a missing key from 0.
		int tempIsNew = jsonObj.optInt("isNew", -1);
		String tempCreatedDate = jsonObj.optString("cD", null);
		if (tempIsNew >= 0) {
			isNew = JSONUtil.intToBool(tempIsNew);
		}
		if (jsonObj.has("at")) {
			active = JSONUtil.intToBoolean(jsonObj.getInt("at"));
		}
		if (tempCreatedDate != null) {
			createdDate = JSONUtil.convertDotNetJsonDateToDate(tempCreatedDate);
		}
		if (jsonObj.has("nm")) {
			name = jsonObj.getString("nm");
		}
		if (jsonObj.has("cat")) {
			category = jsonObj.getString("cat");
		}
		if (jsonObj.has("createdBy")) {
			createdBy = jsonObj.getLong("createdBy");
		}
		// This path reads the client from "cID", unlike the "ct" key that toJSONForDataProperty
		// writes.
		if (jsonObj.has("cID")) {
			clientID = jsonObj.getLong("cID");
		}
		if (jsonObj.has("pAG")) {
			parentAnswerGroup = jsonObj.getLong("pAG");
		}
		if (jsonObj.has("qG")) {
			questionGroup = jsonObj.getLong("qG");
		}
	}
	
}
