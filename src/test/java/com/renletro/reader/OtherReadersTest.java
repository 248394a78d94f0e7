package com.renletro.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.renletro.protocol.Apdu;
import com.renletro.reader.pos.JBPosNFC;
import com.renletro.reader.serialport.SerialPortReader;
import com.renletro.util.IdCardParser;
import com.valvalio.ec.unidesk.jt.AppTestRunner;
import com.valvalio.ec.unidesk.jt.TestSupport;
import com.valvalio.ec.unidesk.jt.tool.Des33;
import com.valvalio.ec.unidesk.jt.tool.Xml2JsonUtil;
import com.vallalor.idcertification.CloudReaderClient;
import com.vallalor.idcertification.constant.Constant;
import com.vallalor.idcertification.custom.SunriseApi;
import com.vallalor.idcertification.entity.AuthInfo;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import devices.Card;
import devices.IdCardChip;
import devices.PosTerminal;
import devices.SerialIdModule;
import devices.UsbIdReader;

/**
 * The readers of com.renletro.reader other than the phone's NFC, each reading a card from its stand-in
 * (stubs/server/devices) into the code's result type: the OTG reader through CloudReaderClient and the cloud
 * service of the stand-in back end, the serial-port reader, the POS terminal's field, and the packet channel to
 * the cloud decoding server.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = {UsbIdReader.Port.class, SerialIdModule.Jni.class, PosTerminal.class})
public class OtherReadersTest {
    /** The channel the app signs its cloud requests for (backend/data.json "cloudChannels"). */
    static final String APP_ID = "YOUR_APP_ID", APP_SECRET = "YOUR_APP_SECRET", DES3_KEY = "YOUR_3DES_KEY";
    static final String NONCE = "jfoiiuylkjljpohi", BUSINESS_EXT = "{\"busiSerial\":\"20417\",\"staffCode\":\"110011\"}";

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
    }

    static String sign(String timestamp) {
        return DigestUtils.sha1Hex(APP_ID + APP_SECRET + BUSINESS_EXT + NONCE + timestamp);
    }

    /** The fields of the <certificate> the cloud sealed for the channel. */
    static JSONObject certificate(String sealed) throws Exception {
        return new JSONObject(Xml2JsonUtil.xml2JSON(Des33.decode1(sealed, DES3_KEY))).getJSONObject("certificate");
    }

    /** Reads the card on an OTG reader through CloudReaderClient, as the app does; returns the certificate's fields. */
    static JSONObject readOnOtg(Card card) throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        new UsbIdReader("SR0417", card).plugIn(screen);
        CloudReaderClient client = new CloudReaderClient(screen);
        assertEquals("0", client.connect(Constant.READER_TYPE_OTG, null).get("resultFlag"));
        String ts = String.valueOf(System.currentTimeMillis());
        AtomicReference<Map<String, Object>> result = new AtomicReference<>();
        new Thread(() -> result.set(client.CloudReadCert(APP_ID, ts, NONCE, BUSINESS_EXT, sign(ts), Constant.READER_TYPE_OTG))).start();
        TestSupport.idleUntil("the card", () -> result.get() != null);
        client.clear();

        assertEquals(result.get().toString(), "0", result.get().get("resultFlag").toString());
        return certificate((String) result.get().get("resultContent"));
    }

    @Test
    public void otgReaderReadsTheCardThroughTheCloud() throws Exception {
        JSONObject id = readOnOtg(Card.LI);
        assertEquals(Card.LI.name, id.getString("partyName"));
        assertEquals(Card.LI.number, id.getString("certNumber"));
        assertEquals(Card.LI.validTo, id.getString("expDate"));
    }

    /** The cloud names first a decoding server whose sessions fail: after two failures there the read moves on. */
    @Test
    public void otgReaderMovesOnFromAFailingServer() throws Exception {
        TestSupport.server().failingDecoderFirst();
        ReaderManagerService.getManager().saveServerIndex(0);
        assertEquals(Card.ZHANG.name, readOnOtg(Card.ZHANG).getString("partyName"));
    }

    /** A key server that can't be reached gives no key, and the call returns. */
    @Test
    public void anUnreachableKeyServerGivesNoKey() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        ReaderDriver driver = new ReaderDriver("", null, null, null, new ManagerInfo());
        assertNull(driver.sendOverSocket(new byte[]{(byte) 0xAA, 0x55, 0, 2, 0x0B, 0, 0x0B}, "127.0.0.1", port));
    }

    @Test
    public void serialPortReaderReadsTheCard() throws Exception {
        new SerialIdModule(Card.ZHANG).attach("/dev/ttyS1");
        SerialPortReader reader = new SerialPortReader();
        assertEquals(0, reader.open());
        assertEquals(3, reader.state());
        assertNotNull(reader.openId().getData());
        assertEquals(0, reader.getResultCode());
        assertNotNull(reader.authId(new Apdu()).getData());
        byte[] frame = reader.readInfo(new Apdu()).getData();
        assertEquals(0, reader.getResultCode());
        // AA AA AA 96 69 | LEN | SW1 SW2 SW3 | text length (2) | photo length (2) | text block | photo block | CHK
        Map<String, String> fields = IdCardParser.parse(Arrays.copyOfRange(frame, 14, 14 + Card.TEXT_LEN), null);
        assertEquals(Card.ZHANG.name, fields.get("ID_NAME"));
        assertEquals("男", fields.get("ID_GENDER_NAME"));
        assertEquals(Card.ZHANG.number, fields.get("ID_NUMBER"));
        assertEquals(Card.ZHANG.issuer, fields.get("ID_ASSIGN_ORG"));
        reader.close();
    }

    @Test
    public void posTerminalReadsTheCardInItsField() throws Exception {
        PosTerminal.place(Card.LI);
        JBPosNFC pos = new JBPosNFC();
        AtomicReference<Boolean> found = new AtomicReference<>();
        assertTrue(pos.findIDCard(new NfcAdapter.ReaderCallback() {
            @Override
            public void onTagDiscovered(Tag tag) {
                found.set(true);
            }
        }));
        TestSupport.idleUntil("the card to be found", () -> found.get() != null);

        assertEquals(0x9F, pos.transceive(new byte[]{0x20, 0x01})[1] & 0xff);
        assertEquals(0x90, pos.transceive(new byte[]{0x20, 0x02})[1] & 0xff);
        byte[] read = pos.transceive(new byte[]{0x30, 0x01});
        // CMD STATUS | text length (2) | photo length (2) | text block | photo block, and the SDK's trailing 0
        assertEquals(2 + 4 + Card.TEXT_LEN + Card.PHOTO_LEN + 1, read.length);
        Map<String, String> fields = IdCardParser.parse(Arrays.copyOfRange(read, 6, 6 + Card.TEXT_LEN), null);
        assertEquals(Card.LI.name, fields.get("ID_NAME"));
        assertEquals("回族", fields.get("ID_NATION_NAME"));
        assertEquals(Card.LI.birth, fields.get("ID_BIRTHDAY"));

        pos.init(); // the IC-card calls go through the SDK's card manager
        assertTrue(pos.icCardPowerOn());
        assertArrayEquals(new byte[]{0x20, (byte) 0x90}, pos.icCardTransmitApdu(new byte[]{0x20, 0x02}));
        pos.icCardPowerOff();
        PosTerminal.place(null);
        assertFalse(pos.icCardPowerOn());
    }

    /** The decoding session over SocketConnection's packets: the card's commands relayed to its chip, the sealed card back. */
    @Test
    public void socketConnectionReadsTheCardFromTheCloudServer() throws Exception {
        new CloudReaderClient(RuntimeEnvironment.getApplication()); // reads the cloud settings (AUTH_SERVER)
        SunriseApi api = SunriseApi.getSunriseApiInstance(RuntimeEnvironment.getApplication());
        AtomicReference<Map> login = new AtomicReference<>();
        api.setOnLogInListener(login::set);
        AuthInfo auth = new AuthInfo();
        auth.setAppId(APP_ID);
        auth.setTimestamp(String.valueOf(System.currentTimeMillis()));
        auth.setNonce(NONCE);
        auth.setBusinessExt(BUSINESS_EXT);
        auth.setSignature(sign(auth.getTimestamp()));
        api.auth(auth);
        TestSupport.idleUntil("the sign-in", () -> login.get() != null);
        api.clear();
        assertEquals(login.get().toString(), "0", login.get().get("resultFlag"));
        JSONObject grant = new JSONObject((String) login.get().get("resultContent"));
        ReaderServerInfo server = ReaderServerInfo.parse(grant.getString("ip"));

        SocketConnection conn = new SocketConnection(new Socket(server.host(), server.port()));
        ManagerInfo info = new ManagerInfo().token(grant.getString("token")).busiSerial("20417");
        byte[] open = ServerSession.openInfo(info, "", null).getBytes("UTF-8");
        conn.send(new Apdu().setData(concat(new byte[]{ServerSession.CMD_OPEN, Constant.READER_TYPE_NFC}, open)));
        byte[] got;
        while ((got = conn.receive(new Apdu()).getData())[0] == ServerSession.CMD_TO_CARD) {
            byte[] answer = IdCardChip.answer(Card.ZHANG, Arrays.copyOfRange(got, 2, got.length));
            conn.send(new Apdu().setData(concat(new byte[]{ServerSession.CMD_FROM_CARD, 0}, answer)));
        }
        conn.close(true);

        assertEquals(ServerSession.CMD_RESULT, got[0]);
        JSONObject id = certificate(new String(got, 2, got.length - 2, "UTF-8"));
        assertEquals(Card.ZHANG.name, id.getString("partyName"));
        assertEquals(Card.ZHANG.address, id.getString("certAddress"));
        assertEquals(Card.ZHANG.validFrom, id.getString("effDate"));
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
