/*
 * Stand-in for the non-JSON services behind the app: tile icons and banner images (baseIconUrl, drawn at
 * run time from the tile colours in data.json), the business web pages a tile or a menu opens (help,
 * version notes, tile pages, the OA mail page, a page that calls the native plugins through
 * ecbridge.js, the release notes as a small PDF), the upload servers (picture, file, video: multipart,
 * kept in memory), the installation packages the upgrade check points at, Baidu's geoconv service
 * (GCJ-02 → BD-09) and the ID-card decode server that turns a Bluetooth reader's raw card content into
 * the card's fields.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.crypto.Cipher;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.SecretKeyFactory;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class Media {
    static final String TEXT = "text/plain; charset=UTF-8";
    static final String HTML = "text/html; charset=UTF-8";

    final BackEnd b;
    /** uploads kept in memory: id → part */
    final Map<String, Part> uploads = new LinkedHashMap<>();

    Media(BackEnd b) {
        this.b = b;
    }

    static BackEnd.Reply text(int status, String s) {
        return BackEnd.Reply.of(status, TEXT, s.getBytes(StandardCharsets.UTF_8));
    }

    static BackEnd.Reply html(String s) {
        return BackEnd.Reply.of(200, HTML, s.getBytes(StandardCharsets.UTF_8));
    }

    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ------------------------------------------------------------------ icons

    /** /icon/funcicon/NAME and /icon/funcicon1/NAME: a tile icon (NAME = funcId.png) or a banner image named in a tile's paramFormat. */
    BackEnd.Reply icon(String name) throws IOException {
        String rgb = null;
        int w = 96, h = 96;
        if (name.matches("\\d+\\.png")) {
            JsonObject t = b.gateway.template(Long.parseLong(name.substring(0, name.length() - 4)));
            if (t != null) rgb = BackEnd.str(t, "bgColor");
            // a step lighter than its tile, so that it shows on a tile of the tile's own colour
            if (rgb != null) rgb = String.format("%06X", Color.decode("#" + rgb).brighter().getRGB() & 0xFFFFFF);
        } else {
            for (JsonElement e : b.data.getAsJsonArray("templates")) {
                String pf = BackEnd.str(e.getAsJsonObject(), "paramFormat");
                if (pf == null || !"4".equals(BackEnd.str(e.getAsJsonObject(), "defShowUrl"))) continue;
                String[] names = pf.split(",");
                for (int i = 0; i < names.length; i++) {
                    if (!names[i].trim().equals(name)) continue;
                    // each banner of a tile a step lighter than the one before
                    Color c = Color.decode("#" + BackEnd.str(e.getAsJsonObject(), "bgColor"));
                    for (int k = 0; k < i; k++) c = c.brighter();
                    rgb = String.format("%06X", c.getRGB() & 0xFFFFFF);
                    w = 320;
                    h = 160;
                }
            }
        }
        if (rgb == null) return text(404, "no such icon " + name);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int c = Integer.parseInt(rgb, 16);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, c);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return BackEnd.Reply.of(200, "image/png", out.toByteArray());
    }

    // ------------------------------------------------------------------ web pages

    static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head>\n<body>\n<h3 id=\"title\">" + esc(title) + "</h3>\n" + body + "\n</body></html>\n";
    }

    BackEnd.Reply web(String name, BackEnd.Req req) throws IOException {
        switch (name) {
            case "ecbridge.js": {
                Path js = Paths.get("src/main/assets/js/ecbridge.js");
                if (!Files.exists(js)) return text(404, "ecbridge.js not found");
                return BackEnd.Reply.of(200, "application/javascript; charset=UTF-8", Files.readAllBytes(js));
            }
            case "help.html": return html(helpPage());
            case "versionExplain.html": return html(versionPage());
            case "tile.html": return html(tilePage(req.form));
            case "mail.html": return html(mailPage(req.form.get("sid")));
            case "test.html": return html(testPage(req.form));
            case "releaseNotes.pdf": return BackEnd.Reply.of(200, "application/pdf", releaseNotesPdf());
            default: return text(404, "no such page " + name);
        }
    }

    String helpPage() {
        StringBuilder sb = new StringBuilder("<p>桌面上的每个磁贴打开一项业务。磁贴库中可添加的功能：</p>\n<dl>\n");
        for (JsonElement te : b.data.getAsJsonArray("templateTypes")) {
            JsonObject t = te.getAsJsonObject();
            sb.append("<dt><b>").append(esc(BackEnd.str(t, "tempTypeName"))).append("</b> — ").append(esc(BackEnd.str(t, "tempTypeDesc"))).append("</dt>\n");
            for (JsonElement fe : b.data.getAsJsonArray("templates")) {
                JsonObject f = fe.getAsJsonObject();
                if (Gateway.lng(f, "tempTypeId") != Gateway.lng(t, "tempTypeId")) continue;
                sb.append("<dd>").append(esc(BackEnd.str(f, "funcName"))).append("：").append(esc(BackEnd.str(f, "funcDesc"))).append("</dd>\n");
            }
        }
        return page("使用帮助", sb.append("</dl>").toString());
    }

    String versionPage() {
        StringBuilder sb = new StringBuilder("<ul>\n");
        for (JsonElement e : b.data.getAsJsonArray("upgrade")) {
            JsonObject u = e.getAsJsonObject();
            sb.append("<li><b>v").append(esc(BackEnd.str(u, "softVersion"))).append("</b>（")
                    .append("2001".equals(BackEnd.str(u, "packageCd")) ? "正式版" : "测试版").append("）<br>")
                    .append(esc(BackEnd.str(u, "contentDesc")).replace("\n", "<br>")).append("</li>\n");
        }
        return page("版本说明", sb.append("</ul>").toString());
    }

    /** A bridge call in a page: a button that runs ECBridge.exec and prints the answer. */
    static String bridgeButton(String id, String label, String service, String action, String args) {
        return "<button id=\"" + id + "\" onclick=\"call('" + service + "','" + action + "'," + args + ")\">" + esc(label) + "</button>\n";
    }

    static final String BRIDGE_SCRIPT = "<script src=\"ecbridge.js\"></script>\n<script>\n"
            + "function show(t){document.getElementById('out').textContent=t;}\n"
            + "function call(s,a,args){try{ECBridge.exec(s,a,args,function(d){show(s+'.'+a+' 成功: '+d);},function(d){show(s+'.'+a+' 失败: '+d);});}catch(e){show(String(e));}}\n"
            + "</script>\n";

    String tilePage(Map<String, String> q) {
        String uname = BackEnd.param(q, "Uname");
        JsonObject s = uname == null ? null : b.staffOfUname(uname);
        if (s == null) {
            String why = uname == null ? "缺少鉴权信息" : b.unameStale(uname) ? "鉴权信息已过期" : "鉴权信息无效";
            return page("鉴权失败", "<p id=\"msg\">" + why + "，请重新登录。</p>\n" + BRIDGE_SCRIPT
                    + "<pre id=\"out\"></pre>\n<script>call('ECException','TokenInvalided',[]);</script>");
        }
        long funcId = 0;
        try {
            funcId = Long.parseLong(q.getOrDefault("funcId", "0"));
        } catch (NumberFormatException e) {
            return page("参数错误", "<p id=\"msg\">funcId格式错误</p>");
        }
        JsonObject t = b.gateway.template(funcId);
        if (t == null) return page("页面不存在", "<p id=\"msg\">没有编号为" + funcId + "的功能</p>");
        String staffId = BackEnd.str(s, "staffId");
        StringBuilder sb = new StringBuilder();
        sb.append("<p id=\"staff\">").append(esc(BackEnd.str(s, "userName"))).append("（").append(esc(staffId)).append("） ")
                .append(esc(BackEnd.str(s, "orgName"))).append("</p>\n");
        sb.append("<p id=\"desc\">").append(esc(BackEnd.str(t, "funcDesc"))).append("</p>\n<ul id=\"items\">\n");
        int n = 0;
        switch (BackEnd.str(t, "paramFormat") == null ? "" : BackEnd.str(t, "paramFormat")) {
            case "6":
                for (JsonElement e : b.data.getAsJsonArray("tasks")) {
                    JsonObject k = e.getAsJsonObject();
                    if (!staffId.equals(BackEnd.str(k, "staffId"))) continue;
                    if (q.containsKey("task") && !q.get("task").equals(BackEnd.str(k, "taskInstanceId"))) continue;
                    sb.append("<li>[").append(esc(BackEnd.str(k, "taskTypeName"))).append("] ").append(esc(BackEnd.str(k, "title")))
                            .append(" 截止 ").append(esc(BackEnd.str(k, "endTime"))).append("</li>\n");
                    n++;
                }
                break;
            case "3":
                for (JsonElement e : b.data.getAsJsonArray("notices")) {
                    JsonObject k = e.getAsJsonObject();
                    if (!b.areaMatches(s, BackEnd.str(k, "areaCode"))) continue;
                    sb.append("<li>").append(esc(BackEnd.str(k, "date"))).append(" ").append(esc(BackEnd.str(k, "title"))).append("</li>\n");
                    n++;
                }
                break;
            case "2":
                for (JsonElement e : b.data.getAsJsonArray("messages")) {
                    JsonObject k = e.getAsJsonObject();
                    if (!staffId.equals(BackEnd.str(k, "staffId"))) continue;
                    sb.append("<li>").append(k.get("read").getAsBoolean() ? "" : "[未读] ").append(esc(BackEnd.str(k, "title"))).append("</li>\n");
                    n++;
                }
                break;
            default:
                for (JsonElement e : b.data.getAsJsonArray("records")) {
                    JsonObject k = e.getAsJsonObject();
                    if (!staffId.equals(BackEnd.str(k, "staffId"))) continue;
                    boolean match = true;
                    for (Map.Entry<String, String> f : q.entrySet()) {
                        if (k.has(f.getKey()) && !f.getValue().equals(BackEnd.str(k, f.getKey()))) match = false;
                    }
                    JsonArray types = t.getAsJsonArray("reInstType");
                    boolean ofTile = false;
                    for (JsonElement te : types) {
                        JsonObject svc = b.data.getAsJsonObject("services").getAsJsonObject(BackEnd.str(te.getAsJsonObject(), "serviceCode"));
                        if (svc != null && BackEnd.str(svc, "kind").equals(BackEnd.str(k, "kind"))) ofTile = true;
                    }
                    if (!match || !ofTile) continue;
                    StringBuilder li = new StringBuilder();
                    for (Map.Entry<String, JsonElement> f : k.entrySet()) {
                        if (f.getKey().equals("staffId") || f.getKey().equals("kind")) continue;
                        li.append(f.getKey()).append('=').append(f.getValue().getAsString()).append(' ');
                    }
                    sb.append("<li>").append(esc(li.toString().trim())).append("</li>\n");
                    n++;
                }
        }
        sb.append("</ul>\n<p id=\"count\">共 ").append(n).append(" 条</p>");
        return page(BackEnd.str(t, "funcName"), sb.toString());
    }

    String mailPage(String sid) {
        String acct = sid == null ? null : b.gateway.oaSids.get(sid);
        if (acct == null) return page("OA邮件", "<p id=\"msg\">OA登录已失效，请重新绑定OA账号</p>");
        StringBuilder sb = new StringBuilder("<ul id=\"items\">\n");
        for (JsonElement e : b.gateway.oaAccount(acct).getAsJsonArray("mails")) {
            JsonObject m = e.getAsJsonObject();
            sb.append("<li><b>").append(esc(BackEnd.str(m, "title"))).append("</b> ").append(esc(BackEnd.str(m, "creater")))
                    .append(" ").append(esc(BackEnd.str(m, "createTime"))).append("<div>").append(BackEnd.str(m, "body")).append("</div></li>\n");
        }
        return page("OA邮件 - " + acct, sb.append("</ul>").toString());
    }

    /** The plugin test page: one button per native plugin action; the upload URLs point back at this server. */
    String testPage(Map<String, String> q) {
        String base = "http://127.0.0.1:" + b.port;
        String pic = "encodeURIComponent('" + base + "/upload/picture')";
        String file = "encodeURIComponent('" + base + "/upload/file')";
        String video = "encodeURIComponent('" + base + "/upload/video')";
        String uname = BackEnd.param(q, "Uname");
        JsonObject s = uname == null ? null : b.staffOfUname(uname);
        StringBuilder sb = new StringBuilder();
        sb.append("<p id=\"staff\">").append(s == null ? "未登录" : esc(BackEnd.str(s, "userName"))).append("</p>\n");
        sb.append(BRIDGE_SCRIPT);
        sb.append(bridgeButton("deviceId", "设备编号", "ECGetDeviceInfo", "GetDeviceID", "[]"));
        sb.append(bridgeButton("deviceInfo", "设备信息", "ECGetDeviceInfo", "GetDeviceInfo", "[]"));
        sb.append(bridgeButton("location", "定位", "ECGetLocation", "GetLocation", "[]"));
        sb.append(bridgeButton("takePic", "拍照上传", "ECUpLoadPic", "Upload", "['1001','0'," + pic + ",0,0]"));
        sb.append(bridgeButton("pickPic", "相册上传", "ECUpLoadPic", "Upload", "['1001','1'," + pic + ",0,0]"));
        sb.append(bridgeButton("file", "文件上传", "ECUpLoadPic", "UpLoadFile", "[" + file + ",0]"));
        sb.append(bridgeButton("video", "视频上传", "ECUpLoadPic", "UpLoadVideo", "[" + video + ",'10']"));
        sb.append(bridgeButton("btCard", "蓝牙读身份证", "ECNFC", "IDCardRead", "[0]"));
        sb.append(bridgeButton("nfcCard", "NFC读身份证", "ECNFC", "IDCardRead", "[1]"));
        sb.append(bridgeButton("token", "鉴权失效", "ECException", "TokenInvalided", "[]"));
        sb.append("<p><a id=\"pdf\" href=\"releaseNotes.pdf\">版本说明（PDF）</a></p>\n");
        sb.append("<pre id=\"out\"></pre>");
        return page("插件测试", sb.toString());
    }

    /** The release notes as a PDF in its plainest form: one page per package, Helvetica text, no compression. */
    byte[] releaseNotesPdf() {
        List<List<String>> pages = new ArrayList<>();
        for (JsonElement e : b.data.getAsJsonArray("upgrade")) {
            JsonObject u = e.getAsJsonObject();
            List<String> lines = new ArrayList<>();
            lines.add("UniDesk " + BackEnd.str(u, "softVersion"));
            lines.add("versionCode " + BackEnd.str(u, "softVersoinCode") + ("2001".equals(BackEnd.str(u, "packageCd")) ? " (release)" : " (beta)"));
            lines.add("package " + BackEnd.str(u, "packageName"));
            lines.add("page " + (pages.size() + 1));
            pages.add(lines);
        }
        return pdf(pages);
    }

    static String pdfText(String s) {
        return "(" + s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ")";
    }

    /** A PDF of text pages (A6 landscape): catalog 1, page tree 2, font 3, then each page and its content stream. */
    static byte[] pdf(List<List<String>> pages) {
        List<String> objs = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(4 + 2 * i).append(" 0 R ");
        objs.add("<< /Type /Catalog /Pages 2 0 R >>");
        objs.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages.size() + " >>");
        objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < pages.size(); i++) {
            StringBuilder c = new StringBuilder("BT /F1 18 Tf 24 TL 36 250 Td");
            for (String line : pages.get(i)) c.append(' ').append(pdfText(line)).append(" Tj T*");
            c.append(" ET");
            objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 420 298] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            objs.add("<< /Length " + c.length() + " >>\nstream\n" + c + "\nendstream");
        }
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objs.size(); i++) {
            offsets.add(out.length());
            out.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objs.size() + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) out.append(String.format("%010d 00000 n \n", off));
        out.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ------------------------------------------------------------------ uploads

    static class Part {
        String name;
        String fileName;
        String type;
        byte[] bytes;
    }

    static int indexOf(byte[] a, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (a[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** The parts of a multipart/form-data body. */
    static List<Part> multipart(String contentType, byte[] body) {
        List<Part> parts = new ArrayList<>();
        int bi = contentType.indexOf("boundary=");
        if (bi < 0) return parts;
        String boundary = contentType.substring(bi + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headEnd < 0 || next < 0) break;
            Part part = new Part();
            for (String line : new String(body, start, headEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    for (String kv : line.substring(line.indexOf(':') + 1).split(";")) {
                        kv = kv.trim();
                        if (kv.startsWith("name=")) part.name = kv.substring(5).replace("\"", "");
                        if (kv.startsWith("filename=")) part.fileName = kv.substring(9).replace("\"", "");
                    }
                } else if (lower.startsWith("content-type:")) {
                    part.type = line.substring(line.indexOf(':') + 1).trim();
                }
            }
            int dataEnd = next - 2; // CRLF before the delimiter
            part.bytes = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, dataEnd));
            parts.add(part);
            pos = next;
        }
        return parts;
    }

    /** POST /upload/picture|file|video: keeps the "upload" part; answers what the page gets back (JSON text). */
    BackEnd.Reply upload(String kind, BackEnd.Req req) {
        if (!"POST".equals(req.method)) return text(405, "POST only");
        if (!kind.equals("picture") && !kind.equals("file") && !kind.equals("video")) return text(404, "no such upload " + kind);
        String uname = BackEnd.param(req.form, "Uname");
        JsonObject s = null;
        if (uname != null) {
            s = b.staffOfUname(uname);
            if (s == null) return text(401, b.unameStale(uname) ? "鉴权信息已过期" : "鉴权信息无效");
        }
        if (!req.contentType.startsWith("multipart/form-data")) return text(400, "需要 multipart/form-data");
        Part file = null;
        String systemId = null;
        for (Part p : multipart(req.contentType, req.body)) {
            if ("upload".equals(p.name) && p.fileName != null) file = p;
            if ("SystemId".equals(p.name)) systemId = new String(p.bytes, StandardCharsets.UTF_8);
        }
        if (file == null) return text(400, "缺少上传文件 upload");
        if (file.bytes.length == 0) return text(400, "上传文件为空");
        if (kind.equals("picture") && !isImage(file.bytes)) return text(400, "上传的不是图片");
        String id = b.token().substring(0, 12);
        uploads.put(id, file);
        JsonObject o = new JsonObject();
        o.addProperty("resultCode", "0");
        o.addProperty("resultMsg", "上传成功");
        o.addProperty("fileId", id);
        o.addProperty("fileName", file.fileName);
        o.addProperty("size", file.bytes.length);
        if (systemId != null) o.addProperty("systemId", systemId);
        if (s != null) o.addProperty("staffId", BackEnd.str(s, "staffId"));
        o.addProperty("url", "http://127.0.0.1:" + b.port + "/upload/files/" + id);
        b.keep("upload:" + kind, o);
        BackEnd.log("upload " + kind + " " + file.fileName + " " + file.bytes.length + " bytes -> " + id);
        return BackEnd.Reply.json(o);
    }

    static boolean isImage(byte[] a) {
        return a.length > 3 && ((a[0] & 0xff) == 0xFF && (a[1] & 0xff) == 0xD8   // JPEG
                || (a[0] & 0xff) == 0x89 && a[1] == 'P' && a[2] == 'N' && a[3] == 'G'  // PNG
                || a[0] == 'B' && a[1] == 'M' || a[0] == 'G' && a[1] == 'I' && a[2] == 'F'
                || a.length > 11 && a[0] == 'R' && a[1] == 'I' && a[8] == 'W' && a[9] == 'E');
    }

    BackEnd.Reply uploaded(String id) {
        Part p = uploads.get(id);
        if (p == null) return text(404, "no such file " + id);
        return BackEnd.Reply.of(200, p.type == null ? "application/octet-stream" : p.type, p.bytes);
    }

    // ------------------------------------------------------------------ packages

    /**
     * /download/unidesk_VERSION.apk (the upgrade packages, unidesk.apk = the newest official one) and the
     * apps the tiles name as appDownloadAddressAndroid: a zip (an apk's container) holding a version file.
     */
    BackEnd.Reply download(String name) throws IOException {
        Map<String, String> info = new LinkedHashMap<>();
        JsonObject best = null;
        for (JsonElement e : b.data.getAsJsonArray("upgrade")) {
            JsonObject u = e.getAsJsonObject();
            if (name.equals("unidesk_" + BackEnd.str(u, "softVersion") + ".apk")
                    || name.equals("unidesk.apk") && "2001".equals(BackEnd.str(u, "packageCd"))
                    && (best == null || Gateway.lng(u, "softVersoinCode") > Gateway.lng(best, "softVersoinCode"))) {
                best = u;
            }
        }
        if (best != null) {
            info.put("package", BackEnd.str(best, "packageName"));
            info.put("versionName", BackEnd.str(best, "softVersion"));
            info.put("versionCode", BackEnd.str(best, "softVersoinCode"));
            info.put("channel", BackEnd.str(best, "packageCd"));
        } else {
            for (JsonElement e : b.data.getAsJsonArray("templates")) {
                JsonObject t = e.getAsJsonObject();
                String url = BackEnd.str(t, "appDownloadAddressAndroid");
                if (url != null && url.endsWith("/download/" + name)) {
                    info.put("app", BackEnd.str(t, "funcName"));
                    info.put("clientUri", BackEnd.str(t, "clientUri"));
                }
            }
        }
        if (info.isEmpty()) return text(404, "no such package " + name);
        StringBuilder props = new StringBuilder();
        info.forEach((k, v) -> props.append(k).append('=').append(v).append('\n'));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("assets/version.properties"));
            zip.write(props.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return BackEnd.Reply.of(200, "application/vnd.android.package-archive", out.toByteArray());
    }

    // ------------------------------------------------------------------ geoconv

    /** Baidu geoconv v1: coords=lon,lat (";" between pairs), from=3 (GCJ-02), to=5 (BD-09), ak required. */
    BackEnd.Reply geoconv(BackEnd.Req req) {
        JsonObject o = new JsonObject();
        String coords = req.form.get("coords");
        String ak = req.form.get("ak");
        if (ak == null || ak.isEmpty()) {
            o.addProperty("status", 101);
            o.addProperty("message", "AK参数不存在");
            return BackEnd.Reply.json(o);
        }
        if (!"3".equals(req.form.getOrDefault("from", "1")) || !"5".equals(req.form.getOrDefault("to", "5"))) {
            o.addProperty("status", 21);
            o.addProperty("message", "只支持 from=3 to=5");
            return BackEnd.Reply.json(o);
        }
        JsonArray result = new JsonArray();
        try {
            for (String pair : coords.split(";")) {
                String[] xy = pair.split(",");
                double lon = Double.parseDouble(xy[0].trim()), lat = Double.parseDouble(xy[1].trim());
                if (Double.isNaN(lon) || Double.isNaN(lat) || Math.abs(lon) > 180 || Math.abs(lat) > 90) throw new NumberFormatException();
                double[] bd = gcj02ToBd09(lon, lat);
                JsonObject p = new JsonObject();
                p.addProperty("x", bd[0]);
                p.addProperty("y", bd[1]);
                result.add(p);
            }
        } catch (RuntimeException e) {
            o.addProperty("status", 24);
            o.addProperty("message", "coords格式非法");
            return BackEnd.Reply.json(o);
        }
        o.addProperty("status", 0);
        o.add("result", result);
        return BackEnd.Reply.json(o);
    }

    static double[] gcj02ToBd09(double lon, double lat) {
        double xPi = Math.PI * 3000.0 / 180.0;
        double z = Math.sqrt(lon * lon + lat * lat) + 0.00002 * Math.sin(lat * xPi);
        double theta = Math.atan2(lat, lon) + 0.000003 * Math.cos(lon * xPi);
        return new double[]{z * Math.cos(theta) + 0.0065, z * Math.sin(theta) + 0.006};
    }

    // ------------------------------------------------------------------ ID-card decode

    static final String[] NATIONS = {"汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜",
            "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳",
            "佤", "畲", "高山", "拉祜", "水", "东乡", "纳西", "景颇", "柯尔克孜", "土",
            "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯", "阿昌", "普米",
            "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔",
            "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺"};

    static final int TEXT_LEN = 256;

    static String ucs(byte[] a, int off, int len) {
        return new String(a, off, len, StandardCharsets.UTF_16LE).replace('\u0000', ' ').trim();
    }

    /**
     * The card's text block (256 bytes, UCS-2LE: name 30, sex 2, nation 4, birth 16, address 70, number 36,
     * issuer 30, valid from 16, valid to 16) and its photo, as the fields the app reads.
     */
    static JsonObject cardFields(byte[] text, byte[] photo) {
        JsonObject o = new JsonObject();
        o.addProperty("partyName", ucs(text, 0, 30));
        o.addProperty("gender", ucs(text, 30, 2));
        String nation = ucs(text, 32, 4);
        try {
            int n = Integer.parseInt(nation);
            o.addProperty("nation", n >= 1 && n <= NATIONS.length ? NATIONS[n - 1] + "族" : "其他");
        } catch (NumberFormatException e) {
            o.addProperty("nation", nation);
        }
        o.addProperty("bornDay", ucs(text, 36, 16));
        o.addProperty("certAddress", ucs(text, 52, 70));
        o.addProperty("certNumber", ucs(text, 122, 36));
        o.addProperty("certOrg", ucs(text, 158, 30));
        o.addProperty("effDate", ucs(text, 188, 16));
        o.addProperty("expDate", ucs(text, 204, 16));
        // the photo comes back only when it already is an image: a WLT photo needs the licensed decoder
        o.addProperty("identityPic", photo != null && isImage(photo) ? Base64.getEncoder().encodeToString(photo) : "");
        return o;
    }

    /** Raw card bytes: "text+photo", or "textLen(2) photoLen(2) text photo" (big-endian lengths). */
    static JsonObject rawCard(byte[] raw) {
        if (raw.length >= 4) {
            int tl = ((raw[0] & 0xff) << 8) | (raw[1] & 0xff);
            int pl = ((raw[2] & 0xff) << 8) | (raw[3] & 0xff);
            if (tl == TEXT_LEN && 4 + tl + pl <= raw.length) {
                return cardFields(java.util.Arrays.copyOfRange(raw, 4, 4 + tl), java.util.Arrays.copyOfRange(raw, 4 + tl, 4 + tl + pl));
            }
        }
        if (raw.length < TEXT_LEN) throw new IllegalArgumentException("身份证数据长度错误：" + raw.length);
        return cardFields(java.util.Arrays.copyOf(raw, TEXT_LEN), java.util.Arrays.copyOfRange(raw, TEXT_LEN, raw.length));
    }

    /** The fields of a <certificate> document (the INVS readers' content). */
    static JsonObject certificateXml(String xml) throws Exception {
        org.w3c.dom.Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.trim().getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        if (!"certificate".equals(root.getTagName())) throw new IllegalArgumentException("不是证件数据");
        JsonObject o = new JsonObject();
        org.w3c.dom.NodeList kids = root.getChildNodes();
        for (int i = 0; i < kids.getLength(); i++) {
            if (kids.item(i) instanceof org.w3c.dom.Element) {
                o.addProperty(((org.w3c.dom.Element) kids.item(i)).getTagName(), kids.item(i).getTextContent().trim());
            }
        }
        return o;
    }

    byte[] readerKey(String firm) {
        for (JsonElement e : b.data.getAsJsonArray("readers")) {
            if (firm.equals(BackEnd.str(e.getAsJsonObject(), "firm"))) {
                String hex = BackEnd.str(e.getAsJsonObject(), "key");
                byte[] k = new byte[hex.length() / 2];
                for (int i = 0; i < k.length; i++) k[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                return k;
            }
        }
        return null;
    }

    static byte[] des3CbcDecrypt(byte[] key, byte[] data) throws Exception {
        byte[] k = new byte[24];
        System.arraycopy(key, 0, k, 0, 16);
        System.arraycopy(key, 0, k, 16, 8);
        if (key.length == 24) k = key;
        Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
        c.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(k)), new IvParameterSpec(new byte[8]));
        return c.doFinal(data);
    }

    /** POST /idcard/decodeUserInfo {"mac": reader family, "userInfo": the reader's resultContent} → {"data":{"userInfo":{...}}}. */
    BackEnd.Reply decodeUserInfo(BackEnd.Req req) {
        JsonObject p;
        try {
            p = JsonParser.parseString(new String(req.body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return text(400, "请求格式错误");
        }
        String firm = BackEnd.str(p, "mac");
        String content = BackEnd.str(p, "userInfo");
        if (firm == null || firm.isEmpty()) return text(400, "缺少读卡器型号 mac");
        if (content == null || content.trim().isEmpty()) return text(400, "缺少证件数据 userInfo");
        content = content.trim();
        JsonObject fields;
        try {
            if (firm.startsWith("INVS")) {
                byte[] key = readerKey("INVS300");
                if (key == null) return text(400, "未登记的读卡器：" + firm);
                byte[] plain = des3CbcDecrypt(key, Base64.getMimeDecoder().decode(content));
                int n = plain.length;
                while (n > 0 && plain[n - 1] == 0) n--;
                fields = certificateXml(new String(plain, 0, n, StandardCharsets.UTF_8));
                // INVS readers write gender 1 for 男 and 0 otherwise; their photo is the card's WLT data
                if ("0".equals(BackEnd.str(fields, "gender"))) fields.addProperty("gender", "2");
                String pic = BackEnd.str(fields, "identityPic");
                byte[] photo = pic == null ? null : Base64.getMimeDecoder().decode(pic);
                fields.addProperty("identityPic", photo != null && isImage(photo) ? Base64.getEncoder().encodeToString(photo) : "");
            } else if (firm.startsWith("YADR") || firm.startsWith("iDR230") || firm.startsWith("SS")) {
                if (content.startsWith("<")) {
                    fields = certificateXml(content);
                } else {
                    fields = rawCard(Base64.getMimeDecoder().decode(content));
                }
            } else {
                return text(400, "不支持的读卡器：" + firm);
            }
        } catch (Exception e) {
            BackEnd.log("decodeUserInfo " + firm + ": " + e);
            return text(400, "证件数据无法解析");
        }
        if (fields.has("certNumber") && !validCertNumber(BackEnd.str(fields, "certNumber"))) return text(400, "证件号码校验失败");
        JsonObject data = new JsonObject();
        data.add("userInfo", fields);
        JsonObject o = new JsonObject();
        o.addProperty("resultCode", "0");
        o.addProperty("resultMsg", "解码成功");
        o.add("data", data);
        b.keep("idcard", copyNoPic(fields));
        return BackEnd.Reply.json(o);
    }

    static JsonObject copyNoPic(JsonObject f) {
        JsonObject c = f.deepCopy();
        c.remove("identityPic");
        return c;
    }

    /** The check digit of an 18-digit resident ID number (GB 11643). */
    static boolean validCertNumber(String n) {
        if (n == null || !n.matches("\\d{17}[\\dXx]")) return false;
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (n.charAt(i) - '0') * w[i];
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(n.charAt(17));
    }
}
