/*
 * Represents one answer record that can be built from four sources: a JSON string or object, a
 * transaction entry, or a streaming JsonReader. It can be written back out as full-key JSON or as
 * a compact data string with short keys. The value setters flag the object as changed only when a
 * value actually differs. Answers sort by the sort order of their linked question objects.
 * createDeepCopy copies the record and its tracking flags, but the linked question and group
 * objects are shared with the source rather than copied.
 */
package com.ixdaren.mobileehr.model;

import android.util.JsonReader;

import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.dto.TransactionEntry;
import com.ixdaren.mobileehr.utilities.DateTimeUtil;
import com.ixdaren.mobileehr.utilities.JSONUtil;
import com.ixdaren.mobileehr.utilities.LogUtil;

import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Answer extends ManagedObject implements Comparable<Answer>
{
    /**
     * Built per instance from the runtime class, so a subclass logs under its own tag.
     */
    private final String TAG = LogUtil.makeTag(getClass());
	private String comboSelection = null;
	private String comment = null;
	private Date createdDate = null;
	private Double doubleNumber = null;
	private Date dateTime = null;
	private Boolean flag = null;
	private String flagLabel = null;
	private Date lastUpdated = null;
	private Integer number = null;
	private String thumbNailImage = null;
	private Boolean yesNo = null;
	private String dataBlob = null;
	
	/**
	 * Foreign-key ids, which are serialized, unlike the linked objects below, which are never
	 * written by toJSONObject or toJSONForDataProperty.
	 */
	public Long answerGroup = null;
	public Long question = null;
	
	public AnswerGroup answerGroupObj = null;
	public Question questionObj = null;
	
	/**
	 * Read by every constructor, but not written by either serializer, so it only returns through
	 * the TransactionEntry route or updateFromJSONString's "cID" key.
	 */
	public Long clientID = null;
	
	/**
	 * Set only by the value setters below; added and deleted are not changed anywhere in this
	 * class except by createDeepCopy.
	 */
	public boolean changed = false;
	public boolean added = false;
	public boolean deleted = false;
	
	public Answer() { }
	
	public Answer(String jsonString) throws JSONException
	{
		JSONObject jsonObject = new JSONObject(jsonString);
		initFromJSONObject(jsonObject);
	}
	
	public Answer(JSONObject jsonObject) throws JSONException
	{
		initFromJSONObject(jsonObject);
	}
	
	/**
	 * createdDate and lastUpdated always come from the entry, never from its data string, because
	 * toJSONForDataProperty does not write them.
	 */
	public Answer(TransactionEntry anEntry) throws JSONException
	{
		//NOTE: We're supporting BOTH the abbreviated data property format OR the FULL JSON format
		
		JSONObject theDTO = new JSONObject(anEntry.data);
		// Any one short key picks the compact format. For example, {"cm":"x"} gives true and takes
		// the first branch, while {"comment":"x"} gives false and falls through to the full-key
		// branch. An empty "{}" also goes to the full-key branch, where clientID is not taken from
		// the entry.
		boolean isTransactionDataString = (theDTO.has("qn") || theDTO.has("aG") || theDTO.has("cS") || theDTO.has("cm") || theDTO.has("dN") || theDTO.has("dT") || theDTO.has("fg") || theDTO.has("fL") || theDTO.has("n") || theDTO.has("tI") || theDTO.has("yN") || theDTO.has("dB"));
		if (isTransactionDataString)
		{
			//-- We are working with the "simple" data string format
			uniqueID = anEntry.uniqueID;
			// In the compact format clientID is taken from the entry, since the data string
			// carries no client key; the full-key branch below reads it from the JSON instead.
			clientID = anEntry.clientID;
			
			comboSelection = theDTO.optString("cS", null);
			comment = theDTO.optString("cm", null);
			createdDate = anEntry.createdDate;
			// Numeric and boolean keys are read only when present because getDouble, getInt and
			// getLong throw JSONException for a missing key; absent values stay null.
			if (theDTO.has("dN"))
			{
				doubleNumber = theDTO.getDouble("dN");
			}
			
			dateTime = JSONUtil.convertDotNetJsonDateToDate(theDTO.optString("dT", null));
			if (theDTO.has("fg"))
			{
				// Booleans travel as integers and are turned back into Booleans through
				// JSONUtil.intToBoolean, matching BooleanToInteger on the write side.
				flag = JSONUtil.intToBoolean(theDTO.getInt("fg"));
			}
			
			flagLabel = theDTO.optString("fL", null);
			lastUpdated = anEntry.lastUpdated;
			
			if (theDTO.has("n"))
			{
				number = theDTO.getInt("n");
			}
			
			thumbNailImage = theDTO.optString("tI", null);
			if (theDTO.has("yN"))
			{
				yesNo = JSONUtil.intToBoolean(theDTO.getInt("yN"));
			}
			
			dataBlob = theDTO.optString("dB", null);
			if (theDTO.has("qn"))
			{
				question = theDTO.getLong("qn");
			}
			
			if (theDTO.has("aG"))
			{
				answerGroup = theDTO.getLong("aG");
			}
		}
		else
		{
			uniqueID = anEntry.uniqueID;
			
			comboSelection = theDTO.optString("comboSelection", null);
			comment = theDTO.optString("comment", null);
			createdDate = anEntry.createdDate;
			if (theDTO.has("doubleNumber"))
			{
				doubleNumber = theDTO.getDouble("doubleNumber");
			}
			
			dateTime = JSONUtil.convertDotNetJsonDateToDate(theDTO.optString("dateTime", null));
			if (theDTO.has("flag"))
			{
				flag = JSONUtil.intToBoolean(theDTO.getInt("flag"));
			}
			
			flagLabel = theDTO.optString("flagLabel", null);
			lastUpdated = anEntry.lastUpdated;
			
			if (theDTO.has("number"))
			{
				number = theDTO.getInt("number");
			}
			
			thumbNailImage = theDTO.optString("thumbNailImage", null);
			if (theDTO.has("yesNo"))
			{
				yesNo = JSONUtil.intToBoolean(theDTO.getInt("yesNo"));
			}
			
			dataBlob = theDTO.optString("dataBlob", null);
			
			if (theDTO.has("question"))
			{
				question = theDTO.getLong("question");
			}
			
			if (theDTO.has("answerGroup"))
			{
				answerGroup = theDTO.getLong("answerGroup");
			}
			
			if (theDTO.has("clientID"))
			{
				clientID = theDTO.getLong("clientID");
			}
		}
	}
	
	/**
	 * Reads exactly one JSON object and consumes it, including its closing brace, so the reader
	 * ends up positioned after this answer.
	 */
	public Answer(JsonReader reader)
	{
	    try
	    {
	    	reader.beginObject();
			while (reader.hasNext())
			{
				String theName = reader.nextName();
				// Fields not present in the stream keep their null defaults, and a repeated name
				// simply overwrites the earlier value.
				if (theName.equals("uniqueID")) { uniqueID = reader.nextLong(); }
				else if (theName.equals("comboSelection")) { comboSelection = reader.nextString(); }
				else if (theName.equals("comment")) { comment = reader.nextString(); }
				else if (theName.equals("createdDate")) { createdDate = JSONUtil.convertDotNetJsonDateToDate(reader.nextString()); }
				else if (theName.equals("doubleNumber")) { doubleNumber = reader.nextDouble(); }
				else if (theName.equals("dateTime")) { dateTime = JSONUtil.convertDotNetJsonDateToDate(reader.nextString()); }
				else if (theName.equals("flag")) { flag = JSONUtil.intToBoolean(reader.nextInt()); }
				else if (theName.equals("flagLabel")) { flagLabel = reader.nextString(); }
				else if (theName.equals("lastUpdated")) { lastUpdated = JSONUtil.convertDotNetJsonDateToDate(reader.nextString()); }
				else if (theName.equals("number")) { number = reader.nextInt(); }
				else if (theName.equals("thumbNailImage")) { thumbNailImage = reader.nextString(); }
				else if (theName.equals("yesNo")) { yesNo = JSONUtil.intToBoolean(reader.nextInt()); }
				else if (theName.equals("dataBlob")) { dataBlob = reader.nextString(); }
				else if (theName.equals("question")) { question = reader.nextLong(); }
				else if (theName.equals("answerGroup")) { answerGroup = reader.nextLong(); }
				else if (theName.equals("clientID")) { clientID = reader.nextLong(); }
				else
				{
					// reader.skipValue() is required after the warning; without it, the next
					// nextName() would hit the unread value and throw.
					LogUtil.logWarning(TAG, "Answer(JsonReader): Warning - Unexpected JSONName encountered while constructing Answer " + uniqueIDText() + " - value ignored");
					reader.skipValue();
				}
			}
			reader.endObject();
	    }
	    catch (Exception e)
	    {
	    	// Every failure, including an IOException or a type mismatch such as a string where
	    	// nextLong expects a number, is rethrown as an MEHRException, so callers see no
	    	// checked exception.
	    	String errEM = "Error constructing Answer from JsonReader data " + uniqueIDText();
	        throw new MEHRException(errEM, e);
	    }
	}
	
	public String getComboSelection() { return comboSelection; }
	public void setComboSelection(String value)
	{ 
		// Marks the answer changed only on a real difference. Null to "a" or "a" to null counts as
		// a change, while null to null or "a" to an equal "a" leaves changed untouched. The other
		// setters follow the same pattern.
		if (comboSelection == null && value != null || comboSelection != null && !comboSelection.equals(value))
		{
			comboSelection = value;
			changed = true;
		} 
	}

	public String getComment() { return comment; }
	public void setComment(String value)
	{ 
		if (comment == null && value != null || comment != null && !comment.equals(value))
		{
			comment = value;
			changed = true;
		} 
	}

	public Date getCreatedDate() { return createdDate; }
	public void setCreatedDate(Date value)
	{ 
		if (createdDate == null && value != null || createdDate != null && !createdDate.equals(value))
		{
			createdDate = value;
			changed = true;
		} 
	}

	public Double getDoubleNumber() { return doubleNumber; }
	public void setDoubleNumber(Double value)
	{ 
		if (doubleNumber == null && value != null || doubleNumber != null && !doubleNumber.equals(value))
		{
			doubleNumber = value;
			changed = true;
		} 
	}

	public Date getDateTime() { return dateTime; }
	public void setDateTime(Date value)
	{ 
		if (dateTime == null && value != null || dateTime != null && !dateTime.equals(value))
		{
			dateTime = value;
			changed = true;
		} 
	}

	public Boolean getFlag() { return flag; }
	public void setFlag(Boolean value)
	{ 
		// Unlike most setters, this one and setYesNo compare the Boolean with != instead of
		// equals.
		if (flag == null && value != null || flag != null && flag != value)
		{
			flag = value;
			changed = true;
		} 
	}

	public String getFlagLabel() { return flagLabel; }
	public void setFlagLabel(String value)
	{ 
		if (flagLabel == null && value != null || flagLabel != null && !flagLabel.equals(value))
		{
			flagLabel = value;
			changed = true;
		} 
	}

	public Date getLastUpdated() { return lastUpdated; }
	public void setLastUpdated(Date value)
	{ 
		if (lastUpdated == null && value != null || lastUpdated != null && !lastUpdated.equals(value))
		{
			lastUpdated = value;
			changed = true;
		} 
	}

	public Integer getNumber() { return number; }
	public void setNumber(Integer value)
	{ 
		if (number == null && value != null || number != null && !number.equals(value))
		{
			number = value;
			changed = true;
		} 
	}

	public String getThumbNailImage() { return thumbNailImage; }
	public void setThumbNailImage(String value)
	{ 
		if (thumbNailImage == null && value != null || thumbNailImage != null && !thumbNailImage.equals(value))
		{
			thumbNailImage = value;
			changed = true;
		} 
	}

	public Boolean getYesNo() { return yesNo; }
	public void setYesNo(Boolean value)
	{ 
		if (yesNo == null && value != null || yesNo != null && yesNo != value)
		{
			yesNo = value;
			changed = true;
		} 
	}

	public String getDataBlob() { return dataBlob; }
	public void setDataBlob(String value)
	{ 
		if (dataBlob == null && value != null || dataBlob != null && !dataBlob.equals(value))
		{
			dataBlob = value;
			changed = true;
		} 
	}
	
	/**
	 * uniqueID is mandatory here, because getLong throws JSONException when it is missing; every
	 * other key is optional.
	 */
	private void initFromJSONObject(JSONObject jsonObject) throws JSONException
	{
		uniqueID = jsonObject.getLong("uniqueID");
		
		comboSelection = jsonObject.optString("comboSelection", null);
		comment = jsonObject.optString("comment", null);
		// Dates arrive as .NET-style JSON date strings and are decoded by JSONUtil; absent keys
		// pass null to the converter.
		createdDate = JSONUtil.convertDotNetJsonDateToDate(jsonObject.optString("createdDate", null));
		if (jsonObject.has("doubleNumber")) { doubleNumber = jsonObject.getDouble("doubleNumber"); }
		dateTime = JSONUtil.convertDotNetJsonDateToDate(jsonObject.optString("dateTime", null));
		if (jsonObject.has("flag")) { flag = JSONUtil.intToBoolean(jsonObject.getInt("flag")); }
		flagLabel = jsonObject.optString("flagLabel", null);
		lastUpdated = JSONUtil.convertDotNetJsonDateToDate(jsonObject.optString("lastUpdated", null));
		if (jsonObject.has("number")) { number = jsonObject.getInt("number"); }
		thumbNailImage = jsonObject.optString("thumbNailImage", null);
		if (jsonObject.has("yesNo")) { yesNo = JSONUtil.intToBoolean(jsonObject.getInt("yesNo")); }
		dataBlob = jsonObject.optString("dataBlob", null);
		if (jsonObject.has("question")) { question = jsonObject.getLong("question"); }
		if (jsonObject.has("answerGroup")) { answerGroup = jsonObject.getLong("answerGroup"); }
		// clientID is explicitly set to null when absent. A JSON string produced by toJSONObject
		// therefore always comes back with a null clientID, since that method never writes one.
		clientID = (jsonObject.has("clientID") ? jsonObject.getLong("clientID") : null);
	}
	
	/**
	 * Handles a single name/value pair, so the caller must already be inside an object (after
	 * beginObject) and positioned on a name. It uses the same key set as the JsonReader
	 * constructor.
	 */
	private void parseElement(JsonReader reader) throws IOException
	{
		String name = reader.nextName();
		if (name.equals("uniqueID")) { uniqueID = reader.nextLong(); }
		else if (name.equals("comboSelection")) { comboSelection = reader.nextString(); }
		else if (name.equals("comment")) { comment = reader.nextString(); }
		else if (name.equals("createdDate")) { createdDate = JSONUtil.convertDotNetJsonDateToDate(reader.nextString()); }
		else if (name.equals("doubleNumber")) { doubleNumber = reader.nextDouble(); }
		else if (name.equals("dateTime")) { dateTime = JSONUtil.convertDotNetJsonDateToDate(reader.nextString()); }
		else if (name.equals("flag")) { flag = JSONUtil.intToBoolean(reader.nextInt()); }
		else if (name.equals("flagLabel")) { flagLabel = reader.nextString(); }
		else if (name.equals("lastUpdated")) { lastUpdated = JSONUtil.convertDotNetJsonDateToDate(reader.nextString()); }
		else if (name.equals("number")) { number = reader.nextInt(); }
		else if (name.equals("thumbNailImage")) { thumbNailImage = reader.nextString(); }
		else if (name.equals("yesNo")) { yesNo = JSONUtil.intToBoolean(reader.nextInt()); }
		else if (name.equals("dataBlob")) { dataBlob = reader.nextString(); }
		else if (name.equals("question")) { question = reader.nextLong(); }
		else if (name.equals("answerGroup")) { answerGroup = reader.nextLong(); }
		else if (name.equals("clientID")) { clientID = reader.nextLong(); }
		else
		{
			LogUtil.logWarning(TAG, "parseElement(): Warning - unrecognized JSON property name '" + name + "' - property ignored");
			reader.skipValue();
		}
	}
	
	/**
	 * Answers whose question link is missing on either side compare as 0, so they are treated as
	 * equal to everything.
	 */
	@Override
    public int compareTo(Answer rhs)
    {		//NOTE: The sort order of the connected questions is used as the comparison value
    	int compareTo = 0;
    	if (questionObj != null && rhs.questionObj != null)
    	{
    	    //-- Answer -> Question connection exists
    	    compareTo = questionObj.sortOrder.compareTo(rhs.questionObj.sortOrder);
    	}
    	
    	return compareTo;
    }
	
	/**
	 * Copies the argument, not this instance, into a fresh Answer. The argument must be non-null
	 * and an instance of this object's runtime class, otherwise an IllegalArgumentException is
	 * thrown.
	 */
	@Override
	public ManagedObject createDeepCopy(ManagedObject objectToCopy)
	{
		if (objectToCopy == null) { throw new IllegalArgumentException("objectToCopy is null"); }
		else if (!getClass().isInstance(objectToCopy)) { throw new IllegalArgumentException("objectToCopy must be of class " + getClass().getSimpleName()); }
		Answer aCopy = new Answer();
		Answer copyFrom = (Answer)objectToCopy;
		aCopy.uniqueID = copyFrom.uniqueID;
		aCopy.comboSelection = copyFrom.comboSelection;
		aCopy.comment = copyFrom.comment;
		// Dates go through DateTimeUtil.newDateOrNull. Strings and boxed numbers are assigned
		// directly, since they are immutable.
		aCopy.createdDate = DateTimeUtil.newDateOrNull(copyFrom.createdDate);
		aCopy.doubleNumber = copyFrom.doubleNumber;
		aCopy.dateTime = DateTimeUtil.newDateOrNull(copyFrom.dateTime);
		aCopy.flag = copyFrom.flag;
		aCopy.flagLabel = copyFrom.flagLabel;
		aCopy.lastUpdated = DateTimeUtil.newDateOrNull(copyFrom.lastUpdated);
		aCopy.number = copyFrom.number;
		aCopy.thumbNailImage = copyFrom.thumbNailImage;
		aCopy.yesNo = copyFrom.yesNo;
		aCopy.dataBlob = copyFrom.dataBlob;
		
		aCopy.question = copyFrom.question;
		aCopy.questionObj = copyFrom.questionObj; //shallow copy
		aCopy.answerGroup = copyFrom.answerGroup;
		aCopy.answerGroupObj = copyFrom.answerGroupObj; //shallow copy

		aCopy.clientID = copyFrom.clientID;
		// The tracking flags are carried over, so a copy of an edited answer still reports itself
		// as changed, added or deleted.
		aCopy.changed = copyFrom.changed;
		aCopy.added = copyFrom.added;
		aCopy.deleted = copyFrom.deleted;

		return aCopy;
	}
	
	@Override
    public String toJSON() throws JSONException
    {
		return toJSONObject().toString();
	}
	
	/**
	 * uniqueID is always written; every other field is written only when non-null. clientID and
	 * the tracking flags are never included.
	 */
	@Override
    public JSONObject toJSONObject() throws JSONException
    {
		//Create the top-level JSON object
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("uniqueID", uniqueID);
		if (comboSelection != null) { jsonObject.put("comboSelection", comboSelection); }
		if (comment != null) { jsonObject.put("comment", comment); }
		// Dates use the single-argument convertDateToDotNetDate, while toJSONForDataProperty uses
		// the two-argument form with true.
		if (createdDate != null) { jsonObject.put("createdDate", JSONUtil.convertDateToDotNetDate(createdDate)); }
		if (doubleNumber != null) { jsonObject.put("doubleNumber", doubleNumber); }
		if (dateTime != null) { jsonObject.put("dateTime", JSONUtil.convertDateToDotNetDate(dateTime)); }
		if (flag != null) { jsonObject.put("flag", JSONUtil.BooleanToInteger(flag)); }
		if (flagLabel != null) { jsonObject.put("flagLabel", flagLabel); }
		if (lastUpdated != null) { jsonObject.put("lastUpdated", JSONUtil.convertDateToDotNetDate(lastUpdated)); }
		if (number != null) { jsonObject.put("number", number); }
		if (thumbNailImage != null) { jsonObject.put("thumbNailImage", thumbNailImage); }
		if (yesNo != null) { jsonObject.put("yesNo", JSONUtil.BooleanToInteger(yesNo)); }
		if (dataBlob != null) { jsonObject.put("dataBlob", dataBlob); }
		
		if (question != null) { jsonObject.put("question", question); }
		if (answerGroup != null) { jsonObject.put("answerGroup", answerGroup); }
		
		return jsonObject;
	}
	
	/**
	 * Produces the compact data string read back by the TransactionEntry constructor. It uses the
	 * same short keys, so any key added here must also be added to that constructor's detection
	 * list and its compact branch.
	 */
	@Override
    public String toJSONForDataProperty() throws JSONException
    {
        //Create the top-level JSON object
        JSONObject jsonObj = new JSONObject();
        // uniqueID, createdDate, lastUpdated and clientID are left out here, because the
        // TransactionEntry constructor takes them from the entry itself.
        if (comboSelection != null) { jsonObj.put("cS", comboSelection); }
        if (comment != null) { jsonObj.put("cm", comment); }
        if (doubleNumber != null) { jsonObj.put("dN", doubleNumber); }
        if (dateTime != null) { jsonObj.put("dT", JSONUtil.convertDateToDotNetDate(dateTime, true)); }
        if (flag != null) { jsonObj.put("fg", JSONUtil.BooleanToInteger(flag)); }
        if (flagLabel != null) { jsonObj.put("fL", flagLabel); }
        if (number != null) { jsonObj.put("n", number); }
        if (thumbNailImage != null) { jsonObj.put("tI", thumbNailImage); }
        if (yesNo != null) { jsonObj.put("yN", JSONUtil.BooleanToInteger(yesNo)); }
        if (dataBlob != null) { jsonObj.put("dB", dataBlob); }
        if (question != null) { jsonObj.put("qn", question); }
        if (answerGroup != null) { jsonObj.put("aG", answerGroup); }
        return jsonObj.toString();
    }
    
    /**
     * Applies a partial update: only keys present in the string overwrite fields, and absent keys
     * leave the current values as they are. It writes fields directly, so the changed flag is not
     * set.
     */
    public void updateFromJSONString(final String jsonString) throws JSONException
    {
        JSONObject jsonObject = new JSONObject(jsonString);
        String StrcreatedDate = null, StrdateTime = null, StrlastUpdated = null;
        
        if (jsonObject.has("cS"))
        {
            comboSelection = jsonObject.getString("cS");
        }
        
        if (jsonObject.has("cm"))
        {
            comment = jsonObject.getString("cm");
        }
        
        // "cD", "lU" and "cID" are accepted here, but toJSONForDataProperty never writes them, so
        // they only appear when some other producer supplies them.
        StrcreatedDate = jsonObject.optString("cD", null);
        if (StrcreatedDate != null)
        {
            createdDate = JSONUtil.convertDotNetJsonDateToDate(StrcreatedDate);
        }
        
        if (jsonObject.has("dN"))
        {
            doubleNumber = jsonObject.getDouble("dN");
        }
        
        // optString with a null fallback lets a missing key skip the date conversion entirely
        // instead of passing an empty value to JSONUtil.
        StrdateTime = jsonObject.optString("dT", null);
        if (StrdateTime != null)
        {
            dateTime = JSONUtil.convertDotNetJsonDateToDate(StrdateTime);
        }
        
        if (jsonObject.has("fg"))
        {
            flag = JSONUtil.intToBoolean(jsonObject.getInt("fg"));
        }
        
        if (jsonObject.has("fL"))
        {
            flagLabel = jsonObject.getString("fL");
        }
        
        StrlastUpdated = jsonObject.optString("lU", null);
        if (StrlastUpdated != null)
        {
            lastUpdated = JSONUtil.convertDotNetJsonDateToDate(StrlastUpdated);
        }
        
        if (jsonObject.has("n"))
        {
            number = jsonObject.getInt("n");
        }
        
        if (jsonObject.has("tI"))
        {
            thumbNailImage = jsonObject.getString("tI");
        }
        
        if (jsonObject.has("yN"))
        {
            yesNo = JSONUtil.intToBoolean(jsonObject.getInt("yN"));
        }
        
        if (jsonObject.has("dB"))
        {
            dataBlob = jsonObject.getString("dB");
        }
        
        if (jsonObject.has("qn"))
        {
            question = jsonObject.getLong("qn");
        }
        
        if (jsonObject.has("aG"))
        {
            answerGroup = jsonObject.getLong("aG");
        }
        
        if (jsonObject.has("cID"))
        {
            clientID = jsonObject.getLong("cID");
        }
    }
}
