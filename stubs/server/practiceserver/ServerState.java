// Stand-in for the practice web service, for tests and the start: everything the service keeps
// (practices, accounts, sessions, the object store, the change log, files, chat, tokens, logs and
// the outbox), in memory, with the work each operation does on it.
package practiceserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public final class ServerState {

    private static final Logger LOG = Logger.getLogger(ServerState.class.getName());

    /** Sessions live 24 h from their last use; the client assumes 2 h from login. */
    public static final long SESSION_LIFETIME_MS = 24L * 60 * 60 * 1000;
    private static final long RESET_CODE_LIFETIME_MS = 30L * 60 * 1000;

    // ---------------------------------------------------------------------------------------
    // What is kept

    public static final class Provider {
        public final long userID;
        public final String name;
        /** ChatSettings as sent by GetProviderChatSettings. */
        public final JSONObject chatSettings;
        public final String welcomeMessage;

        Provider(long userID, String name, JSONObject chatSettings, String welcomeMessage) {
            this.userID = userID;
            this.name = name;
            this.chatSettings = chatSettings;
            this.welcomeMessage = welcomeMessage;
        }
    }

    public static final class Practice {
        public final long practiceID;
        public final String name;
        public final String details;
        public final int serverNumber;
        /** Addresses of the practice's office network, for "get practice name". */
        public final List<String> ipAddresses = new ArrayList<>();
        public final List<Provider> providers = new ArrayList<>();

        Practice(long practiceID, String name, String details, int serverNumber) {
            this.practiceID = practiceID;
            this.name = name;
            this.details = details;
            this.serverNumber = serverNumber;
        }
    }

    public static final class Account {
        public final long practiceID;
        public String email;
        public String password;
        public long clientID;

        Account(long practiceID, String email, String password, long clientID) {
            this.practiceID = practiceID;
            this.email = email;
            this.password = password;
            this.clientID = clientID;
        }
    }

    public static final class Session {
        public final String token;
        public final long practiceID;
        /** null for a new client until its submission creates the client. */
        public Long clientID;
        public final String deviceID;
        public long expires;
        /** The cursor the last GetTransactions of this session returned. */
        public Long lastGetCursor;
        final Set<Long> deliveredMessages = new HashSet<>();
        final Set<Long> deliveredReceipts = new HashSet<>();

        Session(String token, long practiceID, Long clientID, String deviceID, long now) {
            this.token = token;
            this.practiceID = practiceID;
            this.clientID = clientID;
            this.deviceID = deviceID;
            this.expires = now + SESSION_LIFETIME_MS;
        }
    }

    /** One QuestionGroup, Question, AnswerGroup, Answer or Clients record. */
    public static final class StoredObject {
        public final long uniqueID;
        public final String objectName;
        public final long practiceID;
        /** The owning client; null for practice data. */
        public final Long clientID;
        /** The object's data in the abbreviated keys the client reads in inserts and updates. */
        public JSONObject data;
        public long createdDate;
        public long lastUpdated;
        public long byID;
        public String details;

        StoredObject(long uniqueID, String objectName, long practiceID, Long clientID, JSONObject data, long createdDate) {
            this.uniqueID = uniqueID;
            this.objectName = objectName;
            this.practiceID = practiceID;
            this.clientID = clientID;
            this.data = data;
            this.createdDate = createdDate;
            this.lastUpdated = createdDate;
        }
    }

    /** One entry of the change log that GetTransactions reads. */
    public static final class Change {
        public final long seq;
        public final String objectName;
        public final long uniqueID;
        public final int actionType;
        public final String data;
        public final Long clientID;
        public final long practiceID;
        public final long createdDate;
        public final long lastUpdated;
        public final long byID;
        public final String details;
        /** Session token the change came from; null for changes made on the practice side. */
        public final String origin;
        /** Provider Users groups and their answers are never shipped to clients. */
        final boolean hiddenFromClients;

        Change(long seq, StoredObject o, int actionType, String origin, boolean hiddenFromClients) {
            this.seq = seq;
            this.objectName = o.objectName;
            this.uniqueID = o.uniqueID;
            this.actionType = actionType;
            this.data = o.data.toString();
            this.clientID = o.clientID;
            this.practiceID = o.practiceID;
            this.createdDate = o.createdDate;
            this.lastUpdated = o.lastUpdated;
            this.byID = o.byID;
            this.details = o.details;
            this.origin = origin;
            this.hiddenFromClients = hiddenFromClients;
        }
    }

    public static final class ChatMessage {
        public final long uniqueID;
        public final long clientID;
        public final boolean fromClient;
        public final Long senderID;
        public final String senderName;
        public final String text;
        public final String urgency;
        public final Long flags;
        public final long dateSendWasPressed;
        public Long dateReceivedByServer;
        public Long dateReadByRecipient;

        ChatMessage(long uniqueID, long clientID, boolean fromClient, Long senderID, String senderName,
                    String text, String urgency, Long flags, long dateSendWasPressed) {
            this.uniqueID = uniqueID;
            this.clientID = clientID;
            this.fromClient = fromClient;
            this.senderID = senderID;
            this.senderName = senderName;
            this.text = text;
            this.urgency = urgency;
            this.flags = flags;
            this.dateSendWasPressed = dateSendWasPressed;
        }
    }

    public static final class StoredFile {
        public final byte[] bytes;

        StoredFile(byte[] bytes) {
            this.bytes = bytes;
        }
    }

    /** A mail the service sent: support reports (SendEmail2) and password-reset codes. */
    public static final class Email {
        public final String to;
        public final String subject;
        /** The reset code for reset mails, else null. */
        public final String resetCode;

        Email(String to, String subject, String resetCode) {
            this.to = to;
            this.subject = subject;
            this.resetCode = resetCode;
        }
    }

    /** An uploaded log record: a transaction-log entry ("L" batches) or an MLog. */
    public static final class LogRecord {
        public final String kind;
        public final JSONObject content;

        LogRecord(String kind, JSONObject content) {
            this.kind = kind;
            this.content = content;
        }
    }

    private static final class ResetRequest {
        final String code;
        final long expires;

        ResetRequest(String code, long expires) {
            this.code = code;
            this.expires = expires;
        }
    }

    /** A failure the HTTP layer answers with the given status and JSON body. */
    static final class ServiceException extends RuntimeException {
        final int status;
        final JSONObject body;

        ServiceException(int status, String message) {
            super(message);
            this.status = status;
            this.body = Wire.errorReport(message, "");
        }
    }

    /**
     * 440 (Login Time-out) rather than 401: the client posts in fixed-length streaming mode, and
     * the JDK's HttpURLConnection answers a 401 there with HttpRetryException and no error
     * stream, so the client would never read "Session has expired".
     */
    static ServiceException sessionExpired() {
        return new ServiceException(440, "Session has expired");
    }

    private final SecureRandom _random = new SecureRandom();
    private final Map<Long, Practice> _practices = new LinkedHashMap<>();
    private final Map<String, Account> _accounts = new LinkedHashMap<>();
    private final Map<String, Session> _sessions = new LinkedHashMap<>();
    private final Map<Long, StoredObject> _objects = new LinkedHashMap<>();
    private final List<Change> _changes = new ArrayList<>();
    private long _sequence = 0;
    private final Map<Long, ChatMessage> _chat = new LinkedHashMap<>();
    private final Map<String, StoredFile> _files = new LinkedHashMap<>();
    private final Map<String, String> _assets = new HashMap<>();
    private final Map<Long, List<String>> _firebaseTokens = new LinkedHashMap<>();
    private final List<LogRecord> _logs = new ArrayList<>();
    private final List<Email> _outbox = new ArrayList<>();
    private final Map<String, ResetRequest> _resets = new HashMap<>();
    /** The cursor of each device's last GetTransactions, for uploads from a renewed session. */
    private final Map<String, Long> _deviceCursors = new HashMap<>();
    /** Which device's new-client session created a client, so a resent submission is accepted. */
    private final Map<Long, String> _submittingDevice = new HashMap<>();
    private final String _filesBaseURL;

    ServerState(String filesBaseURL) {
        _filesBaseURL = filesBaseURL;
    }

    String filesBaseURL() {
        return _filesBaseURL;
    }

    // ---------------------------------------------------------------------------------------
    // Seeding (used by SeedLoader)

    synchronized void addPractice(Practice practice) {
        _practices.put(practice.practiceID, practice);
    }

    synchronized StoredObject putSeedObject(long uniqueID, String objectName, long practiceID, Long clientID,
                                            JSONObject data, long createdDate) {
        if (_objects.containsKey(uniqueID)) {
            throw new IllegalStateException("seed uniqueID " + uniqueID + " used twice");
        }
        StoredObject o = new StoredObject(uniqueID, objectName, practiceID, clientID, data, createdDate);
        o.details = describe(o);
        _objects.put(uniqueID, o);
        return o;
    }

    synchronized boolean isUsedID(long uniqueID) {
        return _objects.containsKey(uniqueID) || _chat.containsKey(uniqueID);
    }

    /** Makes the login accounts of seeded clients from their e-mail/password answers. */
    synchronized void finishSeedClient(long clientID, long now) {
        syncAccount(clientID);
        sendWelcomeMessages(clientID, now);
    }

    // ---------------------------------------------------------------------------------------
    // Lookups

    synchronized Practice practiceByName(String name) {
        if (name == null) return null;
        String wanted = name.trim();
        for (Practice p : _practices.values()) {
            if (p.name.equalsIgnoreCase(wanted)) return p;
        }
        return null;
    }

    synchronized Practice practice(long practiceID) {
        return _practices.get(practiceID);
    }

    synchronized StoredObject object(long uniqueID) {
        return _objects.get(uniqueID);
    }

    synchronized List<StoredObject> objects() {
        return new ArrayList<>(_objects.values());
    }

    synchronized StoredObject questionGroup(long practiceID, String groupName) {
        for (StoredObject o : _objects.values()) {
            if (o.practiceID == practiceID && Wire.OBJ_QUESTION_GROUP.equals(o.objectName)
                    && groupName.equals(o.data.optString("gN"))) {
                return o;
            }
        }
        return null;
    }

    synchronized StoredObject question(long practiceID, String groupName, String questionName) {
        StoredObject group = questionGroup(practiceID, groupName);
        if (group == null) return null;
        for (StoredObject o : _objects.values()) {
            if (Wire.OBJ_QUESTION.equals(o.objectName) && o.data.optLong("qG") == group.uniqueID
                    && questionName.equals(o.data.optString("qN"))) {
                return o;
            }
        }
        return null;
    }

    /** Group name of an AnswerGroup (through its QuestionGroup), or null. */
    private String groupNameOf(StoredObject answerGroup) {
        StoredObject qg = _objects.get(answerGroup.data.optLong("qG"));
        return qg == null ? null : qg.data.optString("gN", null);
    }

    private String questionNameOf(StoredObject answer) {
        StoredObject q = _objects.get(answer.data.optLong("qn"));
        return q == null ? null : q.data.optString("qN", null);
    }

    private List<StoredObject> answersOf(long answerGroupID) {
        List<StoredObject> result = new ArrayList<>();
        for (StoredObject o : _objects.values()) {
            if (Wire.OBJ_ANSWER.equals(o.objectName) && o.data.optLong("aG") == answerGroupID) result.add(o);
        }
        return result;
    }

    private String describe(StoredObject o) {
        if (Wire.OBJ_ANSWER.equals(o.objectName)) {
            StoredObject ag = _objects.get(o.data.optLong("aG"));
            return (ag == null ? "(null)" : String.valueOf(groupNameOf(ag))) + "-" + questionNameOf(o);
        } else if (Wire.OBJ_ANSWER_GROUP.equals(o.objectName)) {
            return groupNameOf(o) + "-" + o.data.optString("nm", "(null)");
        } else if (Wire.OBJ_CLIENT.equals(o.objectName)) {
            return o.data.optString("firstName", "(null)") + "-" + o.data.optString("lastName", "(null)");
        } else if (Wire.OBJ_QUESTION_GROUP.equals(o.objectName)) {
            return o.data.optString("gN", "(null)");
        } else {
            return o.data.optString("qN", "(null)");
        }
    }

    /** Provider "Users" groups (practice level) and their answers stay on the practice side. */
    private boolean isHiddenFromClients(StoredObject o) {
        if (o.clientID != null) return false;
        StoredObject ag = null;
        if (Wire.OBJ_ANSWER_GROUP.equals(o.objectName)) ag = o;
        else if (Wire.OBJ_ANSWER.equals(o.objectName)) ag = _objects.get(o.data.optLong("aG"));
        return ag != null && "Users".equals(groupNameOf(ag));
    }

    private boolean isPracticeChatDisabled(long practiceID) {
        StoredObject q = question(practiceID, "Practice", "disable chat feature");
        if (q == null) return false;
        for (StoredObject o : _objects.values()) {
            if (Wire.OBJ_ANSWER.equals(o.objectName) && o.clientID == null && o.data.optLong("qn") == q.uniqueID
                    && o.data.optInt("yN", 0) != 0) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Sessions and logins

    private String newToken() {
        byte[] bytes = new byte[24];
        _random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format(Locale.US, "%02x", b));
        return sb.toString();
    }

    /** The live session for token; expired and unknown tokens answer "Session has expired". */
    synchronized Session requireSession(String token) {
        Session s = token == null ? null : _sessions.get(token);
        long now = System.currentTimeMillis();
        if (s == null || s.expires < now) throw sessionExpired();
        s.expires = now + SESSION_LIFETIME_MS;
        return s;
    }

    synchronized Session sessionOrNull(String token) {
        return token == null ? null : _sessions.get(token);
    }

    private static String accountKey(long practiceID, String email) {
        return practiceID + "|" + email.trim().toLowerCase(Locale.US);
    }

    synchronized Account account(long practiceID, String email) {
        return email == null ? null : _accounts.get(accountKey(practiceID, email));
    }

    private Account accountForClient(long clientID) {
        for (Account a : _accounts.values()) {
            if (a.clientID == clientID) return a;
        }
        return null;
    }

    /** LoginClient3: a session for the client whose login matches, or null. */
    synchronized Session loginClient(Practice practice, String email, String password, String deviceID) {
        Account account = account(practice.practiceID, email);
        if (account == null || password == null || !password.equals(account.password)) return null;
        if (_objects.get(account.clientID) == null) return null;
        Session s = new Session(newToken(), practice.practiceID, account.clientID, deviceID, System.currentTimeMillis());
        _sessions.put(s.token, s);
        return s;
    }

    /** LoginNewClient3: a practice-scoped session without a client. */
    synchronized Session loginNewClient(Practice practice, String deviceID) {
        Session s = new Session(newToken(), practice.practiceID, null, deviceID, System.currentTimeMillis());
        _sessions.put(s.token, s);
        return s;
    }

    synchronized List<Session> sessions() {
        return new ArrayList<>(_sessions.values());
    }

    // ---------------------------------------------------------------------------------------
    // Full loads

    private JSONObject toEntry(StoredObject o, int actionType) throws JSONException {
        Long entryClientID = Wire.OBJ_ANSWER.equals(o.objectName) || Wire.OBJ_ANSWER_GROUP.equals(o.objectName) ? o.clientID : null;
        return Wire.entry(o.uniqueID, o.objectName, actionType, o.createdDate, o.lastUpdated, o.byID, entryClientID,
                o.details, o.data.toString());
    }

    /** GetQuestionObjects: question groups, questions, practice answer groups and their answers. */
    synchronized JSONArray questionObjects(Session s) throws JSONException {
        JSONArray trans = new JSONArray();
        String[] order = {Wire.OBJ_QUESTION_GROUP, Wire.OBJ_QUESTION, Wire.OBJ_ANSWER_GROUP, Wire.OBJ_ANSWER};
        for (String objectName : order) {
            for (StoredObject o : _objects.values()) {
                if (o.practiceID == s.practiceID && o.objectName.equals(objectName) && o.clientID == null
                        && !isHiddenFromClients(o)) {
                    trans.put(toEntry(o, Wire.ACTION_INSERT));
                }
            }
        }
        return trans;
    }

    /** GetClientData: the Clients record, then the client's answer groups and answers. */
    synchronized JSONArray clientData(Session s, long clientID) throws JSONException {
        if (s.clientID == null || s.clientID != clientID) {
            throw new ServiceException(403, "Client " + clientID + " is not the client of this session");
        }
        StoredObject client = _objects.get(clientID);
        if (client == null) throw new ServiceException(404, "Client " + clientID + " not found");
        JSONArray trans = new JSONArray();
        trans.put(toEntry(client, Wire.ACTION_INSERT));
        for (String objectName : new String[]{Wire.OBJ_ANSWER_GROUP, Wire.OBJ_ANSWER}) {
            for (StoredObject o : _objects.values()) {
                if (o.objectName.equals(objectName) && o.clientID != null && o.clientID == clientID) {
                    trans.put(toEntry(o, Wire.ACTION_INSERT));
                }
            }
        }
        return trans;
    }

    /**
     * GetTransactions: changes after cursor that this session may see (practice data and its own
     * client's data), except its own. Sets the session's cursor to the returned one.
     */
    synchronized JSONArray transactionsSince(Session s, long cursor) throws JSONException {
        JSONArray trans = new JSONArray();
        for (Change c : _changes) {
            if (c.seq <= cursor || c.practiceID != s.practiceID || s.token.equals(c.origin)) continue;
            boolean visible = c.clientID == null ? !c.hiddenFromClients : (s.clientID != null && c.clientID.longValue() == s.clientID);
            if (!visible) continue;
            Long entryClientID = Wire.OBJ_ANSWER.equals(c.objectName) || Wire.OBJ_ANSWER_GROUP.equals(c.objectName) ? c.clientID : null;
            trans.put(Wire.entry(c.uniqueID, c.objectName, c.actionType, c.createdDate, c.lastUpdated, c.byID,
                    entryClientID, c.details, c.data));
        }
        s.lastGetCursor = _sequence;
        if (s.deviceID != null) _deviceCursors.put(s.deviceID, _sequence);
        return trans;
    }

    private void logChange(StoredObject o, int actionType, String origin) {
        _sequence++;
        _changes.add(new Change(_sequence, o, actionType, origin, isHiddenFromClients(o)));
    }

    // ---------------------------------------------------------------------------------------
    // ReceiveTransactions2C

    private static boolean isDataEntry(JSONObject entry) {
        String objectName = entry.optString("objectName");
        return Wire.OBJ_ANSWER.equals(objectName) || Wire.OBJ_ANSWER_GROUP.equals(objectName)
                || Wire.OBJ_CLIENT.equals(objectName) || Wire.OBJ_QUESTION_GROUP.equals(objectName)
                || Wire.OBJ_QUESTION.equals(objectName);
    }

    /**
     * Applies the data entries of an uploaded batch in order and stores the rest as log records.
     * Data needs a live session; a log-only batch is kept even from an expired one (devices replay
     * queued logs long after). Returns the cursor the client stores as its next GetTransactions
     * start: the one its last GetTransactions returned, so changes made by others between that
     * GET and this upload are still fetched.
     */
    synchronized long receiveTransactions(String token, JSONArray trans) throws JSONException {
        boolean hasData = false;
        for (int i = 0; i < trans.length(); i++) {
            if (isDataEntry(trans.getJSONObject(i))) hasData = true;
        }
        Session s = hasData ? requireSession(token) : sessionOrNull(token);
        long now = System.currentTimeMillis();
        if (hasData) {
            bindSubmittedClient(s, trans);
        }
        Set<Long> touched = new HashSet<>();
        Set<Long> created = new HashSet<>();
        for (int i = 0; i < trans.length(); i++) {
            JSONObject entry = trans.getJSONObject(i);
            if (isDataEntry(entry)) {
                applyClientEntry(s, entry, touched, created, now);
            } else {
                _logs.add(new LogRecord("transaction log", entry));
            }
        }
        for (Long clientID : touched) {
            if (_objects.containsKey(clientID)) syncAccount(clientID);
        }
        for (Long clientID : created) {
            if (_objects.containsKey(clientID)) sendWelcomeMessages(clientID, now);
        }
        if (s != null && s.lastGetCursor != null) return s.lastGetCursor;
        // A session renewed between the GET and this upload has no cursor of its own yet.
        Long deviceCursor = s == null || s.deviceID == null ? null : _deviceCursors.get(s.deviceID);
        return deviceCursor != null ? deviceCursor : _sequence;
    }

    /**
     * A new client's submission inserts its Clients record (with the client's own id) together
     * with its groups and answers, in any order; the session then belongs to that client.
     */
    private void bindSubmittedClient(Session s, JSONArray trans) throws JSONException {
        if (s.clientID != null) return;
        for (int i = 0; i < trans.length(); i++) {
            JSONObject entry = trans.getJSONObject(i);
            if (Wire.OBJ_CLIENT.equals(entry.optString("objectName")) && entry.optInt("actionType") == Wire.ACTION_INSERT) {
                long clientID = entry.getLong("uniqueID");
                StoredObject existing = _objects.get(clientID);
                String creator = _submittingDevice.get(clientID);
                if (existing == null || (creator != null && creator.equals(s.deviceID))) {
                    s.clientID = clientID;
                    _submittingDevice.put(clientID, s.deviceID);
                    LOG.info("new client " + clientID + " submitted through session " + s.token);
                } else {
                    LOG.warning("submission for existing client " + clientID + " from another device ignored");
                }
                return;
            }
        }
    }

    private void applyClientEntry(Session s, JSONObject entry, Set<Long> touched, Set<Long> created, long now)
            throws JSONException {
        String objectName = entry.getString("objectName");
        int action = entry.optInt("actionType");
        long id = entry.getLong("uniqueID");
        if (Wire.OBJ_QUESTION_GROUP.equals(objectName) || Wire.OBJ_QUESTION.equals(objectName)) {
            // Question definitions are edited on the practice side only.
            LOG.warning("client change to question definition " + id + " ignored");
            return;
        }
        StoredObject existing = _objects.get(id);
        if (existing != null && existing.practiceID != s.practiceID) {
            LOG.warning("change to object " + id + " of another practice ignored");
            return;
        }
        JSONObject data = null;
        String dataText = Wire.optString(entry, "data");
        if (dataText != null && !dataText.isEmpty()) data = Wire.abbreviate(objectName, new JSONObject(dataText));
        Long owner = ownerOf(objectName, id, existing, Wire.optLong(entry, "clientID"), data);
        if (owner == null || s.clientID == null || owner.longValue() != s.clientID) {
            LOG.warning("change to " + objectName + " " + id + " owned by " + owner + " ignored for session client " + s.clientID);
            return;
        }
        long byID = entry.optLong("byID", 0);
        Long entryDate = Wire.optDate(entry, "createdDate");
        if (action == Wire.ACTION_REFRESH) {
            if (existing != null && Wire.OBJ_CLIENT.equals(objectName)) existing.lastUpdated = now;
            return;
        }
        if (action == Wire.ACTION_DELETE) {
            if (existing == null) return;
            _objects.remove(id);
            existing.lastUpdated = now;
            existing.byID = byID;
            logChange(existing, Wire.ACTION_DELETE, s.token);
            if (Wire.OBJ_CLIENT.equals(objectName)) {
                Account account = accountForClient(id);
                if (account != null) _accounts.remove(accountKey(account.practiceID, account.email));
            } else {
                touched.add(owner);
            }
            return;
        }
        if (action != Wire.ACTION_INSERT && action != Wire.ACTION_UPDATE) {
            LOG.warning("entry " + id + " with actionType " + action + " ignored");
            return;
        }
        if (data == null) {
            LOG.warning("entry " + id + " without data ignored");
            return;
        }
        String problem = checkData(s.practiceID, objectName, data, existing == null);
        if (problem != null) {
            LOG.warning("entry " + id + " ignored: " + problem);
            return;
        }
        String details = Wire.optString(entry, "details");
        if (existing != null) {
            existing.data = data;
            existing.lastUpdated = now;
            existing.byID = byID;
            if (Wire.OBJ_CLIENT.equals(objectName) && Wire.optDate(data, "cD") != null) {
                existing.createdDate = Wire.optDate(data, "cD");
            }
            existing.details = details != null ? details : describe(existing);
            logChange(existing, Wire.ACTION_UPDATE, s.token);
        } else {
            long createdDate = entryDate != null ? entryDate : now;
            if (Wire.OBJ_CLIENT.equals(objectName) && Wire.optDate(data, "cD") != null) {
                createdDate = Wire.optDate(data, "cD");
            }
            StoredObject o = new StoredObject(id, objectName, s.practiceID, owner, data, createdDate);
            o.lastUpdated = now;
            o.byID = byID;
            _objects.put(id, o);
            o.details = details != null ? details : describe(o);
            logChange(o, Wire.ACTION_INSERT, s.token);
            if (Wire.OBJ_CLIENT.equals(objectName)) created.add(id);
        }
        touched.add(owner);
    }

    /** The client an object belongs to: itself for Clients, else from the entry or its parent. */
    private Long ownerOf(String objectName, long id, StoredObject existing, Long entryClientID, JSONObject data) {
        if (Wire.OBJ_CLIENT.equals(objectName)) return id;
        if (existing != null) return existing.clientID;
        if (entryClientID != null) return entryClientID;
        if (data == null) return null;
        String parentKey = Wire.OBJ_ANSWER.equals(objectName) ? "aG" : "pAG";
        StoredObject parent = data.has(parentKey) ? _objects.get(data.optLong(parentKey)) : null;
        return parent == null ? null : parent.clientID;
    }

    /** The rules the client relies on when it loads these objects. */
    private String checkData(long practiceID, String objectName, JSONObject data, boolean isNew) {
        if (Wire.OBJ_ANSWER_GROUP.equals(objectName)) {
            StoredObject qg = data.has("qG") ? _objects.get(data.optLong("qG")) : null;
            if (qg == null || !Wire.OBJ_QUESTION_GROUP.equals(qg.objectName) || qg.practiceID != practiceID) {
                return "answer group without a known question group";
            }
        } else if (Wire.OBJ_ANSWER.equals(objectName)) {
            StoredObject q = data.has("qn") ? _objects.get(data.optLong("qn")) : null;
            if (q == null || !Wire.OBJ_QUESTION.equals(q.objectName) || q.practiceID != practiceID) {
                return "answer without a known question";
            }
            if (!data.has("aG")) return "answer without an answer group";
        } else if (Wire.OBJ_CLIENT.equals(objectName) && isNew) {
            if (!data.has("user") || !data.has("clientType")) return "client without user or clientType";
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Changes made on the practice side (tests: "another session")

    /**
     * Applies a change as a provider would on the practice side: no owner check, and every client
     * session of the practice (and clientID's sessions for client data) fetches it.
     */
    synchronized StoredObject applyPracticeChange(long practiceID, String objectName, int actionType, long uniqueID,
                                                  Long clientID, JSONObject data, long byID) throws JSONException {
        long now = System.currentTimeMillis();
        StoredObject existing = _objects.get(uniqueID);
        if (actionType == Wire.ACTION_DELETE) {
            if (existing == null) return null;
            _objects.remove(uniqueID);
            existing.lastUpdated = now;
            existing.byID = byID;
            logChange(existing, Wire.ACTION_DELETE, null);
            return existing;
        }
        JSONObject abbreviated = Wire.abbreviate(objectName, data);
        String problem = checkData(practiceID, objectName, abbreviated, existing == null);
        if (problem != null) throw new IllegalArgumentException(problem);
        StoredObject o;
        if (existing != null) {
            existing.data = abbreviated;
            existing.lastUpdated = now;
            existing.byID = byID;
            existing.details = describe(existing);
            logChange(existing, Wire.ACTION_UPDATE, null);
            o = existing;
        } else {
            Long owner = clientID != null && !Wire.OBJ_CLIENT.equals(objectName) ? clientID
                    : ownerOf(objectName, uniqueID, null, null, abbreviated);
            o = new StoredObject(uniqueID, objectName, practiceID, owner, abbreviated, now);
            o.byID = byID;
            _objects.put(uniqueID, o);
            o.details = describe(o);
            logChange(o, Wire.ACTION_INSERT, null);
        }
        if (o.clientID != null && _objects.containsKey(o.clientID)) syncAccount(o.clientID);
        return o;
    }

    /** The answer group of groupName under the client's user group (or anywhere in the client). */
    synchronized StoredObject clientAnswerGroup(long clientID, String groupName) {
        for (StoredObject o : _objects.values()) {
            if (Wire.OBJ_ANSWER_GROUP.equals(o.objectName) && o.clientID != null && o.clientID == clientID
                    && groupName.equals(groupNameOf(o))) {
                return o;
            }
        }
        return null;
    }

    synchronized StoredObject answer(long answerGroupID, long questionID) {
        for (StoredObject a : answersOf(answerGroupID)) {
            if (a.data.optLong("qn") == questionID) return a;
        }
        return null;
    }

    synchronized long newUniqueID() {
        long id;
        do {
            id = (System.currentTimeMillis() * 1000 + _random.nextInt(1000)) & 0xfffffffffffffL;
        } while (id == 0 || isUsedID(id));
        return id;
    }

    // ---------------------------------------------------------------------------------------
    // Accounts follow the client's own e-mail and password answers

    /**
     * Points the client's login at its e-mail/password answers. The basic group ("Client Core…", "Basic Lactation")
     * wins over other groups, the same answers the client reads for its auto-login. A newer
     * client that registers an e-mail already in use takes the login over.
     */
    private void syncAccount(long clientID) {
        StoredObject client = _objects.get(clientID);
        if (client == null) return;
        String email = null;
        String password = null;
        int emailRank = Integer.MAX_VALUE;
        int passwordRank = Integer.MAX_VALUE;
        for (StoredObject ag : _objects.values()) {
            if (!Wire.OBJ_ANSWER_GROUP.equals(ag.objectName) || ag.clientID == null || ag.clientID != clientID) continue;
            String groupName = groupNameOf(ag);
            int rank = groupName != null && (groupName.startsWith("Client Core") || groupName.equals("Basic Lactation")) ? 0 : 1;
            for (StoredObject a : answersOf(ag.uniqueID)) {
                String name = questionNameOf(a);
                String comment = a.data.optString("cm", "");
                if (comment.trim().isEmpty()) continue;
                if ("email".equals(name) && rank < emailRank) {
                    email = comment.trim();
                    emailRank = rank;
                } else if ("password".equals(name) && rank < passwordRank) {
                    password = comment;
                    passwordRank = rank;
                }
            }
        }
        if (email == null) return;
        Account current = accountForClient(clientID);
        if (current != null && !current.email.equalsIgnoreCase(email)) {
            _accounts.remove(accountKey(current.practiceID, current.email));
        }
        String key = accountKey(client.practiceID, email);
        Account account = _accounts.get(key);
        if (account == null) {
            if (password == null && current == null) return;
            account = new Account(client.practiceID, email, password != null ? password : current.password, clientID);
            _accounts.put(key, account);
        } else {
            if (account.clientID != clientID) {
                LOG.info("login " + email + " moves from client " + account.clientID + " to newer client " + clientID);
            }
            account.clientID = clientID;
            account.email = email;
            if (password != null) account.password = password;
        }
    }

    // ---------------------------------------------------------------------------------------
    // PerformAction: password reset

    synchronized String requestPasswordReset(String practiceName, String email) {
        Practice practice = practiceByName(practiceName);
        if (practice == null) return "Failure_-_Practice '" + practiceName + "' was not found";
        Account account = account(practice.practiceID, email);
        if (account == null) return "Failure_-_No client with the e-mail address " + email + " was found at " + practice.name;
        String code = String.format(Locale.US, "%06d", _random.nextInt(1000000));
        long now = System.currentTimeMillis();
        _resets.put(accountKey(practice.practiceID, email), new ResetRequest(code, now + RESET_CODE_LIFETIME_MS));
        _outbox.add(new Email(account.email, practice.name + " password reset code", code));
        return "Success_-_A verification code was sent to " + account.email + ". Enter it below.";
    }

    synchronized String verifyResetCode(String practiceName, String email, String code) {
        Practice practice = practiceByName(practiceName);
        if (practice == null) return "Failure_-_Practice '" + practiceName + "' was not found";
        ResetRequest request = _resets.get(accountKey(practice.practiceID, email));
        if (request == null || request.expires < System.currentTimeMillis()) {
            return "Failure_-_No current password reset request - please request a new code";
        }
        if (code == null || !request.code.equals(code.trim())) return "Failure_-_The verification code is not correct";
        return "Success_-_Code verified";
    }

    synchronized String resetPassword(String practiceName, String email, String code, String newPassword) throws JSONException {
        String verified = verifyResetCode(practiceName, email, code);
        if (!verified.startsWith("Success")) return verified;
        if (newPassword == null || newPassword.length() < 8 || !newPassword.matches(".*[0-9].*")
                || !newPassword.matches(".*[A-Za-z].*")) {
            return "Failure_-_The password needs at least eight characters with at least one number and one letter";
        }
        Practice practice = practiceByName(practiceName);
        String key = accountKey(practice.practiceID, email);
        Account account = _accounts.get(key);
        if (account == null) return "Failure_-_No client with the e-mail address " + email + " was found";
        _resets.remove(key);
        account.password = newPassword;
        // The client's own password answer follows, so its chart and auto-login agree.
        for (StoredObject ag : _objects.values()) {
            if (!Wire.OBJ_ANSWER_GROUP.equals(ag.objectName) || ag.clientID == null || ag.clientID != account.clientID) continue;
            for (StoredObject a : answersOf(ag.uniqueID)) {
                if ("password".equals(questionNameOf(a))) {
                    a.data.put("cm", newPassword);
                    a.lastUpdated = System.currentTimeMillis();
                    logChange(a, Wire.ACTION_UPDATE, null);
                }
            }
        }
        return "Success_-_Your password was changed";
    }

    /** "get practice name": the practice whose office network the request comes from. */
    synchronized String practiceNameForAddress(String address) {
        for (Practice p : _practices.values()) {
            if (p.ipAddresses.contains(address)) return p.name;
        }
        return "";
    }

    // ---------------------------------------------------------------------------------------
    // Outbox, tokens, logs, files

    synchronized void sendEmail(String to, String subject) {
        _outbox.add(new Email(to, subject, null));
    }

    synchronized List<Email> outbox() {
        return new ArrayList<>(_outbox);
    }

    synchronized void saveFirebaseToken(long clientID, String token) {
        List<String> tokens = _firebaseTokens.get(clientID);
        if (tokens == null) {
            tokens = new ArrayList<>();
            _firebaseTokens.put(clientID, tokens);
        }
        if (!tokens.contains(token)) tokens.add(token);
    }

    synchronized List<String> firebaseTokens(long clientID) {
        List<String> tokens = _firebaseTokens.get(clientID);
        return tokens == null ? Collections.<String>emptyList() : new ArrayList<>(tokens);
    }

    synchronized void storeLogs(String kind, JSONArray records) throws JSONException {
        for (int i = 0; i < records.length(); i++) {
            _logs.add(new LogRecord(kind, records.getJSONObject(i)));
        }
    }

    synchronized List<LogRecord> logs() {
        return new ArrayList<>(_logs);
    }

    synchronized void putFile(String name, byte[] bytes) {
        _files.put(name, new StoredFile(bytes));
    }

    synchronized StoredFile file(String name) {
        return _files.get(name);
    }

    synchronized List<String> fileNames() {
        return new ArrayList<>(_files.keySet());
    }

    private static String assetKey(long practiceID, String objectName, long uniqueID, String attributeName) {
        return practiceID + "|" + objectName + "|" + uniqueID + "|" + attributeName;
    }

    /** Stores an uploaded file under its own name and records it as the object's asset. */
    synchronized void putAsset(long practiceID, String objectName, long uniqueID, String attributeName,
                               String filename, byte[] bytes) {
        putFile(filename, bytes);
        _assets.put(assetKey(practiceID, objectName, uniqueID, attributeName), filename);
    }

    /** The stored file name when the object's asset is on file with that size, else null. */
    synchronized String verifyAsset(long practiceID, String objectName, long uniqueID, String attributeName, long size) {
        String filename = _assets.get(assetKey(practiceID, objectName, uniqueID, attributeName));
        if (filename == null) return null;
        StoredFile f = _files.get(filename);
        return f != null && f.bytes.length == size ? filename : null;
    }

    // ---------------------------------------------------------------------------------------
    // Chat

    private long senderIDOfClient(long clientID) {
        StoredObject client = _objects.get(clientID);
        return client == null ? clientID : client.data.optLong("user", clientID);
    }

    private String nameOfClient(long clientID) {
        StoredObject client = _objects.get(clientID);
        if (client == null) return null;
        String first = client.data.optString("firstName", "");
        String last = client.data.optString("lastName", "");
        return (first + " " + last).trim();
    }

    private void sendWelcomeMessages(long clientID, long now) {
        StoredObject client = _objects.get(clientID);
        if (client == null) return;
        Practice practice = _practices.get(client.practiceID);
        if (practice == null) return;
        for (Provider provider : practice.providers) {
            if (provider.welcomeMessage != null && !provider.welcomeMessage.isEmpty()) {
                addProviderMessage(clientID, provider, provider.welcomeMessage, now);
            }
        }
    }

    synchronized ChatMessage addProviderMessage(long clientID, Provider provider, String text, long now) {
        StoredObject client = _objects.get(clientID);
        if (client == null) throw new IllegalArgumentException("no client " + clientID);
        ChatMessage m = new ChatMessage(newUniqueID(), clientID, false, provider.userID, provider.name,
                text, "N", 0L, now);
        m.dateReceivedByServer = now;
        _chat.put(m.uniqueID, m);
        return m;
    }

    /** A provider opens the client's conversation: every client message gets its read date. */
    synchronized int markReadByProvider(long clientID) {
        long now = System.currentTimeMillis();
        int count = 0;
        for (ChatMessage m : _chat.values()) {
            if (m.clientID == clientID && m.fromClient && m.dateReadByRecipient == null) {
                m.dateReadByRecipient = now;
                count++;
            }
        }
        return count;
    }

    synchronized List<ChatMessage> chatMessages(long clientID) {
        List<ChatMessage> result = new ArrayList<>();
        for (ChatMessage m : _chat.values()) {
            if (m.clientID == clientID) result.add(m);
        }
        return result;
    }

    private static JSONObject messageJSON(ChatMessage m) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("MessageUniqueID", m.uniqueID);
        o.put("ClientUniqueID", m.clientID);
        if (m.senderID != null) o.put("SenderID", m.senderID.longValue());
        if (m.senderName != null) o.put("SenderName", m.senderName);
        o.put("MessageText", m.text == null ? "" : m.text);
        o.put("IsFromClient", m.fromClient);
        if (m.urgency != null) o.put("Urgency", m.urgency);
        if (m.flags != null) o.put("Flags", m.flags.longValue());
        o.put("DateSendWasPressed", Wire.dotNetDate(m.dateSendWasPressed));
        if (m.dateReceivedByServer != null) o.put("DateReceivedByServer", Wire.dotNetDate(m.dateReceivedByServer));
        if (m.dateReadByRecipient != null) o.put("DateReadByRecipient", Wire.dotNetDate(m.dateReadByRecipient));
        return o;
    }

    /**
     * SyncChatMessages: stores the client's new messages (by id, so resends are harmless),
     * applies its read receipts to provider messages, and returns what this session has not had
     * yet: messages (the whole history on a session's first call) and read receipts.
     */
    synchronized JSONObject syncChat(Session s, JSONArray newFromClient, JSONArray readFromClient) throws JSONException {
        if (s.clientID == null) throw new ServiceException(400, "Chat is only available to existing clients");
        if (isPracticeChatDisabled(s.practiceID)) throw new ServiceException(400, "Chat is disabled for this practice");
        long clientID = s.clientID;
        long now = System.currentTimeMillis();
        for (int i = 0; newFromClient != null && i < newFromClient.length(); i++) {
            JSONObject dto = newFromClient.getJSONObject(i);
            Long id = Wire.optLong(dto, "MessageUniqueID");
            if (id == null) id = Wire.optLong(dto, "UniqueID");
            if (id == null) throw new ServiceException(400, "chat message without MessageUniqueID");
            ChatMessage existing = _chat.get(id);
            if (existing == null) {
                Long sent = Wire.optDate(dto, "DateSendWasPressed");
                String senderName = Wire.optString(dto, "SenderName");
                Long senderID = Wire.optLong(dto, "SenderID");
                ChatMessage m = new ChatMessage(id, clientID, true,
                        senderID != null ? senderID : senderIDOfClient(clientID),
                        senderName != null ? senderName : nameOfClient(clientID),
                        Wire.optString(dto, "MessageText"), Wire.optString(dto, "Urgency"),
                        Wire.optLong(dto, "Flags"), sent != null ? sent : now);
                m.dateReceivedByServer = now;
                _chat.put(id, m);
            } else if (existing.clientID != clientID) {
                LOG.warning("chat message " + id + " of another client ignored");
                continue;
            }
            s.deliveredMessages.add(id);
        }
        for (int i = 0; readFromClient != null && i < readFromClient.length(); i++) {
            JSONObject dto = readFromClient.getJSONObject(i);
            Long id = Wire.optLong(dto, "MessageUniqueID");
            if (id == null) id = Wire.optLong(dto, "UniqueID");
            ChatMessage m = id == null ? null : _chat.get(id);
            if (m == null || m.clientID != clientID || m.fromClient) continue;
            if (m.dateReadByRecipient == null) {
                Long read = Wire.optDate(dto, "DateReadByRecipient");
                m.dateReadByRecipient = read != null ? read : now;
            }
            s.deliveredReceipts.add(id);
        }
        JSONArray newFromServer = new JSONArray();
        JSONArray readFromServer = new JSONArray();
        for (ChatMessage m : _chat.values()) {
            if (m.clientID != clientID) continue;
            if (!s.deliveredMessages.contains(m.uniqueID)) {
                newFromServer.put(messageJSON(m));
                s.deliveredMessages.add(m.uniqueID);
                // The message carries its read date, so no separate receipt is due.
                if (m.dateReadByRecipient != null) s.deliveredReceipts.add(m.uniqueID);
            } else if (m.dateReadByRecipient != null && !s.deliveredReceipts.contains(m.uniqueID)) {
                JSONObject receipt = new JSONObject();
                receipt.put("MessageUniqueID", m.uniqueID);
                receipt.put("DateReadByRecipient", Wire.dotNetDate(m.dateReadByRecipient));
                readFromServer.put(receipt);
                s.deliveredReceipts.add(m.uniqueID);
            }
        }
        JSONObject reply = new JSONObject();
        reply.put("newMessagesFromServer", newFromServer);
        reply.put("readMessagesFromServer", readFromServer);
        return reply;
    }

    synchronized JSONArray providerChatSettings(Session s) throws JSONException {
        JSONArray result = new JSONArray();
        Practice practice = _practices.get(s.practiceID);
        for (Provider p : practice.providers) {
            if (p.chatSettings == null) continue;
            JSONObject settings = new JSONObject(p.chatSettings.toString());
            settings.put("UserID", p.userID);
            result.put(settings);
        }
        return result;
    }

    /** Every key of the given object, for copying seed entries. */
    static List<String> keys(JSONObject o) {
        List<String> result = new ArrayList<>();
        Iterator<String> it = o.keys();
        while (it.hasNext()) result.add(it.next());
        return result;
    }
}
