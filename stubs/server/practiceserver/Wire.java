// Stand-in for the practice web service, for tests and the start: the wire encodings the client
// and the service share (.NET dates, TransactionEntry JSON, Base64 of LZ4-block JSON blobs).
package practiceserver;

import org.apache.commons.compress.compressors.lz4.BlockLZ4CompressorInputStream;
import org.apache.commons.compress.compressors.lz4.BlockLZ4CompressorOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Wire {

    static final String OBJ_ANSWER = "1";
    static final String OBJ_ANSWER_GROUP = "2";
    static final String OBJ_CLIENT = "3";
    static final String OBJ_QUESTION_GROUP = "7";
    static final String OBJ_QUESTION = "8";

    static final int ACTION_INSERT = 1;
    static final int ACTION_UPDATE = 2;
    static final int ACTION_DELETE = 3;
    static final int ACTION_REFRESH = 4;

    private static final Pattern DOT_NET_DATE = Pattern.compile("^/Date\\((-?\\d+)([+-]\\d{4})?\\)/$");

    // Full key -> abbreviated key, so everything stored and sent in updates uses the short form
    // that the client's updateFromJSONString reads.
    private static final Map<String, String> ANSWER_KEYS = new HashMap<>();
    private static final Map<String, String> ANSWER_GROUP_KEYS = new HashMap<>();
    private static final Map<String, String> CLIENT_KEYS = new HashMap<>();

    static {
        String[] answer = {"comboSelection", "cS", "comment", "cm", "doubleNumber", "dN", "dateTime", "dT",
                "flag", "fg", "flagLabel", "fL", "number", "n", "thumbNailImage", "tI", "yesNo", "yN",
                "dataBlob", "dB", "question", "qn", "answerGroup", "aG"};
        for (int i = 0; i < answer.length; i += 2) ANSWER_KEYS.put(answer[i], answer[i + 1]);
        String[] group = {"active", "at", "name", "nm", "category", "cat", "parentAnswerGroup", "pAG",
                "questionGroup", "qG"};
        for (int i = 0; i < group.length; i += 2) ANSWER_GROUP_KEYS.put(group[i], group[i + 1]);
        String[] client = {"active", "at", "createdDate", "cD", "lastUpdated", "lU"};
        for (int i = 0; i < client.length; i += 2) CLIENT_KEYS.put(client[i], client[i + 1]);
    }

    static String dotNetDate(long epochMs) {
        return "/Date(" + epochMs + ")/";
    }

    /**
     * Reads "/Date(ms)/" and "/Date(ms+hhmm)/" (the offset only tells the writer's zone; ms is
     * already UTC). Returns null for anything else.
     */
    static Long parseDotNetDate(String s) {
        if (s == null) return null;
        Matcher m = DOT_NET_DATE.matcher(s.trim());
        if (!m.matches()) return null;
        return Long.parseLong(m.group(1));
    }

    static byte[] utf8(JSONObject o) {
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Base64 (no line breaks) of the LZ4 block of raw; the client decodes either form. */
    static String compressToBase64(byte[] raw) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (BlockLZ4CompressorOutputStream lz4 = new BlockLZ4CompressorOutputStream(out)) {
            lz4.write(raw);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * Undoes the client's blob: Android Base64.DEFAULT (line breaks every 76 chars) of an LZ4
     * block of the UTF-8 JSON. len is the uncompressed length the client reports.
     */
    static JSONObject decodeBlob(String blob, int len) throws IOException, JSONException {
        if (blob == null || blob.isEmpty()) throw new IOException("blob is empty");
        byte[] compressed = Base64.getMimeDecoder().decode(blob);
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(len, 16));
        try (BlockLZ4CompressorInputStream in = new BlockLZ4CompressorInputStream(new ByteArrayInputStream(compressed))) {
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        }
        if (len >= 0 && out.size() != len) {
            throw new IOException("blob decompressed to " + out.size() + " bytes, len says " + len);
        }
        return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
    }

    /** Returns the data object with full key names replaced by the abbreviated ones. */
    static JSONObject abbreviate(String objectName, JSONObject data) throws JSONException {
        Map<String, String> keys;
        if (OBJ_ANSWER.equals(objectName)) keys = ANSWER_KEYS;
        else if (OBJ_ANSWER_GROUP.equals(objectName)) keys = ANSWER_GROUP_KEYS;
        else if (OBJ_CLIENT.equals(objectName)) keys = CLIENT_KEYS;
        else return data;
        JSONObject result = new JSONObject();
        Iterator<String> it = data.keys();
        while (it.hasNext()) {
            String key = it.next();
            if (data.isNull(key)) continue;
            String shortKey = keys.containsKey(key) ? keys.get(key) : key;
            // The entry itself carries these; a copy in data would be stale after updates.
            if (key.equals("uniqueID") || (key.equals("clientID") && !OBJ_CLIENT.equals(objectName))) continue;
            result.put(shortKey, data.get(key));
        }
        // The client tells the short Clients form by "at"; a record without it would be read
        // with full names, and the short keys would be lost.
        if (OBJ_CLIENT.equals(objectName) && !result.has("at")) result.put("at", 1);
        return result;
    }

    /** One TransactionEntry as the client's JSONUtil.readTransactionEntry reads it. */
    static JSONObject entry(long uniqueID, String objectName, int actionType, long createdDate, long lastUpdated,
                            long byID, Long clientID, String details, String data) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("uniqueID", uniqueID);
        o.put("objectName", objectName);
        o.put("actionType", actionType);
        o.put("createdDate", dotNetDate(createdDate));
        o.put("lastUpdated", dotNetDate(lastUpdated));
        o.put("byID", byID);
        if (clientID != null) o.put("clientID", clientID.longValue());
        o.put("details", details == null ? "" : details);
        if (data != null) o.put("data", data);
        return o;
    }

    /** Builds a task GET reply: {"<op>Result": blob, "originalLen": n} plus any extra keys. */
    static JSONObject taskResult(String operation, JSONArray trans) throws IOException, JSONException {
        JSONObject wrapper = new JSONObject();
        wrapper.put("trans", trans);
        byte[] raw = utf8(wrapper);
        JSONObject reply = new JSONObject();
        reply.put(operation + "Result", compressToBase64(raw));
        reply.put("originalLen", raw.length);
        return reply;
    }

    static JSONObject errorReport(String message, String details) {
        try {
            JSONObject report = new JSONObject();
            report.put("ErrorMessage", message);
            report.put("ErrorDetails", details == null ? "" : details);
            JSONObject o = new JSONObject();
            o.put("errorReport", report);
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static Long optLong(JSONObject o, String key) {
        if (o == null || !o.has(key) || o.isNull(key)) return null;
        Object v = o.opt(key);
        if (v instanceof Number) return ((Number) v).longValue();
        try {
            return Long.parseLong(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String optString(JSONObject o, String key) {
        if (o == null || !o.has(key) || o.isNull(key)) return null;
        return o.opt(key).toString();
    }

    static Long optDate(JSONObject o, String key) {
        return parseDotNetDate(optString(o, key));
    }
}
