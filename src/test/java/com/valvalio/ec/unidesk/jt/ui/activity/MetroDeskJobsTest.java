/*
 * Drives the Metro desk through Robolectric the way a user would. It logs in, follows the New
 * desk's settings to the style list and picks the first entry, then checks what the resulting
 * UniDeskActivityNew shows: its tiles, what each tile starts, its menus and the OA mail screens.
 * The static helpers build on each other: next() turns the last started intent into a ready
 * activity, tap() clicks by visible text, openMetro() chains both, and metroOfJs0001() also waits
 * for the tiles to be laid out. Tiles are looked up through the BaseWordPosts each view carries as
 * its tag.
 */
package com.valvalio.ec.unidesk.jt.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.AppTestRunner;
import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.TestSupport;
import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;
import com.valvalio.ec.unidesk.jt.models.http.ReInstType;
import com.valvalio.ec.unidesk.jt.ui.activity.login.LoginActivity;
import com.valvalio.ec.unidesk.jt.ui.activity.personal.PersonalInfoActivity;
import com.valvalio.ec.unidesk.jt.ui.activity.posts.MailBodyActivity;
import com.valvalio.ec.unidesk.jt.ui.activity.posts.MailListActivity;
import com.valvalio.ec.unidesk.jt.ui.activity.setting.AcctConfigEditActivity;
import com.valvalio.ec.unidesk.jt.ui.activity.setting.AcctConfigEntranceActivity;
import com.valvalio.ec.unidesk.jt.ui.activity.setting.SettingsActivity;
import com.valvalio.ec.unidesk.jt.ui2.activity.UniDeskActivity2New;
import com.valvalio.ec.unidesk.jt.ui2.activity.setting.SettingsActivity2;
import com.valvalio.ec.unidesk.jt.ui2.activity.setting.StyleListActivity2;
import com.valvalio.ec.unidesk.jt.ui2.widget.PageView;
import com.valvalio.ec.unidesk.jt.ui2.widget.PageViewGroup;
import com.valvalio.ec.unidesk.jt.utils.SystemPreference;
import com.valvalio.ec.unidesk.jt.web.ECWebViewActivity;
import com.valvalio.ec.unidesk.jt.zxing.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.BackEnd;

/**
 * The Metro desk (style 1), reached from the New desk's settings as a user switches the style, its tiles and menus,
 * the OA mail screens it opens, and the instance-type list (which nothing opens: tested from its intent).
 */
@RunWith(AppTestRunner.class)
public class MetroDeskJobsTest {

    /**
     * Back end that answers the app's requests. Only the OA mail test reads from it, to inspect
     * the visits it logged.
     */
    private BackEnd server;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts with the server TestSupport provides. The
        // accounts used below, such as js0001 and js0003, must exist on it.
        server = TestSupport.server();
    }


    /** Follows the intent the activity started last into its screen. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent from the queue, so a second call returns the
        // following start or null.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, i);
        // Checking the class name first fails clearly when another screen was started. Without it,
        // the failure would come later as a confusing cast or view lookup error.
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // setup() creates, starts, resumes and shows the activity, so its views are inflated and
        // can be tapped straight away.
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** Clicks the view that shows a text (or is described by it), as a user does. */
    static void tap(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Content descriptions are matched as well as text, so unlabelled icons can be tapped by
        // their description.
        a.getWindow().getDecorView().findViewsWithText(found, text,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertTrue("no view shows " + text, !found.isEmpty());
        // When a text appears more than once, the first match in the view tree wins.
        View v = found.get(0);
        while (!v.isClickable()) v = (View) v.getParent();
        TestSupport.click(v);
    }

    /** Logs in, opens settings and the style list on the New desk and picks "Metro风格". */
    static UniDeskActivityNew openMetro(String staff, String pwd, int province, int city) throws Exception {
        // loginAs returns the intent for the New desk, which is built directly instead of going
        // through the login screen again.
        Intent deskIntent = TestSupport.loginAs(staff, pwd, province, city);
        Activity desk2 = Robolectric.buildActivity(UniDeskActivity2New.class, deskIntent).setup().get();
        tap(desk2, "设置");
        SettingsActivity2 settings = next(desk2, SettingsActivity2.class);
        tap(settings, "界面风格");
        StyleListActivity2 styles = next(settings, StyleListActivity2.class);
        // Item 0 of the style list is taken to be the Metro style, so the order of that list
        // decides which desk opens.
        shadowOf((ListView) styles.findViewById(R.id.style_list)).performItemClick(0);
        // Picking a style starts UniDeskActivityNew from the style list. next() fails if any other
        // screen was started.
        return next(styles, UniDeskActivityNew.class);
    }

    /**
     * The tiles are the children of the PageViewGroup inside the pager, indexed in layout order.
     */
    static PageViewGroup tiles(Activity metro) {
        return ((PageView) metro.findViewById(R.id.pager)).getPageViewGroup();
    }

    /** The Metro desk of js0001 (a banner and ten 1x1 tiles) once its tiles are laid out. */
    static UniDeskActivityNew metroOfJs0001() throws Exception {
        UniDeskActivityNew metro = openMetro("js0001", "Desk@2024", 0, 1);
        // Tiles arrive only after the back end answers, so this waits for eleven children: the
        // banner plus ten tiles.
        TestSupport.idleUntil("the tiles", () -> tiles(metro).getChildCount() == 11);
        return metro;
    }

    static View tile(Activity metro, String title) {
        PageViewGroup g = tiles(metro);
        for (int i = 0; i < g.getChildCount(); i++) {
            // Returns the first tile whose tag title equals the given title exactly.
            if (title.equals(((BaseWordPosts) g.getChildAt(i).getTag()).title)) return g.getChildAt(i);
        }
        // A missing title fails the test instead of returning null, so callers can click the
        // result directly.
        throw new AssertionError("no tile " + title);
    }

    static boolean hasBitmap(ImageView v) {
        // Images load asynchronously, so a BitmapDrawable in the view is taken as the sign that
        // loading has finished.
        return v.getDrawable() instanceof BitmapDrawable;
    }

    @Test
    public void metroStyleShowsTheBannerAndTheTilesWithIcons() throws Exception {
        UniDeskActivityNew metro = metroOfJs0001();
        PageViewGroup g = tiles(metro);
        // Child 0 is expected to be the banner; its tag title is checked next.
        View banner = g.getChildAt(0);
        BaseWordPosts b = (BaseWordPosts) banner.getTag();
        assertEquals("营销活动", b.title);
        ViewPager pager = (ViewPager) banner.findViewById(R.id.slideViewPager);
        // This account's banner is expected to hold three slides.
        assertEquals(3, pager.getAdapter().getCount());
        TestSupport.idleUntil("the first banner", () -> hasBitmap((ImageView) banner.findViewById(R.id.slideImageView)));
        BaseWordPosts left = (BaseWordPosts) g.getChildAt(1).getTag();
        BaseWordPosts right = (BaseWordPosts) g.getChildAt(2).getTag();
        // Widths come from each tag's start and end X. For example, a banner spanning 0 to 4
        // against a tile spanning 0 to 1 gives 4 > 2 × 1, so the check passes.
        assertTrue(b.endX - b.startX > 2 * (left.endX - left.startX));
        // Children 1 and 2 share a startY, and the left one ends before the right one starts, so
        // the two tiles sit side by side in one row.
        assertEquals(left.startY, right.startY);
        assertTrue(left.endX < right.startX);
        // The loop starts at 1 to skip the banner. Each icon is waited for separately because
        // images can finish in any order.
        for (int i = 1; i < g.getChildCount(); i++) {
            ImageView icon = (ImageView) g.getChildAt(i).findViewById(R.id.ic_posts);
            TestSupport.idleUntil("icon " + i, () -> hasBitmap(icon));
        }
        // Logging in also fills the application's role list, which should hold two roles for
        // js0001.
        assertEquals(2, CommonApplication.getInstance().roleList.size());
    }

    @Test
    public void tilesOpenTheirPageScannerOrAccountBinding() throws Exception {
        UniDeskActivityNew metro = metroOfJs0001();
        // Uname is read first because the web tile's URL is expected to include it.
        String uname = metro.application.Uname;
        TestSupport.click(tile(metro, "待支付订单"));
        Intent web = shadowOf(metro).getNextStartedActivity();
        assertEquals(ECWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").contains(uname));

        TestSupport.click(tile(metro, "扫一扫"));
        assertEquals(CaptureActivity.class.getName(), shadowOf(metro).getNextStartedActivity().getComponent().getClassName());

        TestSupport.click(tile(metro, "移动CRM"));
        // The CRM tile starts nothing at first. It shows a confirm dialog, which is fetched as the
        // latest dialog shown.
        Dialog binding = ShadowDialog.getLatestDialog();
        assertEquals("前往配置移动CRM账号,确认继续么?", ((TextView) binding.findViewById(R.id.tip)).getText().toString());
        TestSupport.click(binding.findViewById(R.id.confirmBtn));
        // Confirming opens the account binding entrance.
        next(metro, AcctConfigEntranceActivity.class);
    }

    @Test
    public void staleUnameIsFetchedAgainBeforeThePageOpens() throws Exception {
        UniDeskActivityNew metro = metroOfJs0001();
        String old = metro.application.Uname;
        // Pushing unameTime far into the past marks the stored Uname as stale, so the tile click
        // must fetch a new one before opening the page.
        metro.application.unameTime = "2000-01-01";
        TestSupport.click(tile(metro, "插件测试"));
        // The page opens only after that fetch returns. peek polls without consuming the intent,
        // which the next line then takes.
        TestSupport.idleUntil("the page", () -> shadowOf(metro).peekNextStartedActivity() != null);
        String url = shadowOf(metro).getNextStartedActivity().getStringExtra("url");
        // A different Uname proves the fetch ran, and the url must carry the new value.
        assertNotEquals(old, metro.application.Uname);
        assertTrue(url, url.startsWith("http://127.0.0.1:18765/web/test.html") && url.contains(metro.application.Uname));
    }

    @Test
    public void menusReachPersonalInfoSettingsAndLogout() throws Exception {
        // A second account and region, so the personal info screen shows data different from
        // js0001's.
        UniDeskActivityNew metro = openMetro("js0003", "Metro!2024", 1, 1);
        tap(metro, "个人信息");
        PersonalInfoActivity info = next(metro, PersonalInfoActivity.class);
        assertEquals("王强", ((TextView) info.findViewById(R.id.real_name)).getText().toString());
        assertEquals("杭州市", ((TextView) info.findViewById(R.id.user_area)).getText().toString());

        // From the Metro desk, the settings menu opens SettingsActivity, not the New desk's
        // SettingsActivity2.
        tap(metro, "设置");
        SettingsActivity settings = next(metro, SettingsActivity.class);
        tap(settings, "退出登录");
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("SettingsActivity", login.getStringExtra("from"));
        // Logging out also finishes the desk behind the settings screen, not just settings itself.
        assertTrue(metro.isFinishing());
        // Clearing the saved staffId means the next start will not replay this login.
        assertNull(SystemPreference.getString(metro, "staffId"));
    }

    @Test
    public void boundOaAccountListsItsMailsAndOpensOne() throws Exception {
        UniDeskActivityNew metro = metroOfJs0001();
        TestSupport.click(tile(metro, "OA邮件"));
        // With no OA account bound yet, the tile first shows the same confirm dialog as the CRM
        // tile.
        TestSupport.click(ShadowDialog.getLatestDialog().findViewById(R.id.confirmBtn));
        AcctConfigEntranceActivity accounts = next(metro, AcctConfigEntranceActivity.class);
        // Position 2 in the account list is the OA entry.
        shadowOf((ListView) accounts.findViewById(R.id.sys_acct_list)).performItemClick(2); // OA账号
        AcctConfigEditActivity edit = next(accounts, AcctConfigEditActivity.class);
        ((EditText) edit.findViewById(R.id.sys_acct)).setText("zhangming");
        ((EditText) edit.findViewById(R.id.sys_pwd)).setText("oa123456");
        tap(edit, "保存");
        // The edit screen finishes only after the back end has stored the binding, so the wait on
        // isFinishing must come before the tile is clicked again.
        TestSupport.idleUntil("the binding", edit::isFinishing);

        // Now that the account is bound, the same tile opens the mail list without the dialog.
        TestSupport.click(tile(metro, "OA邮件"));
        MailListActivity mails = next(metro, MailListActivity.class);
        ListView list = (ListView) mails.findViewById(R.id.mail_list);
        // Mails load asynchronously, so the three rows must be present before the count text is
        // checked.
        TestSupport.idleUntil("the mails", () -> list.getAdapter().getCount() == 3);
        assertEquals("共3封邮件", ((TextView) mails.findViewById(R.id.mail_list_tips)).getText().toString());
        // the back end's JSON classes come from another class loader: read them as text
        List<?> visits = server.received("UNIDESK_ACTION_USER_VISIT_TEMPLATE_LOG");
        // Opening the mails must have logged a visit with funcId 102, which is checked by
        // searching the text of the received requests.
        assertTrue(visits.toString(), visits.toString().contains("\"funcId\":\"102\""));

        shadowOf(list).performItemClick(0);
        // Tapping the first row opens its detail screen, which shows title, sender and body.
        MailBodyActivity body = next(mails, MailBodyActivity.class);
        assertEquals("关于开展年终盘点的通知", ((TextView) body.findViewById(R.id.mail_title)).getText().toString());
        assertEquals("综合部", ((TextView) body.findViewById(R.id.mail_senter)).getText().toString());
        assertEquals("各营业厅：请于12月25日前完成年终盘点。",
                ((TextView) body.findViewById(R.id.mail_body)).getText().toString().trim());
    }

    @Test
    public void instTypeListReturnsTheChosenTypeOnTheTile() {
        // This screen needs no login because it reads everything from the new_posts and posts_cate
        // extras, so both objects are built here.
        BaseWordPosts tile = new BaseWordPosts(0, 1, 0, 0, 0, "2980B9", 0, "业务受理", "", 1161);
        tile.clickUrl = "http://127.0.0.1:18765/web/tile.html?funcId=112";
        tile.reInstType = new ArrayList<>();
        tile.reInstType.add(type("11201", "移动受理", "product=mobile", ""));
        // The second type has a null clickUrl, which is used below to show that the tile keeps its
        // own address.
        tile.reInstType.add(type("11202", "宽带受理", "product=broadband", null));
        BaseWordPosts cate = new BaseWordPosts(0, 1, 0, 0, 0, "", 0, "常用", "", 1100);
        Bundle extras = new Bundle();
        extras.putSerializable("new_posts", tile);
        extras.putSerializable("posts_cate", cate);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), InstTypeListActivity.class).putExtras(extras);
        InstTypeListActivity types = Robolectric.buildActivity(InstTypeListActivity.class, i).setup().get();
        ListView list = (ListView) types.findViewById(R.id.inst_type_list);
        // One row per ReInstType entry, so two rows.
        assertEquals(2, list.getAdapter().getCount());

        // Picking row 1 sets RESULT_CODE and returns the tile with that type's id, name and
        // service parameter copied in.
        shadowOf(list).performItemClick(1);
        assertEquals(InstTypeListActivity.RESULT_CODE, shadowOf(types).getResultCode());
        BaseWordPosts chosen = (BaseWordPosts) shadowOf(types).getResultIntent().getSerializableExtra("new_posts");
        assertEquals("宽带受理", chosen.title);
        assertEquals("11202", chosen.insttypeId);
        assertEquals("product=broadband", chosen.serviceParam);
        // a type without a click address keeps the tile's own
        assertEquals("http://127.0.0.1:18765/web/tile.html?funcId=112", chosen.clickUrl);
        // The category is returned next to the tile, with its postsId unchanged.
        assertEquals(1100, ((BaseWordPosts) shadowOf(types).getResultIntent().getSerializableExtra("posts_cate")).postsId);
    }

    /**
     * Builds an instance type with a fixed service code; only the id, name, parameter and click
     * address vary.
     */
    static ReInstType type(String id, String name, String param, String clickUrl) {
        ReInstType t = new ReInstType();
        t.insttypeId = id;
        t.insttypeName = name;
        t.serviceCode = "DESK_QRY_ACCEPT_NUM";
        t.serviceParam = param;
        t.clickUrl = clickUrl;
        return t;
    }
}
