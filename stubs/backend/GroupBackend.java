/*
 * Replacement for the group's API and media server (not part of this code): a small HTTP server on
 * 127.0.0.1 (JDK httpserver) holding one group, its members, uploads, posts and sent-message
 * notices in memory. It serves the routes the app calls (MelteRelAPI, RequestUtil/Messaging,
 * AdminMemberAdd, avatar URLs); tests and the launcher read the results back from it.
 */
package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GroupBackend {
    private static GroupBackend sShared;
    private static final SecureRandom sRandom = new SecureRandom();

    public final String groupKey = randomKey();
    public final String apiKey = randomKey();
    public final String avatarToken = randomKey();
    public final String layerAppId;

    private final HttpServer mServer;
    private final List<Member> mMembers = new ArrayList<>();
    private final List<JSONObject> mPosts = new ArrayList<>();
    private final Map<String, Upload> mUploads = new LinkedHashMap<>();
    private final List<JSONObject> mSentMessages = new ArrayList<>();
    private Headers mLastHeaders = new Headers();
    private int mNextId = 1;

    public static class Member {
        public final String id, firstName, lastName, email, authToken;
        public final boolean active;
        public final long updatedAt = System.currentTimeMillis();
        /** What /admin/createNewUser received as userData (telephone, customProfileFields, ...), or null. */
        public final JSONObject userData;

        Member(String id, String firstName, String lastName, String email, boolean active, JSONObject userData) {
            this.id = id;
            this.firstName = firstName;
            this.lastName = lastName;
            this.email = email;
            this.active = active;
            this.authToken = randomKey();
            this.userData = userData;
        }

        JSONObject toJson() throws JSONException {
            JSONObject json = parse(userData == null ? "{}" : userData.toString());
            return json.put("id", id).put("firstName", firstName).put("lastName", lastName).put("email", email)
                    .put("status", active ? "active" : "inactive")
                    .put("avatarUpdatedAt", String.valueOf(updatedAt)).put("avatarFileName", id + ".png");
        }
    }

    public static class Upload {
        public final String name, assetId;
        public final byte[] bytes;

        Upload(String name, String assetId, byte[] bytes) {
            this.name = name;
            this.assetId = assetId;
            this.bytes = bytes;
        }
    }

    /** The one server of this class loader (Robolectric keeps the app's statics, so tests share it). */
    public static synchronized GroupBackend shared() {
        if (sShared == null) {
            sShared = new GroupBackend("gracepointchurchnazarene");
        }
        return sShared;
    }

    private GroupBackend(String layerAppId) {
        this.layerAppId = layerAppId;
        try {
            mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot open the backend's port", e);
        }
        mServer.createContext("/", this::handle);
        // Started from a daemon thread, so the server's dispatcher thread (which also runs the
        // handler, one request at a time) is a daemon too and the JVM can end without stop().
        Thread starter = new Thread(mServer::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public Member addMember(String firstName, String lastName) {
        return addMember(firstName, lastName, true);
    }

    public synchronized Member addMember(String firstName, String lastName, boolean active) {
        String id = "member" + mNextId++;
        Member member = new Member(id, firstName, lastName, id + "@example.org", active, null);
        mMembers.add(member);
        return member;
    }

    public synchronized List<Member> members() {
        return new ArrayList<>(mMembers);
    }

    /** Each post as received, plus the "id", "userId" (the caller) and "createdAt" the server gave it. */
    public synchronized List<JSONObject> posts() {
        return copies(mPosts);
    }

    /** Stored name -> upload, in arrival order. */
    public synchronized Map<String, Upload> uploads() {
        return new LinkedHashMap<>(mUploads);
    }

    /** Each /layer/messageWasSent body as received ({senderId, participants}), plus the caller's "userId". */
    public synchronized List<JSONObject> sentMessages() {
        return copies(mSentMessages);
    }

    /** Headers of the last API request (getFirst ignores case). */
    public synchronized Headers lastHeaders() {
        return mLastHeaders;
    }

    private static String randomKey() {
        return String.format("%016x", sRandom.nextLong());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // Messaging posts to "discussions/", so a trailing "/" is dropped.
            URI uri = exchange.getRequestURI();
            String path = uri.getPath().replaceAll("(.)/$", "$1");
            if (path.startsWith("/avatar/")) {
                serveAvatar(exchange, path, queryParameter(uri, "token"));
                return;
            }
            Member caller = authenticate(exchange.getRequestHeaders());
            if (caller == null) {
                send(exchange, 401, error("Not authorized"));
                return;
            }
            byte[] body = readAll(exchange.getRequestBody());
            String text = new String(body, StandardCharsets.UTF_8);
            String route = exchange.getRequestMethod() + " " + path;
            switch (route) {
                case "POST /layer/authenticate":
                    String nonce = new JSONObject(text).getString("nonce");
                    send(exchange, 200, new JSONObject().put("identity_token", identityToken(nonce, caller.id)));
                    break;
                case "GET /users":
                    send(exchange, 200, users());
                    break;
                case "POST /layer/messageWasSent":
                    synchronized (this) {
                        mSentMessages.add(new JSONObject(text).put("userId", caller.id));
                    }
                    send(exchange, 200, new JSONObject());
                    break;
                case "POST /discussions/photo/upload":
                case "POST /discussions/uploadNewVideo":
                    boolean video = route.endsWith("uploadNewVideo");
                    Upload upload = storeUpload(body, exchange.getRequestHeaders().getFirst("Content-Type"), video);
                    if (video) {
                        send(exchange, 200, new JSONObject().put("success", upload.name).put("assetId", upload.assetId));
                    } else {
                        sendBytes(exchange, 200, "text/plain; charset=utf-8", upload.name.getBytes(StandardCharsets.UTF_8));
                    }
                    break;
                case "POST /discussions":
                    JSONObject post = new JSONObject(text).put("userId", caller.id).put("createdAt", System.currentTimeMillis());
                    synchronized (this) {
                        mPosts.add(post.put("id", "post" + mNextId++));
                    }
                    send(exchange, 200, post);
                    break;
                case "POST /admin/createNewUser":
                    send(exchange, 200, createNewUser(new JSONObject(text)).toJson());
                    break;
                default:
                    send(exchange, 404, error("No route " + route));
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Bad JSON or numbers, and refused requests (e.g. createNewUser without a new email).
            send(exchange, 400, error(e.getMessage()));
        } catch (Exception e) {
            send(exchange, 500, error(e.toString()));
        } finally {
            exchange.close();
        }
    }

    private synchronized Member authenticate(Headers headers) {
        mLastHeaders = headers;
        if (!groupKey.equals(headers.getFirst("groupkey")) || !apiKey.equals(headers.getFirst("apikey"))) {
            return null;
        }
        for (Member member : mMembers) {
            if (member.id.equals(headers.getFirst("userid")) && member.authToken.equals(headers.getFirst("userauthtoken"))) {
                return member;
            }
        }
        return null;
    }

    /** base64url(payload) "." base64url(HmacSHA256(layerAppId, base64url(payload))), payload {"nce","prn"}. */
    private String identityToken(String nonce, String userId) throws Exception {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String payload = new JSONObject().put("nce", nonce).put("prn", userId).toString();
        String encodedPayload = encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(layerAppId.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return encodedPayload + "." + encoder.encodeToString(mac.doFinal(encodedPayload.getBytes(StandardCharsets.US_ASCII)));
    }

    private synchronized JSONArray users() throws JSONException {
        JSONArray users = new JSONArray();
        for (Member member : mMembers) {
            users.put(member.toJson());
        }
        return users;
    }

    /** Stores the multipart part "file" of an upload under a new name. */
    private synchronized Upload storeUpload(byte[] body, String contentType, boolean video) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(contentType));
        String delimiter = boundary.find() ? "\r\n--" + boundary.group(1) : null;
        // ISO-8859-1 maps each byte to one char, so the body can be searched as text and restored.
        String data = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
        for (int start = delimiter == null ? -1 : data.indexOf(delimiter), headEnd, end; start >= 0; start = end) {
            headEnd = data.indexOf("\r\n\r\n", start);
            end = headEnd < 0 ? -1 : data.indexOf(delimiter, headEnd + 4);
            if (end < 0) {
                break;
            }
            String head = new String(data.substring(start, headEnd).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            if (head.contains("name=\"file\"")) {
                Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                String original = fileName.find() ? fileName.group(1) : "file";
                int n = mNextId++;
                Upload upload = new Upload((video ? "video" : "photo") + n + "-" + original.replaceAll("[^A-Za-z0-9._-]", "_"),
                        video ? "asset" + n : null, data.substring(headEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1));
                mUploads.put(upload.name, upload);
                return upload;
            }
        }
        throw new IllegalArgumentException("Missing multipart part \"file\"");
    }

    /** userData arrives as Gson writes org.json: {"userData":{"nameValuePairs":{...}},...}. */
    private synchronized Member createNewUser(JSONObject request) throws JSONException {
        JSONObject data = (JSONObject) unwrapGson(request.has("userData") ? request.getJSONObject("userData") : new JSONObject());
        String email = data.optString("email", "").trim();
        if (email.isEmpty()) {
            throw new IllegalArgumentException("An email address is required.");
        }
        for (Member member : mMembers) {
            if (member.email.equalsIgnoreCase(email)) {
                throw new IllegalArgumentException("A member with the email " + email + " already exists.");
            }
        }
        Member member = new Member("member" + mNextId++, data.optString("firstName", ""), data.optString("lastName", ""),
                email, true, data);
        mMembers.add(member);
        return member;
    }

    /** Turns Gson's {"nameValuePairs":{...}} (org.json's field) back into the plain object, at every depth. */
    private static Object unwrapGson(Object value) throws JSONException {
        if (!(value instanceof JSONObject)) {
            return value;
        }
        JSONObject object = (JSONObject) value;
        if (object.length() == 1 && object.optJSONObject("nameValuePairs") != null) {
            object = object.getJSONObject("nameValuePairs");
        }
        JSONObject plain = new JSONObject();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            plain.put(key, unwrapGson(object.get(key)));
        }
        return plain;
    }

    /** /avatar/{groupkey}/{userid}?token=avatarToken: a solid square PNG in a colour of that member's own. */
    private void serveAvatar(HttpExchange exchange, String path, String token) throws IOException {
        String[] parts = path.split("/");
        if (!avatarToken.equals(token) || parts.length != 4 || !groupKey.equals(parts[2])) {
            sendBytes(exchange, 401, "text/plain", "Not authorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        for (Member member : members()) {
            if (member.id.equals(parts[3])) {
                sendBytes(exchange, 200, "image/png", solidPng(64, member.id.hashCode() & 0xffffff));
                return;
            }
        }
        sendBytes(exchange, 404, "text/plain", "No such member".getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] solidPng(int size, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream zlib = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++) {
                zlib.write(0); // filter: none
                for (int x = 0; x < size; x++) {
                    zlib.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        // Width, height, 8 bits per sample, RGB, deflate, no filter method extras, no interlace.
        writeChunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[]{8, 2, 0, 0, 0}).array());
        writeChunk(png, "IDAT", pixels.toByteArray());
        writeChunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void writeChunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    private static List<JSONObject> copies(List<JSONObject> objects) {
        List<JSONObject> copies = new ArrayList<>();
        for (JSONObject object : objects) {
            copies.add(parse(object.toString()));
        }
        return copies;
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String error(String message) {
        return "{\"error\":" + JSONObject.quote(message) + "}";
    }

    private static void send(HttpExchange exchange, int status, Object json) throws IOException {
        sendBytes(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    private static String queryParameter(URI uri, String name) {
        for (String pair : String.valueOf(uri.getQuery()).split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
