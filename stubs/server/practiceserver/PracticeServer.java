// Stand-in for the practice web service, for tests and the start: an HTTPS server on this machine
// (the JDK's HttpsServer with the build-time key pair) that answers every operation the app calls
// under /service/ and serves files under /files/, working on the state kept in ServerState.
package practiceserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PracticeServer {

    private static final Logger LOG = Logger.getLogger(PracticeServer.class.getName());
    private static final String SERVICE_PATH = "/service/";
    private static final String FILES_PATH = "/files/";
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private static final String PARAMETER_SEPARATOR = "_-_";

    private final HttpsServer _server;
    private final ExecutorService _executor;
    private final ServerState _state;
    private final int _port;
    private final Set<Long> _clientsWithNewerRecord = ConcurrentHashMap.newKeySet();
    private volatile boolean _outOfService;
    private final Set<String> _operationsToFailOnce = ConcurrentHashMap.newKeySet();

    private PracticeServer(HttpsServer server, ExecutorService executor, String host) throws IOException, JSONException {
        _server = server;
        _executor = executor;
        _port = server.getAddress().getPort();
        _state = new ServerState("https://" + host + ":" + _port + FILES_PATH);
        SeedLoader.load(_state, SeedLoader.readResource("seed.json"), System.currentTimeMillis());
        _server.createContext(SERVICE_PATH, this::handleService);
        _server.createContext(FILES_PATH, this::handleFile);
    }

    /**
     * Starts the service on localhost:port (0 picks a free port). The key store comes from the
     * system properties practiceserver.keystore (PKCS12) and practiceserver.storepass.
     */
    public static PracticeServer start(int port) {
        String host = System.getProperty("practiceserver.host", "localhost");
        String keystore = System.getProperty("practiceserver.keystore");
        if (keystore == null) throw new IllegalStateException("system property practiceserver.keystore is not set");
        char[] password = System.getProperty("practiceserver.storepass", "changeit").toCharArray();
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, password);
            SSLContext tls = serverTLSContext();
            tls.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(host, port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            ExecutorService executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "practice-server");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(executor);
            PracticeServer practiceServer = new PracticeServer(server, executor, host);
            server.start();
            LOG.info("practice server listening on https://" + host + ":" + practiceServer._port + "/");
            return practiceServer;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException | JSONException e) {
            throw new IllegalStateException("practice server could not start: " + e.getMessage(), e);
        }
    }

    /**
     * The JDK's own TLS where present: Robolectric may put Conscrypt first among the security
     * providers, and the JDK's HttpsServer is written against the JDK's engine.
     */
    private static SSLContext serverTLSContext() throws GeneralSecurityException {
        try {
            return SSLContext.getInstance("TLS", "SunJSSE");
        } catch (GeneralSecurityException e) {
            return SSLContext.getInstance("TLS");
        }
    }

    public void stop() {
        _server.stop(0);
        _executor.shutdownNow();
    }

    // ---------------------------------------------------------------------------------------
    // State for tests

    public List<ServerState.Email> outbox() {
        return _state.outbox();
    }

    /** The code of the last reset mail sent to email, or null. */
    public String latestResetCode(String email) {
        String code = null;
        for (ServerState.Email mail : _state.outbox()) {
            if (mail.resetCode != null && mail.to.equalsIgnoreCase(email)) code = mail.resetCode;
        }
        return code;
    }

    /** The client a login (practice, e-mail) belongs to, or null. */
    public Long clientIDForLogin(String practiceName, String email) {
        ServerState.Practice practice = _state.practiceByName(practiceName);
        ServerState.Account account = practice == null ? null : _state.account(practice.practiceID, email);
        return account == null ? null : account.clientID;
    }

    /** The practice made a newer record for this client; its logins report that from now on. */
    public void markNewerRecord(long clientID) {
        _clientsWithNewerRecord.add(clientID);
    }

    public List<ServerState.Session> sessions() {
        return _state.sessions();
    }

    public List<ServerState.StoredObject> objects() {
        return _state.objects();
    }

    public ServerState.StoredObject object(long uniqueID) {
        return _state.object(uniqueID);
    }

    /** The client's answer to questionName in its answer group of groupName, or null. */
    public ServerState.StoredObject answer(long clientID, String groupName, String questionName) {
        ServerState.StoredObject client = _state.object(clientID);
        ServerState.StoredObject group = _state.clientAnswerGroup(clientID, groupName);
        if (client == null || group == null) return null;
        ServerState.StoredObject question = _state.question(client.practiceID, groupName, questionName);
        return question == null ? null : _state.answer(group.uniqueID, question.uniqueID);
    }

    /**
     * Sets one field (abbreviated key, e.g. "cm" or "yN") of the client's answer as another
     * session would: the answer is updated, or inserted into the client's existing group, and the
     * change goes to the change log for the client's devices to fetch.
     */
    public ServerState.StoredObject setAnswer(long clientID, String groupName, String questionName, String key, Object value) {
        ServerState.StoredObject client = _state.object(clientID);
        if (client == null) throw new IllegalArgumentException("no client " + clientID);
        ServerState.StoredObject group = _state.clientAnswerGroup(clientID, groupName);
        if (group == null) throw new IllegalArgumentException("client " + clientID + " has no '" + groupName + "' group");
        ServerState.StoredObject question = _state.question(client.practiceID, groupName, questionName);
        if (question == null) throw new IllegalArgumentException("no question '" + questionName + "' in '" + groupName + "'");
        try {
            ServerState.StoredObject existing = _state.answer(group.uniqueID, question.uniqueID);
            JSONObject data = existing != null ? new JSONObject(existing.data.toString()) : new JSONObject();
            data.put("qn", question.uniqueID);
            data.put("aG", group.uniqueID);
            data.put(key, value);
            long id = existing != null ? existing.uniqueID : _state.newUniqueID();
            int action = existing != null ? Wire.ACTION_UPDATE : Wire.ACTION_INSERT;
            return _state.applyPracticeChange(client.practiceID, Wire.OBJ_ANSWER, action, id, clientID, data,
                    firstProviderID(client.practiceID));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Applies any change as another session would (objectName "1", "2", "3", "7" or "8";
     * actionType 1 insert, 2 update, 3 delete). Answers, answer groups and clients may use full
     * or abbreviated keys; question groups and questions must use the abbreviated ones (gN, qN,
     * ...), the only ones the client reads in updates.
     */
    public ServerState.StoredObject applyChange(long practiceID, String objectName, int actionType, long uniqueID,
                                                Long clientID, JSONObject data) {
        try {
            return _state.applyPracticeChange(practiceID, objectName, actionType, uniqueID, clientID,
                    data == null ? new JSONObject() : data, firstProviderID(practiceID));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private long firstProviderID(long practiceID) {
        ServerState.Practice practice = _state.practice(practiceID);
        return practice == null || practice.providers.isEmpty() ? 0 : practice.providers.get(0).userID;
    }

    public List<ServerState.ChatMessage> chatMessages(long clientID) {
        return _state.chatMessages(clientID);
    }

    /** A message from the practice's first provider to the client. */
    public ServerState.ChatMessage addProviderMessage(long clientID, String text) {
        ServerState.StoredObject client = _state.object(clientID);
        if (client == null) throw new IllegalArgumentException("no client " + clientID);
        ServerState.Practice practice = _state.practice(client.practiceID);
        if (practice.providers.isEmpty()) throw new IllegalStateException("practice has no provider");
        return _state.addProviderMessage(clientID, practice.providers.get(0), text, System.currentTimeMillis());
    }

    /** A provider reads the conversation: the client's messages get read receipts. */
    public int markChatReadByProvider(long clientID) {
        return _state.markReadByProvider(clientID);
    }

    /** Changes one chat setting of the client's practice's first provider (null clears it). */
    public void setProviderChatSetting(long clientID, String key, Object value) throws JSONException {
        ServerState.Practice practice = _state.practice(_state.object(clientID).practiceID);
        synchronized (_state) {
            practice.providers.get(0).chatSettings.put(key, value == null ? JSONObject.NULL : value);
        }
    }

    /** While out of service, every service call is answered 503; the port still takes connections. */
    public void setOutOfService(boolean outOfService) {
        _outOfService = outOfService;
    }

    /** The next call of the operation is answered 500, as a fault in the service would be. */
    public void failNextCall(String operation) {
        _operationsToFailOnce.add(operation);
    }

    public List<String> firebaseTokens(long clientID) {
        return _state.firebaseTokens(clientID);
    }

    public List<String> fileNames() {
        return _state.fileNames();
    }

    /** A served or uploaded file's bytes, or null. */
    public byte[] file(String name) {
        ServerState.StoredFile f = _state.file(name);
        return f == null ? null : f.bytes.clone();
    }

    /** Uploaded transaction-log entries and MLogs. */
    public List<ServerState.LogRecord> logs() {
        return _state.logs();
    }

    // ---------------------------------------------------------------------------------------
    // HTTP

    private void handleService(HttpExchange exchange) throws IOException {
        String operation = "?";
        try {
            String rest = exchange.getRequestURI().getRawPath().substring(SERVICE_PATH.length());
            String[] segments = rest.split("/", -1);
            for (int i = 0; i < segments.length; i++) {
                segments[i] = URLDecoder.decode(segments[i], "UTF-8");
            }
            operation = segments[0];
            if (_outOfService) {
                sendJSON(exchange, 503, Wire.errorReport("Service unavailable", operation));
                return;
            }
            if (_operationsToFailOnce.remove(operation)) {
                sendJSON(exchange, 500, Wire.errorReport("Error in " + operation, "a fault of the service"));
                return;
            }
            String method = exchange.getRequestMethod();
            if ("GET".equals(method)) {
                sendJSON(exchange, 200, handleTaskGet(operation, segments));
            } else if ("POST".equals(method) && "UploadDataFile".equals(operation)) {
                handleUploadDataFile(exchange);
            } else if ("POST".equals(method)) {
                byte[] body = readAll(exchange.getRequestBody());
                JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                sendJSON(exchange, 200, handlePost(operation, request, exchange));
            } else {
                sendJSON(exchange, 405, Wire.errorReport("Method " + method + " not allowed", ""));
            }
        } catch (ServerState.ServiceException e) {
            LOG.info(operation + ": " + e.status + " " + e.getMessage());
            sendJSON(exchange, e.status, e.body);
        } catch (JSONException | IOException | IllegalArgumentException e) {
            LOG.info(operation + ": bad request - " + e);
            sendJSON(exchange, 400, Wire.errorReport("Bad request to " + operation, String.valueOf(e)));
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, operation + " failed", e);
            sendJSON(exchange, 500, Wire.errorReport("Error in " + operation, String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    /** GetQuestionObjects/<token>/<appName>, GetClientData/<token>/<clientID>, GetTransactions/<token>/<0|1>/<cursor>. */
    private JSONObject handleTaskGet(String operation, String[] segments) throws JSONException, IOException {
        if (segments.length < 2) throw new IllegalArgumentException("no session token in the URL");
        ServerState.Session session = _state.requireSession(segments[1]);
        if ("GetQuestionObjects".equals(operation)) {
            return Wire.taskResult(operation, _state.questionObjects(session));
        } else if ("GetClientData".equals(operation)) {
            if (segments.length < 3) throw new IllegalArgumentException("no client ID in the URL");
            return Wire.taskResult(operation, _state.clientData(session, Long.parseLong(segments[2])));
        } else if ("GetTransactions".equals(operation)) {
            long cursor = segments.length > 3 && !segments[3].isEmpty() ? Long.parseLong(segments[3]) : 0;
            JSONObject reply = Wire.taskResult(operation, _state.transactionsSince(session, cursor));
            reply.put("newGetTime", String.valueOf(session.lastGetCursor));
            return reply;
        }
        throw new ServerState.ServiceException(404, "Unknown operation " + operation);
    }

    private JSONObject handlePost(String operation, JSONObject request, HttpExchange exchange) throws JSONException, IOException {
        switch (operation) {
            case "GetServerNumber3":
                return getServerNumber(request);
            case "DoesPracticeExist5":
                return doesPracticeExist(request);
            case "LoginClient3":
                return loginClient(request);
            case "LoginNewClient3":
                return loginNewClient(request);
            case "PerformAction":
                return performAction(request, exchange.getRemoteAddress().getAddress().getHostAddress());
            case "SendEmail2":
                return sendEmail(request);
            case "SaveFirebaseInstanceToken":
                return saveFirebaseToken(request);
            case "VerifyAssetUploaded":
                return verifyAssetUploaded(request);
            case "ReceiveTransactions2C":
                return receiveTransactions(request);
            case "UploadMLogsC":
                return uploadMLogs(request);
            case "SyncChatMessages":
                return syncChatMessages(request);
            case "GetProviderChatSettings":
                return providerChatSettings(request);
            default:
                throw new ServerState.ServiceException(404, "Unknown operation " + operation);
        }
    }

    private JSONObject getServerNumber(JSONObject request) throws JSONException {
        ServerState.Practice practice = _state.practiceByName(Wire.optString(request, "practiceName"));
        if (practice == null) return Wire.errorReport("Practice not found", Wire.optString(request, "practiceName"));
        return new JSONObject().put("GetServerNumber3Result", practice.serverNumber);
    }

    private JSONObject doesPracticeExist(JSONObject request) throws JSONException {
        ServerState.Practice practice = _state.practiceByName(Wire.optString(request, "practiceName"));
        if (practice == null) {
            JSONObject reply = Wire.errorReport("Practice not found", Wire.optString(request, "practiceName"));
            return reply.put("DoesPracticeExist5Result", false);
        }
        JSONObject reply = new JSONObject();
        reply.put("DoesPracticeExist5Result", true);
        reply.put("actualPracticeName", practice.name);
        reply.put("practiceDetails", practice.details == null ? JSONObject.NULL : practice.details);
        return reply;
    }

    private JSONObject loginClient(JSONObject request) throws JSONException {
        ServerState.Practice practice = _state.practiceByName(Wire.optString(request, "practiceName"));
        ServerState.Session session = practice == null ? null : _state.loginClient(practice,
                Wire.optString(request, "userName"), Wire.optString(request, "password"),
                Wire.optString(request, "deviceID"));
        if (session == null) {
            String message = practice == null ? "Practice not found" : "The e-mail address or password is not correct";
            return Wire.errorReport(message, "").put("isAuthenticated", false);
        }
        ServerState.StoredObject client = _state.object(session.clientID);
        JSONArray dynamicResults = new JSONArray();
        dynamicResults.put(new JSONObject().put("Key", "clientCreatedDate").put("Value", Wire.dotNetDate(client.createdDate)));
        dynamicResults.put(new JSONObject().put("Key", "doesClientHaveNewerRecord").put("Value", _clientsWithNewerRecord.contains(session.clientID)));
        JSONObject reply = new JSONObject();
        reply.put("isAuthenticated", true);
        reply.put("clientID", session.clientID.longValue());
        reply.put("sessionToken", session.token);
        reply.put("dynamicResults", dynamicResults);
        return reply;
    }

    private JSONObject loginNewClient(JSONObject request) throws JSONException {
        ServerState.Practice practice = _state.practiceByName(Wire.optString(request, "practiceName"));
        if (practice == null) return Wire.errorReport("Practice not found", Wire.optString(request, "practiceName"));
        ServerState.Session session = _state.loginNewClient(practice, Wire.optString(request, "deviceID"));
        return new JSONObject().put("sessionToken", session.token);
    }

    private JSONObject performAction(JSONObject request, String remoteAddress) throws JSONException {
        String action = Wire.optString(request, "actionName");
        String parameters = Wire.optString(request, "actionParameters");
        List<String> parts = parameters == null ? new ArrayList<String>()
                : new ArrayList<>(Arrays.asList(parameters.split(PARAMETER_SEPARATOR, -1)));
        String result;
        if ("get practice name".equals(action)) {
            result = _state.practiceNameForAddress(remoteAddress);
        } else if ("reset client password".equals(action) && parts.size() >= 2) {
            result = _state.requestPasswordReset(parts.get(0), parts.get(1));
        } else if ("reset password verify code".equals(action) && parts.size() >= 6) {
            result = _state.verifyResetCode(parts.get(0), parts.get(1), parts.get(5));
        } else if ("reset password with new password".equals(action) && parts.size() >= 7) {
            // A password may itself contain the separator, so everything after the code is it.
            String newPassword = String.join(PARAMETER_SEPARATOR, parts.subList(6, parts.size()));
            result = _state.resetPassword(parts.get(0), parts.get(1), parts.get(5), newPassword);
        } else {
            result = "Failure_-_Unknown action '" + action + "' or missing parameters";
        }
        return new JSONObject().put("PerformActionResult", result);
    }

    private JSONObject sendEmail(JSONObject request) throws JSONException {
        String to = Wire.optString(request, "toEmailAddress");
        if (to == null || to.trim().isEmpty()) throw new IllegalArgumentException("toEmailAddress is missing");
        // Error reports come from failing devices, often with a stale session, so none is required.
        _state.sendEmail(to, Wire.optString(request, "subject"));
        return new JSONObject().put("SendEmail2Result", true);
    }

    private JSONObject saveFirebaseToken(JSONObject request) throws JSONException {
        ServerState.Session session = _state.requireSession(Wire.optString(request, "sessionToken"));
        String token = Wire.optString(request, "firebaseInstanceToken");
        if (session.clientID == null) throw new ServerState.ServiceException(400, "Only existing clients have tokens");
        if (token == null || token.isEmpty()) throw new IllegalArgumentException("firebaseInstanceToken is missing");
        _state.saveFirebaseToken(session.clientID, token);
        return new JSONObject().put("SaveFirebaseInstanceTokenResult", true);
    }

    private ServerState.Practice practiceOfSession(ServerState.Session session, String practiceName) {
        ServerState.Practice practice = _state.practice(session.practiceID);
        if (practiceName != null && !practice.name.equalsIgnoreCase(practiceName.trim())) {
            throw new ServerState.ServiceException(403, "Practice '" + practiceName + "' is not the practice of this session");
        }
        return practice;
    }

    private JSONObject verifyAssetUploaded(JSONObject request) throws JSONException {
        ServerState.Session session = _state.requireSession(Wire.optString(request, "sessionToken"));
        ServerState.Practice practice = practiceOfSession(session, Wire.optString(request, "practiceName"));
        long uniqueID = request.getLong("uniqueID");
        long size = Long.parseLong(request.getString("assetSize").trim());
        String filename = _state.verifyAsset(practice.practiceID, request.getString("objectName"), uniqueID,
                request.getString("attributeName"), size);
        JSONObject reply = new JSONObject();
        reply.put("VerifyAssetUploadedResult", filename != null);
        reply.put("assetURL", filename != null ? _state.filesBaseURL() + filename : "");
        return reply;
    }

    private static JSONArray decodeTrans(JSONObject request) throws JSONException, IOException {
        JSONObject decoded = Wire.decodeBlob(request.getString("blob"), request.optInt("len", -1));
        return decoded.getJSONArray("trans");
    }

    private JSONObject receiveTransactions(JSONObject request) throws JSONException, IOException {
        String token = Wire.optString(request, "sessionToken");
        JSONArray trans = decodeTrans(request);
        long cursor = _state.receiveTransactions(token, trans);
        JSONObject reply = new JSONObject();
        reply.put("ReceiveTransactions2CResult", true);
        reply.put("newGetTime", String.valueOf(cursor));
        return reply;
    }

    private JSONObject uploadMLogs(JSONObject request) throws JSONException, IOException {
        String token = Wire.optString(request, "sessionToken");
        if (token == null || token.isEmpty()) throw new IllegalArgumentException("sessionToken is missing");
        // MLogs carry the token of the session that wrote them, which may be long gone.
        _state.storeLogs("mlog", decodeTrans(request));
        return new JSONObject().put("UploadMLogsCResult", true);
    }

    private JSONObject syncChatMessages(JSONObject request) throws JSONException {
        ServerState.Session session = _state.requireSession(Wire.optString(request, "sessionToken"));
        return _state.syncChat(session, request.optJSONArray("newMessagesFromClient"),
                request.optJSONArray("readMessagesFromClient"));
    }

    private JSONObject providerChatSettings(JSONObject request) throws JSONException {
        ServerState.Session session = _state.requireSession(Wire.optString(request, "sessionToken"));
        return new JSONObject().put("providerChatSettings", _state.providerChatSettings(session));
    }

    /**
     * The client's own multipart form: six text parts in any order, then "fileparam" with the
     * bytes, ended by "\r\n" + the endBoundry value (not a standard closing delimiter).
     */
    private void handleUploadDataFile(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        try {
            String boundary = contentType == null ? null : parameter(contentType, "boundary");
            if (boundary == null) throw new IllegalArgumentException("no multipart boundary");
            // ISO-8859-1 keeps one char per byte, so indexes in the text are indexes in the body.
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String delimiter = "--" + boundary + "\r\n";
            int filePart = text.indexOf(delimiter + "Content-Disposition: form-data; name=\"fileparam\"");
            if (filePart < 0) throw new IllegalArgumentException("no fileparam part");
            Map<String, String> fields = new HashMap<>();
            for (String part : text.substring(0, filePart).split(java.util.regex.Pattern.quote(delimiter))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd < 0) continue;
                String name = parameter(part.substring(0, headerEnd), "name");
                String value = part.substring(headerEnd + 4);
                if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
                if (name != null) fields.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
            int fileHeaderEnd = text.indexOf("\r\n\r\n", filePart);
            String fileHeaders = text.substring(filePart + delimiter.length(), fileHeaderEnd);
            String filename = parameter(fileHeaders, "filename");
            String endBoundary = fields.get("endBoundry");
            String tail = "\r\n" + (endBoundary != null ? endBoundary : "--" + boundary + "--");
            int fileEnd = text.lastIndexOf(tail);
            if (filename == null || fileEnd < fileHeaderEnd + 4) throw new IllegalArgumentException("file part is incomplete");
            byte[] bytes = Arrays.copyOfRange(body, fileHeaderEnd + 4, fileEnd);
            filename = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
            if (filename.isEmpty() || filename.startsWith(".")) throw new IllegalArgumentException("bad file name");
            String assetSize = fields.get("assetSize");
            if (assetSize != null && Long.parseLong(assetSize.trim()) != bytes.length) {
                throw new IllegalArgumentException("received " + bytes.length + " bytes, assetSize says " + assetSize);
            }
            ServerState.Practice practice = _state.practiceByName(fields.get("practiceName"));
            if (practice == null) throw new IllegalArgumentException("practice not found");
            String objectName = fields.get("objectName");
            String attributeName = fields.get("attributeName");
            String uniqueID = fields.get("uniqueID");
            if (objectName == null || attributeName == null || uniqueID == null) {
                throw new IllegalArgumentException("uniqueID, objectName or attributeName missing");
            }
            // The object itself may not be on the server yet: files go up before its transactions.
            _state.putAsset(practice.practiceID, objectName, Long.parseLong(uniqueID.trim()), attributeName, filename, bytes);
            String reply = "<string>" + _state.filesBaseURL() + filename + "</string>";
            send(exchange, 200, "text/xml; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            LOG.info("UploadDataFile: " + e.getMessage());
            String reply = "<string>Error: " + e.getMessage() + "</string>";
            send(exchange, 400, "text/xml; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The value of name="value" (or name=value) in a header line. */
    private static String parameter(String header, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(?:^|[;\\s])" + name + "=(?:\"([^\"]*)\"|([^;\\s]+))").matcher(header);
        if (!m.find()) return null;
        return m.group(1) != null ? m.group(1) : m.group(2);
    }

    private void handleFile(HttpExchange exchange) throws IOException {
        try {
            String name = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(FILES_PATH.length()), "UTF-8");
            ServerState.StoredFile file = _state.file(name);
            if (!"GET".equals(exchange.getRequestMethod()) || file == null) {
                send(exchange, 404, "text/plain; charset=utf-8", ("No file " + name).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, contentType(name), file.bytes);
            }
        } finally {
            exchange.close();
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".pdf")) return "application/pdf";
        if (lower.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    private static void sendJSON(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, JSON_TYPE, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
