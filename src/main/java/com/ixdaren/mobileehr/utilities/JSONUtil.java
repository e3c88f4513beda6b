package com.ixdaren.mobileehr.utilities;

import android.util.JsonReader;
import android.util.JsonToken;

import com.ixdaren.mobileehr.common.ConvertsToJSON;
import com.ixdaren.mobileehr.common.MEHRException;
import com.ixdaren.mobileehr.dto.TransactionEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Conversions between the model and the server's JSON: integer flags, .NET dates
 * ("/Date(ms)/", optionally "/Date(ms+hhmm)/"), .NET dictionaries ([{"Key":k,"Value":v}]),
 * error reports and streamed transaction entries.
 */
public final class JSONUtil {
    private static final String TAG = LogUtil.makeTag(JSONUtil.class);

    /**
     * The milliseconds are UTC epoch time; an offset, when present, only tells the writer's zone.
     */
    private static final Pattern DOT_NET_DATE = Pattern.compile("^/?Date\\((-?\\d+)([+-]\\d{4})?\\)/?$");

    public static Boolean intToBoolean(int value) {
        return value != 0 ? Boolean.TRUE : Boolean.FALSE;
    }

    public static boolean intToBool(int value) {
        return value != 0;
    }

    /**
     * null stays null, so a put of the result drops the key instead of sending a value.
     */
    public static Integer BooleanToInteger(Boolean value) {
        if (value == null)
            return null;
        return value ? 1 : 0;
    }

    public static int booleanToInt(boolean value) {
        return value ? 1 : 0;
    }

    /**
     * Returns null for null, empty or unreadable input.
     */
    public static Date convertDotNetJsonDateToDate(String dotNetDate) {
        if (dotNetDate == null)
            return null;
        Matcher matcher = DOT_NET_DATE.matcher(dotNetDate.trim());
        if (!matcher.matches())
            return null;
        try {
            return new Date(Long.parseLong(matcher.group(1)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String convertDateToDotNetDate(Date date) {
        return convertDateToDotNetDate(date, false);
    }

    /**
     * With includeTimeZoneOffset the local offset is appended, e.g. "/Date(1734400000000-0500)/".
     */
    public static String convertDateToDotNetDate(Date date, boolean includeTimeZoneOffset) {
        if (date == null)
            return null;
        String offset = includeTimeZoneOffset ? DateTimeUtil.toTimeZoneOffsetString(date) : "";
        return "/Date(" + date.getTime() + offset + ")/";
    }

    public static String parenthesizeNullString(String value) {
        return value == null ? "(null)" : value;
    }

    public static JSONObject createKeyValueObject(String key, String value) throws JSONException {
        JSONObject keyValue = new JSONObject();
        keyValue.put("Key", key);
        keyValue.put("Value", value == null ? JSONObject.NULL : value);
        return keyValue;
    }

    /**
     * Returns null when the dictionary is null, has no such key, or the value is not a date.
     */
    public static Date getDateFromDotNetJSONDictionary(JSONArray dictionary, String key) {
        Object value = getValueFromDotNetJSONDictionary(dictionary, key);
        if (value instanceof String)
            return convertDotNetJsonDateToDate((String) value);
        if (value instanceof Number)
            return new Date(((Number) value).longValue());
        return null;
    }

    /**
     * Accepts a JSON boolean, a number (non-zero is true) or the text "true"/"1". Missing is false.
     */
    public static boolean getBooleanFromDotNetJSONDictionary(JSONArray dictionary, String key) {
        Object value = getValueFromDotNetJSONDictionary(dictionary, key);
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof Number)
            return ((Number) value).intValue() != 0;
        if (value instanceof String) {
            String text = ((String) value).trim();
            return text.equalsIgnoreCase("true") || text.equals("1");
        }
        return false;
    }

    private static Object getValueFromDotNetJSONDictionary(JSONArray dictionary, String key) {
        if (dictionary == null || key == null)
            return null;
        for (int i = 0; i < dictionary.length(); i++) {
            JSONObject entry = dictionary.optJSONObject(i);
            if (entry != null && key.equals(entry.optString("Key", null))) {
                Object value = entry.opt("Value");
                return value == JSONObject.NULL ? null : value;
            }
        }
        return null;
    }

    /**
     * Reads the next property name and fails if it is not the one the file layout requires.
     */
    public static void readNextName(JsonReader reader, String expectedName) throws IOException {
        String name = reader.nextName();
        if (!name.equals(expectedName))
            throw new MEHRException("Expected property '" + expectedName + "' but found '" + name + "'");
    }

    /**
     * Reads one TransactionEntry object. index (1-based) only serves the error message. Unknown
     * keys are skipped, and null values leave the field at its default.
     */
    public static TransactionEntry readTransactionEntry(JsonReader reader, int index) throws IOException {
        if (reader.peek() != JsonToken.BEGIN_OBJECT)
            throw new MEHRException("Transaction entry " + index + " is not an object but " + reader.peek());
        TransactionEntry entry = new TransactionEntry();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                continue;
            }
            switch (name) {
                case "uniqueID":
                    entry.uniqueID = reader.nextLong();
                    break;
                case "objectName":
                    entry.objectName = reader.nextString();
                    break;
                case "actionType":
                    entry.actionType = reader.nextInt();
                    break;
                case "createdDate":
                    entry.createdDate = convertDotNetJsonDateToDate(reader.nextString());
                    break;
                case "lastUpdated":
                    entry.lastUpdated = convertDotNetJsonDateToDate(reader.nextString());
                    break;
                case "byID":
                    entry.byID = reader.nextLong();
                    break;
                case "clientID":
                    entry.clientID = reader.nextLong();
                    break;
                case "details":
                    entry.details = reader.nextString();
                    break;
                case "data":
                    // Normally a string holding JSON; an object sent in its place is kept as its
                    // JSON text, as TransactionEntry(JSONObject) does.
                    JsonToken dataToken = reader.peek();
                    entry.data = (dataToken == JsonToken.BEGIN_OBJECT || dataToken == JsonToken.BEGIN_ARRAY)
                            ? readValue(reader).toString() : reader.nextString();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        if (entry.objectName == null)
            throw new MEHRException("Transaction entry " + index + " (uniqueID " + entry.uniqueID + ") has no objectName");
        return entry;
    }

    /**
     * Reads the next value into org.json form (JSONObject, JSONArray, String, Number, Boolean or
     * JSONObject.NULL).
     */
    private static Object readValue(JsonReader reader) throws IOException {
        switch (reader.peek()) {
            case BEGIN_OBJECT:
                JSONObject object = new JSONObject();
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    try {
                        object.put(name, readValue(reader));
                    } catch (JSONException e) {
                        throw new MEHRException("Invalid value for '" + name + "' - " + e.getMessage(), e);
                    }
                }
                reader.endObject();
                return object;
            case BEGIN_ARRAY:
                JSONArray array = new JSONArray();
                reader.beginArray();
                while (reader.hasNext())
                    array.put(readValue(reader));
                reader.endArray();
                return array;
            case NUMBER:
                String number = reader.nextString();
                try {
                    return Long.parseLong(number);
                } catch (NumberFormatException e) {
                    return Double.parseDouble(number);
                }
            case BOOLEAN:
                return reader.nextBoolean();
            case NULL:
                reader.nextNull();
                return JSONObject.NULL;
            default:
                return reader.nextString();
        }
    }

    /**
     * Streams the top level of a downloaded response for "errorReport", so a file of several MB is
     * not loaded whole. Returns null when there is no report with a non-empty ErrorMessage, or the
     * file is not a JSON object; otherwise "ErrorMessage=..., ErrorDetails=..." as
     * WebServiceUtil formats it.
     */
    public static String getErrorReportFromJSONFile(File file) {
        if (file == null || !file.exists())
            return null;
        JsonReader reader = null;
        try {
            reader = new JsonReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            if (reader.peek() != JsonToken.BEGIN_OBJECT)
                return null;
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("errorReport") && reader.peek() == JsonToken.BEGIN_OBJECT)
                    return readErrorReport(reader);
                reader.skipValue();
            }
            return null;
        } catch (Exception e) {
            // An unreadable file is reported by the loader that parses it next.
            LogUtil.logWarning(TAG, "getErrorReportFromJSONFile(): could not read " + file.getName() + " - " + e);
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LogUtil.logWarning(TAG, "getErrorReportFromJSONFile(): close failed - " + e);
                }
            }
        }
    }

    private static String readErrorReport(JsonReader reader) throws IOException {
        String errorMessage = null;
        String errorDetails = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
            } else if (name.equals("ErrorMessage")) {
                errorMessage = reader.nextString();
            } else if (name.equals("ErrorDetails")) {
                errorDetails = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        if (errorMessage == null || errorMessage.isEmpty())
            return null;
        return "ErrorMessage=" + errorMessage + ", ErrorDetails=" + (errorDetails == null ? "" : errorDetails);
    }

    public static JSONArray convertCollectionToJSONArray(Collection<? extends ConvertsToJSON> collection) throws JSONException {
        JSONArray array = new JSONArray();
        convertAndAppendCollectionToJSONArray(collection, array);
        return array;
    }

    public static void convertAndAppendCollectionToJSONArray(Collection<? extends ConvertsToJSON> collection, JSONArray target) throws JSONException {
        if (collection == null)
            return;
        for (ConvertsToJSON item : collection)
            target.put(item == null ? JSONObject.NULL : item.toJSONObject());
    }

    /**
     * Appends {key: value} to target, the layout of the saved data files (an array of single-key
     * objects). Collections become arrays and ConvertsToJSON objects their JSON; null is kept as
     * JSON null so the key is still there.
     */
    public static void addDataPairToJSONArray(String key, Object value, JSONArray target) throws JSONException {
        JSONObject pair = new JSONObject();
        pair.put(key, toJSONValue(value));
        target.put(pair);
    }

    private static Object toJSONValue(Object value) throws JSONException {
        if (value == null)
            return JSONObject.NULL;
        if (value instanceof ConvertsToJSON)
            return ((ConvertsToJSON) value).toJSONObject();
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value)
                array.put(toJSONValue(item));
            return array;
        }
        return value;
    }
}
