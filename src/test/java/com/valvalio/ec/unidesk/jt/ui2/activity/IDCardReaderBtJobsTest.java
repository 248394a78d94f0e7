/*
 * Tests a Bluetooth ID card read, from the page's bridge prompt to the javascript callback the
 * page receives, using the BtLink shadows for readers and sockets and WorkerSleep for thread
 * sleeps. askForCard sends the IDCardRead prompt. readWith then builds the reader screen from the
 * intent the page started, switches Bluetooth on, feeds discovery broadcasts, connects and reads,
 * and hands the screen's result back to the web activity. pageCall turns the last javascript: URL
 * into a function name and its first argument, and assertCard checks the card fields in it. setUp
 * empties BtLink and turns the adapter off, so each readWith begins at the enable request.
 */
package com.valvalio.ec.unidesk.jt.ui2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renletro.reader.ReaderManagerService;
import com.valvalio.ec.unidesk.jt.AppTestRunner;
import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.TestSupport;
import com.valvalio.ec.unidesk.jt.web.ECWebViewActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedSystemClock;

import backend.BackEnd;
import devices.BtLink;
import devices.BtReader;
import devices.Card;
import devices.Idr230Reader;
import devices.InvsReader;
import devices.SrReader;
import devices.SsReader;
import devices.YadrReader;

import java.util.ArrayList;
import java.util.List;

/**
 * Reading an ID card over Bluetooth, from the page's IDCardRead (reader 0) through ECNFCPlugin, IDCardReader_BT
 * and its IDCardReader_BT_Dialog to the page's callback, for each reader family, against the reader stand-ins
 * (stubs/server/devices) and the stand-in back end (decodeUserInfo; the cloud service for SR).
 */
@RunWith(AppTestRunner.class)
@Config(shadows = {BtLink.ReaderDevice.class, BtLink.ReaderSocket.class, IDCardReaderBtJobsTest.WorkerSleep.class})
public class IDCardReaderBtJobsTest {

    /** A worker thread's SystemClock.sleep takes its time, as on a phone (the reader clients poll with it). */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class WorkerSleep extends ShadowPausedSystemClock {
        /**
         * Every thread advances the paused clock. Only worker threads also really sleep, so the
         * main looper is never blocked while polling loops on workers give the reader shadows time
         * to answer.
         */
        @Implementation
        protected static void sleep(long millis) {
            ShadowPausedSystemClock.sleep(millis);
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that Thread.sleep cleared, so the worker can
                    // still see it.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        // Readers added by earlier tests are dropped, so discovery and connection see only this
        // test's reader.
        BtLink.clear();
        // With the adapter off, the reader screen must ask for it to be enabled, and readWith
        // depends on that request being there.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    }

    // ------------------------------------------------------------------ the page and the reader screen

    static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /** The plugin test page, its IDCardRead(reader 0) sent through the bridge as ecbridge.js sends it. */
    static ECWebViewActivity askForCard() {
        ECWebViewActivity web = Robolectric.buildActivity(ECWebViewActivity.class,
                new Intent().putExtra("url", "http://127.0.0.1:18765/web/test.html")).setup().get();
        WebView wv = web.findViewById(R.id.web_view);
        // The prompt's result is not used; the receiver exists only because onJsPrompt needs a
        // result object.
        JsPromptResult r = new JsPromptResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
            }
        });
        // The prompt names plugin ECNFC, action IDCardRead and arguments "ok", "fail" and reader
        // 0. The first two are the page functions that pageCall later reports as called.
        shadowOf(wv).getWebChromeClient().onJsPrompt(wv, wv.getUrl(), "", "ec-bridge-js:ECNFC:IDCardRead:[\"ok\",\"fail\",0]", r);
        // The plugin's work is posted to the main looper, so it runs only on idle.
        shadowOf(Looper.getMainLooper()).idle();
        return web;
    }

    /** The page function the app called last and its argument, or null. */
    static String[] pageCall(ECWebViewActivity web) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String u = shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
        // Returns null when nothing, or a non-javascript URL, was loaded last, which callers
        // assert against.
        if (u == null || !u.startsWith("javascript:")) return null;
        String s = u.substring("javascript:".length());
        int p = s.indexOf('(');
        // For "javascript:fail(\"x\");", s is fail("x"). The function name is the text before "(".
        // The text between "(" and the last two characters is wrapped in brackets and parsed as
        // JSON, giving {"fail", "x"}.
        return new String[]{s.substring(0, p), new JSONArray("[" + s.substring(p + 1, s.length() - 2) + "]").getString(0)};
    }

    static String msg(Activity a) {
        Intent i = shadowOf(a).getResultIntent();
        // Null until the screen has set a result intent.
        return i == null ? null : i.getStringExtra("msg");
    }

    static View byText(View v, String text) {
        // Depth-first search that returns the first TextView whose text equals the given string,
        // or null if there is none.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = byText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Reads the card on a reader as a user does: the page asks, Bluetooth is switched on, 连接设备 lists the
     * readers discovery finds, the reader's 连接 connects it, 确定 picks it, 读卡 reads, 确定 returns to the page.
     * Returns the page function called and its argument.
     */
    static String[] readWith(BtReader reader, String... otherDevices) throws Exception {
        BtLink.add(reader);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        ECWebViewActivity web = askForCard();
        // The page's request is only recorded by the shadow. The reader screen is built from that
        // same intent so it gets the page's extras.
        ShadowActivity.IntentForResult opened = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(IDCardReader_BT.class.getName(), opened.intent.getComponent().getClassName());
        ActivityController<IDCardReader_BT> c = Robolectric.buildActivity(IDCardReader_BT.class, opened.intent).setup();
        IDCardReader_BT bt = c.get();

        // Bluetooth is off: the screen asks the system to switch it on
        ShadowActivity.IntentForResult enable = shadowOf(bt).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The adapter is switched on before the result is delivered, so the screen finds Bluetooth
        // enabled when it handles RESULT_OK.
        shadowOf(bt).receiveResult(enable.intent, Activity.RESULT_OK, null);

        TestSupport.click(bt.findViewById(R.id.btnConnectBT));
        IDCardReader_BT_Dialog dialog = (IDCardReader_BT_Dialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<BluetoothDevice> others = new ArrayList<>();
        for (String name : otherDevices) {
            // The last address byte is the name's length: "Mi Phone" gets 08 and "BT Speaker" gets
            // 0A. Two names of equal length would share one address.
            BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(String.format("00:11:22:33:44:%02X", name.length()));
            shadowOf(d).setName(name);
            bt.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
            others.add(d);
        }
        bt.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, reader.device()));
        // The reader is reported after the other devices, and discovery finishing lets the dialog
        // build its list.
        bt.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout list = dialog.findViewById(R.id.ll_enable_device);
        assertEquals("only readers are listed", 1, list.getChildCount());
        View item = list.getChildAt(0);
        assertEquals(reader.name, ((TextView) item.findViewById(R.id.tvDeviceName)).getText().toString());

        TestSupport.click(item.findViewById(R.id.bState));
        TextView state = item.findViewById(R.id.tvDeviceState);
        // The connection happens off the main thread, so the wait polls the row's state text until
        // it shows connected.
        TestSupport.idleUntil("the reader to connect", () -> "已连接".contentEquals(state.getText()));
        TestSupport.click(dialog.findViewById(R.id.btnSure));
        // Other devices dropping their links must leave the screen's status showing connected.
        for (BluetoothDevice d : others) { // another device of the phone drops its link: the reader stays connected
            bt.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已连接", ((TextView) bt.findViewById(R.id.tvDeviceStatus)).getText().toString());

        // The message before reading is kept so a new message can be told apart from an old one.
        String before = msg(bt);
        TestSupport.click(bt.findViewById(R.id.btnRest));
        // the SR path sets the result on its worker thread, then posts the screen's refresh: wait for both
        TextView name = bt.findViewById(R.id.tvName);
        // On RESULT_OK the name view must also be filled, since the screen refreshes after the
        // result is set. Otherwise the wait ends on a changed message.
        TestSupport.idleUntil("the card", () -> shadowOf(bt).getResultCode() == Activity.RESULT_OK ? name.length() > 0
                : msg(bt) != null && !msg(bt).equals(before));
        if (shadowOf(bt).getResultCode() == Activity.RESULT_OK) {
            Card card = reader.card;
            assertEquals(card.name, ((TextView) bt.findViewById(R.id.tvName)).getText().toString());
            // Sex code "1" shows as 男, and any other code shows as 女.
            assertEquals(card.sex.equals("1") ? "男" : "女", ((TextView) bt.findViewById(R.id.tvSex)).getText().toString());
        }

        TestSupport.click(byText(bt.getWindow().getDecorView(), "确定"));
        assertTrue(bt.isFinishing());
        // The screen's result is passed to the web activity by hand, because Robolectric does not
        // deliver results between separately built activities.
        shadowOf(web).receiveResult(opened.intent, shadowOf(bt).getResultCode(), shadowOf(bt).getResultIntent());
        // The reader screen is torn down before the next readWith in the same test builds a new
        // one.
        c.pause().stop().destroy();
        String[] call = pageCall(web);
        assertNotNull("the page got no answer", call);
        return call;
    }

    /** The page got the card's fields, without the photo. */
    static void assertCard(Card card, String[] call) throws Exception {
        // On a failure call[1] carries the message, so it is shown as the assertion text.
        assertEquals(call[1], "ok", call[0]);
        JSONObject id = new JSONObject(call[1]).getJSONObject("id_info");
        assertEquals(card.name, id.getString("partyName"));
        assertEquals(card.sex, id.getString("gender"));
        assertEquals(card.nationName, id.getString("nation"));
        assertEquals(card.birth, id.getString("bornDay"));
        assertEquals(card.address, id.getString("certAddress"));
        assertEquals(card.number, id.getString("certNumber"));
        assertEquals(card.issuer, id.getString("certOrg"));
        assertEquals(card.validFrom, id.getString("effDate"));
        assertEquals(card.validTo, id.getString("expDate"));
        // The photo field must be absent from id_info.
        assertFalse(id.has("identityPic"));
    }

    // ------------------------------------------------------------------ one reader of each family

    @Test
    public void idr230ReaderReadsTheCard() throws Exception {
        // Two non-reader devices are also discovered, to check that the dialog lists only the
        // reader.
        assertCard(Card.ZHANG, readWith(new Idr230Reader("iDR230-2109", "00:0E:0E:21:09:17", Card.ZHANG), "Mi Phone", "BT Speaker"));
    }

    @Test
    public void ssReaderReadsTheCard() throws Exception {
        assertCard(Card.LI, readWith(new SsReader("SS-728A", "00:1B:35:72:8A:01", Card.LI), "Mi Phone"));
    }

    @Test
    public void invsReaderReadsTheCard() throws Exception {
        // Sends Robolectric's log output to standard output for this test only.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        assertCard(Card.LI, readWith(new InvsReader("INVS300-0317", "00:0E:0E:03:17:42", Card.LI)));
    }

    @Test
    public void yadrReaderReadsTheCard() throws Exception {
        assertCard(Card.ZHANG, readWith(new YadrReader("YADR-0042", "20:16:08:00:42:11", Card.ZHANG)));
    }

    @Test
    public void srReaderReadsTheCardThroughTheCloud() throws Exception {
        assertCard(Card.LI, readWith(new SrReader("SR-BT5C01", "98:D3:31:5C:01:7A", Card.LI)));
    }

    /** The cloud names first a decoding server whose sessions fail: the read moves on, and the next read starts where it worked. */
    @Test
    public void srReaderMovesOnFromAFailingServerAndTheNextReadStartsAtTheOneThatWorked() throws Exception {
        // The back end lists a failing decoder first, and the saved server index starts at 0. The
        // finally block resets the index so later tests again start at the first server.
        BackEnd.shared().failingDecoderFirst();
        ReaderManagerService.getManager().saveServerIndex(0);
        try {
            SrReader reader = new SrReader("SR-BT5C01", "98:D3:31:5C:01:7A", Card.LI);
            assertCard(Card.LI, readWith(reader));
            // The second read needs the adapter off again, because readWith expects the enable
            // request.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
            assertCard(Card.LI, readWith(reader));
        } finally {
            ReaderManagerService.getManager().saveServerIndex(0);
        }
    }

    /** Discovery reports the reader before 连接设备 is pressed: the screen keeps it for the dialog's list. */
    @Test
    public void aReaderFoundBeforeConnectIsPressedIsListed() throws Exception {
        Idr230Reader reader = new Idr230Reader("iDR230-2109", "00:0E:0E:21:09:17", Card.LI);
        BtLink.add(reader);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        ECWebViewActivity web = askForCard();
        IDCardReader_BT bt = Robolectric.buildActivity(IDCardReader_BT.class, shadowOf(web).getNextStartedActivityForResult().intent)
                .setup().get();
        ShadowActivity.IntentForResult enable = shadowOf(bt).getNextStartedActivityForResult();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(bt).receiveResult(enable.intent, Activity.RESULT_OK, null);

        // The reader is found before the connect button is pressed, and the dialog opened
        // afterwards must still list it.
        bt.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, reader.device()));
        bt.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.click(bt.findViewById(R.id.btnConnectBT));
        LinearLayout list = ShadowDialog.getLatestDialog().findViewById(R.id.ll_enable_device);
        assertEquals(1, list.getChildCount());
        assertEquals(reader.name, ((TextView) list.getChildAt(0).findViewById(R.id.tvDeviceName)).getText().toString());
    }

    // ------------------------------------------------------------------ errors

    /** A reader with no card answers its error; after the one retry the page's fail function gets the message. */
    @Test
    public void readerErrorReachesThePageFailFunction() throws Exception {
        // A reader with no card answers an error, and the page receives fail with the read-failure
        // message.
        String[] call = readWith(new Idr230Reader("iDR230-2109", "00:0E:0E:21:09:17", null));
        assertEquals("fail", call[0]);
        assertEquals("读身份证失败", call[1]);
    }

    /** The location permission refused: the reader screen is not opened and the page's fail function is told. */
    @Test
    public void refusedPermissionReachesThePageFailFunction() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(LOCATION);
        ECWebViewActivity web = askForCard();
        ShadowActivity.PermissionsRequest asked = shadowOf(web).getLastRequestedPermission();
        // The web activity asks for the location permissions with request code 100, which the test
        // then answers as denied.
        assertEquals(100, asked.requestCode);
        web.onRequestPermissionsResult(100, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Every activity started is drained, and none may be the reader screen.
        for (Intent i; (i = shadowOf(web).getNextStartedActivity()) != null; ) {
            assertFalse(i.getComponent() != null && i.getComponent().getClassName().equals(IDCardReader_BT.class.getName()));
        }
        String[] call = pageCall(web);
        assertNotNull(call);
        assertEquals("fail", call[0]);
        assertEquals("请打开蓝牙权限", call[1]);
    }
}
