/*
 * Helpers that let a Robolectric test play every side the app's web page talks to. A test calls
 * desk() or openTestPage() to log in and wait for the tiles, then tap and follow to build
 * ECWebViewActivity from the intent the desk started. It then calls pageLoaded, exec or press to
 * send bridge messages, and answer to wait for the reply the app loads back into the WebView.
 * Activities the app starts for a result are taken with started and finished with result, after
 * takePhoto has written the photo to the path the camera was given. The page HTML and uploaded
 * images are read over plain java.net URLs, outside Android.
 */
package com.valvalio.ec.unidesk.jt.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.TestSupport;
import com.valvalio.ec.unidesk.jt.ui2.activity.UniDeskActivity2New;
import com.valvalio.ec.unidesk.jt.ui2.widget.WordPostsItemView;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowJsPromptResult;
import org.robolectric.shadows.ShadowJsResult;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The host's part under Robolectric, where the WebView runs no JavaScript: the page's prompt() reaches
 * the chrome client the activity installed, the script the app loads back (javascript:fn("data")) is
 * read from the WebView; the camera app and the pickers answer the activities the app starts for a result.
 */
final class WebHost {
    private WebHost() {
    }

    /** The desk tile with the given title (a WordPostsItemView), or null while the desk is loading. */
    static View tile(View v, String title) {
        // The search is depth-first: a WordPostsItemView that does not match still falls through,
        // and its children are searched too. With duplicate titles, the first one found in child
        // order wins.
        if (v instanceof WordPostsItemView) {
            TextView t = v.findViewById(R.id.post_title);
            // contentEquals compares only the characters of the CharSequence, so a styled
            // (Spanned) title still matches.
            if (t != null && title.contentEquals(t.getText())) return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = tile(((ViewGroup) v).getChildAt(i), title);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Logs js0001 in and returns the desk once its tiles are shown. */
    static Activity desk() throws Exception {
        Intent deskIntent = TestSupport.loginAs("js0001", "Desk@2024", 0, 1);
        // setup() drives the activity through create, start, resume and visible, so its views
        // exist when the wait below begins.
        Activity desk = Robolectric.buildActivity(UniDeskActivity2New.class, deskIntent).setup().get();
        // The desk counts as ready only once the 插件测试 tile is shown, whatever other tiles appear
        // first.
        TestSupport.idleUntil("the desk's tiles", () -> tile(desk.getWindow().getDecorView(), "插件测试") != null);
        return desk;
    }

    /** Taps the desk tile with that title. */
    static void tap(Activity desk, String title) {
        // This does not wait: call it after desk(). A title that is not on the desk passes null to
        // click.
        TestSupport.click(tile(desk.getWindow().getDecorView(), title));
    }

    /** Follows the desk's next started activity into ECWebViewActivity. */
    static ECWebViewActivity follow(Activity desk) throws Exception {
        // The wait only peeks, so the intent stays queued for getNextStartedActivity, which
        // removes it from the queue.
        TestSupport.idleUntil("the web page to open", () -> shadowOf(desk).peekNextStartedActivity() != null);
        Intent web = shadowOf(desk).getNextStartedActivity();
        assertEquals(ECWebViewActivity.class.getName(), web.getComponent().getClassName());
        // Robolectric does not launch the started activity itself, so the captured intent is used
        // to build and set it up here.
        return Robolectric.buildActivity(ECWebViewActivity.class, web).setup().get();
    }

    /** Opens the plugin test page from its desk tile. */
    static ECWebViewActivity openTestPage() throws Exception {
        Activity desk = desk();
        tap(desk, "插件测试");
        return follow(desk);
    }

    static WebView webView(Activity a) {
        return a.findViewById(R.id.web_view);
    }

    /** The page calls prompt("", message), as ecbridge.js does; returns whether the app cancelled the prompt (it returns null). */
    static boolean prompt(Activity a, String message) {
        WebView wv = webView(a);
        JsPromptResult r = ShadowJsPromptResult.newInstance();
        // The empty defaultValue matches what ecbridge.js passes. The assertion requires the
        // client to report the prompt as handled, and the cancel state is then read through the
        // result's shadow.
        assertTrue(shadowOf(wv).getWebChromeClient().onJsPrompt(wv, wv.getUrl(), "", message, r));
        return ((ShadowJsResult) Shadow.extract(r)).wasCancelled();
    }

    /** The WebView has loaded the page (what the engine tells the client when a page starts and ends). */
    static void pageLoaded(Activity a) {
        WebView wv = webView(a);
        // Both callbacks run in engine order, start before finish, with no favicon.
        shadowOf(wv).getWebViewClient().onPageStarted(wv, wv.getUrl(), null);
        shadowOf(wv).getWebViewClient().onPageFinished(wv, wv.getUrl());
    }

    /** ECBridge.exec(service, action, args): the callback names come first, as ecbridge.js makes them. */
    static void exec(Activity a, String service, String action, String args) throws Exception {
        // For example, exec(a, "camera", "take", "[1]") sends the message
        // ec-bridge-js:camera:take:["ok","fail",1]; JSONArray.toString adds no spaces.
        JSONArray list = new JSONArray("[\"ok\",\"fail\"]");
        JSONArray more = new JSONArray(args);
        for (int i = 0; i < more.length(); i++) list.put(more.get(i));
        // Whether the prompt was cancelled is not checked here.
        prompt(a, "ec-bridge-js:" + service + ":" + action + ":" + list);
    }

    /** The last javascript: URL the app loaded, as {function, argument}, or null. */
    static String[] lastCall(Activity a) throws Exception {
        // Only the most recent load is kept, so a later non-javascript load hides an earlier call.
        String u = shadowOf(webView(a)).getLastLoadedUrl();
        if (u == null || !u.startsWith("javascript:")) return null;
        String s = u.substring("javascript:".length());
        int p = s.indexOf('(');
        assertTrue(s, p > 0 && s.endsWith(");"));
        // For example, javascript:ok("a\"b"); gives p = 2 and {"ok", a"b}. Wrapping the argument
        // in brackets lets JSONArray undo the JSON string escapes.
        return new String[]{s.substring(0, p), new JSONArray("[" + s.substring(p + 1, s.length() - 2) + "]").getString(0)};
    }

    /** Waits for the page's success or fail function to be called. */
    static String[] answer(Activity a) throws Exception {
        // The lambda cannot throw checked exceptions, so a parse failure becomes an
        // AssertionError. A javascript: URL loaded before this call already ends the wait.
        TestSupport.idleUntil("the page's callback", () -> {
            try {
                return lastCall(a) != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        String[] c = lastCall(a);
        assertNotNull(c);
        return c;
    }

    /** The page's button is pressed: its onclick runs call(service, action, args) of the served page. */
    static void press(Activity web, String buttonId) throws Exception {
        // The HTML is fetched again from the URL the activity was opened with.
        String html = get(web.getIntent().getStringExtra("url"));
        // The markup must match this exact form. For example, id="b1"
        // onclick="call('camera','take',[encodeURIComponent('a b')])"> gives camera, take and
        // [encodeURIComponent('a b')] as the three groups.
        Matcher m = Pattern.compile("id=\"" + buttonId + "\" onclick=\"call\\('(\\w+)','(\\w+)',(.*?)\\)\">").matcher(html);
        assertTrue(buttonId, m.find());
        Matcher e = Pattern.compile("encodeURIComponent\\('(.*?)'\\)").matcher(m.group(3));
        StringBuffer args = new StringBuffer();
        // Each encodeURIComponent('v') becomes 'v' URL-encoded, so 'a b' becomes 'a+b'. The
        // single-quoted strings are later read by Android's JSONArray, which accepts single
        // quotes.
        while (e.find()) {
            // quoteReplacement keeps any $ or \ in the text from being read as a group reference.
            e.appendReplacement(args, Matcher.quoteReplacement("'" + URLEncoder.encode(e.group(1), "UTF-8") + "'"));
        }
        e.appendTail(args);
        exec(web, m.group(1), m.group(2), args.toString());
    }

    /** The activity the app last started for a result: the camera app, the picker or a screen of the app. */
    static ShadowActivity.IntentForResult started(Activity a) {
        // Each call removes the entry it returns, so a second call gives the next activity started
        // for a result.
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull("an activity started for a result", r);
        return r;
    }

    /** That activity ends with a result, as the system hands it back. */
    static void result(Activity a, ShadowActivity.IntentForResult r, int code, Intent data) {
        shadowOf(a).receiveResult(r.intent, code, data);
        // Idling the main looper runs the work that onActivityResult posted before the test goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera app: a w×h JPEG photo written where the app asked (EXTRA_OUTPUT). Needs GraphicsMode NATIVE. */
    static void takePhoto(ShadowActivity.IntentForResult r, int w, int h) throws Exception {
        Uri out = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(out);
        // getPath gives the file only for a file: Uri.
        jpeg(new File(out.getPath()), w, h);
    }

    static File jpeg(File f, int w, int h) throws Exception {
        // The photo's folder may not exist yet; mkdirs' result is not checked.
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(40, 120, 200));
        try (FileOutputStream os = new FileOutputStream(f)) {
            // The test fails if JPEG encoding fails, for example when native graphics are off.
            assertTrue(b.compress(Bitmap.CompressFormat.JPEG, 90, os));
        }
        return f;
    }

    /** The size of an image the stand-in back end keeps (its url from the upload answer). */
    static int[] imageSize(String url) throws Exception {
        // The image is decoded by AWT on the JVM, not by Android.
        BufferedImage img = ImageIO.read(new URL(url));
        return new int[]{img.getWidth(), img.getHeight()};
    }

    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole body is read into memory and decoded as UTF-8, whatever charset the server
            // names.
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
