package com.ixdaren.mobileehr.model;

import com.ixdaren.mobileehr.common.ConvertsToJSON;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ManagedObject implements ConvertsToJSON {

        /**
         * Same as toJSON but does not contain certain fields that are unique to the database record and not data-specific
         */
    public String toJSONForDataProperty() throws JSONException {

        // Removing keys after serialising lets two records holding the same data produce identical
        // strings.
        JSONObject json = toJSONObject();

        json.remove(JSONName.uniqueID);
        // The dates are removed by literal name. A subclass that writes them under another key
        // keeps them in the output.
        json.remove("createdDate");
        json.remove("lastUpdated");

        return json.toString();

        }


    /**
     * Describe this object's uniqueID for use in messages
     * @return "for uniqueID" followed by the uniqueID; if uniqueID is not known (zero or less)
     *         returns '- uniqueID unknown'
     */
    String uniqueIDText() {
        // Zero is the default for an unset long, so zero and negatives are both reported as
        // unknown.
        if (uniqueID > 0L) {
            return "for uniqueID " + uniqueID;
        } else {
            return "- uniqueID unknown" ;
        }
    }

    public long uniqueID;


        /**
         * Return a deep copy of this object.
         * 
         * @param objToCopy
         * @return
         *         An object copy of this object
         */
    public abstract ManagedObject createDeepCopy(ManagedObject objToCopy);


    public abstract String toJSON() throws JSONException;


}
