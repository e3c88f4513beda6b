// Stand-in for the practice web service, for tests and the start: fills the service's state from
// seed.json (practices, question definitions, practice answers, the standard document template,
// clients with their answers, providers) and makes the files it serves.
package practiceserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class SeedLoader {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final ServerState _state;
    private final long _now;
    private long _nextID = 100000;

    private SeedLoader(ServerState state, long now) {
        _state = state;
        _now = now;
    }

    static JSONObject readResource(String name) throws IOException, JSONException {
        try (InputStream in = SeedLoader.class.getResourceAsStream(name)) {
            if (in == null) throw new IOException("resource " + name + " not found next to " + SeedLoader.class.getName());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    /** Loads every practice of the seed; seeded clients were created "now". */
    static void load(ServerState state, JSONObject seed, long now) throws IOException, JSONException {
        SeedLoader loader = new SeedLoader(state, now);
        Set<String> payers = new LinkedHashSet<>();
        JSONArray practices = seed.getJSONArray("practices");
        for (int i = 0; i < practices.length(); i++) {
            loader.loadPractice(practices.getJSONObject(i), payers);
        }
        // One payers list per server: the client's URL for it names no practice.
        StringBuilder text = new StringBuilder();
        for (String payer : payers) text.append(payer).append('\n');
        state.putFile("payers.txt", text.toString().getBytes(StandardCharsets.UTF_8));
    }

    private long nextID() {
        while (_state.isUsedID(_nextID)) _nextID++;
        return _nextID++;
    }

    private void loadPractice(JSONObject seed, Set<String> payers) throws IOException, JSONException {
        long practiceID = seed.getLong("practiceID");
        ServerState.Practice practice = new ServerState.Practice(practiceID, seed.getString("name"),
                seed.optString("details", null), seed.optInt("serverNumber", 0));
        JSONArray addresses = seed.optJSONArray("ipAddresses");
        for (int i = 0; addresses != null && i < addresses.length(); i++) practice.ipAddresses.add(addresses.getString(i));
        JSONArray providers = seed.optJSONArray("providers");
        for (int i = 0; providers != null && i < providers.length(); i++) {
            JSONObject p = providers.getJSONObject(i);
            practice.providers.add(new ServerState.Provider(p.getLong("userID"), p.getString("name"),
                    chatSettings(p.optJSONObject("chatSettings")), p.optString("welcomeMessage", null)));
        }
        _state.addPractice(practice);
        JSONArray payerList = seed.optJSONArray("payers");
        for (int i = 0; payerList != null && i < payerList.length(); i++) payers.add(payerList.getString(i));

        Map<String, Long> groupIDs = new HashMap<>();
        JSONArray groups = seed.getJSONArray("questionGroups");
        for (int i = 0; i < groups.length(); i++) {
            loadQuestionGroup(practiceID, groups.getJSONObject(i), groupIDs);
        }
        JSONArray answerGroups = seed.optJSONArray("answerGroups");
        for (int i = 0; answerGroups != null && i < answerGroups.length(); i++) {
            loadAnswerGroup(practiceID, answerGroups.getJSONObject(i), null, null);
        }
        JSONArray templates = seed.optJSONArray("templates");
        for (int i = 0; templates != null && i < templates.length(); i++) {
            loadTemplate(practiceID, templates.getJSONObject(i));
        }
        JSONArray clients = seed.optJSONArray("clients");
        for (int i = 0; clients != null && i < clients.length(); i++) {
            loadClient(practiceID, clients.getJSONObject(i));
        }
    }

    /** Night-time hours are given as "HH:mm" and sent as times of day on 1 Jan 1970 (UTC). */
    private static JSONObject chatSettings(JSONObject seed) throws JSONException {
        if (seed == null) return null;
        JSONObject settings = new JSONObject(seed.toString());
        for (String key : new String[]{"NighttimeHoursFrom", "NighttimeHoursTo"}) {
            String time = Wire.optString(seed, key);
            if (time == null) continue;
            String[] parts = time.split(":");
            long ms = (Long.parseLong(parts[0]) * 60 + Long.parseLong(parts[1])) * 60 * 1000;
            settings.put(key, Wire.dotNetDate(ms));
        }
        return settings;
    }

    private static JSONObject copyWithout(JSONObject source, String... skipped) throws JSONException {
        JSONObject copy = new JSONObject();
        outer:
        for (String key : ServerState.keys(source)) {
            for (String s : skipped) {
                if (s.equals(key)) continue outer;
            }
            copy.put(key, source.get(key));
        }
        return copy;
    }

    private void loadQuestionGroup(long practiceID, JSONObject seed, Map<String, Long> groupIDs) throws JSONException {
        long groupID = seed.getLong("id");
        JSONObject data = copyWithout(seed, "id", "parent", "questions");
        if (!data.has("at")) data.put("at", 1);
        if (!data.has("isCL")) data.put("isCL", 0);
        String parent = Wire.optString(seed, "parent");
        if (parent != null) {
            Long parentID = groupIDs.get(parent);
            if (parentID == null) throw new JSONException("parent group '" + parent + "' must come first");
            data.put("pQG", parentID.longValue());
        }
        _state.putSeedObject(groupID, Wire.OBJ_QUESTION_GROUP, practiceID, null, data, _now);
        groupIDs.put(data.getString("gN"), groupID);
        JSONArray questions = seed.optJSONArray("questions");
        for (int i = 0; questions != null && i < questions.length(); i++) {
            JSONObject q = questions.getJSONObject(i);
            long questionID = q.has("id") ? q.getLong("id") : nextID();
            JSONObject qData = copyWithout(q, "id");
            qData.put("qG", groupID);
            if (!qData.has("sO")) qData.put("sO", (i + 1) * 10);
            if (!qData.has("at")) qData.put("at", 1);
            _state.putSeedObject(questionID, Wire.OBJ_QUESTION, practiceID, null, qData, _now);
        }
    }

    /**
     * An answer group of the named question group with its answers ({"q": question name, plus
     * the answer's abbreviated fields}) and child groups.
     */
    private long loadAnswerGroup(long practiceID, JSONObject seed, Long clientID, Long parentGroupID) throws JSONException {
        String groupName = seed.getString("group");
        ServerState.StoredObject group = _state.questionGroup(practiceID, groupName);
        if (group == null) throw new JSONException("no question group '" + groupName + "'");
        long groupID = seed.has("id") ? seed.getLong("id") : nextID();
        JSONObject data = new JSONObject();
        data.put("isNew", 0);
        data.put("at", 1);
        data.put("qG", group.uniqueID);
        if (parentGroupID != null) data.put("pAG", parentGroupID.longValue());
        if (seed.has("nm")) data.put("nm", seed.getString("nm"));
        if (seed.has("cat")) data.put("cat", seed.getString("cat"));
        _state.putSeedObject(groupID, Wire.OBJ_ANSWER_GROUP, practiceID, clientID, data, _now);
        JSONArray answers = seed.optJSONArray("answers");
        for (int i = 0; answers != null && i < answers.length(); i++) {
            loadAnswer(practiceID, groupName, groupID, clientID, answers.getJSONObject(i));
        }
        JSONArray children = seed.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            loadAnswerGroup(practiceID, children.getJSONObject(i), clientID, groupID);
        }
        return groupID;
    }

    private void loadAnswer(long practiceID, String groupName, long groupID, Long clientID, JSONObject seed) throws JSONException {
        String questionName = seed.getString("q");
        ServerState.StoredObject question = _state.question(practiceID, groupName, questionName);
        if (question == null) throw new JSONException("no question '" + questionName + "' in group '" + groupName + "'");
        long answerID = seed.has("id") ? seed.getLong("id") : nextID();
        JSONObject data = copyWithout(seed, "id", "q");
        if (data.has("dT")) data.put("dT", seedDate(data.getString("dT")));
        data.put("qn", question.uniqueID);
        data.put("aG", groupID);
        _state.putSeedObject(answerID, Wire.OBJ_ANSWER, practiceID, clientID, data, _now);
    }

    /** "now", "now+Nd" or "now-Nd" as a .NET date, so seeded dates stay current. */
    private String seedDate(String value) {
        String v = value.trim();
        if (!v.startsWith("now")) return v;
        long ms = _now;
        if (v.length() > 3) {
            int days = Integer.parseInt(v.substring(3, v.length() - 1).replace("+", ""));
            ms += days * DAY_MS;
        }
        return Wire.dotNetDate(ms);
    }

    /**
     * The standard document template: a Document Templates answer group whose answers give the
     * file name, size, category, the PDF and thumbnail URLs, and one "fields" answer per input
     * (number = field type, comment = rectangle).
     */
    private void loadTemplate(long practiceID, JSONObject seed) throws IOException, JSONException {
        String title = seed.getString("title");
        List<String> lines = new ArrayList<>();
        JSONArray text = seed.getJSONArray("text");
        for (int i = 0; i < text.length(); i++) lines.add(text.getString(i));
        List<TemplateFiles.Field> fields = new ArrayList<>();
        JSONArray fieldSeeds = seed.getJSONArray("fields");
        for (int i = 0; i < fieldSeeds.length(); i++) {
            JSONObject f = fieldSeeds.getJSONObject(i);
            fields.add(new TemplateFiles.Field(f.getInt("type"), f.getString("label"), (float) f.getDouble("x"),
                    (float) f.getDouble("top"), (float) f.getDouble("width"), (float) f.getDouble("height")));
        }
        byte[] pdf = TemplateFiles.pdf(title, lines, fields);
        byte[] png = TemplateFiles.thumbnail(title, lines, fields);
        String pdfFile = seed.getString("pdfFile");
        String thumbnailFile = seed.getString("thumbnailFile");
        _state.putFile(pdfFile, pdf);
        _state.putFile(thumbnailFile, png);

        JSONArray answers = new JSONArray();
        answers.put(answer("fileName", "cm", seed.getString("fileName")));
        answers.put(answer("documentGroup", "cm", seed.getString("documentGroup")));
        answers.put(answer("isStandard", "yN", 1));
        answers.put(answer("isLocked", "yN", 0));
        answers.put(answer("fileSize", "n", pdf.length));
        answers.put(answer("document category", "cS", seed.getString("documentCategory")));
        answers.put(answer("pdfThumbNail", "tI", _state.filesBaseURL() + thumbnailFile));
        answers.put(answer("pdfData", "dB", _state.filesBaseURL() + pdfFile));
        for (TemplateFiles.Field f : fields) {
            JSONObject field = answer("fields", "cm", f.rectangle());
            field.put("n", f.type);
            answers.put(field);
        }
        JSONObject group = new JSONObject();
        group.put("id", seed.getLong("answerGroupID"));
        group.put("group", "Document Templates");
        group.put("nm", seed.optString("name", "Standard Documents"));
        group.put("cat", seed.optString("category", "All Clients"));
        group.put("answers", answers);
        loadAnswerGroup(practiceID, group, null, null);
    }

    private static JSONObject answer(String question, String key, Object value) throws JSONException {
        JSONObject a = new JSONObject();
        a.put("q", question);
        a.put(key, value);
        return a;
    }

    /**
     * A client: its Clients record, its Users group and the groups under it. The login comes
     * from its own e-mail/password answers, as for clients who sign up through the app.
     */
    private void loadClient(long practiceID, JSONObject seed) throws JSONException {
        long clientID = seed.getLong("id");
        long userGroupID = seed.getLong("userGroupID");
        JSONObject data = new JSONObject();
        data.put("at", 1);
        data.put("user", userGroupID);
        data.put("cD", Wire.dotNetDate(_now));
        data.put("clientType", seed.getInt("clientType"));
        data.put("isPregnant", seed.optInt("isPregnant", 0));
        for (String key : new String[]{"firstName", "lastName", "middleName", "preferredName", "recordNumber"}) {
            if (seed.has(key)) data.put(key, seed.getString(key));
        }
        if (seed.has("estimatedDueDate")) data.put("estimatedDueDate", seedDate(seed.getString("estimatedDueDate")));
        _state.putSeedObject(clientID, Wire.OBJ_CLIENT, practiceID, clientID, data, _now);

        JSONObject user = new JSONObject();
        user.put("id", userGroupID);
        user.put("group", "Users");
        user.put("children", seed.getJSONArray("groups"));
        loadAnswerGroup(practiceID, user, clientID, null);
        _state.finishSeedClient(clientID, _now);
    }
}
