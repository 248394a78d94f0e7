/*
 * Robolectric tests that drive the first-generation desk against the test server, with a staff
 * login made first. Each test opens the desk from its intent and waits until categories and groups
 * are laid out. It then works the desk through clicks, long-clicks, dispatched touch events,
 * dialog confirms and the edit bar. Most tests wait until the desk's pending-change collections
 * are empty, replace the activity with a fresh one, and check that the server kept the change.
 * Every controller goes into `opened`, so reopen and tearDown between them destroy each desk
 * exactly once.
 */
package com.valvalio.ec.unidesk.jt.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.AppTestRunner;
import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.TestSupport;
import com.valvalio.ec.unidesk.jt.datastore.db.DBManager;
import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;
import com.valvalio.ec.unidesk.jt.models.desktop.SysAcctInfo;
import com.valvalio.ec.unidesk.jt.ui.activity.posts.MailListActivity;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;
import com.valvalio.ec.unidesk.jt.utils.DensityUtil;
import com.valvalio.ec.unidesk.jt.web.ECWebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

/**
 * The first-generation desk. Nothing in the app starts it: it is opened from its intent after a staff login.
 */
@RunWith(AppTestRunner.class)
public class FirstDeskJobsTest {

    /**
     * Controllers in the order their desks were opened. reopen takes index 0, which is a test's
     * first desk, and tearDown destroys whatever is left.
     */
    private final ArrayList<ActivityController<UniDeskActivity>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The server must be up before the login, because loginAs is answered by it.
        TestSupport.server();
        TestSupport.loginAs("js0001", "Desk@2024", 0, 1);
    }

    /** The desk keeps one DeskWorkLogic for the process until it is destroyed, so every desk opened is closed. */
    @After
    public void tearDown() {
        // Walks each remaining desk back through pause, stop and destroy, the reverse of setup, so
        // it drops its process-wide logic.
        for (ActivityController<UniDeskActivity> c : opened) c.pause().stop().destroy();
    }

    /** Opens the desk from its intent and waits until its categories and groups are laid out. */
    UniDeskActivity openDesk() throws InterruptedException {
        // An explicit intent, because nothing else in the app would start this activity.
        ActivityController<UniDeskActivity> c = Robolectric.buildActivity(UniDeskActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UniDeskActivity.class));
        opened.add(c);
        // setup() runs create, start, resume and visible, but the tiles arrive later from server
        // answers.
        UniDeskActivity d = c.setup().get();
        // Both maps must be non-empty. Categories alone would let tests look up group layouts
        // before they exist.
        TestSupport.idleUntil("the desk", () -> d.cateLayoutMap.size() > 0 && d.mGroupLayoutMap.size() > 0);
        return d;
    }

    void reopen() {
        // Removing the controller keeps tearDown from destroying it a second time; the next
        // openDesk appends the fresh one.
        opened.remove(0).pause().stop().destroy();
    }

    static String value(View tile) {
        // The count badge of a tile; an empty string means no count is shown.
        return ((TextView) tile.findViewById(R.id.posts_value)).getText().toString();
    }

    static void waitForValue(View tile, String expected) throws InterruptedException {
        TestSupport.idleUntil("count " + expected, () -> expected.equals(value(tile)));
    }

    static BaseWordPosts posts(UniDeskActivity d, long cateId, long instId) {
        // Returns null when the category holds no tile with that id, which is how the delete tests
        // prove a tile is gone.
        for (BaseWordPosts p : d.mPostsMap.get(cateId)) if (p.postsId == instId) return p;
        return null;
    }

    /** Long-clicks a tile: the desk enters editing. */
    static void edit(UniDeskActivity d, long instId) {
        // performLongClick returns true only if a listener consumed it, so this also proves the
        // tile reacts. Tile 1121 serves throughout as any tile to start editing from.
        assertTrue(d.postsLayoutMap.get(instId).performLongClick());
        assertTrue(d.isEditing);
    }

    static void confirmDialog() {
        // The confirm dialog asked for last is the latest one shown.
        Dialog dlg = ShadowDialog.getLatestDialog();
        TestSupport.click(dlg.findViewById(R.id.confirmBtn));
    }

    /** Lets the delete animation end. */
    static void pass(long ms) {
        // Advancing the main looper clock runs every delayed post and animation frame due within
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void desktopShowsCategoriesTilesGroupsAndCounts() throws Exception {
        UniDeskActivity d = openDesk();
        ArrayList<String> cates = new ArrayList<>();
        for (BaseWordPosts c : d.mPostsCate) cates.add(c.title);
        // The order here is the server's category order, with the recommendation category first.
        assertEquals("[推荐, 常用, 办公, 公司公告]", cates.toString());
        assertTrue(d.mPostsCate.get(0).isRecommend);
        waitForValue(d.postsLayoutMap.get(1121L), "3"); // unpaid orders
        waitForValue(d.postsLayoutMap.get(1141L), "3"); // to-dos
        waitForValue(d.postsLayoutMap.get(1161L), "7"); // mobile acceptance, summed
        waitForValue(d.postsLayoutMap.get(1311L), "2"); // notices
        // Group 1210 starts with two members, 1211 and 1212, which later tests move around.
        assertEquals(2, d.mGroupListMap.get(1210L).size());
        assertEquals(4, posts(d, 1200, 1211).time);
    }

    @Test
    public void expandedGroupShowsItsMembersWithTheirCounts() throws Exception {
        UniDeskActivity d = openDesk();
        // Editing is turned on first, and a click on tile 1211, the head of group 1210, then opens
        // the expanded group.
        edit(d, 1121);
        TestSupport.click(d.postsLayoutMap.get(1211L));
        assertTrue(d.isExpansGroup);
        assertEquals(2, d.expansLayout.postsLayoutMap.size());
        waitForValue(d.expansLayout.postsLayoutMap.get(1211L), "2"); // unread messages
        waitForValue(d.expansLayout.postsLayoutMap.get(1212L), "2"); // notices
        // Back closes the expansion rather than the activity.
        d.onBackPressed();
        assertFalse(d.isExpansGroup);
    }

    @Test
    public void memberDraggedOutOfAGroupBecomesANewGroupOnTheServer() throws Exception {
        UniDeskActivity d = openDesk();
        edit(d, 1121);
        TestSupport.click(d.postsLayoutMap.get(1211L));
        View member = d.expansLayout.postsLayoutMap.get(1212L);
        // The long-click picks up member 1212 for dragging. The move and lift at y 40 sit near the
        // top of the screen, outside the expanded group, so it is dropped out.
        assertTrue(member.performLongClick());
        long t = SystemClock.uptimeMillis();
        d.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 40, 0));
        d.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 100, 40, 0));
        assertFalse(d.isExpansGroup);
        // postsGId0 holds the tile carried out. Its groupId becomes positive only once the server
        // has created the new group.
        BaseWordPosts moved = d.postsGId0;
        TestSupport.idleUntil("the new group", () -> moved.groupId > 0 && d.mGroupLayoutMap.containsKey(moved.groupId));
        // Worked count: 2 members minus the one carried out leaves 1 in group 1210, and the new
        // group heads category 1200.
        assertEquals(1, d.mGroupListMap.get(1210L).size());
        assertEquals(moved, d.mPostsMap.get(1200L).get(0));
        // Reopening before updatePostsMap drains could load the desk from a server that has not
        // stored the move yet.
        TestSupport.idleUntil("the edits to be saved", () -> !d.isEditing && d.updatePostsMap.isEmpty());

        reopen();
        UniDeskActivity again = openDesk();
        assertEquals(1, again.mGroupListMap.get(1210L).size());
        BaseWordPosts first = again.mPostsMap.get(1200L).get(0);
        // The fresh desk shows 1212 first in category 1200, under the group id the server
        // assigned.
        assertEquals(1212L, first.postsId);
        assertEquals(moved.groupId, first.groupId);
    }

    @Test
    public void deletedTileIsGoneFromTheServer() throws Exception {
        UniDeskActivity d = openDesk();
        edit(d, 1121);
        // ic_del shows only while editing; its dialog must be confirmed before the tile is
        // removed.
        TestSupport.click(d.postsLayoutMap.get(1131L).findViewById(R.id.ic_del));
        confirmDialog();
        // One second lets the delete animation finish, after which the tile is gone from category
        // 1100.
        pass(1000);
        assertTrue(posts(d, 1100, 1131) == null);
        MetroDeskJobsTest.tap(d, "确定");
        assertFalse(d.isEditing);
        // The deletion is sent on "确定", and both pending collections empty only after the server
        // answers.
        TestSupport.idleUntil("the edits to be saved", () -> d.delInsts.isEmpty() && d.updatePostsMap.isEmpty());

        reopen();
        UniDeskActivity again = openDesk();
        assertTrue(posts(again, 1100, 1131) == null);
        // Category 1100 holds 8 tiles (the template test makes it 9 by adding one), so 7 remain
        // after the delete.
        assertEquals(7, again.mPostsMap.get(1100L).size());
    }

    @Test
    public void reorderedGroupKeepsItsNewHeadOnTheServer() throws Exception {
        UniDeskActivity d = openDesk();
        edit(d, 1121);
        TestSupport.click(d.postsLayoutMap.get(1211L));
        BaseWordPosts head = d.expansLayout.groupInsData.get(0);
        BaseWordPosts second = d.expansLayout.groupInsData.get(1);
        // dropped with its middle just inside the first member, away from the edges that drag it out
        int from = d.getResources().getDisplayMetrics().heightPixels - DensityUtil.dip2px(d, 100) - 1;
        // Half the head's height, plus the gap to the second member, plus 1. Example: head at
        // 0..80 and second at 90..170 give dy = 40 + 10 + 1 = 51, so the second's middle at 130
        // lands at 79, one pixel inside the head.
        int dy = (head.endY - head.startY) / 2 + (second.startY - head.endY) + 1;
        long t = SystemClock.uptimeMillis();
        // The down event comes before the long click so the drag has a start point to measure the
        // move from.
        d.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
        assertTrue(d.expansLayout.postsLayoutMap.get(1212L).performLongClick());
        d.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 100, from - dy, 0));
        // Still expanded means the drop stayed inside the group and counted as a reorder.
        assertTrue(d.isExpansGroup);
        d.onBackPressed();
        // The group's tile on the desk now carries 1212 as its head.
        assertEquals(1212L, ((BaseWordPosts) d.mGroupLayoutMap.get(1210L).getTag()).postsId);
        MetroDeskJobsTest.tap(d, "确定");
        // updateGroupIdMapEnd turns true and the delete map empties only when the new order is
        // answered.
        TestSupport.idleUntil("the order to be saved", () -> d.updateGroupIdMapforDel.isEmpty() && d.updateGroupIdMapEnd);

        reopen();
        UniDeskActivity again = openDesk();
        assertEquals(1212L, again.mGroupListMap.get(1210L).get(0).postsId);
    }

    @Test
    public void refusedCategoryDeleteReloadsTheDesk() throws Exception {
        UniDeskActivity d = openDesk();
        edit(d, 1121);
        // Category 1300 is one the server refuses to delete.
        View locked = d.cateLayoutMap.get(1300L);
        TestSupport.click(locked.findViewById(R.id.delete));
        confirmDialog();
        pass(1000);
        // The desk removes the category locally after the animation, before asking the server.
        assertFalse(d.cateLayoutMap.containsKey(1300L));
        MetroDeskJobsTest.tap(d, "确定");
        // The refusal shows this toast and makes the desk load itself again, which brings category
        // 1300 back.
        TestSupport.idleUntil("the reload", () -> "桌面同步失败, 重新加载".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.idleUntil("the category back", () -> d.cateLayoutMap.containsKey(1300L));
    }

    @Test
    public void tileOpensItsPageWithTheDaysUname() throws Exception {
        UniDeskActivity d = openDesk();
        // Outside editing, a click opens the tile's page instead of entering edit mode.
        TestSupport.click(d.postsLayoutMap.get(1121L));
        Intent web = shadowOf(d).getNextStartedActivity();
        assertEquals(ECWebViewActivity.class.getName(), web.getComponent().getClassName());
        String url = web.getExtras().getString("url");
        // The page address comes from the test server and the tile's settings, and it must carry
        // the day's Uname of the application.
        assertTrue(url, url.startsWith("http://127.0.0.1:18765/web/tile.html?funcId=101&state=unpaid"));
        assertTrue(url, url.contains(d.application.Uname));
    }

    @Test
    public void expiredOaLoginLeavesTheDeskWorkingAndTheMailListEmpty() throws Exception {
        // The saved OA account carries a session the server no longer accepts.
        SysAcctInfo oa = new SysAcctInfo("OA账号", 1004, false, 0, "js0001");
        oa.acctName = "zhangming";
        oa.acctPwd = "oa123456";
        oa.sid = "a-login-the-server-no-longer-knows";
        DBManager.getInstance().saveSysAcctConfig(oa);
        UniDeskActivity d = openDesk();
        // The notices count still arrives, so the refused OA login does not stop the desk.
        waitForValue(d.postsLayoutMap.get(1311L), "2");
        TestSupport.click(d.postsLayoutMap.get(1131L));
        MailListActivity mails = MetroDeskJobsTest.next(d, MailListActivity.class);
        // The mail list shows a progress dialog while it asks the server; its closing marks the
        // refused answer.
        Dialog progress = ShadowDialog.getLatestDialog();
        TestSupport.idleUntil("the refused mail list", () -> !progress.isShowing());
        assertEquals(0, ((ListView) mails.findViewById(R.id.mail_list)).getAdapter().getCount());
        // The tile's count stays empty because no mail count was returned.
        assertEquals("", value(d.postsLayoutMap.get(1131L)));
    }

    static ArrayList<String> titles(UniDeskActivity d, BaseWordPosts cate) {
        ArrayList<String> l = new ArrayList<>();
        // Titles in the order the desk shows them in that category.
        for (BaseWordPosts p : d.mPostsMap.get(cate.postsId)) l.add(p.title);
        return l;
    }

    @Test
    public void deletedRecommendationIsNotRecommendedAgain() throws Exception {
        UniDeskActivity d = openDesk();
        BaseWordPosts recommend = d.mPostsCate.get(0);
        BaseWordPosts offer = d.mPostsMap.get(recommend.postsId).get(0);
        // The first recommendation, which two tests remove from the recommendation category in
        // different ways.
        assertEquals("积分兑换", offer.title);
        edit(d, 1121);
        TestSupport.click(d.postsLayoutMap.get(offer.postsId).findViewById(R.id.ic_del));
        confirmDialog();
        pass(1000);
        MetroDeskJobsTest.tap(d, "确定");
        // delRecommendInsts drains once the server has logged the deleted recommendation, so it is
        // not offered again.
        TestSupport.idleUntil("the push log", () -> d.delRecommendInsts.isEmpty());

        reopen();
        UniDeskActivity again = openDesk();
        // Only the two other recommendations come back after the reload.
        assertEquals("[知识库, 数据报表]", titles(again, again.mPostsCate.get(0)).toString());
    }

    /** The desk scrolled to a tile: the finger rests on it until the long press, carries it by (dx, dy) and lifts. */
    static void drag(UniDeskActivity d, View tile, int dx, int dy) {
        int[] at = new int[2];
        tile.getLocationInWindow(at);
        // Scrolling brings the tile's top to 150 px in the window. The location is read again
        // after the scroll has settled because it moved.
        d.scrollView.scrollBy(0, at[1] - 150);
        pass(100);
        tile.getLocationInWindow(at);
        // Center of the tile, where the finger lands.
        float x = at[0] + tile.getWidth() / 2f, y = at[1] + tile.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        d.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // 800 ms with the finger resting is longer than the long-press timeout, so the long press
        // fires before the move.
        pass(800);
        d.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        d.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** "确定" on the edit bar, then every change sent has its answer. */
    static void ok(UniDeskActivity d) throws InterruptedException {
        // A drag may have left editing on or not, so "确定" is tapped only when needed.
        if (d.isEditing) MetroDeskJobsTest.tap(d, "确定");
        // Each flag covers one kind of pending request: pushes applied, group ids updated,
        // instances updated, and the progress dialog gone.
        TestSupport.idleUntil("the edits to be saved", () -> !d.isEditing && d.applyPushPostsMap.isEmpty()
                && d.updateGroupIdMapEnd && d.updateInstInEnd && !CommonUtil.isShowingCommonProgressDialog());
    }

    static String members(UniDeskActivity d, long groupId) {
        ArrayList<Long> l = new ArrayList<>();
        // Member ids in group order, head first.
        for (BaseWordPosts p : d.mGroupListMap.get(groupId)) l.add(p.postsId);
        return l.toString();
    }

    @Test
    public void groupTilesDroppedOnGroupsJoinThemOnTheServer() throws Exception {
        UniDeskActivity d = openDesk();
        BaseWordPosts wing = posts(d, 1200, 1221), orders = posts(d, 1200, 1251);
        // The offset carries tile 1221 from its own place onto the tile of group 1250.
        drag(d, d.postsLayoutMap.get(1221L), orders.startX - wing.startX, orders.startY - wing.startY);
        assertEquals("[1221, 1251]", members(d, 1250));
        // Group 1220 held only 1221, so moving it empties that group and removes it.
        assertFalse(d.mGroupListMap.containsKey(1220L));
        // carried out of the group it just joined, it goes back to its own group
        TestSupport.click(d.postsLayoutMap.get(1251L));
        assertTrue(d.expansLayout.postsLayoutMap.get(1221L).performLongClick());
        long t = SystemClock.uptimeMillis();
        // Lifting at y 40 drops the member outside the expansion.
        d.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 40, 0));
        ok(d);
        // The member returns to a recreated group 1220 rather than a newly numbered one.
        assertEquals("[1221]", members(d, 1220));
        BaseWordPosts news = posts(d, 1200, 1211);
        drag(d, d.postsLayoutMap.get(1221L), news.startX - wing.startX, news.startY - wing.startY);
        ok(d);

        reopen();
        UniDeskActivity again = openDesk();
        // Dropped on group 1210, 1221 becomes its head and the old members follow.
        assertEquals("[1221, 1211, 1212]", members(again, 1210));
        assertEquals("[1251]", members(again, 1250));
        assertFalse(again.mGroupListMap.containsKey(1220L));
    }

    @Test
    public void categoryHeaderFoldsAndUnfoldsTheCategory() throws Exception {
        UniDeskActivity d = openDesk();
        View common = d.cateLayoutMap.get(1100L), header = common.findViewById(R.id.cate_top_layout);
        BaseWordPosts office = d.mPostsCate.get(2);
        // Sizes are taken before folding to compare against afterwards.
        int full = common.getHeight(), officeAt = office.startY;
        TestSupport.click(header);
        pass(100);
        assertEquals(header.getHeight(), common.getHeight());
        // Worked: with full 600, header 50 and office at 700, folding moves office to 700 - 600 +
        // 50 = 150.
        assertEquals(officeAt - full + header.getHeight(), office.startY);
        // Tile 1211 opens the office category, right under its header.
        assertEquals(office.startY + header.getHeight(), posts(d, 1200, 1211).startY);
        TestSupport.click(header);
        pass(100);
        assertEquals(full, common.getHeight());
        assertEquals(officeAt, office.startY);
    }

    /** The list of templates the library pops up from the bottom. */
    static ListView templates() throws InterruptedException {
        // Both checks are needed because the dialog can exist before its content root holds the
        // ListView.
        TestSupport.idleUntil("the templates", () -> ShadowDialog.getLatestDialog().findViewById(android.R.id.content) != null
                && ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0) instanceof ListView);
        return (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void templateFromTheLibraryBecomesATileOnTheServer() throws Exception {
        UniDeskActivity d = openDesk();
        edit(d, 1121);
        TestSupport.click(d.cateLayoutMap.get(1100L).findViewById(R.id.img_post_add));
        ListView types = d.findViewById(R.id.cate_template_list);
        // The template types load from the server; there are three.
        TestSupport.idleUntil("the template types", () -> types.getAdapter().getCount() == 3);
        TestSupport.click(d.findViewById(R.id.search_layout));
        ((EditText) d.findViewById(R.id.key_edit)).setText("受理");
        TestSupport.click(d.findViewById(R.id.search2_layout));
        ListView found = templates();
        // The keyword search finds two templates, and the dialog is dismissed before browsing by
        // type.
        assertEquals(2, found.getAdapter().getCount());
        ShadowDialog.getLatestDialog().dismiss();

        types.performItemClick(null, 0, 0); // 营销服务
        ListView offers = templates();
        // Item 5 of the first type's list is the same template that heads the recommendations.
        assertEquals("积分兑换", offers.getAdapter().getItem(5));
        offers.performItemClick(null, 5, 5);
        // The chosen template is added as the first tile of category 1100, and the template list
        // closes.
        TestSupport.idleUntil("the new tile", () -> "积分兑换".equals(d.mPostsMap.get(1100L).get(0).title));
        assertFalse(d.isShowTempList);
        ok(d);

        reopen();
        UniDeskActivity again = openDesk();
        assertEquals("积分兑换", again.mPostsMap.get(1100L).get(0).title);
        // 8 original tiles plus the added one.
        assertEquals(9, again.mPostsMap.get(1100L).size());
    }

    @Test
    public void addedCategoryIsKeptByTheServer() throws Exception {
        UniDeskActivity d = openDesk();
        edit(d, 1121);
        TestSupport.click(d.findViewById(R.id.add_img));
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.edit_cate_name)).setText("营销");
        TestSupport.click(name.findViewById(R.id.confirmBtn));
        // The category counts as added once the four categories become five.
        TestSupport.idleUntil("the new category", () -> d.mPostsCate.size() == 5);
        ok(d);

        reopen();
        UniDeskActivity again = openDesk();
        ArrayList<String> cates = new ArrayList<>();
        for (BaseWordPosts c : again.mPostsCate) cates.add(c.title);
        // The server keeps the new category last.
        assertEquals("[推荐, 常用, 办公, 公司公告, 营销]", cates.toString());
    }

    @Test
    public void recommendationDraggedIntoACategoryIsAppliedOnTheServer() throws Exception {
        UniDeskActivity d = openDesk();
        BaseWordPosts recommend = d.mPostsCate.get(0);
        BaseWordPosts offer = d.mPostsMap.get(recommend.postsId).get(0), first = posts(d, 1100, 1111);
        // The offset carries the recommendation onto tile 1111, the first tile of category 1100.
        drag(d, d.postsLayoutMap.get(offer.postsId), first.startX - offer.startX, first.startY - offer.startY);
        assertEquals(offer, d.mPostsMap.get(1100L).get(0));
        // The recommendation waits in applyPushPostsMap until the server applies it; ok waits
        // until the map is empty.
        assertTrue(d.applyPushPostsMap.containsKey(offer.postsId));
        ok(d);

        reopen();
        UniDeskActivity again = openDesk();
        // Applied into a category, it leaves the recommendation category just as a deleted one
        // does.
        assertEquals("[知识库, 数据报表]", titles(again, again.mPostsCate.get(0)).toString());
        assertEquals("积分兑换", again.mPostsMap.get(1100L).get(0).title);
    }
}
