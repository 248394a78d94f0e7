/*
 * Drives the desk activity shown after login end to end under Robolectric. Each test logs in
 * through TestSupport.loginAs, builds UniDeskActivity2New from the returned intent, and then
 * checks tiles, badges, dialogs and the intents the desk starts. Tiles are the children of
 * posts_llayout, and each carries its BaseWordPosts as the view tag, which the tile, badge and
 * icon helpers use to find a tile by title. Started intents are taken from the shadow's queue in
 * click order, so each click is followed by getNextStartedActivity before the next click. Some
 * tests change the back end's data through TestSupport.editServer or the server field before
 * acting.
 */
package com.valvalio.ec.unidesk.jt.ui2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.AppTestRunner;
import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.TestSupport;
import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.datastore.Constants;
import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;
import com.valvalio.ec.unidesk.jt.models.desktop.PersonalInfo;
import com.valvalio.ec.unidesk.jt.models.desktop.SysAcctInfo;
import com.valvalio.ec.unidesk.jt.net.ApiClient;
import com.valvalio.ec.unidesk.jt.ui.activity.personal.PersonalInfoActivity;
import com.valvalio.ec.unidesk.jt.ui2.activity.posts.MailBodyActivity2;
import com.valvalio.ec.unidesk.jt.ui2.activity.posts.MailListActivity2;
import com.valvalio.ec.unidesk.jt.ui2.activity.setting.AcctConfigEditActivity2;
import com.valvalio.ec.unidesk.jt.ui2.activity.setting.AcctConfigEntranceActivity2;
import com.valvalio.ec.unidesk.jt.ui2.activity.setting.SettingsActivity2;
import com.valvalio.ec.unidesk.jt.ui2.widget.ElasticScrollView2;
import com.valvalio.ec.unidesk.jt.utils.EncodeUtil;
import com.valvalio.ec.unidesk.jt.utils.cache.ImageLoader;
import com.valvalio.ec.unidesk.jt.web.ECWebViewActivity;
import com.valvalio.ec.unidesk.jt.zxing.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackEnd;

/** The desk after login (UniDeskActivity2New), from the login screen against the stand-in back end. */
@RunWith(AppTestRunner.class)
public class UniDeskNewJobsTest {

    /**
     * Prefix of a web tile's URL. The test appends the function id and the query the desk adds, so
     * the order tile expects this prefix plus "101&state=unpaid", then salesCode, orgId and the
     * encoded Uname.
     */
    private static final String TILE_PAGE = "http://127.0.0.1:18765/web/tile.html?funcId=";

    /**
     * Back-end handle, used to read the requests a test caused (received) and to make a Uname
     * expire.
     */
    private BackEnd server;

    @Before
    public void setUp() throws Exception {
        // Fetched before each test so that every test can inspect the requests its own actions
        // produced.
        server = TestSupport.server();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void deskShowsTheConfiguredBannerAndOneIconPerGroupInOrder() throws Exception {
        UniDeskActivity2New desk = openDesk("js0001", "Desk@2024", 0, 1);

        // The order is checked because iconTitles walks the children in layout order. It skips
        // views without post_title, which is why the banner is not in this list.
        assertEquals(Arrays.asList("通知公告", "订单查询", "OA邮件", "手机开店", "待办事宜", "工作助手", "扫一扫",
                "业务受理", "插件测试", "移动CRM"), iconTitles(desk));
        // The first child is the banner. Its tag is the BaseWordPosts the desk bound to it.
        BaseWordPosts banner = (BaseWordPosts) tiles(desk).get(0).getTag();
        assertEquals("营销活动", banner.title);
        assertEquals(3, ((ViewPager) desk.findViewById(R.id.slideViewPager)).getAdapter().getCount());
        // Icons load asynchronously and the ImageView holds another drawable until then. The test
        // waits for a BitmapDrawable on two icons before it checks the login log.
        TestSupport.idleUntil("the icons from the back end",
                () -> icon(desk, "订单查询").getDrawable() instanceof BitmapDrawable
                        && icon(desk, "移动CRM").getDrawable() instanceof BitmapDrawable);
        // the login is logged, and the log call leaves no (empty) message on the desk
        assertTrue(String.valueOf(server.received("UNIDESK_ACTION_USER_LOGIN_LOG")).contains("js0001"));
        // A toast count of zero shows that replying to the login log raised no toast at all.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void anotherStaffSeesAnotherDesk() throws Exception {
        UniDeskActivity2New desk = openDesk("js0003", "Metro!2024", 1, 1);

        // Province 1 gives this staff a different template with only three icons.
        assertEquals(Arrays.asList("订单查询", "扫一扫", "插件测试"), iconTitles(desk));
        // tiles counts every child. Matching the three titles therefore means this desk lays out
        // no banner.
        assertEquals(3, tiles(desk).size());
    }

    @Test
    public void pullingDownReloadsTheDesk() throws Exception {
        UniDeskActivity2New desk = openDesk("js0001", "Desk@2024", 0, 1);
        // the tile is removed on the back end (as from another device)
        Message[] reply = new Message[1];
        // The deletion goes straight through ApiClient, not through the desk, so the drawn tiles
        // stay as they were until a reload.
        ApiClient.updateOrDelCFG(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the reply, because the looper recycles msg once
                // handleMessage returns.
                reply[0] = Message.obtain(msg);
            }
        }, 1, "js0001", CommonApplication.getInstance().areaCode, "android", null, null, null, null,
                "[{\"instId\":1171}]", null, desk.getString(R.string.DESKCFG_ACTION_DELETE_AND_UPDATE));
        // A non-null reply only shows that the back end answered. The next line checks that the
        // desk has not changed yet.
        TestSupport.idleUntil("the deletion", () -> reply[0] != null);
        assertTrue(iconTitles(desk).contains("插件测试"));

        pullDown(desk);
        // Ten icons minus the deleted instance 1171 leaves nine, and the plugin tile must be the
        // one missing.
        TestSupport.idleUntil("the reloaded desk", () -> !iconTitles(desk).contains("插件测试")
                && iconTitles(desk).size() == 9);
    }

    @Test
    public void webTileOpensItsPageWithTheUname() throws Exception {
        UniDeskActivity2New desk = openDesk("js0001", "Desk@2024", 0, 1);
        // Read after login, because the expected URL below needs its URL-encoded form.
        String uname = CommonApplication.getInstance().Uname;
        assertNotNull(uname);

        TestSupport.click(tile(desk, "订单查询"));
        Intent web = shadowOf(desk).getNextStartedActivity();
        assertEquals(ECWebViewActivity.class.getName(), web.getComponent().getClassName());
        // Expected URL: TILE_PAGE, funcId 101, the tile's own state parameter, then salesCode,
        // orgId and Uname added by the desk.
        assertEquals(TILE_PAGE + "101&state=unpaid&salesCode=SC3201001&orgId=32010001&Uname="
                + EncodeUtil.enURLcode(uname), web.getStringExtra("url"));
        // The posts extra carries the tapped tile's BaseWordPosts.
        assertEquals("订单查询", ((BaseWordPosts) web.getSerializableExtra("posts")).title);
    }

    @Test
    public void staleUnameIsFetchedAgainBeforeTheWebPage() throws Exception {
        UniDeskActivity2New desk = openDesk("js0001", "Desk@2024", 0, 1);
        String old = CommonApplication.getInstance().Uname;
        // a day has passed: the app's token is from yesterday, and the back end refuses it
        CommonApplication.getInstance().unameTime = "19700101";
        // Together, the old unameTime and the expired token mean the page can only open with a
        // newly fetched Uname.
        server.expireUname(old);

        TestSupport.click(tile(desk, "插件测试"));
        // Here the activity starts only after a round trip. peekNextStartedActivity waits without
        // consuming the intent, so it can be read below.
        TestSupport.idleUntil("the web page", () -> shadowOf(desk).peekNextStartedActivity() != null);
        String fresh = CommonApplication.getInstance().Uname;
        // A value different from before proves that a new Uname was fetched.
        assertNotEquals(old, fresh);
        assertEquals("http://127.0.0.1:18765/web/test.html?salesCode=SC3201001&orgId=32010001&Uname="
                + EncodeUtil.enURLcode(fresh), shadowOf(desk).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void mailTileAsksForAnOaAccountThenListsTheMailsAndOpensOne() throws Exception {
        UniDeskActivity2New desk = openDesk("js0001", "Desk@2024", 0, 1);
        // Binds an OA account first; without one, the tile asks for configuration instead of
        // opening the list.
        bindFromTile(desk, "OA邮件", "OA账号", "zhangming", "oa123456");

        TestSupport.click(tile(desk, "OA邮件"));
        Intent list = shadowOf(desk).getNextStartedActivity();
        assertEquals(MailListActivity2.class.getName(), list.getComponent().getClassName());
        // Robolectric does not launch started activities itself, so the list is built from the
        // captured intent.
        MailListActivity2 mails = Robolectric.buildActivity(MailListActivity2.class, list).setup().get();
        ListView lv = mails.findViewById(R.id.mail_list);
        // Mails load asynchronously. Three rows also match the count in the tip text below.
        TestSupport.idleUntil("the mails", () -> lv.getAdapter().getCount() == 3);
        assertEquals("共3封邮件", ((TextView) mails.findViewById(R.id.mail_list_tips)).getText().toString());
        // Opening the list sends a visit log, and its recorded request must contain 1131.
        assertTrue(String.valueOf(server.received("UNIDESK_ACTION_USER_VISIT_TEMPLATE_LOG")).contains("1131"));

        // getView builds row 0, and performItemClick on the list runs the item listener as a tap
        // would.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        Intent body = shadowOf(mails).getNextStartedActivity();
        MailBodyActivity2 mail = Robolectric.buildActivity(MailBodyActivity2.class, body).setup().get();
        assertEquals("关于开展年终盘点的通知", text(mail, R.id.mail_title));
        assertEquals("综合部", text(mail, R.id.mail_senter));
        // trim ignores whitespace around the rendered body.
        assertEquals("各营业厅：请于12月25日前完成年终盘点。", text(mail, R.id.mail_body).trim());
    }

    @Test
    public void appTileOpensItsDownloadPageThenTheInstalledAppWithTheBoundAccount() throws Exception {
        UniDeskActivity2New desk = openDesk("js0001", "Desk@2024", 0, 1);
        // The helper app tile needs an account too, bound the same way as the OA one.
        bindFromTile(desk, "工作助手", "工作助手", "wh_zhangming", "wh2024");

        // Before any app handles the workhelper scheme, the tap opens the download link as
        // ACTION_VIEW.
        TestSupport.click(tile(desk, "工作助手"));
        Intent download = shadowOf(desk).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://127.0.0.1:18765/download/workhelper.apk", download.getDataString());

        // Registers a handler for the scheme, so the second tap resolves to the app.
        installApp("workhelper");
        TestSupport.click(tile(desk, "工作助手"));
        Intent app = shadowOf(desk).getNextStartedActivity();
        CommonApplication a = CommonApplication.getInstance();
        assertEquals("workhelper://login?" + EncodeUtil.enURLcode("user=wh_zhangming&pass=wh2024&AreaId="
                + a.areaCode + "&Pracct=js0001&Uname=" + a.Uname), app.getDataString());
    }

    @Test
    public void scannerTileAndTopEntriesOpenTheirScreens() throws Exception {
        UniDeskActivity2New desk = openDesk("js0001", "Desk@2024", 0, 1);

        TestSupport.click(tile(desk, "扫一扫"));
        assertEquals(CaptureActivity.class.getName(), shadowOf(desk).getNextStartedActivity().getComponent().getClassName());

        // The top entries have no ids here, so they are found by content description.
        TestSupport.click(byDescription(desk, "个人信息"));
        Intent info = shadowOf(desk).getNextStartedActivity();
        assertEquals(PersonalInfoActivity.class.getName(), info.getComponent().getClassName());
        // The personalInfo extra describes the logged-in staff.
        PersonalInfo p = (PersonalInfo) info.getSerializableExtra("personalInfo");
        assertEquals("张明", p.realName);
        assertEquals("js0001", p.userName);
        TestSupport.click(byDescription(desk, "设置"));
        assertEquals(SettingsActivity2.class.getName(), shadowOf(desk).getNextStartedActivity().getComponent().getClassName());
        // The scanner entry's description sits on a child view, so the click goes to its parent.
        TestSupport.click((View) byDescription(desk, desk.getString(R.string.scanner)).getParent());
        assertEquals(CaptureActivity.class.getName(), shadowOf(desk).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void badgesShowTheBackEndCountAndAreRefreshedOnReturnFromAWebPage() throws Exception {
        UniDeskActivity2New desk = openDesk("js0001", "Desk@2024", 0, 1);
        // Badge counts come in a separate reply. Each badge stays INVISIBLE until its count
        // arrives, so the test waits for both.
        TestSupport.idleUntil("the badges", () -> badge(desk, "业务受理").getVisibility() == View.VISIBLE
                && badge(desk, "订单查询").getVisibility() == View.VISIBLE);
        assertEquals("3", badge(desk, "订单查询").getText().toString());
        assertEquals("7", badge(desk, "业务受理").getText().toString());
        // A tile with no count keeps its badge INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, badge(desk, "插件测试").getVisibility());

        // meanwhile the orders are paid and 150 more mobile lines accepted
        TestSupport.editServer("records", s -> s.replace("\"unpaid\"", "\"paid\"").replaceFirst("^\\[",
                "[{\"staffId\":\"js0001\",\"kind\":\"accept\",\"product\":\"mobile\",\"amount\":150},"));
        // The edit above rewrites the records JSON. Every "unpaid" becomes "paid", and a new
        // record goes first by replacing the array's opening bracket.
        TestSupport.click(tile(desk, "插件测试"));
        Intent page = shadowOf(desk).getNextStartedActivity();
        ECWebViewActivity web = Robolectric.buildActivity(ECWebViewActivity.class, page).setup().get();
        // Tapping home on the web page finishes it.
        TestSupport.click(web.findViewById(R.id.homeImg));
        assertTrue(web.isFinishing());
        // Results are not delivered automatically. receiveResult passes the page's result to the
        // desk, and the desk refreshes its badges on that return.
        shadowOf(desk).receiveResult(page, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());

        // The added 150 alone is more than 99, so the badge shows "99+". With no unpaid orders
        // left, the order badge is hidden again.
        TestSupport.idleUntil("the refreshed badges", () -> "99+".equals(badge(desk, "业务受理").getText().toString())
                && badge(desk, "订单查询").getVisibility() == View.INVISIBLE);
    }

    @Test
    public void whatsNewShowsOnceWhenItsPreferenceHoldsText() throws Exception {
        // Logs in without building the desk, so the preference can be written first.
        Intent intent = TestSupport.loginAs("js0001", "Desk@2024", 0, 1);
        // commit writes synchronously, so the desk reads the text when it is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("first_pref", Context.MODE_PRIVATE).edit()
                .putString("postsContentDesc", "1. 桌面磁贴支持分组").commit();

        Robolectric.buildActivity(UniDeskActivity2New.class, intent).setup();
        // whatsNew keeps only dialogs that have an llContent view.
        List<Dialog> shown = whatsNew();
        assertEquals(1, shown.size());
        // The text sits in the first child of llContent.
        TextView content = (TextView) ((ViewGroup) shown.get(0).findViewById(R.id.llContent)).getChildAt(0);
        assertEquals("1. 桌面磁贴支持分组", content.getText().toString());
        TestSupport.click(shown.get(0).findViewById(R.id.confirmBtn));
        assertFalse(shown.get(0).isShowing());

        // getShownDialogs keeps growing within a test. A count still at 1 means the second desk
        // showed no new what's-new dialog.
        Robolectric.buildActivity(UniDeskActivity2New.class, intent).setup();
        assertEquals(1, whatsNew().size());
    }

    @Test
    public void backAsksToConfirmTheExit() throws Exception {
        UniDeskActivity2New desk = openDesk("js0001", "Desk@2024", 0, 1);

        // Back does not finish the desk at once; it asks first.
        desk.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(desk.getString(R.string.exitMessage), shadowOf(ask).getMessage().toString());
        // The negative button dismisses the question and keeps the desk.
        TestSupport.click(ask.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(desk.isFinishing());

        desk.onBackPressed();
        // A second back press, confirmed this time, finishes the desk.
        TestSupport.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(desk.isFinishing());
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void unreachableBackEndShowsTheMessageAndTheDeskStaysUsable() throws Exception {
        UniDeskActivity2New desk = openDesk("js0001", "Desk@2024", 0, 1);
        // Constants is a shared singleton. The old URL is saved and restored in finally so that
        // later tests reach the back end.
        String url = Constants.getInstance().desktopUrl;
        // Port 1 on the loopback address, where the test expects the connection to fail.
        Constants.getInstance().desktopUrl = "http://127.0.0.1:1/desk/gateway";
        try {
            pullDown(desk);
            TestSupport.idleUntil("the error message", () -> ShadowToast.shownToastCount() > 0);
        } finally {
            Constants.getInstance().desktopUrl = url;
        }
        assertEquals("磁贴获取失败，请稍后再试！", ShadowToast.getTextOfLatestToast());
        // The failed reload leaves the ten icons that were already drawn.
        assertEquals(10, iconTitles(desk).size());

        // the desk still reloads and opens its tiles
        View before = tile(desk, "扫一扫");
        pullDown(desk);
        // A different view object proves the desk rebuilt its tiles after the failure.
        TestSupport.idleUntil("the reloaded desk", () -> iconTitles(desk).size() == 10 && tile(desk, "扫一扫") != before);
        TestSupport.click(tile(desk, "扫一扫"));
        assertEquals(CaptureActivity.class.getName(), shadowOf(desk).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingIconKeepsThePlaceholder() throws Exception {
        // Clears the image cache so that a bitmap kept from an earlier test cannot fill the edited
        // tile's icon.
        ImageLoader.getInstance().clearCache();
        // Sets to null the bgColor of the template entry holding that value; the plugin tile is
        // then expected to keep its GradientDrawable.
        TestSupport.editServer("templates", s -> s.replace("\"bgColor\":\"7F8C8D\"", "\"bgColor\":null"));
        UniDeskActivity2New desk = openDesk("js0001", "Desk@2024", 0, 1);

        // Waiting for another icon lets loading run before the placeholder is checked.
        TestSupport.idleUntil("the other icons", () -> icon(desk, "移动CRM").getDrawable() instanceof BitmapDrawable);
        assertTrue(icon(desk, "插件测试").getDrawable() instanceof GradientDrawable);
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in from the launcher and opens the desk the login starts, with its tiles drawn. */
    private static UniDeskActivity2New openDesk(String staff, String pwd, int province, int city) throws Exception {
        Intent intent = TestSupport.loginAs(staff, pwd, province, city);
        // setup takes the desk through create, start and resume.
        UniDeskActivity2New desk = Robolectric.buildActivity(UniDeskActivity2New.class, intent).setup().get();
        // The tiles arrive in a back-end reply, so an empty posts_llayout means the desk is not
        // ready yet.
        TestSupport.idleUntil("the desk's tiles", () -> !tiles(desk).isEmpty());
        return desk;
    }

    /**
     * Every direct child of the tile page, banner included, in layout order.
     */
    private static List<View> tiles(Activity desk) {
        ViewGroup page = desk.findViewById(R.id.posts_llayout);
        List<View> l = new ArrayList<>();
        for (int i = 0; i < page.getChildCount(); i++) l.add(page.getChildAt(i));
        return l;
    }

    /** Titles of the 1x1 icons, in the order they are laid out. */
    private static List<String> iconTitles(Activity desk) {
        List<String> l = new ArrayList<>();
        for (View v : tiles(desk)) {
            TextView t = v.findViewById(R.id.post_title);
            // Children without post_title, such as the banner, are skipped.
            if (t != null) l.add(t.getText().toString());
        }
        return l;
    }

    private static View tile(Activity desk, String title) {
        for (View v : tiles(desk)) {
            // Each child's tag is cast to BaseWordPosts, and the first tile with that title wins.
            if (title.equals(((BaseWordPosts) v.getTag()).title)) return v;
        }
        // An AssertionError makes a missing tile a test failure rather than an error.
        throw new AssertionError("no tile " + title);
    }

    private static TextView badge(Activity desk, String title) {
        // posts_value is the tile's badge.
        return tile(desk, title).findViewById(R.id.posts_value);
    }

    private static ImageView icon(Activity desk, String title) {
        // ic_posts is the tile's icon view.
        return tile(desk, title).findViewById(R.id.ic_posts);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static View byDescription(Activity a, String description) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText also matches descriptions that contain the text, ignoring case.
        a.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Exactly one match is required, so a missing or repeated description fails here.
        assertEquals(1, found.size());
        return found.get(0);
    }

    /** The pull-to-refresh gesture: a long drag down from the top of the page, then release. */
    private static void pullDown(Activity desk) {
        // The gesture goes to this scroll view, which handles pull-to-refresh.
        ElasticScrollView2 scroll = desk.findViewById(R.id.scroll);
        long t = SystemClock.uptimeMillis();
        // Touch-down at y = 20 near the top of the page.
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        // Moves every 40 px from y = 40 to 880, 22 events in all, each stamped y milliseconds
        // after the start.
        for (int y = 40; y <= 900; y += 40) {
            scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        // Release at y = 900, 950 ms after the start.
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 950, MotionEvent.ACTION_UP, 100, 900, 0));
        // Runs the work posted to the main looper by the release, such as starting the reload.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps a tile that needs an account, which asks to configure one, confirms, picks the system on the
     * account screen and binds the account there, as a user does.
     */
    private static void bindFromTile(Activity desk, String tile, String system, String user, String pwd)
            throws Exception {
        TestSupport.click(tile(desk, tile));
        Dialog ask = ShadowDialog.getLatestDialog();
        // The tip drops the word for account from the system name and then appends it. "OA账号"
        // gives "前往配置OA账号…", while "工作助手" is used unchanged.
        assertEquals("前往配置" + system.replace("账号", "") + "账号,确认继续么?",
                ((TextView) ask.findViewById(R.id.tip)).getText().toString());
        TestSupport.click(ask.findViewById(R.id.confirmBtn));
        assertFalse(ask.isShowing());
        // The confirm button starts the account screen, which is built from the captured intent.
        AcctConfigEntranceActivity2 entrance = Robolectric.buildActivity(AcctConfigEntranceActivity2.class,
                shadowOf(desk).getNextStartedActivity()).setup().get();
        ListView systems = entrance.findViewById(R.id.sys_acct_list);
        // Linear search for the row whose sysName equals system; that system must be listed.
        int row = 0;
        while (!system.equals(((SysAcctInfo) systems.getAdapter().getItem(row)).sysName)) row++;
        // Tapping the row opens the edit screen for that system.
        systems.performItemClick(systems.getAdapter().getView(row, null, systems), row, row);
        AcctConfigEditActivity2 edit = Robolectric.buildActivity(AcctConfigEditActivity2.class,
                shadowOf(entrance).getNextStartedActivity()).setup().get();
        ((EditText) edit.findViewById(R.id.sys_acct)).setText(user);
        ((EditText) edit.findViewById(R.id.sys_pwd)).setText(pwd);
        ArrayList<View> save = new ArrayList<>();
        // The save button is found by its text, and the first match is tapped.
        edit.getWindow().getDecorView().findViewsWithText(save, "保存", View.FIND_VIEWS_WITH_TEXT);
        TestSupport.click(save.get(0));
        // The edit screen finishes once the back end accepts the binding.
        TestSupport.idleUntil("the account to be bound", edit::isFinishing);
        // No toast at all shows that binding raised no error message.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** Installs an app that opens links of the scheme. */
    private static void installApp(String scheme) throws Exception {
        // The package manager is shadowed, so registered components resolve as if installed.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // A made-up package and activity, named after the scheme.
        ComponentName app = new ComponentName("com.example." + scheme, "com.example." + scheme + ".Main");
        pm.addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // The DEFAULT category is needed because startActivity adds it to implicit intents before
        // matching.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only VIEW intents with this scheme resolve to the app.
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(app, filter);
    }

    private static List<Dialog> whatsNew() {
        List<Dialog> l = new ArrayList<>();
        // Dialogs shown so far in this test, kept only if they hold llContent, the what's-new
        // list.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.llContent) != null) l.add(d);
        }
        return l;
    }
}
