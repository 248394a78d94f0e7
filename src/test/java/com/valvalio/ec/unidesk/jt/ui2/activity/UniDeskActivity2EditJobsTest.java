/*
 * Robolectric tests that edit the tile desk UniDeskActivity2 and its category editor,
 * EditPostsCategoryActivity, then reopen the desk to check which changes the back end kept. Each
 * test reaches a category's page with page(), finds tiles by the BaseWordPosts tag each view
 * carries, and touches them by sending MotionEvents to the activity through longPress,
 * moveAndLift, drag and tapAt. After each step it waits with TestSupport.idleUntil on the
 * activity's own state: request counters, end flags, pending maps and the progress dialog. ok()
 * and done() end an edit session only when its requests have their answers, so a reopened desk
 * shows what was saved. gateway() posts a change to the back end as another client would, before
 * the desk is opened.
 */
package com.valvalio.ec.unidesk.jt.ui2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valvalio.ec.unidesk.jt.AppTestRunner;
import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.TestSupport;
import com.valvalio.ec.unidesk.jt.models.BaseWordPosts;
import com.valvalio.ec.unidesk.jt.ui2.widget.ExpansGroupLayout2;
import com.valvalio.ec.unidesk.jt.ui2.widget.GrpViewGroup2;
import com.valvalio.ec.unidesk.jt.ui2.widget.PageView;
import com.valvalio.ec.unidesk.jt.ui2.widget.PageViewGroup;
import com.valvalio.ec.unidesk.jt.utils.CommonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Editing the tile desk UniDeskActivity2: edit mode, drags, the bottom menu, groups, the template library and
 * the category editor. Each test logs in, starts the desk with the intent the login hands its desk (nothing in
 * the app starts UniDeskActivity2), edits as a user does (drags are MotionEvents sent to the activity, which
 * hands them to DragLogic2) and opens the desk again to see what the stand-in back end kept.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class UniDeskActivity2EditJobsTest {

    /**
     * Runs before every test; TestSupport.server() is called first because openDesk and gateway
     * both need the back end to answer.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.server();
    }

    // ------------------------------------------------------------------ edit mode

    @Test
    public void longPressShowsDeleteMarksAndADragReordersThePage() throws Exception {
        // Each openDesk call logs in again and builds a new activity, so later reopenings read
        // only what the back end holds and keep nothing from this instance.
        UniDeskActivity2 desk = openDesk("js0001", "Desk@2024", 0, 1);
        PageViewGroup common = page(desk, "常用");
        // The tags are read before the drag: startX and startY are where each tile was laid out.
        // Moving by their difference carries the finger from OA邮件's centre onto CRM's centre; for
        // example, OA at (120, 0) and CRM at (0, 240) give a move of (-120, 240).
        BaseWordPosts oa = tag(common, "OA邮件"), crm = tag(common, "移动CRM");
        // the finger rests on OA邮件, then carries it onto the place of 移动CRM
        float[] at = longPress(desk, tile(common, "OA邮件"));
        // The long press alone enters edit mode: the edit bar appears and every tile shows its ✕,
        // not only the one pressed.
        assertEquals(View.VISIBLE, desk.findViewById(R.id.top_edit_layout).getVisibility());
        assertEquals(View.VISIBLE, tile(common, "扫一扫").findViewById(R.id.ic_del).getVisibility());
        moveAndLift(desk, at, crm.startX - oa.startX, crm.startY - oa.startY);
        // Titles are read in model index order. OA邮件 moves from index 2 to the last place, and
        // each tile after its old place moves up by one.
        List<String> order = List.of("营销活动", "待支付订单", "待办事宜", "扫一扫", "移动受理", "插件测试", "移动CRM", "OA邮件");
        assertEquals(order, titles(common));

        // ok() waits for the sent edit. The ✕ marks then go away, and the reopened desk shows the
        // same order, so the reorder was stored and not only drawn.
        ok(desk);
        assertEquals(View.GONE, tile(common, "扫一扫").findViewById(R.id.ic_del).getVisibility());
        assertEquals(order, titles(page(openDesk("js0001", "Desk@2024", 0, 1), "常用")));
    }

    @Test
    public void aLockedCategoryCannotBeEdited() throws Exception {
        // 公司公告 is a category that cannot be edited. Both entrances to edit mode are tried on it,
        // the right menu and a long press, and both must leave the edit bar hidden.
        UniDeskActivity2 desk = openDesk("js0001", "Desk@2024", 0, 1);
        PageViewGroup notices = page(desk, "公司公告");
        editFromRightMenu(desk);
        assertEquals("亲，这个分类不能被编辑哦~", ShadowToast.getTextOfLatestToast());
        longPress(desk, tile(notices, "通知公告"));
        // This ACTION_UP ends the pressed gesture; it uses a fresh down time, and (10, 10) lies
        // away from any tile.
        desk.dispatchTouchEvent(ev(SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10));
        assertEquals(View.GONE, desk.findViewById(R.id.top_edit_layout).getVisibility());

        // editing another category leaves the locked one without marks, and a tap there selects nothing
        page(desk, "常用");
        // With 常用 selected, edit mode does start. The page of 公司公告 is fetched again here, because
        // page() switched tabs and the check must read the current view of that page.
        editFromRightMenu(desk);
        assertEquals(View.VISIBLE, desk.findViewById(R.id.top_edit_layout).getVisibility());
        assertEquals(View.GONE, tile(page(desk, "公司公告"), "通知公告").findViewById(R.id.ic_del).getVisibility());
        // The notices view was taken before the switch. Tapping it must leave
        // batchChoosePostsViewMap empty, so a tile of a category that cannot be edited never joins
        // the selection.
        TestSupport.click(tile(notices, "通知公告"));
        assertTrue(desk.batchChoosePostsViewMap.isEmpty());
    }

    @Test
    public void theCrossAsksBeforeItDeletesATile() throws Exception {
        UniDeskActivity2 desk = openDesk("js0001", "Desk@2024", 0, 1);
        PageViewGroup common = page(desk, "常用");
        editFromRightMenu(desk);
        // In edit mode a tile's ✕ opens a confirm dialog and deletes nothing yet; the dialog is
        // read through ShadowDialog.getLatestDialog().
        TestSupport.click(tile(common, "OA邮件").findViewById(R.id.ic_del));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("确定删除该磁贴吗？", ((TextView) ask.findViewById(R.id.tip)).getText().toString());
        TestSupport.click(ask.findViewById(R.id.cancelBtn));
        // Frames are drawn after the cancel, so an animation started by mistake would have
        // finished and removed the tile before the check.
        frames(desk);
        assertNotNull(find(common, "OA邮件"));

        TestSupport.click(tile(common, "OA邮件").findViewById(R.id.ic_del));
        TestSupport.click(ShadowDialog.getLatestDialog().findViewById(R.id.confirmBtn));
        // This time the delete is confirmed. Frames let the animation end; until it does, the tile
        // may still be a child of the page.
        frames(desk); // the tile shrinks away
        assertNull(find(common, "OA邮件"));
        assertEquals("待支付订单", titles(common).get(1));
        ok(desk);

        PageViewGroup again = page(openDesk("js0001", "Desk@2024", 0, 1), "常用");
        assertNull(find(again, "OA邮件"));
        // The category had eight tiles before this delete and keeps seven after reopening.
        assertEquals(7, again.getChildCount());
    }

    @Test
    public void selectedTilesMoveToAnotherCategoryFromTheBottomMenu() throws Exception {
        UniDeskActivity2 desk = openDesk("js0001", "Desk@2024", 0, 1);
        PageViewGroup common = page(desk, "常用");
        editFromRightMenu(desk);
        // In edit mode a tap selects a tile and does not open it. The first selection brings up
        // mBottomMenuView, and each selected tile gets the rect_green background, checked through
        // the drawable's source resource id.
        TestSupport.click(tile(common, "待支付订单"));
        TestSupport.click(tile(common, "插件测试"));
        assertEquals(View.VISIBLE, desk.mBottomMenuView.getVisibility());
        assertEquals(R.drawable.rect_green, shadowOf(tile(common, "插件测试").getBackground()).getCreatedFromResId());

        // The move dialog lists target categories in categoryGridView. Position 0 is picked by
        // performItemClick, with no view, and then confirmed.
        TestSupport.click(desk.findViewById(R.id.moveLayout));
        GridView targets = desk.findViewById(R.id.categoryGridView);
        assertEquals("办公", ((BaseWordPosts) targets.getAdapter().getItem(0)).title);
        targets.performItemClick(null, 0, 0);
        TestSupport.click(desk.findViewById(R.id.moveConfirmButton));
        frames(desk);
        // After the move the bottom menu is hidden and the moved tiles have left 常用 at once,
        // before any reload.
        assertEquals(View.GONE, desk.mBottomMenuView.getVisibility());
        assertNull(find(common, "待支付订单"));
        ok(desk);

        UniDeskActivity2 again = openDesk("js0001", "Desk@2024", 0, 1);
        assertNull(find(page(again, "常用"), "插件测试"));
        // The moved tiles come first in 办公, ahead of the tiles that were already there. Only the
        // first three titles are compared, so later tiles may be in any order.
        assertEquals(List.of("插件测试", "待支付订单", "消息中心"), titles(page(again, "办公")).subList(0, 3));
    }

    @Test
    public void selectedTilesAreDeletedFromTheBottomMenu() throws Exception {
        UniDeskActivity2 desk = openDesk("js0001", "Desk@2024", 0, 1);
        PageViewGroup common = page(desk, "常用");
        editFromRightMenu(desk);
        TestSupport.click(tile(common, "扫一扫"));
        TestSupport.click(tile(common, "移动CRM"));
        // deleteLayout deletes every selected tile at once and asks no question, unlike the single
        // tile's ✕.
        TestSupport.click(desk.findViewById(R.id.deleteLayout));
        frames(desk);
        assertEquals(View.GONE, desk.mBottomMenuView.getVisibility());
        assertNull(find(common, "扫一扫"));
        assertNull(find(common, "移动CRM"));
        ok(desk);

        // The other six tiles keep their relative order after the two deletes.
        assertEquals(List.of("营销活动", "待支付订单", "OA邮件", "待办事宜", "移动受理", "插件测试"),
                titles(page(openDesk("js0001", "Desk@2024", 0, 1), "常用")));
    }

    @Test
    public void aWholeGroupSelectedInItsOverlayIsDeletedOnceAndTheMenuCloses() throws Exception {
        UniDeskActivity2 desk = openDesk("js0001", "Desk@2024", 0, 1);
        PageViewGroup office = page(desk, "办公");
        // rest keeps every title after index 0. The first tile of 办公 is the group 消息中心 (group id
        // 1210), which this test removes.
        List<String> rest = titles(office).subList(1, office.getChildCount());
        editFromRightMenu(desk);
        // In edit mode, a tap on the group tile opens the overlay desk.expansLayout. Its member
        // views are keyed in postsLayoutMap by 1211 and 1212, and each tap there selects one
        // member.
        TestSupport.click(tile(office, "消息中心"));
        TestSupport.click(desk.expansLayout.postsLayoutMap.get(1211L));
        TestSupport.click(desk.expansLayout.postsLayoutMap.get(1212L));
        tapAt(desk, desk.screenWidth / 2f, 30); // closes the group
        // With both members selected, the whole group is deleted. The group tile must go once and
        // no other tile may be lost, so the page is left with exactly rest.
        TestSupport.click(desk.findViewById(R.id.deleteLayout));
        frames(desk);
        assertEquals(View.GONE, desk.mBottomMenuView.getVisibility());
        assertEquals(rest, titles(office));
        ok(desk);

        assertEquals(rest, titles(page(openDesk("js0001", "Desk@2024", 0, 1), "办公")));
    }

    @Test
    public void membersTakenOutOfAGroupAllMoveToTheChosenCategory() throws Exception {
        // elsewhere, 翼桶金 joined the group 消息中心
        gateway("DESKCFG_ACTION_DELETE_AND_UPDATE", "arrInstForUpdate", "[{\"instId\":1221,\"groupId\":1210,\"sortNum\":2}]");
        // The gateway call above has already put 翼桶金 (1221) into group 1210 as its third member,
        // so the desk opens with a group of three.
        UniDeskActivity2 desk = openDesk("js0001", "Desk@2024", 0, 1);
        editFromRightMenu(desk);
        TestSupport.click(tile(page(desk, "办公"), "消息中心"));
        // Two of the three members are selected inside the overlay before it is closed. The bottom
        // menu's move then acts on both of them.
        TestSupport.click(desk.expansLayout.postsLayoutMap.get(1211L));
        TestSupport.click(desk.expansLayout.postsLayoutMap.get(1221L));
        tapAt(desk, desk.screenWidth / 2f, 30);
        TestSupport.click(desk.findViewById(R.id.moveLayout));
        GridView targets = desk.findViewById(R.id.categoryGridView);
        // From 办公 the first target category is 常用. Both members must land there, and only 通知公告 may
        // stay in group 1210.
        assertEquals("常用", ((BaseWordPosts) targets.getAdapter().getItem(0)).title);
        targets.performItemClick(null, 0, 0);
        TestSupport.click(desk.findViewById(R.id.moveConfirmButton));
        frames(desk);
        ok(desk);

        UniDeskActivity2 again = openDesk("js0001", "Desk@2024", 0, 1);
        assertEquals(List.of("通知公告"), members(again, 1210L));
        assertTrue(titles(page(again, "常用")).containsAll(List.of("消息中心", "翼桶金")));
    }

    @Test
    public void okAppliesAMovedRecommendationAndLogsADeletedOne() throws Exception {
        UniDeskActivity2 desk = openDesk("js0001", "Desk@2024", 0, 1);
        PageViewGroup push = page(desk, "推荐");
        editFromRightMenu(desk);
        // On the 推荐 page, one recommendation is deleted through its ✕ and another is moved to 常用.
        // Both changes are held until ok().
        TestSupport.click(tile(push, "知识库").findViewById(R.id.ic_del));
        TestSupport.click(ShadowDialog.getLatestDialog().findViewById(R.id.confirmBtn));
        frames(desk);
        TestSupport.click(tile(push, "积分兑换"));
        TestSupport.click(desk.findViewById(R.id.moveLayout));
        GridView targets = desk.findViewById(R.id.categoryGridView);
        assertEquals("常用", ((BaseWordPosts) targets.getAdapter().getItem(0)).title);
        targets.performItemClick(null, 0, 0);
        TestSupport.click(desk.findViewById(R.id.moveConfirmButton));
        ok(desk);
        // After ok, the deleted recommendation and the applied one are sent separately. The test
        // waits until delRecommendInsts and applyPushPostsMap are both drained.
        TestSupport.idleUntil("the push log", () -> desk.delRecommendInsts.isEmpty() && desk.applyPushPostsMap.isEmpty());

        UniDeskActivity2 again = openDesk("js0001", "Desk@2024", 0, 1);
        // Of 推荐's three tiles only 数据报表 remains, and the moved 积分兑换 now leads 常用.
        assertEquals(List.of("数据报表"), titles(page(again, "推荐")));
        assertEquals("积分兑换", titles(page(again, "常用")).get(0));
    }

    @Test
    public void cancelPutsThePageBackAsTheBackEndHasIt() throws Exception {
        UniDeskActivity2 desk = openDesk("js0001", "Desk@2024", 0, 1);
        PageViewGroup common = page(desk, "常用");
        List<String> before = titles(common);
        BaseWordPosts scan = tag(common, "扫一扫"), first = tag(common, "待支付订单");
        // Dragging 扫一扫 onto the place of 待支付订单 moves it to index 1. Edit mode starts from the long
        // press inside drag.
        drag(desk, tile(common, "扫一扫"), first.startX - scan.startX, first.startY - scan.startY);
        assertEquals("扫一扫", titles(common).get(1));

        // The edit bar's first child is 取消; ok() presses the last child, 确定.
        TestSupport.click(((ViewGroup) desk.findViewById(R.id.top_edit_layout)).getChildAt(0)); // 取消
        // Cancel reloads the desk. The wait needs initReqCount back to 0 and a new PageViewGroup
        // for 常用, so the check cannot read the dragged page left over from before.
        TestSupport.idleUntil("the page again", () -> desk.initReqCount == 0 && page(desk, "常用") != null
                && page(desk, "常用") != common);
        assertEquals(View.GONE, desk.findViewById(R.id.top_edit_layout).getVisibility());
        // Both the reloaded desk and a fresh login show the order from before the drag, so nothing
        // from the drag reached the back end.
        assertEquals(before, titles(page(desk, "常用")));
        assertEquals(before, titles(page(openDesk("js0001", "Desk@2024", 0, 1), "常用")));
    }

    // ------------------------------------------------------------------ groups

    @Test
    public void droppingAGroupTileOnAnotherGrowsThatGroup() throws Exception {
        UniDeskActivity2 desk = openDesk("js0001", "Desk@2024", 0, 1);
        PageViewGroup office = page(desk, "办公");
        BaseWordPosts from = tag(office, "翼桶金"), to = tag(office, "消息中心");
        // Dropping 翼桶金 onto the group 消息中心 makes it a member. mGroupListMap for 1210 grows from 2
        // to 3, and the page loses one tile.
        drag(desk, tile(office, "翼桶金"), to.startX - from.startX, to.startY - from.startY);
        assertEquals(3, desk.mGroupListMap.get(1210L).size());
        assertEquals(List.of("消息中心", "手机开店", "工作助手", "我的工单"), titles(office));
        ok(desk);

        UniDeskActivity2 again = openDesk("js0001", "Desk@2024", 0, 1);
        // The dropped tile becomes the group's first member, by postsIndex, ahead of the two it
        // had. 办公 goes from five tiles to four.
        assertEquals(List.of("翼桶金", "消息中心", "通知公告"), members(again, 1210L));
        assertEquals(4, page(again, "办公").getChildCount());
    }

    @Test
    public void aGroupTakesAtMostFourTiles() throws Exception {
        // elsewhere, 翼桶金 and 我的工单 joined the group 消息中心, and a second 移动受理 was added as a group tile
        gateway("DESKCFG_ACTION_DELETE_AND_UPDATE", "arrInstForUpdate",
                "[{\"instId\":1221,\"groupId\":1210,\"sortNum\":2},{\"instId\":1251,\"groupId\":1210,\"sortNum\":3}]");
        // DESKCFG_ACTION_ADD_GROUP_INST adds one more tile of funcId 112. With the two members
        // added above, group 1210 already holds four members when the desk opens.
        gateway("DESKCFG_ACTION_ADD_GROUP_INST", "inst", "{\"funcId\":112,\"insttypeId\":\"11201\",\"showSize\":\"44\"}");
        UniDeskActivity2 desk = openDesk("js0001", "Desk@2024", 0, 1);
        PageViewGroup office = page(desk, "办公");
        assertEquals(4, desk.mGroupListMap.get(1210L).size());
        BaseWordPosts from = tag(office, "移动受理"), to = tag(office, "消息中心");
        drag(desk, tile(office, "移动受理"), to.startX - from.startX, to.startY - from.startY);
        // A fifth member is refused with a toast. The group stays at four, and the dragged tile is
        // shown again on the page.
        assertEquals("已达到分组的上限", ShadowToast.getTextOfLatestToast());
        assertEquals(4, desk.mGroupListMap.get(1210L).size());
        assertEquals(View.VISIBLE, tile(office, "移动受理").getVisibility());
    }

    @Test
    public void theGroupOverlayReordersItsMembers() throws Exception {
        UniDeskActivity2 desk = openDesk("js0001", "Desk@2024", 0, 1);
        PageViewGroup office = page(desk, "办公");
        editFromRightMenu(desk);
        TestSupport.click(tile(office, "消息中心"));
        ExpansGroupLayout2 overlay = desk.expansLayout;
        View first = overlay.postsLayoutMap.get(1211L);
        BaseWordPosts a = (BaseWordPosts) first.getTag(), b = (BaseWordPosts) overlay.postsLayoutMap.get(1212L).getTag();
        // Only the vertical offset between the two members is used, so the first member is dropped
        // on the second's place and its postsIndex becomes 1.
        drag(desk, first, 0, b.startY - a.startY);
        assertEquals(1, a.postsIndex);
        tapAt(desk, desk.screenWidth / 2f, 30); // a tap by the top edge closes the group
        assertFalse(desk.isExpansGroup);
        // members() sorts by postsIndex, so after the swap 通知公告 comes first. It is read from the
        // model after the overlay has closed.
        assertEquals(List.of("通知公告", "消息中心"), members(desk, 1210L));
        ok(desk);

        assertEquals(List.of("通知公告", "消息中心"), members(openDesk("js0001", "Desk@2024", 0, 1), 1210L));
    }

    @Test
    public void aMemberDraggedOutOfTheOverlayBecomesATileOfTheCategory() throws Exception {
        UniDeskActivity2 desk = openDesk("js0001", "Desk@2024", 0, 1);
        PageViewGroup office = page(desk, "办公");
        editFromRightMenu(desk);
        TestSupport.click(tile(office, "消息中心"));
        // Dragging a member out of the overlay closes the overlay at once. The member is then
        // turned into a tile of 办公 through a request of its own.
        drag(desk, desk.expansLayout.postsLayoutMap.get(1212L), 0, 150); // past the bottom edge
        assertFalse(desk.isExpansGroup);
        TestSupport.idleUntil("its own group", () -> find(page(desk, "办公"), "通知公告") != null
                && desk.postsGId0.groupId > 0 && editSent(desk));
        assertEquals(List.of("消息中心"), members(desk, 1210L));

        UniDeskActivity2 again = openDesk("js0001", "Desk@2024", 0, 1);
        // The taken-out tile comes first in 办公, ahead of the group it left.
        assertEquals(List.of("通知公告", "消息中心", "翼桶金"), titles(page(again, "办公")).subList(0, 3));
        assertEquals(List.of("消息中心"), members(again, 1210L));
    }

    // ------------------------------------------------------------------ template library

    @Test
    public void theLibraryShowsTypesAndADraggedTemplateAddsItsTile() throws Exception {
        // This account (province 1) has the category 我的应用, which holds three tiles at the start.
        UniDeskActivity2 desk = openDesk("js0003", "Metro!2024", 1, 1);
        PageViewGroup apps = page(desk, "我的应用");
        ListView types = openLibrary(desk);
        // Each row of the type list shows a type name and a count. The first type, 营销服务, reports 6
        // templates.
        assertEquals("营销服务", ((TextView) types.getChildAt(0).findViewById(R.id.template_type_name)).getText().toString());
        assertEquals("6", ((TextView) types.getChildAt(0).findViewById(R.id.template_size)).getText().toString());
        types.performItemClick(types.getChildAt(0), 0, 0);
        // A click on a type loads its templates into mTemplateMap, keyed by funcId. The wait is
        // for exactly the six that the row counted.
        TestSupport.idleUntil("the templates", () -> desk.mTemplateMap.size() == 6);
        frames(desk); // the pages are laid out once the pager has its height
        // mTemplateList keeps the back end's order. The sixth template still has screenIndex 0, so
        // all six fit on the first page of the library.
        assertEquals(List.of(101, 104, 109, 112, 113, 114), funcIds(desk));
        assertEquals(0, desk.mTemplateList.get(5).screenIndex);

        // Dragging a template 100 px down, out of the library, closes the library. A tile is then
        // created for it on the current page.
        drag(desk, desk.mTemplateMap.get(104), 0, 100);
        assertFalse(desk.isShowTempList);
        // The new tile 手机开店 takes index 0, and the three tiles that were there move up by one.
        TestSupport.idleUntil("the new tile", () -> find(page(desk, "我的应用"), "手机开店") != null && editSent(desk));
        assertEquals(List.of("手机开店", "待支付订单", "扫一扫", "插件测试"), titles(apps));
        assertEquals(List.of("手机开店", "待支付订单", "扫一扫", "插件测试"),
                titles(page(openDesk("js0003", "Metro!2024", 1, 1), "我的应用")));
    }

    @Test
    public void theLibrarySearchesTemplatesByWord() throws Exception {
        UniDeskActivity2 desk = openDesk("js0003", "Metro!2024", 1, 1);
        page(desk, "我的应用");
        openLibrary(desk);
        TestSupport.click(desk.findViewById(R.id.search_layout));
        ((EditText) desk.findViewById(R.id.key_edit)).setText("受理");
        // The search word 受理 is sent with search2_layout. Only templates 101 and 112 match, in
        // that order.
        TestSupport.click(desk.findViewById(R.id.search2_layout));
        TestSupport.idleUntil("the found templates", () -> desk.mTemplateMap.size() > 0);
        frames(desk);
        assertEquals(List.of(101, 112), funcIds(desk));
    }

    @Test
    public void aTemplateOfSeveralInstanceTypesIsAddedAfterOneIsPicked() throws Exception {
        UniDeskActivity2 desk = openDesk("js0003", "Metro!2024", 1, 1);
        page(desk, "我的应用");
        ListView types = openLibrary(desk);
        types.performItemClick(types.getChildAt(0), 0, 0);
        TestSupport.idleUntil("the templates", () -> desk.mTemplateMap.size() == 6);
        frames(desk);
        // Template 112 has more than one instance type, so dropping it adds nothing at once: the
        // desk first starts InstTypeListActivity2 for a result.
        drag(desk, desk.mTemplateMap.get(112), 0, 100);

        // getNextStartedActivityForResult takes that request. Its intent is used both to build the
        // picker and, later, to hand the picker's result back to the desk.
        ShadowActivity.IntentForResult pick = shadowOf(desk).getNextStartedActivityForResult();
        assertEquals(InstTypeListActivity2.class.getName(), pick.intent.getComponent().getClassName());
        InstTypeListActivity2 list = Robolectric.buildActivity(InstTypeListActivity2.class, pick.intent).setup().get();
        ListView kinds = list.findViewById(R.id.inst_type_list);
        assertEquals(2, kinds.getAdapter().getCount());
        kinds.performItemClick(null, 1, 1); // 宽带受理
        // Picking an item finishes the picker. Its result code and intent are read from the shadow
        // and given to the desk as if the picker had returned.
        assertTrue(list.isFinishing());
        shadowOf(desk).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        TestSupport.idleUntil("the new tile", () -> find(page(desk, "我的应用"), "宽带受理") != null && editSent(desk));

        UniDeskActivity2 again = openDesk("js0003", "Metro!2024", 1, 1);
        BaseWordPosts added = tag(page(again, "我的应用"), "宽带受理");
        // The added tile carries the picked instance type's insttypeId and serviceParam, read back
        // after reopening the desk.
        assertEquals("11202", added.insttypeId);
        assertEquals("product=broadband", added.serviceParam);
    }

    @Test
    public void aTemplateThatMayNotRepeatIsRefusedWhenOnTheDesk() throws Exception {
        UniDeskActivity2 desk = openDesk("js0003", "Metro!2024", 1, 1);
        PageViewGroup apps = page(desk, "我的应用");
        ListView types = openLibrary(desk);
        types.performItemClick(types.getChildAt(0), 0, 0);
        TestSupport.idleUntil("the templates", () -> desk.mTemplateMap.size() == 6);
        frames(desk);
        // Only a long press is needed here: the check that a tile may not repeat runs before any
        // drag. The library stays open and the page keeps its three tiles.
        longPress(desk, desk.mTemplateMap.get(101)); // 订单查询 is on the desk as 待支付订单
        assertEquals("该磁贴不允许重复添加", ShadowToast.getTextOfLatestToast());
        assertTrue(desk.isShowTempList);
        assertEquals(3, apps.getChildCount());
    }

    // ------------------------------------------------------------------ categories

    @Test
    public void categoriesAreAddedAndDeletedAndTheDeskShowsThem() throws Exception {
        UniDeskActivity2 desk = openDesk("js0001", "Desk@2024", 0, 1);
        EditPostsCategoryActivity edit = openCategories(desk);
        // cate_llayout holds one view for each category, each tagged with its BaseWordPosts;
        // cell() searches it by title.
        ViewGroup cells = edit.findViewById(R.id.cate_llayout);
        TestSupport.click(edit.findViewById(R.id.img_post_add));
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.edit_cate_name)).setText("营销");
        // After confirming the name dialog, the new category appears as a cell once its request
        // has been answered.
        TestSupport.click(name.findViewById(R.id.confirmBtn));
        TestSupport.idleUntil("the new category", () -> cell(cells, "营销") != null);

        // a long press shows the marks; the ✕ asks, then moves the category to the deleted grid
        longPress(edit, cell(cells, "常用"));
        // Lifting the finger ends the gesture, while the cells keep their ✕ marks so that one can
        // be clicked.
        edit.dispatchTouchEvent(ev(SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10));
        TestSupport.click(cell(cells, "常用").findViewById(R.id.ic_del));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("确定删除该分类吗？", ((TextView) ask.findViewById(R.id.tip)).getText().toString());
        TestSupport.click(ask.findViewById(R.id.confirmBtn));
        GridView deleted = edit.findViewById(R.id.gridview);
        assertNull(cell(cells, "常用"));
        // A confirmed category delete moves the category into the deleted grid, appended after
        // 数据报表, which the grid held already.
        assertEquals(List.of("数据报表", "常用"), deletedTitles(deleted));
        done(edit);

        back(desk, edit);
        // The tabs before were 推荐, 常用, 办公 and 公司公告. Deleting 常用 and adding 营销 at the end gives the
        // new list, on the reloaded desk and on a fresh login.
        assertEquals(List.of("推荐", "办公", "公司公告", "营销"), tabTitles(desk));
        assertEquals(List.of("推荐", "办公", "公司公告", "营销"), tabTitles(openDesk("js0001", "Desk@2024", 0, 1)));
    }

    @Test
    public void categoriesAreReorderedAndRestoredAndTheDeskKeepsItsTab() throws Exception {
        UniDeskActivity2 desk = openDesk("js0001", "Desk@2024", 0, 1);
        // The desk is put on 办公, at tab index 2, before the editor opens, so the test can check
        // that the selected tab survives the reorder.
        page(desk, "办公");
        EditPostsCategoryActivity edit = openCategories(desk);
        ViewGroup cells = edit.findViewById(R.id.cate_llayout);
        GridView deleted = edit.findViewById(R.id.gridview);
        // A click in the deleted grid restores that category to the cells. Position 0 is 数据报表, the
        // only deleted category at the start.
        deleted.performItemClick(null, 0, 0); // 数据报表 comes back
        TestSupport.idleUntil("the restored category", () -> cell(cells, "数据报表") != null);
        assertEquals(List.of(), deletedTitles(deleted));

        BaseWordPosts office = (BaseWordPosts) cell(cells, "办公").getTag(), common = (BaseWordPosts) cell(cells, "常用").getTag();
        // Dropping 办公 onto 常用's place swaps their index fields, 2 and 1, and the restored 数据报表 is
        // last.
        drag(edit, cell(cells, "办公"), common.startX - office.startX, common.startY - office.startY);
        assertEquals(1, office.index);
        assertEquals(2, common.index);
        done(edit);

        back(desk, edit);
        assertEquals(List.of("推荐", "办公", "常用", "公司公告", "数据报表"), tabTitles(desk));
        // 办公 has moved from index 2 to 1, and the pager follows it to 1 instead of keeping
        // position 2.
        assertEquals(1, desk.mPager.getCurrentItem()); // still on 办公
        assertEquals(List.of("推荐", "办公", "常用", "公司公告", "数据报表"), tabTitles(openDesk("js0001", "Desk@2024", 0, 1)));
    }

    @Test
    public void aCategoryRestoredAfterDoneStaysWhenDoneIsPressedAgain() throws Exception {
        UniDeskActivity2 desk = openDesk("js0001", "Desk@2024", 0, 1);
        EditPostsCategoryActivity edit = openCategories(desk);
        ViewGroup cells = edit.findViewById(R.id.cate_llayout);
        // The first done sends the delete of 办公. The restore after it must then be sent by the
        // second done and must not be undone by the earlier delete.
        deleteCategory(edit, cells, "办公");
        done(edit);

        GridView deleted = edit.findViewById(R.id.gridview);
        // The position is looked up by title, since the deleted grid may also hold 数据报表.
        deleted.performItemClick(null, deletedTitles(deleted).indexOf("办公"), 0);
        TestSupport.idleUntil("the restored category", () -> cell(cells, "办公") != null && !CommonUtil.isShowingCommonProgressDialog());
        done(edit);

        assertTrue(tabTitles(openDesk("js0001", "Desk@2024", 0, 1)).contains("办公"));
    }

    @Test
    public void aDeleteTheBackEndRefusedIsSentAgainWithTheNextDone() throws Exception {
        UniDeskActivity2 desk = openDesk("js0001", "Desk@2024", 0, 1);
        EditPostsCategoryActivity edit = openCategories(desk);
        ViewGroup cells = edit.findViewById(R.id.cate_llayout);
        deleteCategory(edit, cells, "常用");
        // meanwhile the back office locks the category, so the back end refuses the delete
        String free = "\"categoryId\":1100,\"categoryDefaultId\":1,\"categoryName\":\"常用\",\"categoryDesc\":\"\"";
        // The two strings differ only in categoryDesc. editServer swaps one for the other in the
        // staff's data, and the swap is reversed further down.
        String locked = free.replace("\"categoryDesc\":\"\"", "\"categoryDesc\":\"lock\"");
        TestSupport.editServer("staff", s -> s.replace(free, locked));
        TestSupport.click(edit.findViewById(R.id.tab_edit_ok_btn));
        // The test waits for delCateEnd, then checks that a fresh desk still shows 常用 after the
        // refused delete.
        TestSupport.idleUntil("the refusal", () -> edit.delCateEnd && !CommonUtil.isShowingCommonProgressDialog());
        assertTrue(tabTitles(openDesk("js0001", "Desk@2024", 0, 1)).contains("常用"));

        TestSupport.editServer("staff", s -> s.replace(locked, free));
        // A long press and lift on another cell changes nothing but the marks. The following done
        // must still send the delete that was refused earlier.
        longPress(edit, cell(cells, "办公"));
        edit.dispatchTouchEvent(ev(SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10));
        done(edit);
        assertFalse(tabTitles(openDesk("js0001", "Desk@2024", 0, 1)).contains("常用"));
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in from the launcher, then starts the tile desk with the intent the login hands its desk. */
    private static UniDeskActivity2 openDesk(String staff, String pwd, int province, int city) throws Exception {
        // The intent comes from the login flow and keeps its extras; only its target class is
        // changed to UniDeskActivity2.
        Intent intent = TestSupport.loginAs(staff, pwd, province, city);
        intent.setClass(RuntimeEnvironment.getApplication(), UniDeskActivity2.class);
        UniDeskActivity2 desk = Robolectric.buildActivity(UniDeskActivity2.class, intent).setup().get();
        // The desk counts as open when it has categories, its requests have all been answered
        // (initReqCount is 0), and the first category's page has at least one tile.
        TestSupport.idleUntil("the desk", () -> desk.mPostsCate.size() > 0 && desk.initReqCount == 0
                && page(desk, desk.mPostsCate.get(0).title) != null);
        return desk;
    }

    /** The tile container of a category's page, selecting its tab first; null while it shows no tiles. */
    private static PageViewGroup page(UniDeskActivity2 desk, String title) {
        for (BaseWordPosts cate : desk.mPostsCate) {
            if (!cate.title.equals(title)) continue;
            // indexOf gives the first category equal to this one. For a unique title this is the
            // tab index, which is also the pager position.
            int index = desk.mPostsCate.indexOf(cate);
            // A tab is clicked only when the pager is elsewhere. Frames are drawn after the switch
            // so the pager's scroll and the page's layout can finish.
            if (desk.mPager.getCurrentItem() != index) {
                TestSupport.click(((ViewGroup) desk.findViewById(R.id.tabContainer)).getChildAt(index));
                frames(desk);
            }
            shadowOf(Looper.getMainLooper()).idle();
            PageView page = desk.cateLayoutMap.get(cate.postsId);
            // A page that is not built yet and a page with no tiles both give null. Callers such
            // as idleUntil can therefore poll until tiles appear.
            return page == null || page.getPageViewGroup().getChildCount() == 0 ? null : page.getPageViewGroup();
        }
        return null;
    }

    /** Time passes and frames are drawn, so animations come to their end. */
    private static void frames(Activity activity) {
        // The bitmap matches the 360x640 dp screen of @Config at mdpi.
        Canvas canvas = new Canvas(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 3; i++) {
            // Each round moves the main looper's clock on by 500 ms and draws the whole window.
            // Three rounds give 1.5 s, and the draws run the code that animations do while
            // drawing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    /** The view of a tile by its title (a group by its first member), or null. */
    private static View find(PageViewGroup page, String title) {
        for (int i = 0; page != null && i < page.getChildCount(); i++) {
            View v = page.getChildAt(i);
            // Each child must carry a BaseWordPosts tag; a child with no tag would throw here.
            if (title.equals(((BaseWordPosts) v.getTag()).title)) {
                GrpViewGroup2 members = v.findViewById(R.id.group_llayout);
                return members == null ? v : members.getChildAt(0);
            }
        }
        return null;
    }

    private static View tile(PageViewGroup page, String title) {
        // tile() is find() for tiles that must exist. It fails the test, naming the title, instead
        // of returning null.
        View v = find(page, title);
        assertNotNull("tile " + title, v);
        return v;
    }

    private static BaseWordPosts tag(PageViewGroup page, String title) {
        return (BaseWordPosts) tile(page, title).getTag();
    }

    /** The titles of a page's tiles in their order. */
    private static List<String> titles(PageViewGroup page) {
        List<BaseWordPosts> tags = new ArrayList<>();
        // The tiles are sorted by their index fields, not by child order. For tags with indexes 2,
        // 0, 1 at children 0, 1, 2, the result lists child 1, then child 2, then child 0.
        for (int i = 0; i < page.getChildCount(); i++) tags.add((BaseWordPosts) page.getChildAt(i).getTag());
        tags.sort(Comparator.comparingInt(p -> p.index));
        List<String> l = new ArrayList<>();
        for (BaseWordPosts p : tags) l.add(p.title);
        return l;
    }

    private static List<String> members(UniDeskActivity2 desk, long groupId) {
        // The group's list is copied before sorting, so the activity's own list keeps its order.
        // An unknown groupId makes get return null, and the copy then throws.
        List<BaseWordPosts> group = new ArrayList<>(desk.mGroupListMap.get(groupId));
        group.sort(Comparator.comparingInt(p -> p.postsIndex));
        List<String> l = new ArrayList<>();
        for (BaseWordPosts p : group) l.add(p.title);
        return l;
    }

    private static List<String> tabTitles(UniDeskActivity2 desk) {
        ViewGroup tabs = desk.findViewById(R.id.tabContainer);
        List<String> l = new ArrayList<>();
        // Each tab's label is the TextView R.id.title inside its tab view, read in child order.
        for (int i = 0; i < tabs.getChildCount(); i++) l.add(((TextView) tabs.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return l;
    }

    private static List<Integer> funcIds(UniDeskActivity2 desk) {
        List<Integer> l = new ArrayList<>();
        // The funcIds come in mTemplateList order, which is the order the library shows.
        for (BaseWordPosts t : desk.mTemplateList) l.add(t.funcId);
        return l;
    }

    private static void editFromRightMenu(UniDeskActivity2 desk) {
        TestSupport.click(desk.findViewById(R.id.more_st2));
        // The right menu is a PopupWindow; the newest one the application has shown is taken, and
        // its edit entry is clicked.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TestSupport.click(menu.getContentView().findViewById(R.id.edit_layout));
    }

    /** "确定" on the edit bar; the edit mode ends and every request it sent has its answer. */
    private static void ok(UniDeskActivity2 desk) throws InterruptedException {
        ViewGroup bar = desk.findViewById(R.id.top_edit_layout);
        // The last child of the edit bar is 确定. The wait then needs the bar hidden, the pending
        // push map empty and every edit request answered.
        TestSupport.click(bar.getChildAt(bar.getChildCount() - 1));
        TestSupport.idleUntil("the edit sent", () -> bar.getVisibility() == View.GONE && desk.applyPushPostsMap.isEmpty()
                && editSent(desk));
    }

    private static boolean editSent(UniDeskActivity2 desk) {
        // Each flag is set when its kind of edit request has been answered. A progress dialog
        // still showing means a request is still in flight.
        return desk.delInstEnd && desk.updateInstInEnd && desk.updateInstOutEnd && desk.delGroupEnd && desk.updateGroupIdMapEnd
                && !CommonUtil.isShowingCommonProgressDialog();
    }

    /** Edit mode from the right menu, then "+": the template types the back end has. */
    private static ListView openLibrary(UniDeskActivity2 desk) throws InterruptedException {
        // "+" needs edit mode. The wait for exactly three type rows fits the account that opens
        // the library in these tests.
        editFromRightMenu(desk);
        TestSupport.click(desk.findViewById(R.id.add_img));
        ListView types = desk.findViewById(R.id.cate_template_list);
        TestSupport.idleUntil("the template types", () -> types.getAdapter().getCount() == 3);
        frames(desk);
        return types;
    }

    /** The category editor as the tab edit entrance opens it, with the deleted categories loaded. */
    private static EditPostsCategoryActivity openCategories(UniDeskActivity2 desk) throws InterruptedException {
        TestSupport.click(desk.findViewById(R.id.tab_edit_entrance));
        // Opening the editor must use EDIT_CATEGORY_REQUEST_CODE, because the desk reloads when
        // that result comes back.
        ShadowActivity.IntentForResult open = shadowOf(desk).getNextStartedActivityForResult();
        assertEquals(UniDeskActivity2.EDIT_CATEGORY_REQUEST_CODE, open.requestCode);
        EditPostsCategoryActivity edit = Robolectric.buildActivity(EditPostsCategoryActivity.class, open.intent).setup().get();
        GridView deleted = edit.findViewById(R.id.gridview);
        // The editor loads its deleted categories from the back end. At the start there is exactly
        // one, 数据报表.
        TestSupport.idleUntil("the deleted categories", () -> deleted.getAdapter() != null && deleted.getAdapter().getCount() == 1);
        frames(edit);
        return edit;
    }

    private static View cell(ViewGroup cells, String title) {
        for (int i = 0; i < cells.getChildCount(); i++) {
            // Like find(), this casts every cell's tag to BaseWordPosts; null is returned when no
            // cell has the title.
            if (title.equals(((BaseWordPosts) cells.getChildAt(i).getTag()).title)) return cells.getChildAt(i);
        }
        return null;
    }

    private static List<String> deletedTitles(GridView deleted) {
        List<String> l = new ArrayList<>();
        // The titles come from the adapter's items, so this works even for grid items that are not
        // laid out.
        for (int i = 0; i < deleted.getAdapter().getCount(); i++) l.add(((BaseWordPosts) deleted.getAdapter().getItem(i)).title);
        return l;
    }

    /** A long press shows the marks; the category's ✕, confirmed, moves it to the deleted grid. */
    private static void deleteCategory(EditPostsCategoryActivity edit, ViewGroup cells, String title) {
        longPress(edit, cell(cells, title));
        // The lift ends the long press before the ✕ is clicked; the marks stay shown.
        edit.dispatchTouchEvent(ev(SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10));
        TestSupport.click(cell(cells, title).findViewById(R.id.ic_del));
        TestSupport.click(ShadowDialog.getLatestDialog().findViewById(R.id.confirmBtn));
    }

    /** "完成", then the changes have their answers. */
    private static void done(EditPostsCategoryActivity edit) throws InterruptedException {
        TestSupport.click(edit.findViewById(R.id.tab_edit_ok_btn));
        // tempDeleteCategory and updateCategoryMap empty out as their requests are answered, so an
        // empty pair together with no progress dialog means nothing is left to send.
        TestSupport.idleUntil("the changes sent", () -> edit.tempDeleteCategory.isEmpty() && edit.updateCategoryMap.isEmpty()
                && !CommonUtil.isShowingCommonProgressDialog());
    }

    /** The back button of the category editor, its result handed to the desk, which reloads. */
    private static void back(UniDeskActivity2 desk, EditPostsCategoryActivity edit) throws InterruptedException {
        // The first category object is kept so that the reload can be seen: the wait ends only
        // when mPostsCate holds a new object at index 0.
        BaseWordPosts before = desk.mPostsCate.get(0);
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
        // The request intent names the editor's class, and receiveResult matches it to the request
        // the desk started. The desk then gets the editor's own result code and data.
        shadowOf(desk).receiveResult(new Intent(desk, EditPostsCategoryActivity.class), shadowOf(edit).getResultCode(),
                shadowOf(edit).getResultIntent());
        TestSupport.idleUntil("the desk again", () -> desk.initReqCount == 0 && desk.mPostsCate.get(0) != before);
        frames(desk);
    }

    private static MotionEvent ev(long down, int action, float x, float y) {
        // Every event of one gesture must share its down time. The event time is now, with no meta
        // state.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    /** A finger rests on the middle of a view until the long press fires; returns x, y and the down time. */
    private static float[] longPress(Activity activity, View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The press lands on the view's centre in window coordinates. For a view at (40, 100) that
        // is 80 px wide and high, the press is at (80, 140).
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(ev(t, MotionEvent.ACTION_DOWN, x, y));
        // The finger stays down while the main looper's clock moves on 800 ms, so a long-press
        // callback due within that time runs before the first move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        return new float[]{x, y, t};
    }

    /** The pressed finger moves by (dx, dy) in steps and lifts. */
    private static void moveAndLift(Activity activity, float[] at, int dx, int dy) {
        // The down time travels in the float array, next to x and y, and is turned back into a
        // long here.
        long t = (long) at[2];
        for (int i = 1; i <= 5; i++) {
            // Five equal steps: with dx = 100 the finger passes 20, 40, 60, 80 and 100, so the
            // drag code sees each move before the lift.
            activity.dispatchTouchEvent(ev(t, MotionEvent.ACTION_MOVE, at[0] + dx * i / 5f, at[1] + dy * i / 5f));
        }
        activity.dispatchTouchEvent(ev(t, MotionEvent.ACTION_UP, at[0] + dx, at[1] + dy));
        // Frames are drawn after the lift, so the drop animation and any layout change finish
        // before the test reads positions.
        frames(activity);
    }

    /** Long-presses a view and carries it by (dx, dy). */
    private static void drag(Activity activity, View v, int dx, int dy) {
        moveAndLift(activity, longPress(activity, v), dx, dy);
    }

    private static void tapAt(Activity activity, float x, float y) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(ev(t, MotionEvent.ACTION_DOWN, x, y));
        // Down and up are sent with no time between them, so nothing counts as a long press. The
        // looper is then idled so that posted handlers run.
        activity.dispatchTouchEvent(ev(t, MotionEvent.ACTION_UP, x, y));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What another client sends the back end for js0001's office category (a change made elsewhere). */
    private static void gateway(String action, String slot, String json) throws Exception {
        // The body's parameters are set by the caller. category and the slot value are JSON text
        // sent as string properties, not as nested objects.
        JsonObject param = new JsonObject();
        param.addProperty("staffId", "js0001");
        param.addProperty("areaCode", "8320100");
        param.addProperty("deviceType", "android");
        param.addProperty("category", "{\"categoryId\":1200}");
        param.addProperty(slot, json);
        JsonObject env = new JsonObject();
        env.addProperty("sessionId", "");
        env.addProperty("channelId", "1111");
        env.addProperty("actionCode", action);
        env.add("param", param);
        // The envelope is posted to the local gateway that the desk itself uses, so the change is
        // on the back end before openDesk.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18765/desk/gateway").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        try (OutputStream os = c.getOutputStream()) {
            os.write(env.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The reply carries its result as JSON text inside a string, so the flag appears with
            // escaped quotes. The check matches the key as the reply spells it.
            assertTrue(reply, reply.contains("\\\"sucess\\\":true"));
        }
    }
}
