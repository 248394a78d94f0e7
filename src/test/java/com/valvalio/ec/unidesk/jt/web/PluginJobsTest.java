/*
 * Drives each native plugin on the plugin test page end to end through the JavaScript bridge,
 * against the local back end. Each test presses a page button with WebHost.press and answers any
 * activity the plugin starts for a result with WebHost.started and WebHost.result. It then reads
 * the status and payload the plugin handed back to the page with WebHost.answer. Uploads land on
 * the BackEnd from TestSupport.server, whose received lists let a test count requests by key or
 * inspect them.
 */
package com.valvalio.ec.unidesk.jt.web;

import static com.valvalio.ec.unidesk.jt.web.WebHost.answer;
import static com.valvalio.ec.unidesk.jt.web.WebHost.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.valvalio.ec.unidesk.jt.AppTestRunner;
import com.valvalio.ec.unidesk.jt.TestSupport;
import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.models.desktop.DeviceJson;
import com.valvalio.ec.unidesk.jt.ui2.activity.IDCardReader_BT;
import com.valvalio.ec.unidesk.jt.ui2.activity.IDCardReader_NFC;
import com.valvalio.ec.unidesk.jt.utils.ResourceUtil;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;
import com.valvalio.ec.unidesk.jt.utils.ToolUtil;
import com.valvalio.ec.unidesk.jt.web.activity.TakeVideoActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

import backend.BackEnd;

/** The native plugins as the plugin test page (the desk's 插件测试 tile) calls them through the bridge. */
@RunWith(AppTestRunner.class)
public class PluginJobsTest {

    /**
     * Read after a plugin call to check which requests reached the back end, keyed by names such
     * as upload:picture or the error-log action.
     */
    private BackEnd server;
    private ECWebViewActivity web;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        // Granted on the application before the page opens, so every plugin finds these
        // permissions already held when it checks them at run time.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        web = WebHost.openTestPage();
    }

    /**
     * Fails unless the status in call[0] is "ok", using the payload as the failure message so a
     * plugin's own reason shows in the test output; otherwise parses the payload in call[1] as a
     * JSON object.
     */
    private static JSONObject ok(String[] call) throws Exception {
        assertEquals(call[1], "ok", call[0]);
        return new JSONObject(call[1]);
    }

    @Test
    public void deviceIdAndDeviceInfoComeBackAsDigests() throws Exception {
        TelephonyManager tm = (TelephonyManager) web.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow's device ID is what the plugin reads, and the page receives its MD5 digest,
        // never the raw ID.
        shadowOf(tm).setDeviceId("860012345678901");
        press(web, "deviceId");
        assertArrayEquals(new String[]{"ok", StringUtils.MD5Encode("860012345678901")}, answer(web));

        press(web, "deviceInfo");
        // The expected value is rebuilt the way the plugin must build it: ToolUtil's device JSON
        // with app_version set to the application's versionName, serialised by Gson, then
        // digested. Any difference in fields or order changes the digest.
        DeviceJson device = ToolUtil.getDeviceInfo();
        device.device_info.app_version = CommonApplication.getInstance().versionName;
        assertArrayEquals(new String[]{"ok", StringUtils.MD5Encode(new Gson().toJson(device))}, answer(web));
    }

    @Test
    public void locationComesBackInThreeCoordinateSystems() throws Exception {
        LocationManager lm = (LocationManager) web.getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled and the button pressed before the fix is simulated, so the
        // plugin is already listening when simulateLocation delivers it.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        press(web, "location");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(118.7969);
        fix.setLatitude(32.0603);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);

        JSONObject c = ok(answer(web));
        JSONObject hx = c.getJSONObject("HX"), dq = c.getJSONObject("DQ"), bd = c.getJSONObject("BD");
        // HX: GCJ-02 as the location SDK gives it (shifted from the GPS fix); DQ: converted back to WGS-84
        double hxLon = hx.getDouble("lon"), hxLat = hx.getDouble("lat");
        // A longitude more than 1e-3 degrees away from the fix shows HX was shifted. DQ must come
        // back to the fix within 1e-6, so the reverse conversion has to undo the shift almost
        // exactly.
        assertTrue(Math.abs(hxLon - 118.7969) > 1e-3);
        assertEquals(118.7969, dq.getDouble("lon"), 1e-6);
        assertEquals(32.0603, dq.getDouble("lat"), 1e-6);
        // BD: BD-09 from the geoconv service the setting points at
        JSONObject conv = new JSONObject(WebHost.get("http://127.0.0.1:18765/geoconv/v1/?coords=" + hxLon + "," + hxLat
                + "&from=3&to=5&ak=k")).getJSONArray("result").getJSONObject(0);
        assertEquals(conv.getDouble("x"), bd.getDouble("lon"), 1e-9);
        assertEquals(conv.getDouble("y"), bd.getDouble("lat"), 1e-9);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraPictureIsScaledAndUploaded() throws Exception {
        press(web, "takePic");
        ShadowActivity.IntentForResult camera = WebHost.started(web);
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
        // takePhoto receives the capture intent before the result is delivered, and the result
        // carries no data intent, so the plugin has to read the photo from what takePhoto wrote.
        WebHost.takePhoto(camera, 1280, 960);
        WebHost.result(web, camera, Activity.RESULT_OK, null);

        JSONObject r = ok(answer(web));
        assertEquals("1001", r.getString("systemId"));
        assertEquals("js0001", r.getString("staffId"));
        // scaled to the page's size; 0 means the screen below the status bar, less 60dp
        assertArrayEquals(new int[]{ResourceUtil.SCREEN_WIDTH,
                        ResourceUtil.SCREEN_HEIGHT - ResourceUtil.STATUS_BAR_HEIGHT - ResourceUtil.DP_60},
                WebHost.imageSize(r.getString("url")));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void galleryPictureIsUploaded() throws Exception {
        press(web, "pickPic");
        ShadowActivity.IntentForResult pick = WebHost.started(web);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // Only the width of the uploaded 800x600 picture is checked, and it must match
        // SCREEN_WIDTH.
        File photo = WebHost.jpeg(new File(web.getCacheDir(), "gallery.jpg"), 800, 600);
        WebHost.result(web, pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        JSONObject r = ok(answer(web));
        // One pick produces exactly one upload request.
        assertEquals(1, server.received("upload:picture").size());
        assertEquals(ResourceUtil.SCREEN_WIDTH, WebHost.imageSize(r.getString("url"))[0]);
    }

    @Test
    public void cancelledPickAnswersTheFailFunction() throws Exception {
        press(web, "pickPic");
        // A cancelled pick answers the page's fail function with the cancel message and must not
        // upload anything.
        WebHost.result(web, WebHost.started(web), Activity.RESULT_CANCELED, null);
        assertArrayEquals(new String[]{"fail", "图片上传取消"}, answer(web));
        assertTrue(server.received("upload:picture").isEmpty());
    }

    @Test
    public void unreadablePictureIsReportedToTheBackEnd() throws Exception {
        press(web, "pickPic");
        // This file is never written, so opening the returned Uri fails. The plugin answers fail
        // with its processing message and reports the exception to the back end.
        Uri missing = Uri.fromFile(new File(web.getCacheDir(), "gone.jpg"));
        WebHost.result(web, WebHost.started(web), Activity.RESULT_OK, new Intent().setData(missing));
        assertArrayEquals(new String[]{"fail", "图片处理失败"}, answer(web));
        // The error report arrives after the answer, so the looper is idled until the back end has
        // logged it. The report's class belongs to the back end, so only its text is checked, for
        // the exception name and the staff ID.
        TestSupport.idleUntil("the error report", () -> !server.received("UNIDESK_ACTION_ERROR_LOG").isEmpty());
        Object report = server.received("UNIDESK_ACTION_ERROR_LOG").get(0); // the back end's own JsonObject class
        assertTrue(report.toString(), report.toString().contains("FileNotFoundException") && report.toString().contains("js0001"));
    }

    @Test
    public void chosenFileIsUploaded() throws Exception {
        press(web, "file");
        ShadowActivity.IntentForResult pick = WebHost.started(web);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("*/*", pick.intent.getType());
        File f = new File(web.getCacheDir(), "order-list.txt");
        // Non-ASCII UTF-8 text makes the fetch from the returned URL prove the bytes were stored
        // unchanged. The reported size is compared with the file's length in bytes.
        Files.write(f.toPath(), "订单 1001 已受理\n".getBytes("UTF-8"));
        WebHost.result(web, pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));

        JSONObject r = ok(answer(web));
        assertEquals("order-list.txt", r.getString("fileName"));
        assertEquals(f.length(), r.getLong("size"));
        assertEquals("订单 1001 已受理\n", WebHost.get(r.getString("url")));
    }

    @Test
    public void recordedVideoIsUploaded() throws Exception {
        press(web, "video");
        ShadowActivity.IntentForResult rec = WebHost.started(web);
        // The recorder is TakeVideoActivity with a maxTime extra of 10. Its result hands back the
        // File itself in the filePath extra, not a Uri.
        assertEquals(TakeVideoActivity.class.getName(), rec.intent.getComponent().getClassName());
        assertEquals(10, rec.intent.getIntExtra("maxTime", 0));
        File video = new File(web.getCacheDir(), "clip.mp4");
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        WebHost.result(web, rec, Activity.RESULT_OK, new Intent().putExtra("filePath", video));

        JSONObject r = ok(answer(web));
        assertEquals("clip.mp4", r.getString("fileName"));
        assertEquals(1, server.received("upload:video").size());
    }

    @Test
    public void idCardReadOpensTheBluetoothOrNfcReader() throws Exception {
        press(web, "btCard");
        ShadowActivity.IntentForResult bt = WebHost.started(web);
        assertEquals(IDCardReader_BT.class.getName(), bt.intent.getComponent().getClassName());
        // The Bluetooth reader is started with request code 101 and the NFC reader with 100. Each
        // reader activity must build from that intent without finishing at once.
        assertEquals(101, bt.requestCode);
        assertFalse(Robolectric.buildActivity(IDCardReader_BT.class, bt.intent).setup().get().isFinishing());
        WebHost.result(web, bt, Activity.RESULT_CANCELED, null);
        // A cancel that carries no msg extra calls nothing back on the page.
        assertNull("a cancel without a message answers nothing", WebHost.lastCall(web));

        press(web, "nfcCard");
        ShadowActivity.IntentForResult nfc = WebHost.started(web);
        assertEquals(IDCardReader_NFC.class.getName(), nfc.intent.getComponent().getClassName());
        assertEquals(100, nfc.requestCode);
        assertFalse(Robolectric.buildActivity(IDCardReader_NFC.class, nfc.intent).setup().get().isFinishing());
        String card = "{\"id_info\":{\"partyName\":\"张三\",\"certNumber\":\"11010519491231002X\"}}";
        // The msg extra's JSON string is passed to the page verbatim as the ok payload.
        WebHost.result(web, nfc, Activity.RESULT_OK, new Intent().putExtra("msg", card));
        assertArrayEquals(new String[]{"ok", card}, answer(web));
    }
}
