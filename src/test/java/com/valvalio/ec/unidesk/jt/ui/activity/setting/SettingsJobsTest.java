/*
 * Tests drive the ui package's settings screens through helpers statically imported from
 * SettingsJobs2Test, with TestSupport handling login, clicks and waits on a condition. metroDesk
 * is the route most tests here start from: it reaches the Metro desk from the other desk's style
 * list and waits until that desk has loaded its page configuration. The share tests register
 * Contacts under the contacts authority and under "icc", so both the share screen and the pick
 * screen get rows. They then read the sms requests the back end received through the server field.
 */
package com.valvalio.ec.unidesk.jt.ui.activity.setting;

import static com.valvalio.ec.unidesk.jt.ui2.activity.setting.SettingsJobs2Test.open;
import static com.valvalio.ec.unidesk.jt.ui2.activity.setting.SettingsJobs2Test.opened;
import static com.valvalio.ec.unidesk.jt.ui2.activity.setting.SettingsJobs2Test.returnTo;
import static com.valvalio.ec.unidesk.jt.ui2.activity.setting.SettingsJobs2Test.rowText;
import static com.valvalio.ec.unidesk.jt.ui2.activity.setting.SettingsJobs2Test.tap;
import static com.valvalio.ec.unidesk.jt.ui2.activity.setting.SettingsJobs2Test.tapRow;
import static com.valvalio.ec.unidesk.jt.ui2.activity.setting.SettingsJobs2Test.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valvalio.ec.unidesk.jt.AppTestRunner;
import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.TestSupport;
import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.datastore.db.DBManager;
import com.valvalio.ec.unidesk.jt.ui.activity.UniDeskActivityNew;
import com.valvalio.ec.unidesk.jt.ui.activity.login.LoginActivity;
import com.valvalio.ec.unidesk.jt.ui.activity.personal.PersonalInfoActivity;
import com.valvalio.ec.unidesk.jt.ui.widget.FlowLayout;
import com.valvalio.ec.unidesk.jt.ui.widget.SideBar;
import com.valvalio.ec.unidesk.jt.ui2.activity.UniDeskActivity2New;
import com.valvalio.ec.unidesk.jt.ui2.activity.setting.SettingsActivity2;
import com.valvalio.ec.unidesk.jt.ui2.activity.setting.SettingsJobs2Test;
import com.valvalio.ec.unidesk.jt.ui2.activity.setting.StyleListActivity2;
import com.valvalio.ec.unidesk.jt.web.ECWebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.BackEnd;

/**
 * Jobs of the "Metro" desk's settings (the ui twins), reached as the app reaches them: the news desk's
 * style list switches to the Metro desk, whose settings button opens them; share, which nothing opens,
 * from its intent (both feedback screens are in SettingsJobs2Test).
 */
@RunWith(AppTestRunner.class)
public class SettingsJobsTest {
    /**
     * Set in setUp from TestSupport.server(). The share tests read received("sms") from it and
     * take element 0 as the request their own tap produced.
     */
    private BackEnd server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
    }

    /** Login → news desk → settings → style → "Metro风格": the Metro desk, with its page configuration. */
    static UniDeskActivityNew metroDesk() throws Exception {
        StyleListActivity2 styles = open(open(SettingsJobs2Test.desk(), "设置", SettingsActivity2.class),
                "界面风格", StyleListActivity2.class);
        // roleList is emptied before the tap so that the wait below can only end once the newly
        // opened desk fills it. A list left over from the first desk would end the wait at once.
        CommonApplication.getInstance().roleList.clear();
        // Row 0 of this style list is the Metro entry that this route picks.
        tapRow((ListView) styles.findViewById(R.id.style_list), 0);
        UniDeskActivityNew desk = opened(styles, UniDeskActivityNew.class);
        // The desk is returned only after roleList is non-empty, so callers can tap desk entries
        // that depend on the page configuration.
        TestSupport.idleUntil("the page configuration", () -> !CommonApplication.getInstance().roleList.isEmpty());
        return desk;
    }

    @Test
    public void metroSettingsOpenHelpAboutPasswordPersonalInfoAndLogout() throws Exception {
        // On the Metro settings screen the version name view is hidden, unlike what the test
        // expects of the other settings screen.
        SettingsActivity settings = open(metroDesk(), "设置", SettingsActivity.class);
        assertEquals(View.GONE, settings.findViewById(R.id.version_name).getVisibility());
        ECWebViewActivity help = open(settings, "帮助", ECWebViewActivity.class);
        // The help entry is checked through the last URL the shadow WebView recorded, which is the
        // back end's help page.
        assertEquals("http://127.0.0.1:18765/web/help.html",
                shadowOf((WebView) help.findViewById(R.id.web_view)).getLastLoadedUrl());
        open(settings, "修改密码", ModifyPwdActivity.class);
        // Clearing the image cache is confirmed only by the toast text.
        tap(settings, "清除图片缓存");
        assertEquals("图片缓存清除成功", toast());

        AboutActivity about = open(settings, "关于", AboutActivity.class);
        tap(about, "检查更新");
        // Another dialog can be the latest one, or there can be none, until the update check
        // answers. Requiring the update_msg view ties the wait to the upgrade notice itself.
        TestSupport.idleUntil("the upgrade notice", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.update_msg) != null);
        // Only the start of the notice is compared, so the rest of its text can vary.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.update_msg)).getText().toString()
                .startsWith("发现新版本 v1.2.0"));

        // The area shown comes from the logged-in user's profile as served by the back end.
        PersonalInfoActivity info = open(settings, "个人资料", PersonalInfoActivity.class);
        assertEquals("南京市", ((TextView) info.findViewById(R.id.user_area)).getText().toString());
        // Settings reached from the profile screen is a second SettingsActivity instance. Logout
        // is tapped there, not on the first one.
        SettingsActivity again = open(info, "设置", SettingsActivity.class);
        tap(again, "退出登录");
        // The login screen learns where logout came from through its "from" extra.
        assertEquals("SettingsActivity", opened(again, LoginActivity.class).getIntent().getStringExtra("from"));
    }

    @Test
    public void metroStyleListTicksMetroAndChoosingNewsOpensTheNewsDesk() throws Exception {
        StyleListActivity styles = open(open(metroDesk(), "设置", SettingsActivity.class), "界面风格", StyleListActivity.class);
        ListView list = styles.findViewById(R.id.style_list);
        // getView with a null convertView builds a fresh row, so the tick's visibility reflects
        // the adapter's state. Only row 0, the current Metro style, is ticked.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.simple_img).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.simple_img).getVisibility());
        tapRow(list, 1);
        // Choosing row 1 stores style code 2 before the other desk opens.
        assertEquals(2, CommonApplication.getInstance().styleCode);
        opened(styles, UniDeskActivity2New.class);
    }

    @Test
    public void metroAccountDialogOpensTheAccountsAndSavingBindsOnTheBackEnd() throws Exception {
        UniDeskActivityNew desk = metroDesk();
        // The OA mail entry on a desk with no bound account first asks for confirmation in a
        // dialog.
        tap(desk, "OA邮件");
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("前往配置OA账号,确认继续么?", ((TextView) ask.findViewById(R.id.tip)).getText().toString());
        TestSupport.click(ask.findViewById(R.id.confirmBtn));
        AcctConfigEntranceActivity list = opened(desk, AcctConfigEntranceActivity.class);
        ListView rows = list.findViewById(R.id.sys_acct_list);
        // rowText joins a row's texts with "|", as the expected strings show. Row 0 starts out
        // unbound.
        assertEquals("翼桶金|未绑定|", rowText(rows, 0));

        tapRow(rows, 2);
        AcctConfigEditActivity oa = opened(list, AcctConfigEditActivity.class);
        ((EditText) oa.findViewById(R.id.sys_acct)).setText("zhangming");
        ((EditText) oa.findViewById(R.id.sys_pwd)).setText("wrong");
        // Row 2 is system 1004. A wrong password is refused by the back end.
        tap(oa, "保存");
        TestSupport.idleUntil("the refusal", () -> "OA账号或密码错误".equals(toast()));
        // After the refusal the edit screen stays open, and nothing is stored for system 1004
        // under js0001.
        assertFalse(oa.isFinishing());
        assertNull(DBManager.getInstance().qryAcctBySysId(1004, "js0001"));

        tapRow(rows, 0);
        AcctConfigEditActivity weAgent = opened(list, AcctConfigEditActivity.class);
        ((EditText) weAgent.findViewById(R.id.sys_acct)).setText("wa_zhangming");
        ((EditText) weAgent.findViewById(R.id.sys_pwd)).setText("wa2024");
        tap(weAgent, "保存");
        // Finishing is the only sign of a successful save, so the wait is on isFinishing.
        TestSupport.idleUntil("the binding", weAgent::isFinishing);
        // After returning, the list re-reads its rows: row 0 now shows as bound, and the stored
        // password is the one typed.
        returnTo(list, weAgent);
        assertEquals("翼桶金|已绑定|", rowText(rows, 0));
        assertEquals("wa2024", DBManager.getInstance().qryAcctBySysId(1002, "js0001").acctPwd);

        tap(list, "新增");
        AcctConfigCreateActivity create = opened(list, AcctConfigCreateActivity.class);
        tap(create, "系统");
        // The system chooser is a dialog holding its own sys_acct_list. Row 1 there becomes list
        // row 1 after saving.
        tapRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.sys_acct_list), 1);
        ((EditText) create.findViewById(R.id.sys_acct)).setText("em_zhangming");
        ((EditText) create.findViewById(R.id.sys_pwd)).setText("em2024");
        tap(create, "系统"); // another system, then this one again: what was typed for it is kept
        tapRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.sys_acct_list), 0);
        tap(create, "系统");
        tapRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.sys_acct_list), 1);
        tap(create, "保存");
        returnTo(list, create);
        // The save is checked only through the list's second row turning bound.
        assertEquals("手机开店|已绑定|", rowText(rows, 1));
    }

    /** Stands in for the device's contacts and SIM card providers. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Columns follow the caller's projection, so each row built below must match its
            // length.
            MatrixCursor c = new MatrixCursor(projection);
            // The "icc" authority answers the SIM rows, and any other authority answers the phone
            // contacts. One contact appears in both sets. The pick test expects five rows from
            // these six, with numbers in several formats.
            String[][] rows = "icc".equals(uri.getAuthority())
                    ? new String[][]{{"赵敏", "135 0000 4444"}, {"张伟", "138-1234-5678"}}
                    : new String[][]{{"张伟", "138-1234-5678"}, {"李娜", "+86 139-0000-1111"}, {"王芳", "13700002222"},
                            {"Bob", "13600003333"}};
            // A two-column projection gets name and number. Any other projection gets a third
            // value of 1, which fits only a three-column projection, because MatrixCursor.addRow
            // throws when the value count differs from the column count.
            for (String[] r : rows) c.addRow(projection.length == 2 ? r : new Object[]{r[0], r[1], 1});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void shareSendsTheInvitationToTypedAndPickedContacts() throws Exception {
        // Both authorities are registered before the share screen is built, so its contact queries
        // find rows.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(Contacts.class, "icc");
        // nothing in the app opens the share screen: it is opened from its intent after a login
        TestSupport.loginAs("js0001", "Desk@2024", 0, 1);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)).setup().get();
        // The share text arrives prefilled with the logged-in user's invitation and the download
        // address.
        assertEquals("张明向您推荐统一工作台，客户端下载地址:http://127.0.0.1:18765/download/unidesk.apk",
                ((EditText) share.findViewById(R.id.share_content)).getText().toString());
        ListView matches = share.findViewById(R.id.instance_contact_list);
        // The matches adapter is set only after the contacts load, so typing before this wait
        // would match nothing.
        TestSupport.idleUntil("the contacts", () -> matches.getAdapter() != null);
        ((EditText) share.findViewById(R.id.contact)).setText("li");
        assertEquals(View.VISIBLE, matches.getVisibility());
        // Typing "li" leaves exactly one match, and tapping it adds that contact as the first
        // chip.
        assertEquals(1, matches.getAdapter().getCount());
        tapRow(matches, 0);
        FlowLayout chips = share.findViewById(R.id.contact_area);
        assertEquals("李娜", ((TextView) chips.getChildAt(0).findViewById(R.id.title)).getText().toString());

        tap(share, "+");
        ContactsPickActivity pick = opened(share, ContactsPickActivity.class);
        ListView contacts = pick.findViewById(R.id.contact_list);
        TestSupport.idleUntil("the contacts", () -> contacts.getAdapter() != null);
        // Rows 0 and 3 show numbers with separators removed, for example "138-1234-5678" shown as
        // "13812345678". Row 4, from the SIM set, keeps spaces, which the replace strips before
        // comparing.
        assertEquals(5, contacts.getAdapter().getCount());
        assertEquals("B|Bob|13600003333|", rowText(contacts, 0));
        assertEquals("Z|张伟|13812345678|", rowText(contacts, 3));
        assertEquals("赵敏|13500004444|", rowText(contacts, 4).replace(" ", ""));
        SideBar bar = pick.findViewById(R.id.sidrbar);
        // w is the height of one letter slot, so y = w × 22.5 is the middle of slot 22. The letter
        // shown for it is checked next.
        float w = bar.getHeight() / (float) SideBar.LETTERS.length;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, w * 22.5f, 0));
        assertEquals("W", ((TextView) pick.findViewById(R.id.dialog)).getText().toString());
        // The list's selection moves only after the main looper runs, hence the idle before
        // reading position 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, contacts.getSelectedItemPosition());

        ((EditText) pick.findViewById(R.id.filter_edit)).setText("zhao");
        assertEquals(1, contacts.getAdapter().getCount());
        tapRow(contacts, 0);
        tap(pick, "确定");
        returnTo(share, pick);
        assertEquals("赵敏", ((TextView) chips.getChildAt(1).findViewById(R.id.title)).getText().toString());

        tap(share, "分享");
        TestSupport.idleUntil("the answer", () -> "分享成功".equals(toast()));
        List<?> sms = server.received("sms");
        JsonObject sent = JsonParser.parseString(sms.get(0).toString()).getAsJsonObject();
        // accNbrs lists the chip numbers in order, with separators and the +86 prefix removed:
        // "+86 139-0000-1111" becomes "13900001111".
        assertEquals("[\"13900001111\",\"13500004444\"]", sent.get("accNbrs").toString());
        assertTrue(sent.get("content").getAsString().startsWith("张明向您推荐"));
    }

    @Test
    public void shareOpenedForTargetsListsThemAndSendsToThem() throws Exception {
        TestSupport.loginAs("js0001", "Desk@2024", 0, 1);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ShareActivity.class).putExtra("shareTarget", "13900001111;13500004444")).setup().get();
        FlowLayout chips = share.findViewById(R.id.contact_area);
        assertEquals("13500004444", ((TextView) chips.getChildAt(1).findViewById(R.id.title)).getText().toString());
        tap(share, "分享");
        TestSupport.idleUntil("the answer", () -> "分享成功".equals(toast()));
        List<?> sms = server.received("sms");
        assertEquals("[\"13900001111\",\"13500004444\"]", JsonParser.parseString(sms.get(0).toString()).getAsJsonObject()
                .get("accNbrs").toString());
    }

    @Test
    public void shareWithoutANumberIsRefusedAndANumberTheBackEndCannotReachIsReported() throws Exception {
        TestSupport.loginAs("js0001", "Desk@2024", 0, 1);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)).setup().get();
        tap(share, "分享");
        // An empty share is refused with a toast, without waiting for the back end.
        assertEquals("请输入号码！", toast());
        ((EditText) share.findViewById(R.id.contact)).setText("025-8888 ");
        // Typing a number that ends in a space leaves two children in the chip area.
        assertEquals(2, ((FlowLayout) share.findViewById(R.id.contact_area)).getChildCount());
        tap(share, "分享");
        TestSupport.idleUntil("the answer", () -> "分享失败".equals(toast()));
        List<?> sms = server.received("sms");
        // The failure toast comes after the back end received the request, whose text still
        // contains the typed number.
        assertTrue(sms.get(0).toString().contains("025-8888"));
    }
}
