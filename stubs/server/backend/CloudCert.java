/*
 * Stand-in for the cloud ID-card service that the "SR" readers use (com.vallalor.idcertification.*,
 * com.renletro.reader.*): its authentication server and its decoding server.
 * - Authentication, POST /idcert/auth (AUTH_SERVER in IDCertification.properties), JSON
 *   {appId, timestamp, nonce, businessExt, signature, cardReaderInfo}: the signature must be the SHA-1 hex of
 *   appId + appSecret + businessExt + nonce + timestamp with the channel's secret (data.json "cloudChannels").
 *   Answer {resultFlag:"0", errorMsg, resultContent:{token, ip:"127.0.0.1:PORT", redisIp}}, or resultFlag "-1"
 *   and the reason.
 * - Decoding server, TCP on 127.0.0.1 (started with the first token), in com.renletro.protocol.Apdu frames
 *   HEAD (AA 55) | LEN (2, = 2 + DATA) | CMD | STATE | DATA | CRC (not checked), or the same in the packets of
 *   CloudPackets from a client whose first byte is 02. One exchange per connection:
 *   CMD 0B with the reader's 4-character serial gets CMD 0B and the reader's session key (16 bytes). Or a
 *   reading session (ServerSession): CMD 01 opens it (STATE = reader type, DATA = JSON with token, busiSerial,
 *   readerSerial, readerKey); the server sends the card commands 20 01, 20 02, 30 01 as CMD 02 for the reader
 *   to pass to the card and takes the card's answers as CMD 03; it ends with CMD 04, STATE 0, DATA = the
 *   card's <certificate> XML encrypted for the channel (DESede/ECB/PKCS5Padding, key = the channel's 3DES key
 *   as UTF-8 bytes, zero-padded to 24) as Base64 text, or with CMD 05, STATE = error code (positive: don't
 *   retry), DATA = the reason.
 * The photo block is a WLT image, which only the licensed decoder opens: <identityPic> stays empty.
 * After BackEnd.failingDecoderFirst the answer's ip names first ("a,b") a second decoding server that hands out
 * reader keys but drops every reading session, as a server that is failing does.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class CloudCert {
    static final long TOKEN_TTL_MS = 10 * 60 * 1000;

    final BackEnd b;
    /** token → what it was issued for */
    final Map<String, Grant> grants = new ConcurrentHashMap<>();
    /** reader serial → session key issued to it */
    final Map<String, byte[]> readerKeys = new ConcurrentHashMap<>();
    private ServerSocket decoder, failing;
    /** The sign-in names first a decoding server that hands out reader keys but drops every reading session. */
    volatile boolean failingFirst;

    CloudCert(BackEnd b) {
        this.b = b;
    }

    static class Grant {
        String appId;
        String des3Key;
        String busiSerial;
        long issued;
    }

    // ------------------------------------------------------------------ authentication

    BackEnd.Reply auth(BackEnd.Req req) throws IOException {
        JsonObject p;
        try {
            p = JsonParser.parseString(new String(req.body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            return refuse("请求格式错误");
        }
        String appId = BackEnd.str(p, "appId");
        JsonObject channel = null;
        for (JsonElement e : b.data.getAsJsonArray("cloudChannels")) {
            if (e.getAsJsonObject().get("appId").getAsString().equals(appId)) channel = e.getAsJsonObject();
        }
        if (channel == null) return refuse("接入渠道未登记");
        String businessExt = String.valueOf(BackEnd.str(p, "businessExt"));
        String signed = appId + BackEnd.str(channel, "appSecret") + businessExt + BackEnd.str(p, "nonce") + BackEnd.str(p, "timestamp");
        if (!sha1Hex(signed).equalsIgnoreCase(String.valueOf(BackEnd.str(p, "signature")))) return refuse("签名校验失败");
        Grant g = new Grant();
        g.appId = appId;
        g.des3Key = BackEnd.str(channel, "des3Key");
        try {
            g.busiSerial = BackEnd.str(JsonParser.parseString(businessExt).getAsJsonObject(), "busiSerial");
        } catch (Exception e) {
            return refuse("businessExt格式错误");
        }
        g.issued = System.currentTimeMillis();
        String token = b.token();
        grants.put(token, g);
        JsonObject content = new JsonObject();
        content.addProperty("token", token);
        content.addProperty("ip", (failingFirst ? "127.0.0.1:" + failingPort() + "," : "") + "127.0.0.1:" + decoderPort());
        content.addProperty("redisIp", "127.0.0.1");
        JsonObject o = new JsonObject();
        o.addProperty("resultFlag", "0");
        o.addProperty("errorMsg", "");
        o.add("resultContent", content);
        b.keep("idcert:auth", p);
        return BackEnd.Reply.json(o);
    }

    static BackEnd.Reply refuse(String why) {
        JsonObject o = new JsonObject();
        o.addProperty("resultFlag", "-1");
        o.addProperty("errorMsg", why);
        BackEnd.log("idcert auth refused: " + why);
        return BackEnd.Reply.json(o);
    }

    static String sha1Hex(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ decoding server

    synchronized int decoderPort() throws IOException {
        if (decoder == null) {
            decoder = listen(true, "idcert-decoder");
            BackEnd.log("idcert decoding server on 127.0.0.1:" + decoder.getLocalPort());
        }
        return decoder.getLocalPort();
    }

    synchronized int failingPort() throws IOException {
        if (failing == null) failing = listen(false, "idcert-failing");
        return failing.getLocalPort();
    }

    private ServerSocket listen(boolean sessions, String name) throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> accept(server, sessions), name);
        t.setDaemon(true);
        t.start();
        return server;
    }

    private void accept(ServerSocket server, boolean sessions) {
        while (true) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s, sessions), "idcert-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One frame: cmd, state, data. */
    static class Frame {
        int cmd, state;
        byte[] data;
    }

    static Frame read(DataInputStream in) throws IOException {
        in.readFully(new byte[2]);
        int len = in.readUnsignedShort();
        if (len < 2) throw new IOException("bad length " + len);
        Frame f = new Frame();
        f.cmd = in.readUnsignedByte();
        f.state = in.readByte();
        f.data = new byte[len - 2];
        in.readFully(f.data);
        in.readByte();
        return f;
    }

    static void write(OutputStream out, int cmd, int state, byte[] data) throws IOException {
        byte[] f = new byte[2 + 2 + 2 + data.length + 1];
        f[0] = (byte) 0xAA;
        f[1] = 0x55;
        f[2] = (byte) ((2 + data.length) >> 8);
        f[3] = (byte) (2 + data.length);
        f[4] = (byte) cmd;
        f[5] = (byte) state;
        System.arraycopy(data, 0, f, 6, data.length);
        byte crc = 0;
        for (int i = 4; i < f.length - 1; i++) crc ^= f[i];
        f[f.length - 1] = crc;
        out.write(f);
        out.flush();
    }

    void serve(Socket s, boolean sessions) {
        try (Socket sock = s) {
            sock.setSoTimeout(7000);
            CloudPackets.Line line = CloudPackets.line(sock); // frames, or the same in packets (CloudPackets)
            DataInputStream in = new DataInputStream(line.in);
            OutputStream out = line.out;
            Frame f = read(in);
            if (f.cmd == 0x0B) {
                String serial = new String(f.data, StandardCharsets.US_ASCII);
                byte[] key = new byte[16];
                b.random.nextBytes(key);
                readerKeys.put(serial, key);
                write(out, 0x0B, 0, key);
            } else if (f.cmd == 0x01 && sessions) {
                session(f, in, out);
            } else if (f.cmd == 0x01) {
                BackEnd.log("idcert session dropped by the failing decoding server");
            } else {
                write(out, 0x05, 0, "不支持的请求".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            BackEnd.log("idcert session: " + e);
        }
    }

    void session(Frame open, DataInputStream in, OutputStream out) throws IOException {
        JsonObject info;
        try {
            info = JsonParser.parseString(new String(open.data, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            fail(out, 4, "会话信息格式错误");
            return;
        }
        Grant g = grants.get(String.valueOf(BackEnd.str(info, "token")));
        if (g == null || System.currentTimeMillis() - g.issued > TOKEN_TTL_MS) {
            fail(out, 3, "token无效或已过期");
            return;
        }
        if (g.busiSerial != null && !g.busiSerial.equals(BackEnd.str(info, "busiSerial"))) {
            fail(out, 3, "业务流水号不符");
            return;
        }
        byte[] key = readerKeys.get(String.valueOf(BackEnd.str(info, "readerSerial")));
        if (open.state != 2 && (key == null || !hex(key).equalsIgnoreCase(String.valueOf(BackEnd.str(info, "readerKey"))))) {
            fail(out, 2, "读卡器未认证");
            return;
        }
        byte[] r = toCard(in, out, 0x20, 0x01);
        if (r == null || (r[1] & 0xff) != 0x9F) {
            fail(out, 1, "未找到身份证");
            return;
        }
        r = toCard(in, out, 0x20, 0x02);
        if (r == null || (r[1] & 0xff) != 0x90) {
            fail(out, 1, "选卡失败");
            return;
        }
        r = toCard(in, out, 0x30, 0x01);
        if (r == null || (r[1] & 0xff) != 0x90 || r.length < 6) {
            fail(out, 1, "读身份证失败");
            return;
        }
        int textLen = ((r[2] & 0xff) << 8) | (r[3] & 0xff), photoLen = ((r[4] & 0xff) << 8) | (r[5] & 0xff);
        if (textLen != Media.TEXT_LEN || 6 + textLen + photoLen > r.length) {
            fail(out, 1, "身份证数据长度错误");
            return;
        }
        JsonObject fields = Media.cardFields(Arrays.copyOfRange(r, 6, 6 + textLen), Arrays.copyOfRange(r, 6 + textLen, 6 + textLen + photoLen));
        StringBuilder xml = new StringBuilder("<certificate>");
        for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
            xml.append('<').append(e.getKey()).append('>').append(Media.esc(e.getValue().getAsString())).append("</").append(e.getKey()).append('>');
        }
        xml.append("</certificate>");
        byte[] sealed;
        try {
            sealed = Base64.getEncoder().encode(des3(g.des3Key, xml.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            fail(out, 4, "加密失败");
            return;
        }
        synchronized (b) {
            b.keep("idcert", Media.copyNoPic(fields));
        }
        write(out, 0x04, 0, sealed);
    }

    /** A card command through the phone and the reader; the card's answer BODY (CMD STATE DATA), or null. */
    static byte[] toCard(DataInputStream in, OutputStream out, int cmd, int para) throws IOException {
        write(out, 0x02, 0, new byte[]{(byte) cmd, (byte) para});
        Frame f = read(in);
        if (f.cmd != 0x03 || f.data.length < 2 || (f.data[0] & 0xff) != cmd) return null;
        return f.data;
    }

    static void fail(OutputStream out, int code, String why) throws IOException {
        BackEnd.log("idcert session refused: " + why);
        write(out, 0x05, code, why.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] des3(String key, byte[] plain) throws Exception {
        byte[] k = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 24);
        Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(k)));
        return c.doFinal(plain);
    }

    static String hex(byte[] a) {
        StringBuilder sb = new StringBuilder();
        for (byte x : a) sb.append(String.format("%02X", x));
        return sb.toString();
    }
}
