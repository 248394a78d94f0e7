/*
 * Drives the desk's menus from a real login: personal info, settings, about and update, account
 * binding, feedback and style choice. Each step taps a view by its visible label and builds the
 * screen that was started from the queued intent. Results travel back through returnTo. The public
 * static helpers (desk, labelled, open, tapRow, rowText, returnTo and others) can be reused from
 * other tests. Outcomes are checked on the screens, in toasts, in DBManager or the raw database,
 * in SystemPreference, and in the requests the server received.
 */
package com.valvalio.ec.unidesk.jt.ui2.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valvalio.ec.unidesk.jt.AppTestRunner;
import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.TestSupport;
import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.datastore.Constants;
import com.valvalio.ec.unidesk.jt.datastore.db.DBManager;
import com.valvalio.ec.unidesk.jt.ui.activity.UniDeskActivityNew;
import com.valvalio.ec.unidesk.jt.ui.activity.login.LoginActivity;
import com.valvalio.ec.unidesk.jt.ui.activity.personal.PersonalInfoActivity;
import com.valvalio.ec.unidesk.jt.ui.activity.personal.RolesActivity;
import com.valvalio.ec.unidesk.jt.ui.activity.setting.FeedBackActivity;
import com.valvalio.ec.unidesk.jt.ui.activity.setting.ModifyPwdActivity;
import com.valvalio.ec.unidesk.jt.ui2.activity.UniDeskActivity2New;
import com.valvalio.ec.unidesk.jt.utils.SystemPreference;
import com.valvalio.ec.unidesk.jt.utils.cache.FileCache;
import com.valvalio.ec.unidesk.jt.utils.cache.ImageLoader;
import com.valvalio.ec.unidesk.jt.web.ECWebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.ZipFile;

import backend.BackEnd;

/**
 * Jobs of the news-style desk's menus (ui2 screens and the shared personal screens), driven from the
 * login against the stand-in back end and the local database.
 */
@RunWith(AppTestRunner.class)
public class SettingsJobs2Test {
    /**
     * Provides the requests each test sent, by action name.
     */
    private BackEnd server;

    @Before
    public void setUp() throws Exception {
        // Fetched before every test, as in the other desk tests.
        server = TestSupport.server();
    }


    /** Logs js0001 in and opens the desk, waiting for its page configuration. */
    public static Activity desk() throws Exception {
        // The staff, password and region indexes 0 and 1 of the usual desk user.
        Intent i = TestSupport.loginAs("js0001", "Desk@2024", 0, 1);
        Activity desk = Robolectric.buildActivity(UniDeskActivity2New.class, i).setup().get();
        // roleList is filled when the page configuration arrives; the personal and settings
        // entries depend on it.
        TestSupport.idleUntil("the page configuration", () -> !CommonApplication.getInstance().roleList.isEmpty());
        return desk;
    }

    /** The clickable view that shows this text (or content description), waited for as a user waits for it. */
    public static View labelled(View root, String label) throws InterruptedException {
        // The tree is searched again after the wait, so the returned view is the one currently
        // shown.
        TestSupport.idleUntil("a clickable view labelled " + label, () -> find(root, label) != null);
        return find(root, label);
    }

    /**
     * Depth-first search. A shown view matches only when its text or content description equals
     * the label exactly. The nearest clickable ancestor, the view itself included, is returned.
     * For example, a "设置" TextView inside a clickable layout returns the layout. A match with no
     * clickable ancestor falls through to its children.
     */
    private static View find(View v, String label) {
        CharSequence cd = v.getContentDescription();
        if (v.isShown() && ((v instanceof TextView && label.contentEquals(((TextView) v).getText()))
                || cd != null && label.contentEquals(cd))) {
            // The climb stops when the parent is not a View, as at the top of the window.
            for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
                if (c.hasOnClickListeners()) return c;
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        }
        return null;
    }

    public static void tap(Activity a, String label) throws InterruptedException {
        // Searches the whole window from its decor view.
        TestSupport.click(labelled(a.getWindow().getDecorView(), label));
    }

    /** The screen the activity started last, checked for its class and opened. */
    public static <T extends Activity> T opened(Activity from, Class<T> cls) {
        // Taking the intent removes it from the queue, so a second call returns the next screen
        // started, or fails when there is none.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(cls.getSimpleName() + " not started", next);
        assertEquals(cls.getName(), next.getComponent().getClassName());
        // setup runs the lifecycle to resumed, so the screen is ready to be tapped.
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** Clicks the labelled view and opens the screen it starts. */
    public static <T extends Activity> T open(Activity from, String label, Class<T> cls) throws InterruptedException {
        tap(from, label);
        return opened(from, cls);
    }

    /** Taps a list row as a user does. */
    public static void tapRow(ListView list, int pos) {
        // populateItems makes the ListView create its row views, so getChildAt finds the row.
        shadowOf(list).populateItems();
        // Child views are indexed from the first visible position, not from the adapter's start.
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        // performItemClick returns true only when a listener handled the click.
        assertTrue(list.performItemClick(row, pos, list.getItemIdAtPosition(pos)));
        // Runs what the click posted, such as a started screen or a dismissed dialog.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The texts of the row's TextViews. */
    public static String rowText(ListView list, int pos) {
        StringBuilder b = new StringBuilder();
        // A fresh row is made by the adapter and walked, independently of what the ListView has
        // laid out.
        collect(list.getAdapter().getView(pos, null, list), b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        // Every visible TextView's text is followed by '|', so an OA row reads "OA账号|未绑定|". GONE
        // and INVISIBLE views are skipped.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) b.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
        }
    }

    /** The row that shows this name, or -1. */
    public static int rowOf(ListView list, String name) {
        // Matching on the name plus "|" keeps "OA" from matching the row "OA账号|…".
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (rowText(list, i).startsWith(name + "|")) return i;
        return -1;
    }

    public static String toast() {
        // Null when no toast has been shown.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void personalInfoShowsTheStaffAndItsRoles() throws Exception {
        // The desk's entry labelled "个人信息" opens the shared personal info screen.
        PersonalInfoActivity info = open(desk(), "个人信息", PersonalInfoActivity.class);
        assertEquals("张明", ((TextView) info.findViewById(R.id.real_name)).getText().toString());
        assertEquals("js0001", ((TextView) info.findViewById(R.id.user_name)).getText().toString());
        assertEquals("南京市", ((TextView) info.findViewById(R.id.user_area)).getText().toString());
        // The roles screen lists one row per role of the staff.
        ListView roles = open(info, "我的角色", RolesActivity.class).findViewById(R.id.role_list);
        assertEquals(2, roles.getAdapter().getCount());
        assertEquals("营业员|", rowText(roles, 0));
        assertEquals("渠道经理|", rowText(roles, 1));
    }

    @Test
    public void settingsOpensHelpVersionExplainAboutPasswordAndStyle() throws Exception {
        // Every open below taps an entry on the same settings screen and takes the one intent it
        // started.
        SettingsActivity2 settings = open(desk(), "设置", SettingsActivity2.class);
        ECWebViewActivity help = open(settings, "帮助", ECWebViewActivity.class);
        // The shadow WebView records the last URL the help screen loaded.
        assertEquals("http://127.0.0.1:18765/web/help.html",
                shadowOf((WebView) help.findViewById(R.id.web_view)).getLastLoadedUrl());
        ECWebViewActivity explain = open(settings, "版本说明", ECWebViewActivity.class);
        String uname = CommonApplication.getInstance().Uname;
        // The version notes URL is versionExplain followed by the Uname and "&myTerminalType=1".
        assertEquals(Constants.getInstance().versionExplain + uname + "&myTerminalType=1",
                shadowOf((WebView) explain.findViewById(R.id.web_view)).getLastLoadedUrl());
        open(settings, "关于", AboutActivity2.class);
        open(settings, "修改密码", ModifyPwdActivity.class);
        open(settings, "界面风格", StyleListActivity2.class);
    }

    /** Logs js0001 in with "remember me" ticked, and opens the desk. */
    public static Activity rememberedDesk() throws Exception {
        Activity login = TestSupport.startLogin();
        // The switch on the login screen is clicked before the region is chosen.
        login.findViewById(R.id.switchImage).performClick();
        TestSupport.chooseRegion(login, 0, 1);
        // The click goes to the parent of the imageChooseBox, which ticks "remember me".
        TestSupport.click((View) login.findViewById(R.id.imageChooseBox).getParent());
        ((EditText) login.findViewById(R.id.editUsername)).setText("js0001");
        ((EditText) login.findViewById(R.id.editPassword)).setText("Desk@2024");
        TestSupport.click(login.findViewById(R.id.buttonLogin));
        // peek waits for the desk's intent without removing it, so opened can still take it.
        TestSupport.idleUntil("the desk to open", () -> shadowOf(login).peekNextStartedActivity() != null);
        return opened(login, UniDeskActivity2New.class);
    }

    @Test
    public void clearCacheEmptiesTheIconCacheAndLogoutReturnsToTheLogin() throws Exception {
        Activity desk = rememberedDesk();
        // ImageLoader's private executorService shows whether every icon download has finished.
        ThreadPoolExecutor loads = (ThreadPoolExecutor) field(ImageLoader.getInstance(), "executorService");
        // At least one load must have been submitted and all of them completed, so the cache is
        // filled before it is cleared.
        TestSupport.idleUntil("the desk icons", () -> loads.getTaskCount() > 0 && loads.getCompletedTaskCount() == loads.getTaskCount());
        File cache = new File(FileCache.getCacheDir());
        // The icon files are in FileCache's directory.
        assertTrue(cache.list().length > 0);
        SettingsActivity2 settings = open(desk, "设置", SettingsActivity2.class);
        tap(settings, "清除图片缓存");
        // The toast confirms the clearing, and the directory is empty afterwards.
        assertEquals("图片缓存清除成功", toast());
        assertEquals(0, cache.list().length);

        // Because "remember me" was ticked, the staff id is in the preferences.
        assertEquals("js0001", SystemPreference.getString(settings, "staffId"));
        tap(settings, "退出登录");
        // Logout opens LoginActivity and marks it with "from" = "SettingsActivity2".
        LoginActivity login = opened(settings, LoginActivity.class);
        assertEquals("SettingsActivity2", login.getIntent().getStringExtra("from"));
        assertTrue(desk.isFinishing() && settings.isFinishing());
        // Logout removes the remembered staff id and unticks checkPassword, and the desk and
        // settings finish. With nothing remembered, the login screen starts nothing by itself.
        assertNull(SystemPreference.getString(settings, "staffId"));
        assertFalse(SystemPreference.getBoolean(settings, "checkPassword"));
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    public static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so name must be declared there
        // and not in a superclass.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void checkUpdateDownloadsTheNewerApkAndHandsItToTheInstaller() throws Exception {
        // About is reached as a user reaches it: desk, then settings, then about.
        AboutActivity2 about = open(open(desk(), "设置", SettingsActivity2.class), "关于", AboutActivity2.class);
        assertEquals("版本  v1.0", ((TextView) about.findViewById(R.id.version_name)).getText().toString());
        tap(about, "检查更新");
        // The check runs asynchronously; the notice is the first dialog that contains update_msg.
        TestSupport.idleUntil("the upgrade notice", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.update_msg) != null);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) notice.findViewById(R.id.update_msg)).getText().toString().startsWith("发现新版本 v1.2.0"));
        // The update button replaces the notice with a progress dialog that closes when the
        // download ends.
        TestSupport.click(notice.findViewById(R.id.update_btn));
        Dialog progress = ShadowDialog.getLatestDialog();
        ProgressBar bar = progress.findViewById(R.id.downlaod_progress_horizontal);
        TestSupport.idleUntil("the download", () -> !progress.isShowing());
        // A completed download leaves the bar at 100 and the label at "100%".
        assertEquals(100, bar.getProgress());
        assertEquals("100%", ((TextView) progress.findViewById(R.id.tvSchedule)).getText().toString());

        // The download is saved in the app's external downloads directory, named after the new
        // version.
        File apk = new File(about.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "UniDesk_1.2.0.apk");
        Properties version = new Properties();
        // Reading version.properties inside the APK confirms it is the package with versionCode 3.
        try (ZipFile zip = new ZipFile(apk)) {
            version.load(zip.getInputStream(zip.getEntry("assets/version.properties")));
        }
        assertEquals("3", version.getProperty("versionCode"));
        // One installer session shows the APK was handed to the PackageInstaller.
        assertEquals(1, about.getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    @Test
    public void checkUpdateWithoutANewerVersionSaysSo() throws Exception {
        // the installed app is already the newest official package (code 3)
        PackageInfo pi = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // With the installed code raised to 3, the newest package is no longer newer than the app.
        pi.versionCode = 3;
        pi.versionName = "1.2.0";
        AboutActivity2 about = open(open(desk(), "设置", SettingsActivity2.class), "关于", AboutActivity2.class);
        tap(about, "检查更新");
        TestSupport.idleUntil("the answer", () -> "当前已是最新版本".equals(toast()));
        Dialog last = ShadowDialog.getLatestDialog();
        // Either no dialog was shown, or the last one is not the upgrade notice.
        assertTrue("no upgrade notice", last == null || last.findViewById(R.id.update_msg) == null);
    }

    /** The desk's OA tile without an account asks to configure one and opens the account list. */
    static AcctConfigEntranceActivity2 accounts(Activity desk) throws InterruptedException {
        // Without an OA account, the tap only opens the configure dialog.
        tap(desk, "OA邮件");
        Dialog ask = ShadowDialog.getLatestDialog();
        // The first 8 characters cover "前往配置" (4), "OA" (2) and "账号" (2); the question after them
        // is not compared.
        assertEquals("前往配置OA账号", ((TextView) ask.findViewById(R.id.tip)).getText().toString().substring(0, 8));
        TestSupport.click(ask.findViewById(R.id.confirmBtn));
        // Confirming starts the account entrance list.
        return opened(desk, AcctConfigEntranceActivity2.class);
    }

    /** Opens a row of the account list, types the account and saves it. */
    static AcctConfigEditActivity2 edit(AcctConfigEntranceActivity2 list, int row, String acct, String pwd)
            throws InterruptedException {
        // The row picks the system whose account is edited.
        tapRow((ListView) list.findViewById(R.id.sys_acct_list), row);
        AcctConfigEditActivity2 edit = opened(list, AcctConfigEditActivity2.class);
        ((EditText) edit.findViewById(R.id.sys_acct)).setText(acct);
        ((EditText) edit.findViewById(R.id.sys_pwd)).setText(pwd);
        // Saving only taps the button; callers wait for the outcome themselves.
        tap(edit, "保存");
        return edit;
    }

    /** Hands the edit screen's result back to the list, as the system does when it closes. */
    public static void returnTo(Activity parent, Activity child) {
        // The child's own intent is passed as the request, and its result code and data reach the
        // parent's onActivityResult.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    @Test
    public void savingAnAccountBindsItOnTheBackEndAndStoresIt() throws Exception {
        AcctConfigEntranceActivity2 list = accounts(desk());
        ListView rows = list.findViewById(R.id.sys_acct_list);
        // The first three rows are fixed; the helper app's row follows them, at a position found
        // by name.
        assertEquals("翼桶金|未绑定|", rowText(rows, 0));
        assertEquals("手机开店|未绑定|", rowText(rows, 1));
        assertEquals("OA账号|未绑定|", rowText(rows, 2));
        int helper = rowOf(rows, "工作助手");
        assertTrue("the desk's app that needs an account is listed", helper > 2);

        // Each entry is a row index, user and password; the helper row is the one found above.
        String[][] binds = {{"2", "zhangming", "oa123456"}, {"0", "wa_zhangming", "wa2024"},
                {"1", "em_zhangming", "em2024"}, {"" + helper, "wh_zhangming", "wh2024"}};
        for (String[] b : binds) {
            int row = Integer.parseInt(b[0]);
            AcctConfigEditActivity2 edit = edit(list, row, b[1], b[2]);
            // The edit screen finishes only after the back end accepts the binding.
            TestSupport.idleUntil("the binding of " + b[1], edit::isFinishing);
            // SAVE_CONFIG_RESULT_CODE is what makes the list refresh the row once the result is
            // returned.
            assertEquals(AcctConfigEditActivity2.SAVE_CONFIG_RESULT_CODE, shadowOf(edit).getResultCode());
            returnTo(list, edit);
            // The row's status text is what the list shows after the result arrives.
            assertTrue(rowText(rows, row), rowText(rows, row).endsWith("|已绑定|"));
        }
        DBManager db = DBManager.getInstance();
        // For system 1004 the stored account has a non-empty sid.
        assertFalse(db.qryAcctBySysId(1004, "js0001").sid.isEmpty());
        assertEquals("wa_zhangming", db.qryAcctBySysId(1002, "js0001").acctName);
        assertEquals("em_zhangming", db.qryAcctBySysId(1003, "js0001").acctName);
        // The helper app's account is stored under its URI prefix rather than a system id.
        assertEquals("wh_zhangming", db.qryAcctBySysUri("workhelper://login?", "js0001").acctName);
        // Exactly one binding request reached the helper app's bind action.
        assertEquals(1, server.received("bind:BIND_WORK_HELPER").size());
        // A new list built from the same intent shows states read from storage, not kept in the
        // old screen.
        ListView again = Robolectric.buildActivity(AcctConfigEntranceActivity2.class, list.getIntent()).setup().get()
                .findViewById(R.id.sys_acct_list);
        for (String name : new String[]{"OA账号", "翼桶金", "手机开店", "工作助手"}) {
            assertTrue(name, rowText(again, rowOf(again, name)).endsWith("|已绑定|"));
        }
    }

    @Test
    public void aRefusedBindingShowsTheMessageAndStoresNothing() throws Exception {
        AcctConfigEntranceActivity2 list = accounts(desk());
        // A wrong OA password is refused with the OA-specific message, and the edit screen stays
        // open.
        AcctConfigEditActivity2 oa = edit(list, 2, "zhangming", "wrong");
        TestSupport.idleUntil("the refusal", () -> "OA账号或密码错误".equals(toast()));
        assertFalse(oa.isFinishing());
        AcctConfigEditActivity2 em = edit(list, 1, "em_zhangming", "wrong");
        // The other system's refusal uses a general message.
        TestSupport.idleUntil("the refusal", () -> "账号绑定失败".equals(toast()));
        assertFalse(em.isFinishing());
        // Nothing is stored for either refused system.
        assertNull(DBManager.getInstance().qryAcctBySysId(1004, "js0001"));
        assertNull(DBManager.getInstance().qryAcctBySysId(1003, "js0001"));
    }

    @Test
    public void createStoresTheAccountOfTheChosenSystem() throws Exception {
        AcctConfigEntranceActivity2 list = accounts(desk());
        // "新增" starts the create screen for a system that the user picks.
        tap(list, "新增");
        AcctConfigCreateActivity2 create = opened(list, AcctConfigCreateActivity2.class);
        tap(create, "系统");
        // The system picker is a dialog with its own sys_acct_list.
        ListView systems = ShadowDialog.getLatestDialog().findViewById(R.id.sys_acct_list);
        assertEquals("微代理|", rowText(systems, 0));
        tapRow(systems, 1);
        // Row 1 of the picker sets the system name shown on the create screen.
        assertEquals("手机开店", ((TextView) create.findViewById(R.id.sys_name)).getText().toString());
        ((EditText) create.findViewById(R.id.sys_acct)).setText("em_zhangming");
        ((EditText) create.findViewById(R.id.sys_pwd)).setText("em2024");
        // another system chosen and this one again: what was typed for it shows and is saved
        tap(create, "系统");
        // Picking row 0 and then row 1 again must bring back what was typed for row 1.
        tapRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.sys_acct_list), 0);
        tap(create, "系统");
        tapRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.sys_acct_list), 1);
        assertEquals("em_zhangming", ((TextView) create.findViewById(R.id.sys_acct)).getText().toString());
        tap(create, "保存");
        // The create screen finishes on the save tap itself, without waiting for a reply.
        assertTrue(create.isFinishing());
        returnTo(list, create);
        // After the result is returned, the list shows the created account as bound in row 1.
        assertEquals("手机开店|已绑定|", rowText((ListView) list.findViewById(R.id.sys_acct_list), 1));
        // The stored password is the one typed before the system was switched.
        assertEquals("em2024", DBManager.getInstance().qryAcctBySysId(1003, "js0001").acctPwd);
    }

    @Test
    public void feedbackRefusesAnEmptyTextAndSendsAText() throws Exception {
        // nothing in the app opens either feedback screen: each is opened from its intent after a login
        TestSupport.loginAs("js0001", "Desk@2024", 0, 1);
        // Both feedback screens take the same checks, one after the other.
        for (Class<? extends Activity> cls : new Class[]{FeedBackActivity2.class, FeedBackActivity.class}) {
            Activity feedback = Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup().get();
            // Counting earlier feedback keeps the checks right for the second screen.
            int before = server.received("feedback").size();
            // An empty text is refused with a toast and nothing is sent.
            tap(feedback, "提交");
            assertEquals("请填写反馈内容", toast());
            assertEquals(before, server.received("feedback").size());

            ((EditText) feedback.findViewById(R.id.feed_content)).setText(cls.getSimpleName() + ": 扫一扫识别太慢");
            tap(feedback, "提交");
            // The answer counts the feedback received, so with before = 0 it must say "第1条".
            TestSupport.idleUntil("the answer", () -> toast().startsWith("感谢您的反馈") && toast().contains("第" + (before + 1) + "条"));
            List<?> kept = server.received("feedback");
            // The request at index before is the one just sent.
            JsonObject sent = JsonParser.parseString(kept.get(before).toString()).getAsJsonObject();
            assertEquals(cls.getSimpleName() + ": 扫一扫识别太慢", sent.get("content").getAsString());
            assertEquals("js0001", sent.get("staffId").getAsString());
            // The screen finishes after a delay; one second of looper time is enough for it.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            assertTrue(feedback.isFinishing());
        }
    }

    @Test
    public void styleListTicksTheCurrentStyleAndChoosingOneOpensItsDesk() throws Exception {
        Activity desk = desk();
        StyleListActivity2 styles = open(open(desk, "设置", SettingsActivity2.class), "界面风格", StyleListActivity2.class);
        ListView list = styles.findViewById(R.id.style_list);
        assertEquals("Metro风格|", rowText(list, 0));
        // simple_img marks the current style; row 1 has it and row 0 does not.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.simple_img).getVisibility());
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.simple_img).getVisibility());
        // Tapping the current style only closes the list; no screen is started and the desk stays.
        tapRow(list, 1); // the current style only closes the list
        assertTrue(styles.isFinishing() && !desk.isFinishing());
        assertNull(shadowOf(styles).getNextStartedActivity());

        styles = open(open(desk, "设置", SettingsActivity2.class), "界面风格", StyleListActivity2.class);
        list = styles.findViewById(R.id.style_list);
        // Choosing the other style sets styleCode to 1 and finishes both the list and the desk.
        tapRow(list, 0);
        assertEquals(1, CommonApplication.getInstance().styleCode);
        assertTrue(desk.isFinishing() && styles.isFinishing());
        // The desk of the chosen style, UniDeskActivityNew, is started from the list.
        opened(styles, UniDeskActivityNew.class);
        // The database is opened read-only and directly, so the check does not depend on
        // DBManager's own queries.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(desk.getDatabasePath(DBManager.DB_NAME).getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
             Cursor saved = db.rawQuery("SELECT styleCode FROM user_style WHERE userName = ?", new String[]{"js0001"})) {
            assertTrue(saved.moveToFirst());
            assertEquals(1, saved.getInt(0));
        }
    }
}
