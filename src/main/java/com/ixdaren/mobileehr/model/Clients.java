/*
 * Holds one client record and moves it between several JSON shapes and an in-memory object whose
 * edits are tracked. Four constructors fill the fields: a streaming reader, a transaction entry, a
 * JSON string and a JSONObject, the last two through initFromJSONObject. The named setters raise
 * the shared changed flag only when a value really differs. The public fields, such as active and
 * user, are written directly and never touch that flag. toJSONObject writes long key names that
 * initFromJSONObject reads back, while toJSONForDataProperty writes a short form with "at" and
 * "cD" that the transaction-entry constructor and updateFromJSONString detect by the presence of
 * "at".
 */
package com.ixdaren.mobileehr.model;

import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.dto.TransactionEntry;
import com.ixdaren.mobileehr.utilities.DateTimeUtil;
import com.ixdaren.mobileehr.utilities.JSONUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Clients extends ManagedObject {

    /**
     * Built from the runtime class, so a subclass passes its own class to makeTag.
     */
    private final String TAG = LogUtil.makeTag(getClass());

    /**
     * Defaults to true, and every reader in this class keeps that default (or the current value,
     * in updateFromJSONString) when neither an active nor an at key is present.
     */
    public Boolean active = true;
    public Long user = null;
    /**
     * No constructor or reader in this class fills this field; createDeepCopy copies only the
     * reference, so source and copy share one AnswerGroup.
     */
    public AnswerGroup userObj = null;
    public java.util.Date createdDate = null;
    public java.util.Date lastUpdated = null;
    private String recordNumber = null;
    private MWClientType clientType = null;
    private String clientPhoto = null;
    private String firstName = null;
    private String lastName = null;
    private String middleName = null;
    private String preferredName = null;
    /**
     * Primitive, so it is false until something sets it; the JSONObject-based readers treat an
     * absent isPregnant key as 0.
     */
    private boolean isPregnant;
    private java.util.Date estimatedDueDate = null;
    private java.util.Date actualDeliveryDate = null;
    private java.util.Date transferDate = null;
    private java.util.Date lastDischargeDate = null;
    private String outcome = null;
    /**
     * Edit-tracking flags. Only the named setters set changed, and only when a value differs;
     * nothing in this class clears it. Nothing here sets added or deleted, and createDeepCopy
     * carries all three across.
     */
    public boolean changed = false;
    public boolean added = false;
    public boolean deleted = false;

    public Clients() {
        super();
    }

    /**
     * Streams one JSON object field by field, so keys may come in any order. Each known key
     * overwrites its field, and unknown keys are logged and skipped so that extra keys don't stop
     * parsing. Fields whose keys never appear keep their declared defaults.
     */
    public Clients(android.util.JsonReader reader) {

        // Any failure inside, including a token of the wrong type for a nextString or nextInt
        // call, is rethrown as MEHRException. Its message includes uniqueIDText() as it stands at
        // the point of failure.
        try {
            reader.beginObject();

            while (reader.hasNext()) {
                String jsonName = reader.nextName();

                if (jsonName.equals("uniqueID")) {
                    uniqueID = reader.nextLong();
                } else if (jsonName.equals("active")) {
                    // The wire form of active and isPregnant is a number, not a JSON boolean, so
                    // nextInt is used before converting.
                    active = JSONUtil.intToBoolean(reader.nextInt());
                } else if (jsonName.equals("user")) {
                    user = reader.nextLong();
                } else if (jsonName.equals("createdDate")) {
                    createdDate = JSONUtil.convertDotNetJsonDateToDate(reader.nextString());
                } else if (jsonName.equals("lastUpdated")) {
                    lastUpdated = JSONUtil.convertDotNetJsonDateToDate(reader.nextString());
                } else if (jsonName.equals("recordNumber")) {
                    recordNumber = reader.nextString();
                } else if (jsonName.equals("clientType")) {
                    clientType = MWClientType.fromId(reader.nextInt());
                } else if (jsonName.equals("clientPhoto")) {
                    clientPhoto = reader.nextString();
                } else if (jsonName.equals("firstName")) {
                    firstName = reader.nextString();
                } else if (jsonName.equals("lastName")) {
                    lastName = reader.nextString();
                } else if (jsonName.equals("middleName")) {
                    middleName = reader.nextString();
                } else if (jsonName.equals("preferredName")) {
                    preferredName = reader.nextString();
                } else if (jsonName.equals("isPregnant")) {
                    isPregnant = JSONUtil.intToBool(reader.nextInt());
                } else if (jsonName.equals("estimatedDueDate")) {
                    estimatedDueDate = JSONUtil.convertDotNetJsonDateToDate(reader.nextString());
                } else if (jsonName.equals("actualDeliveryDate")) {
                    actualDeliveryDate = JSONUtil.convertDotNetJsonDateToDate(reader.nextString());
                } else if (jsonName.equals("transferDate")) {
                    transferDate = JSONUtil.convertDotNetJsonDateToDate(reader.nextString());
                } else if (jsonName.equals("lastDischargeDate")) {
                    lastDischargeDate = JSONUtil.convertDotNetJsonDateToDate(reader.nextString());
                } else if (jsonName.equals("outcome")) {
                    outcome = reader.nextString();
                } else {
                    LogUtil.logWarning(TAG, "Clients(JsonReader): Warning - Unexpected JSONName encountered while constructing a Clients object " + uniqueIDText() + " - value ignored");
                    reader.skipValue();
                }

            }

            reader.endObject();
        } catch (Exception e) {
            throw new MEHRException("Error constructing Clients object from JsonReader data " + uniqueIDText(), e);
        }
    }

    /**
     * Builds a client from a transaction entry whose data field holds the JSON payload. uniqueID,
     * createdDate and lastUpdated always come from the entry itself, never from the payload, so
     * the cD key written by toJSONForDataProperty is ignored here. Both branches are the same
     * except for the key read for active.
     */
    public Clients(TransactionEntry transactionEntry) throws JSONException {
        // Throws JSONException if data is not a JSON object, before any field is assigned.
        JSONObject jsonObject = new JSONObject(transactionEntry.data);

        // Data serialized with short names uses "at" instead of "active"
        if (jsonObject.has("at")) {

            this.uniqueID = transactionEntry.uniqueID;
            this.active = jsonObject.has("at") ? JSONUtil.intToBoolean(jsonObject.getInt("at")) : this.active;
            this.user = jsonObject.has("user") ? jsonObject.getLong("user") : null;

            this.createdDate = transactionEntry.createdDate;
            this.lastUpdated = transactionEntry.lastUpdated;

            // optString with a null fallback yields null for an absent key, so missing text fields
            // end up null rather than empty.
            this.recordNumber = jsonObject.optString("recordNumber", null);
            // fromId is called only when the key is present; an absent clientType gives null.
            this.clientType = jsonObject.has("clientType") ? MWClientType.fromId(jsonObject.getInt("clientType")) : null;
            this.clientPhoto = jsonObject.optString("clientPhoto", null);
            this.firstName = jsonObject.optString("firstName", null);
            this.lastName = jsonObject.optString("lastName", null);
            this.middleName = jsonObject.optString("middleName", null);
            this.preferredName = jsonObject.optString("preferredName", null);
            // An absent isPregnant is read as 0 before conversion.
            this.isPregnant = JSONUtil.intToBool(jsonObject.optInt("isPregnant", 0));
            // For an absent date key, convertDotNetJsonDateToDate receives null.
            this.estimatedDueDate = JSONUtil.convertDotNetJsonDateToDate(jsonObject.optString("estimatedDueDate", null));
            this.actualDeliveryDate = JSONUtil.convertDotNetJsonDateToDate(jsonObject.optString("actualDeliveryDate", null));
            this.transferDate = JSONUtil.convertDotNetJsonDateToDate(jsonObject.optString("transferDate", null));
            this.lastDischargeDate = JSONUtil.convertDotNetJsonDateToDate(jsonObject.optString("lastDischargeDate", null));
            this.outcome = jsonObject.optString("outcome", null);
        } else {
            this.uniqueID = transactionEntry.uniqueID;
            // Long-name payloads carry active under its full name; without it the default true is
            // kept.
            this.active = jsonObject.has("active") ? JSONUtil.intToBoolean(jsonObject.getInt("active")) : this.active;
            this.user = jsonObject.has("user") ? jsonObject.getLong("user") : null;

            this.createdDate = transactionEntry.createdDate;
            this.lastUpdated = transactionEntry.lastUpdated;

            this.recordNumber = jsonObject.optString("recordNumber", null);
            this.clientType = jsonObject.has("clientType") ? MWClientType.fromId(jsonObject.getInt("clientType")) : null;
            this.clientPhoto = jsonObject.optString("clientPhoto", null);
            this.firstName = jsonObject.optString("firstName", null);
            this.lastName = jsonObject.optString("lastName", null);
            this.middleName = jsonObject.optString("middleName", null);
            this.preferredName = jsonObject.optString("preferredName", null);
            this.isPregnant = JSONUtil.intToBool(jsonObject.optInt("isPregnant", 0));
            this.estimatedDueDate = JSONUtil.convertDotNetJsonDateToDate(jsonObject.optString("estimatedDueDate", null));
            this.actualDeliveryDate = JSONUtil.convertDotNetJsonDateToDate(jsonObject.optString("actualDeliveryDate", null));
            this.transferDate = JSONUtil.convertDotNetJsonDateToDate(jsonObject.optString("transferDate", null));
            this.lastDischargeDate = JSONUtil.convertDotNetJsonDateToDate(jsonObject.optString("lastDischargeDate", null));
            this.outcome = jsonObject.optString("outcome", null);
        }
    }

    /**
     * Parses the text and fills the fields through initFromJSONObject; malformed text or a missing
     * uniqueID throws JSONException.
     */
    public Clients(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        initFromJSONObject(jsonObject);
    }

    /**
     * Same as the string constructor but for an already parsed object, which is only read and not
     * kept.
     */
    public Clients(JSONObject jsonObject) throws JSONException {
        initFromJSONObject(jsonObject);
    }

    public String getRecordNumber() {
        return recordNumber;
    }

    /**
     * Marks changed only when the value differs, using a null-aware test. For example, null to "A"
     * and "A" to null both count, while null to null or "A" to an equal "A" do not. The same
     * pattern guards every String and Date setter below, and none of them resets the flag.
     */
    public void setRecordNumber(String value) {
        if (recordNumber == null && value != null || recordNumber != null && !recordNumber.equals(value)) {
            changed = true;
            recordNumber = value;
        }
    }

    public MWClientType getClientType() {
        return clientType;
    }

    public void setClientType(MWClientType value) {
        // Compares by reference rather than with equals, unlike the String and Date setters.
        if (clientType != value) {
            changed = true;
            clientType = value;
        }
    }

    public String getClientPhoto() {
        return clientPhoto;
    }

    public void setClientPhoto(String value) {
        if (clientPhoto == null && value != null || clientPhoto != null && !clientPhoto.equals(value)) {
            changed = true;
            clientPhoto = value;
        }
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String value) {
        if (firstName == null && value != null || firstName != null && !firstName.equals(value)) {
            changed = true;
            firstName = value;
        }
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String value) {
        if (lastName == null && value != null || lastName != null && !lastName.equals(value)) {
            changed = true;
            lastName = value;
        }
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String value) {
        if (middleName == null && value != null || middleName != null && !middleName.equals(value)) {
            changed = true;
            middleName = value;
        }
    }

    public String getPreferredName() {
        return preferredName;
    }

    public void setPreferredName(String value) {
        if (preferredName == null && value != null || preferredName != null && !preferredName.equals(value)) {
            changed = true;
            preferredName = value;
        }
    }

    public boolean getIsPregnant() {
        return isPregnant;
    }

    /**
     * Takes a Boolean so that null can mean no value: null is ignored and leaves both the field
     * and changed untouched. Otherwise the Boolean is unboxed for the comparison, so true
     * replacing false sets changed.
     */
    public void setIsPregnant(Boolean value) {
        if (value == null) {
            return;
        }
        if (isPregnant != value) {
            changed = true;
            isPregnant = value;
        }
    }

    public java.util.Date getEstimatedDueDate() {
        return estimatedDueDate;
    }

    public void setEstimatedDueDate(java.util.Date value) {
        // Date.equals compares millisecond times, so a different Date instance with the same time
        // does not mark changed. The caller's Date is stored as given, not copied.
        if (estimatedDueDate == null && value != null || estimatedDueDate != null && !estimatedDueDate.equals(value)) {
            changed = true;
            estimatedDueDate = value;
        }
    }

    public java.util.Date getActualDeliveryDate() {
        return actualDeliveryDate;
    }

    public void setActualDeliveryDate(java.util.Date value) {
        if (actualDeliveryDate == null && value != null || actualDeliveryDate != null && !actualDeliveryDate.equals(value)) {
            changed = true;
            actualDeliveryDate = value;
        }
    }

    public java.util.Date getTransferDate() {
        return transferDate;
    }

    public void setTransferDate(java.util.Date value) {
        if (transferDate == null && value != null || transferDate != null && !transferDate.equals(value)) {
            changed = true;
            transferDate = value;
        }
    }

    public java.util.Date getLastDischargeDate() {
        return lastDischargeDate;
    }

    public void setLastDischargeDate(java.util.Date value) {
        if (lastDischargeDate == null && value != null || lastDischargeDate != null && !lastDischargeDate.equals(value)) {
            changed = true;
            lastDischargeDate = value;
        }
    }

    public String getOutcome() {
        return outcome;
    }

    public void setOutcome(String value) {
        if (outcome == null && value != null || outcome != null && !outcome.equals(value)) {
            changed = true;
            outcome = value;
        }
    }

    /**
     * Reads the long-name form written by toJSONObject. uniqueID is mandatory: getLong throws
     * JSONException when it is missing or not numeric, before any other field is assigned. Unlike
     * the TransactionEntry constructor, it takes createdDate and lastUpdated from the JSON. The
     * short at key is not recognized, so such a payload keeps active at its default.
     */
    private void initFromJSONObject(JSONObject jsonObject) throws JSONException {

        this.uniqueID = jsonObject.getLong("uniqueID");
        this.active = jsonObject.has("active") ? JSONUtil.intToBoolean(jsonObject.getInt("active")) : this.active;
        this.user = jsonObject.has("user") ? jsonObject.getLong("user") : null;

        this.createdDate = JSONUtil.convertDotNetJsonDateToDate(jsonObject.optString("createdDate", null));
        this.lastUpdated = JSONUtil.convertDotNetJsonDateToDate(jsonObject.optString("lastUpdated", null));

        this.recordNumber = jsonObject.optString("recordNumber", null);
        this.clientType = jsonObject.has("clientType") ? MWClientType.fromId(jsonObject.getInt("clientType")) : null;
        this.clientPhoto = jsonObject.optString("clientPhoto", null);
        this.firstName = jsonObject.optString("firstName", null);
        this.lastName = jsonObject.optString("lastName", null);
        this.middleName = jsonObject.optString("middleName", null);
        this.preferredName = jsonObject.optString("preferredName", null);
        this.isPregnant = JSONUtil.intToBool(jsonObject.optInt("isPregnant", 0));
        this.estimatedDueDate = JSONUtil.convertDotNetJsonDateToDate(jsonObject.optString("estimatedDueDate", null));
        this.actualDeliveryDate = JSONUtil.convertDotNetJsonDateToDate(jsonObject.optString("actualDeliveryDate", null));
        this.transferDate = JSONUtil.convertDotNetJsonDateToDate(jsonObject.optString("transferDate", null));
        this.lastDischargeDate = JSONUtil.convertDotNetJsonDateToDate(jsonObject.optString("lastDischargeDate", null));
        this.outcome = jsonObject.optString("outcome", null);
    }

    @Override
    public ManagedObject createDeepCopy(ManagedObject objectToCopy) {
        if (objectToCopy == null) {
            throw new IllegalArgumentException("objectToCopy is null");
        }

        // isInstance on the runtime class accepts that class or any subclass of it, but the result
        // is always a plain Clients.
        if (!getClass().isInstance(objectToCopy)) {
            throw new IllegalArgumentException("objectToCopy must be of class " + getClass().getSimpleName());
        }

        Clients sourceObject = (Clients) objectToCopy;
        Clients newObject = new Clients();
        newObject.uniqueID = sourceObject.uniqueID;
        newObject.active = sourceObject.active;
        newObject.user = sourceObject.user;
        // userObj is shared, not copied, so changes to that AnswerGroup show through both objects.
        newObject.userObj = sourceObject.userObj;

        // Dates are mutable, so they are copied rather than shared
        newObject.createdDate = DateTimeUtil.newDateOrNull(sourceObject.createdDate);
        newObject.lastUpdated = DateTimeUtil.newDateOrNull(sourceObject.lastUpdated);

        // RecordNumber field is an simple immutable. Only the reference is the same in the old and the cloned object.
        newObject.recordNumber = sourceObject.recordNumber;

        // MWClientType field is an simple immutable. Only the reference is the same in the old and the cloned object.
        newObject.clientType = sourceObject.clientType;

        // ClientPhoto field is an simple immutable. Only the reference is the same in the old and the cloned object.
        newObject.clientPhoto = sourceObject.clientPhoto;

        // FirstName field is an simple immutable. Only the reference is the same in the old and the cloned object.
        newObject.firstName = sourceObject.firstName;

        // LastName field is an simple immutable. Only the reference is the same in the old and the cloned object.
        newObject.lastName = sourceObject.lastName;

        // MiddleName field is an simple immutable. Only the reference is the same in the old and the cloned object.
        newObject.middleName = sourceObject.middleName;

        // PreferredName field is an simple immutable. Only the reference is the same in the old and the cloned object.
        newObject.preferredName = sourceObject.preferredName;

        newObject.isPregnant = sourceObject.isPregnant;

        newObject.estimatedDueDate = DateTimeUtil.newDateOrNull(sourceObject.estimatedDueDate);

        newObject.actualDeliveryDate = DateTimeUtil.newDateOrNull(sourceObject.actualDeliveryDate);

        newObject.transferDate = DateTimeUtil.newDateOrNull(sourceObject.transferDate);

        newObject.lastDischargeDate = DateTimeUtil.newDateOrNull(sourceObject.lastDischargeDate);

        // Outcome field is an simple immutable. Only the reference is the same in the old and the cloned object.
        newObject.outcome = sourceObject.outcome;

        // The tracking flags are copied too, so the copy reports the same pending state as the
        // source.
        newObject.changed = sourceObject.changed;
        newObject.added = sourceObject.added;
        newObject.deleted = sourceObject.deleted;

        // Return the cloned object to the client for safe consumption.
        return newObject;
    }

    @Override
    public String toJSON() throws JSONException {
        JSONObject objJSONObject = toJSONObject();
        return objJSONObject.toString();
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject objJSONObject = new JSONObject();

        objJSONObject.put("uniqueID", uniqueID);
        // The readers parse active and isPregnant with getInt or optInt, so these converters must
        // keep producing numbers.
        objJSONObject.put("active", JSONUtil.BooleanToInteger(active));
        objJSONObject.put("user", user);

        objJSONObject.put("createdDate", JSONUtil.convertDateToDotNetDate(createdDate));
        objJSONObject.put("lastUpdated", JSONUtil.convertDateToDotNetDate(lastUpdated));

        objJSONObject.put("recordNumber", recordNumber);
        // A null clientType is left out, like the other null fields.
        objJSONObject.put("clientType", clientType == null ? null : clientType.getId());
        objJSONObject.put("clientPhoto", clientPhoto);
        objJSONObject.put("firstName", firstName);
        objJSONObject.put("lastName", lastName);
        objJSONObject.put("middleName", middleName);
        objJSONObject.put("preferredName", preferredName);
        objJSONObject.put("isPregnant", JSONUtil.booleanToInt(isPregnant));
        objJSONObject.put("estimatedDueDate", JSONUtil.convertDateToDotNetDate(estimatedDueDate));
        objJSONObject.put("actualDeliveryDate", JSONUtil.convertDateToDotNetDate(actualDeliveryDate));
        objJSONObject.put("transferDate", JSONUtil.convertDateToDotNetDate(transferDate));
        objJSONObject.put("lastDischargeDate", JSONUtil.convertDateToDotNetDate(lastDischargeDate));
        objJSONObject.put("outcome", outcome);

        return objJSONObject;
    }

    @Override
    public String toJSONForDataProperty() throws JSONException {
        JSONObject objJSONObject = new JSONObject();

        objJSONObject.put("at", JSONUtil.BooleanToInteger(active));
        objJSONObject.put("user", user);

        objJSONObject.put("cD", JSONUtil.convertDateToDotNetDate(createdDate, true));

        objJSONObject.put("recordNumber", recordNumber);
        objJSONObject.put("clientType", clientType == null ? null : clientType.getId());
        objJSONObject.put("clientPhoto", clientPhoto);
        objJSONObject.put("firstName", firstName);
        objJSONObject.put("lastName", lastName);
        objJSONObject.put("middleName", middleName);
        objJSONObject.put("preferredName", preferredName);
        objJSONObject.put("isPregnant", JSONUtil.booleanToInt(isPregnant));
        objJSONObject.put("estimatedDueDate", JSONUtil.convertDateToDotNetDate(estimatedDueDate, true));
        objJSONObject.put("actualDeliveryDate", JSONUtil.convertDateToDotNetDate(actualDeliveryDate, true));
        objJSONObject.put("transferDate", JSONUtil.convertDateToDotNetDate(transferDate, true));
        objJSONObject.put("lastDischargeDate", JSONUtil.convertDateToDotNetDate(lastDischargeDate, true));
        objJSONObject.put("outcome", outcome);

        return objJSONObject.toString();
    }

    /**
     * Applies a partial update in place: only keys present in the JSON overwrite fields, and
     * absent ones leave them as they are. Fields are assigned directly, so this method never sets
     * changed. It returns true whenever the payload contains clientPhoto, even if the value is
     * unchanged.
     */
    public boolean updateFromJSONString(String jSONString) throws JSONException {
        boolean needClientPhotoFetch = false;
        JSONObject jsonObject = new JSONObject(jSONString);

        // Short form, as written by toJSONForDataProperty, with dates read from cD and lU. For
        // example, {"at":0,"firstName":"Ann"} sets active from 0 and firstName to Ann, leaves
        // every other field alone and returns false.
        if (jsonObject.has("at")) {
            // Dates are fetched as strings with a null fallback, and null then means absent, so
            // the field is left alone.
            String strCreatedDate = jsonObject.optString("cD", null);
            String strLastUpdated = jsonObject.optString("lU", null);
            // -1 marks an absent isPregnant so the current value is kept; the >= 0 test below also
            // ignores any other negative number.
            int intIsPregnant = jsonObject.optInt("isPregnant", -1);
            String strEstimatedDueDate = jsonObject.optString("estimatedDueDate", null);
            String strActualDeliveryDate = jsonObject.optString("actualDeliveryDate", null);
            String strTransferDate = jsonObject.optString("transferDate", null);
            String strLastDischargeDate = jsonObject.optString("lastDischargeDate", null);

            if (jsonObject.has("at")) {
                active = JSONUtil.intToBoolean(jsonObject.getInt("at"));
            }

            if (jsonObject.has("user")) {
                user = jsonObject.getLong("user");
            }

            if (strCreatedDate != null) {
                createdDate = JSONUtil.convertDotNetJsonDateToDate(strCreatedDate);
            }

            if (strLastUpdated != null) {
                lastUpdated = JSONUtil.convertDotNetJsonDateToDate(strLastUpdated);
            }

            if (jsonObject.has("recordNumber")) {
                recordNumber = jsonObject.getString("recordNumber");
            }
            if (jsonObject.has("clientType")) {
                clientType = MWClientType.fromId(jsonObject.getInt("clientType"));
            }
            if (jsonObject.has("clientPhoto")) {
                clientPhoto = jsonObject.getString("clientPhoto");
                // Set on the key's presence alone, with no comparison against the old value.
                needClientPhotoFetch = true;
            }
            if (jsonObject.has("firstName")) {
                firstName = jsonObject.getString("firstName");
            }
            if (jsonObject.has("lastName")) {
                lastName = jsonObject.getString("lastName");
            }
            if (jsonObject.has("middleName")) {
                middleName = jsonObject.getString("middleName");
            }
            if (jsonObject.has("preferredName")) {
                preferredName = jsonObject.getString("preferredName");
            }
            if (intIsPregnant >= 0) {
                isPregnant = JSONUtil.intToBool(intIsPregnant);
            }
            if (strEstimatedDueDate != null) {
                estimatedDueDate = JSONUtil.convertDotNetJsonDateToDate(strEstimatedDueDate);
            }
            if (strActualDeliveryDate != null) {
                actualDeliveryDate = JSONUtil.convertDotNetJsonDateToDate(strActualDeliveryDate);
            }
            if (strTransferDate != null) {
                transferDate = JSONUtil.convertDotNetJsonDateToDate(strTransferDate);
            }
            if (strLastDischargeDate != null) {
                lastDischargeDate = JSONUtil.convertDotNetJsonDateToDate(strLastDischargeDate);
            }
            if (jsonObject.has("outcome")) {
                outcome = jsonObject.getString("outcome");
            }
        } else {
            // Long form, matching the keys of toJSONObject. Neither branch reads uniqueID, so an
            // update never changes the object's identity.
            String strCreatedDate = jsonObject.optString("createdDate", null);
            String strLastUpdated = jsonObject.optString("lastUpdated", null);
            int intIsPregnant = jsonObject.optInt("isPregnant", -1);
            String strEstimatedDueDate = jsonObject.optString("estimatedDueDate", null);
            String strActualDeliveryDate = jsonObject.optString("actualDeliveryDate", null);
            String strTransferDate = jsonObject.optString("transferDate", null);
            String strLastDischargeDate = jsonObject.optString("lastDischargeDate", null);

            if (jsonObject.has("active")) {
                active = JSONUtil.intToBoolean(jsonObject.getInt("active"));
            }

            if (jsonObject.has("user")) {
                user = jsonObject.getLong("user");
            }

            if (strCreatedDate != null) {
                createdDate = JSONUtil.convertDotNetJsonDateToDate(strCreatedDate);
            }

            if (strLastUpdated != null) {
                lastUpdated = JSONUtil.convertDotNetJsonDateToDate(strLastUpdated);
            }

            if (jsonObject.has("recordNumber")) {
                recordNumber = jsonObject.getString("recordNumber");
            }
            if (jsonObject.has("clientType")) {
                clientType = MWClientType.fromId(jsonObject.getInt("clientType"));
            }
            if (jsonObject.has("clientPhoto")) {
                clientPhoto = jsonObject.getString("clientPhoto");
                needClientPhotoFetch = true;
            }
            if (jsonObject.has("firstName")) {
                firstName = jsonObject.getString("firstName");
            }
            if (jsonObject.has("lastName")) {
                lastName = jsonObject.getString("lastName");
            }
            if (jsonObject.has("middleName")) {
                middleName = jsonObject.getString("middleName");
            }
            if (jsonObject.has("preferredName")) {
                preferredName = jsonObject.getString("preferredName");
            }
            if (intIsPregnant >= 0) {
                isPregnant = JSONUtil.intToBool(intIsPregnant);
            }
            if (strEstimatedDueDate != null) {
                estimatedDueDate = JSONUtil.convertDotNetJsonDateToDate(strEstimatedDueDate);
            }
            if (strActualDeliveryDate != null) {
                actualDeliveryDate = JSONUtil.convertDotNetJsonDateToDate(strActualDeliveryDate);
            }
            if (strTransferDate != null) {
                transferDate = JSONUtil.convertDotNetJsonDateToDate(strTransferDate);
            }
            if (strLastDischargeDate != null) {
                lastDischargeDate = JSONUtil.convertDotNetJsonDateToDate(strLastDischargeDate);
            }
            if (jsonObject.has("outcome")) {
                outcome = jsonObject.getString("outcome");
            }
        }
        // false when no clientPhoto key was present, in either form.
        return needClientPhotoFetch;
    }
}
