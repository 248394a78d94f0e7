/*
 * Drives the password reset and password change screens through weak, mismatched and missing
 * entries and checks the toast each one raises. The request counter from the shared login helpers
 * is read before and after, which shows that locally rejected input never reaches the server. Only
 * a password that passes every local rule is sent, and the server's refusal then appears as a
 * toast while the screen stays open. The three message constants are shared by both screens, so
 * one rule set is checked on each.
 */
package com.valvalio.ec.unidesk.jt.ui.activity.login;

import static com.valvalio.ec.unidesk.jt.ui.activity.login.LoginJobsTest.clickForToast;
import static com.valvalio.ec.unidesk.jt.ui.activity.login.LoginJobsTest.labelled;
import static com.valvalio.ec.unidesk.jt.ui.activity.login.LoginJobsTest.requests;
import static com.valvalio.ec.unidesk.jt.ui.activity.login.LoginJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.valvalio.ec.unidesk.jt.AppTestRunner;
import com.valvalio.ec.unidesk.jt.R;
import com.valvalio.ec.unidesk.jt.TestSupport;
import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.ui.activity.setting.ModifyPwdActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The password rules of the base classes as the reset and change screens apply them, and the back end's refusals. */
@RunWith(AppTestRunner.class)
public class PasswordRulesTest {

    /**
     * Toast text for too few character kinds: at least three of upper case, lower case, digits and
     * special characters.
     */
    static final String KINDS = "密码须包含大写字母、小写字母、数字、特殊字符中的至少三种";
    /**
     * Toast text for a run of three or more consecutive digits or letters.
     */
    static final String RUN = "密码不能包含3位及以上连续的数字或字母";
    /**
     * Toast text for a password shorter than eight characters.
     */
    static final String SHORT = "请输入至少8位密码！";

    @Before
    public void setUp() throws Exception {
        // Each test starts against a freshly started test server, so request counts begin from
        // that server's state.
        TestSupport.server();
    }

    /** Types both passwords, taps OK and expects this message. */
    static void submit(Activity a, String pwd, String again, String message) throws InterruptedException {
        // The helper fills the new and confirmation fields first, then taps the button labelled
        // with the ok string and waits for the given toast.
        type(a, R.id.new_pwd, pwd);
        type(a, R.id.re_new_pwd, again);
        clickForToast(labelled(a, a.getString(R.string.ok)), message);
    }

    @Test
    public void resetScreenStopsAWeakPasswordWithItsRule() throws Exception {
        // The reset screen is opened for this user with the same area arguments that the change
        // test passes to its login.
        Activity reset = LoginJobsTest.resetScreen("js0001", 0, 1);
        type(reset, R.id.sms_edit, "123456");
        // Baseline request count; every local rejection below must leave it unchanged.
        int sent = requests();

        submit(reset, "", "", "请输入新密码");
        // Seven characters with four kinds still fails on length, which shows length is checked
        // before kinds.
        submit(reset, "Ab#1x9Q", "Ab#1x9Q", SHORT);
        submit(reset, "qwerasdf", "qwerasdf", KINDS);          // one kind
        submit(reset, "Qwerasdf", "Qwerasdf", KINDS);          // two kinds
        submit(reset, "Qw#r1234", "Qw#r1234", RUN);            // rising digits
        submit(reset, "Qw#r9876", "Qw#r9876", RUN);            // falling digits
        submit(reset, "Qw#XyZ15", "Qw#XyZ15", RUN);            // letters, whatever their case
        submit(reset, "Qw#9ab1c", "", "请输入确认密码");         // a run across kinds and a pair pass
        // The confirmation is one character short and gets the length message, so the rules apply
        // to the second field as well.
        submit(reset, "Qw#9ab1c", "Qw#9ab1", SHORT);
        submit(reset, "Qw#9ab1c", "qwerasdf", KINDS);
        // Both entries pass the rules on their own; only a difference between them reaches the
        // mismatch check.
        submit(reset, "Qw#9ab1c", "Qw#9ab1d", "两次输入的密码不一致");
        type(reset, R.id.sms_edit, "");
        // With a valid pair, the empty code field is the last local check before anything is sent.
        submit(reset, "Qw#9ab1c", "Qw#9ab1c", "请输入验证码");
        assertEquals(sent, requests());

        // a good password goes to the back end, which refuses a code it never sent
        type(reset, R.id.sms_edit, "123456");
        submit(reset, "Qw#9ab1c", "Qw#9ab1c", "请先获取验证码");
        // Exactly one request is sent, and the server refuses because it never issued a code.
        assertEquals(sent + 1, requests());
        assertFalse(reset.isFinishing());
    }

    @Test
    public void resetScreenWantsAnAreaAndAUserName() throws Exception {
        Activity reset = Robolectric.buildActivity(ResetPwdActivity.class,
                new Intent(CommonApplication.getInstance(), ResetPwdActivity.class)).setup().get();
        View obtain = reset.findViewById(R.id.obtain_code_btn);
        // Asking for a code is refused until an area is chosen.
        clickForToast(obtain, "请选择地区");
        // Tapping the parent row of the area label opens the area picker dialog.
        TestSupport.click((View) reset.findViewById(R.id.textArea).getParent());
        TestSupport.click(ShadowDialog.getLatestDialog().findViewById(R.id.confirm));
        assertEquals("江苏省-江苏省", LoginJobsTest.text(reset, R.id.textArea));
        clickForToast(obtain, "请输入用户名");
        // Neither the area refusal nor the user-name refusal sent a request.
        assertEquals(0, requests());
        type(reset, R.id.user_name, "js0003"); // a Zhejiang staff
        // A user who exists in another area is refused with the message for an unknown or
        // out-of-area staff number.
        clickForToast(obtain, "工号不存在或不属于所选地区");
    }

    @Test
    public void changeScreenAppliesTheRulesAndShowsTheBackEndsRefusal() throws Exception {
        TestSupport.loginAs("js0001", "Desk@2024", 0, 1);
        Activity modify = Robolectric.buildActivity(ModifyPwdActivity.class,
                new Intent(CommonApplication.getInstance(), ModifyPwdActivity.class)).setup().get();
        clickForToast(labelled(modify, modify.getString(R.string.ok)), "请输入旧密码");
        type(modify, R.id.old_pwd, "Desk@2024");
        int sent = requests();
        // Old password given: the change screen now applies the same length, kind and run rules as
        // the reset screen.
        submit(modify, "Desk@20", "Desk@20", SHORT);
        submit(modify, "deskdesk", "deskdesk", KINDS);
        // Eight characters with all four kinds fails only because of the rising digit run.
        submit(modify, "Desk@123", "Desk@123", RUN);
        // The change screen's mismatch message has slightly different wording from the reset
        // screen's.
        submit(modify, "Nj#Desk2025", "Nj#Desk2026", "两次输入密码不一致");
        // None of the locally rejected entries above sent a request.
        assertEquals(sent, requests());

        type(modify, R.id.old_pwd, "Desk@2023");
        // A wrong old password gets past the local rules and is refused with the
        // wrong-original-password message.
        submit(modify, "Nj#Desk2025", "Nj#Desk2025", "原密码错误");
        type(modify, R.id.old_pwd, "Desk@2024");
        // A new password equal to the old one is refused, and the screen stays open afterwards.
        submit(modify, "Desk@2024", "Desk@2024", "新密码不能与原密码相同");
        assertFalse(modify.isFinishing());
    }
}
