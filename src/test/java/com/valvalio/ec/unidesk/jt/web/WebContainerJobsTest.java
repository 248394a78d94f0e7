/*
 * Checks the web container a desk tile opens and the screens reached from it or from the desk,
 * each against the local back end. Pages open through WebHost.openTestPage, or by tapping a desk
 * tile and following the activity it starts. The container's WebView and WebViewClient are reached
 * through Robolectric shadows, so page loads, request interception and URL overrides are called
 * directly. The PDF viewer, QR scanner and camera panel are built by Robolectric from the intents
 * that started them, then driven through their views, camera shadows or activity results.
 * Asynchronous work such as downloads, uploads and frame decoding is awaited with
 * TestSupport.idleUntil.
 */
package com.valvalio.ec.unidesk.jt.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.valvalio.ec.unidesk.jt.AppTestRunner;
import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.TestSupport;
import com.valvalio.ec.unidesk.jt.activity.CameraPanelActivity;
import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.mupdf.MuPDFActivity;
import com.valvalio.ec.unidesk.jt.ui.activity.login.LoginActivity;
import com.valvalio.ec.unidesk.jt.zxing.CaptureActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import backend.BackEnd;

import devices.PdfRendererStandIn;

/** The web container a desk tile opens, and the screens it and the desk open (PDF viewer, scanner, photo panel). */
@RunWith(AppTestRunner.class)
public class WebContainerJobsTest {

    /**
     * Replaced in setUp before every test, so state the back end records, such as an expired
     * Uname, does not carry over between tests.
     */
    private BackEnd server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
    }

    @Test
    public void deskTileOpensThePageWithToolbarAndLoadingIndicator() throws Exception {
        ECWebViewActivity web = WebHost.openTestPage();
        WebView wv = WebHost.webView(web);
        String url = shadowOf(wv).getLastLoadedUrl();
        // The tile URL is the page path plus salesCode, orgId and the signed-in Uname. Fetching it
        // shows the back end resolves the staff from that Uname.
        assertEquals("http://127.0.0.1:18765/web/test.html?salesCode=SC3201001&orgId=32010001&Uname="
                + CommonApplication.getInstance().Uname, url);
        assertTrue("the back end knows the staff by the Uname", WebHost.get(url).contains("<p id=\"staff\">张明</p>"));

        // myPdDialog is static on ECWebViewActivity, so every container shares it. It shows while
        // the page loads and pageLoaded dismisses it.
        assertTrue(ECWebViewActivity.myPdDialog.isShowing());
        WebHost.pageLoaded(web);
        assertFalse(ECWebViewActivity.myPdDialog.isShowing());

        // the page's <script src="ecbridge.js"> is answered from the app's assets
        WebResourceResponse js = shadowOf(wv).getWebViewClient().shouldInterceptRequest(wv, "http://127.0.0.1:18765/web/ecbridge.js");
        assertEquals("text/javascript", js.getMimeType());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        js.getData().transferTo(body);
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/js/ecbridge.js")), body.toByteArray());

        // The back icon uses its display variant while the WebView cannot go back. It switches
        // only on the next page load after setCanGoBack(true), which is why pageLoaded is called
        // again.
        ImageView back = web.findViewById(R.id.backImg);
        assertEquals(R.drawable.ic_back_for_web_dispay, shadowOf(back.getDrawable()).getCreatedFromResId());
        shadowOf(wv).setCanGoBack(true);
        WebHost.pageLoaded(web);
        assertEquals(R.drawable.ic_back_for_web, shadowOf(back.getDrawable()).getCreatedFromResId());
        TestSupport.click(back);
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
        TestSupport.click(web.findViewById(R.id.refreshImg));
        assertEquals(1, shadowOf(wv).getReloadInvocations());
        // Home finishes the container with RESULT_OK rather than navigating inside the WebView.
        TestSupport.click(web.findViewById(R.id.homeImg));
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
    }

    @Test
    public void malformedBridgeMessagesGetTheCodesAnswer() throws Exception {
        ECWebViewActivity web = WebHost.openTestPage();
        // An unknown plugin name is answered with fail and a message that names the plugin.
        WebHost.exec(web, "ECNoSuchPlugin", "Run", "[]");
        assertArrayEquals(new String[]{"fail", "插件不存在：ECNoSuchPlugin"}, WebHost.answer(web));

        // Neither prompt is complete: the first has only a plugin name and the second has cut-off
        // JSON arguments. Both are still taken as bridge prompts and return true, but no plugin
        // may run, so the last loaded URL must not change once the looper has idled.
        String before = shadowOf(WebHost.webView(web)).getLastLoadedUrl();
        assertTrue("the page's prompt returns", WebHost.prompt(web, "ec-bridge-js:ECGetDeviceInfo"));
        assertTrue(WebHost.prompt(web, "ec-bridge-js:ECGetDeviceInfo:GetDeviceID:[\"ok\","));
        TestSupport.idleUntil("the looper", () -> true);
        assertEquals("no plugin ran", before, shadowOf(WebHost.webView(web)).getLastLoadedUrl());
    }

    @Test
    public void staleTokenPageLogsOutToLogin() throws Exception {
        Activity desk = WebHost.desk();
        // Expiring the Uname makes the tile page carry an expiry notice and a script that calls
        // ECException TokenInvalided. The container must then finish, clear the Uname and start
        // LoginActivity.
        server.expireUname(CommonApplication.getInstance().Uname);
        WebHost.tap(desk, "订单查询");
        ECWebViewActivity web = WebHost.follow(desk);
        String page = WebHost.get(web.getIntent().getStringExtra("url"));
        assertTrue(page, page.contains("鉴权信息已过期") && page.contains("call('ECException','TokenInvalided',[]);"));

        WebHost.exec(web, "ECException", "TokenInvalided", "[]"); // the page's script on load
        assertTrue(web.isFinishing());
        assertNull(CommonApplication.getInstance().Uname);
        assertEquals(LoginActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = PdfRendererStandIn.class)
    public void pdfLinkIsDownloadedAndShownPageByPage() throws Exception {
        ECWebViewActivity web = WebHost.openTestPage();
        WebView wv = WebHost.webView(web);
        // The page links the PDF by a relative path, and the test passes the resolved absolute URL
        // to shouldOverrideUrlLoading. A return of true means the container handles the link
        // itself instead of loading it in the WebView.
        assertTrue(WebHost.get(web.getIntent().getStringExtra("url")).contains("<a id=\"pdf\" href=\"releaseNotes.pdf\">"));
        String link = "http://127.0.0.1:18765/web/releaseNotes.pdf";
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, link));
        // The download runs asynchronously, so the looper is idled until the viewer's start is
        // queued as an activity for result.
        TestSupport.idleUntil("the PDF viewer", () -> MuPDFActivity.class.getName().equals(
                shadowOf(web).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
        ShadowActivity.IntentForResult r = WebHost.started(web);
        assertEquals(MuPDFActivity.class.getName(), r.intent.getComponent().getClassName());
        byte[] served;
        try (java.io.InputStream in = new URL(link).openStream()) {
            served = in.readAllBytes();
        }
        // The file in the viewer intent's data must match a fresh fetch of the link byte for byte.
        // The loading dialog must already be dismissed by then.
        assertArrayEquals(served, Files.readAllBytes(new File(r.intent.getData().getPath()).toPath()));
        assertFalse(ECWebViewActivity.myPdDialog.isShowing());

        MuPDFActivity viewer = Robolectric.buildActivity(MuPDFActivity.class, r.intent).setup().get();
        TextView number = viewer.findViewById(R.id.pageNumber);
        assertEquals("1 / 2", number.getText().toString());
        Bitmap page = ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.page)).getDrawable()).getBitmap();
        assertEquals(viewer.getResources().getDisplayMetrics().widthPixels, page.getWidth());
        // Integer arithmetic sets the height; for example, a width of 840 gives 840 * 298 / 420 =
        // 596.
        assertEquals(page.getWidth() * 298 / 420, page.getHeight());
        // More than 100 dark pixels shows the page was actually rendered, not left blank. Slider
        // progress is zero-based, so 1 selects the second page.
        assertTrue("the page is drawn", darkPixels(page) > 100);
        ((SeekBar) viewer.findViewById(R.id.pageSlider)).setProgress(1);
        assertEquals("2 / 2", number.getText().toString());
    }

    /**
     * Counts pixels whose red channel is below 100, which is enough to tell drawn content from a
     * white page. Every pixel is visited, so the cost grows with width times height.
     */
    private static int darkPixels(Bitmap b) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                if (Color.red(b.getPixel(x, y)) < 100) n++;
            }
        }
        return n;
    }

    @Test
    public void scanTileDecodesTheQrCodeInTheCameraFrames() throws Exception {
        // Granted before the scanner is built so it can open the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity desk = WebHost.desk();
        WebHost.tap(desk, "扫一扫");
        Intent scan = shadowOf(desk).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) capture.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
        // The callbacks are fired by hand for the preview surface the system would create. The
        // private camera field is then read by reflection, and its preview size sets the size of
        // every frame.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder); // the system's preview surface
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();

        // An empty frame is decoded first. Once decoding is false the scanner must still be
        // running, because a frame with no code does not end the scan.
        shadowOf(camera).invokePreviewCallback(frame(size, null));
        TestSupport.idleUntil("the empty frame", () -> !(Boolean) ReflectionHelpers.getField(capture, "decoding"));
        assertFalse("no code: it keeps scanning", capture.isFinishing());

        String text = "http://127.0.0.1:18765/web/tile.html?funcId=101";
        shadowOf(camera).invokePreviewCallback(frame(size, text));
        TestSupport.idleUntil("the code to be read", capture::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        // A read code finishes the scanner with RESULT_OK and the text in the result extra, and
        // also shows the text as a toast.
        assertEquals(text, shadowOf(capture).getResultIntent().getStringExtra("result"));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** An NV21 preview frame, white, with the QR code of the text in its middle. */
    private static byte[] frame(Camera.Size size, String text) throws Exception {
        // NV21 stores width*height luma bytes followed by half as many interleaved chroma bytes;
        // 640x480, for example, gives 307200 + 153600 = 460800. Luma 255 is white and chroma 128
        // carries no colour.
        byte[] yuv = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(yuv, (byte) 255);
        Arrays.fill(yuv, size.width * size.height, yuv.length, (byte) 128);
        if (text != null) {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            // The 240x240 code is centred; at 640x480, left is 200 and top is 120. Only luma bytes
            // are darkened, and the preview must be at least 240 in each dimension or the indices
            // fall outside the frame.
            int left = (size.width - 240) / 2, top = (size.height - 240) / 2;
            for (int y = 0; y < 240; y++) {
                for (int x = 0; x < 240; x++) {
                    if (m.get(x, y)) yuv[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        return yuv;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraPanelTakesUploadsAndReturnsThePicture() throws Exception {
        // The panel gets the target picture size, systemId, upload path and srcType in its intent.
        // On setup it starts the image capture by itself.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CameraPanelActivity.class)
                .putExtra("pictureWidth", 240).putExtra("pictureHeight", 320)
                .putExtra("systemId", "1002").putExtra("url", "upload/picture").putExtra("srcType", 0);
        CameraPanelActivity panel = Robolectric.buildActivity(CameraPanelActivity.class, start).setup().get();
        ShadowActivity.IntentForResult camera = WebHost.started(panel);
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
        WebHost.takePhoto(camera, 1280, 960);
        WebHost.result(panel, camera, Activity.RESULT_OK, null);

        // Uploading is asynchronous, and the panel finishes only after it completes. Its result
        // JSON echoes the systemId and gives a URL for the 1280x960 photo scaled to exactly
        // 240x320.
        TestSupport.idleUntil("the upload", panel::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(panel).getResultCode());
        JSONObject r = new JSONObject(shadowOf(panel).getResultIntent().getStringExtra("result"));
        assertEquals("1002", r.getString("systemId"));
        assertArrayEquals(new int[]{240, 320}, WebHost.imageSize(r.getString("url")));
    }
}
