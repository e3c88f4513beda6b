package com.ixdaren.mobileehr.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object that can be written as one JSON object, so collections of it can be turned into a
 * JSON array for the server and for the local pending-data files.
 */
public interface ConvertsToJSON {

    JSONObject toJSONObject() throws JSONException;
}
