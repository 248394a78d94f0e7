/*
 * Runs each family of ApiClient calls, plus PortalClient uploads and BTIDCardInfoRequest, against
 * the BackEnd that setUp resets before every test, and checks what the screens would receive.
 * Every ApiClient call gets the one shared handler and a what number. Replies dispatched on the
 * main looper are copied into got, and reply and obj wait for them there, so a test reads its
 * results in the order it asks for them. After some calls a test also reads or changes the
 * server's own state through BackEnd methods: smsCodeOf, expireCodes, expireUname and received.
 * This lets it see values no reply carries, such as the issued code or the logged text.
 */
package com.valvalio.ec.unidesk.jt.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.valvalio.ec.unidesk.jt.AppTestRunner;
import com.valvalio.ec.unidesk.jt.TestSupport;
import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.datastore.Constants;
import com.valvalio.ec.unidesk.jt.datastore.ServerInfo;
import com.valvalio.ec.unidesk.jt.models.desktop.CaptchaResult;
import com.valvalio.ec.unidesk.jt.models.desktop.GetNtNum;
import com.valvalio.ec.unidesk.jt.models.desktop.Mails;
import com.valvalio.ec.unidesk.jt.models.desktop.WeAgentTaskNum;
import com.valvalio.ec.unidesk.jt.models.http.AddCategoryResult;
import com.valvalio.ec.unidesk.jt.models.http.AddPostsResult;
import com.valvalio.ec.unidesk.jt.models.http.ArrFuncTempLogEle;
import com.valvalio.ec.unidesk.jt.models.http.ArrPushLogParam;
import com.valvalio.ec.unidesk.jt.models.http.BindingAcctResult;
import com.valvalio.ec.unidesk.jt.models.http.CallbackContent;
import com.valvalio.ec.unidesk.jt.models.http.CategoryContent;
import com.valvalio.ec.unidesk.jt.models.http.DeskTopFuncTmp;
import com.valvalio.ec.unidesk.jt.models.http.GetAllPostsResult;
import com.valvalio.ec.unidesk.jt.models.http.GetCallbackCategoryResult;
import com.valvalio.ec.unidesk.jt.models.http.GetPushPostsResult;
import com.valvalio.ec.unidesk.jt.models.http.PageContent;
import com.valvalio.ec.unidesk.jt.models.http.PortalLoginVerifyResult;
import com.valvalio.ec.unidesk.jt.models.http.PostsGroup;
import com.valvalio.ec.unidesk.jt.models.http.PostsInst;
import com.valvalio.ec.unidesk.jt.models.http.QueryTaskListResult;
import com.valvalio.ec.unidesk.jt.models.http.ReturnValue;
import com.valvalio.ec.unidesk.jt.models.http.SearchTemplatesResult;
import com.valvalio.ec.unidesk.jt.models.http.SimpleResult;
import com.valvalio.ec.unidesk.jt.models.http.SmsSendResult;
import com.valvalio.ec.unidesk.jt.models.http.TemplateType;
import com.valvalio.ec.unidesk.jt.models.http.TemplateTypeResult;
import com.valvalio.ec.unidesk.jt.models.http.UnameResult;
import com.valvalio.ec.unidesk.jt.models.http.UpgradeInfo;
import com.valvalio.ec.unidesk.jt.models.http.param.ArrGroupParam;
import com.valvalio.ec.unidesk.jt.models.http.param.DelInst;
import com.valvalio.ec.unidesk.jt.models.http.param.FuncTmpInst;
import com.valvalio.ec.unidesk.jt.models.http.param.SmsParam;
import com.valvalio.ec.unidesk.jt.models.http.param.StrInst;
import com.valvalio.ec.unidesk.jt.net.asyncClient.AsyncHttpResponseHandler;
import com.valvalio.ec.unidesk.jt.net.asyncClient.RequestParams;
import com.valvalio.ec.unidesk.jt.net.logic.BTIDCardInfoRequest;
import com.valvalio.ec.unidesk.jt.net.portal.PortalClient;
import com.valvalio.ec.unidesk.jt.utils.Des3Util;
import com.valvalio.ec.unidesk.jt.utils.EncodeUtil;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import backend.BackEnd;

/**
 * Each call family of the app's net layer (ApiClient and the request classes the screens use) against the
 * stand-in back end: what the handler receives is what the screens read, computed from the request and the data.
 */
@RunWith(AppTestRunner.class)
public class ApiClientBackEndTest {
    /**
     * Area codes passed as the area argument. A staff id sent with an area other than its own is
     * refused, as eachStaffGetsOwnDesk shows for js0001 with HZ.
     */
    static final String NJ = "8320100", SZ = "8320500", HZ = "8330100";

    /**
     * Set in setUp from TestSupport.server(), which resets the shared BackEnd to its data file, so
     * edits made by one test never reach the next.
     */
    private BackEnd server;
    /**
     * Only the handler appends here, and only while the main looper runs; reply and find read it
     * between TestSupport.idleUntil's idle passes.
     */
    private final List<Message> got = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Looper recycles the dispatched Message once handleMessage returns, which clears its
            // what, arg1 and obj; keeping msg itself would leave blank entries, so a copy is
            // stored.
            got.add(Message.obtain(msg));
        }
    };
    /**
     * Serialises the request parameter objects (ArrGroupParam, StrInst, DelInst and others) into
     * the JSON strings that the ApiClient methods take.
     */
    private final Gson gson = new Gson();

    @Before
    public void setUp() throws Exception {
        // Each test edits server data (codes used, passwords, categories, tiles), so the reset
        // here is what lets tests run in any order.
        server = TestSupport.server();
    }

    /** The reply of a request made with this what: its own message, or the failure form (what 0, arg1 = what). */
    private Message reply(int what) throws InterruptedException {
        // Fails the test after TestSupport.idleUntil's 10 second limit if neither a success nor a
        // failure message for this what has arrived.
        TestSupport.idleUntil("the reply to " + what, () -> find(what) != null);
        Message m = find(what);
        // Tests reuse the same what number for many calls (obj(1) again and again), so the
        // consumed message must go; otherwise the next wait would return this older reply at once.
        got.remove(m);
        return m;
    }

    private Message find(int what) {
        // && binds tighter than ||, so this matches either a reply whose what equals the
        // request's, or a failure whose what is 0 and whose arg1 carries it; a failed request made
        // with what 3 arrives as what 0, arg1 3.
        for (Message m : got) if (m.what == what || m.what == 0 && m.arg1 == what) return m;
        return null;
    }

    @SuppressWarnings("unchecked")
    private <T> T obj(int what) throws InterruptedException {
        Message m = reply(what);
        // A failure-form message has what 0, so this assertion stops a test that expected data;
        // where a refusal is expected, tests use reply and inspect arg1 instead.
        assertEquals("a reply, not a failure", what, m.what);
        return (T) m.obj;
    }

    private PageContent desk(String staff, String area) throws InterruptedException {
        // Always uses what 1 and consumes that reply; tests calling desk in between their own
        // requests therefore avoid what 1 when a reply of theirs may still be pending.
        ApiClient.getAllPosts(handler, 1, staff, area, "android", "DESKCFG_ACTION_QUERY_PAGE_CONFIG");
        GetAllPostsResult r = obj(1);
        assertTrue(r.sucess);
        // Returns only the first page of resultObj; the desk tests read categories from it.
        return r.resultObj.get(0);
    }

    private static List<String> names(PageContent page) {
        List<String> l = new ArrayList<>();
        for (CategoryContent c : page.categoryList) l.add(c.categoryName);
        return l;
    }

    private static List<Integer> funcIds(CategoryContent c) {
        List<Integer> l = new ArrayList<>();
        // Flattens groups in order and then instances within each group, so the asserted lists
        // check order as well as membership.
        for (PostsGroup g : c.groupList) for (PostsInst i : g.funcTmpInstList) l.add(i.funcTmp.funcId);
        return l;
    }

    private static CategoryContent category(PageContent page, long id) {
        // Returns null when no category has the id; funcIds on that result would then throw
        // NullPointerException, which fails the calling test.
        for (CategoryContent c : page.categoryList) if (c.categoryId == id) return c;
        return null;
    }

    /** What the server kept, as text (the server's JSON classes belong to another class loader). */
    private static String first(List<?> kept) {
        // Throws IndexOutOfBoundsException when the server recorded nothing under that key, which
        // fails the test rather than comparing with an empty value.
        return String.valueOf(kept.get(0));
    }

    private String uname(String staffNumber, String name, String area) throws InterruptedException {
        ApiClient.getUname(handler, 9, staffNumber, name, area, "UNIDESK_ACTION_GET_UNAME");
        Message m = reply(9);
        // arg1 0 marks a Uname reply; any other value gives null, as when the name does not match
        // the staff number.
        return m.arg1 == 0 ? ((UnameResult) m.obj).Uname : null;
    }

    // ------------------------------------------------------------------ login family

    @Test
    public void staffLoginWithSmsCodeChecksPasswordAndCode() throws Exception {
        // The same call gives resultCode "1" for js0002 in SZ and "0" for js0001 in NJ; the rest
        // of the test takes js0002 down the SMS code path.
        ApiClient.loginIgnoreSmsValid(handler, 1, "js0002", SZ, "imei", "1");
        assertEquals("1", ((JSONObject) obj(1)).getString("resultCode"));
        ApiClient.loginIgnoreSmsValid(handler, 1, "js0001", NJ, "imei", "1");
        assertEquals("0", ((JSONObject) obj(1)).getString("resultCode"));

        // With a wrong password the server both refuses and issues no code, so smsCodeOf stays
        // null; the code is only created once the password check passes.
        ApiClient.sendLoginVeriCodeByStaff(handler, 2, "js0002", "Sms#2023", SZ, "imei");
        CaptchaResult wrongPwd = obj(2);
        assertEquals(1, wrongPwd.resultCode);
        assertEquals("工号或密码错误", wrongPwd.resultMsg);
        assertNull(server.smsCodeOf("js0002"));

        // The correct password returns the staff number and stores a code on the server, which the
        // test reads back directly instead of intercepting any SMS.
        ApiClient.sendLoginVeriCodeByStaff(handler, 2, "js0002", "Sms#2024", SZ, "imei");
        CaptchaResult sent = obj(2);
        assertEquals(0, sent.resultCode);
        assertEquals("JS100002", sent.staffNumber);
        String code = server.smsCodeOf("js0002");
        assertNotNull(code);

        // Picks a code that is surely wrong whatever the server issued: if the real code is
        // "000000" the guess is "111111", otherwise "000000".
        String wrong = code.equals("000000") ? "111111" : "000000";
        ApiClient.loginByVerCode(handler, 3, "js0002", SZ, wrong, "imei");
        CaptchaResult refused = obj(3);
        assertEquals(1, refused.resultCode);
        assertEquals("验证码错误", refused.resultMsg);

        // The accepted login returns the staff's user name and the area code it was made in.
        ApiClient.loginByVerCode(handler, 3, "js0002", SZ, code, "imei");
        CaptchaResult in = obj(3);
        assertEquals(0, in.resultCode);
        assertEquals("李芳", in.userName);
        assertEquals(SZ, in.areaCode);
        // a code works once
        ApiClient.loginByVerCode(handler, 3, "js0002", SZ, code, "imei");
        assertEquals(1, ((CaptchaResult) obj(3)).resultCode);
    }

    @Test
    public void phoneCodeExpiresAndUnameNamesTheStaff() throws Exception {
        // An unknown phone number gets resultCode 1; a known one in HZ resolves to staff js0003.
        ApiClient.sendLoginVeriCode(handler, 1, "13951000009", NJ);
        assertEquals(1, ((CaptchaResult) obj(1)).resultCode);

        ApiClient.sendLoginVeriCode(handler, 1, "13951000003", HZ);
        CaptchaResult sent = obj(1);
        assertEquals(0, sent.resultCode);
        assertEquals("js0003", sent.staffId);
        // Makes the stored code stale without waiting, so the login below sends the real code and
        // still gets the expiry message rather than the wrong-code one.
        server.expireCodes("js0003");
        ApiClient.loginByVerCode(handler, 2, "js0003", HZ, server.smsCodeOf("js0003"), "imei");
        assertEquals("验证码已过期，请重新获取", ((CaptchaResult) obj(2)).resultMsg);

        // Each staff gets its own Uname, and counts follow it: the same queryMsgNum with instance
        // 1211 returns "2" for one and "0" for the other.
        String u1 = uname("JS100001", "张明", NJ);
        String u3 = uname("JS100003", "王强", HZ);
        assertNotEquals(u1, u3);
        ApiClient.queryMsgNum(handler, 3, u1, 1211L, "UNIDESK_ACTION_GET_NO_READ_SUM");
        assertEquals("2", ((ReturnValue) obj(3)).returnValue);
        ApiClient.queryMsgNum(handler, 3, u3, 1211L, "UNIDESK_ACTION_GET_NO_READ_SUM");
        assertEquals("0", ((ReturnValue) obj(3)).returnValue);
        // A name that does not belong to the staff number yields no Uname (arg1 non-zero), so
        // uname returns null.
        assertNull(uname("JS100001", "王强", NJ));
    }

    @Test
    public void resetThenChangePassword() throws Exception {
        // Reset codes go only to known staff: js0009 gets sucess false, js0001 gets a code stored
        // on the server.
        ApiClient.getResetPwdVeri(handler, 1, "js0009", NJ);
        assertFalse(((SimpleResult) obj(1)).sucess);
        ApiClient.getResetPwdVeri(handler, 1, "js0001", NJ);
        assertTrue(((SimpleResult) obj(1)).sucess);
        String code = server.smsCodeOf("js0001");

        // Passwords travel 3DES-encoded through Des3Util; the wrong-code guess uses the same
        // either-or choice as in the login test.
        ApiClient.resetPwd(handler, 2, "js0001", NJ, code.equals("000000") ? "111111" : "000000", Des3Util.encode("Reset@2025"));
        SimpleResult wrong = obj(2);
        assertFalse(wrong.sucess);
        assertEquals("验证码错误", wrong.resultMsg);
        ApiClient.resetPwd(handler, 2, "js0001", NJ, code, Des3Util.encode("Reset@2025"));
        assertTrue(((SimpleResult) obj(2)).sucess);

        // modifyPwd takes no area argument, so the application's shared areaCode is set to NJ
        // before it is called.
        CommonApplication.getInstance().areaCode = NJ;
        // The last argument is the old password; Desk@2024 no longer matches because the reset
        // above replaced it with Reset@2025.
        ApiClient.modifyPwd(handler, 3, "js0001", Des3Util.encode("Change@2025"), Des3Util.encode("Desk@2024"));
        SimpleResult oldWrong = obj(3);
        assertFalse(oldWrong.sucess);
        assertEquals("原密码错误", oldWrong.resultMsg);
        ApiClient.modifyPwd(handler, 3, "js0001", Des3Util.encode("Change@2025"), Des3Util.encode("Reset@2025"));
        assertTrue(((SimpleResult) obj(3)).sucess);

        // Proves the change took effect: the password check inside sendLoginVeriCodeByStaff now
        // accepts Change@2025.
        ApiClient.sendLoginVeriCodeByStaff(handler, 4, "js0001", "Change@2025", NJ, "imei");
        assertEquals(0, ((CaptchaResult) obj(4)).resultCode);
    }

    // ------------------------------------------------------------------ desk gateway

    @Test
    public void eachStaffGetsOwnDesk() throws Exception {
        // Different staff in different areas get different page configs: category names, styleType
        // and function order all differ.
        PageContent nj = desk("JS100001", NJ);
        PageContent hz = desk("js0003", HZ);
        assertEquals(Arrays.asList("常用", "办公", "公司公告"), names(nj));
        assertEquals("2", nj.styleType);
        assertEquals(Collections.singletonList("我的应用"), names(hz));
        assertEquals("1", hz.styleType);
        assertEquals(Arrays.asList(101, 105, 110), funcIds(hz.categoryList.get(0)));
        // Reaches the first instance of the fourth group in SZ's first category; it carries its
        // own service parameter string.
        PostsInst broadband = desk("js0002", SZ).categoryList.get(0).groupList.get(3).funcTmpInstList.get(0);
        assertEquals("宽带受理", broadband.instName);
        assertEquals("product=broadband", broadband.desktopInstType.serviceParam);

        // The reply to getPostsByCateId echoes the requested category id in the message's data
        // bundle under "cateId".
        ApiClient.getPostsByCateId(handler, 2, "js0001", NJ, "android", 1200L, "DESKCFG_ACTION_QUERY_PAGE_CONFIG");
        Message m = reply(2);
        assertEquals(1200L, m.getData().getLong("cateId"));

        // Staff js0001 asking with HZ gets a reply whose sucess is false and whose resultState
        // holds the area mismatch message.
        ApiClient.getAllPosts(handler, 3, "js0001", HZ, "android", "DESKCFG_ACTION_QUERY_PAGE_CONFIG");
        GetAllPostsResult wrongArea = obj(3);
        assertFalse(wrongArea.sucess);
        assertEquals("工号与地区不符", wrongArea.resultState.errorMessage);
    }

    @Test
    public void recommendationsAppliedOrDismissed() throws Exception {
        // Recommendations come back in the order 114, 115, 113, grouped as one CategoryContent.
        ApiClient.queryPushInfo(handler, 1, "js0001", NJ, "android", "DESKCFG_ACTION_QUERY_PUSH_INFO");
        CategoryContent push = ((GetPushPostsResult) obj(1)).resultObj;
        assertEquals(Arrays.asList(114, 115, 113), funcIds(push));

        PostsGroup g = push.groupList.get(0);
        PostsInst pi = g.funcTmpInstList.get(0);
        // Builds an apply request that puts the first recommended function into category 1200,
        // using the group and instance ids from the push reply.
        ArrGroupParam param = new ArrGroupParam(1200L, null, g.groupId, pi.instId, null);
        param.funcTmpInstList = new ArrayList<>();
        param.funcTmpInstList.add(new FuncTmpInst("11", g.groupId, null, "-1", pi.funcTmp.funcName, pi.instId, null,
                pi.funcTmp.funcId, null, 0, "", "", ""));
        ApiClient.applyPush(handler, 2, "js0001", NJ, "android", gson.toJson(Collections.singletonList(param)),
                "DESKCFG_ACTION_APPLY_PUSH_INFO");
        assertTrue(((SimpleResult) obj(2)).sucess);
        // The applied function 114 now appears when the desk is read again, in category 1200.
        assertTrue(funcIds(category(desk("js0001", NJ), 1200L)).contains(114));

        // A push log entry for function 115 with final field "2"; after it, the push list no
        // longer holds 115.
        ArrPushLogParam dismiss = new ArrPushLogParam("115", "-1", "android", "js0001", NJ, "", "", "", "2");
        ApiClient.addPushLog(handler, 3, "android", "js0001", NJ, gson.toJson(Collections.singletonList(dismiss)),
                "DESKCFG_ACTION_ADD_PUSH_LOG");
        assertTrue(((SimpleResult) obj(3)).sucess);

        ApiClient.queryPushInfo(handler, 1, "js0001", NJ, "android", "DESKCFG_ACTION_QUERY_PUSH_INFO");
        // Both 114 (applied) and 115 (logged) are gone, leaving only 113.
        assertEquals(Collections.singletonList(113), funcIds(((GetPushPostsResult) obj(1)).resultObj));
        // the same recommendation can't be applied twice
        ApiClient.applyPush(handler, 2, "js0001", NJ, "android", gson.toJson(Collections.singletonList(param)),
                "DESKCFG_ACTION_APPLY_PUSH_INFO");
        // The second apply of the same param is refused, with sucess false.
        assertFalse(((SimpleResult) obj(2)).sucess);
    }

    @Test
    public void templateTypesListsSearchAndSeenLog() throws Exception {
        // Three template types come back; the first reports one new template, listing function
        // 114.
        ApiClient.getTemplateType(handler, 1, "js0001", "android", NJ, "DESKCFG_ACTION_QUERY_ALL_TEMP_TYPE");
        List<TemplateType> types = ((TemplateTypeResult) obj(1)).resultObj;
        assertEquals(3, types.size());
        assertEquals("1", types.get(0).newFuncTempNum);
        assertEquals(Collections.singletonList(114), types.get(0).funcIdsForNew);

        ApiClient.getTemplateListByTempId(handler, 2, "js0001", "android", NJ, "1", types.get(0).funcIdsForNew,
                "DESKCFG_ACTION_QUERY_TEMP_WITH_INST_TYPE");
        List<Integer> ofType = new ArrayList<>();
        for (DeskTopFuncTmp t : ((SearchTemplatesResult) obj(2)).resultObj) ofType.add(t.funcId);
        // Templates of type "1" come back sorted by function id here, including the new one.
        assertEquals(Arrays.asList(101, 104, 109, 112, 113, 114), ofType);

        List<ArrFuncTempLogEle> seen = Collections.singletonList(new ArrFuncTempLogEle(NJ, "1", "js0001", null, null, "android", "114"));
        ApiClient.addFuncTempLog(handler, 3, "js0001", NJ, "android", gson.toJson(seen), "DESKCFG_ACTION_ADD_FUNC_TEMP_LOGS");
        // Starts at "1" so the loop runs at least once; it stops as soon as newFuncTempNum reads
        // null, or after 50 reads, and the assertion then fails if the count is still set.
        String fresh = "1";
        for (int i = 0; i < 50 && fresh != null; i++) { // the log call has no reply: read until it has landed
            // Each pass sends with what 1 and obj(1) consumes that reply, so no stale reply is
            // left for the next pass.
            ApiClient.getTemplateType(handler, 1, "js0001", "android", NJ, "DESKCFG_ACTION_QUERY_ALL_TEMP_TYPE");
            fresh = ((TemplateTypeResult) obj(1)).resultObj.get(0).newFuncTempNum;
        }
        assertNull(fresh);

        // A keyword search finds 106 and 116; a single-space keyword is refused with sucess false.
        ApiClient.searchFuncTemp(handler, 4, "js0001", NJ, "android", "工单", "DESKCFG_ACTION_SEARCH_FUNC_TEMP");
        List<Integer> hits = new ArrayList<>();
        for (DeskTopFuncTmp t : ((SearchTemplatesResult) obj(4)).resultObj) hits.add(t.funcId);
        assertEquals(Arrays.asList(106, 116), hits);
        ApiClient.searchFuncTemp(handler, 4, "js0001", NJ, "android", " ", "DESKCFG_ACTION_SEARCH_FUNC_TEMP");
        assertFalse(((SearchTemplatesResult) obj(4)).sucess);
    }

    @Test
    public void addedTileAndEditsShowOnTheNextRead() throws Exception {
        String cat = "{\"categoryId\":1200,\"sortNum\":1,\"categoryName\":\"办公\"}";
        // The group argument is a JSON object whose fields are all blank, plus a key that is
        // itself empty; it is sent as it stands.
        String group = "{\"\":\"\",\"sortNum\":\"\",\"groupDesc\":\"\",\"groupName\":\"\"}";
        // A tile instance for function 114; cat places it in category 1200.
        StrInst inst = new StrInst("11", "", "", "F39C12", 114, "", "", 5, "1", null, "", "", "");
        ApiClient.addGroupInst(handler, 1, "js0001", "android", NJ, cat, gson.toJson(inst), group, "DESKCFG_ACTION_ADD_GROUP_INST");
        AddPostsResult added = obj(1);
        assertTrue(added.sucess);
        assertEquals(114, added.resultObj.inst.funcTmp.funcId);
        assertEquals(1200L, added.resultObj.inst.categoryId);
        // The same tile sent again is refused, so a function can be added to a category only once.
        ApiClient.addGroupInst(handler, 1, "js0001", "android", NJ, cat, gson.toJson(inst), group, "DESKCFG_ACTION_ADD_GROUP_INST");
        assertFalse(((AddPostsResult) obj(1)).sucess);

        CategoryContent rename = new CategoryContent(1200L, "协同办公", 1);
        // One call carries several lists in fixed argument slots: the second slot renames
        // categories and the fifth deletes instances; unused slots are null.
        ApiClient.updateOrDelCFG(handler, 2, "js0001", NJ, "android", null, gson.toJson(Collections.singletonList(rename)),
                null, null, gson.toJson(Collections.singletonList(new DelInst(1241L))), null, "DESKCFG_ACTION_DELETE_AND_UPDATE");
        assertTrue(((SimpleResult) obj(2)).sucess);
        CategoryContent office = category(desk("js0001", NJ), 1200L);
        assertEquals("协同办公", office.categoryName);
        assertTrue(funcIds(office).contains(114));
        // After deleting instance 1241, function 111 no longer shows in category 1200, while the
        // added 114 stays.
        assertFalse(funcIds(office).contains(111));

        CategoryContent locked = new CategoryContent(1300L, "公司公告", 2);
        // A category list in the first slot is a deletion request; category 1300 refuses it, and
        // the desk keeps all three categories.
        ApiClient.updateOrDelCFG(handler, 2, "js0001", NJ, "android", gson.toJson(Collections.singletonList(locked)),
                null, null, null, null, null, "DESKCFG_ACTION_DELETE_AND_UPDATE");
        SimpleResult refused = obj(2);
        assertFalse(refused.sucess);
        assertEquals("该分类不可删除", refused.resultMsg);
        assertEquals(3, desk("js0001", NJ).categoryList.size());
    }

    @Test
    public void categoriesAddedDeletedAndRestored() throws Exception {
        // The new category's id is taken from the reply and used below to delete and restore it.
        ApiClient.addCategory(handler, 1, "js0001", NJ, "android", "{\"categoryName\":\"报表\",\"sortNum\":3}", "DESKCFG_ACTION_ADD_CATEGORY");
        AddCategoryResult added = obj(1);
        assertTrue(added.sucess);
        long id = added.resultObj.categoryId;
        // A second category with the same name is refused even with a different sortNum.
        ApiClient.addCategory(handler, 1, "js0001", NJ, "android", "{\"categoryName\":\"报表\",\"sortNum\":4}", "DESKCFG_ACTION_ADD_CATEGORY");
        assertFalse(((AddCategoryResult) obj(1)).sucess);

        CategoryContent del = new CategoryContent(id, "报表", 3);
        ApiClient.updateOrDelCFG(handler, 2, "js0001", NJ, "android", gson.toJson(Collections.singletonList(del)),
                null, null, null, null, null, "DESKCFG_ACTION_DELETE_AND_UPDATE");
        assertTrue(((SimpleResult) obj(2)).sucess);
        assertFalse(names(desk("js0001", NJ)).contains("报表"));
        // The deleted list holds a category that was already deleted in the data as well as the
        // one just deleted, in that order.
        ApiClient.queryDeleteCate(handler, 3, "js0001", NJ, "android", "DESKCFG_ACTION_QUERY_ROLLBACK_CATEGORY");
        List<String> deleted = new ArrayList<>();
        for (CallbackContent c : ((GetCallbackCategoryResult) obj(3)).resultObj) deleted.add(c.categoryName);
        assertEquals(Arrays.asList("数据报表", "报表"), deleted);

        // Restoring category 1400 returns its content, whose functions are [113]; restoring it a
        // second time is refused.
        ApiClient.addOneDeleteCate(handler, 4, "js0001", NJ, "android", "DESKCFG_ACTION_ROLLBACK_CATEGORY", 1400L);
        assertEquals(Collections.singletonList(113), funcIds(((AddCategoryResult) obj(4)).resultObj));
        ApiClient.addOneDeleteCate(handler, 4, "js0001", NJ, "android", "DESKCFG_ACTION_ROLLBACK_CATEGORY", 1400L);
        assertFalse(((AddCategoryResult) obj(4)).sucess);
        ApiClient.addOneDeleteCate(handler, 4, "js0001", NJ, "android", "DESKCFG_ACTION_ROLLBACK_CATEGORY", id);
        assertTrue(((AddCategoryResult) obj(4)).sucess);

        // Restored categories are appended after the existing three, in the order they were
        // restored.
        assertEquals(Arrays.asList("常用", "办公", "公司公告", "数据报表", "报表"), names(desk("js0001", NJ)));
        ApiClient.queryDeleteCate(handler, 3, "js0001", NJ, "android", "DESKCFG_ACTION_QUERY_ROLLBACK_CATEGORY");
        assertTrue(((GetCallbackCategoryResult) obj(3)).resultObj.isEmpty());
        // The deletes and restores on js0001's desk leave js0003's desk in HZ unchanged.
        assertEquals(Collections.singletonList("我的应用"), names(desk("js0003", HZ)));
    }

    // ------------------------------------------------------------------ badges

    @Test
    public void badgeCountsComeFromTheStaffsRecords() throws Exception {
        String u = uname("JS100001", "张明", NJ);
        // Badge requests echo the instance id in the message's data bundle, so the desk can tell
        // which tile the count is for.
        ApiClient.simpleGetNum(handler, 1, u, "state=unpaid", 1121L, "DESK_QRY_ORDER_NUM");
        Message m = reply(1);
        assertEquals("3", ((ReturnValue) m.obj).returnValue);
        assertEquals(1121L, m.getData().getLong("instId"));
        ApiClient.simpleGetNum(handler, 1, u, "product=mobile", 1161L, "DESK_QRY_ACCEPT_NUM");
        assertEquals("7", ((ReturnValue) obj(1)).returnValue);
        // The same filter gives a different count for another staff, so counts come from each
        // staff's own records.
        ApiClient.simpleGetNum(handler, 1, uname("JS100002", "李芳", SZ), "state=unpaid", 2111L, "DESK_QRY_ORDER_NUM");
        assertEquals("1", ((ReturnValue) obj(1)).returnValue);

        ApiClient.queryMsgNum(handler, 2, u, 1211L, "UNIDESK_ACTION_GET_NO_READ_SUM");
        assertEquals("2", ((ReturnValue) obj(2)).returnValue);
        ApiClient.queryNtNum(handler, 3, "js0001", 1212L, NJ, "UNIDESK_ACTION_GET_NT_NUM");
        assertEquals("2", ((GetNtNum) obj(3)).count);

        // totalCount reports three matching tasks while taskList holds one; queryTaskList with "3"
        // in that argument returns all three, in the order asserted below.
        ApiClient.queryTodoThingNum(handler, 4, u, "0,1", null, "1", 1141L, "UNIDESK_ACTION_QUERY_TASK_LIST_BY_PARAMS");
        QueryTaskListResult todo = obj(4);
        assertEquals("3", todo.totalCount);
        assertEquals(1, todo.taskList.size());
        ApiClient.queryTaskList(handler, 4, u, "0,1", null, "3", 1251L, "DESK_QRY_TASK_LIST");
        QueryTaskListResult list = obj(4);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.taskList.size(); i++) ids.add(list.taskList.get(i).taskInstanceId);
        assertEquals("soonest deadline first", Arrays.asList("T1002", "T1001", "T1003"), ids);

        ApiClient.queryWeAgentTaskNum(handler, 5, "wa_zhangming", 1221L, "UNIDESK_GET_TASK_COUNT_BY_USERID");
        assertEquals("2", ((WeAgentTaskNum) obj(5)).taskCount);

        // After expireUname, the same Uname still gets a reply, but its returnValue is null.
        server.expireUname(u);
        ApiClient.queryMsgNum(handler, 2, u, 1211L, "UNIDESK_ACTION_GET_NO_READ_SUM");
        assertNull("a stale Uname gets no count", ((ReturnValue) obj(2)).returnValue);
    }

    // ------------------------------------------------------------------ mail and accounts

    @Test
    public void oaBindingOpensTheMailbox() throws Exception {
        // A wrong OA password gives status "1" and an empty sid; the sid from the correct password
        // opens the mailbox below.
        ApiClient.bindingOA(handler, 1, "zhangming", "oa000000", "PORTAL_LOGIN_VERIFY");
        PortalLoginVerifyResult wrong = obj(1);
        assertEquals("1", wrong.status);
        assertTrue(StringUtils.isEmpty(wrong.sid));
        ApiClient.bindingOA(handler, 1, "zhangming", "oa123456", "PORTAL_LOGIN_VERIFY");
        String sid = ((PortalLoginVerifyResult) obj(1)).sid;

        // The count call fills only mail.count; mail.data stays null until the list call with "2"
        // returns two mails.
        ApiClient.getMailNumRequest(handler, 2, sid, 1131L, "UNIDESK_ACTION_GET_MAIL_NUM");
        Mails count = obj(2);
        assertEquals("2", count.mail.count);
        assertNull(count.mail.data);
        ApiClient.getMailListRequest(handler, 3, sid, "2", "UNIDESK_ACTION_GET_MAIL_LIST");
        Mails list = obj(3);
        assertEquals("zhangming", list.loginname);
        assertEquals(2, list.mail.data.size());
        assertEquals("关于开展年终盘点的通知", list.mail.data.get(0).title);

        // An unknown sid still gives a reply, but its mail is null.
        ApiClient.getMailListRequest(handler, 3, "no-such-sid", "10", "UNIDESK_ACTION_GET_MAIL_LIST");
        assertNull(((Mails) obj(3)).mail);
    }

    @Test
    public void subSystemAccountsAreChecked() throws Exception {
        // Binding results arrive in arg1: 1 for one password and 2 for the other.
        ApiClient.bindingWeAgent(handler, 1, "wa_zhangming", "wa2024", "UNIDESK_ACTION_WE_AGENT_BIND");
        assertEquals(1, reply(1).arg1);
        ApiClient.bindingWeAgent(handler, 1, "wa_zhangming", "wa2025", "UNIDESK_ACTION_WE_AGENT_BIND");
        assertEquals(2, reply(1).arg1);

        // The same account and password give arg1 0 in NJ and 1 in SZ.
        ApiClient.emVerifyNumPwd(handler, 2, "em_zhangming", "em2024", NJ, "UNIDESK_ACTION_CHECK_LOGIN_WORK_NUMBER");
        assertEquals(0, reply(2).arg1);
        ApiClient.emVerifyNumPwd(handler, 2, "em_zhangming", "em2024", SZ, "UNIDESK_ACTION_CHECK_LOGIN_WORK_NUMBER");
        assertEquals(1, reply(2).arg1);
        // Points desktopUrl at an endpoint whose answer has no resultParam; the reply then still
        // carries what 2, not the failure form, with arg1 1.
        String url = Constants.getInstance().desktopUrl;
        Constants.getInstance().desktopUrl = "http://127.0.0.1:18765/idcert/auth"; // answers without resultParam
        try {
            ApiClient.emVerifyNumPwd(handler, 2, "em_zhangming", "em2024", NJ, "UNIDESK_ACTION_CHECK_LOGIN_WORK_NUMBER");
            Message failed = reply(2);
            assertEquals(2, failed.what);
            assertEquals(1, failed.arg1);
        } finally {
            // Constants is a shared singleton, so the URL is restored in finally; otherwise a
            // failed assertion would leave later tests on the wrong endpoint.
            Constants.getInstance().desktopUrl = url;
        }

        // With BIND_WORK_HELPER and URL-encoded arguments one binding comes back, naming the staff
        // and manager ids; BIND_MCRM with plain arguments gives an empty list.
        ApiClient.bindingAcct(handler, 3, EncodeUtil.enURLcode("js0001"), null, EncodeUtil.enURLcode("wh_zhangming"),
                EncodeUtil.enURLcode("wh2024"), EncodeUtil.enURLcode(NJ), "android", "dev", "BIND_WORK_HELPER");
        List<BindingAcctResult> bound = obj(3);
        assertEquals(1, bound.size());
        assertEquals("js0001", bound.get(0).staffID);
        assertEquals("M3201001", bound.get(0).managerID);
        ApiClient.bindingAcct(handler, 3, "js0001", null, "wh_zhangming", "wh2024", NJ, "android", "dev", "BIND_MCRM");
        assertTrue(((List<?>) obj(3)).isEmpty());
    }

    // ------------------------------------------------------------------ settings and logs

    @Test
    public void feedbackShareAndLogsAreKept() throws Exception {
        // The reply text counts the feedback (第1条 for the first); empty content gets resultCode
        // "0"; the server keeps the first content under "feedback".
        ApiClient.feedback(handler, 1, null, "桌面加载慢", "js0001", null, null, "1.0", null, "UNIDESK_ACTION_FEED_BACK");
        ResultStr ok = obj(1);
        assertEquals("1", ok.resultCode);
        assertTrue(ok.result.contains("第1条"));
        ApiClient.feedback(handler, 1, null, "", "js0001", null, null, "1.0", null, "UNIDESK_ACTION_FEED_BACK");
        assertEquals("0", ((ResultStr) obj(1)).resultCode);
        assertEquals("桌面加载慢", new JSONObject(first(server.received("feedback"))).getString("content"));

        // Of the two numbers sent, only "12345" is reported back in failAccNbrs.
        SmsParam sms = new SmsParam(new ArrayList<>(Arrays.asList("13951000002", "12345")), "推荐统一工作台", NJ);
        ApiClient.sendSMS(handler, 2, sms, "UNIDESK_ACTION_SMS_SEND");
        assertEquals(Collections.singletonList("12345"), ((SmsSendResult) obj(2)).failAccNbrs);

        // The test waits for no reply to either log call; it polls the server until each action
        // has been received exactly once.
        ApiClient.userLoginLog(handler, 3, "js0001", NJ, "android", "15", "1", "1.0", "robolectric",
                "UNIDESK_ACTION_USER_LOGIN_LOG", "imei", "127.0.0.1");
        ApiClient.saveErrorLog("js0001", NJ, "java.lang.IllegalStateException: 测试");
        TestSupport.idleUntil("the logs", () -> server.received("UNIDESK_ACTION_USER_LOGIN_LOG").size() == 1
                && server.received("UNIDESK_ACTION_ERROR_LOG").size() == 1);
        assertEquals("java.lang.IllegalStateException: 测试",
                new JSONObject(first(server.received("UNIDESK_ACTION_ERROR_LOG"))).getString("errorMsg"));
    }

    @Test
    public void upgradePointsAtItsPackage() throws Exception {
        // The reply depends on the second argument: "2001" and "2002" give different versions, and
        // "3" in place of "1" gives a null obj, as nothing newer is on offer.
        ApiClient.upgrade(handler, 1, null, "2001", "1", "1", null, "15", "UNIDESK_ACTION_UPGRADE");
        UpgradeInfo info = obj(1);
        assertEquals("1.2.0", info.softVersion);
        ApiClient.upgrade(handler, 1, null, "2002", "1", "1", null, "15", "UNIDESK_ACTION_UPGRADE");
        assertEquals("1.3.0-beta", ((UpgradeInfo) obj(1)).softVersion);
        ApiClient.upgrade(handler, 1, null, "2001", "3", "1", null, "15", "UNIDESK_ACTION_UPGRADE");
        assertNull("no newer version", obj(1));

        // Downloads the package from upgradeUrl and reads one entry from it; p.load reads only
        // that entry, because ZipInputStream ends each read at the entry's end.
        HttpURLConnection c = (HttpURLConnection) new URL(info.upgradeUrl).openConnection();
        Properties p = new Properties();
        try (ZipInputStream zip = new ZipInputStream(c.getInputStream())) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) if (e.getName().equals("assets/version.properties")) p.load(zip);
        }
        assertEquals("1.2.0", p.getProperty("versionName"));
        assertEquals("3", p.getProperty("versionCode"));
    }

    // ------------------------------------------------------------------ icons, uploads, ID card

    @Test
    public void iconsUnderBaseIconUrl() throws Exception {
        // A ConcurrentHashMap cannot hold null values, so a load that yields no bitmap is recorded
        // as "none"; the wait below counts entries, three in all.
        Map<String, Object> bitmaps = new ConcurrentHashMap<>();
        for (String url : new String[]{ServerInfo.ICON_URL + "101.png", ServerInfo.ICON_URL_ST2 + "banner_2.png",
                ServerInfo.ICON_URL + "999.png"}) {
            ApiClient.loadImage(url, new ImageView(RuntimeEnvironment.getApplication()),
                    (bitmap, view) -> bitmaps.put(url, bitmap == null ? "none" : bitmap));
        }
        TestSupport.idleUntil("the icons", () -> bitmaps.size() == 3);
        Bitmap icon = (Bitmap) bitmaps.get(ServerInfo.ICON_URL + "101.png");
        // Each icon URL returns its own image, told apart by width, 96 and 320; the missing
        // 999.png yields no bitmap.
        assertEquals(96, icon.getWidth());
        assertEquals(320, ((Bitmap) bitmaps.get(ServerInfo.ICON_URL_ST2 + "banner_2.png")).getWidth());
        assertEquals("none", bitmaps.get(ServerInfo.ICON_URL + "999.png"));
    }

    /**
     * Writes the bytes to a cache file and posts it as "upload" with SystemId "1001"; returns the
     * status and body text.
     */
    private Object[] post(String url, String fileName, byte[] bytes) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), fileName);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        RequestParams params = new RequestParams();
        params.put("SystemId", "1001");
        params.put("upload", f);
        Object[] result = new Object[2];
        PortalClient.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, byte[] body) {
                // The body is stored before the status, so once the wait sees result[0] set,
                // result[1] is already filled.
                result[1] = new String(body);
                result[0] = status;
            }

            @Override
            public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
                // Failures may arrive without a body, hence the null check.
                result[1] = body == null ? null : new String(body);
                result[0] = status;
            }
        });
        TestSupport.idleUntil("the upload", () -> result[0] != null);
        return result;
    }

    @Test
    public void uploadsAreKeptAndServedBack() throws Exception {
        String u = uname("JS100001", "张明", NJ);
        // The eight-byte PNG file signature followed by five payload bytes; the download below
        // must return exactly these bytes.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 26, '\n', 1, 2, 3, 4, 5};
        Object[] ok = post(StringUtils.makeUrl("upload/picture", u), "photo.png", png);
        assertEquals(200, ok[0]);
        JSONObject answer = new JSONObject((String) ok[1]);
        assertEquals("js0001", answer.getString("staffId"));
        assertEquals("1001", answer.getString("systemId"));
        try (InputStream in = new URL(answer.getString("url")).openStream()) {
            ByteArrayOutputStream back = new ByteArrayOutputStream();
            in.transferTo(back);
            assertTrue(Arrays.equals(png, back.toByteArray()));
        }

        // Text sent to upload/picture gets 400, a bad token 401; only the two accepted uploads are
        // kept, one picture and one file.
        assertEquals(400, post(StringUtils.makeUrl("upload/picture", u), "note.txt", "不是图片".getBytes("UTF-8"))[0]);
        assertEquals(401, post(StringUtils.makeUrl("upload/file", "bad-token"), "note.txt", new byte[]{1})[0]);
        assertEquals(200, post(StringUtils.makeUrl("upload/file", u), "note.txt", new byte[]{1})[0]);
        assertEquals(2, server.received("upload:picture").size() + server.received("upload:file").size());
    }

    /**
     * Same status-last ordering as in post; start() sends the request, and the wait polls for the
     * status.
     */
    private Object[] decode(String firm, String content) throws InterruptedException {
        Object[] result = new Object[2];
        new BTIDCardInfoRequest(RuntimeEnvironment.getApplication(), handler, 1, firm, content, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, JSONObject response) {
                result[1] = response;
                result[0] = status;
            }

            @Override
            public void onFailure(int status, Header[] headers, String body, Throwable error) {
                result[1] = body;
                result[0] = status;
            }
        }).start();
        TestSupport.idleUntil("the decoded card", () -> result[0] != null);
        return result;
    }

    @Test
    public void decodeUserInfoReadsTheCard() throws Exception {
        String card = "<certificate><partyName>赵六</partyName><gender>男</gender><certNumber>%s</certNumber></certificate>";
        // A valid certificate comes back decoded under data.userInfo.
        Object[] ok = decode("YADR-BT", String.format(card, "11010519491231002X"));
        assertEquals(200, ok[0]);
        JSONObject info = ((JSONObject) ok[1]).getJSONObject("data").getJSONObject("userInfo");
        assertEquals("赵六", info.getString("partyName"));
        assertEquals("11010519491231002X", info.getString("certNumber"));

        // The number differs only in its last character, and the server answers 400 with a
        // check-failure message.
        Object[] bad = decode("YADR-BT", String.format(card, "110105194912310021"));
        assertEquals(400, bad[0]);
        assertEquals("证件号码校验失败", bad[1]);
    }
}
