/*
 * Drives one ID card read end to end in Robolectric. A bridge prompt from the web page opens the
 * NFC screen, the shadow NFC adapter delivers a card tag, and the screen's result is handed back
 * to the web activity by hand. The last javascript: URL the web activity loads then shows which
 * page function ran and with what argument. readOnPhone does the whole round trip; each test
 * varies only the card, a hook run before the tag arrives, and whether the tag is taken away.
 * setUp must run first so that a server is running and the phone reports NFC as present and
 * enabled.
 */
package com.valvalio.ec.unidesk.jt.ui2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowActivity;

import java.util.function.Consumer;

import devices.Card;
import devices.IdCardChip;

/**
 * Reading an ID card over NFC, from the page's IDCardRead (reader 1) through ECNFCPlugin, IDCardReader_NFC and
 * CloudReaderClient (auth, then the cloud decoding session relayed to the card on the antenna) back to the page,
 * against the card stand-in (stubs/server/devices/IdCardChip) and the cloud service of the stand-in back end.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = IdCardChip.Tech.class)
public class IDCardReaderNfcJobsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        // a phone with NFC, switched on
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // readOnPhone asserts that the screen is in reader mode, so the default adapter must also
        // be reported as enabled, not only present.
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
    }

    /**
     * The "msg" extra of the result intent, or null when no result intent has been set;
     * readOnPhone uses it to tell a failed read that has finished from one still running.
     */
    static String msg(Activity a) {
        Intent i = shadowOf(a).getResultIntent();
        return i == null ? null : i.getStringExtra("msg");
    }

    /**
     * The page asks for a card from reader 1, the NFC screen opens, the card is laid on the phone (and taken away
     * at once if {@code takenAway}), 确定 returns to the page. {@code beforeCard} runs on the screen before the card
     * arrives. Returns the page function the app called and its argument.
     */
    static String[] readOnPhone(Card card, Consumer<IDCardReader_NFC> beforeCard, boolean takenAway) throws Exception {
        ECWebViewActivity web = Robolectric.buildActivity(ECWebViewActivity.class,
                new Intent().putExtra("url", "http://127.0.0.1:18765/web/test.html")).setup().get();
        WebView wv = web.findViewById(R.id.web_view);
        // The page's call as it reaches the app: a prompt whose message names the plugin and
        // action, then a JSON argument list with the success function, the failure function and
        // reader 1. The receiver ignores completion because the answer comes back later as a
        // loaded javascript: URL.
        shadowOf(wv).getWebChromeClient().onJsPrompt(wv, wv.getUrl(), "", "ec-bridge-js:ECNFC:IDCardRead:[\"ok\",\"fail\",1]",
                new JsPromptResult(new JsResult.ResultReceiver() {
                    @Override
                    public void onJsResultComplete(JsResult result) {
                    }
                }));
        // Runs the main-thread work the prompt posted, so the plugin can start the NFC screen for
        // a result before the next started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult opened = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(IDCardReader_NFC.class.getName(), opened.intent.getComponent().getClassName());
        // The NFC screen is built from the very intent the web activity started, so it sees the
        // same extras.
        ActivityController<IDCardReader_NFC> c = Robolectric.buildActivity(IDCardReader_NFC.class, opened.intent).setup();
        IDCardReader_NFC nfc = c.get();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(nfc);
        assertTrue("the screen waits for a card", shadowOf(adapter).isInReaderMode());
        // The hook runs after setup and before the tag arrives, so anything it changes on the
        // screen is already in place when the read begins.
        beforeCard.accept(nfc);

        Tag tag = IdCardChip.tag(card);
        shadowOf(adapter).dispatchTagDiscovered(tag);
        if (takenAway) IdCardChip.remove(tag); // before the main looper lets the read step start
        TextView name = nfc.findViewById(R.id.tvName);
        // The wait ends on either outcome: a filled name field for a good read, or RESULT_CANCELED
        // together with a msg extra for a failed one (&& binds tighter than ||, so both failure
        // conditions must hold at once).
        TestSupport.idleUntil("the card", () -> name.length() > 0
                || shadowOf(nfc).getResultCode() == Activity.RESULT_CANCELED && msg(nfc) != null);
        // Only a successful read has a name and number to check on screen.
        if (shadowOf(nfc).getResultCode() == Activity.RESULT_OK) {
            assertEquals(card.name, name.getText().toString());
            assertEquals(card.number, ((TextView) nfc.findViewById(R.id.tvCertNumber)).getText().toString());
        }

        // The button has no id here; it is reached as the second child of the container that holds
        // btnRest.
        TestSupport.click(((ViewGroup) nfc.findViewById(R.id.btnRest).getParent()).getChildAt(1)); // 确定
        assertTrue(nfc.isFinishing());
        // Robolectric does not deliver the result on its own, so the screen's code and intent are
        // passed to the web activity before the screen is torn down.
        shadowOf(web).receiveResult(opened.intent, shadowOf(nfc).getResultCode(), shadowOf(nfc).getResultIntent());
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        String u = shadowOf(wv).getLastLoadedUrl();
        assertTrue("the page got no answer: " + u, u != null && u.startsWith("javascript:"));
        String s = u.substring("javascript:".length());
        int p = s.indexOf('(');
        // Splits the call into its function name and first argument. For
        // javascript:fail("reason"); s is fail("reason"), p is 4, the name is "fail", and the text
        // between "(" and the last two characters, here ");", is wrapped in [] and parsed, giving
        // reason.
        return new String[]{s.substring(0, p), new JSONArray("[" + s.substring(p + 1, s.length() - 2) + "]").getString(0)};
    }

    @Test
    public void cardOnThePhoneReachesThePage() throws Exception {
        Card card = Card.ZHANG;
        String[] call = readOnPhone(card, nfc -> { }, false);
        // The function name serves as the failure message, so a failure shows which callback ran.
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
        assertNotNull("the NFC path keeps the photo field", id.opt("identityPic"));
    }

    /** The auth server refuses a request signed with another secret: the page's fail function gets the reason. */
    @Test
    public void authRefusalReachesThePageFailFunction() throws Exception {
        // Replaces appSecret on the screen before the card arrives, so the request goes out signed
        // with a different secret.
        String[] call = readOnPhone(Card.LI, nfc -> nfc.appSecret = "NOT_THE_CHANNEL_SECRET", false);
        assertEquals("fail", call[0]);
        assertEquals("auth failed,签名校验失败", call[1]);
    }

    /** The card is taken away before it is read: the decoding session ends and the page is told why. */
    @Test
    public void cardTakenAwayReachesThePageFailFunction() throws Exception {
        String[] call = readOnPhone(Card.LI, nfc -> { }, true);
        assertEquals("fail", call[0]);
        assertEquals("身份证已移开，请重新放卡", call[1]);
    }
}
