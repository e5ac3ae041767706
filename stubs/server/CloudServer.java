/*
 * Stand-in for the vendor's cloud server, which can't be had here. An HTTPS server on
 * 127.0.0.1:8443 that answers every call the app makes (accounts, verification codes, doors,
 * door groups, grants), each answer worked out from the state it keeps while it runs.
 * The code's host names reach it through stubs/server/hosts (-Djdk.net.hosts.file), and its
 * certificate is trusted through stubs/server/server.p12 (-Djavax.net.ssl.trustStore), which is
 * also its key store. Verification codes are "mailed" as a line in its log: stdout and the file
 * target/mail.log (-Dcloudserver.mail=<path> to move it).
 * Door groups are not made by the app: they come from a JSON file given at start (groups.json).
 *
 * Tests: CloudServer.start("stubs/server/groups.json"), CloudServer.lastCode(address),
 * CloudServer.skip(millis), CloudServer.stop().
 * On its own: java -cp <test class path> server.CloudServer [groups.json] [mail.log]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudServer implements HttpHandler {

    static final int PORT = 8443;
    static final long RESEND_MILLIS = 120 * 1000L;   // one code per address per 120 s
    static final int CODES_PER_DAY = 5;              // and five a day

    private static HttpsServer httpsServer;
    private static CloudServer instance;

    // state, kept while it runs
    private final Map<String, Account> accounts = new HashMap<>();          // by e-mail
    private final Map<String, String> codes = new HashMap<>();              // e-mail -> last code
    private final Map<String, List<Long>> mailed = new HashMap<>();         // e-mail -> send times
    private final Map<String, Door> doors = new LinkedHashMap<>();          // upper-case key -> door
    private final List<Group> groups = new ArrayList<>();
    private final List<Grant> grants = new ArrayList<>();
    private final Path mailLog;
    private final SecureRandom random = new SecureRandom();
    private int nextDoorId = 1;
    private int nextSerial = 1;

    static class Account { String password, name, phone, address; }

    static class Door {
        int id; String owner, key, doorId, mac, doorKey, bluetoothKey, sha1, name, addr, note, sn, gsMac;
        int addrType, btAble, pwdAble, qrcodeAble, remoteAble, faceauthAble;
    }

    static class Group { int id; String name, addrType, account; List<String> keys = new ArrayList<>(); }

    static class Grant {
        String serialNumber, account, owner, doorIds, addr, remark;
        int addrType, status; long startTime, endTime, time;
    }

    // ---------------------------------------------------------------- API for tests and main

    /** Starts the server on 127.0.0.1:8443 with the groups of groupsFile (null: none). Does nothing if it runs. */
    public static synchronized void start(String groupsFile) throws Exception {
        if (httpsServer != null) {
            return;
        }
        String mail = System.getProperty("cloudserver.mail", "target/mail.log");
        System.clearProperty("cloudserver.skip");
        CloudServer server = new CloudServer(Paths.get(mail), groupsFile);
        HttpsServer https;
        try {
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException e) {
            // a copy loaded by another class loader (another Robolectric sandbox) already serves
            System.out.println("[cloud] port " + PORT + " already served, not started again");
            return;
        }
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", server);
        https.start();
        instance = server;
        httpsServer = https;
        System.out.println("[cloud] listening on https://127.0.0.1:" + PORT + ", mail log " + mail);
    }

    /** Stops the server and drops its state. Does nothing if it does not run. */
    public static synchronized void stop() {
        if (httpsServer != null) {
            httpsServer.stop(0);
            httpsServer = null;
            instance = null;
        }
    }

    /** The last code mailed to address, read from the mail log as a person would; null if none. */
    public static String lastCode(String address) throws IOException {
        Path log = Paths.get(System.getProperty("cloudserver.mail", "target/mail.log"));
        String code = null;
        if (Files.exists(log)) {
            for (String line : Files.readAllLines(log, StandardCharsets.UTF_8)) {
                String[] words = line.trim().split(" ");
                // "<date> <time> mail to <address> code <code>"
                if (words.length == 7 && words[4].equalsIgnoreCase(address) && words[5].equals("code")) {
                    code = words[6];
                }
            }
        }
        return code;
    }

    /** Moves the server's clock on by millis (kept in a system property, so every copy sees it). */
    public static void skip(long millis) {
        System.setProperty("cloudserver.skip", String.valueOf(Long.getLong("cloudserver.skip", 0L) + millis));
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 1) {
            System.setProperty("cloudserver.mail", args[1]);
        }
        start(args.length > 0 ? args[0] : null);
    }

    // ---------------------------------------------------------------- set-up

    private CloudServer(Path mailLog, String groupsFile) throws Exception {
        this.mailLog = mailLog;
        if (mailLog.getParent() != null) {
            Files.createDirectories(mailLog.getParent());
        }
        Files.write(mailLog, new byte[0]);   // codes of an earlier run are of no use
        if (groupsFile != null) {
            JSONArray list = new JSONObject(new String(Files.readAllBytes(Paths.get(groupsFile)),
                    StandardCharsets.UTF_8)).getJSONArray("groups");
            for (int i = 0; i < list.length(); i++) {
                JSONObject g = list.getJSONObject(i);
                Group group = new Group();
                group.id = i + 1;
                group.name = g.getString("name");
                group.addrType = g.optString("addrtype", "1");
                group.account = g.getString("account");
                JSONArray keys = g.getJSONArray("doors");
                for (int k = 0; k < keys.length(); k++) {
                    group.keys.add(keys.getString(k));
                }
                groups.add(group);
            }
        }
    }

    private static SSLContext sslContext() throws Exception {
        String file = System.getProperty("javax.net.ssl.trustStore", "stubs/server/server.p12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        context.createSSLEngine();   // sets up the JDK's TLS tables before Robolectric adds its own provider
        return context;
    }

    static long now() {
        return System.currentTimeMillis() + Long.getLong("cloudserver.skip", 0L);
    }

    // ---------------------------------------------------------------- requests

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        JSONObject answer;
        int code = 200;
        try {
            JSONObject request = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            synchronized (this) {
                answer = answer(call, request);
            }
            if (answer == null) {
                code = 404;
                answer = reply(0, "no such call");
            }
        } catch (Exception e) {
            answer = reply(0, "bad request: " + e.getMessage());
        }
        System.out.println("[cloud] " + call + " -> " + answer.opt("status"));
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String call, JSONObject r) throws Exception {
        switch (call) {
            case "POST /tnserver/property_manager/verify":        return verify(r);
            case "POST /tnserver/property_manager/register":      return register(r);
            case "POST /tnserver/property_manager/login":         return login(r);
            case "POST /tnserver/property_manager/forget_pwd":    return forgetPwd(r);
            case "POST /tnserver/bluetooth/door":                 return upload(r);
            case "POST /tnserver/bluetooth/door/list":            return doorList(r);
            case "PUT /tnserver/bluetooth/door":                  return rename(r);
            case "POST /tnserver/doorPart/doorPartList":          return doorPartList(r);
            case "POST /tnserver/bluetooth/door/manager_auth":    return grant(r);
            case "POST /tnserver/bluetooth/door/manager_auth/list": return grantList(r);
            case "PUT /tnserver/bluetooth/door/manager_auth/cancel": return cancelGrant(r);
            case "DELETE /tnserver/bluetooth/door/manager_auth":  return deleteGrant(r);
            default: return null;
        }
    }

    private static JSONObject reply(Object status, String result) {
        try {
            return new JSONObject().put("status", status).put("result", result);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The account named by username, if its password is right; else null. */
    private String account(JSONObject r) {
        String username = r.optString("username");
        Account account = accounts.get(username);
        return account != null && account.password.equals(r.optString("password")) ? username : null;
    }

    // ---- accounts

    private JSONObject verify(JSONObject r) throws IOException {
        String email = r.optString("email").trim();
        if (email.isEmpty()) {
            return reply(0, "no address");
        }
        if ("1".equals(r.optString("verifyType")) && !accounts.containsKey(email)) {
            return reply(2, "address not registered");
        }
        long now = now();
        List<Long> times = mailed.get(email);
        if (times == null) {
            times = new ArrayList<>();
            mailed.put(email, times);
        }
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date(now));
        int sentToday = 0;
        for (long t : times) {
            if (now - t < RESEND_MILLIS) {
                return reply(0, "one code per 120 s");
            }
            if (today.equals(new SimpleDateFormat("yyyyMMdd").format(new Date(t)))) {
                sentToday++;
            }
        }
        if (sentToday >= CODES_PER_DAY) {
            return reply(0, "five codes a day");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        times.add(now);
        codes.put(email, code);
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now))
                + " mail to " + email + " code " + code;
        System.out.println("[cloud] " + line);
        Files.write(mailLog, (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        return reply(1, "code sent");
    }

    private JSONObject register(JSONObject r) {
        String email = r.optString("email").trim();
        String password = r.optString("password");
        String name = r.optString("name");
        String address = r.optString("address");
        String code = r.optString("verfiy").trim();
        if (email.isEmpty() || password.isEmpty() || name.isEmpty() || address.isEmpty() || code.isEmpty()) {
            return reply(0, "a required field is empty");
        }
        if (accounts.containsKey(email)) {
            return reply(2, "address already registered");
        }
        if (!code.equals(codes.get(email))) {
            return reply(3, "wrong code");
        }
        codes.remove(email);
        Account account = new Account();
        account.password = password;
        account.name = name;
        account.phone = r.optString("phone");
        account.address = address;
        accounts.put(email, account);
        return reply(1, "registered");
    }

    private JSONObject login(JSONObject r) {
        return account(r) != null ? reply(1, "logged in") : reply(2, "unknown account or wrong password");
    }

    private JSONObject forgetPwd(JSONObject r) {
        String email = r.optString("userName").trim();
        Account account = accounts.get(email);
        if (account == null) {
            return reply(2, "address not registered");
        }
        String code = r.optString("verification").trim();
        if (code.isEmpty() || !code.equals(codes.get(email))) {
            return reply(3, "wrong code");
        }
        if (r.optString("password").isEmpty()) {
            return reply(0, "no password");
        }
        codes.remove(email);
        account.password = r.optString("password");
        return reply(1, "password changed");
    }

    // ---- doors

    private JSONObject upload(JSONObject r) throws Exception {
        String account = account(r);
        if (account == null) {
            return reply(0, "wrong account or password");
        }
        JSONArray succeed = new JSONArray(), used = new JSONArray(), existed = new JSONArray();
        JSONArray devices = r.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.getJSONObject(i);
            String key = !d.optString("doorId").isEmpty() ? d.optString("doorId")
                    : !d.optString("gs_mac").isEmpty() ? d.optString("gs_mac") : d.optString("sn");
            if (key.isEmpty()) {
                continue;
            }
            Door held = doors.get(key.toUpperCase());
            if (held != null) {
                (held.owner.equals(account) ? existed : used).put(key);
                continue;
            }
            Door door = new Door();
            door.id = nextDoorId++;
            door.owner = account;
            door.key = key;
            door.doorId = d.optString("doorId");
            door.mac = d.optString("mac");
            door.doorKey = d.optString("doorKey");
            door.bluetoothKey = d.optString("bluetoothKey");
            door.sha1 = d.optString("sha1");
            door.name = d.optString("name");
            door.addr = d.optString("addr");
            door.addrType = number(d.optString("addrType"));
            door.note = d.optString("note");
            door.sn = d.optString("sn");
            door.gsMac = d.optString("gs_mac");
            door.btAble = door.bluetoothKey.isEmpty() ? 0 : 1;
            doors.put(key.toUpperCase(), door);
            succeed.put(key);
        }
        return reply(1, "uploaded").put("data",
                new JSONObject().put("succeed", succeed).put("used", used).put("existed", existed));
    }

    private JSONObject doorList(JSONObject r) throws Exception {
        String account = account(r);
        if (account == null) {
            return reply(0, "wrong account or password");
        }
        List<Door> mine = doorsOf(account);
        JSONArray rows = new JSONArray();
        for (Door door : page(mine, r)) {
            rows.put(new JSONObject().put("id", door.id).put("doorId", door.key).put("name", door.name)
                    .put("addr", door.addr).put("addrtype", String.valueOf(door.addrType)).put("note", door.note)
                    .put("sn", door.sn).put("gs_mac", door.gsMac).put("bt_able", door.btAble)
                    .put("pwd_able", door.pwdAble).put("qrcode_able", door.qrcodeAble)
                    .put("remote_able", door.remoteAble).put("faceauth_able", door.faceauthAble));
        }
        return reply(1, "ok").put("data", new JSONObject().put("total", mine.size()).put("rows", rows));
    }

    private JSONObject rename(JSONObject r) {
        String account = account(r);
        if (account == null) {
            return reply(0, "wrong account or password");
        }
        for (Door door : doorsOf(account)) {
            if (String.valueOf(door.id).equals(r.optString("id"))) {
                door.name = r.optString("name");
                door.btAble = r.optInt("bt_able", door.btAble);
                door.pwdAble = r.optInt("pwd_able", door.pwdAble);
                door.qrcodeAble = r.optInt("qrcode_able", door.qrcodeAble);
                door.remoteAble = r.optInt("remote_able", door.remoteAble);
                door.faceauthAble = r.optInt("faceauth_able", door.faceauthAble);
                return reply(1, "renamed");
            }
        }
        return reply(2, "no such door");
    }

    private JSONObject doorPartList(JSONObject r) throws Exception {
        String account = account(r);
        if (account == null) {
            return reply("0", "wrong account or password");
        }
        List<Group> mine = new ArrayList<>();
        for (Group group : groups) {
            if (group.account.equals(account)) {
                mine.add(group);
            }
        }
        JSONArray rows = new JSONArray();
        for (Group group : page(mine, r)) {
            JSONArray auth = new JSONArray();
            for (String key : group.keys) {
                Door door = doors.get(key.toUpperCase());
                if (door != null && door.owner.equals(account)) {
                    auth.put(new JSONObject().put("id", door.id).put("doorId", door.key).put("doorName", door.name)
                            .put("addrtype", door.addrType).put("addr", door.addr).put("note", door.note)
                            .put("sn", door.sn).put("gs_mac", door.gsMac).put("deviceId", door.id));
                }
            }
            rows.put(new JSONObject().put("id", String.valueOf(group.id)).put("name", group.name)
                    .put("addrtype", group.addrType).put("auth", auth));
        }
        return reply("1", "ok").put("data", new JSONObject().put("total", mine.size()).put("rows", rows));
    }

    // ---- grants

    private JSONObject grant(JSONObject r) {
        String account = account(r);
        if (account == null) {
            return reply(0, "wrong account or password");
        }
        for (String doorId : r.optString("doorIds").split(",", -1)) {
            Door door = doors.get(doorId.trim().toUpperCase());
            if (door == null || !door.owner.equals(account)) {
                return reply(2, "door " + doorId + " is not this account's");
            }
        }
        if (r.optString("owner").trim().isEmpty()) {
            return reply(0, "no owner");
        }
        Grant grant = new Grant();
        grant.startTime = Long.parseLong(r.optString("startTime").trim());
        grant.endTime = Long.parseLong(r.optString("endTime").trim());
        grant.serialNumber = String.format("%012d", nextSerial++);
        grant.account = account;
        grant.owner = r.optString("owner").trim();
        grant.doorIds = r.optString("doorIds");
        grant.addrType = number(r.optString("addrType"));
        grant.addr = r.optString("addr");
        grant.remark = r.optString("remark");
        grant.status = 1;
        grant.time = now();
        grants.add(0, grant);   // newest first
        return reply(1, "granted");
    }

    private JSONObject grantList(JSONObject r) throws Exception {
        String account = account(r);
        if (account == null) {
            return reply(0, "wrong account or password");
        }
        List<Grant> mine = new ArrayList<>();
        for (Grant grant : grants) {
            if (grant.account.equals(account)) {
                mine.add(grant);
            }
        }
        JSONArray rows = new JSONArray();
        for (Grant grant : page(mine, r)) {
            Account owner = accounts.get(grant.owner);
            rows.put(new JSONObject().put("serialNumber", grant.serialNumber)
                    .put("ownerName", owner == null ? "" : owner.name).put("ownerUsername", grant.owner)
                    .put("doorId", grant.doorIds).put("addrType", grant.addrType).put("addr", grant.addr)
                    .put("startTime", grant.startTime).put("endTime", grant.endTime).put("status", grant.status)
                    .put("remark", grant.remark).put("time", grant.time));
        }
        return reply(1, "ok").put("data", new JSONObject().put("total", mine.size()).put("rows", rows));
    }

    private JSONObject cancelGrant(JSONObject r) {
        String account = account(r);
        if (account == null) {
            return reply(0, "wrong account or password");
        }
        Grant grant = grantOf(account, r.optString("serialNumber"));
        if (grant == null) {
            return reply(2, "no such grant");
        }
        grant.status = 0;
        return reply(1, "cancelled");
    }

    private JSONObject deleteGrant(JSONObject r) {
        String account = account(r);
        if (account == null) {
            return reply(0, "wrong account or password");
        }
        Grant grant = grantOf(account, r.optString("serialNumber"));
        if (grant == null) {
            return reply(2, "no such grant");
        }
        grants.remove(grant);
        return reply(1, "deleted");
    }

    // ---- helpers

    private List<Door> doorsOf(String account) {
        List<Door> mine = new ArrayList<>();
        for (Door door : doors.values()) {
            if (door.owner.equals(account)) {
                mine.add(door);
            }
        }
        return mine;
    }

    private Grant grantOf(String account, String serialNumber) {
        for (Grant grant : grants) {
            if (grant.account.equals(account) && grant.serialNumber.equals(serialNumber)) {
                return grant;
            }
        }
        return null;
    }

    /** The page asked for by "page" (from 1) and "rows"; everything when either is not a number. */
    private static <T> List<T> page(List<T> all, JSONObject r) {
        int page = number(r.optString("page"));
        int rows = number(r.optString("rows"));
        if (page < 1 || rows < 1) {
            return all;
        }
        int from = Math.min((page - 1) * rows, all.size());
        return all.subList(from, Math.min(from + rows, all.size()));
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
