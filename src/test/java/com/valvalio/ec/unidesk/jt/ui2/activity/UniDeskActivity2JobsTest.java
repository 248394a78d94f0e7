/*
 * Drives the tile desk end to end under Robolectric. Each test logs in through TestSupport and
 * starts UniDeskActivity2 with the resulting intent via openDesk. It then waits on the activity's
 * own fields until the desk has loaded, and checks layout, started intents, dialogs, toasts and
 * back-end records. The helpers page, child, find and tile turn a category title and a tile title
 * into views, selecting the tab and draining the main looper first; frames advances the clock and
 * draws, so scroll animations end before pullDown and tap dispatch touches. Changes made by other
 * clients go to the back end's gateway over HTTP, and the back end is read back by reflection on
 * the server field.
 */
package com.valvalio.ec.unidesk.jt.ui2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valvalio.ec.unidesk.jt.AppTestRunner;
import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.TestSupport;
import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.datastore.Constants;
import com.valvalio.ec.unidesk.jt.datastore.db.DBManager;
import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;
import com.valvalio.ec.unidesk.jt.models.desktop.SysAcctInfo;
import com.valvalio.ec.unidesk.jt.ui.activity.personal.PersonalInfoActivity;
import com.valvalio.ec.unidesk.jt.ui2.activity.posts.MailListActivity2;
import com.valvalio.ec.unidesk.jt.ui2.activity.setting.SettingsActivity2;
import com.valvalio.ec.unidesk.jt.ui2.widget.ExpansGroupLayout2;
import com.valvalio.ec.unidesk.jt.ui2.widget.GrpViewGroup2;
import com.valvalio.ec.unidesk.jt.ui2.widget.PageView;
import com.valvalio.ec.unidesk.jt.ui2.widget.PageViewGroup;
import com.valvalio.ec.unidesk.jt.ui2.widget.SuperAwesomeCardFragment2;
import com.valvalio.ec.unidesk.jt.ui2.widget.TabContainer;
import com.valvalio.ec.unidesk.jt.web.ECWebViewActivity;
import com.valvalio.ec.unidesk.jt.zxing.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackEnd;

/**
 * The tile desk UniDeskActivity2. Nothing in the app starts it (the login always opens UniDeskActivity2New), so each
 * test logs in as a user does and starts UniDeskActivity2 with the intent the login hands its desk, against the
 * stand-in back end. Tiles are placed at absolute screen coordinates: the screen is fixed.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class UniDeskActivity2JobsTest {

    /**
     * The back end instance that loginLogs and unameValid invoke their reflective calls on.
     */
    private BackEnd server;
    /** The last desk openDesk started. */
    private ActivityController<UniDeskActivity2> controller;

    @Before
    public void setUp() throws Exception {
        // Fetched before every test, so the reflection helpers always have an instance to call.
        server = TestSupport.server();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void startShowsTheStaffsCategoriesRecommendedFirstWithTilesInTheirSizes() throws Exception {
        // openDesk returns only once the first category's page shows tiles, so the tab and tile
        // checks below need no extra waiting.
        UniDeskActivity2 desk = openDesk("js0001", "Desk@2024", 0, 1);
        assertEquals(List.of("推荐", "常用", "办公", "公司公告"), tabTitles(desk));
        // The back end records the login the desk made, with the staff id it was given.
        assertEquals("js0001", loginLogs().get(0).get("staffId").getAsString());
        // The template types arrive after the desk is shown, so the test waits for the flag
        // instead of asserting it at once.
        TestSupport.idleUntil("the template types", () -> desk.haveNewTemplate);

        // recommended: two 1x1 tiles side by side, then the "22" report drawn as a full row
        PageViewGroup push = page(desk, "推荐");
        // tile() fails the test with the missing title in its message instead of returning null.
        View points = tile(push, "积分兑换"), kb = tile(push, "知识库"), report = tile(push, "数据报表");
        // An equal top and touching right and left edges mean the two 1x1 tiles share a row with
        // no gap.
        assertEquals(points.getTop(), kb.getTop());
        assertEquals(points.getRight(), kb.getLeft());
        assertEquals("22", ((BaseWordPosts) report.getTag()).realShowSize);
        // The width is compared with postsWidth rather than with pixels, so the check holds for
        // whatever postsWidth the fixed screen yields.
        assertEquals(2 * desk.postsWidth, report.getWidth());
        // The report begins exactly where the first row ends.
        assertEquals(points.getBottom(), report.getTop());

        // common: the 4x1 banner on the first row, then 1x1 tiles four to a row
        PageViewGroup common = page(desk, "常用");
        // The banner, the first tile and the fifth tile of the common page, used to check the row
        // wrap.
        View banner = tile(common, "营销活动"), first = tile(common, "待支付订单"), fifth = tile(common, "移动受理");
        assertEquals(2 * desk.postsWidth, banner.getWidth());
        assertEquals(banner.getBottom(), first.getTop());
        // An equal left edge, with the fifth tile starting at the first tile's bottom, shows that
        // the fifth 1x1 tile wraps into the next row under the first.
        assertEquals(first.getLeft(), fifth.getLeft());
        assertEquals(first.getBottom(), fifth.getTop());
        // col is read from the tile's tag, the column the layout assigned to the scanner tile.
        assertEquals(3, ((BaseWordPosts) tile(common, "扫一扫").getTag()).col);

        // office: a group tile holds its members as pages
        PageViewGroup office = page(desk, "办公");
        // child() returns the group's own view, keyed by its first member's title; tile() would
        // return that first member inside it.
        View group = child(office, "消息中心");
        // The group's members are laid out as pages inside this container, one child view per
        // member.
        GrpViewGroup2 members = group.findViewById(R.id.group_llayout);
        assertEquals(2, members.getChildCount());
        assertEquals("通知公告", ((BaseWordPosts) members.getChildAt(1).getTag()).title);
        // The integer product is taken before the division, so an odd postsHeight keeps its half:
        // a postsHeight of 201 gives 603 / 2 = 301.
        assertEquals(desk.postsHeight * 3 / 2, group.getHeight());

        // another staff sees his own desk
        UniDeskActivity2 other = openDesk("js0003", "Metro!2024", 1, 1);
        // This second openDesk replaces controller, and it logs in with other province and city
        // indices than the first desk.
        assertEquals(List.of("推荐", "我的应用"), tabTitles(other));
        PageViewGroup apps = page(other, "我的应用");
        // Counts the child views of the page, so a group tile would count once.
        assertEquals(3, apps.getChildCount());
        assertNotNull(tile(apps, "待支付订单"));
        // find() rather than tile(), because here the tile must be absent and null is the expected
        // result.
        assertNull(find(apps, "营销活动"));
    }

    @Test
    public void pullToRefreshReloadsThatCategory() throws Exception {
        UniDeskActivity2 desk = openDesk("js0001", "Desk@2024", 0, 1);
        // elsewhere, the recommendation 积分兑换 is turned down and the OA mail tile is removed
        gateway("DESKCFG_ACTION_ADD_PUSH_LOG", "arrPushLog", "[{\"funcId\":114,\"operType\":\"2\"}]");
        // Both changes reach the back end after the desk has loaded, so the shown pages keep the
        // old tiles until a pull reloads them.
        gateway("DESKCFG_ACTION_DELETE_AND_UPDATE", "arrInstForDelete", "[{\"instId\":1131}]");

        // The current container is kept so that the wait below can tell when the category was
        // rebuilt into a new PageViewGroup.
        PageViewGroup push = page(desk, "推荐");
        pullDown(desk);
        // The pull has finished only when the refresh flag is down and page() hands back another
        // container than the one held before.
        TestSupport.idleUntil("the recommendations again", () -> !desk.isPullRefreshing && page(desk, "推荐") != push);
        assertNull(find(page(desk, "推荐"), "积分兑换"));
        assertNotNull(find(page(desk, "推荐"), "知识库"));
        assertNotNull(find(page(desk, "常用"), "OA邮件")); // only the pulled category was reloaded

        PageViewGroup common = page(desk, "常用");
        pullDown(desk);
        // The same pull on the common tab; its wait compares against the container taken just
        // before the pull.
        TestSupport.idleUntil("the category again", () -> !desk.isPullRefreshing && page(desk, "常用") != common);
        assertNull(find(page(desk, "常用"), "OA邮件"));
        assertNotNull(find(page(desk, "常用"), "待支付订单"));
    }

    @Test
    public void webTilesOpenWithTheUnameOfToday() throws Exception {
        UniDeskActivity2 desk = openDesk("js0001", "Desk@2024", 0, 1);
        // The application holds the Uname and the day it was issued, both read and changed below.
        CommonApplication app = desk.application;
        TestSupport.click(tile(page(desk, "常用"), "待办事宜"));
        Intent web = shadowOf(desk).getNextStartedActivity();
        assertEquals(ECWebViewActivity.class.getName(), web.getComponent().getClassName());
        // The started URL is the tile's address with the application's current Uname appended as a
        // query parameter.
        assertEquals("http://127.0.0.1:18765/web/tile.html?funcId=106&Uname=" + app.Uname, web.getStringExtra("url"));

        // a Uname of an earlier day is fetched again first
        String old = app.Uname;
        // Backdating unameTime marks the held Uname as not issued today, so the next web tile must
        // fetch a new one first.
        app.unameTime = "2000-01-01";
        TestSupport.click(tile(page(desk, "常用"), "插件测试"));
        // The Uname is fetched asynchronously, so the test waits with peek, which leaves the
        // intent in place for getNextStartedActivity below.
        TestSupport.idleUntil("the page", () -> shadowOf(desk).peekNextStartedActivity() != null);
        assertNotEquals(old, app.Uname);
        assertEquals("http://127.0.0.1:18765/web/test.html?Uname=" + app.Uname,
                shadowOf(desk).getNextStartedActivity().getStringExtra("url"));
        // The back end is asked whether it accepts the new Uname as issued today.
        assertTrue(unameValid(app.Uname));
    }

    @Test
    public void mailAppAndScannerTilesOpenTheirScreens() throws Exception {
        UniDeskActivity2 desk = openDesk("js0001", "Desk@2024", 0, 1);
        PageViewGroup common = page(desk, "常用");

        // without a bound OA account the mail tile asks to bind one; with one it opens the mail list
        TestSupport.click(tile(common, "OA邮件"));
        // dialogTip also dismisses the dialog, so the next click does not land behind it.
        assertEquals("前往配置OA账号,确认继续么?", dialogTip());
        SysAcctInfo oa = new SysAcctInfo("OA", 1004, true, 0, "js0001");
        oa.sid = "sid-oa";
        // The account is written straight into the app's database; the second click reads it back
        // and passes its sid on to the mail list.
        DBManager.getInstance().saveSysAcctConfig(oa);
        TestSupport.click(tile(common, "OA邮件"));
        Intent mail = shadowOf(desk).getNextStartedActivity();
        assertEquals(MailListActivity2.class.getName(), mail.getComponent().getClassName());
        assertEquals("sid-oa", mail.getStringExtra("sid"));

        // an app tile needs its bound account; the app missing, its download page opens
        TestSupport.click(tile(common, "移动CRM"));
        assertEquals("前往配置移动CRM账号,确认继续么?", dialogTip());
        // The account carries a launch scheme and a download address, and its bind action is one
        // of its constructor arguments.
        SysAcctInfo crm = new SysAcctInfo("mcrm://open?", "移动CRM", -1, true, 0, "js0001", "BIND_MCRM",
                "http://127.0.0.1:18765/download/mcrm.apk", "501.png");
        crm.acctName = "crm_zhangming";
        crm.acctPwd = "crm2024";
        // Once the account is saved, the click gets past the bind prompt; with the app not
        // installed, the download address is opened as the intent's data.
        DBManager.getInstance().saveSysAcctConfig(crm);
        TestSupport.click(tile(common, "移动CRM"));
        assertEquals(Uri.parse("http://127.0.0.1:18765/download/mcrm.apk"), shadowOf(desk).getNextStartedActivity().getData());

        TestSupport.click(tile(common, "扫一扫"));
        // The scanner tile needs no account and starts the capture screen at once.
        assertEquals(CaptureActivity.class.getName(), shadowOf(desk).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void taskListTileShowsThreeTasksAndARowOpensItsPage() throws Exception {
        UniDeskActivity2 desk = openDesk("js0001", "Desk@2024", 0, 1);
        PageViewGroup office = page(desk, "办公");
        View tasks = tile(office, "我的工单");
        // The task rows are filled after a separate reply, keyed in taskListMap by the tile's id
        // 1251.
        TestSupport.idleUntil("the tasks", () -> desk.taskListMap.containsKey(1251L));
        // Each row has its own numbered type, description and date views, and the numbers follow
        // the row order.
        assertEquals("投诉", text(tasks, R.id.tv1));
        assertEquals("客户反映4G信号弱", text(tasks, R.id.des1));
        assertEquals("12-18", text(tasks, R.id.date1));
        assertEquals("装机", text(tasks, R.id.tv2));
        assertEquals("新装客户满意度回访", text(tasks, R.id.des3));

        // the user scrolls the row into view and taps it
        desk.currentPageScroll.scrollTo(0, 200);
        // Draining the looper lets the scroll take effect before tap measures the row's place in
        // the window.
        shadowOf(Looper.getMainLooper()).idle();
        // tap dispatches at window coordinates, so the second row has to be on screen; the opened
        // URL carries that row's task code.
        tap(desk, tasks.findViewById(R.id.des2));
        Intent web = shadowOf(desk).getNextStartedActivity();
        assertEquals(ECWebViewActivity.class.getName(), web.getComponent().getClassName());
        // The task code sits between funcId and the Uname in the row's URL.
        assertEquals("http://127.0.0.1:18765/web/tile.html?funcId=106&task=T1001&Uname=" + desk.application.Uname,
                web.getStringExtra("url"));
    }

    @Test
    public void groupTileInEditModeOpensItsMembers() throws Exception {
        UniDeskActivity2 desk = openDesk("js0001", "Desk@2024", 0, 1);
        PageViewGroup office = page(desk, "办公");
        // The more button opens a popup window; its edit entry switches the desk into edit mode
        // and shows the top edit bar.
        TestSupport.click(desk.findViewById(R.id.more_st2));
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TestSupport.click(menu.getContentView().findViewById(R.id.edit_layout));
        assertEquals(View.VISIBLE, desk.findViewById(R.id.top_edit_layout).getVisibility());

        TestSupport.click(tile(office, "消息中心"));
        ViewGroup desktop = desk.findViewById(R.id.desktop_layout);
        // The expanded group is added as the last child of the desktop layout, covering the pages.
        View overlay = desktop.getChildAt(desktop.getChildCount() - 1);
        assertTrue(overlay instanceof ExpansGroupLayout2);
        List<String> titles = new ArrayList<>();
        // groupInsData lists the group's members in their order, the first member first.
        for (BaseWordPosts p : ((ExpansGroupLayout2) overlay).groupInsData) titles.add(p.title);
        assertEquals(List.of("消息中心", "通知公告"), titles);
    }

    @Test
    public void leftMenuShowsTheUserAndOpensHisScreens() throws Exception {
        UniDeskActivity2 desk = openDesk("js0001", "Desk@2024", 0, 1);
        // The hand icon opens the left menu, which shows the logged-in staff's name.
        TestSupport.click(desk.findViewById(R.id.menu_hand_img));
        assertEquals(View.VISIBLE, desk.findViewById(R.id.left_menu_layout).getVisibility());
        assertEquals("张明", text(desk.findViewById(R.id.left_menu_layout), R.id.user_name));

        TestSupport.click(desk.findViewById(R.id.user_layout));
        Intent info = shadowOf(desk).getNextStartedActivity();
        assertEquals(PersonalInfoActivity.class.getName(), info.getComponent().getClassName());
        // The personal info screen gets the user's data as a serializable extra.
        assertNotNull(info.getSerializableExtra("personalInfo"));
        TestSupport.click(desk.findViewById(R.id.scannerLinearLayout));
        assertEquals(CaptureActivity.class.getName(), shadowOf(desk).getNextStartedActivity().getComponent().getClassName());
        TestSupport.click(desk.findViewById(R.id.setting_layout));
        assertEquals(SettingsActivity2.class.getName(), shadowOf(desk).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rightMenuRefreshesAndMarksNewTemplates() throws Exception {
        UniDeskActivity2 desk = openDesk("js0001", "Desk@2024", 0, 1);
        TestSupport.idleUntil("the template types", () -> desk.haveNewTemplate);
        ImageView more = desk.findViewById(R.id.more_st2);
        // The more_st3 drawable on the more button marks that new templates exist.
        assertEquals(R.drawable.more_st3, shadowOf(more.getDrawable()).getCreatedFromResId());
        TestSupport.click(more);
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.haveNewTemplateFlagImg).getVisibility());

        // refresh: the desk is built again from the back end
        gateway("DESKCFG_ACTION_DELETE_AND_UPDATE", "arrInstForDelete", "[{\"instId\":1131}]");
        // Refresh rebuilds the whole desk, so the OA mail tile deleted just before is gone from
        // the common page as well.
        TestSupport.click(menu.findViewById(R.id.refresh_layout));
        // The wait ends only once mPostsMap holds id 1100 again and the common page shows the back
        // end's new set of tiles.
        TestSupport.idleUntil("the new desk", () -> desk.mPostsMap.containsKey(1100L) && find(page(desk, "常用"), "OA邮件") == null
                && find(page(desk, "常用"), "待支付订单") != null);
    }

    @Test
    public void returningWithAChangedAreaSavesItAndReloadsWithAFreshUname() throws Exception {
        UniDeskActivity2 desk = openDesk("js0001", "Desk@2024", 0, 1);
        CommonApplication app = desk.application;
        String old = app.Uname;
        BaseWordPosts oldCate = desk.mPostsCate.get(1);
        // the desk was left for the area list, which switched to the province (as AreaListActivity does), on a later day
        controller.pause().stop();
        // These three fields stand for what the area list left behind: a new area code, the
        // changed flag and a Uname from an earlier day.
        app.areaCode = "8320000";
        app.isChangedArea = true;
        app.unameTime = "2000-01-01";
        // The restart sequence runs the desk's return path, where it sees isChangedArea and logs
        // in again.
        controller.pause().stop().restart().start().resume();

        // The reload is done once a second login log exists and the four categories have been
        // replaced by new objects.
        TestSupport.idleUntil("the reload", () -> loginLogs().size() == 2
                && desk.mPostsCate.size() == 4 && desk.mPostsCate.get(1) != oldCate);
        // The desk clears the flag after handling it, so a later return does not reload again.
        assertFalse(app.isChangedArea);
        assertNotEquals(old, app.Uname);
        assertTrue(unameValid(app.Uname));
        // The second login sends the new area code, and the desk also stores that code in its
        // database for the staff.
        assertEquals("8320000", loginLogs().get(1).get("areaCode").getAsString());
        assertEquals("8320000", savedArea("js0001"));
    }

    @Test
    public void anErrorReplyToAPullKeepsThePageAndSaysSo() throws Exception {
        UniDeskActivity2 desk = openDesk("js0001", "Desk@2024", 0, 1);
        PageViewGroup push = page(desk, "推荐");
        // Constants is a singleton, so the URL is saved here and restored in finally; otherwise
        // the broken address would reach the tests that run after this one.
        String url = Constants.getInstance().desktopUrl;
        Constants.getInstance().desktopUrl = "http://127.0.0.1:18765/desk/none"; // the back end answers 404
        try {
            pullDown(desk);
            TestSupport.idleUntil("the reply", () -> !desk.isPullRefreshing);
            // The recommended page's error toast includes the HTTP status code of the reply.
            assertEquals("服务器异常(404)，请稍后再试", ShadowToast.getTextOfLatestToast());
            // Reference equality proves the page was kept and not rebuilt, and its tiles are still
            // there.
            assertTrue(page(desk, "推荐") == push && find(push, "积分兑换") != null);

            PageViewGroup common = page(desk, "常用");
            pullDown(desk);
            TestSupport.idleUntil("the reply", () -> !desk.isPullRefreshing);
            // The common category reports its failure with another, fixed message.
            assertEquals("磁贴获取失败，请稍后再试！", ShadowToast.getTextOfLatestToast());
            assertTrue(page(desk, "常用") == common && find(common, "OA邮件") != null);
        } finally {
            Constants.getInstance().desktopUrl = url;
        }
    }

    @Test
    public void postTabOpensItsLayoutAndGoesBack() {
        // setup() runs the activity through create, start and resume without logging in.
        PostTabActivity2 tab = Robolectric.buildActivity(PostTabActivity2.class).setup().get();
        ViewGroup titleBar = (ViewGroup) ((ViewGroup) tab.findViewById(android.R.id.content)).getChildAt(0);
        // The first child of the title bar's first child is the view that goes back; clicking it
        // finishes the activity.
        TestSupport.click(((ViewGroup) titleBar.getChildAt(0)).getChildAt(0));
        assertTrue(tab.isFinishing());
    }

    @Test
    public void cardFragmentShowsItsCategoryPage() throws Exception {
        UniDeskActivity2 desk = openDesk("js0001", "Desk@2024", 0, 1);
        BaseWordPosts common = desk.mPostsCate.get(1);
        // A plain FragmentActivity hosts the card, so the fragment is tested apart from the desk's
        // pager.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The fragment gets index 1, the common category and the desk that supplies its tiles.
        SuperAwesomeCardFragment2 card = SuperAwesomeCardFragment2.newInstance(1, common, desk);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, card).commitNow();
        PageViewGroup tiles = ((PageView) card.getView()).getPageViewGroup();
        // The tiles appear asynchronously; the common category builds eight child views.
        TestSupport.idleUntil("the tiles", () -> tiles.getChildCount() == 8);
        assertNotNull(tile(tiles, "营销活动"));
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in from the launcher, then starts the tile desk with the intent the login hands its desk. */
    private UniDeskActivity2 openDesk(String staff, String pwd, int province, int city) throws Exception {
        // loginAs returns the intent the login hands to its desk; setClass keeps its extras and
        // points it at UniDeskActivity2 instead.
        Intent intent = TestSupport.loginAs(staff, pwd, province, city);
        intent.setClass(RuntimeEnvironment.getApplication(), UniDeskActivity2.class);
        // setup() runs create, start and resume, and the controller is kept so a test can drive
        // the lifecycle later.
        controller = Robolectric.buildActivity(UniDeskActivity2.class, intent).setup();
        UniDeskActivity2 desk = controller.get();
        // Waits until categories exist, initReqCount is back to zero and the first category's page
        // shows tiles.
        TestSupport.idleUntil("the desk", () -> desk.mPostsCate.size() > 0 && desk.initReqCount == 0
                && page(desk, desk.mPostsCate.get(0).title) != null);
        return desk;
    }

    private static List<String> tabTitles(UniDeskActivity2 desk) {
        TabContainer tabs = desk.findViewById(R.id.tabContainer);
        List<String> l = new ArrayList<>();
        // Each tab's title view is read in tab order, which matches the order of mPostsCate.
        for (int i = 0; i < tabs.getChildCount(); i++) l.add(text(tabs.getChildAt(i), R.id.title));
        return l;
    }

    /** The tile container of a category's page once it shows tiles, selecting its tab first; null while it has none. */
    private static PageViewGroup page(UniDeskActivity2 desk, String title) {
        // Only the category with the matching title is used; any other title gives null.
        for (BaseWordPosts cate : desk.mPostsCate) {
            if (!cate.title.equals(title)) continue;
            int index = desk.mPostsCate.indexOf(cate);
            // A tab is clicked only when the pager is not already on it, and frames lets the
            // pager's scroll finish.
            if (desk.mPager.getCurrentItem() != index) {
                TestSupport.click(((ViewGroup) desk.findViewById(R.id.tabContainer)).getChildAt(index));
                frames(desk); // the pager scrolls to it
            }
            shadowOf(Looper.getMainLooper()).idle();
            // cateLayoutMap holds each category's page by its postsId; a page that is missing or
            // empty gives null, which the waits use to tell when a page is being rebuilt.
            PageView page = desk.cateLayoutMap.get(cate.postsId);
            return page == null || page.getPageViewGroup().getChildCount() == 0 ? null : page.getPageViewGroup();
        }
        return null;
    }

    /** Time passes and frames are drawn, so scroll animations come to their end. */
    private static void frames(UniDeskActivity2 desk) {
        // A bitmap the size of the screen serves as the target for drawing the whole window.
        Canvas canvas = new Canvas(Bitmap.createBitmap(desk.screenWidth, desk.screenHeight, Bitmap.Config.ARGB_8888));
        // Three rounds of 500 ms advance the looper's clock by 1.5 s in all, drawing after each
        // round so animations driven by drawing also move on.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            desk.getWindow().getDecorView().draw(canvas);
        }
    }

    /** A page's view of a tile or group (by its first member's title), or null (also while the page is rebuilt). */
    private static View child(PageViewGroup page, String title) {
        // A null page gives null, so callers can pass page() straight through while it rebuilds.
        if (page == null) return null;
        for (int i = 0; i < page.getChildCount(); i++) {
            View v = page.getChildAt(i);
            // Every child's tag is taken to be a BaseWordPosts; its title is the tile's, or for a
            // group its first member's.
            if (title.equals(((BaseWordPosts) v.getTag()).title)) return v;
        }
        return null;
    }

    /** The view of a tile by its title (of a group, its first member), or null. */
    private static View find(PageViewGroup page, String title) {
        View v = child(page, title);
        // A group view holds a group_llayout; its first member is returned in place of the group.
        GrpViewGroup2 members = v == null ? null : v.findViewById(R.id.group_llayout);
        return members == null ? v : members.getChildAt(0);
    }

    private static View tile(PageViewGroup page, String title) {
        View v = find(page, title);
        assertNotNull("tile " + title, v);
        return v;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String dialogTip() {
        // Fails the test unless the latest dialog is still showing, then reads its tip and
        // dismisses it.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        String tip = ((TextView) d.findViewById(R.id.tip)).getText().toString();
        d.dismiss();
        return tip;
    }

    /** A finger pulls the current page down from its top and lets go. */
    private static void pullDown(UniDeskActivity2 desk) {
        // Scrolls must have settled first, or the pull would start from a page still moving.
        frames(desk);
        int x = desk.screenWidth / 2, y = 200;
        long t = SystemClock.uptimeMillis();
        desk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Twenty moves of 20 px each, 20 ms apart, drag the finger 400 px down from y = 200; the
        // up event at t + 420 releases it at y = 600.
        for (int dy = 20; dy <= 400; dy += 20) {
            desk.dispatchTouchEvent(MotionEvent.obtain(t, t + dy, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        }
        desk.dispatchTouchEvent(MotionEvent.obtain(t, t + 420, MotionEvent.ACTION_UP, x, y + 400, 0));
        // A pull long enough to refresh sets isPullRefreshing before the reply comes, so it is
        // checked at once.
        assertTrue("the page asks for its data", desk.isPullRefreshing);
    }

    /** A finger taps the middle of a view. */
    private static void tap(UniDeskActivity2 desk, View v) {
        frames(desk);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The centre is the view's window location plus half its size: a view at x = 10 that is
        // 100 px wide is tapped at x = 60.
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        desk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up 50 ms apart at the same point make a tap rather than a drag.
        desk.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Draining the looper delivers the click before the test checks the started activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What another client sends the back end for js0001 (a change made elsewhere). */
    private static void gateway(String action, String slot, String json) throws Exception {
        JsonObject param = new JsonObject();
        // The change is made for js0001 in area 8320100, the staff and area the desk tests log in
        // with.
        param.addProperty("staffId", "js0001");
        param.addProperty("areaCode", "8320100");
        param.addProperty("deviceType", "android");
        // The slot value is the JSON array passed in as a string, not as a nested object.
        param.addProperty(slot, json);
        JsonObject env = new JsonObject();
        env.addProperty("sessionId", "");
        env.addProperty("channelId", "1111");
        env.addProperty("actionCode", action);
        env.add("param", param);
        // The request goes straight to the back end's gateway, past the app, like a change made by
        // another client.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18765/desk/gateway").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        try (OutputStream os = c.getOutputStream()) {
            os.write(env.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The success flag sits inside a string in the reply, so its quotes appear escaped;
            // the whole reply is the failure message.
            assertTrue(reply, reply.contains("\\\"sucess\\\":true"));
        }
    }

    /** The login logs the back end kept (its gson objects come from another class loader: read as text). */
    private List<JsonObject> loginLogs() {
        List<JsonObject> l = new ArrayList<>();
        try {
            // received returns the parameters the back end logged for that action; each one is
            // turned into text and parsed again with this class loader's gson.
            for (Object o : (List<?>) BackEnd.class.getMethod("received", String.class).invoke(server, "UNIDESK_ACTION_USER_LOGIN_LOG")) {
                l.add(JsonParser.parseString(o.toString()).getAsJsonObject());
            }
        } catch (ReflectiveOperationException e) {
            // Reflection failures become unchecked, so callers inside idleUntil lambdas need no
            // try block.
            throw new IllegalStateException(e);
        }
        return l;
    }

    /** Whether the back end takes a Uname as issued today. */
    private boolean unameValid(String uname) throws Exception {
        // staffOfUname gives null for a Uname the back end does not accept as issued today.
        return BackEnd.class.getMethod("staffOfUname", String.class).invoke(server, uname) != null;
    }

    /** The area the app's database holds for a staff. */
    private static String savedArea(String staffId) throws Exception {
        // DBManager's private helper field is opened by reflection to query the user_area table
        // directly.
        Field helper = DBManager.class.getDeclaredField("helper");
        helper.setAccessible(true);
        try (Cursor c = ((SQLiteOpenHelper) helper.get(DBManager.getInstance())).getReadableDatabase()
                .rawQuery("SELECT areaCode FROM user_area WHERE userName = ?", new String[]{staffId})) {
            // A staff with no row gives null; otherwise the first row's area code is returned.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
