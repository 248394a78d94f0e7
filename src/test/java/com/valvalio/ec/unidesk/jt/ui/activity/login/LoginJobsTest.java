/*
 * Runs the login screen the way a user would against the back end from TestSupport.server(). It
 * covers phone and SMS login, staff-number and password login with an extra SMS step, the region
 * wheels, remembered logins replayed on the next start, password reset and change, and logout
 * after the session is lost. Small helpers fill and read views, find clickable views by label, and
 * wait for toasts or started screens with TestSupport.idleUntil. The tests share state through
 * CommonApplication's session fields and the saved preferences; newProcess() clears the fields but
 * keeps the preferences, as a restart would. Counting LoginRequest log lines before and after a
 * step shows whether that step sent anything.
 */
package com.valvalio.ec.unidesk.jt.ui.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.valvalio.ec.unidesk.jt.ui.activity.setting.ModifyPwdActivity;
import com.valvalio.ec.unidesk.jt.ui.adapter.wheel.WheelAdapter;
import com.valvalio.ec.unidesk.jt.ui.wheel.WheelView;
import com.valvalio.ec.unidesk.jt.ui2.activity.UniDeskActivity2New;
import com.valvalio.ec.unidesk.jt.ui2.activity.setting.SettingsActivity2;
import com.valvalio.ec.unidesk.jt.utils.StringUtils;
import com.valvalio.ec.unidesk.jt.utils.SystemPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import backend.BackEnd;

/** Login jobs, from the launcher against the stand-in back end. */
@RunWith(AppTestRunner.class)
public class LoginJobsTest {

    private BackEnd server;

    @Before
    public void setUp() throws Exception {
        // Runs before every test; smsCodeOf on this server returns the last code sent to an
        // account.
        server = TestSupport.server();
    }

    @Test
    public void staffIdAndPasswordOpenTheDesk() throws Exception {
        Intent desk = TestSupport.loginAs("js0001", "Desk@2024", 0, 1);
        // loginAs performs the full staff login and returns the intent the login screen started,
        // which must target the New desk.
        assertEquals(UniDeskActivity2New.class.getName(), desk.getComponent().getClassName());
    }

    // ------------------------------------------------------------------ helpers

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        // Reads any TextView, including EditTexts, as a plain string.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits for a toast with this text (the toast record is cleared first, so an earlier one doesn't count). */
    static void clickForToast(View v, String toast) throws InterruptedException {
        // Resetting the toast record first stops a toast with the same text from an earlier step
        // from satisfying the wait at once.
        ShadowToast.reset();
        TestSupport.click(v);
        // The toast may only appear after a network reply, so this polls instead of reading it
        // right after the click.
        TestSupport.idleUntil("the message " + toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** How many requests the login family has sent (LoginRequest logs each before it goes out). */
    static int requests() {
        // LoginRequest writes one log line per request, so comparing this count before and after a
        // step shows whether that step sent a request.
        return ShadowLog.getLogsForTag("LoginRequest").size();
    }

    static Intent nextScreen(Activity a) throws InterruptedException {
        // peek leaves the intent queued so the next line can take it. Polling covers logins that
        // start the desk only after a reply.
        TestSupport.idleUntil("the next screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /** The clickable view that shows this text or content description, as a user finds it. */
    static View labelled(Activity a, String label) {
        // The search starts at the decor view and, unlike a text search, needs an exact match on a
        // shown view.
        View v = find(a.getWindow().getDecorView(), label);
        assertNotNull("no view labelled " + label, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }

    private static View find(View v, String label) {
        // A shown view matches when its text or its content description equals the label exactly.
        // A null description is compared as empty, so it never matches a non-empty label.
        if (v.isShown() && ((v instanceof TextView && label.contentEquals(((TextView) v).getText()))
                || label.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription()))) return v;
        // The search is depth-first through the children in order, so the first match in tree
        // order is returned.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** A tile of the desk that opens a web page (an HTML5 entry: a click URL, no app or native entry). */
    static View webTile(View v) {
        // Only clickable views tagged with a BaseWordPosts count as tiles.
        if (v.hasOnClickListeners() && v.getTag() instanceof BaseWordPosts) {
            BaseWordPosts p = (BaseWordPosts) v.getTag();
            // A web tile has an empty paramFormat and clientUri but a non-empty clickUrl. A tile
            // with either of the first two set opens something other than a page.
            if (StringUtils.isEmpty(p.paramFormat) && StringUtils.isEmpty(p.clientUri)
                    && !StringUtils.isEmpty(p.clickUrl)) return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = webTile(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        }
        // Returns null when no such tile has been laid out yet, which the caller uses as the wait
        // condition.
        return null;
    }

    /** Fills the staff form (mode 0), ticking "remember" if asked, and taps login. */
    static Activity staffForm(String staffId, String pwd, int province, int city, boolean remember) {
        // startLogin opens the login screen in its default phone mode.
        Activity login = TestSupport.startLogin();
        // The parent of the tick box holds the click listener, so the parent is clicked.
        if (remember) TestSupport.click((View) login.findViewById(R.id.imageChooseBox).getParent());
        // switchImage changes the form from phone mode to staff mode. It must come before typing,
        // because switching empties the user name field.
        TestSupport.click(login.findViewById(R.id.switchImage));
        // Region indexes follow the wheels: a province index, then a city index where 0 means the
        // province itself.
        TestSupport.chooseRegion(login, province, city);
        type(login, R.id.editUsername, staffId);
        type(login, R.id.editPassword, pwd);
        return login;
    }

    /** The app's session fields gone, as in a new process (the preferences stay). */
    static void newProcess() {
        CommonApplication app = CommonApplication.getInstance();
        // Only these in-memory fields are cleared and the preferences are kept, so the next login
        // screen can find a remembered login.
        app.staffId = app.userName = app.staffNumber = app.areaCode = app.detailAreaCode = app.Uname = null;
    }

    static String pref(String key) {
        // A null result means the key has been cleared.
        return SystemPreference.getString(CommonApplication.getInstance(), key);
    }

    /** The login screen opened by a "forgot password" tap after the staff form was filled. */
    static Activity resetScreen(String staffId, int province, int city) throws InterruptedException {
        Activity login = TestSupport.startLogin();
        TestSupport.click(login.findViewById(R.id.switchImage));
        TestSupport.chooseRegion(login, province, city);
        type(login, R.id.editUsername, staffId);
        // The forgot-password link is found through its string resource, as the layout labels it.
        TestSupport.click(labelled(login, login.getString(R.string.forgetPassword)));
        Intent i = nextScreen(login);
        // The reset screen is built from the intent the login screen started, so it receives the
        // staff id and region typed on the form.
        assertEquals(ResetPwdActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(ResetPwdActivity.class, i).setup().get();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void regionWheelsListTheRegionTableAndSetTheArea() {
        Activity login = TestSupport.startLogin();
        // The region row's parent handles the click and opens a sheet with a province wheel and a
        // city wheel.
        TestSupport.click((View) login.findViewById(R.id.textRegion).getParent());
        Dialog sheet = ShadowDialog.getLatestDialog();
        WheelView province = sheet.findViewById(R.id.wheelProvince), city = sheet.findViewById(R.id.wheelCity);
        WheelAdapter provinces = (WheelAdapter) province.getViewAdapter();
        // The region table has four provinces; index 1 is 浙江省.
        assertEquals(4, provinces.getItemsCount());
        assertEquals("浙江省", provinces.getData(1).regionName);
        // the city wheel starts with the first province itself, then its cities
        assertEquals("江苏省", ((WheelAdapter) city.getViewAdapter()).getData(0).regionName);
        assertEquals(4, city.getViewAdapter().getItemsCount());

        // Moving the province wheel refills the city wheel, so its adapter has to be read again.
        province.setCurrentItem(1, false);
        WheelAdapter cities = (WheelAdapter) city.getViewAdapter();
        // The city wheel now has three entries, the province and then two cities; index 2 is 宁波市.
        assertEquals(3, cities.getItemsCount());
        assertEquals("宁波市", cities.getData(2).regionName);
        city.setCurrentItem(2, false);
        // Confirming closes the sheet, writes the joined province-city label and sets the
        // application's areaCode.
        TestSupport.click(sheet.findViewById(R.id.confirm));

        assertFalse(sheet.isShowing());
        assertEquals("浙江省-宁波市", text(login, R.id.textRegion));
        assertEquals("8330200", CommonApplication.getInstance().areaCode);
    }

    @Test
    public void phoneAndSmsCodeOpenTheDeskAndAWrongCodeStays() throws Exception {
        Activity login = TestSupport.startLogin(); // phone mode is the default
        // In phone mode the SMS code row is visible from the start.
        assertEquals(View.VISIBLE, login.findViewById(R.id.layoutCaptcha).getVisibility());
        TestSupport.chooseRegion(login, 0, 1);
        type(login, R.id.editUsername, "13951000001");
        Button send = login.findViewById(R.id.buttonSendCaptcha);
        // The toast masks the middle digits of the phone number.
        clickForToast(send, "验证码已发送至139****0001");
        // The code is looked up by staff id, so this phone number belongs to js0001.
        String code = server.smsCodeOf("js0001");
        assertNotNull(code);
        // After sending, the button shows a countdown and stops taking clicks.
        assertTrue(send.getText().toString(), send.getText().toString().startsWith("已发送("));
        assertFalse(send.isClickable());
        // Advancing the main looper 61 seconds runs the countdown out, which restores the label
        // and makes the button clickable again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("发送验证码", send.getText().toString());
        assertTrue(send.isClickable());

        // Builds a wrong code by changing the first digit: a leading 9 becomes 0 and any other
        // digit becomes 9. For example, 482913 becomes 982913, so the result always differs from
        // the real code.
        type(login, R.id.editCaptcha, code.charAt(0) == '9' ? "0" + code.substring(1) : "9" + code.substring(1));
        clickForToast(login.findViewById(R.id.buttonLogin), "验证码错误");
        // A refused code leaves the user on the form: nothing is started and the screen stays
        // open.
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertFalse(login.isFinishing());

        type(login, R.id.editCaptcha, code);
        TestSupport.click(login.findViewById(R.id.buttonLogin));
        // The right code starts the New desk and finishes the login screen.
        assertEquals(UniDeskActivity2New.class.getName(), nextScreen(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertNotNull(CommonApplication.getInstance().Uname);
        // The session fields are filled from the reply, including the staff number.
        assertEquals("JS100001", CommonApplication.getInstance().staffNumber);
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheBackEndsMessage() throws Exception {
        Activity login = staffForm("js0001", "Desk@2025", 0, 1, false);
        // The refusal toast shows the back end's message.
        clickForToast(login.findViewById(R.id.buttonLogin), "工号或密码错误");
        assertNull(shadowOf(login).peekNextStartedActivity());
        // After a failed login Uname stays unset.
        assertNull(CommonApplication.getInstance().Uname);
    }

    @Test
    public void staffPasswordAndSmsCodeWhenTheBackEndAsksForOne() throws Exception {
        // js0002 in this city is an account for which the back end also asks for an SMS code after
        // the password.
        Activity login = staffForm("js0002", "Sms#2024", 0, 3, false);
        // Staff mode hides the code row until the back end asks for a code.
        assertEquals(View.GONE, login.findViewById(R.id.layoutCaptcha).getVisibility());
        // The first reply asks for a code, so the app shows the code row and a prompt.
        clickForToast(login.findViewById(R.id.buttonLogin), "请输入验证码");
        assertEquals(View.VISIBLE, login.findViewById(R.id.layoutCaptcha).getVisibility());
        assertNull(shadowOf(login).peekNextStartedActivity());
        int sent = requests();
        clickForToast(login.findViewById(R.id.buttonLogin), "请输入验证码"); // no code typed yet
        // The second tap is stopped before any request because no code was typed, so the count
        // stays the same.
        assertEquals(sent, requests());

        clickForToast(login.findViewById(R.id.buttonSendCaptcha), "验证码已发送至139****0002");
        type(login, R.id.editCaptcha, server.smsCodeOf("js0002"));
        TestSupport.click(login.findViewById(R.id.buttonLogin));
        assertEquals(UniDeskActivity2New.class.getName(), nextScreen(login).getComponent().getClassName());
        // The detailed area code follows the chosen city.
        assertEquals("8320500", CommonApplication.getInstance().detailAreaCode);
    }

    @Test
    public void emptyFieldsShowTheirMessageAndSendNothing() throws Exception {
        Activity login = TestSupport.startLogin();
        View loginBtn = login.findViewById(R.id.buttonLogin), send = login.findViewById(R.id.buttonSendCaptcha);
        // Fields are checked in order, region then user name then code, and the first empty one
        // stops the login.
        clickForToast(loginBtn, "请选择地区");
        TestSupport.chooseRegion(login, 0, 1);
        clickForToast(loginBtn, "请输入手机号码");
        // The send button checks the phone number too.
        clickForToast(send, "请输入手机号码");
        type(login, R.id.editUsername, "13951000001");
        clickForToast(loginBtn, "请输入验证码");

        TestSupport.click(login.findViewById(R.id.switchImage));
        // Switching to staff mode empties the user name field.
        assertEquals("", text(login, R.id.editUsername));
        clickForToast(loginBtn, "请输入工号");
        // In staff mode the send button checks the user name and then the password, with its own
        // wording.
        clickForToast(send, "请输入用户名");
        type(login, R.id.editUsername, "js0001");
        clickForToast(loginBtn, "请输入密码");
        clickForToast(send, "请输入 密码");

        // None of these taps sent a login request or an SMS code.
        assertEquals(0, requests());
        assertNull(server.smsCodeOf("js0001"));
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void aRememberedLoginOpensTheDeskOnTheNextStart() throws Exception {
        Activity login = staffForm("js0001", "Desk@2024", 0, 1, true);
        TestSupport.click(login.findViewById(R.id.buttonLogin));
        nextScreen(login);
        // Ticking remember saves the flag, the staff id and both region ids, but not the password.
        assertTrue(SystemPreference.getBoolean(login, "checkPassword"));
        assertEquals("js0001", pref("staffId"));
        assertEquals(8320100L, SystemPreference.getLong(login, "commonRegionId"));
        assertEquals(8320100L, SystemPreference.getLong(login, "commonAreacode"));
        assertNull(pref("password")); // never saved

        // Simulates a restart: the session fields are cleared while the preferences stay.
        newProcess();
        Activity again = TestSupport.startLogin();
        // The new login screen fills in the saved staff id and region, then logs in without any
        // tap.
        assertEquals("js0001", text(again, R.id.editUsername));
        assertEquals("江苏省-南京市", text(again, R.id.textRegion));
        assertEquals(UniDeskActivity2New.class.getName(), nextScreen(again).getComponent().getClassName());
        assertTrue(again.isFinishing());
        assertNotNull(CommonApplication.getInstance().Uname);

        // a saved login that lacks its user name is not replayed
        SystemPreference.setString(again, "username", "");
        newProcess();
        // The request count from before the start is compared afterwards to show that nothing was
        // sent.
        int sent = requests();
        Activity third = TestSupport.startLogin();
        assertNull(shadowOf(third).peekNextStartedActivity());
        assertEquals(sent, requests());
    }

    @Test
    public void aRefusedAutoLoginShowsTheFormAndAnUntickedLoginClearsTheSavedOne() throws Exception {
        // Remember is ticked for an account that needs an SMS code.
        Activity login = staffForm("js0002", "Sms#2024", 0, 3, true);
        clickForToast(login.findViewById(R.id.buttonLogin), "请输入验证码");
        clickForToast(login.findViewById(R.id.buttonSendCaptcha), "验证码已发送至139****0002");
        type(login, R.id.editCaptcha, server.smsCodeOf("js0002"));
        TestSupport.click(login.findViewById(R.id.buttonLogin));
        nextScreen(login);
        assertEquals("js0002", pref("staffId"));

        // next start: the back end wants an SMS code, so the replayed login stops at the form
        newProcess();
        ShadowToast.reset();
        Activity again = TestSupport.startLogin();
        // The replayed login receives the request for a code, so the toast appears and the form
        // shows both the password and code rows.
        TestSupport.idleUntil("the code row", () -> "请输入验证码".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, again.findViewById(R.id.layoutCaptcha).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.layoutPassword).getVisibility());
        assertEquals("js0002", text(again, R.id.editUsername));
        assertNull(shadowOf(again).peekNextStartedActivity());

        // the box is now unticked: finishing the login clears what was saved
        type(again, R.id.editPassword, "Sms#2024");
        // The password is typed again before asking for a new code; the replay does not fill it
        // in.
        clickForToast(again.findViewById(R.id.buttonSendCaptcha), "验证码已发送至139****0002");
        type(again, R.id.editCaptcha, server.smsCodeOf("js0002"));
        TestSupport.click(again.findViewById(R.id.buttonLogin));
        nextScreen(again);
        // Finishing a login with the box unticked cleared the saved staff id and the remember
        // flag.
        assertNull(pref("staffId"));
        assertFalse(SystemPreference.getBoolean(again, "checkPassword"));

        int sent = requests();
        // With nothing saved, the next start shows an empty form and sends no request.
        Activity third = TestSupport.startLogin();
        assertEquals("", text(third, R.id.editUsername));
        assertEquals(sent, requests());
        assertNull(shadowOf(third).peekNextStartedActivity());
    }

    @Test
    public void aSavedLoginWhoseTokenIsRefusedIsForgottenAndTheFormShown() throws Exception {
        Activity login = staffForm("js0001", "Desk@2024", 0, 1, true);
        TestSupport.click(login.findViewById(R.id.buttonLogin));
        nextScreen(login);
        // Only the saved staff number is changed, so the replay sends a value the back end
        // rejects.
        SystemPreference.setString(login, "staffNumber", "JS199999"); // no longer known to the back end

        newProcess();
        ShadowToast.reset();
        Activity again = TestSupport.startLogin();
        // The replay fails with an authentication error toast.
        TestSupport.idleUntil("the refusal", () -> "获取鉴权信息失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(again).peekNextStartedActivity());
        // The refused login is forgotten: the saved staff id is cleared, the form is empty and
        // back in phone mode, and the session has no staffId.
        assertNull(pref("staffId"));
        assertEquals("", text(again, R.id.editUsername));
        assertEquals(View.VISIBLE, again.findViewById(R.id.layoutCaptcha).getVisibility()); // the phone form
        assertNull(CommonApplication.getInstance().staffId);
    }

    @Test
    public void resetPasswordThenOnlyTheNewOneLogsIn() throws Exception {
        // The reset screen is opened from a filled staff form, which passes on the region and
        // staff id checked next.
        Activity reset = resetScreen("js0001", 0, 1);
        assertEquals("江苏省-南京市", text(reset, R.id.textArea));
        assertEquals("js0001", text(reset, R.id.user_name));
        Button obtain = reset.findViewById(R.id.obtain_code_btn);
        clickForToast(obtain, "验证码已发送至139****0001");
        // Like the login screen, the obtain button shows a countdown after sending.
        assertTrue(obtain.getText().toString().startsWith("已发送("));
        type(reset, R.id.sms_edit, server.smsCodeOf("js0001"));
        type(reset, R.id.new_pwd, "Nj#Desk2025");
        type(reset, R.id.re_new_pwd, "Nj#Desk2025");
        // The confirm button is found through the ok string resource, and success shows a toast.
        clickForToast(labelled(reset, reset.getString(R.string.ok)), "密码重置成功");
        // One more second of looper time lets the screen finish after the toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(reset.isFinishing());

        Activity login = staffForm("js0001", "Desk@2024", 0, 1, false);
        // The old password is now refused and the new one is accepted.
        clickForToast(login.findViewById(R.id.buttonLogin), "工号或密码错误");
        type(login, R.id.editPassword, "Nj#Desk2025");
        TestSupport.click(login.findViewById(R.id.buttonLogin));
        assertEquals(UniDeskActivity2New.class.getName(), nextScreen(login).getComponent().getClassName());
    }

    @Test
    public void changePasswordFromSettingsLogsOutAndTheNewOneLogsIn() throws Exception {
        // Starts logged in on the New desk and goes through settings to the change-password
        // screen.
        Intent deskIntent = TestSupport.loginAs("js0001", "Desk@2024", 0, 1);
        Activity desk = Robolectric.buildActivity(UniDeskActivity2New.class, deskIntent).setup().get();
        TestSupport.click(labelled(desk, "设置"));
        Intent settingsIntent = nextScreen(desk);
        assertEquals(SettingsActivity2.class.getName(), settingsIntent.getComponent().getClassName());
        Activity settings = Robolectric.buildActivity(SettingsActivity2.class, settingsIntent).setup().get();
        TestSupport.click(labelled(settings, "修改密码"));
        Activity modify = Robolectric.buildActivity(ModifyPwdActivity.class, nextScreen(settings)).setup().get();

        type(modify, R.id.old_pwd, "Desk@2024");
        type(modify, R.id.new_pwd, "Nj#Desk2025");
        type(modify, R.id.re_new_pwd, "Nj#Desk2025");
        clickForToast(labelled(modify, modify.getString(R.string.ok)), "密码修改成功");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A successful change finishes the desk, settings and change screens together and opens
        // the login screen.
        assertTrue(desk.isFinishing() && settings.isFinishing() && modify.isFinishing());
        Intent back = shadowOf(modify).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        // The session staffId is cleared along with them.
        assertNull(CommonApplication.getInstance().staffId);

        Activity login = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        // The login form opens empty, with nothing prefilled.
        assertEquals("", text(login, R.id.editUsername));
        TestSupport.click(login.findViewById(R.id.switchImage));
        TestSupport.chooseRegion(login, 0, 1);
        type(login, R.id.editUsername, "js0001");
        type(login, R.id.editPassword, "Nj#Desk2025");
        TestSupport.click(login.findViewById(R.id.buttonLogin));
        assertEquals(UniDeskActivity2New.class.getName(), nextScreen(login).getComponent().getClassName());
    }

    @Test
    public void logoutWhenTheDeskLostItsSessionClearsAllAndShowsTheLogin() throws Exception {
        Activity login = staffForm("js0001", "Desk@2024", 0, 1, true);
        TestSupport.click(login.findViewById(R.id.buttonLogin));
        Activity desk = Robolectric.buildActivity(UniDeskActivity2New.class, nextScreen(login)).setup().get();
        // Tiles appear only after the desk's requests return, so this waits for one that opens a
        // web page.
        TestSupport.idleUntil("a web page tile", () -> webTile(desk.getWindow().getDecorView()) != null);
        View webTile = webTile(desk.getWindow().getDecorView());
        File cached = new File(desk.getCacheDir(), "page.html");
        // A cache file dated one minute back is created so that the logout can be seen deleting
        // cached files. createNewFile returns false if the file already exists.
        assertTrue(cached.createNewFile() && cached.setLastModified(System.currentTimeMillis() - 60000));

        newProcess(); // the session is lost while the desk stays open
        // Tapping a web tile without a session shows the lost-login toast and logs out.
        clickForToast(webTile, "登陆信息丢失，请重新登录");
        assertNull(pref("staffId"));
        // The saved region id is reset, and getLong reads a missing key as 0.
        assertEquals(0L, SystemPreference.getLong(desk, "commonRegionId"));
        assertFalse(cached.exists());
        // Every activity tracked in Constants' activityList is finishing.
        for (Activity a : Constants.getInstance().activityList) assertTrue(a.isFinishing());
        Intent back = shadowOf(desk).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());

        int sent = requests();
        Activity again = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        // The new login screen shows the phone form with its code row.
        assertEquals(View.VISIBLE, again.findViewById(R.id.layoutCaptcha).getVisibility());
        assertEquals(sent, requests()); // the form, no auto-login
    }

    /** Nothing in the code starts AreaListActivity: it is opened from its intent. */
    @Test
    public void areaListShowsTheSavedAreaAndATapSavesItAndReturnsItsCode() throws Exception {
        // City index 0 selects the province row, so the area code is the province's own.
        Activity login = staffForm("js0001", "Desk@2024", 0, 0, true); // the province itself
        TestSupport.click(login.findViewById(R.id.buttonLogin));
        nextScreen(login);
        CommonApplication app = CommonApplication.getInstance();
        assertEquals("8320100", app.areaCode);

        Activity areas = Robolectric.buildActivity(AreaListActivity.class, new Intent(app, AreaListActivity.class))
                .setup().get();
        ListView list = areas.findViewById(R.id.area_list);
        // The list holds one row, the area saved for this account.
        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("江苏省", ((TextView) row.findViewById(R.id.text_name)).getText().toString());
        // The row shows both the name and its simple_img.
        assertEquals(View.VISIBLE, ((ImageView) row.findViewById(R.id.simple_img)).getVisibility());

        // Tapping the row returns RESULT_CODE and finishes the screen. It also sets the area code
        // and isChangedArea.
        list.performItemClick(row, 0, 0);
        assertEquals(AreaListActivity.RESULT_CODE, shadowOf(areas).getResultCode());
        assertTrue(areas.isFinishing());
        // After the tap areaCode reads 8320000 instead of 8320100, the value the list row carries
        // for the same province.
        assertEquals("8320000", app.areaCode);
        assertTrue(app.isChangedArea);
        // The chosen code is also stored in login_preference under a key that starts with the
        // staff id.
        assertEquals("8320000", app.getSharedPreferences("login_preference", Context.MODE_PRIVATE)
                .getString("js0001_areaCode", null));
    }
}
