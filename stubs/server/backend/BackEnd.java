/*
 * Stand-in for the app's back end (the operator's login service, desk gateway, mail, upgrade, upload and
 * ID-card decode servers), which can't be had here. A small HTTP server on 127.0.0.1 that answers every
 * URL and action the app calls, in the envelopes and field names the app's request classes send and read,
 * computed from its own data file (backend/data.json) and the request: staff and passwords, one-time SMS
 * codes (printed to its log), Uname tokens, each staff's desk, mails, accounts, feedback and uploads.
 * Start alone: see README ("Stand-in back end"); tests start it in-process with BackEnd.start(port).
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valvalio.ec.unidesk.jt.utils.Des3Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class BackEnd {
    public static final int DEFAULT_PORT = 18765;
    static final long CODE_TTL_MS = 5 * 60 * 1000;

    final Gson gson = new GsonBuilder().serializeNulls().create();
    final JsonObject data;
    final SecureRandom random = new SecureRandom();
    /** purpose:staffId → [code, time issued] */
    final Map<String, Object[]> smsCodes = new HashMap<>();
    /** staffId → the last code sent */
    final Map<String, String> lastCodes = new HashMap<>();
    /** Uname token → staffId */
    final Map<String, String> unames = new HashMap<>();
    /** Uname token → the day it was issued (a token of an earlier day is stale) */
    final Map<String, LocalDate> unameDays = new HashMap<>();
    /** what the app sent that the server keeps: feedback, uploads, error logs, shares, logs */
    final List<JsonObject> received = new ArrayList<>();
    final Gateway gateway = new Gateway(this);
    final Media media = new Media(this);
    final CloudCert cloudCert = new CloudCert(this);
    int port = DEFAULT_PORT;
    private long lastId;
    private HttpServer server;

    public BackEnd() {
        this(DEFAULT_PORT);
    }

    /** The data file's own addresses (http://127.0.0.1:18765/...) are pointed at the port the server runs on. */
    public BackEnd(int port) {
        this.port = port;
        try (InputStream in = BackEnd.class.getResourceAsStream("/backend/data.json")) {
            String text = new String(readAll(in), StandardCharsets.UTF_8)
                    .replace("http://127.0.0.1:" + DEFAULT_PORT + "/", "http://127.0.0.1:" + port + "/");
            data = JsonParser.parseString(text).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        lastId = maxId(data);
    }

    public static BackEnd start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BackEnd b = new BackEnd(port);
        b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        b.server.createContext("/", b::handle);
        b.server.setExecutor(Executors.newCachedThreadPool());
        b.server.start();
        log("listening on http://127.0.0.1:" + port + "/");
        return b;
    }

    public void stop() {
        server.stop(0);
    }

    private static BackEnd shared;

    /** The one server of this JVM on the default port, started on first use (tests share it). */
    public static synchronized BackEnd shared() throws IOException {
        if (shared == null) shared = start(DEFAULT_PORT);
        return shared;
    }

    /** Back to the data file: edits, codes, tokens and what was received are forgotten. */
    public synchronized void reset() {
        JsonObject fresh = new BackEnd(port).data;
        data.entrySet().clear();
        for (Map.Entry<String, JsonElement> e : fresh.entrySet()) data.add(e.getKey(), e.getValue());
        smsCodes.clear();
        lastCodes.clear();
        unames.clear();
        unameDays.clear();
        received.clear();
        gateway.oaSids.clear();
        gateway.goneGroups.clear();
        cloudCert.failingFirst = false;
        media.uploads.clear();
        lastId = maxId(data);
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
    }

    static void log(String s) {
        System.out.println("[backend] " + s);
    }

    // ------------------------------------------------------------------ HTTP

    /** One request as the handlers see it. */
    static class Req {
        String path;
        String method;
        String contentType;
        byte[] body;
        Map<String, String> form = new LinkedHashMap<>();
    }

    /** A reply: a status, a content type and the bytes. */
    static class Reply {
        int status = 200;
        String type = "application/json; charset=UTF-8";
        byte[] bytes;

        static Reply json(JsonElement e) {
            Reply r = new Reply();
            r.bytes = e.toString().getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply of(int status, String type, byte[] bytes) {
            Reply r = new Reply();
            r.status = status;
            r.type = type;
            r.bytes = bytes;
            return r;
        }
    }

    void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req req = new Req();
            req.path = ex.getRequestURI().getPath();
            req.method = ex.getRequestMethod();
            req.contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            req.body = readAll(ex.getRequestBody());
            parseForm(ex.getRequestURI().getRawQuery(), req.form);
            if (req.contentType.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(req.body, StandardCharsets.UTF_8), req.form);
            }
            log(req.method + " " + req.path + " " + req.form.keySet());
            synchronized (this) {
                reply = route(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.of(500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.bytes.length == 0 ? -1 : reply.bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.bytes);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(urlDecode(k), urlDecode(v));
        }
    }

    Reply route(Req req) throws Exception {
        String p = req.path;
        if (p.startsWith("/login/")) return Reply.json(login(p.substring(7), req));
        if (p.equals("/desk/gateway")) return Reply.json(gateway.handle(req));
        if (p.startsWith("/icon/funcicon/")) return media.icon(p.substring(15));
        if (p.startsWith("/icon/funcicon1/")) return media.icon(p.substring(16));
        if (p.startsWith("/web/")) return media.web(p.substring(5), req);
        if (p.startsWith("/upload/files/")) return media.uploaded(p.substring(14));
        if (p.startsWith("/upload/")) return media.upload(p.substring(8), req);
        if (p.startsWith("/portal/upload/")) return media.upload(p.substring(15), req);
        if (p.startsWith("/download/")) return media.download(p.substring(10));
        if (p.equals("/geoconv/v1/") || p.equals("/geoconv/v1")) return media.geoconv(req);
        if (p.equals("/idcard/decodeUserInfo")) return media.decodeUserInfo(req);
        if (p.equals("/idcert/auth")) return cloudCert.auth(req);
        return Reply.of(404, "text/plain; charset=UTF-8", ("no such path " + p).getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ data

    JsonObject staffBy(String field, String value) {
        if (value == null) return null;
        for (JsonElement e : data.getAsJsonArray("staff")) {
            JsonObject s = e.getAsJsonObject();
            if (s.has(field) && value.equals(s.get(field).getAsString())) return s;
        }
        return null;
    }

    static String str(JsonObject o, String k) {
        return o == null || !o.has(k) || o.get(k).isJsonNull() ? null : o.get(k).getAsString();
    }

    /** A request the login family refuses before looking at the staff (a field missing or not decodable). */
    static class BadInput extends Exception {
        BadInput(String msg) {
            super(msg);
        }
    }

    /** The Des3 payload the login family sends in one form field. */
    JsonObject des3Param(Req req, String field) throws BadInput {
        String enc = req.form.get(field);
        if (enc == null || enc.isEmpty()) throw new BadInput("缺少参数" + field);
        try {
            return JsonParser.parseString(Des3Util.decode(enc)).getAsJsonObject();
        } catch (Exception e) {
            throw new BadInput("参数" + field + "无法解密");
        }
    }

    /** A Des3 text field (a password) decoded. */
    static String des3Field(Req req, String field) throws BadInput {
        String enc = req.form.get(field);
        if (enc == null || enc.isEmpty()) throw new BadInput("缺少参数" + field);
        try {
            return Des3Util.decode(enc);
        } catch (Exception e) {
            throw new BadInput("参数" + field + "无法解密");
        }
    }

    static String field(Req req, String name) throws BadInput {
        String v = req.form.get(name);
        if (v == null || v.isEmpty()) throw new BadInput("缺少参数" + name);
        return v;
    }

    /** Issues a one-time code for a purpose ("login", "reset"); the code is printed to the log, as an SMS would carry it. */
    String issueCode(String purpose, JsonObject s) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(purpose + ":" + str(s, "staffId"), new Object[]{code, System.currentTimeMillis()});
        lastCodes.put(str(s, "staffId"), code);
        log("SMS to " + str(s, "phone") + " (staff " + str(s, "staffId") + ", " + purpose + "): code " + code);
        return code;
    }

    /** Checks and uses up a one-time code; null when it is right, else the message. */
    String useCode(String purpose, String staffId, String code) {
        Object[] c = smsCodes.get(purpose + ":" + staffId);
        if (c == null) return "请先获取验证码";
        if (System.currentTimeMillis() - (Long) c[1] > CODE_TTL_MS) {
            smsCodes.remove(purpose + ":" + staffId);
            return "验证码已过期，请重新获取";
        }
        if (code == null || !c[0].equals(code.trim())) return "验证码错误";
        smsCodes.remove(purpose + ":" + staffId);
        return null;
    }

    /** Makes the staff's outstanding codes expired, as if CODE_TTL_MS had passed. */
    public void expireCodes(String staffId) {
        for (Map.Entry<String, Object[]> e : smsCodes.entrySet()) {
            if (e.getKey().endsWith(":" + staffId)) e.getValue()[1] = System.currentTimeMillis() - CODE_TTL_MS - 1;
        }
    }

    /** The staff a Uname token was issued to today, or null (unknown or stale). */
    public JsonObject staffOfUname(String uname) {
        if (uname == null || unameStale(uname)) return null;
        return staffBy("staffId", unames.get(uname));
    }

    /** A token issued on an earlier day: the app fetches a new one when the date changes. */
    boolean unameStale(String uname) {
        LocalDate d = unameDays.get(uname);
        return d != null && d.isBefore(LocalDate.now());
    }

    /** Makes a Uname token stale, as if it had been issued yesterday. */
    public void expireUname(String uname) {
        if (unameDays.containsKey(uname)) unameDays.put(uname, LocalDate.now().minusDays(1));
    }

    /** The cloud's sign-in names first a decoding server whose reading sessions fail (it still hands out reader keys). */
    public void failingDecoderFirst() {
        cloudCert.failingFirst = true;
    }

    /** The latest SMS code issued to a staff (what the log shows), or null. */
    public String smsCodeOf(String staffId) {
        return lastCodes.get(staffId);
    }

    /** What the server kept of a kind (feedback, sms, upload:picture, idcard, UNIDESK_ACTION_ERROR_LOG, ...). */
    public List<JsonObject> received(String kind) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : received) if (kind.equals(str(o, "kind"))) l.add(o.getAsJsonObject("data"));
        return l;
    }

    void keep(String kind, JsonObject what) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", kind);
        o.addProperty("time", System.currentTimeMillis());
        o.add("data", what.deepCopy());
        received.add(o);
    }

    int count(String kind) {
        return received(kind).size();
    }

    String token() {
        return Long.toHexString(random.nextLong() | Long.MIN_VALUE) + Long.toHexString(random.nextLong() | Long.MIN_VALUE);
    }

    /** A new id for a category, group or tile, above every id in the data. */
    long nextId() {
        return ++lastId;
    }

    static long maxId(JsonElement e) {
        long max = 0;
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                if (en.getKey().endsWith("Id") && en.getValue().isJsonPrimitive() && en.getValue().getAsJsonPrimitive().isNumber()) {
                    max = Math.max(max, en.getValue().getAsLong());
                }
                max = Math.max(max, maxId(en.getValue()));
            }
        } else if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) max = Math.max(max, maxId(x));
        }
        return max;
    }

    /**
     * Whether an area code the app sent fits the staff: the app sends the staff's 7-digit city code, or,
     * before the server's reply, the region id picked on the login screen (the city, or its province).
     */
    boolean areaMatches(JsonObject s, String area) {
        return areaCodesMatch(str(s, "areaCode"), area);
    }

    /** A city code against a code the caller sent: the same city, or the province it lies in. */
    static boolean areaCodesMatch(String city, String area) {
        if (city == null || area == null) return false;
        if (city.equals(area)) return true;
        return area.length() == 7 && city.length() == 7 && area.endsWith("0000") && city.startsWith(area.substring(0, 3));
    }

    static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** A query or form value by name, ignoring the case of the name (the app appends "Uname"). */
    static String param(Map<String, String> form, String name) {
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue();
        }
        return null;
    }

    // ------------------------------------------------------------------ login family

    static JsonObject result(Object code, String msg) {
        JsonObject o = new JsonObject();
        if (code instanceof Number) o.addProperty("resultCode", (Number) code);
        else o.addProperty("resultCode", String.valueOf(code));
        o.addProperty("resultMsg", msg);
        return o;
    }

    /** CaptchaResult fields of a staff. */
    static JsonObject captcha(JsonObject s, String msg) {
        JsonObject o = result(0, msg);
        for (String k : new String[]{"staffId", "userName", "areaCode", "staffNumber", "regionName", "salesCode", "orgId"}) {
            o.addProperty(k, str(s, k));
        }
        o.addProperty("phoneNum", str(s, "phone"));
        return o;
    }

    static JsonObject simple(boolean ok, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("sucess", ok);
        o.addProperty("resultCode", ok ? "0" : "1");
        o.addProperty("resultMsg", msg);
        return o;
    }

    /** Staff ID and area as the login screen sends them; null when they don't fit. */
    JsonObject staffIn(String staffId, String areaCode) {
        JsonObject s = staffBy("staffId", staffId);
        return s != null && (areaCode == null || areaCode.isEmpty() || areaMatches(s, areaCode)) ? s : null;
    }

    static boolean samePassword(JsonObject s, String pwd) {
        return pwd != null && pwd.equals(str(s, "password"));
    }

    JsonObject login(String action, Req req) throws Exception {
        try {
            return loginAction(action, req);
        } catch (BadInput e) {
            log("login " + action + " refused: " + e.getMessage());
            JsonObject o = result(action.equals("checkIgnoreSmsValid") || action.equals("getUname") ? "9" : "1", e.getMessage());
            if (action.equals("getResetPwdVeri") || action.equals("resetPwd") || action.equals("updatePwd")) {
                return simple(false, e.getMessage());
            }
            return o;
        }
    }

    JsonObject loginAction(String action, Req req) throws Exception {
        switch (action) {
            case "checkIgnoreSmsValid": {
                JsonObject p = des3Param(req, "param");
                JsonObject s = staffIn(str(p, "staffId"), str(p, "areaCode"));
                if (s == null) return result("2", "工号不存在或不属于所选地区");
                boolean needSms = s.has("needSms") && s.get("needSms").getAsBoolean();
                return result(needSms ? "1" : "0", needSms ? "需要短信验证" : "无需短信验证");
            }
            case "sendLoginVeriCode": {
                JsonObject p = des3Param(req, "param");
                String phone = str(p, "phone");
                if (phone == null || !phone.matches("1\\d{10}")) return result(1, "请输入正确的手机号码");
                JsonObject s = staffBy("phone", phone);
                if (s == null || !areaMatches(s, str(p, "areaCode"))) return result(1, "该手机号码在所选地区未登记");
                issueCode("login", s);
                return captcha(s, "验证码已发送至" + mask(phone));
            }
            case "sendSmsVeriCodeByStaff": {
                JsonObject p = des3Param(req, "param");
                JsonObject s = staffIn(str(p, "staffId"), str(p, "areaCode"));
                if (s == null || !samePassword(s, str(p, "staffPwd"))) return result(1, "工号或密码错误");
                if (s.has("needSms") && s.get("needSms").getAsBoolean()) {
                    issueCode("login", s);
                    return captcha(s, "验证码已发送至" + mask(str(s, "phone")));
                }
                return captcha(s, "验证通过");
            }
            case "loginByVerCode": {
                JsonObject p = des3Param(req, "param");
                JsonObject s = staffIn(str(p, "staffId"), str(p, "areaCode"));
                if (s == null) return result(1, "工号不存在");
                String wrong = useCode("login", str(s, "staffId"), str(p, "validatecode"));
                return wrong != null ? result(1, wrong) : captcha(s, "登录成功");
            }
            case "loginByStaffId": {
                JsonObject p = des3Param(req, "param");
                JsonObject s = staffIn(str(p, "staffId"), str(p, "areaCode"));
                if (s == null || !samePassword(s, str(p, "staffPwd"))) return result(1, "工号或密码错误");
                return captcha(s, "登录成功");
            }
            case "getUname": {
                JsonObject p = des3Param(req, "params");
                JsonObject s = staffBy("staffNumber", str(p, "personCode"));
                if (s == null || !str(s, "areaCode").equals(str(p, "areaCode"))) return result("1", "人员不存在");
                if (!str(s, "userName").equals(str(p, "personName"))) return result("1", "人员姓名不符");
                if (!"103".equals(str(p, "systemId"))) return result("1", "系统编号错误");
                String token = token();
                unames.put(token, str(s, "staffId"));
                unameDays.put(token, LocalDate.now());
                JsonObject o = result("0", "成功");
                o.addProperty("Uname", token);
                return o;
            }
            case "getResetPwdVeri": {
                JsonObject s = staffIn(field(req, "staffId"), req.form.get("areaCode"));
                if (s == null) return simple(false, "工号不存在或不属于所选地区");
                issueCode("reset", s);
                return simple(true, "验证码已发送至" + mask(str(s, "phone")));
            }
            case "resetPwd": {
                JsonObject s = staffIn(field(req, "staffId"), req.form.get("areaCode"));
                if (s == null) return simple(false, "工号不存在或不属于所选地区");
                String pwd = des3Field(req, "staffPwd");
                String wrong = useCode("reset", str(s, "staffId"), field(req, "validatecode"));
                if (wrong != null) return simple(false, wrong);
                if (pwd.length() < 8) return simple(false, "密码至少8位");
                s.addProperty("password", pwd);
                return simple(true, "密码重置成功");
            }
            case "updatePwd": {
                JsonObject s = staffIn(field(req, "staffId"), req.form.get("areaCode"));
                if (s == null) return simple(false, "工号不存在");
                if (!samePassword(s, des3Field(req, "orgPwd"))) return simple(false, "原密码错误");
                String pwd = des3Field(req, "staffPwd");
                if (pwd.length() < 8) return simple(false, "密码至少8位");
                if (pwd.equals(str(s, "password"))) return simple(false, "新密码不能与原密码相同");
                s.addProperty("password", pwd);
                return simple(true, "密码修改成功");
            }
            default:
                throw new BadInput("未知的登录服务 " + action);
        }
    }

    static String mask(String phone) {
        return phone == null ? "" : phone.replaceAll("(\\d{3})\\d{4}(\\d+)", "$1****$2");
    }
}
